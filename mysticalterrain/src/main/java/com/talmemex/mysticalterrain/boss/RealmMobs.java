/*
 * Defines the realm mobs that fight beside each boss and registers them with the game. A static
 * block fills an insertion-ordered table of Kind records, one per mob. Each record holds size,
 * stats, movement settings, sounds, spawn settings, and a callback that adds the mob's moves as
 * BossAction entries. The moves reach their targets through the helpers at the bottom and through
 * BossFx and BossBolt. Later, register() walks the table in declaration order. For each kind it
 * creates the entity type, default attributes, spawn placement, biome spawns and a spawn egg, and
 * fills the type and id lookup maps.
 */
package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.class_1293;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1317;
import net.minecraft.class_1588;
import net.minecraft.class_1669;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9169;

/**
 * The realm mobs that accompany each boss: stats, sounds and attacks per kind, registered as
 * entity types with attributes, natural spawns and spawn eggs. Every mob runs its moves through
 * the {@link BossAction} runner; the movement rules live in {@link RealmMob}.
 */
public final class RealmMobs {

    /**
     * Three sounds a kind plays, grouped as palettes so several kinds can share one; ICY uses the
     * same sound for both hurt and death.
     */
    public record Sounds(class_3414 ambient, class_3414 hurt, class_3414 death) { }

    /**
     * One mob kind. {@code distance} is the preferred distance to the target in blocks,
     * {@code hover} the extra flight height for flyers; {@code deathTicks} how long the death
     * plays. {@code spawnWeight} and {@code groupMax} set natural spawning.
     */
    public record Kind(String id, String boss, float width, float height, double health, double damage,
                       double speed, double armor, boolean flies, boolean runs, double distance, double hover,
                       int deathTicks, class_2394 deathParticle, Sounds sounds, int spawnWeight, int groupMax,
                       java.util.function.Consumer<List<BossAction>> actions) { }

    /**
     * Kind table keyed by id, filled by the private kind factory during class initialisation.
     * Insertion order is the declaration order, which register() later follows. A repeated id
     * would replace the earlier record but keep its original position.
     */
    private static final Map<String, Kind> KINDS = new LinkedHashMap<>();
    /**
     * Reverse lookup from a registered entity type to its kind id; it stays empty until register()
     * has run.
     */
    private static final Map<class_1299<?>, String> IDS = new HashMap<>();
    /**
     * Kind id to registered entity type, filled only by register(); before that, type() returns
     * null for every id.
     */
    public static final Map<String, class_1299<RealmMob>> TYPES = new LinkedHashMap<>();

    // Sound palettes shared between kinds.
    private static final Sounds FIERY = new Sounds(class_3417.field_14991, class_3417.field_14842, class_3417.field_14580);
    /**
     * ROCKY shares its hurt sound with ARCANE.
     */
    private static final Sounds ROCKY = new Sounds(class_3417.field_14639, class_3417.field_14959, class_3417.field_15055);
    private static final Sounds ICY = new Sounds(class_3417.field_38366, class_3417.field_15081, class_3417.field_15081);
    private static final Sounds WOLFISH = new Sounds(class_3417.field_14937, class_3417.field_15107, class_3417.field_15209);
    private static final Sounds FAIRY = new Sounds(class_3417.field_38365, class_3417.field_38369, class_3417.field_38367);
    private static final Sounds KNIGHTLY = new Sounds(class_3417.field_14735, class_3417.field_14558, class_3417.field_14642);
    private static final Sounds REPTILE = new Sounds(class_3417.field_42597, class_3417.field_42598, class_3417.field_42599);
    private static final Sounds GHOSTLY = new Sounds(class_3417.field_14812, class_3417.field_15072, class_3417.field_14964);
    private static final Sounds DROWNED = new Sounds(class_3417.field_15030, class_3417.field_14571, class_3417.field_15066);
    private static final Sounds BUGGY = new Sounds(class_3417.field_14786, class_3417.field_14593, class_3417.field_14673);
    private static final Sounds HUSKY = new Sounds(class_3417.field_14680, class_3417.field_15196, class_3417.field_14892);
    private static final Sounds FUNGAL = new Sounds(class_3417.field_15148, class_3417.field_14620, class_3417.field_14849);
    private static final Sounds ARCANE = new Sounds(class_3417.field_15045, class_3417.field_14959, class_3417.field_19344);
    private static final Sounds STARRY = new Sounds(class_3417.field_26980, class_3417.field_26982, class_3417.field_26979);

