package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.List;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1295;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_6880;

import org.jspecify.annotations.Nullable;

/**
 * Shared helpers for gear handlers -- world queries, motion, visual effects,
 * sounds, and a default empowered cast.
 */
public final class GearKit {
    private GearKit() {}

    /** Living entities within {@code radius} of {@code at} that count as enemies of the player. */
    public static List<class_1309> enemies(class_3218 level, class_1657 p, class_243 at, double radius) {
        return BossFx.enemies(level, p, at, radius);
    }

    /** The player's eye point. */
    public static class_243 eye(class_1657 p) {
        return p.method_33571();
    }

    /** The horizontal direction the player faces; straight +Z when looking straight up or down. */
    public static class_243 flatLook(class_1657 p) {
        class_243 l = p.method_5720();
        class_243 f = new class_243(l.field_1352, 0.0, l.field_1350);
        // A squared length under 1e-4 means a horizontal length under 0.01. Normalizing a
        // near-zero vector gives no usable direction, so +Z is used instead.
        return f.method_1027() < 1.0E-4 ? new class_243(0.0, 0.0, 1.0) : f.method_1029();
    }

    /** The visible enemy the player is looking at within {@code range}, or null -- a narrow cone, nearest first. */
    public static @Nullable class_1309 lookTarget(class_3218 level, class_1657 p, double range) {
        class_243 eye = eye(p);
        class_243 look = p.method_5720();
        class_1309 best = null;
        // Starting at range squared means only enemies closer than range can win.
        double bestD = range * range;
        // The search sphere is centred halfway along the gaze with radius range/2 + 2, so it
        // covers the whole segment with a 2-block margin.
        for (class_1309 e : enemies(level, p, eye.method_1019(look.method_1021(range / 2.0)), range / 2.0 + 2.0)) {
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            double d = to.method_1027();
            // A dot product above 0.96 between unit vectors is a cone of roughly 16 degrees either
            // side of the gaze. Among enemies in the cone, the closest by squared distance wins.
            if (d < bestD && to.method_1029().method_1026(look) > 0.96 && p.method_6057(e)) {
                best = e;
                bestD = d;
            }
        }
        return best;
    }

