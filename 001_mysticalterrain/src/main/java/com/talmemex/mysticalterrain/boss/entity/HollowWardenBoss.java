/*
 * Builds a hovering boss whose whole fight is a table of BossAction entries. defineActions
 * registers thirteen of them, each with a tick callback that draws charge-up effects and a hit
 * callback that deals damage, spawns minions, teleports or applies status effects. The one piece
 * of mutable state is the vanished countdown, which links three places. The vanish hit sets it,
 * ownCourse counts it down while it controls the boss and then forces the otherwise unselectable
 * appear action, and the damage override refuses hits while it is above zero. The remaining
 * overrides set hovering, spacing, phase cut points, sounds, and the intro, idle and death
 * particles.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossEntities;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.RealmMob;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.List;

import net.minecraft.class_1259;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1669;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3730;

import org.jspecify.annotations.Nullable;

/**
 * The Hollow Warden — a floating lantern-knight bound to a guttered lamp. Ethereal:
 * he hovers, phases out to vanish/reappear, and calls shadow bolts and spectral
 * clones across three phases.
 */
public class HollowWardenBoss extends MysticalBoss {

    /**
     * Sound set keyed by the same "hollow_warden" id that the constructor passes to the
     * superclass; the roar, ambient, hurt and death overrides each return one of its entries.
     */
    private static final BossSounds SOUNDS = BossSounds.of("hollow_warden");

    /**
     * The vanish hit sets this to 20; while it is above zero ownCourse returns true and the damage
     * override returns false, and reaching zero triggers the reappear.
     */
    private int vanished; // ticks left phased out & invisible

    public HollowWardenBoss(class_1299<? extends class_1588> type, class_1937 level) {
        // Hands the superclass the boss id string and a boss-bar constant; the actions themselves
        // are registered by the defineActions override, not here.
        super(type, level, "hollow_warden", class_1259.class_1260.field_5783);
    }

    /**
     * Shared palette whose core, glow and smoke shades are picked per effect; lantern_flare builds
     * its own colours instead.
     */
    private static final Vfx.Palette PAL = Vfx.Palette.SHADOW;

    /** Position in front of self at {@code d} blocks, {@code yOffset} up. */
    private class_243 ahead(double d, double yOffset) {
        // Steps d blocks horizontally along the boss's yaw from method_73189() and then lifts by
        // yOffset, so ahead(1.2, 3.2) is 1.2 blocks in front and 3.2 up; it reads this entity's
        // own position, not the lambda's b.
        return method_73189().method_1019(class_243.method_1030(0, method_36454()).method_1021(d)).method_1031(0, yOffset, 0);
    }

