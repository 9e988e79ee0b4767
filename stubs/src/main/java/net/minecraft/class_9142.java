// Stand-in for Minecraft's network/codec/PacketEncoder (class_9142): only what the mod uses.
package net.minecraft;

@FunctionalInterface
public interface class_9142<O, T> {
    void encode(O buf, T value);
}
