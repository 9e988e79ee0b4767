// Stand-in for Minecraft's item/ItemGroup (class_1761): only what the mod uses. The builder takes a name, an
// icon and an entry collector, but no creative screen shows the tab here, so none of them is kept or run.
package net.minecraft;

import java.util.function.Supplier;

public class class_1761 {
    private class_1761() {
    }

    public static class class_7913 {
        public class_7913(class_1761.class_7915 row, int column) { }

        public class_1761.class_7913 method_47317(class_1761.class_7914 collector) { return this; } // entries
        public class_1761.class_7913 method_47320(Supplier<class_1799> iconSupplier) { return this; } // icon
        public class_1761.class_7913 method_47321(class_2561 name) { return this; } // displayName
        public class_1761 method_47324() { return new class_1761(); } // build
    }

    public static enum class_7915 { // Row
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
