package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.boss.entity.WardenShade;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_3730;

import org.jspecify.annotations.Nullable;

/**
 * Shared combat primitives for bosses and their minions: target queries, strikes,
 * telegraphs, hazards, and the particles and {@link Vfx} effects that show them.
 */
public final class BossFx {
    private BossFx() {}

    /** The boss currently calling in, so helpers know how to scale. Null when none is set. */
    private static @Nullable MysticalBoss current;

    /**
     * This static is never cleared here. It stays set until the next call, and strike and slam set
     * it themselves. Every helper that reads pal() or big() without a caster argument follows
     * whichever boss set it last.
     */
    public static void current(@Nullable MysticalBoss boss) { current = boss; }

    /** The active palette, defaulting to void so helpers never need to null-check. */
    public static Vfx.Palette pal() { return current != null ? current.palette() : Vfx.Palette.VOID; }

    /** The attacker's own palette if it is a boss, otherwise the active palette. */
    private static Vfx.Palette pal(class_1309 attacker) {
        return attacker instanceof MysticalBoss mb ? mb.palette() : pal();
    }

    /** Whether the active caster is an actual boss rather than a minion; true when none is set. */
    private static boolean big() { return current == null || current.isBoss(); }

    /**
     * Palette by id, for things that have no caster at hand. {@code id} is a boss id
     * or a minion id (minions resolve to their parent through {@link RealmMobs}).
     */
    public static Vfx.Palette paletteFor(String id) {
        String boss = id;
        // A minion id is swapped for its parent boss id before the switch. Any id that matches
        // nothing gets VOID.
        RealmMobs.Kind minion = RealmMobs.kind(id);
        if (minion != null) boss = minion.boss();
        return switch (boss) {
            case "pyraxis" -> Vfx.Palette.FIRE;
            case "hrimthane" -> Vfx.Palette.FROST;
            case "lirael" -> Vfx.Palette.FAE;
            case "grothmaw" -> Vfx.Palette.PRIMAL;
            case "hollow_warden", "warden_shade" -> Vfx.Palette.SHADOW;
            case "bogrot" -> Vfx.Palette.MIRE;
            case "sekhmar" -> Vfx.Palette.SAND;
            case "mycelord" -> Vfx.Palette.SPORE;
            case "archon" -> Vfx.Palette.ARCANE;
            case "astrael" -> Vfx.Palette.STAR;
            default -> Vfx.Palette.VOID;
        };
    }

    /** Living targets to hurt: not the boss, not other bosses, not a warden's own shades. */
    public static List<class_1309> victims(class_3218 level, class_1309 boss, class_243 center, double radius) {
        // The box reaches only 0.75 of the radius up and down, and the distance check then trims
        // it to a sphere. For radius 4 the box is ±4, ±3, ±4, so a target 3.5 blocks straight
        // above is never returned.
        return level.method_8390(class_1309.class,
                new class_238(center, center).method_1009(radius, radius * 0.75, radius),
                e -> e != boss
                        && e.method_5805()
                        && !(e instanceof MysticalBoss)
                        && !(e instanceof WardenShade)
                        // Creative and spectator players are not struck.
                        && !(e instanceof class_1657 pl && (pl.method_68878() || pl.method_7325()))
                        && e.method_73189().method_1025(center) <= radius * radius);
    }

    /**
     * Living targets to hurt. For a player owner this is every living entity except
     * players, armor stands and the owner's own tamed pets. For anyone else it is
     * the same set as {@link #victims}.
     */
    public static List<class_1309> enemies(class_3218 level, class_1309 owner, class_243 center, double radius) {
        // A player owner must not hit other players, armor stands or their own pets. Every other
        // owner falls through to the boss rules in victims.
        if (owner instanceof class_1657) {
            return level.method_8390(class_1309.class,
                    new class_238(center, center).method_1009(radius, radius * 0.75, radius),
                    e -> e != owner
                            && e.method_5805()
                            && !(e instanceof class_1657)
                            && !(e instanceof class_1531)
                            && !(e instanceof class_1321 tamed && tamed.method_6171(owner))
                            && e.method_73189().method_1025(center) <= radius * radius);
        }
        return victims(level, owner, center, radius);
    }

