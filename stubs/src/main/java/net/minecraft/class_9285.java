// Stand-in for Minecraft's component/type/AttributeModifiersComponent (class_9285): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public final class class_9285 {
    /** One modifier of an attribute, active in a slot group (AttributeModifiersComponent.Entry). */
    public record class_9287(class_6880<class_1320> attribute, class_1322 modifier, class_9274 slot) { }

    private final List<class_9287> modifiers;

    private class_9285(List<class_9287> modifiers) {
        this.modifiers = List.copyOf(modifiers);
    }

    public static class_9285.class_9286 method_57480() { return new class_9286(); } // builder

    /** Hands every modifier active in {@code slot} to {@code consumer}. */
    public void method_57482(class_1304 slot, BiConsumer<class_6880<class_1320>, class_1322> consumer) { // applyModifiers
        for (class_9287 e : modifiers) {
            if (e.slot().method_57286(slot)) consumer.accept(e.attribute(), e.modifier());
        }
    }

    public static class class_9286 {
        private final List<class_9287> entries = new ArrayList<>();

        public class_9285 method_57486() { return new class_9285(entries); } // build
        public class_9285.class_9286 method_57487(class_6880<class_1320> attribute, class_1322 modifier, class_9274 slot) { // add
            entries.add(new class_9287(attribute, modifier, slot));
            return this;
        }
    }
}
