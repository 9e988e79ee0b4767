/*
 * Holds the weapon deeds and on-hit effects as static methods, with no state shared between calls.
 * Aiming helpers find who is hit: enemies, lookTarget, lookPoint and alongLine. Shared builders
 * then apply each blow: strike, magic, bolt, dash, teleportBehind, cloud and sound. Every ability
 * takes the level, the player and the weapon stack and returns whether it fired. Only faeStep,
 * shadowstep, rootSnare and bloodDrain can return false, and they return it before any damage,
 * sound or particles. Every on-hit effect takes the level, the attacker, the target and the stack,
 * and returns nothing.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;

import java.util.List;

import net.minecraft.class_11978;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1295;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1669;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import org.jspecify.annotations.Nullable;

/** The deeds weapons perform, and the small effects they add on hit. */
public final class WeaponAbilities {
    /**
     * The class only groups static methods, so it is never instantiated.
     */
    private WeaponAbilities() {}

    // ─── Aim ──────────────────────────────────────────────────────────────────

    static List<class_1309> enemies(class_3218 level, class_1657 p, class_243 at, double r) {
        // Each area query in this class goes through here, so the rules for who counts as an enemy
        // live in BossFx alone.
        return BossFx.enemies(level, p, at, r);
    }

    /** A weapon strike, dealt as a player attack. */
    static void strike(class_3218 level, class_1657 p, class_1309 e, float damage) {
        // The damage is sourced as the player's own attack, so it is credited to the player like a
        // melee hit.
        e.method_64397(level, p.method_48923().method_48802(p), damage);
    }

    /** A magic strike, dealt as indirect magic from the player. */
    static void magic(class_3218 level, class_1657 p, class_1309 e, float damage) {
        // Both the direct and the indirect source are the player, so kills and aggro still trace
        // back to them.
        e.method_64397(level, p.method_48923().method_48815(p, p), damage);
    }

    /**
     * This is the origin for aim rays and bolts, so they start at head height rather than at the
     * feet.
     */
    static class_243 eye(class_1657 p) {
        return p.method_33571();
    }

    /** Look vector flattened to the ground — for sweeps that must not dive or climb. */
    static class_243 flatLook(class_1657 p) {
        // The full look vector still points up or down when the player tilts their head.
        class_243 l = p.method_5720();
        // Dropping the vertical part leaves only the heading on the ground plane.
        class_243 f = new class_243(l.field_1352, 0, l.field_1350);
        // Looking almost straight up or down leaves a flat vector too short to normalize. For
        // example, (0.005, y, 0.005) has a squared length of 5e-5, which is under 1e-4, so it
        // falls back to +Z.
        return f.method_1027() < 1.0e-4 ? new class_243(0, 0, 1) : f.method_1029();
    }

    /** The nearest enemy in a narrow cone ahead that the player can see. */
    static @Nullable class_1309 lookTarget(class_3218 level, class_1657 p, double range) {
        // The search works on squared distances from the eye so no square root is needed per
        // candidate.
        class_243 eye = eye(p);
        class_243 look = p.method_5720();
        class_1309 best = null;
        // The best distance starts at range squared, so anything farther than range is never
        // picked.
        double bestD = range * range;
        // The sphere is centred halfway along the look ray, with a radius of half the range plus
        // 2, so it covers the whole ray with slack. For range 32 that means a centre 16 blocks
        // ahead and a radius of 18.
        for (class_1309 e : enemies(level, p, eye.method_1019(look.method_1021(range / 2)), range / 2 + 2)) {
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            double d = to.method_1027();
            // A dot product above 0.96 keeps targets within about 16 degrees of the aim line. The
            // final check requires a clear line of sight, so mobs behind walls are skipped. The
            // nearest match wins.
            if (d < bestD && to.method_1029().method_1026(look) > 0.96 && p.method_6057(e)) {
                bestD = d;
                best = e;
            }
        }
        // The result is null when nothing qualifies, and callers must handle that.
        return best;
    }