    /** Ground shockwave: ring out, deal, knock away, kick up dust. */
    public static void shockwave(class_3218 level, class_1309 boss, class_243 center, double radius, float damage, double push) {
        class_1282 src = boss.method_48923().method_48812(boss);
        for (class_1309 e : victims(level, boss, center, radius)) {
            // victims already keeps only targets within the radius, so dist is at most radius and
            // falloff stays in 0..1.
            double dist = Math.sqrt(e.method_73189().method_1025(center));
            float falloff = (float) (1.0 - dist / radius);
            // Damage runs from 40% at the edge to 100% at the center. For damage 10, radius 4 and
            // dist 2, falloff is 0.5 and the hit is 10 × 0.7 = 7.
            e.method_64397(level, src, damage * (0.4f + 0.6f * falloff));
            class_243 away = new class_243(e.method_23317() - center.field_1352, 0,
                    e.method_23321() - center.field_1350);
            // A target exactly over the center has no horizontal direction, so it is pushed along
            // +x instead of normalizing a zero vector.
            away = away.method_1027() < 0.0001 ? new class_243(1, 0, 0) : away.method_1029();
            // Horizontal push scales from 0.5× at the edge to 1.5× at the center. Lift runs from
            // 0.35 to 0.7.
            e.method_5762(away.field_1352 * push * (0.5 + falloff), 0.35 + 0.35 * falloff,
                    away.field_1350 * push * (0.5 + falloff));
            e.field_6037 = true;
        }
        // Dust from the block under the center, or generic dust over air.
        class_2680 under = level.method_8320(class_2338.method_49638(center).method_10074());
        var dust = under.method_26215()
                ? class_2398.field_11204
                : new class_2388(class_2398.field_11217, under);
        ring(level, center.method_1031(0, 0.2, 0), radius * 0.5, 32, dust, 3);
        ring(level, center.method_1031(0, 0.2, 0), radius, 48, dust, 3);
        level.method_65096(class_2398.field_11236, center.field_1352, center.field_1351 + 0.5, center.field_1350,
                3, radius * 0.2, 0.2, radius * 0.2, 0);
        // big() reads the static caster, not the boss argument. Callers that skip slam must set
        // current first, or the ring size follows the previous caster.
        if (big()) Vfx.shockwave(level, center, pal(boss), radius);
        else {
            // Minions get a lighter ring and flare instead of the full shockwave.
            Vfx.ring(level, center, pal(boss).glow(), radius, 10);
            Vfx.flare(level, center.method_1031(0, 0.3, 0), pal(boss).core(), radius * 0.5, 5);
        }
    }

    /**
     * Cone in front of the boss; targets closer than one block always count.
     * Draws nothing, so callers show the telegraph themselves.
     */
    public static void cone(class_3218 level, class_1309 boss, double range, float halfAngleDeg, Consumer<class_1309> effect) {
        // The query sphere is centered at mid-height. The angle test below uses only horizontal
        // offsets and the yaw, so pitch and height difference never narrow the cone.
        class_243 eye = boss.method_73189().method_1031(0, boss.method_17682() * 0.5, 0);
        class_243 facing = class_243.method_1030(0, boss.method_36454());
        for (class_1309 e : victims(level, boss, eye, range)) {
            class_243 to = new class_243(e.method_23317() - boss.method_23317(), 0,
                    e.method_23321() - boss.method_23321());
            // Squared length under 1 means within one block horizontally. This also keeps the next
            // line from normalizing a near-zero vector.
            if (to.method_1027() < 1.0) { effect.accept(e); continue; }
            // The dot product is clamped because rounding can push it just past ±1, where acos
            // returns NaN. A NaN angle fails the <= test and would silently drop the target.
            double ang = Math.toDegrees(Math.acos(class_3532.method_15350(to.method_1029().method_1026(facing), -1, 1)));
            if (ang <= halfAngleDeg) effect.accept(e);
        }
    }

