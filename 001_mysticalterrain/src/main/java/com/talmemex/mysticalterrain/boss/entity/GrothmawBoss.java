/*
 * Builds a boss whose moves are BossAction entries (range, cooldown, weight, per-tick effects, hit
 * payload) registered in defineActions, with the seven extra moves from defineExtra added ahead of
 * the five core ones. Most moves are self-contained lambdas, but the charge only telegraphs: at
 * tick 15 of charge_start it stores chargeDir, sets charging and clears trampled, and ownCourse
 * then drives movement each tick until the counter runs out or a collision turns the run into a
 * stun. leap_slam likewise shares leapTarget between its start and tick callbacks. The remaining
 * overrides tune buffed embers, intro and death effects, phase thresholds and sounds.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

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
import net.minecraft.class_1669;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4538;

import org.jspecify.annotations.Nullable;

/**
 * Grothmaw — quadruped beast boss. The charge run and the stun after it
 * are driven by its own movement in ownCourse(); the rest are standard abilities.
 */
public class GrothmawBoss extends MysticalBoss {
    private static final BossSounds SOUNDS = BossSounds.of("grothmaw");
    /**
     * Ticks left in the charge run. Set to 45 at charge_start tick 15 and counted down in
     * ownCourse, and moveAnim shows the run animation while it is positive.
     */
    private int charging;
    /**
     * Ticks left in the post-charge stun. Set to 50 when the run hits something and checked first
     * in ownCourse, so a stun takes precedence over any charge state.
     */
    private int stunned;
    /**
     * Flat unit direction of the current charge, fixed at launch. It is null until the first
     * launch, and ownCourse ignores charging while it is null.
     */
    private @Nullable class_243 chargeDir;
    /**
     * Ids of entities already hit in the current run. Cleared at each launch so a victim takes the
     * trample damage once per charge.
     */
    private final Set<Integer> trampled = new HashSet<>();
    private static final Vfx.Palette PAL = Vfx.Palette.PRIMAL;
    /**
     * Target position captured when leap_slam starts. It is not updated afterwards, so the leap
     * lands where the target stood at start. It is null if there was no target, which skips both
     * the launch and the steering.
     */
    private @Nullable class_243 leapTarget;

    public GrothmawBoss(class_1299<? extends class_1588> type, class_1937 level) {
        super(type, level, "grothmaw", class_1259.class_1260.field_5785);
    }

    /** Point in front of the snout at the given distance and height. */
    private class_243 snout(double dist, double height) {
        // Adds the facing vector from method_36454(), scaled by dist, to the boss origin, then
        // lifts the point by height. For example, snout(6, 2.5) is 6 blocks ahead and 2.5 up.
        return method_73189().method_1019(class_243.method_1030(0.0F, method_36454()).method_1021(dist)).method_1031(0.0, height, 0.0);
    }

