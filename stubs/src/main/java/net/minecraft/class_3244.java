// Stand-in for Minecraft's server/network/ServerPlayNetworkHandler (class_3244): the player it serves (no
// connection; payloads go through the networking stand-ins).
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 {
    public class_3222 field_14140; // player

    public class_3244(MinecraftServer server, class_3222 player) {
        this.field_14140 = player;
    }

    private static double method_34882(double d) { return Math.max(-3.0E7, Math.min(3.0E7, d)); } // clampHorizontal
}