    static {
        // ===== Pyraxis =====
        kind("cinder_imp", "pyraxis", 0.7f, 1.3f, 20, 4, 0.30, 2, true, false, 6, 2.5, 30,
                net.minecraft.class_2398.field_11240, FIERY, 30, 3, out -> {
            // The cone's reach of 2.8 matches the upper bound passed to range, so the hit covers
            // the same distance the move is set for.
            out.add(BossAction.of("claw", 0.8, 0.35).range(0, 2.8).cooldown(10).hit((b, l, t, i) -> {
                BossFx.melee(l, b, 2.8, 90, 5, 0.4);
                // Sets everything in the cone alight.
                BossFx.cone(l, b, 2.8, 90, e -> e.method_5639(2f));
            }));
            // The fireball needs a target; shoot returns null without one and no bolt is made.
            out.add(BossAction.of("fireball", 1.0, 0.5).range(3, 18).cooldown(50).hit((b, l, t, i) ->
                    shoot(l, b, t, BossBolt.Style.METEOR, 0.8, 5f)));
        });
        // The kind arguments are positional. For magma_brute they read: width 1.4, height 2.6,
        // health 60, damage 9, speed 0.22, armor 8. It does not fly or run, keeps a 2.5-block
        // distance, has no hover, plays a 40-tick death, and spawns with weight 20 in groups of at
        // most 1.
        kind("magma_brute", "pyraxis", 1.4f, 2.6f, 60, 9, 0.22, 8, false, false, 2.5, 0, 40,
                net.minecraft.class_2398.field_11239, ROCKY, 20, 1, out -> {
            out.add(BossAction.of("punch", 1.2, 0.55).range(0, 3.4).cooldown(14).hit((b, l, t, i) -> {
                BossFx.melee(l, b, 3.4, 70, 9, 1.0);
                BossFx.cone(l, b, 3.4, 70, e -> e.method_5639(3f));
            }));
            // The slam is centred 1.5 blocks in front of the brute, not on it, so the shockwave
            // and its particle burst land where the fist comes down.
            out.add(BossAction.of("slam", 1.8, 0.9).range(0, 4).cooldown(100).hit((b, l, t, i) -> {
                BossFx.shockwave(l, b, front(b, 1.5), 4, 10, 1.2);
                BossFx.burst(l, front(b, 1.5), net.minecraft.class_2398.field_11239, 12, 1.0, 0.2);
            }));
        });

        // ===== Hrimthane =====
        kind("frost_wisp", "hrimthane", 0.8f, 1.4f, 18, 4, 0.28, 2, true, false, 7, 2.5, 30,
                net.minecraft.class_2398.field_28013, ICY, 30, 3, out -> {
            // The shard can be used from point-blank range out to 18 blocks, unlike the cinder
            // imp's fireball, which starts at 3.
            out.add(BossAction.of("shard", 1.0, 0.5).range(0, 18).cooldown(30).hit((b, l, t, i) -> {
                BossBolt s = shoot(l, b, t, BossBolt.Style.ICE, 0.8, 5f);
                // The bolt is null when there was no target, so the slowing effect is attached
                // only to a bolt that was actually fired.
                if (s != null) s.effect(new class_1293(net.minecraft.class_1294.field_5909, 60, 1));
            }));
            // Frost nova: hurts and slows everything nearby.
            out.add(BossAction.of("nova", 1.6, 0.8).range(0, 5).cooldown(120).hit((b, l, t, i) -> {
                // The hurt and the freeze loop below use the same centre and radius of 5, so both
                // reach the same area around the wisp.
                BossFx.hurt(l, b, b.method_73189(), 5, 6, new class_1293(net.minecraft.class_1294.field_5909, 80, 2));
                // Adds freeze ticks to every victim.
                for (class_1309 e : BossFx.victims(l, b, b.method_73189(), 5))
                    e.method_32317(e.method_32315() + 80);
                // The ring is raised half a block above the wisp's feet.
                BossFx.ring(l, b.method_73189().method_1031(0, 0.5, 0), 4, 30, net.minecraft.class_2398.field_28013, 3);
            }));
        });
        // rime_stalker is one of the running kinds, with spawn weight 40 and groups of up to 4.
        kind("rime_stalker", "hrimthane", 1.2f, 1.2f, 30, 7, 0.34, 3, false, true, 2, 0, 30,
                net.minecraft.class_2398.field_28013, WOLFISH, 40, 4, out -> {
            out.add(BossAction.of("bite", 0.8, 0.35).range(0, 2.6).cooldown(10).hit((b, l, t, i) -> {
                BossFx.melee(l, b, 2.6, 60, 7, 0.5);
                BossFx.cone(l, b, 2.6, 60, e -> e.method_37222(
                        new class_1293(net.minecraft.class_1294.field_5909, 40, 1), b));
            }));
            // Howl: buffs the nearby pack.
            out.add(BossAction.of("howl", 1.6, 0.8).range(0, 20).cooldown(400).anyTarget().hit((b, l, t, i) -> {
                // The search box is the howler's bounding box grown by 16 blocks on each side,
                // filtered to mobs whose bossId() equals "rime_stalker".
                for (RealmMob pack : l.method_8390(RealmMob.class,
                        b.method_5829().method_1014(16), m -> m.bossId().equals("rime_stalker"))) {
                    // Each matching pack member gets two effects lasting 200 ticks.
                    pack.method_6092(new class_1293(net.minecraft.class_1294.field_5904, 200, 1));
                    pack.method_6092(new class_1293(net.minecraft.class_1294.field_5910, 200, 0));
                }
                // The howl sound is played at the howler's position with no excluded player, at
                // volume 3 and pitch 0.6.
                l.method_43128(null, b.method_23317(), b.method_23318(), b.method_23321(),
                        net.minecraft.class_3417.field_33436, net.minecraft.class_3419.field_15251, 3, 0.6f);
            }));
        });

        // ===== Lirael =====
        kind("thorn_sprite", "lirael", 0.5f, 0.8f, 12, 3, 0.34, 0, true, false, 1.5, 1.2, 20,
                net.minecraft.class_2398.field_43379, FAIRY, 30, 4, out ->
                out.add(BossAction.of("dart", 0.8, 0.4).range(0, 2.4).cooldown(12).hit((b, l, t, i) -> {
                    // The dart's 120-degree cone is wider than most melee swings here, which fits
                    // the sprite's small 0.5 by 0.8 body.
                    BossFx.melee(l, b, 2.4, 120, 3, 0.2);
                    BossFx.cone(l, b, 2.4, 120, e -> e.method_37222(
                            new class_1293(net.minecraft.class_1294.field_5899, 40, 0), b));
                })));
        kind("briar_knight", "lirael", 0.8f, 2.2f, 50, 8, 0.26, 10, false, false, 2.2, 0, 40,
                net.minecraft.class_2398.field_43379, KNIGHTLY, 20, 2, out -> {
            // The slash only deals melee damage; the knight's other move handles the defence.
            out.add(BossAction.of("slash", 1.2, 0.55).range(0, 3).cooldown(12).hit((b, l, t, i) ->
                    BossFx.melee(l, b, 3, 80, 8, 0.7)));
            // Thornguard: a short buff and a ring of fangs around the knight.
            out.add(BossAction.of("thorn_guard", 1.6, 0.6).range(0, 6).cooldown(160).hit((b, l, t, i) -> {
                // The buff and the fang ring fire together at the moment of the hit.
                b.buff(60, 0.4f, 1.0f);
                // Eight fangs at radius 2.2 place one fang every 45 degrees around the knight.
                fangRing(l, b, 2.2, 8);
            }));
        });

        // ===== Grothmaw =====
        kind("primal_raptor", "grothmaw", 0.9f, 1.6f, 26, 6, 0.36, 3, false, true, 2, 0, 30,
                net.minecraft.class_2398.field_11205, REPTILE, 40, 4, out -> {
            // The raptor's bite has the shortest melee cooldown in the file, 8, shared only with
            // the scarab.
            out.add(BossAction.of("bite", 0.8, 0.35).range(0, 2.6).cooldown(8).hit((b, l, t, i) ->
                    BossFx.melee(l, b, 2.6, 60, 6, 0.4)));
            // lockFacing keeps the raptor's heading fixed for the move. The tick callback receives
            // the move's tick counter k, so the leap velocity is applied once, on tick 6.
            out.add(BossAction.of("pounce", 1.2, 0.6).range(4, 10).cooldown(100).lockFacing().tick((b, l, t, k) -> {
                if (k == 6 && t != null) {
                    // The offset from the raptor to the target is scaled by 0.16 on the two
                    // horizontal axes, with a fixed 0.55 upward. For example, a target 8 blocks
                    // away horizontally gives a horizontal launch speed of 1.28.
                    class_243 d = t.method_73189().method_1020(b.method_73189());
                    b.method_18800(d.field_1352 * 0.16, 0.55, d.field_1350 * 0.16);
                }
            }).hit((b, l, t, i) -> BossFx.melee(l, b, 2.6, 120, 8, 0.8)));
        });
        // shellback has the highest armor value here, 14, paired with the lowest speed, 0.18.
        kind("shellback", "grothmaw", 1.6f, 1.4f, 70, 9, 0.18, 14, false, false, 2.5, 0, 40,
                net.minecraft.class_2398.field_11203, REPTILE, 20, 2, out -> {
            out.add(BossAction.of("bite", 1.0, 0.45).range(0, 3).cooldown(14).hit((b, l, t, i) ->
                    BossFx.melee(l, b, 3, 60, 9, 0.8)));
            // The start callback runs the 40-tick buff when the roll begins, before any of its
            // ticks.
            out.add(BossAction.of("roll", 2.0, 1.0).range(4, 14).cooldown(160).lockFacing()
                    .start((b, l, t, i) -> b.buff(40, 0.3f, 1.0f)).tick((b, l, t, k) -> {
                // Velocity is driven for ticks 6 through 19, which is 14 ticks in all. Without a
                // target the shell keeps whatever motion it has.
                if (k >= 6 && k < 20 && t != null) {
                    class_243 d = t.method_73189().method_1020(b.method_73189());
                    // Only the horizontal direction to the target is kept, normalised to length 1
                    // and scaled to 0.6. The vertical component is taken from the current
                    // velocity, so gravity still acts during the roll.
                    class_243 v = new class_243(d.field_1352, 0, d.field_1350).method_1029().method_1021(0.6);
                    b.method_18800(v.field_1352, b.method_18798().field_1351, v.field_1350);
                }
            }).hit((b, l, t, i) -> BossFx.shockwave(l, b, b.method_73189(), 2.8, 10, 1.6)));
        });

        // ===== The Hollow Warden =====
        kind("shade_wraith", "hollow_warden", 0.8f, 2.4f, 30, 6, 0.30, 4, true, false, 2.5, 0.5, 36,
                net.minecraft.class_2398.field_11237, GHOSTLY, 30, 2, out -> {
            // The wraith's claw applies a 40-tick effect to everything in its 90-degree cone,
            // besides the melee damage.
            out.add(BossAction.of("claw", 1.0, 0.45).range(0, 3).cooldown(14).hit((b, l, t, i) -> {
                BossFx.melee(l, b, 3, 90, 6, 0.4);
                BossFx.cone(l, b, 3, 90, e -> e.method_37222(
                        new class_1293(net.minecraft.class_1294.field_5920, 40, 0), b));
            }));
            // Blink behind the target and strike.
            out.add(BossAction.of("phase_strike", 1.4, 0.8).range(3, 14).cooldown(120).hit((b, l, t, i) -> {
                // Without a target the move does nothing, including no particles and no teleport.
                if (t == null) return;
                // The target's yaw gives its horizontal facing direction; scaling that by -2 gives
                // the point 2 blocks behind it.
                class_243 behind = t.method_73189().method_1019(
                        class_243.method_1030(0, t.method_36454()).method_1021(-2));
                // The burst is spawned at the old position before the teleport, so the particles
                // mark where the wraith left from.
                BossFx.burst(l, b.method_73189().method_1031(0, 1, 0),
                        net.minecraft.class_2398.field_11237, 16, 0.4, 0.02);
                b.method_5859(behind.field_1352, behind.field_1351 + 0.3, behind.field_1350);
                // Turning a full 360 degrees makes the wraith face the target exactly, so the
                // 120-degree melee cone right after is aimed at it.
                b.faceTarget(t, 360);
                BossFx.melee(l, b, 3, 120, 8, 0.4);
                // The target gets the extra 40-tick effect even if the melee cone missed it.
                t.method_37222(new class_1293(net.minecraft.class_1294.field_5919, 40, 0), b);
            }));
        });
        kind("gloom_hound", "hollow_warden", 1.1f, 1.2f, 32, 7, 0.34, 3, false, true, 2, 0, 30,
                net.minecraft.class_2398.field_11251, WOLFISH, 40, 3, out -> {
            out.add(BossAction.of("bite", 0.8, 0.35).range(0, 2.6).cooldown(10).hit((b, l, t, i) ->
                    BossFx.melee(l, b, 2.6, 60, 7, 0.5)));
            // Leap at the target, trailing particles.
            out.add(BossAction.of("shadow_leap", 1.2, 0.7).range(4, 12).cooldown(120).lockFacing().tick((b, l, t, k) -> {
                // The same leap as the raptor's pounce, but weaker at 0.14 and 0.5, with particles
                // at the launch point.
                if (k == 6 && t != null) {
                    class_243 d = t.method_73189().method_1020(b.method_73189());
                    b.method_18800(d.field_1352 * 0.14, 0.5, d.field_1350 * 0.14);
                    BossFx.burst(l, b.method_73189(), net.minecraft.class_2398.field_11233, 10, 0.4, 0.02);
                }
            }).hit((b, l, t, i) -> {
                // The landing hit's reach of 2.8 is slightly longer than the bite's 2.6.
                BossFx.melee(l, b, 2.8, 120, 8, 0.5);
                BossFx.cone(l, b, 2.8, 120, e -> e.method_37222(
                        new class_1293(net.minecraft.class_1294.field_38092, 60, 0), b));
            }));
        });

        // ===== Bogrot =====
        kind("bog_thrall", "bogrot", 0.7f, 2.0f, 34, 7, 0.24, 4, false, false, 2, 0, 40,
                net.minecraft.class_2398.field_11202, DROWNED, 40, 3, out -> {
            // A plain melee with a 70-degree cone and no effects.
            out.add(BossAction.of("attack", 1.2, 0.55).range(0, 2.8).cooldown(12).hit((b, l, t, i) ->
                    BossFx.melee(l, b, 2.8, 70, 7, 0.5)));
            // Retch: damage, poison and nausea in a cone.
            out.add(BossAction.of("retch", 1.6, 0.8).range(0, 6).cooldown(140).hit((b, l, t, i) -> {
                // Everything in a narrow 45-degree cone up to 6 blocks takes 3 damage from a
                // source attributed to the thrall, then two effects.
                BossFx.cone(l, b, 6, 45, e -> {
                    e.method_64397(l, b.method_48923().method_48812(b), 3f);
                    e.method_37222(new class_1293(net.minecraft.class_1294.field_5899, 80, 1), b);
                    e.method_37222(new class_1293(net.minecraft.class_1294.field_5916, 100, 0), b);
                });
                // The visible spew in front of the mouth.
                class_243 m = b.method_73189()
                        .method_1019(class_243.method_1030(0, b.method_36454()).method_1021(1))
                        .method_1031(0, 1.6, 0);
                // The spew direction uses pitch 20 with the thrall's yaw, tilting it below
                // horizontal, from a mouth point 1 block ahead and 1.6 up.
                class_243 dir = class_243.method_1030(20, b.method_36454());
                // This call passes a count of 0 with dir in the three offset slots.
                l.method_65096(net.minecraft.class_2398.field_11234, m.field_1352, m.field_1351, m.field_1350,
                        0, dir.field_1352, dir.field_1351, dir.field_1350, 0.6);
                // The second call places 20 particles 2 blocks further along dir, with a spread of
                // 0.6, 0.3 and 0.6.
                l.method_65096(net.minecraft.class_2398.field_11234,
                        m.field_1352 + dir.field_1352 * 2, m.field_1351 + dir.field_1351 * 2,
                        m.field_1350 + dir.field_1350 * 2, 20, 0.6, 0.3, 0.6, 0.02);
            }));
        });
        kind("bog_leech", "bogrot", 0.6f, 0.4f, 8, 3, 0.26, 0, false, false, 1.2, 0, 20,
                net.minecraft.class_2398.field_11202, BUGGY, 30, 4, out ->
                out.add(BossAction.of("latch", 0.8, 0.35).range(0, 1.8).cooldown(10).hit((b, l, t, i) ->
                        BossFx.cone(l, b, 1.8, 120, e -> {
                            // The leech heals and applies its effect only when the damage call
                            // returns true, so a blocked or ignored hit neither feeds it nor
                            // applies the effect.
                            if (e.method_64397(l, b.method_48923().method_48812(b), 3f)) {
                                b.method_6025(3); // the leech feeds
                                e.method_37222(new class_1293(net.minecraft.class_1294.field_5903, 100, 0), b);
                            }
                        }))));

        // ===== Sekhmar =====
        kind("scarab", "sekhmar", 0.7f, 0.5f, 10, 3, 0.32, 4, false, false, 1.2, 0, 20,
                net.minecraft.class_2398.field_23956, BUGGY, 30, 5, out ->
                out.add(BossAction.of("bite", 0.6, 0.25).range(0, 1.8).cooldown(8).hit((b, l, t, i) ->
                        BossFx.melee(l, b, 1.8, 120, 3, 0.2))));
        // tomb_guardian spawns with weight 30, higher than the other tanky kinds, in groups of at
        // most 2.
        kind("tomb_guardian", "sekhmar", 0.8f, 2.2f, 45, 8, 0.25, 8, false, false, 2.2, 0, 40,
                net.minecraft.class_2398.field_23956, HUSKY, 30, 2, out -> {
            out.add(BossAction.of("slash", 1.2, 0.55).range(0, 3).cooldown(12).hit((b, l, t, i) ->
                    BossFx.melee(l, b, 3, 80, 8, 0.6)));
            // Bandage: a homing sand bolt that slows hard.
            out.add(BossAction.of("bandage", 1.4, 0.7).range(3, 14).cooldown(140).hit((b, l, t, i) -> {
                // shoot returns null without a target, so homing and the effect are chained only
                // onto a real bolt.
                BossBolt s = shoot(l, b, t, BossBolt.Style.SAND, 0.8, 4f);
                // The homing strength is 0.08, and the effect's second number is 5, the highest
                // used in this file.
                if (s != null) s.homing(t, 0.08).effect(new class_1293(net.minecraft.class_1294.field_5909, 60, 5));
            }));
        });

        // ===== Mycelord =====
        kind("sporeling", "mycelord", 0.6f, 0.9f, 14, 3, 0.26, 0, false, false, 1.8, 0, 24,
                net.minecraft.class_2398.field_28803, FUNGAL, 40, 4, out ->
                out.add(BossAction.of("puff", 1.2, 0.6).range(0, 3.5).cooldown(60).hit((b, l, t, i) ->
                        BossFx.zone(l, b, b.method_73189(), 2.4, 60, net.minecraft.class_2398.field_28803, 1.0f,
                                new class_1293(net.minecraft.class_1294.field_5899, 60, 0)))));
        // The shaman keeps a distance of 6 blocks, further than the other walking kinds here.
        kind("myconid_shaman", "mycelord", 0.8f, 2.0f, 36, 6, 0.24, 4, false, false, 6, 0, 40,
                net.minecraft.class_2398.field_28803, FUNGAL, 20, 1, out -> {
            out.add(BossAction.of("staff_hit", 1.2, 0.55).range(0, 3).cooldown(14).hit((b, l, t, i) ->
                    BossFx.melee(l, b, 3, 70, 6, 0.6)));
            // Spore cast: a bolt that poisons in an area where it lands.
            out.add(BossAction.of("spore_cast", 1.8, 0.9).range(3, 18).cooldown(90).hit((b, l, t, i) -> {
                // The spore bolt is the slowest projectile here, at speed 0.6, but it carries the
                // highest bolt damage, 6.
                BossBolt s = shoot(l, b, t, BossBolt.Style.SPORE, 0.6, 6f);
                if (s != null) s.aoe(2).effect(new class_1293(net.minecraft.class_1294.field_5899, 80, 1));
            }));
            // anyTarget lets the heal be cast with no enemy present.
            out.add(BossAction.of("heal", 1.6, 0.8).range(0, 30).cooldown(200).anyTarget().hit((b, l, t, i) -> {
                // Every MysticalBoss within 10 blocks of the shaman's bounding box is healed for
                // 8, with particles placed at the top of each one.
                for (MysticalBoss ally : l.method_18467(MysticalBoss.class, b.method_5829().method_1014(10))) {
                    ally.method_6025(8);
                    l.method_65096(net.minecraft.class_2398.field_11211, ally.method_23317(),
                            ally.method_23318() + ally.method_17682(), ally.method_23321(), 8, 0.4, 0.4, 0.4, 0);
                }
            }));
        });

        // ===== The Archon =====
        kind("rune_golem", "archon", 1.3f, 2.8f, 70, 11, 0.20, 12, false, false, 2.6, 0, 40,
                net.minecraft.class_2398.field_11215, ARCANE, 20, 1, out -> {
            // The golem's punch carries the highest damage and knockback values of any melee move
            // here, 11 and 1.2.
            out.add(BossAction.of("punch", 1.2, 0.55).range(0, 3.4).cooldown(14).hit((b, l, t, i) ->
                    BossFx.melee(l, b, 3.4, 70, 11, 1.2)));
            out.add(BossAction.of("rune_slam", 1.8, 0.9).range(0, 5).cooldown(120).hit((b, l, t, i) -> {
                // The shockwave is centred on the golem itself, unlike the magma brute's slam,
                // which is centred in front.
                BossFx.shockwave(l, b, b.method_73189(), 5, 10, 1.3);
                BossFx.ring(l, b.method_73189().method_1031(0, 0.2, 0), 3, 24, net.minecraft.class_2398.field_11208, 2);
            }));
        });
        // arcane_eye flies and keeps 9 blocks away, with 3 extra blocks of hover height.
        kind("arcane_eye", "archon", 1.0f, 1.0f, 24, 3, 0.26, 4, true, false, 9, 3, 30,
                net.minecraft.class_2398.field_11207, ARCANE, 20, 2, out -> {
            // Beam: a visible line tracking the target, then the hit if it is still in sight.
            out.add(BossAction.of("beam", 2.0, 0.6, 0.9, 1.2, 1.5).range(3, 18).cooldown(100).tick((b, l, t, k) -> {
                // The line is drawn only on ticks 10 through 32, and only while the eye can see
                // the target, from half a block above the eye's position to the target's eyes.
                if (t != null && k >= 10 && k <= 32 && b.method_6057(t)) {
                    BossFx.line(l, b.method_73189().method_1031(0, 0.5, 0), t.method_33571(),
                            net.minecraft.class_2398.field_11207, 0.6);
                }
            }).hit((b, l, t, i) -> {
                // Sight is checked again at the hit, so breaking line of sight before the hit
                // avoids the 3 damage.
                if (t != null && b.method_6057(t))
                    t.method_64397(l, b.method_48923().method_48815(b, b), 3f);
            }));
            // anyTarget and a range of 0 to 5 make blink a move the eye can use to get away when
            // something is close.
            out.add(BossAction.of("blink", 1.0, 0.6).range(0, 5).cooldown(100).anyTarget().hit((b, l, t, i) -> {
                // BossFx.around picks a point near the eye using the values 6 and 10; the eye then
                // teleports to 3 blocks above it.
                class_243 at = BossFx.around(l, b, b.method_73189(), 6, 10);
                // The burst is spawned before the teleport, at the spot being left.
                BossFx.burst(l, b.method_73189(), net.minecraft.class_2398.field_23190, 20, 0.4, 0.1);
                b.method_5859(at.field_1352, at.field_1351 + 3, at.field_1350);
            }));
        });

        // ===== Astrael =====
        kind("starling", "astrael", 0.6f, 0.6f, 16, 4, 0.32, 0, true, false, 5, 2, 24,
                net.minecraft.class_2398.field_11248, STARRY, 30, 4, out -> {
            // zap is a ranged bolt at speed 0.9, the fastest projectile here, for 4 damage.
            out.add(BossAction.of("zap", 0.8, 0.4).range(0, 16).cooldown(24).hit((b, l, t, i) ->
                    shoot(l, b, t, BossBolt.Style.STAR, 0.9, 4f)));
            // Burst: hurts and marks everything close by, with a brief effect on top.
            out.add(BossAction.of("burst", 1.2, 0.6).range(0, 3.5).cooldown(80).hit((b, l, t, i) -> {
                // The hurt deals 5 damage with a 100-tick effect; the call after it adds a second
                // 20-tick effect over the same radius of 3.
                BossFx.hurt(l, b, b.method_73189(), 3, 5, new class_1293(net.minecraft.class_1294.field_5912, 100, 0));
                BossFx.effect(l, b, b.method_73189(), 3, new class_1293(net.minecraft.class_1294.field_5919, 20, 0));
                BossFx.burst(l, b.method_73189(), net.minecraft.class_2398.field_11248, 30, 0.3, 0.2);
            }));
        });
        // The sentinel uses the same death particle as arcane_eye and the same sound palette as
        // briar_knight.
        kind("astral_sentinel", "astrael", 0.8f, 2.4f, 55, 9, 0.26, 10, false, false, 2.4, 0, 40,
                net.minecraft.class_2398.field_11207, KNIGHTLY, 20, 1, out -> {
            // The spear has the longest melee reach here, 3.6, but a narrow 60-degree cone.
            out.add(BossAction.of("spear", 1.2, 0.55).range(0, 3.6).cooldown(14).hit((b, l, t, i) ->
                    BossFx.melee(l, b, 3.6, 60, 9, 0.8)));
            // Smite: a telegraphed pillar at the target's position.
            out.add(BossAction.of("smite", 1.8, 0.9).range(0, 14).cooldown(140).hit((b, l, t, i) -> {
                // Without a target no telegraph is started.
                if (t == null) return;
                // The telegraph is placed where the target stands at cast time, so a target that
                // moves away escapes. The callback receives the point p.
                BossFx.telegraph(l, b, t.method_73189(), 1.8, 16, net.minecraft.class_2398.field_11207, p -> {
                    // Both the pillar and the 10 damage are applied at p with a radius matching
                    // the telegraph's 1.8, and with no extra effect.
                    BossFx.pillar(l, p, 10, net.minecraft.class_2398.field_11207, 2);
                    BossFx.hurt(l, b, p, 1.8, 10, null);
                });
            }));
        });
    }

