/*
 * Applies full-armor-set bonuses keyed by the set name that MysticArmor.fullSet reports. tick runs
 * each set's every-tick effects, then, only on world times divisible by 20, its once-a-second
 * grants and effect removals. Effects granted through keep outlast the gap between those grants.
 * register hooks three Fabric living-entity events, all acting only on players: one can cancel
 * damage, one strikes back at a living attacker, and one can cancel a death. The revive keeps its
 * state in the player's item cooldown manager.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.MysticalTerrain;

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
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_6880;
import net.minecraft.class_8111;

/**
 * Full-set armor bonuses: per-tick and once-a-second effects, effect immunity, and the hooks
 * into the damage and death flow.
 */
public final class SetBonuses {

    /** Cooldown key for Sekhmar's revive. */
    private static final class_2960 ANKH = MysticalTerrain.id("pharaoh_ankh");

    private SetBonuses() {}

    /** Grants an effect long enough to survive between set checks. */
    private static void keep(class_1657 player, class_6880<class_1291> effect, int amplifier) {
        // The 70-tick duration against the 20-tick refresh in tick leaves 50 ticks of slack, so
        // the effect does not flicker off between grants.
        player.method_6092(new class_1293(effect, 70, amplifier, true, false, true));
    }

    /** Applies the per-tick set bonuses, then the once-a-second ones. */
    static void tick(class_3218 world, class_1657 player, String set) {
        // set must not be null, since switching on a null String throws; unknown names fall to
        // default and do nothing.
        switch (set) {
            case "hrimthane" -> {
                player.method_32317(0);
                if (player.method_24828()) {
                    // Turns still water around the player's footing into ice.
                    class_2338 below = player.method_24515().method_10074();
                    // Scans a 5 by 5 square in the layer under the player's block, two cells each
                    // way in x and z; no other layer is touched.
                    for (class_2338 cell : class_2338.method_10097(below.method_10069(-2, 0, -2), below.method_10069(2, 0, 2))) {
                        class_3610 fluid = world.method_8316(cell);
                        // A cell changes only if its fluid passes both checks, its block is the
                        // water block and the cell above is empty, so covered water is left alone.
                        if (fluid.method_39360(class_3612.field_15910) && fluid.method_15771()
                                && world.method_8320(cell).method_27852(class_2246.field_10382)
                                && world.method_8320(cell.method_10084()).method_26215()) {
                            world.method_8501(cell, class_2246.field_10110.method_9564());
                        }
                    }
                }
            }
            case "hollow_warden" -> {
                if (player.method_5715()) keep(player, class_1294.field_5905, 0);
            }
            case "astrael" -> {
                // Only while sneaking in the air and falling.
                if (player.method_5715() && !player.method_24828() && player.method_18798().field_1351 < 0.0)
                    keep(player, class_1294.field_5906, 0);
            }
            default -> {}
        }
        // Once a second (keeps effects alive).
        if (world.method_75260() % 20L != 0L) return;
        switch (set) {
            case "ender_dragon" -> keep(player, class_1294.field_5910, 0);
            case "pyraxis" -> keep(player, class_1294.field_5918, 0);
            case "lirael" -> {
                if (world.method_23886()) keep(player, class_1294.field_5924, 0);
            }
            case "grothmaw" -> {
                // The stronger amplifier, 1, applies only while health is under half the maximum;
                // at a maximum of 20, health 9.5 qualifies and 10 does not.
                if (player.method_6032() < player.method_6063() * 0.5F) keep(player, class_1294.field_5910, 1);
            }
            case "hollow_warden" -> {
                // Grants this effect for 260 ticks directly rather than through keep, then strips
                // two effects each second, so those effects last at most until the next gated
                // tick.
                player.method_6092(new class_1293(class_1294.field_5925, 260, 0, true, false, true));
                player.method_6016(class_1294.field_38092);
                player.method_6016(class_1294.field_5919);
            }
            case "bogrot" -> {
                player.method_6016(class_1294.field_5899);
                keep(player, class_1294.field_5923, 0);
                if (player.method_5799()) keep(player, class_1294.field_5924, 0);
            }
            case "sekhmar" -> {
                player.method_6016(class_1294.field_5919);
                if (world.method_8320(player.method_24515().method_10074()).method_26164(class_3481.field_15466))
                    keep(player, class_1294.field_5904, 0);
            }
            case "mycelord" -> {
                player.method_6016(class_1294.field_5899);
                player.method_6016(class_1294.field_5920);
            }
            case "archon" -> {
                // Refreshed every 30 seconds, or every 10 seconds once it has run out.
                if (world.method_75260() % 600L == 0L
                        || (!player.method_6059(class_1294.field_5898) && world.method_75260() % 200L == 0L)) {
                    // Both moduli are multiples of 20, so these checks can pass inside the
                    // once-a-second gate; a grant at time 6000 lasts 600 ticks and is renewed at
                    // 6600, while one lost at 6100 is restored by the 200-tick check at 6200.
                    player.method_6092(new class_1293(class_1294.field_5898, 600, 1, true, false, true));
                    world.method_65096(class_2398.field_11215, player.method_23317(), player.method_23318() + 1.0,
                            player.method_23321(), 30, 0.5, 0.8, 0.5, 0.5);
                }
            }
            case "astrael" -> {
                keep(player, class_1294.field_5913, 1);
                if (world.method_23886() && world.method_8311(player.method_24515()))
                    keep(player, class_1294.field_5924, 0);
            }
            default -> {}
        }
    }

