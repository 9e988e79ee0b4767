package com.talmemex.mysticalterrain.boss.entity;

import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1259;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_5132;

import org.jspecify.annotations.Nullable;

/**
 * <b>Hrimthane</b> — a frost boss with a signature burrow: he hides underground, tunnels toward
 * the target and erupts, knocking everything nearby into the air. Phase changes summon minions
 * and freeze nearby water; later phases add a whiteout, a blizzard of falling ice bolts and an avalanche.
 */
public class HrimthaneBoss extends MysticalBoss {

    /**
     * One shared set of sounds for all instances, looked up by the same id string the constructor
     * passes to the base class; the four voice overrides read from it.
     */
    private static final BossSounds SOUNDS = BossSounds.of("hrimthane");

    /** Ticks of "burrowed" left - while > 0 he is hidden and tunnels toward the target. */
    private int burrowed;

    /**
     * Short alias for the frost palette; its core, glow and smoke colours tint every effect below.
     */
    private static final Vfx.Palette FROST = Vfx.Palette.FROST;

    /**
     * Static attribute builder handed to the base helper; the four numbers are fixed for every
     * instance of this boss.
     */
    public static class_5132.class_5133 attributes() {
        return MysticalBoss.bossAttributes(1000.0, 16.0, 0.25, 14.0);
    }

    public HrimthaneBoss(class_1299<? extends class_1588> type, class_1937 level) {
        super(type, level, "hrimthane", class_1259.class_1260.field_5780);
    }

    private class_243 mouth() {
        return method_73189().method_1019(class_243.method_1030(0, method_36454()).method_1021(3.0)).method_1031(0, 2.2, 0);
    }

