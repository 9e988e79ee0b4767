// Stand-in for Minecraft's client/network/ClientPlayerEntity (class_746): the local player in a client world.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_1657 {
    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }
}
