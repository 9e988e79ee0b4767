/*
 * Implements the Hollow Warden gear: three weapons, each with a primary, an alternate, a charged
 * cast and an on-hit passive, plus an armour set, all bound in the weapons and armor tables. Hits
 * lay sentence stacks into a per-victim Mark kept in MARKS; five stacks condemn the victim for a
 * timed window in which most damage here is scaled by amp, after which it is paroled and refuses
 * new sentences. Delayed and repeating effects are queued as Tasks and lantern bolts as Motes, and
 * tickAll drains both once per server tick before running upkeep of marks and of the per-player
 * Warden and Keeper state. All state is static and shared by every instance; hook registers the
 * server events once, and clearAll empties everything when the server stops. Soul wards stored by
 * the four-piece set are expiry ticks in a Keeper, tied to the player's absorption and to one
 * max-absorption modifier.
 */
package com.talmemex.mysticalterrain.gear.arsenal;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.boss.vfx.VfxOptions;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1531;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2709;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_8103;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

/**
 * The Hollow Warden's gear: the soulreaper scythe, the shadowstep dagger, the lantern of souls and the
 * hollow shroud armour. Hits lay sentence stacks on foes; five stacks condemn a foe, condemned foes take
 * more damage, and a condemned foe can be reaped for its soul.
 */
public final class HollowWardenArsenal extends Arsenal {

    /**
     * Colour palettes for the effects; VIOLET is used only by the repeated drop of the Headsman's
     * Verdict, to tell it apart from the first.
     */
    private static final Vfx.Palette SHADOW = Vfx.Palette.SHADOW;
    private static final Vfx.Palette SOUL = new Vfx.Palette(0xE6FFFF, 0x5CE0FF, 0x14202C).withDebris(Vfx.Debris.ASH);
    private static final Vfx.Palette VIOLET = new Vfx.Palette(0xF6E8FF, 0xA070FF, 0x1A1030).withDebris(Vfx.Debris.ASH);

    /**
     * The single modifier id that wardCap looks up, replaces and removes, so the ward bonus is
     * managed as one modifier per player.
     */
    private static final class_2960 WARDS = MysticalTerrain.id("hollow_soul_wards");

    /** Sentences a single victim can carry; reaching it condemns. */
    private static final int SENTENCE_MAX = 5;
    /** How long sentence stacks survive after the last one was laid. 6 s. */
    private static final int SENTENCE_TICKS = 120;

    /**
     * Turn the Key stabs in place within KEY_STAB of the foe's edge and otherwise lunges;
     * keyTarget accepts marked foes up to KEY_REACH, and when the lunge fails the stab still goes
     * ahead only within KEY_REACH - 3 = 3.0. A gap of 2.8 with a failed lunge still stabs; a gap
     * of 4.0 gives up.
     */
    private static final double KEY_STAB = 2.2;
    private static final double KEY_REACH = 6.0;

    /** Sideways offset of each volley bolt, in firing order. */
    private static final double[] SPREAD = {-1, 1, 0, -1, 1};

    /**
     * A deferred effect; due is an absolute server tick, run by tickAll once the server's tick
     * count reaches it.
     */
    private record Task(long due, Runnable run) {}

    /** Per-victim state. Dropped on death, removal, or once it goes idle. */
    private static final class Mark {
        /**
         * Live stack count; reaching SENTENCE_MAX condemns and resets it to 0, so a stored value
         * stays below the maximum.
         */
        int stacks;
        /**
         * Tick at which all current stacks drop at once; every new sentence pushes it
         * SENTENCE_TICKS further.
         */
        long expires;
        /**
         * Last player to sentence or condemn this victim; kept when a later call passes null. Used
         * to budget chain re-lays and to pick who gets the freed soul on death.
         */
        @Nullable class_1657 by;
        /**
         * Tick the condemnation began; upkeepMarks re-lays the chains every 10 ticks counted from
         * here.
         */
        long condemnedAt;
        /**
         * End tick of the condemnation, or 0 when none is running; 0 is what upkeepMarks, reapSoul
         * and idle test for.
         */
        long condemnedUntil;
        /**
         * Until this tick sentence refuses new stacks, so a freshly freed foe cannot be condemned
         * again at once.
         */
        long paroledUntil;
        /** Ground point the condemnation circle was drawn at. */
        class_243 circle = class_243.field_1353;
        /**
         * Counts chain re-lays; lockChains turns the three links 40 degrees further on each.
         */
        int turn;
        // Pacing: the soul drink's streak, backstab and soul burn timers.
        int drinkHits;
        /**
         * Timers start at -1000 so the first comparison against any real tick reads as long ago.
         */
        long drinkLast = -1000;
        long backstabLast = -1000;
        long burnUntil = -1000;
        /**
         * Next tick at which the soul burn deals its damage; advanced by 20 after each burn tick.
         */
        long burnNext;
        /**
         * Player credited with the burn damage; the burn does nothing while this player is dead or
         * in another level.
         */
        @Nullable class_1657 burnBy;
        /** Last tick the armour's retaliation laid a sentence on this attacker. */
        long keeperLast = -1000;

        /**
         * A mark may be dropped only when nothing depends on it: no stacks, no condemnation,
         * parole and burn over, and the drink, backstab and keeper timers older than the windows
         * that soulDrink (80), backstab (10) and shroudHurt (20) compare against, so dropping it
         * loses no pacing.
         */
        boolean idle(long now) {
            return stacks == 0 && condemnedUntil == 0 && paroledUntil < now && burnUntil < now
                    && now - drinkLast > 80 && now - backstabLast > 10 && now - keeperLast > 20;
        }
    }

    /** Per-player shroud, invisibility and passage timers. */
    private static final class Warden {
        /**
         * Until this tick the next qualifying hit counts as a backstab; backstab zeroes it when it
         * fires.
         */
        long shroudUntil;
        /**
         * End of the invisibility granted by shadowstep, or 0 once upkeepPlayers has handled its
         * end.
         */
        long invisUntil;
        /**
         * While the tick is below this, allowDamage cancels damage to the player.
         */
        long passageUntil;
        /**
         * Last tick gloomsight ran; more than two ticks without it tells upkeepPlayers the
         * two-piece set is off.
         */
        long gloomSeen;
        /**
         * True while the sneaking shroud is up; the timed and sneaking invisibility share one
         * effect, so each end checks the other before removing it.
         */
        boolean gloomed;
        /**
         * Sneak state seen on the previous gloomsight tick, so the entry effects play once per
         * crouch.
         */
        boolean sneaking;
    }

    /** Stored soul wards, as their expiry ticks. */
    private static final class Keeper {
        /**
         * Expiry ticks of stored wards; addWard keeps at most three, and each stands for four
         * points of absorption.
         */
        final List<Long> souls = new ArrayList<>();
        /**
         * Last tick keeperTick ran; freeSoul stores wards and upkeepPlayers keeps the entry only
         * while this is within two ticks.
         */
        long seen;
    }

    /** A homing soul bolt of the lantern's volley. No gravity; it flies until it hits or runs out. */
    private static final class Mote {
        final class_3218 level;
        final class_1657 owner;
        final GearUse u;
        /**
         * Entities this bolt has already hit, so piercing never strikes the same foe twice.
         */
        final Set<class_1309> struck = new HashSet<>();
        class_243 pos;
        class_243 vel;
        /**
         * Entity being chased; cleared when it dies, leaves the level or is hit.
         */
        @Nullable class_1309 target;
        /**
         * Fixed point to steer to when there is no target; cleared on arrival so the bolt then
         * flies straight.
         */
        @Nullable class_243 aim;
        int age;
        /**
         * Extra foes the bolt may pass through after the first hit.
         */
        int pierce;
        /**
         * Distance flown in blocks, for the 36-block range limit.
         */
        double travelled;

        /**
         * The level and owner are taken from the GearUse, so each bolt stays bound to the cast
         * that fired it.
         */
        Mote(GearUse u, class_243 pos, class_243 vel, @Nullable class_1309 target, @Nullable class_243 aim, int pierce) {
            this.level = u.level();
            this.owner = u.player();
            this.u = u;
            this.pos = pos;
            this.vel = vel;
            this.target = target;
            this.aim = aim;
            this.pierce = pierce;
        }

        /** @return true to keep flying. */
        boolean tick() {
            // A dead owner, or one who left this level, ends the bolt without any effect.
            if (!alive(owner, level)) return false;
            age++;
            // A soul's own acceleration: slow off the barrel, properly fast by mid-air.
            double speed = Math.min(1.10, 0.5 + 0.08 * age);
            class_1309 t = target;
            // A dead target, or one now in another level, is forgotten; the bolt falls back to
            // aim, and if that is null it flies straight.
            if (t != null && (!t.method_5805() || t.method_73183() != level)) {
                t = null;
                target = null;
            }
            class_243 goal = t != null ? center(t) : aim;
            // The first four ticks fly as launched, keeping the volley's fan, before homing
            // starts.
            if (age > 4 && goal != null) {
                class_243 want = goal.method_1020(pos);
                // Only a point aim counts as reached within 1.5 blocks; a live target is chased
                // until struck.
                if (t == null && want.method_1027() < 1.5 * 1.5) {
                    aim = null; // it got where it was sent; it flies on straight
                } else if (want.method_1027() > 1e-4) {
                    // Blends 20% of the way toward the goal direction per tick, so bolts curve in
                    // rather than snapping.
                    vel = vel.method_35590(want.method_1029().method_1021(speed), 0.20);
                }
            }
            // Rescales to the current speed, so the blend changes only the direction and the speed
            // follows the age ramp.
            if (vel.method_1027() > 1e-6) {
                vel = vel.method_1029().method_1021(speed);
            }
            class_243 next = pos.method_1019(vel);
            // Block ray over this tick's step, from the current position to the next, excluding
            // the owner.
            class_3965 block = level.method_17742(new class_3959(
                    pos, next, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, owner));
            // Anything but a miss counts as a wall, and the step is cut short at the hit point.
            boolean wall = block.method_17783() != class_239.class_240.field_1333;
            class_243 end = wall ? block.method_17784() : next;
            // Searches around the step's midpoint with radius 3.5, wide enough to cover a step of
            // at most 1.1 blocks plus the 0.6 box inflation.
            for (class_1309 e : u.enemies(pos.method_35590(end, 0.5), 3.5)) {
                if (struck.contains(e)) continue;
                class_238 box = e.method_5829().method_1014(0.60);
                // A foe is struck when the step starts inside its inflated box or the step segment
                // crosses it.
                if (!box.method_1006(pos) && box.method_992(pos, end).isEmpty()) continue;
                struck.add(e);
                // The entry point on the box marks the impact; when the step began inside the box,
                // the foe's centre is used.
                class_243 at = box.method_992(pos, end).orElse(center(e));
                // Clears hurt immunity first so the bolt's damage lands even just after another
                // hit.
                rehit(e);
                hex(u, e, 7f);
                sentence(level, owner, e, 1);
                u.resonate(3f);
                Vfx.impact(level, at, SOUL, 0.5);
                Vfx.glint(level, at, SOUL.core(), 0.6);
                soundAt(level, at, 0.7f, 1.1f, "bolt.shadow.impact");
                // Hitting the chased foe ends homing, so a piercing bolt flies on straight.
                if (e == target) {
                    target = null;
                    aim = null;
                }
                // Post-decrement: with pierce 0 the first hit ends the bolt; with pierce 1
                // (empowered) the second hit does. Several foes can be hit in one step until the
                // count runs out.
                if (pierce-- <= 0) return false;
            }
            // The wall is handled after the foe checks, so a foe standing just before the wall is
            // still hit that step.
            if (wall) {
                Vfx.impact(level, end, SOUL, 0.35);
                Vfx.embers(level, end, SOUL.glow(), 4, 0.2);
                return false;
            }
            pos = next;
            // Counts the nominal speed, not the clipped step, since a wall ends the bolt anyway.
            travelled += speed;
            Vfx.trail(level, pos, SOUL, 0.35);
            if (age % 2 == 0) Vfx.embers(level, pos, SOUL.glow(), 1, 0.05);
            // Whichever comes first: 40 ticks of flight or 36 blocks travelled.
            if (age >= 40 || travelled > 36) {
                Vfx.flare(level, pos, SOUL.glow(), 0.8, 5);
                return false;
            }
            return true;
        }
    }

    /**
     * Shared queues for every player's effects; later fills TASKS and soulVolley fills MOTES, and
     * tickAll drains both.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    private static final List<Mote> MOTES = new ArrayList<>();
    /** Weak keys, so a mark never keeps its victim loaded. */
    private static final Map<class_1309, Mark> MARKS = new WeakHashMap<>();
    /**
     * Per-player state keyed by UUID; upkeepPlayers drops a Warden once its player is no longer
     * found on the server.
     */
    private static final Map<UUID, Warden> WARDENS = new HashMap<>();
    private static final Map<UUID, Keeper> KEEPERS = new HashMap<>();
    /**
     * Set by hook so the server events are registered once, however many instances are built.
     */
    private static boolean hooked;

    public HollowWardenArsenal() {
        super("hollow_warden", "hollow_shroud", Vfx.Palette.SHADOW);
        // Every construction calls hook; its guard makes the later calls return at once.
        hook();
    }

    // ------------------------------------------------------------------ tables

    @Override
    protected void weapons() {
        // Each weapon binds its handlers from this class: primary, alternate, a charge whose level
        // callback draws the telegraph and whose cast does the attack, and an on-hit passive. The
        // first Charge.of argument matches the clamp each cast applies to u.charge(): 3 for the
        // verdict, 2 for the passage, 3 for the pyre.
        weapon("soulreaper_scythe", 10f, -2.9f)
                .primary(Active.of(120, HollowWardenArsenal::reap).empowered(40, 1.4f))
                .alternate(Active.of(240, HollowWardenArsenal::gallowsHook).empowered(50, 1.4f))
                .charge(Charge.of(3, 14).onLevel(HollowWardenArsenal::verdictLevel)
                        .cast(Active.of(400, HollowWardenArsenal::headsmansVerdict).empowered(60, 1.3f)))
                .passive(HollowWardenArsenal::soulDrink)
                .resonancePerHit(12f);
        weapon("shadowstep_dagger", 6f, -1.6f)
                .primary(Active.of(100, HollowWardenArsenal::shadowstep).empowered(30, 1.3f))
                .alternate(Active.of(180, HollowWardenArsenal::turnTheKey).empowered(40, 1.4f))
                .charge(Charge.of(2, 10).onLevel(HollowWardenArsenal::passageLevel)
                        .cast(Active.of(280, HollowWardenArsenal::phantomPassage).empowered(50, 1.3f)))
                .passive(HollowWardenArsenal::backstab)
                .resonancePerHit(8f);
        weapon("lantern_of_souls", 4f, -2.4f)
                .primary(Active.of(80, HollowWardenArsenal::soulVolley).empowered(30, 1.3f))
                .alternate(Active.of(280, HollowWardenArsenal::penance).empowered(50, 1.4f))
                .charge(Charge.of(3, 12).onLevel(HollowWardenArsenal::pyreLevel)
                        .cast(Active.of(440, HollowWardenArsenal::soulPyre).empowered(60, 1.3f)))
                .passive(HollowWardenArsenal::soulBrand)
                .resonancePerHit(6f);
    }