    /**
     * A melee swing: sweep a cone, deal the damage, and knock the hit targets back.
     * The swing effect is smaller when the active caster is a minion.
     */
    public static void melee(class_3218 level, class_1309 boss, double range, float halfAngle, float damage, double knock) {
        class_1282 src = boss.method_48923().method_48812(boss);
        Vfx.Palette pal = pal(boss);
        // The swing is drawn before any hit and is shown even when the cone catches nobody.
        Vfx.swing(level, boss.method_73189(), boss.method_36454(), pal, range * (big() ? 1.0 : 0.7));
        cone(level, boss, range, halfAngle, e -> {
            // The impact and knockback apply only when the hurt call returns true. A target that
            // took no damage is not shoved.
            if (e.method_64397(level, src, damage)) {
                Vfx.impact(level, e.method_73189().method_1031(0, e.method_17682() * 0.5, 0), pal, big() ? 0.7 : 0.35);
                class_243 out = new class_243(e.method_23317() - boss.method_23317(), 0,
                        e.method_23321() - boss.method_23321()).method_1029();
                e.method_5762(out.field_1352 * knock, 0.25 + knock * 0.15, out.field_1350 * knock);
                e.field_6037 = true;
            }
        });
    }

    /** Apply a status effect to everyone in an area. */
    public static void effect(class_3218 level, class_1309 boss, class_243 center, double radius, class_1293 inst) {
        // Each target gets its own new instance built from inst, so no two entities share one
        // effect instance.
        for (class_1309 e : victims(level, boss, center, radius)) e.method_37222(new class_1293(inst), boss);
    }

    /** A ring of evenly spaced particle points at a radius. The workhorse for every readable telegraph. */
    public static void ring(class_3218 level, class_243 center, double radius, int points, class_2394 type, int n) {
        for (int i = 0; i < points; i++) {
            // Points are spaced 2π / points apart. With points 0 nothing is drawn.
            double ang = i * Math.PI * 2 / points;
            level.method_65096(type, center.field_1352 + Math.cos(ang) * radius, center.field_1351,
                    center.field_1350 + Math.sin(ang) * radius, n, 0.15, 0.1, 0.15, 0.02);
        }
    }

    /** A dashed line of particles between two points, for beams and charges. */
    public static void line(class_3218 level, class_243 a, class_243 b, class_2394 type, double spacing) {
        // Every third tick a beam effect is drawn over the dotted line.
        if (level.method_75260() % 3L == 0L) Vfx.beam(level, a, b, pal(), big() ? 0.55 : 0.3);
        class_243 step = b.method_1020(a);
        double len = step.method_1033();
        // Spacing must be positive or this loop never ends. A zero-length line draws nothing,
        // which also avoids dividing by len. The end point b itself gets no dot.
        for (double d = 0; d < len; d += spacing) {
            class_243 p = a.method_1019(step.method_1021(d / len));
            level.method_65096(type, p.field_1352, p.field_1351, p.field_1350, 1, 0.05, 0.05, 0.05, 0);
        }
    }

    /** A puff of particles around a point, for casting and impacts. */
    public static void burst(class_3218 level, class_243 center, class_2394 type, int n, double spread, double speed) {
        level.method_65096(type, center.field_1352, center.field_1351, center.field_1350, n, spread, spread, spread, speed);
        // And flares and sparks at the same point, in the active palette.
        Vfx.Palette pal = pal();
        Vfx.flare(level, center, pal.glow(), 1.2 + spread * 1.5, 8);
        Vfx.flare(level, center, pal.core(), 0.6 + spread * 0.8, 5);
        // The spark count is 4 + n / 3, capped at 24. For n = 30 it is 14, and from n = 60 up it
        // stays at 24.
        Vfx.sparks(level, center, pal.core(), Math.min(24, 4 + n / 3), 0.2 + speed * 2.0 + spread * 0.15, 0.2);
    }

