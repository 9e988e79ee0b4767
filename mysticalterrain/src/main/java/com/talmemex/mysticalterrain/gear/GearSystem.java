/*
 * Wires gear into server events. It registers the sync and ability payloads, sends ability
 * requests to castSet, ticks worn armor sets and per-player GearState on every server tick, and
 * lets armor kits veto damage or death and react to hits. GearState receives the server's tick
 * value at the start of each tick, before tick runs at the end. Player state is obtained with
 * GearState.of and marked dirty on join, forgotten on disconnect and cleared when the server
 * stops. The initialized flag makes repeated init calls do nothing.
 */
package com.talmemex.mysticalterrain.gear;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenals;

import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class GearSystem {

    private static boolean initialized;

    private GearSystem() {
    }

    public static void init() {
        // Returning early keeps a second call from registering every payload, receiver, event and
        // command again.
        if (initialized) {
            return;
        }
        initialized = true;

        PayloadTypeRegistry.playS2C().register(GearSyncPayload.TYPE, GearSyncPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetAbilityPayload.TYPE, SetAbilityPayload.CODEC);

        // The payload's contents are ignored, because receiving it is the whole request. castSet
        // makes its own state and cooldown checks.
        ServerPlayNetworking.registerGlobalReceiver(SetAbilityPayload.TYPE, (payload, context) -> castSet(context.player()));

        // START_SERVER_TICK runs before END_SERVER_TICK within one tick, so GearState has the
        // current time before tick reads it.
        ServerTickEvents.START_SERVER_TICK.register(server -> GearState.time(server.method_3780()));
        ServerTickEvents.END_SERVER_TICK.register(GearSystem::tick);

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> GearState.of(handler.field_14140).markDirty());
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> GearState.forget(handler.field_14140));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> GearState.clear());

        // armor sets worn with two or more pieces may cancel incoming damage
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Each worn entry maps a set key to its piece count. Sets with fewer than two pieces
            // or no Arsenal are skipped, and the first kit that returns false cancels the damage
            // without asking later sets.
            if (entity instanceof class_1657 p && p.method_73183() instanceof class_3218 level) {
                for (Map.Entry<String, Integer> worn : MysticArmor.worn(p).entrySet()) {
                    Arsenal arsenal = Arsenals.of(worn.getKey());
                    if (arsenal != null && worn.getValue() >= 2 && !arsenal.armorKit().allowDamage(level, p, source, amount, worn.getValue())) {
                        return false;
                    }
                }
            }
            return true;
        });

        // armor sets react to all damage taken; the attacker is null unless it is
        // a living entity other than the player
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseAmount, taken, blocked) -> {
            if (entity instanceof class_1657 p && p.method_73183() instanceof class_3218 level) {
                // A living source other than the player becomes the attacker. Self-inflicted or
                // non-living sources give null, and hurt receives that null.
                class_1309 attacker = source.method_5529() instanceof class_1309 living && living != p ? living : null;
                for (Map.Entry<String, Integer> worn : MysticArmor.worn(p).entrySet()) {
                    Arsenal arsenal = Arsenals.of(worn.getKey());
                    if (arsenal != null && worn.getValue() >= 2) {
                        // taken, not baseAmount, is passed, so kits see the damage actually dealt
                        // after blocking.
                        arsenal.armorKit().hurt(level, p, attacker, source, taken, worn.getValue());
                    }
                }
            }
        });

        // armor sets worn with two or more pieces may prevent death
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (entity instanceof class_1657 p && p.method_73183() instanceof class_3218 level) {
                for (Map.Entry<String, Integer> worn : MysticArmor.worn(p).entrySet()) {
                    Arsenal arsenal = Arsenals.of(worn.getKey());
                    // This follows the same veto pattern as damage: the first qualifying kit that
                    // refuses the death keeps the player alive.
                    if (arsenal != null && worn.getValue() >= 2 && !arsenal.armorKit().allowDeath(level, p, source, amount, worn.getValue())) {
                        return false;
                    }
                }
            }
            return true;
        });

        // One requires check gates both subcommands, and each acts on the player who runs the
        // command.
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> dispatcher.register(class_2170.method_9247("mysticgear")
            .requires(class_2170.method_71774(class_2170.field_31839))
            .then(class_2170.method_9247("reset")
                .executes(ctx -> {
                    GearState.of(ctx.getSource().method_9207()).clearCooldowns();
                    ctx.getSource().method_9226(() -> class_2561.method_43470("Gear cooldowns reset"), false);
                    return 1;
                }))
            .then(class_2170.method_9247("resonance")
                .then(class_2170.method_9244("value", IntegerArgumentType.integer(0, GearState.MAX_RESONANCE))
                    .executes(ctx -> {
                        class_3222 p = ctx.getSource().method_9207();
                        int value = IntegerArgumentType.getInteger(ctx, "value");
                        // Both hands are checked, so a mystic weapon in each hand gets the value.
                        // When neither hand holds one, nothing changes, yet the success message is
                        // still sent.
                        for (class_1799 held : new class_1799[]{p.method_6047(), p.method_6079()}) {
                            if (held.method_7909() instanceof MysticWeapon w) {
                                GearState.of(p).setResonance(w.gearId(), value);
                            }
                        }
                        ctx.getSource().method_9226(() -> class_2561.method_43470("Resonance of the held weapon set to " + value), false);
                        return 1;
                    })))));
    }

    private static void tick(MinecraftServer server) {
        // Every online player is visited. Armor kits tick only for living players, but an existing
        // GearState still ticks for dead ones.
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p.method_5805()) {
                // worn armor sets tick while the player is alive
                for (Map.Entry<String, Integer> worn : MysticArmor.worn(p).entrySet()) {
                    Arsenal arsenal = Arsenals.of(worn.getKey());
                    if (arsenal != null) {
                        // The raw piece count is passed, including one-piece sets, because no
                        // threshold is applied here and each kit decides its own.
                        arsenal.armorKit().tick(p.method_51469(), p, worn.getValue());
                    }
                }
            }
            GearState state = GearState.peek(p);
            if (state != null) { // existing player data only, never create one
                state.tick(p);
            }
        }
    }

    // casts the active ability of the first worn set with enough pieces
    static void castSet(class_3222 p) {
        // The loop returns at the first set whose kit has an active ability and enough pieces,
        // whether the cast succeeds, fails or is on cooldown, so a second qualifying set is never
        // tried. Example: with activePieces 4 and only 2 of that set worn, the loop continues to
        // the next set.
        if (!p.method_5805() || p.method_7325()) {
            return;
        }
        class_3218 level = p.method_51469();
        for (Map.Entry<String, Integer> worn : MysticArmor.worn(p).entrySet()) {
            Arsenal arsenal = Arsenals.of(worn.getKey());
            ArmorKit armor = arsenal == null ? null : arsenal.armorKit();
            Active set = armor == null ? null : armor.active();
            if (set == null || worn.getValue() < armor.activePieces()) {
                continue;
            }
            GearState state = GearState.of(p);
            // Cooldowns are keyed by the armor kit's key. A set that is not ready ends the method
            // instead of falling through to other sets.
            if (!state.ready(armor.key())) {
                return;
            }
            // The stack from equipment slot field_6174 becomes the use's item, with no hand, no
            // weapon, Slot.SET, zero charge, not empowered and power 1.0, so scaled values pass
            // through unchanged.
            GearUse use = new GearUse(level, p, p.method_6118(class_1304.field_6174), null,
                arsenal, null, GearUse.Slot.SET, 0, 0, false, 1.0f);
            // The cooldown and sound apply only when fire reports success, so a failed cast costs
            // nothing.
            if (set.cast().fire(use)) {
                state.cooldown(armor.key(), set.cooldown());
                // The pitch is 0.95 plus a random float in [0, 1) times 0.1, giving a value
                // between 0.95 and just under 1.05.
                GearKit.sound(level, p, 1.4f, 0.95f + level.method_8409().method_43057() * 0.1f, armor.sounds());
            }
            return;
        }
    }
}