    @Override
    protected void armor(ArmorKit set) {
        // gloomsight and keeperTick are per-tick callbacks while the set counts are worn;
        // shroudHurt is called on every hurt and checks for four pieces itself.
        set.twoPiece(HollowWardenArsenal::gloomsight);
        set.fourPiece(HollowWardenArsenal::keeperTick);
        set.onHurt(HollowWardenArsenal::shroudHurt);
        set.active(560, HollowWardenArsenal::lifeSentence);
    }

    // --------------------------------------------------------------- lifecycle

    private static synchronized void hook() {
        // Synchronized together with the flag, so two instances built at the same moment cannot
        // register the events twice.
        if (hooked) return;
        hooked = true;
        // One tick handler runs every queued task, bolt and upkeep for all players after the
        // server tick.
        ServerTickEvents.END_SERVER_TICK.register((MinecraftServer server) -> tickAll(server));
        // All state lives for the server's run.
        ServerLifecycleEvents.SERVER_STOPPED.register((MinecraftServer server) -> clearAll());
        // Stored wards are not kept across a logout or a restart.
        ServerLifecycleEvents.SERVER_STOPPING.register((MinecraftServer server) -> {
            // Runs on stopping, before SERVER_STOPPED clears the maps, so online players still
            // lose their ward absorption and cap while the Keeper entries exist.
            for (class_3222 p : server.method_3760().method_14571()) releaseWards(p);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> releaseWards(handler.field_14140));
        // Lets phantomPassage cancel incoming damage through allowDamage.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(HollowWardenArsenal::allowDamage);
        // Death feeds both the soul release of condemned foes and the dropping of a dead player's
        // wards.
        ServerLivingEntityEvents.AFTER_DEATH.register(HollowWardenArsenal::died);
    }

    private static long now(class_3218 level) {
        // The server's tick count, so every level shares the clock that tickAll compares task due
        // ticks against.
        return level.method_8503().method_3780();
    }

    /** Drops the player's stored wards with their absorption and the ward cap. */
    private static void releaseWards(class_3222 p) {
        // Removing first means a second call, such as stopping followed by a disconnect, finds
        // nothing and returns.
        Keeper k = KEEPERS.remove(p.method_5667());
        if (k == null) return;
        // Takes back four absorption per stored ward, floored at 0: three wards with 14 absorption
        // leave 2.
        p.method_6073(Math.max(0f, p.method_6067() - 4f * k.souls.size()));
        wardCap(p, 0);
    }

    private static long now(class_1297 e) {
        // Outside a server level this returns 0, so condemned then tests condemnedUntil against 0.
        return e.method_73183() instanceof class_3218 level ? now(level) : 0;
    }

    static void later(class_3218 level, int delay, Runnable run) {
        // A delay of 0 or less still waits one tick; soon is the variant that runs at once for
        // delay 0.
        TASKS.add(new Task(now(level) + Math.max(1, delay), run));
    }

    static void soon(class_3218 level, int delay, Runnable run) {
        if (delay <= 0) run.run();
        else later(level, delay, run);
    }

    /** Runs step count times, period ticks apart, starting after delay. */
    static void every(class_3218 level, int delay, int period, int count, IntConsumer step) {
        // Each call gets its index: every(level, 10, 10, 6, step) runs step(0) at +10 through
        // step(5) at +60.
        for (int i = 0; i < count; i++) {
            int k = i;
            later(level, delay + i * period, () -> step.accept(k));
        }
    }

    /** Runs step once a tick, starting after delay, for as long as it returns true. */
    static void track(class_3218 level, int delay, IntPredicate step) {
        // One-element arrays let the lambda keep a counter and reschedule itself; step sees 0, 1,
        // 2, ... on successive ticks and the chain stops at the first false.
        int[] t = {0};
        final Runnable[] self = new Runnable[1];
        self[0] = () -> {
            if (step.test(t[0]++)) later(level, 1, self[0]);
        };
        later(level, delay, self[0]);
    }

    private static void clearAll() {
        TASKS.clear();
        MOTES.clear();
        MARKS.clear();
        WARDENS.clear();
        KEEPERS.clear();
    }

    private static void tickAll(MinecraftServer server) {
        long now = server.method_3780();
        // Due tasks are moved out of TASKS before any runs, so tasks queued by a running task are
        // added to TASKS for a later tick instead of changing the list being walked.
        if (!TASKS.isEmpty()) {
            List<Task> due = new ArrayList<>();
            Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t.due() <= now) {
                    due.add(t);
                    it.remove();
                }
            }
            for (Task t : due) {
                // A failing task is logged and skipped; the rest of this tick's tasks still run.
                try {
                    t.run().run();
                } catch (RuntimeException e) {
                    MysticalTerrain.LOGGER.error("Hollow Warden gear effect failed", e);
                }
            }
        }
        if (!MOTES.isEmpty()) {
            // Works on a copy and re-adds only bolts that keep flying; a bolt that throws is
            // logged and dropped. Tasks run first, so a bolt queued by a task this tick also moves
            // this tick.
            List<Mote> flying = new ArrayList<>(MOTES);
            MOTES.clear();
            for (Mote m : flying) {
                try {
                    if (m.tick()) MOTES.add(m);
                } catch (RuntimeException e) {
                    MysticalTerrain.LOGGER.error("Hollow Warden soul mote failed", e);
                }
            }
        }
        // Upkeep runs after tasks and bolts, so stacks or condemnations they laid this tick are
        // already counted.
        upkeepMarks(now);
        upkeepPlayers(server, now);
    }

    /** Expires stacks, ends condemnations into parole, re-lays chains and ticks soul burns. */
    private static void upkeepMarks(long now) {
        // Work is collected while iterating and done afterwards, so damage dealt here, which can
        // end in died removing a victim from MARKS, does not change the map during its iteration.
        if (MARKS.isEmpty()) return;
        List<class_1309> ended = new ArrayList<>();
        List<class_1309> refresh = new ArrayList<>();
        List<class_1309> burning = new ArrayList<>();
        Iterator<Map.Entry<class_1309, Mark>> it = MARKS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Mark> en = it.next();
            class_1309 t = en.getKey();
            Mark m = en.getValue();
            // Marks of dead or removed victims are discarded without any soul release.
            if (t == null || !t.method_5805() || t.method_31481()) {
                it.remove();
                continue;
            }
            // Stacks drop all at once 120 ticks after the last sentence, not one by one.
            if (m.stacks > 0 && now >= m.expires) m.stacks = 0;
            if (m.condemnedUntil > 0) {
                if (now >= m.condemnedUntil) ended.add(t);
                else if (now > m.condemnedAt && (now - m.condemnedAt) % 10 == 0) refresh.add(t);
            }
            // A burn started by soulBrand sets burnUntil to now + 60 and burnNext to now + 20,
            // giving ticks at +20, +40 and +60, since burnUntil is compared inclusively.
            if (m.burnUntil >= now && now >= m.burnNext) burning.add(t);
            // Entries just added to a list are never idle here, since they have condemnedUntil or
            // burnUntil still set.
            if (m.idle(now)) it.remove();
        }
        for (class_1309 t : ended) {
            Mark m = MARKS.get(t);
            if (m == null || !(t.method_73183() instanceof class_3218 level)) continue;
            m.condemnedUntil = 0;
            // Parole lasts 60 ticks, or 160 for bosses and other heavy foes, before sentences can
            // stack again.
            m.paroledUntil = now + (heavy(t) ? 160 : 60);
            Vfx.shards(level, center(t), SOUL.core(), 5, 0.25);
            Vfx.smoke(level, center(t), SOUL.smoke(), 3, 0.3, 0.8);
        }
        // Chains are re-laid nearest to their caster first, at most eight per caster per tick.
        if (!refresh.isEmpty()) {
            // Victims whose caster is missing or in another level sort last, at 1e9.
            refresh.sort(Comparator.comparingDouble(t -> {
                Mark m = MARKS.get(t);
                class_1657 by = m == null ? null : m.by;
                return by != null && by.method_73183() == t.method_73183() ? by.method_5858(t) : 1e9;
            }));
            Map<class_1657, Integer> per = new HashMap<>();
            for (class_1309 t : refresh) {
                Mark m = MARKS.get(t);
                if (m == null || !(t.method_73183() instanceof class_3218 level)) continue;
                // A null caster is a key of its own, so such victims share one budget of eight.
                if (per.merge(m.by, 1, Integer::sum) > 8) continue;
                lockChains(level, t, m);
            }
        }
        for (class_1309 t : burning) {
            Mark m = MARKS.get(t);
            if (m == null || !(t.method_73183() instanceof class_3218 level) || !t.method_5805()) continue;
            // Advances even when the burner is away, so a returning burner does not get missed
            // ticks all at once.
            m.burnNext = now + 20;
            class_1657 by = m.burnBy;
            if (by != null && alive(by, level)) {
                // One point of damage per burn tick, 1.25 while condemned, through soft so it does
                // not disturb the victim's immunity or motion.
                soft(level, by, t, amp(t));
                Vfx.embers(level, center(t), SOUL.glow(), 3, 0.3);
            }
        }
    }

    /** Ends shrouds that ran out and clears the ward cap of players no longer wearing the full set. */
    private static void upkeepPlayers(MinecraftServer server, long now) {
        Iterator<Map.Entry<UUID, Warden>> it = WARDENS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Warden> en = it.next();
            Warden w = en.getValue();
            // A player not found on the server loses their Warden, timers included.
            class_3222 p = server.method_3760().method_14602(en.getKey());
            if (p == null) {
                it.remove();
                continue;
            }
            // The timed invisibility from shadowstep has run out.
            if (w.invisUntil != 0 && now >= w.invisUntil) {
                w.invisUntil = 0;
                // The timed shroud ends; a sneaking shroud keeps it.
                if (!w.gloomed) dropShroud(p);
            }
            // The armour stopped ticking: the sneaking shroud ends with it.
            if (w.gloomed && now - w.gloomSeen > 2) {
                w.gloomed = false;
                w.sneaking = false;
                // Only removed when the timed invisibility is over too.
                if (w.invisUntil <= now) dropShroud(p);
            }
        }
        Iterator<Map.Entry<UUID, Keeper>> keeperIt = KEEPERS.entrySet().iterator();
        while (keeperIt.hasNext()) {
            Map.Entry<UUID, Keeper> en = keeperIt.next();
            // The four-piece callback stopped: only the cap modifier is removed here, leaving
            // current absorption as it is, and the stored wards are forgotten.
            if (now - en.getValue().seen > 2) {
                class_3222 p = server.method_3760().method_14602(en.getKey());
                if (p != null) wardCap(p, 0);
                keeperIt.remove();
            }
        }
    }

    // -------------------------------------------------------------- state hooks

    private static boolean allowDamage(class_1309 entity, class_1282 source, float amount) {
        // The empty-map check skips the lookup for every damage event while no Warden state
        // exists.
        if (entity instanceof class_1657 p && !WARDENS.isEmpty() && p.method_73183() instanceof class_3218 level) {
            Warden w = WARDENS.get(p.method_5667());
            // During a passage every damage except sources carrying the checked tag is cancelled.
            if (w != null && w.passageUntil > now(level) && !source.method_48789(class_8103.field_42242)) return false;
        }
        return true;
    }

    private static void died(class_1309 e, class_1282 source) {
        if (!(e.method_73183() instanceof class_3218 level)) return;
        if (e instanceof class_1657 p) {
            // A dying player loses stored wards; players carry no Mark, so nothing more is done
            // for them.
            KEEPERS.remove(p.method_5667());
            return;
        }
        // A mark is dropped on any death; only a still-running condemnation goes on to release the
        // soul.
        Mark m = MARKS.remove(e);
        if (m == null || m.condemnedUntil <= now(level)) return;
        // A condemned foe dying near its condemner frees its soul to them.
        class_1657 by = m.by;
        class_243 c = center(e);
        // The condemner must be alive, in the same level and within 32 blocks of the corpse.
        if (by != null && alive(by, level) && by.method_73189().method_1022(c) <= 32.0) {
            Vfx.shards(level, c, SOUL.core(), 8, 0.35);
            Vfx.glint(level, top(e), SOUL.core(), 1.1);
            freeSoul(level, by, c);
        }
    }

    // ------------------------------------------------------------------- marks

    private static Mark mark(class_1309 t) {
        // Creates an empty mark on first touch; idle later drops it if nothing fills it.
        return MARKS.computeIfAbsent(t, k -> new Mark());
    }

    private static boolean condemned(class_1309 t) {
        Mark m = MARKS.get(t);
        return m != null && m.condemnedUntil > now(t);
    }

    /** Damage multiplier: condemned foes take a quarter more. */
    private static float amp(class_1309 t) {
        // A 12-point hit becomes 15 on a condemned foe.
        return condemned(t) ? 1.25f : 1f;
    }

    /** Lays n sentences; reaching the maximum condemns. Returns the stack count, or 0 if none was laid. */
    static int sentence(class_3218 level, @Nullable class_1657 by, class_1309 t, int n) {
        // Players, armour stands, dead entities and the caster's own entity take no sentences.
        if (n <= 0 || !foe(t) || t == by) return 0;
        long now = now(level);
        Mark m = mark(t);
        // Condemned and paroled foes take no new stacks, so repeated hits cannot stretch or
        // restart a condemnation.
        if (m.condemnedUntil > now || m.paroledUntil > now) return 0;
        // Every lay refreshes the expiry of all stacks. Three stacks plus two reach five and
        // condemn; four plus two are clamped to five.
        m.stacks = Math.min(SENTENCE_MAX, m.stacks + n);
        m.expires = now + SENTENCE_TICKS;
        // A null caster keeps the earlier credited player.
        if (by != null) m.by = by;
        if (m.stacks >= SENTENCE_MAX) {
            condemn(level, by, t);
            return SENTENCE_MAX;
        }
        // A ring under the feet that grows with the stacks, and sparks from three on.
        Vfx.ring(level, under(level, t), SHADOW.glow(), 0.45 + 0.12 * m.stacks + t.method_17681() * 0.5, 10);
        if (m.stacks >= 3) Vfx.sparks(level, center(t), SOUL.glow(), m.stacks, 0.2, 0.3);
        return m.stacks;
    }

    /** Condemns a foe: slowed, chained and taking more damage until the condemnation ends. */
    static void condemn(class_3218 level, @Nullable class_1657 by, class_1309 t) {
        // Also called directly by lifeSentence, which condemns without stacks and clears any
        // parole.
        if (!foe(t)) return;
        long now = now(level);
        Mark m = mark(t);
        // Bosses are held for a shorter time and slowed less.
        boolean heavy = heavy(t);
        // 100 ticks for normal foes, 60 for heavy ones; the slowing effect below runs for the same
        // time, at level 1 or 0.
        int d = heavy ? 60 : 100;
        // Stacks reset so they do not carry over once the condemnation ends into parole.
        m.stacks = 0;
        m.condemnedAt = now;
        m.condemnedUntil = now + d;
        m.paroledUntil = 0;
        m.turn = 0;
        if (by != null) m.by = by;
        t.method_37222(new class_1293(class_1294.field_5909, d, heavy ? 0 : 1), by);
        class_243 g = under(level, t);
        class_243 c = center(t);
        // Stored so lockChains can show a ring when the foe is later dragged away from this spot.
        m.circle = g;
        Vfx.runeCircle(level, g, 1.0 + 0.3 * t.method_17681(), SHADOW, d, 0.04f, Vfx.Rune.GLYPH);
        Vfx.emit(level, VfxOptions.of(VfxParticles.Kind.RUNE, SOUL.core(), 1.5, 8)
                .variant(Vfx.Rune.GLYPH.ordinal()).face().curve(4).build(), top(t), class_243.field_1353);
        Vfx.shards(level, c, SHADOW.core(), 8, 0.3);
        Vfx.flare(level, c, SOUL.glow(), 1.4 + t.method_17681(), 6);
        lockChains(level, t, m);
        soundAt(level, c, 1f, 0.9f + level.method_8409().method_43057() * 0.1f,
                "weapon.lantern_of_souls.condemn", "weapon.lantern_of_souls.proc");
    }

    /** The chains from the ground to a condemned foe. A ring shows when it has left its circle. */
    private static void lockChains(class_3218 level, class_1309 t, Mark m) {
        class_243 c = center(t);
        class_243 g = under(level, t);
        // Link radius grows with the foe: 1.9 blocks for a 0.6-wide foe.
        double r = 1.6 + t.method_17681() * 0.5;
        // Three links, turned 40 degrees further on every re-lay.
        double base = (m.turn++) * 40;
        for (int j = 0; j < 3; j++) {
            double a = Math.toRadians(base + j * 120);
            // Each link end is dropped to the ground so the chains anchor on the floor around the
            // foe.
            class_243 link = ground(level, g.method_1031(Math.cos(a) * r, 0, Math.sin(a) * r));
            Vfx.beam(level, c, link, SOUL, 0.12, 12);
        }
        Vfx.emit(level, VfxOptions.of(VfxParticles.Kind.RUNE, SOUL.glow(), 0.9, 12)
                .variant(Vfx.Rune.GLYPH.ordinal()).face().curve(3).build(), top(t), class_243.field_1353);
        // Compared flat, so jumping in place does not count as leaving the circle.
        if (flatDist(g, m.circle) > 1.2) {
            Vfx.ring(level, g, SHADOW.glow(), 0.8 + 0.3 * t.method_17681(), 12);
        }
    }

    // ----------------------------------------------------------------- prisons

    /**
     * Reaps a condemned foe: ends the condemnation, paroles it, and hits it for a bonus scaled by its
     * missing health, then frees its soul to the player. Returns false when the foe was not condemned.
     */
    static boolean reapSoul(class_3218 level, class_1657 p, class_1309 t, GearUse u) {
        long now = now(level);
        Mark m = MARKS.get(t);
        // A condemnation that just ended, or a dead foe, gives no reap and returns false for the
        // caller to branch on.
        if (m == null || m.condemnedUntil <= now || !t.method_5805()) return false;
        boolean heavy = heavy(t);
        // The condemnation is ended before the hit, so amp no longer applies to the reap damage
        // itself.
        m.condemnedUntil = 0;
        m.paroledUntil = now + (heavy ? 160 : 60);
        m.stacks = 0;
        // A fifth of the missing health, capped at 24 (8 for heavy foes). A foe at 10 of 40 health
        // takes 12 + 6 = 18.
        float bonus = Math.min(heavy ? 8f : 24f, 0.20f * (t.method_6063() - t.method_6032()));
        class_243 c = center(t);
        rehit(t);
        hex(u, t, 12f + bonus);
        Vfx.slashArc(level, c.method_1031(0, 1.2, 0), p.method_36454(), 0f, 90f, 2.2, SOUL, 140f);
        Vfx.nova(level, c, SOUL, 1.6);
        Vfx.pillar(level, under(level, t), SOUL, 3.0, 0.6);
        Vfx.glint(level, top(t), SOUL.core(), 1.2);
        // The reap was the killing blow.
        if (!t.method_5805()) Vfx.impactFrame(level, c, 12.0, SOUL.core(), 0.45f);
        soundAt(level, c, 1.2f, 0.95f + level.method_8409().method_43057() * 0.1f,
                "weapon.soulreaper_scythe.reap", "weapon.soulreaper_scythe.proc");
        freeSoul(level, p, c);
        return true;
    }

    /** A freed soul flies to the player and heals them; the full set also stores it as a ward. */
    private static void freeSoul(class_3218 level, class_1657 p, class_243 from) {
        Vfx.dashTrail(level, from, chest(p), SOUL);
        Vfx.wisps(level, chest(p), SOUL, 1, 0.8, 30);
        // Heals three per freed soul, whether or not a ward is stored.
        p.method_6025(3f);
        // Wards are only stored while the four-piece set is ticking.
        Keeper k = KEEPERS.get(p.method_5667());
        // The Keeper must have been seen within two ticks, the same window upkeepPlayers uses.
        if (k != null && now(level) - k.seen <= 2) addWard(level, p, k);
    }

    // ------------------------------------------------------------------ SCYTHE

    /** Soulreaper sweep: hits foes in front, pulls lighter ones in; empowered, a return cut follows. */
    static boolean reap(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        float yaw = p.method_36454();
        // Pitch is damped to 30% so the sweep stays near horizontal when looking up or down.
        float pitch = p.method_36455() * 0.3f;
        class_243 look = GearKit.flatLook(p);
        class_243 origin = GearKit.eye(p).method_1031(0, -0.35, 0);
        int n = 0;
        // Each foe takes 12 (15 when condemned), one sentence and two resonance.
        for (class_1309 e : reapTargets(u, p, look)) {
            hit(u, e, 12f);
            sentence(level, p, e, 1);
            u.resonate(2f);
            // Lighter foes are drawn in toward the blade; bosses are not moved.
            if (e.method_5805() && !heavy(e)) {
                // Velocity toward a point 1.8 blocks in front of the player, scaled by 0.35 and
                // capped at 0.9. A foe four blocks straight ahead is 2.2 blocks from that point
                // and moves 0.77 per tick, plus a small lift.
                class_243 v = cap(p.method_73189().method_1019(look.method_1021(1.8)).method_1020(e.method_73189())
                        .method_1021(0.35), 0.9);
                e.method_18800(v.field_1352, v.field_1351 + 0.10, v.field_1350);
                e.field_6037 = true;
            }
            class_243 c = center(e);
            Vfx.impact(level, c, SHADOW, 0.5);
            Vfx.beam(level, c, chest(p), SOUL, 0.12);
            n++;
        }
        if (n > 0) {
            // Heals one per foe hit, at most four.
            p.method_6025(Math.min(4, n));
            Vfx.wisps(level, chest(p), SOUL, Math.min(n, 4), 0.9, 30);
        }
        // Shadow cutting, soul returning. The second arc is visual only.
        Vfx.slashArc(level, origin, yaw, pitch, -15f, 5.5, SHADOW, 220f);
        // The second arc reuses the cast's origin and angles, so it shows where the first was even
        // if the player has moved.
        later(level, 2, () -> {
            if (alive(p, level)) Vfx.slashArc(level, origin, yaw, pitch, -10f, 5.0, SOUL, 200f);
        });
        Vfx.streaks(level, chest(p), look, SOUL, 6);
        GearKit.kick(level, p, 0.2);
        if (u.empowered()) {
            GearKit.empowerFlourish(level, p, SHADOW);
            // The return cut comes six ticks later and looks up its targets again from where the
            // player is then.
            later(level, 6, () -> returnCut(u));
        }
        return true;
    }

    /** The empowered return sweep: reaps condemned foes, then hits everything in the arc again. */
    private static void returnCut(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        if (!alive(p, level)) return;
        Vfx.slashArc(level, GearKit.eye(p).method_1031(0, -0.35, 0), p.method_36454(), p.method_36455() * 0.3f,
                15f, 5.5, SHADOW, -220f);
        Vfx.nova(level, chest(p), SOUL, 3.0);
        for (class_1309 e : reapTargets(u, p, GearKit.flatLook(p))) {
            // Condemned foes are reaped first; the reap paroles them, so the sentence below is
            // refused for them and it lands only on foes that were not condemned.
            reapSoul(level, p, e, u);
            if (!e.method_5805()) continue; // consumed outright
            // Clears the immunity the reap just set, so the follow-up 12-point hit lands in the
            // same tick.
            rehit(e);
            hit(u, e, 12f);
            sentence(level, p, e, 1);
            Vfx.impact(level, center(e), SOUL, 0.5);
        }
        soundAt(level, chest(p), 1f, 1.15f, "weapon.soulreaper_scythe.use");
        GearKit.kick(level, p, 0.2);
    }

    private static List<class_1309> reapTargets(GearUse u, class_1657 p, class_243 look) {
        List<class_1309> out = new ArrayList<>();
        // Cosine of 110 degrees, about -0.34: the arc spans 220 degrees centred on the look.
        double cos = Math.cos(Math.toRadians(110));
        for (class_1309 e : u.enemies(p.method_73189(), 8)) {
            class_243 to = e.method_73189().method_1020(p.method_73189());
            double d = Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350);
            // Flat reach of 5.5 blocks plus half the foe's width, searched inside an 8-block
            // query.
            if (d > 5.5 + e.method_17681() / 2) continue;
            // Feet between 1.5 below and 3 above the player's feet.
            if (e.method_23318() < p.method_23318() - 1.5 || e.method_23318() > p.method_23318() + 3.0) continue;
            // Foes within 0.8 blocks skip the angle test, so one standing on the player is still
            // hit.
            if (d > 0.8 && (to.field_1352 * look.field_1352 + to.field_1350 * look.field_1350) / d < cos) continue;
            out.add(e);
        }
        return out;
    }

    /** Gallows Hook: hooks the looked-at foe (empowered: up to three), then hauls and slams. */
    static boolean gallowsHook(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        // Without a looked-at foe within 16 blocks the hook fails and returns false.
        class_1309 e = GearKit.lookTarget(level, p, 16);
        if (e == null) return false;
        List<class_1309> bitten = new ArrayList<>();
        bitten.add(e);
        if (u.empowered()) {
            // Two more hostiles near the first catch, three in all.
            GearKit.empowerFlourish(level, p, SHADOW);
            // hostiles returns nearest first around the first catch, so the two closest others are
            // taken.
            for (class_1309 x : hostiles(u, p, center(e), 6)) {
                if (bitten.size() >= 3) break;
                if (x != e) bitten.add(x);
            }
            List<class_243> pts = new ArrayList<>();
            pts.add(GearKit.tip(p));
            for (class_1309 x : bitten) pts.add(center(x));
            Vfx.chainLightning(level, pts, SOUL);
        }
        Vfx.beam(level, GearKit.tip(p), center(e), SOUL, 0.3, 4);
        Vfx.sparks(level, GearKit.tip(p), SOUL.glow(), 6, 0.3, 0.3);
        // Two ticks later every live hooked foe takes 6 and two sentences, then the first still
        // alive in hook order leads the haul.
        later(level, 2, () -> {
            if (!alive(p, level)) return;
            for (class_1309 x : bitten) {
                if (!x.method_5805()) continue;
                hex(u, x, 6f);
                sentence(level, p, x, 2);
                Vfx.impact(level, center(x), SOUL, 0.7);
                Vfx.glint(level, center(x), SOUL.core(), 1.0);
            }
            class_1309 main = null;
            for (class_1309 x : bitten) {
                if (x.method_5805()) {
                    main = x;
                    break;
                }
            }
            if (main != null) haul(level, p, u, main, bitten);
        });
        return true;
    }

    /**
     * Drags the hooked foes toward the player. A heavy main target, or one that does not budge, pulls
     * the player to it instead. Either way ends in the slam.
     */
    private static void haul(class_3218 level, class_1657 p, GearUse u, class_1309 main, List<class_1309> bitten) {
        class_243 start = main.method_73189();
        // One-element arrays hold state across ticks of the tracked step: whether the player moves
        // instead of the foe, the remaining pull distance (-1 until the first pull tick), the pull
        // count and the last position for the trail.
        boolean[] self = {heavy(main)};
        double[] left = {-1};
        int[] pulled = {0};
        class_243[] prev = {p.method_73189()};
        IntPredicate step = t -> {
            if (!alive(p, level) || !main.method_5805()) return false;
            // The point foes are dragged to, 1.6 blocks in front of the player, recomputed each
            // tick.
            class_243 shove = p.method_73189().method_1019(GearKit.flatLook(p).method_1021(1.6));
            for (class_1309 x : bitten) {
                // Heavy foes are not dragged, and once the player is being pulled the main target
                // is left where it stands.
                if (!x.method_5805() || heavy(x) || (self[0] && x == main)) continue;
                // Scaled by 0.25 and capped at 1.6 per tick; the lift is added only on the first
                // tick.
                class_243 v = cap(shove.method_1020(x.method_73189()).method_1021(0.25), 1.6);
                x.method_18800(v.field_1352, v.field_1351 + (t == 0 ? 0.25 : 0), v.field_1350);
                x.field_6037 = true;
                Vfx.beam(level, GearKit.tip(p), center(x), SOUL, 0.25);
            }
            if (!self[0]) {
                // Dragging ends in the slam once the main target is within 2.2 flat blocks or
                // after tick 6.
                if (flatDist(main.method_73189(), p.method_73189()) < 2.2 || t >= 6) {
                    // Arrived, or out of time: slam.
                    gallowsSlam(level, p, u, main);
                    return false;
                }
                // If the main target moved less than a block by tick 3, the haul switches to
                // pulling the player.
                if (t == 3 && main.method_73189().method_1022(start) < 1.0) self[0] = true; // stuck: pull the player instead
                return true;
            }
            class_243 d = main.method_73189().method_1020(p.method_73189());
            double gap = Math.max(0, d.method_1033() - main.method_17681() / 2);
            // The budget is set once, on the first pull tick: a gap of 9 gives 7 blocks, spent as
            // 1.6 four times and 0.6, ending on the fifth pull.
            if (left[0] < 0) left[0] = Math.max(0, gap - 2.0); // stop two blocks short
            // Ends when within 2.5 blocks, when the budget is spent or after ten pulls.
            if (gap < 2.5 || left[0] <= 0.05 || pulled[0] >= 10) {
                // Keeps 15% of the velocity so the player does not overshoot into the foe.
                p.method_18799(p.method_18798().method_1021(0.15));
                p.field_6037 = true;
                cushion(level, p);
                // The slam is skipped only when all ten pulls ran out and the player is still six
                // or more blocks away.
                if (pulled[0] < 10 || gap < 6) gallowsSlam(level, p, u, main);
                return false;
            }
            double s = Math.min(1.6, left[0]);
            left[0] -= s;
            class_243 v = d.method_1029().method_1021(s);
            p.method_18800(v.field_1352, v.field_1351 + (pulled[0] == 0 ? 0.25 : 0), v.field_1350);
            p.field_6037 = true;
            // Resets fall distance on each pull tick, as cushion does after the pull ends.
            p.method_38785();
            Vfx.dashTrail(level, prev[0].method_1031(0, 1.0, 0), p.method_73189().method_1031(0, 1.0, 0), SOUL);
            Vfx.beam(level, GearKit.tip(p), center(main), SOUL, 0.25);
            prev[0] = p.method_73189();
            pulled[0]++;
            return true;
        };
        // Tick 0 runs at once; if it asks to continue, track runs ticks 1, 2, ... on the following
        // ticks.
        if (step.test(0)) track(level, 1, t -> step.test(t + 1));
    }

    /** Hits the main target (empowered: everything within three blocks); light foes are slammed down. */
    private static void gallowsSlam(class_3218 level, class_1657 p, GearUse u, class_1309 main) {
        class_243 g = under(level, main);
        List<class_1309> victims = new ArrayList<>();
        victims.add(main);
        if (u.empowered()) {
            // The empowered slam hits every enemy within 3 blocks of the main target's ground
            // point.
            for (class_1309 x : inCircle(u, g, 3)) {
                if (x != main) victims.add(x);
            }
        }
        for (class_1309 x : victims) {
            if (!x.method_5805()) continue;
            rehit(x);
            hit(u, x, 12f);
            if (!x.method_5805()) continue;
            // Heavy foes are only slowed (level 0 for 30 ticks); light ones are driven down and
            // slowed harder for 40.
            if (heavy(x)) slow(x, p, 0, 30);
            else {
                class_243 v = x.method_18798();
                x.method_18800(v.field_1352 * 0.2, -1.2, v.field_1350 * 0.2);
                x.field_6037 = true;
                slow(x, p, 1, 40);
            }
        }
        Vfx.slashArc(level, GearKit.eye(p).method_1031(0, -0.3, 0), p.method_36454(), 20f, 90f, 3.5, SHADOW, 160f);
        if (u.empowered()) {
            Vfx.heavyImpact(level, g, SHADOW, 1.2);
            Vfx.runeCircle(level, g, 2.5, SOUL, 30, 0.08f, Vfx.Rune.GLYPH);
            Vfx.shockwave(level, g, SHADOW, 3.0);
        } else {
            Vfx.heavyImpact(level, g, SHADOW, 0.8);
            Vfx.groundCrack(level, g, 2.2, SHADOW);
        }
        soundAt(level, g, 1.3f, 0.9f, "weapon.soulreaper_scythe.slam", "weapon.soulreaper_scythe.alt");
        GearKit.kick(level, p, 0.3);
    }

    static void verdictLevel(class_3218 level, class_1657 p, WeaponKit kit, int c, boolean max) {
        class_243 feet = p.method_73189();
        class_243 look = GearKit.flatLook(p);
        class_243 g = ground(level, feet);
        // The blade line lies along the path and grows with the charge.
        Vfx.telegraphLine(level, ground(level, feet.method_1019(look)), look, 6 + 2 * c, 2.4, 8, SHADOW);
        Vfx.gather(level, GearKit.tip(p), SOUL, 1.4, 6);
        Vfx.flare(level, GearKit.tip(p), SOUL.glow(), 0.8 + 0.3 * c, 6);
        Vfx.ring(level, g, SHADOW.glow(), 1.0 + 0.4 * c, 10);
        if (max) {
            Vfx.chargeUp(level, GearKit.tip(p), SOUL, 10);
            Vfx.runeCircle(level, g, 2.2, SHADOW, 40, 0.05f, Vfx.Rune.ASTRAL);
            Vfx.shake(level, feet, 6.0, 0.15, 6);
        }
    }

    /**
     * The Headsman's Verdict: drops a line of blades along the look, longer with the charge; empowered
     * fans out three lines, and at full charge the drop repeats.
     */
    static boolean headsmansVerdict(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        // The charge is clamped to 1..3, giving lines of 8, 10 or 12 blocks.
        int lv = class_3532.method_15340(u.charge(), 1, 3);
        float yaw = p.method_36454();
        class_243 feet = p.method_73189();
        double len = 6 + 2 * lv;
        // Empowered fans two more lines at 20 degrees either side.
        float[] offsets = u.empowered() ? new float[] {0f, 20f, -20f} : new float[] {0f};
        // The lines are fixed at cast time.
        List<class_243> starts = new ArrayList<>();
        List<class_243> dirs = new ArrayList<>();
        for (float o : offsets) {
            // Each line starts one block ahead of the feet, dropped to the ground.
            class_243 d = class_243.method_1030(0, yaw + o);
            starts.add(ground(level, feet.method_1019(d)));
            dirs.add(d);
        }
        Vfx.slashArc(level, GearKit.eye(p).method_1031(0, -0.2, 0), yaw, 0f, 90f, 4.0, SHADOW, 170f);
        if (u.empowered()) GearKit.empowerFlourish(level, p, SHADOW);
        bladeFall(level, p, u, starts, dirs, yaw, offsets, len, lv, false);
        // At level 3 the same lines drop again 10 ticks later, even if the player has moved.
        if (lv >= 3) later(level, 10, () -> {
            if (alive(p, level)) bladeFall(level, p, u, starts, dirs, yaw, offsets, len, lv, true);
        });
        return true;
    }

    private static void bladeFall(class_3218 level, class_1657 p, GearUse u, List<class_243> starts,
                                  List<class_243> dirs, float yaw, float[] offsets, double len, int lv, boolean again) {
        Vfx.Palette pal = again ? VIOLET : SOUL;
        // The repeat drop is drawn at 70% scale.
        double s = again ? 0.7 : 1.0;
        for (int i = 0; i < starts.size(); i++) {
            class_243 st = starts.get(i);
            class_243 d = dirs.get(i);
            Vfx.telegraphLine(level, st, d, len, 2.4, 4, again ? VIOLET : SHADOW);
            Vfx.slashArc(level, st.method_1019(d.method_1021(len / 2)).method_1031(0, 2.2, 0), yaw + offsets[i], 0f, 90f,
                    len / 2 + 0.5, pal, 150f);
        }
        // The damage lands four ticks after the telegraph is drawn.
        later(level, 4, () -> {
            if (!alive(p, level)) return;
            // Shared across the fanned lines, so a foe where lines overlap is hit once per drop.
            Set<class_1309> struck = new HashSet<>();
            class_243 first = null;
            for (int i = 0; i < starts.size(); i++) {
                class_243 st = starts.get(i);
                class_243 d = dirs.get(i);
                // A falling blade every two blocks: an 8-block line gets five, at 0, 2, 4, 6 and
                // 8.
                for (double k = 0; k <= len + 0.01; k += 2) {
                    class_243 q = ground(level, st.method_1019(d.method_1021(k)));
                    Vfx.beam(level, q.method_1031(0, 7 * s, 0), q, pal, 0.7 * s, 4);
                    Vfx.streaks(level, q.method_1031(0, 3, 0), new class_243(0, -1, 0), pal, 4);
                }
                for (double k = 1.5; k <= len; k += 3) Vfx.groundCrack(level, ground(level, st.method_1019(d.method_1021(k))), 1.4 * s, SHADOW);
                class_243 mid = ground(level, st.method_1019(d.method_1021(len / 2)));
                // Power 0.9, 1.2 or 1.5 by level on the first line; the side lines are capped at
                // 1.2.
                double power = (0.6 + 0.3 * lv) * s;
                Vfx.heavyImpact(level, mid, SHADOW, i == 0 ? power : Math.min(1.2, power));
                if (i == 0) {
                    first = mid;
                    if (lv >= 3 && !again) Vfx.impactFrame(level, mid, 16.0, SOUL.core(), 0.6f);
                }
                for (class_1309 e : lineFoes(u, st, d, len, 1.2)) {
                    if (!struck.add(e)) continue;
                    // Condemned foes on the line are reaped before the blade damage.
                    boolean reaped = reapSoul(level, p, e, u);
                    if (!e.method_5805()) continue; // consumed outright
                    // Immunity is cleared only after a reap or on the repeat drop, which comes
                    // while the first drop's immunity may still be running.
                    if (reaped || again) rehit(e);
                    // The first drop deals 20, 26 or 32 by level, the repeat 16, before amp.
                    hit(u, e, again ? 16f : 14 + 6 * lv);
                    // Only the first drop sentences, two stacks per foe.
                    if (!again) sentence(level, p, e, 2);
                    if (!e.method_5805()) continue;
                    if (heavy(e)) slow(e, p, 0, 30);
                    else {
                        class_243 v = e.method_18798();
                        e.method_18800(v.field_1352 * 0.3, -0.6, v.field_1350 * 0.3);
                        e.field_6037 = true;
                        slow(e, p, 2, 30);
                    }
                }
            }
            if (first != null) {
                soundAt(level, first, 1.4f, again ? 1.0f : 0.85f,
                        "weapon.soulreaper_scythe.slam", "weapon.soulreaper_scythe.release");
            }
            GearKit.kick(level, p, 0.25 + 0.08 * lv);
        });
    }

    // ---------------------------------------------------------------- PASSIVE

    /** Heals on hit, more against condemned foes; every second hit in a streak lays a sentence. */
    static void soulDrink(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        if (t instanceof class_1531) return; // armour stands give nothing
        // Heals on any hit but armour stands: 1, or 2.5 on a condemned foe, even when the attacker
        // is no player.
        a.method_6025(condemned(t) ? 2.5f : 1f);
        Vfx.beam(level, center(t), a.method_73189().method_1031(0, 1.2, 0), SOUL, 0.12);
        GearKit.hitSpark(level, t, SHADOW);
        if (!(a instanceof class_1657 p) || !foe(t)) return;
        long now = now(level);
        Mark m = mark(t);
        // Hits at ticks 0 and 30 count 1 and 2, and the second sentences; a hit at tick 200
        // restarts the count at 1.
        if (now - m.drinkLast > 80) m.drinkHits = 0; // four seconds without a hit end the streak
        m.drinkLast = now;
        if (++m.drinkHits % 2 == 0) {
            sentence(level, p, t, 1);
            GearKit.proc(level, a, SOUL);
            GearKit.procSound(level, t, "soulreaper_scythe");
        }
    }

    // ----------------------------------------------------------------- DAGGER

    /**
     * Shadowstep: teleports behind the marked foe and cuts it, leaving a short invisibility;
     * empowered, it steps on to two more nearby hostiles.
     */
    static boolean shadowstep(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        // Picks a foe up to 18 blocks along the look; without one, or without a clear spot behind
        // it, the step fails and returns false.
        class_1309 e = markTarget(u, p, 18);
        if (e == null) return false;
        class_243 from = p.method_73189();
        if (!stepBehind(level, p, e)) return false;
        long now = now(level);
        stepOut(level, p, from);
        stepCut(level, p, u, e);
        // Brief invisibility, and the next hit within three seconds counts as a backstab.
        p.method_6092(new class_1293(class_1294.field_5905, 30, 0, true, false, true));
        Warden w = warden(p);
        w.invisUntil = now + 30;
        w.shroudUntil = now + 60;
        if (u.empowered()) {
            GearKit.empowerFlourish(level, p, SHADOW);
            Set<class_1309> cut = new HashSet<>();
            cut.add(e);
            // Holds the latest victim so each chain step searches around the one before.
            class_1309[] last = {e};
            for (int k = 1; k <= 2; k++) {
                // Chain steps fire 6 and 12 ticks later; each takes the nearest hostile within 8
                // blocks not yet cut, and a step with no such foe or no clear spot does nothing
                // while the next still tries.
                later(level, 6 * k, () -> {
                    if (!alive(p, level)) return;
                    class_1309 next = null;
                    for (class_1309 x : hostiles(u, p, center(last[0]), 8)) {
                        if (!cut.contains(x)) {
                            next = x;
                            break;
                        }
                    }
                    if (next == null) return;
                    class_243 at = p.method_73189();
                    if (!stepBehind(level, p, next)) return;
                    cut.add(next);
                    last[0] = next;
                    stepOut(level, p, at);
                    stepCut(level, p, u, next);
                });
            }
        }
        return true;
    }

    /** The foe under the look first; otherwise the hostile that sits closest to the look line. */
    private static @Nullable class_1309 markTarget(GearUse u, class_1657 p, double range) {
        class_243 eye = GearKit.eye(p);
        class_243 look = p.method_5720();
        class_243 end = eye.method_1019(look.method_1021(range));
        class_1309 direct = null;
        double directD = Double.MAX_VALUE;
        class_1309 near = null;
        double nearScore = Double.MAX_VALUE;
        // The query sphere is centred halfway along the ray, with radius half the range plus 3.
        for (class_1309 e : u.enemies(eye.method_1019(look.method_1021(range / 2)), range / 2 + 3)) {
            class_238 box = e.method_5829().method_1014(0.2);
            // A box already containing the eye counts as crossed at distance 0.
            Optional<class_243> through = box.method_1006(eye) ? Optional.of(eye) : box.method_992(eye, end);
            if (through.isPresent()) {
                double d = through.get().method_1025(eye);
                // The nearest crossed box with line of sight wins.
                if (d < directD && p.method_6057(e)) {
                    direct = e;
                    directD = d;
                }
                // Crossed foes are not near-miss candidates even when out of sight.
                continue;
            }
            double along = center(e).method_1020(eye).method_1026(look);
            // Near misses must be hostile and between 0.5 blocks and the range in front.
            if (!hostile(e, p) || along < 0.5 || along > range) continue;
            // Distance from the foe's box to the look ray at the same depth, as the root of the
            // squared distance.
            double miss = Math.sqrt(box.method_49271(eye.method_1019(look.method_1021(along))));
            double score = miss / along;
            // The allowed miss widens with depth, 2.3 blocks at 10 deep; the lowest miss per depth
            // wins, which favours foes closest to the look angle.
            if (miss <= 0.5 + 0.18 * along && score < nearScore && p.method_6057(e)) {
                near = e;
                nearScore = score;
            }
        }
        return direct != null ? direct : near;
    }

    /**
     * Teleports the player to the first clear spot around the foe, trying behind it first, with the
     * foe in sight from the spot, and turns the player to face it.
     */
    private static boolean stepBehind(class_3218 level, class_1657 p, class_1309 e) {
        class_243 base = e.method_73189();
        class_243 c = center(e);
        // Stand-off from the foe's feet: 1.2 blocks for a 0.6-wide foe, 1.8 for a 2-wide one.
        double back = Math.max(1.2, e.method_17681() / 2 + 0.8);
        // The opposite of the foe's facing, so the first try lands at its back.
        class_243 behind = class_243.method_1030(0, e.method_36454()).method_1021(-1);
        // The side of the foe away from the player; when the player stands on the foe, behind is
        // used instead.
        class_243 far = flat(base.method_1020(p.method_73189()));
        if (far.method_1027() < 1e-6) far = behind;
        // Behind first, then the far side, the diagonals and the flanks.
        class_243[] dirs = {behind, far, behind.method_1024(0.8f), behind.method_1024(-0.8f),
                far.method_1024(1f), far.method_1024(-1f), behind.method_1024(1.57f), behind.method_1024(-1.57f)};
        // Eight directions at three heights, 24 spots in all, tried in order until one fits.
        for (class_243 d : dirs) for (double dy : new double[] {0.0, 0.5, 1.0}) {
            class_243 at = base.method_1031(d.field_1352 * back, dy, d.field_1350 * back);
            // The player's box moved to the spot must not collide with anything.
            if (!level.method_8587(p, p.method_5829().method_997(at.method_1020(p.method_73189())))) continue;
            // The foe's centre must have a clear block line to the spot one block up.
            if (level.method_17742(new class_3959(c, at.method_1031(0, 1.0, 0), class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, p)).method_17783() != class_239.class_240.field_1333) continue;
            double dx = c.field_1352 - at.field_1352;
            double dz = c.field_1350 - at.field_1350;
            float yaw = (float) (class_3532.method_15349(dz, dx) * 57.2957763671875) - 90f;
            float pitch = (float) class_3532.method_15350(-class_3532.method_15349(c.field_1351 - (at.field_1351 + p.method_5751()),
                    Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875, -60.0, 60.0);
            // Teleports already turned to face the foe's centre, with pitch clamped to 60 degrees
            // either way.
            p.method_48105(level, at.field_1352, at.field_1351, at.field_1350, Set.of(), yaw, pitch, false);
            cushion(level, p);
            return true;
        }
        return false;
    }

    private static void stepOut(class_3218 level, class_1657 p, class_243 from) {
        Vfx.dashTrail(level, from.method_1031(0, 1.0, 0), p.method_73189().method_1031(0, 1.0, 0), SHADOW);
        Vfx.smoke(level, from.method_1031(0, 0.6, 0), SHADOW.smoke(), 8, 0.5, 1.4);
        Vfx.flare(level, from.method_1031(0, 1.0, 0), SHADOW.glow(), 1.6, 6);
        Vfx.flare(level, chest(p), SOUL.glow(), 1.4, 6);
        Vfx.ring(level, ground(level, p.method_73189()), SHADOW.glow(), 1.2, 8);
    }

    private static void stepCut(class_3218 level, class_1657 p, GearUse u, class_1309 e) {
        // Every step's cut is also a backstab burst at the gear's power, which stamps backstabLast
        // so the passive skips its own burst on that foe for 10 ticks.
        hit(u, e, 7f);
        backstabBurst(level, p, e, u.power());
        Vfx.slashArc(level, chest(p), p.method_36454(), p.method_36455(), -35f, 2.6, SHADOW, 120f);
        Vfx.glint(level, center(e), SHADOW.core(), 1.0);
    }

    /**
     * Turn the Key: lunges in if needed and stabs; a moment later the foe's sentences are cashed in for
     * damage (condemned foes count as full and are reaped). Three or more reset the shadowstep.
     */
    static boolean turnTheKey(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        class_1309 e = keyTarget(u, p);
        if (e == null) return false;
        // Out of stab reach: lunge, or give up when the lunge fails and the foe is too far.
        double gap = gap(p, e);
        // A gap of 2.0 stabs in place; at 5.0 the lunge is tried, and if it fails the cast is
        // refused since 5.0 exceeds 3.0.
        if (gap > KEY_STAB && !lunge(level, p, e) && gap > KEY_REACH - 3.0) return false;
        hit(u, e, 6f);
        Vfx.slashArc(level, chest(p), p.method_36454(), p.method_36455(), 0f, 2.2, SHADOW, 60f);
        Vfx.streaks(level, chest(p), p.method_5720(), SHADOW, 4);
        if (u.empowered()) GearKit.empowerFlourish(level, p, SHADOW);
        later(level, 5, () -> {
            if (!alive(p, level) || !e.method_5805()) return;
            Mark m = MARKS.get(e);
            boolean doomed = condemned(e);
            // A condemned foe counts as a full five stacks whatever its count.
            int n = doomed ? SENTENCE_MAX : (m == null ? 0 : m.stacks);
            // The stacks are spent whether or not the damage lands.
            if (m != null) m.stacks = 0;
            class_243 c = center(e);
            class_243 g = under(level, e);
            rehit(e);
            // No stacks to cash in: a light hit that lays two sentences instead.
            if (n >= 1) hex(u, e, 4f * n);
            else {
                hex(u, e, 3f);
                sentence(level, p, e, 2);
            }
            // The reap comes after the cash-in hit, so a condemned foe takes both.
            if (doomed) reapSoul(level, p, e, u);
            Vfx.runeCircle(level, g, 1.0 + 0.2 * n, SOUL, 24, 0.12f, Vfx.Rune.GLYPH);
            Vfx.glint(level, c, SOUL.core(), 0.8 + 0.15 * n);
            Vfx.shards(level, c, SHADOW.core(), 4 + 2 * n, 0.4);
            if (n >= 3) Vfx.nova(level, c, SHADOW, 1.5);
            soundAt(level, c, 1.1f, 1f + 0.04f * n, "weapon.shadowstep_dagger.unlock", "weapon.shadowstep_dagger.proc");
            // Three or more stacks, including any condemned foe, trigger the reset and a speed
            // effect for 40 ticks.
            if (n >= 3) {
                // A strong turn readies the shadowstep and grants a burst of speed.
                u.state().cooldown("shadowstep_dagger.primary", 1);
                p.method_6092(new class_1293(class_1294.field_5904, 40, 1));
                Vfx.flare(level, chest(p), SHADOW.glow(), 1.2, 5);
            }
            if (u.empowered()) {
                // The empowered burst deals 3 with no stacks and 2 per stack otherwise, with two
                // sentences each.
                float burst = n == 0 ? 3f : 2f * n;
                for (class_1309 x : u.enemies(e.method_73189(), 5)) {
                    // Only foes within 3.5 blocks of the target plus half their width, other than
                    // the target.
                    if (x == e || x.method_73189().method_1022(e.method_73189()) > 3.5 + x.method_17681() / 2) continue;
                    hex(u, x, burst);
                    sentence(level, p, x, 2);
                }
                Vfx.shockwave(level, g, SOUL, 3.5);
            }
        });
        return true;
    }

    /** The marked foe when it is within reach; else the nearest visible foe roughly in front. */
    private static @Nullable class_1309 keyTarget(GearUse u, class_1657 p) {
        // A marked foe farther than KEY_REACH is ignored, and the fallback search runs.
        class_1309 e = markTarget(u, p, 7.5);
        if (e != null && gap(p, e) <= KEY_REACH) return e;
        class_243 eye = GearKit.eye(p);
        class_243 look = p.method_5720();
        class_1309 best = null;
        double bestGap = Double.MAX_VALUE;
        for (class_1309 x : u.enemies(p.method_73189(), 9)) {
            double g = gap(p, x);
            Mark m = MARKS.get(x);
            boolean quarry = hostile(x, p) || (m != null && m.stacks > 0) || condemned(x);
            // Hostile, sentenced or condemned foes are reachable from farther than strays.
            if (g > (quarry ? KEY_REACH : 3.0)) continue;
            if (g >= bestGap) continue;
            class_243 to = center(x).method_1020(eye);
            // Within 60 degrees of the look, a dot product of at least 0.5.
            if (to.method_1027() < 1e-4 || to.method_1029().method_1026(look) < 0.5) continue;
            // Foes out of sight are skipped even when closest.
            if (!p.method_6057(x)) continue;
            best = x;
            bestGap = g;
        }
        return best;
    }

    /** Horizontal gap to the foe's edge, or MAX_VALUE when it is too far above or below. */
    private static double gap(class_1657 p, class_1309 e) {
        if (e.method_23318() > p.method_23320() + 1.5 || e.method_23318() + e.method_17682() < p.method_23318() - 1.5) return Double.MAX_VALUE;
        // A 1-wide foe three blocks away has a gap of 2.5.
        return Math.max(0, flatDist(p.method_73189(), e.method_73189()) - e.method_17681() / 2);
    }

    /** Teleports toward the foe, stopping short of it, onto the first clear spot in view. */
    private static boolean lunge(class_3218 level, class_1657 p, class_1309 e) {
        class_243 from = p.method_73189();
        class_243 dir = flat(e.method_73189().method_1020(from));
        if (dir.method_1027() < 1e-6) return false;
        double gap = gap(p, e);
        // Tries to stop 0.9, 1.4 or 1.9 blocks short; with a gap of 4 the moves are 3.1, 2.6 and
        // 2.1, and trying ends once the move would be under 0.3.
        for (double stand : new double[] {0.9, 1.4, 1.9}) {
            double go = gap - stand;
            if (go < 0.3) break;
            // Each stand-off is tried at the foe's height first, then at the player's own.
            for (double y : new double[] {e.method_23318(), from.field_1351}) {
                class_243 at = new class_243(from.field_1352 + dir.field_1352 * go, y, from.field_1350 + dir.field_1350 * go);
                if (!level.method_8587(p, p.method_5829().method_997(at.method_1020(from)))) continue;
                // The landing must be in sight from the chest.
                if (level.method_17742(new class_3959(chest(p), at.method_1031(0, 1.2, 0), class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348, p)).method_17783() != class_239.class_240.field_1333) continue;
                p.method_48105(level, at.field_1352, at.field_1351, at.field_1350, class_2709.field_40711, 0f, 0f, false);
                cushion(level, p);
                Vfx.dashTrail(level, from.method_1031(0, 1.0, 0), at.method_1031(0, 1.0, 0), SHADOW);
                Vfx.smoke(level, from.method_1031(0, 0.6, 0), SHADOW.smoke(), 6, 0.4, 1.2);
                return true;
            }
        }
        return false;
    }

    static void passageLevel(class_3218 level, class_1657 p, WeaponKit kit, int c, boolean max) {
        class_243 feet = p.method_73189();
        // The preview line grows by three blocks per charge level, the same step the dash uses.
        Vfx.telegraphLine(level, ground(level, feet), GearKit.flatLook(p), 6 + 3 * c, 1.6, 6, SHADOW);
        Vfx.smoke(level, feet.method_1031(0, 0.3, 0), SHADOW.smoke(), 4, 0.4, 1.0);
        Vfx.flare(level, GearKit.tip(p), SHADOW.glow(), 0.7 + 0.3 * c, 6);
        if (max) {
            Vfx.chargeUp(level, chest(p), SHADOW, 8);
        }
    }

    /**
     * Phantom Passage: a dash along the look that cuts every foe passed once, then shadow pillars along
     * the path; at level 2 phantoms re-run the path, and empowered leaves a damaging thread on it.
     */
    static boolean phantomPassage(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        // Clamped to 1..2; the dash reaches 9 or 12 blocks before walls shorten it.
        int lv = class_3532.method_15340(u.charge(), 1, 2);
        class_243 dir = GearKit.flatLook(p);
        double reach = 6 + 3 * lv;
        // Shorten the dash to the nearest wall at waist and eye height.
        reach = Math.min(clearance(level, p, p.method_73189().method_1031(0, 0.7, 0), dir, reach),
                clearance(level, p, GearKit.eye(p).method_1031(0, -0.1, 0), dir, reach));
        // With less than 1.5 blocks of room the cast is refused.
        if (reach < 1.5) return false;
        // The reach is covered in five equal pushes, one per tick.
        double per = reach / 5;
        float yaw = p.method_36454();
        // 13 damage at level 1, 17 at level 2, before amp.
        float dmg = 9 + 4 * lv;
        class_243 start = p.method_73189();
        // Eight ticks covers the step calls 0 through 7 that make up the dash.
        warden(p).passageUntil = now(level) + 8; // damage is blocked while dashing, see allowDamage
        Set<class_1309> cut = new HashSet<>();
        class_243[] prev = {start};
        Vfx.smoke(level, chest(p), SHADOW.smoke(), 8, 0.5, 1.3);
        Vfx.flare(level, chest(p), SHADOW.glow(), 1.6, 5);
        if (u.empowered()) GearKit.empowerFlourish(level, p, SHADOW);
        // Ticks 0 to 4 push, tick 5 brakes, ticks 6 and 7 coast, and tick 7 hands over to the
        // landing.
        IntPredicate step = t -> {
            if (!alive(p, level)) return false;
            p.method_38785();
            if (t < 5) {
                // A small lift on the ground keeps the push from dragging along the floor.
                p.method_18800(dir.field_1352 * per, p.method_24828() ? 0.05 : 0, dir.field_1350 * per);
                p.field_6037 = true;
            } else if (t == 5) {
                // Slow down before the landing.
                p.method_18800(dir.field_1352 * 0.15, 0, dir.field_1350 * 0.15);
                p.field_6037 = true;
            }
            class_243 at = p.method_73189();
            // The player's box, inflated by one block, stretched back to the previous position, so
            // foes passed between ticks are caught.
            class_238 box = p.method_5829().method_1014(1.0).method_18804(prev[0].method_1020(at));
            for (class_1309 e : u.enemies(at, 6)) {
                // The cut set limits each foe to one dash hit.
                if (!e.method_5829().method_994(box) || !cut.add(e)) continue;
                hit(u, e, dmg);
                sentence(level, p, e, 1);
                // Bosses take the hit but are not blinded.
                if (e.method_5805() && !heavy(e)) e.method_37222(new class_1293(class_1294.field_5919, 30, 0), p);
                Vfx.slashArc(level, center(e), yaw + 90f, 0f, 0f, 1.8, SHADOW, 140f); // wide horizontal cut
                Vfx.impact(level, center(e), SHADOW, 0.5);
            }
            if (at.method_1025(prev[0]) > 0.01) {
                Vfx.dashTrail(level, prev[0].method_1031(0, 1.0, 0), at.method_1031(0, 1.0, 0), SHADOW);
                Vfx.streaks(level, at.method_1031(0, 1.0, 0), dir, SHADOW, 3);
            }
            prev[0] = at;
            if (t >= 7) {
                passageEnd(level, p, u, start, at, dir, lv, dmg);
                return false;
            }
            return true;
        };
        if (step.test(0)) track(level, 1, t -> step.test(t + 1));
        return true;
    }

    /** Landing and aftermath from the actual stopping point: a clipped walk still ends where it ends. */
    private static void passageEnd(class_3218 level, class_1657 p, GearUse u, class_243 start, class_243 end,
                                   class_243 dir, int lv, float dmg) {
        class_243 path = flat(end.method_1020(start));
        double len = flatDist(start, end);
        // A dash that barely moved falls back to half a block along the look, so the effects still
        // have a direction.
        if (len < 0.5 || path.method_1027() < 1e-6) {
            path = dir;
            len = 0.5;
        }
        final class_243 pd = path;
        final double length = len;
        cushion(level, p);
        Vfx.telegraphLine(level, ground(level, start), pd, length, 1.6, 8, SHADOW);
        if (lv >= 2) {
            for (int k = 0; k < 2; k++) {
                // Two phantom re-runs, at 2 and 6 ticks, along the actual path.
                later(level, 2 + 4 * k, () -> phantom(level, p, u, start, end, dmg));
            }
        }
        later(level, 8, () -> {
            if (!alive(p, level)) return;
            // Shadow pillars every 1.5 blocks along the path.
            for (double k = 0; k <= length + 0.01; k += 1.5) {
                class_243 q = ground(level, start.method_1019(pd.method_1021(k)));
                Vfx.pillar(level, q, SHADOW, 1.6, 0.4);
                Vfx.smoke(level, q, SHADOW.smoke(), 2, 0.4, 1.0);
            }
            class_243 a = start.method_1031(0, 0.5, 0);
            class_243 b = end.method_1031(0, 0.5, 0);
            // The pillars hit every enemy near the path for 6 and one sentence.
            for (class_1309 e : segFoes(u, a, b, 1.5)) {
                rehit(e);
                hex(u, e, 6f);
                sentence(level, p, e, 1);
            }
            soundAt(level, start.method_35590(end, 0.5), 1.1f, 1f, "weapon.shadowstep_dagger.trail", "weapon.shadowstep_dagger.use");
            if (u.empowered()) {
                class_243 ca = start.method_1031(0, 0.3, 0);
                class_243 cb = end.method_1031(0, 0.3, 0);
                Vfx.beam(level, ca, cb, SOUL, 0.3, 60);
                Vfx.telegraphLine(level, ground(level, start), pd, length, 1.6, 2, SOUL);
                // The empowered thread pulses six times, 10 ticks apart, starting 10 ticks after
                // the pillars.
                every(level, 10, 10, 6, k -> {
                    if (!alive(p, level)) return;
                    for (class_1309 e : segFoes(u, ca, cb, 1.5)) {
                        softHex(u, e, 3f);
                        slow(e, p, 0, 20);
                    }
                    Vfx.sparks(level, ca.method_35590(cb, level.method_8409().method_43058()), SOUL.glow(), 3, 0.15, 0.25);
                });
            }
        });
    }

    private static void phantom(class_3218 level, class_1657 p, GearUse u, class_243 start, class_243 end, float dmg) {
        if (!alive(p, level)) return;
        class_243 a = start.method_1031(0, 1.0, 0);
        class_243 b = end.method_1031(0, 1.0, 0);
        Vfx.dashTrail(level, a, b, SOUL);
        for (int j = 0; j < 3; j++) {
            // Flares at a sixth, a half and five sixths of the path, one tick apart, the first at
            // once.
            double f = (2 * j + 1) / 6.0;
            soon(level, j, () -> Vfx.flare(level, a.method_35590(b, f), SOUL.glow(), 1.2, 4));
        }
        for (class_1309 e : segFoes(u, a, b, 1.2)) {
            rehit(e);
            // Each phantom deals half the dash damage to foes along the path.
            hit(u, e, 0.5f * dmg);
            if (e.method_5805() && !heavy(e)) e.method_37222(new class_1293(class_1294.field_5919, 30, 0), p);
        }
    }

    // --------------------------------------------------------------- PASSIVES

    /** Hits from behind, or the first hit while shrouded, trigger a backstab burst. */
    static void backstab(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        if (!(a instanceof class_1657 p) || !foe(t)) return;
        long now = now(level);
        Warden w = WARDENS.get(p.method_5667());
        boolean shroud = w != null && w.shroudUntil > now;
        // Facing from the foe's yaw; the test uses the flat offset from the foe to the attacker.
        class_243 facing = class_243.method_1030(0, t.method_36454());
        class_243 to = a.method_73189().method_1020(t.method_73189());
        double d = Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350);
        // Behind means the attacker's offset points more than 0.35 against the facing: straight
        // behind gives -1, square to the side gives 0 and fails.
        boolean behind = d > 1e-3 && (facing.field_1352 * to.field_1352 + facing.field_1350 * to.field_1350) / d < -0.35;
        if (!shroud && !behind) {
            GearKit.hitSpark(level, t, SHADOW);
            return;
        }
        if (now - mark(t).backstabLast < 10) return; // at most once every ten ticks per foe
        // A shrouded backstab spends the shroud, so only the first such hit gets it.
        if (shroud) w.shroudUntil = 0;
        backstabBurst(level, p, t, 1f);
    }

    private static void backstabBurst(class_3218 level, class_1657 p, class_1309 t, float power) {
        if (!t.method_5805()) return;
        mark(t).backstabLast = now(level);
        rehit(t);
        // Six damage scaled by power and amp, with immunity cleared first so it stacks on the hit
        // that caused it.
        GearKit.magic(level, p, t, 6f * power * amp(t));
        sentence(level, p, t, 1);
        // Also feeds four resonance to the dagger.
        GearState.of(p).addResonance("shadowstep_dagger", 4.0f);
        // Lighter foes are blinded for a moment.
        if (t.method_5805() && !heavy(t)) t.method_37222(new class_1293(class_1294.field_5919, 30, 0), p);
        class_243 c = center(t);
        Vfx.slashArc(level, c, p.method_36454(), p.method_36455(), 45f, 1.6, SHADOW, 100f);
        Vfx.slashArc(level, c, p.method_36454(), p.method_36455(), -45f, 1.6, SHADOW, 100f);
        Vfx.glint(level, c, SHADOW.core(), 0.9);
        GearKit.procSound(level, t, "shadowstep_dagger");
    }

    // ------------------------------------------------------------------ LANTERN

    /**
     * Soul Volley: three homing soul bolts (empowered: five that pierce once), fired three ticks apart
     * at the looked-at foe or the aimed point.
     */
    static boolean soulVolley(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        class_1309 target = GearKit.lookTarget(level, p, 32);
        // A fixed aim point is used only when no foe is looked at.
        class_243 aim = target == null ? aimPoint(level, p, 24) : null;
        int count = u.empowered() ? 5 : 3;
        // Empowered bolts may pass through one foe each.
        int pierce = u.empowered() ? 1 : 0;
        GearKit.muzzle(level, p, SOUL, 0.8);
        if (u.empowered()) GearKit.empowerFlourish(level, p, SOUL);
        for (int i = 0; i < count; i++) {
            int k = i;
            // Bolts fire at 0, 3 and 6 ticks (to 12 when empowered); the first goes at once.
            soon(level, 3 * i, () -> {
                if (!alive(p, level)) return;
                // Look and side are read again at each shot, so turning between shots steers the
                // fan.
                class_243 look = p.method_5720();
                class_243 side = look.method_1036(new class_243(0, 1, 0));
                // Looking straight up or down gives no cross product, so a fixed side is used.
                side = side.method_1027() < 1e-4 ? new class_243(1, 0, 0) : side.method_1029();
                double sp = SPREAD[k];
                // SPREAD gives left, right, centre, left, right; the centre bolt lifts more, 0.45
                // against 0.25. The Mote rescales this start speed on its first tick.
                class_243 vel = look.method_1021(0.35).method_1019(side.method_1021(sp * 0.35)).method_1031(0, sp == 0 ? 0.45 : 0.25, 0);
                class_243 from = GearKit.tip(p);
                MOTES.add(new Mote(u, from, vel, target, aim, pierce));
                Vfx.flare(level, from, SOUL.glow(), 1.0, 5);
                soundAt(level, from, 0.6f, 1.2f + 0.1f * k, "bolt.shadow.launch");
            });
        }
        return true;
    }

    /**
     * Lantern of Penance: after ten ticks a cell forms at the aimed point. Foes inside are hit, slowed
     * and held inside for three seconds (empowered, drained every second), then the cell bursts.
     */
    static boolean penance(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        class_243 g = ground(level, aimPoint(level, p, 28));
        // The empowered cell is 3.6 blocks wide instead of 2.8.
        double r = u.empowered() ? 3.6 : 2.8;
        Vfx.telegraphCircle(level, g, r, 10, SOUL);
        Vfx.runeCircle(level, g, r, SHADOW, 80, 0.03f, Vfx.Rune.GLYPH);
        Vfx.chargeUp(level, g.method_1031(0, 4, 0), SOUL, 10);
        GearKit.muzzle(level, p, SOUL, 0.8);
        if (u.empowered()) GearKit.empowerFlourish(level, p, SOUL);
        later(level, 10, () -> {
            if (alive(p, level)) cell(level, p, u, g, r);
        });
        return true;
    }

    private static void cell(class_3218 level, class_1657 p, GearUse u, class_243 g, double r) {
        Vfx.ward(level, g, r, SOUL, 60);
        for (int i = 0; i < 8; i++) { // the cage: bars every 45 degrees
            double a = i * Math.PI / 4;
            class_243 rim = g.method_1031(Math.cos(a) * r, 0, Math.sin(a) * r);
            Vfx.beam(level, rim.method_1031(0, 3.5, 0), rim, SHADOW, 0.2, 60);
        }
        Vfx.heavyImpact(level, g, SHADOW, 0.7);
        soundAt(level, g, 1.3f, 0.9f, "weapon.lantern_of_souls.cell", "weapon.lantern_of_souls.alt");
        List<class_1309> prisoners = new ArrayList<>();
        // Foes inside when it closes take 10 and two sentences and, if they live, become the
        // prisoners; foes that walk in later are caught only by the closing burst.
        for (class_1309 e : inCircle(u, g, r)) {
            hex(u, e, 10f);
            sentence(level, p, e, 2);
            u.resonate(4f);
            if (e.method_5805()) {
                prisoners.add(e);
                // Heavy prisoners get a weaker but longer slowing.
                slow(e, p, heavy(e) ? 1 : 2, heavy(e) ? 60 : 30);
            }
        }
        // Runs 60 times, step 0 to 59, one per tick.
        track(level, 1, t -> {
            if (!alive(p, level)) return false;
            for (class_1309 e : prisoners) {
                if (!e.method_5805() || e.method_73183() != level || heavy(e)) continue;
                double d = flatDist(e.method_73189(), g);
                // Prisoners at the edge or up to eight blocks beyond it are pushed back toward the
                // centre; farther ones have escaped.
                if (d > r - 0.4 && d < r + 8) { // gently bring back the runners
                    class_243 back = flat(g.method_1020(e.method_73189())).method_1021(0.25);
                    e.method_18800(back.field_1352, e.method_18798().field_1351, back.field_1350);
                    e.field_6037 = true;
                }
                // The slowing is refreshed every 10 ticks.
                if (t % 10 == 0) slow(e, p, 2, 30);
            }
            // The empowered drain runs at steps 19, 39 and 59 and heals one per drained prisoner,
            // at most three.
            if (u.empowered() && t % 20 == 19) {
                int drained = 0;
                for (class_1309 e : prisoners) {
                    if (!e.method_5805() || e.method_73183() != level) continue;
                    softHex(u, e, 2f);
                    Vfx.beam(level, center(e), chest(p), SOUL, 0.15);
                    drained++;
                }
                if (drained > 0) p.method_6025(Math.min(3, drained));
            }
            // At step 59 the burst hits every enemy inside for 8 and one sentence.
            if (t < 59) return true;
            // The cell bursts.
            Vfx.nova(level, g.method_1031(0, 1, 0), SOUL, r);
            Vfx.shards(level, g.method_1031(0, 1, 0), SOUL.core(), 12, 0.5);
            for (class_1309 e : inCircle(u, g, r)) {
                rehit(e);
                hex(u, e, 8f);
                sentence(level, p, e, 1);
            }
            soundAt(level, g, 1.1f, 1.3f, "weapon.lantern_of_souls.cell", "weapon.lantern_of_souls.alt");
            return false;
        });
    }

    static void pyreLevel(class_3218 level, class_1657 p, WeaponKit kit, int c, boolean max) {
        Vfx.gather(level, GearKit.tip(p), SOUL, 2.0, 8);
        Vfx.wisps(level, chest(p), SOUL, c + 1, 1.4, 20);
        Vfx.flare(level, GearKit.tip(p), SOUL.glow(), 0.8 + 0.3 * c, 6);
        if (max) {
            Vfx.chargeUp(level, GearKit.tip(p), SOUL, 10);
            Vfx.runeCircle(level, ground(level, p.method_73189()), 2.0, SOUL, 30, 0.06f, Vfx.Rune.ARCANE);
        }
    }

    /**
     * Soul Pyre: 2 + charge pillars (empowered: two more), placed under hostiles near the aimed point
     * first and filled in around it; each leaves a burning field. At full charge they are chained.
     */
    static boolean soulPyre(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        int lv = class_3532.method_15340(u.charge(), 1, 3);
        // One level, not empowered, gives three pillars; full charge empowered gives seven.
        int n = 2 + lv + (u.empowered() ? 2 : 0);
        class_243 c = ground(level, aimPoint(level, p, 28));
        float yaw = p.method_36454();
        // Spots under hostiles first, then rings at 3 and 5.5 blocks around the aimed point.
        List<class_243> spots = new ArrayList<>();
        for (class_1309 e : hostiles(u, p, c, 8)) {
            if (spots.size() >= n) break;
            class_243 q = under(level, e);
            // Pillars under hostiles must stand at least a block apart.
            if (far(spots, q, 1.0)) spots.add(q);
        }
        for (int pass = 0; pass < 2 && spots.size() < n; pass++) {
            double radius = pass == 0 ? 3.0 : 5.5;
            // k is the number still missing; each pass tries 2k angles, the first k evenly spaced
            // and the second k shifted half a step.
            int k = Math.max(1, n - spots.size());
            for (int j = 0; j < 2 * k && spots.size() < n; j++) {
                // With five pillars and two already placed, k = 3: angles of yaw plus 0, 120 and
                // 240, then 60, 180 and 300.
                float a = yaw + (j % k) * 360f / k + (j >= k ? 180f / k : 0f);
                class_243 q = ground(level, c.method_1019(class_243.method_1030(0, a).method_1021(radius)));
                // Filled spots stay 2.5 blocks from every other spot.
                if (far(spots, q, 2.5)) spots.add(q);
            }
        }
        // If every fill spot was too close, one pillar still rises at the aimed point.
        if (spots.isEmpty()) spots.add(c);
        if (u.empowered()) GearKit.empowerFlourish(level, p, SOUL);
        int zone = u.empowered() ? 120 : 80;
        float dmg = 12 + 3 * lv;
        for (int i = 0; i < spots.size(); i++) {
            class_243 q = spots.get(i);
            int k = i;
            // Telegraphs are staggered three ticks apart, and each pillar rises 12 ticks after its
            // own.
            soon(level, 3 * i, () -> {
                if (!alive(p, level)) return;
                Vfx.telegraphCircle(level, q, 1.8, 12, SOUL);
                Vfx.beam(level, GearKit.tip(p), q.method_1031(0, 1, 0), SOUL, 0.2, 3);
                later(level, 12, () -> pyre(level, p, u, q, k, dmg, zone));
            });
        }
        // Full charge: after the last pillar, a chain runs through the first eight and hits along it.
        if (lv >= 3 && spots.size() >= 2) {
            // The last pillar rises at 3(n-1) + 12 ticks, so the chain comes four ticks after it.
            later(level, 3 * (spots.size() - 1) + 16, () -> {
                if (!alive(p, level)) return;
                List<class_243> pts = new ArrayList<>();
                // The chain links at most the first eight spots, so longer lists leave the rest
                // out.
                for (int i = 0; i < Math.min(8, spots.size()); i++) pts.add(spots.get(i).method_1031(0, 1.2, 0));
                Vfx.chainLightning(level, pts, SOUL);
                Set<class_1309> struck = new HashSet<>();
                for (int i = 0; i + 1 < pts.size(); i++) {
                    for (class_1309 e : segFoes(u, pts.get(i), pts.get(i + 1), 1.2)) {
                        if (struck.add(e)) {
                            rehit(e);
                            hex(u, e, 6f);
                            sentence(level, p, e, 1);
                        }
                    }
                }
                soundAt(level, c, 1.2f, 1f, "weapon.lantern_of_souls.condemn", "weapon.lantern_of_souls.proc");
            });
        }
        return true;
    }

    private static void pyre(class_3218 level, class_1657 p, GearUse u, class_243 q, int i, float dmg, int zone) {
        if (!alive(p, level)) return;
        Vfx.pillar(level, q, SOUL, 6.0, 1.1);
        Vfx.nova(level, q.method_1031(0, 0.5, 0), SOUL, 1.8);
        Vfx.embers(level, q.method_1031(0, 0.5, 0), SOUL.glow(), 10, 1.2);
        Vfx.groundCrack(level, q, 1.8, SOUL);
        // The pillar deals 15, 18 or 21 by level, with two sentences.
        for (class_1309 e : inCircle(u, q, 1.8)) {
            rehit(e);
            hex(u, e, dmg);
            sentence(level, p, e, 2);
            u.resonate(2f);
        }
        soundAt(level, q, 0.9f, 0.9f + 0.05f * i, "weapon.lantern_of_souls.pyre", "bolt.shadow.impact");
        // An 80-tick field pulses eight times, damaging on pulses 1, 3, 5 and 7; the empowered
        // 120-tick field damages six times.
        every(level, 10, 10, zone / 10, z -> {
            if (!alive(p, level)) return;
            Vfx.embers(level, q.method_1031(0, 0.2, 0), SOUL.glow(), 5, 1.4);
            Vfx.smoke(level, q, SOUL.smoke(), 2, 1.2, 0.8);
            if (z % 2 == 1) { // damage on every other pulse
                for (class_1309 e : inCircle(u, q, 1.8)) {
                    softHex(u, e, 3f);
                    slow(e, p, 0, 30);
                }
            }
        });
    }

    /** Lays a sentence on hit and sets or refreshes a three-second soul burn. */
    static void soulBrand(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        if (t instanceof class_1531) return;
        GearKit.hitSpark(level, t, SOUL);
        Vfx.embers(level, center(t), SOUL.glow(), 4, 0.3);
        if (!(a instanceof class_1657 p) || !foe(t)) return;
        sentence(level, p, t, 1);
        long now = now(level);
        Mark m = mark(t);
        // A burn still running keeps its schedule; only its end is pushed back.
        boolean running = m.burnUntil >= now;
        m.burnUntil = now + 60;
        m.burnBy = p;
        if (!running) { // the sound plays only when a new burn starts
            m.burnNext = now + 20;
            GearKit.procSound(level, t, "lantern_of_souls");
        }
    }

    // ---------------------------------------------------------------- armour

    /** Gloomsight: night vision, darkness and blindness cleansed, and invisibility while sneaking. */
    static void gloomsight(class_3218 level, class_1657 p, int pieces) {
        long now = now(level);
        Warden w = warden(p);
        w.gloomSeen = now;
        // Refreshed once a second at 260 ticks, so the effect does not lapse while the set is
        // worn.
        if (level.method_75260() % 20 == 0) {
            p.method_6092(new class_1293(class_1294.field_5925, 260, 0, true, false, true));
        }
        if (p.method_6059(class_1294.field_38092)) p.method_6016(class_1294.field_38092);
        if (p.method_6059(class_1294.field_5919)) p.method_6016(class_1294.field_5919);
        // Sneaking keeps the shroud up; only a short, non-ambient invisibility is ever topped up or removed.
        boolean sneak = p.method_5715() && !p.method_7325();
        if (sneak) {
            if (!w.sneaking) {
                Vfx.smoke(level, chest(p), SHADOW.smoke(), 6, 0.4, 1.2);
                Vfx.flare(level, chest(p), SHADOW.glow(), 0.8, 4);
            }
            class_1293 inv = p.method_6112(class_1294.field_5905);
            // Tops up only when the invisibility is missing, or short and non-ambient, so longer
            // effects from elsewhere are kept.
            if (inv == null || (inv.method_5584() < 40 && !inv.method_5581())) {
                GearKit.keep(p, class_1294.field_5905, 0);
            }
            w.gloomed = true;
            if (now % 20 == 0) {
                Vfx.smoke(level, p.method_73189().method_1031(0, 0.2, 0), SHADOW.smoke(), 1, 0.3, 0.8);
            }
        } else if (w.gloomed) {
            w.gloomed = false;
            if (w.invisUntil <= now) dropShroud(p);
        }
        w.sneaking = sneak;
    }

    /** The Keeper: stored soul wards expire after their time, taking their absorption with them. */
    static void keeperTick(class_3218 level, class_1657 p, int pieces) {
        long now = now(level);
        // Creates the Keeper on the first tick of wearing the set and stamps it as seen.
        Keeper k = KEEPERS.computeIfAbsent(p.method_5667(), id -> new Keeper());
        k.seen = now;
        if (k.souls.isEmpty()) return;
        boolean changed = false;
        Iterator<Long> it = k.souls.iterator();
        while (it.hasNext()) {
            if (it.next() <= now) {
                // An expiring ward removes up to four absorption, down to what the remaining wards cover.
                int left = k.souls.size() - 1;
                float abs = p.method_6067();
                if (abs > 4 * left) p.method_6073(Math.max(4 * left, abs - 4));
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            // The cap shrinks with the ward count.
            wardCap(p, k.souls.size());
            Vfx.smoke(level, chest(p), SOUL.smoke(), 3, 0.3, 0.8);
        }
        if (now % 40 == 0 && !k.souls.isEmpty()) {
            Vfx.wisps(level, chest(p), SOUL, k.souls.size(), 0.9, 42);
        }
    }

    /**
     * Four-piece: attackers get a sentence (once a second each), and wards no longer covered by the
     * remaining absorption burst, each one striking a nearby attacker.
     */
    static void shroudHurt(class_3218 level, class_1657 p, @Nullable class_1309 attacker, class_1282 src, float taken, int pieces) {
        if (pieces < 4) return;
        long now = now(level);
        boolean foeHit = attacker != null && attacker != p && foe(attacker);
        if (foeHit) {
            Mark m = mark(attacker);
            // At most one retaliation sentence per attacker each 20 ticks.
            if (now - m.keeperLast >= 20) {
                m.keeperLast = now;
                sentence(level, p, attacker, 1);
                Vfx.beam(level, chest(p), center(attacker), SOUL, 0.12);
            }
        }
        Keeper k = KEEPERS.get(p.method_5667());
        if (k == null || k.souls.isEmpty()) return;
        // Burst the soonest-expiring wards until the rest match the absorption left, four per ward.
        int keep = Math.max(0, (int) Math.ceil(p.method_6067() / 4f - 0.01f));
        int burst = 0;
        while (k.souls.size() > keep) {
            int soonest = 0;
            // The soonest-expiring ward bursts first, so the wards that last longest remain.
            for (int i = 1; i < k.souls.size(); i++) {
                if (k.souls.get(i) < k.souls.get(soonest)) soonest = i;
            }
            k.souls.remove(soonest);
            burst++;
        }
        if (burst == 0) return;
        wardCap(p, k.souls.size());
        class_243 c = chest(p);
        Vfx.nova(level, c, SOUL, 2.0);
        Vfx.shards(level, c, SOUL.core(), 8 * burst, 0.4);
        // Each burst ward strikes the attacker when it is within six blocks.
        if (foeHit && attacker.method_5805() && attacker.method_5739(p) <= 6) {
            for (int i = 0; i < burst && attacker.method_5805(); i++) {
                rehit(attacker);
                GearKit.magic(level, p, attacker, 5f * amp(attacker));
                sentence(level, p, attacker, 1);
            }
            Vfx.beam(level, c, center(attacker), SOUL, 0.2);
            Vfx.impact(level, center(attacker), SOUL, 0.5);
        }
        GearKit.sound(level, p, 0.8f, 1.3f, "weapon.lantern_of_souls.proc");
    }

    /**
     * Life Sentence: chains up to six visible hostiles, leashes them for three seconds, yanks the light
     * ones in front, then slams the ground and condemns every chained foe still standing.
     */
    static boolean lifeSentence(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        // Nearest six visible hostiles within twelve blocks.
        List<class_1309> chained = new ArrayList<>();
        // Nearest first; the first six in line of sight are chained.
        for (class_1309 e : hostiles(u, p, p.method_73189(), 12)) {
            if (chained.size() >= 6) break;
            if (p.method_6057(e)) chained.add(e);
        }
        if (chained.isEmpty()) return false;
        class_243 feet = p.method_73189();
        Vfx.runeCircle(level, ground(level, feet), 3.0, SOUL, 66, 0.05f, Vfx.Rune.GLYPH);
        Vfx.auraRing(level, feet, SHADOW, 1.6);
        Vfx.radialFlash(level, feet, 10.0, SHADOW.glow(), 0.35f);
        // Gives the player a 70-tick effect, covering the whole 66-tick leash.
        p.method_6092(new class_1293(class_1294.field_5907, 70, 0));
        // Each leash keeps the distance the foe had at cast time, at least 2.5 blocks.
        double[] leash = new double[chained.size()];
        for (int i = 0; i < chained.size(); i++) {
            class_1309 e = chained.get(i);
            Vfx.beam(level, chest(p), center(e), SOUL, 0.3, 3);
            Vfx.impact(level, center(e), SOUL, 0.6);
            hex(u, e, 4f);
            slow(e, p, heavy(e) ? 0 : 1, 60);
            // A foe 4 blocks away is held at 4; one at 1.5 is held at 2.5.
            leash[i] = Math.max(2.5, p.method_5739(e));
        }

        track(level, 1, t -> {
            // Counts from 1, so the slam comes at tick 66.
            int tick = t + 1;
            if (!alive(p, level)) return false;
            class_243 me = chest(p);
            class_243 dest = p.method_73189().method_1019(GearKit.flatLook(p).method_1021(1.5));
            for (int i = 0; i < chained.size(); i++) {
                class_1309 e = chained.get(i);
                if (!e.method_5805() || e.method_73183() != level) continue;
                class_243 c = center(e);
                if (tick <= 60 && tick % 2 == 0) Vfx.beam(level, me, c, SOUL, 0.3, 3);
                boolean light = !heavy(e);
                // Until tick 59, light foes beyond their leash are pulled back at 0.3 per tick.
                if (tick < 60 && light && p.method_5739(e) > leash[i]) {
                    class_243 back = flat(p.method_73189().method_1020(e.method_73189())).method_1021(0.3);
                    e.method_18800(back.field_1352, e.method_18798().field_1351, back.field_1350);
                    e.field_6037 = true;
                }
                // Drains of 2 times power at ticks 20, 40 and 60.
                if (tick % 20 == 0 && tick <= 60) {
                    softHex(u, e, 2f);
                    Vfx.sparks(level, me.method_35590(c, 0.5), SOUL.glow(), 4, 0.2, 0.3);
                }
                // From tick 60, light foes are yanked to a spot in front of the player.
                if (light && e.method_5805() && tick >= 60 && tick < 66
                        && flatDist(e.method_73189(), dest) > 1.5) {
                    // Ticks 60 to 65 yank light foes toward a spot 1.5 blocks in front, capped at
                    // 1.8 the first tick and 1.2 after, stopping once within 1.5.
                    class_243 v = cap(dest.method_1020(e.method_73189()).method_1021(0.22), tick == 60 ? 1.8 : 1.2);
                    e.method_18800(v.field_1352, v.field_1351 + (tick == 60 ? 0.30 : 0), v.field_1350);
                    e.field_6037 = true;
                    if (tick == 60) Vfx.streaks(level, c, me.method_1020(c).method_1029(), SOUL, 6);
                }
            }
            if (tick == 60) {
                soundAt(level, p.method_73189(), 1.3f, 0.9f, "weapon.lantern_of_souls.condemn", "weapon.lantern_of_souls.alt");
            }
            if (tick < 66) return true;
            class_243 f = p.method_73189();
            class_243 g = ground(level, f);
            // The closing slam.
            Vfx.nova(level, chest(p), SHADOW, 5.0);
            Vfx.heavyImpact(level, g, SHADOW, 1.6);
            Vfx.runeCircle(level, g, 4.5, SOUL, 30, 0.1f, Vfx.Rune.GLYPH);
            // The slam hits every enemy within 4.5 blocks, chained or not, for 14.
            for (class_1309 e : inCircle(u, g, 4.5)) {
                rehit(e);
                hex(u, e, 14f);
                if (e.method_5805() && !heavy(e)) GearKit.knockAway(e, f, 0.4, 0.2);
            }
            // Every chained foe still alive is condemned, even one on parole, since condemn does
            // not check it.
            for (class_1309 e : chained) {
                if (e.method_5805() && e.method_73183() == level) condemn(level, p, e);
            }
            soundAt(level, f, 1.4f, 0.8f, "weapon.soulreaper_scythe.slam", "weapon.soulreaper_scythe.alt");
            return false;
        });
        return true;
    }

    // ----------------------------------------------------------------- helpers

    /** Stores a soul ward for 30 s (at most three, replacing the oldest) and tops up absorption. */
    private static void addWard(class_3218 level, class_1657 p, Keeper k) {
        // A ward lasts 600 ticks.
        long exp = now(level) + 600;
        if (k.souls.size() < 3) {
            k.souls.add(exp);
        } else {
            // When full, the soonest-expiring ward is the one replaced.
            int oldest = 0;
            for (int i = 1; i < k.souls.size(); i++) {
                if (k.souls.get(i) < k.souls.get(oldest)) oldest = i;
            }
            k.souls.set(oldest, exp);
        }
        wardCap(p, k.souls.size());
        // Absorption rises to at least four per stored ward but is not lowered here.
        p.method_6073(Math.max(p.method_6067(), 4f * k.souls.size()));
        Vfx.flare(level, chest(p), SOUL.glow(), 1.4, 6);
        Vfx.ring(level, p.method_73189(), SOUL.glow(), 1.2, 10);
    }

    /** Raises max absorption by four per stored soul, or removes the modifier when there are none. */
    private static void wardCap(class_1657 p, int souls) {
        class_1324 max = p.method_5996(class_5134.field_45124);
        // A player without the attribute gets no cap.
        if (max == null) return;
        if (souls <= 0) {
            max.method_6200(WARDS);
            return;
        }
        class_1322 cur = max.method_6199(WARDS);
        // The modifier is replaced only when its amount differs from four per soul.
        if (cur == null || cur.comp_2449() != 4d * souls) {
            max.method_55696(
                    new class_1322(WARDS, 4d * souls, class_1322.class_1323.field_6328));
        }
    }

    /** Removes invisibility only when it is short and not ambient, so longer effects are left alone. */
    private static void dropShroud(class_1657 p) {
        class_1293 inv = p.method_6112(class_1294.field_5905);
        // Invisibility longer than 70 ticks or ambient is left in place.
        if (inv != null && inv.method_5584() <= 70 && !inv.method_5581()) {
            p.method_6016(class_1294.field_5905);
        }
    }

    private static Warden warden(class_1657 p) {
        return WARDENS.computeIfAbsent(p.method_5667(), id -> new Warden());
    }

    private static boolean alive(class_1657 p, class_3218 level) {
        return p.method_5805() && !p.method_31481() && p.method_73183() == level;
    }

    private static boolean heavy(class_1309 e) {
        // Bosses flagged as such plus the two other listed types are held shorter, moved less and
        // not blinded by these effects.
        return (e instanceof MysticalBoss b && b.isBoss()) || e instanceof class_1510 || e instanceof class_1528;
    }

    private static boolean foe(class_1309 e) {
        // Players, armour stands and dead entities are not foes: they take no marks, sentences or
        // condemnations.
        return e.method_5805() && !(e instanceof class_1657) && !(e instanceof class_1531);
    }

    /** Monsters, bosses, and mobs currently targeting the player. */
    private static boolean hostile(class_1309 e, class_1657 p) {
        // Sets hostile-only targeting in shadowstep, the hook, the pyre and the leash apart from
        // the plain enemy query.
        return e instanceof class_1569 || e instanceof MysticalBoss || e instanceof class_1510
                || (e instanceof class_1308 m && m.method_5968() == p);
    }

    private static List<class_1309> hostiles(GearUse u, class_1657 p, class_243 at, double r) {
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : u.enemies(at, r)) {
            if (hostile(e, p)) out.add(e);
        }
        // Sorted by squared distance to the given point, so callers take the nearest first.
        out.sort(Comparator.comparingDouble(e -> e.method_5707(at)));
        return out;
    }

    /** Clears hurt immunity so the next hit lands. */
    private static void rehit(class_1309 e) {
        // Zeroes the hurt timer, so a hit right after another is not swallowed by immunity.
        e.field_6008 = 0;
    }

    private static void hit(GearUse u, class_1309 e, float base) {
        // Both hit and hex skip dead targets and apply amp at the moment they land.
        if (e.method_5805()) u.strike(e, base * amp(e));
    }

    private static void hex(GearUse u, class_1309 e, float base) {
        if (e.method_5805()) u.magic(e, base * amp(e));
    }

    /** A damage-over-time tick scaled by the gear's power. */
    private static void softHex(GearUse u, class_1309 e, float base) {
        // Damage-over-time ticks scale with the gear's power as well as amp.
        soft(u.level(), u.player(), e, base * u.power() * amp(e));
    }

    /** Magic damage that leaves the target's hurt immunity and motion as they were. */
    private static void soft(class_3218 level, class_1657 p, class_1309 e, float dmg) {
        if (!e.method_5805()) return;
        // Saves the hurt timer and velocity, lands the hit with immunity cleared, then restores
        // both if the target survived.
        int inv = e.field_6008;
        class_243 v = e.method_18798();
        e.field_6008 = 0;
        GearKit.magic(level, p, e, dmg);
        if (e.method_5805()) {
            e.field_6008 = inv;
            e.method_18799(v);
        }
    }

    private static void slow(class_1309 e, class_1657 p, int amplifier, int ticks) {
        if (e.method_5805()) e.method_37222(new class_1293(class_1294.field_5909, ticks, amplifier), p);
    }

    /**
     * Scans down from just above the point for the first solid block below open space and returns the
     * top of its collision shape; returns the point unchanged when none is found within 16 blocks.
     */
    private static class_243 ground(class_3218 level, class_243 v) {
        // Starts 1.5 blocks above the point, so a point slightly sunk into the floor still finds
        // the surface it stands on.
        class_2338.class_2339 q = class_2338.method_49637(v.field_1352, v.field_1351 + 1.5, v.field_1350).method_25503();
        boolean open = empty(level, q);
        for (int i = 0; i < 16; i++) {
            q.method_10098(class_2350.field_11033);
            // An empty collision shape marks open space; the scan then looks for a solid block
            // below it.
            if (level.method_8320(q).method_26220(level, q).method_1110()) {
                open = true;
                continue;
            }
            // For a point at 64.2 on a full block at 63, the scan passes 65 and 64, hits 63, and
            // returns y 64, the top of that block's shape.
            if (open) return new class_243(v.field_1352, q.method_10264() + level.method_8320(q).method_26220(level, q)
                    .method_1105(class_2350.class_2351.field_11052), v.field_1350);
        }
        return v;
    }

    private static boolean empty(class_3218 level, class_2338 pos) {
        return level.method_8320(pos).method_26220(level, pos).method_1110();
    }

    /** The ground under the entity, or its own position when that ground is more than 2.5 blocks below. */
    private static class_243 under(class_3218 level, class_1309 e) {
        class_243 g = ground(level, e.method_73189());
        // Over a deep drop the entity's own position is used, so effects do not appear far below a
        // flying or falling foe.
        return g.field_1351 < e.method_23318() - 2.5 ? e.method_73189() : g;
    }

    private static class_243 aimPoint(class_3218 level, class_1657 p, double range) {
        // Pulls the point 0.3 blocks back along the look, off the face the look ray struck.
        return GearKit.lookPoint(level, p, range).method_1020(p.method_5720().method_1021(0.3));
    }

    /** How far this path actually gets before the world stops it (MISS = the whole requested length). */
    private static double clearance(class_3218 level, class_1657 p, class_243 from, class_243 dir, double dist) {
        class_3965 hr = level.method_17742(new class_3959(from, from.method_1019(dir.method_1021(dist)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
        // A hit is backed off 0.6 blocks, so the dash stops short of the wall rather than against
        // it.
        return hr.method_17783() == class_239.class_240.field_1333 ? dist : Math.max(0, hr.method_17784().method_1022(from) - 0.6);
    }

    /** Keeps resetting fall distance for at least three ticks and until the player lands, up to 40. */
    private static void cushion(class_3218 level, class_1657 p) {
        track(level, 1, t -> {
            if (!alive(p, level)) return false;
            p.method_38785();
            // Runs at least three ticks, then until the player is on the ground, and at most 40.
            return t < 40 && (t < 3 || !p.method_24828());
        });
    }

    private static class_243 chest(class_1657 p) {
        return p.method_73189().method_1031(0, 1.2, 0);
    }

    private static class_243 center(class_1309 e) {
        return e.method_5829().method_1005();
    }

    private static class_243 top(class_1309 e) {
        return e.method_73189().method_1031(0, e.method_17682() + 0.6, 0);
    }

    private static class_243 flat(class_243 v) {
        class_243 f = new class_243(v.field_1352, 0, v.field_1350);
        // A vertical or zero input gives the zero vector instead of a division by zero.
        return f.method_1027() < 1e-6 ? class_243.field_1353 : f.method_1029();
    }

    private static double flatDist(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352;
        double dz = a.field_1350 - b.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static class_243 cap(class_243 v, double max) {
        double l = v.method_1033();
        // Keeps the direction and shortens only vectors longer than max.
        return l > max ? v.method_1021(max / l) : v;
    }

    private static boolean far(List<class_243> spots, class_243 q, double min) {
        for (class_243 s : spots) if (flatDist(s, q) < min) return false;
        return true;
    }

    private static List<class_1309> inCircle(GearUse u, class_243 at, double r) {
        List<class_1309> out = new ArrayList<>();
        // Queries 3 blocks wider, then keeps foes whose flat distance to the centre is within the
        // radius plus half their width, with feet strictly between 1.5 below and 3.5 above the
        // centre.
        for (class_1309 e : u.enemies(at, r + 3)) {
            if (flatDist(e.method_73189(), at) > r + e.method_17681() / 2) continue;
            if (e.method_23318() <= at.field_1351 - 1.5 || e.method_23318() >= at.field_1351 + 3.5) continue;
            out.add(e);
        }
        return out;
    }

    /** Foes within half a width of a flat line segment, and near its height. */
    private static List<class_1309> lineFoes(GearUse u, class_243 start, class_243 dir, double len, double half) {
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : u.enemies(start.method_1019(dir.method_1021(len / 2)), len / 2 + half + 3)) {
            class_243 to = e.method_73189().method_1020(start);
            double along = to.field_1352 * dir.field_1352 + to.field_1350 * dir.field_1350;
            // Half a block of slack at each end of the line.
            if (along < -0.5 || along > len + 0.5) continue;
            double px = to.field_1352 - dir.field_1352 * along;
            double pz = to.field_1350 - dir.field_1350 * along;
            // Perpendicular flat distance from the line, against half the width plus half the
            // foe's width.
            if (Math.sqrt(px * px + pz * pz) > half + e.method_17681() / 2) continue;
            if (e.method_23318() > start.field_1351 + 4 || e.method_23318() + e.method_17682() < start.field_1351 - 1.5) continue;
            out.add(e);
        }
        return out;
    }

    /** Foes whose box, inflated by w, touches the 3D segment from a to b. */
    private static List<class_1309> segFoes(GearUse u, class_243 a, class_243 b, double w) {
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : u.enemies(a.method_35590(b, 0.5), a.method_1022(b) / 2 + w + 3)) {
            class_238 box = e.method_5829().method_1014(w);
            // A box containing a also counts, so a foe standing at the start is caught.
            if (box.method_1006(a) || box.method_992(a, b).isPresent()) out.add(e);
        }
        return out;
    }

    private static void soundAt(class_3218 level, class_243 at, float volume, float pitch, String... keys) {
        // The first key with a registered sound plays and the rest are skipped; when none is
        // registered, nothing plays.
        for (String key : keys) {
            class_3414 e = BossSounds.event(key);
            if (e != null) {
                level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, e, class_3419.field_15248, volume, pitch);
                return;
            }
        }
    }
}
