/*
 * Holds the weapons' right-click abilities and their on-hit effects, grouped by element: void,
 * fire, frost, fae, primal, shadow, mire, sand, spore, arcane and star. Each ability takes the
 * server level, the player and the held stack. It applies damage, knockback or status effects
 * through a few shared helpers, draws its visuals through Vfx and BossFx, and returns whether it
 * fired. Only faeStep, shadowstep, rootSnare and bloodDrain can return false. Targets come from
 * enemies, a radius query handed to BossFx, and are then narrowed by lookTarget's cone,
 * alongLine's segment filter or a facing test. Projectile abilities get a BossBolt from bolt and
 * chain further settings onto it. The on-hit effects share one signature, and the class keeps no
 * state between calls.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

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
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import org.jspecify.annotations.Nullable;

/**
 * Weapon abilities: right-click abilities that return whether they fired, and on-hit effects
 * applied to a struck target.
 */
public final class WeaponAbilities {

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private WeaponAbilities() {}

    // ============ shared helpers ============

    /** Enemies within {@code r} of {@code at} (delegates to {@link BossFx}). */
    static List<class_1309> enemies(class_3218 level, class_1657 player, class_243 at, double r) {
        // Every ability's target list passes through this one call, so changing the selection rule
        // in BossFx changes which entities every ability here can touch.
        return BossFx.enemies(level, player, at, r);
    }

    /** A player-attack hit credited to the player. */
    static void strike(class_3218 level, class_1657 player, class_1309 target, float dmg) {
        // The damage source is built from the player on each call, so the hit is attributed to
        // them. Melee-style abilities (lunge, slam, whirl, reap, slash) use this helper, while
        // spell-like ones use magic.
        target.method_64397(level, player.method_48923().method_48802(player), dmg);
    }

    /** A swing ability's hit as indirect magic damage from the player. */
    static void magic(class_3218 level, class_1657 player, class_1309 target, float dmg) {
        // The player is passed as both arguments of the source, as direct cause and as owner. That
        // makes the hit indirect magic damage that is still credited to the player.
        target.method_64397(level, player.method_48923().method_48815(player, player), dmg);
    }

    /** The player's eye position, where look rays start. */
    static class_243 eye(class_1657 player) {
        // lookTarget, lookPoint, muzzle and bolt all start from this point, so moving it shifts
        // every look-based ray and spawn point together.
        return player.method_33571();
    }

    /** The player's ground-plane facing direction (never straight up or down). */
    static class_243 flatLook(class_1657 player) {
        // The vertical part of the look vector is dropped. Looking down at (0.6, -0.8, 0) gives
        // (0.6, 0, 0), which normalises to (1, 0, 0).
        class_243 v = player.method_5720();
        class_243 flat = new class_243(v.field_1352, 0, v.field_1350);
        // Near straight up or down, the flat part is almost zero (a squared length under 1e-4
        // means a length under 0.01). Normalising it would give no usable direction, so the code
        // falls back to +Z instead.
        return (flat.method_1027() < 1.0e-4D) ? new class_243(0, 0, 1) : flat.method_1029();
    }

    /** The nearest visible enemy inside {@code range} along the look direction (a narrow cone). */
    static @Nullable class_1309 lookTarget(class_3218 level, class_1657 player, double range) {
        class_243 eye = eye(player);
        class_243 look = player.method_5720();
        class_1309 best = null;
        // Comparisons use squared distances. Starting the best value at range squared rejects
        // anything farther than range from the eye without taking a square root.
        double bestR = range * range;
        // The candidate ball is centred halfway along the look with radius range/2 + 2. For range
        // 24 that is radius 14 around the point 12 blocks ahead, reaching 26 blocks out. The
        // distance and cone checks below do the exact filtering.
        for (class_1309 e : enemies(level, player, eye.method_1019(look.method_1021(range / 2.0)), range / 2.0 + 2.0)) {
            class_243 to = e.method_5829().method_1005().method_1020(eye);
            double r = to.method_1027();
            // The offset runs to the centre of each enemy's box. After normalising, it must score
            // above 0.96 against the look, which keeps only a narrow cone. The visibility test
            // then drops enemies behind walls, and the nearest survivor wins.
            if (r < bestR && to.method_1029().method_1026(look) > 0.96D && player.method_6057(e)) {
                best = e;
                bestR = r;
            }
        }
        // Returns null when no enemy passes all three tests. faeStep, shadowstep and rootSnare
        // then abort, and solarBeam falls back to lookPoint.
        return best;
    }