    /**
     * A ground point near the given position: walks down from six blocks above it
     * until it finds a solid block with air on top. Null when no floor is found nearby.
     */
    public static @Nullable class_243 ground(class_3218 level, double x, double y, double z) {
        // The scan starts 6 blocks up and takes 18 steps, covering y + 6 down to y − 11. The
        // returned point sits on top of the solid block found.
        class_2338.class_2339 pos = class_2338.method_49637(x, y + 6, z).method_25503();
        for (int i = 0; i < 18; i++) {
            if (!level.method_8320(pos).method_26215() && level.method_8320(pos.method_10084()).method_26215()) {
                return new class_243(x, pos.method_10264() + 1, z);
            }
            pos.method_10100(0, -1, 0);
        }
        // Fall back to the surface map for ground far below the start column.
        class_2338 top = level.method_8598(class_2902.class_2903.field_13203, class_2338.method_49637(x, y, z));
        // The surface-map result is accepted only within 12 blocks of y. Anything farther gives
        // null.
        return Math.abs(top.method_10264() - y) < 12 ? class_243.method_24955(top) : null;
    }

    /** A spot on the ground in a ring around a point, for circling and summoning. */
    public static class_243 around(class_3218 level, class_1309 boss, class_243 center, double minR, double maxR) {
        // This makes up to 8 random tries, then returns the center itself. The result is never
        // null, but after a failed search it may not be on the ground.
        for (int tries = 0; tries < 8; tries++) {
            double ang = boss.method_59922().method_43058() * Math.PI * 2;
            // The radius is uniform between minR and maxR, not uniform by area, so spots cluster
            // toward the inner edge.
            double r = minR + boss.method_59922().method_43058() * (maxR - minR);
            class_243 g = ground(level, center.field_1352 + Math.cos(ang) * r, center.field_1351,
                    center.field_1350 + Math.sin(ang) * r);
            if (g != null) return g;
        }
        return center;
    }

    /**
     * Summon minions around a boss. Each is optionally named and aimed at the boss's
     * current target. {@code nameKey} is a translation key, null for unnamed;
     * {@code setup} tunes the spawned mob before it joins.
     */
    public static <T extends class_1308> void summonMinions(class_3218 level, MysticalBoss boss, class_1299<T> type,
                                                            int count, double radius, @Nullable String nameKey,
                                                            Consumer<T> setup) {
        for (int i = 0; i < count; i++) {
            class_243 at = around(level, boss, boss.method_73189(), 2.0, radius);
            // When creation yields null that minion is skipped, so fewer than count may appear.
            T mob = type.method_5883(level, class_3730.field_16471);
            if (mob == null) continue;
            mob.method_5808(at.field_1352, at.field_1351, at.field_1350, boss.method_59922().method_43057() * 360f, 0);
            if (nameKey != null) mob.method_5665(class_2561.method_43471(nameKey));
            // The target is set before setup runs, so setup can override it. Both happen before
            // the mob is added to the level.
            if (boss.method_5968() != null) mob.method_5980(boss.method_5968());
            setup.accept(mob);
            level.method_8649(mob);
            level.method_65096(class_2398.field_11203, at.field_1352, at.field_1351 + 0.5, at.field_1350,
                    12, 0.3, 0.4, 0.3, 0.02);
            Vfx.pillar(level, at, boss.palette(), 2.5, 0.7);
        }
    }

    /**
     * A readable delayed strike: draws a shrinking warning ring, then hands {@code at}
     * to the caller's effect after {@code delay} ticks. The fuse ends in an impact
     * flash, so there is one clear moment to dodge on.
     */
    public static void telegraph(class_3218 level, MysticalBoss boss, class_243 at, double radius, int delay,
                                 class_2394 warnType, Consumer<class_243> hit) {
        Vfx.Palette pal = boss.palette();
        // A second, tighter warning halfway through the fuse.
        Vfx.warn(level, at, pal, radius, delay);
        // Math.max keeps the mid warning at tick 1 or later for tiny delays. Its length delay −
        // delay / 2 makes it end at delay. For delay 7 it starts at 3 and lasts 4.
        boss.schedule(Math.max(1, delay / 2), () ->
                Vfx.warn(level, at, pal, radius * 0.8, delay - delay / 2));
        boss.schedule(delay, () ->
                Vfx.impact(level, at, pal, Math.max(0.6, Math.min(1.8, radius * 0.45))));
        // A ring is drawn every 3 ticks, shrinking linearly toward 60% of the radius. For delay 30
        // the last ring, at t = 27, is 0.64 × radius. A delay of 0 draws no rings, which also
        // avoids the division by delay.
        for (int t = 0; t < delay; t += 3) {
            double r = radius * (1.0 - (double) t / delay * 0.4); // contracting ring
            boss.schedule(t, () -> ring(level, at.method_1031(0, 0.15, 0), r, Math.max(8, (int) (radius * 8)), warnType, 1));
        }
        // The callback gets the same point that was warned. It is not re-grounded when the fuse
        // ends.
        boss.schedule(delay, () -> hit.accept(at));
    }

