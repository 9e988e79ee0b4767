/*
 * Builds the Ender Dragon weapon and armor set and runs all of its delayed and per-tick effects.
 * weapons() and armor() hand method references to the builder, and those static callbacks do the
 * work when an ability fires or a passive procs. Callbacks find targets with the shared geometry
 * helpers (near, strip, gap, floor) and apply damage through zap or cut. Anything that outlives
 * the triggering call is queued through later (one-shot Task) or every (Ticker), and tickWorld
 * drains both queues at the end of each world tick; Tracer is the Ticker behind every projectile.
 * SCARS, MARKS and AEGIS carry per-entity state between hits and are cleared when the server
 * stops.
 */
package com.talmemex.mysticalterrain.gear.arsenal;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.gear.Active;
import com.talmemex.mysticalterrain.gear.ArmorKit;
import com.talmemex.mysticalterrain.gear.Charge;
import com.talmemex.mysticalterrain.gear.GearKit;
import com.talmemex.mysticalterrain.gear.GearState;
import com.talmemex.mysticalterrain.gear.GearUse;
import com.talmemex.mysticalterrain.gear.WeaponKit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_8103;

import org.jspecify.annotations.Nullable;

/**
 * The Ender Dragon gear set.
 *
 * <ul>
 *   <li><b>Voidreaver</b> — greatsword that opens rifts along the ground.</li>
 *   <li><b>Wyrmspine Glaive</b> — spinning sweeps, a lunge and a thrown javelin.</li>
 *   <li><b>Endseer Staff</b> — marks targets and fires seeking orbs, a collapsing field
 *       and a charged lance.</li>
 *   <li><b>Void Dragon Armor</b> — falls turned into an impact, a shard ward that eats
 *       incoming hits, and Last Light.</li>
 * </ul>
 *
 * <p>A small shared scheduler runs the delayed and per-tick effects of the set.
 */
public final class EnderDragonArsenal extends Arsenal {

    /**
     * In this file BLACK is passed only to smoke calls, and WHITE goes to the bright effects:
     * flares, glints, rings, shards and impact frames.
     */
    private static final Vfx.Palette MONO = Vfx.Palette.MONO;
    private static final int WHITE = 0xFFFFFF;
    private static final int BLACK = 0x0A0A0C;
    /**
     * Multiplier that mark() returns while an Endsight mark is unexpired. A 7-damage orb hit on a
     * marked enemy does 7 × 1.3 = 9.1.
     */
    private static final float MARK_BONUS = 1.3f;

    public EnderDragonArsenal() {
        super("ender_dragon", "void_dragon_armor", Vfx.Palette.MONO);
        // Every construction calls hook, but the static hooked flag limits the tick and stop
        // listeners to one registration per class load.
        hook();
    }

    @Override
    protected void weapons() {
        // Each weapon chains primary, alternate, charge and passive callbacks. Two of the
        // empowered numbers reappear as resonance thresholds in the previews: edgeLevel forks at
        // 60, matching this primary, and lanceLevel pierces at 40, matching the staff's charge
        // cast.
        weapon("voidreaver", 12.0f, -3.0f)
                .primary(Active.of(160, EnderDragonArsenal::riftcleave).empowered(60))
                .alternate(Active.of(280, EnderDragonArsenal::shatterfall).empowered(50))
                .charge(Charge.of(3, 12).perLevel(0.4f).pose(class_1839.field_63380)
                        .onLevel(EnderDragonArsenal::edgeLevel))
                .passive(EnderDragonArsenal::riftscar)
                .resonancePerHit(12.0f);

        // The glaive's javelin is bound as the charge's cast, with javelinLevel drawing the
        // per-level preview, rather than as a primary or alternate.
        weapon("wyrmspine_glaive", 10.0f, -2.7f)
                .primary(Active.of(140, EnderDragonArsenal::tailTempest).empowered(40))
                .alternate(Active.of(180, EnderDragonArsenal::talonRake).empowered(40))
                .charge(Charge.of(3, 10).pose(class_1839.field_63380)
                        .onLevel(EnderDragonArsenal::javelinLevel)
                        .cast(Active.of(240, EnderDragonArsenal::javelin).empowered(50)))
                .passive(EnderDragonArsenal::skyrend)
                .resonancePerHit(10.0f);

        weapon("endseer_staff", 5.0f, -2.4f)
                .primary(Active.of(80, EnderDragonArsenal::endOrbs).empowered(30))
                .alternate(Active.of(320, EnderDragonArsenal::eventHorizon).empowered(60))
                .charge(Charge.of(4, 10).pose(class_1839.field_8953)
                        .onLevel(EnderDragonArsenal::lanceLevel)
                        .cast(Active.of(280, EnderDragonArsenal::voidLance).empowered(40)))
                .passive(EnderDragonArsenal::endsight)
                .resonancePerHit(8.0f);
    }

    @Override
    protected void armor(ArmorKit set) {
        // The two-piece lambda receives level, player and piece count, and runs its check only on
        // ticks whose count is a multiple of ten.
        set.toughness(4.0).knockback(0.125);
        set.twoPiece((level, p, pieces) -> {
            // Two pieces clear this effect every ten ticks.
            if (level.method_75260() % 10L == 0 && p.method_6059(class_1294.field_38092)) {
                p.method_6016(class_1294.field_38092);
            }
        });
        // fourPiece keeps the shard bank alive through aegisTick. allowDamage sends every incoming
        // hit through guard, which redirects falls at any piece count but gates shard blocks on
        // four pieces.
        set.fourPiece(EnderDragonArsenal::aegisTick);
        set.allowDamage(EnderDragonArsenal::guard);
        set.active(600, EnderDragonArsenal::lastLight);
    }

    // ---------------------------------------------------------------------
    // Shared helpers
    // ---------------------------------------------------------------------

    @FunctionalInterface private interface Ticker {
        /** @return {@code true} to keep running. */
        boolean tick(int age);
    }
    /**
     * due is an absolute tick of its own level, and tickWorld only fires a task when called with
     * that same level.
     */
    private record Task(class_3218 level, long due, Runnable run) {}
    /**
     * Wraps a Ticker with its level and a call counter. tickWorld increments age before each call,
     * so the first call sees 1.
     */
    private static final class Live {
        private final class_3218 level;
        private final Ticker ticker;
        private int age;
        private Live(class_3218 level, Ticker ticker) { this.level = level; this.ticker = ticker; }
    }
    /**
     * Tracer callbacks: hit runs once per struck enemy, end once when the flight stops, with one
     * of the END_ reasons, and draw once per surviving tick.
     */
    @FunctionalInterface private interface TracerHit { void hit(Tracer t, class_1309 e); }
    @FunctionalInterface private interface TracerEnd { void end(Tracer t, class_243 at, int reason); }
    @FunctionalInterface private interface TracerDraw { void draw(Tracer t, int age); }

    /**
     * Both queues are shared across all levels. Entries are added only by later and every and
     * removed only by tickWorld or the server-stop listener.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    private static final List<Live> LIVE = new ArrayList<>();
    /**
     * Weak keys drop an entry once the entity is no longer referenced elsewhere. Each value is a
     * two-slot array holding the hit count and the tick of the last hit.
     */
    private static final Map<class_1309, long[]> SCARS = new WeakHashMap<>();
    /**
     * Maps each marked entity to the tick its mark expires, compared strictly against the current
     * tick in isMarked.
     */
    private static final Map<class_1309, Long> MARKS = new WeakHashMap<>();
    /**
     * Keyed by player UUID, not entity, so the entry outlives a player object. aegisTick and
     * aegisBlock treat an entry as stale once its seen tick lags more than two ticks.
     */
    private static final Map<UUID, Aegis> AEGIS = new HashMap<>();
    private static boolean hooked;

    /**
     * END_LIFE covers both a tracer outliving its life and the level check on its next position
     * failing. END_HOME is only reachable when home is set.
     */
    private static final int END_LIFE = 0, END_BLOCK = 1, END_ENEMY = 2, END_HOME = 3;