    @Override
    protected void defineActions(List<BossAction> out) {
        // Extra abilities are added first.
        defineExtra(out);
        // 1) Bite — short jaws lunge.
        out.add(BossAction.of("bite", 1.2, 0.55).range(0, 6.5).cooldown(24).weight(16)
                .tick((b, level, target, t) -> {
                    // Single flare on tick 6 as the lunge telegraph. Damage comes only from the
                    // hit payload below.
                    if (t == 6) Vfx.flare(level, snout(5, 3.6), PAL.core(), 1.4, 5);
                }).hit((b, level, target, i) -> {
                    Vfx.impact(level, snout(6, 2.5), PAL, 1.0);
                    Vfx.shards(level, snout(6, 2.5), PAL.core(), 8, 0.35);
                    // Damage passes through b.dmg, so any scaling it applies starts from base 18.
                    BossFx.melee(level, b, 7.0, 50f, b.dmg(18f), 1.0);
                }));

        // 2) Tail club — club sweeps around the body, then a shockwave.
        out.add(BossAction.of("tail_club", 1.8, 0.9).range(0, 8.0).cooldown(90).weight(10)
                .tick((b, level, target, t) -> {
                    // Even ticks 8 to 26 give ten club positions.
                    if (t >= 8 && t <= 26 && t % 2 == 0) {
                        // The angle starts from the rear (yaw + 180) and adds 17 degrees per tick
                        // counted from t - 4. At t=8 the offset is 68 degrees and at t=26 it is
                        // 374, so the club travels 306 degrees around the body.
                        double a = Math.toRadians(b.method_36454() + 180 + (t - 4) * 17);
                        // The -sin/cos pair places the club on a 6.5-block circle at height 1.6,
                        // with the same sign convention as the charge's atan2(-x, z).
                        class_243 club = b.method_73189().method_1031(-Math.sin(a) * 6.5, 1.6, Math.cos(a) * 6.5);
                        Vfx.trail(level, club, PAL, 0.9);
                        Vfx.smoke(level, club.method_1031(0, -1.4, 0), PAL.smoke(), 1, 0.3, 1.2);
                    }
                }).hit((b, level, target, i) -> {
                    // Three slashes 120 degrees apart cover the whole circle around the body.
                    for (int k = 0; k < 3; k++) Vfx.slash(level, b.method_73189().method_1031(0, 1.2, 0), b.method_36454() + k * 120, PAL.glow(), 12);
                    Vfx.shockwave(level, b.method_73189(), PAL, 8);
                    BossFx.shockwave(level, b, b.method_73189(), 8.0, 16f, 2.3);
                }));

        // 3) Charge — start (telegraph); the launch + run is handed to ownCourse().
        out.add(BossAction.of("charge_start", 0.8).range(7.0, 26.0).cooldown(180).weight(11)
                .hit((b, level, target, i) -> {})
                .tick((b, level, target, t) -> {
                    // Every fourth wind-up tick kicks up dust from the block under the boss and
                    // adds smoke.
                    if (t % 4 == 0) {
                        level.method_65096(new class_2388(class_2398.field_11217,
                                level.method_8320(b.method_24515().method_10074())), b.method_23317(), b.method_23318() + 0.2, b.method_23321(),
                                10, 1.0, 0.1, 1.0, 0.1);
                        Vfx.smoke(level, b.method_73189(), PAL.smoke(), 3, 1.2, 1.5);
                    }
                    // Peak telegraph one tick before launch.
                    if (t == 14) {
                        Vfx.flare(level, snout(4, 4), PAL.core(), 3.0, 6);
                        Vfx.ring(level, b.method_73189(), PAL.glow(), 5.0, 10);
                        Vfx.shake(level, b.method_73189(), 24.0, 0.5, 10);
                    }
                    // Launch needs a target. Without one, the action ends after the wind-up with
                    // no run.
                    if (t == 15 && target != null) {
                        class_243 d = target.method_73189().method_1020(b.method_73189());
                        // Y is dropped before normalising, so the run stays level whatever the
                        // height difference to the target.
                        chargeDir = new class_243(d.field_1352, 0, d.field_1350).method_1029();
                        // 45 ticks at 0.85 per tick covers up to about 38 blocks.
                        charging = 45;
                        trampled.clear();
                        level.method_43128(null, b.method_23317(), b.method_23318(), b.method_23321(), roarSound(), class_3419.field_15251, 4f, 1.1f);
                    }
                }));

        // 4) Stomp — shockwave plus warned rockfall.
        out.add(BossAction.of("stomp", 2.0, 1.0).range(0, 14.0).cooldown(170).weight(9).phase(1).anyTarget()
                .tick((b, level, target, t) -> {
                    // Fires on ticks 6, 9, 12, 15 and 18, five gathers in all.
                    if (t >= 6 && t <= 18 && t % 3 == 0) Vfx.gather(level, b.method_73189().method_1031(0, 1.0, 0), PAL, 5.0, 10);
                }).hit((b, level, target, i) -> {
                    BossFx.shockwave(level, b, b.method_73189(), 8.5, 12f, 1.2);
                    Vfx.explosion(level, b.method_73189().method_1031(0, 0.5, 0), PAL, 2.5);
                    // Random rockfall centred on the target (or the beast if there is none),
                    // each impact warned beforehand.
                    class_243 center = target != null ? target.method_73189() : b.method_73189();
                    // Rock count is 8 plus 3 per phase(). For example, it is 14 when phase()
                    // returns 2.
                    for (int k = 0; k < 8 + phase() * 3; k++) {
                        // Each rock point is picked by BossFx.around within 0 to 7 of the centre.
                        class_243 at = BossFx.around(level, b, center, 0, 7);
                        Vfx.warn(level, at, PAL, 1.8, 30);
                        // Each rock spawns at least 14 above its warned point, plus a random extra
                        // from method_43048(6). It starts falling at 0.4 per tick under gravity
                        // 0.04 and lasts at most 80 ticks.
                        BossBolt.shoot(level, b, BossBolt.Style.SAND,
                                        at.method_1031(0, 14 + b.method_59922().method_43048(6), 0), new class_243(0, -0.4, 0), 9f)
                                .gravity(0.04).aoe(1.8).life(80);
                    }
                }));

        // 5) Roar — knockback + debuffs.
        out.add(BossAction.of("roar", 2.5, 0.8).range(0, 16.0).cooldown(300).weight(8).phase(1).anyTarget()
                .tick((b, level, target, t) -> {
                    // t % 5 == 1 within 16..38 gives pulses at 16, 21, 26, 31 and 36.
                    if (t >= 16 && t <= 38 && t % 5 == 1) {
                        Vfx.ring(level, b.method_73189().method_1031(0, 0.2, 0), PAL.glow(), 14, 14);
                        Vfx.flare(level, snout(5, 4.5), PAL.core(), 2.5, 5);
                    }
                }).hit((b, level, target, i) -> {
                    Vfx.screen(level, b.method_73189(), 32, 1.1, 22, PAL.glow(), 0.2f);
                    for (class_1309 e : BossFx.victims(level, b, b.method_73189(), 14.0)) {
                        // The direction is normalised from the full offset, but only its x and z,
                        // scaled by 2.2, feed the push. Lift is a fixed 0.5.
                        class_243 away = e.method_73189().method_1020(b.method_73189()).method_1029();
                        e.method_5762(away.field_1352 * 2.2, 0.5, away.field_1350 * 2.2);
                        // Set after every push in this file: here, in the charge and in the tail
                        // whip.
                        e.field_6037 = true;
                        // Two effects per victim: 160 ticks at amplifier 0, then 60 ticks at
                        // amplifier 1.
                        e.method_37222(new class_1293(class_1294.field_5911, 160, 0), b);
                        e.method_37222(new class_1293(class_1294.field_5909, 60, 1), b);
                    }
                    // particle ring around the head
                    BossFx.ring(level, b.method_73189().method_1031(0, 2.0, 0), 5.0, 40,
                            class_2398.field_11204, 2);
                    level.method_43128(null, b.method_23317(), b.method_23318(), b.method_23321(), roarSound(), class_3419.field_15251, 6f, 0.7f);
                }));
    }