    @Override
    protected void defineActions(List<BossAction> out) {
        // The extra actions are appended first, so all seven of them sit ahead of the core six in
        // the list.
        defineExtra(out);
        // ---- Bite ---------------------------------------------------------
        out.add(BossAction.of("bite", 1.0, 0.45)
            .range(0, 6).cooldown(20).weight(16)
            .tick((b, level, target, t) -> {
                // Even ticks from 2 to 7 give three gather pulses, at t = 2, 4 and 6, before the
                // bite lands.
                if (t >= 2 && t <= 7 && t % 2 == 0) Vfx.gather(level, mouth(), FROST, 1.6, 6);
            })
            .hit((b, level, target, i) -> {
                Vfx.slash(level, mouth(), b.method_36454(), FROST.glow(), 4.5);
                Vfx.impact(level, mouth().method_1019(class_243.method_1030(0, b.method_36454()).method_1021(2.0)), FROST, 0.9);
                Vfx.shards(level, mouth(), FROST.core(), 8, 0.4);
                BossFx.melee(level, b, 6.5, 45, 13, 0.8);
                // Uses the same 6.5 and 45 arguments as the melee call, and adds the 60 / 1 effect
                // to every entity the cone reports.
                BossFx.cone(level, b, 6.5, 45, e -> e.method_37222(new class_1293(class_1294.field_5909, 60, 1), b));
            }));

        // ---- Tail sweep (AoE + knockback) ---------------------------------
        out.add(BossAction.of("tail_sweep", 1.6, 0.8)
            .range(0, 7).cooldown(80).weight(10)
            .hit((b, level, target, i) -> {
                BossFx.shockwave(level, b, b.method_73189(), 7.5, 12, 2.0);
                BossFx.ring(level, b.method_73189().method_1031(0, 0.5, 0), 6.0, 36, class_2398.field_28013, 3);
                // Both swings are offset from the yaw by 180 and 120, so the arc is drawn behind
                // the boss, where the tail is.
                Vfx.swing(level, b.method_73189(), b.method_36454() + 180, FROST, 7.5);
                Vfx.swing(level, b.method_73189(), b.method_36454() + 120, FROST, 6.0);
                // The shard burst sits 5 units behind the boss, on the same reversed yaw as the
                // first swing.
                Vfx.shards(level, b.method_73189().method_1019(class_243.method_1030(0, b.method_36454() + 180).method_1021(5)), FROST.core(), 14, 0.6);
            }));

        // ---- Frost breath cone ---------------------------------------------
        out.add(BossAction.of("breath", 3.0, 0.8, 1.2, 1.6, 2.0, 2.4)
            .range(3, 14).cooldown(140).weight(12)
            .hit((b, level, target, i) -> BossFx.cone(level, b, 14, 32, e -> {
                // Runs for each entity in the 14 by 32 cone on every hit index. The raise to
                // method_32315 is capped at method_32312 plus 50: with 0 and 140 it gives min(120,
                // 190) = 120, and with 100 and 140 it gives min(220, 190) = 190.
                e.method_64397(level, b.method_48923().method_48836(), 4.0f);
                e.method_37222(new class_1293(class_1294.field_5909, 60, 2), b);
                e.method_32317(Math.min(e.method_32315() + 120, e.method_32312() + 50));
            }))
            .tick((b, level, target, t) -> {
                // Charge-up pulses fall on t = 4, 6, …, 12 (five pulses); the stream visuals then
                // run from 14 through 52.
                if (t >= 4 && t < 14 && t % 2 == 0) Vfx.gather(level, mouth(), FROST, 3.0, 12);
                if (t >= 14 && t <= 52 && t % 2 == 0) {
                    class_243 m = mouth();
                    class_243 d = class_243.method_1030(10, b.method_36454());
                    Vfx.flare(level, m, FROST.core(), 1.4, 4);
                    // The flares sit at multiples of 2.4 along d and grow by 0.55 each step, from
                    // 1.35 at k = 1 to 3.55 at k = 5; even k uses the glow colour.
                    for (int k = 1; k <= 5; k++)
                        Vfx.flare(level, m.method_1019(d.method_1021(k * 2.4)), k % 2 == 0 ? FROST.glow() : FROST.core(), 0.8 + k * 0.55, 6);
                    Vfx.smoke(level, m.method_1019(d.method_1021(10)), FROST.smoke(), 2, 1.2, 1.6);
                }
                // Unlike the even-tick block above, this runs on every tick of the same 14 to 52
                // window. It rebuilds the mouth point inline and emits particles at 2, 5, 8 and 11
                // along dir, with a spread that widens from 0.4 to 1.3.
                if (t >= 14 && t <= 52) {
                    class_243 mouth = b.method_73189().method_1019(class_243.method_1030(0, b.method_36454()).method_1021(3.0)).method_1031(0, 2.2, 0);
                    class_243 dir = class_243.method_1030(10, b.method_36454());
                    level.method_65096(class_2398.field_28013, mouth.field_1352, mouth.field_1351, mouth.field_1350, 0,
                        dir.field_1352, dir.field_1351, dir.field_1350, 0.9);
                    for (int k = 0; k < 4; k++) {
                        class_243 p = mouth.method_1019(dir.method_1021(2 + k * 3));
                        level.method_65096(class_2398.field_28013, p.field_1352, p.field_1351, p.field_1350, 5,
                            0.4 + k * 0.3, 0.4, 0.4 + k * 0.3, 0.03);
                        level.method_65096(class_2398.field_11204, p.field_1352, p.field_1351, p.field_1350, 1,
                            0.3 + k * 0.2, 0.2, 0.3 + k * 0.2, 0.01);
                    }
                }
            }));

        // ---- Ground burrow (go invisible, tunnel under the target) --------
        out.add(BossAction.of("burrow", 1.5, 1.2)
            .range(6, 30).cooldown(320).weight(9).phase(1)
            .hit((b, level, target, i) -> {
                BossFx.burst(level, b.method_73189(), new class_2388(class_2398.field_11217,
                    class_2246.field_10225.method_9564()), 80, 1.5, 0.3);
                Vfx.shockwave(level, b.method_73189(), FROST, 4.5);
                Vfx.shards(level, b.method_73189(), FROST.core(), 20, 0.7);
                method_5648(true);
                burrowed = 40;
            }));

        // ---- Eruption (after the burrow): burst from the buried spot -------
        out.add(BossAction.of("emerge", 1.5, 0.3)
            .when((b, t) -> false)   // only forced when a burrow finishes
            .anyTarget()
            .hit((b, level, target, i) -> {
                BossFx.shockwave(level, b, b.method_73189(), 5.5, 15, 1.2);
                for (class_1309 e : BossFx.victims(level, b, b.method_73189(), 5.5))
                    e.method_5762(0, 1.0, 0);
                BossFx.burst(level, b.method_73189(), new class_2388(class_2398.field_11217,
                    class_2246.field_10225.method_9564()), 120, 2.0, 0.5);
                BossFx.ring(level, b.method_73189().method_1031(0, 0.3, 0), 3.5, 20, class_2398.field_28013, 6);
                Vfx.explosion(level, b.method_73189().method_1031(0, 1, 0), FROST, 3.2);
                Vfx.pillar(level, b.method_73189(), FROST, 9.0, 1.6);
                Vfx.shards(level, b.method_73189(), FROST.core(), 26, 0.9);
            }));

        // ---- Blizzard (phase 2): slow field + volley of ice bolts ----------
        out.add(BossAction.of("blizzard", 3.0, 1.2)
            .range(0, 30).cooldown(360).weight(12).phase(2).anyTarget()
            .hit((b, level, target, i) -> {
                // Applies the 160 / 1 effect to everything within 24 of the boss, once per hit.
                BossFx.effect(level, b, b.method_73189(), 24, new class_1293(class_1294.field_5909, 160, 1));
                Vfx.shockwave(level, b.method_73189(), FROST, 12.0);
                Vfx.screen(level, b.method_73189(), 40.0, 0.8, 16, 0xE8F8FF, 0.4f);
            })
            .tick((b, level, target, t) -> {
                // Twelve gather pulses above the boss's head, on even ticks below 24, while the
                // storm builds up.
                if (t < 24 && t % 2 == 0) Vfx.gather(level, b.method_73189().method_1031(0, b.method_17682() + 4, 0), FROST, 6.0, 14);
                // Storm clouds above the arena once the blizzard is running.
                if (t >= 24 && t % 8 == 0) {
                    Vfx.smoke(level, b.method_73189().method_1031(0, 5, 0), FROST.smoke(), 8, 9.0, 3.0);
                    Vfx.ring(level, b.method_73189(), FROST.glow(), 14.0, 20);
                }
                if (t >= 24 && t % 3 == 0) {
                    // With no target the boss aims at itself, so bolts still fall around it. Each
                    // bolt starts 16 above a point chosen by around with 0 and 7 and moves down at
                    // 0.9 per tick. At that rate the drop takes about 18 ticks, well inside the
                    // life of 50.
                    class_1309 aim = target != null ? target : b;
                    class_243 at = BossFx.around(level, b, aim.method_73189(), 0, 7);
                    BossBolt.shoot(level, b, BossBolt.Style.ICE, at.method_1031(0, 16, 0), new class_243(0, -0.9, 0), 8)
                        .aoe(1.8).effect(new class_1293(class_1294.field_5909, 60, 1)).life(50);
                }
                // Ambient particles every 4 ticks for the whole action, whatever t is, spread 10
                // wide and 6 above the boss.
                if (t % 4 == 0)
                    level.method_65096(class_2398.field_28013, b.method_23317(), b.method_23318() + 6, b.method_23321(),
                        40, 10, 3, 10, 0.05);
            }));
    }

