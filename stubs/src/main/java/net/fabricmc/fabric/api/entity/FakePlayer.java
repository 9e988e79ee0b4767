// Stand-in for Fabric API's entity/FakePlayer: a server player with no connection, one per (world, profile); as in
// Fabric it does not tick and nothing hurts it.
package net.fabricmc.fabric.api.entity;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class FakePlayer extends class_3222 {
    private static final Map<class_3218, Map<GameProfile, FakePlayer>> FAKE_PLAYERS = new WeakHashMap<>();

    public static synchronized FakePlayer get(class_3218 world, GameProfile profile) {
        return FAKE_PLAYERS.computeIfAbsent(world, w -> new java.util.HashMap<>())
                .computeIfAbsent(profile, p -> new FakePlayer(world, p));
    }

    protected FakePlayer(class_3218 world, GameProfile profile) {
        super(world.method_8503(), world, profile);
    }

    @Override
    public void method_5773() {} // tick

    @Override
    public boolean method_5679(net.minecraft.class_3218 world, net.minecraft.class_1282 source) { return true; } // isInvulnerableTo
}
