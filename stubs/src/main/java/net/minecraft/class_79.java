// Stand-in for Minecraft's loot/entry/LootPoolEntry (class_79): only what the mod uses.
package net.minecraft;

public abstract class class_79 {
    /** The stacks this entry yields. */
    abstract void generate(class_5819 random, java.util.function.Consumer<class_1799> out);

    public static abstract class class_80<T extends class_79.class_80<T>> {
        public abstract class_79 method_419(); // build
    }
}
