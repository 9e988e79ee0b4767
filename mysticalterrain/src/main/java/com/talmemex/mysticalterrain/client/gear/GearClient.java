/*
 * Wires the mod's gear features into the client once per process: a set-ability key binding, a
 * receiver that hands GearSyncPayload snapshots to GearClientState, a disconnect hook that wipes
 * that state, a per-tick hook, and the GearHud element. Each client tick first advances
 * GearClientState's tick counter and only then handles key reports, so the cooldown check in
 * pressSet sees the current tick. ClientView gets lambdas onto the same cooldown map and local
 * player, so common code reads the client mirror without naming these client-only classes.
 */
package com.talmemex.mysticalterrain.client.gear;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.gear.ArmorKit;
import com.talmemex.mysticalterrain.gear.ClientView;
import com.talmemex.mysticalterrain.gear.GearSyncPayload;
import com.talmemex.mysticalterrain.gear.SetAbilityPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

/** Client wiring for the gear HUD: set-ability key, sync receiver, and the kit + armor-set slot GUI. */
@Environment(EnvType.CLIENT)
public final class GearClient {

    /**
     * Guards init so repeated calls do not register the key binding, receiver and hooks a second
     * time.
     */
    private static boolean initialized;

    private GearClient() {}

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        // Default key: V.
        class_304 setKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.mysticalterrain.set_ability",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_V,
                category()));

        ClientPlayNetworking.registerGlobalReceiver(GearSyncPayload.TYPE,
                (payload, context) -> GearClientState.apply(payload));
        // Clearing on disconnect keeps one session's cooldowns and resonance out of the next; the
        // tick counter itself keeps running.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> GearClientState.clear());

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            GearClientState.tick(client);
            // Calls pressSet once for each true result of method_1436, so several reports within
            // one tick are each handled.
            while (setKey.method_1436()) {
                pressSet(client);
            }
        });

        // Share the per-key cooldown state and the local player with common code.
        ClientView.cooldown = GearClientState::remaining;
        ClientView.player = () -> class_310.method_1551().field_1724;

        // Ability slots sit beside the hotbar: the held kit's primary / alternate / charge plus
        // the active set ability.
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
                MysticalTerrain.id("gear_abilities"), new GearHud(setKey));
    }

    /**
     * Reuses the category of the toggle_16x binding when one is registered, so both keys group
     * together; otherwise it builds a category under the mod's controls id.
     */
    private static class_304.class_11900 category() {
        class_304 existing = class_304.method_65807("key.mysticalterrain.toggle_16x");
        if (existing != null) {
            return existing.method_1423();
        }
        return new class_304.class_11900(MysticalTerrain.id("controls"));
    }

    private static void pressSet(class_310 client) {
        class_746 player = client.field_1724;
        // Nothing is sent without a local player or when the server cannot receive
        // SetAbilityPayload.
        if (player == null || !ClientPlayNetworking.canSend(SetAbilityPayload.TYPE)) {
            return;
        }
        ArmorKit kit = GearHud.activeSet(player);
        if (kit == null) {
            client.field_1705.method_1758(class_2561.method_43471("message.mysticalterrain.no_set_ability"), false);
            return;
        }
        // Skip sending while the synced cooldown is still running.
        if (GearClientState.remaining(kit.key()) <= 0) {
            ClientPlayNetworking.send(SetAbilityPayload.INSTANCE);
        }
    }
}