    /**
     * Sweeping wave: a ring that expands over {@code ticks} ticks, dealing once to anyone
     * its edge passes. Telegraphed by drawing the ring, so it is dodgeable; when
     * {@code jumpable}, only targets on the ground are hit.
     */
    public static void wave(class_3218 level, MysticalBoss boss, class_243 center, double maxRadius, int ticks,
                            float dmg, class_2394 warnType, double push, boolean jumpable) {
        // The set holds entity ids, so each target is damaged at most once per wave.
        Set<Integer> hit = new HashSet<>();
        class_1282 src = boss.method_48923().method_48812(boss);
        // The full reach of the wave is shown up front, then a particle ring is drawn
        // at the growing edge each tick.
        Vfx.ring(level, center, boss.palette().glow(), maxRadius, (int) (ticks * 1.3));
        Vfx.ring(level, center, boss.palette().core(), maxRadius * 0.92, ticks);
        Vfx.flare(level, center.method_1031(0, 0.4, 0), boss.palette().core(), 2.5, 6);
        for (int t = 1; t <= ticks; t++) {
            // The edge grows linearly to maxRadius on the last tick. For maxRadius 10 over 20
            // ticks it moves 0.5 blocks per tick.
            double r = maxRadius * t / ticks;
            boss.schedule(t, () -> {
                ring(level, center.method_1031(0, 0.3, 0), r, Math.max(12, (int) (r * 6)), warnType, 1);
                // Targets are caught only within one block of the edge, a band two blocks wide. A
                // step of maxRadius / ticks above 2 leaves gaps between bands, where a standing
                // target is never hit.
                for (class_1309 e : victims(level, boss, center, r + 1)) {
                    double d = Math.sqrt((e.method_23317() - center.field_1352) * (e.method_23317() - center.field_1352)
                            + (e.method_23321() - center.field_1350) * (e.method_23321() - center.field_1350));
                    // hit.add runs last, so a target skipped for being airborne is not recorded.
                    // It can still be struck on a later tick if it lands inside the band.
                    if (Math.abs(d - r) < 1.0 && (!jumpable || e.method_24828()) && hit.add(e.method_5628())) {
                        // This helper scales the damage through dmg itself. shockwave and melee
                        // expect an already scaled value.
                        e.method_64397(level, src, boss.dmg(dmg));
                        class_243 out = new class_243(e.method_23317() - center.field_1352, 0, e.method_23321() - center.field_1350).method_1029();
                        e.method_5762(out.field_1352 * push, 0.4, out.field_1350 * push);
                        e.field_6037 = true;
                    }
                }
            });
        }
    }

    /**
     * Lingering hazard zone: sustained particles, with damage and status applied once
     * a second while it lasts, then it is gone.
     */
    public static void zone(class_3218 level, MysticalBoss boss, class_243 center, double radius, int duration,
                            class_2394 particle, float dmgPerSec, @Nullable class_1293 effect) {
        Vfx.Palette pal = boss.palette();
        // Particles are drawn every 5 ticks. Damage and status come only on ticks that are
        // multiples of 20, starting at 0. A duration of 60 hurts at 0, 20 and 40, three times.
        for (int t = 0; t < duration; t += 5) {
            int tick = t;
            boss.schedule(t, () -> {
                level.method_65096(particle, center.field_1352, center.field_1351 + 0.3, center.field_1350,
                        (int) (radius * radius * 1.2), radius * 0.6, 0.15, radius * 0.6, 0.01);
                if (tick % 20 == 0) {
                    Vfx.aura(level, center, pal, radius);
                    for (class_1309 e : victims(level, boss, center, radius)) {
                        if (dmgPerSec > 0) e.method_64397(level, boss.method_48923().method_48815(boss, boss), dmgPerSec);
                        if (effect != null) e.method_37222(new class_1293(effect), boss);
                    }
                }
            });
        }
    }