    /**
     * No instances; everything is static.
     */
    private RealmMobs() { }

    /**
     * Packs the arguments into a Kind and stores it under its id, replacing any earlier kind with
     * the same id.
     */
    private static void kind(String id, String boss, float width, float height, double health, double damage,
                             double speed, double armor, boolean flies, boolean runs, double distance, double hover,
                             int deathTicks, class_2394 deathParticle, Sounds sounds, int spawnWeight, int groupMax,
                             java.util.function.Consumer<List<BossAction>> actions) {
        KINDS.put(id, new Kind(id, boss, width, height, health, damage, speed, armor, flies, runs, distance,
                hover, deathTicks, deathParticle, sounds, spawnWeight, groupMax, actions));
    }

    /**
     * Returns null for an id that was never declared.
     */
    public static Kind kind(String id) {
        return KINDS.get(id);
    }

    /** The kind id a registered mob entity type belongs to. */
    public static String idOf(class_1299<?> type) {
        return IDS.get(type);
    }

    /** The entity type for a kind id. */
    public static class_1299<RealmMob> type(String id) {
        return TYPES.get(id);
    }

    /**
     * Returns the point d blocks ahead of the mob along its yaw, at foot height. For example, d
     * 1.5 gives the slam centre 1.5 blocks in front.
     */
    private static class_243 front(MysticalBoss b, double d) {
        return b.method_73189().method_1019(class_243.method_1030(0, b.method_36454()).method_1021(d));
    }