    /** Where the player is aiming, to a distance — blocks stop the line, mobs don't. */
    static class_243 lookPoint(class_3218 level, class_1657 p, double range) {
        class_243 from = eye(p);
        class_243 to = from.method_1019(p.method_5720().method_1021(range));
        // The ray stops on block collision shapes and ignores fluids. Entities are not part of
        // this block raycast, so mobs never stop it.
        class_3965 hit = level.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, p));
        // On a miss the hit position is the ray's far end, so the result is always at most range
        // away from the eye.
        return hit.method_17784();
    }

    /** Everything standing near the segment from {@code from} along {@code dir} for {@code length}. */
    static List<class_1309> alongLine(class_3218 level, class_1657 p, class_243 from, class_243 dir,
            double length, double width) {
        // The candidate sphere is centred at the segment's middle, with a radius of half the
        // length plus the width, so it covers both ends.
        return enemies(level, p, from.method_1019(dir.method_1021(length / 2)), length / 2 + width).stream()
                .filter(e -> {
                    // Each entity is tested by the centre of its bounding box, not by its feet.
                    class_243 c = e.method_5829().method_1005();
                    // This projection onto dir gives the distance along the segment only when dir
                    // has length 1. flatLook and the look vector both do.
                    double along = c.method_1020(from).method_1026(dir);
                    // The entity must lie strictly between the two ends. Its distance from the
                    // nearest point on the line may exceed width by half its own width. With width
                    // 1.2 and an entity 0.6 wide, that allows up to 1.5.
                    return along > 0 && along < length
                            && c.method_1022(from.method_1019(dir.method_1021(along))) < width + e.method_17681() / 2;
                })
                .toList();
    }

    // ─── Shared build blocks ──────────────────────────────────────────────────

    static void sound(class_3218 level, class_1657 p, class_3414 sound, float pitch) {
        // The null first argument makes the sound play for every nearby listener, the player
        // included. It plays from the player's position at volume 1.2, and only the pitch varies.
        level.method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), sound, class_3419.field_15248,
                1.2F, pitch);
    }

    /** A boss-style projectile fired from just ahead of and below the player's eyes. */
    static BossBolt bolt(class_3218 level, class_1657 p, BossBolt.Style style, double speed, float damage) {
        // The spawn point is 0.8 blocks along the look and 0.2 lower than the eye, so the bolt
        // clears the player's own hitbox.
        class_243 from = eye(p).method_1019(p.method_5720().method_1021(0.8)).method_1031(0, -0.2, 0);
        // The bolt leaves along the look at the given speed. Several callers overwrite this
        // velocity right after, to fan the bolts out.
        return BossBolt.shoot(level, p, style, from, p.method_5720().method_1021(speed), damage);
    }

    /** Launch the player forward — and up if asked. */
    static void dash(class_1657 p, double speed, double lift) {
        // The speed applies to the flattened heading, so looking down does not shorten the dash.
        class_243 f = flatLook(p).method_1021(speed);
        // The velocity is replaced, not added, so any previous momentum is dropped and the
        // vertical part is exactly lift.
        p.method_18800(f.field_1352, lift, f.field_1350);
        // This flag marks the velocity as changed so the new motion reaches the client. Every
        // knockback in this class sets it after changing motion.
        p.field_6037 = true;
    }

    /** Pop behind the chosen target, facing them. False if there's no room. */
    static boolean teleportBehind(class_3218 level, class_1657 p, class_1309 target) {
        // The vector is built from the target's yaw with pitch 0 and scaled by -1.6, which points
        // 1.6 blocks straight behind the target on the ground plane.
        class_243 back = class_243.method_1030(0, target.method_36454()).method_1021(-1.6);
        class_243 at = target.method_73189().method_1019(back);
        // The player's own bounding box is shifted to the destination and checked for collisions.
        // If it would overlap blocks, nothing moves and false comes back.
        if (!level.method_8587(p, p.method_5829().method_997(at.method_1020(p.method_73189())))) return false;
        // The particles are spawned before the teleport, so they mark the spot the player leaves.
        level.method_65096(class_2398.field_11237, p.method_23317(), p.method_23318() + 1.0, p.method_23321(),
                20, 0.3, 0.6, 0.3, 0.02);
        p.method_5859(at.field_1352, at.field_1351, at.field_1350);
        // The atan2 of the offsets is turned into degrees, and 90 is subtracted to match the
        // level's yaw convention, so the player ends up facing the target.
        float yaw = (float) (class_3532.method_15349(target.method_23321() - at.field_1350,
                target.method_23317() - at.field_1352) * 57.2957763671875) - 90F;
        p.method_36456(yaw);
        // Head yaw is set with body yaw so the view turns along with the body.
        p.method_5847(yaw);
        return true;
    }

    /** A lingering effect cloud at a point, owned by the player. */
    static void cloud(class_3218 level, class_1657 p, class_243 at, float radius, int duration,
            class_2394 particle, @Nullable class_1293 effect) {
        class_1295 cloud = new class_1295(level, at.field_1352, at.field_1351, at.field_1350);
        // Setting the owner makes any effect the cloud applies count as coming from the player.
        cloud.method_5607(p);
        cloud.method_5603(radius);
        cloud.method_5604(duration);
        // The cloud waits 5 ticks before it starts applying anything.
        cloud.method_5595(5);
        // The radius shrinks by 30% of its start value over the lifetime. For radius 3 and a
        // duration of 120, that is -0.0075 a tick, or 0.9 in total.
        cloud.method_5596(-radius / duration * 0.3F);
        cloud.method_5608(particle);
        // With a null effect the cloud only shows particles.
        if (effect != null) cloud.method_5610(effect);
        level.method_8649(cloud);
    }

    // ─── Abilities ────────────────────────────────────────────────────────────

    static boolean voidRend(class_3218 level, class_1657 p, class_1799 stack) {
        // The line starts one block above the feet, at about body height, so the flat sweep hits
        // mobs standing on the same ground.
        class_243 from = p.method_73189().method_1031(0, 1, 0);
        class_243 dir = flatLook(p);
        // Nine particle puffs, one per block from 1 to 9, trace the same 9-block line the damage
        // uses.
        for (int k = 1; k <= 9; k++) {
            class_243 at = from.method_1019(dir.method_1021(k));
            level.method_65096(class_11978.method_74410(class_2398.field_11216, 1.0F), at.field_1352, at.field_1351,
                    at.field_1350, 12, 0.4, 0.5, 0.4, 0.02);
            level.method_65096(class_2398.field_23190, at.field_1352, at.field_1351, at.field_1350,
                    6, 0.3, 0.4, 0.3, 0.1);
        }
        // Each enemy within the 1.2 width takes 11 magic damage once. The magic source counts it
        // as magic rather than melee.
        for (class_1309 e : alongLine(level, p, from, dir, 9, 1.2)) magic(level, p, e, 11);
        sound(level, p, class_3417.field_14934, 0.7F);
        return true;
    }

    static boolean draconicLunge(class_3218 level, class_1657 p, class_1799 stack) {
        class_243 from = p.method_73189().method_1031(0, 1, 0);
        class_243 dir = flatLook(p);
        // The enemies are hit before the dash starts, so the 8-block line is measured from where
        // the player stands.
        for (class_1309 e : alongLine(level, p, from, dir, 8, 1.4)) {
            strike(level, p, e, 9);
            // The upward push is added to the current motion, so the enemy keeps any sideways
            // momentum.
            e.method_5762(0, 0.6, 0);
            e.field_6037 = true;
        }
        // The dash comes after the hits, so moving the player cannot change who was in the line.
        dash(p, 2.2, 0.25);
        level.method_65096(class_2398.field_11214, p.method_23317(), p.method_23318() + 1.0, p.method_23321(),
                40, 0.5, 0.6, 0.5, 0.5);
        sound(level, p, class_3417.field_14550, 1.2F);
        return true;
    }

    static boolean voidOrbs(class_3218 level, class_1657 p, class_1799 stack) {
        // The target may be null when nothing fits the cone.
        class_1309 target = lookTarget(level, p, 32);
        // There are three orbs, for k = -1, 0 and 1, turned by k × 0.25 radians (about 14 degrees)
        // around the vertical axis. The middle one flies straight.
        for (int k = -1; k <= 1; k++) {
            BossBolt b = bolt(level, p, BossBolt.Style.VOID, 0.7, 8F);
            // This overwrites the velocity that bolt gave, keeping the speed at 0.7 but turning
            // the direction.
            b.method_18799(p.method_5720().method_1024(k * 0.25F).method_1021(0.7));
            // The homing strength is 0.08, and life(100) caps the orb's lifetime at 100.
            b.homing(target, 0.08).life(100);
        }
        sound(level, p, class_3417.field_15155, 0.7F);
        return true;
    }

    static boolean meteorSlam(class_3218 level, class_1657 p, class_1799 stack) {
        // Every enemy within 5.5 blocks of the feet is hit, in all directions.
        for (class_1309 e : enemies(level, p, p.method_73189(), 5.5)) {
            strike(level, p, e, 12);
            // The argument 5 is the length of the burn in seconds.
            e.method_5639(5);
            // Knockback points from the player to the enemy, so enemies scatter outward. It is
            // scaled by 1.2 on the ground plane, with a fixed 0.5 lift.
            class_243 away = e.method_73189().method_1020(p.method_73189()).method_1029();
            e.method_5762(away.field_1352 * 1.2, 0.5, away.field_1350 * 1.2);
            e.field_6037 = true;
        }
        // Two rings of radius 2.5 and 5 sit 0.2 above the ground, marking the inner area and the
        // full 5.5-block reach.
        BossFx.ring(level, p.method_73189().method_1031(0, 0.2, 0), 2.5, 24, class_2398.field_11239, 1);
        BossFx.ring(level, p.method_73189().method_1031(0, 0.2, 0), 5, 40, class_2398.field_11240, 2);
        sound(level, p, class_3417.field_15152.comp_349(), 0.7F);
        return true;
    }

    static boolean flameDash(class_3218 level, class_1657 p, class_1799 stack) {
        // The start is recorded before the dash. The dash only sets velocity, so the wake is
        // measured from where the player stood this tick.
        class_243 start = p.method_73189();
        dash(p, 1.8, 0.15);
        class_243 dir = flatLook(p);
        // The direction uses flatLook, which ignores velocity, so it matches the heading of the
        // dash.
        for (int k = 1; k <= 6; k++) { // leave flame in the wake
            class_2338 b = class_2338.method_49638(start.method_1019(dir.method_1021(k)));
            // Fire is placed only in an air block with a non-air block beneath it. That way it
            // never replaces blocks and never floats. Cells that fail the test are simply skipped.
            if (level.method_8320(b).method_26215() && !level.method_8320(b.method_10074()).method_26215()) {
                level.method_8501(b, class_2246.field_10036.method_9564());
            }
        }
        level.method_65096(class_2398.field_11240, start.field_1352, start.field_1351 + 0.5, start.field_1350,
                30, 0.4, 0.3, 0.4, 0.05);
        sound(level, p, class_3417.field_15013, 1.2F);
        return true;
    }

    static boolean fireballVolley(class_3218 level, class_1657 p, class_1799 stack) {
        // The three fireballs are turned by -0.12, 0 and 0.12 radians, a tight spread.
        for (int k = -1; k <= 1; k++) {
            BossBolt b = bolt(level, p, BossBolt.Style.METEOR, 1.0, 7F);
            b.method_18799(p.method_5720().method_1024(k * 0.12F).method_1021(1.0));
            // Each fireball has a blast radius of 2, and fire() makes it burn what it hits.
            b.aoe(2).fire();
        }
        sound(level, p, class_3417.field_14970, 1.0F);
        return true;
    }

    static boolean frostNova(class_3218 level, class_1657 p, class_1799 stack) {
        for (class_1309 e : enemies(level, p, p.method_73189(), 6)) {
            magic(level, p, e, 6);
            // This effect lasts 100 ticks, about 5 seconds, at amplifier 2.
            e.method_37222(new class_1293(class_1294.field_5909, 100, 2), p);
            // 140 ticks are added to the target's frozen counter on top of any it already has.
            e.method_32317(e.method_32315() + 140);
        }
        // The inner ring has radius 3 and the outer ring radius 6, which is the nova's reach.
        BossFx.ring(level, p.method_73189().method_1031(0, 0.5, 0), 3, 24, class_2398.field_28013, 3);
        BossFx.ring(level, p.method_73189().method_1031(0, 0.5, 0), 6, 40, new class_2388(
                class_2398.field_11217, class_2246.field_10384.method_9564()), 2);
        sound(level, p, class_3417.field_15081, 0.6F);
        return true;
    }

    static boolean iceLance(class_3218 level, class_1657 p, class_1799 stack) {
        // This single fast bolt (speed 1.6, 14 damage) has a 1.6 splash, and its effect lasts 80
        // ticks at amplifier 2.
        bolt(level, p, BossBolt.Style.ICE, 1.6, 14F).aoe(1.6)
                .effect(new class_1293(class_1294.field_5909, 80, 2));
        sound(level, p, class_3417.field_15001.comp_349(), 1.3F);
        return true;
    }

    static boolean icicleFan(class_3218 level, class_1657 p, class_1799 stack) {
        // The five icicles run from -0.2 to 0.2 radians in steps of 0.1.
        for (int k = -2; k <= 2; k++) {
            BossBolt b = bolt(level, p, BossBolt.Style.ICE, 1.2, 5F);
            b.method_18799(p.method_5720().method_1024(k * 0.1F).method_1021(1.2));
            // Each icicle carries its own effect instance, lasting 40 ticks at amplifier 1.
            b.effect(new class_1293(class_1294.field_5909, 40, 1));
        }
        sound(level, p, class_3417.field_14745, 1.2F);
        return true;
    }

    static boolean thornVolley(class_3218 level, class_1657 p, class_1799 stack) {
        class_1309 target = lookTarget(level, p, 28);
        // Four thorns turn by (k - 1.5) × 0.2, giving -0.3, -0.1, 0.1 and 0.3 radians, so none
        // flies dead straight.
        for (int k = 0; k < 4; k++) {
            BossBolt b = bolt(level, p, BossBolt.Style.THORN, 0.7, 5F);
            // The 0.15 upward tilt is added before the vector is scaled, so the thorns arc up
            // slightly and their speed is a bit above 0.7.
            b.method_18799(p.method_5720().method_1024((k - 1.5F) * 0.2F)
                    .method_1031(0, 0.15, 0).method_1021(0.7));
            b.homing(target, 0.07).effect(new class_1293(class_1294.field_5899, 60, 0)).life(90);
        }
        sound(level, p, class_3417.field_26980, 1.4F);
        return true;
    }

    static boolean faeStep(class_3218 level, class_1657 p, class_1799 stack) {
        class_1309 target = lookTarget(level, p, 16);
        // Without a visible target within 16 blocks, or without room behind it, the method returns
        // before any damage, particles or sound.
        if (target == null || !teleportBehind(level, p, target)) return false;
        // The strike lands after the teleport, so the player already stands behind the target.
        strike(level, p, target, 8);
        target.method_37222(new class_1293(class_1294.field_5899, 60, 1), p);
        level.method_65096(class_2398.field_43379, p.method_23317(), p.method_23318() + 1.0, p.method_23321(),
                30, 0.5, 0.6, 0.5, 0.05);
        sound(level, p, class_3417.field_14941, 1.4F);
        return true;
    }

    static boolean petalGale(class_3218 level, class_1657 p, class_1799 stack) {
        class_243 look = flatLook(p);
        // The search is a full 8-block sphere; the check below trims it to the front.
        for (class_1309 e : enemies(level, p, p.method_73189(), 8)) {
            class_243 to = e.method_73189().method_1020(p.method_73189());
            // A flat dot product above 0.5 keeps enemies within 60 degrees either side of the
            // heading.
            if (new class_243(to.field_1352, 0, to.field_1350).method_1029().method_1026(look) > 0.5) { // a cone ahead
                magic(level, p, e, 7);
                // Enemies are pushed along the player's heading, not away from the player, so the
                // whole cone slides the same way.
                e.method_5762(look.field_1352 * 1.4, 0.35, look.field_1350 * 1.4);
                e.field_6037 = true;
            }
        }
        for (int k = 1; k <= 7; k++) { // the gust widens as it travels
            class_243 at = p.method_73189().method_1031(0, 1.2, 0).method_1019(look.method_1021(k));
            // The horizontal spread is k × 0.25, which grows from 0.25 at the first step to 1.75
            // at the seventh.
            level.method_65096(class_2398.field_43379, at.field_1352, at.field_1351, at.field_1350,
                    10, k * 0.25, 0.4, k * 0.25, 0.05);
        }
        sound(level, p, class_3417.field_42556, 1.0F);
        return true;
    }

    static boolean primalStomp(class_3218 level, class_1657 p, class_1799 stack) {
        // Enemies within 6 blocks get 10 damage and a straight upward push of 0.7.
        for (class_1309 e : enemies(level, p, p.method_73189(), 6)) {
            strike(level, p, e, 10);
            e.method_5762(0, 0.7, 0);
            e.field_6037 = true;
        }
        for (int k = 0; k < 6; k++) { // chunks raining back down around the stomp
            // The six angles k × π/3 are 60 degrees apart.
            double a = k * Math.PI / 3;
            // Each chunk starts 4 blocks out from the player's feet and 12 blocks above them.
            class_243 at = p.method_73189().method_1031(Math.cos(a) * 4, 12, Math.sin(a) * 4);
            // The chunks fall at 0.5 a tick, speeding up by gravity 0.04, and each has a 1.8
            // splash. After 60 they run out of life.
            BossBolt.shoot(level, p, BossBolt.Style.SAND, at, new class_243(0, -0.5, 0), 7F)
                    .gravity(0.04).aoe(1.8).life(60);
        }
        // The dust uses the state of the block under the player's block position, so it matches
        // the ground being stomped.
        level.method_65096(new class_2388(class_2398.field_11217,
                level.method_8320(p.method_24515().method_10074())), p.method_23317(), p.method_23318(),
                p.method_23321(), 80, 3.0, 0.2, 3.0, 0.2);
        sound(level, p, class_3417.field_14822, 0.6F);
        return true;
    }

    static boolean pounce(class_3218 level, class_1657 p, class_1799 stack) {
        // A lift of 0.55 makes this dash mostly a leap.
        dash(p, 1.6, 0.55);
        // This effect lasts 40 ticks at amplifier 1, and the flags set its ambient, particle and
        // icon display.
        p.method_6092(new class_1293(class_1294.field_5910, 40, 1, true, false, true));
        sound(level, p, class_3417.field_14733, 1.6F);
        return true;
    }

    static boolean whirlwind(class_3218 level, class_1657 p, class_1799 stack) {
        // A 4.2-block radius around the feet sets the whirl's reach, with 11 damage to each enemy
        // inside.
        for (class_1309 e : enemies(level, p, p.method_73189(), 4.2)) {
            strike(level, p, e, 11);
            class_243 away = e.method_73189().method_1020(p.method_73189()).method_1029();
            // Knockback is one block's worth of direction outward, plus 0.3 lift.
            e.method_5762(away.field_1352 * 1.0, 0.3, away.field_1350 * 1.0);
            e.field_6037 = true;
        }
        BossFx.ring(level, p.method_73189().method_1031(0, 1, 0), 3.5, 36, class_2398.field_11227, 1);
        sound(level, p, class_3417.field_14706, 0.6F);
        return true;
    }

    static boolean reap(class_3218 level, class_1657 p, class_1799 stack) {
        class_243 look = flatLook(p);
        // The count of enemies hit sets the healing afterwards.
        int reaped = 0;
        for (class_1309 e : enemies(level, p, p.method_73189(), 5.5)) {
            class_243 to = e.method_73189().method_1020(p.method_73189());
            // A flat dot product above 0 keeps the whole front half-plane, a 180-degree arc.
            if (new class_243(to.field_1352, 0, to.field_1350).method_1029().method_1026(look) > 0) {
                strike(level, p, e, 10);
                reaped++;
            }
        }
        // Each enemy caught heals 2, so three enemies give 6. With none caught the heal is 0.
        p.method_6025(reaped * 2); // heal for each enemy caught in the arc
        // Thirteen points run from -1.5 to 1.5 radians (about ±86 degrees), 4 blocks out, drawing
        // the blade's arc.
        for (int k = -6; k <= 6; k++) {
            class_243 at = p.method_73189().method_1031(0, 1, 0)
                    .method_1019(look.method_1024(k * 0.25F).method_1021(4));
            level.method_65096(class_2398.field_22246, at.field_1352, at.field_1351, at.field_1350, 3,
                    0.1, 0.2, 0.1, 0.01);
        }
        sound(level, p, class_3417.field_23060.comp_349(), 0.7F);
        return true;
    }

    static boolean shadowstep(class_3218 level, class_1657 p, class_1799 stack) {
        class_1309 target = lookTarget(level, p, 18);
        // If the step fails, nothing is applied and false comes back.
        if (target == null || !teleportBehind(level, p, target)) return false;
        // The buff on the player and the effect on the target both last 40 ticks.
        p.method_6092(new class_1293(class_1294.field_5905, 40, 0, true, false, true));
        target.method_37222(new class_1293(class_1294.field_5919, 40, 0), p);
        sound(level, p, class_3417.field_14879, 0.6F);
        return true;
    }

    static boolean soulfire(class_3218 level, class_1657 p, class_1799 stack) {
        // The point is at most 20 blocks away, stopping at the first block in the way.
        class_243 at = lookPoint(level, p, 20);
        // The cloud lingers for 120 ticks at radius 3, with a 1-tick effect at amplifier 0.
        cloud(level, p, at, 3F, 120, class_2398.field_22246,
                new class_1293(class_1294.field_5921, 1, 0));
        // The burst damage is dealt once here, apart from anything the cloud does later.
        for (class_1309 e : enemies(level, p, at, 3)) magic(level, p, e, 5);
        sound(level, p, class_3417.field_23060.comp_349(), 0.5F);
        return true;
    }

    static boolean rootSnare(class_3218 level, class_1657 p, class_1799 stack) {
        class_1309 target = lookTarget(level, p, 24);
        // With no target, no damage and no effects are applied.
        if (target == null) return false;
        magic(level, p, target, 6);
        // Amplifier 5 for 70 ticks is by far the strongest effect in this class, paired with
        // clearing the target's motion.
        target.method_37222(new class_1293(class_1294.field_5909, 70, 5), p);
        // Zeroing the velocity stops any motion the target already had.
        target.method_18800(0, 0, 0);
        target.field_6037 = true; // hold them in place for a beat
        level.method_65096(new class_2388(class_2398.field_11217, class_2246.field_37546.method_9564()),
                target.method_23317(), target.method_23318() + 0.5, target.method_23321(), 40, 0.5, 0.6, 0.5, 0.15);
        sound(level, p, class_3417.field_28601, 0.6F);
        return true;
    }

    static boolean bloodDrain(class_3218 level, class_1657 p, class_1799 stack) {
        // The drain is a float so it can go straight to the heal.
        float drained = 0;
        for (class_1309 e : enemies(level, p, p.method_73189(), 6)) {
            magic(level, p, e, 4);
            // Each enemy drained adds 2 healing, whatever damage it actually took.
            drained += 2;
            // The particle line runs from the enemy's body centre to the player's chest, showing
            // life flowing back.
            BossFx.line(level, e.method_5829().method_1005(), p.method_73189().method_1031(0, 1, 0),
                    class_2398.field_11209, 0.8);
        }
        // With no enemies in range the method returns false and skips the heal and the sound.
        if (drained == 0) return false;
        p.method_6025(drained);
        sound(level, p, class_3417.field_14565, 0.7F);
        return true;
    }

    static boolean toxicGlob(class_3218 level, class_1657 p, class_1799 stack) {
        BossBolt b = bolt(level, p, BossBolt.Style.SPORE, 0.9, 6F);
        // The 0.2 upward tilt is added before scaling, so the glob arcs up and then falls under
        // gravity 0.04.
        b.method_18799(p.method_5720().method_1031(0, 0.2, 0).method_1021(0.9));
        // On impact the glob splashes over a 2.6 radius, and its effect lasts 100 ticks at
        // amplifier 1.
        b.gravity(0.04).aoe(2.6).effect(new class_1293(class_1294.field_5899, 100, 1));
        sound(level, p, class_3417.field_14789, 0.7F);
        return true;
    }

    static boolean sandSlash(class_3218 level, class_1657 p, class_1799 stack) {
        class_243 from = p.method_73189().method_1031(0, 1, 0);
        class_243 dir = flatLook(p);
        for (int k = 1; k <= 8; k++) { // a curtain of sand along the line
            class_243 at = from.method_1019(dir.method_1021(k));
            // The sand particles sit half a block below the line, near the ground.
            level.method_65096(new class_2388(class_2398.field_11217,
                    class_2246.field_10102.method_9564()), at.field_1352, at.field_1351 - 0.5, at.field_1350,
                    12, 0.5, 0.4, 0.5, 0.1);
        }
        // The 8-block length matches the particle curtain. The 1.3 width is half the curtain's
        // width of about 2.6.
        for (class_1309 e : alongLine(level, p, from, dir, 8, 1.3)) {
            strike(level, p, e, 9);
            e.method_37222(new class_1293(class_1294.field_5919, 40, 0), p);
        }
        sound(level, p, class_3417.field_15074, 0.6F);
        return true;
    }

    static boolean solarBeam(class_3218 level, class_1657 p, class_1799 stack) {
        class_1309 target = lookTarget(level, p, 24);
        // The beam ends at the target's centre when there is one; otherwise it ends where the aim
        // ray stops.
        class_243 end = target != null ? target.method_5829().method_1005() : lookPoint(level, p, 24);
        // Both particle lines start one block ahead of the eye so they do not fill the player's
        // view.
        BossFx.line(level, eye(p).method_1019(p.method_5720()), end, class_2398.field_11207, 0.4);
        BossFx.line(level, eye(p).method_1019(p.method_5720()), end, class_2398.field_11240, 1.0);
        // Only a locked target is damaged; a beam that ends on a block only draws particles.
        if (target != null) {
            magic(level, p, target, 12);
            // The argument 4 sets the burn to 4 seconds.
            target.method_5639(4);
        }
        sound(level, p, class_3417.field_14891, 1.6F);
        return true;
    }

    static boolean scarabWhirl(class_3218 level, class_1657 p, class_1799 stack) {
        // This uses the same 4.2 radius as whirlwind, with less damage and stronger outward
        // knockback (1.6).
        for (class_1309 e : enemies(level, p, p.method_73189(), 4.2)) {
            strike(level, p, e, 8);
            class_243 away = e.method_73189().method_1020(p.method_73189()).method_1029();
            e.method_5762(away.field_1352 * 1.6, 0.4, away.field_1350 * 1.6);
            e.field_6037 = true;
        }
        BossFx.ring(level, p.method_73189().method_1031(0, 1, 0), 3.5, 30, class_2398.field_29642, 2);
        sound(level, p, class_3417.field_24065, 0.8F);
        return true;
    }

    static boolean sporeBurst(class_3218 level, class_1657 p, class_1799 stack) {
        // the cloud only shows the spores: it would poison its caster, who stands in it, too
        cloud(level, p, p.method_73189(), 4, 120, class_2398.field_28803, null);
        for (class_1309 e : enemies(level, p, p.method_73189(), 4))
            e.method_37222(new class_1293(class_1294.field_5899, 100, 1), p);
        sound(level, p, class_3417.field_42602, 0.6F);
        return true;
    }

    static boolean rootEruption(class_3218 level, class_1657 p, class_1799 stack) {
        class_243 dir = flatLook(p);
        // The atan2 of the heading gives a yaw in radians, not degrees, for the fangs.
        float yaw = (float) class_3532.method_15349(dir.field_1350, dir.field_1352);
        // There are 12 fangs, 1.1 blocks apart, starting 1.5 ahead, so the last one is 13.6 blocks
        // out.
        for (int k = 0; k < 12; k++) { // fangs rise one after another along the look line
            class_243 at = p.method_73189().method_1019(dir.method_1021(1.5 + k * 1.1));
            // The ground height is looked up so the fangs sit on terrain. Where none is found,
            // that fang is skipped and the rest still appear.
            class_243 g = BossFx.ground(level, at.field_1352, at.field_1351, at.field_1350);
            if (g != null) {
                // Passing k as the delay makes each fang appear one tick after the previous one,
                // so they ripple outward.
                level.method_8649(new class_1669(level, g.field_1352, g.field_1351, g.field_1350, yaw, k, p));
            }
        }
        sound(level, p, class_3417.field_14858, 0.8F);
        return true;
    }

    static boolean mushroomBombs(class_3218 level, class_1657 p, class_1799 stack) {
        for (int k = -1; k <= 1; k++) { // gravity-lobbed spore bolts
            BossBolt b = bolt(level, p, BossBolt.Style.SPORE, 0.8, 6F);
            // The three bombs turn by -0.15, 0 and 0.15 radians and tilt up 0.3 before scaling, so
            // they lob in an arc.
            b.method_18799(p.method_5720().method_1024(k * 0.15F).method_1031(0, 0.3, 0).method_1021(0.8));
            // Each bomb falls under gravity 0.05, splashes over a 2.2 radius, and carries an
            // effect of 80 ticks.
            b.gravity(0.05).aoe(2.2).effect(new class_1293(class_1294.field_5899, 80, 0));
        }
        sound(level, p, class_3417.field_43165, 0.9F);
        return true;
    }

    static boolean runeMissiles(class_3218 level, class_1657 p, class_1799 stack) {
        class_1309 target = lookTarget(level, p, 30);
        // A wide 0.5-radian spread, with homing strength 0.09, makes the missiles curve in from
        // the sides.
        for (int k = -1; k <= 1; k++) {
            BossBolt b = bolt(level, p, BossBolt.Style.RUNE, 0.6, 6F);
            b.method_18799(p.method_5720().method_1024(k * 0.5F).method_1031(0, 0.25, 0).method_1021(0.6));
            b.homing(target, 0.09).life(100);
        }
        sound(level, p, class_3417.field_14545, 1.4F);
        return true;
    }

    static boolean arcaneBeam(class_3218 level, class_1657 p, class_1799 stack) {
        class_243 from = eye(p);
        class_243 dir = p.method_5720();
        // The end point stops at the first block, so the beam never reaches past a wall.
        class_243 end = lookPoint(level, p, 24);
        BossFx.line(level, from.method_1019(dir), end, class_2398.field_11207, 0.4);
        BossFx.line(level, from.method_1019(dir), end, class_2398.field_11208, 0.9);
        // The damage line runs from the eye to the end point, so the wall also limits who can be
        // hit. Enemies within 0.9 take 10 magic damage.
        for (class_1309 e : alongLine(level, p, from, dir, from.method_1022(end), 0.9))
            magic(level, p, e, 10);
        sound(level, p, class_3417.field_15045, 1.8F);
        return true;
    }

    static boolean gravitySigil(class_3218 level, class_1657 p, class_1799 stack) {
        class_243 at = lookPoint(level, p, 20);
        // The sphere of 4 blocks is centred where the aim ray stops.
        List<class_1309> lifted = enemies(level, p, at, 4);
        for (class_1309 e : lifted) {
            // The effect is applied before the damage, lasting 30 ticks at amplifier 3.
            e.method_37222(new class_1293(class_1294.field_5902, 30, 3), p);
            magic(level, p, e, 4);
        }
        // The ring's radius of 4 matches the query radius, showing the sigil's reach.
        BossFx.ring(level, at.method_1031(0, 0.2, 0), 4, 32, class_2398.field_11215, 3);
        sound(level, p, class_3417.field_23116, 1.2F);
        return true;
    }

    static boolean meteorLance(class_3218 level, class_1657 p, class_1799 stack) {
        // Unlike iceLance, this lance carries no effect and has a larger splash of radius 3.
        bolt(level, p, BossBolt.Style.STAR, 1.6, 14F).aoe(3);
        sound(level, p, class_3417.field_15001.comp_349(), 0.7F);
        return true;
    }

    static boolean haloBlades(class_3218 level, class_1657 p, class_1799 stack) {
        class_1309 target = lookTarget(level, p, 28);
        // The loop steps by 2, so it runs only for -1 and 1, giving two blades at ±0.6 radians and
        // none straight ahead.
        for (int k = -1; k <= 1; k += 2) {
            BossBolt b = bolt(level, p, BossBolt.Style.STAR, 0.7, 7F);
            b.method_18799(p.method_5720().method_1024(k * 0.6F).method_1021(0.7));
            b.homing(target, 0.1).life(90);
        }
        sound(level, p, class_3417.field_26980, 1.8F);
        return true;
    }

    static boolean supernova(class_3218 level, class_1657 p, class_1799 stack) {
        // A 7-block radius is the largest area ability here, dealing 14 magic damage to each enemy
        // in it.
        for (class_1309 e : enemies(level, p, p.method_73189(), 7)) {
            magic(level, p, e, 14);
            // The effect lasts 60 ticks. The knockback of 1.5 points away from the player, with
            // 0.5 lift.
            e.method_37222(new class_1293(class_1294.field_5919, 60, 0), p);
            class_243 away = e.method_73189().method_1020(p.method_73189()).method_1029();
            e.method_5762(away.field_1352 * 1.5, 0.5, away.field_1350 * 1.5);
            e.field_6037 = true;
        }
        // A dense burst of 200 particles is followed by a wider spread of 120 at 3 × 1.5 × 3
        // around the player.
        level.method_65096(class_2398.field_11248, p.method_23317(), p.method_23318() + 1.0, p.method_23321(),
                200, 0.5, 0.5, 0.5, 0.5);
        level.method_65096(class_2398.field_11207, p.method_23317(), p.method_23318() + 1.0, p.method_23321(),
                120, 3, 1.5, 3, 0.1);
        sound(level, p, class_3417.field_15152.comp_349(), 1.5F);
        return true;
    }

    // ─── On-hit effects ───────────────────────────────────────────────────────

    static void none(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {}

    /** One hit in five, on average, bursts for extra magic damage. */
    static void voidBurst(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // The attacker's own random source decides, and a float under 0.2 fires about one hit in
        // five.
        if (attacker.method_59922().method_43057() < 0.2F) {
            // The 5 extra damage is indirect magic, and both source entities are the attacker.
            target.method_64397(level, attacker.method_48923().method_48815(attacker, attacker), 5F);
            level.method_65096(class_2398.field_23190, target.method_23317(), target.method_23318() + 1.0,
                    target.method_23321(), 30, 0.4, 0.6, 0.4, 0.2);
        }
    }

    static void launch(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // The target always gets a 0.5 upward push, added to its motion, with no chance roll.
        target.method_5762(0, 0.5, 0);
        target.field_6037 = true;
    }

    static void ignite(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // Each hit sets the target burning for 4 seconds.
        target.method_5639(4);
    }

    static void scorch(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        target.method_5639(4);
        // The extra 2 damage uses a source that names neither the attacker nor the target.
        target.method_64397(level, attacker.method_48923().method_48813(), 2F);
    }

    static void chill(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // This effect lasts 60 ticks at amplifier 1.
        target.method_37222(new class_1293(class_1294.field_5909, 60, 1), attacker);
        // The frozen counter rises by 60 but is capped at 40 above what method_32312 returns. If
        // that value is 140, a counter at 150 rises only to 180.
        target.method_32317(Math.min(target.method_32315() + 60, target.method_32312() + 40));
    }

    static void poison(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // This effect lasts 80 ticks at amplifier 1.
        target.method_37222(new class_1293(class_1294.field_5899, 80, 1), attacker);
    }

    static void knockFlying(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // The push runs along the flat-and-vertical line from attacker to target. It is scaled by
        // 1.4 sideways with a fixed 0.45 lift.
        class_243 away = target.method_73189().method_1020(attacker.method_73189()).method_1029();
        target.method_5762(away.field_1352 * 1.4, 0.45, away.field_1350 * 1.4);
        target.field_6037 = true;
    }

    static void rend(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // This effect lasts 60 ticks at amplifier 0.
        target.method_37222(new class_1293(class_1294.field_5920, 60, 0), attacker);
    }

    static void lifesteal(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // The heal is a flat 2 per hit, whatever damage the hit did.
        attacker.method_6025(2F);
        level.method_65096(class_2398.field_11209, target.method_23317(), target.method_23318() + 1.0,
                target.method_23321(), 4, 0.3, 0.3, 0.3, 0.05);
    }

    static void blind(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // This is a short effect of 30 ticks at amplifier 0.
        target.method_37222(new class_1293(class_1294.field_5919, 30, 0), attacker);
    }

    static void wither(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // This effect lasts 60 ticks at amplifier 0.
        target.method_37222(new class_1293(class_1294.field_5920, 60, 0), attacker);
    }

    static void arcane(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // Unlike voidBurst, this 3 magic damage lands on every hit with no roll.
        target.method_64397(level, attacker.method_48923().method_48815(attacker, attacker), 3F);
        level.method_65096(class_2398.field_11208, target.method_23317(), target.method_23318() + 1.0,
                target.method_23321(), 10, 0.3, 0.5, 0.3, 0.1);
    }

    static void glow(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // At 100 ticks this is the longest of the on-hit effects.
        target.method_37222(new class_1293(class_1294.field_5912, 100, 0), attacker);
    }
}
