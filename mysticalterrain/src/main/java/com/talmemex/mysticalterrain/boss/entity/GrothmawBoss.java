/*
 * Implements the Grothmaw boss on top of MysticalBoss: its tuning overrides, its move list and the
 * effect code those moves run. defineActions registers each move as a BossAction whose start,
 * tick, hit and end lambdas call shared helpers. targets, cone, inCircle and strip pick victims,
 * and hurtAll applies damage, guard breaks, shoves and effects to them. Fields such as spot, arc,
 * lines, lineFrom, grabbed, trampled, charges and hollows carry state between one move's
 * callbacks, so a move's start or tick must write them before its hit reads them. The server tick
 * override drives eggs, rockfall, grip breaks, the last stand and target switching, and the damage
 * override feeds grip breaking and ward reflection.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.RealmMob;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.class_10707;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1259;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_4538;
import net.minecraft.class_5132;
import net.minecraft.class_9334;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

public class GrothmawBoss extends MysticalBoss {

    /**
     * One sound set, built from the "grothmaw" key; roarSound and the three sound overrides near
     * the end all read from it.
     */
    private static final BossSounds SOUNDS = BossSounds.of("grothmaw");
    /**
     * Shared palette for most Vfx calls, so telegraphs, impacts and trails of every move use the
     * same color set.
     */
    private static final Vfx.Palette PAL = Vfx.Palette.PRIMAL;
    /**
     * Raw color for bone debris and shards, passed where Vfx takes a plain color instead of the
     * palette.
     */
    private static final int BONE = 0xE8DCC0;

    // Poise pool as a fraction of max health, per phase.
    private static final float[] POISE = {0.16f, 0.14f, 0.12f, 0.10f};

    /**
     * Used both for the tick 90 telegraph circle of extinction_event and for the distance cut in
     * primordialNova, so the warning ring and the damage edge match.
     */
    private static final double NOVA = 18f; // primordial nova radius

    // Club yaw offsets (degrees) traced by tail_reaver, one every two ticks.
    private static final float[] REAVER_CLUB = {149, 171, 216, 293, 429, 466, 485};

    // Jaw path of the maw grab: {seconds, forward, left, up} keyframes, lerped between.
    private static final double[][] MAW = {
        {0.90, 6.2, 0.0, 2.0}, {1.20, 5.0, 0.0, 4.2}, {1.50, 4.4, 0.8, 6.0},
        {1.70, 4.4, -0.8, 6.0}, {1.90, 4.6, 2.8, 0.6}, {2.25, 4.4, 0.0, 5.0},
        {2.60, 4.6, -2.8, 0.6}, {3.00, 3.0, 1.5, 5.6}, {3.30, 6.0, 0.0, 4.6},
    };

    public static final float WIDTH = 3.2f, HEIGHT = 4.5f;
    public static final boolean FIRE_IMMUNE = false;

    public static class_5132.class_5133 attributes() {
        return bossAttributes(1000, 20, 0.28, 12);
    }

    /**
     * Hands MysticalBoss the "grothmaw" key, the same one SOUNDS is built from, plus a
     * class_1259.class_1260 constant.
     */
    public GrothmawBoss(class_1299<? extends class_1588> type, class_1937 level) {
        super(type, level, "grothmaw", class_1259.class_1260.field_5785);
    }

    @Override protected boolean v2() { return true; }
    @Override public float defense() { return 0.40f; }
    @Override public int bossLevel() { return 62; }

    /**
     * The pool shrinks with each phase: with a max health of 1000, phase 0 gives 160 and phase 3
     * gives 100. The clamp keeps the index inside the four entries of POISE.
     */
    @Override public float poiseMax() { return method_6063() * POISE[class_3532.method_15340(phase(), 0, 3)]; }
    @Override public int enrageTicks() { return 7200; }
    /**
     * Gives 1.6 normally and 1.75 once enraged.
     */
    @Override protected double runSpeed() { return 1.6 + (enraged() ? 0.15 : 0); }
    // Later phases switch to a faster run animation.
    @Override protected String moveAnim() {
        // Only while running and from phase 2 on; walking and early phases keep the base class
        // animation.
        return running() && phase() >= 2 ? "run_fast" : super.moveAnim();
    }
    @Override public double renderReach() { return 8.5; }

    /**
     * Target spacing of 4.5 blocks, well inside the 7-block reach of the bite cones.
     */
    @Override protected double preferredDistance() { return 4.5; }
    @Override protected boolean canDodge() { return true; }

    @Override protected boolean preferBlink() { return false; }

    /**
     * Three thresholds give phases 0 to 3. That is why POISE and the look animations each hold
     * four entries and why phase() is clamped to 0..3 where it indexes them.
     */
    @Override protected float[] phaseThresholds() { return new float[]{0.75f, 0.50f, 0.25f}; }
    /**
     * onIntroTick schedules its last effect at elapsed tick 136 and onDeathTick its last at tick
     * 136, both just inside these 140 ticks.
     */
    @Override public int introTicks() { return 140; }
    @Override public int deathTicks() { return 140; }

    // ── TERRAIN & ANATOMY ──────────────────────────────────────────────────

    public float method_6144(class_2338 pos, class_4538 level) { return 0; }

    /**
     * Unit direction along the current yaw; left() is the same direction turned by 90 degrees, and
     * at() builds local offsets from this pair.
     */
    private class_243 fwd() { return class_243.method_1030(0, method_36454()); }
    private class_243 left() { return class_243.method_1030(0, method_36454() - 90); }

    // Local offset (forward, left, up) to world point.
    private class_243 at(double f, double l, double u) {
        // The forward and left vectors are scaled by f and l and added horizontally, while u is
        // added to the height unchanged. For example, at(2, 1, 0) lies two blocks ahead and one
        // block to the left at the boss's own height.
        class_243 a = fwd(), b = left();
        return method_73189().method_1031(a.field_1352 * f + b.field_1352 * l, u,
            a.field_1350 * f + b.field_1350 * l);
    }

    /**
     * A point straight ahead at distance d and height h. heart() is a fixed point 1.7 ahead and
     * 3.2 up, used for charge-ups, flares and novas.
     */
    private class_243 snout(double d, double h) { return at(d, 0, h); }
    private class_243 heart() { return at(1.7, 0, 3.2); }
    /**
     * Centre height of an entity, half its height above its position; impact effects are placed
     * here.
     */
    private static class_243 mid(class_1309 e) { return e.method_73189().method_1031(0, e.method_17682() * 0.5, 0); }

    private class_243 groundAt(class_3218 level, class_243 p) {
        // Looks for ground with BossFx.ground at the height lowered by 3.5; when nothing is found
        // the original point is returned unchanged, so callers always get a point.
        class_243 g = BossFx.ground(level, p.field_1352, p.field_1351 - 3.5, p.field_1350);
        return g != null ? g : p;
    }

    private class_243 near(class_3218 level, class_243 c, double min, double max) {
        // Random angle over a full turn and a radius spread evenly between min and max. For
        // example, near(level, c, 2.5, 4) yields a ground point 2.5 to 4 blocks from c in any
        // direction.
        double a = field_5974.method_43058() * Math.PI * 2, r = min + field_5974.method_43058() * (max - min);
        return groundAt(level, c.method_1031(Math.cos(a) * r, 0, Math.sin(a) * r));
    }

    private static class_2394 dust(class_3218 level, class_243 at) {
        // Samples the block state half a block below the point. When method_26215 reports that
        // state as empty, a generic particle is used; otherwise a block particle of that state, so
        // dust matches the floor.
        class_2680 s = level.method_8320(class_2338.method_49637(at.field_1352, at.field_1351 - 0.5, at.field_1350));
        return s.method_26215() ? class_2398.field_11204 : new class_2388(class_2398.field_11217, s);
    }

    // ── MOTION ─────────────────────────────────────────────────────────────

    private void setFacing(float yaw) {
        // Writes the same yaw through all three setters so they can't drift apart during scripted
        // turns.
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
    }

    private void aimAt(class_243 p, float maxTurn) {
        // Works on horizontal offsets only; height differences don't affect the facing.
        double dx = p.field_1352 - method_23317(), dz = p.field_1350 - method_23321();
        // Within 0.5 blocks horizontally (0.25 squared) the angle is unstable, so the facing is
        // left as it is.
        if (dx * dx + dz * dz < 0.25) return;
        // The angle is scaled to degrees and shifted by 90, the same conversion stampede_turn uses
        // for chargeYaw.
        float want = (float) (class_3532.method_15349(dz, dx) * 57.2957763671875) - 90;
        // The turn is limited to maxTurn degrees per call, so a point behind the boss takes
        // several ticks to face.
        setFacing(class_3532.method_15388(method_36454(), want, maxTurn));
    }

    private void snapAim(@Nullable class_1309 target, double lead, float maxTurn) {
        // Aims at the target's position predicted lead ticks ahead; with no target nothing
        // happens.
        if (target != null) aimAt(predict(target, lead), maxTurn);
    }

    // ── SHARED TARGETS / VERBS ─────────────────────────────────────────────

    /**
     * Tracks the target up to tick n and snaps to its predicted position on
     * tick n. Returns true on that tick.
     */
    private boolean aim(@Nullable class_1309 target, int t, int n, double lead) {
        // After tick n the boss stops tracking, so the attack commits to the facing that was
        // snapped on tick n.
        if (t > n) return false;
        if (target != null) {
            // Before the snap the boss tracks with faceTarget at 10 per tick; on tick n it turns
            // up to 25 degrees more toward the predicted spot.
            faceTarget(target, 10);
            if (t == n) snapAim(target, lead, 25);
        }
        // Returns true on tick n even without a target, so telegraphs that hang off this still
        // draw along the current facing.
        return t == n;
    }

    /**
     * Landing spot for a leap: clamps to max range, settles onto the ground
     * and checks the body fits there. Otherwise falls back to the target's
     * ground, or the boss's own position.
     */
    private class_243 landing(class_3218 level, class_243 want, double max, @Nullable class_1309 target) {
        // Only horizontal distance is clamped. For example, a spot 30 blocks away with max 22 is
        // pulled back along the same line to 22 blocks, keeping its original height.
        double dx = want.field_1352 - method_23317(), dz = want.field_1350 - method_23321();
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d > max) want = new class_243(method_23317() + dx / d * max, want.field_1351, method_23321() + dz / d * max);
        class_243 g = BossFx.ground(level, want.field_1352, want.field_1351 - 3.5, want.field_1350);
        // Ground counts only if BossFx.safeGround accepts it with radius 3 and the body's box fits
        // there, also tested raised by one and two blocks; g itself is returned when any of those
        // three boxes fits.
        if (g != null && BossFx.safeGround(level, g, 3)) {
            for (int dy = 0; dy <= 2; dy++) // small step-up ledges are fine
                if (level.method_8587(this, method_5829().method_989(
                    g.field_1352 - method_23317(), g.field_1351 + dy - method_23318(), g.field_1350 - method_23321()))) return g;
        }
        // Fallback when no ground fits: the ground under the target, or the target's own position
        // if that also fails.
        if (target != null) {
            class_243 t = target.method_73189();
            class_243 tg = BossFx.ground(level, t.field_1352, t.field_1351, t.field_1350);
            return tg != null ? tg : t;
        }
        // With neither a valid spot nor a target the leap lands where it started.
        return method_73189();
    }

    private List<class_1309> targets(class_3218 level, class_238 box) {
        // Excludes the boss itself, dead entities, any other MysticalBoss, and players for whom
        // method_68878 or method_7325 returns true. Every area helper below filters through this.
        return level.method_8390(class_1309.class, box, e -> e != this && e.method_5805()
            && !(e instanceof MysticalBoss)
            && !(e instanceof class_1657 p && (p.method_68878() || p.method_7325())));
    }

    private List<class_1309> cone(class_3218 level, class_243 o, float yaw, float halfAngle, double range) {
        List<class_1309> out = new ArrayList<>();
        // The cone axis comes from the yaw alone, so cones stay flat; height is limited only by
        // the search box, from 2 below to 5 above the origin.
        class_243 dir = class_243.method_1030(0, yaw);
        // The box is padded by one block beyond range so entities whose centre is just outside but
        // whose body overlaps still reach the distance test.
        for (class_1309 e : targets(level, new class_238(o.field_1352 - range - 1, o.field_1351 - 2, o.field_1350 - range - 1,
            o.field_1352 + range + 1, o.field_1351 + 5, o.field_1350 + range + 1))) {
            double dx = e.method_23317() - o.field_1352, dz = e.method_23321() - o.field_1350;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Range is measured to the entity's edge: half its width is added, so wide mobs are
            // hit slightly farther out.
            if (d > range + e.method_17681() * 0.5) continue;
            // The angle between the axis and the direction to the entity must not exceed
            // halfAngle; halfAngle 40 gives an 80 degree wedge. Entities within 1 block of the
            // origin skip the angle test, so anything standing on the boss is hit from any side.
            if (d > 1 && Math.toDegrees(Math.acos(class_3532.method_15350(
                (dx * dir.field_1352 + dz * dir.field_1350) / d, -1, 1))) > halfAngle) continue;
            out.add(e);
        }
        return out;
    }

    /**
     * Horizontal circle test with the same half-width allowance as the cone. For example, r 8.5
     * against a 0.6-wide player reaches 8.8 blocks.
     */
    private List<class_1309> inCircle(class_3218 level, class_243 c, double r) {
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : targets(level, new class_238(c.field_1352 - r - 1, c.field_1351 - 2, c.field_1350 - r - 1,
            c.field_1352 + r + 1, c.field_1351 + 4, c.field_1350 + r + 1))) {
            double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
            double rr = r + e.method_17681() * 0.5;
            if (dx * dx + dz * dz <= rr * rr) out.add(e);
        }
        return out;
    }

    private static void shove(class_1309 e, class_243 from, double push, double up) {
        // Nothing to apply when both push and up are zero or negative.
        if (push <= 0 && up <= 0) return;
        class_243 away = new class_243(e.method_23317() - from.field_1352, 0, e.method_23321() - from.field_1350);
        // When the entity stands within 0.01 blocks of from, no horizontal direction exists, so a
        // zero vector is used and only the upward part applies.
        away = away.method_1027() < 1.0E-4 ? class_243.field_1353 : away.method_1029();
        e.method_5762(away.field_1352 * push, up, away.field_1350 * push);
        // Every velocity change made to other entities here sets field_6037 afterwards.
        e.field_6037 = true;
    }

    private List<class_1309> hurtAll(class_3218 level, List<class_1309> victims, class_243 from, float base,
                                     double push, double up, @Nullable class_1293 effect, float guard) {
        List<class_1309> hit = new ArrayList<>();
        // One damage source and one scaled amount are built for the whole batch, so every victim
        // takes the same damage.
        class_1282 source = method_48923().method_48812(this);
        float amount = dmg(base);
        for (class_1309 e : victims) {
            // The guard break runs before the damage call, so a blocking victim whose hit is
            // refused still gets the component's effect applied.
            if (guard > 0) breakGuard(level, e, guard);
            // Entities that refuse the damage are left out of the returned list and get no shove
            // or effect.
            if (!e.method_64397(level, source, amount)) continue;
            hit.add(e);
            shove(e, from, push, up);
            // Each victim gets its own instance built from the given effect instead of sharing one
            // object.
            if (effect != null) e.method_37222(new class_1293(effect), this);
        }
        return hit;
    }

    private List<class_1309> coneHit(class_3218 level, class_243 o, float yaw, float halfAngle, double range,
                                     float base, double push, double up, @Nullable class_1293 effect) {
        // The cone origin is also the shove origin, so victims are pushed straight away from the
        // boss.
        return hurtAll(level, cone(level, o, yaw, halfAngle, range), o, base, push, up, effect, 0);
    }

    private List<class_1309> circleHit(class_3218 level, class_243 c, double r, float base,
                                       double push, double up, @Nullable class_1293 effect) {
        // Pushes outward from the circle's centre; guard break is off for all three wrappers.
        return hurtAll(level, inCircle(level, c, r), c, base, push, up, effect, 0);
    }

    private List<class_1309> lineHit(class_3218 level, class_243 from, class_243 dir, double length, double width,
                                     float base, double up) {
        // Push is zero, so strip victims are only lifted; shoulder_check calls hurtAll directly
        // when it needs a push.
        return hurtAll(level, strip(level, from, dir, length, width), from, base, 0, up, null, 0);
    }

    /** Entities inside a length × width strip starting at the given point along the given direction. */
    private List<class_1309> strip(class_3218 level, class_243 from, class_243 dir, double length, double width) {
        // The direction is flattened and normalized, so length is a horizontal distance even if
        // dir has height.
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350).method_1029();
        class_243 end = from.method_1019(d.method_1021(length));
        // Adds 0.4 to the half width as body allowance. For example, width 3.4 gives a half width
        // of 2.1 blocks each side of the line.
        double half = width * 0.5 + 0.4;
        // The box spans the segment's horizontal bounds plus the half width, from 3 below to 4
        // above the start, so only nearby entities are tested in detail.
        class_238 box = new class_238(Math.min(from.field_1352, end.field_1352) - half, from.field_1351 - 3,
            Math.min(from.field_1350, end.field_1350) - half,
            Math.max(from.field_1352, end.field_1352) + half, from.field_1351 + 4,
            Math.max(from.field_1350, end.field_1350) + half);
        List<class_1309> in = new ArrayList<>();
        for (class_1309 e : targets(level, box)) {
            double rx = e.method_23317() - from.field_1352, rz = e.method_23321() - from.field_1350;
            // s is the distance along the line; it must lie within −0.5 to length + 0.5, so
            // entities slightly behind the start or past the end still count.
            double s = rx * d.field_1352 + rz * d.field_1350;
            // The cross product gives the sideways distance from the line, compared with the same
            // padded half width.
            if (s >= -0.5 && s <= length + 0.5
                && Math.abs(rx * d.field_1350 - rz * d.field_1352) <= half) in.add(e);
        }
        return in;
    }

    private void breakGuard(class_3218 level, class_1309 e, float seconds) {
        // Reads the entity's item stack through method_62821 and returns at once when there is
        // none.
        class_1799 stack = e.method_62821();
        if (stack == null) return;
        class_10707 blocks = stack.method_58694(class_9334.field_56396);
        // Only stacks that carry the field_56396 component are affected; method_67200 receives the
        // duration in seconds, and shards mark the break.
        if (blocks != null) {
            blocks.method_67200(level, e, seconds, stack);
            Vfx.shards(level, e.method_33571(), 0xFFFFFF, 10, 0.4);
        }
    }

    // ── SCRIPTED ARCS ──────────────────────────────────────────────────────

    private record Arc(class_243 from, class_243 to, int start, int len, double apex) {
        class_243 point(double s) {
            // A straight blend from start to end plus a parabola. At s 0.5 the lift is apex × 4 ×
            // 0.25 = apex, so crater_leap, with apex 6, passes six blocks above the midpoint.
            return from.method_35590(to, s).method_1031(0, apex * 4 * s * (1 - s), 0);
        }
    }
    /**
     * Set by crater_leap and continental_breaker at launch and cleared by endArc; while it is
     * non-null, tickArc steers the body each tick.
     */
    @Nullable private Arc arc;
    /**
     * Written by a move's start or tick and read by its hit, with a fallback point used when it is
     * null.
     */
    @Nullable private class_243 spot; // current move's focal point

    private void tickArc(int t) {
        Arc a = arc;
        // Nothing happens on or before the launch tick; flight starts the tick after.
        if (a == null || t <= a.start) return;
        // Once start + len is reached the flight ends through endArc, which also snaps the
        // landing.
        if (t >= a.start + a.len) { endArc(); return; }
        // Progress runs from 1/(len − 1) up to 1. For crater_leap (start 12, len 24) tick 24 gives
        // 12/23, about 0.52, near the top of the arc.
        double s = Math.min(1, (t - a.start) / (double) (a.len - 1));
        // method_5875(true) is held for the whole flight and turned off again in endArc.
        method_5875(true);
        // Velocity is set to the gap between the arc point and the current position, so the body
        // lands on the curve each tick instead of drifting.
        class_243 v = a.point(s).method_1020(method_73189());
        // Caps motion at 3 blocks per tick (9 is 3 squared), so a large gap is closed over several
        // ticks.
        if (v.method_1027() > 9) v = v.method_1029().method_1021(3);
        method_18799(v);
    }

    private void endArc() {
        Arc a = arc;
        // arc is cleared before the null check, so the call is harmless when repeated; both leaps
        // call it from their end callbacks as well as from tickArc.
        arc = null;
        method_5875(false);
        if (a == null) return;
        // Snaps only when the gap is under 1.5 blocks (2.25 squared) and the body fits at the
        // landing point.
        class_243 d = a.to.method_1020(method_73189()); // snap the last small gap to the landing spot
        if (d.method_1027() < 2.25 && method_73183().method_8587(this, method_5829().method_997(d)))
            method_5814(a.to.field_1352, a.to.field_1351, a.to.field_1350);
        // Horizontal motion is removed and only downward vertical speed is kept, so the boss can't
        // bounce up or slide after landing.
        method_18800(0, Math.min(0, method_18798().field_1351), 0);
        // If the body overlaps blocks after landing, it is raised one to four blocks to the first
        // height where it fits; if none fits it stays put.
        if (!method_73183().method_8587(this, method_5829())) // embedded: lift out
            for (int dy = 1; dy <= 4; dy++)
                if (method_73183().method_8587(this, method_5829().method_989(0, dy, 0))) {
                    method_5814(method_23317(), method_23318() + dy, method_23321());
                    break;
                }
    }

    // ── THE MOVE LIST ──────────────────────────────────────────────────────

    @Override
    protected void defineActions(List<BossAction> out) {
        // Basic bite: the facing snaps on tick 2 with a 5-tick lead. The telegraph cone reaches
        // 8.4 while the hit reaches 7.0. Utility is 1.3 when closer than 5 blocks, and jaws adds
        // slash effects plus impacts on up to four victims.
        out.add(BossAction.of("rending_bite", 1.1, 0.50).range(0, 7).cooldown(40).weight(14)
            .tags("melee").lockFacing().combo("crushing_jaws", 0.35f).combo("feint_snap", 0.20f)
            .advance(0.30, 0.50, 0.35).telegraph(0.10, 0.50)
            .utility((b, t, ctx) -> ctx.dist < 5 ? 1.3f : 1.0f)
            .tick((b, level, target, t) -> {
                if (aim(target, t, 2, 5))
                    Vfx.telegraphCone(level, method_73189(), method_36454(), 40, 8.4, 8, PAL);
            })
            .hit((b, level, target, i) -> jaws(
                level, coneHit(level, method_73189(), method_36454(), 40, 7.0, 18, 1.0, 0.3, null), 0.8)));

        // Delayed bite whose snap comes on tick 7, later than rending_bite. Flares at ticks 6, 10
        // and 14 build up before it, and utility rises to 1.5 if the boss was hurt in the last 40
        // ticks.
        out.add(BossAction.of("feint_snap", 1.6, 0.95).range(0, 8).cooldown(90).phase(1).weight(8)
            .tags("melee").lockFacing().combo("tail_reaver", 0.20f)
            .advance(0.75, 0.95, 0.45).telegraph(0.35, 0.95)
            .utility((b, t, ctx) -> ctx.ticksSinceHurt < 40 ? 1.5f : 1.0f)
            .tick((b, level, target, t) -> {
                // The snap tick and the prediction lead are both 7.
                if (aim(target, t, 7, 7))
                    Vfx.telegraphCone(level, method_73189(), method_36454(), 45, 9.8, 12, PAL);
                // (t − 6) % 4 selects ticks 6, 10 and 14 inside the 6 to 14 window.
                if (t >= 6 && t <= 14 && (t - 6) % 4 == 0)
                    Vfx.flare(level, snout(4.4, 6.3), PAL.glow(), 1.2, 5);
            })
            .hit((b, level, target, i) -> jaws(
                level, coneHit(level, method_73189(), method_36454(), 45, 8.0, 22, 1.2, 0.35, null), 0.90)));

        // Two-hit bite: hit 0 is a 45 degree, 7-block cone that adds a field_5909 effect without
        // any push; hit 1 is a 30 degree, 7.5-block cone with lift and a field_5920 effect.
        out.add(BossAction.of("crushing_jaws", 1.5, 0.55, 1.05).range(0, 7).cooldown(70).weight(11)
            .tags("melee").lockFacing().combo("tail_reaver", 0.30f).advance(0.35, 0.55, 0.30).telegraph(0.05, 1.05)
            .tick((b, level, target, t) -> {
                // The snap comes on tick 1 with a 6-tick lead; the second telegraph on tick 12
                // marks the narrower second bite.
                if (aim(target, t, 1, 6))
                    Vfx.telegraphCone(level, method_73189(), method_36454(), 45, 8.2, 10, PAL);
                if (t == 12) // second bite: tighter forward arc
                    Vfx.telegraphCone(level, method_73189(), method_36454(), 30, 7.5, 9, PAL);
            })
            .hit((b, level, target, i) -> {
                if (i == 0) {
                    coneHit(level, method_73189(), method_36454(), 45, 7.0, 16, 0, 0, new class_1293(class_1294.field_5909, 20, 1));
                    Vfx.impact(level, snout(6, 2), PAL, 0.7);
                } else {
                    coneHit(level, method_73189(), method_36454(), 30, 7.5, 20, 0.4, 0.9,
                        new class_1293(class_1294.field_5920, 40, 0));
                    Vfx.slashArc(level, snout(4, 3), method_36454(), -20, -90, 3.5, PAL, 140);
                    Vfx.debris(level, snout(5, 3), Vfx.Debris.BONE, PAL.core(), 8, 0.3);
                }
            }));

        // Guard-breaking slam at a spot 7 blocks ahead. The spot is fixed at start and the hit
        // falls back to a fresh ground lookup only if spot is null. Utility drops to 0.8 unless
        // the target is blocking.
        out.add(BossAction.of("skull_breaker", 1.7, 0.85).range(0, 8).cooldown(110).weight(10)
            .tags("melee guard_break").superArmor().lockFacing().combo("heel_stomp", 0.35f).advance(0.60, 0.85, 0.20).telegraph(0, 0.85)
            .utility((b, t, ctx) -> ctx.targetBlocking ? 1.0f : 0.8f)
            .start((b, level, target, i) -> {
                // Snaps up to 25 degrees toward the target's position 10 ticks ahead before the
                // spot is taken, so the marked circle lies in front of the new facing.
                snapAim(target, 10, 25);
                spot = groundAt(level, at(7, 0, 0));
                Vfx.telegraphCircle(level, spot, 3.2, 17, PAL);
            })
            .hit((b, level, target, i) -> {
                class_243 p = spot != null ? spot : groundAt(level, at(7, 0, 0));
                hurtAll(level, inCircle(level, p, 3.2), p, 30, 1.4, 0.6,
                    null, 5); // disables a raised shield for 5 seconds
                Vfx.heavyImpact(level, p, PAL, 1.2);
                Vfx.groundCrack(level, p, 3.5, PAL);
            }));

        // Anti-air bite. Utility is 0 unless the target is flying, airborne or more than 2 blocks
        // higher, so grounded targets at the same level never draw it.
        out.add(BossAction.of("sky_bite", 1.5, 0.70).range(0, 12).cooldown(90).weight(6)
            .tags("melee anti_air").lockFacing().telegraph(0, 0.70)
            .utility((b, t, ctx) -> !ctx.targetFlying && !ctx.targetAirborne && !(ctx.heightDiff > 2) ? 0.0f : 1.0f)
            .start((b, level, target, i) -> {
                Vfx.chargeUp(level, snout(3, 5), PAL, 14);
                // The column is placed under the target's position 14 ticks ahead, or 4 blocks
                // ahead when there is no target.
                spot = groundAt(level, target != null ? predict(target, 14) : at(4, 0, 0));
                Vfx.telegraphCircle(level, spot, 3.0, 14, PAL);
            })
            .tick((b, level, target, t) -> {
                // Tracks until tick 8 and snaps with a 4-tick lead; the result is not used here.
                aim(target, t, 8, 4);
                // On tick 20 a knockback of radius 4 around the boss clears the space next to it.
                if (t == 20) {
                    BossFx.knockback(level, this, method_73189(), 4, 1.0);
                    Vfx.shockwave(level, method_73189(), PAL, 4);
                }
            })
            .hit((b, level, target, i) -> skyBite(level)));

        // Full spin of the club around the boss: an 8.5-block circle hit with strong push. Utility
        // rises to 1.5 when the target is behind.
        out.add(BossAction.of("tail_reaver", 1.8, 0.90).range(0, 8.5).cooldown(90).weight(10)
            .tags("melee aoe").lockFacing().telegraph(0.10, 0.90).utility((b, t, ctx) -> ctx.targetBehind ? 1.5f : 1.0f)
            .tick((b, level, target, t) -> {
                if (t == 2) Vfx.telegraphCircle(level, groundAt(level, method_73189()), 8.5, 16, PAL);
                // Ticks 8, 10 up to 20 map to indices 0 to 6 of REAVER_CLUB through (t − 8) / 2.
                // For example, tick 14 gives index 3, 293 degrees off the facing, 7 blocks out and
                // 2 up.
                if (t >= 8 && t <= 20 && t % 2 == 0) { // trail the club around the swing
                    class_243 club = method_73189().method_1019(class_243.method_1030(0, method_36454() + REAVER_CLUB[(t - 8) / 2]).method_1021(7))
                        .method_1031(0, 2, 0);
                    Vfx.trail(level, club, PAL, 1.2);
                    // Dust is spawned about 0.2 above the point probed under the club, so it rises
                    // from the floor rather than mid-air.
                    level.method_65096(dust(level, club.method_1031(0, -2, 0)), club.field_1352, club.field_1351 - 1.8, club.field_1350, 3, 0.4, 0.1, 0.4, 0.05);
                }
                // From phase 2 the spin ends with a ground wave from the boss's feet on tick 22.
                if (t == 22 && phase() >= 2) {
                    BossFx.wave(level, this, groundAt(level, method_73189()), 9, 10, 14,
                        class_2398.field_11240, 1, true);
                }
            })
            .hit((b, level, target, i) -> {
                class_243 c = method_73189();
                // Impacts are drawn only on entities that actually took damage.
                for (class_1309 e : circleHit(level, c, 8.5, 28, 2.2, 0.5, null))
                    Vfx.heavyImpact(level, mid(e), PAL, 0.6);
                Vfx.slashArc(level, c.method_1031(0, 1.4, 0), method_36454(), 0, 0, 8.5, PAL, -330);
                if (phase() >= 2) Vfx.groundCrack(level, c, 9, PAL);
            }));

        // Backswing through the rear arc.
        out.add(BossAction.of("club_backswing", 1.0, 0.40).range(0, 9).cooldown(50).weight(10)
            .tags("melee behind").lockFacing().combo("tail_reaver", 0.30f).telegraph(0.05, 0.40)
            .tick((b, level, target, t) -> {
                if (t == 1)
                    Vfx.telegraphCone(level, method_73189(), method_36454() + 180, 75, 9, 7, PAL);
            })
            .hit((b, level, target, i) -> {
                // Cone centred on the rear: the yaw is offset by 180 and a 75 degree half-angle
                // covers a 150 degree wedge behind the boss.
                coneHit(level, method_73189(), method_36454() + 180, 75, 9.0, 24, 2.0, 0.4, null);
                Vfx.slashArc(level, method_73189().method_1031(0, 1.2, 0), method_36454() + 180, 0, 0, 8.5, PAL, 160);
            }));

        // Close stomp by the foot at 2.5 ahead and 1.2 to the left. Utility is 2.5 under 3.5
        // blocks, so it dominates at point-blank range.
        out.add(BossAction.of("heel_stomp", 1.2, 0.60).range(0, 6).cooldown(60).weight(10)
            .tags("melee aoe").lockFacing().combo("tectonic_stomp", 0.30f).telegraph(0.10, 0.60)
            .utility((b, t, ctx) -> ctx.dist < 3.5 ? 2.5f : 1.0f)
            .tick((b, level, target, t) -> {
                // The spot is fixed on the snap tick 2 and the telegraph circle there matches the
                // 3.8 slam radius.
                if (aim(target, t, 2, 6)) {
                    spot = groundAt(level, at(2.5, 1.2, 0));
                    Vfx.telegraphCircle(level, spot, 3.8, 10, PAL);
                }
            })
            .hit((b, level, target, i) -> {
                // Falls back to the same foot offset when spot is null.
                class_243 f = spot != null ? spot : groundAt(level, at(2.5, 1.2, 0));
                BossFx.slam(level, this, f, 3.8, 20, 1.0);
                BossFx.effect(level, this, f, 3.8, new class_1293(class_1294.field_5909, 40, 1));
                Vfx.heavyImpact(level, f, PAL, 0.9);
                Vfx.groundCrack(level, f, 3.5, PAL);
            }));

        // Two stomps around the boss. Utility is 1.3 when two or more players are engaged; the
        // circle on tick 18 marks the larger 5.0 radius of the second stomp.
        out.add(BossAction.of("tectonic_stomp", 2.2, 0.80, 1.5).range(0, 12).cooldown(140).weight(9)
            .tags("aoe").superArmor().telegraph(0, 1.50)
            .utility((b, t, ctx) -> engaged().size() >= 2 ? 1.3f : 1.0f)
            .start((b, level, target, i) -> Vfx.telegraphCircle(level, groundAt(level, method_73189()), 4.5, 16, PAL))
            .tick((b, level, target, t) -> {
                if (t == 18) Vfx.telegraphCircle(level, groundAt(level, method_73189()), 5.0, 12, PAL);
            })
            .hit((b, level, target, i) -> tectonic(level, i)));

        // Ranged ground line from 4 to 20 blocks. Utility is 1.5 beyond 7 blocks and 0.6 closer,
        // so it favors distant targets.
        out.add(BossAction.of("bone_quake", 2.0, 1.0).range(4, 20).cooldown(120).weight(10)
            .tags("ranged aoe").lockFacing().telegraph(0.30, 1.00)
            .utility((b, t, ctx) -> ctx.dist > 7 ? 1.5f : 0.6f)
            .tick((b, level, target, t) -> {
                // On the snap tick 6 (lead 14) the lines and their shared start are stored for
                // boneQuake, which reads them at the hit.
                if (aim(target, t, 6, 14)) {
                    // Cleared first so directions from an earlier cast don't carry over.
                    lines.clear();
                    lineFrom = groundAt(level, at(2.5, 0, 0));
                    // phase 2 fans the quake into three lines.
                    int n = phase() >= 2 ? 3 : 1;
                    for (int k = 0; k < n; k++) {
                        // The first line follows the facing; in phase 2 and up the other two fan
                        // out 22 degrees to each side.
                        class_243 dir = class_243.method_1030(0, method_36454() + (k == 0 ? 0 : k == 1 ? 22 : -22));
                        lines.add(dir);
                        Vfx.telegraphLine(level, lineFrom, dir, 20, 2.6, 14, PAL);
                    }
                }
            })
            .hit((b, level, target, i) -> boneQuake(level)));

        // Long charge from 7 to 26 blocks. Utility is 0.2 when the target is unreachable and 1.5
        // after more than 40 ticks of kiting. The start snaps up to 60 degrees with a 16-tick lead
        // and resets trampled and charges.
        out.add(BossAction.of("stampede", 2.6, 0.80).range(7, 26).cooldown(160).weight(11)
            .tags("gap_closer").superArmor().lockFacing().combo("stampede_turn", 0.35f).combo("tail_reaver", 0.20f)
            .advance(0.80, 1.90, 0.95).telegraph(0.05, 0.80)
            .utility((b, t, ctx) -> ctx.targetUnreachable ? 0.2f : ctx.kitingTicks > 40 ? 1.5f : 1.0f)
            .start((b, level, target, i) -> { snapAim(target, 16, 60); trampled.clear(); charges = 0; })
            .tick((b, level, target, t) -> {
                // The telegraph line is drawn along the facing that start just snapped.
                if (t == 1) Vfx.telegraphLine(level, groundAt(level, method_73189()), fwd(), 25, 3.6, 15, PAL);
                // Two paw scrapes on ticks 4 and 9 come before the run.
                if (t == 4 || t == 9) paw(level);
                // Damage window from tick 17 to 38; touching a wall from tick 18 on forces
                // wall_crash; base damage 32.
                charge(level, t, 17, 38, 18, 32);
            })
            .hit((b, level, target, i) -> launch(level)));

        // Follow-up only (weight 0): re-aims and charges again, limited by `charges`.
        out.add(BossAction.of("stampede_turn", 1.8, 0.60).range(4, 24).cooldown(200).phase(2).weight(0)
            .tags("gap_closer").superArmor().lockFacing().combo("stampede_turn", 0.10f).combo("tail_reaver", 0.25f)
            .advance(0.60, 1.50, 1.00).telegraph(0.10, 0.60)
            .when((b, t) -> charges < (phase() >= 3 ? 2 : 1))
            .start((b, level, target, i) -> { charges++; trampled.clear(); chargeYaw = method_36454(); })
            .tick((b, level, target, t) -> {
                // Re-aims once on tick 2 toward the target 10 ticks ahead; without a target it
                // keeps the current forward.
                if (t == 2) {
                    // With no target the direction stays forward.
                    class_243 d = target != null ? predict(target, 10).method_1020(method_73189()) : fwd();
                    class_243 dir = new class_243(d.field_1352, 0, d.field_1350);
                    // A flat zero direction, with the target straight above or below, falls back
                    // to forward so normalizing is safe.
                    dir = dir.method_1027() < 1.0E-4 ? fwd() : dir.method_1029();
                    // Converts the direction into a yaw with the same formula aimAt uses.
                    chargeYaw = (float) (class_3532.method_15349(dir.field_1350, dir.field_1352) * 57.2957763671875) - 90;
                    Vfx.telegraphLine(level, groundAt(level, method_73189()), dir, 22.5, 3.6, 10, PAL);
                }
                // Turns at most 25 degrees per tick toward chargeYaw from tick 2 to 10, then sets
                // it exactly on tick 11 so the run begins on the committed line.
                if (t >= 2 && t <= 10) setFacing(class_3532.method_15388(method_36454(), chargeYaw, 25));
                else if (t == 11) setFacing(chargeYaw);
                // Shorter window than stampede: ticks 13 to 30, wall check from 14, base 28.
                charge(level, t, 13, 30, 14, 28);
            })
            .hit((b, level, target, i) -> launch(level)));

        // Short rush along a line. Utility is 1.3 between 4 and 9 blocks. Hits combo into the
        // bites.
        out.add(BossAction.of("shoulder_check", 1.2, 0.55).range(3.5, 11).cooldown(80).weight(9)
            .tags("gap_closer punish melee").lockFacing().combo("rending_bite", 0.30f).combo("feint_snap", 0.20f)
            .advance(0.25, 0.55, 0.55).telegraph(0.05, 0.55)
            .utility((b, t, ctx) -> ctx.dist >= 4 && ctx.dist <= 9 ? 1.3f : 1.0f)
            .tick((b, level, target, t) -> {
                // On tick 1 the start and direction of the strip are frozen, so the hit uses the
                // line that was shown even though the boss moves.
                if (aim(target, t, 1, 8)) {
                    lineFrom = groundAt(level, method_73189());
                    lineDir = fwd();
                    Vfx.telegraphLine(level, lineFrom, lineDir, 9, 3.4, 10, PAL);
                }
                // Streaks each tick from 5 to 11 and dust on odd ticks only (5, 7, 9, 11).
                if (t >= 5 && t <= 11) {
                    Vfx.streaks(level, method_73189().method_1031(0, 2, 0), fwd(), PAL, 4);
                    if (t % 2 == 1) level.method_65096(dust(level, method_73189()), method_23317(), method_23318() + 0.2, method_23321(), 8, 1, 0.1, 1, 0.1);
                }
            })
            .hit((b, level, target, i) -> {
                // Uses a 9 by 3.4 strip from the frozen start, pushing 2.6 away from that start.
                hurtAll(level, strip(level, lineFrom, lineDir, 9, 3.4), lineFrom, 22, 2.6, 0.6, null, 0);
                Vfx.heavyImpact(level, at(3.5, 0, 0), PAL, 0.7);
            }));

        // Leap onto the target from 8 to 24 blocks. Utility is 0.3 when the target is unreachable
        // and 1.5 beyond 12 blocks.
        out.add(BossAction.of("crater_leap", 2.6, 1.80).range(8, 24).cooldown(180).weight(10)
            .tags("gap_closer aoe").superArmor().lockFacing().telegraph(0.60, 1.80)
            .utility((b, t, ctx) -> ctx.targetUnreachable ? 0.3f : ctx.dist > 12 ? 1.5f : 1.0f)
            .tick((b, level, target, t) -> {
                if (t < 12 && target != null) faceTarget(target, 10); // track during wind-up
                if (t == 4) Vfx.chargeUp(level, method_73189().method_1031(0, 1, 0), PAL, 8);
                if (t == 12) { // launch: pick the landing spot and start the arc
                    // The landing is clamped to 22 blocks and aims at the target's position 24
                    // ticks ahead, the arc's length, so a target keeps its line and is still under
                    // the landing.
                    class_243 l = landing(level, target != null ? predict(target, 24) : at(12, 0, 0), 22, target);
                    aimAt(l, 60);
                    spot = l;
                    // The arc starts on tick 12 and lasts 24 ticks, so it ends on tick 36, the 1.8
                    // seconds listed as its hit time.
                    arc = new Arc(method_73189(), l, 12, 24, 6);
                    Vfx.telegraphCircle(level, l, 7, 24, PAL);
                    Vfx.shockwave(level, method_73189(), PAL, 4);
                    level.method_65096(dust(level, method_73189()), method_23317(), method_23318() + 0.2, method_23321(), 30, 1.5, 0.2, 1.5, 0.2);
                }
                // Trails show every other tick while airborne, stopping at tick 36 when the arc
                // ends.
                if (t > 12) {
                    tickArc(t);
                    if (t < 36 && t % 2 == 0)
                        Vfx.trail(level, method_73189().method_1031(0, 2.5, 0), PAL, 1.6);
                }
            })
            .hit((b, level, target, i) -> {
                // The slam uses the stored landing spot even if endArc had to leave the boss short
                // of it.
                class_243 l = spot != null ? spot : method_73189();
                BossFx.slam(level, this, l, 7, 38, 1.8);
                Vfx.heavyImpact(level, l, PAL, 1.6);
                Vfx.groundCrack(level, l, 6, PAL);
                // From phase 2 the landing also sends a ground wave with dust matching the floor
                // there.
                if (phase() >= 2) BossFx.wave(level, this, l, 12, 14, 16, dust(level, l), 1.0, true);
            })
            .end((b, level, target, i) -> endArc()));

        // Escape hop. Utility is 3.0 with two or more around the boss, 1.5 with the target close
        // behind, 0.5 otherwise; it combos into ranged follow-ups.
        out.add(BossAction.of("tail_vault", 1.2, 0.45).range(0, 7).cooldown(180).phase(1).weight(6)
            .tags("mobility aoe").combo("boulder_hurl", 0.40f).combo("stampede", 0.35f)
            .utility((b, t, ctx) -> ctx.surroundCount >= 2 ? 3.0f : ctx.targetBehind && ctx.dist < 4 ? 1.5f : 0.5f)
            .start((b, level, target, i) -> Vfx.telegraphCircle(level, groundAt(level, method_73189()), 3.5, 9, PAL))
            .hit((b, level, target, i) -> {
                // The slam goes off before the dash, so anyone standing next to the boss is hit
                // before it leaves.
                BossFx.slam(level, this, method_73189(), 3.5, 10, 1.4);
                vault(level);
            }));

        // Thrown boulder. Utility is multiplied by 3.0 when the target is unreachable and by 1.5
        // when it flies, so both together give 4.5.
        out.add(BossAction.of("boulder_hurl", 2.0, 1.10).range(6, 30).cooldown(110).weight(10)
            .tags("ranged").telegraph(0.40, 1.10)
            .utility((b, t, ctx) -> (ctx.targetUnreachable ? 3.0f : 1.0f) * (ctx.targetFlying ? 1.5f : 1f))
            .tick((b, level, target, t) -> {
                // The dig effect is drawn near floor level 5 ahead, where the boulder comes from.
                if (t == 7) { // dig the boulder out of the ground
                    class_243 dig = snout(5, 0.2);
                    Vfx.impact(level, dig, PAL, 0.9);
                    Vfx.shards(level, dig, PAL.smoke(), 14, 0.5);
                    level.method_65096(dust(level, dig), dig.field_1352, dig.field_1351 + 0.2, dig.field_1350, 16, 0.6, 0.2, 0.6, 0.15);
                }
                // Gather effects on ticks 8, 11, 14, 17 and 20.
                if (t >= 8 && t <= 20 && (t - 8) % 3 == 0)
                    Vfx.gather(level, snout(4, 3.5), PAL, 2.5, 8);
            })
            .hit((b, level, target, i) -> hurl(level, target)));

        // Quick spit with no facing lock; the charge-up is drawn at the same snout point the
        // projectiles leave from.
        out.add(BossAction.of("amber_spit", 1.0, 0.45).range(4, 26).cooldown(70).phase(1).weight(9)
            .tags("ranged punish").telegraph(0, 0.45)
            .start((b, level, target, i) -> Vfx.chargeUp(level, snout(5.6, 3.1), PAL, 9))
            .hit((b, level, target, i) -> spit(level, target)));

        // Cone roar. Utility is multiplied by 1.5 with two or more engaged and by 1.5 when the
        // target blocks, up to 2.25.
        out.add(BossAction.of("terror_roar", 2.4, 1.0).range(0, 16).cooldown(260).phase(1).weight(7).anyTarget()
            .tags("aoe").superArmor().lockFacing().telegraph(0.10, 1.00)
            .utility((b, t, ctx) -> (engaged().size() >= 2 ? 1.5f : 1f) * (ctx.targetBlocking ? 1.5f : 1f))
            .tick((b, level, target, t) -> {
                // The snap on tick 2 uses a 10-tick lead; the telegraph cone matches the 70
                // degree, 16-block reach of roar().
                if (aim(target, t, 2, 10))
                    Vfx.telegraphCone(level, method_73189(), method_36454(), 70, 16, 18, PAL);
                // Breath gathers every third tick from 4 to 18.
                if (t >= 4 && t <= 18 && (t - 4) % 3 == 0)
                    Vfx.gather(level, snout(4, 4), PAL, 3, 8);
            })
            .hit((b, level, target, i) -> roar(level)));

        // Hit 0 raises the shield and hit 1 slams; utility 0 while any shield is up keeps it from
        // stacking.
        out.add(BossAction.of("bone_bulwark", 2.2, 0.50, 1.6).range(0, 40).cooldown(480).weight(6).anyTarget()
            .tags("defensive aoe").superArmor().telegraph(0.50, 1.60) // two stages: shield first, slam later
            .utility((b, t, ctx) -> shield() > 0 ? 0.0f : 1.0f) // only while no shield is up
            .tick((b, level, target, t) -> {
                if (t == 10) Vfx.telegraphCircle(level, groundAt(level, method_73189()), 5.5, 22, PAL);
            })
            .hit((b, level, target, i) -> {
                class_243 c = method_73189();
                if (i == 0) {
                    // Shield size: with a max health of 1000 that is 120 before phase 2 and 100
                    // after, lasting 200 ticks, matching the bubble's duration.
                    shield(method_6063() * (phase() >= 2 ? 0.10f : 0.12f), 200);
                    Vfx.shieldBubble(level, c.method_1031(0, 2.2, 0), 3.4, PAL, 200);
                } else {
                    BossFx.slam(level, this, c, 5.5, 18, 1.8);
                    Vfx.debris(level, c.method_1031(0, 3, 0), Vfx.Debris.BONE, BONE, 24, 0.6);
                    Vfx.shards(level, c.method_1031(0, 3, 0), PAL.core(), 20, 0.7);
                    Vfx.nova(level, c, PAL, 5.5);
                }
            }));

        // Summons eggs through brood; utility is 0 once four or more realm mobs live within 32
        // blocks.
        out.add(BossAction.of("raptor_brood", 2.2, 1.20).range(0, 30).cooldown(600).phase(1).weight(7).anyTarget()
            .tags("summon").utility((b, t, ctx) -> minSpawns() >= 4 ? 0.0f : 1.0f)
            .tick((b, level, target, t) -> {
                // Two flares on ticks 18 and 21, just before the eggs are thrown.
                if (t == 18 || t == 21) {
                    Vfx.flare(level, snout(5, 5.9), PAL.glow(), 1, 5);
                    Vfx.sparks(level, snout(5, 5.9), PAL.core(), 6, 0.25, 0.15);
                }
            })
            .hit((b, level, target, i) -> brood(level)));

        // Crash after hitting a wall during a charge or losing a grip. The when check is always
        // false, so it only runs when forced.
        out.add(BossAction.of("wall_crash", 2.5, 0.15).range(0, 64).cooldown(0).weight(0).anyTarget()
            .tags("aoe").lockFacing().when((b, t) -> false) // AI never rolls it; only forced
            .start((b, level, target, i) -> {
                // A buff of 50 ticks with the values 1.5 and 1.0 is applied on impact.
                buff(50, 1.5f, 1.0f);
                Vfx.explosion(level, snout(3, 2.5), PAL, 3);
                Vfx.shake(level, method_73189(), 24, 1.0, 12);
                // A small velocity opposite the facing, 0.4 per tick, pushes the boss back from
                // the wall; vertical speed is kept.
                class_243 back = fwd().method_1021(-0.4); // recoil back off the wall
                method_18800(back.field_1352, method_18798().field_1351, back.field_1350);
            })
            .tick((b, level, target, t) -> {
                // Wisps rise from the head on ticks 12, 20, 28 and 36.
                if (t >= 12 && t <= 40 && (t - 12) % 8 == 0) {
                    Vfx.wisps(level, at(3.5, 0, 4.5), PAL, 4, 1.2, 10);
                }
            })
            .hit((b, level, target, i) -> {
                class_243 p = at(3, 0, 0);
                BossFx.knockback(level, this, p, 3.0, 1.0);
                Vfx.debris(level, p.method_1031(0, 2.5, 0), Vfx.Debris.BONE, BONE, 12, 0.5);
                level.method_65096(dust(level, p), p.field_1352, p.field_1351 + 0.3, p.field_1350, 20, 1.2, 0.3, 1.2, 0.15);
            }));

        // Leap into three beats of fissures. The arc starts on tick 18 and lasts 22, ending on
        // tick 40, the 2.0 second first hit; breaker handles the beats at 2.0, 2.6 and 3.2
        // seconds.
        out.add(BossAction.of("continental_breaker", 4.5, 2.0, 2.6, 3.2).range(0, 26).cooldown(900).phase(2)
            .weight(8).anyTarget().tags("aoe ultimate").superArmor().lockFacing()
            .telegraph(0.10, 3.20).utility((b, t, ctx) -> ctx.surroundCount >= 2 ? 1.5f : 1.0f)
            .start((b, level, target, i) -> {
                Vfx.chargeUp(level, heart(), PAL, 18);
                Vfx.runeCircle(level, groundAt(level, method_73189()), 6, PAL, 40, 0.05f, Vfx.Rune.GLYPH);
            })
            .tick((b, level, target, t) -> {
                if (t < 18 && target != null)
                    faceTarget(target, 10); // track during wind-up
                // The landing is clamped to 14 blocks and uses a 22-tick prediction, the length of
                // the arc.
                if (t == 18) {
                    class_243 l = landing(level, target != null ? predict(target, 22) : at(8, 0, 0), 14, target);
                    aimAt(l, 60); // commit facing for the leap
                    spot = l;
                    arc = new Arc(method_73189(), l, 18, 22, 9);
                    Vfx.telegraphCircle(level, l, 7, 22, PAL);
                    Vfx.heavyImpact(level, method_73189(), PAL, 1.0); // launch
                }
                // Trail particles while airborne, with meteor trails added over the last ten ticks
                // of descent, from 30 to 39.
                if (t > 18) {
                    tickArc(t);
                    if (t < 40) {
                        if (t % 2 == 0) Vfx.trail(level, method_73189().method_1031(0, 2.5, 0), PAL, 2.0);
                        if (t >= 30) Vfx.meteorTrail(level, method_73189().method_1031(0, 2, 0),
                            method_18798(), PAL);
                    }
                }
            })
            .hit((b, level, target, i) -> breaker(level, i))
            .end((b, level, target, i) -> endArc()));

        // Bite, carry the nearest player along the jaw path, two slams, then a throw.
        out.add(BossAction.of("worldeater_maw", 4.0, 0.9, 1.9, 2.6, 3.3).range(0, 9).cooldown(700).phase(3)
            .weight(9).tags("melee ultimate").lockFacing().advance(0.70, 0.90, 0.55).telegraph(0, 0.90)
            .utility((b, t, ctx) -> ctx.targetAirborne ? 0.0f : ctx.targetHealth < 0.5f ? 2.0f : 1.0f)
            .start((b, level, target, i) -> { grabbed = null; gripBroken = false; gripDamage = 0; Vfx.chargeUp(level, snout(4.4, 1.0), PAL, 18); })
            .tick((b, level, target, t) -> {
                // Snaps on tick 4 with an 8-tick lead; the telegraph cone is longer (11.7) than
                // the 9.5 cone maw uses.
                if (aim(target, t, 4, 8))
                    Vfx.telegraphCone(level, method_73189(), method_36454(), 30, 11.7, 14, PAL);
                if (t >= 4 && t <= 16 && t % 4 == 0) Vfx.flare(level, snout(4.4, 1.0), PAL.glow(), 1.5, 5);
                // Spots on ticks 26 and 40 lie at left 2.8 and right 2.8, the same offsets as the
                // low MAW keyframes at 1.90 and 2.60 seconds, so each slam circle sits where the
                // jaw comes down.
                if (t == 26 || t == 40) {
                    spot = groundAt(level, at(4.6, t == 26 ? 2.8 : -2.8, 0));
                    Vfx.telegraphCircle(level, spot, 3, 12, PAL);
                }
                // Called every tick; carry returns at once until after the grab tick and while
                // nobody is held.
                carry(level, t);
            })
            .hit((b, level, target, i) -> maw(level, i))
            .end((b, level, target, i) -> releaseGrab()));

        // Last-stand ultimate: four meteor volleys, then a nova that only the hollows soften.
        out.add(BossAction.of("extinction_event", 7.0, 1.5, 2.3, 3.1, 3.9, 6.0).range(0, 40).cooldown(1200).phase(3)
            .weight(20).anyTarget().tags("aoe ultimate").superArmor().lockFacing().telegraph(0, 6.00)
            .when((b, t) -> lastStand)
            .start((b, level, target, i) -> extinctionStart(level))
            .tick((b, level, target, t) -> {
                // The nova warning comes on tick 90, 30 ticks before the hit at 6.0 seconds (tick
                // 120), with a ring of the damage radius.
                if (t == 90) {
                    Vfx.telegraphCircle(level, groundAt(level, method_73189()), NOVA, 30, PAL);
                    Vfx.chargeUp(level, heart(), PAL, 30);
                }
            })
            .hit((b, level, target, i) -> {
                // Indices 0 to 3 are the four volleys listed at 1.5, 2.3, 3.1 and 3.9 seconds;
                // index 4 is the nova at 6.0.
                if (i < 4) meteorVolley(level); else primordialNova(level);
            })
            .end((b, level, target, i) -> {
                // When the end callback gets −1, the boss gains buff(100, 1.25, 1.0) and a smoke
                // burst; the hollows are cleared on every end.
                if (i == -1) { buff(100, 1.25f, 1.0f); Vfx.smoke(level, method_73189(), PAL.smoke(), 16, 3, 2.5); }
                hollows.clear();
            }));
    }

    // ── MOVE EFFECTS ───────────────────────────────────────────────────────

    private void jaws(class_3218 level, List<class_1309> hit, double power) {
        // Two mirrored slash arcs from the snout, one each side.
        class_243 o = snout(3.5, 3.2);
        Vfx.slashArc(level, o, method_36454(), 10, 90, 3, PAL, 120);
        Vfx.slashArc(level, o, method_36454(), 10, -90, 3, PAL, 120);
        // Impact effects are drawn on at most four victims, however many were hit.
        int n = 0;
        for (class_1309 e : hit) { if (n++ >= 4) break; Vfx.impact(level, mid(e), PAL, power); }
    }

    // Hits anything in the column above the marked spot or near the head,
    // and slams it back to the ground.
    private void skyBite(class_3218 level) {
        // The head point lies 4 ahead and 7 up; entities within 4.5 of its centre are hit even
        // outside the column.
        class_243 head = at(4, 0, 7);
        // Uses the column spot marked at start, or the ground 4 ahead as fallback.
        class_243 col = spot != null ? spot : groundAt(level, at(4, 0, 0));
        // The search box unites a 4.5 box around the head with a 7-block-wide column from half a
        // block under the spot to 9 above it.
        class_238 box = new class_238(head, head).method_1014(4.5).method_991(new class_238(col.field_1352 - 3.5, col.field_1351 - 0.5, col.field_1350 - 3.5,
            col.field_1352 + 3.5, col.field_1351 + 9, col.field_1350 + 3.5));
        List<class_1309> in = new ArrayList<>();
        for (class_1309 e : targets(level, box)) {
            double cx = e.method_23317() - col.field_1352, cz = e.method_23321() - col.field_1350;
            // Column radius 3 plus half the entity's width, for example 3.3 for a 0.6-wide player.
            double rr = 3 + e.method_17681() * 0.5;
            boolean column = cx * cx + cz * cz <= rr * rr && e.method_23318() >= col.field_1351 - 0.5
                && e.method_23318() <= col.field_1351 + 9;
            // 20.25 is 4.5 squared, the head radius.
            if (!column && !(mid(e).method_1025(head) <= 20.25)) continue; // column OR near the head
            in.add(e);
        }
        // Zero push and zero lift, because the lines below replace the victim's velocity outright.
        for (class_1309 e : hurtAll(level, in, method_73189(), 26, 0, 0, null, 0)) {
            // Each victim gets method_66281 and loses the field_5906 effect before being driven
            // down.
            e.method_66281();
            e.method_6016(class_1294.field_5906);
            class_243 v = e.method_18798();
            // Horizontal speed is cut to 20 percent and vertical set to −1.4, slamming airborne
            // victims back to the ground.
            e.method_18800(v.field_1352 * 0.2, -1.4, v.field_1350 * 0.2);
            e.field_6037 = true;
        }
        Vfx.slashArc(level, at(4, 0, 6), method_36454(), -70, -90, 3.5, PAL, 150);
        Vfx.impact(level, head, PAL, 0.9);
    }

    private void tectonic(class_3218 level, int i) {
        class_243 c = method_73189();
        class_243 g = groundAt(level, c);
        class_2394 dust = dust(level, g);
        // i 0 is the first stomp; other indices are the larger second stomp with its stronger
        // wave.
        if (i == 0) {
            BossFx.slam(level, this, c, 4.5, 18, 1.2);
            BossFx.wave(level, this, g, 11, 14, 14, dust, 0.8, true);
            Vfx.heavyImpact(level, at(1.5, 1.2, 0), PAL, 1.0);
        } else {
            BossFx.slam(level, this, c, 5.0, 20, 1.4);
            BossFx.wave(level, this, g, 13, 16, 16, dust, 0.9, true);
            Vfx.heavyImpact(level, at(1.5, -1.2, 0), PAL, 1.2);
            // Phase 3 adds a delayed third wave.
            if (phase() >= 3) {
                Vfx.shockwave(level, c, PAL, 3);
                // The delayed wave reuses the ground point and dust taken at the second stomp, ten
                // ticks later.
                schedule(10, () -> BossFx.wave(level, this, g, 15, 18, 16, dust, 1.0, true));
            }
        }
        // From phase 2 each stomp also cracks the ground.
        if (phase() >= 2) Vfx.groundCrack(level, c, 8, PAL);
    }

    /**
     * Filled on the telegraph tick of bone_quake and read by boneQuake on the hit.
     */
    private final List<class_243> lines = new ArrayList<>(); // bone_quake directions
    /**
     * lineFrom serves bone_quake and shoulder_check as a start point; lineDir only shoulder_check.
     * Both start as a zero vector and a fixed unit direction.
     */
    private class_243 lineFrom = class_243.field_1353, lineDir = new class_243(0, 0, 1);

    private void boneQuake(class_3218 level) {
        class_243 from = lineFrom;
        // When no lines were stored, one line straight ahead from 2.5 blocks in front stands in
        // for the telegraph.
        if (lines.isEmpty()) {
            from = groundAt(level, at(2.5, 0, 0));
            lines.add(fwd());
        }
        // An immutable snapshot, so the delayed second eruption keeps these directions even if a
        // later cast clears lines.
        List<class_243> dirs = List.copyOf(lines);
        class_243 start = from;
        for (class_243 dir : dirs) {
            lineHit(level, start, dir, 20, 2.6, 26, 0.9);
            // Spikes every two steps for a single line, every three when there are three.
            spikes(level, start, dir, 20, dirs.size() > 1 ? 3 : 2);
        }
        // Phase 3: the lines erupt a second time and leave tar pools.
        if (phase() >= 3) {
            for (class_243 dir : dirs) Vfx.telegraphLine(level, start, dir, 20, 2.6, 24, PAL);
            // 24 ticks later, the length of the marking drawn just above, the same lines hit again
            // with lower damage (18) and lift.
            schedule(24, () -> {
                for (class_243 dir : dirs) {
                    lineHit(level, start, dir, 20, 2.6, 18, 0.6);
                    spikes(level, start, dir, 20, 3);
                    // Each tar pool sits 10 blocks along its line, halfway along the 20-block
                    // length.
                    tarPool(level, groundAt(level, start.method_1019(
                        new class_243(dir.field_1352, 0, dir.field_1350).method_1029().method_1021(10))));
                }
            });
        }
    }

    /** Bone spikes along a line, one every `every` steps of 1.2 blocks. */
    private void spikes(class_3218 level, class_243 from, class_243 dir, double length, int every) {
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350).method_1029();
        // Number of 1.2-block steps that fit the length. For length 20 that is 16, so every 3
        // gives spikes at steps 3, 6, 9, 12 and 15, and cracks only on 6 and 12, where k/every is
        // even.
        int n = (int) (length / 1.2);
        for (int k = every; k <= n; k += every) {
            class_243 p = groundAt(level, from.method_1019(d.method_1021(k * 1.2)));
            Vfx.pillar(level, p, PAL, 2.5, 0.6);
            Vfx.debris(level, p, Vfx.Debris.BONE, BONE, 3, 0.4);
            if ((k / every) % 2 == 0) Vfx.groundCrack(level, p, 1.2 * every, PAL);
        }
    }

    private void paw(class_3218 level) {
        // The foot sits 0.8 ahead on the right side, using a negative left offset.
        class_243 foot = at(0.8, -1.2, 0);
        level.method_65096(dust(level, foot), foot.field_1352, foot.field_1351 + 0.2, foot.field_1350, 14, 0.5, 0.1, 0.5, 0.12);
        Vfx.smoke(level, foot, PAL.smoke(), 3, 0.6, 1.2);
        Vfx.shake(level, method_73189(), 16, 0.3, 6);
    }

    private void launch(class_3218 level) {
        Vfx.heavyImpact(level, at(-1.0, 0, 0), PAL, 0.6);
        Vfx.streaks(level, method_73189().method_1031(0, 2, 0), fwd(), PAL, 10);
        // Resets lastPos to the current spot, so the first dash trail of the next charge does not
        // stretch from an old position.
        lastPos = method_73189();
    }

    /**
     * Holds entity ids hit during the current charge, so each victim is hit at most once per
     * charge. Both charge moves clear it at start.
     */
    private final Set<Integer> trampled = new HashSet<>(); // entity ids already hit this charge
    /**
     * Counts follow-up turns within a stampede chain; stampede_turn's when check allows one, or
     * two from phase 3. Reset on stampede start, phase change and stagger.
     */
    private int charges;
    /**
     * Yaw the turn eases toward, set at start and recomputed on tick 2 of stampede_turn.
     */
    private float chargeYaw;
    /**
     * Start point for the next dash trail segment; charge moves it forward every other tick.
     */
    private class_243 lastPos = class_243.field_1353;

    private void charge(class_3218 level, int t, int from, int to, int wallFrom, float base) {
        // Outside the from..to window nothing happens, so charge can be called on every tick of
        // the move.
        if (t < from || t > to) return;
        // When field_5976 is set from wallFrom on, the charge ends in a forced wall_crash, and no
        // one is hit on that tick.
        if (field_5976 && t >= wallFrom) { forceAction(level, "wall_crash"); return; }
        // The hit circle has radius 2 and is centred 2 blocks ahead, in front of the body.
        class_243 c = at(2.0, 0, 0);
        double r = 2.0;
        class_243 f = fwd();
        class_1282 source = method_48923().method_48812(this);
        for (class_1309 e : targets(level, new class_238(c.field_1352 - r - 1, c.field_1351 - 1, c.field_1350 - r - 1,
            c.field_1352 + r + 1, c.field_1351 + 3.5, c.field_1350 + r + 1))) {
            double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
            double rr = r + e.method_17681() * 0.5;
            if (dx * dx + dz * dz > rr * rr) continue;
            // The id is added before damage is tried, so an entity that refuses the damage is
            // still marked and is not tried again in this charge.
            if (!trampled.add(e.method_5628()) || !e.method_64397(level, source, dmg(base))) continue;
            // Victims are thrown along the charge direction, 2.6 forward and 0.9 up, instead of
            // outward from the boss.
            e.method_5762(f.field_1352 * 2.6, 0.9, f.field_1350 * 2.6);
            e.field_6037 = true;
            Vfx.heavyImpact(level, mid(e), PAL, 0.8);
        }
        // Trail and dust are drawn every other tick, and lastPos moves up so each segment joins
        // the last.
        if (t % 2 == 0) {
            Vfx.dashTrail(level, lastPos, method_73189(), PAL);
            level.method_65096(dust(level, method_73189()), method_23317(), method_23318() + 0.2, method_23321(), 10, 1.2, 0.1, 1.2, 0.15);
            lastPos = method_73189();
        }
        // Shake and step sound every five ticks.
        if (t % 5 == 0) {
            Vfx.shake(level, method_73189(), 20, 0.4, 5);
            voice(level, "step", 2.0f);
        }
    }

    private void vault(class_3218 level) {
        // Pick the clear rear direction that ends farthest from the engaged players.
        class_243 best = null;
        double bestScore = -1;
        // Tries straight back and 35 degrees to each side of it.
        for (float off : new float[]{0, 35, -35}) {
            class_243 dir = class_243.method_1030(0, method_36454() + 180 + off);
            class_243 dest = method_73189().method_1019(dir.method_1021(8));
            boolean clear = BossFx.safeGround(level, dest, 3);
            // The path must be free at 2, 4, 6 and 8 blocks with the box raised 0.6, besides safe
            // ground at the 8-block end.
            for (int k = 2; clear && k <= 8; k += 2)
                clear = level.method_8587(this, method_5829().method_989(dir.field_1352 * k, 0.6, dir.field_1350 * k));
            if (!clear) continue;
            // The score is the sum of distances from every engaged player to the end point, plus
            // 0.5 for straight back, so that direction wins ties. With no engaged players only
            // that bonus counts.
            double score = (off == 0 ? 0.5 : 0) + engaged().stream().mapToDouble(p -> Math.sqrt(p.method_5707(dest))).sum();
            if (score > bestScore) { bestScore = score; best = dir; }
        }
        // If none of the three is clear, no dash happens; the slam in tail_vault has already
        // landed.
        if (best == null) return;
        dash(best, 1.25, 9);
        // A small upward speed of 0.3 turns the dash into a hop; horizontal speed is kept.
        method_18800(method_18798().field_1352, 0.3, method_18798().field_1350);
        Vfx.dashTrail(level, method_73189(), method_73189().method_1019(best.method_1021(8)), PAL);
    }

    private void hurl(class_3218 level, @Nullable class_1309 target) {
        class_243 from = snout(6, 3.6);
        class_243 l = target != null ? predict(target, 20) : groundAt(level, at(16, 0, 0));
        // For a target on the ground the landing point is dropped to the floor under the
        // prediction.
        if (target != null && target.method_24828()) l = groundAt(level, l);
        // Ballistic velocity that reaches l after `flight` ticks under gravity g.
        double g = 0.06;
        int flight = 20;
        class_243 d = l.method_1020(from);
        // Horizontal speed covers the gap in 20 ticks; vertical speed adds g × (flight + 1) / 2 =
        // 0.06 × 21 × 0.5 = 0.63 on top of the straight-line share to offset gravity.
        class_243 v = new class_243(d.field_1352 / flight, d.field_1351 / flight + g * (flight + 1) * 0.5, d.field_1350 / flight);
        BossBolt.shoot(level, this, BossBolt.Style.SAND, from, v, dmg(24)).gravity(g).aoe(3.2).life(40);
        Vfx.telegraphCircle(level, l, 3.2, flight, PAL);
        Vfx.flare(level, from, PAL.core(), 2.5, 6);
        // Phase 2+: the boulder shatters into three smaller impacts around the landing spot.
        if (phase() >= 2) {
            // The landing point is copied into its own variable for the delayed lambdas.
            class_243 at = l;
            // The split fires when the boulder lands, 20 ticks after the throw.
            schedule(flight, () -> {
                for (int k = 0; k < 3; k++) {
                    // Each fragment lands 2.5 to 4 blocks from the impact, at its own random spot.
                    class_243 p = near(level, at, 2.5, 4);
                    Vfx.telegraphCircle(level, p, 1.8, 12, PAL);
                    // Each fragment hits 12 ticks after its circle appears, matching the circle's
                    // duration.
                    schedule(12, () -> {
                        circleHit(level, p, 1.8, 12, 0.5, 0.3, null);
                        Vfx.impact(level, p, PAL, 0.6);
                        Vfx.debris(level, p, Vfx.Debris.BONE, BONE, 6, 0.4);
                    });
                }
            });
        }
    }

    private void spit(class_3218 level, @Nullable class_1309 target) {
        class_243 from = snout(5.8, 2.9);
        double flight;
        class_243 aim;
        if (target != null) { // lead by the projectile's travel time
            // Lead time is the distance divided by the 1.6 speed, with a minimum of 1. For
            // example, 16 blocks away gives a 10-tick lead.
            flight = Math.max(1, from.method_1022(target.method_73189()) / 1.6);
            // Aims at the centre height of the target's predicted position.
            aim = predict(target, flight).method_1031(0, target.method_17682() * 0.5, 0);
        } else {
            flight = 8;
            aim = at(16, 0, 1);
        }
        class_243 dir = aim.method_1020(from).method_1029();
        // Phase 3 fires three bolts, the straight one plus 12 degrees to each side.
        int n = phase() >= 3 ? 3 : 1;
        for (int k = 0; k < n; k++) {
            float off = k == 0 ? 0 : k == 1 ? 12 : -12;
            // Each direction is turned by its angle and scaled to speed 1.6, the same speed the
            // lead was worked out from.
            class_243 v = dir.method_1024((float) Math.toRadians(off)).method_1021(1.6);
            BossBolt.shoot(level, this, BossBolt.Style.SAND, from, v, dmg(14)).aoe(1.8)
                .effect(new class_1293(class_1294.field_5909, 50, 2)).life(40);
        }
        Vfx.flare(level, from, PAL.glow(), 1.8, 5);
        // Phase 2+: a tar pool forms where the spit lands.
        if (phase() >= 2 && target != null) {
            // The pool is placed on the ground below the aim point.
            class_243 pool = groundAt(level, aim);
            // Delayed by the rounded flight time, so the pool appears about when the spit lands.
            schedule((int) Math.round(flight), () -> tarPool(level, pool));
        }
    }

    /** Lingering tar zone that damages and slows anyone standing in it. */
    private void tarPool(class_3218 level, class_243 center) {
        // A 2.6 radius zone lasting 120 ticks, damaging with dmg(3) and adding a field_5909
        // effect.
        BossFx.zone(level, this, center, 2.6, 120, class_2398.field_20536,
            dmg(3), new class_1293(class_1294.field_5909, 30, 1));
        Vfx.groundCrack(level, center, 2.6, PAL);
    }

    private void roar(class_3218 level) {
        class_243 c = method_73189();
        // The roar sound plays at volume 6 and pitch 0.75.
        level.method_43128(null, method_23317(), method_23318(), method_23321(), roarSound(), class_3419.field_15251, 6, 0.75f);
        class_1282 source = method_48923().method_48812(this);
        // Uses the same 70 degree, 16-block cone as the telegraph.
        for (class_1309 e : cone(level, c, method_36454(), 70, 16)) {
            // Every entity in the cone gets a 3-second guard break, before any damage.
            breakGuard(level, e, 3);
            double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
            // Damage falls off linearly to half at the cone's edge. For example, a target 8 blocks
            // away takes 0.75 of dmg(16); at 16 or more, 0.5.
            float falloff = (float) (1 - 0.5 * Math.min(1, Math.sqrt(dx * dx + dz * dz) / 16));
            if (e.method_64397(level, source, dmg(16) * falloff)) {
                shove(e, c, 2.4, 0.5);
                e.method_37222(new class_1293(class_1294.field_5911, 160, 0), this);
                e.method_37222(new class_1293(class_1294.field_5909, 60, 1), this);
            }
        }
        // A general knockback of radius 7 follows, whether or not anyone was damaged.
        BossFx.knockback(level, this, c, 7, 1.4);
        Vfx.streaks(level, snout(5.2, 6), fwd(), PAL, 16);
        Vfx.radialFlash(level, c, 24, PAL.glow(), 0.35f);
        Vfx.shockwave(level, snout(5.2, 6), PAL, 6);
        Vfx.shake(level, c, 28, 1.0, 20);
        // From phase 2 the roar also buffs the boss for 200 ticks with the values 0.85 and 1.20.
        if (phase() >= 2) {
            buff(200, 0.85f, 1.20f);
            Vfx.auraRing(level, c, PAL, 3.5);
            Vfx.embers(level, c.method_1031(0, 2.5, 0), PAL.glow(), 16, 2.0);
        }
        // Phase 3: the roar also calls down a rockfall.
        if (phase() >= 3) rockfall(level, volleySize());
    }

    /**
     * Counts living RealmMob entities in the boss's box grown by 32; brood and raptor_brood's
     * utility use this count.
     */
    private int minSpawns() { return method_73183().method_8390(RealmMob.class, method_5829().method_1014(32), class_1309::method_5805).size(); }

    /**
     * Egg waiting to hatch; at is fixed and left counts down in tickEggs.
     */
    private static final class Egg {
        final class_243 at;
        int left;

        Egg(class_243 at, int left) {
            this.at = at;
            this.left = left;
        }
    }

    /**
     * Eggs on the ground; brood adds through layEgg, and tickEggs removes them on crush or hatch.
     */
    private final List<Egg> eggs = new ArrayList<>();

    // Lobs eggs that hatch into raptors unless a player stands on them; minions plus eggs cap at 6.
    private void brood(class_3218 level) {
        // Eggs still on the ground count toward the cap together with living minions.
        int near = minSpawns() + eggs.size();
        // Lays two eggs, three from phase 2, but never past 6 in total. For example, with 4
        // minions and 1 egg only one is laid; at 6 or more the result is zero or less and the loop
        // doesn't run.
        int n = Math.min(phase() >= 2 ? 3 : 2, 6 - near);
        class_243 from = snout(5.1, 5.6);
        Vfx.flare(level, from, PAL.glow(), 1.4, 6);
        for (int k = 0; k < n; k++) {
            // Each egg lands 5 to 11 blocks from the boss.
            class_243 egg = BossFx.around(level, this, method_73189(), 5, 11);
            // Six trail points at steps 2, 4 up to 12 out of 12, each scheduled on its own tick,
            // give a visible arc; v points toward the next step so the trail faces along the path.
            for (int s = 2; s <= 12; s += 2) {
                class_243 p = eggArc(from, egg, s / 12.0);
                class_243 v = eggArc(from, egg, (s + 1) / 12.0).method_1020(p);
                schedule(s, () -> Vfx.meteorTrail(level, p, v, PAL));
            }
            // The egg is laid on tick 12, when the last trail point reaches the ground.
            schedule(12, () -> layEgg(level, egg));
        }
        // Phase 3 also summons a shellback while under the cap.
        var shellback = RealmMobs.type("shellback");
        // The shellback counts as one more under the same cap of 6.
        if (phase() >= 3 && near + n < 6 && shellback != null)
            BossFx.summonMinions(level, this, shellback, 1, 6, null,
                m -> Vfx.groundCrack(level, m.method_73189(), 2, PAL));
    }

    /**
     * Same lerp-plus-parabola shape as Arc, with a fixed apex: 12 × 0.25 = 3 blocks above the
     * midpoint at s 0.5.
     */
    private static class_243 eggArc(class_243 from, class_243 to, double s) {
        return from.method_35590(to, s).method_1031(0, 12 * s * (1 - s), 0);
    }

    private void layEgg(class_3218 level, class_243 at) {
        // Each egg gets 60 ticks, and the circle and rune last as long, so they fade just as it
        // hatches.
        eggs.add(new Egg(at, 60));
        Vfx.telegraphCircle(level, at, 1.3, 60, PAL);
        Vfx.runeCircle(level, at, 1, PAL, 60, 0.05f, Vfx.Rune.GLYPH);
        Vfx.impact(level, at, PAL, 0.4);
    }

    private void tickEggs(class_3218 level, boolean paused) {
        // Returns early so no iterator is made on most ticks.
        if (eggs.isEmpty()) return;
        Iterator<Egg> it = eggs.iterator();
        while (it.hasNext()) {
            Egg egg = it.next();
            // Crushing is checked before the pause, so players can still break eggs during paused
            // moves.
            if (crushed(egg)) { // a player stepped on it
                Vfx.debris(level, egg.at, Vfx.Debris.BONE, BONE, 14, 0.4);
                Vfx.impact(level, egg.at, PAL, 0.5);
                it.remove();
                continue;
            }
            // While paused the countdown stops, so eggs never hatch during those moves.
            if (paused) continue;
            // The count drops once per unpaused tick; when it reaches zero the egg is removed and
            // hatched.
            if (--egg.left <= 0) {
                it.remove();
                hatch(level, egg.at);
                continue;
            }
            // Every tenth remaining tick (50, 40 and so on) shows a small pulse.
            if (egg.left % 10 == 0) {
                level.method_65096(new class_2388(class_2398.field_11217, class_2246.field_10195.method_9564()),
                    egg.at.field_1352, egg.at.field_1351 + 0.3, egg.at.field_1350, 4, 0.25, 0.15, 0.25, 0.05);
                Vfx.flare(level, egg.at.method_1031(0, 0.4, 0), PAL.glow(), 0.8, 8);
            }
        }
    }

    private boolean crushed(Egg egg) {
        for (class_3222 p : engaged()) {
            double dx = p.method_23317() - egg.at.field_1352, dz = p.method_23321() - egg.at.field_1350;
            // Crushed when a player's horizontal distance is within 1.3 (the egg circle's radius)
            // and the height difference is under 1.5.
            if (dx * dx + dz * dz <= 1.3 * 1.3 && Math.abs(p.method_23318() - egg.at.field_1351) < 1.5) return true;
        }
        return false;
    }

    private void hatch(class_3218 level, class_243 at) {
        var type = RealmMobs.type("primal_raptor");
        // Nothing spawns if the type is unknown or creation returns null, and the egg is already
        // gone.
        RealmMob raptor = type == null ? null : type.method_5883(level, class_3730.field_16471);
        if (raptor == null) return;
        raptor.method_5808(at.field_1352, at.field_1351, at.field_1350, field_5974.method_43057() * 360, 0);
        // The new raptor takes over the boss's current target, if there is one.
        if (method_5968() != null) raptor.method_5980(method_5968());
        // 20 × 60 = 1200 ticks of field_5904.
        raptor.method_6092(new class_1293(class_1294.field_5904, 20 * 60, 0));
        level.method_8649(raptor);
        Vfx.pillar(level, at, PAL, 2.5, 0.7);
        Vfx.debris(level, at.method_1031(0, 0.5, 0), Vfx.Debris.BONE, BONE, 10, 0.3);
    }

    // Three beats: slam and mark five fissure lines, erupt them and mark a rotated set, erupt those plus a wave.
    private float breakerYaw;
    private void breaker(class_3218 level, int i) {
        // Uses the landing spot of the leap, or the current position if none was stored.
        class_243 l = spot != null ? spot : method_73189();
        if (i == 0) {
            BossFx.slam(level, this, l, 7, 50, 2.2);
            Vfx.heavyImpact(level, l, PAL, 2.5);
            Vfx.impactFrame(level, l, 24, PAL.glow(), 0.8f);
            Vfx.groundCrack(level, l, 8, PAL);
            // The base yaw is stored on beat 0, so the later beats line up with the marked lines
            // even if the boss turns.
            breakerYaw = method_36454();
            fissureLines(level, l, breakerYaw);
        } else if (i == 1) {
            fissures(level, l, breakerYaw);
            // The second set is turned by 36 degrees, half the 72 degree spacing, so its lines
            // fall between those of the first set.
            fissureLines(level, l, breakerYaw + 36);
            Vfx.telegraphCircle(level, l, 5, 12, PAL);
        } else {
            fissures(level, l, breakerYaw + 36);
            BossFx.slam(level, this, l, 5, 30, 1.6);
            BossFx.wave(level, this, l, 16, 20, 30, dust(level, l), 1.2, true);
            Vfx.nova(level, l, PAL, 10);
        }
    }

    private void fissureLines(class_3218 level, class_243 l, float base) {
        for (int k = 0; k < 5; k++) Vfx.telegraphLine(level, l, class_243.method_1030(0, base + k * 72), 16, 2.8, 12, PAL);
    }

    private void fissures(class_3218 level, class_243 l, float base) {
        for (int k = 0; k < 5; k++) {
            class_243 dir = class_243.method_1030(0, base + k * 72);
            // Each line deals base 42 and lifts 1.0; a victim standing where lines overlap near
            // the centre can be hit by more than one.
            lineHit(level, l, dir, 16, 2.8, 42, 1.0);
            spikes(level, l, dir, 16, 3);
        }
    }

    // ── MAW GRAB ───────────────────────────────────────────────────────────

    @Nullable private class_1309 grabbed;
    /**
     * Damage taken from others while holding a grab; compared with 4 percent of max health in
     * method_64397.
     */
    private float gripDamage;
    /**
     * Set by method_64397 and consumed on the next server tick, which releases the grab and forces
     * wall_crash.
     */
    private boolean gripBroken;

    private class_243 mawPoint(double sec) {
        double[] a = MAW[0];
        // Before the first key the first pose is used, and past the last key the last, so the path
        // is defined for any time.
        if (sec <= a[0]) return at(a[1], a[2], a[3]);
        for (int k = 1; k < MAW.length; k++) {
            double[] b = MAW[k];
            if (sec <= b[0]) {
                // Linear blend between the two keys around sec. For example, 1.35 seconds lies
                // halfway between 1.20 and 1.50 and gives forward 4.7, left 0.4, up 5.1.
                double f = (sec - a[0]) / (b[0] - a[0]);
                return at(class_3532.method_16436(f, a[1], b[1]), class_3532.method_16436(f, a[2], b[2]), class_3532.method_16436(f, a[3], b[3]));
            }
            a = b;
        }
        return at(a[1], a[2], a[3]);
    }

    /** Moves the grabbed target along the jaw path, kept no lower than the ground below it. */
    private void carry(class_3218 level, int t) {
        class_1309 v = grabbed;
        // Carrying starts after tick 18, the 0.9 second bite.
        if (v == null || t <= 18) return;
        // The grab is dropped if the victim is dead, removed, in another level, or a player for
        // whom either flag check returns true.
        if (!v.method_5805() || v.method_31481() || v.method_73183() != level
            || v instanceof class_1657 p && (p.method_68878() || p.method_7325())) { grabbed = null; return; }
        // Time in seconds at 20 ticks each. Tick 19 gives 0.95 s, about a sixth of the way from
        // the first key to the second: forward 6.0, up about 2.37.
        class_243 jaw = mawPoint(t / 20.0);
        // The victim hangs 0.9 below the jaw point but never sinks below the ground found there.
        double y = jaw.field_1351 - 0.9;
        class_243 g = BossFx.ground(level, jaw.field_1352, jaw.field_1351, jaw.field_1350);
        if (g != null && y < g.field_1351) y = g.field_1351;
        // The victim is moved only when its box fits at the new spot; otherwise it stays where it
        // was this tick.
        if (level.method_8587(v, v.method_5829().method_989(
            jaw.field_1352 - v.method_23317(), y - v.method_23318(), jaw.field_1350 - v.method_23321())))
            v.method_5859(jaw.field_1352, y, jaw.field_1350);
        // Velocity is zeroed and method_38785 called each tick, so the victim can't drift or build
        // up motion while held.
        v.method_18799(class_243.field_1353);
        v.method_38785();
        v.field_6037 = true;
    }

    private void maw(class_3218 level, int i) {
        class_1282 source = method_48923().method_48812(this);
        if (i == 0) {
            // Bite: hurt everything in the cone and grab the nearest player.
            List<class_1309> in = cone(level, method_73189(), method_36454(), 30, 9.5);
            // Picks the nearest player in the cone by squared distance to the boss; other entities
            // are hurt but never grabbed.
            class_3222 prey = null;
            double best = Double.MAX_VALUE;
            for (class_1309 e : in)
                if (e instanceof class_3222 p && p.method_5858(this) < best) { best = p.method_5858(this); prey = p; }
            // Damage lands before the grab, so the prey is hurt by the bite too.
            hurtAll(level, in, method_73189(), 16, 0, 0, null, 0);
            // An empty list draws only the two slash arcs, with no impact effects.
            jaws(level, List.of(), 1.0);
            // The prey must still be alive after the bite to be grabbed; grip counters start
            // fresh.
            if (prey != null && prey.method_5805()) {
                grabbed = prey;
                gripDamage = 0;
                gripBroken = false;
                prey.method_5848();
                prey.method_66281();
                Vfx.impact(level, mid(prey), PAL, 1.1);
            } else {
                // A missed grab gives the boss a 60-tick buff of 1.3 and 1.0.
                buff(60, 1.3f, 1.0f); // missed grab
            }
        } else if (i == 1 || i == 2) {
            // Slams: the held target takes damage, others near the spot are hit too.
            class_243 p = spot != null ? spot : groundAt(level, at(4.6, i == 1 ? 2.8 : -2.8, 0));
            // The held victim takes dmg(14) directly, with no push, so it stays on the jaw path.
            class_1309 v = grabbed;
            if (v != null) v.method_64397(level, source, dmg(14));
            List<class_1309> others = inCircle(level, p, 3);
            // The held victim is removed from the circle list so it isn't hit a second time by the
            // area damage.
            others.remove(v);
            hurtAll(level, others, p, 18, 1.0, 0.4, null, 0);
            Vfx.heavyImpact(level, p, PAL, 1.2);
            Vfx.groundCrack(level, p, 3, PAL);
        } else {
            // Release: throw the held target forward.
            class_1309 v = grabbed;
            // grabbed is cleared before the throw, so carry stops moving the victim from the next
            // tick.
            grabbed = null;
            if (v != null && v.method_5805()) {
                class_243 from = mid(v);
                class_243 f = fwd();
                v.method_64397(level, source, dmg(18));
                v.method_38785();
                // Thrown 2.2 along the facing and 1.0 up, replacing its velocity.
                v.method_18800(f.field_1352 * 2.2, 1.0, f.field_1350 * 2.2);
                v.field_6037 = true;
                Vfx.dashTrail(level, from, from.method_1019(f.method_1021(6)).method_1031(0, 2, 0), PAL);
                Vfx.impactFrame(level, from, 16, PAL.glow(), 0.6f);
            }
        }
    }

    private void releaseGrab() {
        // Used by the move's end, by staggers and by grip breaks; it clears grabbed and gripDamage
        // but leaves gripBroken alone.
        class_1309 v = grabbed;
        grabbed = null;
        gripDamage = 0;
        // A living victim is stopped in place so it falls from where it was held.
        if (v != null && v.method_5805()) {
            v.method_18799(class_243.field_1353);
            v.method_38785();
            v.field_6037 = true;
        }
    }

    // ── EXTINCTION ────────────────────────────────────────────────────────

    private final List<class_243> hollows = new ArrayList<>();
    private boolean inHollow(class_243 p, double margin) {
        // Hollows have radius 2; margin widens the test, so the nova uses 2.3 and dropRock adds
        // the rock's radius.
        double r = 2 + margin;
        for (class_243 h : hollows) {
            double dx = p.field_1352 - h.field_1352, dz = p.field_1350 - h.field_1350;
            if (dx * dx + dz * dz < r * r) return true;
        }
        return false;
    }

    // Plants up to three safe hollows that meteors avoid and that soften the nova.
    private void extinctionStart(class_3218 level) {
        // Sets the cooldown if none is left when the move starts, so a forced cast still puts it
        // on cooldown.
        if (cooldownLeft("extinction_event") <= 0) setCooldown("extinction_event", 1200);
        hollows.clear();
        // Up to 20 tries to place three hollows; fewer may be placed if the ground around is poor.
        for (int tries = 0; tries < 20 && hollows.size() < 3; tries++) {
            class_243 p = BossFx.around(level, this, method_73189(), 8, 13);
            double dx = p.field_1352 - method_23317(), dz = p.field_1350 - method_23321();
            if (dx * dx + dz * dz < 49) continue; // at least 7 blocks out
            if (!BossFx.safeGround(level, p, 3)) continue;
            boolean apart = true;
            // Each new hollow must be at least 6 blocks (36 squared) from those already placed.
            for (class_243 h : hollows) apart &= h.method_1025(p) >= 36;
            if (!apart) continue;
            hollows.add(p);
            Vfx.ward(level, p, 2, PAL, 125);
            Vfx.runeCircle(level, p, 2, PAL, 125, 0.03f, Vfx.Rune.GLYPH);
        }
        Vfx.screen(level, method_73189(), 48, 0.6, 30, 0x201008, 0.35f);
        Vfx.chargeUp(level, heart(), PAL, 30);
        Vfx.vortex(level, method_73189(), 5, 10, PAL, 140);
    }

    private void meteorVolley(class_3218 level) {
        // Two rocks for each engaged player: one on the ground at their position 20 ticks ahead
        // and one 1.5 to 4 blocks from it.
        for (class_3222 p : engaged()) {
            class_243 a = groundAt(level, predict(p, 20));
            dropRock(level, a, 20, 20, 2.6);
            dropRock(level, near(level, a, 1.5, 4), 20, 20, 2.6);
        }
        // Two more land at random 4 to 14 blocks from the boss. With two players that is six rocks
        // per volley.
        for (int k = 0; k < 2; k++) dropRock(level, BossFx.around(level, this, method_73189(), 4, 14), 20, 20, 2.6);
        Vfx.radialFlash(level, method_73189(), 32, PAL.glow(), 0.25f);
    }

    private void primordialNova(class_3218 level) {
        class_243 c = method_73189();
        class_1282 source = method_48923().method_48812(this);
        // Full damage is computed once; hollows cut it to 20 percent, for example 14 out of 70
        // before dmg scaling.
        float full = dmg(70);
        // The box reaches 19 sideways, one beyond NOVA, and 8 up and down; the exact radius test
        // follows.
        for (class_1309 e : targets(level, new class_238(c, c).method_1009(19, 8, 19))) {
            double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
            if (dx * dx + dz * dz > NOVA * NOVA) continue;
            // Safety uses a margin of 0.3, so standing just inside the hollow's rim still counts.
            boolean safe = inHollow(e.method_73189(), 0.3);
            if (e.method_64397(level, source, safe ? full * 0.2f : full) && !safe)
                shove(e, c, 3, 1.0); // only those outside the hollows are launched
        }
        Vfx.nova(level, c, PAL, NOVA);
        Vfx.impactFrame(level, c, 40, PAL.glow(), 1.0f);
        Vfx.heavyImpact(level, c, PAL, 3.0);
        Vfx.pillar(level, c, PAL, 20, 2.5);
    }

    private void rock(class_3218 level, class_243 at, int delay, float base, double radius) {
        Vfx.telegraphCircle(level, at, radius, delay, PAL);
        Vfx.smoke(level, at.method_1031(0, 18, 0), PAL.smoke(), 6, 1.5, 2.5);
        // The trail lasts the last ten ticks, or delay − 1 if shorter. For delay 20 it runs from
        // tick 10 to 19 at heights 18, 16.2 down to 1.8.
        int fall = Math.min(10, delay - 1); // falling trail over the last ticks before impact
        for (int k = delay - fall; k < delay; k++) {
            // Height falls in equal steps from 18 blocks to one step above the ground; with fall 0
            // the loop doesn't run, so there is no division.
            class_243 p = at.method_1031(0, 18.0 * (delay - k) / fall, 0);
            schedule(k, () -> Vfx.meteorTrail(level, p, new class_243(0, -1.8, 0), PAL));
        }
        // Damage lands exactly when the telegraph circle ends.
        schedule(delay, () -> {
            circleHit(level, at, radius, base, 0.8, 0.3,
                new class_1293(class_1294.field_5909, 40, 0));
            Vfx.heavyImpact(level, at, PAL, 0.8);
            Vfx.shards(level, at, PAL.smoke(), 10, 0.5);
            level.method_65096(dust(level, at), at.field_1352, at.field_1351 + 0.2, at.field_1350, 16, radius * 0.4, 0.1, radius * 0.4, 0.15);
        });
    }

    // Relocates a rock out of the hollows (up to four tries); drops nothing if it still overlaps one.
    private void dropRock(class_3218 level, class_243 at, int delay, float base, double radius) {
        class_243 p = at;
        // Up to four moves to new spots 3 to 6 blocks from the original, stopping as soon as one
        // is clear; the margin is the rock's radius, so rock and hollow circles don't touch.
        for (int k = 0; k < 4 && inHollow(p, radius); k++, p = near(level, at, 3, 6)) {}
        // A rock that still overlaps a hollow after the tries is dropped silently.
        if (!inHollow(p, radius)) rock(level, p, delay, base, radius);
    }

    // `count` rocks: the first on a random player, the rest near it or on other players.
    private void rockfall(class_3218 level, int count) {
        List<class_3222> players = engaged();
        // Nothing falls without engaged players or for a zero count.
        if (players.isEmpty() || count <= 0) return;
        // The first rock lands where a random engaged player is predicted to be in 30 ticks, the
        // same time as its delay.
        class_243 first = groundAt(level, predict(players.get(field_5974.method_43048(players.size())), 30));
        dropRock(level, first, 30, 16, 2.4);
        for (int k = 1; k < count; k++) {
            // Each further rock has an even chance to target another random player when more than
            // one is engaged; otherwise it lands 1.5 to 4 blocks from the first.
            class_243 at = players.size() > 1 && field_5974.method_43056()
                ? groundAt(level, predict(players.get(field_5974.method_43048(players.size())), 30))
                : near(level, first, 1.5, 4);
            dropRock(level, at, 30, 16, 2.4);
        }
    }

    /**
     * Phase 0 gives 1, phase 1 gives 2, phase 2 gives 3, and phase 3 or later 4.
     */
    private int volleySize() { return phase() >= 3 ? 4 : phase() + 1; }

    /**
     * Ticks until the next periodic rockfall; set to 60 on phase change so the first one of a
     * phase comes soon.
     */
    private int rockfallTimer = 200;

    // Periodic rockfall from phase 1 on, more frequent in later phases and when enraged.
    private void tickRockfall(class_3218 level) {
        if (phase() < 1) return;
        // Without a target the timer does not count down at all.
        if (method_5968() == null) return;
        if (--rockfallTimer > 0) return;
        int p = Math.min(phase(), 3);
        // Phase 1 waits 220 to 300 ticks, phase 2 180 to 240, phase 3 120 to 160; method_43048(81)
        // gives 0 to 80.
        int interval = p == 1 ? 220 + field_5974.method_43048(81)
            : p == 2 ? 180 + field_5974.method_43048(61) : 120 + field_5974.method_43048(41);
        // Enrage scales the wait by 0.6, for example 300 becomes 180.
        rockfallTimer = enraged() ? Math.round(interval * 0.6f) : interval;
        rockfall(level, volleySize());
    }

    // Egg hatching and rockfall pause during phase transitions and the big ultimates.
    private boolean hazardsPaused() {
        BossAction m = currentMove();
        if (m == null) return false;
        String a = m.anim();
        // Decides by the current move's animation name: phase transition clips plus the three
        // ultimates.
        return a.startsWith("phase_") || a.equals("continental_breaker") || a.equals("worldeater_maw")
            || a.equals("extinction_event");
    }

    private boolean inPhaseClip() {
        BossAction m = currentMove();
        // True only while a transition clip whose animation starts with "phase_" is playing.
        return m != null && m.anim().startsWith("phase_");
    }

    // Switches focus to a nearby player who is drawing a bow or crossbow, or to a weakened one.
    private int instinctTimer = 40;
    /**
     * Ticks before another low-health switch is allowed; set to 600 after one and counted down in
     * the server tick.
     */
    private int cullCooldown;

    private void apexInstinct() {
        List<class_3222> players = engaged();
        // Needs at least two engaged players, since a switch needs someone other than the current
        // target.
        if (players.size() < 2) return;
        class_1309 target = method_5968();
        for (class_3222 p : players) {
            // Only other players within 24 blocks who are using an item are considered.
            if (p == target || p.method_5858(this) > 24 * 24 || !p.method_6115()) continue;
            class_1839 use = p.method_6030().method_7976();
            // The two use actions compared here get a 35 percent chance per player per check; a
            // hit marks that player for 100 ticks and clears amber_spit's cooldown so the spit can
            // answer at once.
            if ((use == class_1839.field_8953 || use == class_1839.field_8947)
                && field_5974.method_43057() < 0.35f) {
                markTarget(p, 100);
                setCooldown("amber_spit", 0);
                return;
            }
        }
        // The low-health switch is skipped while its cooldown runs, but the item-use check above
        // still works.
        if (cullCooldown > 0) return;
        for (class_3222 p : players) {
            // Candidates are other players within 16 blocks below 30 percent of their max health,
            // each with its own 25 percent roll.
            if (p == target || p.method_5858(this) > 16 * 16 || p.method_6032() >= p.method_6063() * 0.30f
                || field_5974.method_43057() >= 0.25f) continue;
            markTarget(p, 80);
            cullCooldown = 600;
            return;
        }
    }

    // The last stand waits until any phase transition clip is over before forcing the ultimate.
    private boolean lastStand, lastStandPending;
    /**
     * Fires the forced ultimate at most once per pending flag, waiting while a phase clip plays.
     */
    private void tryLastStand(class_3218 level) {
        if (!lastStandPending || inPhaseClip()) return;
        lastStandPending = false;
        forceAction(level, "extinction_event");
    }

    // ── LIFECYCLE ──
    @Override
    protected void method_5958(class_3218 level) {
        // The base class tick runs first, so phase, move and intro state are current before the
        // checks below.
        super.method_5958(level);
        // Dead bosses and the intro skip all the hazards below.
        if (!method_5805() || inIntro()) return;

        // The flag comes from method_64397; it is cleared here even if the grab already ended.
        if (gripBroken) {
            gripBroken = false;
            if (grabbed != null) {
                releaseGrab();
                Vfx.shards(level, snout(4, 4), BONE, 12, 0.5);
                // Losing the grip forces wall_crash, which in turn releases nothing more since the
                // grab is already gone.
                forceAction(level, "wall_crash");
            }
        }
        // Checked each tick so a pending last stand fires as soon as the transition clip ends.
        tryLastStand(level);
        boolean paused = hazardsPaused();
        // Runs even while paused, so crushing still works; hatching and rockfall wait.
        tickEggs(level, paused);
        if (!paused) {
            tickRockfall(level);
            // Phase 3: running sends out small quake waves.
            if (phase() >= 3 && running() && method_24828() && field_6012 % 12 == 0) {
                // Small waves with a generic particle, every 12 ticks of field_6012 while running
                // on the ground in phase 3.
                BossFx.wave(level, this, method_73189(), 5, 8, 8, class_2398.field_11204, 0.6, true);
                Vfx.shockwave(level, method_73189(), PAL, 2.5);
            }
        }
        // Both cooldowns count down each living tick, paused or not.
        if (cullCooldown > 0) cullCooldown--;
        if (guardClearCooldown > 0) guardClearCooldown--;
        // Every 40 ticks from phase 1 the target-switch logic runs.
        if (phase() >= 1 && --instinctTimer <= 0) {
            instinctTimer = 40;
            apexInstinct();
        }
        // Sustained blocking resets Skull Breaker's cooldown, at most once per 200 ticks.
        blockingTicks = ctx().targetBlocking ? blockingTicks + 1 : 0;
        // After 30 straight ticks of blocking, skull_breaker's cooldown is cleared, and
        // guardClearCooldown then blocks this for 200 ticks.
        if (blockingTicks >= 30 && guardClearCooldown <= 0 && cooldownLeft("skull_breaker") > 0) {
            setCooldown("skull_breaker", 0);
            guardClearCooldown = 200;
        }
        // Ember particles every six ticks while any buff is active.
        if (buffed() && field_6012 % 6 == 0)
            Vfx.embers(level, method_73189().method_1031(0, 3, 0), 0xFFB040, 5, 2.0);
    }
    /**
     * blockingTicks counts consecutive ticks ctx() reports the target blocking; guardClearCooldown
     * limits the skull_breaker reset.
     */
    private int blockingTicks, guardClearCooldown;

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        // The ward state is read before the base damage call, so the reflect check uses the state
        // the hit arrived under.
        boolean wardUp = warded();
        // Refused damage returns early, so it neither counts toward the grip nor triggers
        // reflection.
        if (!super.method_64397(level, source, amount)) return false;
        // Enough damage from others while holding a grab breaks it.
        if (grabbed != null && source.method_5529() != grabbed) {
            // Damage from anyone but the held victim adds up; with a max health of 1000 the grip
            // breaks at 40.
            gripDamage += amount;
            if (gripDamage >= method_6063() * 0.04f) gripBroken = true;
        }
        // While warded, direct attackers within 8 blocks take damage back.
        if (wardUp && source.method_5529() instanceof class_1309 attacker && source.method_5526() == attacker
            && attacker != this && attacker.method_5805() && attacker.method_5858(this) < 8 * 8) {
            // The reflect needs method_5529 and method_5526 to return the same living attacker
            // within 8 blocks; it deals dmg(6) through a separate damage source and a light shove.
            attacker.method_64397(level, method_48923().method_48818(this), dmg(6));
            shove(attacker, method_73189(), 0.6, 0.2);
            Vfx.shards(level, attacker.method_33571(), PAL.core(), 6, 0.3);
        }
        return true;
    }

    @Override
    protected void onPhaseChange(class_3218 level, int phase) {
        // Charge count resets so a new phase starts with its full stampede_turn allowance.
        charges = 0;
        rockfallTimer = 60; // first rockfall of the new phase comes quickly
        // Phase 3 and beyond also tints the screen.
        if (phase >= 3) Vfx.screen(level, method_73189(), 48, 0.8, 30, 0x301404, 0.3f);
    }

    @Override
    protected void phaseBurst(class_3218 level, int phase) {
        class_243 c = method_73189();
        // Phases 0 and 1 share the first burst; each later burst adds more rocks, 2, then 4, then
        // 5.
        if (phase <= 1) {
            Vfx.debris(level, at(0, 1.2, 4), Vfx.Debris.BONE, BONE, 24, 0.7);
            Vfx.debris(level, at(0, -1.2, 4), Vfx.Debris.BONE, BONE, 24, 0.7);
            Vfx.heavyImpact(level, c, PAL, 1.5);
            Vfx.nova(level, c, PAL, 8);
            BossFx.slam(level, this, c, 7, 8, 1.6);
            BossFx.knockback(level, this, c, 9, 1.4);
            rockfall(level, 2);
        } else if (phase == 2) {
            Vfx.nova(level, heart(), PAL, 10);
            Vfx.pillar(level, c, PAL, 12, 2.0);
            Vfx.groundCrack(level, c, 10, PAL);
            BossFx.slam(level, this, c, 8, 10, 1.8);
            rockfall(level, 4);
        } else {
            Vfx.explosion(level, c.method_1031(0, 4, 0), PAL, 5);
            Vfx.impactFrame(level, c, 32, PAL.glow(), 0.9f);
            Vfx.nova(level, c, PAL, 14);
            Vfx.debris(level, c.method_1031(0, 4.5, 0), Vfx.Debris.BONE, BONE, 30, 1f);
            BossFx.slam(level, this, c, 9, 12, 2.0);
            rockfall(level, 5);
        }
    }

    @Override
    protected void onStagger(class_3218 level) {
        // A stagger drops any held victim and resets the charge count, so a stampede chain can't
        // go on.
        releaseGrab();
        charges = 0;
        Vfx.debris(level, method_73189().method_1031(0, 3.5, 0), Vfx.Debris.BONE, BONE, 16, 0.5);
        if (phase() >= 2) Vfx.flare(level, heart(), PAL.glow(), 3, 10);
    }

    @Override
    protected void onEnrage(class_3218 level) {
        Vfx.flare(level, at(4.2, 0, 4.8), 0xFFD060, 2.5, 20);
        Vfx.auraRing(level, method_73189(), PAL, 4);
        Vfx.nova(level, method_73189(), PAL, 8);
    }

    @Override
    protected void desperation(class_3218 level) {
        // lastStand stays true and is saved, keeping extinction_event's when check open; the
        // pending flag forces the first cast.
        lastStand = true;
        lastStandPending = true;
        tryLastStand(level);
    }

    @Override
    protected void onLand(class_3218 level) {
        Vfx.groundCrack(level, method_73189(), 4, PAL);
    }

    @Override
    protected void onIntroTick(class_3218 level, int left) {
        // Elapsed intro ticks, counting up from 0 as left counts down from 140.
        int e = introTicks() - left;
        class_243 c = method_73189();
        // Bone bursts on elapsed ticks 0, 6, 12 and 18, before the switch's first case at 20.
        if (e < 20 && e % 6 == 0) { // bone fragments burst from the ground
            Vfx.shards(level, c.method_1031(0, 1.5, 0), BONE, 6, 0.3);
            level.method_65096(new class_2388(class_2398.field_11217, class_2246.field_10195.method_9564()),
                c.field_1352, c.field_1351 + 1.5, c.field_1350, 12, 0.9, 0.8, 0.9, 0.15);
        }
        switch (e) {
            case 20 -> {
                Vfx.debris(level, c.method_1031(0, 1.5, 0), Vfx.Debris.BONE, BONE, 30, 0.7);
                Vfx.shards(level, c.method_1031(0, 1.5, 0), BONE, 20, 0.6);
                Vfx.impact(level, c, PAL, 1.0);
                Vfx.flare(level, c.method_1031(0, 1.5, 0), PAL.glow(), 4, 10);
            }
            case 40, 58 -> {
                Vfx.shockwave(level, c, PAL, 4);
                Vfx.auraRing(level, c, PAL, 3);
            }
            case 74, 82 -> { // first step / second step
                // Ticks 74 and 82 step with the left foot then the right, 0.5 ahead and 1.2 to
                // each side.
                class_243 foot = at(0.5, e == 74 ? 1.2 : -1.2, 0);
                Vfx.heavyImpact(level, foot, PAL, 0.6);
                Vfx.shake(level, c, 24, 0.5, 8);
                level.method_65096(dust(level, foot), foot.field_1352, foot.field_1351 + 0.2, foot.field_1350, 14, 0.6, 0.1, 0.6, 0.12);
            }
            case 98, 101, 104 -> Vfx.gather(level, snout(4, 4), PAL, 3, 8); // drawing breath
            // The roar on tick 106 pushes everything within 10 blocks out and throws streaks in
            // four directions 90 degrees apart.
            case 106 -> { // ROAR
                level.method_43128(null, method_23317(), method_23318(), method_23321(), roarSound(), class_3419.field_15251, 6, 0.7f);
                Vfx.screen(level, c, 40, 1.2, 30, PAL.glow(), 0.25f, 1);
                Vfx.nova(level, c, PAL, 12);
                for (int k = 0; k < 4; k++)
                    Vfx.streaks(level, c.method_1031(0, 2, 0), class_243.method_1030(0, method_36454() + k * 90), PAL, 8);
                BossFx.knockback(level, this, c, 10, 1.4);
            }
            case 136 -> {
                level.method_65096(dust(level, c), c.field_1352, c.field_1351 + 0.2, c.field_1350, 24, 1.6, 0.1, 1.6, 0.12);
            }
            default -> {}
        }
    }

    @Override
    protected void onDeathTick(class_3218 level, int tick) {
        class_243 c = method_73189();
        // Each case fires once, on its tick of the 140-tick death sequence.
        switch (tick) {
            case 8 -> Vfx.impact(level, c.method_1031(0, 3, 0), PAL, 1.0);
            case 28 -> {
                level.method_65096(dust(level, c), c.field_1352, c.field_1351 + 0.2, c.field_1350, 20, 1.4, 0.1, 1.4, 0.1);
                Vfx.shake(level, c, 20, 0.5, 8);
            }
            case 44 -> level.method_43128(null, method_23317(), method_23318(), method_23321(), roarSound(), class_3419.field_15251, 4, 0.6f);
            case 60 -> Vfx.flare(level, heart(), PAL.glow(), 3, 12);
            case 88 -> {
                Vfx.heavyImpact(level, c, PAL, 1.4);
                Vfx.groundCrack(level, c, 6, PAL);
                Vfx.shake(level, c, 32, 1.2, 20);
                BossFx.knockback(level, this, c, 6, 0.8);
                BossFx.ring(level, c.method_1031(0, 0.2, 0), 4, 24, dust(level, c), 2);
            }
            case 112, 124 -> {
                Vfx.wisps(level, at(1.7, 0, 1.5), PAL, 8, 2.0, 40);
                Vfx.embers(level, at(1.7, 0, 1.5), PAL.glow(), 8, 2.0);
            }
            case 136 -> {
                Vfx.nova(level, c, PAL, 6);
                Vfx.debris(level, c.method_1031(0, 2, 0), Vfx.Debris.BONE, BONE, 20, 0.4);
            }
            default -> {}
        }
    }

    // ── ANIMATION + SOUND ──
    // A separate "look" controller loops the per-phase look animation.
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One looping animation per phase, "look_0" to "look_3".
        RawAnimation[] looks = new RawAnimation[4];
        for (int i = 0; i < 4; i++) looks[i] = loopAnim("look_" + i);
        // The controller reads phase() each time it runs, clamped to 0..3, so the look changes
        // with the phase without being re-registered.
        controllers.add(new AnimationController<>("look", 0,
            test -> test.setAndContinue(looks[class_3532.method_15340(phase(), 0, 3)])));
        // The base class adds its own controllers after this one.
        super.registerControllers(controllers);
    }

    /**
     * Roar used by terror_roar, the intro and the death sequence.
     */
    @Override protected class_3414 roarSound() { return SOUNDS.roar(); }
    protected class_3414 method_5994() { return SOUNDS.ambient(); }
    protected class_3414 method_6011(class_1282 source) { return SOUNDS.hurt(); }
    protected class_3414 method_6002() { return SOUNDS.death(); }

    @Override
    protected void method_5652(class_11372 output) {
        // The base class writes its data first; only lastStand is added here, and the pending flag
        // is not saved.
        super.method_5652(output);
        output.method_71472("GrothmawLastStand", lastStand);
    }

    @Override
    protected void method_5749(class_11368 input) {
        super.method_5749(input);
        // Defaults to false when the key is absent, so older saves load with no last stand active.
        lastStand = input.method_71433("GrothmawLastStand", false);
    }
}
