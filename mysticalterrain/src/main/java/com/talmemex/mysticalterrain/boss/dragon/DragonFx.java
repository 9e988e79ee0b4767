/*
 * Static helpers for the dragon's attacks in one class that is never instantiated: particle bursts
 * for breath and orbs, horizontal vector and yaw math, ground and line-of-sight probes, player
 * selection, damage and velocity changes, and spike-crystal lookup and respawning. Each breath
 * method reads the dragon's level, random source and mouth position from DragonPose, aims with
 * breathAim or forward, then builds particle options through VfxOptions and spawns them with
 * per-particle velocities. Most geometry works on the XZ plane through flat. Several helpers
 * return a fixed fallback vector when a length is near zero rather than normalizing it. No state
 * is shared between calls except the constant colors and the pool particle.
 */
package com.talmemex.mysticalterrain.boss.dragon;

import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.boss.vfx.VfxOptions;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1295;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1511;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_5819;

import org.jspecify.annotations.Nullable;

/**
 * Shared particles, sounds and targeting helpers for the dragon attacks.
 */
public final class DragonFx {

    /** Monochrome palette used for the dragon's effects. */
    public static final Vfx.Palette V = Vfx.Palette.MONO;
    /**
     * Colors are 0xRRGGBB integers handed to VfxOptions.of; ASH is private and only serves as the
     * fade-to color for smoke.
     */
    public static final int WHITE = 0xFFFFFF;
    public static final int PALE = 0xD8D8D8;
    public static final int INK = 0x0A0A0A;
    private static final int ASH = 0x3A3A3E;

    /** Dust particle shown by the lingering breath pools. */
    public static final class_2394 POOL =
            new class_2390(0xE8E8E8, 1.6f);

    /**
     * Every member is static, so the constructor is private.
     */
    private DragonFx() {}

    /**
     * Pale smoke puff, fading to ash, for the in-flight dragon orb.
     */
    public static class_2394 orbTrail() {
        return VfxOptions.of(VfxParticles.Kind.SMOKE, PALE, 0.7, 14).to(ASH).build();
    }


    /** Cone of breath from the mouth, aimed at the ground in front. */
    public static void breathBurst(class_1510 dragon, boolean first) {
        class_1937 level = dragon.method_73183();
        class_5819 r = dragon.method_59922();
        class_243 mouth = DragonPose.mouth(dragon, 1f);
        // The aim is recomputed on every call, so the cone follows the dragon's current yaw and
        // the ground ahead of it at that moment.
        class_243 aim = breathAim(dragon, mouth);
        // The two flares are added only when first is true, so later calls in the same breath add
        // the cone without re-flashing the mouth.
        if (first) {
            level.method_8406(VfxOptions.of(VfxParticles.Kind.FLARE, WHITE, 3.0, 5).build(),
                    mouth.field_1352, mouth.field_1351, mouth.field_1350, 0, 0, 0);
            level.method_8406(VfxOptions.of(VfxParticles.Kind.FLARE, V.glow(), 5.0, 8).build(),
                    mouth.field_1352, mouth.field_1351, mouth.field_1350, 0, 0, 0);
        }
        for (int i = 0; i < 8; i++) {
            // The eight rays are spread evenly over 60 degrees: i=0 gives (-3.5/3.5)*30 = -30
            // degrees, i=7 gives +30 degrees and neighbours sit 60/7, about 8.6 degrees, apart;
            // 0.017453292 converts degrees to radians for method_1024.
            class_243 d = aim.method_1024((float) (((i - 3.5) / 3.5) * 30.0 * 0.017453292F));
            // Speed is 0.60 scaled by a random factor from 0.8 up to 1.2, so about 0.48 to 0.72
            // per particle.
            double spd = 0.60 * (0.8 + r.method_43058() * 0.4);
            // Sparks move 1.4 times faster than the smoke on the same ray (about 0.67 to 1.01) and
            // fly straight, with gravity set to zero.
            level.method_8406(VfxOptions.of(VfxParticles.Kind.SPARK, WHITE, 0.30, 9).streak(2.5f).gravity(0f).drag(0.93f).build(),
                    mouth.field_1352, mouth.field_1351, mouth.field_1350, d.field_1352 * spd * 1.4, d.field_1351 * spd * 1.4, d.field_1350 * spd * 1.4);
            // Smoke starts up to a few tenths of a block from the mouth, with random size 1.1 to
            // 2.0 and lifetime 20 to 31, so the puffs don't stack on one point.
            level.method_8406(VfxOptions.of(VfxParticles.Kind.SMOKE, PALE, 1.1 + r.method_43058() * 0.9, 20 + r.method_43048(12)).to(ASH).drag(0.9f).build(),
                    mouth.field_1352 + r.method_43059() * 0.2, mouth.field_1351 + r.method_43059() * 0.2, mouth.field_1350 + r.method_43059() * 0.2,
                    d.field_1352 * spd, d.field_1351 * spd, d.field_1350 * spd);
        }
    }

