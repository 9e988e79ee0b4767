// Stand-in for Minecraft's server/network/ServerPlayNetworkHandler (class_3244): the player it serves (no
// connection; payloads go through the networking stand-ins).
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 {
    protected final MinecraftServer field_45012; // server
    public class_3222 field_14140; // player

    public class_3244(MinecraftServer server, class_3222 player) {
        this.field_45012 = server;
        this.field_14140 = player;
        player.field_13987 = this;
    }

    private static double method_34882(double d) { return Math.max(-3.0E7, Math.min(3.0E7, d)); } // clampHorizontal
}