    // Runs while charging, otherwise walks.
    @Override protected String moveAnim() { return charging > 0 ? "run" : "walk"; }

    /**
     * Returns true when it has handled this tick itself, and false when neither stun nor charge is
     * active. Stun is tested before charge, so a collision that ends the run switches straight to
     * standing still on the next tick.
     */
    @Override
    protected boolean ownCourse(class_3218 level, @Nullable class_1309 target) {
        // Stunned: stays in place with particles around the head.
        if (stunned > 0) {
            stunned--;
            method_5942().method_6340();
            if (stunned % 5 == 0) {
                level.method_65096(class_2398.field_11205, method_23317(), method_23318() + method_17682(), method_23321(), 8, 0.8, 0.3, 0.8, 0.1);
                // The angle grows 0.7 rad per stun tick, and flares fire only every fifth tick.
                // Consecutive flares therefore sit 3.5 rad apart on a 1.4-block circle.
                double a = stunned * 0.7; // rotating flare around the head
                Vfx.flare(level, snout(3, 5).method_1031(Math.cos(a) * 1.4, 0, Math.sin(a) * 1.4), PAL.core(), 0.8, 6);
            }
            return true;
        }
        // Charge run: straight line along chargeDir, each victim is trampled once.
        if (charging > 0 && chargeDir != null) {
            // Decremented first, so the first run tick sees 44, and all the modulo checks below
            // use the reduced count.
            charging--;
            method_5942().method_6340();
            // Horizontal speed is 0.85 per tick. The existing vertical component is kept, so
            // falling still works during the run.
            class_243 v = chargeDir.method_1021(0.85);
            method_18800(v.field_1352, method_18798().field_1351, v.field_1350);
            // atan2(-x, z) turns the direction into degrees. All three rotation setters get the
            // same value so they agree with the run.
            float yaw = (float) Math.toDegrees(Math.atan2(-v.field_1352, v.field_1350));
            method_36456(yaw);
            method_5636(yaw);
            method_5847(yaw);
            // Trail: smoke, screen shake and ground dust.
            if (charging % 2 == 0) {
                Vfx.trail(level, method_73189().method_1031(0, 2.5, 0), PAL, 1.8);
                Vfx.smoke(level, method_73189(), PAL.smoke(), 2, 1.0, 1.8);
            }
            if (charging % 6 == 0) {
                Vfx.shake(level, method_73189(), 16.0, 0.35, 6);
            }
            if (charging % 3 == 0) {                   // dust kicked up from the ground block
                level.method_65096(new class_2388(class_2398.field_11217,
                                level.method_8320(method_24515().method_10074())),
                        method_23317(), method_23318() + 0.2, method_23321(), 14, 1.2, 0.1, 1.2, 0.15);
            }
            class_1282 source = method_48923().method_48812(this);
            // Victims are searched 1.5 blocks ahead along chargeDir within radius 2.8, so the hit
            // area leads the body.
            for (class_1309 e : BossFx.victims(level, this, method_73189().method_1019(chargeDir.method_1021(1.5)), 2.8)) {
                // Set.add returns false for an id already present. An entity that stays in range
                // for several ticks is therefore damaged once per charge.
                if (trampled.add(e.method_5628())) {
                    Vfx.impact(level, e.method_73189().method_1031(0, 1, 0), PAL, 1.2);
                    // A fixed 20 damage, not routed through dmg() like the other moves.
                    e.method_64397(level, source, 20);
                    e.method_5762(chargeDir.field_1352 * 2.5, 0.8, chargeDir.field_1350 * 2.5);
                    e.field_6037 = true;
                }
            }
            // charging < 40 skips the first five run ticks (counts 44 down to 40). This keeps a
            // launch right next to an obstacle from stunning at once.
            if (field_5976 && charging < 40) { // slammed into a wall → stunned
                // Clearing charging ends the run, and the stun branch takes over from the next
                // call.
                charging = 0;
                stunned = 50;
                BossFx.shockwave(level, this, method_73189(), 6, 10f, 1.4);
                Vfx.explosion(level, snout(3, 2.5), PAL, 3.0);
            }
            return true;
        }
        return false;
    }