    /**
     * Fires a bolt from 70 percent of the mob's height toward the target's eyes. The direction is
     * normalised, then scaled to the given speed. Returns null without a target, and callers
     * null-check before chaining.
     */
    private static BossBolt shoot(class_3218 level, MysticalBoss b, class_1309 target,
                                  BossBolt.Style style, double speed, float damage) {
        if (target == null) return null;
        // For a mob 1.3 tall, the launch point is 0.91 above its feet.
        class_243 from = b.method_73189().method_1031(0, b.method_17682() * 0.7, 0);
        return BossBolt.shoot(level, b, style, from,
                target.method_33571().method_1020(from).method_1029().method_1021(speed), damage);
    }

    /**
     * Spawns count fangs evenly spaced on a circle of radius r around the mob, each snapped to
     * ground found by BossFx.ground.
     */
    private static void fangRing(class_3218 level, MysticalBoss b, double r, int count) {
        for (int k = 0; k < count; k++) {
            // For count 8, the angles step by a quarter of pi, that is 45 degrees, from 0.
            double a = k * Math.PI * 2 / count;
            class_243 at = BossFx.ground(level, b.method_23317() + Math.cos(a) * r, b.method_23318(),
                    b.method_23321() + Math.sin(a) * r);
            // Points where no ground was found are skipped, so fewer than count fangs may appear.
            if (at != null)
                level.method_8649(new class_1669(level, at.field_1352, at.field_1351, at.field_1350, (float) a, 2, b));
        }
    }