    /** While burrowed he is invisible and drives the underground tunnel; returns true while it is in charge. */
    @Override
    protected boolean ownCourse(class_3218 level, @Nullable class_1309 target) {
        // Returning false gives control back to the base behaviour. Otherwise each call uses up
        // one tick, so a burrow of 40 lasts exactly 40 calls.
        if (burrowed <= 0) return false;
        burrowed--;
        method_5942().method_6340();
        // The boss moves only while the counter is above 8. It tunnels for 31 ticks (counter 39
        // down to 9) and then stays still for the last 8, so the warning at 8 marks the exact spot
        // where it erupts.
        if (target != null && burrowed > 8) {
            // Tunnel toward the target: sample the ground heading for it and move there.
            class_243 to = target.method_73189().method_1020(method_73189());
            // Only the horizontal offset is used; the height comes from the ground lookup below.
            class_243 step = new class_243(to.field_1352, 0, to.field_1350);
            // Caps the move at 0.8 per tick. A target 10 away gives a step of 0.8, and one 0.5
            // away gives the full 0.5 without overshooting. Over 31 ticks the boss can cover at
            // most about 24.8.
            if (step.method_1033() > 0.8) step = step.method_1029().method_1021(0.8);
            class_243 at = BossFx.ground(level, method_23317() + step.field_1352, method_23318(), method_23321() + step.field_1350);
            // If ground finds no spot the boss stays where it is for this tick; the counter still
            // runs down.
            if (at != null) method_5814(at.field_1352, at.field_1351, at.field_1350);
            // The dust uses the block state just below the boss, so it matches whatever the boss
            // is tunnelling through.
            level.method_65096(new class_2388(class_2398.field_11217,
                level.method_8320(method_24515().method_10074())), method_23317(), method_23318() + 0.2, method_23321(),
                12, 0.6, 0.1, 0.6, 0.1);
            // Extra frost visuals on every second tunnelling tick.
            if (burrowed % 2 == 0) {
                Vfx.ring(level, method_73189(), FROST.glow(), 1.4, 12);
                Vfx.shards(level, method_73189(), FROST.core(), 2, 0.3);
            }
        }
        // The warning radius of 5.5 matches the emerge shockwave and the upward launch.
        if (burrowed == 8) Vfx.warn(level, method_73189(), FROST, 5.5, 8);
        // The flag is cleared before emerge is forced, so the eruption plays with the boss
        // visible. The counter is 0 by then, so damage is accepted again.
        if (burrowed == 0) {
            method_5648(false);
            forceAction(level, "emerge");
        }
        return true;
    }

