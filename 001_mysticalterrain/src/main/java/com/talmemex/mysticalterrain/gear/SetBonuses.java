/*
 * Grants armor-set bonuses on the server. tick receives the name of the full set a player wears
 * and applies status effects. register hooks three Fabric living-entity events: one cancels
 * damage, one fires on-hit procs and one blocks a lethal blow. The event handlers look the set up
 * through MysticArmor.fullSet and switch on the same set-name strings as tick. In tick, a first
 * switch runs on every call; calls whose level tick is not a multiple of 20 then return early, and
 * the rest reach a second switch. Each call to register adds its listeners again.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_6880;
import net.minecraft.class_8111;

/**
 * Per-set armor bonuses: conditional and periodic effects, on-hit procs,
 * an auto-cast for the Archon set and the Sekhmar resurrection.
 * Everything runs server-side.
 */
public final class SetBonuses {

    /**
     * Cooldown key that is set alongside the chest item's cooldown when the Ankh fires; the death
     * guard itself checks only the chest item.
     */
    private static final class_2960 ANKH = MysticalTerrain.id("pharaoh_ankh");

    private SetBonuses() {
    }

    /** Re-applies a short ambient effect without particles. */
    private static void keep(class_1657 player, class_6880<class_1291> effect, int amp) {
        // The 70-tick duration outlasts the 20-tick refresh gap in tick by 50, so while tick runs
        // each server tick a periodic effect never lapses between refreshes; once the set or
        // condition stops, it runs out within 70 ticks.
        player.method_6092(new class_1293(effect, 70, amp, true, false, true));
    }

    /**
     * Shared hit flourish for the AFTER_DAMAGE handler: a flare and sparks at the attacker's
     * center point, both colored from the given palette.
     */
    private static void proc(class_3218 level, class_1309 attacker, Vfx.Palette pal) {
        class_243 c = attacker.method_5829().method_1005();
        Vfx.flare(level, c, pal.glow(), 1.3, 6);
        Vfx.sparks(level, c, pal.core(), 6, 0.25, 0.18);
    }