    /** The block or spot the look ray stops at, within {@code range}. */
    static class_243 lookPoint(class_3218 level, class_1657 player, double range) {
        class_243 from = eye(player);
        // The ray's end is range blocks along the look from the eye. The player is passed to the
        // ray context as the casting entity.
        class_243 to = from.method_1019(player.method_5720().method_1021(range));
        class_3965 hit = level.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, player));
        // When the ray hits nothing, the result is a miss at the ray's far end. So callers always
        // get a point at most range away and never null.
        return hit.method_17784();
    }

    /** Enemies standing on a segment {@code length} long, {@code width} either side, along {@code dir}. */
    static List<class_1309> alongLine(class_3218 level, class_1657 player, class_243 from, class_243 dir,
                                      double length, double width) {
        // A ball centred on the segment's midpoint with radius length/2 + width contains the whole
        // strip. This cheap query is then filtered exactly.
        return enemies(level, player, from.method_1019(dir.method_1021(length / 2.0)), length / 2.0 + width).stream()
                .filter(e -> {
                    class_243 p = e.method_5829().method_1005();
                    // The projection onto dir measures how far along the line the enemy stands. It
                    // is in blocks only when dir has unit length, which flatLook and the look
                    // vector provide.
                    double along = p.method_1020(from).method_1026(dir);
                    // Enemies at or behind the start, or at or past the end, are dropped. The side
                    // distance is measured to the nearest point on the line and may be up to width
                    // plus half of e.method_17681(). For example, width 1.2 and a value of 0.6
                    // allow 1.5.
                    return along > 0 && along < length
                            && p.method_1022(from.method_1019(dir.method_1021(along))) < width + e.method_17681() / 2.0F;
                })
                .toList();
    }

    /** A short screen shake around the player. */
    static void kick(class_3218 level, class_1657 player, double pitch) {
        // Callers choose only the pitch, between 0.2 and 0.5 across this file. The other two shake
        // arguments are fixed here, so every ability's shake reaches the same extent for the same
        // time.
        Vfx.shake(level, player.method_73189(), 12.0, pitch, 8);
    }

    /** A cast's flash: a bright point at the weapon tip in the move's colour. */
    static void muzzle(class_3218 level, class_1657 player, Vfx.Palette p, double scale) {
        // The tip sits 1.1 blocks along the look and 0.25 below the eye, roughly where a held
        // weapon points.
        class_243 tip = eye(player).method_1019(player.method_5720().method_1021(1.1)).method_1031(0, -0.25, 0);
        // The glow flare is 1.8 times the core's size and three ticks longer, so the core reads as
        // a bright centre inside a softer halo.
        Vfx.flare(level, tip, p.glow(), scale * 1.8, 7);
        Vfx.flare(level, tip, p.core(), scale, 4);
        Vfx.sparks(level, tip, p.core(), 5, 0.2, 0.16);
    }

    /** A hitscan beam: the energy column plus a dot trail so the eye reads the line. */
    static void beamLine(class_3218 level, class_243 from, class_243 to, Vfx.Palette p,
                         double width, class_2394 dot, double step) {
        Vfx.beam(level, from, to, p, width);
        // d spans the full beam, and t steps through it in absolute blocks. t / len turns each
        // step into a fraction of d.
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        // There is one dot per step blocks. A 10-block beam with step 0.4 gets dots at 0, 0.4, …,
        // 9.6, which is 25 dots. A zero-length beam skips the loop, so t / len is never divided by
        // zero.
        for (double t = 0; t < len; t += step) {
            class_243 q = from.method_1019(d.method_1021(t / len));
            level.method_65096(dot, q.field_1352, q.field_1351, q.field_1350, 1, 0.05, 0.05, 0.05, 0.0);
        }
    }

    /** Dash afterglow: trail particles along the dash line. */
    static void dashTrail(class_3218 level, class_243 start, class_243 dir, double length, Vfx.Palette p) {
        // k runs from 0 to (int)(length × 1.5), and each puff sits k / 1.5 blocks out, so the
        // spacing is two thirds of a block. For length 8 that gives k from 0 to 12: thirteen
        // puffs, the last exactly 8 blocks out, all raised one block off the ground.
        for (int k = 0; k <= (int) (length * 1.5); k++) {
            Vfx.trail(level, start.method_1031(0, 1, 0).method_1019(dir.method_1021(k / 1.5)), p, 0.6);
        }
    }

    /** Fire a bolt from the weapon's tip along the look, returning it so the ability can configure it further. */
    static BossBolt bolt(class_3218 level, class_1657 player, BossBolt.Style style, double speed, float dmg) {
        // The bolt starts 0.8 blocks ahead and 0.2 below the eye. Several callers then replace its
        // velocity through method_18799 to fan shots out, keeping the same speed factor.
        class_243 from = eye(player).method_1019(player.method_5720().method_1021(0.8)).method_1031(0, -0.2, 0);
        return BossBolt.shoot(level, player, style, from, player.method_5720().method_1021(speed), dmg);
    }

    /** Shove the player forward (XZ) — a dash. */
    static void dash(class_1657 player, double speed, double lift) {
        // Only the horizontal look is scaled, and lift is passed separately as the vertical
        // component. Pitch therefore never changes the dash height.
        class_243 f = flatLook(player).method_1021(speed);
        player.method_18800(f.field_1352, lift, f.field_1350);
        // The same flag is raised after every knockback and dash in this file, right after the
        // motion is changed.
        player.field_6037 = true;
    }

    /** Step the player in behind an enemy's back if the spot is clear. Returns whether it happened. */
    static boolean teleportBehind(class_3218 level, class_1657 player, class_1309 target) {
        // The spot lies 1.6 blocks opposite the direction built from the target's yaw. Its height
        // is the target's own.
        class_243 behind = target.method_73189().method_1019(class_243.method_1030(0.0F, target.method_36454())
                .method_1021(-1.6));
        // The player's box is shifted to the spot and tested first. If the test fails, the method
        // returns false before any particles, movement or turning, so callers can abort cleanly.
        if (!level.method_8587(player, player.method_5829().method_997(behind.method_1020(player.method_73189())))) {
            return false;
        }
        // Departure pop at the old spot…
        level.method_65096(class_2398.field_11237, player.method_23317(), player.method_23318() + 1,
                player.method_23321(), 20, 0.3, 0.6, 0.3, 0.02);
        Vfx.smoke(level, player.method_73189().method_1031(0, 0.6, 0), 0x1C1428, 6, 0.5, 1.3);
        // The blink itself: a shadow column from the old spot to the new one.
        class_243 from = player.method_73189().method_1031(0, 1, 0);
        player.method_5859(behind.field_1352, behind.field_1351, behind.field_1350);
        Vfx.beam(level, from, behind.method_1031(0, 1, 0), Vfx.Palette.SHADOW, 0.35);
        // The atan2 of the offset to the target is turned from radians to degrees and shifted by
        // 90. For a target straight along +Z, atan2 gives 90 degrees and the yaw becomes 0.
        float yaw = (float) (class_3532.method_15349(target.method_23321() - behind.field_1350,
                target.method_23317() - behind.field_1352) * 57.2957763671875) - 90.0f;
        // Both rotation setters get the same yaw, so the player arrives facing the target.
        player.method_36456(yaw);
        player.method_5847(yaw);
        return true;
    }

    /** A lingering area-effect cloud owned by the player that shrinks as it fades. */
    static void cloud(class_3218 level, class_1657 player, class_243 at, float radius, int ticks,
                      class_2394 glow, @Nullable class_1293 effect) {
        class_1295 c = new class_1295(level, at.field_1352, at.field_1351, at.field_1350);
        // The player is set as the cloud's owner before it is spawned.
        c.method_5607(player);
        c.method_5603(radius);
        c.method_5604(ticks);
        c.method_5595(5);
        // The radius shrinks each tick by radius / ticks × 0.3, so the cloud loses 30% of its size
        // over its life. Radius 3 for 120 ticks shrinks 0.0075 per tick and ends at 2.1.
        c.method_5596(-radius / ticks * 0.3f);
        c.method_5608(glow);
        // A null effect makes the cloud purely visual, as sporeBurst uses it.
        if (effect != null) c.method_5610(effect);
        level.method_8649(c);
    }

    // ============================================================
    // VOID: void rend / draconic lunge / void orbs.
    // ============================================================

    static boolean voidRend(class_3218 level, class_1657 player, class_1799 stack) {
        // The line starts one block above the feet, roughly at body height, so alongLine measures
        // from the torso rather than the ground.
        class_243 from = player.method_73189().method_1031(0, 1, 0);
        class_243 dir = flatLook(player);
        // The rend cuts a line, not a disc.
        for (int k = 1; k <= 9; k++) {
            class_243 at = from.method_1019(dir.method_1021(k));
            level.method_65096(class_11978.method_74410(class_2398.field_11216, 1.0f), at.field_1352, at.field_1351,
                    at.field_1350, 12, 0.4, 0.5, 0.4, 0.02);
            level.method_65096(class_2398.field_23190, at.field_1352, at.field_1351, at.field_1350, 6, 0.3, 0.4, 0.3,
                    0.1);
        }
        // The 9-block length matches the nine particle points drawn above. Damage and visuals
        // therefore cover the same stretch, with 1.2 blocks of reach to either side.
        for (class_1309 e : alongLine(level, player, from, dir, 9, 1.2)) {
            magic(level, player, e, 11.0f);
            Vfx.impact(level, e.method_5829().method_1005(), Vfx.Palette.VOID, 0.5);
        }
        Vfx.swing(level, player.method_73189(), player.method_36454(), Vfx.Palette.VOID, 3.2);
        for (int k = 1; k <= 9; k++) {
            class_243 at = player.method_73189().method_1019(dir.method_1021(k));
            // The flare's last argument grows with k, from 9 at the first block to 17 at the
            // ninth.
            Vfx.flare(level, at.method_1031(0, 0.6, 0), Vfx.Palette.VOID.glow(), 1.4, 8 + k);
            // Rings are drawn only at blocks 3, 6 and 9.
            if (k % 3 == 0) {
                Vfx.ring(level, at, Vfx.Palette.VOID.glow(), 1.2, 10);
            }
        }
        Vfx.beam(level, from, from.method_1019(dir.method_1021(9)), Vfx.Palette.VOID, 0.5);
        kick(level, player, 0.25);
        return true;
    }

    static boolean draconicLunge(class_3218 level, class_1657 player, class_1799 stack) {
        // Targets are measured from the starting position. The hits happen before dash is called,
        // so the lunge damages its 8-block path up front rather than tracking the player's motion.
        class_243 from = player.method_73189().method_1031(0, 1, 0);
        class_243 dir = flatLook(player);
        for (class_1309 e : alongLine(level, player, from, dir, 8, 1.4)) {
            strike(level, player, e, 9.0f);
            // Each victim gets a purely vertical push of 0.6 and no horizontal shove, so the dash
            // does not drag them along.
            e.method_5762(0, 0.6, 0);
            e.field_6037 = true;
            Vfx.impact(level, e.method_5829().method_1005(), Vfx.Palette.VOID, 0.55);
        }
        // Lift 0.25 gives the lunge a slight hop; speed 2.2 is the largest dash speed in the file.
        dash(player, 2.2, 0.25);
        level.method_65096(class_2398.field_11214, player.method_23317(), player.method_23318() + 1,
                player.method_23321(), 40, 0.5, 0.6, 0.5, 0.5);
        Vfx.ring(level, player.method_73189(), Vfx.Palette.VOID.glow(), 2.2, 10);
        dashTrail(level, player.method_73189(), dir, 8, Vfx.Palette.VOID);
        Vfx.swing(level, player.method_73189(), player.method_36454(), Vfx.Palette.VOID, 3.0);
        kick(level, player, 0.2);
        return true;
    }

    static boolean voidOrbs(class_3218 level, class_1657 player, class_1799 stack) {
        // The target may be null when nothing is in the cone. It is still passed to homing for all
        // three orbs.
        class_1309 target = lookTarget(level, player, 32);
        // k = -1, 0, 1 gives three orbs. Each one's velocity is reset to the look turned by k ×
        // 0.25 through method_1024, with the bolt's speed of 0.7 kept.
        for (int k = -1; k <= 1; k++) {
            BossBolt b = bolt(level, player, BossBolt.Style.VOID, 0.7, 8.0f);
            b.method_18799(player.method_5720().method_1024(k * 0.25f).method_1021(0.7));
            b.homing(target, 0.08).life(100);
        }
        Vfx.gather(level, eye(player).method_1019(player.method_5720().method_1021(1.1)), Vfx.Palette.VOID, 1.6, 10);
        muzzle(level, player, Vfx.Palette.VOID, 1.0);
        return true;
    }

    // ============================================================
    // FIRE: meteor slam / flame dash / fireball volley.
    // ============================================================

    static boolean meteorSlam(class_3218 level, class_1657 player, class_1799 stack) {
        // Every enemy within 5.5 blocks is hit, with no facing test, so the slam reaches behind
        // the player too.
        for (class_1309 e : enemies(level, player, player.method_73189(), 5.5)) {
            strike(level, player, e, 12.0f);
            e.method_5639(5.0f);
            // away is the unit offset from the player to the victim. Scaling only its horizontal
            // parts by 1.2 and adding 0.5 upward throws enemies outward and up.
            class_243 away = e.method_73189().method_1020(player.method_73189()).method_1029();
            e.method_5762(away.field_1352 * 1.2, 0.5, away.field_1350 * 1.2);
            e.field_6037 = true;
        }
        // The two rings are drawn at radius 2.5 and 5.0, at 0.2 above the feet.
        BossFx.ring(level, player.method_73189().method_1031(0, 0.2, 0), 2.5, 24, class_2398.field_11239, 1);
        BossFx.ring(level, player.method_73189().method_1031(0, 0.2, 0), 5.0, 40, class_2398.field_11240, 2);
        Vfx.shockwave(level, player.method_73189(), Vfx.Palette.FIRE, 5.5);
        Vfx.explosion(level, player.method_73189().method_1031(0, 0.5, 0), Vfx.Palette.FIRE, 1.6);
        Vfx.embers(level, player.method_73189().method_1031(0, 0.5, 0), Vfx.Palette.FIRE.core(), 14, 2.5);
        kick(level, player, 0.45);
        return true;
    }

    static boolean flameDash(class_3218 level, class_1657 player, class_1799 stack) {
        // The start is read before dash changes the player's motion. Fire, trail and effects are
        // all anchored there.
        class_243 start = player.method_73189();
        dash(player, 1.8, 0.15);
        class_243 dir = flatLook(player);
        // The dash leaves a line of fire on the ground it crossed.
        for (int k = 1; k <= 6; k++) {
            // Each point 1 to 6 blocks along the flat look becomes a block position.
            class_2338 b = class_2338.method_49638(start.method_1019(dir.method_1021(k)));
            // Fire is placed only where the first test passes for the spot and fails for the block
            // under it. A spot that is occupied, or that has nothing beneath it, is skipped.
            if (level.method_8320(b).method_26215() && !level.method_8320(b.method_10074()).method_26215()) {
                level.method_8501(b, class_2246.field_10036.method_9564());
            }
        }
        level.method_65096(class_2398.field_11240, start.field_1352, start.field_1351 + 0.5, start.field_1350, 30, 0.4,
                0.3, 0.4, 0.05);
        Vfx.ring(level, start, Vfx.Palette.FIRE.glow(), 1.8, 10);
        dashTrail(level, start, dir, 6, Vfx.Palette.FIRE);
        Vfx.embers(level, start.method_1019(dir.method_1021(3)).method_1031(0, 0.4, 0), Vfx.Palette.FIRE.core(), 12,
                1.5);
        Vfx.swing(level, start, player.method_36454(), Vfx.Palette.FIRE, 2.4);
        return true;
    }

    static boolean fireballVolley(class_3218 level, class_1657 player, class_1799 stack) {
        // k = -1, 0, 1 gives three fireballs, turned by -0.12, 0 and 0.12 from the look, each with
        // a 2-block area and fire set on the bolt.
        for (int k = -1; k <= 1; k++) {
            BossBolt b = bolt(level, player, BossBolt.Style.METEOR, 1.0, 7.0f);
            b.method_18799(player.method_5720().method_1024(k * 0.12f).method_1021(1.0));
            b.aoe(2.0).fire();
        }
        muzzle(level, player, Vfx.Palette.FIRE, 1.2);
        Vfx.smoke(level, eye(player).method_1019(player.method_5720().method_1021(1.2)), Vfx.Palette.FIRE.smoke(), 3,
                0.3, 1.0);
        return true;
    }

    // ============================================================
    // FROST: frost nova / ice lance / icicle fan.
    // ============================================================

    static boolean frostNova(class_3218 level, class_1657 player, class_1799 stack) {
        // Every enemy within 6 blocks takes 6 magic damage and an effect lasting 100 ticks at
        // amplifier 2.
        for (class_1309 e : enemies(level, player, player.method_73189(), 6.0)) {
            magic(level, player, e, 6.0f);
            e.method_37222(new class_1293(class_1294.field_5909, 100, 2), player);
            // 140 is added to the value read by method_32315 on each cast. chill instead clamps
            // its addition.
            e.method_32317(e.method_32315() + 140);
            Vfx.impact(level, e.method_5829().method_1005(), Vfx.Palette.FROST, 0.45);
        }
        BossFx.ring(level, player.method_73189().method_1031(0, 0.5, 0), 3.0, 24, class_2398.field_28013, 3);
        BossFx.ring(level, player.method_73189().method_1031(0, 0.5, 0), 6.0, 40,
                new class_2388(class_2398.field_11217, class_2246.field_10384.method_9564()), 2);
        Vfx.shockwave(level, player.method_73189(), Vfx.Palette.FROST, 6.0);
        Vfx.flare(level, player.method_73189().method_1031(0, 1, 0), Vfx.Palette.FROST.core(), 3.0, 8);
        Vfx.shards(level, player.method_73189().method_1031(0, 0.6, 0), Vfx.Palette.FROST.core(), 14, 0.55);
        kick(level, player, 0.3);
        return true;
    }

    static boolean iceLance(class_3218 level, class_1657 player, class_1799 stack) {
        // A single bolt keeps bolt's own look velocity at speed 1.6. Its 1.6-block area applies 14
        // damage and an 80-tick effect at amplifier 2.
        bolt(level, player, BossBolt.Style.ICE, 1.6, 14.0f).aoe(1.6).effect(new class_1293(class_1294.field_5909, 80, 2));
        muzzle(level, player, Vfx.Palette.FROST, 1.1);
        Vfx.shards(level, eye(player).method_1019(player.method_5720().method_1021(1.1)), Vfx.Palette.FROST.core(), 5,
                0.25);
        return true;
    }

    static boolean icicleFan(class_3218 level, class_1657 player, class_1799 stack) {
        // k from -2 to 2 gives five icicles, turned in steps of 0.1 from -0.2 to 0.2. Each carries
        // a 40-tick effect at amplifier 1.
        for (int k = -2; k <= 2; k++) {
            BossBolt b = bolt(level, player, BossBolt.Style.ICE, 1.2, 5.0f);
            b.method_18799(player.method_5720().method_1024(k * 0.1f).method_1021(1.2));
            b.effect(new class_1293(class_1294.field_5909, 40, 1));
        }
        muzzle(level, player, Vfx.Palette.FROST, 0.9);
        return true;
    }

    // ============================================================
    // FAE: thorn volley / fae step / petal gale.
    // ============================================================

    static boolean thornVolley(class_3218 level, class_1657 player, class_1799 stack) {
        // The shared target, possibly null, is looked up once and reused by all four thorns.
        class_1309 target = lookTarget(level, player, 28);
        for (int k = 0; k < 4; k++) {
            BossBolt b = bolt(level, player, BossBolt.Style.THORN, 0.7, 5.0f);
            // (k - 1.5) × 0.2 gives turns of -0.3, -0.1, 0.1 and 0.3: a symmetric fan with no shot
            // straight ahead. The 0.15 upward nudge is added before the 0.7 scale.
            b.method_18799(player.method_5720().method_1024((k - 1.5f) * 0.2f)
                    .method_1031(0, 0.15, 0).method_1021(0.7));
            b.homing(target, 0.07).effect(new class_1293(class_1294.field_5899, 60, 0)).life(90);
        }
        Vfx.gather(level, eye(player).method_1019(player.method_5720().method_1021(1.1)), Vfx.Palette.FAE, 1.4, 10);
        muzzle(level, player, Vfx.Palette.FAE, 0.9);
        return true;
    }

    static boolean faeStep(class_3218 level, class_1657 player, class_1799 stack) {
        // Range 16 is shorter than shadowstep's 18.
        class_1309 target = lookTarget(level, player, 16);
        // The teleport is tried only when a target exists. Either failure returns false before any
        // damage or effect, leaving the player where they were.
        if (target == null || !teleportBehind(level, player, target)) {
            return false;
        }
        // The strike comes after the teleport, so it lands from behind the target.
        strike(level, player, target, 8.0f);
        target.method_37222(new class_1293(class_1294.field_5899, 60, 1), player);
        // The arrival bloom.
        level.method_65096(class_2398.field_43379, player.method_23317(), player.method_23318() + 1,
                player.method_23321(), 30, 0.5, 0.6, 0.5, 0.05);
        Vfx.flare(level, player.method_73189().method_1031(0, 1, 0), Vfx.Palette.FAE.glow(), 2.2, 8);
        Vfx.sparks(level, player.method_73189().method_1031(0, 1, 0), Vfx.Palette.FAE.core(), 12, 0.3, 0.2);
        Vfx.swing(level, player.method_73189(), player.method_36454(), Vfx.Palette.FAE, 2.4);
        Vfx.impact(level, target.method_5829().method_1005(), Vfx.Palette.FAE, 0.55);
        return true;
    }

    static boolean petalGale(class_3218 level, class_1657 player, class_1799 stack) {
        class_243 look = flatLook(player);
        // Enemies within 8 blocks are gathered first, and only those in front survive the facing
        // test.
        for (class_1309 e : enemies(level, player, player.method_73189(), 8.0)) {
            class_243 to = e.method_73189().method_1020(player.method_73189());
            // Both vectors are flat and unit length, so the 0.5 threshold keeps enemies within 60
            // degrees either side of the look. That is narrower than reap's front half.
            if (new class_243(to.field_1352, 0, to.field_1350).method_1029().method_1026(look) > 0.5) {
                magic(level, player, e, 7.0f);
                // The knockback follows the player's look rather than pointing away from the
                // player, so the gale pushes everything hit the same way.
                e.method_5762(look.field_1352 * 1.4, 0.35, look.field_1350 * 1.4);
                e.field_6037 = true;
                Vfx.impact(level, e.method_5829().method_1005(), Vfx.Palette.FAE, 0.45);
            }
        }
        for (int k = 1; k <= 7; k++) {
            class_243 at = player.method_73189().method_1031(0, 1.2, 0).method_1019(look.method_1021(k));
            // The particle spread grows with distance, k × 0.25 from 0.25 to 1.75, so the gale
            // widens as it travels.
            level.method_65096(class_2398.field_43379, at.field_1352, at.field_1351, at.field_1350, 10, k * 0.25, 0.4,
                    k * 0.25, 0.05);
            // Slashes appear only at odd steps 1, 3, 5 and 7, sized 1.2 + 0.45k (1.65 up to 4.35).
            if (k % 2 == 1) {
                Vfx.slash(level, at, player.method_36454(), Vfx.Palette.FAE.glow(), 1.2 + k * 0.45);
            }
        }
        Vfx.swing(level, player.method_73189(), player.method_36454(), Vfx.Palette.FAE, 3.5);
        Vfx.embers(level, player.method_73189().method_1031(0, 1.2, 0).method_1019(look.method_1021(4)),
                Vfx.Palette.FAE.core(), 14, 2.0);
        return true;
    }

    // ============================================================
    // PRIMAL: primal stomp / pounce / whirlwind.
    // ============================================================

    static boolean primalStomp(class_3218 level, class_1657 player, class_1799 stack) {
        // Every enemy within 6 blocks takes 10 damage and a vertical pop of 0.7.
        for (class_1309 e : enemies(level, player, player.method_73189(), 6.0)) {
            strike(level, player, e, 10.0f);
            e.method_5762(0, 0.7, 0);
            e.field_6037 = true;
        }
        // Six falling stones drop in a ring around the player.
        for (int k = 0; k < 6; k++) {
            // a = kπ/3 spaces the six stones 60 degrees apart on a circle of radius 4, starting 12
            // blocks above the player.
            double a = k * Math.PI / 3.0;
            class_243 at = player.method_73189().method_1031(Math.cos(a) * 4, 12, Math.sin(a) * 4);
            // Each stone starts falling at 0.5 per tick, with gravity 0.04, a 1.8-block area and a
            // life of 60.
            BossBolt.shoot(level, player, BossBolt.Style.SAND, at, new class_243(0, -0.5, 0), 7.0f)
                    .gravity(0.04).aoe(1.8).life(60);
        }
        // The debris particles use the state of the block under the player's feet, so the stomp's
        // dust matches whatever the player stands on.
        level.method_65096(new class_2388(class_2398.field_11217,
                        level.method_8320(player.method_24515().method_10074())),
                player.method_23317(), player.method_23318(), player.method_23321(), 80, 3.0, 0.2, 3.0, 0.2);
        Vfx.shockwave(level, player.method_73189(), Vfx.Palette.PRIMAL, 6.0);
        for (int k = 0; k < 6; k++) {
            double a = k * Math.PI / 3.0;
            // The warning markers sit at ground height under the same six ring points the stones
            // fall from.
            Vfx.warn(level, player.method_73189().method_1031(Math.cos(a) * 4, 0, Math.sin(a) * 4),
                    Vfx.Palette.PRIMAL, 1.8, 20);
        }
        kick(level, player, 0.5);
        return true;
    }

    static boolean pounce(class_3218 level, class_1657 player, class_1799 stack) {
        // Lift 0.55 is the highest in the file; flameDash uses 0.15 and draconicLunge 0.25. The
        // pounce is therefore a leap more than a slide.
        dash(player, 1.6, 0.55);
        // The player gets a 40-tick effect at amplifier 1; the three flags are passed as they
        // stand.
        player.method_6092(new class_1293(class_1294.field_5910, 40, 1, true, false, true));
        Vfx.ring(level, player.method_73189(), Vfx.Palette.PRIMAL.glow(), 2.0, 10);
        Vfx.smoke(level, player.method_73189(), Vfx.Palette.PRIMAL.smoke(), 5, 0.6, 1.2);
        dashTrail(level, player.method_73189(), flatLook(player), 5, Vfx.Palette.PRIMAL);
        Vfx.aura(level, player.method_73189(), Vfx.Palette.PRIMAL, 1.2);
        return true;
    }

    static boolean whirlwind(class_3218 level, class_1657 player, class_1799 stack) {
        // Radius 4.2 matches the glow ring drawn at the end, so the ring shows the reach.
        for (class_1309 e : enemies(level, player, player.method_73189(), 4.2)) {
            strike(level, player, e, 11.0f);
            class_243 away = e.method_73189().method_1020(player.method_73189()).method_1029();
            // The outward shove of 1.0 with 0.3 upward is the mildest of the radial knockbacks
            // (meteorSlam 1.2, supernova 1.5, scarabWhirl 1.6).
            e.method_5762(away.field_1352 * 1.0, 0.3, away.field_1350 * 1.0);
            e.field_6037 = true;
            Vfx.impact(level, e.method_5829().method_1005(), Vfx.Palette.PRIMAL, 0.5);
        }
        BossFx.ring(level, player.method_73189().method_1031(0, 1, 0), 3.5, 36, class_2398.field_11227, 1);
        // Four swings at 90-degree steps from the player's yaw cover a full circle.
        for (int k = 0; k < 4; k++) {
            Vfx.swing(level, player.method_73189(), player.method_36454() + k * 90.0f, Vfx.Palette.PRIMAL, 3.0);
        }
        Vfx.ring(level, player.method_73189(), Vfx.Palette.PRIMAL.glow(), 4.2, 10);
        kick(level, player, 0.25);
        return true;
    }

    // ============================================================
    // SHADOW: reap / shadowstep / soulfire.
    // ============================================================

    static boolean reap(class_3218 level, class_1657 player, class_1799 stack) {
        class_243 look = flatLook(player);
        int hits = 0;
        for (class_1309 e : enemies(level, player, player.method_73189(), 5.5)) {
            class_243 to = e.method_73189().method_1020(player.method_73189());
            // A threshold above 0.0 keeps any enemy in the front half-plane of the flat look,
            // which is wider than petalGale's wedge.
            if (new class_243(to.field_1352, 0, to.field_1350).method_1029().method_1026(look) > 0.0) {
                strike(level, player, e, 10.0f);
                hits++;
                Vfx.impact(level, e.method_5829().method_1005(), Vfx.Palette.SHADOW, 0.5);
                // A line from each victim back to the player.
                Vfx.beam(level, e.method_5829().method_1005(), player.method_73189().method_1031(0, 1, 0),
                        Vfx.Palette.SHADOW, 0.25);
            }
        }
        // Healing is 2 per enemy hit, so three victims heal 6. With no victims the heal is 0, yet
        // the ability still returns true.
        player.method_6025(hits * 2.0f);
        // The sweep itself: a horizontal scythe arc in front of the player.
        for (int k = -6; k <= 6; k++) {
            // k from -6 to 6 turns the look by up to ±1.5 in steps of 0.25, giving thirteen points
            // on an arc 4 blocks out at body height.
            class_243 at = player.method_73189().method_1031(0, 1, 0).method_1019(
                    look.method_1024(k * 0.25f).method_1021(4.0));
            level.method_65096(class_2398.field_22246, at.field_1352, at.field_1351, at.field_1350, 3, 0.1, 0.2, 0.1,
                    0.01);
        }
        Vfx.swing(level, player.method_73189(), player.method_36454(), Vfx.Palette.SHADOW, 4.2);
        Vfx.swing(level, player.method_73189().method_1031(0, 0.3, 0), player.method_36454(), Vfx.Palette.SHADOW, 3.2);
        // The aura appears only when at least one enemy was hit.
        if (hits > 0) {
            Vfx.aura(level, player.method_73189(), Vfx.Palette.SHADOW, 1.2);
        }
        return true;
    }

    static boolean shadowstep(class_3218 level, class_1657 player, class_1799 stack) {
        class_1309 target = lookTarget(level, player, 18);
        // As in faeStep, a missing target or a blocked spot returns false, and nothing else
        // happens.
        if (target == null || !teleportBehind(level, player, target)) {
            return false;
        }
        // The self-effect lasts 40 ticks; the target gets its own 40-tick effect on the next line.
        player.method_6092(new class_1293(class_1294.field_5905, 40, 0, true, false, true));
        target.method_37222(new class_1293(class_1294.field_5919, 40, 0), player);
        Vfx.flare(level, player.method_73189().method_1031(0, 1, 0), Vfx.Palette.SHADOW.glow(), 2.0, 8);
        Vfx.smoke(level, player.method_73189().method_1031(0, 0.5, 0), Vfx.Palette.SHADOW.smoke(), 5, 0.5, 1.3);
        Vfx.impact(level, target.method_5829().method_1005(), Vfx.Palette.SHADOW, 0.4);
        return true;
    }

    static boolean soulfire(class_3218 level, class_1657 player, class_1799 stack) {
        // The point is at most 20 blocks out. On a miss it is the ray's far end, so the cloud can
        // land in mid-air.
        class_243 at = lookPoint(level, player, 20);
        cloud(level, player, at, 3.0f, 120, class_2398.field_22246,
                new class_1293(class_1294.field_5921, 1, 0));
        // Enemies within the cloud's 3-block radius also take 5 magic damage once, on cast, on top
        // of whatever the cloud later does.
        for (class_1309 e : enemies(level, player, at, 3.0)) {
            magic(level, player, e, 5.0f);
        }
        muzzle(level, player, Vfx.Palette.SHADOW, 0.9);
        // The beam starts one block ahead of the eye and ends half a block above the landing
        // point.
        Vfx.beam(level, eye(player).method_1019(player.method_5720()), at.method_1031(0, 0.5, 0), Vfx.Palette.SHADOW,
                0.3);
        Vfx.pillar(level, at, Vfx.Palette.SHADOW, 4.0, 0.9);
        Vfx.aura(level, at, Vfx.Palette.SHADOW, 3.0);
        return true;
    }

    // ============================================================
    // MIRE: root snare / blood drain / toxic glob.
    // ============================================================

    static boolean rootSnare(class_3218 level, class_1657 player, class_1799 stack) {
        class_1309 target = lookTarget(level, player, 24);
        // Without a target in the 24-block cone, the ability returns false and nothing is spent.
        if (target == null) {
            return false;
        }
        magic(level, player, target, 6.0f);
        // A 70-tick effect at amplifier 5, the highest amplifier in the file, is paired with
        // zeroed velocity on the next line to hold the target in place.
        target.method_37222(new class_1293(class_1294.field_5909, 70, 5), player);
        target.method_18800(0, 0, 0);
        target.field_6037 = true;
        // Root debris bursts up from under the victim.
        level.method_65096(new class_2388(class_2398.field_11217, class_2246.field_37546.method_9564()),
                target.method_23317(), target.method_23318() + 0.5, target.method_23321(), 40, 0.5, 0.6, 0.5, 0.15);
        muzzle(level, player, Vfx.Palette.MIRE, 0.8);
        Vfx.ring(level, target.method_73189(), Vfx.Palette.MIRE.glow(), 1.8, 14);
        Vfx.ring(level, target.method_73189(), Vfx.Palette.MIRE.core(), 1.0, 10);
        Vfx.pillar(level, target.method_73189(), Vfx.Palette.MIRE, 2.2, 0.6);
        Vfx.shards(level, target.method_73189().method_1031(0, 0.3, 0), Vfx.Palette.MIRE.smoke(), 6, 0.35);
        return true;
    }

    static boolean bloodDrain(class_3218 level, class_1657 player, class_1799 stack) {
        // Healing is counted as 2 per enemy touched, separate from the 4 damage each takes. Three
        // enemies in range give 6 healing.
        float drained = 0;
        for (class_1309 e : enemies(level, player, player.method_73189(), 6.0)) {
            magic(level, player, e, 4.0f);
            drained += 2.0f;
            // A living line from each drained foe back to you.
            beamLine(level, e.method_5829().method_1005(), player.method_73189().method_1031(0, 1, 0),
                    Vfx.Palette.MIRE, 0.3, class_2398.field_11209, 0.8);
            Vfx.impact(level, e.method_5829().method_1005(), Vfx.Palette.MIRE, 0.35);
        }
        // Zero means no enemy was within 6 blocks. Since the loop did nothing, returning false
        // leaves no damage and no visuals behind.
        if (drained == 0) {
            return false;
        }
        player.method_6025(drained);
        Vfx.gather(level, player.method_73189().method_1031(0, 1, 0), Vfx.Palette.MIRE, 2.5, 14);
        Vfx.aura(level, player.method_73189(), Vfx.Palette.MIRE, 1.4);
        return true;
    }

    static boolean toxicGlob(class_3218 level, class_1657 player, class_1799 stack) {
        BossBolt b = bolt(level, player, BossBolt.Style.SPORE, 0.9, 6.0f);
        // The 0.2 upward nudge is added before scaling by 0.9, so the glob starts above the look
        // line.
        b.method_18799(player.method_5720().method_1031(0, 0.2, 0).method_1021(0.9));
        // Gravity 0.04 bends the glob into an arc before it bursts over 2.6 blocks with a 100-tick
        // effect at amplifier 1.
        b.gravity(0.04).aoe(2.6).effect(new class_1293(class_1294.field_5899, 100, 1));
        muzzle(level, player, Vfx.Palette.MIRE, 1.0);
        Vfx.smoke(level, eye(player).method_1019(player.method_5720().method_1021(1.2)), Vfx.Palette.MIRE.smoke(), 3,
                0.3, 0.9);
        return true;
    }

    // ============================================================
    // SAND: sand slash / solar beam / scarab whirl.
    // ============================================================

    static boolean sandSlash(class_3218 level, class_1657 player, class_1799 stack) {
        class_243 from = player.method_73189().method_1031(0, 1, 0);
        class_243 dir = flatLook(player);
        // The desert parts.
        for (int k = 1; k <= 8; k++) {
            class_243 at = from.method_1019(dir.method_1021(k));
            // The sand particles sit half a block below the body-height line, near the ground
            // along the cut.
            level.method_65096(new class_2388(class_2398.field_11217, class_2246.field_10102.method_9564()),
                    at.field_1352, at.field_1351 - 0.5, at.field_1350, 12, 0.5, 0.4, 0.5, 0.1);
        }
        // The damage strip is 8 long and 1.3 either side, matching the eight particle points drawn
        // above.
        for (class_1309 e : alongLine(level, player, from, dir, 8, 1.3)) {
            strike(level, player, e, 9.0f);
            // Each victim also gets a 40-tick effect, the same one shadowstep and supernova apply.
            e.method_37222(new class_1293(class_1294.field_5919, 40, 0), player);
            Vfx.impact(level, e.method_5829().method_1005(), Vfx.Palette.SAND, 0.5);
        }
        Vfx.swing(level, player.method_73189(), player.method_36454(), Vfx.Palette.SAND, 3.4);
        // Pale arcs and dust along the cut.
        for (int k = 2; k <= 8; k += 2) {
            // Steps 2, 4, 6 and 8 give four arcs of growing size, 1.6 + 0.2k, from 2.0 to 3.2.
            class_243 at = from.method_1019(dir.method_1021(k));
            Vfx.slash(level, at, player.method_36454(), Vfx.Palette.SAND.glow(), 1.6 + k * 0.2);
            Vfx.smoke(level, at.method_1031(0, -0.6, 0), Vfx.Palette.SAND.smoke(), 2, 0.4, 1.1);
        }
        return true;
    }

    static boolean solarBeam(class_3218 level, class_1657 player, class_1799 stack) {
        class_1309 target = lookTarget(level, player, 24);
        // With a target, the beam ends at its box centre. Otherwise it ends where a 24-block ray
        // stops, so the beam is drawn either way.
        class_243 end = target != null ? target.method_5829().method_1005() : lookPoint(level, player, 24);
        beamLine(level, eye(player).method_1019(player.method_5720()), end, Vfx.Palette.SAND, 0.55,
                class_2398.field_11207, 0.4);
        muzzle(level, player, Vfx.Palette.SAND, 1.2);
        Vfx.flare(level, end, Vfx.Palette.SAND.core(), 2.4, 8);
        Vfx.ring(level, end, Vfx.Palette.SAND.glow(), 1.6, 10);
        // Damage and fire happen only when a target was found, yet the ability returns true even
        // when the beam hits nothing.
        if (target != null) {
            magic(level, player, target, 12.0f);
            target.method_5639(4.0f);
            Vfx.impact(level, end, Vfx.Palette.SAND, 0.7);
        }
        return true;
    }

    static boolean scarabWhirl(class_3218 level, class_1657 player, class_1799 stack) {
        // Radius 4.2 again matches the closing glow ring.
        for (class_1309 e : enemies(level, player, player.method_73189(), 4.2)) {
            strike(level, player, e, 8.0f);
            class_243 away = e.method_73189().method_1020(player.method_73189()).method_1029();
            // The horizontal shove of 1.6 is the strongest radial knockback in the file.
            e.method_5762(away.field_1352 * 1.6, 0.4, away.field_1350 * 1.6);
            e.field_6037 = true;
            Vfx.impact(level, e.method_5829().method_1005(), Vfx.Palette.SAND, 0.45);
        }
        BossFx.ring(level, player.method_73189().method_1031(0, 1, 0), 3.5, 30, class_2398.field_29642, 2);
        // Three swings 120 degrees apart cover the full circle, one fewer than whirlwind's four.
        for (int k = 0; k < 3; k++) {
            Vfx.swing(level, player.method_73189(), player.method_36454() + k * 120.0f, Vfx.Palette.SAND, 3.0);
        }
        Vfx.ring(level, player.method_73189(), Vfx.Palette.SAND.glow(), 4.2, 10);
        Vfx.sparks(level, player.method_73189().method_1031(0, 1, 0), Vfx.Palette.SAND.core(), 14, 0.45, 0.2);
        kick(level, player, 0.2);
        return true;
    }

    // ============================================================
    // SPORE: spore burst / root eruption / mushroom bombs.
    // ============================================================

    static boolean sporeBurst(class_3218 level, class_1657 player, class_1799 stack) {
        // the cloud only shows the spores: it would poison its caster, who stands in it, too
        cloud(level, player, player.method_73189(), 4.0f, 120, class_2398.field_28803, null);
        // The cloud carries no effect, so enemies within its 4-block radius get the effect here
        // instead: once, 100 ticks at amplifier 1.
        for (class_1309 e : enemies(level, player, player.method_73189(), 4.0)) {
            e.method_37222(new class_1293(class_1294.field_5899, 100, 1), player);
        }
        Vfx.ring(level, player.method_73189(), Vfx.Palette.SPORE.glow(), 4.0, 16);
        Vfx.flare(level, player.method_73189().method_1031(0, 1, 0), Vfx.Palette.SPORE.glow(), 3.0, 8);
        Vfx.smoke(level, player.method_73189().method_1031(0, 0.5, 0), Vfx.Palette.SPORE.smoke(), 10, 2.0, 2.0);
        Vfx.embers(level, player.method_73189().method_1031(0, 0.5, 0), Vfx.Palette.SPORE.core(), 18, 2.5);
        return true;
    }

    static boolean rootEruption(class_3218 level, class_1657 player, class_1799 stack) {
        class_243 dir = flatLook(player);
        // The yaw comes from atan2 of the flat direction and is left in radians with no
        // conversion. It is handed to each spawned class_1669.
        float yaw = (float) class_3532.method_15349(dir.field_1350, dir.field_1352);
        for (int k = 0; k < 12; k++) {
            // Twelve spots run from 1.5 blocks out in steps of 1.1, so the last is at 1.5 + 11 ×
            // 1.1 = 13.6 blocks.
            class_243 at = player.method_73189().method_1019(dir.method_1021(1.5 + k * 1.1));
            class_243 ground = BossFx.ground(level, at.field_1352, at.field_1351, at.field_1350);
            // A spot where BossFx.ground returns null is skipped entirely: no spawn, marker or
            // pillar. Gaps in the terrain leave gaps in the line.
            if (ground != null) {
                // k is passed alongside the yaw, so each spawn gets a value that rises with
                // distance. The warning's duration, 6 + k, rises the same way.
                level.method_8649(new class_1669(level, ground.field_1352, ground.field_1351, ground.field_1350,
                        yaw, k, player));
                Vfx.warn(level, ground, Vfx.Palette.SPORE, 0.9, 6 + k);
                // Pillars appear only at even k, on every other ground spot.
                if (k % 2 == 0) {
                    Vfx.pillar(level, ground, Vfx.Palette.SPORE, 1.8, 0.5);
                }
            }
        }
        Vfx.shockwave(level, player.method_73189(), Vfx.Palette.SPORE, 2.5);
        kick(level, player, 0.3);
        return true;
    }

    static boolean mushroomBombs(class_3218 level, class_1657 player, class_1799 stack) {
        for (int k = -1; k <= 1; k++) {
            BossBolt b = bolt(level, player, BossBolt.Style.SPORE, 0.8, 6.0f);
            // k = -1, 0, 1 gives three bombs, turned by ±0.15. The 0.3 upward nudge, larger than
            // toxicGlob's 0.2, with gravity 0.05 lobs them higher.
            b.method_18799(player.method_5720().method_1024(k * 0.15f).method_1031(0, 0.3, 0).method_1021(0.8));
            b.gravity(0.05).aoe(2.2).effect(new class_1293(class_1294.field_5899, 80, 0));
        }
        muzzle(level, player, Vfx.Palette.SPORE, 1.0);
        Vfx.smoke(level, eye(player).method_1019(player.method_5720().method_1021(1.2)), Vfx.Palette.SPORE.smoke(), 4,
                0.4, 1.0);
        return true;
    }

    // ============================================================
    // ARCANE: rune missiles / arcane beam / gravity sigil.
    // ============================================================

    static boolean runeMissiles(class_3218 level, class_1657 player, class_1799 stack) {
        // The possibly null target is looked up once for the 30-block cone and shared by all three
        // missiles.
        class_1309 target = lookTarget(level, player, 30);
        for (int k = -1; k <= 1; k++) {
            BossBolt b = bolt(level, player, BossBolt.Style.RUNE, 0.6, 6.0f);
            // Turns of -0.5, 0 and 0.5 make the widest fan in the file. The 0.25 upward nudge
            // comes before the 0.6 scale, and homing pulls them back in.
            b.method_18799(player.method_5720().method_1024(k * 0.5f)
                    .method_1031(0, 0.25, 0).method_1021(0.6));
            b.homing(target, 0.09).life(100);
        }
        Vfx.gather(level, eye(player).method_1019(player.method_5720().method_1021(1.1)), Vfx.Palette.ARCANE, 1.5, 12);
        muzzle(level, player, Vfx.Palette.ARCANE, 1.0);
        Vfx.ring(level, player.method_73189(), Vfx.Palette.ARCANE.glow(), 1.6, 12);
        return true;
    }

    static boolean arcaneBeam(class_3218 level, class_1657 player, class_1799 stack) {
        class_243 from = eye(player);
        class_243 dir = player.method_5720();
        // The end point stops at the first block within 24, so the beam and its damage stop at
        // walls.
        class_243 end = lookPoint(level, player, 24);
        beamLine(level, from.method_1019(dir), end, Vfx.Palette.ARCANE, 0.6, class_2398.field_11208, 0.9);
        muzzle(level, player, Vfx.Palette.ARCANE, 1.3);
        Vfx.flare(level, end, Vfx.Palette.ARCANE.core(), 2.2, 8);
        Vfx.ring(level, end, Vfx.Palette.ARCANE.glow(), 1.5, 10);
        Vfx.sparks(level, end, Vfx.Palette.ARCANE.core(), 10, 0.35, 0.2);
        // The strip's length is the eye-to-end distance, so only enemies between the caster and
        // the stopping point are hit. dir is the raw look, which has the unit length alongLine
        // needs.
        for (class_1309 e : alongLine(level, player, from, dir, from.method_1022(end), 0.9)) {
            magic(level, player, e, 10.0f);
            Vfx.impact(level, e.method_5829().method_1005(), Vfx.Palette.ARCANE, 0.5);
        }
        return true;
    }

    static boolean gravitySigil(class_3218 level, class_1657 player, class_1799 stack) {
        class_243 at = lookPoint(level, player, 20);
        // The list is kept, so the trail loop below draws over exactly the enemies that were
        // affected, without a second query.
        List<class_1309> lifted = enemies(level, player, at, 4.0);
        for (class_1309 e : lifted) {
            // A 30-tick effect at amplifier 3, plus 4 magic damage, for every enemy within 4
            // blocks of the point.
            e.method_37222(new class_1293(class_1294.field_5902, 30, 3), player);
            magic(level, player, e, 4.0f);
        }
        BossFx.ring(level, at.method_1031(0, 0.2, 0), 4.0, 32, class_2398.field_11215, 3);
        Vfx.ring(level, at, Vfx.Palette.ARCANE.glow(), 4.0, 20);
        Vfx.ring(level, at, Vfx.Palette.ARCANE.core(), 2.2, 16);
        Vfx.pillar(level, at, Vfx.Palette.ARCANE, 5.0, 1.2);
        for (class_1309 e : lifted) {
            Vfx.trail(level, e.method_5829().method_1005(), Vfx.Palette.ARCANE, 0.8);
        }
        kick(level, player, 0.2);
        return true;
    }

    // ============================================================
    // STAR: meteor lance / halo blades / supernova.
    // ============================================================

    static boolean meteorLance(class_3218 level, class_1657 player, class_1799 stack) {
        // A single fast bolt, speed 1.6, with the largest area here at 3.0 blocks and 14 damage.
        bolt(level, player, BossBolt.Style.STAR, 1.6, 14.0f).aoe(3.0);
        muzzle(level, player, Vfx.Palette.STAR, 1.4);
        Vfx.sparks(level, eye(player).method_1019(player.method_5720().method_1021(1.1)), Vfx.Palette.STAR.glow(), 10,
                0.35, 0.2);
        return true;
    }

    static boolean haloBlades(class_3218 level, class_1657 player, class_1799 stack) {
        class_1309 target = lookTarget(level, player, 28);
        // Stepping k by 2 gives only -1 and 1: two blades turned by ±0.6, with none straight
        // ahead.
        for (int k = -1; k <= 1; k += 2) {
            BossBolt b = bolt(level, player, BossBolt.Style.STAR, 0.7, 7.0f);
            b.method_18799(player.method_5720().method_1024(k * 0.6f).method_1021(0.7));
            b.homing(target, 0.1).life(90);
        }
        muzzle(level, player, Vfx.Palette.STAR, 1.0);
        Vfx.ring(level, player.method_73189().method_1031(0, 1.2, 0), Vfx.Palette.STAR.glow(), 1.4, 10);
        return true;
    }

    static boolean supernova(class_3218 level, class_1657 player, class_1799 stack) {
        // The widest self-centred burst at 7 blocks: 14 magic damage, a 60-tick effect and an
        // outward shove of 1.5 with 0.5 up.
        for (class_1309 e : enemies(level, player, player.method_73189(), 7.0)) {
            magic(level, player, e, 14.0f);
            e.method_37222(new class_1293(class_1294.field_5919, 60, 0), player);
            Vfx.impact(level, e.method_5829().method_1005(), Vfx.Palette.STAR, 0.6);
            class_243 away = e.method_73189().method_1020(player.method_73189()).method_1029();
            e.method_5762(away.field_1352 * 1.5, 0.5, away.field_1350 * 1.5);
            e.field_6037 = true;
        }
        // 200 particles are spread tightly around the body, and the next call adds 120 more over a
        // wide 3 by 1.5 by 3 area.
        level.method_65096(class_2398.field_11248, player.method_23317(), player.method_23318() + 1,
                player.method_23321(), 200, 0.5, 0.5, 0.5, 0.5);
        level.method_65096(class_2398.field_11207, player.method_23317(), player.method_23318() + 1,
                player.method_23321(), 120, 3.0, 1.5, 3.0, 0.1);
        Vfx.explosion(level, player.method_73189().method_1031(0, 1, 0), Vfx.Palette.STAR, 3.0);
        Vfx.shockwave(level, player.method_73189(), Vfx.Palette.STAR, 7.0);
        Vfx.pillar(level, player.method_73189(), Vfx.Palette.STAR, 9.0, 1.4);
        // The colour and the other screen values are passed to Vfx as they stand.
        Vfx.screen(level, player.method_73189(), 2.0, 0.5, 10, 0xFFF4D0, 0.3f);
        return true;
    }

    // ============ shared hit vocabulary ============

    /** The small spark shown on a struck target. */
    static void hitSpark(class_3218 level, class_1309 target, Vfx.Palette p) {
        // Both layers share the target's box centre: the glow flare first, then the core sparks.
        class_243 c = target.method_5829().method_1005();
        Vfx.flare(level, c, p.glow(), 1.1, 5);
        Vfx.sparks(level, c, p.core(), 4, 0.22, 0.16);
    }

    // ============ on-hit effects ============

    /** No on-hit effect. */
    static void none(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {}

    /** One hit in five deals extra magic damage with a void burst. */
    static void voidBurst(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // The attacker's random source decides, with a roll under 0.20 succeeding on average one
        // hit in five. On failure nothing happens at all.
        if (attacker.method_59922().method_43057() < 0.20f) {
            // The attacker is passed as both direct and indirect source, as the player is in
            // magic, so the bonus is credited to the attacker.
            target.method_64397(level, attacker.method_48923().method_48815(attacker, attacker), 5.0f);
            level.method_65096(class_2398.field_23190, target.method_23317(), target.method_23318() + 1,
                    target.method_23321(), 30, 0.4, 0.6, 0.4, 0.2);
            Vfx.impact(level, target.method_5829().method_1005(), Vfx.Palette.VOID, 0.6);
            Vfx.ring(level, target.method_73189(), Vfx.Palette.VOID.glow(), 1.4, 10);
        }
    }

    /** Knocks the target upward. */
    static void launch(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // Pure vertical motion of 0.5 and no damage; the weapon's own hit supplies the damage.
        target.method_5762(0, 0.5, 0);
        target.field_6037 = true;
        hitSpark(level, target, Vfx.Palette.VOID);
        Vfx.ring(level, target.method_73189(), Vfx.Palette.VOID.glow(), 1.0, 8);
    }

    /** Sets the target alight. */
    static void ignite(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // The target is set alight with a value of 4.0 and gets the fire spark, but takes no extra
        // damage.
        target.method_5639(4.0f);
        hitSpark(level, target, Vfx.Palette.FIRE);
    }

    /** Sets the target alight and deals a little extra damage. */
    static void scorch(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        target.method_5639(4.0f);
        // The extra 2 damage uses a source made by method_48813 with no arguments, rather than one
        // built from the attacker.
        target.method_64397(level, attacker.method_48923().method_48813(), 2.0f);
        hitSpark(level, target, Vfx.Palette.FIRE);
        Vfx.embers(level, target.method_5829().method_1005(), Vfx.Palette.FIRE.core(), 5, 0.4);
    }

    /** Slows and freezes the target; freezing is capped a little past the freeze threshold. */
    static void chill(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        target.method_37222(new class_1293(class_1294.field_5909, 60, 1), attacker);
        // The addition is clamped to 40 past the value method_32312 returns. With 140 there, a
        // count of 100 becomes min(160, 180) = 160, and 150 becomes min(210, 180) = 180. Repeated
        // hits level off at 180.
        target.method_32317(Math.min(target.method_32315() + 60, target.method_32312() + 40));
        hitSpark(level, target, Vfx.Palette.FROST);
        Vfx.shards(level, target.method_5829().method_1005(), Vfx.Palette.FROST.core(), 3, 0.25);
    }

    /** Applies a status effect to the target. */
    static void poison(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // The effect lasts 80 ticks at amplifier 1 and is credited to the attacker.
        target.method_37222(new class_1293(class_1294.field_5899, 80, 1), attacker);
        hitSpark(level, target, Vfx.Palette.MIRE);
    }

    /** Knocks the target away from the attacker. */
    static void knockFlying(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // The direction runs from the attacker to the target, so the shove always points away from
        // whoever struck.
        class_243 away = target.method_73189().method_1020(attacker.method_73189()).method_1029();
        target.method_5762(away.field_1352 * 1.4, 0.45, away.field_1350 * 1.4);
        target.field_6037 = true;
        Vfx.impact(level, target.method_5829().method_1005(), Vfx.Palette.PRIMAL, 0.55);
    }

    /** Applies a status effect and shows a slash on the target. */
    static void rend(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // This is the same 60-tick effect that wither applies; rend adds a slash drawn along the
        // attacker's yaw.
        target.method_37222(new class_1293(class_1294.field_5920, 60, 0), attacker);
        hitSpark(level, target, Vfx.Palette.PRIMAL);
        Vfx.slash(level, target.method_5829().method_1005(), attacker.method_36454(), Vfx.Palette.PRIMAL.glow(), 1.4);
    }

    /** Heals the attacker on each hit. */
    static void lifesteal(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // The heal is a flat 2 per hit, whatever damage the hit dealt.
        attacker.method_6025(2.0f);
        level.method_65096(class_2398.field_11209, target.method_23317(), target.method_23318() + 1,
                target.method_23321(), 4, 0.3, 0.3, 0.3, 0.05);
        hitSpark(level, target, Vfx.Palette.SHADOW);
        // The beam runs from the target's centre to one block above the attacker's feet, tying the
        // heal to its source.
        Vfx.beam(level, target.method_5829().method_1005(), attacker.method_73189().method_1031(0, 1, 0),
                Vfx.Palette.SHADOW, 0.2);
    }

    /** Briefly blinds the target. */
    static void blind(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // A 30-tick effect, shorter than the 40 ticks used by shadowstep and sandSlash.
        target.method_37222(new class_1293(class_1294.field_5919, 30, 0), attacker);
        hitSpark(level, target, Vfx.Palette.SHADOW);
    }

    /** Applies a status effect to the target. */
    static void wither(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // Same effect and length as rend, but with the sand palette and no slash.
        target.method_37222(new class_1293(class_1294.field_5920, 60, 0), attacker);
        hitSpark(level, target, Vfx.Palette.SAND);
    }

    /** Deals extra magic damage. */
    static void arcane(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // 3 extra magic damage on every hit, credited to the attacker as in voidBurst, but with no
        // chance roll.
        target.method_64397(level, attacker.method_48923().method_48815(attacker, attacker), 3.0f);
        level.method_65096(class_2398.field_11208, target.method_23317(), target.method_23318() + 1,
                target.method_23321(), 10, 0.3, 0.5, 0.3, 0.1);
        Vfx.impact(level, target.method_5829().method_1005(), Vfx.Palette.ARCANE, 0.4);
    }

    /** Makes the target glow. */
    static void glow(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // A 100-tick effect with the star-palette spark.
        target.method_37222(new class_1293(class_1294.field_5912, 100, 0), attacker);
        hitSpark(level, target, Vfx.Palette.STAR);
    }
}