    /**
     * Registers every kind; TYPES, IDS, spawn settings and eggs exist only after this has run.
     */
    static void register() {
        for (Kind k : KINDS.values()) {
            // The registry key is the mod namespace combined with the kind id.
            class_5321<class_1299<?>> key = class_5321.method_29179(
                    class_7924.field_41266, MysticalTerrain.id(k.id()));
            // Every kind uses the same constructor and spawn group; only the size differs, with a
            // tracking range of 10.
            class_1299.class_1300<RealmMob> builder = class_1299.class_1300.method_5903(RealmMob::new,
                            class_1311.field_6302)
                    .method_17687(k.width(), k.height())
                    .method_27299(10);
            // Only kinds belonging to pyraxis get this extra builder setting. The builder is
            // reassigned because the call returns the builder.
            if (k.boss().equals("pyraxis")) builder = builder.method_19947();
            // The built type is registered under the same key, and the two maps are filled right
            // after.
            class_1299<RealmMob> type = class_2378.method_39197(class_7923.field_41177, key,
                    builder.method_5905(key));
            TYPES.put(k.id(), type);
            IDS.put(type, k.id());
            // Health, damage, speed and armor come from the kind, one more attribute is fixed at
            // 32, and the last attribute reuses the speed value.
            net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry.register(type,
                    class_1588.method_26918()
                            .method_26868(class_5134.field_23716, k.health())
                            .method_26868(class_5134.field_23721, k.damage())
                            .method_26868(class_5134.field_23719, k.speed())
                            .method_26868(class_5134.field_23724, k.armor())
                            .method_26868(class_5134.field_23717, 32)
                            .method_26868(class_5134.field_23720, k.speed()));
            // The placement rule depends on whether the kind flies; the heightmap and spawn
            // predicate are the same for all kinds.
            class_1317.method_20637(type,
                    k.flies() ? class_9169.field_48742 : class_9169.field_48745,
                    class_2902.class_2903.field_13203, class_1588::method_20680);

            // Natural spawning in biomes tagged with the boss's lair structure.
            class_6862<class_1959> realm = class_6862.method_40092(class_7924.field_41236,
                    MysticalTerrain.id("has_structure/building/lair/" + k.boss()));
            // Biomes carrying the lair tag of the kind's boss spawn it with its weight, in groups
            // of 1 up to groupMax. For example, cinder_imp spawns with weight 30 in groups of 1 to
            // 3.
            BiomeModifications.addSpawn(BiomeSelectors.tag(realm),
                    class_1311.field_6302, type, k.spawnWeight(), 1, k.groupMax());

            // The egg item id is the kind id plus the suffix "_spawn_egg", for example
            // cinder_imp_spawn_egg.
            class_5321<class_1792> eggKey = class_5321.method_29179(class_7924.field_41197,
                    MysticalTerrain.id(k.id() + "_spawn_egg"));
            // The egg is registered, bound to this kind's type, and added to the mod's creative
            // tab.
            MysticalBosses.addToTab(class_2378.method_39197(class_7923.field_41178, eggKey,
                    new class_1826(new class_1792.class_1793().method_63686(eggKey).method_72499(type))));
        }
    }

}
