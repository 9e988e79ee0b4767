// Stand-in for Minecraft's item/ItemGroup (class_1761): only what the mod uses. A tab with a name, an
// icon and an entry collector that is run to list its stacks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class class_1761 {
    private final class_2561 displayName;
    private final Supplier<class_1799> iconSupplier;
    private final class_7914 entryCollector;

    private class_1761(class_2561 displayName, Supplier<class_1799> iconSupplier, class_7914 entryCollector) {
        this.displayName = displayName;
        this.iconSupplier = iconSupplier;
        this.entryCollector = entryCollector;
    }

    public class_2561 method_7737() { return displayName; } // getDisplayName
    public class_1799 method_7747() { return iconSupplier == null ? class_1799.field_8037 : iconSupplier.get(); } // getIcon

    /** The stacks the entry collector lists. */
    public List<class_1799> method_47313() { // getDisplayStacks
        List<class_1799> out = new ArrayList<>();
        if (entryCollector != null) entryCollector.accept(new class_8128(), out::add);
        return out;
    }

    public static class class_7913 {
        private class_2561 displayName;
        private Supplier<class_1799> icon;
        private class_7914 entries;

        public class_7913(class_1761.class_7915 row, int column) { }

        public class_1761.class_7913 method_47317(class_1761.class_7914 collector) { entries = collector; return this; } // entries
        public class_1761.class_7913 method_47320(Supplier<class_1799> iconSupplier) { icon = iconSupplier; return this; } // icon
        public class_1761.class_7913 method_47321(class_2561 name) { displayName = name; return this; } // displayName
        public class_1761 method_47324() { return new class_1761(displayName, icon, entries); } // build
    }

    public static enum class_7915 { // Row
        field_41049, // TOP
        field_41050 // BOTTOM
    }

    /** What an entry collector is given besides the entries (features, permissions: none here). */
    public static final class class_8128 { // DisplayContext
    }

    @FunctionalInterface
    public static interface class_7704 { // Entries
        void method_45420(class_1799 stack); // add
        default void method_45421(class_1935 item) { method_45420(new class_1799(item)); } // add
    }

    @FunctionalInterface
    public static interface class_7914 { // EntryCollector
        void accept(class_1761.class_8128 context, class_1761.class_7704 entries);
    }
}
