/*
 * Defines a swamp boss for the MysticalBoss framework by registering a list of timed attacks and
 * overriding its ambient, intro, death, phase and sound hooks. Each BossAction is built with a
 * fluent chain: name, two timing values, range, cooldown, weight and optional phase or target
 * flags. A tick lambda draws telegraph effects on chosen frames, and a hit lambda applies damage,
 * effects, bolts, zones or minions. Most visuals use the shared MIRE palette P and are placed with
 * the front and mouth helpers, so they follow the body's current yaw. Several hit counts grow with
 * phase(), which comes from the base class.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.class_1259;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1295;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_6880;

/**
 * BOGROT - a swamp-root boss with mire attacks, poison clouds and summoned thralls.
 */
public class BogrotBoss extends MysticalBoss {

    /**
     * Shared by roarSound and the three sound overrides near the end, so all four draw from the
     * same "bogrot" set.
     */
    private static final BossSounds SOUNDS = BossSounds.of("bogrot");
    /**
     * Default palette for nearly every effect; swamp_gas and hag_curse pass explicit colours
     * instead.
     */
    private static final Vfx.Palette P = Vfx.Palette.MIRE;

    public BogrotBoss(class_1299<? extends class_1588> type, class_1937 world) {
        // Forwards the "bogrot" id and a bar constant to MysticalBoss, which uses them outside
        // this class.
        super(type, world, "bogrot", class_1259.class_1260.field_5785);
    }

    /** Point in front of the body at the given height. */
    private class_243 front(double forward, double y) {
        // Only the yaw is passed, with 0 in the first slot, so the direction stays level and the
        // point does not tilt when the body pitches.
        class_243 dir = class_243.method_1030(0, this.method_36454());
        // The forward offset is applied along that direction first, then y is added straight up,
        // so the height does not depend on facing.
        return this.method_73189().method_1019(dir.method_1021(forward)).method_1031(0, y, 0);
    }

    /** Very front of the head. */
    private class_243 mouth() {
        // Every breath and spit effect starts here, 1.5 ahead and 3.8 up, so moving the head means
        // changing only these two numbers.
        return front(1.5, 3.8);
    }

