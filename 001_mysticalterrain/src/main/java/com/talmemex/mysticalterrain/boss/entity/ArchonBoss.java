/*
 * Defines a hovering caster boss: it registers a table of timed actions with the base class, keeps
 * a few fields that those actions and the per-update hook share, and overrides damage intake,
 * visuals and sounds. Each action pairs tick lambdas, which mostly draw charge-up effects, with
 * hit lambdas that deal damage, launch bolts or set state. Three pieces of state cross calls:
 * beamDir is written by the beam's tick and read by its hit, sigils and sigilTimer are set by the
 * pattern hit and run down in method_5958, and shielded is set by the shield hit and read by both
 * method_5958 and method_64397. Most geometry starts from heart(), a point 2.6 above the boss
 * position.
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
import java.util.List;

import net.minecraft.class_1259;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_6880;

import org.jspecify.annotations.Nullable;

/**
 * The Arcane Archon. A hovering arcane caster that wards itself with a
 * barrier, strikes at range with rune bolts, sweeps beams, drops gravity
 * sigils and calls reinforcements.
 */
public class ArchonBoss extends MysticalBoss {

    private static final BossSounds SOUNDS = BossSounds.of("archon");
    private static final Vfx.Palette P = Vfx.Palette.ARCANE;

    /**
     * Sigil centres from the latest pattern cast; each cast clears the list, so a recast before
     * detonation drops the older zones.
     */
    private final List<class_243> sigils = new ArrayList<>();
    /**
     * Countdown to sigil detonation, set to 30 by the pattern hit and lowered by one in each
     * method_5958 call; zones fire on the call where it reaches 0.
     */
    private int sigilTimer;
    /**
     * Remaining updates of the ward; while above zero, incoming damage is scaled to a quarter and
     * barrier effects are drawn.
     */
    private int shielded;
    /**
     * Current beam heading, null until the beam's tick first aims it, so the beam hit does nothing
     * if it runs before then.
     */
    private @Nullable class_243 beamDir;

    public ArchonBoss(class_1299<? extends class_1588> type, class_1937 level) {
        super(type, level, "archon", class_1259.class_1260.field_5780);
    }

    /**
     * Recomputed on every call, so after a teleport it already reflects the new position.
     */
    private class_243 heart() {
        return method_73189().method_1031(0, 2.6, 0);
    }