    // While buffed: embers and a periodic aura.
    @Override
    protected void method_5958(class_3218 level) {
        super.method_5958(level);
        // Needs buffed(), method_5805() and a 6-tick cadence. The aura fires on every fourth of
        // those passes, that is, every 24 ticks.
        if (!buffed() || !method_5805() || field_6012 % 6 != 0) return;
        Vfx.embers(level, method_73189().method_1031(0, 2.5, 0), 0xFF7040, 5, 2.0);
        if (field_6012 % 24 == 0) Vfx.aura(level, method_73189(), PAL, 3.5);
    }

    @Override protected double preferredDistance() { return 4.0; }
    /**
     * Returns 0 for every position and level, so no position scores above another.
     */
    public float method_6144(class_2338 pos, class_4538 level) { return 0; }

    // ---- Intro & death effects. ----
    @Override
    protected void onIntroTick(class_3218 level, int left) {
        // With introTicks 120, bursts fire while left > 40 at left = 120, 110 … 50. That is eight
        // bursts, none in the last third.
        if (left % 10 == 0 && left > introTicks() / 3) {
            Vfx.shards(level, method_73189().method_1031(0, 1.5, 0), 0xE8DCC0, 10, 0.5);
            Vfx.ring(level, method_73189(), PAL.glow(), 4.0, 12);
            level.method_65096(new class_2388(class_2398.field_11217, class_2246.field_10195.method_9564()),
                    method_23317(), method_23318() + 1.5, method_23321(), 20, 1.2, 1.0, 1.2, 0.2);
        }
    }
    @Override
    protected void onDeathTick(class_3218 level, int tick) {
        // One-time burst at tick 50 of the 120 death ticks.
        if (tick == 50) {
            Vfx.shockwave(level, method_73189(), PAL, 7);
            Vfx.smoke(level, method_73189(), PAL.smoke(), 16, 3.0, 2.5);
            BossFx.burst(level, method_73189(),
                    new class_2388(class_2398.field_11217, level.method_8320(method_24515().method_10074())),
                    120, 3.0, 0.2);
        }
    }
    @Override protected float[] phaseThresholds() { return new float[]{0.5f, 0.2f}; }
    @Override public int introTicks() { return 120; }
    @Override public int deathTicks() { return 120; }