    /** Rising pillar of particles at a point. */
    public static void pillar(class_3218 level, class_243 at, double height, class_2394 type, int n) {
        // The column effect in palette, then the particles stacked along it.
        Vfx.pillar(level, at, pal(), height, big() ? 0.9 : 0.5);
        for (double y = 0; y < height; y += 0.5) {
            level.method_65096(type, at.field_1352, at.field_1351 + y, at.field_1350, n, 0.25, 0.1, 0.25, 0.02);
        }
    }

    /** Pull nearby enemies toward a point. */
    public static void pull(class_3218 level, class_1309 boss, class_243 center, double radius, double force) {
        Vfx.gather(level, center.method_1031(0, 0.8, 0), pal(), radius, (int) Math.min(30, radius * 3));
        for (class_1309 e : victims(level, boss, center, radius)) {
            class_243 toward = center.method_1020(e.method_73189());
            // Targets within one block are left alone. This avoids normalizing a near-zero vector
            // and jittering a target already at the point.
            if (toward.method_1027() > 1.0) {
                class_243 v = toward.method_1029().method_1021(force);
                // Lift is at least 0.05, even when the point lies below the target.
                e.method_5762(v.field_1352, Math.max(0.05, v.field_1351), v.field_1350);
                e.field_6037 = true;
            }
        }
    }

    /** Launch enemies into the air at a point. */
    public static void launch(class_3218 level, class_1309 boss, class_243 center, double radius, double upward) {
        Vfx.ring(level, center, pal().glow(), radius, 10);
        Vfx.sparks(level, center, pal().core(), (int) (radius * 4), 0.5, 0.2);
        for (class_1309 e : victims(level, boss, center, radius)) {
            e.method_5762(0, upward, 0);
            e.field_6037 = true;
        }
    }

    /**
     * Place temporary blocks. Only air is overwritten, and after {@code lifetime} ticks
     * every placed block that is still the same block is turned back into air.
     */
    public static void tempBlocks(class_3218 level, MysticalBoss boss, Iterable<class_2338> positions,
                                  class_2680 state, int lifetime) {
        List<class_2338> placed = new ArrayList<>();
        for (class_2338 position : positions) {
            // Only air is replaced. Positions that were occupied are not recorded, so their blocks
            // are never removed later.
            if (!level.method_8320(position).method_26215()) continue;
            level.method_8501(position, state);
            placed.add(position.method_10062());
        }
        boss.schedule(lifetime, () -> {
            for (class_2338 position : placed) {
                // Only the block type is compared, not the full state. A cell now holding a
                // different block is left alone.
                if (level.method_8320(position).method_27852(state.method_26204())) {
                    level.method_8501(position, class_2246.field_10124.method_9564());
                    level.method_65096(new class_2388(class_2398.field_11217, state),
                            position.method_10263() + 0.5, position.method_10264() + 0.5,
                            position.method_10260() + 0.5, 6, 0.3, 0.3, 0.3, 0.05);
                }
            }
        });
    }

    /** Warn several nearby strike points, detonating after overlapping staggered fuses. */
    public static void strikesAround(class_3218 level, MysticalBoss boss, class_243 center, int count,
                                     double range, double radius, int fuse, class_2394 warning,
                                     Consumer<class_243> strike) {
        for (int index = 0; index < count; index++) {
            // The first strike lands on the ground under the center, or at the center itself when
            // no ground is found. The rest land at random spots between 1.5 blocks and range.
            class_243 at = index == 0
                    ? ground(level, center.field_1352, center.field_1351, center.field_1350) != null
                    ? ground(level, center.field_1352, center.field_1351, center.field_1350) : center
                    : around(level, boss, center, 1.5, range);
            // Each fuse is 4 ticks longer than the one before. For fuse 20 and count 3 the strikes
            // land at 20, 24 and 28.
            telegraph(level, boss, at, radius, fuse + index * 4, warning, strike);
        }
    }