    /** Slow sustained breath wash. */
    public static void breathStream(class_1510 dragon) {
        class_1937 level = dragon.method_73183();
        class_5819 r = dragon.method_59922();
        class_243 mouth = DragonPose.mouth(dragon, 1f);
        class_243 aim = breathAim(dragon, mouth);
        for (int i = 0; i < 3; i++) {
            // Unlike breathBurst, each puff gets a random angle around the aim with a scale of 10
            // degrees, giving a loose wash instead of a fixed fan.
            class_243 d = aim.method_1024((float) (r.method_43059() * 10.0 * 0.017453292F));
            double spd = 0.55 * (0.8 + r.method_43058() * 0.4);
            level.method_8406(VfxOptions.of(VfxParticles.Kind.SMOKE, PALE, 0.9 + r.method_43058() * 0.7, 18 + r.method_43048(10)).to(ASH).drag(0.9f).build(),
                    mouth.field_1352, mouth.field_1351, mouth.field_1350, d.field_1352 * spd, d.field_1351 * spd, d.field_1350 * spd);
        }
        // One spark per call, with a tighter 6 degree scale and a fixed speed of 0.8, marks the
        // core of the stream.
        class_243 d = aim.method_1024((float) (r.method_43059() * 6.0 * 0.017453292F));
        level.method_8406(VfxOptions.of(VfxParticles.Kind.SPARK, WHITE, 0.25, 8).streak(2.5f).gravity(0f).drag(0.93f).build(),
                mouth.field_1352, mouth.field_1351, mouth.field_1350, d.field_1352 * 0.8, d.field_1351 * 0.8, d.field_1350 * 0.8);
    }

    /** Sparse trailing puffs as the dragon flies. */
    public static void breathTrail(class_1510 dragon) {
        class_1937 level = dragon.method_73183();
        class_5819 r = dragon.method_59922();
        class_243 mouth = DragonPose.mouth(dragon, 1f);
        class_243 f = forward(dragon.method_36454());
        // Puffs start 0.6 blocks ahead of the mouth and about 0.2 below it, jittered on every
        // axis.
        class_243 at = mouth.method_1019(f.method_1021(0.6)).method_1031(r.method_43059() * 0.2, -0.2 + r.method_43059() * 0.15, r.method_43059() * 0.2);
        level.method_8406(VfxOptions.of(VfxParticles.Kind.SMOKE, PALE, 0.8 + r.method_43058() * 0.6, 16 + r.method_43048(10)).to(ASH).build(),
                at.field_1352, at.field_1351, at.field_1350, f.field_1352 * 0.05, -0.03, f.field_1350 * 0.05);
        // The spark is added only when the draw from method_43048(3) is 0, so most calls give
        // smoke alone.
        if (r.method_43048(3) == 0) {
            level.method_8406(VfxOptions.of(VfxParticles.Kind.SPARK, WHITE, 0.22, 7).build(), at.field_1352, at.field_1351, at.field_1350,
                    f.field_1352 * 0.25 + r.method_43059() * 0.05, -0.12, f.field_1350 * 0.25 + r.method_43059() * 0.05);
        }
    }

    /** Direction from the mouth to the ground a little ahead of the dragon, or straight ahead and down if none. */
    private static class_243 breathAim(class_1510 dragon, class_243 mouth) {
        class_243 f = forward(dragon.method_36454());
        double reach = 2.5;
        // The target is 2.5 blocks ahead of field_7017 along the yaw direction, not ahead of the
        // mouth.
        double tx = dragon.field_7017.method_23317() + f.field_1352 * reach;
        double tz = dragon.field_7017.method_23321() + f.field_1350 * reach;
        int gy = dragon.method_73183().method_8624(class_2902.class_2903.field_13197, class_3532.method_15357(tx), class_3532.method_15357(tz));
        // The heightmap height is used only when it is above the level's minimum plus one and more
        // than one block below the mouth; otherwise the target drops to four blocks under the
        // mouth. Example: mouth y 80, gy 70 gives ty 70; gy 80 gives ty 76.
        double ty = gy > dragon.method_73183().method_31607() + 1 && gy < mouth.field_1351 - 1 ? gy : mouth.field_1351 - 4;
        class_243 aim = new class_243(tx - mouth.field_1352, ty - mouth.field_1351, tz - mouth.field_1350);
        // A near-zero vector can't be normalized, so the flat forward direction is returned
        // instead.
        return aim.method_1027() < 1.0e-4 ? f : aim.method_1029();
    }