    @Override
    protected void defineActions(List<BossAction> out) {
        // Extra actions are appended before the basic set, so they come first in the list.
        defineExtra(out);
        // ===== Basic repertoire (everything works, punishable by timing) =====
        out.add(BossAction.of("vine_whip", 1.4, 0.6).range(0, 8).cooldown(30).weight(16)
                .tick((b, level, target, t) -> {
                    // Fires on odd frames from 3 to 10, which gives four gathers at t = 3, 5, 7
                    // and 9. The point is shifted 1.8 sideways using yaw + 90; thorn_patch uses
                    // yaw - 90, so the two telegraphs appear on opposite sides.
                    if (t >= 3 && t <= 10 && t % 2 == 1) Vfx.gather(level,
                            front(0.5, 2.8).method_1019(class_243.method_1030(0, this.method_36454() + 90).method_1021(1.8)),
                            P, 1.8, 6);
                })
                .hit((b, level, target, i) -> {
                    // The slash is drawn 3.5 ahead, while the cone reaches 8, so the visual sits
                    // inside the hit area rather than at its edge.
                    class_243 at = front(3.5, 1.6);
                    Vfx.slash(level, at, this.method_36454(), P.glow(), 9);
                    Vfx.slash(level, at.method_1031(0, 0.1, 0), this.method_36454(), P.core(), 6);
                    Vfx.sparks(level, at, P.core(), 10, 0.35, 0.2);
                    BossFx.cone(level, b, 8, 60, e -> {
                        // The trail and the pull run only when this damage call returns true, so a
                        // victim that takes no damage is not yanked.
                        if (e.method_64397(level, b.method_48923().method_48812(b), 12.0f)) {
                            Vfx.trail(level, e.method_73189().method_1031(0, e.method_17682() * 0.5, 0), P, 0.8);
                            // Points from the victim back toward the boss, scaled to length 1.1. A
                            // victim 4 blocks east of the boss gets about (-1.1, 0, 0), and the
                            // next line adds a 0.3 lift.
                            class_243 pull = b.method_73189().method_1020(e.method_73189()).method_1029().method_1021(1.1);
                            e.method_5762(pull.field_1352, 0.3, pull.field_1350);
                            // Set after the motion change, as root_grab also does once it edits a
                            // victim's velocity.
                            e.field_6037 = true;
                        }
                    });
                }));

        // Range 0 to 5 keeps this slam for close targets, near the preferred distance of 4.5.
        out.add(BossAction.of("slam", 1.6, 0.8).range(0, 5).cooldown(60).weight(12)
                .tick((b, level, target, t) -> {
                    // Odd frames from 5 to 13 give five gathers, placed 1.5 above the body's
                    // height.
                    if (t >= 5 && t <= 13 && t % 2 == 1) Vfx.gather(level,
                            this.method_73189().method_1031(0, this.method_17682() + 1.5, 0), P, 2.5, 8);
                })
                .hit((b, level, target, i) -> {
                    // Centred 2.5 ahead of the body, shorter than vine_whip's 3.5.
                    class_243 at = b.method_73189().method_1019(class_243.method_1030(0, b.method_36454()).method_1021(2.5));
                    BossFx.shockwave(level, b, at, 5.5, 14, 1.4);
                    Vfx.explosion(level, at.method_1031(0, 0.4, 0), P, 2.0);
                    Vfx.smoke(level, at, P.smoke(), 10, 2.2, 2.2);
                    level.method_65096(class_2398.field_11202, at.field_1352, at.field_1351 + 0.2, at.field_1350, 60, 2.0, 0.2, 2.0, 0.2);
                }));

        // Root grab: binds the target in place and weakens it.
        out.add(BossAction.of("root_grab", 2.0, 1.0).range(3, 22).cooldown(140).weight(12)
                .tick((b, level, target, t) -> {
                    // Marks the target's current position at t = 8, 12 and 16, so the warning
                    // follows a target that keeps moving.
                    if (target != null && t >= 8 && t < 20 && t % 4 == 0) {
                        Vfx.warn(level, target.method_73189(), P, 2.2, 6);
                        Vfx.smoke(level, target.method_73189(), P.smoke(), 2, 0.8, 0.9);
                    }
                })
                .hit((b, level, target, i) -> {
                    // With no target there is no point to strike, so nothing happens, including
                    // the visuals.
                    if (target == null) return;
                    class_243 at = target.method_73189();
                    Vfx.pillar(level, at, P, 3.5, 0.9);
                    Vfx.shards(level, at, P.smoke(), 14, 0.55);
                    Vfx.ring(level, at, P.glow(), 2.6, 12);
                    Vfx.shake(level, at, 14, 0.5, 8);
                    level.method_65096(new class_2388(
                                    class_2398.field_11217, class_2246.field_37546.method_9564()),
                            at.field_1352, at.field_1351 + 0.5, at.field_1350, 60, 0.6, 0.8, 0.6, 0.15);
                    // Uses the target's position read at hit time, so anyone within 2.2 of it is
                    // caught, not only the target.
                    for (class_1309 e : BossFx.victims(level, b, at, 2.2)) {
                        e.method_64397(level, b.method_48923().method_48812(b), 9.0f);
                        // Applied for 60 ticks at amplifier 5, alongside the 80-tick amplifier-0
                        // effect below, as the "binds and weakens" part of the grab.
                        e.method_37222(new class_1293(class_1294.field_5909, 60, 5), b);
                        e.method_37222(new class_1293(class_1294.field_5899, 80, 0), b);
                        // Zeroes the victim's velocity so momentum from before the hit does not
                        // carry it out.
                        e.method_18800(0, 0, 0);
                        e.field_6037 = true;
                    }
                }));


        // ===== Advanced (cooldowns + phase locks) =====

        out.add(BossAction.of("mist", 2.5, 1.2).range(0, 16).cooldown(220).weight(10).anyTarget()
                .hit((b, level, target, i) -> {
                    // lingering poison-and-nausea clouds around the target
                    class_243 center = target != null ? target.method_73189() : b.method_73189();
                    // Cloud count grows with phase: 3 at phase 0 and 4 at phase 1.
                    int clouds = 3 + phase();
                    for (int k = 0; k < clouds; k++) {
                        // The first cloud always sits on the centre; the rest are scattered
                        // through BossFx.around with 2.0 and 6.0.
                        class_243 at = k == 0 ? center : BossFx.around(level, b, center, 2.0, 6.0);
                        Vfx.aura(level, at, P, 3.0);
                        Vfx.smoke(level, at, P.smoke(), 6, 1.6, 2.4);
                        class_1295 cloud = new class_1295(level, at.field_1352, at.field_1351, at.field_1350);
                        // Sets the boss as the cloud's owner.
                        cloud.method_5607(b);
                        cloud.method_5603(3.0f);
                        cloud.method_5604(200);
                        // Uses radius 3.0 and duration 200 with a small negative per-tick change,
                        // so the cloud slowly shrinks while it lasts.
                        cloud.method_5596(-0.004f);
                        cloud.method_5595(10);
                        cloud.method_5610(new class_1293(class_1294.field_5899, 100, 1));
                        cloud.method_5610(new class_1293(class_1294.field_5916, 100, 0));
                        level.method_8649(cloud);
                    }
                })
                .tick((b, level, target, t) -> {
                    // Charges on even frames below 18, nine gathers from t = 0 to 16, before the
                    // breath starts.
                    if (t < 18 && t % 2 == 0) Vfx.gather(level, mouth(), P, 3.0, 8);
                    // Breath runs from t = 19 to 39; t = 18 itself falls in neither window.
                    if (t > 18 && t < 40) {
                        class_243 m = mouth();
                        // Unlike front, this passes 20 in the first slot, so the breath points
                        // downward at an angle instead of level.
                        class_243 dir = class_243.method_1030(20, b.method_36454());
                        level.method_65096(class_2398.field_11234, m.field_1352, m.field_1351, m.field_1350, 0,
                                dir.field_1352, dir.field_1351, dir.field_1350, 0.6);
                        level.method_65096(class_2398.field_28803, m.field_1352, m.field_1351, m.field_1350, 4, 0.5, 0.5, 0.5, 0.02);
                        // The smoke moves outward as the breath goes on: at t = 21 it is 2.75 from
                        // the mouth, and at t = 39 it is 7.25.
                        if (t % 3 == 0) Vfx.smoke(level, m.method_1019(dir.method_1021(2.0 + (t - 18) * 0.25)),
                                P.glow(), 2, 0.6, 1.6);
                    }
                }));

        // Marked with phase(1) and a 400 cooldown, so the thralls are a rare, phase-locked move.
        out.add(BossAction.of("summon_bog", 2.2, 1.4).range(0, 30).cooldown(400).weight(7).phase(1)
                .anyTarget()
                .tick((b, level, target, t) -> {
                    if (t < 26 && t % 5 == 0) {
                        // Fires at t = 0, 5, 10, 15, 20 and 25, and the radius grows by 0.12 per
                        // frame, from 3.0 to 6.0.
                        Vfx.ring(level, this.method_73189(), P.glow(), 3.0 + t * 0.12, 10);
                        Vfx.embers(level, this.method_73189().method_1031(0, 1, 0), P.core(), 6, 2.5);
                    }
                })
                .hit((b, level, target, i) -> {
                    Vfx.explosion(level, this.method_73189().method_1031(0, 2.5, 0), P, 2.0);
                    Vfx.flash(level, this.method_73189(), 24, P.glow(), 0.2f);
                    // Summons 2 + phase() thralls within 5.0 of the boss; the trailing lambda
                    // leaves them unchanged.
                    BossFx.summonMinions(level, b, RealmMobs.type("bog_thrall"), 2 + phase(), 5.0, null, m -> {});
                }));
    }