    /** End of a beam from {@code from} along {@code dir} (block or reach). */
    private class_243 rayEnd(class_3218 level, class_243 from, class_243 dir, double len) {
        // Clips the segment from `from` to from + dir*len against blocks; the returned point is
        // the hit location, or the far end when nothing blocks, so a 24-long beam stops at walls.
        class_3965 hit = level.method_17742(new class_3959(from, from.method_1019(dir.method_1021(len)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
        return hit.method_17784();
    }

    /**
     * Offsets 1.5 to one side (side -1 or 1 turns the yaw by 90 degrees either way), then 0.8
     * forward along the facing.
     */
    private class_243 handPos(float side) {
        return heart().method_1019(class_243.method_1030(0, method_36454() + side * 90).method_1021(1.5))
                .method_1019(class_243.method_1030(0, method_36454()).method_1021(0.8));
    }

    @Override
    protected void defineActions(List<BossAction> out) {
        // The extra actions are added first, so they come before the five defined below in the
        // list.
        defineExtra(out);
        // rune missiles — three homing bolts, from the left, the front and the right.
        out.add(BossAction.of("missiles", 1.5, 0.5, 0.8, 1.1).range(0, 28)
                .cooldown(40).weight(15)
                .tick((b, l, t, i) -> {
                    // Charge gathers at i 5, 11 and 17; only i == 11 passes side 1, so i 5 and 17
                    // both gather at handPos(-1).
                    if (i == 5 || i == 11 || i == 17) {
                        Vfx.gather(l, handPos(i == 11 ? 1f : -1f), P, 1.4, 6);
                    }
                })
                .hit((b, l, t, i) -> {
                    if (t == null) return;
                    // The hit index picks the yaw offset: 0 gives -90, 1 gives 0 (straight ahead),
                    // any other value gives +90; the offset is scaled to 1.4 out from the heart.
                    class_243 side = class_243.method_1030(0, b.method_36454() + (i == 1 ? 0 : i == 0 ? -90 : 90)).method_1021(1.4);
                    class_243 from = heart().method_1019(side).method_1031(0, 0.6, 0);
                    Vfx.flare(l, from, P.glow(), 2.2, 7);
                    Vfx.sparks(l, from, P.core(), 8, 0.25, 0.18);
                    // Launch velocity points outward along the same side vector at speed 0.4, plus
                    // 0.3 upward, so the bolts fan out before homing (strength 0.09) pulls them
                    // back onto the target.
                    BossBolt.shoot(l, b, BossBolt.Style.RUNE, from,
                            side.method_1029().method_1021(0.4).method_1031(0, 0.3, 0), 6f)
                            .homing(t, 0.09).life(90);
                }));

        // beam — a sweeping beam that slowly follows the target.
        out.add(BossAction.of("beam", 3.0, 0.8, 1.2, 1.6, 2.0, 2.4).range(4, 24)
                .cooldown(200).weight(11)
                .start((b, l, t, i) -> beamDir = null)
                .tick((b, l, t, i) -> {
                    // The beam is live only from i 16 to 52; earlier even values of i draw the
                    // charge-up in the else branch.
                    if (i >= 16 && i <= 52) {
                        class_243 want = t != null
                                ? t.method_33571().method_1020(heart()).method_1029()
                                : class_243.method_1030(0, b.method_36454());
                        // Moves 12% of the way toward the wanted direction each update and
                        // renormalises, so the beam trails a moving target; for example, with a
                        // 90-degree gap, the first step closes about 0.12 of the vector
                        // difference.
                        beamDir = beamDir == null ? want
                                : beamDir.method_35590(want, 0.12).method_1029();
                        class_243 end = rayEnd(l, heart(), beamDir, 24);
                        // opening flash as the beam fires
                        if (i == 16) {
                            Vfx.flash(l, heart(), 28, P.glow(), 0.18f);
                            Vfx.flare(l, heart(), P.core(), 4, 8);
                        }
                        if (i % 3 == 0) {
                            Vfx.impact(l, end, P, 0.45);
                            Vfx.flare(l, heart(), P.glow(), 2.6, 4);
                        }
                        // A thin line is drawn every update and a second, coarser line every third
                        // update, over the same heart-to-end span.
                        BossFx.line(l, heart(), end, class_2398.field_11207, 0.7);
                        if (i % 3 == 0) {
                            BossFx.line(l, heart(), end, class_2398.field_11208, 1.5);
                        }
                    } else if (i < 16 && i % 2 == 0) {
                        BossFx.burst(l, heart(), class_2398.field_11215, 20, 1.5, 0.5);
                        Vfx.gather(l, heart(), P, 3.5, 10);
                    }
                })
                .hit((b, l, t, i) -> {
                    // Uses the heading left by the tick lambda; the damage segment is the full 24
                    // length along beamDir, not the block-clipped end used for the visuals.
                    if (beamDir == null) return;
                    class_243 from = heart();
                    class_243 end = from.method_1019(beamDir.method_1021(24));
                    // The query box spans the segment, grown by 1.5, and leaves out the caster and
                    // any other MysticalBoss.
                    for (class_1309 e : l.method_8390(class_1309.class,
                            new class_238(from, end).method_1014(1.5),
                            e -> e != b && !(e instanceof MysticalBoss))) {
                        class_243 c = e.method_73189().method_1031(0, e.method_17682() / 2, 0);
                        // Projects the entity's mid-height centre onto the unit beam direction;
                        // along is the distance down the beam to the closest point.
                        double along = c.method_1020(from).method_1026(beamDir);
                        // Hits only in front of the heart (along > 0) and within 1.3 of the beam
                        // line; for example, a centre 10 ahead and 1 to the side is struck, while
                        // one 2 to the side is not.
                        if (along > 0 && c.method_1022(from.method_1019(beamDir.method_1021(along))) < 1.3) {
                            e.method_64397(l, b.method_48923().method_48815(b, b), 6f);
                        }
                    }
                }));

        // arcane sigil — telegraph rune zones, detonate after a beat.
        out.add(BossAction.of("pattern", 3.0, 1.0).range(0, 26).cooldown(240).weight(10).anyTarget()
                .tick((b, l, t, i) -> {
                    // Six glyphs at i 6, 8, ..., 16, each placed at angle i*0.9 radians on a 1.2
                    // ring, 2.6 above the heart.
                    if (i >= 6 && i <= 16 && i % 2 == 0) {
                        double a = i * 0.9;
                        Vfx.flare(l, heart().method_1031(Math.cos(a) * 1.2, 2.6, Math.sin(a) * 1.2),
                                P.glow(), 1.2, 10);
                    }
                })
                .hit((b, l, t, i) -> {
                Vfx.impact(l, b.method_73189(), P, 0.9);
                // Falls back to the boss position when there is no target, since the action
                // accepts anyTarget.
                class_243 center = t != null ? t.method_73189() : b.method_73189();
                sigils.clear();
                sigils.add(center);
                // Adds 4 + 2*phase extra zones around the centre; phase 0 gives 5 zones in all,
                // phase 2 gives 9. The arguments 2.5 and 7 go to BossFx.around.
                for (int k = 0; k < 4 + phase() * 2; k++) {
                    sigils.add(BossFx.around(l, b, center, 2.5, 7));
                }
                // Detonation timing now lives in method_5958; the warning lasts 30, matching this
                // countdown.
                sigilTimer = 30;
                for (class_243 sg : sigils) {
                    Vfx.warn(l, sg, P, 2.4, 30);
                    Vfx.flare(l, sg.method_1031(0, 0.3, 0), P.glow(), 2.0, 8);
                }
            }));

        // arcane blink — gather power, vanish and reappear with a blast.
        out.add(BossAction.of("teleport", 1.2, 0.7).range(0, 4).cooldown(160).weight(14).anyTarget()
                .tick((b, l, t, i) -> {
                    // Gather radius shrinks as the charge builds: 2.7 at i 4, down to 1.1 at i 12.
                    if (i >= 4 && i <= 12 && i % 2 == 0) {
                        Vfx.gather(l, heart(), P, 3.5 - i * 0.2, 10);
                    }
                })
                .hit((b, l, t, i) -> {
                    BossFx.burst(l, heart(), class_2398.field_23190, 80, 1.0, 0.2);
                    // The old heart is captured before the move so the beam and the first
                    // explosion mark the departure point; heart() after method_5859 gives the
                    // arrival.
                    class_243 was = heart();
                    class_243 at = BossFx.around(l, b, b.method_73189(), 9, 14);
                    Vfx.explosion(l, was, P, 1.2);
                    // The new height adds hoverHeight() (1.2) to the chosen point's height.
                    method_5859(at.field_1352, at.field_1351 + hoverHeight(), at.field_1350);
                    Vfx.beam(l, was, heart(), P, 0.5);
                    Vfx.explosion(l, heart(), P, 1.4);
                    BossFx.burst(l, heart(), class_2398.field_23190, 80, 1.0, 0.2);
                }));

        // arcane ward — a long barrier that absorbs most incoming damage.
        out.add(BossAction.of("shield", 2.0, 0.6).range(0, 40).cooldown(420).weight(9)
                .phase(1).anyTarget()
                .hit((b, l, t, i) -> {
                    // Lasts 160 method_5958 calls; recasting resets the count rather than adding
                    // to it.
                    shielded = 160;
                    Vfx.flare(l, heart(), P.core(), 5.0, 10);
                    Vfx.aura(l, b.method_73189(), P, 3.0);
                    Vfx.ring(l, b.method_73189(), P.core(), 2.4, 16);
                }));
    }

    @Override
    protected void method_5958(class_3218 level) {
        // The base update runs first, then the ward and sigil countdowns advance once each.
        super.method_5958(level);
        if (shielded > 0) {
            shielded--;
            // Uses the shared age counter field_6012 rather than shielded, so the even-age rings
            // and every-12th flare keep a steady rhythm whatever value the ward started from.
            if (field_6012 % 2 == 0) {
                BossFx.ring(level, heart(), 2.2, 18, class_2398.field_11215, 1);
            }
            if (field_6012 % 12 == 0) {
                Vfx.ring(level, method_73189(), P.glow(), 2.8, 14);
                Vfx.flare(level, heart(), P.glow(), 3.5, 8);
            }
        }
        if (sigilTimer > 0) {
            // The decrement comes before the checks, so one cast covers counts 29 down to 0, and
            // the detonation runs on the same call that reaches 0.
            sigilTimer--;
            for (class_243 s : sigils) {
                // Particle rings fire at counts 27, 24, ..., 0 for every zone, so the last ring
                // coincides with the blast.
                if (sigilTimer % 3 == 0) {
                    BossFx.ring(level, s.method_1031(0, 0.1, 0), 2.2, 16, class_2398.field_11208, 1);
                    level.method_65096(class_2398.field_11215, s.field_1352, s.field_1351 + 0.5, s.field_1350, 6, 0.6, 0.3, 0.6, 0.3);
                }
                if (sigilTimer == 10) {
                    // charging: the sigil swells with power for a beat
                    Vfx.ring(level, s, P.core(), 1.6, 10);
                }
                if (sigilTimer == 0) {
                    Vfx.pillar(level, s, P, 7.0, 1.1);
                    Vfx.impact(level, s, P, 1.1);
                    // Every entity that BossFx.victims returns within 2.5 of a zone takes 12
                    // damage and an upward push of 0.8; field_6037 is set right after the push. An
                    // entity standing in overlapping zones is hit by each one.
                    for (class_1309 e : BossFx.victims(level, this, s, 2.5)) {
                        e.method_64397(level, method_48923().method_48815(this, this), 12f);
                        e.method_5762(0, 0.8, 0);
                        e.field_6037 = true;
                    }
                    level.method_65096(class_2398.field_11207, s.field_1352, s.field_1351 + 0.5, s.field_1350, 40, 0.3, 2.0, 0.3, 0.2);
                    level.method_65096(class_2398.field_11236, s.field_1352, s.field_1351 + 0.5, s.field_1350, 1, 0, 0, 0, 0);
                }
            }
            if (sigilTimer == 0) {
            }
        }
    }

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        // The shield check happens before super, so the base class sees the reduced amount; for
        // example, 20 incoming becomes 5.
        if (shielded > 0) {
            // the barrier absorbs most of the damage
            amount *= 0.25f;
            level.method_65096(class_2398.field_11208, method_23317(), method_23318() + 2.5, method_23321(),
                    12, 1.0, 1.0, 1.0, 0.2);
            // the impact visibly rattles the barrier
            Vfx.flare(level, heart(), P.core(), 2.5, 5);
            Vfx.sparks(level, heart(), P.glow(), 10, 0.35, 0.2);
        }
        return super.method_64397(level, source, amount);
    }

    @Override
    protected void onPhaseChange(class_3218 level, int phase) {
        // Called by the base class with the new phase; it summons 2 + phase minions within 6.0, so
        // phase 1 brings 3 and phase 3 brings 5, and the setup lambda is empty.
        Vfx.pillar(level, method_73189(), P, 16, 1.6);
        // A surge of power: summon reinforcements.
        BossFx.summonMinions(level, this, RealmMobs.type("arcane_eye"),
                2 + phase, 6.0, null, mob -> { });
    }

    @Override
    protected boolean hovers() {
        return true;
    }

    @Override
    protected double preferredDistance() {
        return 10.0;
    }

    @Override
    protected double hoverHeight() {
        return 1.2;
    }

    @Override
    protected void onIntroTick(class_3218 level, int i) {
        // Ring radius grows with the intro counter: 1.0 at i 0, 2.0 at i 20, 3.0 at i 40.
        if (i % 2 == 0) {
            BossFx.ring(level, method_73189().method_1031(0, 2, 0), 1.0 + i / 20.0, 20,
                    class_2398.field_11215, 1);
        }
        if (i % 10 == 0) {
            Vfx.ring(level, method_73189(), P.glow(), 1.0 + i / 16.0, 12);
            Vfx.gather(level, heart(), P, 2.0 + i / 25.0, 12);
        }
    }

    @Override
    protected void onDeathTick(class_3218 level, int i) {
        if (i % 8 == 0) {
            // Sparks rise at a random height 1 to 3 above the position, from one draw of the
            // random source; the flare size takes a second draw.
            class_243 p = method_73189().method_1031(0, 1 + method_59922().method_43058() * 2, 0);
            Vfx.sparks(level, p, P.glow(), 10, 0.3, 0.2);
            Vfx.flare(level, heart(), P.glow(), 1.5 + method_59922().method_43058() * 2, 5);
            level.method_65096(class_2398.field_11208, method_23317(), method_23318() + 2, method_23321(), 20, 1.0, 1.5, 1.0, 0.2);
        }
        // The final blast fires once, ten counts before deathTicks(); it fires at all only if the
        // counter passes through that value.
        if (i == deathTicks() - 10) {
            Vfx.explosion(level, heart(), P, 3.5);
            BossFx.burst(level, heart(), class_2398.field_11207, 120, 0.5, 0.4);
        }
    }

    @Override
    protected float[] phaseThresholds() {
        // Three values handed to the base class, which owns how phases are counted from them.
        return new float[] {0.75f, 0.5f, 0.25f};
    }

    @Override
    protected class_3414 roarSound() {
        return SOUNDS.roar();
    }

    @Override
    protected class_3414 method_5994() {
        return SOUNDS.ambient();
    }

    @Override
    protected class_3414 method_6011(class_1282 source) {
        return SOUNDS.hurt();
    }

    @Override
    protected class_3414 method_6002() {
        return SOUNDS.death();
    }

    /**
     * Registered ahead of the five core actions; the entries follow the same pattern of charge in
     * tick, effect in hit.
     */
    private void defineExtra(List<BossAction> out) {
        // rune barrage — paired homing bolts from both sides in quick succession
        out.add(BossAction.of("rune_barrage", 2.4, 0.6, 0.9, 1.2, 1.5, 1.8, 2.1).range(0, 28)
                .cooldown(160).weight(11)
                .hit((b, l, t, i) -> {
                    if (t == null) return;
                    // side runs -1 then 1, giving one bolt from each flank 1.6 out from the heart
                    // per hit.
                    for (int side = -1; side <= 1; side += 2) {
                        class_243 from = heart().method_1019(class_243.method_1030(0, b.method_36454() + side * 90).method_1021(1.6));
                        Vfx.flare(l, from, P.glow(), 1.8, 5);
                        // Aims from the launch point at the target's eye-level point, at speed 0.7
                        // with 0.2 lift, and then homes at 0.07, looser than the missiles.
                        var v = t.method_33571().method_1020(from).method_1029().method_1021(0.7).method_1031(0, 0.2, 0);
                        BossBolt.shoot(l, b, BossBolt.Style.RUNE, from, v, b.dmg(5)).homing(t, 0.07).life(80);
                    }
                }));

        // arcane orb — a big slow homing orb that bursts on arrival
        out.add(BossAction.of("arcane_orb", 2.0, 1.0).range(4, 26).cooldown(220).weight(9)
                .tick((b, l, t, i) -> {
                    // Odd i from 3 to 17 draw a charge that swells: the flare size is 0.8 +
                    // i*0.08, about 1.04 at i 3 and 2.16 at i 17.
                    if (i >= 3 && i <= 18 && i % 2 == 1) {
                        class_243 cup = heart().method_1019(class_243.method_1030(0, b.method_36454()).method_1021(1.6));
                        Vfx.gather(l, cup, P, 2.5, 8);
                        Vfx.flare(l, cup, P.core(), 0.8 + i * 0.08, 4);
                    }
                })
                .hit((b, l, t, i) -> {
                    class_243 cup = heart().method_1019(class_243.method_1030(0, b.method_36454()).method_1021(1.6));
                    Vfx.flare(l, cup, P.core(), 4.5, 8);
                    Vfx.shake(l, b.method_73189(), 20, 0.3, 8);
                    // The flare and shake play even without a target; only the orb itself needs
                    // one.
                    if (t == null) return;
                    class_243 from = heart().method_1019(class_243.method_1030(0, b.method_36454()).method_1021(1.5));
                    // Slow (speed 0.28) with weak homing (0.025) and a 4.5 area burst, so it
                    // arrives late but covers ground; its life of 220 gives it time to catch up.
                    BossBolt.shoot(l, b, BossBolt.Style.RUNE, from,
                            t.method_33571().method_1020(from).method_1029().method_1021(0.28), b.dmg(16))
                            .homing(t, 0.025).aoe(4.5).life(220);
                }));

        // gravity sigil — lift victims into the air, then slam them down
        out.add(BossAction.of("gravity_sigil", 2.4, 1.2).range(0, 24).cooldown(220).weight(9)
                .tick((b, l, t, i) -> {
                    if (i >= 4 && i <= 20 && i % 3 == 0) {
                        Vfx.gather(l, heart().method_1031(0, 2.4, 0), P, 2.5, 8);
                    }
                })
                .hit((b, l, t, i) -> {
                    if (t == null) return;
                    class_243 at = t.method_73189();
                    // The callback runs at the telegraphed spot (4 and 16 go to BossFx.telegraph)
                    // and collects victims once, at that moment.
                    BossFx.telegraph(l, b, at, 4, 16, class_2398.field_11215, pos -> {
                        var lifted = BossFx.victims(l, b, pos, 4.2);
                        for (class_1309 e : lifted) {
                            // Applies the effect for 30 at amplifier 3 to each victim, credited to
                            // the boss.
                            e.method_37222(new class_1293(class_1294.field_5902, 30, 3), b);
                        }
                        Vfx.pillar(l, pos, P, 9, 1.4);
                        // After 32 the same captured list is processed even if members have moved
                        // away: the effect is removed, vertical velocity is set to -2.0, and 8
                        // scaled damage is dealt.
                        b.schedule(32, () -> {
                            for (class_1309 e : lifted) {
                                e.method_6016(class_1294.field_5902);
                                e.method_18800(0, -2.0, 0);
                                e.field_6037 = true;
                                e.method_64397(l, b.method_48923().method_48815(b, b), b.dmg(8));
                                Vfx.trail(l, e.method_73189(), P, 1.2);
                                // A further delay of 4 lets the downward fall play out before the
                                // impact mark is drawn at the entity's position at that time.
                                b.schedule(4, () -> Vfx.impact(l, e.method_73189(), P, 1.0));
                            }
                        });
                    });
                }));

        // mana burn — strip beneficial effects and scorch everyone
        out.add(BossAction.of("mana_burn", 2.0, 1.0).range(0, 20).cooldown(300).weight(8).anyTarget()
                .tick((b, l, t, i) -> {
                    // Flares at i 6, 9, ..., 18, growing from 2.9 to 4.7.
                    if (i >= 4 && i < 20 && i % 3 == 0) {
                        Vfx.flare(l, heart(), P.glow(), 2.0 + i * 0.15, 5);
                        Vfx.gather(l, heart(), P, 5.0, 8);
                    }
                })
                .hit((b, l, t, i) -> {
                    Vfx.explosion(l, heart(), P, 2.2);
                    Vfx.ring(l, b.method_73189(), P.glow(), 20, 18);
                    for (class_1309 e : BossFx.victims(l, b, b.method_73189(), 20)) {
                        int burned = 0;
                        // Iterates over a copy of the key set because removing effects while
                        // iterating the live map would change it mid-loop.
                        for (class_6880<class_1291> effect : new ArrayList<>(e.method_6088().keySet())) {
                            // Each effect whose type returns true from method_5573 is removed and
                            // counted.
                            if (effect.comp_349().method_5573()) {
                                e.method_6016(effect);
                                burned++;
                            }
                        }
                        e.method_37222(new class_1293(class_1294.field_5903, 160, 2), b);
                        // Damage is 3 plus 3 per stripped effect, capped at 12 extra: 2 stripped
                        // gives 9, and 4 or more gives the maximum of 15, before b.dmg scaling.
                        e.method_64397(l, b.method_48923().method_48815(b, b), b.dmg(3 + Math.min(12, burned * 3)));
                        BossFx.line(l, heart(), e.method_33571(), class_2398.field_11208, 0.8);
                    }
                }));

        // prism split — three beams fanned out around the aim
        out.add(BossAction.of("prism_split", 2.5, 1.2).range(4, 24).cooldown(200).weight(10).phase(1)
                .tick((b, l, t, i) -> {
                    if (i >= 8 && i <= 22 && i % 2 == 0) {
                        Vfx.gather(l, heart(), P, 3.0, 10);
                    }
                })
                .hit((b, l, t, i) -> {
                    Vfx.flare(l, heart(), P.core(), 5.0, 8);
                    Vfx.flash(l, heart(), 26, P.glow(), 0.15f);
                    class_243 aim = t != null ? t.method_33571().method_1020(heart()).method_1029()
                            : class_243.method_1030(0, b.method_36454());
                    for (int k = -1; k <= 1; k++) {
                        // Rotates the aim about the vertical axis by -0.45, 0 and 0.45 radians,
                        // about 26 degrees apart.
                        class_243 dir = aim.method_1024(k * 0.45f);
                        class_243 end = rayEnd(l, heart(), dir, 24);
                        Vfx.impact(l, end, P, 0.8);
                        BossFx.line(l, heart(), end, class_2398.field_11207, 0.5);
                        // The candidate sphere of 13 around the beam midpoint (12 out) roughly
                        // covers the 24-long beam; the same along-and-within-1.3 test as the beam
                        // then filters hits. An entity near two fanned beams can be hit by each.
                        for (class_1309 e : BossFx.victims(l, b, heart().method_1019(dir.method_1021(12)), 13)) {
                            class_243 c = e.method_73189().method_1031(0, e.method_17682() / 2, 0);
                            double along = c.method_1020(heart()).method_1026(dir);
                            if (along > 0 && c.method_1022(heart().method_1019(dir.method_1021(along))) < 1.3) {
                                e.method_64397(l, b.method_48923().method_48815(b, b), b.dmg(11));
                            }
                        }
                    }
                }));

        // rune prison — a cage of runes that slows; leaving it sets it off.
        out.add(BossAction.of("rune_prison", 2.2, 1.1).range(0, 22).cooldown(260).weight(8)
                .hit((b, l, t, i) -> {
                    if (t == null) return;
                    class_243 c = t.method_73189();
                    // Applies the effect for 70 at amplifier 2; the cage visuals below run for the
                    // same span.
                    t.method_37222(new class_1293(class_1294.field_5909, 70, 2), b);
                    Vfx.flare(l, c.method_1031(0, 1.2, 0), P.core(), 3.5, 8);
                    // Schedules the glow rings at 0, 12, ..., 60: six pulses over the cage's life.
                    for (int k = 0; k < 70; k += 12) {
                        b.schedule(k, () -> {
                            Vfx.ring(l, c, P.glow(), 3.0, 14);
                            Vfx.ring(l, c.method_1031(0, 2.2, 0), P.core(), 3.0, 14);
                        });
                    }
                    // stepping out of the cage breaks it and punishes the target once
                    boolean[] broken = {false};
                    // Eighteen checks at 0, 4, ..., 68; the centre c is fixed at cast time, so the
                    // cage does not follow the target.
                    for (int k = 0; k < 70; k += 4) {
                        b.schedule(k, () -> {
                            BossFx.ring(l, c.method_1031(0, 0.2, 0), 3.0, 24, class_2398.field_11215, 1);
                            BossFx.ring(l, c.method_1031(0, 2.2, 0), 3.0, 24, class_2398.field_11208, 1);
                            // Breaks when the living target is more than 3.2 from the centre,
                            // slightly wider than the drawn radius of 3.0, and adds 12 scaled
                            // damage plus a stronger effect (amplifier 4 for 60).
                            if (!broken[0] && t.method_5805() && t.method_73189().method_1022(c) > 3.2) {
                                broken[0] = true;
                                t.method_64397(l, b.method_48923().method_48815(b, b), b.dmg(12));
                                t.method_37222(new class_1293(class_1294.field_5909, 60, 4), b);
                                BossFx.burst(l, t.method_73189().method_1031(0, 1, 0),
                                        class_2398.field_11208, 40, 0.5, 0.3);
                                Vfx.explosion(l, t.method_73189().method_1031(0, 1, 0), P, 1.6);
                            }
                        });
                    }
                }));

        // arcane overload — charge, then detonate a shockwave and a star of rune bolts.
        out.add(BossAction.of("arcane_overload", 4.0, 2.5).range(0, 16).cooldown(400).weight(11)
                .phase(2).anyTarget()
                .tick((b, l, t, i) -> {
                    // Over i 0 to 48 the rings contract toward the heart: the radius is 8.0 at i 0
                    // and 1.28 at i 48.
                    if (i < 50 && i % 2 == 0) {
                        BossFx.ring(l, heart(), 8.0 - i * 0.14, 20, class_2398.field_11215, 1);
                        Vfx.gather(l, heart(), P, 8 - i * 0.12, 14);
                    }
                    if (i < 50 && i % 6 == 0) {
                        Vfx.flare(l, heart(), P.glow(), 2.0 + i * 0.08, 5);
                        Vfx.ring(l, b.method_73189(), P.glow(), 8 - i * 0.12, 8);
                    }
                })
                .hit((b, l, t, i) -> {
                    // Shockwave of radius 12 for 18 scaled damage; the trailing 2.2 goes to
                    // BossFx.shockwave.
                    BossFx.shockwave(l, b, b.method_73189(), 12, b.dmg(18), 2.2);
                    Vfx.explosion(l, heart(), P, 6);
                    Vfx.pillar(l, b.method_73189(), P, 22, 2.4);
                    // Twelve non-homing bolts, one every pi/6 (30 degrees), each with a horizontal
                    // speed of 0.6 and a 0.1 rise, for 7 scaled damage.
                    for (int k = 0; k < 12; k++) {
                        double a = k * Math.PI / 6;
                        BossBolt.shoot(l, b, BossBolt.Style.RUNE, heart(),
                                new class_243(Math.cos(a) * 0.6, 0.1, Math.sin(a) * 0.6), b.dmg(7)).life(60);
                    }
                    BossFx.burst(l, heart(), class_2398.field_11207, 150, 0.5, 0.5);
                }));
    }
}