    /** Forward unit vector on the XZ plane for a yaw. */
    public static class_243 forward(float yawDeg) {
        // The yaw in degrees is scaled to radians; forward and right use the same two results with
        // swapped places and signs, and the y component is always 0.
        float r = yawDeg * 0.017453292F;
        return new class_243(class_3532.method_15374(r), 0, -class_3532.method_15362(r));
    }

    /** Right-hand unit vector on the XZ plane for a yaw. */
    public static class_243 right(float yawDeg) {
        float r = yawDeg * 0.017453292F;
        return new class_243(class_3532.method_15362(r), 0, class_3532.method_15374(r));
    }

    /** Yaw (degrees) that makes the dragon face a horizontal direction. */
    public static float dragonYaw(class_243 dir) {
        // 57.2957763671875 converts radians back to degrees; fxYaw passes the same two components
        // with both signs flipped, giving the yaw for the other facing convention.
        return (float) (class_3532.method_15349(dir.field_1352, -dir.field_1350) * 57.2957763671875);
    }

    /** Yaw (degrees) for a vanilla entity whose forward faces +Z at yaw 0. */
    public static float fxYaw(class_243 dir) {
        return (float) (class_3532.method_15349(-dir.field_1352, dir.field_1350) * 57.2957763671875);
    }

    /**
     * Drops the vertical component, keeping x and z unchanged.
     */
    public static class_243 flat(class_243 v) {
        return new class_243(v.field_1352, 0, v.field_1350);
    }

