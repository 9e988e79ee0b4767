// Stand-in for Minecraft's loot/function/ConditionalLootFunction (class_120): only what the mod uses.
package net.minecraft;

public abstract class class_120 {
    public static abstract class class_121<T extends class_120.class_121<T>> {
        public abstract class_120 method_515(); // build
    }
}
