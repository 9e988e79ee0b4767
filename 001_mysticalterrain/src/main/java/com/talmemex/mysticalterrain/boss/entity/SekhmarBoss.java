/*
 * Builds this boss's attack set as a list of BossAction entries, each with timing numbers, a
 * range, a cooldown, a weight and sometimes a phase gate, plus a tick lambda for wind-up effects
 * and a hit lambda for the payload. Flight runs across several members: takeoff sets flying to 200
 * and calls method_5875(true); ownCourse counts flying down, steers, fires bolts and finally
 * forces "dive", whose hit calls method_5875(false). The reborn flag lets ankh_rebirth pass its
 * check only once. The overrides pick animation names from flying, add intro and death particles
 * and take sounds from one shared set.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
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
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

import org.jspecify.annotations.Nullable;

public class SekhmarBoss extends MysticalBoss {

    private static final BossSounds SOUNDS = BossSounds.of("sekhmar");
    private static final class_2390 SAND = new class_2390(0xE2C27E, 1.6f);
    private static final Vfx.Palette P = Vfx.Palette.SAND;
    /**
     * SOUL and SUN are built here with three colours each, while P reuses a ready-made palette;
     * actions read the three through glow(), core() and smoke().
     */
    private static final Vfx.Palette SOUL = new Vfx.Palette(0xE0FFFF, 0x40D8F0, 0x1A2A3A);
    private static final Vfx.Palette SUN = new Vfx.Palette(0xFFFFF0, 0xFFC840, 0xC8A870);

    /**
     * Ticks left in the current flight, set to 200 by takeoff and counted down in ownCourse; any
     * value above zero also switches moveAnim and idleAnim to "fly".
     */
    private int flying;
    /**
     * Written with the boss position each time the dive action starts.
     */
    private @Nullable class_243 diveFrom;
    /**
     * Set by the ankh_rebirth hit; its when check needs this to be false, so the heal can happen
     * once per boss.
     */
    private boolean reborn;

    public SekhmarBoss(class_1299<? extends class_1588> type, class_1937 world) {
        super(type, world, "sekhmar", class_1259.class_1260.field_5782);
    }

    // forward point at a distance and height from the boss
    private class_243 front(double dist, double up) {
        // The vector from method_1030 with method_36454 is scaled by dist and added to the boss
        // position, then raised by up; front(3.0, 1.0) is 3 out along that direction and 1 up.
        class_243 f = class_243.method_1030(0, method_36454()).method_1021(dist);
        return method_73189().method_1019(f).method_1031(0, up, 0);
    }

    // the tip of the crook, held above and to the side of the boss
    private class_243 crookTip() {
        // The side vector uses an angle 90 less than front's and has length 1.0, so the tip sits
        // one unit off to the side of a point 1.2 ahead and 2.2 above the top of the hitbox.
        class_243 side = class_243.method_1030(0, method_36454() - 90f).method_1021(1.0);
        return front(1.2, method_17682() + 2.2).method_1019(side);
    }

    @Override
    protected void defineActions(java.util.List<BossAction> out) {
        // The seven actions from defineExtra are added to out before the six defined below.
        defineExtra(out);
        out.add(BossAction.of("claw", 1.2, 0.55).range(0, 5.5).cooldown(24).weight(16)
            .tick((b, w, t, tk) -> {
                // Within ticks 3 to 8 only odd ticks pass, so the claw gathers three times, at 3,
                // 5 and 7.
                if (tk >= 3 && tk <= 8 && tk % 2 == 1) Vfx.gather(w, front(2.5, 2.2), P, 1.4, 5);
            }).hit((b, w, t, tk) -> {
                class_243 s = front(3.0, 1.0);
                // Two slashes at 25 degrees either side of method_36454 cross at the same point;
                // the second is lifted 0.4 and drawn with the core colour.
                Vfx.slash(w, s, method_36454() - 25, P.glow(), 6.5);
                Vfx.slash(w, s.method_1031(0, 0.4, 0), method_36454() + 25, P.core(), 5.0);
                // smoke puff below the strike
                Vfx.smoke(w, s.method_1031(0, -0.8, 0), P.smoke(), 4, 1.2, 1.4);
                // The melee reach of 5.5 matches the upper end of this action's range.
                BossFx.melee(w, b, 5.5, 60, 14, 1.0);
            }));
        out.add(BossAction.of("curse", 2.0, 1.0).range(0, 24).cooldown(180).weight(10)
            .tick((b, w, t, tk) -> {
                // Odd ticks from 9 to 19 give six gathers, and the ring on the target fires on the
                // ticks within that window divisible by 5, namely 10 and 15.
                if (tk >= 9 && tk <= 19 && tk % 2 == 1) Vfx.gather(w, front(3.0, 3.4), SOUL, 1.8, 6);
                if (t != null && tk >= 9 && tk <= 19 && tk % 5 == 0) Vfx.ring(w, t.method_73189(), SOUL.glow(), 1.6, 8);
            }).hit((b, w, t, tk) -> {
                // Every payload line below reads t, so a missing target ends the hit with nothing
                // applied.
                if (t == null) return;
                Vfx.beam(w, front(3.0, 3.4), t.method_33571(), SOUL, 0.5);
                Vfx.flare(w, t.method_33571(), SOUL.glow(), 2.8, 10);
                Vfx.ring(w, t.method_73189(), SOUL.core(), 2.4, 14);
                Vfx.flash(w, t.method_73189(), 3.0, 0x205A6A, 0.3f);
                // All three effects are given b as their source, two of them with the same 200
                // second argument.
                t.method_37222(new class_1293(class_1294.field_5920, 120, 1), b);
                t.method_37222(new class_1293(class_1294.field_5901, 200, 1), b);
                t.method_37222(new class_1293(class_1294.field_5903, 200, 1), b);
                BossFx.line(w, b.method_73189().method_1031(0, 3.2, 0), t.method_33571(), class_2398.field_22246, 0.8);
            }));
        // With anyTarget this can fire without a target, as its hit only centres effects on the
        // boss with radius 16.
        out.add(BossAction.of("sandstorm", 3.0, 1.0).range(0, 16).cooldown(260).weight(10)
            .anyTarget()
            .hit((b, w, t, tk) -> BossFx.effect(w, b, b.method_73189(), 16, new class_1293(class_1294.field_5919, 100, 0)))
            .tick((b, w, t, tk) -> {
                // Nothing happens before tick 20; from there a = tk * 0.35 advances the orbit
                // angle each tick.
                if (tk < 20) return;
                double a = tk * 0.35;
                // storm rings sweeping outward, orbiting smoke arms, and a flash at full force
                if (tk % 4 == 0) {
                    // Ring ticks are multiples of 4, so tk % 12 cycles 0, 4, 8 and the radius
                    // steps 6.0, 9.2, 12.4 and then starts again.
                    Vfx.ring(w, b.method_73189(), P.glow(), 6.0 + (tk % 12) * 0.8, 10);
                    for (int k = 0; k < 3; k++) {
                        // The three arms sit at radii 4.0, 7.5 and 11.0 and heights 0.8, 2.0 and
                        // 3.2, with angles 2.1 apart, close to a third of a turn.
                        class_243 arm = b.method_73189().method_1031(Math.cos(a + k * 2.1) * (4.0 + k * 3.5), 0.8 + k * 1.2, Math.sin(a + k * 2.1) * (4.0 + k * 3.5));
                        Vfx.smoke(w, arm, P.smoke(), 2, 1.0, 2.6);
                    }
                }
                // Only the first storm tick gets the flash and shake, both spread over 18.
                if (tk == 20) {
                    Vfx.flash(w, b.method_73189(), 18.0, 0xC8A870, 0.3f);
                    Vfx.shake(w, b.method_73189(), 18.0, 0.5, 30);
                }
                // Runs every tick from 20 on: particle bursts at radii 3, 7 and 11 and 1, 2 and 3
                // above the boss, each offset by k radians from a.
                for (int k = 0; k < 3; k++) {
                    double r = 3 + k * 4;
                    w.method_65096(SAND, b.method_23317() + Math.cos(a + k) * r, b.method_23318() + 1 + k, b.method_23321() + Math.sin(a + k) * r, 10, 1.5, 1.0, 1.5, 0.05);
                }
                if (tk % 10 == 0) {
                    // Every 10 ticks each victim within 14 takes 3 damage and a sideways push.
                    for (class_1309 e : BossFx.victims(w, b, b.method_73189(), 14)) {
                        e.method_64397(w, b.method_48923().method_48812(b), 3f);
                        // The vector (-dz, 0, dx) is at right angles to the boss-to-victim offset,
                        // so victims are pushed around the boss, not away; a victim 3 to +x gives
                        // (0, 0, 3), scaled to (0, 0, 0.6), plus 0.1 upward.
                        class_243 swirl = new class_243(-(e.method_23321() - b.method_23321()), 0, e.method_23317() - b.method_23317()).method_1029().method_1021(0.6);
                        e.method_5762(swirl.field_1352, 0.1, swirl.field_1350);
                        e.field_6037 = true;
                    }
                }
            }));
        out.add(BossAction.of("scarabs", 2.0, 1.2).range(0, 30).cooldown(380).weight(7).phase(1).anyTarget()
            .tick((b, w, t, tk) -> {
                // Multiples of 3 between 8 and 17 are 9, 12 and 15, so three gathers above the
                // head.
                if (tk >= 8 && tk <= 17 && tk % 3 == 0) Vfx.gather(w, method_73189().method_1031(0, method_17682() + 2.0F, 0), P, 2.2, 7);
            }).hit((b, w, t, tk) -> {
                // a sand burst, then the swarm pours out around him
                Vfx.shockwave(w, front(1.5, 0), P, 4.5);
                Vfx.sparks(w, front(1.5, 0.3), 0x3AB0A0, 18, 0.4, 0.22);
                // The count grows with phase(): 4 + phase() * 2 gives 6 when phase() is 1 and 8
                // when it is 2.
                BossFx.summonMinions(w, b, RealmMobs.type("scarab"), 4 + phase() * 2, 5, null, m -> {});
                BossFx.ring(w, b.method_73189().method_1031(0, 0.3, 0), 3.0, 30, SAND, 4);
            }));
        // he kicks sand and lifts into the air, where he circles striking from above; the dive brings him
        // back down with a shockwave.
        out.add(BossAction.of("takeoff", 1.5).range(0, 40).cooldown(520).weight(12).phase(2).anyTarget()
            .hit((b, w, t, tk) -> {})
            .tick((b, w, t, tk) -> {
                // The hit lambda is empty, so flight starts here at tick 20, while ticks from 13
                // onward also add 0.45 upward through method_18800; method_5875(true) here is
                // undone only by the dive hit.
                if (tk == 20) {
                    flying = 200;
                    method_5875(true);
                    BossFx.burst(w, b.method_73189(), SAND, 80, 2.0, 0.2);
                    Vfx.shockwave(w, b.method_73189(), P, 6.0);
                    Vfx.smoke(w, b.method_73189(), P.smoke(), 16, 3.0, 3.0);
                }
                // carried up while lifting off
                if (tk > 12) method_18800(0, 0.45, 0);
            }));
        // The when check always returns false, so dive is never picked on its own and runs only
        // when ownCourse calls forceAction.
        out.add(BossAction.of("dive", 1.6, 1.0).when((b, tg) -> false)
            .anyTarget().lockFacing()
            .start((b, w, t, tk) -> diveFrom = b.method_73189())
            .tick((b, w, t, tk) -> {
                // Steering covers ticks 8 through 19 only, and needs a target.
                if (t == null || tk < 8 || tk >= 20) return;
                class_243 dir = t.method_73189().method_1020(b.method_73189());
                // The whole offset to the target is scaled by 0.22, so the step grows with
                // distance: a target 10 away gives a vector of length 2.2.
                method_18799(dir.method_1021(0.22));
                Vfx.trail(w, method_73189().method_1031(0, 1.5, 0), P, 1.4);
            })
            .hit((b, w, t, tk) -> {
                // Ends the flight state opened by takeoff's method_5875(true), before the landing
                // shockwave.
                method_5875(false);
                BossFx.shockwave(w, b, b.method_73189(), 5.5, 16, 1.8);
                Vfx.explosion(w, b.method_73189().method_1031(0, 0.6, 0), P, 2.6);
                BossFx.burst(w, b.method_73189(), SAND, 120, 2.5, 0.25);
            }));
    }

    @Override
    protected boolean ownCourse(class_3218 w, @org.jspecify.annotations.Nullable class_1309 t) {
        // Returns false at once unless a flight is running; any other call decrements flying and
        // returns true.
        if (flying <= 0) return false;
        flying--;
        if (t != null) {
            // drift into position above and behind the target
            class_243 away = new class_243(method_23317() - t.method_23317(), 0, method_23321() - t.method_23321()).method_1029();
            class_243 hover = t.method_73189().method_1031(0, 9, 0).method_1019(away.method_1021(6));
            class_243 to = hover.method_1020(method_73189());
            // The step toward hover is capped at length 0.5, and the new motion keeps 0.6 of the
            // old plus 0.4 of that step, so the approach is damped: far off, the added part is at
            // most 0.2.
            if (to.method_1033() > 0.5) to = to.method_1029().method_1021(0.5);
            method_18799(method_18798().method_1021(0.6).method_1019(to.method_1021(0.4)));
            faceTarget(t, 12);
            // fire a spread of sand bolts down from above where melee cannot reach
            if (flying % 30 == 0) {
                class_243 muzzle = method_73189().method_1031(0, 2.0, 0);
                Vfx.flare(w, muzzle, P.glow(), 2.4, 6);
                for (int k = -1; k <= 1; k++) {
                    // The three aims are the direct line turned by -0.2, 0 and 0.2 through
                    // method_1024, then scaled to 0.7.
                    class_243 aim = t.method_33571().method_1020(muzzle).method_1029().method_1024(k * 0.2f).method_1021(0.7);
                    BossBolt.shoot(w, this, BossBolt.Style.SAND, muzzle, aim, 7f).aoe(1.5)
                    .effect(new class_1293(class_1294.field_5919, 30, 0));
                }
            }
        }
        // Runs whether or not there is a target.
        if (flying % 8 == 0) {
            w.method_65096(SAND, method_23317(), method_23318() + 1.0, method_23321(), 6, 1.5, 0.5, 1.5, 0.02);
            // embers trailing beneath him while airborne
            Vfx.embers(w, method_73189().method_1031(0, 1.0, 0), P.core(), 4, 2.0);
        }
        // finish the flight with a dive, either at random while a target is near or once he has been up long enough
        if (flying == 0 || (t != null && flying < 140 && field_5974.method_43048(60) == 0)) {
            // The random branch opens only once flying drops below 140, after 60 of the 200 ticks,
            // and fires when field_5974.method_43048(60) returns 0; zeroing flying makes the next
            // call return false and switches animations back.
            flying = 0;
            forceAction(w, "dive");
        }
        return true;
    }

    /**
     * Both animation choices read the same flying counter that ownCourse keeps.
     */
    @Override protected String moveAnim() { return flying > 0 ? "fly" : "walk"; }
    @Override protected String idleAnim() { return flying > 0 ? "fly" : "idle"; }

    /**
     * left counts down: even values add sand, multiples of 15 add a ring and smoke, and the sun
     * pillar appears once at 25.
     */
    @Override protected void onIntroTick(class_3218 w, int left) {
        if (left % 2 == 0) w.method_65096(SAND, method_23317(), method_23318() + 1.0, method_23321(), 20, 1.8, 1.5, 1.8, 0.05);
        if (left % 15 == 0) { Vfx.ring(w, method_73189(), P.glow(), 5.0, 18); Vfx.smoke(w, method_73189(), P.smoke(), 10, 2.5, 2.6); }
        if (left == 25) Vfx.pillar(w, method_73189(), SUN, method_17682() + 8.0F, 1.8);
    }

    @Override protected void onDeathTick(class_3218 w, int tk) {
        if (tk % 2 == 0) w.method_65096(SAND, method_23317(), method_23318() + 1.5, method_23321(), 16, 1.2, 1.2, 1.2, 0.05);
        // The smoke height factor 1.1 - (tk - 55) / 60 falls as tk grows: 1.1 at 55, 0.6 at 85,
        // 0.1 at 115.
        if (tk > 55 && tk % 4 == 0) {
            Vfx.smoke(w, method_73189().method_1031(0, method_17682() * (1.1 - (tk - 55) / 60.0), 0), P.smoke(), 4, 1.0, 1.8);
            Vfx.shards(w, method_73189().method_1031(0, method_17682() * 0.6, 0), P.core(), 3, 0.25);
        }
        // One final burst two ticks before deathTicks().
        if (tk == deathTicks() - 2) BossFx.burst(w, method_73189().method_1031(0, 1.0, 0), SAND, 200, 1.5, 0.2);
    }

    @Override protected float[] phaseThresholds() { return new float[]{0.66f, 0.33f}; }

    /**
     * All four sound hooks read from the one SOUNDS set keyed "sekhmar".
     */
    @Override protected class_3414 roarSound() { return SOUNDS.roar(); }
    protected class_3414 method_5994() { return SOUNDS.ambient(); }
    protected class_3414 method_6011(class_1282 s) { return SOUNDS.hurt(); }
    protected class_3414 method_6002() { return SOUNDS.death(); }

    /**
     * Adds seven actions; defineActions calls it before adding its own.
     */
    private void defineExtra(java.util.List<BossAction> out) {
        // Sand spikes: three lanes of stone pillars rippling out toward the target.
        out.add(BossAction.of("sand_spikes", 1.8, 0.9).range(3, 20).cooldown(110).weight(11)
            .tick((b, w, t, tk) -> {
                // Two rings ahead of the boss, at ticks 3 and 9.
                if (tk == 3 || tk == 9) Vfx.ring(w, front(2.5, 0), P.glow(), 1.8, 8);
            })
            .hit((b, w, t, tk) -> {
                Vfx.slash(w, front(2.5, 0.6), method_36454(), P.glow(), 6.0);
                // Aims at the target, or along method_36454 without one; flat drops the vertical
                // part so lanes hug the ground.
                class_243 d = t != null ? t.method_73189().method_1020(b.method_73189()) : class_243.method_1030(0, b.method_36454());
                class_243 flat = new class_243(d.field_1352, 0, d.field_1350).method_1029();
                // Three lanes turned by -0.25, 0 and 0.25, ten points each, 2.5 to 16 blocks out
                // in steps of 1.5.
                for (int side = -1; side <= 1; side++) {
                    class_243 lane = flat.method_1024(side * 0.25f);
                    for (int k = 0; k < 10; k++) {
                        class_243 p = b.method_73189().method_1019(lane.method_1021(2.5 + k * 1.5));
                        class_243 at = BossFx.ground(w, p.field_1352, p.field_1351, p.field_1350);
                        // Points where BossFx.ground finds nothing are skipped without breaking
                        // the rest of the lane.
                        if (at == null) continue;
                        // Point k fires 2 * k ticks later, 0 to 18, so the spikes ripple outward,
                        // with the three lanes in step.
                        b.schedule(k * 2, () -> {
                            BossFx.pillar(w, at, 2.5, new class_2388(class_2398.field_11217, class_2246.field_9979.method_9564()), 3);
                            Vfx.shards(w, at, P.core(), 5, 0.45);
                            Vfx.ring(w, at, P.glow(), 1.5, 8);
                            BossFx.hurt(w, b, at, 1.3, 10, null);
                            BossFx.launch(w, b, at, 1.3, 0.7);
                        });
                    }
                }
            }));

        // Mummy wrap: a homing sand bolt that slows whoever it hits.
        out.add(BossAction.of("mummy_wrap", 2.0, 1.0).range(3, 24).cooldown(160).weight(9)
            .tick((b, w, t, tk) -> {
                // Gathers at ticks 6, 9, 12 and 15, on the side opposite crookTip since the angle
                // is +90.
                if (tk >= 6 && tk <= 17 && tk % 3 == 0)
                    Vfx.gather(w, front(0.8, 3.0).method_1019(class_243.method_1030(0, method_36454() + 90).method_1021(0.8)), P, 1.4, 5);
            })
            .hit((b, w, t, tk) -> {
                // The bolt is aimed and homes at t, so there is no shot without a target.
                if (t == null) return;
                class_243 from = b.method_73189().method_1031(0, 3.0, 0);
                Vfx.slash(w, from, method_36454(), P.core(), 4.5);
                Vfx.flare(w, from, P.glow(), 2.0, 6);
                // Speed vector of length 0.9 toward the target's method_33571 point; damage passes
                // through b.dmg, and homing strength is 0.08.
                BossBolt.shoot(w, b, BossBolt.Style.SAND, from,
                        t.method_33571().method_1020(from).method_1029().method_1021(0.9), b.dmg(6f)).homing(t, 0.08)
                    .effect(new class_1293(class_1294.field_5909, 70, 6));
            }));

        // Solar beam: the crook shoots light skyward, then a sun pillar falls on the target's position.
        out.add(BossAction.of("solar_beam", 3.0, 1.0, 1.5, 2.0, 2.4).range(0, 28).cooldown(220).weight(10)
            .tick((b, w, t, tk) -> {
                // Flares on multiples of 3 from 12 to 48 and gathers on even ticks 6 to 16; each
                // call to crookTip reads the current angle, so effects follow the boss as it
                // turns.
                if (tk >= 12 && tk <= 50 && tk % 3 == 0) {
                    Vfx.flare(w, crookTip(), SUN.core(), 1.6, 5);
                    Vfx.flare(w, crookTip(), SUN.glow(), 3.4, 7);
                }
                if (tk >= 6 && tk < 18 && tk % 2 == 0)
                    Vfx.gather(w, crookTip(), SUN, 3.0, 8);
            })
            .hit((b, w, t, tk) -> {
                // A missing target ends the hit before the skyward beam.
                if (t == null) return;
                Vfx.beam(w, crookTip(), crookTip().method_1031(0, 6.0, 0), SUN, 0.5);
                // Strikes the ground under the target, or the target's own position when
                // BossFx.ground returns null.
                class_243 at = BossFx.ground(w, t.method_23317(), t.method_23318(), t.method_23321());
                BossFx.telegraph(w, b, at != null ? at : t.method_73189(), 2.0, 10, class_2398.field_29642, p -> {
                    BossFx.pillar(w, p, 16.0, class_2398.field_11207, 2);
                    BossFx.pillar(w, p, 4.0, class_2398.field_11240, 3);
                    Vfx.pillar(w, p, SUN, 16.0, 1.4);
                    Vfx.flash(w, p, 6.0, 0xFFF0B0, 0.35f);
                    BossFx.hurt(w, b, p, 2.0, 9, null);
                    // Besides the damage of 9 within 2.0, each victim in that radius gets
                    // method_5639(4.0F).
                    for (class_1309 e : BossFx.victims(w, b, p, 2.0)) e.method_5639(4.0F);
                });
            }));

        // Tomb guardians: he calls the dead to fight beside him.
        out.add(BossAction.of("tomb_guardians", 2.4, 1.4).range(0, 30).cooldown(420).weight(7).anyTarget()
            .tick((b, w, t, tk) -> {
                // Gathers at ticks 12, 16, 20 and 24.
                if (tk >= 10 && tk <= 26 && tk % 4 == 0)
                    Vfx.gather(w, method_73189().method_1031(0, method_17682() + 1.5, 0), P, 3.0, 8);
            })
            .hit((b, w, t, tk) -> {
                Vfx.shockwave(w, front(2.0, 0), P, 6.0);
                Vfx.flash(w, method_73189(), 20.0, 0xE8C070, 0.2f);
                // 2 + phase() guardians, one fewer per phase step than the scarab formula adds.
                BossFx.summonMinions(w, b, RealmMobs.type("tomb_guardian"), 2 + phase(), 5, null, m -> {});
            }));

        // Quicksand: a slowing sand zone opens under the target.
        out.add(BossAction.of("quicksand", 2.2, 1.1).range(0, 20).cooldown(200).weight(10)
            .tick((b, w, t, tk) -> {
                // Seven trail points, at ticks 8, 12 up to 32, on a circle of radius 2.5, with the
                // angle at 0.6 * tk.
                if (tk >= 8 && tk <= 34 && tk % 4 == 0) {
                    double a = tk * 0.6;
                    Vfx.trail(w, method_73189().method_1031(Math.cos(a) * 2.5, 1.2, Math.sin(a) * 2.5), P, 0.7);
                }
            })
            .hit((b, w, t, tk) -> {
                // Falls back to the boss position, so the zone still opens without a target; the
                // zone radius matches the 3.6 warning.
                class_243 center = t != null ? t.method_73189() : b.method_73189();
                Vfx.warn(w, center, P, 3.6, 20);
                Vfx.smoke(w, center, P.smoke(), 10, 2.2, 2.0);
                Vfx.shake(w, center, 10, 0.4, 20);
                BossFx.zone(w, b, center, 3.6, 140, new class_2388(class_2398.field_11217, class_2246.field_10102.method_9564()),
                    2f, new class_1293(class_1294.field_5909, 30, 5));
            }));

        // Pharaoh's wrath: he gathers sunlight, then calls sun strikes all around him.
        out.add(BossAction.of("pharaohs_wrath", 3.0, 1.5).range(0, 30).cooldown(340).weight(10).phase(1)
            .anyTarget()
            .tick((b, w, t, tk) -> {
                // Both radii shrink as tk grows: the gather goes from 5.4 at tick 4 to 2.1 at tick
                // 26, and rings at 6, 12, 18 and 24 go from 5.8 to 2.2.
                if (tk >= 4 && tk <= 26 && tk % 2 == 0) Vfx.gather(w, method_73189().method_1031(0, method_17682() * 0.7, 0), SUN, 6.0 - tk * 0.15, 12);
                if (tk >= 4 && tk <= 26 && tk % 6 == 0) Vfx.ring(w, method_73189(), SUN.glow(), 7 - tk * 0.2, 8);
            })
            .hit((b, w, t, tk) -> {
                Vfx.explosion(w, method_73189().method_1031(0, method_17682() * 0.6, 0), SUN, 4.5);
                Vfx.pillar(w, method_73189(), SUN, 20.0, 2.0);
                Vfx.screen(w, method_73189(), 36, 1, 18, 0xFFF4C0, 0.5f);
                // Each strike's callback draws pillars and hurts within 2.2 of its point p.
                BossFx.strikesAround(w, b, b.method_73189(), 12, 14, 2.2, 20, class_2398.field_29642, p -> {
                    BossFx.pillar(w, p, 12.0, class_2398.field_11207, 2);
                    Vfx.pillar(w, p, SUN, 12.0, 1.2);
                    BossFx.hurt(w, b, p, 2.2, 12, null);
                });
                // Plays roarSound() at the boss with null as the first argument and 5.0f and 0.7f
                // as the last two.
                w.method_43128(null, b.method_23317(), b.method_23318(), b.method_23321(), roarSound(), class_3419.field_15251, 5.0f, 0.7f);
            }));

        // Ankh rebirth: once per fight, below 45% health, he heals a fifth of his max health.
        out.add(BossAction.of("ankh_rebirth", 2.5, 1.2).range(0, 40).cooldown(99999).weight(40).phase(1)
            .anyTarget()
            .when((b, tg) -> !reborn && b.method_6032() < b.method_6063() * 0.45f)
            .tick((b, w, t, tk) -> {
                // Gathers on even ticks 6 to 22; with weight 40 and cooldown 99999 the when check
                // decides, e.g. with 400 max, below 180 and only while reborn is false.
                if (tk >= 6 && tk <= 23 && tk % 2 == 0)
                    Vfx.gather(w, method_73189().method_1031(0, method_17682() * 0.6, 0), SUN, 4.5, 12);
            })
            .hit((b, w, t, tk) -> {
                Vfx.pillar(w, b.method_73189(), SUN, 26.0, 2.4);
                Vfx.explosion(w, b.method_73189().method_1031(0, 2, 0), SUN, 3.5);
                Vfx.aura(w, b.method_73189(), P, 5.0);
                Vfx.screen(w, b.method_73189(), 40, 0.8, 16, 0xFFF8D0, 0.6f);
                // reborn is set before the heal; with 400 max, method_6025 gets 80.
                reborn = true;
                b.method_6025(b.method_6063() * 0.20f);
                BossFx.pillar(w, b.method_73189(), 10.0, class_2398.field_29642, 4);
                BossFx.burst(w, b.method_73189().method_1031(0, 2, 0), class_2398.field_11220, 80, 1.0, 0.4);
            }));
    }
}