    /**
     * Euclidean distance using x and z only, so height differences are ignored.
     */
    public static double flatDist(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352;
        double dz = a.field_1350 - b.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Unit vector on the horizontal plane from {@code center} toward {@code point}. */
    public static class_243 away(class_243 center, class_243 point) {
        class_243 v = new class_243(point.field_1352 - center.field_1352, 0, point.field_1350 - center.field_1350);
        // Returns +X when the two points share a column, so callers always get a unit vector.
        return v.method_1027() < 1.0e-4 ? new class_243(1, 0, 0) : v.method_1029();
    }

    /**
     * Unsigned horizontal angle in degrees between two directions, from 0 to 180.
     */
    public static double angle(class_243 dir, class_243 toward) {
        class_243 a = flat(dir);
        class_243 b = flat(toward);
        // A direction with almost no horizontal length has no defined angle, so 0 is returned,
        // which counts as a match in inCone.
        if (a.method_1027() < 1.0e-6 || b.method_1027() < 1.0e-6) return 0;
        // The dot product is clamped to [-1, 1] before acos so rounding just past 1 cannot give
        // NaN.
        return Math.acos(class_3532.method_15350(a.method_1029().method_1026(b.method_1029()), -1, 1)) * 57.2957763671875;
    }

    /** True when {@code point} lies within {@code halfAngleDeg} of {@code dir} and within {@code range} blocks, horizontally. */
    public static boolean inCone(class_243 origin, class_243 dir, double halfAngleDeg, double range, class_243 point) {
        class_243 d = flat(point.method_1020(origin));
        // Range is compared squared to avoid a square root: range 10 accepts an offset of (3, 0,
        // 4), length 5, since 25 <= 100.
        if (d.method_1027() > range * range) return false;
        // Points within one block horizontally count as inside regardless of angle, because
        // direction is unreliable that close.
        if (d.method_1027() < 1.0) return true;
        return angle(dir, d) <= halfAngleDeg;
    }

    /** Distance from {@code p} to the segment {@code a}-{@code b}. */
    public static double toSegment(class_243 p, class_243 a, class_243 b) {
        class_243 ab = b.method_1020(a);
        double len2 = ab.method_1027();
        // t is the projection of p onto the segment, clamped to [0, 1] so the nearest point stays
        // between a and b; a zero-length segment measures from a. Example: p (5,3,0), a origin, b
        // (10,0,0) gives t 0.5, nearest point (5,0,0), distance 3.
        double t = len2 < 1.0e-6 ? 0 : class_3532.method_15350(p.method_1020(a).method_1026(ab) / len2, 0, 1);
        return p.method_1022(a.method_1019(ab.method_1021(t)));
    }

    /**
     * Same as toSegment after flattening all three points, so only horizontal distance counts.
     */
    public static double toSegmentFlat(class_243 p, class_243 a, class_243 b) {
        return toSegment(flat(p), flat(a), flat(b));
    }

    /**
     * Lifts the entity's position by half the value of method_17682.
     */
    public static class_243 center(class_1297 e) {
        return e.method_73189().method_1031(0, e.method_17682() * 0.5, 0);
    }


    /** Top of the motion-blocking surface at a column, or null when it's the void. */
    public static @Nullable class_243 ground(class_3218 level, double x, double z) {
        class_2338 top = level.method_8598(class_2902.class_2903.field_13197,
                class_2338.method_49637(x, 0, z));
        // A column whose top is at or just above the level's minimum height is treated as void and
        // yields null.
        return top.method_10264() <= level.method_31607() + 1 ? null : new class_243(x, top.method_10264(), z);
    }

    /** Walkable floor at a position for up to 40 blocks below, or null (void/hole). */
    public static @Nullable class_243 groundBelow(class_3218 level, class_243 at) {
        // Starting 0.2 above the given height means a position resting exactly on a block surface
        // still checks that block first.
        class_2338.class_2339 p = class_2338.method_49637(at.field_1352, at.field_1351 + 0.2, at.field_1350).method_25503();
        // At most 40 blocks are scanned, stopping early at the level's minimum height.
        for (int i = 0; i < 40 && p.method_10264() > level.method_31607(); i++) {
            // The first block with a non-empty collision shape is the floor; the result stands one
            // block above it.
            if (!level.method_8320(p).method_26220(level, p).method_1110()) {
                return new class_243(at.field_1352, p.method_10264() + 1, at.field_1350);
            }
            p.method_10100(0, -1, 0);
        }
        class_243 top = ground(level, at.field_1352, at.field_1350);
        // The heightmap fallback is accepted only when its surface is not above the starting
        // height, so a roof overhead is never returned as floor.
        return top == null || top.field_1351 > at.field_1351 ? null : top;
    }

    /** Living players that are neither spectators nor in creative, within range of {@code c}. */
    public static List<class_3222> players(class_3218 level, class_243 c, double radius) {
        double r2 = radius * radius;
        // Distance is compared squared against radius*radius; the returned list holds only players
        // passing every condition.
        return level.method_18766(p -> p.method_5805() && !p.method_7325() && !p.method_68878()
                && p.method_73189().method_1025(c) <= r2);
    }

    public static void hurt(class_3218 level, class_1510 dragon,
                            class_1309 victim, float amount, boolean magic) {
        // magic chooses between two damage sources from the dragon's source factory; both name the
        // dragon as cause.
        class_1282 src = magic
                ? dragon.method_48923().method_48815(dragon, dragon)
                : dragon.method_48923().method_48812(dragon);
        victim.method_64397(level, src, amount);
    }

    /** Replaces velocity (a launch). */
    public static void launch(class_1297 e, class_243 velocity) {
        e.method_18799(velocity);
        // field_6037 is set after every velocity change in both launch and nudge.
        e.field_6037 = true;
    }

    /** Adds velocity (a push / juggle hit). */
    public static void nudge(class_1297 e, class_243 add) {
        // For class_3222 instances the base comes from method_60478 rather than method_18798, and
        // add is summed onto it.
        class_243 base = e instanceof class_3222 sp ? sp.method_60478() : e.method_18798();
        e.method_18799(base.method_1019(add));
        e.field_6037 = true;
    }


    public static void sound(class_3218 level, class_243 at, String path, float vol, float pitch) {
        // path is appended to the fixed "boss.ender_dragon." prefix, so callers pass only the
        // tail.
        BossSounds.play(level, at, "boss.ender_dragon." + path, vol, pitch);
    }

    /** Shrinking harmful effect cloud owned by the dragon, with smoke and a ring. */
    public static void pool(class_3218 level, class_1510 dragon,
                            class_243 at, float radius, int duration) {
        class_1295 cloud =
                new class_1295(level, at.field_1352, at.field_1351, at.field_1350);
        cloud.method_5607(dragon);
        cloud.method_5603(radius);
        cloud.method_5604(duration);
        // The change per tick is -radius/duration*0.5: radius 4 over 80 ticks gives -0.025, adding
        // up to -2, half the start radius, by the end. duration must be positive, or the division
        // gives an infinite value.
        cloud.method_5596(-radius / duration * 0.5f);
        cloud.method_5608(POOL);
        cloud.method_66232(0.25f);
        // A fresh effect instance is attached to each cloud, and the cloud is owned by the dragon
        // set above.
        cloud.method_5610(new class_1293(class_1294.field_5921));
        level.method_8649(cloud);
        // Smoke is raised 0.2 above the cloud so it shows over the ground.
        Vfx.smoke(level, at.method_1031(0, 0.2, 0), V.smoke(), 6, radius * 0.6, 1.4);
        Vfx.ring(level, at, V.glow(), radius, 14);
    }


    /** Orb death: burst, smoke, a ring and, when loud, the detonation sound. */
    public static void orbBurst(class_3218 level, class_243 at, boolean loud) {
        Vfx.impact(level, at, V, 1.0);
        Vfx.smoke(level, at, V.smoke(), 10, 1.6, 1.8);
        Vfx.ring(level, at.method_1031(0, 0.1, 0), V.glow(), 3.5, 14);
        if (loud) {
            // Pitch is 0.9 plus up to 0.2 times a random float, so repeated bursts don't sound
            // identical.
            sound(level, at, "fireball.hit", 2.5f, 0.9f + level.method_8409().method_43057() * 0.2f);
        }
    }


    /**
     * True only when the ray reaches to without hitting a block; clear and rayEnd build the same
     * ray settings and differ only in what they return.
     */
    public static boolean clear(class_3218 level, class_243 from, class_243 to, class_1297 owner) {
        return level.method_17742(new class_3959(
                from, to,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                owner)).method_17783() == class_239.class_240.field_1333;
    }

    /** Where the ray from {@code from} stops at the first block, or {@code to} if nothing is hit. */
    public static class_243 rayEnd(class_3218 level, class_243 from, class_243 to, class_1297 owner) {
        class_239 hit = level.method_17742(new class_3959(
                from, to,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                owner));
        // On a block hit the hit location is returned; on a miss the requested end point is
        // returned unchanged.
        return hit.method_17783() == class_239.class_240.field_1333 ? to : hit.method_17784();
    }

    /** Top surface of an obsidian spike pillar. */
    public static class_243 spikeTop(class_3310.class_3181 spike) {
        // The 0.5 offsets center the point on the block and the +1 puts it on the top face.
        return new class_243(spike.method_13966() + 0.5, spike.method_13964() + 1, spike.method_13967() + 0.5);
    }

    /** Spike pillars with no end crystal on them. */
    public static List<class_3310.class_3181> emptySpikes(class_3218 level) {
        List<class_3310.class_3181> out = new ArrayList<>();
        for (class_3310.class_3181 spike : class_3310.method_14506(level)) {
            // A spike counts as empty when its box holds no crystal whose method_31481 is false.
            if (level.method_8390(class_1511.class,
                    spike.method_13968(), c -> !c.method_31481()).isEmpty()) {
                out.add(spike);
            }
        }
        return out;
    }

    /** Every live end crystal on a spike. */
    public static List<class_1511> spikeCrystals(class_3218 level) {
        List<class_1511> out = new ArrayList<>();
        for (class_3310.class_3181 spike : class_3310.method_14506(level)) {
            // Crystals from every spike box are gathered into one new list in spike order.
            out.addAll(level.method_8390(class_1511.class,
                    spike.method_13968(), c -> !c.method_31481()));
        }
        return out;
    }

    /**
     * Spawns a new end crystal on a spike top, placing bedrock under it first when
     * the top block is air, with burst effects and a sound.
     */
    public static class_1511 rebuildCrystal(
            class_3218 level, class_3310.class_3181 spike) {
        class_2338 top = new class_2338(spike.method_13966(), spike.method_13964(), spike.method_13967());
        // Bedrock is placed only when method_26215 reports the top block empty; an existing block
        // is left in place.
        if (level.method_8320(top).method_26215()) {
            level.method_8501(top, class_2246.field_9987.method_9564());
        }
        // The crystal sits centered on the block, one block above it.
        class_1511 crystal =
                new class_1511(level, top.method_10263() + 0.5, top.method_10264() + 1, top.method_10260() + 0.5);
        // method_6839 is called with true on every rebuilt crystal before it is added to the
        // level.
        crystal.method_6839(true);
        level.method_8649(crystal);
        class_243 base = class_243.method_24955(top.method_10084());
        // 40 particles around the space above the top block, spread 0.3 on each axis at speed
        // 0.15.
        level.method_65096(class_2398.field_11207, base.field_1352, base.field_1351 + 0.5, base.field_1350, 40, 0.3, 0.3, 0.3, 0.15);
        Vfx.pillar(level, class_243.method_24955(top), V, 12, 1.4);
        Vfx.explosion(level, base.method_1031(0, 0.5, 0), V, 2.0);
        BossSounds.play(level, base, "boss.ender_dragon.crystal_recall.hit", 3.0f, 1.4f);
        return crystal;
    }
}
