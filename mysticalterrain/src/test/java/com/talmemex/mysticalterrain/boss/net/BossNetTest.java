/*
 * Checks BossNet.Sync's resend rule and marking by driving it with chosen ages and states. It
 * sends a first state, stays quiet while the state is unchanged, resends every 20 ticks, sends at
 * once on a change, and sets the MARKED flag only in the copy for the marked player. Two players
 * on one bar show what each receives.
 */
package com.talmemex.mysticalterrain.boss.net;

import com.mojang.authlib.GameProfile;
import com.talmemex.mysticalterrain.Fixture;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1259;
import net.minecraft.class_2561;
import net.minecraft.class_3213;
import net.minecraft.class_3222;
import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BossNetTest {
    @Test
    void syncResendsOnChangeOrEvery20TicksAndMarksOnlyTheMarkedPlayer() {
        Main host = Fixture.boot();
        class_3222 other = new class_3222(host.server, host.player.method_51469(), new GameProfile(UUID.randomUUID(), "Other"));
        class_3213 bar = new class_3213(class_2561.method_43470("Boss"), class_1259.class_1260.field_5784, class_1259.class_1261.field_5795);
        bar.method_14088(host.player);
        bar.method_14088(other);
        BossNet.Sync sync = new BossNet.Sync();
        BossStatePayload full = state(100f);
        // Ages 0 to 19 with an unchanged state send a single payload, the one at age 0.
        for (int age = 0; age < 20; age++) sync.tick(age, bar, full, null);
        assertEquals(List.of(full), states(other));
        // Age 20 resends the unchanged state and age 21 sends the new health, so the other player
        // holds three payloads.
        sync.tick(20, bar, full, null);
        sync.tick(21, bar, state(90f), null);
        assertEquals(3, states(other).size());
        // Marking host.player at age 22 sets MARKED only in its fourth payload; the other player's
        // fourth has no flags.
        sync.tick(22, bar, state(90f), host.player.method_5667());
        assertEquals(BossStatePayload.MARKED, states(host.player).get(3).flags());
        assertEquals(0, states(other).get(3).flags());
    }

    static BossStatePayload state(float health) {
        // Fixed UUID and other fields, so two states built here differ only in health.
        return new BossStatePayload(new UUID(1, 2), "pyraxis", 1, 1f, health, 100f, 0, List.of(0.5f), 0f, 0f, -1f,
                false, "", 0, 0, 0);
    }

    static List<BossStatePayload> states(class_3222 player) {
        return ServerPlayNetworking.sent(player).stream()
                .filter(p -> p instanceof BossStatePayload).map(p -> (BossStatePayload) p).toList();
    }
}