    /** Shared instant hazard: impact sight, damage, and zero or one status effect. */
    public static void hurt(class_3218 level, MysticalBoss boss, class_243 at, double radius,
                            float damage, @Nullable class_1293 status) {
        // The impact size is radius × 0.4 clamped to 0.4..1.6, then scaled by 0.6 for minions.
        // Radius 5 gives 2.0, clamped to 1.6.
        Vfx.impact(level, at, boss.palette(), Math.max(0.4, Math.min(1.6, radius * 0.4))
                * (boss.isBoss() ? 1.0 : 0.6));
        for (class_1309 entity : victims(level, boss, at, radius)) {
            entity.method_64397(level, boss.method_48923().method_48812(boss), boss.dmg(damage));
            if (status != null) entity.method_37222(new class_1293(status), boss);
        }
    }

    /** A melee strike with the boss's scaled damage. */
    public static void strike(class_3218 level, MysticalBoss boss, double range, float halfAngle, float baseDamage, double knock) {
        // This sets the static caster before melee so its palette and swing size follow this boss.
        // It stays set afterward.
        current(boss);
        melee(level, boss, range, halfAngle, boss.dmg(baseDamage), knock);
    }

    /** A shockwave with the boss's scaled damage. */
    public static void slam(class_3218 level, MysticalBoss boss, class_243 center, double radius, float baseDamage, double push) {
        current(boss);
        shockwave(level, boss, center, radius, boss.dmg(baseDamage), push);
    }

    /** Knockback away from a point with no damage, stronger near the center. */
    public static void knockback(class_3218 level, class_1309 boss, class_243 center, double radius, double push) {
        for (class_1309 e : victims(level, boss, center, radius)) {
            class_243 out = new class_243(e.method_23317() - center.field_1352, 0, e.method_23321() - center.field_1350);
            out = out.method_1027() < 0.0001 ? new class_243(1, 0, 0) : out.method_1029();
            // victims keeps dist at most radius, so f stays in 0..1. Push scales 0.5× to 1.5× and
            // lift 0.3 to 0.6.
            double f = 1.0 - Math.sqrt(e.method_73189().method_1025(center)) / radius;
            e.method_5762(out.field_1352 * push * (0.5 + f), 0.3 + 0.3 * f, out.field_1350 * push * (0.5 + f));
            e.field_6037 = true;
        }
    }

    /**
     * Whether {@code at} stands on solid ground with air to stand in, no liquid on the
     * way down, and a drop of at most about {@code maxDrop} blocks.
     */
    public static boolean safeGround(class_3218 level, class_243 at, double maxDrop) {
        // The check starts half a block above the point, so a point resting on a block top is
        // tested from the cell above it.
        class_2338.class_2339 p = class_2338.method_49637(at.field_1352, at.field_1351 + 0.5, at.field_1350).method_25503();
        // Step down through air until firm ground, to bound how far a landing may drop.
        for (int i = 0; i <= maxDrop + 1; i++) {
            class_2680 s = level.method_8320(p);
            if (!s.method_26227().method_15769()) return false;       // hit a liquid: treat as unsafe
            if (!s.method_26220(level, p).method_1110()) {             // solid floor here
                // A solid cell on the very first check is safe only if the cell above has an empty
                // collision shape.
                return i > 0 || level.method_8320(p.method_10084()).method_26220(level, p.method_10084()).method_1110(); // standing point is not inside a block
            }
            p.method_10100(0, -1, 0);
        }
        return false; // no floor within the drop window
    }

    /** Burst of shards, sparks, flares, rings and a shake when a boss is staggered. */
    public static void staggerBurst(class_3218 level, MysticalBoss boss) {
        Vfx.Palette pal = boss.palette();
        class_243 mid = boss.method_73189().method_1031(0, boss.method_17682() * 0.6, 0);
        Vfx.shards(level, mid, pal.core(), 18, 0.55);
        Vfx.shards(level, mid, 0xFFFFFF, 8, 0.40);
        Vfx.sparks(level, mid, pal.glow(), 24, 0.6, 0.24);
        Vfx.flare(level, mid, 0xFFFFFF, 2.2 + boss.method_17681() * 0.4, 5);
        Vfx.flare(level, mid, pal.glow(), 3.6 + boss.method_17681() * 0.6, 10);
        Vfx.ring(level, boss.method_73189(), pal.glow(), 3.0 + boss.method_17681(), 14);
        Vfx.ring(level, boss.method_73189(), 0xFFFFFF, 1.6 + boss.method_17681() * 0.5, 9);
        Vfx.shake(level, boss.method_73189(), 20, 0.5, 8);
    }

