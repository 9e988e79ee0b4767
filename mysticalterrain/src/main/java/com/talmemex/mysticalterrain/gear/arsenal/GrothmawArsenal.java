/*
 * Builds the three Grothmaw weapons and the tyrant hide armor set and runs every timed effect
 * behind them on the server. weapons() and armor() bind each ability, charge level, passive and
 * set bonus to a static handler below. Handlers that play out over several ticks queue closures
 * through later, every or track. tickAll drains that queue once per server tick and then upkeeps
 * bleeding rend stacks, amber tombs, the plating modifier and rage visuals. Per-target state sits
 * in weak-keyed maps and per-player state in UUID-keyed maps, and clearAll empties all of them
 * when the server stops.
 */
package com.talmemex.mysticalterrain.gear.arsenal;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.BossFx;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

/**
 * Grothmaw gear: the {@code tyrants_fang}, {@code raptor_talons} and {@code fossil_greataxe}
 * weapons and the {@code tyrant_hide_armor} set.
 */
public final class GrothmawArsenal extends Arsenal {

    /**
     * The same palette is passed to the superclass constructor, so the set's own effects and these
     * handlers share one colour scheme.
     */
    private static final Vfx.Palette PAL = Vfx.Palette.PRIMAL;
    /**
     * Fixed RGB tints passed straight to Vfx particle calls for bone, blood and amber accents
     * where the palette colours are not used.
     */
    private static final int BONE_TINT = 0xE8DCC0;
    private static final int BONE_GOLD = 0xFFF2B0;
    private static final int BLOOD_RED = 0xE0203A;
    private static final int AMBER = 0xE0A040;
    private static final int AMBER_LIGHT = 0xFFC860;
    private static final int UMBER = 0x6E5A40;

    /**
     * Id of the flat max-health modifier from the two-piece bonus. Because the id is fixed,
     * bonePlating checks for it before adding it and upkeepPlayers removes it by this id.
     */
    private static final class_2960 PLATING = MysticalTerrain.id("tyrant_bone_plating");
    /**
     * GearState cooldown keys: one for the plating ward refresh and one for the four-piece rage
     * trigger.
     */
    private static final String PLATING_KEY = "grothmaw.plating";
    private static final String RAGE_KEY = "grothmaw.rage_cd";

    /**
     * Every instance calls hook(), but the static hooked flag lets only the first call register
     * the server listeners.
     */
    public GrothmawArsenal() {
        super("grothmaw", "tyrant_hide_armor", Vfx.Palette.PRIMAL);
        hook();
    }

    /**
     * Each chain binds one weapon id to a primary and an alternate Active, a Charge with per-level
     * visuals, and an on-hit passive. Only tyrants_fang's charge has a cast handler
     * (continentalBreaker). The talons and greataxe charges have none here, and their primaries
     * read u.charge() instead.
     */
    @Override
    protected void weapons() {
        // ===== TYRANT'S FANG — ground quakes and slams ==========================================
        weapon("tyrants_fang", 13.0f, -3.3f)
                .primary(Active.of(160, GrothmawArsenal::boneQuake).empowered(50, 1.4f))
                .alternate(Active.of(240, GrothmawArsenal::skullBreaker).empowered(60, 1.5f))
                .charge(Charge.of(3, 16).pose(class_1839.field_63380)
                        .onLevel(GrothmawArsenal::fangLevel).cast(440, GrothmawArsenal::continentalBreaker))
                .passive(GrothmawArsenal::aftershock).resonancePerHit(14);

        // ===== RAPTOR TALONS — fast claws, leaps and rend stacks ================================
        weapon("raptor_talons", 7.0f, -1.6f)
                .primary(Active.of(100, GrothmawArsenal::pounce).empowered(30, 1.3f))
                .alternate(Active.of(280, GrothmawArsenal::packHunt).empowered(60, 1.3f))
                .charge(Charge.of(2, 10).perLevel(0.35f).pose(class_1839.field_8949)
                        .onLevel(GrothmawArsenal::talonLevel))
                .passive(GrothmawArsenal::rend).resonancePerHit(7);

        // ===== FOSSIL GREATAXE — axe: spins and amber tombs =====================================
        weapon("fossil_greataxe", 12.0f, -3.1f).axe()
                .primary(Active.of(140, GrothmawArsenal::reaversSpin).empowered(40, 1.4f))
                .alternate(Active.of(280, GrothmawArsenal::amberTomb).empowered(50, 1.4f))
                .charge(Charge.of(3, 12).perLevel(0.25f).pose(class_1839.field_8951)
                        .onLevel(GrothmawArsenal::axeLevel))
                .passive(GrothmawArsenal::amberSap).resonancePerHit(12);
    }

    /**
     * Because bonePlating stamps Plate.seen on every call and upkeepPlayers drops the health
     * modifier once that stamp is more than 2 ticks old, the two-piece hook has to keep firing
     * while the set is worn.
     */
    @Override
    protected void armor(ArmorKit set) {
        set.knockback(0.25);
        set.twoPiece(GrothmawArsenal::bonePlating);
        set.fourPiece(GrothmawArsenal::furyTick);
        set.onHurt(GrothmawArsenal::hideHurt);
        set.active(560, GrothmawArsenal::extinctionRoar);
    }

    // =============================================================================================
    // SCHEDULER AND STATE (server-side)
    // =============================================================================================

    private record Task(long due, Runnable run) {
    }

    /**
     * Aftershock counter per target. last starts at -1000 so the first hit always counts as stale
     * and restarts the count.
     */
    private static final class Shock {
        int count;
        long last = -1000;
    }

    /**
     * Rend stacks on one target. count is kept in 0..5, last is the tick of the latest stack, lock
     * is the tick before which new stacks are ignored, bleed is the next tick a bleed may land,
     * and owner is the player credited with the damage.
     */
    private static final class Rend {
        int count;
        long last = -1000;
        long lock;
        long bleed;
        @Nullable
        class_1657 owner;
    }

    /**
     * Amber sap counter per target; like Shock, last starts far in the past so the first stack
     * resets count.
     */
    private static final class Sap {
        int count;
        long last = -1000;
    }

    /**
     * One amber tomb: start and until bound its life in server ticks, damage is dealt when it
     * shatters, and owner is credited with that damage.
     */
    private static final class Tomb {
        long start;
        long until;
        float damage;
        double burst; // splash radius on shatter; 0 = none
        class_1657 owner;
    }

    /**
     * Four-piece fury gauge for one player. value is kept in 0..24, and lastHurt is the tick of
     * the last counted damage and drives the drain.
     */
    private static final class Fury {
        float value;
        long lastHurt;
    }

    /**
     * seen is the tick of the last bonePlating call; up marks that the absorption ward was granted
     * and has not yet been seen broken.
     */
    private static final class Plate {
        long seen;
        boolean up;
    }

    /**
     * Pending delayed closures, unordered. tickAll pulls every task whose due tick has passed and
     * runs them in list order.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * Keyed by the target entity with weak keys, so an entry does not by itself keep an unloaded
     * entity in memory; the upkeep loops also drop dead targets explicitly.
     */
    private static final Map<class_1309, Shock> AFTERSHOCK = new WeakHashMap<>();
    private static final Map<class_1309, Rend> REND = new WeakHashMap<>();
    private static final Map<class_1309, Sap> SAP = new WeakHashMap<>();
    private static final Map<class_1309, Tomb> TOMBS = new WeakHashMap<>();
    /**
     * Player state is keyed by UUID, so it follows the player even when the player's entity object
     * changes; RAGE holds the tick at which rage ends and LEECH the tick of the last rage heal.
     */
    private static final Map<UUID, Fury> FURY = new HashMap<>();
    private static final Map<UUID, Long> RAGE = new HashMap<>();
    private static final Map<UUID, Long> LEECH = new HashMap<>();
    private static final Map<UUID, Plate> PLATE = new HashMap<>();
    private static boolean hooked;

