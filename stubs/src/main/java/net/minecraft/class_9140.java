// Stand-in for Minecraft's network/codec/ValueFirstEncoder (class_9140): only what the mod uses.
package net.minecraft;

@FunctionalInterface
public interface class_9140<O, T> {
    void encode(T value, O buf);
}