    /**
     * Sets the spacing the base class aims for, inside the 0 to 5 slam range and the 0 to 8 whip
     * range.
     */
    @Override protected double preferredDistance() { return 4.5; }

    // ---------- ambient / hooks ----------

    @Override
    protected void method_5958(class_3218 level) {
        // The base logic runs first, and the water regen and embers are then layered on top each
        // tick.
        super.method_5958(level);
        // While in water: slow regen + an ambient swamp mist.
        if (this.method_5799() && this.field_6012 % 20 == 0 && this.method_5805() && this.method_6032() < this.method_6063()) {
            // Heals 2.0 once every 20 ticks, so 2.0 per second while the conditions hold.
            this.method_6025(2.0f);
            level.method_65096(class_2398.field_11211, this.method_23317(), this.method_23318() + 2.0,
                    this.method_23321(), 4, 1.0, 1.0, 1.0, 0.0);
            Vfx.aura(level, this.method_73189(), P, 2.2);
        }
        // A cosmetic cue from phase 1 on, every 11 ticks; 11 keeps it out of step with the 20-tick
        // regen.
        if (phase() >= 1 && this.field_6012 % 11 == 0 && this.method_5805()) {
            Vfx.embers(level, this.method_73189().method_1031(0, this.method_17682() * 0.7, 0), P.core(), 3, 1.2);
        }
    }