    /**
     * A null set throws from the String switch, so callers must pass a name; unknown names fall to
     * the empty defaults. hollow_warden and astrael appear in both switches, so they get per-tick
     * conditional effects as well as periodic ones.
     */
    static void tick(class_3218 level, class_1657 player, String set) {
        // Conditional effects, checked every tick
        switch (set) {
            case "hollow_warden" -> {
                if (player.method_5715()) {
                    keep(player, class_1294.field_5905, 0);
                }
            }
            case "astrael" -> {
                if (player.method_5715() && !player.method_24828() && player.method_18798().field_1351 < 0) {
                    keep(player, class_1294.field_5906, 0);
                }
            }
            case "hrimthane" -> {
                // Frost walk: still water in a 5x5 area under the player
                // turns into frosted ice.
                player.method_32317(0);
                // The scan runs only while method_24828 holds; base is the block below the player,
                // and the box spans x and z offsets -2 to +2 at that one height, 25 positions.
                if (player.method_24828()) {
                    class_2338 base = player.method_24515().method_10074();
                    for (class_2338 p : class_2338.method_10097(
                            base.method_10069(-2, 0, -2), base.method_10069(2, 0, 2))) {
                        class_3610 fluid = level.method_8316(p);
                        // A position converts only if its fluid is a source of
                        // class_3612.field_15910, its block is class_2246.field_10382 and the
                        // block above passes method_26215; requiring a source excludes flowing
                        // fluid.
                        if (fluid.method_39360(class_3612.field_15910) && fluid.method_15771()
                                && level.method_8320(p).method_27852(class_2246.field_10382)
                                && level.method_8320(p.method_10084()).method_26215()) {
                            level.method_8501(p, class_2246.field_10110.method_9564());
                        }
                    }
                }
            }
            default -> { }
        }
        // Everything below runs once per 20 level ticks: tick 1240 passes because 1240 % 20 == 0,
        // while tick 1241 returns here.
        if (level.method_75260() % 20 != 0) {
            return;
        }
        switch (set) {
            case "pyraxis" ->
                    keep(player, class_1294.field_5918, 0);
            case "ender_dragon" ->
                    keep(player, class_1294.field_5910, 0);
            case "grothmaw" -> {
                // The threshold is half of max health: with a max of 20 the bonus applies below
                // 10, and exactly 10 does not qualify.
                if (player.method_6032() < player.method_6063() * 0.5F) {
                    keep(player, class_1294.field_5910, 1);
                }
            }
            case "hollow_warden" -> {
                // 260 ticks outlasts the 20-tick refresh many times over, unlike the 70 that keep
                // uses.
                player.method_6092(new class_1293(
                        class_1294.field_5925, 260, 0, true, false, true));
                // These effects are stripped only on the 20-tick passes, so one applied just after
                // a pass can act for up to 19 ticks before removal.
                player.method_6016(class_1294.field_38092);
                player.method_6016(class_1294.field_5919);
            }
            case "bogrot" -> {
                player.method_6016(class_1294.field_5899);
                keep(player, class_1294.field_5923, 0);
                if (player.method_5799()) {
                    keep(player, class_1294.field_5924, 0);
                }
            }
            case "lirael" -> {
                if (level.method_23886()) {
                    keep(player, class_1294.field_5924, 0);
                }
            }
            case "sekhmar" -> {
                player.method_6016(class_1294.field_5919);
                class_2680 under = level.method_8320(player.method_24515().method_10074());
                if (under.method_26164(class_3481.field_15466)) {
                    keep(player, class_1294.field_5904, 0);
                }
            }
            case "archon" -> {
                // Re-cast every 30 seconds, or every 10 seconds once the effect has worn off.
                if (level.method_75260() % 600 == 0
                        || !player.method_6059(class_1294.field_5898)
                        && level.method_75260() % 200 == 0) {
                    player.method_6092(new class_1293(
                            class_1294.field_5898, 600, 1, true, false, true));
                    level.method_65096(class_2398.field_11215, player.method_23317(),
                            player.method_23318() + 1, player.method_23321(), 30, 0.5, 0.8, 0.5, 0.5);
                    Vfx.aura(level, player.method_73189(),
                            Vfx.Palette.ARCANE, 1.4);
                    Vfx.flare(level, player.method_73189()
                            .method_1031(0, 1.0, 0), Vfx.Palette.ARCANE.glow(), 1.6, 8);
                }
            }
            case "astrael" -> {
                keep(player, class_1294.field_5913, 1);
                // The second effect needs both conditions, the second checked at the player's
                // block position.
                if (level.method_23886() && level.method_8311(player.method_24515())) {
                    keep(player, class_1294.field_5924, 0);
                }
            }
            case "mycelord" -> {
                player.method_6016(class_1294.field_5899);
                player.method_6016(class_1294.field_5920);
            }
            default -> { }
        }
    }