    /**
     * Only the "burrow" animation name is reported as held.
     */
    @Override protected boolean isHeld(String anim) { return anim.equals("burrow"); }

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        // Returning false here means the hit never reaches the base handling while the boss is
        // burrowed.
        if (burrowed > 0) return false; // Hidden underground.
        return super.method_64397(level, source, amount);
    }

    // ---- Phase transitions ------------------------------------------------

    @Override
    protected void onPhaseChange(class_3218 level, int phase) {
        // Phase 1 summons frost_wisp; every other phase value summons rime_stalker.
        String minion = phase == 1 ? "frost_wisp" : "rime_stalker";
        BossFx.summonMinions(level, this, RealmMobs.type(minion), 3, 7, null, m -> {});
        BossFx.burst(level, method_73189().method_1031(0, 2, 0), class_2398.field_28013, 150, 3.0, 0.2);
        Vfx.aura(level, method_73189(), FROST, 10.0);
        Vfx.ring(level, method_73189(), FROST.core(), 10.0, 24);
        // Ice replaces water in a radius of 10 around the boss on each phase change.
        freezeWater(level, 10);
    }

    /**
     * Scans a box from 3 below to 1 above the boss's block, radius wide on x and z. A block
     * changes only if it matches field_10382, the block above it passes method_26215, and its
     * squared distance is within radius squared. For radius 10 that limit is 100, so box corners
     * about 14.1 away stay unchanged.
     */
    private void freezeWater(class_3218 level, int radius) {
        class_2338 c = method_24515();
        for (class_2338 p : class_2338.method_10097(c.method_10069(-radius, -3, -radius), c.method_10069(radius, 1, radius))) {
            if (level.method_8320(p).method_27852(class_2246.field_10382) && level.method_8320(p.method_10084()).method_26215()
                    && p.method_10262(c) <= radius * radius)
                level.method_8501(p, class_2246.field_10110.method_9564());
        }
    }

    // ---- Cinematics -------------------------------------------------------

    @Override
    protected void onIntroTick(class_3218 level, int left) {
        // Every third tick of the countdown gives block dust at the feet and frost particles
        // higher up.
        if (left % 3 == 0) {
            level.method_65096(new class_2388(class_2398.field_11217,
                class_2246.field_10225.method_9564()), method_23317(), method_23318() + 0.5, method_23321(),
                10, 2.0, 0.4, 2.0, 0.2);
            level.method_65096(class_2398.field_28013, method_23317(), method_23318() + 2, method_23321(),
                12, 2.5, 1.5, 2.5, 0.05);
        }
        // Every 25 ticks a larger ring and shard pulse is added.
        if (left % 25 == 0) {
            Vfx.ring(level, method_73189(), FROST.glow(), 6.0, 20);
            Vfx.shards(level, method_73189(), FROST.core(), 12, 0.6);
        }
    }

    @Override
    protected void onDeathTick(class_3218 level, int tick) {
        if (tick % 4 == 0)
            level.method_65096(class_2398.field_28013, method_23317(), method_23318() + 1.5, method_23321(),
                10, 2.5, 1.0, 2.5, 0.02);
        // Random flares within ±3 horizontally and 0 to 3 up, every 6 ticks, stop 20 ticks before
        // the end of the death animation; with deathTicks 120 that is tick 100.
        if (tick % 6 == 0 && tick < deathTicks() - 20) {
            class_243 frost = method_73189().method_1031((method_59922().method_43058() - 0.5) * 6, method_59922().method_43058() * 3,
                (method_59922().method_43058() - 0.5) * 6);
            Vfx.flare(level, frost, FROST.core(), 1.4, 8);
        }
        // A single finale at tick 100 (120 − 20), right after the last flare window closes.
        if (tick == deathTicks() - 20) {
            Vfx.explosion(level, method_73189().method_1031(0, 1.5, 0), FROST, 4.5);
            Vfx.shards(level, method_73189().method_1031(0, 1.5, 0), FROST.core(), 50, 1.1);
            BossFx.burst(level, method_73189().method_1031(0, 1.5, 0),
                new class_2388(class_2398.field_11217, class_2246.field_10384.method_9564()),
                200, 3.0, 0.4);
        }
    }

    /**
     * Two thresholds, read by the base class when it decides on a phase change.
     */
    @Override protected float[] phaseThresholds() { return new float[]{0.66f, 0.33f}; }
    /**
     * The 120 here sets the timing of the death effects: flares stop at tick 100 and the finale
     * fires at that tick.
     */
    @Override public int deathTicks() { return 120; }

    // ---- Voice ------------------------------------------------------------

    @Override protected class_3414 roarSound() { return SOUNDS.roar(); }
    @Override protected class_3414 method_5994() { return SOUNDS.ambient(); }
    @Override protected class_3414 method_6011(class_1282 source) { return SOUNDS.hurt(); }
    @Override protected class_3414 method_6002() { return SOUNDS.death(); }

    // =====================================================================
    // Extra, more involved attacks (chosen like any other action)
    // =====================================================================

    private final Set<Integer> rammed = new HashSet<>();

    /**
     * Builds the seven extra attacks. They are chosen like the core ones, and two of them share
     * the rammed set and chargeDir with the charge logic.
     */
    private void defineExtra(List<BossAction> out) {
        // ---- Ice spike row: a line of pillars rising toward the target -----
        out.add(BossAction.of("ice_spikes", 2.0, 0.9)
            .range(3, 20).cooldown(120).weight(11)
            .tick((b, level, target, t) -> {
                // Gather pulses 1.5 ahead and 2.5 up on even ticks from 6 to 16, six in total.
                if (t >= 6 && t <= 16 && t % 2 == 0)
                    Vfx.gather(level, b.method_73189().method_1019(class_243.method_1030(0, b.method_36454()).method_1021(1.5)).method_1031(0, 2.5, 0),
                        FROST, 2.5, 8);
            })
            .hit((b, level, target, i) -> {
                Vfx.shockwave(level, b.method_73189().method_1019(class_243.method_1030(0, b.method_36454()).method_1021(1.5)), FROST, 3.5);
                // Aims at the target, or along the facing direction if there is none. The vector
                // is then flattened and normalised so the row of spikes follows the ground.
                class_243 dir = target != null
                    ? target.method_73189().method_1020(b.method_73189())
                    : class_243.method_1030(0, b.method_36454());
                dir = new class_243(dir.field_1352, 0, dir.field_1350).method_1029();
                // Twelve spikes, 2.5 to 19 units out in steps of 1.5. Each is scheduled k × 2
                // ticks later, so the row rises outward over 22 ticks. The ground points are fixed
                // at hit time, and a missing one only skips that spike.
                for (int k = 0; k < 12; k++) {
                    class_243 p = b.method_73189().method_1019(dir.method_1021(2.5 + k * 1.5));
                    class_243 at = BossFx.ground(level, p.field_1352, p.field_1351, p.field_1350);
                    if (at != null) {
                        b.schedule(k * 2, () -> {
                            BossFx.pillar(level, at, 3, new class_2388(class_2398.field_11217,
                                class_2246.field_10225.method_9564()), 3);
                            Vfx.shards(level, at, FROST.core(), 6, 0.5);
                            // Each spike hurts and launches only within 1.4 of its own point, so a
                            // target standing between points can be missed.
                            BossFx.hurt(level, b, at, 1.4, 11,
                                new class_1293(class_1294.field_5909, 60, 2));
                            BossFx.launch(level, b, at, 1.4, 0.8);
                        });
                    }
                }
            }));

        // ---- Frost nova: telegraphed point-blank freeze wave ---------------
        out.add(BossAction.of("frost_nova", 2.2, 1.1)
            .range(0, 8).cooldown(160).weight(10).anyTarget()
            .tick((b, level, target, t) -> {
                // The gather radius shrinks as 8.5 − 0.3t, from 8.5 at t = 0 to 3.1 at t = 18,
                // pulling inward before the nova.
                if (t < 20 && t % 2 == 0)
                    Vfx.gather(level, b.method_73189().method_1031(0, 1.8, 0), FROST, 8.5 - t * 0.3, 14);
            })
            .hit((b, level, target, i) -> {
                Vfx.explosion(level, b.method_73189().method_1031(0, 1.5, 0), FROST, 4.2);
                Vfx.shockwave(level, b.method_73189(), FROST, 8.5);
                // The 8.5 victim radius matches the shockwave. Here method_32317 is raised by 140
                // with no cap, unlike the capped raise in breath.
                for (class_1309 e : BossFx.victims(level, b, b.method_73189(), 8.5)) {
                    e.method_64397(level, b.method_48923().method_48836(), b.dmg(10));
                    e.method_37222(new class_1293(class_1294.field_5909, 100, 3), b);
                    e.method_32317(e.method_32315() + 140);
                }
                BossFx.ring(level, b.method_73189().method_1031(0, 0.5, 0), 4, 30, class_2398.field_28013, 4);
                BossFx.ring(level, b.method_73189().method_1031(0, 0.5, 0), 8, 50,
                    new class_2388(class_2398.field_11217, class_2246.field_10384.method_9564()), 3);
            }));

        // ---- Glacial charge: hurtle across the arena, ramming everything ---
        out.add(BossAction.of("glacial_charge", 2.5, 2.2)
            .range(8, 26).cooldown(220).weight(9).lockFacing()
            .start((b, level, target, i) -> {
                // The direction is fixed once at start and flattened to horizontal. Clearing
                // rammed means each charge can hit each entity again.
                class_243 d = target != null ? target.method_73189().method_1020(b.method_73189()) : class_243.method_1030(0, b.method_36454());
                chargeDir = new class_243(d.field_1352, 0, d.field_1350).method_1029();
                rammed.clear();
            })
            .tick((b, level, target, t) -> {
                // The charge is active only from t = 10 to 43, which is 34 ticks at a horizontal
                // speed of 0.75 with the vertical speed kept. Before the first start, chargeDir is
                // null, and the guard stops the tick from using it.
                if (chargeDir == null || t < 10 || t >= 44) return;
                b.method_18800(chargeDir.field_1352 * 0.75, b.method_18798().field_1351, chargeDir.field_1350 * 0.75);
                level.method_65096(class_2398.field_28013, b.method_23317(), b.method_23318() + 0.3, b.method_23321(),
                    10, 1.2, 0.2, 1.2, 0.05);
                Vfx.trail(level, b.method_73189().method_1031(0, 1.2, 0), FROST, 1.4);
                Vfx.trail(level, mouth(), FROST, 0.9);
                if (t % 3 == 0) Vfx.shards(level, b.method_73189(), FROST.core(), 3, 0.35);
                // Hits are checked in a 2.8 radius centred 2 units ahead along the charge
                // direction.
                for (class_1309 e : BossFx.victims(level, b,
                        b.method_73189().method_1019(chargeDir.method_1021(2.0)), 2.8)) {
                    // add returns false for an id already in the set, so each entity is damaged
                    // and knocked back at most once per charge.
                    if (rammed.add(e.method_5628())) {
                        e.method_64397(level, b.method_48923().method_48812(b), b.dmg(15));
                        e.method_5762(chargeDir.field_1352 * 2.0, 0.7, chargeDir.field_1350 * 2.0);
                        e.field_6037 = true;
                    }
                }
            })
            .hit((b, level, target, i) -> {
                // The closing shockwave fires once, when the hit runs.
                BossFx.shockwave(level, b, b.method_73189(), 4.5, b.dmg(9), 1.2);
                Vfx.impact(level, mouth(), FROST, 1.6);
            }));

        // ---- Icicle volley: a five-bolt fan fired at the target ------------
        out.add(BossAction.of("icicle_volley", 1.8, 0.7, 1.0, 1.3)
            .range(3, 24).cooldown(70).weight(12)
            .hit((b, level, target, i) -> {
                // Without a target nothing is fired. from repeats the mouth formula.
                if (target == null) return;
                class_243 from = b.method_73189().method_1019(class_243.method_1030(0, b.method_36454()).method_1021(3.0)).method_1031(0, 2.2, 0);
                class_243 aim = target.method_33571().method_1020(from).method_1029();
                Vfx.flare(level, from, FROST.core(), 1.6, 5);
                Vfx.flare(level, from, FROST.glow(), 2.8, 8);
                // Five bolts, k = −2 to 2, each turned by k × 0.12 from the aim vector, giving a
                // fan from −0.24 to 0.24 around it.
                for (int k = -2; k <= 2; k++) {
                    BossBolt.shoot(level, b, BossBolt.Style.ICE, from,
                        aim.method_1024(k * 0.12f).method_1021(1.0), b.dmg(6))
                        .effect(new class_1293(class_1294.field_5909, 40, 1));
                }
            }));

        // ---- Frozen prison: entomb the target in a room of ice -------------
        out.add(BossAction.of("frozen_prison", 2.2, 1.1)
            .range(0, 22).cooldown(300).weight(8)
            .tick((b, level, target, t) -> {
                // Gathers on the target, not the boss, on even ticks from 8 to 20.
                if (target != null && t >= 8 && t < 22 && t % 2 == 0)
                    Vfx.gather(level, target.method_73189().method_1031(0, 1, 0), FROST, 2.8, 8);
            })
            .hit((b, level, target, i) -> {
                if (target == null) return;
                Vfx.pillar(level, target.method_73189(), FROST, 4.0, 1.2);
                Vfx.ring(level, target.method_73189(), FROST.glow(), 2.2, 16);
                Vfx.shards(level, target.method_73189().method_1031(0, 1, 0), FROST.core(), 12, 0.5);
                // Ice shell around the target.
                class_2338 c = target.method_24515();
                List<class_2338> shell = new ArrayList<>();
                // The box runs from −1 to +1 on x and z and from −1 to +2 on y, giving 36
                // positions. The two cells at the target's column and at heights 0 and +1 are left
                // open, so 34 shell blocks remain. Each one is stored via method_10062 rather than
                // as the loop variable.
                for (class_2338 p : class_2338.method_10097(c.method_10069(-1, -1, -1), c.method_10069(1, 2, 1))) {
                    boolean inside = p.method_10263() == c.method_10263() && p.method_10260() == c.method_10260()
                        && p.method_10264() >= c.method_10264() && p.method_10264() <= c.method_10264() + 1;
                    if (!inside) shell.add(p.method_10062());
                }
                // The shell is passed to tempBlocks with 80 as its last argument, and the target
                // is damaged and has method_32317 raised by 100.
                BossFx.tempBlocks(level, b, shell, class_2246.field_10225.method_9564(), 80);
                target.method_64397(level, b.method_48923().method_48836(), b.dmg(6));
                target.method_32317(target.method_32315() + 100);
            }));

        // ---- Whiteout (phase 1+): blinding snowstorm ----------------------
        out.add(BossAction.of("whiteout", 3.0, 1.0)
            .range(0, 30).cooldown(360).weight(9).phase(1).anyTarget()
            .hit((b, level, target, i) -> {
                // A zone of radius 15 with a 140 argument carrying the 30 / 1 effect, separate
                // from the radius-16 effect below.
                BossFx.zone(level, b, b.method_73189(), 15, 140, class_2398.field_28013, 1.5f,
                    new class_1293(class_1294.field_5909, 30, 1));
                Vfx.smoke(level, b.method_73189().method_1031(0, 2.0, 0), 0xF0F8FF, 30, 8, 3.5);
                Vfx.screen(level, b.method_73189(), 20, 0.5, 12, 0xF4FBFF, 0.55f);
                BossFx.effect(level, b, b.method_73189(), 16, new class_1293(class_1294.field_5919, 80, 0));
            }));

        // ---- Avalanche (phase 2): a wide ground wave plus a ring of ice bolts
        out.add(BossAction.of("avalanche", 3.0, 1.2)
            .range(0, 16).cooldown(300).weight(11).phase(2).anyTarget()
            .tick((b, level, target, t) -> {
                // Gathers above the head, at height plus 2.5, on even ticks from 6 to 20.
                if (t >= 6 && t < 22 && t % 2 == 0)
                    Vfx.gather(level, b.method_73189().method_1031(0, b.method_17682() + 2.5, 0), FROST, 4.0, 12);
            })
            .hit((b, level, target, i) -> {
                Vfx.explosion(level, b.method_73189().method_1019(class_243.method_1030(0, b.method_36454()).method_1021(2.0)).method_1031(0, 1, 0), FROST, 5.0);
                Vfx.smoke(level, b.method_73189(), 0xF0F8FF, 24, 6.0, 3.0);
                BossFx.wave(level, b, b.method_73189(), 16, 26, 14,
                    new class_2388(class_2398.field_11217, class_2246.field_10491.method_9564()), 1.6, true);
                // Ten bolts at angles kπ/5, one every 36 degrees for a full circle. Each moves 0.6
                // outward and 0.5 up and is pulled down by a gravity of 0.05.
                for (int k = 0; k < 10; k++) {
                    double a = k * Math.PI / 5;
                    class_243 v = new class_243(Math.cos(a) * 0.6, 0.5, Math.sin(a) * 0.6);
                    BossBolt.shoot(level, b, BossBolt.Style.ICE, b.method_73189().method_1031(0, 3, 0), v, b.dmg(10))
                        .gravity(0.05).aoe(2.2).life(80);
                }
            }));
    }

    /**
     * Null until the first glacial_charge start. Only the charge's start and tick read or write
     * it, and the tick guard returns while it is null.
     */
    private @Nullable class_243 chargeDir;
}
