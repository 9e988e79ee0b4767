package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.Fixture;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A player's gear state reaches their client (one with the mod) when it changes, and only then. */
class GearStateTest {
    private static List<GearSyncPayload> received(class_3222 player) {
        return ServerPlayNetworking.sent(player).stream()
                .filter(p -> p instanceof GearSyncPayload).map(p -> (GearSyncPayload) p).toList();
    }

    /** The payload as the client reads it off the wire. */
    private static GearSyncPayload wire(GearSyncPayload payload) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        GearSyncPayload.CODEC.encode(buf, payload);
        return GearSyncPayload.CODEC.decode(buf);
    }

    private Main host;

    @Test
    void aStartedCooldownAndTheResonanceAreSentOnTheNextTick() {
        host = Fixture.boot();
        if (!ClientPlayNetworking.hasReceiver(GearSyncPayload.TYPE)) { // a server run: stand in for the mod's client
            ClientPlayNetworking.registerGlobalReceiver(GearSyncPayload.TYPE, (payload, context) -> { });
        }
        class_3222 player = host.player;
        host.tick(1);
        // Two ticks let any sync sent on join go out before the baseline is taken.
        host.tick(1);
        int before = received(player).size();

        // Some resonance, then a sneak + use: the alternate fires and starts its 240-tick cooldown.
        GearState.of(player).setResonance("runeblade", 35);
        class_1799 blade = new class_1799(MysticGear.WEAPONS.get("runeblade"));
        player.method_6122(class_1268.field_5808, blade);
        player.method_5660(true);
        player.field_13974.method_14256(player, player.method_51469(), blade, class_1268.field_5808);
        player.method_5660(false);
        host.tick(1);
        List<GearSyncPayload> sent = received(player);
        assertEquals(before + 1, sent.size());
        // The payload goes through the codec, so the check sees what the client reads.
        GearSyncPayload payload = wire(sent.get(before));
        // 239 of 240 remain because one tick passed between the cooldown starting and the sync.
        assertEquals(List.of(new GearSyncPayload.Cooldown("runeblade.alternate", 239, 240)),
                payload.cooldowns().stream().filter(cd -> cd.key().startsWith("runeblade.")).toList());
        assertEquals(35f, payload.resonance().get("runeblade"));
        // The remaining ticks fall each tick, yet nothing is sent. A countdown alone does not
        // count as a change.
        host.tick(1);
        assertEquals(before + 1, received(player).size(), "nothing changed, nothing sent");
    }
}