    @Override
    protected void defineActions(List<BossAction> actions) {
        // The seven extra actions are appended first, so they come before the six below in the
        // list.
        defineExtra(actions);

        // ---- Phantom Flurry
        actions.add(BossAction.of("flurry", 1.6, 0.5, 0.8, 1.1).range(0, 5).cooldown(30).weight(16)
                .tick((b, level, t, tick) -> {
                    // One flare per strike, at ticks 6, 12 and 18, placed 0.8 ahead and 4.4 up.
                    if (tick == 6 || tick == 12 || tick == 18)
                        Vfx.flare(level, ahead(0.8, 4.4), PAL.core(), 1.2, 5);
                })
                .hit((b, level, t, i) -> {
                    // The slash angle alternates off the yaw: hit index 1 swings +25 degrees and
                    // every other index −25, so indices 0, 1, 2 give −25, +25, −25.
                    Vfx.slash(level, ahead(2.2, 1.8), method_36454() + (i == 1 ? 25 : -25),
                            PAL.glow(), 5.5);
                    Vfx.impact(level, ahead(3.0, 1.4), PAL, 0.7);
                    // The damage comes only from this melee call, with reach 5.0, arc 80 and base
                    // 8.0 scaled through b.dmg; the calls above are visual.
                    BossFx.melee(level, b, 5.0, 80, b.dmg(8.0f), 0.6);
                }));

        // ---- Shadow Bolts (3 hands)
        actions.add(BossAction.of("shadow_bolt", 1.5, 0.6, 0.9, 1.2).range(3, 26).cooldown(50).weight(14)
                .tick((b, level, t, tick) -> {
                    for (int k = 0; k < 3; k++) {
                        // Hand k fires on tick 12 + 6k (12, 18, 24) and charges on even ticks in
                        // the six before it: hand 0 on 6, 8, 10, hand 1 on 12, 14, 16, hand 2 on
                        // 18, 20, 22.
                        int hit = 12 + 6 * k;
                        if (tick >= hit - 6 && tick < hit && tick % 2 == 0) {
                            // (k - 1) * 50 spreads the three hands at −50, 0 and +50 degrees
                            // around the yaw, 1.2 out and 3.2 up; the hit callback repeats this
                            // formula with i, so each bolt leaves the hand that charged it.
                            class_243 hand = b.method_73189().method_1031(0, 3.2, 0).method_1019(
                                    class_243.method_1030(0, b.method_36454() + (k - 1) * 50).method_1021(1.2));
                            Vfx.gather(level, hand, PAL, 1.6, 6);
                        }
                    }
                })
                .hit((b, level, t, i) -> {
                    class_243 hand = b.method_73189().method_1031(0, 3.2, 0).method_1019(
                            class_243.method_1030(0, b.method_36454() + (i - 1) * 50).method_1021(1.2));
                    Vfx.flare(level, hand, PAL.glow(), 2.2, 6);
                    Vfx.sparks(level, hand, PAL.core(), 8, 0.3, 0.2);
                    // The flare and sparks still play without a target; only the bolt needs one.
                    if (t == null) return;
                    class_243 from = b.method_73189().method_1031(0, 3.2, 0).method_1019(
                            class_243.method_1030(0, b.method_36454() + (i - 1) * 50).method_1021(1.2));
                    // Unit vector from the hand to t.method_33571(), scaled to speed 0.7; homing
                    // strength 0.06 keeps turning the bolt toward t, and it carries a 60-tick,
                    // amplifier-0 effect.
                    class_243 v = t.method_33571().method_1020(from).method_1029().method_1021(0.7);
                    BossBolt.shoot(level, b, BossBolt.Style.SHADOW, from, v, b.dmg(7.0F))
                            .homing(t, 0.06)
                            .effect(new class_1293(class_1294.field_5920, 60, 0));
                }));

        // ---- Spectral Clones
        actions.add(BossAction.of("clones", 2.0, 1.2).range(0, 30).cooldown(420).weight(8).phase(1).anyTarget()
                .tick((b, level, t, tick) -> {
                    // Charge pulses on the even ticks 8 through 22, eight in all.
                    if (tick >= 8 && tick <= 22 && tick % 2 == 0)
                        Vfx.gather(level, b.method_73189().method_1031(0, 2.5, 0), PAL, 4.5, 10);
                })
                .hit((b, level, t, i) -> {
                    Vfx.flare(level, b.method_73189().method_1031(0, 3.0, 0), PAL.glow(), 5.0, 10);
                    Vfx.ring(level, b.method_73189(), PAL.glow(), 7.0, 16);
                    // The shade count grows with phase(): 1 + phase(), so phase 1 gives two and
                    // phase 2 gives three; the action itself is gated by phase(1).
                    for (int k = 0; k < 1 + phase(); k++) {
                        // BossFx.around picks a separate spot for each shade, 3.0 to 6.0 from the
                        // boss.
                        class_243 at = BossFx.around(level, b, b.method_73189(), 3.0, 6.0);
                        WardenShade shade = BossEntities.WARDEN_SHADE.method_5883(level, class_3730.field_16471);
                        // When creating the entity returns null, that shade is skipped without a
                        // retry, so fewer may appear.
                        if (shade == null) continue;
                        // The shade is placed one block above the chosen point, faces the boss's
                        // yaw, and is handed the current target t before method_8649 adds it to
                        // the level.
                        shade.method_5808(at.field_1352, at.field_1351 + 1, at.field_1350, b.method_36454(), 0);
                        shade.method_5980(t);
                        level.method_8649(shade);
                        level.method_65096(class_2398.field_11237,
                                at.field_1352, at.field_1351 + 2, at.field_1350, 30, 0.5, 1.5, 0.5, 0.02);
                        Vfx.pillar(level, at, PAL, 5.0, 1.0);
                        // The beam runs from the boss at 3 up to the shade's spot at 2 up, tying
                        // each clone to its caster.
                        Vfx.beam(level, b.method_73189().method_1031(0, 3.0, 0), at.method_1031(0, 2, 0), PAL, 0.4);
                    }
                }));

        // ---- Spectral Pulse (pull in -> blast)
        actions.add(BossAction.of("pulse", 2.5, 1.3).range(0, 12).cooldown(220).weight(10).anyTarget()
                .tick((b, level, t, tick) -> {
                    if (tick < 25 && tick % 2 == 0) {
                        // The gather radius shrinks as 8.0 − 0.2·tick: 8.0 at tick 0, 5.6 at 12
                        // and 3.2 at 24, the last even tick below 25.
                        Vfx.gather(level, b.method_73189().method_1031(0, 2.2, 0), PAL, 8.0 - tick * 0.2, 14);
                    }
                    if (tick == 12 || tick == 20) Vfx.ring(level, b.method_73189(), PAL.core(), 3.0, 8);
                })
                .hit((b, level, t, i) -> {
                    Vfx.explosion(level, b.method_73189().method_1031(0, 2.0, 0), PAL, 4.0);
                    Vfx.screen(level, b.method_73189(), 26, 0.9, 16, 0x6A2AB0, 0.35f);
                    // Two follow-up rings are queued 4 and 8 ticks after the hit, with radii 12
                    // and 16, so the blast keeps spreading after this callback returns; each reads
                    // the boss's position when it runs.
                    b.schedule(4, () -> Vfx.ring(level, b.method_73189(), PAL.glow(), 12.0, 16));
                    b.schedule(8, () -> Vfx.ring(level, b.method_73189(), PAL.core(), 16.0, 18));
                    // The gameplay part of the blast is this shockwave of radius 8.0 plus a
                    // 180-tick effect on those within 18; the two BossFx.ring calls after it take
                    // particle types at radii 4 and 8.
                    BossFx.shockwave(level, b, b.method_73189(), 8.0, 10, 1.2);
                    BossFx.effect(level, b, b.method_73189(), 18, new class_1293(class_1294.field_38092, 180, 0));
                    BossFx.ring(level, b.method_73189().method_1031(0, 1, 0), 4.0, 30, class_2398.field_38002, 2);
                    BossFx.ring(level, b.method_73189().method_1031(0, 1, 0), 8.0, 50, class_2398.field_11233, 2);
                }));

        // ---- Veil of Night (vanish)
        actions.add(BossAction.of("vanish", 1.0, 0.8).range(0, 30).cooldown(260).weight(8)
                .tick((b, level, t, tick) -> {
                    if (tick >= 3 && tick < 16 && tick % 3 == 0) {
                        Vfx.smoke(level, b.method_73189(), PAL.smoke(), 4, 1.2, 2.0);
                        // The shrinking ring plays on ticks 3, 6, 9, 12 and 15, with radius 2.5 −
                        // 0.1·tick: 2.2, 1.9, 1.6, 1.3, 1.0.
                        Vfx.ring(level, b.method_73189(), PAL.glow(), 2.5 - tick * 0.1, 6);
                    }
                })
                .hit((b, level, t, i) -> {
                    Vfx.flare(level, b.method_73189().method_1031(0, 1, 0), PAL.glow(), 3.0, 8);
                    Vfx.smoke(level, b.method_73189().method_1031(0, 1, 0), PAL.smoke(), 12, 1.5, 2.5);
                    BossFx.burst(level, b.method_73189().method_1031(0, 2, 0), class_2398.field_11237, 60, 0.8, 0.03);
                    // The vanish hit passes true to method_5648 and the appear hit passes false,
                    // so the pair brackets the vanished window.
                    method_5648(true);
                    // Gives ownCourse 20 ticks of control, and damage is refused while the counter
                    // stays above zero.
                    vanished = 20;
                }));

        // ---- Manifest (reappear; unselectable)
        actions.add(BossAction.of("appear", 1.0, 0.2).when((b, t) -> false).anyTarget()
                .hit((b, level, t, i) -> {
                    // The when predicate always returns false, so normal selection never picks
                    // this action; only ownCourse runs it, by the name "appear", which must stay
                    // in step with that call.
                    method_5648(false);
                    Vfx.pillar(level, b.method_73189(), PAL, 6.0, 1.4);
                    Vfx.impact(level, b.method_73189().method_1031(0, 1, 0), PAL, 1.2);
                    BossFx.burst(level, b.method_73189().method_1031(0, 2, 0), class_2398.field_11233, 50, 0.8, 0.05);
                }));
    }

