// Stand-in for Minecraft's network/codec/PacketDecoder (class_9141): only what the mod uses.
package net.minecraft;

@FunctionalInterface
public interface class_9141<I, T> {
    T decode(I buf);
}