    /** A barrier halo of flares, a ring and gathering light when a boss raises a ward. */
    public static void wardUp(class_3218 level, MysticalBoss boss) {
        Vfx.Palette pal = boss.palette();
        class_243 mid = boss.method_73189().method_1031(0, boss.method_17682() * 0.5, 0);
        Vfx.flare(level, mid, pal.core(), boss.method_17682() * 0.9, 8);
        Vfx.flare(level, mid, pal.glow(), boss.method_17682() * 1.5, 14);
        Vfx.ring(level, boss.method_73189(), pal.glow(), 1.5 + boss.method_17681(), 16);
        Vfx.gather(level, mid, pal, 2.5 + boss.method_17681(), 16);
    }

    /** Shards, a flash and a screen effect when a boss's ward breaks. */
    public static void wardShatter(class_3218 level, MysticalBoss boss) {
        Vfx.Palette pal = boss.palette();
        class_243 mid = boss.method_73189().method_1031(0, boss.method_17682() * 0.5, 0);
        Vfx.shards(level, mid, pal.core(), 26, 0.70);
        Vfx.shards(level, mid, pal.glow(), 14, 0.50);
        Vfx.flare(level, mid, 0xFFFFFF, boss.method_17682() * 0.8, 5);
        Vfx.ring(level, boss.method_73189(), pal.core(), 2.5 + boss.method_17681(), 12);
        Vfx.screen(level, mid, 24, 0.4, 8, pal.glow(), 0.2f);
    }

    /** Mark a target with flares over its head and a warning at its feet, capped in duration. */
    public static void markTarget(class_3218 level, MysticalBoss boss, class_1309 target, int duration) {
        Vfx.Palette pal = boss.palette();
        class_243 head = target.method_73189().method_1031(0, target.method_17682() + 0.8, 0);
        // Flare and warning durations are capped at 40 and 30 ticks, however long duration is.
        Vfx.flare(level, head, pal.glow(), 1.4, Math.min(40, duration));
        Vfx.flare(level, head, pal.core(), 0.7, Math.min(30, duration));
        Vfx.sparks(level, head, pal.core(), 6, 0.15, 0.16);
        Vfx.warn(level, target.method_73189(), pal, 1.4, Math.min(30, duration));
    }

    /** Positional burst at a point a boss blinks to or from. */
    public static void blink(class_3218 level, MysticalBoss boss, class_243 to) {
        Vfx.Palette pal = boss.palette();
        class_243 mid = to.method_1031(0, boss.method_17682() * 0.5, 0);
        Vfx.flare(level, mid, pal.core(), 1.2 + boss.method_17682() * 0.4, 6);
        Vfx.flare(level, mid, pal.glow(), 2.0 + boss.method_17682() * 0.7, 10);
        Vfx.sparks(level, mid, pal.glow(), 14, 0.35, 0.20);
        Vfx.smoke(level, to, pal.smoke(), 6, 0.6 + boss.method_17681() * 0.4, 1.2);
        Vfx.ring(level, to, pal.glow(), 1.2 + boss.method_17681() * 0.6, 10);
    }

    /** Screen effect, pillar and explosion when a boss enrages; purely visual. */
    public static void enrage(class_3218 level, MysticalBoss boss) {
        Vfx.Palette pal = boss.palette();
        Vfx.screen(level, boss.method_73189(), 48, 0.9, 24, pal.glow(), 0.4f);
        Vfx.pillar(level, boss.method_73189(), pal, boss.method_17682() * 3.0f, 1.6);
        Vfx.explosion(level, boss.method_73189().method_1031(0, boss.method_17682() * 0.5, 0), pal, 2.0);
    }

}