    /** The point the player is looking at, within {@code range} -- the first block the gaze hits (a block-only ray cast), else the range's end. */
    public static class_243 lookPoint(class_3218 level, class_1657 p, double range) {
        class_243 from = eye(p);
        class_243 to = from.method_1019(p.method_5720().method_1021(range));
        class_3965 hit = level.method_17742(new class_3959(from, to,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
        return hit.method_17784();
    }

    /** Enemies within a line that runs {@code length} from {@code from} along {@code dir} and is {@code width} wide. */
    public static List<class_1309> alongLine(class_3218 level, class_1657 p, class_243 from, class_243 dir, double length, double width) {
        // A cheap sphere query first, then an exact test. dir must be unit length: along is
        // measured in blocks only then, and from + dir*along is only then the nearest point on the
        // line.
        return enemies(level, p, from.method_1019(dir.method_1021(length / 2.0)), length / 2.0 + width).stream()
                .filter(e -> {
                    class_243 c = e.method_5829().method_1005();
                    double along = c.method_1020(from).method_1026(dir);
                    // Half the entity's width is added, so an entity whose side reaches into the
                    // line counts.
                    return along > 0.0 && along < length
                            && c.method_1022(from.method_1019(dir.method_1021(along))) < width + e.method_17681() / 2.0F;
                }).toList();
    }

    /** A player attack: melee damage credited to the player. */
    public static void strike(class_3218 level, class_1657 p, class_1309 e, float damage) {
        e.method_64397(level, p.method_48923().method_48802(p), damage);
    }

    /** Magic damage credited to the player. */
    public static void magic(class_3218 level, class_1657 p, class_1309 e, float damage) {
        e.method_64397(level, p.method_48923().method_48815(p, p), damage);
    }

    /** Shoot a {@link BossBolt} from just ahead of the eye along the gaze, at {@code speed}. */
    public static BossBolt bolt(class_3218 level, class_1657 p, BossBolt.Style style, double speed, float damage) {
        // The bolt starts 0.8 ahead of the eye along the gaze and 0.2 below it.
        class_243 from = eye(p).method_1019(p.method_5720().method_1021(0.8)).method_1031(0.0, -0.2, 0.0);
        return BossBolt.shoot(level, p, style, from, p.method_5720().method_1021(speed), damage);
    }

    /** A forward dash along the flat facing, with an upward {@code lift}. */
    public static void dash(class_1657 p, double speed, double lift) {
        class_243 f = flatLook(p).method_1021(speed);
        p.method_18800(f.field_1352, lift, f.field_1350);
        p.field_6037 = true;  // sync the motion to the client
    }

    /** Shove an enemy horizontally away from {@code from}, with an upward {@code lift}. */
    public static void knockAway(class_1309 e, class_243 from, double strength, double lift) {
        class_243 away = e.method_73189().method_1020(from).method_1029();
        e.method_5762(away.field_1352 * strength, lift, away.field_1350 * strength);
        e.field_6037 = true;  // sync the velocity to the client
    }

    /** Blink just behind the target and face it; false if the spot isn't clear. */
    public static boolean teleportBehind(class_3218 level, class_1657 p, class_1309 target) {
        // This is the target's horizontal facing reversed, giving a spot 1.6 blocks behind it.
        class_243 back = class_243.method_1030(0.0F, target.method_36454()).method_1021(-1.6);
        class_243 at = target.method_73189().method_1019(back);
        // The player's box is tested at the destination. On failure this returns before any
        // particles or movement.
        if (!level.method_8587(p, p.method_5829().method_997(at.method_1020(p.method_73189())))) return false;
        level.method_65096(class_2398.field_11237, p.method_23317(), p.method_23318() + 1.0, p.method_23321(), 20, 0.3, 0.6, 0.3, 0.02);
        Vfx.smoke(level, p.method_73189().method_1031(0.0, 0.6, 0.0), 0x1C1428, 6, 0.5, 1.3);
        // The old position is captured before the teleport, so the beam runs from the old spot to
        // the new one.
        class_243 from = p.method_73189().method_1031(0.0, 1.0, 0.0);
        p.method_5859(at.field_1352, at.field_1351, at.field_1350);
        Vfx.beam(level, from, at.method_1031(0.0, 1.0, 0.0), Vfx.Palette.SHADOW, 0.35);
        // 57.29... is 180/pi, converting radians to degrees. Subtracting 90 turns an angle
        // measured from +X into a yaw facing the target.
        float yaw = (float) (class_3532.method_15349(target.method_23321() - at.field_1350,
                target.method_23317() - at.field_1352) * 57.2957763671875) - 90.0F;
        p.method_36456(yaw);
        p.method_5847(yaw);
        return true;
    }

    /** Drop a lingering {@link class_1295} of {@code particle}, owned by the player and applying {@code effect}. */
    public static void cloud(class_3218 level, class_1657 p, class_243 at, float radius, int duration,
                             class_2394 particle, class_1293 effect) {
        class_1295 cloud = new class_1295(level, at.field_1352, at.field_1351, at.field_1350);
        cloud.method_5607(p);
        cloud.method_5603(radius);
        cloud.method_5604(duration);
        cloud.method_5595(5);                          // ticks before it takes effect
        // The per-tick change totals 30% of the radius over the full duration. For example, radius
        // 3 over 100 ticks gives -0.009 per tick and ends at 2.1. Duration must be above 0, or the
        // float division gives an infinite rate.
        cloud.method_5596(-radius / duration * 0.3F);  // shrink over its life
        cloud.method_5608(particle);
        cloud.method_5610(effect);
        level.method_8649(cloud);
    }

    /**
     * Keep a status effect topped up: re-applies {@code effect} at {@code amplifier} for 70 ticks,
     * ambient and without particles, whenever it is missing, a lower level, or a finite effect
     * with under 40 ticks left.
     */
    public static void keep(class_1657 p, class_6880<class_1291> effect, int amplifier) {
        class_1293 cur = p.method_6112(effect);
        // No refresh is needed when the effect is at this level or higher and is infinite or has
        // 40+ ticks left. Because 70 ticks are applied, a refresh happens about every 30 ticks. A
        // stronger effect from elsewhere is left alone.
        if (cur != null && cur.method_5578() >= amplifier && (cur.method_48559() || cur.method_5584() >= 40)) return;
        p.method_6092(new class_1293(effect, 70, amplifier, true, false, true));
    }

    /** Shake the view around the wielder. */
    public static void kick(class_3218 level, class_1657 p, double strength) {
        Vfx.shake(level, p.method_73189(), 12, strength, 8);
    }

    /** A muzzle flash -- two flares plus a spark burst, at {@link #tip}. */
    public static void muzzle(class_3218 level, class_1657 p, Vfx.Palette pal, double size) {
        class_243 at = tip(p);
        Vfx.flare(level, at, pal.glow(), size * 1.8, 7);
        Vfx.flare(level, at, pal.core(), size, 4);
        Vfx.sparks(level, at, pal.core(), 5, 0.2, 0.16);
    }

    /** The weapon's tip -- a point ahead of and slightly below the eye. */
    public static class_243 tip(class_1657 p) {
        return eye(p).method_1019(p.method_5720().method_1021(1.1)).method_1031(0.0, -0.25, 0.0);
    }

    /** A beam with particles spaced {@code stride} apart along it. */
    public static void beamLine(class_3218 level, class_243 from, class_243 to, Vfx.Palette pal,
                                double impactRadius, class_2394 line, double stride) {
        Vfx.beam(level, from, to, pal, impactRadius);
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        // stride must be positive, or the loop never ends. When from equals to, len is 0 and no
        // particles are spawned.
        for (double t = 0.0; t < len; t += stride) {
            class_243 q = from.method_1019(d.method_1021(t / len));
            level.method_65096(line, q.field_1352, q.field_1351, q.field_1350, 1, 0.05, 0.05, 0.05, 0.0);
        }
    }

    /**
     * A dash's afterimage -- a trail dotted along its line, one block above the start.
     */
    public static void dashTrail(class_3218 level, class_243 start, class_243 dir, double length, Vfx.Palette pal) {
        // Points are 1/1.5 blocks apart, inclusive of both ends. A length of 6 gives 10 points,
        // the last at 6 blocks. dir is assumed to be unit length.
        for (int k = 0; k <= (int) (length * 1.5); k++)
            Vfx.trail(level, start.method_1031(0.0, 1.0, 0.0).method_1019(dir.method_1021(k / 1.5)), pal, 0.6);
    }

    /** A small hit spark on a struck target. */
    public static void hitSpark(class_3218 level, class_1309 t, Vfx.Palette pal) {
        class_243 c = t.method_5829().method_1005();
        Vfx.flare(level, c, pal.glow(), 1.1, 5);
        Vfx.sparks(level, c, pal.core(), 4, 0.22, 0.16);
    }

    /**
     * A proc's flash, giving the state change a visible cause.
     */
    public static void proc(class_3218 level, class_1309 target, Vfx.Palette pal) {
        class_243 c = target.method_5829().method_1005();
        Vfx.flare(level, c, pal.glow(), 1.3, 6);
        Vfx.sparks(level, c, pal.core(), 6, 0.25, 0.18);
    }

    /**
     * Flourish on an empowered cast -- a ring at the feet, a flare and sparks at the chest.
     */
    public static void empowerFlourish(class_3218 level, class_1657 p, Vfx.Palette pal) {
        Vfx.ring(level, p.method_73189(), pal.core(), 2.4, 12);
        Vfx.flare(level, p.method_73189().method_1031(0.0, 1.0, 0.0), pal.core(), 2.4, 8);
        Vfx.sparks(level, p.method_73189().method_1031(0.0, 1.0, 0.0), pal.glow(), 12, 0.35, 0.2);
    }

    /**
     * A charge level: a ring under the feet and a flare at the tip, growing each level;
     * the max level adds a gathering effect at the tip.
     */
    public static void chargeLevel(class_3218 level, class_1657 p, Vfx.Palette pal, int lvl, boolean max) {
        class_243 at = tip(p);
        // Sizes grow linearly with the level. At level 3 the ring is 2.3, the flare 1.95 and there
        // are 9 sparks.
        Vfx.ring(level, p.method_73189(), pal.glow(), 0.8 + 0.5 * lvl, 8);
        Vfx.flare(level, at, max ? pal.core() : pal.glow(), 0.9 + 0.35 * lvl, 6);
        Vfx.sparks(level, at, pal.core(), 3 + lvl * 2, 0.18, 0.14);
        if (max) Vfx.gather(level, at, pal, 1.2, 8);
    }

    /** Play a sound at the player, trying each {@code key} in order and playing only the first that exists. */
    public static void sound(class_3218 level, class_1657 p, float volume, float pitch, String... keys) {
        for (String key : keys) {
            // A null event means the key is not registered, so the next key is tried. If no key
            // resolves, nothing plays.
            class_3414 e = BossSounds.event(key);
            if (e != null) {
                level.method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                        e, class_3419.field_15248, volume, pitch);
                return;
            }
        }
    }

    /** Play a weapon's proc sound at an entity -- no-op when the sound isn't registered. */
    public static void procSound(class_3218 level, class_1309 at, String weapon) {
        class_3414 e = BossSounds.event("weapon." + weapon + ".proc");
        if (e != null) level.method_43128(null, at.method_23317(), at.method_23318(), at.method_23321(),
                e, class_3419.field_15248, 0.9F, 0.95F + level.method_8409().method_43057() * 0.1F);
    }

    /**
     * A default empowered cast: a magic blast that knocks back nearby enemies. Always
     * returns {@code true} (cast fired).
     */
    public static boolean surge(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        Vfx.Palette pal = u.palette();
        // The 5-block radius matches the shockwave drawn below. Each enemy takes damage and
        // knockback once.
        for (class_1309 e : enemies(level, p, p.method_73189(), 5.0)) {
            u.magic(e, 6.0F);
            knockAway(e, p.method_73189(), 1.3, 0.45);
            Vfx.impact(level, e.method_5829().method_1005(), pal, 0.5);
        }
        Vfx.shockwave(level, p.method_73189(), pal, 5.0);
        Vfx.flare(level, p.method_73189().method_1031(0.0, 1.0, 0.0), pal.glow(), 2.6, 8);
        Vfx.aura(level, p.method_73189(), pal, 1.6);
        kick(level, p, 0.3);
        // The cast reports fired even when no enemy was in range, so its cost and cooldown
        // handling treat it as used.
        return true;
    }
}
