// Stand-in for Minecraft's loot/entry/ItemEntry (class_77): only what the mod uses.
package net.minecraft;

import java.util.List;

public class class_77 extends class_85 {
    private final class_1792 item;

    private class_77(class_1792 item, List<class_120> functions) {
        super(functions);
        this.item = item;
    }

    @Override
    void generate(class_5819 random, java.util.function.Consumer<class_1799> out) {
        class_1799 stack = new class_1799(item);
        // Each function here gets only the random source, while Minecraft's loot functions receive
        // the full loot context.
        for (class_120 function : functions()) stack = function.apply(stack, random);
        out.accept(stack);
    }

    public static class_85.class_86<?> method_411(class_1935 item) { return new Builder(item.method_8389()); } // builder

    private static final class Builder extends class_85.class_86<Builder> {
        private final class_1792 item;

        Builder(class_1792 item) { this.item = item; }

        @Override
        protected Builder getThisBuilder() { return this; }

        @Override
        public class_79 method_419() { return new class_77(item, functions); }
    }
}