    @Override protected class_3414 roarSound() { return SOUNDS.roar(); }
    protected class_3414 method_5994() { return SOUNDS.ambient(); }
    protected class_3414 method_6011(class_1282 s) { return SOUNDS.hurt(); }
    protected class_3414 method_6002() { return SOUNDS.death(); }

    // ---------------- Extra combo moves ----------------
    private void defineExtra(List<BossAction> out) {
        // 6) Tail whip — rear sweep, knockback.
        out.add(BossAction.of("tail_whip", 1.2, 0.5).range(0, 8.0).cooldown(50).weight(10).anyTarget()
                .tick((b, level, target, t) -> {
                    if (t >= 6 && t <= 10) {
                        // The tip runs from yaw + 120 to yaw + 240 in 30-degree steps over ticks
                        // 6..10. That is a 120-degree arc centred on the rear, 7 blocks out.
                        class_243 tip = b.method_73189().method_1019(class_243.method_1030(0, b.method_36454() + 180 - 60 + (t - 6) * 30).method_1021(7)).method_1031(0, 1.5, 0);
                        Vfx.trail(level, tip, PAL, 1.0);
                    }
                })
                .hit((b, level, target, i) -> {
                    // Facing vector negated, so it points straight behind the boss.
                    class_243 back = class_243.method_1030(0, b.method_36454()).method_1021(-1);
                    Vfx.slash(level, b.method_73189().method_1019(back.method_1021(4)).method_1031(0, 1, 0), b.method_36454() + 180, PAL.glow(), 10);
                    Vfx.slash(level, b.method_73189().method_1019(back.method_1021(4)).method_1031(0, 1.1, 0), b.method_36454() + 180, PAL.core(), 7);
                    Vfx.smoke(level, b.method_73189().method_1019(back.method_1021(5)), PAL.smoke(), 6, 2.5, 1.8);
                    for (class_1309 e : BossFx.victims(level, b, b.method_73189(), 9.0)) {
                        class_243 to = new class_243(e.method_23317() - b.method_23317(), 0, e.method_23321() - b.method_23321()).method_1029();
                        // Both vectors are flat unit vectors, so a dot product above 0.2 limits
                        // hits to targets within about 78 degrees of straight back. An entity
                        // exactly at the boss centre gives a zero vector and is not hit.
                        if (to.method_1026(back) > 0.2) {
                            e.method_64397(level, b.method_48923().method_48812(b), b.dmg(13));
                            e.method_5762(to.field_1352 * 1.8, 0.5, to.field_1350 * 1.8);
                            e.field_6037 = true;
                        }
                    }
                }));

        // 7) Leap slam — hop forward + crushing landing.
        out.add(BossAction.of("leap_slam", 2.6, 1.8).range(7.0, 22.0).cooldown(220).weight(10).lockFacing()
                .start((b, level, target, i) -> leapTarget = target != null ? target.method_73189() : null)
                .tick((b, level, target, t) -> {
                    // At launch, horizontal velocity covers 1/24 of the gap per tick, matching the
                    // 24 ticks until t=36, with 1.05 upward for hang time.
                    if (t == 12 && leapTarget != null) { // launch arc toward target, hang-time
                        Vfx.shockwave(level, b.method_73189(), PAL, 4.0);
                        Vfx.warn(level, leapTarget, PAL, 7.5, 24);
                        class_243 d = leapTarget.method_1020(b.method_73189());
                        b.method_18800(d.field_1352 / 24, 1.05, d.field_1350 / 24);
                        level.method_65096(new class_2388(class_2398.field_11217, level.method_8320(b.method_24515().method_10074())),
                                b.method_23317(), b.method_23318(), b.method_23321(), 40, 1.5, 0.2, 1.5, 0.2);
                    }
                    // Even ticks of the airborne window leave a trail.
                    if (t > 12 && t < 36 && t % 2 == 0) Vfx.trail(level, b.method_73189().method_1031(0, 2.5, 0), PAL, 1.6);
                    if (t > 12 && t < 36 && leapTarget != null) {
                        class_243 d = leapTarget.method_1020(b.method_73189());
                        // Each later tick re-aims at the stored point. Horizontal velocity is the
                        // remaining gap divided by the ticks left (36 - t): at t=30 it is one
                        // sixth of the gap. The vertical part is kept.
                        b.method_18800(d.field_1352 / Math.max(1, 36 - t), b.method_18798().field_1351, d.field_1350 / Math.max(1, 36 - t));
                    }
                })
                .hit((b, level, target, i) -> {
                    // Landing damage is scaled through dmg() from base 18.
                    BossFx.shockwave(level, b, b.method_73189(), 7.5, b.dmg(18), 2.2);
                    Vfx.explosion(level, b.method_73189().method_1031(0, 0.5, 0), PAL, 3.5);
                    Vfx.shards(level, b.method_73189(), PAL.smoke(), 20, 0.8);
                }));

        // 8) Rock throw — scoop rock, hurl to location.
        out.add(BossAction.of("rock_throw", 2.0, 1.1).range(6.0, 28.0).cooldown(140).weight(10)
                .tick((b, level, target, t) -> {
                    if (t == 10) {
                        class_243 dig = snout(5, 0.2);
                        Vfx.impact(level, dig, PAL, 0.9);
                        Vfx.shards(level, dig, PAL.smoke(), 14, 0.5);
                    }
                    if (t >= 14 && t <= 20 && t % 2 == 0) Vfx.gather(level, snout(4, 3.5), PAL, 2.5, 8);
                })
                .hit((b, level, target, i) -> {
                    Vfx.flare(level, snout(4, 3.5), PAL.core(), 2.5, 6);
                    Vfx.sparks(level, snout(4, 3.5), PAL.glow(), 12, 0.4, 0.22);
                    // Without a target only the visuals play, and no rock is thrown.
                    if (target == null) return;
                    class_243 from = b.method_73189().method_1019(class_243.method_1030(0, b.method_36454()).method_1021(4)).method_1031(0, 3.5, 0);
                    class_243 d = target.method_73189().method_1020(from);
                    double g = 0.05; int flight = 22; // lobbed arc under constant gravity
                    // For a lob under constant gravity g over 22 ticks: horizontal speed is d/22,
                    // and vertical start speed is d.y/22 + g·22/2 = d.y/22 + 0.55. The g·t²/2 drop
                    // then cancels at t=22, aiming the rock at the target.
                    class_243 v = new class_243(d.field_1352 / flight, d.field_1351 / flight + 0.5 * g * flight, d.field_1350 / flight);
                    BossBolt.shoot(level, b, BossBolt.Style.SAND, from, v, b.dmg(14)).gravity(g).aoe(3.0).life(60);
                }));

        // 9) Primal rage — self-buff + particle burst.
        out.add(BossAction.of("primal_rage", 2.5, 1.2).range(0, 40.0).cooldown(600).weight(8).phase(1).anyTarget()
                .tick((b, level, target, t) -> {
                    // The gather radius shrinks by 0.15 per tick, from 6.0 at t=0 to 3.3 at t=22.
                    if (t < 24 && t % 2 == 0) Vfx.gather(level, b.method_73189().method_1031(0, 2.5, 0), PAL, 6.0 - t * 0.15, 12);
                }).hit((b, level, target, i) -> {
                    Vfx.explosion(level, b.method_73189().method_1031(0, 2.5, 0), PAL, 4.0);
                    Vfx.pillar(level, b.method_73189(), PAL, 12, 2);
                    // The 240 here matches the 240-tick effect on the next line.
                    buff(240, 0.8f, 1.4f);
                    b.method_6092(new class_1293(class_1294.field_5904, 240, 1));
                    BossFx.burst(level, b.method_73189().method_1031(0, 3.0, 0), class_2398.field_11231, 20, 1.5, 0.1);
                    level.method_43128(null, b.method_23317(), b.method_23318(), b.method_23321(), roarSound(), class_3419.field_15251, 6f, 0.6f);
                }));

        // 10) Bone quake — line of fangs toward the target.
        out.add(BossAction.of("bone_quake", 2.2, 1.0).range(3.0, 20.0).cooldown(160).weight(10)
                .hit((b, level, target, i) -> {
                    // Falls back to the facing vector when there is no target.
                    class_243 d = target != null ? target.method_73189().method_1020(b.method_73189())
                            : class_243.method_1030(0, b.method_36454());
                    class_243 dir = new class_243(d.field_1352, 0, d.field_1350).method_1029();
                    // Every fang in the line shares this yaw.
                    float yaw = (float) class_3532.method_15349(dir.field_1350, dir.field_1352);
                    for (int k = 0; k < 16; k++) {
                        // Fangs are spaced 1.2 apart starting 3 blocks out, so the 16 of them span
                        // 3.0 to 21.0 blocks.
                        class_243 p = b.method_73189().method_1019(dir.method_1021(3.0 + k * 1.2));
                        class_243 at = BossFx.ground(level, p.field_1352, p.field_1351, p.field_1350);
                        // Points with no ground found are skipped, and so are their scheduled
                        // effects.
                        if (at == null) continue;
                        // k is passed per fang, so each gets its own index along the line.
                        level.method_8649(new class_1669(
                                level, at.field_1352, at.field_1351, at.field_1350, yaw, k, b));
                        // Effects are scheduled k + 6 ticks later, so they ripple outward along
                        // the line one tick per fang.
                        b.schedule(k + 6, () -> {
                            Vfx.impact(level, at, PAL, 0.6);
                            Vfx.shards(level, at, 0xE8E0CC, 4, 0.4);
                        });
                    }
                }));

        // 11) Raptor call — summon a pack with a speed boost.
        out.add(BossAction.of("raptor_call", 2.2, 1.2).range(0, 30.0).cooldown(420).weight(7).phase(1).anyTarget()
                .tick((b, level, target, t) -> {
                    if (t >= 20 && t <= 36 && t % 4 == 0) {
                        Vfx.ring(level, b.method_73189().method_1031(0, 0.2, 0), PAL.core(), 10 + t * 0.2, 12);
                        Vfx.flare(level, snout(4, 6), PAL.glow(), 2.0, 6);
                    }
                })
                .hit((b, level, target, i) -> BossFx.summonMinions(level, b, RealmMobs.type("primal_raptor"), 3, 6,
                        null, mob -> mob.method_6092(new class_1293(class_1294.field_5904, 1200, 1)))));

        // 12) Devour — bite cone; heals a small share of max health on hit.
        out.add(BossAction.of("devour", 2.0, 0.9).range(0, 6.5).cooldown(160).weight(9)
                .hit((b, level, target, i) -> BossFx.cone(level, b, 7.0, 50f, e -> {
                    Vfx.impact(level, e.method_73189().method_1031(0, 1, 0), PAL, 1.1);
                    // Healing and the extra effects run only when the damage call returns true.
                    if (e.method_64397(level, b.method_48923().method_48812(b), b.dmg(16))) {
                        Vfx.sparks(level, e.method_73189().method_1031(0, 1, 0), 0xC02020, 14, 0.35, 0.2);
                        Vfx.embers(level, b.method_73189().method_1031(0, 3, 0), 0xFF6040, 8, 1.2);
                        // Heals 4% of method_6063() per victim hit. With 400, that is 16 per
                        // victim, and three victims in the cone give 48.
                        b.method_6025(b.method_6063() * 0.04f);
                        level.method_65096(class_2398.field_11209, e.method_23317(), e.method_23318() + 1, e.method_23321(), 10, 0.3, 0.5, 0.3, 0.1);
                    }
                })));
    }
}
