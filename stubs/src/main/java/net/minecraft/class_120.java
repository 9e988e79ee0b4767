// Stand-in for Minecraft's loot/function/ConditionalLootFunction (class_120): only what the mod uses.
package net.minecraft;

public abstract class class_120 {
    /** The stack after this function. */
    abstract class_1799 apply(class_1799 stack, class_5819 random);

    public static abstract class class_121<T extends class_120.class_121<T>> {
        public abstract class_120 method_515(); // build
    }
}