    @Override
    protected void onIntroTick(class_3218 level, int left) {
        // Ground bursts and rising clouds, with periodic rings.
        if (left % 3 == 0) {
            // Every third tick of the countdown the ground bursts near the feet and rises about 3
            // up.
            level.method_65096(class_2398.field_11202, this.method_23317(), this.method_23318() + 0.3, this.method_23321(), 30, 1.5, 0.2, 1.5, 0.2);
            level.method_65096(class_2398.field_11232, this.method_23317(), this.method_23318() + 3.0, this.method_23321(), 10, 1.2, 1.5, 1.2, 0.0);
        }
        // Every 20 ticks left, a wide ring and smoke mark the intro's pace.
        if (left % 20 == 0) { Vfx.ring(level, this.method_73189(), P.glow(), 5, 20); Vfx.smoke(level, this.method_73189(), P.smoke(), 8, 2.5, 2.5); }
    }

    @Override
    protected void onDeathTick(class_3218 level, int t) {
        // Roots tear and rot; swamp gas bellows upward.
        if (t % 4 == 0) level.method_65096(new class_2388(
                        class_2398.field_11217, class_2246.field_37576.method_9564()),
                this.method_23317(), this.method_23318() + 1.5, this.method_23321(), 10, 1.0, 1.0, 1.0, 0.05);
        // Sparks only in the early part (t below 30) and smoke only late (t above 50), so the
        // death reads in stages, with block debris running throughout every 4 ticks.
        if (t < 30 && t % 3 == 0) Vfx.sparks(level, this.method_73189().method_1031(0, this.method_17682() * 0.6, 0), P.core(), 6, 0.3, 0.2);
        if (t > 50 && t % 6 == 0) Vfx.smoke(level, this.method_73189().method_1031(0, this.method_17682() * 0.8, 0), P.smoke(), 4, 1.2, 1.8);
    }

    /**
     * Two descending thresholds, 0.5 then 0.25. The phase-scaled counts and the phase(1) locks in
     * this class depend on how the base class turns these into phase().
     */
    @Override protected float[] phaseThresholds() { return new float[]{0.5f, 0.25f}; }

