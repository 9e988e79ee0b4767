// Stand-in for Minecraft's network/RegistryByteBuf (class_9129): a packet buffer (registry access not modelled).
package net.minecraft;

public class class_9129 extends class_2540 {
    public class_9129(io.netty.buffer.ByteBuf parent) {
        super(parent);
    }
}