    private static void hook() {
        if (hooked) return;
        hooked = true;
        ServerTickEvents.END_WORLD_TICK.register(EnderDragonArsenal::tickWorld);
        // Clearing on server stop keeps queued tasks and tickers, which hold level references,
        // from carrying into a later server in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            TASKS.clear(); LIVE.clear();
            SCARS.clear(); MARKS.clear(); AEGIS.clear();
        });
    }

    /** Runs {@code run} on the level thread after a delay. */
    private static void later(class_3218 level, int ticks, Runnable run) {
        // Clamping the delay to at least one tick means a zero or negative delay runs on the next
        // tick. It also means a task queued by a running task can never be due in the same pass.
        TASKS.add(new Task(level, level.method_75260() + Math.max(1, ticks), run));
    }

    /** Runs {@code ticker} every server tick until it returns {@code false}. */
    private static void every(class_3218 level, Ticker ticker) {
        // The first call comes at the next tickWorld pass for this level, which can be later in
        // the same tick if registered before the end-of-tick event.
        LIVE.add(new Live(level, ticker));
    }

    /**
     * Runs once per world at the end of its tick. It fires due tasks first and then advances live
     * tickers, so a task that calls every has its ticker advanced in the same pass.
     */
    private static void tickWorld(class_3218 level) {
        if (!TASKS.isEmpty()) {
            long now = level.method_75260();
            // Due tasks are moved out of TASKS before any runs, so a running task can call later
            // without disturbing the iteration.
            List<Task> due = null;
            for (var it = TASKS.iterator(); it.hasNext(); ) {
                var t = it.next();
                // Tasks for other levels are left in place for that level's own tickWorld call.
                if (t.level() != level || t.due() > now) continue;
                if (due == null) due = new ArrayList<>();
                due.add(t);
                it.remove();
            }
            if (due != null) {
                for (var t : due) {
                    // A failing task is logged and dropped; the remaining due tasks still run.
                    try { t.run().run(); }
                    catch (RuntimeException e) { MysticalTerrain.LOGGER.error("Ender Dragon gear task failed", e); }
                }
            }
        }
        if (!LIVE.isEmpty()) {
            // Iterating a copy lets a ticker call every during its own tick, as when a javelin's
            // end spawns its return tracer. Tickers added this way are first ticked on the next
            // pass.
            for (var l : new ArrayList<>(LIVE)) {
                if (l.level != level) continue;
                boolean keep;
                try { keep = l.ticker.tick(++l.age); }
                catch (RuntimeException e) {
                    MysticalTerrain.LOGGER.error("Ender Dragon gear effect failed", e);
                    // A ticker that throws is treated as finished and removed, so one broken
                    // effect cannot log every tick.
                    keep = false;
                }
                if (!keep) LIVE.remove(l);
            }
        }
    }

    /**
     * Gate checked by every delayed effect before acting: the player passes method_5805, fails
     * method_31481, and is still in the same level object.
     */
    static boolean alive(class_1657 p, class_3218 level) {
        return p.method_5805() && !p.method_31481() && p.method_73183() == level;
    }

    /**
     * A tick-driven projectile shared by every thrown piece in the set: gravity drop,
     * optional acceleration and homing turn-rate, and pierce. Hits are decided by the
     * hitbox segment the projectile travelled each tick.
     */
    private static final class Tracer implements Ticker {
        private final class_3218 level;
        private final class_1657 owner;
        private class_243 pos, vel;
        private double maxSpeed, ramp, homing, gravity;
        /**
         * radius grows each enemy hitbox on every side for the hit test, and size only scales the
         * drawn trail.
         */
        private double radius = 0.6, size = 0.5;
        /**
         * life counts ticks of flight, 60 by default. pierce is how many enemies the shot passes
         * through: 0 stops at the first, and n stops on the (n+1)th.
         */
        private int life = 60, pierce;
        /**
         * A ghost tracer skips the block clip, so walls never end it.
         */
        private boolean ghost;
        /**
         * goal() prefers home over target. With neither set, or with a target that fails its
         * checks, the tracer flies straight.
         */
        @Nullable private class_1309 target;
        @Nullable private Supplier<class_243> home;
        /**
         * Set only when an enemy ends the flight. After a wall or life ending it stays null, which
         * pinned accepts.
         */
        @Nullable private class_1309 stopped;
        /**
         * Keys of entities already struck by this tracer, so an enemy is hit at most once even if
         * the path crosses it on several ticks.
         */
        private final Set<Integer> hit = new HashSet<>();
        private TracerHit onHit = (t, e) -> {};
        private TracerEnd onEnd = (t, at, why) -> {};
        private TracerDraw draw = EnderDragonArsenal::plainDraw;

        private Tracer(class_3218 level, class_1657 owner, class_243 pos, class_243 vel) {
            this.level = level; this.owner = owner; this.pos = pos; this.vel = vel;
            // maxSpeed starts as the launch speed, so a ramp cannot go faster than the launch
            // unless a caller raises maxSpeed afterwards.
            this.maxSpeed = vel.method_1033();
        }

        private @Nullable class_243 goal() {
            // home is re-evaluated every tick, so a home supplier can follow a moving point such
            // as the owner's chest.
            if (home != null) return home.get();
            var t = target;
            return t != null && t.method_5805() && !t.method_31481() && t.method_73183() == level
                    ? t.method_5829().method_1005() : null;
        }

        @Override
        public boolean tick(int age) {
            // A dead or departed owner ends the tracer silently: no onEnd, so no pin, return or
            // impact effect.
            if (!EnderDragonArsenal.alive(owner, level)) return false;
            // The check runs before moving, so life 40 allows forty moves. The end is reported at
            // the current position.
            if (age > life) { onEnd.end(this, pos, END_LIFE); return false; }

            double speed = vel.method_1033();
            // Accelerate toward maxSpeed.
            if (ramp > 0) speed = Math.min(maxSpeed, speed + ramp);

            var goal = goal();
            // Homing needs a goal, a positive homing value and non-zero speed. Otherwise only the
            // ramp rescales the velocity.
            if (goal != null && homing > 0 && speed > 1.0e-4) {
                var want = goal.method_1020(pos);
                if (want.method_1027() > 1.0e-4) {
                    // Cap the turn, and never reverse sharply — a bolt curves, it doesn't snap.
                    var steer = vel.method_1021(1.0 / Math.max(1.0e-4, vel.method_1033()))
                            .method_35590(want.method_1029(), homing);
                    // If the blend nearly cancels, as when the goal lies straight behind, the
                    // wanted direction is used outright rather than a near-zero vector.
                    vel = (steer.method_1027() < 1.0e-6 ? want.method_1029() : steer.method_1029()).method_1021(speed);
                }
            } else if (ramp > 0 && vel.method_1027() > 1.0e-6) {
                // Without homing, the ramp only rescales the current direction to the new speed.
                vel = vel.method_1029().method_1021(speed);
            }
            // Gravity is added after steering and rescaling, so the drop accumulates into the
            // velocity the next tick measures.
            vel = vel.method_1031(0, -gravity, 0);

            var from = pos;
            var to = from.method_1019(vel);
            // The level check is made on the next position before any collision. A failing check
            // ends the flight at the current position as END_LIFE.
            if (!level.method_8477(class_2338.method_49638(to))) { onEnd.end(this, from, END_LIFE); return false; }

            class_243 wall = null;
            if (!ghost) {
                // A block hit shortens the segment to the hit point, so enemies behind the wall
                // are not swept.
                var bh = level.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348, owner));
                if (bh.method_17783() != class_239.class_240.field_1333) {
                    wall = bh.method_17784();
                    to = wall;
                }
            }

            // Sweep the segment against hitboxes — never test just the endpoint, or a fast
            // shot steps clean over anything smaller than its per-tick distance.
            List<class_1309> found = null;
            var a = from; var b = to;
            // Candidates come from a sphere around the segment midpoint, sized at half the segment
            // plus radius plus a margin of 4, before the exact box test.
            for (var e : GearKit.enemies(level, owner, a.method_1019(b).method_1021(0.5),
                    a.method_1022(b) / 2 + radius + 4)) {
                var box = e.method_5829().method_1014(radius);
                // An enemy counts if the start point is already inside its grown box or the
                // segment crosses that box. Already-hit enemies are skipped.
                if (hit.contains(e.method_5628()) || !(box.method_1006(a) || box.method_992(a, b).isPresent())) continue;
                if (found == null) found = new ArrayList<>();
                found.add(e);
            }
            if (found != null) {
                // Sorting by distance from the segment start means a shot with limited pierce
                // strikes the nearest enemies first.
                found.sort(Comparator.comparingDouble(e -> e.method_5829().method_1005().method_1025(a)));
                for (var e : found) {
                    hit.add(e.method_5628());
                    var box = e.method_5829().method_1014(radius);
                    // pos moves to the entry point before onHit, so callbacks reading tr.pos, like
                    // the orbs' impact, place effects where the shot met the box.
                    pos = box.method_1006(a) ? a : box.method_992(a, b).orElse(a);
                    onHit.hit(this, e);
                    // Post-decrement: with pierce 2 the first two hits drop it to 1 and then 0 and
                    // the flight continues, and the third hit stops it.
                    if (pierce-- <= 0) {
                        stopped = e;
                        onEnd.end(this, pos, END_ENEMY);
                        return false;
                    }
                }
            }
            // Enemies in front of a wall are resolved before the wall ends the flight at the
            // clipped point.
            if (wall != null) { pos = wall; onEnd.end(this, wall, END_BLOCK); return false; }
            pos = b;
            // A homing return ends once the segment travelled this tick passes within 1.5 of the
            // home point, even if neither endpoint is that close.
            if (home != null && segDist(a, b, home.get()) < 1.5) { onEnd.end(this, b, END_HOME); return false; }

            // Drawing happens only on ticks the tracer survives. The end callbacks draw their own
            // finish.
            draw.draw(this, age);
            return true;
        }
    }

    private static void plainDraw(Tracer t, int age) {
        Vfx.trail(t.level, t.pos, MONO, t.size);
        // Smoke on even ages only, halving the smoke rate against the trail.
        if (age % 2 == 0) Vfx.smoke(t.level, t.pos, BLACK, 1, 0.05, t.size * 1.4);
    }
    private static void orbDraw(Tracer t, int age) {
        Vfx.flare(t.level, t.pos, WHITE, 0.5, 3);
        plainDraw(t, age);
    }
    private static void spineDraw(Tracer t, int age) {
        Vfx.meteorTrail(t.level, t.pos, t.vel, MONO);
        plainDraw(t, age);
    }

    /**
     * Point-to-segment distance: projects c onto segment ab, clamps the fraction to 0..1 so the
     * nearest point stays on the segment, and measures to it. Example: a=(0,0,0), b=(4,0,0),
     * c=(2,3,0) gives fraction 8/16=0.5, point (2,0,0), distance 3. A zero-length segment measures
     * to a.
     */
    private static double segDist(class_243 a, class_243 b, class_243 c) {
        var ab = b.method_1020(a);
        double len = ab.method_1027();
        double k = len < 1.0e-8 ? 0 : class_3532.method_15350(c.method_1020(a).method_1026(ab) / len, 0, 1);
        return c.method_1022(a.method_1019(ab.method_1021(k)));
    }

    /** Can this enemy be shoved at all? Bosses, the dragon and the wither cannot. */
    static boolean movable(class_1309 e) {
        // fling, lift and nudge all return early for these, so pull, push and slam effects leave
        // them in place while damage still applies.
        return !(e instanceof MysticalBoss b && b.isBoss())
                && !(e instanceof class_1510)
                && !(e instanceof class_1528);
    }

    /** Throw an enemy away from a point. */
    static void fling(class_1309 e, class_243 from, double out, double up) {
        if (!movable(e)) return;
        // Only the horizontal offset from the source is used. Vertical push comes solely from up.
        var away = new class_243(e.method_23317() - from.field_1352, 0, e.method_23321() - from.field_1350);
        // An enemy standing exactly on the source has no offset, so the direction comes from its
        // own yaw, reversed, rather than being zero.
        away = away.method_1027() < 1e-4 ? class_243.method_1030(0, e.method_36454()).method_1021(-1) : away.method_1029();
        var v = e.method_18798();
        // Keeps 30% of the current horizontal velocity and adds the push. Any downward speed is
        // dropped before adding up, so a falling enemy is still lifted by the full amount.
        e.method_18800(v.field_1352 * 0.3 + away.field_1352 * out, Math.max(v.field_1351, 0) + up,
                v.field_1350 * 0.3 + away.field_1350 * out);
        // Every velocity change made to another entity in this file also sets field_6037.
        e.field_6037 = true;
    }

    /** Lift an enemy off its feet. */
    static void lift(class_1309 e, double up) {
        if (!movable(e)) return;
        var v = e.method_18798();
        // Horizontal velocity is untouched. Vertical becomes max(current, 0) plus up, so an enemy
        // already rising keeps its speed and gains more.
        e.method_18800(v.field_1352, Math.max(v.field_1351, 0) + up, v.field_1350);
        e.field_6037 = true;
    }

    /** Add a velocity change to an enemy. */
    static void nudge(class_1309 e, class_243 dv) {
        if (!movable(e)) return;
        // Unlike fling and lift, nudge adds to the existing velocity, including any downward part,
        // so repeated per-tick nudges accumulate.
        e.method_18799(e.method_18798().method_1019(dv));
        e.field_6037 = true;
    }

    /** Magic damage that ignores the target's invulnerability frames. */
    static void zap(class_3218 level, class_1657 p, class_1309 e, float damage) {
        // Zeroing this field before dealing damage lets several zaps from one ability land on the
        // same enemy in one tick, such as a rift strike followed by its end blast.
        e.field_6008 = 0;
        GearKit.magic(level, p, e, damage);
    }

    /** A physical strike that ignores the target's invulnerability frames — see {@link #zap}. */
    static void cut(class_3218 level, class_1657 p, class_1309 e, float damage) {
        e.field_6008 = 0;
        GearKit.strike(level, p, e, damage);
    }

    /** Enemies whose hitbox lies within {@code r} of {@code c}. */
    static List<class_1309> near(class_3218 level, class_1657 p, class_243 c, double r) {
        List<class_1309> out = new ArrayList<>();
        // The query radius is widened by 4 as a coarse prefilter, then each candidate is kept only
        // if its hitbox surface is within r. Large enemies whose centres lie beyond r can still be
        // caught.
        for (var e : GearKit.enemies(level, p, c, r + 4))
            if (gap(e, c) <= r) out.add(e);
        return out;
    }

    /** Distance from a point to an entity's hitbox surface, not to its centre. */
    static double gap(class_1309 e, class_243 c) {
        var b = e.method_5829();
        // For each axis, the amount the point lies beyond the box's lower or upper bound, zero
        // when between them. A box spanning x 0..1 and a point at x=3 give dx=2; a point inside
        // the box gives 0.
        double dx = Math.max(0, Math.max(b.field_1323 - c.field_1352, c.field_1352 - b.field_1320));
        double dy = Math.max(0, Math.max(b.field_1322 - c.field_1351, c.field_1351 - b.field_1325));
        double dz = Math.max(0, Math.max(b.field_1321 - c.field_1350, c.field_1350 - b.field_1324));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Enemies inside a line-shaped strip in front of the caster. */
    static List<class_1309> strip(class_3218 level, class_1657 p, class_243 from, class_243 dir, double length, double width, double height) {
        List<class_1309> out = new ArrayList<>();
        // The candidate sphere is centred halfway along the strip, with half the length plus width
        // plus a margin of 4 as radius.
        for (var e : GearKit.enemies(level, p, from.method_1019(dir.method_1021(length / 2)), length / 2 + width + 4)) {
            double ox = e.method_23317() - from.field_1352, oz = e.method_23321() - from.field_1350;
            // Assuming dir is a flat unit vector, as every caller passes, along is the distance
            // down the line and side the perpendicular distance on the ground plane.
            double along = ox * dir.field_1352 + oz * dir.field_1350;
            double side = Math.abs(ox * dir.field_1350 - oz * dir.field_1352);
            var b = e.method_5829();
            // The strip runs from width behind the start to width past the end. The side limit
            // widens by half the entity's width, and vertically the box must reach above 2.5 below
            // the start and begin below height+1 above it.
            if (along > -width && along < length + width && side < width + e.method_17681() / 2
                    && b.field_1325 > from.field_1351 - 2.5 && b.field_1322 < from.field_1351 + height + 1) out.add(e);
        }
        return out;
    }

    /** Scan down for the first solid top below open space. */
    static @Nullable class_243 floor(class_3218 level, double x, double y, double z, int up, int down) {
        // Scanning starts up blocks above y and walks down up+down+1 blocks, moving one mutable
        // position.
        var pos = class_2338.method_49637(x, y + up, z).method_25503();
        boolean air = false;
        for (int i = 0; i <= up + down; i++) {
            var state = level.method_8320(pos);
            var shape = state.method_26220(level, pos);
            boolean fluid = !state.method_26227().method_15769();
            // A block passing the shape test with no fluid counts as open space. The first block
            // after open space that fails this is the surface.
            if (shape.method_1110() && !fluid) {
                air = true;
            } else if (air) {
                // A solid block yields the top of its shape on the vertical axis. A block that
                // passed the shape test but held fluid yields a fixed 0.9.
                return new class_243(x, pos.method_10264() + (shape.method_1110()
                        ? 0.9
                        : shape.method_1105(class_2350.class_2351.field_11052)), z);
            }
            pos.method_10100(0, -1, 0);
        }
        // Null when no open-then-surface transition appears in range, including when every scanned
        // block is solid.
        return null;
    }

    /** Ground at a point, or the point itself when none is found. */
    static class_243 groundAt(class_3218 level, class_243 at) {
        // Searches 2 above and 5 below, falling back to the point itself so callers always get a
        // position.
        var g = floor(level, at.field_1352, at.field_1351, at.field_1350, 2, 5);
        return g != null ? g : at;
    }

    /** An entity's hitbox centre. */
    static class_243 center(class_1309 e) { return e.method_5829().method_1005(); }

    /** Chest height on the caster. */
    static class_243 chest(class_1657 p) { return p.method_73189().method_1031(0, p.method_17682() * 0.62, 0); }

    /** A direction flattened onto the ground plane. */
    static class_243 flat(class_243 v) {
        var f = new class_243(v.field_1352, 0, v.field_1350);
        // A vertical or zero vector has no ground direction, so +Z is returned as a fixed
        // fallback.
        return f.method_1027() < 1e-4 ? new class_243(0, 0, 1) : f.method_1029();
    }

    /** A block clip that stops at solid cover. */
    static class_3965 ray(class_3218 level, class_1657 p, class_243 from, class_243 dir, double length) {
        // Ends at the first block hit, or returns a miss whose position is the far end of the
        // line.
        return level.method_17742(new class_3959(from, from.method_1019(dir.method_1021(length)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
    }

    /** Play the first sound key that resolves. */
    static void soundAt(class_3218 level, class_243 at, float volume, float pitch, String... keys) {
        // Keys are tried in order and the first one BossSounds resolves is played once. If none
        // resolve, nothing plays.
        for (String key : keys) {
            var e = BossSounds.event(key);
            if (e != null) {
                level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, e, class_3419.field_15248, volume, pitch);
                return;
            }
        }
    }

    static boolean isMarked(class_3218 level, class_1309 e) {
        var until = MARKS.get(e);
        // An expiry equal to the current tick already counts as unmarked.
        return until != null && until > level.method_75260();
    }

    static float mark(class_3218 level, class_1309 e) {
        return isMarked(level, e) ? MARK_BONUS : 1f;
    }

    // ---------------------------------------------------------------------
    // The rift — one telegraph-then-strike primitive
    // ---------------------------------------------------------------------

    /**
     * Space torn open along a ground line. Draws a warning of the rift's length, then after
     * {@code delay} ticks raises a column at each step and strikes what stood in the strip.
     *
     * <p>{@code endBlast} of {@code 0} leaves a clean rift; a positive value adds a
     * detonation at its far end. {@code weapon} is the resonance channel the hits feed.
     */
    static void rift(class_3218 level, class_1657 p, class_243 from, class_243 dir, double length,
                     int delay, float damage, double height, String weapon, float endBlast) {
        // Only the ground-plane direction is used, and the start is snapped to the ground, so a
        // rift cast while looking up still runs flat along the floor.
        var d = flat(dir);
        var start = groundAt(level, from);
        Vfx.telegraphLine(level, start, d, length, 2.2, delay, MONO);
        // Warning smoke every two blocks from the start, including the start itself, while the
        // telegraph line shows for delay ticks.
        for (double k = 0; k <= length; k += 2)
            Vfx.smoke(level, start.method_1019(d.method_1021(k)).method_1031(0, 0.3, 0), BLACK, 1, 0.3, 1.1);
        // The strike is a scheduled task. Targets are picked when it fires, so enemies that leave
        // the strip during the warning escape, and nothing happens if the caster has died.
        later(level, delay, () -> {
            if (!EnderDragonArsenal.alive(p, level)) return;
            // Columns sit at 1.5, 3.5, 5.5 and so on. For length 10 that is five columns, with
            // ground cracks on the first and fourth (n = 0 and 3).
            for (double k = 1.5, n = 0; k <= length; k += 2, n++) {
                var q = start.method_1019(d.method_1021(k));
                // Each column's ground is searched 3 above to 4 below the start height. A column
                // with no ground is skipped, but the strip below still deals damage there.
                var g = floor(level, q.field_1352, start.field_1351, q.field_1350, 3, 4);
                if (g == null) continue;
                Vfx.pillar(level, g, MONO, height, 1.1);
                Vfx.shards(level, g.method_1031(0, 0.4, 0), WHITE, 4, 0.25);
                if (n % 3 == 0) Vfx.groundCrack(level, g, 1.6, MONO);
            }
            // Damage uses a 1.4-wide strip the full rift length, independent of which columns were
            // drawn. Each enemy hit feeds 3 resonance to the named weapon's channel.
            for (var e : strip(level, p, start, d, length, 1.4, height)) {
                zap(level, p, e, damage);
                lift(e, 0.6);
                GearState.of(p).addResonance(weapon, 3f);
            }
            soundAt(level, start.method_1019(d.method_1021(length / 2)), 1.4f, 0.85f, "weapon.voidreaver.rift", "weapon.voidreaver.use");
            Vfx.shake(level, start, 14, 0.25, 6);
            // The end blast ignores enemies already struck by the strip, so one enemy at the far
            // end can take both hits.
            if (endBlast > 0) {
                var end = groundAt(level, start.method_1019(d.method_1021(length)));
                Vfx.explosion(level, end.method_1031(0, 0.5, 0), MONO, 3);
                Vfx.smoke(level, end.method_1031(0, 0.8, 0), BLACK, 8, 1.2, 1.8);
                Vfx.shards(level, end.method_1031(0, 0.6, 0), WHITE, 12, 0.45);
                for (var e : near(level, p, end.method_1031(0, 0.8, 0), 3))
                    { zap(level, p, e, endBlast); lift(e, 0.5); }
            }
        });
    }

    // ---------------------------------------------------------------------
    // Voidreaver — spatial greatsword
    // ---------------------------------------------------------------------

    /**
     * Riftcleave: a wide arc in front of the wielder that opens a rift down the line of the
     * blade, longer with each charge level. A full charge closes the rift in a detonation.
     * Empowered opens three rifts fanned 20° apart.
     */
    static boolean riftcleave(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        class_243 feet = p.method_73189(), chest = chest(p);
        class_243 dir = GearKit.flatLook(p);
        float yaw = p.method_36454();
        float power = u.power();
        int lvl = u.charge();

        // 1) The arc itself: a wide cone in front of the caster.
        for (var e : near(level, p, chest, 4.5)) {
            var to = center(e).method_1020(chest);
            to = new class_243(to.field_1352, 0, to.field_1350);
            // Enemies whose flattened offset falls under the 1.4 test are struck at any angle, so
            // something hugging the wielder cannot slip past the cone's edge.
            if (to.method_1027() > 1.4 && to.method_1029().method_1026(dir) < 0.342) continue;   // ~70° either side
            cut(level, p, e, 12f * power);
            fling(e, feet, 0.5, 0.25);
            GearKit.hitSpark(level, e, MONO);
        }
        Vfx.slashArc(level, chest, yaw, 0, 18, 4.5, MONO, 220);
        Vfx.streaks(level, chest, p.method_5720(), MONO, 8);
        for (int k = -1; k <= 1; k++) {
            var side = chest.method_1019(dir.method_1024(k * 0.7f).method_1021(2.6));
            Vfx.smoke(level, side, BLACK, 1, 0.3, 1.3);
        }
        Vfx.glint(level, GearKit.tip(p), WHITE, 0.9);
        // Recoil grows with charge: 0.3 at level 0, 0.54 at level 3.
        GearKit.kick(level, p, 0.3 + 0.08 * lvl);

        // 2) The rift down the line of the blade.
        double length = 10 + 4 * lvl;
        double height = 3 + lvl + (u.empowered() ? 1 : 0);
        // Only a full charge adds the end detonation. Otherwise 0 is passed, which rift treats as
        // no blast.
        float blast = u.fullyCharged() ? 10f * power : 0f;
        var from = feet.method_1019(dir.method_1021(1.5));
        if (u.empowered()) {
            // k of -1, 0 and 1 turns the blade direction by -20, 0 and 20 degrees. Each rift
            // carries the end blast separately.
            for (int k = -1; k <= 1; k++)
                EnderDragonArsenal.rift(level, p, from, dir.method_1024((float) Math.toRadians(20 * k)),
                        length, 6, 9f * power, height, "voidreaver", blast);
        } else {
            EnderDragonArsenal.rift(level, p, from, dir, length, 6, 9f * power, height, "voidreaver", blast);
        }
        if (u.fullyCharged()) Vfx.impactFrame(level, chest, 20, WHITE, 0.45f);
        return true;
    }

    /**
     * Voidreaver charge preview: telegraphs the rift the release will open, as three
     * fanned lines once the weapon's resonance reaches 60.
     */
    static void edgeLevel(class_3218 level, class_1657 p, WeaponKit kit, int charge, boolean max) {
        var feet = p.method_73189();
        class_243 dir = GearKit.flatLook(p), t = GearKit.tip(p);
        // Same length, 1.5-block forward offset and 20-degree fan as riftcleave, so the preview
        // lines sit where the released rifts will open.
        double length = 10 + 4 * charge;
        var from = groundAt(level, feet.method_1019(dir.method_1021(1.5)));
        // The forked preview is shown from resonance alone, at the same 60 the voidreaver primary
        // passes to empowered.
        boolean forked = GearState.of(p).resonance(kit.id()) >= 60f;
        if (forked) {
            for (int k = -1; k <= 1; k++)
                Vfx.telegraphLine(level, from, dir.method_1024((float) Math.toRadians(20 * k)),
                        length, 2.2, 8, MONO);
        } else {
            Vfx.telegraphLine(level, from, dir, length, 2.2, 8, MONO);
        }
        Vfx.groundCrack(level, groundAt(level, feet), 0.8 + 0.4 * charge, MONO);
        Vfx.smoke(level, t, BLACK, 2, 0.15, 1.0);
        Vfx.smoke(level, t.method_1031(0, -0.6, 0), BLACK, 1, 0.15, 0.9);
        if (max) {
            Vfx.flare(level, t, WHITE, 1.8, 6);
            Vfx.glint(level, t, WHITE, 1.2);
            GearKit.kick(level, p, 0.15);
        } else {
            Vfx.glint(level, t, WHITE, 0.5 + 0.2 * charge);
        }
    }

    /**
     * Shatterfall: on the ground the wielder leaps toward the gaze point; in the air they
     * slam straight down. The landing cracks a crater, harder after a fall of six blocks
     * or more from an airborne start.
     *
     * <p>Empowered widens the crater and opens four rifts from the landing point.
     */
    static boolean shatterfall(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        class_243 feet = p.method_73189();
        // Airborne means off the ground and failing both the method_5799 and method_6101 checks,
        // so swimming or climbing players take the leap branch.
        boolean air = !p.method_24828() && !p.method_5799() && !p.method_6101();
        double r = u.empowered() ? 6.5 : 5.0;
        double startY = p.method_23318();

        if (air) {
            var look = p.method_5720();
            // The slam overwrites velocity: a strong fixed downward speed with 40% of the look
            // direction kept horizontally.
            p.method_18800(look.field_1352 * 0.4, -2.6, look.field_1350 * 0.4);
            // The landing telegraph probes 48 blocks mostly downward, tilted slightly forward like
            // the slam. Its duration is the drop divided by the 2.6 fall speed, never under 3
            // ticks.
            var below = ray(level, p, feet, new class_243(look.field_1352 * 0.15, -1, look.field_1350 * 0.15).method_1029(), 48);
            if (below.method_17783() != class_239.class_240.field_1333)
                Vfx.telegraphCircle(level, below.method_17784(), r,
                        Math.max(3, (int) ((feet.field_1351 - below.method_17784().field_1351) / 2.6)), MONO);
            Vfx.streaks(level, chest(p), new class_243(0, -1, 0), MONO, 10);
            Vfx.flare(level, chest(p), WHITE, 1.4, 6);
        } else {
            // Leap toward what the player is looking at, horizontally.
            var aim = GearKit.lookPoint(level, p, 12);
            var off = new class_243(aim.field_1352 - feet.field_1352, 0, aim.field_1350 - feet.field_1350);
            var dir = off.method_1027() < 1e-3 ? GearKit.flatLook(p) : off.method_1029();
            // Leap distance is the horizontal gap to the look point, clamped to 3..10, so a near
            // or sky look point still gives a usable jump.
            double dist = class_3532.method_15350(off.method_1033(), 3, 10);
            var land = feet.method_1019(dir.method_1021(dist));
            // The landing ground is searched from the higher of aim and feet, 3 above to 10 below,
            // so leaping onto a ledge finds its top.
            var g = floor(level, land.field_1352, Math.max(aim.field_1351, feet.field_1351), land.field_1350, 3, 10);
            // The height change is clamped to -8..2.5. No ground found is treated as level ground.
            double dy = g == null ? 0 : class_3532.method_15350(g.field_1351 - feet.field_1351, -8, 2.5);
            // Fixed launch speed; the horizontal speed is solved from the flight time.
            double vy = 0.75;
            int flight = EnderDragonArsenal.flightTicks(vy, dy);
            // Horizontal speed falls by 0.91 each tick, so distance covered is vh·(1−0.91^n)/0.09,
            // solved here for vh and capped at 1.8. Example: dist 10 on flat ground gives flight
            // 19, 0.91^19 ≈ 0.167, vh ≈ 0.9/0.833 ≈ 1.08.
            double vh = Math.min(1.8, dist * 0.09 / (1 - Math.pow(0.91, flight)));
            p.method_18800(dir.field_1352 * vh, vy, dir.field_1350 * vh);
            // Telegraph where the fall will actually END, not where the gaze points.
            Vfx.telegraphCircle(level, g != null ? g : land, r, flight, MONO);
            Vfx.ring(level, feet, WHITE, 1.6, 8);
            Vfx.smoke(level, feet.method_1031(0, 0.3, 0), BLACK, 4, 0.6, 1.3);
            Vfx.streaks(level, chest(p), new class_243(dir.field_1352, 0.9, dir.field_1350).method_1029(), MONO, 6);
        }
        // Both branches set the player's velocity directly, so they share the field_6037 flag and
        // the method_38785 call.
        p.field_6037 = true;
        p.method_38785();

        // Follows the jump each tick, drawing the trail and waiting for a landing to trigger
        // crater.
        EnderDragonArsenal.every(level, new Ticker() {
            private class_243 prev = feet;
            // left records that the player has been off the ground. An airborne start begins true,
            // so touching ground on the first tick already counts as landing.
            private boolean left = air;
            @Override public boolean tick(int age) {
                if (!EnderDragonArsenal.alive(p, level)) return false;
                // Follow the leap: keep the server from judging a fall it commanded.
                p.method_38785();
                var now = p.method_73189();
                if (!p.method_24828()) left = true;
                // Force-sample the sprite chain: a leap outruns its particles.
                if (age % 2 == 0 && now.method_1025(prev) > 0.09) {
                    Vfx.dashTrail(level, prev.method_1031(0, 1, 0), now.method_1031(0, 1, 0), MONO);
                    Vfx.smoke(level, now.method_1031(0, 0.8, 0), BLACK, 1, 0.2, 1.1);
                    prev = now;
                }
                boolean landed = left && (p.method_24828() || p.method_5799());
                // Keeps following until landing, capped at 40 ticks. A leap that never leaves the
                // ground within 15 ticks resolves in place. crater runs on every path except a
                // dead or departed player.
                if (!landed && age < 40 && (left || age < 15)) return true;
                // The 1.25 bonus needs both an airborne start and at least six blocks between the
                // starting height and the landing height.
                EnderDragonArsenal.crater(u, air && startY - p.method_23318() >= 6 ? 1.25f : 1f);
                return false;
            }
        });
        return true;
    }

    /**
     * Ticks a leap needs to come down {@code dy} from a launch at {@code vy}. Mirrors the
     * game's jump arc (v -= 0.08, then the 0.98 drag) rather than the closed form, so the
     * telegraph closes when the player actually lands.
     */
    private static int flightTicks(double vy, double dy) {
        // Simulates the jump tick by tick and returns the first tick that is descending and at or
        // below dy. Example: vy 0.75, dy 0 peaks near 3.54 at tick 9 and first drops below 0 at
        // tick 19.
        double y = 0, v = vy;
        for (int t = 1; t <= 40; t++) {
            y += v;
            v = (v - 0.08) * 0.98;
            if (v < 0 && y <= dy) return t;
        }
        // Arcs that never come down within 40 ticks report 40, matching the 40-tick cap on the
        // landing follower.
        return 40;
    }

    /** The landing impact of Shatterfall. */
    private static void crater(GearUse u, float bonus) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        var feet = p.method_73189();
        double r = u.empowered() ? 6.5 : 5.0;
        for (var e : near(level, p, feet.method_1031(0, 0.5, 0), r)) {
            // Damage falls linearly from 16 at the centre to 8 at the rim, using hitbox surface
            // distance. Example: r 5, gap 2.5 gives 16 × 0.75 = 12, then the bonus and power
            // multiply it.
            double d = Math.min(r, gap(e, feet));
            cut(level, p, e, (float) (16f * (1 - 0.5 * d / r)) * bonus * u.power());
            fling(e, feet, 0.9, 0.7);
            // Each enemy in the crater also gets field_5909 for 40 ticks at amplifier 1, credited
            // to the player.
            e.method_37222(new class_1293(class_1294.field_5909, 40, 1), p);
        }
        Vfx.heavyImpact(level, feet, MONO, 1.2);
        Vfx.groundCrack(level, feet, r, MONO);
        Vfx.shockwave(level, feet, MONO, r);
        Vfx.shards(level, feet.method_1031(0, 0.4, 0), WHITE, 8, 0.45);
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            Vfx.smoke(level, feet.method_1031(Math.sin(a) * r * 0.6, 0.3, Math.cos(a) * r * 0.6), BLACK, 1, 0.3, 1.4);
        }
        GearKit.sound(level, p, 1.5f, u.empowered() ? 0.75f : 0.85f, "weapon.voidreaver.land", "weapon.voidreaver.alt");
        if (u.empowered()) {
            // Four spokes of the rift, one in each direction.
            var look = GearKit.flatLook(p);
            // Quarter turns from the look direction give four rifts at 90-degree spacing, each
            // starting 1.2 out with no end blast.
            for (int k = 0; k < 4; k++) {
                var d = look.method_1024((float) (k * Math.PI / 2));
                EnderDragonArsenal.rift(level, p, feet.method_1019(d.method_1021(1.2)), d, 8, 6,
                        9f * u.power(), 3, "voidreaver", 0);
            }
        }
    }

    /** Riftscar: every third hit within five seconds of the last cuts the same place open. */
    static void riftscar(class_3218 level, class_1309 attacker, class_1309 victim, class_1799 stack) {
        // Only player attackers build scars, because the proc's damage and resonance are credited
        // to a player.
        if (!(attacker instanceof class_1657 p)) return;
        long now = level.method_75260();
        var scar = SCARS.computeIfAbsent(victim, k -> new long[2]);  // [count, lastTick]
        // A gap of more than 100 ticks resets the count. Hits at ticks 0, 50 and 120 proc on the
        // third; hits at 0, 50 and 200 restart at 1 on the last.
        if (now - scar[1] > 100) scar[0] = 0;
        scar[1] = now;
        scar[0]++;
        if (scar[0] < 3) {
            Vfx.glint(level, center(victim), WHITE, 0.4 + 0.2 * scar[0]);
            Vfx.smoke(level, center(victim), BLACK, 1, 0.2, 0.9);
            return;
        }
        // The count resets on proc, so the next proc needs three more hits.
        scar[0] = 0;
        zap(level, p, victim, 8f);
        victim.method_37222(new class_1293(class_1294.field_5909, 20, 1), p);
        GearState.of(p).addResonance("voidreaver", 15f);
        Vfx.gather(level, center(victim), MONO, 1.4, 10);
        Vfx.flare(level, center(victim), WHITE, 1.6, 6);
        Vfx.ring(level, center(victim), WHITE, 1.6, 10);
        Vfx.shards(level, center(victim), WHITE, 10, 0.35);
        Vfx.smoke(level, center(victim), BLACK, 4, 0.5, 1.2);
        GearKit.procSound(level, victim, "voidreaver");
    }

    // ---------------------------------------------------------------------
    // Wyrmspine Glaive
    // ---------------------------------------------------------------------

    /**
     * Tail Tempest: a full spin that strikes and flings everything around the wielder.
     * Empowered follows eight ticks later with a second, wider spin that pulls enemies in.
     */
    static boolean tailTempest(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        class_243 feet = p.method_73189(), chest = chest(p);
        float yaw = p.method_36454();
        // Each enemy within 5.5 of the chest is struck, flung and adds 4 resonance, so resonance
        // gained scales with the number of targets.
        for (var e : near(level, p, chest, 5.5)) {
            cut(level, p, e, 11f * u.power());
            fling(e, feet, 1.2, 0.45);
            GearKit.hitSpark(level, e, MONO);
            u.resonate(4f);
        }
        Vfx.slashArc(level, chest, yaw, 0, 5.5, MONO, 330);
        Vfx.slashArc(level, chest, yaw, 0, 12, 4.8, MONO, -330);
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            var d = new class_243(Math.sin(a), 0, Math.cos(a));
            Vfx.streaks(level, chest.method_1019(d.method_1021(1.2)), d, MONO, 2);
            Vfx.smoke(level, feet.method_1019(d.method_1021(1.8)).method_1031(0, 0.25, 0), BLACK, 1, 0.25, 1.2);
        }
        GearKit.kick(level, p, 0.2);
        if (u.empowered()) {
            // power is read now so the follow-up spin uses the value from the cast, while its
            // position is read when it fires.
            float power = u.power();
            later(level, 8, () -> {
                if (!EnderDragonArsenal.alive(p, level)) return;
                // The second spin centres on where the player stands eight ticks later, not where
                // the first spin happened.
                var f = p.method_73189();
                var c = EnderDragonArsenal.chest(p);
                Vfx.slashArc(level, c, p.method_36454(), 0, 7.5, MONO, -330);
                Vfx.vortex(level, f, 3, 2, MONO, 10);
                Vfx.smoke(level, f.method_1031(0, 0.4, 0), BLACK, 6, 2, 1.4);
                for (var e : near(level, p, c, 7.5)) {
                    cut(level, p, e, 9f * power);
                    if (EnderDragonArsenal.movable(e)) {
                        // Enemies are pulled horizontally toward the player at a fixed 0.6 plus
                        // 0.6 upward. One exactly at the centre gets the constant field_1353 as
                        // its horizontal part.
                        var in = new class_243(f.field_1352 - e.method_23317(), 0, f.field_1350 - e.method_23321());
                        in = in.method_1027() < 1e-4 ? class_243.field_1353 : in.method_1029().method_1021(0.6);
                        e.method_18800(in.field_1352, 0.6, in.field_1350);
                        e.field_6037 = true;
                    }
                    GearKit.hitSpark(level, e, MONO);
                }
                GearKit.sound(level, p, 1.2f, 0.8f, "weapon.wyrmspine_glaive.use");
                GearKit.kick(level, p, 0.25);
            });
        }
        return true;
    }

    /**
     * Talon Rake: the wielder lunges forward, raking everything in the strip up to the
     * first wall within ten blocks. Hitting anything cuts two seconds off the primary's
     * cooldown. Empowered also opens a rift along the lunge line.
     */
    static boolean talonRake(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        class_243 feet = p.method_73189(), chest = chest(p);
        class_243 dir = GearKit.flatLook(p);
        float yaw = p.method_36454();
        var wall = ray(level, p, chest, dir, 10);
        // With no wall the lunge covers 10. Otherwise it stops 0.4 short of the wall but never
        // under 1.5, so a wall at 1 still gives a 1.5 strip.
        double length = wall.method_17783() == class_239.class_240.field_1333
                ? 10 : Math.max(1.5, wall.method_17784().method_1022(chest) - 0.4);
        // Targets are gathered from the feet before the dash moves the player, so the rake hits
        // what lay in the path at cast time.
        var hit = strip(level, p, feet, dir, length + 0.5, 1.6, 3);
        GearKit.dash(p, 2.4, 0.2);
        for (var e : hit) {
            cut(level, p, e, 12f * u.power());
            lift(e, 0.8);
            Vfx.claw(level, center(e), yaw, 0, 2, MONO);
            GearKit.hitSpark(level, e, MONO);
        }
        Vfx.dashTrail(level, chest, chest.method_1019(dir.method_1021(length)), MONO);
        Vfx.streaks(level, chest, dir, MONO, 10);
        for (double k = 0; k <= length; k += 2)
            Vfx.smoke(level, feet.method_1019(dir.method_1021(k)).method_1031(0, 0.6, 0), BLACK, 1, 0.25, 1.1);
        // A lunge that found flesh keeps its momentum: shorten the primary's recovery.
        // Miss and you pay full price.
        if (!hit.isEmpty()) {
            var state = u.state();
            // Example: 100 ticks left becomes 60. With 30 left the result is clamped to 1, so the
            // cooldown is shortened but set rather than cleared. A primary not on cooldown is left
            // alone.
            int left = state.remaining("wyrmspine_glaive.primary");
            if (left > 0) state.cooldown("wyrmspine_glaive.primary", Math.max(1, left - 40));
        }
        // The empowered rift follows the lunge line with a 10-tick delay, at least 4 long even
        // after a short lunge into a wall.
        if (u.empowered()) rift(level, p, feet, dir, Math.max(4, length), 10,
                8f * u.power(), 3, "wyrmspine_glaive", 0);
        GearKit.kick(level, p, 0.2);
        return true;
    }

    /** Javelin charge preview at the weapon's tip. */
    static void javelinLevel(class_3218 level, class_1657 p, WeaponKit kit, int charge, boolean max) {
        class_243 t = GearKit.tip(p);
        Vfx.gather(level, t, MONO, 1.2, 8);
        Vfx.glint(level, t, WHITE, 0.5 + 0.3 * charge);
        Vfx.smoke(level, t, BLACK, 1, 0.1, 0.9);
        if (max) {
            Vfx.flare(level, t, WHITE, 1.6, 6);
            GearKit.kick(level, p, 0.12);
        }
    }

    /**
     * Dragon Javelin: a thrown spear riding a tracer. Charge level buys damage and pierce;
     * from level three the spear detonates where it stops, and when empowered the spear
     * flies back to the wielder, hitting what it passes.
     */
    static boolean javelin(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        // Charge is floored at 1, so an uncharged throw behaves like level 1: 15 damage, pierce 1.
        // Level 3 gives 25 damage and pierce 3, before power.
        int lvl = Math.max(1, u.charge());
        float damage = (10 + 5 * lvl) * u.power();
        float power = u.power();
        boolean pin = lvl >= 3;
        boolean back = u.empowered();
        var look = p.method_5720();
        // The spear starts just ahead of and slightly below the eye, launched at 2.2 along the
        // look.
        var t = new Tracer(level, p, GearKit.eye(p).method_1019(look.method_1021(0.8)).method_1031(0, -0.15, 0), look.method_1021(2.2));
        // With gravity 0.015 added each tick, the spear drops slowly over its 40-tick life. pierce
        // equals the charge level.
        t.gravity = 0.015; t.life = 40; t.radius = 0.8; t.size = 0.6; t.pierce = lvl;
        t.draw = EnderDragonArsenal::spineDraw;
        t.onHit = (tr, e) -> {
            zap(level, p, e, damage);
            var c = center(e);
            Vfx.impact(level, c, MONO, 0.6);
            Vfx.shards(level, c, WHITE, 5, 0.3);
            Vfx.glint(level, c, WHITE, 0.8);
        };
        // onEnd runs on every ending except owner death. A life ending therefore still pins and
        // returns, placed at the last position.
        t.onEnd = (tr, at, why) -> {
            if (why == END_BLOCK) { Vfx.impact(level, at, MONO, 0.5); Vfx.smoke(level, at, BLACK, 2, 0.3, 1.0); }
            // tr.stopped is the enemy that halted the spear, or null after a wall or life ending,
            // in which case the pin burst happens at the spot.
            if (pin) EnderDragonArsenal.pinned(level, p, tr.stopped, at, 10f * power);
            // The returning spear deals 60% of the throw's damage, which already includes power.
            if (back) EnderDragonArsenal.spineReturn(level, p, at, damage * 0.6f);
        };
        EnderDragonArsenal.every(level, t);
        GearKit.muzzle(level, p, MONO, 1.2);
        Vfx.streaks(level, GearKit.eye(p), look, MONO, 6);
        GearKit.kick(level, p, 0.2);
        return true;
    }

    /** The pin: slows the struck enemy, then bursts at it twelve ticks later. */
    private static void pinned(class_3218 level, class_1657 p, @Nullable class_1309 on, class_243 at, float damage) {
        // The slow is applied up front for 12 ticks at amplifier 3, only to a stopping enemy that
        // still passes method_5805.
        if (on != null && on.method_5805()) on.method_37222(new class_1293(class_1294.field_5909, 12, 3), p);
        EnderDragonArsenal.every(level, age -> {
            // The burst follows the pinned enemy while it stays valid in this level, and otherwise
            // stays where it lost track of it, or at the stop point.
            var c = on != null && on.method_5805() && !on.method_31481() && on.method_73183() == level
                    ? center(on) : at;
            // The warning phase runs without the owner check, so the flares play out even if the
            // owner dies, but the burst on age 12 requires the owner alive.
            if (age < 12) {
                if (age % 3 == 0) {
                    Vfx.flare(level, c, WHITE, 0.6 + age * 0.08, 4);
                    Vfx.smoke(level, c, BLACK, 1, 0.1, 0.8);
                }
                return true;
            }
            if (!EnderDragonArsenal.alive(p, level)) return false;
            Vfx.nova(level, c, MONO, 3.5);
            Vfx.smoke(level, c, BLACK, 12, 1, 1.8);
            Vfx.shards(level, c, WHITE, 10, 0.4);
            for (var e : near(level, p, c, 3.5)) { zap(level, p, e, damage); lift(e, 0.9); }
            soundAt(level, c, 1.3f, 1f, "weapon.wyrmspine_glaive.burst", "weapon.wyrmspine_glaive.release");
            return false;
        });
    }

    /**
     * The spear's return: an accelerating, homing tracer that passes through walls and
     * enemies and resolves when it reaches the wielder.
     */
    private static void spineReturn(class_3218 level, class_1657 p, class_243 from, float damage) {
        // Launches toward the wielder's chest at 0.8. If the spear stopped right at the chest, it
        // launches straight up instead of with a zero velocity.
        var t = new Tracer(level, p, from, (EnderDragonArsenal.chest(p).method_1020(from).method_1027() < 1e-4
                ? new class_243(0, 1, 0) : EnderDragonArsenal.chest(p).method_1020(from).method_1029()).method_1021(0.8));
        // Speed ramps 0.8, 1.2, 1.6, 2.0, 2.4 over four ticks. The home supplier re-reads the
        // chest every tick, so the spear chases a moving wielder.
        t.maxSpeed = 2.4; t.ramp = 0.4; t.homing = 0.5; t.home = () -> EnderDragonArsenal.chest(p);
        // Ghost and pierce 64 let it pass walls and crowds. With life 40 it ends as END_LIFE if it
        // cannot catch the wielder.
        t.ghost = true; t.pierce = 64; t.life = 40; t.radius = 0.8; t.size = 0.6;
        t.draw = EnderDragonArsenal::spineDraw;
        t.onHit = (tr, e) -> {
            zap(level, p, e, damage);
            Vfx.impact(level, center(e), MONO, 0.45);
            Vfx.shards(level, center(e), WHITE, 4, 0.3);
        };
        t.onEnd = (tr, at, why) -> {
            // A return that reaches home flashes at the weapon tip; other endings flash where the
            // spear stopped.
            Vfx.glint(level, why == END_HOME ? GearKit.tip(p) : at, WHITE, 1);
            Vfx.flare(level, why == END_HOME ? GearKit.tip(p) : at, WHITE, 0.9, 4);
        };
        EnderDragonArsenal.every(level, t);
    }

    /** Skyrend: airborne targets are struck and slammed down; grounded ones are lifted. */
    static void skyrend(class_3218 level, class_1309 attacker, class_1309 victim, class_1799 stack) {
        if (!(attacker instanceof class_1657 p)) return;
        // Enemies on the ground or passing method_5799 are only lifted, with no damage or
        // resonance.
        if (victim.method_24828() || victim.method_5799()) {
            lift(victim, 0.35);
            Vfx.ring(level, victim.method_73189(), WHITE, 0.9, 6);
            return;
        }
        zap(level, p, victim, 6f);
        if (movable(victim)) {
            var v = victim.method_18798();
            // Airborne enemies keep half their horizontal speed and are driven down at a fixed
            // 1.4.
            victim.method_18800(v.field_1352 * 0.5, -1.4, v.field_1350 * 0.5);
            victim.field_6037 = true;
        }
        var c = center(victim);
        Vfx.ring(level, victim.method_73189(), WHITE, 1.4, 8);
        Vfx.streaks(level, c, new class_243(0, -1, 0), MONO, 6);
        Vfx.glint(level, c, WHITE, 0.9);
        Vfx.smoke(level, c, BLACK, 1, 0.3, 1.0);
        GearKit.procSound(level, victim, "wyrmspine_glaive");
        GearState.of(p).addResonance("wyrmspine_glaive", 5f);
    }

    // ---------------------------------------------------------------------
    // Endseer Staff
    // ---------------------------------------------------------------------

    /**
     * End Orbs: three seeking orbs fanned from the tip, homing on one shared target.
     * Empowered fires five in a tighter fan, and each impact leaves a brief singularity.
     */
    static boolean endOrbs(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        var target = EnderDragonArsenal.orbTarget(level, p);
        var look = p.method_5720();
        var tip = GearKit.tip(p);
        // side and up form a frame around the look direction for spreading the orbs. Looking
        // straight up or down gives no side vector, so fixed +X is used.
        var side = look.method_1036(new class_243(0, 1, 0));
        side = side.method_1027() < 1e-4 ? new class_243(1, 0, 0) : side.method_1029();
        var up = side.method_1036(look).method_1029();
        boolean emp = u.empowered();
        // Every orb shares one target, chosen once at cast time.
        int n = emp ? 5 : 3;
        float spread = emp ? 15f : 25f;
        float damage = 7f * u.power();
        for (int i = 0; i < n; i++) {
            // Three orbs at spread 25 get fans of -25, 0 and 25. Five at spread 15 get -30, -15,
            // 0, 15 and 30.
            float fan = (i - (n - 1) / 2f) * spread;
            double a = Math.toRadians(fan * 2);
            // Orbs start on a 0.8 circle around the tip at twice the fan angle, so the centre orb
            // starts directly above the tip.
            var at = tip.method_1019(side.method_1021(Math.sin(a) * 0.8)).method_1019(up.method_1021(Math.cos(a) * 0.8));
            // Each orb launches at 0.6 with its direction turned by the negative fan angle, then
            // ramps and homes onto the shared target.
            var t = new Tracer(level, p, at, look.method_1024((float) Math.toRadians(-fan)).method_1021(0.6));
            t.maxSpeed = 1.1; t.ramp = 0.05; t.homing = 0.12; t.target = target;
            t.life = 60; t.radius = 0.7; t.size = 0.45;
            t.draw = EnderDragonArsenal::orbDraw;
            // tr.pos has already moved to the hitbox entry point, so the splash is centred where
            // the orb touched the enemy.
            t.onHit = (tr, e) -> orbImpact(level, p, tr.pos, e, damage, emp);
            t.onEnd = (tr, hitAt, why) -> {
                // A wall hit splashes with no direct target, so everything within 1.5 takes half
                // damage. A life ending only draws a fizzle.
                if (why == END_BLOCK) orbImpact(level, p, hitAt, null, damage, emp);
                else if (why == END_LIFE) {
                    Vfx.flare(level, hitAt, WHITE, 0.7, 4);
                    Vfx.smoke(level, hitAt, BLACK, 2, 0.2, 0.9);
                }
            };
            EnderDragonArsenal.every(level, t);
        }
        Vfx.gather(level, tip, MONO, 1.2, 8);
        GearKit.muzzle(level, p, MONO, 1);
        return true;
    }

    /**
     * Three stages, first match wins: whatever GearKit.lookTarget gives within 32, then the marked
     * enemy closest in angle to the look, then the enemy nearest the look point. Null when all
     * fail, leaving the orbs unguided.
     */
    private static @Nullable class_1309 orbTarget(class_3218 level, class_1657 p) {
        var best = GearKit.lookTarget(level, p, 32);
        if (best != null) return best;
        // Prefer a marked enemy closest to the line of sight, then anything near the aim point.
        var eye = GearKit.eye(p);
        var look = p.method_5720();
        double bestD = Double.MAX_VALUE;
        for (var e : GearKit.enemies(level, p, eye, 24)) {
            var to = center(e).method_1020(eye);
            double along = to.method_1026(look);
            // Only marked enemies in front of the eye count in the second stage.
            if (along <= 0 || !isMarked(level, e)) continue;
            // Perpendicular offset divided by distance along the look approximates the angle from
            // the sight line, so a far enemy slightly off-line can beat a near one further off.
            double off = to.method_1020(look.method_1021(along)).method_1033() / along;
            if (off < bestD && p.method_6057(e)) { bestD = off; best = e; }
        }
        if (best != null) return best;
        var aim = GearKit.lookPoint(level, p, 32);
        // Squared distances are compared against 16², matching the 16-block search radius.
        bestD = 16 * 16;
        for (var e : GearKit.enemies(level, p, aim, 16)) {
            double d = e.method_5707(aim);
            if (d < bestD && p.method_6057(e)) { bestD = d; best = e; }
        }
        return best;
    }

    private static void orbImpact(class_3218 level, class_1657 p, class_243 at, @Nullable class_1309 e, float damage, boolean empowered) {
        if (e != null) {
            // The direct target takes full damage times its mark multiplier and feeds 3 staff
            // resonance. Splash damage feeds none.
            zap(level, p, e, damage * mark(level, e));
            GearState.of(p).addResonance("endseer_staff", 3f);
        }
        // Splash within 1.5 takes half damage, each enemy with its own mark multiplier. The direct
        // target is excluded so it is not hit twice.
        for (var o : near(level, p, at, 1.5))
            if (o != e) zap(level, p, o, damage * 0.5f * mark(level, o));
        Vfx.impact(level, at, MONO, 0.5);
        Vfx.ring(level, at, WHITE, 1.2, 8);
        Vfx.smoke(level, at, BLACK, 1, 0.2, 1.0);
        soundAt(level, at, 0.9f, 1.1f + level.method_8409().method_43057() * 0.1f, "weapon.endseer_staff.orb", "weapon.endseer_staff.proc");
        // Convergence singularity: the orbs become a collapsing star for a beat.
        if (empowered) EnderDragonArsenal.singularity(level, p, at);
    }

    private static void singularity(class_3218 level, class_1657 p, class_243 at) {
        Vfx.vortex(level, at, 1.5, 1.5, MONO, 20);
        EnderDragonArsenal.every(level, age -> {
            // Lives for 20 ticks, ending early if the caster dies.
            if (age > 20 || !EnderDragonArsenal.alive(p, level)) return false;
            for (var e : near(level, p, at, 2.5)) {
                var d = at.method_1020(center(e));
                // Each tick nudges enemies within 2.5 by 0.08 toward the point, accumulating into
                // their velocity. Those within 0.2 of it are left alone.
                if (d.method_1033() > 0.2) EnderDragonArsenal.nudge(e, d.method_1029().method_1021(0.08));
            }
            if (age % 5 == 0) Vfx.smoke(level, at, BLACK, 1, 0.3, 0.9);
            return true;
        });
    }

    /**
     * Event Horizon: a field on the ground at the aim point. After ten ticks it pulls
     * enemies toward its core and ticks damage near the centre, then collapses in a burst
     * that slams and slows everything inside. Empowered widens it and lasts longer.
     */
    static boolean eventHorizon(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        var aim = GearKit.lookPoint(level, p, 24);
        // The field sits on the ground found 2 above to 8 below the look point within 24, or at
        // the look point itself.
        var g = floor(level, aim.field_1352, aim.field_1351, aim.field_1350, 2, 8);
        class_243 w = g != null ? g : aim;
        boolean emp = u.empowered();
        double r = emp ? 7 : 5;
        double pullR = emp ? 8 : 6;
        // Collapse comes on tick 60, or 80 when empowered. The pull radius is one block wider than
        // the damage radius.
        int collapse = emp ? 80 : 60;
        float power = u.power();
        Vfx.telegraphCircle(level, w, r, 10, MONO);
        // The rune circle lasts ten ticks past the collapse tick.
        Vfx.runeCircle(level, w, r, MONO, collapse + 10, 0.06f, Vfx.Rune.ASTRAL);
        Vfx.smoke(level, w.method_1031(0, 0.3, 0), BLACK, 6, r * 0.5, 1.4);
        Vfx.beam(level, GearKit.tip(p), w.method_1031(0, 0.5, 0), MONO, 0.12, 6);
        var core = w.method_1031(0, 0.6, 0);
        EnderDragonArsenal.every(level, age -> {
            if (!EnderDragonArsenal.alive(p, level)) return false;
            // Collapse is checked first, so on that tick the pull and damage steps are skipped.
            if (age >= collapse) {
                Vfx.nova(level, core, MONO, r);
                Vfx.heavyImpact(level, w, MONO, 1);
                Vfx.smoke(level, core, BLACK, 14, r * 0.4, 2);
                Vfx.shards(level, core, WHITE, 12, 0.45);
                for (var e : near(level, p, core, r)) {
                    zap(level, p, e, 14f * power * mark(level, e));
                    if (EnderDragonArsenal.movable(e)) {
                        var v = e.method_18798();
                        e.method_18800(v.field_1352 * 0.3, -0.8, v.field_1350 * 0.3);
                        e.field_6037 = true;
                    }
                    e.method_37222(new class_1293(class_1294.field_5909, 40, 1), p);
                    GearState.of(p).addResonance("endseer_staff", 4f);
                }
                soundAt(level, core, 1.6f, emp ? 1 : 1.1f, "weapon.endseer_staff.collapse", "weapon.endseer_staff.alt");
                return false;
            }
            // Sustained pull plus periodic damage near the core.
            if (age == 10) Vfx.vortex(level, w, r, emp ? 6 : 5, MONO, collapse - 10);
            // Nothing happens for the first nine ticks, leaving the telegraph time to warn.
            if (age >= 10) {
                for (var e : near(level, p, core, pullR)) {
                    var d = new class_243(core.field_1352 - e.method_23317(), 0, core.field_1350 - e.method_23321());
                    double dist = d.method_1033();
                    if (dist > 0.3) {
                        // Pull strength grows with distance up to 2 blocks: 0.05 at 1 block, 0.10
                        // from 2 outward. Enemies within 0.3 of the core are not pulled. Each
                        // nudge also adds a small downward push.
                        double s = 0.10 * Math.min(1.0, dist / 2.0);
                        EnderDragonArsenal.nudge(e, new class_243(d.field_1352 / dist * s, -0.03, d.field_1350 / dist * s));
                    }
                }
                // Core damage lands on ticks 10, 20, 30 and so on. With collapse at 60 that is
                // five ticks of 3 × power before the burst.
                if ((age - 10) % 10 == 0)
                    for (var e : near(level, p, core, 3))
                        { zap(level, p, e, 3f * power * mark(level, e)); Vfx.shards(level, center(e), WHITE, 3, 0.2); }
                if (age % 6 == 0) {
                    double a = age * 0.45;
                    Vfx.smoke(level, core.method_1031(Math.sin(a) * r * 0.8, 0.2, Math.cos(a) * r * 0.8), BLACK, 1, 0.2, 1.2);
                    // The glint scales from 0.5 toward 1.0 as age nears the collapse tick.
                    Vfx.glint(level, core.method_1031(0, 0.4, 0), WHITE, 0.5 + 0.5 * age / collapse);
                }
            }
            return true;
        });
        return true;
    }

    /** Lance charge preview: the aiming beam passes through walls once resonance reaches 40. */
    static void lanceLevel(class_3218 level, class_1657 p, WeaponKit kit, int charge, boolean max) {
        // 40 is the same number the staff's charge cast passes to empowered.
        boolean pierce = GearState.of(p).resonance(kit.id()) >= 40f;
        var eye = GearKit.eye(p);
        var look = p.method_5720();
        // Same 16 + 6 per level as voidLance, so the preview beam's length matches the release.
        double length = 16 + 6 * charge;
        var end = pierce
                ? eye.method_1019(look.method_1021(length))
                : EnderDragonArsenal.ray(level, p, eye, look, length).method_17784();
        class_243 t = GearKit.tip(p);
        Vfx.beam(level, t, end, MONO, 0.08, 12);
        // The rune circle is drawn only when the charge level is 1.
        if (charge == 1) Vfx.runeCircle(level, groundAt(level, p.method_73189()), 1.5, MONO, 50, 0.05f, Vfx.Rune.ASTRAL);
        if (max) { Vfx.chargeUp(level, t, MONO, 6); Vfx.glint(level, t, WHITE, 1.2); }
        else Vfx.glint(level, t, WHITE, 0.4 + 0.2 * charge);
    }

    /**
     * Void Lance: a hitscan line — no projectile to dodge, no travel time. Full charge
     * strikes the same line again four times at five-tick intervals. Empowered passes
     * through walls and chains to up to three enemies near the far end.
     */
    static boolean voidLance(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        int lvl = Math.max(1, u.charge());
        float power = u.power();
        boolean emp = u.empowered();
        // Level 4 counts as full charge, and the level is floored at 1 as for the javelin.
        boolean full = lvl >= 4;
        var eye = GearKit.eye(p);
        var look = p.method_5720();
        // Example: level 4 reaches 16 + 24 = 40 blocks.
        double length = 16 + 6 * lvl;
        var hit = ray(level, p, eye, look, length);
        // Only a non-empowered lance stops at a wall. Empowered always runs the full length.
        boolean blocked = !emp && hit.method_17783() != class_239.class_240.field_1333;
        var end = blocked ? hit.method_17784() : eye.method_1019(look.method_1021(length));
        double dist = end.method_1022(eye);
        // The beam thickens 0.15 per level and lingers 20 ticks at full charge against 6
        // otherwise.
        Vfx.beam(level, eye.method_1019(look.method_1021(0.8)), end, MONO, 0.9 + 0.15 * lvl, full ? 20 : 6);
        // Smoke along the beam's length.
        for (double k = 1.5, step = Math.max(1.5, dist / 16); k < dist; k += step)
            Vfx.smoke(level, eye.method_1019(look.method_1021(k)), BLACK, 1, 0.15, 1.2);
        // The ground crack is drawn only when a blocked beam hits the face class_2350.field_11036.
        if (blocked && hit.method_17780() == class_2350.field_11036)
            Vfx.groundCrack(level, end, 1.5, MONO);
        Vfx.impact(level, end, MONO, 0.8);

        // Everything within 1.2 of the line takes 8 + 4 per level, times power and mark: 24 at
        // level 4 with power 1 and no mark. Each is pushed 0.4 along the look.
        for (var e : GearKit.alongLine(level, p, eye, look, dist, 1.2)) {
            zap(level, p, e, (8 + 4 * lvl) * power * mark(level, e));
            nudge(e, look.method_1021(0.4));
        }
        if (full) {
            Vfx.impactFrame(level, eye, 24, WHITE, 0.5f);
            // Follow-up hits come 5, 10, 15 and 20 ticks later along the eye, look and length
            // captured at cast, so the line stays put even if the player turns.
            for (int i = 1; i <= 4; i++) later(level, 5 * i, () -> {
                if (!EnderDragonArsenal.alive(p, level)) return;
                for (var e : GearKit.alongLine(level, p, eye, look, dist, 1.2)) {
                    zap(level, p, e, 4f * power * mark(level, e));
                }
                for (int k = 1; k <= 3; k++)
                    Vfx.shards(level, eye.method_1019(look.method_1021(dist * k / 4)), WHITE, 3, 0.25);
            });
        }
        if (emp) {
            // Chain arc from the far end.
            var chain = new ArrayList<class_243>();
            chain.add(end);
            var struck = new LinkedHashSet<class_1309>();
            var from = end;
            // Up to three jumps, each to the nearest unstruck enemy from the previous point. The
            // candidate query stays centred on the beam end with radius 8, so every link stays
            // near that end.
            for (int i = 0; i < 3; i++) {
                class_1309 next = null;
                double bestD = 8 * 8;
                for (var e : GearKit.enemies(level, p, end, 8)) {
                    double d = center(e).method_1025(from);
                    if (!struck.contains(e) && d < bestD) { bestD = d; next = e; }
                }
                if (next == null) break;
                struck.add(next);
                from = center(next);
                chain.add(from);
            }
            if (chain.size() > 1) {
                Vfx.chainLightning(level, chain, MONO);
                // Chain damage is a flat 8 × power with no mark bonus, and an enemy also on the
                // beam line takes both.
                for (var e : struck) { zap(level, p, e, 8f * power); Vfx.glint(level, center(e), WHITE, 0.8); }
            }
        }
        GearKit.kick(level, p, 0.2 + 0.05 * lvl);
        return true;
    }

    /** Endsight: hits mark the target for eight seconds; a fresh mark feeds resonance. */
    static void endsight(class_3218 level, class_1309 attacker, class_1309 victim, class_1799 stack) {
        if (!(attacker instanceof class_1657 p)) return;
        // Freshness is read before the mark is overwritten, so a refresh extends the mark to 160
        // ticks but feeds no resonance.
        boolean fresh = !isMarked(level, victim);
        MARKS.put(victim, level.method_75260() + 160);
        // Alongside the mark, field_5912 is applied for the same 160 ticks, with the two false
        // flags passed to the effect.
        victim.method_37222(new class_1293(class_1294.field_5912, 160, 0, false, false), p);
        if (fresh) GearState.of(p).addResonance("endseer_staff", 10f);
        Vfx.flare(level, victim.method_73189().method_1031(0, victim.method_17682() + 0.6, 0), WHITE, 0.9, 8);
        Vfx.glint(level, victim.method_33571(), WHITE, 0.8);
        Vfx.ring(level, center(victim), WHITE, 1.0, 8);
        GearKit.procSound(level, victim, "endseer_staff");
    }

    // ---------------------------------------------------------------------
    // Void Dragon Armor
    // ---------------------------------------------------------------------

    private static final class Aegis {
        /**
         * shards holds 0 to 3 banked blocks. nextRegen is the tick the next shard arrives. seen is
         * the last tick aegisTick ran. guardUntil ends the window in which further hits are
         * absorbed for free.
         */
        private int shards;
        private long nextRegen;
        private long seen;
        private long guardUntil;
    }

    /** Four pieces: bank up to three ward shards, one every twelve seconds. */
    static void aegisTick(class_3218 level, class_1657 p, int pieces) {
        long now = level.method_75260();
        var a = AEGIS.get(p.method_5667());
        // A missing entry, or one not ticked for more than two ticks, is replaced with an empty
        // bank. Removing a piece or leaving for a while forfeits banked shards and restarts the
        // 240-tick timer.
        if (a == null || a.seen < now - 2) {
            a = new Aegis();
            a.nextRegen = now + 240;
            AEGIS.put(p.method_5667(), a);
        }
        a.seen = now;
        var chest = EnderDragonArsenal.chest(p);
        // While the bank is full the timer keeps resetting, so after spending a shard the next one
        // arrives a full 240 ticks later.
        if (a.shards >= 3) {
            a.nextRegen = now + 240;
        } else if (now >= a.nextRegen) {
            a.shards++;
            a.nextRegen = now + 240;
            Vfx.flare(level, chest, WHITE, 0.8, 6);
            Vfx.glint(level, chest, WHITE, 0.7);
        }
        // Shards orbiting the chest while held.
        if (a.shards > 0 && now % 40 == 0) {
            Vfx.wisps(level, chest, MONO, a.shards, 1.1, 44);
            for (int i = 0; i < a.shards; i++) {
                // Each glint is placed at a third of a turn from the previous one, rotating with
                // the tick count.
                double ang = now * 0.1 + i * Math.PI * 2 / 3;
                Vfx.glint(level, chest.method_1031(Math.sin(ang) * 1.1, 0.1, Math.cos(ang) * 1.1), WHITE, 0.35);
            }
        }
    }

    /**
     * Damage hook for the armor; returns whether the hit goes through. Fall damage is never
     * taken — it becomes a dragonfall impact instead. With four pieces a banked shard can
     * block a hit.
     */
    static boolean guard(class_3218 level, class_1657 p, class_1282 source, float amount, int pieces) {
        // Falls are redirected before the piece check, so this applies whenever the armor calls
        // guard, even below four pieces.
        if (source.method_48789(class_8103.field_42250)) {
            EnderDragonArsenal.dragonfall(level, p, amount);
            return false;
        }
        if (pieces < 4) return true;
        // A blocked hit is cancelled. Otherwise damage goes through unchanged.
        return !EnderDragonArsenal.aegisBlock(level, p, source, amount);
    }

    /** The fall, redirected: no damage, a crater instead. */
    private static void dragonfall(class_3218 level, class_1657 p, float amount) {
        GearState state = GearState.of(p);
        // Falls under 3 damage, or within 20 ticks of the last impact, get no crater, but guard
        // still returns false, so the fall damage is cancelled regardless.
        if (amount < 3f || !state.ready("ender_dragon.fall")) return;
        state.cooldown("ender_dragon.fall", 20);
        var feet = p.method_73189();
        // Example: a 10-damage fall gives radius min(2.5 + 2.5, 6) = 5 and deals min(15, 24) = 15
        // to each enemy in it.
        double r = Math.min(2.5 + amount * 0.25, 6);
        for (var e : near(level, p, feet.method_1031(0, 0.5, 0), r)) {
            zap(level, p, e, Math.min(amount * 1.5f, 24f));
            fling(e, feet, 0.8, 0.4);
        }
        Vfx.heavyImpact(level, feet, MONO, Math.min(0.4 + amount / 16f, 1.3));
        Vfx.groundCrack(level, feet, r, MONO);
        Vfx.smoke(level, feet.method_1031(0, 0.3, 0), BLACK, 6, r * 0.4, 1.4);
        GearKit.sound(level, p, 0.6f + amount / 20f, 0.9f, "weapon.voidreaver.land", "weapon.voidreaver.alt");
    }

    /** Shard block; returns whether the hit was eaten (false = full damage). */
    private static boolean aegisBlock(class_3218 level, class_1657 p, class_1282 source, float amount) {
        long now = level.method_75260();
        var a = AEGIS.get(p.method_5667());
        // No block for a missing or stale bank, for hits under 3, for sources where method_5529
        // returns null, or for sources carrying the class_8103.field_42242 tag.
        if (a == null || a.seen < now - 2 || amount < 3 || source.method_5529() == null
                || source.method_48789(class_8103.field_42242)) {
            return false;
        }
        // For ten ticks after a shard breaks, further qualifying hits are also absorbed without
        // spending another shard.
        if (now < a.guardUntil) return true; // already spent this window — still block, no re-shatter
        // An empty bank blocks nothing, and no shard is spent while the player's field_6008 is
        // above 10.
        if (a.shards <= 0 || p.field_6008 > 10) return false;
        a.shards--;
        a.guardUntil = now + 10;
        var c = chest(p);
        // The shard's retaliation hits everything within 3 of the chest.
        var hit = new LinkedHashSet<class_1309>(near(level, p, c, 3));
        // The non-player attacker is added even beyond that radius, up to 48 blocks, so a distant
        // shooter is still struck. The set keeps each enemy to one hit.
        if (source.method_5529() instanceof class_1309 attacker
                && !(attacker instanceof class_1657) && attacker.method_5805()
                && attacker.method_73183() == level && attacker.method_5858(p) < 48 * 48)
            hit.add(attacker);
        for (var e : hit) zap(level, p, e, 6f);
        Vfx.shards(level, c, WHITE, 14, 0.35);
        Vfx.nova(level, c, MONO, 2.5);
        Vfx.smoke(level, c, BLACK, 4, 0.6, 1.3);
        // Glint on whatever delivered the hit.
        var from = source.method_5526() != null ? source.method_5526() : source.method_5529();
        // The glint goes on the projectile when the source has one, otherwise on the attacker, and
        // is never drawn on the player.
        if (from != null && from != p) Vfx.glint(level, from.method_5829().method_1005(), WHITE, 1);
        soundAt(level, c, 1f, 1.15f + level.method_8409().method_43057() * 0.1f, "weapon.endseer_staff.shard", "weapon.endseer_staff.proc");
        return true;
    }

    /**
     * Last Light: rise with slow falling and resistance, then a second later burst around
     * the wielder — heavy damage, a fling, wither and glowing — grant absorption and refill
     * the ward shards.
     */
    static boolean lastLight(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        var v = p.method_18798();
        // The rise overwrites vertical velocity with 0.9 and keeps 30% of horizontal speed.
        p.method_18800(v.field_1352 * 0.3, 0.9, v.field_1350 * 0.3);
        p.field_6037 = true;
        // Both effects last 30 ticks, outlasting the 20-tick wind-up, and are applied to the
        // player before the burst.
        p.method_6092(new class_1293(class_1294.field_5906, 30, 0, false, false, true));
        p.method_6092(new class_1293(class_1294.field_5907, 30, 2, false, false, true));
        var chest = chest(p);
        double rise = 4.4;
        var roof = ray(level, p, p.method_33571(), new class_243(0, 1, 0), rise + 0.3);
        if (roof.method_17783() != class_239.class_240.field_1333)
            rise = Math.max(0, roof.method_17784().field_1351 - p.method_23320() - 0.3);
        var apex = chest.method_1031(0, rise, 0);
        Vfx.chargeUp(level, apex, MONO, 20);
        Vfx.shieldBubble(level, chest, 1.6, MONO, 12);
        Vfx.runeCircle(level, groundAt(level, p.method_73189()), 6, MONO, 30, 0.05f, Vfx.Rune.ASTRAL);
        Vfx.smoke(level, p.method_73189().method_1031(0, 0.3, 0), BLACK, 6, 1.2, 1.5);
        // The burst fires on tick 20, centred on the player's chest at that moment, and only if
        // the player is still alive in the level.
        EnderDragonArsenal.every(level, age -> {
            if (age > 20 || !EnderDragonArsenal.alive(p, level)) return false;
            var c = chest(p);
            if (age % 2 == 0) {
                // The smoke spiral tightens from 2.58 at tick 2 toward 0.6 by tick 20.
                double rr = Math.max(0.6, 2.8 - age * 0.11);
                for (int k = 0; k < 2; k++) {
                    double ang = age * 0.55 + k * Math.PI;
                    Vfx.smoke(level, c.method_1031(Math.sin(ang) * rr, k == 0 ? -0.4 : 0.4, Math.cos(ang) * rr),
                            BLACK, 1, 0.1, 1.2);
                }
            }
            if (age == 10) Vfx.shieldBubble(level, c, 1.6, MONO, 10);
            // Ticks 1 to 19 only draw. Tick 20 falls through to the burst and returns false, so it
            // fires exactly once.
            if (age < 20) return true;
            Vfx.impactFrame(level, c, 24, WHITE, 0.5f);
            Vfx.nova(level, c, MONO, 9);
            Vfx.explosion(level, c, MONO, 3);
            Vfx.smoke(level, c, BLACK, 16, 1.5, 2.2);
            Vfx.shards(level, c, WHITE, 20, 0.6);
            for (var e : near(level, p, c, 9)) {
                // Enemies within 4 of the chest take 24, those out to 9 take 16. This damage does
                // not scale with power.
                zap(level, p, e, gap(e, c) <= 4 ? 24f : 16f);
                EnderDragonArsenal.fling(e, c, 1.4, 0.5);
                e.method_37222(new class_1293(class_1294.field_5911, 100, 1), p);
                e.method_37222(new class_1293(class_1294.field_5912, 100, 0, false, false), p);
            }
            // Absorption for 200 ticks at amplifier 1 is granted after the burst, whether or not
            // anything was hit.
            p.method_6092(new class_1293(class_1294.field_5898, 200, 1));
            // The shard refill only applies when an Aegis entry already exists, and that entry is
            // created only by four-piece ticks.
            var a = AEGIS.get(p.method_5667());
            if (a != null) {
                a.shards = 3;
                Vfx.wisps(level, c, MONO, 3, 1.1, 44);
            }
            soundAt(level, c, 2f, 0.8f, "weapon.endseer_staff.last_light", "armor.void_dragon_armor.ability");
            return false;
        });
        return true;
    }
}