    /**
     * Registers three listeners: end-of-tick processing, clearing all state on server stop, and
     * the rage life-leech check after damage.
     */
    private static synchronized void hook() {
        if (hooked) {
            return;
        }
        hooked = true;
        ServerTickEvents.END_SERVER_TICK.register(GrothmawArsenal::tickAll);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearAll());
        ServerLivingEntityEvents.AFTER_DAMAGE.register(GrothmawArsenal::afterDamage);
    }

    /**
     * Server-wide tick counter, the same one tickAll reads. Every stored timestamp in this class
     * is compared against this value, so levels cannot disagree about time.
     */
    private static long now(class_3218 level) {
        return level.method_8503().method_3780();
    }

    /**
     * Schedules {@code run} after {@code delay} ticks.
     */
    static void later(class_3218 level, int delay, Runnable run) {
        // A delay of 0 or less still waits one tick, so a task scheduled while tickAll is running
        // never lands in the pass that is already running.
        TASKS.add(new Task(now(level) + Math.max(1, delay), run));
    }

    /**
     * Runs {@code step} {@code count} times, {@code period} ticks apart (step index 0..count-1).
     */
    static void every(class_3218 level, int delay, int period, int count, IntConsumer step) {
        // Step k is due at delay + k * period; for example every(level, 1, 10, 6, ...) fires steps
        // 0..5 at 1, 11, 21, 31, 41 and 51 ticks from now.
        for (int i = 0; i < count; i++) {
            int k = i;
            later(level, delay + i * period, () -> step.accept(k));
        }
    }

    /**
     * Calls {@code step} every tick until it returns false (index increments per tick).
     */
    static void track(class_3218 level, int delay, IntPredicate step) {
        // The counter lives in a one-element array and the closure reaches itself through self[0],
        // because a lambda cannot name itself; step sees 0 on its first call one delay from now,
        // then 1, 2, ... one tick apart until it returns false.
        int[] t = {0};
        Runnable[] self = new Runnable[1];
        self[0] = () -> {
            if (step.test(t[0]++)) {
                later(level, 1, self[0]);
            }
        };
        later(level, delay, self[0]);
    }

    /**
     * Runs on server stop so queued tasks and stale entity references are not carried into a later
     * server started in the same process.
     */
    private static void clearAll() {
        TASKS.clear();
        AFTERSHOCK.clear();
        REND.clear();
        SAP.clear();
        TOMBS.clear();
        FURY.clear();
        RAGE.clear();
        LEECH.clear();
        PLATE.clear();
    }

    /**
     * Runs once at the end of every server tick: due tasks first, then the three upkeep passes.
     */
    private static void tickAll(MinecraftServer server) {
        long now = server.method_3780();
        if (!TASKS.isEmpty()) {
            // Due tasks are moved to a separate list before any runs, because a running task may
            // call later() and append to TASKS, which would break the iterator if it were still
            // open.
            List<Task> due = new ArrayList<>();
            for (var it = TASKS.iterator(); it.hasNext(); ) {
                Task t = it.next();
                if (t.due() <= now) {
                    due.add(t);
                    it.remove();
                }
            }
            for (Task t : due) {
                // Each task's exception is logged on its own, so one failed effect does not skip
                // the tasks after it or escape into the server tick.
                try {
                    t.run().run();
                } catch (RuntimeException e) {
                    MysticalTerrain.LOGGER.error("Grothmaw gear effect failed", e);
                }
            }
        }
        upkeepRend(now);
        upkeepTombs(now);
        upkeepPlayers(server, now);
    }

    /**
     * Drops a rend entry when the target is gone or dead, when it has gained no stack for over 100
     * ticks, or when the owner is gone. Otherwise it bleeds the target every 20 ticks for 0.6 per
     * stack; for example 3 stacks deal 1.8 every 20 ticks.
     */
    private static void upkeepRend(long now) {
        for (var it = REND.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            class_1309 t = en.getKey();
            Rend r = en.getValue();
            class_1657 owner = r.owner;
            if (t == null || !t.method_5805() || now - r.last > 100L || owner == null || owner.method_31481()) {
                it.remove();
                continue;
            }
            // The bleed waits while the target's field_6008 counter is above 10 and tries again on
            // later ticks, since r.bleed is only advanced when a bleed lands.
            if (r.count > 0 && now >= r.bleed && t.field_6008 <= 10
                    && t.method_73183() instanceof class_3218 level) {
                r.bleed = now + 20L;
                // The counter is saved and written back after the damage call, as the existing
                // note explains, so bleeding does not lengthen the window that normal hits must
                // wait through.
                int inv = t.field_6008;
                GearKit.magic(level, owner, t, 0.6f * r.count);
                t.field_6008 = inv; // the bleed leaves the target's invulnerability window untouched
                Vfx.embers(level, center(t), BLOOD_RED, r.count, 0.25);
            }
        }
    }

    /**
     * Pins each live, unexpired, non-heavy tomb every tick and refreshes its visuals. Tombs whose
     * time is up are removed from the map during the loop and shattered afterwards.
     */
    private static void upkeepTombs(long now) {
        if (TOMBS.isEmpty()) {
            return;
        }
        List<class_1309> expired = new ArrayList<>();
        List<Tomb> expiredTombs = new ArrayList<>();
        for (var it = TOMBS.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            class_1309 e = en.getKey();
            Tomb tb = en.getValue();
            if (e == null || !e.method_5805()) {
                it.remove();
                continue;
            }
            if (now >= tb.until) {
                it.remove();
                expired.add(e);
                expiredTombs.add(tb);
                continue;
            }
            // Heavy targets are never pinned and get no refreshed bubble; entomb only slowed them
            // and gave them one short bubble.
            boolean heavy = heavy(e);
            if (!heavy) {
                pin(e, now);
            }
            if (e.method_73183() instanceof class_3218 level) {
                long age = now - tb.start;
                // Embers every 10 ticks of age. A new bubble every 20 ticks while at least 6 ticks
                // remain, lasting the smaller of 20 and the time left; a 50-tick tomb gets bubbles
                // at age 20 (20 ticks) and age 40 (10 ticks).
                if (age > 0 && age % 10L == 0L) {
                    Vfx.embers(level, center(e), PAL.glow(), 3, 0.5);
                }
                if (!heavy && age > 0 && age % 20L == 0L && tb.until - now >= 6L) {
                    bubble(level, e, (int) Math.min(20L, tb.until - now));
                }
            }
        }
        // Shattering happens only after the iteration has finished, so the damage it deals runs
        // while no iterator over TOMBS is open.
        for (int i = 0; i < expired.size(); i++) {
            shatter(expired.get(i), expiredTombs.get(i));
        }
    }

    /**
     * A plate entry whose seen tick is more than 2 ticks old means the two-piece bonus has stopped
     * running. The health modifier is then removed if the player is online, and the entry is
     * dropped either way.
     */
    private static void upkeepPlayers(MinecraftServer server, long now) {
        for (var it = PLATE.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            if (now - en.getValue().seen > 2L) {
                class_3222 p = server.method_3760().method_14602(en.getKey());
                if (p != null) {
                    class_1324 max = p.method_5996(class_5134.field_45124);
                    if (max != null) {
                        max.method_6200(PLATING);
                    }
                }
                it.remove();
            }
        }
        // Rage entries end when the player is offline or dead or the stored end tick is reached;
        // live ones draw an aura ring every 20 ticks and a trail every 4.
        for (var it = RAGE.entrySet().iterator(); it.hasNext(); ) {
            var en = it.next();
            class_3222 p = server.method_3760().method_14602(en.getKey());
            if (p == null || !p.method_5805() || now >= en.getValue()) {
                it.remove();
                continue;
            }
            class_3218 level = p.method_51469();
            class_243 feet = p.method_73189();
            if (now % 20L == 0L) {
                Vfx.auraRing(level, feet, PAL, 1.0);
                Vfx.embers(level, feet.method_1031(0, 1.0, 0), PAL.glow(), 6, 0.6);
            }
            if (now % 4L == 0L) {
                Vfx.trail(level, feet.method_1031(0, 1.2, 0), PAL, 0.5);
            }
        }
    }

    // =============================================================================================
    // WEAPON 1 — tyrant's fang
    // =============================================================================================

    /**
     * Bone Quake — a line of bone spikes erupts ahead; empowered fans out three lines, each
     * ending in a tar burst.
     */
    static boolean boneQuake(GearUse u) {
        // Each line is 14 blocks in 1.75-block stations, so ceil(8) = 8 stations, one per tick
        // from tick 3 to tick 10. The tar burst scheduled at tick 11 therefore lands right after
        // the last station. One seen set is shared by every line of the fan, so an enemy crossed
        // by two lines is hit once.
        class_3218 level = u.level();
        class_1657 p = u.player();
        float yaw = p.method_36454();
        class_243 feet = p.method_73189();
        class_243 dir = GearKit.flatLook(p);
        class_243 start = ground(level, feet.method_1019(dir.method_1021(1.5)));

        Vfx.heavyImpact(level, ground(level, feet.method_1019(dir.method_1021(1.2))), PAL, 0.7);
        Vfx.groundCrack(level, start, 1.8, PAL);
        dust(level, start, 30, 0.7);
        GearKit.kick(level, p, 0.35);
        Set<class_1309> seen = new HashSet<>();

        float[] fan = u.empowered() ? new float[]{0f, -22f, 22f} : new float[]{0f};
        for (float off : fan) {
            class_243 d = yawDir(yaw + off);
            class_243 from = ground(level, feet.method_1019(d.method_1021(1.5)));
            Vfx.telegraphLine(level, from, d, 14, 2.4, 5, PAL);
            erupt(u, from, d, 14, 1.75, 1.3, 3, 1.8, 0.1, 0.5, seen,
                    e -> quakeHit(u, e));
            if (u.empowered()) {
                class_243 end = ground(level, from.method_1019(d.method_1021(14)));
                later(level, 11, () -> tarBurst(u, end));
            }
        }
        // The sound plays 3 ticks in, when the first station erupts, at a point 6 blocks out along
        // the facing direction; soundAt uses the first key that resolves.
        later(level, 3, () -> soundAt(level, start.method_1019(dir.method_1021(6)), 1.2f, 0.9f,
                "weapon.tyrants_fang.erupt", "boss.grothmaw.bone_quake.hit"));
        return true;
    }

    /**
     * Heavy targets take the damage with only a short mild slow; others are also thrown upward and
     * get a stronger, longer slow.
     */
    private static void quakeHit(GearUse u, class_1309 e) {
        u.strike(e, 14f);
        if (heavy(e)) {
            slow(e, u.player(), 0, 20);
        } else {
            launch(e, 0.75);
            slow(e, u.player(), 1, 30);
        }
        Vfx.impact(u.level(), center(e), PAL, 0.6);
        u.resonate(3f);
    }

    // ===== Tar burst at the end of each empowered line, leaving a slowing patch =====
    private static void tarBurst(GearUse u, class_243 at) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        if (!alive(p, level)) {
            return;
        }
        Vfx.explosion(level, at, PAL, 2.5);
        for (class_1309 e : u.enemies(at, 2.5)) {
            // rehit clears the target's field_6008 counter, so this damage is not swallowed by the
            // window left from the quake hit moments before.
            rehit(e);
            u.magic(e, 8f);
        }
        Vfx.groundCrack(level, at, 2.2, PAL);
        soundAt(level, at, 0.9f, 1.2f, "weapon.tyrants_fang.erupt", "boss.grothmaw.bone_quake.hit");
        every(level, 1, 10, 6, k -> {
            if (!alive(p, level)) {
                return;
            }
            Vfx.embers(level, at.method_1031(0, 0.2, 0), PAL.glow(), 6, 1.6);
            Vfx.smoke(level, at, PAL.smoke(), 2, 1.2, 0.8);
            // The query radius of 3.2 is wider than the 2.2 test so that wide entities whose edge
            // reaches the patch are still returned; the flat distance and a 1.5-block height band
            // then decide.
            for (class_1309 e : u.enemies(at, 3.2)) {
                if (flatDist(at, e.method_73189()) <= 2.2 + e.method_17681() / 2
                        && Math.abs(e.method_23318() - at.field_1351) < 1.5) {
                    slow(e, p, 1, 30);
                    u.magic(e, 1.5f);
                }
            }
        });
    }

    /**
     * Marches a row of bone-spike pillars: stations {@code seg} apart along the ray, one per
     * tick after {@code delay}. Shared by the bone quake lines and the continental breaker's
     * spokes.
     *
     * @param h0 pillar height at the first station, growing by {@code g} per station
     * @param thickness pillar thickness
     */
    private static void erupt(GearUse u, class_243 start, class_243 dir, double length, double seg, double width,
                              int delay, double h0, double g, double thickness, Set<class_1309> seen,
                              Consumer<class_1309> onHit) {
        // Station k spans [seg*k, min(length, seg*(k+1))] along dir. Its pillar stands at the
        // grounded midpoint, and the hit box is swept over that span at the station's ground
        // height plus 0.8.
        class_3218 level = u.level();
        class_1657 p = u.player();
        // The small epsilon keeps an exact multiple from gaining an extra station through
        // rounding: 14 / 1.75 gives 8 stations, not 9 if the division came out a hair above 8.
        int steps = (int) Math.ceil(length / seg - 1e-6);
        every(level, delay, 1, steps, k -> {
            if (!alive(p, level)) {
                return;
            }
            double a = seg * k;
            double b = Math.min(length, a + seg);
            class_243 q = ground(level, start.method_1019(dir.method_1021((a + b) / 2)));
            Vfx.pillar(level, q, PAL, h0 + g * k, thickness);
            // Bone debris and dust on even stations and a crack on every third, to thin the
            // particle load along long lines.
            if (k % 2 == 0) {
                Vfx.debris(level, q, Vfx.Debris.BONE, BONE_TINT, 4, 0.4);
                dust(level, q, 6, 0.4);
            }
            if (k % 3 == 0) {
                Vfx.groundCrack(level, q, 1.3, PAL);
            }
            class_243 from = start.method_1019(dir.method_1021(a));
            for (class_1309 e : GearKit.alongLine(level, p,
                    new class_243(from.field_1352, q.field_1351 + 0.8, from.field_1350), dir, b - a, width)) {
                // seen.add returns false for an enemy already struck by this cast, so the shared
                // set gives one hit per enemy across all stations and lines.
                if (seen.add(e)) {
                    onHit.accept(e);
                }
            }
        });
    }

    /**
     * Skull Breaker — a forward leap that slams down on landing; empowered adds pillars and an
     * expanding shock ring.
     */
    static boolean skullBreaker(GearUse u) {
        // Dashes forward, then follows the player each tick until a landing is detected or 40
        // ticks pass, and then calls skullLand. Empowered uses a stronger dash.
        class_3218 level = u.level();
        class_1657 p = u.player();
        boolean emp = u.empowered();
        class_243 feet = p.method_73189();
        GearKit.dash(p, emp ? 1.1 : 0.95, emp ? 1.05 : 0.75);
        Vfx.shockwave(level, ground(level, feet), PAL, 2.0);
        dust(level, feet, 20, 0.6);
        Vfx.streaks(level, feet.method_1031(0, 1.0, 0), GearKit.flatLook(p), PAL, 6);
        // The airborne flag keeps the player's grounded state at the start from counting as a
        // landing. If the player never leaves the ground, landing is accepted from tick 10.
        boolean[] air = {false};
        track(level, 1, t -> {
            if (!alive(p, level)) {
                return false;
            }
            // Fall distance is reset every tracked tick so the leap's descent deals no fall
            // damage.
            p.method_38785();
            if (!p.method_24828()) {
                air[0] = true;
            }
            if (t % 2 == 0) {
                class_243 at = p.method_73189().method_1031(0, 1.0, 0);
                Vfx.trail(level, at, PAL, 1.0);
                Vfx.embers(level, at, PAL.glow(), 2, 0.3);
            }
            // No landing is accepted before tick 3. After that, either being on the ground once
            // airborne (or from tick 10) or p.method_5799() counts as landing.
            boolean landed = t >= 3 && (p.method_24828() && (air[0] || t >= 10) || p.method_5799());
            if (landed || t >= 40) {
                skullLand(u);
                return false;
            }
            return true;
        });
        return true;
    }

    /**
     * Hits enemies within r (4.5, or 6 when empowered) plus half their width and within 3 blocks
     * of height. Damage falls linearly from 18 at the centre to 10.8 at the rim; at d = r / 2 it
     * is 18 * (1 - 0.2) = 14.4.
     */
    private static void skullLand(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        boolean emp = u.empowered();
        class_243 g = ground(level, p.method_73189());
        double r = emp ? 6.0 : 4.5;
        long now = now(level);
        Set<class_1309> struck = new HashSet<>();
        for (class_1309 e : u.enemies(g, r + 2)) {
            double d = flatDist(g, e.method_73189());
            if (d > r + e.method_17681() / 2 || Math.abs(e.method_23318() - g.field_1351) > 3.0) {
                continue;
            }
            u.strike(e, (float) (18 * (1 - 0.4 * Math.min(1, d / r))));
            if (heavy(e)) {
                slow(e, p, 0, 20);
            } else {
                GearKit.knockAway(e, g, 0.9, 0.55);
                slow(e, p, 2, 40);
            }
            // Primes the aftershock counter at 2 for every struck enemy, so the next passive hit
            // on it within 80 ticks triggers the aftershock burst at once.
            var s = AFTERSHOCK.computeIfAbsent(e, k -> new Shock());
            s.count = 2;
            s.last = now;
            u.resonate(2f);
            struck.add(e);
        }
        float yaw = p.method_36454();
        // Wide slash arc over the slam
        Vfx.slashArc(level, GearKit.eye(p).method_1031(0, -0.3, 0), yaw, 20f, 90f, 3.0, PAL, 170f);
        Vfx.heavyImpact(level, g, PAL, emp ? 1.6 : 1.3);
        Vfx.groundCrack(level, g, r, PAL);
        Vfx.debris(level, g, Vfx.Debris.BONE, BONE_TINT, 14, 0.5);
        dust(level, g, 30, r * 0.4);
        GearKit.kick(level, p, 0.6);
        soundAt(level, g, 1.4f, 0.85f, "weapon.tyrants_fang.slam", "weapon.tyrants_fang.use");
        if (!emp) {
            return;
        }
        // Empowered: three pillars and an expanding shock ring
        for (int i = 0; i < 3; i++) {
            Vfx.pillar(level, ground(level, g.method_1019(yawDir(yaw + 120 * i).method_1021(0.6 * r))), PAL, 2.6, 0.6);
        }
        // The ring grows by 0.5 each tick for 12 ticks, from 2.5 to 8.0. It catches grounded
        // enemies within 0.5 plus half their width of its edge, and the struck set keeps anyone
        // already hit by the slam or an earlier ring tick from being hit again.
        every(level, 1, 1, 12, k -> {
            double ring = 2.0 + 0.5 * (k + 1);
            Vfx.ring(level, g, PAL.glow(), ring, 4);
            if (k % 2 == 0) {
                dustRing(level, g, ring, 8);
            }
            // The ring visuals keep drawing even if the caster died, but damage stops once alive
            // fails.
            if (!alive(p, level)) {
                return;
            }
            for (class_1309 e : u.enemies(g, ring + 2)) {
                double dist = flatDist(g, e.method_73189());
                if (e.method_24828() && Math.abs(dist - ring) <= 0.5 + e.method_17681() / 2
                        && Math.abs(e.method_23318() - g.field_1351) < 1.5 && struck.add(e)) {
                    u.magic(e, 6f);
                    if (!heavy(e)) {
                        GearKit.knockAway(e, g, 0.8, 0.15);
                    }
                    Vfx.impact(level, center(e), PAL, 0.4);
                }
            }
        });
    }

    // ----- LEVELS -----

    static void fangLevel(class_3218 level, class_1657 p, WeaponKit kit, int c, boolean max) {
        // Charge-level feedback only: c is the level reached and max marks the top level; crack
        // radius, flare size, shake and dust all grow with c.
        class_243 feet = p.method_73189();
        class_243 tip = GearKit.tip(p);
        Vfx.groundCrack(level, ground(level, feet), 1.5 + c, PAL);
        Vfx.gather(level, tip, PAL, 1.6, 8);
        Vfx.flare(level, tip, PAL.glow(), 1.0 + 0.4 * c, 6);
        Vfx.shake(level, feet, 8, 0.1 * c, 6);
        dust(level, feet, 6 + 4 * c, 0.5 + 0.3 * c);
        if (max) {
            Vfx.chargeUp(level, tip, PAL, 10);
            Vfx.auraRing(level, feet, PAL, 1.4);
        }
    }

    /**
     * Continental Breaker — a slam with radiating fissures (more and longer with charge); at
     * charge level 3 a primal nova follows.
     */
    static boolean continentalBreaker(GearUse u) {
        // lv is the charge level, treated as at least 1. Enemies within 3 blocks take 10 + 4 * lv
        // at once, then n = 2 + 2 * lv fissures of length 5 + 2 * lv erupt evenly around the
        // player. At lv 3 that is 8 fissures 11 blocks long, each hit dealing 27.
        class_3218 level = u.level();
        class_1657 p = u.player();
        int lv = Math.max(1, u.charge());
        float yaw = p.method_36454();
        class_243 g = ground(level, p.method_73189());

        Vfx.heavyImpact(level, g, PAL, 0.9 + 0.3 * lv);
        // Wide slash arc over the slam
        Vfx.slashArc(level, GearKit.eye(p).method_1031(0, -0.3, 0), yaw, 20f, 90f, 3.2, PAL, 180f);
        dust(level, g, 40, 1.5);
        GearKit.kick(level, p, 0.4 + 0.15 * lv);
        for (class_1309 e : u.enemies(g, 3.0)) {
            u.strike(e, 10 + 4 * lv);
            if (!heavy(e)) {
                launch(e, 0.6);
            }
        }
        int n = 2 + 2 * lv;
        double len = 5 + 2 * lv;
        // One seen set for all spokes, so an enemy crossed by several fissures is struck once.
        // Enemies hit by the centre burst can still be struck again by a fissure.
        Set<class_1309> seen = new HashSet<>();
        for (int i = 0; i < n; i++) {
            class_243 d = yawDir(yaw + i * 360f / n);
            Vfx.telegraphLine(level, g, d, len, 1.6, 6, PAL);
            // Stations are 1.5 blocks and start after 6 ticks with constant height; at lv 1 the
            // length is 7, giving ceil(4.67) = 5 stations, the last one clamped to end at 7.
            erupt(u, g, d, len, 1.5, 1.1, 6, 2.0 + 0.2 * lv, 0.0, 0.55, seen, e -> {
                rehit(e);
                u.strike(e, 12 + 5 * lv);
                if (heavy(e)) {
                    slow(e, p, 0, 20);
                } else {
                    launch(e, 0.7);
                    slow(e, p, 1, 40);
                }
                Vfx.impact(level, center(e), PAL, 0.6);
                u.resonate(2f);
            });
        }
        later(level, 6, () -> soundAt(level, g, 1.3f, 0.8f,
                "weapon.tyrants_fang.erupt", "boss.grothmaw.bone_quake.hit"));

        // The nova follows 16 ticks later, only at charge level 3 or above, centred on the slam
        // point captured now.
        if (lv >= 3) {
            later(level, 16, () -> primordialNova(u, g));
        }
        return true;
    }

    // ===== Full-charge follow-up: a primal nova around the slam point =====
    private static void primordialNova(GearUse u, class_243 g) {
        // Checks the caster again because it runs from a task. Every enemy within 10 blocks takes
        // 8 magic damage, and non-heavy ones are pushed out.
        class_3218 level = u.level();
        class_1657 p = u.player();
        if (!alive(p, level)) {
            return;
        }
        Vfx.nova(level, g, PAL, 10.0);
        Vfx.radialFlash(level, g, 16, PAL.glow(), 0.6f);
        Vfx.groundCrack(level, g, 10.0, PAL);
        for (class_1309 e : u.enemies(g, 10.0)) {
            rehit(e);
            u.magic(e, 8f);
            if (!heavy(e)) {
                GearKit.knockAway(e, g, 0.8, 0.2);
            }
        }
        soundAt(level, g, 1.2f, 0.7f, "weapon.tyrants_fang.release",
                "weapon.tyrants_fang.erupt", "boss.grothmaw.bone_quake.hit");
    }

    // ----- PASSIVES — Aftershock -----

    static void aftershock(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // Only player attackers count. Hits more than 80 ticks apart restart the count, and each
        // hit below 3 draws a growing ring. The third hit resets the count and shakes enemies
        // within 2.5 blocks of the target's ground point for 7 magic damage.
        if (!(attacker instanceof class_1657 p)) {
            return;
        }
        if (!heavy(target)) {
            GearKit.knockAway(target, attacker.method_73189(), 0.9, 0.25);
        }
        Vfx.impact(level, center(target), PAL, 0.45);
        long now = now(level);
        var s = AFTERSHOCK.computeIfAbsent(target, k -> new Shock());
        if (now - s.last > 80L) {
            s.count = 0;
        }
        s.count++;
        s.last = now;
        class_243 g = ground(level, target.method_73189());
        if (s.count < 3) {
            Vfx.ring(level, g, PAL.glow(), 0.6 + 0.5 * s.count, 8);
            return;
        }
        s.count = 0;
        List<class_1309> shaken = new ArrayList<>(GearKit.enemies(level, p, g, 2.5));
        // The struck target is added if it is still alive but was not returned by the area query,
        // so the proc always includes the enemy that triggered it.
        if (target.method_5805() && !shaken.contains(target)) {
            shaken.add(target);
        }
        for (class_1309 e : shaken) {
            rehit(e);
            GearKit.magic(level, p, e, 7f);
            if (!heavy(e)) {
                launch(e, 0.45);
            }
        }
        Vfx.groundCrack(level, g, 2.5, PAL);
        Vfx.shockwave(level, g, PAL, 2.5);
        Vfx.debris(level, g, Vfx.Debris.BONE, BONE_TINT, 8, 0.35);
        Vfx.pillar(level, g, PAL, 1.4, 0.4);
        dust(level, g, 16, 0.8);
        GearKit.procSound(level, target, "tyrants_fang");
    }

    // =============================================================================================
    // WEAPON 2 — raptor talons
    // =============================================================================================

    /**
     * Pounce — leaps onto the looked-at target, or dashes forward and rakes the first enemy met;
     * empowered chains up to two more leaps.
     */
    static boolean pounce(GearUse u) {
        // Search range grows by 5 per charge level from 14. Empowered allows two further chained
        // leaps after the first rake. With a target in sight the player leaps at it; otherwise
        // they dash and rake the first enemy met.
        class_3218 level = u.level();
        class_1657 p = u.player();
        double range = 14 + 5 * u.charge();
        int chain = u.empowered() ? 2 : 0;
        Set<class_1309> raked = new HashSet<>();
        var target = GearKit.lookTarget(level, p, range);
        if (target != null) {
            leap(u, target, raked, chain, true);
            return true;
        }
        // No target in sight: dash forward and rake whatever is met
        class_243 feet = p.method_73189();
        class_243 dir = GearKit.flatLook(p);
        GearKit.dash(p, 1.4, 0.45);
        Vfx.dashTrail(level, feet.method_1031(0, 0.8, 0),
                feet.method_1019(dir.method_1021(7)).method_1031(0, 0.8, 0), PAL);
        Vfx.streaks(level, feet.method_1031(0, 1.0, 0), dir, PAL, 8);
        dust(level, feet, 12, 0.4);
        // The dash is followed for up to 13 ticks. From the second tick the closest enemy within
        // 1.8 blocks, as found by closest, is raked, and then afterRake may chain.
        track(level, 1, t -> {
            if (!alive(p, level)) {
                return false;
            }
            p.method_38785();
            if (t >= 1) {
                class_1309 hit = closest(u.enemies(p.method_73189(), 4.0), p, raked, 1.8);
                if (hit != null) {
                    rake(u, hit, true, raked);
                    afterRake(u, raked, chain);
                    return false;
                }
            }
            if (t >= 13) {
                cushion(level, p);
                return false;
            }
            return true;
        });
        return true;
    }

    /**
     * Launches toward the target on a flat heading. Speed is min(1.9, d / 11) and lift is min(0.7,
     * 0.42 + 0.02 * d); at d = 11 that is 1.0 forward and 0.64 up. If the player stands almost on
     * top of the target, the look direction is used instead.
     */
    private static void leap(GearUse u, class_1309 target, Set<class_1309> raked, int chain,
                             boolean first) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        class_243 feet = p.method_73189();
        class_243 to = target.method_73189().method_1020(feet);
        double d = Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350);
        class_243 dir = d < 0.001 ? GearKit.flatLook(p) : new class_243(to.field_1352 / d, 0, to.field_1350 / d);
        double speed = Math.min(1.9, d / 11.0);
        double up = Math.min(0.7, 0.42 + 0.02 * d);
        p.method_18800(dir.field_1352 * speed, up, dir.field_1350 * speed);
        p.field_6037 = true;
        Vfx.dashTrail(level, feet.method_1031(0, 0.8, 0), target.method_73189().method_1031(0, 0.8, 0), PAL);
        Vfx.streaks(level, feet.method_1031(0, 1.0, 0), dir, PAL, 8);
        dust(level, feet, 12, 0.4);
        // Only chained leaps play the use sound here; the first leap comes from the ability
        // activation itself.
        if (!first) {
            GearKit.sound(level, p, 0.8f, 1.15f, "weapon.raptor_talons.use");
        }
        track(level, 1, t -> {
            if (!alive(p, level)) {
                return false;
            }
            p.method_38785();
            // The leap gives up when the target dies or after 24 ticks; chained leaps then still
            // call finale so an empowered chain ends with its ring.
            if (!target.method_5805() || t >= 24) {
                cushion(level, p);
                if (!first) {
                    finale(u);
                }
                return false;
            }
            // Contact is within 2 blocks of the target's box while vertically overlapping
            // (allowing 1.5 above and 1.0 below), or, from tick 3, being on the ground within 3
            // blocks.
            double gap = flatGap(p.method_73189(), target);
            boolean aligned = p.method_23318() < target.method_5829().field_1325 + 1.5
                    && p.method_23318() + p.method_17682() > target.method_5829().field_1322 - 1.0;
            if ((gap < 2.0 && aligned) || (t >= 3 && p.method_24828() && gap < 3.0)) {
                rake(u, target, first, raked);
                afterRake(u, raked, chain);
                return false;
            }
            return true;
        });
    }

    /**
     * One raking strike — damage, rend stacks (a full stack when fully charged) and a hop back.
     */
    private static void rake(GearUse u, class_1309 t, boolean first, Set<class_1309> raked) {
        // The first rake deals 9 and adds 2 rend stacks, or a full 5 when fully charged, which
        // makes addRend eviscerate at once; chained rakes deal 7 and add 1. The player is then
        // bounced back and up, away from the target.
        class_3218 level = u.level();
        class_1657 p = u.player();
        boolean full = first && u.fullyCharged();
        raked.add(t);
        rehit(t);
        u.strike(t, first ? 9f : 7f);
        addRend(level, p, t, full ? 5 : (first ? 2 : 1));
        u.resonate(4f);
        class_243 c = center(t);
        float yaw = p.method_36454();
        Vfx.claw(level, c, yaw, 20f, 2.2, PAL);
        Vfx.impact(level, c, Vfx.Palette.BLOOD, 0.6);
        Vfx.slashArc(level, c, yaw, 0f, -35f, 1.6, PAL, 120f);
        if (full) {
            // Fully charged first rake
            Vfx.glint(level, c.method_1031(0, 0.5, 0), BONE_GOLD, 1.6);
            Vfx.radialFlash(level, c, 8, PAL.glow(), 0.35f);
        }
        // flat returns a zero vector when both are at the same spot, so the bounce is then purely
        // upward.
        class_243 away = flat(t.method_73189().method_1020(p.method_73189()));
        p.method_18800(-away.field_1352 * 0.3, 0.35, -away.field_1350 * 0.3);
        p.field_6037 = true;
        soundAt(level, c, 1.1f, 1.0f + level.method_8409().method_43057() * 0.1f,
                "weapon.raptor_talons.rake", "weapon.raptor_talons.use");
    }

    /**
     * Cushions the bounce first. With no chain left, only empowered casts get the finale, 3 ticks
     * later. Otherwise, after 4 ticks, the nearest unraked enemy within 8 blocks that passes
     * p.method_6057(e) is the next leap target; if none exists, the chain ends with the finale.
     */
    private static void afterRake(GearUse u, Set<class_1309> raked, int chain) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        cushion(level, p);
        if (chain <= 0) {
            if (u.empowered()) {
                later(level, 3, () -> finale(u));
            }
            return;
        }
        later(level, 4, () -> {
            if (!alive(p, level)) {
                return;
            }
            class_1309 next = null;
            double best = Double.MAX_VALUE;
            for (class_1309 e : u.enemies(p.method_73189(), 8.0)) {
                double d = e.method_5858(p);
                if (!raked.contains(e) && d < best && p.method_6057(e)) {
                    best = d;
                    next = e;
                }
            }
            if (next == null) {
                finale(u);
            } else {
                leap(u, next, raked, chain - 1, false);
            }
        });
    }

    private static void finale(GearUse u) {
        if (alive(u.player(), u.level())) {
            Vfx.auraRing(u.level(), u.player().method_73189(), PAL, 1.0);
        }
    }

    /**
     * Returns the enemy with the smallest flat gap, no more than reach, whose box comes within 1
     * block of the player's box vertically and is not in skip; returns null if none.
     */
    @Nullable
    private static class_1309 closest(List<class_1309> near, class_1657 p, Set<class_1309> skip,
                                      double reach) {
        class_1309 best = null;
        // Starting bestGap at reach makes the reach the only threshold needed; on equal gaps the
        // later entity in the list wins because the test uses <=.
        double bestGap = reach;
        class_238 me = p.method_5829();
        for (class_1309 e : near) {
            double gap = flatGap(p.method_73189(), e);
            class_238 b = e.method_5829();
            if (!skip.contains(e) && gap <= bestGap
                    && b.field_1325 > me.field_1322 - 1.0 && b.field_1322 < me.field_1325 + 1.0) {
                best = e;
                bestGap = gap;
            }
        }
        return best;
    }

    // ----- TALONS: LEVELS -----

    static void talonLevel(class_3218 level, class_1657 p, WeaponKit kit, int c, boolean max) {
        class_243 feet = p.method_73189();
        class_243 tip = GearKit.tip(p);
        Vfx.streaks(level, feet.method_1031(0, 0.3, 0), GearKit.flatLook(p).method_1021(-1), PAL, 4);
        Vfx.ring(level, feet, PAL.glow(), 0.9 + 0.4 * c, 8);
        Vfx.flare(level, tip, PAL.glow(), 0.8 + 0.3 * c, 5);
        dust(level, feet, 4 + 3 * c, 0.4);
        if (max) {
            // Max charge: gold glint and a claw at the tip
            Vfx.glint(level, tip, BONE_GOLD, 1.4);
            Vfx.claw(level, tip, p.method_36454(), p.method_36455(), 0.9, PAL);
        }
    }

    /**
     * Pack Hunt — three (five when empowered) spectral raptors run out in a fan, raking enemies
     * they cross. Empowered: each raptor then runs back to you, raking again on the way.
     */
    static boolean packHunt(GearUse u) {
        // Three raptors 15 degrees apart, or five 12.5 degrees apart when empowered. The outgoing
        // raptors share one hit set, so each enemy is raked once on the way out. Empowered passes
        // a second set for the return run, so enemies can be raked once more on the way back.
        class_3218 level = u.level();
        class_1657 p = u.player();
        float yaw = p.method_36454();
        class_243 feet = p.method_73189();
        class_243 start = ground(level, feet.method_1019(GearKit.flatLook(p).method_1021(0.8)));
        float[] fan = u.empowered()
                ? new float[]{-25f, -12.5f, 0f, 12.5f, 25f}
                : new float[]{-15f, 0f, 15f};
        Set<class_1309> out = new HashSet<>();
        Set<class_1309> back = u.empowered() ? new HashSet<>() : null;
        for (float off : fan) {
            raptor(u, start, yawDir(yaw + off), false, out, back);
        }
        Vfx.auraRing(level, feet, PAL, 1.4);
        Vfx.wisps(level, feet.method_1031(0, 1.0, 0), PAL, 3, 1.0, 10);
        return true;
    }

    /**
     * at[0] is the raptor's head position and at[1] the anchor of the last trail segment. Each
     * tick the head advances 0.9 blocks along heading[0], or toward the player when home is set. A
     * step is refused if it climbs more than 1.25 blocks or runs into a solid block at body
     * height.
     */
    private static void raptor(GearUse u, class_243 start, class_243 dir, boolean home, Set<class_1309> seen,
                               @Nullable Set<class_1309> back) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        class_243[] at = {start, start};
        class_243[] heading = {dir};
        track(level, 1, t -> {
            if (!alive(p, level)) {
                return false;
            }
            class_243 head = at[0];
            if (home) {
                if (flatDist(head, p.method_73189()) < 1.5) {
                    fade(level, head, true);
                    return false;
                }
                heading[0] = flat(p.method_73189().method_1020(head));
            }
            class_243 d = heading[0];
            // A blocked raptor stays where it is for that tick but still rakes enemies around it,
            // and the run ends at the check below.
            class_243 next = ground(level, head.method_1019(d.method_1021(0.9)));
            boolean blocked = next.field_1351 - head.field_1351 > 1.25
                    || solid(level, next.method_1031(0, 0.8, 0));
            if (!blocked) {
                head = next;
                at[0] = next;
            }
            float runYaw = yawOf(d);
            Vfx.flare(level, head.method_1031(0, 0.9, 0), PAL.glow(), 0.9, 3);
            Vfx.trail(level, head.method_1031(0, 0.6, 0), PAL, 0.9);
            if (t % 2 == 1) {
                Vfx.dashTrail(level, at[1].method_1031(0, 0.6, 0), head.method_1031(0, 0.6, 0), PAL);
                at[1] = head;
            }
            if (t % 3 == 0) {
                dust(level, head, 3, 0.2);
            }
            // A rake lands within 1.2 blocks of the enemy's box and 2 blocks of height, once per
            // set: 6 magic damage and 2 rend stacks.
            for (class_1309 e : u.enemies(head.method_1031(0, 0.5, 0), 3.5)) {
                if (flatGap(head, e) <= 1.2 && Math.abs(e.method_23318() - head.field_1351) < 2.0
                        && seen.add(e)) {
                    u.magic(e, 6f);
                    addRend(level, p, e, 2);
                    Vfx.claw(level, center(e), runYaw, 0f, 1.6, PAL);
                    GearKit.hitSpark(level, e, PAL);
                    u.resonate(2f);
                }
            }
            // Runs end after 14 ticks (t 0..13), so an unblocked raptor covers about 12.6 blocks.
            // The homing run is started with back = null, so it never spawns another return run.
            if (blocked || t >= 13) {
                fade(level, head, home);
                if (back != null) {
                    raptor(u, head, d.method_1021(-1), true, back, null);
                }
                return false;
            }
            return true;
        });
    }

    /**
     * beside selects the softer flare used when a raptor returns to the player, rather than the
     * impact and debris used where a run stops out in the field.
     */
    private static void fade(class_3218 level, class_243 at, boolean beside) {
        Vfx.glint(level, at.method_1031(0, 1, 0), PAL.core(), 1.0);
        if (beside) {
            Vfx.flare(level, at.method_1031(0, 0.8, 0), PAL.glow(), 1.0, 5);
        } else {
            Vfx.impact(level, at.method_1031(0, 0.6, 0), PAL, 0.5);
            Vfx.debris(level, at, Vfx.Debris.BONE, BONE_TINT, 5, 0.3);
        }
    }

    // ----- PASSIVES — Rend -----

    static void rend(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // Only player attackers add stacks, one per hit.
        if (!(attacker instanceof class_1657 p)) {
            return;
        }
        GearKit.hitSpark(level, target, PAL);
        Vfx.slash(level, center(target), attacker.method_36454(), BLOOD_RED, 0.8);
        addRend(level, p, target, 1);
    }

    /**
     * Stacks are refused while the lock from the last eviscerate is active. The count restarts
     * after 100 ticks without a stack, and the first stack of a fresh count schedules the first
     * bleed 20 ticks out. Reaching 5 eviscerates; for example 3 stacks plus a 2-stack rake hits 5
     * and fires it.
     */
    private static void addRend(class_3218 level, class_1657 p, class_1309 t, int stacks) {
        if (!t.method_5805()) {
            return;
        }
        long now = now(level);
        var r = REND.computeIfAbsent(t, k -> new Rend());
        if (now < r.lock) {
            return;
        }
        if (now - r.last > 100L) {
            r.count = 0;
        }
        if (r.count == 0) {
            r.bleed = now + 20L;
        }
        r.owner = p;
        r.last = now;
        r.count = Math.min(5, r.count + stacks);
        if (r.count >= 5) {
            eviscerate(level, p, t, r, now);
        }
    }

    /**
     * Consumes all stacks and blocks new ones for 40 ticks; the target's invulnerability counter
     * is cleared before the 8 magic damage.
     */
    private static void eviscerate(class_3218 level, class_1657 p, class_1309 t, Rend r, long now) {
        r.count = 0;
        r.lock = now + 40L; // no new stacks for 40 ticks
        class_243 c = center(t);
        float yaw = p.method_36454();
        rehit(t);
        GearKit.magic(level, p, t, 8f);
        p.method_6025(1.5f); // heals the wielder
        Vfx.claw(level, c, yaw, 0f, 2.4, Vfx.Palette.BLOOD);
        Vfx.slashArc(level, c, yaw, 0f, 40f, 1.8, Vfx.Palette.BLOOD, 150f);
        Vfx.impact(level, c, Vfx.Palette.BLOOD, 0.7);
        Vfx.debris(level, c, Vfx.Debris.BONE, BONE_TINT, 6, 0.3);
        GearKit.procSound(level, t, "raptor_talons");
    }

    // =============================================================================================
    // WEAPON 3 — fossil greataxe
    // =============================================================================================

    /**
     * Reaver's Spin — whirling sweeps, one revolution plus one per charge level (and one more
     * when empowered). Full charge first pulls nearby enemies in; empowered ends with an amber ring.
     */
    static boolean reaversSpin(GearUse u) {
        // lv is the charge level, widening the radius by 0.5 per level from 4.5; n revolutions are
        // 1 + lv, plus 1 when empowered. They run 5 ticks apart, shifted by 3 ticks when fully
        // charged so the pull lands first; lv 2 without empowerment gives 3 revolutions at ticks
        // 0, 5 and 10.
        class_3218 level = u.level();
        class_1657 p = u.player();
        int lv = u.charge(); // each charge level adds a revolution
        double r = 4.5 + 0.5 * lv;
        int n = 1 + lv + (u.empowered() ? 1 : 0);
        float yaw = p.method_36454();
        int lead = u.fullyCharged() ? 3 : 0;
        if (u.fullyCharged()) {
            // Full charge: draw nearby enemies into the spin
            class_243 feet = p.method_73189();
            for (class_1309 e : u.enemies(feet, 8.0)) {
                if (!heavy(e)) {
                    pull(e, feet, 0.9, 0.1);
                }
            }
            Vfx.vortex(level, ground(level, feet), r, 2.6, PAL, 5 * n + lead);
            Vfx.gather(level, feet.method_1031(0, 1.0, 0), PAL, 4.0, 16);
        }
        for (int k = 0; k < n; k++) {
            int rev = k;
            // A revolution due at delay 0 runs now, because later() would push it back by one
            // tick.
            if (lead + 5 * k == 0) {
                spinRev(u, 0, n, r, yaw);
            } else {
                later(level, lead + 5 * k, () -> spinRev(u, rev, n, r, yaw));
            }
        }
        return true;
    }

    /**
     * Hits enemies within r plus half their width and 2.5 blocks of height. The first revolution
     * deals 12, adds sap and resonance; later ones clear invulnerability and deal 4.2. Non-heavy
     * enemies are drawn in on every revolution except the last, which throws them out.
     */
    private static void spinRev(GearUse u, int k, int n, double r, float yaw) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        if (!alive(p, level)) {
            return;
        }
        class_243 feet = p.method_73189();
        boolean last = k == n - 1;
        for (class_1309 e : u.enemies(feet, r + 2)) {
            if (flatDist(feet, e.method_73189()) > r + e.method_17681() / 2
                    || Math.abs(e.method_23318() - feet.field_1351) >= 2.5) {
                continue;
            }
            if (k >= 1) {
                rehit(e);
            }
            u.strike(e, k == 0 ? 12f : 4.2f);
            if (k == 0) {
                addSap(level, p, e);
                u.resonate(2f);
            }
            if (!heavy(e)) {
                if (last) {
                    GearKit.knockAway(e, feet, 1.0, 0.3);
                } else {
                    pull(e, feet, 0.25, 0.0); // the spin draws the fight inward
                }
            }
            class_243 c = center(e);
            Vfx.impact(level, c, PAL, 0.5);
            Vfx.debris(level, c, Vfx.Debris.BONE, BONE_TINT, 3, 0.3);
        }
        // Upper sweep plus an opposite low under-cut
        Vfx.slashArc(level, feet.method_1031(0, 1.1, 0), yaw + 180 * k, 0f, 0f, r, PAL, 340f);
        Vfx.slashArc(level, feet.method_1031(0, 0.7, 0), yaw + 90f + 180 * k, 0f, 8f, r - 1.0, PAL, -330f);
        if (k == 0 || last) {
            class_243 g = ground(level, feet);
            Vfx.shockwave(level, g, PAL, r);
            dustRing(level, g, r * 0.8, 10);
        }
        GearKit.kick(level, p, 0.25);
        if (k >= 1) {
            GearKit.sound(level, p, 0.7f, 1.1f + 0.1f * k, "weapon.fossil_greataxe.use");
        }
        // The empowered amber ring is placed only after the final revolution, at the player's
        // position at that moment.
        if (last && u.empowered()) {
            amberRing(u, ground(level, feet), r);
        }
    }

    /**
     * Pulses 12 times, 5 ticks apart, with six ember points that shift half a step each pulse.
     * Damage lands on odd pulses only, 6 times in all, to enemies in the band from r - 1.2 to r +
     * 0.6 and within 2 blocks of height, who also get e.method_5639(3.0f).
     */
    private static void amberRing(GearUse u, class_243 g, double r) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        Vfx.groundCrack(level, g, r, PAL);
        every(level, 1, 5, 12, i -> {
            Vfx.ring(level, g, PAL.glow(), r, 6);
            for (int j = 0; j < 6; j++) { // rotating ember points
                double a = (j + i * 0.5) * Math.PI / 3.0;
                Vfx.embers(level, g.method_1031(Math.cos(a) * r, 0.2, Math.sin(a) * r), PAL.glow(), 2, 0.3);
            }
            if (i % 2 == 1 && alive(p, level)) {
                for (class_1309 e : u.enemies(g, r + 1.5)) {
                    double d = flatDist(g, e.method_73189());
                    if (d >= r - 1.2 && d <= r + 0.6 && Math.abs(e.method_23318() - g.field_1351) < 2.0) {
                        e.method_5639(3.0f);
                        u.magic(e, 2f);
                    }
                }
            }
        });
    }

    // ----- AXE: LEVELS -----

    static void axeLevel(class_3218 level, class_1657 p, WeaponKit kit, int c, boolean max) {
        // Charge-level feedback only: ring, arc and streak count grow with c; max adds a vortex
        // and a gold glint at the weapon tip.
        class_243 feet = p.method_73189();
        float yaw = p.method_36454();
        Vfx.ring(level, feet, PAL.glow(), 1.5 + c, 10);
        Vfx.slashArc(level, feet.method_1031(0, 1.0, 0), yaw, 0f, 0f, 1.5 + 0.5 * c, PAL, 90f);
        Vfx.streaks(level, feet.method_1031(0, 1.0, 0), yawDir(yaw + 90), PAL, 3 + c);
        if (max) {
            Vfx.vortex(level, ground(level, feet), 2.5, 2.0, PAL, 12);
            Vfx.glint(level, GearKit.tip(p), BONE_GOLD, 1.3);
        }
    }

    /**
     * Amber Tomb — an amber line runs 12 blocks ahead, entombing enemies it crosses; tomb
     * shatter damage scales with power. Empowered: three lines, and shattering tombs splash.
     */
    static boolean amberTomb(GearUse u) {
        // Shatter damage is 12 times u.power(). Each line runs 8 stations of 1.5 blocks, 12 blocks
        // in all, one per tick. Every enemy it crosses takes 8, is entombed for 50 ticks and adds
        // resonance. The seen set is shared across the empowered fan, so each enemy is entombed
        // once per cast.
        class_3218 level = u.level();
        class_1657 p = u.player();
        float yaw = p.method_36454();
        class_243 feet = p.method_73189();
        boolean emp = u.empowered();
        class_243 start = ground(level, feet.method_1019(GearKit.flatLook(p).method_1021(1.2)));
        // Opening swing
        Vfx.slashArc(level, GearKit.eye(p).method_1031(0, -0.3, 0), yaw, 25f, 90f, 3.2, PAL, 170f);
        Vfx.heavyImpact(level, start, PAL, 0.8);
        dust(level, start, 24, 0.6);
        GearKit.kick(level, p, 0.35);
        float shatter = 12f * u.power();
        Set<class_1309> seen = new HashSet<>();
        float[] fan = emp ? new float[]{0f, -25f, 25f} : new float[]{0f};
        for (float off : fan) {
            class_243 d = yawDir(yaw + off);
            class_243 from = ground(level, feet.method_1019(d.method_1021(1.2)));
            Vfx.telegraphLine(level, from, d, 12, 1.8, 8, PAL);
            every(level, 1, 1, 8, s -> {
                if (!alive(p, level)) {
                    return;
                }
                // Visuals sit at the far end of each 1.5-block span (t = s + 1), while the hit
                // sweep starts at its near end, 1.5 * s.
                int t = s + 1;
                class_243 q = ground(level, from.method_1019(d.method_1021(1.5 * t)));
                if (t % 2 == 0) {
                    Vfx.groundCrack(level, q, 1.1, PAL);
                }
                Vfx.embers(level, q, PAL.glow(), 4, 0.4);
                Vfx.shards(level, q, AMBER, 3, 0.25);
                class_243 a = from.method_1019(d.method_1021(1.5 * s));
                for (class_1309 e : GearKit.alongLine(level, p,
                        new class_243(a.field_1352, q.field_1351 + 0.8, a.field_1350), d, 1.5, 1.4)) {
                    if (seen.add(e)) {
                        u.strike(e, 8f);
                        entomb(level, p, e, 50, shatter, emp ? 3.0 : 0.0);
                        u.resonate(3f);
                    }
                }
            });
        }
        return true;
    }

    /**
     * TOMBS.put replaces any tomb already on the target, so re-entombing restarts its timer and
     * replaces its damage and splash. Heavy targets are only slowed and get a 10-tick bubble;
     * others are pinned at once.
     */
    private static void entomb(class_3218 level, class_1657 owner, class_1309 e, int ticks, float damage,
                               double burst) {
        if (!e.method_5805()) {
            return;
        }
        long now = now(level);
        Tomb tb = new Tomb();
        tb.start = now;
        tb.until = now + ticks;
        tb.damage = damage;
        tb.burst = burst;
        tb.owner = owner;
        TOMBS.put(e, tb);
        class_243 c = center(e);
        if (heavy(e)) {
            slow(e, owner, 2, 20);
            bubble(level, e, 10);
        } else {
            pin(e, now);
            bubble(level, e, Math.min(20, ticks));
        }
        Vfx.shards(level, c, AMBER_LIGHT, 10, 0.3);
        Vfx.glint(level, c.method_1031(0, 0.5, 0), PAL.core(), 1.2);
    }

    private static void bubble(class_3218 level, class_1309 e, int life) {
        // Sized from the entity's width and height: width 0.6 and height 1.8 give max(0.48, 0.99)
        // + 0.3 = 1.29, and never below 0.8.
        double radius = Math.max(0.8, Math.max(e.method_17681() * 0.8, e.method_17682() * 0.55) + 0.3);
        Vfx.shieldBubble(level, center(e), radius, PAL, life);
    }

    private static void pin(class_1309 e, long now) {
        // Holds the entity in place: no horizontal or upward motion, no pathing
        class_243 v = e.method_18798();
        // Horizontal and upward velocity are cleared but downward speed is kept, so a tomb in the
        // air still falls.
        if (v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350 > 1.0E-4 || v.field_1351 > 0) {
            e.method_18800(0, Math.min(0, v.field_1351), 0);
            e.field_6037 = true;
        }
        if (e instanceof class_1308 m) {
            m.method_5942().method_6340();
        }
        // Reapplies two 15-tick effects when slowness is missing or on every tenth tick. The
        // 15-tick length outlasts the 10-tick refresh, so the effects do not lapse while the tomb
        // is refreshed each tick.
        if (now % 10L == 0L || !e.method_6059(class_1294.field_5909)) {
            e.method_6092(new class_1293(class_1294.field_5909, 15, 5, true, false));
            e.method_6092(new class_1293(class_1294.field_5911, 15, 0, true, false));
        }
    }

    /**
     * Does nothing if the target died or is not in a server level. The early check on amplifier 5
     * removes slowness only when it matches the tomb's own, leaving other slowness effects alone.
     */
    private static void shatter(class_1309 e, Tomb tb) {
        if (!e.method_5805() || !(e.method_73183() instanceof class_3218 level)) {
            return;
        }
        class_243 c = center(e);
        // Lift the tomb's own amplifier-5 slowness
        var held = e.method_6112(class_1294.field_5909);
        if (held != null && held.method_5578() == 5) {
            e.method_6016(class_1294.field_5909);
        }
        rehit(e);
        GearKit.magic(level, tb.owner, e, tb.damage);
        Vfx.shards(level, c, AMBER_LIGHT, 18, 0.55);
        // With a splash radius, every other enemy of the owner within it takes half the shatter
        // damage; the tombed target takes it in full.
        if (tb.burst > 0) {
            Vfx.explosion(level, c, PAL, 2.2);
            for (class_1309 o : GearKit.enemies(level, tb.owner, c, tb.burst)) {
                if (o != e) {
                    GearKit.magic(level, tb.owner, o, tb.damage * 0.5f);
                }
            }
        } else {
            Vfx.impact(level, c, PAL, 0.9);
        }
        Vfx.debris(level, c, Vfx.Debris.BONE, BONE_TINT, 8, 0.4);
        Vfx.glint(level, c, BONE_GOLD, 1.6);
        soundAt(level, c, 1.1f, 1.1f + level.method_8409().method_43057() * 0.15f,
                "weapon.fossil_greataxe.shatter", "weapon.fossil_greataxe.proc");
    }

    // ----- PASSIVES — Amber Sap -----

    static void amberSap(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack) {
        // Hitting an entombed target breaks the tomb early and shatters it now. Such a hit adds no
        // sap, and addSap also refuses entombed targets.
        if (!(attacker instanceof class_1657 p)) {
            return;
        }
        Tomb tb = TOMBS.remove(target);
        if (tb != null) {
            shatter(target, tb);
            return;
        }
        addSap(level, p, target);
    }

    /**
     * Sap resets after 120 ticks without a stack. The second stack starts a 60-tick slow, and the
     * fourth resets the count and entombs for 24 ticks with 10 shatter damage and no splash.
     */
    private static void addSap(class_3218 level, class_1657 p, class_1309 t) {
        if (!t.method_5805() || TOMBS.containsKey(t)) {
            return;
        }
        long now = now(level);
        var s = SAP.computeIfAbsent(t, k -> new Sap());
        if (now - s.last > 120L) {
            s.count = 0;
        }
        s.count++;
        s.last = now;
        class_243 c = center(t);
        Vfx.embers(level, c, PAL.glow(), 2 + 2 * s.count, 0.35);
        Vfx.flare(level, c, AMBER, 0.5 + 0.15 * s.count, 4);
        if (s.count >= 2) {
            slow(t, p, 0, 60);
        }
        if (s.count >= 4) {
            s.count = 0;
            entomb(level, p, t, 24, 10, 0.0);
            GearKit.procSound(level, t, "fossil_greataxe");
        }
    }

    // =============================================================================================
    // ARMOR — tyrant hide
    // =============================================================================================

    /**
     * 2pc Bone Plating: +4 max health and a 4-point absorption ward, refreshed every 240 ticks.
     */
    static void bonePlating(class_3218 level, class_1657 p, int pieces) {
        // Re-adds the health modifier only when it is missing, so calling this every tick never
        // stacks it. The ward is tried once per 240-tick cooldown, and the cooldown is spent even
        // when absorption is already 4 or more and nothing is granted.
        long now = now(level);
        var pl = PLATE.computeIfAbsent(p.method_5667(), id -> new Plate());
        pl.seen = now;
        class_1324 max = p.method_5996(class_5134.field_45124);
        if (max != null && !max.method_6196(PLATING)) {
            max.method_26835(new class_1322(PLATING, 4.0,
                    class_1322.class_1323.field_6328));
        }
        GearState state = GearState.of(p);
        if (!state.ready(PLATING_KEY)) {
            return;
        }
        state.cooldown(PLATING_KEY, 240);
        if (p.method_6067() < 4f) {
            p.method_6073(4f);
            pl.up = true;
            Vfx.auraRing(level, p.method_73189(), PAL, 0.9);
            Vfx.debris(level, p.method_73189().method_1031(0, 1.0, 0), Vfx.Debris.BONE, BONE_TINT, 6, 0.15);
            Vfx.glint(level, p.method_73189().method_1031(0, 1.2, 0), BONE_GOLD, 0.9);
        }
    }

    /**
     * 4pc Fury: fury built from damage taken drains after 120 ticks without a hit; a high gauge
     * smoulders.
     */
    static void furyTick(class_3218 level, class_1657 p, int pieces) {
        // Runs its logic once every 20 ticks. After 120 ticks without damage it drains 2 per run,
        // so a full gauge of 24 empties in about 240 ticks once draining starts. At 8 or more,
        // ember count is value / 4.
        long now = now(level);
        if (now % 20L != 0) {
            return;
        }
        Fury f = FURY.get(p.method_5667());
        if (f == null) {
            return;
        }
        if (now - f.lastHurt > 120L && f.value > 0) {
            f.value = Math.max(0, f.value - 2);
        }
        if (f.value >= 8f) {
            Vfx.embers(level, p.method_73189().method_1031(0, 1.0, 0), PAL.glow(), (int) (f.value / 4f), 0.4);
        }
    }

    /**
     * Runs on every hurt, whatever the piece count; the fury part below needs all four pieces and
     * positive damage taken.
     */
    static void hideHurt(class_3218 level, class_1657 p, @Nullable class_1309 attacker, class_1282 source,
                         float taken, int pieces) {
        // Ward broken: a burst of bone, and the ward's cooldown restarts
        Plate pl = PLATE.get(p.method_5667());
        if (pl != null && pl.up && p.method_6067() <= 0f) {
            pl.up = false;
            class_243 c = center(p);
            Vfx.shards(level, c, BONE_TINT, 10, 0.4);
            Vfx.debris(level, c, Vfx.Debris.BONE, BONE_TINT, 10, 0.45);
            Vfx.flare(level, c, PAL.glow(), 1.2, 5);
            GearKit.sound(level, p, 0.8f, 1.3f, "weapon.tyrants_fang.proc");
            GearState.of(p).cooldown(PLATING_KEY, 240);
        }
        if (pieces < 4 || taken <= 0f) {
            return;
        }
        long now = now(level);
        Fury f = FURY.computeIfAbsent(p.method_5667(), id -> new Fury());
        // Damage taken fills the gauge one-for-one up to 24. Rage fires when the gauge is full or
        // health is below 35% of max, but only when the 600-tick rage cooldown is ready; firing
        // empties the gauge.
        f.value = Math.min(24f, f.value + taken);
        f.lastHurt = now;
        GearState state = GearState.of(p);
        if ((f.value >= 24f || p.method_6032() < 0.35f * p.method_6063())
                && state.ready(RAGE_KEY)) {
            state.cooldown(RAGE_KEY, 600);
            f.value = 0f;
            rage(level, p, 160);
            rageBurst(level, p);
        }
    }

    /**
     * Extends the rage window to at least {@code ticks} from now and refreshes Strength, Speed
     * and Resistance for its remainder.
     */
    private static void rage(class_3218 level, class_1657 p, int ticks) {
        // Taking the max with the stored end tick means a shorter call never cuts an existing rage
        // short. The three effects all run for the remaining window.
        long now = now(level);
        long until = Math.max(RAGE.getOrDefault(p.method_5667(), 0L), now + ticks);
        RAGE.put(p.method_5667(), until);
        int left = (int) (until - now);
        p.method_6092(new class_1293(class_1294.field_5910, left, 0));
        p.method_6092(new class_1293(class_1294.field_5904, left, 0));
        p.method_6092(new class_1293(class_1294.field_5907, left, 0));
    }

    /**
     * Applies an 80-tick effect to enemies within 5 blocks and pushes back those that are not
     * heavy.
     */
    private static void rageBurst(class_3218 level, class_1657 p) {
        class_243 feet = p.method_73189();
        Vfx.nova(level, feet.method_1031(0, 1, 0), PAL, 4.0);
        Vfx.pillar(level, feet, PAL, 3.2, 0.9);
        Vfx.auraRing(level, feet, PAL, 1.8);
        GearKit.kick(level, p, 0.4);
        for (class_1309 e : GearKit.enemies(level, p, feet, 5.0)) {
            e.method_37222(new class_1293(class_1294.field_5911, 80, 0), p);
            if (!heavy(e)) {
                GearKit.knockAway(e, feet, 0.8, 0.3);
            }
        }
        GearKit.sound(level, p, 1.0f, 1.35f, "boss.grothmaw.enrage", "armor.tyrant_hide_armor.ability");
    }

    /**
     * While raging, direct player attacks heal the attacker 1 health, at most once every 10 ticks.
     */
    private static void afterDamage(class_1309 entity, class_1282 source, float base, float taken,
                                    boolean blocked) {
        // Only a player's own direct hit that dealt damage counts: the player must be both the
        // attacker and the direct source, must not be the victim, and the source must match the
        // class_8111.field_42320 type.
        if (taken <= 0f || !(source.method_5529() instanceof class_1657 p) || entity == p
                || source.method_5526() != p || !source.method_49708(class_8111.field_42320)) {
            return;
        }
        if (!(p.method_73183() instanceof class_3218 level)) {
            return;
        }
        long now = now(level);
        Long until = RAGE.get(p.method_5667());
        // The default of -100 lets the first hit qualify; after that, heals are at least 10 ticks
        // apart.
        if (until != null && now < until && now - LEECH.getOrDefault(p.method_5667(), -100L) >= 10L) {
            LEECH.put(p.method_5667(), now);
            p.method_6025(1f);
            Vfx.flare(level, center(p), PAL.glow(), 0.8, 4);
            Vfx.embers(level, center(entity), PAL.glow(), 3, 0.3);
        }
    }

    // =============================================================================================
    // ACTIVE — Extinction Roar
    // =============================================================================================

    /**
     * Terror cone that weakens and slows, followed by five falling boulders.
     */
    static boolean extinctionRoar(GearUse u) {
        // The cone check uses feet and yaw captured at cast, so moving or turning during the
        // 4-tick delay does not change who is hit. Rage for 120 ticks is granted at once, before
        // the roar resolves.
        class_3218 level = u.level();
        class_1657 p = u.player();
        float yaw = p.method_36454();
        class_243 feet = p.method_73189();
        class_243 g = ground(level, feet);
        class_243 eye = GearKit.eye(p);
        class_243 look = p.method_5720();
        Vfx.telegraphCone(level, g, yaw, 45f, 12, 4, PAL);
        Vfx.streaks(level, eye, look, PAL, 14);
        Vfx.nova(level, eye.method_1019(look.method_1021(1.2)), PAL, 2.5);
        Vfx.radialFlash(level, feet, 10, PAL.glow(), 0.4f);
        Vfx.shake(level, feet, 14, 0.5, 14);
        dust(level, g, 30, 1.5);
        GearKit.sound(level, p, 1.3f, 1.3f, "boss.grothmaw.roar", "boss.grothmaw.terror_roar.start");

        later(level, 4, () -> {
            if (!alive(p, level)) {
                return;
            }
            List<class_1309> roared = new ArrayList<>();
            for (class_1309 e : u.enemies(feet, 14)) {
                if (!inCone(feet, yaw, 45, 12, e)) {
                    continue;
                }
                u.magic(e, 10f);
                boolean heavy = heavy(e);
                if (!heavy) {
                    GearKit.knockAway(e, feet, 1.4, 0.4);
                }
                // Heavy targets get 40 ticks of the two terror effects instead of 100, and are not
                // knocked back.
                int terror = heavy ? 40 : 100;
                e.method_37222(new class_1293(class_1294.field_5911, terror, 1), p);
                e.method_37222(new class_1293(class_1294.field_5909, terror, 1), p);
                Vfx.impact(level, center(e), PAL, 0.6);
                roared.add(e);
            }
            // Boulders fall on the nearest roared enemies first, the rest at random cone points
            roared.sort(Comparator.comparingDouble(other -> other.method_5707(feet)));
            // Five boulders, 4 ticks apart at 2, 6, 10, 14 and 18 ticks after the roar resolves.
            // The i-th nearest roared enemy is the target while it lives; otherwise the boulder
            // falls on a random cone point.
            for (int i = 0; i < 5; i++) {
                final class_1309 target = i < roared.size() ? roared.get(i) : null;
                later(level, 2 + 4 * i, () -> boulder(u, target != null && target.method_5805()
                        ? target.method_73189() : conePoint(level, feet, yaw)));
            }
        });
        // The roar also grants rage
        rage(level, p, 120);
        return true;
    }

    private static class_243 conePoint(class_3218 level, class_243 feet, float yaw) {
        // Angle is yaw plus up to 45 degrees either side, and distance is 4 to 11 blocks, so
        // points stay inside the roar cone.
        float a = yaw + (level.method_8409().method_43057() * 2 - 1) * 45f;
        double d = 4 + level.method_8409().method_43058() * 7;
        return ground(level, feet.method_1019(yawDir(a).method_1021(d)));
    }

    /**
     * A boulder falls onto {@code at} and damages enemies around the impact.
     */
    private static void boulder(GearUse u, class_243 at) {
        // The particle block comes from the block under the mark when that block is not air and
        // has an empty fluid state; otherwise a fixed fallback block is used.
        class_3218 level = u.level();
        class_1657 p = u.player();
        if (!alive(p, level)) {
            return;
        }
        class_243 g = ground(level, at);
        class_2680 rock = level.method_8320(class_2338.method_49637(g.field_1352, g.field_1351 - 0.5, g.field_1350));
        class_2388 chunks = new class_2388(class_2398.field_11217,
                !rock.method_26215() && rock.method_26227().method_15769()
                        ? rock : class_2246.field_10445.method_9564());
        Vfx.telegraphCircle(level, g, 2.4, 16, PAL);
        Vfx.smoke(level, g.method_1031(0, 14, 0), PAL.smoke(), 6, 1.0, 2.0);
        // The boulder's fall from 14 blocks up down to the mark
        every(level, 8, 1, 8, k -> {
            // Frame k draws the rock at 14 * (8 - k) / 8 blocks up: 14 at k = 0 down to 1.75 at k
            // = 7, over ticks 8 to 15, so impact follows at tick 16.
            class_243 q = g.method_1031(0, 14 * (8 - k) / 8.0, 0);
            Vfx.meteorTrail(level, q, new class_243(0, -1.75, 0), PAL);
            level.method_65096(chunks, q.field_1352, q.field_1351, q.field_1350, 4, 0.35, 0.35, 0.35, 0.0);
        });
        later(level, 16, () -> {
            if (!alive(p, level)) {
                return;
            }
            for (class_1309 e : u.enemies(g, 4.0)) {
                // Hits enemies within 2.4 blocks plus half their width and 3 blocks of height: 12
                // magic damage and a 40-tick slow.
                if (flatDist(g, e.method_73189()) > 2.4 + e.method_17681() / 2
                        || Math.abs(e.method_23318() - g.field_1351) > 3.0) {
                    continue;
                }
                rehit(e);
                u.magic(e, 12f);
                slow(e, p, 0, 40);
                if (!heavy(e)) {
                    GearKit.knockAway(e, g, 0.6, 0.3);
                }
            }
            Vfx.heavyImpact(level, g, PAL, 0.9);
            Vfx.shards(level, g, UMBER, 10, 0.5);
            level.method_65096(chunks, g.field_1352, g.field_1351 + 0.3, g.field_1350, 30, 1.0, 0.3, 1.0, 0.2);
            soundAt(level, g, 1.4f, 0.9f + level.method_8409().method_43057() * 0.15f,
                    "boss.grothmaw.boulder_hurl.hit", "weapon.tyrants_fang.slam",
                    "weapon.tyrants_fang.use");
        });
    }

    // =============================================================================================
    // HELPERS
    // =============================================================================================

    private static boolean heavy(class_1309 e) {
        // Heavy targets are bosses reporting isBoss() plus two fixed entity types. Throughout the
        // class they are exempt from knockback, launch and pinning.
        return (e instanceof MysticalBoss b && b.isBoss()) || e instanceof class_1510 || e instanceof class_1528;
    }

    private static void rehit(class_1309 e) {
        // Clears the field_6008 counter so the next damage call is not blocked by a hit just
        // taken.
        e.field_6008 = 0;
    }

    private static boolean alive(class_1657 p, class_3218 level) {
        // Besides being alive, the player must still be in the level captured when the effect
        // started, so queued effects stop once they change level.
        return p.method_5805() && p.method_73183() == level;
    }

    private static class_243 ground(class_3218 level, class_243 v) {
        // Falls back to the input point when BossFx.ground finds no ground.
        class_243 g = BossFx.ground(level, v.field_1352, v.field_1351, v.field_1350);
        return g == null ? v : g;
    }

    private static class_243 center(class_1309 e) {
        return e.method_5829().method_1005();
    }

    private static class_243 yawDir(float yaw) {
        return class_243.method_1030(0, yaw);
    }

    private static float yawOf(class_243 d) {
        // method_15349 returns radians; the constant converts them to degrees for the Vfx yaw
        // arguments.
        return (float) (class_3532.method_15349(-d.field_1352, d.field_1350) * 57.295776f); // radians to degrees
    }

    private static class_243 flat(class_243 v) {
        class_243 f = new class_243(v.field_1352, 0, v.field_1350);
        // Near-zero input returns the zero vector instead of normalising, which would divide by
        // almost nothing.
        return f.method_1027() < 1.0E-6 ? class_243.field_1353 : f.method_1029();
    }

    private static double flatDist(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352;
        double dz = a.field_1350 - b.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static double flatGap(class_243 at, class_1309 e) {
        class_238 b = e.method_5829();
        // Horizontal distance from a point to the nearest edge of the entity's box, 0 when inside.
        // A point 1.0 east and 0.5 south of the box edges gives sqrt(1.25), about 1.12.
        double dx = Math.max(0, Math.max(b.field_1323 - at.field_1352, at.field_1352 - b.field_1320));
        double dz = Math.max(0, Math.max(b.field_1321 - at.field_1350, at.field_1350 - b.field_1324));
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static boolean inCone(class_243 from, float yaw, double half, double range, class_1309 e) {
        class_243 to = e.method_73189().method_1020(from);
        double d = Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350);
        if (d > range + e.method_17681() / 2) {
            return false;
        }
        // Anything within 1.2 blocks counts as inside the cone whatever its direction, since the
        // angle is unreliable that close.
        if (d < 1.2) {
            return true;
        }
        class_243 f = yawDir(yaw);
        // Cosine of the angle to the facing direction against cos(half); with half = 45 the
        // threshold is about 0.707.
        return (to.field_1352 * f.field_1352 + to.field_1350 * f.field_1350) / d >= Math.cos(Math.toRadians(half));
    }

    private static void launch(class_1309 e, double up) {
        // Adds to the current velocity instead of replacing it, so existing horizontal motion is
        // kept.
        e.method_5762(0, up, 0);
        e.field_6037 = true;
    }

    /**
     * Adds velocity pushing {@code e} toward {@code to} horizontally, plus {@code lift} upward.
     */
    private static void pull(class_1309 e, class_243 to, double strength, double lift) {
        class_243 d = flat(to.method_1020(e.method_73189()));
        e.method_5762(d.field_1352 * strength, lift, d.field_1350 * strength);
        e.field_6037 = true;
    }

    private static void slow(class_1309 e, class_1657 source, int amplifier, int ticks) {
        e.method_37222(new class_1293(class_1294.field_5909, ticks, amplifier), source);
    }

    private static boolean solid(class_3218 level, class_243 v) {
        class_2338 pos = class_2338.method_49638(v);
        return !level.method_8320(pos).method_26220(level, pos).method_1110();
    }

    /**
     * Resets the player's fall distance every tick until they land (at least 2 ticks, at most 40).
     */
    private static void cushion(class_3218 level, class_1657 p) {
        // The first two ticks always continue, giving the player time to leave the ground; after
        // that it stops on landing or at tick 40.
        track(level, 1, t -> {
            if (!alive(p, level)) {
                return false;
            }
            p.method_38785();
            return t < 40 && (t < 2 || !p.method_24828());
        });
    }

    private static void dust(class_3218 level, class_243 at, int count, double spread) {
        // Samples the block 0.2 below the point, and one block lower if that is air; particles
        // spawn only for a non-air block with an empty fluid state.
        class_2338 pos = class_2338.method_49637(at.field_1352, at.field_1351 - 0.2, at.field_1350);
        class_2680 state = level.method_8320(pos);
        if (state.method_26215()) {
            state = level.method_8320(pos.method_10074());
        }
        if (!state.method_26215() && state.method_26227().method_15769()) {
            level.method_65096(new class_2388(class_2398.field_11217, state),
                    at.field_1352, at.field_1351 + 0.15, at.field_1350, count, spread, 0.1, spread, 0.15);
        }
    }

    /**
     * Points are evenly spaced around the circle, each a small 2-particle puff.
     */
    private static void dustRing(class_3218 level, class_243 g, double r, int points) {
        for (int i = 0; i < points; i++) {
            double a = i * Math.PI * 2 / points;
            dust(level, g.method_1031(Math.cos(a) * r, 0, Math.sin(a) * r), 2, 0.15);
        }
    }

    /**
     * Keys are tried in order and only the first one that BossSounds resolves is played; if none
     * resolves, nothing plays.
     */
    private static void soundAt(class_3218 level, class_243 at, float volume, float pitch, String... keys) {
        for (String key : keys) {
            class_3414 e = BossSounds.event(key);
            if (e != null) {
                level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, e, class_3419.field_15248,
                        volume, pitch);
                return;
            }
        }
    }
}