    public static void register() {
        // Returning false cancels the damage; every other case returns true and the damage
        // proceeds.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (entity instanceof class_1657 player) {
                // The full dragon set ignores fall damage.
                if ("ender_dragon".equals(MysticArmor.fullSet(player)) && source.method_49708(class_8111.field_42345))
                    return false;
            }
            return true;
        });

        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseAmount, damageTaken, blocked) -> {
            // Exits unless a player was hit by a living attacker other than itself, so
            // self-inflicted and non-living sources trigger nothing.
            if (!(entity instanceof class_1657 player)
                    || !(source.method_5529() instanceof class_1309 attacker) || attacker == player) return;
            String set = MysticArmor.fullSet(player);
            // Also requires a server world, which the particle call and the damage call below
            // take.
            if (set == null || !(player.method_73183() instanceof class_3218 world)) return;
            switch (set) {
                case "hrimthane" -> attacker.method_37222(
                        new class_1293(class_1294.field_5909, 60, 1), player);
                case "mycelord" -> {
                    attacker.method_37222(new class_1293(class_1294.field_5899, 80, 1), player);
                    world.method_65096(class_2398.field_28803, player.method_23317(),
                            player.method_23318() + 1.0, player.method_23321(), 20, 0.6, 0.6, 0.6, 0.02);
                }
                case "lirael" -> {
                    // Deals a fixed 3 damage through a source built from the player, whatever the
                    // size of the hit.
                    attacker.method_64397(world, player.method_48923().method_48818(player), 3.0F);
                    attacker.method_37222(new class_1293(class_1294.field_5899, 60, 0), player);
                }
                case "pyraxis" -> attacker.method_5639(4.0F);
                default -> {}
            }
        });

        // Sekhmar's set cheats death at half health, then the ankh and the chest piece cool down.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            // Non-players always die normally.
            if (!(entity instanceof class_1657 player)) return true;
            // The revive is gated on the cooldown of the item in this equipment slot, the same
            // item cooled down below; the ANKH key is set but not read here.
            if (!"sekhmar".equals(MysticArmor.fullSet(player))
                    || player.method_7357().method_7904(player.method_6118(class_1304.field_6174)))
                return true;
            // Health becomes half the maximum, for example 10 of 20.
            player.method_6033(player.method_6063() * 0.5F);
            // 12000 ticks is ten minutes at 20 ticks per second, and both cooldowns use it.
            player.method_7357().method_7906(ANKH, 12000);
            player.method_7357().method_62835(player.method_6118(class_1304.field_6174), 12000);
            if (player.method_73183() instanceof class_3218 world) {
                world.method_65096(class_2398.field_11220, player.method_23317(), player.method_23318() + 1.0,
                        player.method_23321(), 60, 0.5, 0.8, 0.5, 0.4);
                world.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                        class_3417.field_14931, class_3419.field_15248, 1.0F, 1.2F);
            }
            // Returning false cancels the death.
            return false;
        });
    }
}