    public static void register() {
        // Conditional damage cancellation for the Ender Dragon set.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Returning false from ALLOW_DAMAGE cancels the hit. Only players wearing the full
            // ender_dragon set and hit by a source matching class_8111.field_42345 are spared;
            // every other case returns true.
            if (entity instanceof class_1657 player) {
                String set = MysticArmor.fullSet(player);
                if ("ender_dragon".equals(set) && source.method_49708(class_8111.field_42345)) {
                    return false;
                }
            }
            return true;
        });

        // Post-damage procs: the empowered attacks.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseAmount,
                                                        damageTaken, blocked) -> {
            // Skips damage to non-players, sources without a living causing entity and
            // self-inflicted hits, so procs fire only against another attacker.
            if (!(entity instanceof class_1657 player)
                    || !(source.method_5529() instanceof class_1309 attacker)
                    || attacker == player) {
                return;
            }
            String set = MysticArmor.fullSet(player);
            // No full set means no proc. The level must be a class_3218 because the Vfx calls and
            // method_65096 take one.
            if (set == null || !(player.method_73183() instanceof class_3218 level)) {
                return;
            }
            switch (set) {
                case "pyraxis" -> {
                    attacker.method_5639(4.0F);
                    proc(level, attacker, Vfx.Palette.FIRE);
                }
                case "hrimthane" -> {
                    attacker.method_37222(new class_1293(
                            class_1294.field_5909, 60, 1), player);
                    proc(level, attacker, Vfx.Palette.FROST);
                    Vfx.shards(level, attacker.method_5829().method_1005(),
                            Vfx.Palette.FROST.core(), 5, 0.3);
                }
                case "lirael" -> {
                    // The counter-hit's damage source is built from the wearer, so the 3.0 damage
                    // is credited to the player.
                    attacker.method_64397(level, player.method_48923()
                            .method_48818(player), 3.0F);
                    attacker.method_37222(new class_1293(
                            class_1294.field_5899, 60, 0), player);
                    proc(level, attacker, Vfx.Palette.FAE);
                }
                case "mycelord" -> {
                    // Spore cloud around the wearer; the attacker is afflicted.
                    attacker.method_37222(new class_1293(
                            class_1294.field_5899, 80, 1), player);
                    level.method_65096(class_2398.field_28803, player.method_23317(),
                            player.method_23318() + 1, player.method_23321(), 20, 0.6, 0.6, 0.6, 0.02);
                    Vfx.smoke(level, player.method_73189()
                                    .method_1031(0, 0.8, 0),
                            Vfx.Palette.SPORE.smoke(), 4, 0.6, 1.2);
                    proc(level, attacker, Vfx.Palette.SPORE);
                }
                default -> { }
            }
        });

        // Sekhmar's Ankh: survive lethal damage at half health, then a cooldown on the chest piece.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            // Death proceeds normally unless the player wears the full sekhmar set and the
            // chest-slot item is off cooldown. That item cooldown is what limits the Ankh to once
            // per 12000 ticks, ten minutes at 20 ticks per second.
            if (!(entity instanceof class_1657 player)
                    || !"sekhmar".equals(MysticArmor.fullSet(player))
                    || player.method_7357().method_7904(player.method_6118(
                            class_1304.field_6174))) {
                return true;
            }
            // Health is restored before returning false, so the cancelled death leaves the player
            // at half max health, for example 10 of 20.
            player.method_6033(player.method_6063() * 0.5F);
            player.method_7357().method_7906(ANKH, 12000);
            player.method_7357().method_62835(player.method_6118(
                    class_1304.field_6174), 12000);
            // Visuals are skipped on a non-server level, but the rescue above still takes effect.
            if (player.method_73183() instanceof class_3218 level) {
                level.method_65096(class_2398.field_11220, player.method_23317(),
                        player.method_23318() + 1, player.method_23321(), 60, 0.5, 0.8, 0.5, 0.4);
                Vfx.pillar(level, player.method_73189(),
                        Vfx.Palette.SAND, 6.0, 1.0);
                Vfx.ring(level, player.method_73189(),
                        Vfx.Palette.SAND.glow(), 3.5, 16);
                Vfx.flare(level, player.method_73189().method_1031(0, 1.0, 0),
                        Vfx.Palette.SAND.core(), 3.0, 10);
                Vfx.sparks(level, player.method_73189().method_1031(0, 1.0, 0),
                        Vfx.Palette.SAND.core(), 16, 0.4, 0.22);
                // Brief screen flash.
                Vfx.screen(level, player.method_73189(),
                        2, 0, 0, 0xFFE8A0, 0.35F);
            }
            // Returning false tells ALLOW_DEATH to cancel this death.
            return false;
        });
    }
}