    /**
     * Returned to the base class as the death length; the smoke stage after t = 50 lives inside
     * it.
     */
    @Override public int deathTicks() { return 120; }

    @Override protected class_3414 roarSound() { return SOUNDS.roar(); }

    @Override protected class_3414 method_5994() { return SOUNDS.ambient(); }
    @Override protected class_3414 method_6011(class_1282 s) { return SOUNDS.hurt(); }
    @Override protected class_3414 method_6002() { return SOUNDS.death(); }

    // ===== Extra actions =====
    private void defineExtra(List<BossAction> out) {
        // Range 3 to 22 keeps the spit from firing point-blank, where the whip and slam already
        // cover.
        out.add(BossAction.of("toxic_spit", 1.4, 0.6).range(3, 22).cooldown(50).weight(13)
                .tick((b, level, target, t) -> { if (t >= 4 && t <= 10 && t % 2 == 0)
                    Vfx.gather(level, mouth(), P, 1.4, 5); })
                .hit((b, level, target, i) -> {
                    // The arc is solved toward the target's position, so without one there is
                    // nothing to aim at.
                    if (target == null) return;
                    class_243 from = mouth();
                    Vfx.flare(level, from, P.glow(), 2.2, 6);
                    Vfx.sparks(level, from, P.core(), 8, 0.3, 0.18);
                    class_243 d = target.method_73189().method_1020(from);
                    // ballistic arc that lands on the target after f ticks
                    double g = 0.04; int f = 18;
                    // Dividing by f covers the gap in f ticks. The added 0.5 * g * f offsets a
                    // steady drop of g per tick over f ticks, here 0.5 * 0.04 * 18 = 0.36. With d
                    // = (9, -3.8, 0), v is about (0.5, 0.149, 0).
                    class_243 v = new class_243(d.field_1352 / f, d.field_1351 / f + 0.5 * g * f, d.field_1350 / f);
                    // A life of 60 outlasts the 18-tick flight, so a bolt that falls a little
                    // short still has time to land.
                    BossBolt.shoot(level, b, BossBolt.Style.SPORE, from, v, b.dmg(7)).gravity(g).aoe(2.4).effect(new class_1293(class_1294.field_5899, 100, 1)).life(60);
                }));

        out.add(BossAction.of("thorn_patch", 2.0, 1.0).range(0, 20).cooldown(200).weight(9).anyTarget()
                .tick((b, level, target, t) -> { if (t >= 6 && t <= 15 && t % 3 == 0)
                    Vfx.gather(level, front(0.5, 2.6).method_1019(class_243.method_1030(0, this.method_36454() - 90).method_1021(1.8)), P, 1.6, 6); })
                .hit((b, level, target, i) -> {
                    // With no target the patches are centred on the boss, so the move still works
                    // under anyTarget().
                    class_243 center = target != null ? target.method_73189() : b.method_73189();
                    Vfx.slash(level, front(2.5, 2.0), this.method_36454(), P.glow(), 7);
                    for (int k = 0; k < 4; k++) {
                        // The first patch stays within 0.5 of the centre and the other three
                        // spread up to 6.0, so one always covers the target's spot.
                        class_243 at = BossFx.around(level, b, center, 0, k == 0 ? 0.5 : 6.0);
                        Vfx.shards(level, at, P.glow(), 6, 0.35);
                        // Each zone lasts 160 with radius 2.2 and damage 2.5, and it applies a
                        // 30-tick amplifier-2 effect to whoever stands in it.
                        Vfx.ring(level, at, P.core(), 2.2, 12);
                        // lingering thorn zone that slows whoever stands in it
                        BossFx.zone(level, b, at, 2.2, 160, new class_2388(class_2398.field_11217, class_2246.field_16999.method_9564()),
                                2.5f, new class_1293(class_1294.field_5909, 30, 2));
                    }
                }));

        out.add(BossAction.of("swamp_gas", 2.5, 1.2).range(0, 18).cooldown(220).weight(9).anyTarget()
                .tick((b, level, target, t) -> {
                    // Eleven gathers on even frames from 0 to 20, then a gap from 21 to 23 before
                    // the trail.
                    if (t < 21 && t % 2 == 0) Vfx.gather(level, mouth(), P, 3.2, 8);
                    if (t >= 24 && t <= 42 && t % 3 == 0) {
                        // Frames t = 24, 27 up to 42 push the smoke outward at 0.30 per tick, from
                        // 2.0 to 7.4 ahead, angled down by the 10 in the first slot.
                        Vfx.smoke(level, mouth().method_1019(class_243.method_1030(10, this.method_36454()).method_1021(2.0 + (t - 24) * 0.30)), P.glow(), 2, 0.8, 2.0);
                    }
                })
                .hit((b, level, target, i) -> {
                    class_243 center = target != null ? target.method_73189() : b.method_73189();
                    // Spreads 3 + phase() strikes around the centre; the lambda below runs at each
                    // strike point.
                    BossFx.strikesAround(level, b, center, 3 + phase(), 6.0, 3.0, 40, class_2398.field_11234, at -> {
                        Vfx.explosion(level, at.method_1031(0, 0.6, 0), new Vfx.Palette(0xF4FFB0, 0xFF8A2A, 0x3A4A2A), 1.8);
                        level.method_65096(class_2398.field_11236, at.field_1352, at.field_1351 + 0.5, at.field_1350, 2, 0.8, 0.3, 0.8, 0);
                        level.method_65096(class_2398.field_11240, at.field_1352, at.field_1351 + 0.5, at.field_1350, 30, 1.2, 0.5, 1.2, 0.05);
                        // Deals 12 within 3.0 of each strike, then the loop below calls
                        // method_5639 with 3.0 on each victim in that same radius.
                        BossFx.hurt(level, b, at, 3.0, 12, null);
                        for (class_1309 e : BossFx.victims(level, b, at, 3.0)) {
                            e.method_5639(3.0f);
                        }
                    });
                }));

        out.add(BossAction.of("hag_curse", 2.0, 1.0).range(0, 22).cooldown(200).weight(9)
                .tick((b, level, target, t) -> {
                    if (t >= 8 && t <= 19 && t % 2 == 0)
                        Vfx.gather(level, front(3.2, 3.2), P, 1.6, 6);
                    if (target != null && t >= 8 && t <= 19 && t % 5 == 0)
                        Vfx.ring(level, target.method_73189(), 0x8A4CFF, 1.6, 8);
                })
                .hit((b, level, target, i) -> {
                    if (target == null) return;
                    // Copied into a mutable ArrayList because List.of cannot be shuffled in place.
                    List<class_6880<class_1291>> pool = new ArrayList<>(List.of(
                            class_1294.field_5911, class_1294.field_5909,
                            class_1294.field_5903, class_1294.field_5901,
                            class_1294.field_5916, class_1294.field_5899));
                    // The shuffle is seeded from the boss's own random source. The six entries are
                    // distinct, so the first three after shuffling are always three different
                    // effects.
                    Collections.shuffle(pool, new Random(b.method_59922().method_43055()));
                    // three random curses from the pool
                    for (int k = 0; k < 3; k++)
                        target.method_37222(new class_1293(pool.get(k), 160, 1), b);
                    // beam from the boss to the target, then hex rings around it
                    BossFx.line(level, b.method_73189().method_1031(0, 3.5, 0), target.method_33571(), class_2398.field_11249, 0.6);
                    // The flare and the beam end at method_33571, while the rings use
                    // method_73189, the same point the tick telegraph marked.
                    Vfx.flare(level, target.method_33571(), 0xB060FF, 2.4, 8);
                    Vfx.ring(level, target.method_73189(), 0x8A4CFF, 2.2, 14);
                    Vfx.flash(level, target.method_73189(), 3, 0x6A2A9A, 0.25f);
                }));

        out.add(BossAction.of("leech_swarm", 2.2, 1.2).range(0, 30).cooldown(380).weight(7).anyTarget()
                .tick((b, level, target, t) -> {
                    // Six spark bursts near the top of the body, at t = 6, 9 and so on up to 24,
                    // before the leeches appear.
                    if (t >= 6 && t <= 24 && t % 3 == 0)
                        Vfx.sparks(level, this.method_73189().method_1031(0, this.method_17682() * 0.85, 0), P.smoke(), 6, 0.35, 0.3);
                })
                .hit((b, level, target, i) -> {
                    Vfx.ring(level, this.method_73189(), P.glow(), 4.0, 14);
                    Vfx.smoke(level, this.method_73189(), P.smoke(), 10, 2.5, 1.8);
                    // Summons 4 + phase() leeches within 4.0, more and closer than the bog
                    // thralls.
                    BossFx.summonMinions(level, b, RealmMobs.type("bog_leech"), 4 + phase(), 4.0, null, m -> {});
                }));

        out.add(BossAction.of("mire_pull", 2.0, 1.0).range(4, 16).cooldown(200).weight(9).anyTarget()
                .tick((b, level, target, t) -> {
                    if (t >= 12 && t <= 30) {
                        // Calls the pull every tick from 12 to 30, nineteen times in all, with
                        // reach 15 and strength 0.22.
                        BossFx.pull(level, b, b.method_73189(), 15, 0.22);
                        // The ring shrinks by 0.6 per tick, from 14 at t = 12 down to 3.2 at t =
                        // 30, drawing the pull inward.
                        BossFx.ring(level, b.method_73189().method_1031(0, 0.3, 0), 14 - (t - 12) * 0.6, 30,
                                new class_2388(class_2398.field_11217, class_2246.field_37576.method_9564()), 1);
                        // An extra glowing ring at t = 12, 16, 20, 24 and 28 with the same
                        // shrinking radius.
                        if (t % 4 == 0) Vfx.ring(level, this.method_73189(), P.glow(), 14 - (t - 12) * 0.6, 6);
                    }
                })
                .hit((b, level, target, i) -> {
                    Vfx.impact(level, this.method_73189(), P, 1.2);
                    // Uses radius 15, the same as the pull, so anyone dragged in is inside the
                    // 60-tick amplifier-3 effect.
                    BossFx.effect(level, b, b.method_73189(), 15, new class_1293(class_1294.field_5909, 60, 3));
                }));

        out.add(BossAction.of("sap_regen", 2.5, 1.2).range(0, 40).cooldown(500).weight(8).phase(1).anyTarget()
                .tick((b, level, target, t) -> { if (t >= 10 && t <= 24 && t % 2 == 0) Vfx.gather(level, this.method_73189().method_1031(0, 0.5, 0), P, 4.0, 10); })
                .hit((b, level, target, i) -> {
                    // Heals 6% of b.method_6063(), the value that the water regen compares health
                    // against. With 300 that comes to 18.
                    b.method_6025(b.method_6063() * 0.06f);
                    // Adds a 160-tick amplifier-1 effect to the boss itself, on top of the instant
                    // heal.
                    b.method_6092(new class_1293(class_1294.field_5924, 160, 1));
                    Vfx.pillar(level, this.method_73189(), P, this.method_17682() + 2.0f, 1.4);
                    Vfx.aura(level, this.method_73189(), P, 3.5);
                    Vfx.flash(level, this.method_73189(), 16, P.glow(), 0.15f);
                    // The same particle as the water regen, but 30 instead of 4 and placed higher,
                    // to mark the larger heal.
                    level.method_65096(class_2398.field_11211, b.method_23317(), b.method_23318() + 2.5, b.method_23321(), 30, 1.2, 1.5, 1.2, 0.0);
                }));
    }

}