    @Override
    protected boolean ownCourse(class_3218 level, @Nullable class_1309 target) {
        // Returning false leaves the boss to its normal action logic; any positive count means it
        // is phased out.
        if (vanished <= 0) return false;
        // The counter is decremented before the test: from 20, calls 1 to 19 only count down and
        // the 20th reaches zero and reappears. Every call made while vanished returns true.
        if (--vanished == 0) {
            // re-phase in behind the target, then play the appear action
            if (target != null) {
                // method_1030 with the target's yaw gives its facing direction, and scaling by
                // −3.5 turns it around, so the spot is 3.5 blocks behind the target.
                class_243 back = class_243.method_1030(0, target.method_36454()).method_1021(-3.5);
                class_243 at = BossFx.ground(level, target.method_23317() + back.field_1352, target.method_23318(),
                        target.method_23321() + back.field_1350);
                // When BossFx.ground finds no spot, the boss stays where it vanished. Otherwise it
                // lands 0.3 × hoverHeight() above the found point, which is 0.18 with the 0.6
                // below.
                if (at != null) method_5859(at.field_1352, at.field_1351 + hoverHeight() * 0.3, at.field_1350);
                // A turn limit of 360 lets the boss snap to face the target in one call.
                faceTarget(target, 360f);
            }
            // Runs even without a target, so the boss always reappears once the countdown ends.
            forceAction(level, "appear");
        }
        return true;
    }

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        // While phased out, every hit is refused without reaching super; otherwise the inherited
        // damage handling decides.
        return vanished > 0 ? false : super.method_64397(level, source, amount);
    }

    @Override
    protected boolean hovers() {
        return true;
    }

    @Override
    protected double hoverHeight() {
        // This 0.6 also scales the reappear height in ownCourse.
        return 0.6;
    }

    @Override
    protected double preferredDistance() {
        // A preferred distance of 4.0 lies inside flurry's 0–5 range and shadow_bolt's 3–26 range.
        return 4.0;
    }

    @Override
    protected void method_5958(class_3218 level) {
        // The superclass tick runs first; the code below only adds particles.
        super.method_5958(level);
        // ghostly lantern + drifting embers
        if (field_6012 % 4 == 0 && method_5805() && !method_5767()) {
            // Runs every fourth tick, and only while method_5805() holds and method_5767() does
            // not, puffing three particles near the feet.
            level.method_65096(class_2398.field_11251, method_23317(), method_23318() + 0.3, method_23321(), 3, 0.5, 0.2, 0.5, 0.01);
            // Nested inside the %4 check, so embers fire every 12 ticks; this works because 12 is
            // a multiple of 4, and a value that is not would fire only on common multiples.
            if (field_6012 % 12 == 0)
                Vfx.embers(level, method_73189().method_1031(0, 1.5, 0), PAL.glow(), 3, 1.0);
        }
    }

    @Override
    protected void onIntroTick(class_3218 level, int remaining) {
        // remaining counts down, so the ring and smoke fire at each multiple of 20 and the
        // particle pair fires on every even value.
        if (remaining % 20 == 0) {
            Vfx.ring(level, method_73189(), PAL.glow(), 5.0, 18);
            Vfx.smoke(level, method_73189(), PAL.smoke(), 10, 2.0, 2.5);
        }
        if (remaining % 2 == 0) {
            level.method_65096(class_2398.field_11237, method_23317(), method_23318() + 0.5, method_23321(), 8, 1.2, 0.6, 1.2, 0.02);
            level.method_65096(class_2398.field_23114, method_23317(), method_23318() + 1.5, method_23321(), 2, 1.0, 1.0, 1.0, 0.02);
        }
    }

    @Override
    protected void onDeathTick(class_3218 level, int tick) {
        // Flares on ticks 0, 6, …, 48, nine in all. Each is offset by (r − 0.5)·2 horizontally and
        // 1 + 3r vertically from method_59922() samples, so for r in [0,1) the offset spans ±1
        // across and 1 to 4 up.
        if (tick % 6 == 0 && tick < 50) {
            Vfx.flare(level, method_73189().method_1031((method_59922().method_43058() - 0.5) * 2,
                    1 + method_59922().method_43058() * 3, (method_59922().method_43058() - 0.5) * 2),
                    PAL.core(), 1.4, 6);
        }
        // A single closing explosion at tick 70, well after the flares stop at 48.
        if (tick == 70) Vfx.explosion(level, method_73189().method_1031(0, 1.5, 0), PAL, 3.0);
        if (tick % 3 == 0) {
            level.method_65096(class_2398.field_11237, method_23317(), method_23318() + 2, method_23321(),
                    10, 0.8, 1.5, 0.8, 0.03);
            level.method_65096(class_2398.field_23114, method_23317(), method_23318() + 2, method_23321(), 3, 0.8, 1.5, 0.8, 0.05);
        }
    }

    @Override
    protected float[] phaseThresholds() {
        // Two descending cut points, 0.66 then 0.33, returned as a new array on each call.
        return new float[]{0.66f, 0.33f};
    }

    @Override
    protected class_3414 roarSound() {
        return SOUNDS.roar();
    }

    protected class_3414 method_5994() {
        return SOUNDS.ambient();
    }

    protected class_3414 method_6011(class_1282 source) {
        // The damage source is ignored, so every hit plays the same hurt sound.
        return SOUNDS.hurt();
    }

    protected class_3414 method_6002() {
        return SOUNDS.death();
    }

    /** Seven extra abilities (binds, fear, grasp…). */
    private void defineExtra(List<BossAction> actions) {
        // ---- Soul Chains: binding souls yank the hero in and slow them
        actions.add(BossAction.of("soul_chains", 2.0, 1.0).range(4, 20).cooldown(160).weight(10)
                .tick((b, level, t, tick) -> {
                    // The chains gather on even ticks 4–12; on tick 13 a beam to the target's eye
                    // position is the last cue before the hit.
                    if (tick >= 4 && tick <= 12 && tick % 2 == 0)
                        Vfx.gather(level, ahead(1.2, 3.2), PAL, 2.0, 8);
                    if (tick == 13 && t != null)
                        Vfx.beam(level, ahead(1.2, 3.2), t.method_33571(), PAL, 0.35);
                })
                .hit((b, level, t, i) -> {
                    // Everything below acts on the target, so with no target the hit does nothing.
                    if (t == null) return;
                    Vfx.impact(level, t.method_73189().method_1031(0, 1, 0), PAL, 1.0);
                    // draw a tether to the chains, then yank the hero toward you
                    BossFx.line(level, b.method_73189().method_1031(0, 3, 0), t.method_33571(),
                            class_2398.field_23114, 0.5);
                    // Direction from the target toward the boss, normalized and scaled to 1.8: a
                    // target due east of the boss is pushed 1.8 west. Only x and z are used, with
                    // a fixed 0.45 lift.
                    class_243 pull = b.method_73189().method_1020(t.method_73189()).method_1029().method_1021(1.8);
                    t.field_6037 = true;
                    t.method_5762(pull.field_1352, 0.45, pull.field_1350);
                    // Deals 6.0 scaled by b.dmg, using a source built from b in both roles, then a
                    // 60-tick effect at amplifier 2 credited to b.
                    t.method_64397(level, b.method_48923().method_48815(b, b), b.dmg(6.0f));
                    t.method_37222(new class_1293(class_1294.field_5909, 60, 2), b);
                }));

        // ---- Requiem of Night: the night goes black and the dead are summoned
        actions.add(BossAction.of("nightmare", 2.5, 1.2).range(0, 26).cooldown(420).weight(7).anyTarget()
                .tick((b, level, t, tick) -> {
                    // Charges every third tick from 6 to 21.
                    if (tick >= 6 && tick <= 22 && tick % 3 == 0)
                        Vfx.gather(level, b.method_73189().method_1031(0, 3.2, 0), PAL, 5.0, 10);
                })
                .hit((b, level, t, i) -> {
                    Vfx.screen(level, b.method_73189(), 26, 0.8, 14, 0x000000, 0.6f);
                    Vfx.explosion(level, b.method_73189().method_1031(0, 3, 0), PAL, 3.0);
                    // Applies a 100-tick effect within 22 blocks, then summons 2 + phase()
                    // shade_wraith minions within 5.0 of the boss.
                    BossFx.effect(level, b, b.method_73189(), 22, new class_1293(class_1294.field_5919, 100, 0));
                    // The final lambda moves each minion 8 blocks above the position it was given.
                    BossFx.summonMinions(level, b, RealmMobs.type("shade_wraith"),
                            2 + phase(), 5.0, null,
                            mn -> mn.method_5814(mn.method_23317(), mn.method_23318() + 8, mn.method_23321()));
                }));

        // ---- Grave Grasp: ground shatters, fangs erupt around
        actions.add(BossAction.of("grasp", 2.2, 1.1).range(0, 18).cooldown(140).weight(11)
                .tick((b, level, t, tick) -> {
                    // Gathers at 5.5 above the boss; tick 10 marks the target's spot with a
                    // warning of radius 2.2.
                    if (tick >= 6 && tick <= 18 && tick % 2 == 0)
                        Vfx.gather(level, b.method_73189().method_1031(0, 5.5, 0), PAL, 3.0, 8);
                    if (tick == 10 && t != null)
                        Vfx.warn(level, t.method_73189(), PAL, 2.2, 12);
                })
                .hit((b, level, t, i) -> {
                    if (t == null) return;
                    // The shockwave, pillar and fangs centre on where the target stands at hit
                    // time, which can differ from the tick-10 warning.
                    Vfx.shockwave(level, t.method_73189(), PAL, 3.0);
                    Vfx.pillar(level, t.method_73189(), PAL, 3.5, 1.2);
                    // a ring of fangs around the hero, plus one at the center
                    for (int k = 0; k < 9; k++) {
                        // Eight spots at 45-degree steps (k·2π/8); for k = 8 the angle is a full
                        // turn but r is 0, which gives the centre fang.
                        double ang = k * Math.PI * 2 / 8;
                        double r = k == 8 ? 0 : 1.6;
                        // Each spot is snapped with BossFx.ground, and a spot where it returns
                        // null gets no fang.
                        class_243 at = BossFx.ground(level, t.method_23317() + Math.cos(ang) * r, t.method_23318(),
                                t.method_23321() + Math.sin(ang) * r);
                        if (at == null) continue;
                        // The fang's yaw is the spot's angle in radians, and the delay argument 4
                        // + k % 3 * 3 cycles 4, 7, 10: k = 0, 3, 6 rise first and k = 2, 5, 8 (the
                        // centre) last. b is passed as owner.
                        level.method_8649(new class_1669(
                                level, at.field_1352, at.field_1351, at.field_1350, (float) ang, 4 + k % 3 * 3, b));
                    }
                    level.method_65096(class_2398.field_38002, t.method_23317(), t.method_23318() + 0.3, t.method_23321(),
                            30, 1.2, 0.1, 1.2, 0.02);
                }));

        // ---- Shadow Combo: three rapid strikes from three angles
        actions.add(BossAction.of("shadow_combo", 2.4, 0.6, 1.2, 1.8).range(0, 14).cooldown(180).weight(10)
                .hit((b, level, t, i) -> {
                    if (t == null) return;
                    // each step reappears to the target's flank and swipes
                    double ang = t.method_36454() * Math.PI / 180.0 + Math.PI / 2 + i * 2.1;
                    // The spot is 2.5 blocks out along (−sin, +cos) of that angle, snapped to the
                    // ground.
                    class_243 at = BossFx.ground(level, t.method_23317() - Math.sin(ang) * 2.5, t.method_23318(),
                            t.method_23321() + Math.cos(ang) * 2.5);
                    // With no ground found the boss stays put but still swings below, so every
                    // strike attempts the melee.
                    if (at != null) {
                        BossFx.burst(level, b.method_73189().method_1031(0, 2, 0), class_2398.field_11237, 20, 0.5, 0.02);
                        Vfx.beam(level, b.method_73189().method_1031(0, 2, 0), at.method_1031(0, 2, 0), PAL, 0.5);
                        Vfx.smoke(level, b.method_73189(), PAL.smoke(), 6, 1.0, 2.0);
                        // The burst, trail and smoke are drawn from the old position before the
                        // teleport, and the flare at the new one after.
                        b.method_5859(at.field_1352, at.field_1351 + 0.3, at.field_1350);
                        b.faceTarget(t, 360f);
                        Vfx.flare(level, at.method_1031(0, 2, 0), PAL.glow(), 3.0, 6);
                    }
                    // Reach 4.2, arc 90, base damage 9.0 scaled by b.dmg.
                    BossFx.melee(level, b, 4.2, 90, b.dmg(9.0f), 0.7);
                    // The screen shake plays only on the third strike.
                    if (i == 2) Vfx.shake(level, b.method_73189(), 18, 0.6, 10);
                }));

        // ---- Soul Siphon: drain everyone nearby, healing for each hit
        actions.add(BossAction.of("soul_siphon", 3.0, 1.0, 1.5, 2.0, 2.5).range(0, 14).cooldown(260).weight(9)
                .tick((b, level, t, tick) -> {
                    // From tick 16, every third tick, draws a drain line from each victim within
                    // 14 to the boss at 3 up.
                    if (tick >= 16 && tick % 3 == 0)
                        for (class_1309 e
                                : BossFx.victims(level, b, b.method_73189(), 14)) {
                            BossFx.line(level, e.method_73189().method_1031(0, 1, 0),
                                    b.method_73189().method_1031(0, 3, 0), class_2398.field_23114, 0.8);
                        }
                })
                .hit((b, level, t, i) -> {
                    Vfx.flare(level, b.method_73189().method_1031(0, 3, 0), PAL.glow(), 3.0, 8);
                    Vfx.aura(level, b.method_73189(), PAL, 5.0);
                    for (class_1309 e
                            : BossFx.victims(level, b, b.method_73189(), 14)) {
                        // Heals only when the damage call returns true, so refused hits give
                        // nothing; three victims hurt heal 4.0 each, 12 per hit.
                        if (e.method_64397(level, b.method_48923().method_48815(b, b), b.dmg(4.0f))) {
                            b.method_6025(4.0f);
                            Vfx.embers(level, e.method_73189().method_1031(0, 1, 0), PAL.core(), 4, 0.5);
                        }
                    }
                }));

        // ---- Eclipse: a dark orb overhead bursts into a ring of shadow bolts
        actions.add(BossAction.of("eclipse", 3.0, 1.5).range(0, 30).cooldown(360).weight(9).phase(1).anyTarget()
                .tick((b, level, t, tick) -> {
                    // The orb charges on even ticks 4–28, and its flare grows as 1.0 + 0.12·tick:
                    // 1.48 at tick 4, 4.36 at tick 28.
                    if (tick >= 4 && tick < 30 && tick % 2 == 0) {
                        Vfx.gather(level, b.method_73189().method_1031(0, 6.5, 0), PAL, 6.0, 12);
                        Vfx.flare(level, b.method_73189().method_1031(0, 6.5, 0), PAL.smoke(), 1.0 + tick * 0.12, 4);
                    }
                    if (tick == 22) Vfx.ring(level, b.method_73189(), PAL.glow(), 10.0, 10);
                })
                .hit((b, level, t, i) -> {
                    Vfx.explosion(level, b.method_73189().method_1031(0, 5, 0), PAL, 5.0);
                    Vfx.screen(level, b.method_73189(), 36, 1.3, 24, 0x10001C, 0.55f);
                    Vfx.pillar(level, b.method_73189(), PAL, 14.0, 2.0);
                    // Applies a 220-tick effect to those within 30 before the bolts fly.
                    BossFx.effect(level, b, b.method_73189(), 30, new class_1293(class_1294.field_38092, 220, 0));
                    for (int k = 0; k < 16; k++) {
                        // Sixteen bolts spaced π/8 (22.5 degrees) around a full circle, at flat
                        // speed 0.5 with no homing and a life of 80, each with a 60-tick effect;
                        // their aim ignores the target.
                        double ang = k * Math.PI / 8;
                        BossBolt.shoot(level, b, BossBolt.Style.SHADOW, b.method_73189().method_1031(0, 3, 0),
                                new class_243(Math.cos(ang) * 0.5, 0, Math.sin(ang) * 0.5), b.dmg(7.0f))
                                .effect(new class_1293(class_1294.field_5920, 60, 0)).life(80);
                    }
                    BossFx.ring(level, b.method_73189().method_1031(0, 4.5, 0), 3.0, 40, class_2398.field_38002, 2);
                }));

        // ---- Lantern Flare: a rising flare, then beams of light leaving burning zones around the target
        actions.add(BossAction.of("lantern_flare", 2.0, 1.0).range(0, 14).cooldown(200).weight(10).anyTarget()
                .tick((b, level, t, tick) -> {
                    if (tick >= 12 && tick <= 20 && tick % 2 == 0) {
                        // The rising flare climbs 0.25 per even tick, from 2.2 up at tick 12 to
                        // 4.2 at tick 20.
                        Vfx.flare(level, ahead(0.6, 2.2 + (tick - 12) * 0.25), 0x60E8FF, 1.6, 5);
                    }
                })
                .hit((b, level, t, i) -> {
                    // Falls back to the boss's own position when there is no target, so the zones
                    // still land.
                    class_243 pt = t != null ? t.method_73189() : b.method_73189();
                    Vfx.flare(level, ahead(0.8, 4.5), 0x80F0FF, 4.0, 8);
                    for (int k = 0; k < 4; k++) {
                        // k = 0 picks a point within 0.5 of the centre and the other three within
                        // 5.0, so one zone sits on the centre and three scatter around it.
                        class_243 at = BossFx.around(level, b, pt, 0, k == 0 ? 0.5 : 5.0);
                        // The beam and pillar each build a new palette with the same three
                        // colours, separate from PAL.
                        Vfx.beam(level, ahead(0.8, 4.5), at.method_1031(0, 0.3, 0),
                                new Vfx.Palette(0xE0FFFF, 0x40D8F0, 0x1C2838), 0.3);
                        Vfx.pillar(level, at, new Vfx.Palette(0xE0FFFF, 0x40D8F0, 0x1C2838), 3.0, 0.9);
                        // Each loop pass drops one BossFx.zone, four per cast, at its own beam's
                        // end, with radius 2.2 and the arguments 100 and 3f.
                        BossFx.zone(level, b, at, 2.2, 100, class_2398.field_22246, 3f, null);
                    }
                }));
    }
}
