/*
 * Drives the set-ability key through the client. With no set worn, a press sends nothing and shows
 * a refusal in the overlay. With the full pyraxis set worn, the HUD shows the V slot and one press
 * sends one SetAbilityPayload, after which the synced cooldown blocks a second send. Sends are
 * counted by filtering the payloads ClientPlayNetworking recorded.
 */
package com.talmemex.mysticalterrain.client.gear;

import com.talmemex.mysticalterrain.Fixture;
import com.talmemex.mysticalterrain.gear.MysticArmor;
import com.talmemex.mysticalterrain.gear.MysticGear;
import com.talmemex.mysticalterrain.gear.SetAbilityPayload;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The set-ability key, the synced cooldowns and the ability slots beside the hotbar. */
class GearClientTest {
    private static List<String> hud() {
        class_332 context = new class_332(480, 270);
        HudElementRegistry.render(context, partial -> 0f);
        return context.drawn.stream().filter(d -> d.text() != null).map(class_332.Drawn::text).toList();
    }

    private static long setSends() {
        return ClientPlayNetworking.sent().stream().filter(p -> p instanceof SetAbilityPayload).count();
    }

    @Test
    void setKeySendsWhenReadyAndHudShowsTheSyncedCooldown() {
        Main host = Fixture.boot();
        class_304 key = class_304.method_65807("key.mysticalterrain.set_ability");
        // Counts are compared with this baseline rather than with zero, since this test never
        // clears the recorded sends.
        long before = setSends();
        key.press();
        host.tick(1);
        assertEquals(before, setSends());
        assertEquals("No armour set you wear grants an ability",
            class_310.method_1551().field_1705.overlayMessage.getString());

        for (MysticArmor piece : MysticGear.ARMOR.get("pyraxis")) {
            host.player.method_5673(piece.slot(), new class_1799(piece));
        }
        host.tick(1);
        assertTrue(hud().contains("V"), () -> hud().toString());
        key.press();
        host.tick(2);
        assertEquals(before + 1, setSends());
        int left = GearClientState.remaining("set.pyraxis");
        assertTrue(left > 500, "synced cooldown " + left);
        // The HUD shows the remaining ticks as whole seconds, rounded up. For example, 501 ticks
        // gives (501 + 19) / 20 = 26.
        assertTrue(hud().contains(Integer.toString((left + 19) / 20)), () -> hud().toString());

        key.press();
        host.tick(1);
        assertEquals(before + 1, setSends());
    }
}
