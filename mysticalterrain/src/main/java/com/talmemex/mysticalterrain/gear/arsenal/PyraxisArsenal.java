/*
 * Implements a fire-themed arsenal of three weapons and an armor set. Their abilities share one
 * stack-based heat mechanic and a set of timed world effects. The ability callbacks wired in
 * weapons() and armor() add heat to foes and create hazards, slag globs, meteors, leaps and
 * rushes, or they schedule delayed work. All of that lives in static lists and maps. One
 * server-tick handler advances a shared clock, runs due tasks, burns heated creatures, pulses
 * hazards and steps each tracker until it reports it is done. Every deadline is measured against
 * that clock, and all state is cleared when the server stops.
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
import com.talmemex.mysticalterrain.gear.MysticWeapon;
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

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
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
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_5819;
import net.minecraft.class_8103;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

/**
 * Pyraxis gear: hits build HEAT on foes, abilities detonate it, and the weapons leave
 * burning hazards behind. Two armor pieces guard against fire, four grow an obsidian crust.
 */
public final class PyraxisArsenal extends Arsenal {
    // --- palettes & shared marks ---
    private static final Vfx.Palette FIRE = Vfx.Palette.FIRE;
    /**
     * Brighter palette for peak moments: five-stack detonations, molten marks, the great meteor,
     * charge maxima and the empowered return strike.
     */
    private static final Vfx.Palette WHITE_HOT =
            new Vfx.Palette(0xFFFFF4, 0xFFC860, 0x2A1A14).withDebris(Vfx.Debris.ASH);
    /**
     * Palette for the four-piece crust: its shield bubble, shards and idle glints.
     */
    private static final Vfx.Palette OBSIDIAN =
            new Vfx.Palette(0xD8C8F0, 0x6A4A8A, 0x141018).withDebris(Vfx.Debris.ASH);

    private static final Vfx.Debris ASH = Vfx.Debris.ASH;
    private static final Vfx.Rune SOLAR = Vfx.Rune.SOLAR;
    /**
     * Unit upward vector, used for the streaks at leap takeoff and as the launch direction when an
     * eruption glob's target sits exactly on its spawn point.
     */
    private static final class_243 UP = new class_243(0, 1, 0);

    /**
     * Weapon ids. They build sound keys ("weapon." + id + suffix), name the weapon that STAFF
     * resonance goes to, and are compared with MysticWeapon.gearId() in playerTells.
     */
    private static final String MAUL = "emberlord_maul";
    private static final String FANG = "cinderfang";
    private static final String STAFF = "magmaheart_staff";

    // heat
    private static final int MAX_HEAT = 5;

    // --- hazard kinds ---
    private static final int POOL = 0, SEAM = 1, PATCH = 2;

    // --- meteor kinds ---
    private static final int METEOR = 0, GREAT = 1, CINDER = 2, LEAP = 3;

    // --- cooldown keys ---
    private static final String CRUST = "pyraxis.crust";
    /**
     * GearState cooldown keys. SHELL limits the crust's burn-back to once per 10 ticks, and
     * BACKDRAFT limits the staff passive's proc sound; CRUST gates crust regrowth.
     */
    private static final String SHELL = "pyraxis.shell";
    private static final String BACKDRAFT = "pyraxis.backdraft";

    /** Per-creature heat rack: stacks, burn clocks, and who to credit when it ticks. */
    private static final class Heat {
        /**
         * Current heat, 0 to 5. detonate() zeroes it, and heatTick() sheds one on a due burn tick
         * after 100 idle ticks.
         */
        int stacks;
        /**
         * last is the clock of the latest heat gain, used for the idle shed. next is the clock of
         * the next once-a-second burn, reset to clock + 20 whenever stacks restart from zero.
         */
        long last, next;
        /**
         * Player credited for the periodic burns; replaced only when heat arrives with a non-null
         * source.
         */
        @Nullable class_1657 owner;
        /**
         * Set when stacks first reach 5 so the molten visuals, sound and slow fire once per climb;
         * cleared by detonation or by shedding below 5.
         */
        boolean molten;
        /**
         * aftershock's per-target counter and the wielder it counts for; a hit from a different
         * player restarts the count.
         */
        int maulHits;
        @Nullable UUID maulBy;
    }

    /**
     * Deferred action that runs on the first tick whose clock is at or past at.
     */
    private record Task(long at, Runnable run) {}

    // =====================================================================================
    // hazard / glob / meteor state
    // =====================================================================================

    private record Hazard(class_1657 owner, class_3218 level, int kind, class_243 from, class_243 to, double r,
            long born, long until) {}

    /**
     * One eruption spot for ventTheDeep: its point, its blast radius, and the hazard it consumes.
     */
    private record Vent(class_243 at, double r, Hazard from) {}

    /**
     * A simulated slag projectile held only in GLOBS and moved by stepGlob once per tick.
     */
    private static final class Glob {
        final class_3218 level;
        final class_1657 owner;
        class_243 pos, vel;
        final float dmg;
        final int heat;
        final double burst;
        final boolean patch;
        /**
         * Per-tick downward change in velocity; eruption globs lower it to 0.02 for a flatter,
         * homing flight.
         */
        double gravity = 0.045;
        /**
         * How far each foe's box is inflated when testing the glob's path, so near misses still
         * connect.
         */
        double radius = 0.35;
        /**
         * Steps before the glob bursts in mid-air; age counts the steps taken.
         */
        int life = 50, age;
        /**
         * Optional target; each step the velocity is blended toward it by homingStrength, a 0 to 1
         * fraction.
         */
        @Nullable class_1309 homing;
        double homingStrength;

        Glob(class_3218 level, class_1657 owner, class_243 pos, class_243 vel, float dmg, int heat, double burst,
                boolean patch) {
            this.level = level;
            this.owner = owner;
            this.pos = pos;
            this.vel = vel;
            this.dmg = dmg;
            this.heat = heat;
            this.burst = burst;
            this.patch = patch;
        }
    }

    /**
     * A falling strike that is only visual until it arrives. It moves from 'from' to 'at' over
     * 'fall' ticks, and then impact() applies damage by kind.
     */
    private static final class Meteor {
        final class_3218 level;
        final class_1657 owner;
        final class_243 from, at;
        final int fall;
        final double r;
        final float dmg;
        final int kind;
        int age;

        Meteor(class_3218 level, class_1657 owner, class_243 from, class_243 at, int fall, double r, float dmg,
                int kind) {
            this.level = level;
            this.owner = owner;
            this.from = from;
            this.at = at;
            // The floor of 2 keeps the per-tick step of 1/fall finite and guarantees at least one
            // trail frame before impact.
            this.fall = Math.max(2, fall);
            this.r = r;
            this.dmg = dmg;
            this.kind = kind;
        }
    }

    /**
     * Tracks a Caldera Leap in flight. Power and the empowered flag are copied at cast time, so
     * the landing uses the values from the moment of the jump.
     */
    private static final class Leap {
        final class_1657 p;
        final class_3218 level;
        final GearUse u;
        final float pw;
        final boolean empowered;
        int age;

        Leap(class_1657 p, class_3218 level, GearUse u) {
            this.p = p;
            this.level = level;
            this.u = u;
            this.pw = u.power();
            this.empowered = u.empowered();
        }
    }

    /**
     * Tracks a Cinder Rush dash. cut records every foe already struck so each is hit at most once
     * per rush, and its size sets which way each slash leans.
     */
    private static final class Rush {
        final class_1657 p;
        final class_3218 level;
        final GearUse u;
        final class_243 start, dir;
        final float pw;
        final boolean empowered;
        final Set<class_1309> cut = new HashSet<>();
        int age;

        Rush(class_1657 p, class_3218 level, GearUse u, class_243 start, class_243 dir) {
            this.p = p;
            this.level = level;
            this.u = u;
            this.start = start;
            this.dir = dir;
            this.pw = u.power();
            this.empowered = u.empowered();
        }
    }

    /**
     * One tracker step; returning true means the tracker is finished and is removed from its list.
     */
    @FunctionalInterface
    private interface Step {
        boolean step();
    }

    // =====================================================================================
    // global state (cleared on server stop)
    // =====================================================================================

    private static final Map<class_1309, Heat> HEAT = new WeakHashMap<>();
    /**
     * Tasks waiting for their clock; only tick() drains this list.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * later() appends here, never to TASKS directly. A task scheduled while due tasks run
     * therefore never modifies TASKS mid-iteration; tick() merges PENDING in at the start of the
     * next tick.
     */
    private static final List<Task> PENDING = new ArrayList<>();
    /**
     * Active hazards in insertion order, oldest first; addHazard depends on that order to evict
     * the oldest.
     */
    private static final List<Hazard> HAZARDS = new ArrayList<>();
    /** Ashen Step primes a searing follow-up hit: id -> expiry clock. */
    private static final Map<UUID, Long> SEAR_UNTIL = new HashMap<>();
    /**
     * GLOBS is stepped through removeIf in tick(). New globs wait in NEW_GLOBS until after that
     * pass, so a glob first moves on a later tick than the one it was made on.
     */
    private static final List<Glob> GLOBS = new ArrayList<>();
    private static final List<Glob> NEW_GLOBS = new ArrayList<>();
    /**
     * Meteors use the same staging as globs: NEW_METEORS is merged only after METEORS has been
     * stepped.
     */
    private static final List<Meteor> METEORS = new ArrayList<>();
    private static final List<Meteor> NEW_METEORS = new ArrayList<>();

    /**
     * At most one leap and one rush per player, because the casts remove any earlier entry for the
     * same player before adding.
     */
    private static final List<Leap> LEAPS = new ArrayList<>();
    private static final List<Rush> RUSHES = new ArrayList<>();
    /**
     * Set by the first constructor so the shared listeners are registered once.
     */
    private static boolean hooked;
    /**
     * Server ticks counted by tick(). The heat, hazard, task, sear, unbound and no-fall deadlines
     * all compare against it; reset() sets it back to 0.
     */
    private static long clock;

    /**
     * Listeners are registered only for the first instance. All state is static, so a second tick
     * registration would step every tracker twice per tick.
     */
    public PyraxisArsenal() {
        super("pyraxis", "molten_armor", Vfx.Palette.FIRE);
        if (!hooked) {
            hooked = true;
            ServerTickEvents.END_SERVER_TICK.register(PyraxisArsenal::tick);
            ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
            // cancel fall damage while a leap, step or blink grants immunity
            ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, source, amount) ->
                    !(e instanceof class_1657 p && source.method_48789(class_8103.field_42250)
                            && NO_FALL.getOrDefault(p.method_5667(), Long.MIN_VALUE) >= clock));
        }
    }

    // =====================================================================================
    // weapons + armor wiring
    // =====================================================================================

    @Override
    protected void weapons() {
        // --- Emberlord Maul ---
        weapon(MAUL, 12f, -3.2f)
                .primary(Active.of(160, PyraxisArsenal::craterSlam).empowered(60, 1.3f))
                .alternate(Active.of(240, PyraxisArsenal::calderaLeap).empowered(40, 1.25f))
                .charge(Charge.of(3, 10).pose(class_1839.field_63380).perLevel(0.35f)
                        .onLevel(PyraxisArsenal::tectonicLevel))
                .passive(PyraxisArsenal::aftershock)
                .resonancePerHit(12f);

        // --- Cinderfang ---
        weapon(FANG, 6f, -1.6f)
                .primary(Active.of(100, PyraxisArsenal::cinderRush).empowered(30, 1.25f))
                .alternate(Active.of(180, PyraxisArsenal::ashenStep).empowered(40, 1.25f))
                .charge(Charge.of(3, 8).pose(class_1839.field_8951)
                        .cast(Active.of(280, PyraxisArsenal::flashpoint).empowered(50, 1.0f))
                        .onLevel(PyraxisArsenal::flashpointLevel))
                .passive(PyraxisArsenal::searingWounds)
                .resonancePerHit(8f);

        // --- Magmaheart Staff ---
        weapon(STAFF, 4f, -2.4f)
                .primary(Active.of(80, PyraxisArsenal::slagVolley).empowered(30, 1.2f))
                .alternate(Active.of(200, PyraxisArsenal::ventTheDeep).empowered(50, 1.25f))
                .charge(Charge.of(4, 10).pose(class_1839.field_63380)
                        .cast(Active.of(320, PyraxisArsenal::meteorCall).empowered(60, 1.25f))
                        .onLevel(PyraxisArsenal::meteorLevel))
                .passive(PyraxisArsenal::backdraft)
                .resonancePerHit(10f);
    }

    /**
     * fireproof and crustHurt receive the worn piece count and check the threshold they need
     * themselves: 2 for fire immunity, 4 for the crust.
     */
    @Override
    protected void armor(ArmorKit set) {
        set.twoPiece(PyraxisArsenal::forgeborn);
        set.fourPiece(PyraxisArsenal::obsidianCrust);
        set.allowDamage(PyraxisArsenal::fireproof);
        set.onHurt(PyraxisArsenal::crustHurt);
        set.active(600, PyraxisArsenal::heartOfTheVolcano);
    }

    // =====================================================================================
    // MAUL — Emberlord
    // =====================================================================================

    /** PRIMARY: overhead slam in front of you, then the crater erupts. */
    static boolean craterSlam(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        int c = u.charge();
        float pw = u.power();
        // Detonation scale is 0.5 + 0.5 × power, so power 1 gives 1.0 and power 1.3 gives 1.15.
        // The blast radius grows 0.75 per charge level, from 3.5 at charge 0 to 5.75 at charge 3.
        float ds = 0.5f + 0.5f * pw;
        double r = 3.5 + 0.75 * c;
        // The slam lands 2.2 blocks ahead along the flattened look and is snapped to ground.
        class_243 at = ground(level, p.method_73189().method_1019(GearKit.flatLook(p).method_1021(2.2)));
        Vfx.slashArc(level, p.method_73189().method_1031(0, 1.5, 0), p.method_36454(), 15, 90, 3.2, FIRE, 160f);
        // foes() measures to bounding boxes; this extra filter also drops foes more than 2.5
        // blocks above or below the impact height.
        List<class_1309> hits = foes(level, p, at, r).stream()
                .filter(e -> Math.abs(e.method_23318() - at.field_1351) < 2.5).toList();
        // Every slam target goes in the skip set, so one foe's detonation splash never adds a
        // second hit on another foe that was already slammed.
        Set<class_1309> struck = new HashSet<>(hits);
        int best = 0;
        // For each foe, the hit comes first, then its existing heat detonates, and only then is
        // one stack added, so that fresh stack survives the detonation.
        for (class_1309 e : hits) {
            hit(level, p, e, 18f * pw, true);
            best = Math.max(best, detonate(level, p, e, ds, struck));
            heat(level, p, e, 1);
            shove(e, at, 0.5, 0.6);
            u.resonate(3f);
        }
        boomSound(level, at, best);
        Vfx.heavyImpact(level, at, FIRE, 1.0 + 0.3 * c);
        Vfx.groundCrack(level, at, r, FIRE);
        Vfx.shockwave(level, at, FIRE, r);
        // Eruption spurts are spaced evenly around the rim from a random starting angle: 6 at
        // charge 0, 12 at charge 3.
        int spurts = 6 + 2 * c;
        double phase = level.method_8409().method_43058() * Math.PI * 2;
        for (int i = 0; i < spurts; i++) {
            double a = phase + Math.PI * 2 * i / spurts;
            class_243 spot = ground(level, at.method_1031(Math.cos(a) * r, 0, Math.sin(a) * r));
            Vfx.pillar(level, spot, FIRE, 1.4 + 0.4 * c, 0.35);
        }
        Vfx.debris(level, at.method_1031(0, 1, 0), ASH, FIRE.smoke(), 10 + 4 * c, 0.4);
        GearKit.kick(level, p, 0.4 + 0.12 * c);
        // The lingering pool is smaller than the blast, 2.5 blocks at charge 0 and 4 at charge 3,
        // and lasts 100 ticks.
        pool(level, p, at, 2.5 + 0.5 * c, 100, true);
        if (c >= 2) fissures(level, p, at, c, pw);
        if (u.empowered()) hellfireRing(level, p, at, r, pw);
        return true;
    }

    /** Charge 2+: a fissure cracks forward (three at charge 3) and erupts. */
    private static void fissures(class_3218 level, class_1657 p, class_243 at, int c, float pw) {
        // Charge 2 cracks one line along the flat look; charge 3 cracks three lines at -25, 0 and
        // +25 degrees.
        class_243 look = GearKit.flatLook(p);
        List<class_243> dirs = new ArrayList<>();
        if (c >= 3) for (float a : new float[] {-25, 0, 25})
            dirs.add(look.method_1024(a * 0.017453292F));
        else dirs.add(look);
        for (class_243 d : dirs) Vfx.telegraphLine(level, at, d, 9, 1.4, 8, FIRE);
        // Eight ticks after the telegraph, each line erupts over 9 blocks with a 1.4 half width.
        // The done set keeps a foe crossed by two lines from being hit twice.
        later(level, p, 8, () -> {
            Set<class_1309> done = new HashSet<>();
            for (class_243 d : dirs) {
                class_243 end = ground(level, at.method_1019(d.method_1021(9)));
                // Candidates come from a 9-block sphere around each line's midpoint. onSegment
                // keeps those within the half width plus half their own width, and within 2 blocks
                // vertically.
                for (class_1309 e : GearKit.enemies(level, p, at.method_1019(d.method_1021(4.5)), 9))
                    if (!done.contains(e) && onSegment(e, at, end, 1.4, 2)) {
                        done.add(e);
                        hit(level, p, e, 12f * pw, false);
                        heat(level, p, e, 2);
                        launch(e, 0.5);
                    }
                for (double s = 0; s <= 9.01; s += 2.5)
                    Vfx.groundCrack(level, ground(level, at.method_1019(d.method_1021(s))), 1.4, FIRE);
                for (int k = 3; k <= 9; k += 3)
                    Vfx.pillar(level, ground(level, at.method_1019(d.method_1021(k))), FIRE, 2.5, 0.5);
                Vfx.streaks(level, at.method_1031(0, 0.3, 0), d, FIRE, 8);
                // Each line leaves a scorch seam with a 0.9 half width for 80 ticks; drawn is true
                // because the cracks above already show it.
                seam(level, p, at, end, 0.9, 80, true);
            }
            sfx(level, at, "weapon." + MAUL + ".erupt", 1.2f, 0.9f);
        });
    }

    /** Empowered: a ring of fire marches out to radius 8. */
    private static void hellfireRing(class_3218 level, class_1657 p, class_243 at, double r0, float pw) {
        // burned spans all ten steps, so the whole ring hits any foe at most once.
        Set<class_1309> burned = new HashSet<>();
        later(level, p, 4, () -> {
            Vfx.telegraphCircle(level, at, 8, 10, FIRE);
            sfx(level, at, "weapon." + MAUL + ".erupt", 1f, 1.1f);
        });
        // Ten steps one tick apart, starting 5 ticks in. The radius moves linearly from r0 to 8;
        // with r0 = 3.5, step 0 is 3.95 and step 9 is 8.
        repeat(level, p, 5, 1, 10, k -> {
            double radius = r0 + (8 - r0) * (k + 1) / 10.0;
            for (class_1309 e : GearKit.enemies(level, p, at, radius + 3)) {
                double d = flatDist(e.method_73189(), at);
                double w = e.method_17681() * 0.5;
                // Only a band at the current radius counts, from 0.8 inside to 0.4 outside,
                // widened by half the foe's width and limited to 1.2 blocks vertically.
                if (burned.contains(e) || d < radius - 0.8 - w || d > radius + 0.4 + w
                        || Math.abs(e.method_23318() - at.field_1351) >= 1.2)
                    continue;
                burned.add(e);
                hit(level, p, e, 10f * pw, false);
                heat(level, p, e, 2);
                shove(e, at, 0.5, 0.35);
            }
            if (k % 2 == 1) {
                double phase = level.method_8409().method_43058() * Math.PI * 2;
                for (int i = 0; i < 6; i++) {
                    double a = phase + Math.PI * i / 3.0;
                    Vfx.embers(level, at.method_1031(Math.cos(a) * radius, 0.3, Math.sin(a) * radius),
                            FIRE.core(), 3, 0.3);
                }
                Vfx.ring(level, at.method_1031(0, 0.2, 0), FIRE.glow(), radius, 4);
            }
            if (k == 9) Vfx.shockwave(level, at, FIRE, 8);
        });
    }

    /** Charge level FX: cracks at the feet, a flare at the tip. */
    static void tectonicLevel(class_3218 level, class_1657 p, WeaponKit w, int lvl, boolean max) {
        // Visual charge feedback only. Sizes grow linearly with lvl, and the final level adds a
        // rune circle, a charge-up and a pillar.
        class_243 feet = ground(level, p.method_73189());
        Vfx.groundCrack(level, feet, 1.0 + 0.8 * lvl, FIRE);
        Vfx.flare(level, GearKit.tip(p), max ? FIRE.core() : FIRE.glow(), 0.9 + 0.4 * lvl, 6);
        Vfx.embers(level, feet.method_1031(0, 0.3, 0), FIRE.core(), 4 + 3 * lvl, 0.8 + 0.4 * lvl);
        Vfx.shake(level, feet, 6, 0.1 * lvl, 6);
        if (max) {
            Vfx.runeCircle(level, feet, 2.2, FIRE, 40, 0.06f, SOLAR);
            Vfx.chargeUp(level, GearKit.tip(p), WHITE_HOT, 12);
            Vfx.pillar(level, feet, FIRE, 2.2, 0.4);
        }
    }

    /** ALT: leap toward where you look and slam down on landing. */
    static boolean calderaLeap(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        class_243 from = p.method_73189();
        // The leap direction comes from the look point, measured flat from the feet.
        class_243 lp = GearKit.lookPoint(level, p, 14);
        class_243 off = new class_243(lp.field_1352 - from.field_1352, 0, lp.field_1350 - from.field_1350);
        class_243 dir;
        double dist;
        // If the look point is within 0.5 blocks horizontally, for example when looking straight
        // down, the leap uses the flat look and a fixed 8 blocks. Otherwise the distance is
        // clamped to 3 to 14.
        if (off.method_1027() < 0.25) {
            dir = GearKit.flatLook(p);
            dist = 8;
        } else {
            dir = off.method_1029();
            dist = class_3532.method_15350(off.method_1033(), 3, 14);
        }
        // The target height is the higher of the feet and the look point before snapping to
        // ground. The target is only telegraphed; the actual landing is wherever the arc ends.
        class_243 target = ground(level, new class_243(from.field_1352 + dir.field_1352 * dist,
                Math.max(from.field_1351, lp.field_1351), from.field_1350 + dir.field_1350 * dist));
        // arc to the landing point: horizontal speed sized to the flight time
        double h = Math.min(1.5, dist / 10.2);
        // Vertical launch is a fixed 1.0, and horizontal speed is dist / 10.2 capped at 1.5, so a
        // 14-block leap gives about 1.37.
        p.method_18800(dir.field_1352 * h, 1.0, dir.field_1350 * h);
        p.field_6037 = true;
        p.method_38785();
        // Sixty ticks of fall immunity at takeoff; stepLeap extends it by 20 ticks each tick while
        // airborne.
        noFall(p, 60);
        LEAPS.removeIf(l -> l.p == p);
        LEAPS.add(new Leap(p, level, u));
        class_243 feet = ground(level, from);
        Vfx.telegraphCircle(level, target, 4, 20, FIRE);
        Vfx.explosion(level, feet.method_1031(0, 0.2, 0), FIRE, 1.2);
        Vfx.streaks(level, feet, UP, FIRE, 8);
        Vfx.groundCrack(level, feet, 1.6, FIRE);
        return true;
    }

    /**
     * Returns true to end the tracker. This happens without a landing if the player died, was
     * removed or changed level; otherwise it happens on landing. Landing needs at least 4 ticks of
     * flight before ground, water or lava contact counts, and is forced at 40 ticks.
     */
    private static boolean stepLeap(Leap l) {
        class_1657 p = l.p;
        if (!alive(p, l.level)) return true;
        l.age++;
        p.method_38785();
        noFall(p, 20);
        Vfx.meteorTrail(l.level, p.method_73189().method_1031(0, 0.9, 0), p.method_60478(), FIRE);
        if ((l.age >= 4 && (p.method_24828() || p.method_5799() || p.method_5771())) || l.age >= 40) {
            land(l);
            return true;
        }
        return false;
    }

    /**
     * Landing hits foes within 4 and leaves a 3-block pool. When empowered, it also drops three
     * LEAP meteors 120 degrees apart, starting from the flat look, each 3.5 to 5 blocks out. Each
     * falls from 16 up with a random ±3 offset on both axes over 12 ticks.
     */
    private static void land(Leap l) {
        class_1657 p = l.p;
        class_3218 level = l.level;
        class_243 at = ground(level, p.method_73189());
        for (class_1309 e : foes(level, p, at, 4.0)) {
            hit(level, p, e, 16f * l.pw, true);
            heat(level, p, e, 2);
            shove(e, at, 0.3, 0.7);
            l.u.resonate(3f);
        }
        Vfx.heavyImpact(level, at, FIRE, 1.3);
        Vfx.groundCrack(level, at, 4, FIRE);
        Vfx.shockwave(level, at, FIRE, 4.5);
        GearKit.kick(level, p, 0.5);
        pool(level, p, at, 3, 100, true); // 5s landing pool
        sfx(level, at, "weapon." + MAUL + ".land", 1.4f, 0.9f);
        if (l.empowered) {
            class_5819 rnd = level.method_8409();
            class_243 f = GearKit.flatLook(p);
            double base = Math.atan2(f.field_1350, f.field_1352);
            for (int i = 0; i < 3; i++) {
                double a = base + Math.PI * 2 * i / 3.0;
                double d = 3.5 + rnd.method_43058() * 1.5;
                class_243 m = ground(level, at.method_1031(Math.cos(a) * d, 0, Math.sin(a) * d));
                meteor(level, p, m.method_1031(rnd.method_43056() ? 3 : -3, 16, rnd.method_43056() ? 3 : -3),
                        m, 12, 2.5, 12f * l.pw, LEAP);
            }
        }
    }

    /** PASSIVE: every hit heats, and every third hit from the same wielder quakes the target. */
    static void aftershock(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        // Only player attackers count. Heat is applied first so that the Heat entry holding the
        // counter exists.
        if (!(a instanceof class_1657 p)) return;
        heat(level, p, t, 1);
        GearKit.hitSpark(level, t, FIRE);
        Vfx.embers(level, center(t), FIRE.core(), 4, 0.3);
        // h stays null when heat() refuses the target, such as a player or a creature that is no
        // longer alive, so those never quake.
        Heat h = HEAT.get(t);
        if (h == null) return;
        if (!p.method_5667().equals(h.maulBy)) { // a different wielder's hits don't count
            h.maulBy = p.method_5667();
            h.maulHits = 0;
        }
        // The counter goes 1, 2, then on 3 it resets to 0 and the quake fires, so every third
        // consecutive hit from the same wielder triggers it.
        if (++h.maulHits < 3) return;
        h.maulHits = 0;
        class_243 feet = ground(level, t.method_73189());
        // The quake hits foes within 2 blocks of the target's feet, and the target is added even
        // when its box lies outside that radius. Damage is a flat 6, not scaled by power.
        List<class_1309> near = new ArrayList<>(foes(level, p, feet, 2));
        if (!near.contains(t)) near.add(t);
        for (class_1309 e : near) {
            hit(level, p, e, 6f, false);
            heat(level, p, e, 1);
        }
        Vfx.pillar(level, feet, FIRE, 2.4, 0.6);
        Vfx.groundCrack(level, feet, 1.8, FIRE);
        Vfx.impact(level, feet, FIRE, 0.8);
        GearKit.procSound(level, t, MAUL);
    }

    // =====================================================================================
    // CINDERFANG
    // =====================================================================================

    /** PRIMARY: dash into a cutting line of strikes. */
    static boolean cinderRush(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        class_243 dir = GearKit.flatLook(p);
        class_243 start = p.method_73189();
        // Replacing any earlier rush keeps one tracker per player.
        RUSHES.removeIf(r -> r.p == p);
        RUSHES.add(new Rush(p, level, u, start, dir));
        // Horizontal speed is 2 blocks per tick; vertical velocity is kept but raised to at least
        // 0.05.
        p.method_18800(dir.field_1352 * 2, Math.max(p.method_60478().field_1351, 0.05), dir.field_1350 * 2);
        p.field_6037 = true;
        Vfx.streaks(level, start.method_1031(0, 1, 0), dir, FIRE, 10);
        return true;
    }

    private static boolean stepRush(Rush r) {
        class_1657 p = r.p;
        class_3218 level = r.level;
        if (!alive(p, level)) return true;
        r.age++;
        // Strikes every foe within 1.8 of the player's center each tick; cut.add returns false for
        // foes already struck this rush.
        for (class_1309 e : foes(level, p, center(p), 1.8)) {
            if (!r.cut.add(e)) continue;
            hit(level, p, e, 9f * r.pw, true);
            heat(level, p, e, 2);
            Vfx.slashArc(level, center(e), yawTo(r.start, center(e)),
                    0, r.cut.size() % 2 == 0 ? 35 : -35, 1.8, FIRE, 120f);
            GearKit.hitSpark(level, e, FIRE);
            r.u.resonate(2f);
        }
        Vfx.embers(level, p.method_73189().method_1031(0, 0.5, 0), FIRE.core(), 3, 0.3);
        // Dashing continues while age is under 7 and the path ahead is open, with the velocity
        // reapplied each tick. At 2 blocks per tick, that caps the dash at roughly 14 blocks.
        if (r.age < 7 && !blocked(level, p, r.dir)) {
            p.method_18800(r.dir.field_1352 * 2, Math.max(p.method_60478().field_1351, 0.05), r.dir.field_1350 * 2);
            p.field_6037 = true;
            return false;
        }
        endRush(r);
        return true;
    }

    private static void endRush(Rush r) {
        class_1657 p = r.p;
        class_3218 level = r.level;
        class_243 end = p.method_73189();
        // Speed along the dash drops to 0.3 so dash momentum is not carried afterward.
        p.method_18800(r.dir.field_1352 * 0.3, p.method_60478().field_1351, r.dir.field_1350 * 0.3);
        p.field_6037 = true;
        Vfx.dashTrail(level, r.start.method_1031(0, 1, 0), end.method_1031(0, 1, 0), FIRE);
        // Travel of 1 block or less leaves no seam.
        if (flatDist(r.start, end) > 1) // cut a scorch seam along the whole path
            seam(level, p, ground(level, r.start), ground(level, end), 0.8, 60, false);
        // An empowered rush returns 5 ticks after the dash ends; later() skips it if the player
        // has died or left the level.
        if (r.empowered) later(level, p, 5, () -> returnStrike(level, p, r));
    }

    /** Empowered: phase back along the dash line, cutting everything on it. */
    private static void returnStrike(class_3218 level, class_1657 p, Rush r) {
        class_243 end = p.method_73189();
        class_243 back = r.start.method_1020(end);
        double len = back.method_1033();
        // A return path shorter than 1.5 blocks is skipped.
        if (len < 1.5) return;
        // The return needs both a block-free ray from end to start at body height and a
        // collision-free box at the start position; otherwise nothing happens.
        boolean clear = level.method_17742(new class_3959(end.method_1031(0, 1, 0), r.start.method_1031(0, 1, 0),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p)).method_17783()
                        == class_239.class_240.field_1333
                && level.method_8587(p, p.method_5829().method_997(back));
        if (!clear) return;
        // The player teleports back, then everything within 1.6 of the path from end toward start
        // takes 9 × power, with each slash leaning the other way.
        p.method_5859(r.start.field_1352, r.start.field_1351, r.start.field_1350);
        p.method_38785();
        Vfx.dashTrail(level, end.method_1031(0, 1, 0), r.start.method_1031(0, 1, 0), WHITE_HOT);
        class_243 d = back.method_1029();
        float yaw = yawTo(end, r.start);
        int n = 0;
        for (class_1309 e : GearKit.alongLine(level, p, end.method_1031(0, 0.9, 0), d, len, 1.6)) {
            hit(level, p, e, 9f * r.pw, true);
            heat(level, p, e, 2);
            Vfx.slashArc(level, center(e), yaw, 0, n++ % 2 == 0 ? 60 : -60, 1.8, WHITE_HOT, 140f);
            GearKit.hitSpark(level, e, FIRE);
            r.u.resonate(2f);
        }
        sfx(level, r.start, "weapon." + FANG + ".use", 0.9f, 1.3f);
    }

    /** ALT: spring backward, leaving an ashen effigy that explodes; the next hit sears. */
    static boolean ashenStep(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        float pw = u.power();
        boolean emp = u.empowered();
        // The effigy's blast radius is 3, or 4 when empowered.
        double r = emp ? 4 : 3;
        class_243 effigy = p.method_73189();
        // The player springs backward at 1.3 horizontally with 0.45 lift, under 40 ticks of fall
        // immunity.
        class_243 back = GearKit.flatLook(p).method_1021(-1);
        p.method_18800(back.field_1352 * 1.3, 0.45, back.field_1350 * 1.3);
        p.field_6037 = true;
        p.method_38785();
        noFall(p, 40);
        class_243 body = effigy.method_1031(0, 1, 0);
        class_243 g = ground(level, effigy);
        Vfx.flare(level, body, FIRE.glow(), 2.4, 16);
        Vfx.wisps(level, body, FIRE, 6, 0.6, 16);
        Vfx.telegraphCircle(level, g, r, 16, FIRE);
        // clipTo stops the trail at the first block within 6 blocks behind the effigy.
        Vfx.dashTrail(level, body, clipTo(level, p, body, back, 6), FIRE);
        SEAR_UNTIL.put(p.method_5667(), clock + 60); // the next hit within 3s sears
        if (emp) {
            Vfx.vortex(level, effigy, 3, 2.5, FIRE, 16);
            // Empowered casts pull nine times at ticks 1, 2, 4 and so on up to 16, since later()
            // turns the zero delay into 1. Each pull drags non-boss foes within 6 toward the
            // effigy.
            repeat(level, p, 0, 2, 9, i -> {
                for (class_1309 e : GearKit.enemies(level, p, effigy, 6))
                    if (!isBoss(e)) pull(e, effigy, 0.22, 0.02);
            });
        }
        // The effigy bursts at tick 16. The final pull was queued first for the same tick, so it
        // runs before the burst; both are dropped if the player is gone.
        later(level, p, 16, () -> {
            for (class_1309 e : foes(level, p, effigy.method_1031(0, 0.8, 0), r)) {
                hit(level, p, e, 14f * pw, false);
                heat(level, p, e, 2);
                shove(e, effigy, 0.9, 0.35);
                u.resonate(2f);
            }
            Vfx.explosion(level, effigy.method_1031(0, 0.8, 0), FIRE, r);
            Vfx.groundCrack(level, g, r - 0.5, FIRE);
            Vfx.debris(level, body, ASH, FIRE.smoke(), 12, 0.45);
            sfx(level, effigy, "weapon." + FANG + ".effigy", 1.2f, 1f);
            if (emp) pool(level, p, g, 2.5, 80, true);
        });
        return true;
    }

    /** Charge level FX: fire gathers at the blade's tip. */
    static void flashpointLevel(class_3218 level, class_1657 p, WeaponKit w, int lvl, boolean max) {
        // The ring at the feet shrinks with level, 2.4 minus 0.5 per level but never below 0.6, so
        // level 2 gives 1.4.
        class_243 at = GearKit.tip(p);
        Vfx.flare(level, at, max ? WHITE_HOT.core() : FIRE.glow(), 0.8 + 0.35 * lvl, 6);
        Vfx.sparks(level, at, FIRE.core(), 3 + 2 * lvl, 0.18, 0.14);
        Vfx.ring(level, p.method_73189(), FIRE.glow(), Math.max(0.6, 2.4 - 0.5 * lvl), 8);
        if (max) {
            Vfx.gather(level, at, FIRE, 1.2, 10);
            Vfx.glint(level, at, WHITE_HOT.core(), 1.0);
        }
    }

    /** CHARGE CAST: blink behind the sighted foe, brand it up to 3 heat at full charge,
     *  and detonate with X-cuts; empowered, chain to two more heated foes. */
    static boolean flashpoint(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        // k scales all damage by charge, from 1.0 at charge 0 to 1.75 at charge 3. The search
        // range is 10 + 4 per level, which is 22 at charge 3.
        float k = 1 + 0.25f * u.charge();
        class_1309 t = brandTarget(level, p, 10 + 4 * u.charge());
        // With no target, or when the blink fails, the method returns false and nothing else
        // happens.
        if (t == null || !blink(level, p, t)) return false;
        // Full charge tops the target up to 3 stacks before detonating, so 1 stack becomes 3;
        // targets at 3 or more are left as they are.
        if (u.fullyCharged() && stacks(t) < 3) heat(level, p, t, 3 - stacks(t));
        class_243 c = center(t);
        // The direct hit comes first, then all heat detonates. The null skip set lets the splash
        // reach every nearby foe except the target.
        hit(level, p, t, 10f * k, true);
        int n = detonate(level, p, t, k, null);
        u.resonate(5f);
        xCut(level, p, c, 1);
        Vfx.glint(level, c, WHITE_HOT.core(), 1.4);
        if (u.fullyCharged() && n == MAX_HEAT) {
            Vfx.impactFrame(level, c, 10, WHITE_HOT.core(), 0.6f);
        }
        boomSound(level, c, n);
        // The chain runs two steps at 5 and 10 ticks. Each picks the nearest unchained foe with at
        // least 1 stack among foes within 10 of the last hit point, but only at a squared distance
        // of 64 or less, which is 8 blocks. A step that finds no foe or fails to blink does
        // nothing, and the next step searches from the same point.
        if (u.empowered()) {
            Set<class_1309> chained = new HashSet<>();
            chained.add(t);
            class_243[] last = {c};
            repeat(level, p, 5, 5, 2, i -> {
                class_1309 next = null;
                double best = 64;
                for (class_1309 e : GearKit.enemies(level, p, last[0], 10)) {
                    double d = center(e).method_1025(last[0]);
                    if (!chained.contains(e) && stacks(e) >= 1 && d <= best) {
                        best = d;
                        next = e;
                    }
                }
                if (next == null || !blink(level, p, next)) return;
                chained.add(next);
                class_243 nc = center(next);
                last[0] = nc;
                hit(level, p, next, 7f * k, true);
                int m = detonate(level, p, next, 0.7f * k, null);
                xCut(level, p, nc, 0.8);
                boomSound(level, nc, m);
                u.resonate(2f);
            });
        }
        return true;
    }

    /** Two slashes crossing the player->target line = the detonation X. */
    private static void xCut(class_3218 level, class_1657 p, class_243 at, double size) {
        // Both slashes use the yaw from player to point and mirror each other's tilt and spin,
        // crossing into an X.
        float yaw = yawTo(p.method_73189(), at);
        Vfx.slashArc(level, at, yaw, 0, 60, 2.2 * size, FIRE, 200f);
        Vfx.slashArc(level, at, yaw, 0, -60, 2.2 * size, FIRE, -200f);
    }

    /** PASSIVE: crits heat 2 and shorten the rush cooldown; the first hit after Ashen Step sears. */
    static void searingWounds(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        if (!(a instanceof class_1657 p)) return;
        boolean crit = p.field_6017 > 0 && !p.method_24828() && !p.method_6101() && !p.method_5799();
        heat(level, p, t, crit ? 2 : 1);
        // On a crit, if the FANG + ".primary" cooldown is running, 20 ticks come off it but it
        // never drops below 1. For example, 35 left becomes 15 and 10 left becomes 1.
        if (crit) {
            GearState st = GearState.of(p);
            String key = FANG + ".primary";
            int left = st.remaining(key);
            if (left > 0) st.cooldown(key, Math.max(1, left - 20)); // 1s off the rush
            Vfx.glint(level, center(t), FIRE.core(), 0.9);
            GearKit.procSound(level, t, FANG);
        }
        // The first hit inside the sear window uses it up, adding a flat 6 damage and 2 heat. An
        // expired entry is left for tick()'s housekeeping.
        Long sear = SEAR_UNTIL.get(p.method_5667());
        if (sear != null && sear >= clock) {
            SEAR_UNTIL.remove(p.method_5667());
            hit(level, p, t, 6f, false);
            heat(level, p, t, 2);
            Vfx.slashArc(level, center(t), p.method_36454(), 0, -40, 1.6, WHITE_HOT, 140f);
            GearKit.procSound(level, t, FANG);
        }
    }

    // =====================================================================================
    // MAGMAHEART STAFF
    // =====================================================================================

    /** PRIMARY: a fan of slag globs (three, or five when empowered). */
    static boolean slagVolley(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        float pw = u.power();
        boolean emp = u.empowered();
        // Fan offsets in degrees. Empowered globs also carry 2 heat instead of 1 and burst over
        // 2.8 instead of 2.2.
        float[] yaws = emp ? new float[] {-14, -7, 0, 7, 14} : new float[] {-8, 0, 8};
        class_243 look = p.method_5720();
        // Globs start 0.8 ahead of the eye and travel at 1.25 along each rotated look direction,
        // plus 0.12 upward.
        class_243 from = GearKit.eye(p).method_1019(look.method_1021(0.8));
        for (float y : yaws) {
            class_243 v = look.method_1024(-y * 0.017453292F).method_1021(1.25);
            glob(level, p, from, v.method_1031(0, 0.12, 0), 8f * pw, emp ? 2 : 1, emp ? 2.8 : 2.2, true);
        }
        GearKit.muzzle(level, p, FIRE, 1.2);
        Vfx.smoke(level, GearKit.tip(p), FIRE.smoke(), 3, 0.3, 1.0);
        return true;
    }

    /** ALT: erupt your own nearby hazards; with none, erupt at the aim point. */
    static boolean ventTheDeep(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        float pw = u.power();
        boolean emp = u.empowered();
        class_243 me = p.method_73189();
        List<Vent> pts = new ArrayList<>();
        // Vents come from the player's live hazards whose edge lies within 24 blocks. A seam
        // yields three vents, at its start, midpoint and end, with radius 1.8. A pool or patch
        // yields one vent at its center with its radius plus 0.5.
        for (Hazard h : ownHazards(p, 24)) {
            if (h.kind() == SEAM) {
                for (int i = 0; i < 3; i++) pts.add(new Vent(h.from().method_35590(h.to(), i / 2.0), 1.8, h));
            } else pts.add(new Vent(h.from(), h.r() + 0.5, h));
        }
        // Nearest vents first, keeping at most 8.
        pts.sort(Comparator.comparingDouble(v -> v.at().method_1025(me)));
        if (pts.size() > 8) pts = new ArrayList<>(pts.subList(0, 8));
        // With no hazards, the eruption goes at ground within 24 along the look, and with no
        // ground point the ability returns false. That lone eruption fires 14 ticks later at 18 ×
        // power.
        if (pts.isEmpty()) {
            class_243 at = aim(level, p, 24);
            if (at == null) return false;
            Vfx.telegraphCircle(level, at, 2.5, 14, FIRE);
            Vfx.groundCrack(level, at, 2.2, FIRE);
            later(level, p, 14, () -> {
                eruption(level, p, at, 2.5, 18f * pw, 8, false, emp, pw);
                sfx(level, at, "weapon." + MAUL + ".erupt", 1f, 0.8f);
            });
            return true;
        }
        // only the first three venting points make noise
        Set<Hazard> used = new HashSet<>();
        // Every hazard that supplied a kept vent is removed now, so it vents only once. Hazards
        // whose vents fell outside the nearest 8 stay in place.
        for (Vent v : pts) used.add(v.from());
        HAZARDS.removeIf(used::contains);
        Vfx.runeCircle(level, ground(level, me), 2, FIRE, 20, -0.06f, SOLAR);
        Vfx.beam(level, GearKit.tip(p), pts.get(0).at().method_1031(0, 1, 0), FIRE, 0.25, 6);
        for (int i = 0; i < pts.size(); i++) {
            Vent v = pts.get(i);
            boolean loud = i < 3;
            // Eruptions are staggered 2 ticks apart. The first runs during the cast because soon()
            // runs a zero delay inline.
            soon(level, p, 2 * i, () -> eruption(level, p, v.at(), v.r(), 14f * pw, 6, loud, emp, pw));
        }
        return true;
    }

    private static void eruption(class_3218 level, class_1657 p, class_243 at, double r, float dmg,
            double height, boolean loud, boolean emp, float pw) {
        // Foes more than 3 blocks above or below the eruption point are skipped.
        for (class_1309 e : foes(level, p, at, r)) {
            if (Math.abs(e.method_23318() - at.field_1351) > 3) continue;
            hit(level, p, e, dmg, false);
            heat(level, p, e, 2);
            launch(e, 0.9);
            resonate(p, STAFF, 2f);
        }
        Vfx.pillar(level, at, FIRE, height, 1 + 0.2 * r);
        Vfx.explosion(level, at.method_1031(0, 0.5, 0), FIRE, r);
        Vfx.groundCrack(level, at, r, FIRE);
        Vfx.debris(level, at.method_1031(0, 1, 0), ASH, FIRE.smoke(), 8, 0.5);
        if (loud) sfx(level, at, "weapon." + STAFF + ".erupt", 1.3f, 1f);
        if (emp) {
            // two homing globs lift with the column
            List<class_1309> near = new ArrayList<>(GearKit.enemies(level, p, at, 10));
            // Nearest foes within 10 come first. With only one foe, both globs home on it because
            // the index is clamped to the last element.
            near.sort(Comparator.comparingDouble(e -> e.method_5707(at)));
            for (int i = 0; i < 2 && !near.isEmpty(); i++) {
                class_1309 t = near.get(Math.min(i, near.size() - 1));
                class_243 from = at.method_1031(0, 1.2, 0);
                class_243 d = center(t).method_1020(from);
                // The glob launches toward the target at 0.9 plus 0.25 lift. A target exactly at
                // the spawn point gets a straight-up launch instead of a normalized zero vector.
                class_243 v = (d.method_1027() < 1.0E-4 ? UP : d.method_1029()).method_1021(0.9)
                        .method_1031(0, 0.25, 0);
                Glob g = glob(level, p, from, v, 6f * pw, 1, 1.6, false);
                // These globs are floatier and shorter-lived than volley globs, home at 0.12 per
                // step, and leave no patch.
                g.gravity = 0.02;
                g.life = 40;
                g.homing = t;
                g.homingStrength = 0.12;
            }
        }
    }

    /** Charge level FX: a rune circle at the aim point grows with each level. */
    static void meteorLevel(class_3218 level, class_1657 p, WeaponKit w, int lvl, boolean max) {
        Vfx.flare(level, GearKit.tip(p), FIRE.glow(), 0.9 + 0.3 * lvl, 6);
        // Without a ground point within 32 along the look, only the tip flare shows.
        class_243 aim = aim(level, p, 32);
        if (aim == null) return;
        Vfx.runeCircle(level, aim, 1.2 + 0.6 * lvl, FIRE, 12, 0.08f, SOLAR);
        Vfx.flare(level, aim.method_1031(0, 14, 0), FIRE.core(), 1 + 0.5 * lvl, 10);
        if (max) Vfx.chargeUp(level, aim.method_1031(0, 14, 0), WHITE_HOT, 20);
    }

    /** CHARGE CAST: meteors rain around the aim point, one per charge level plus one at the center;
     *  at full charge four fall around it and a great meteor follows 15t later.
     *  Empowered: four cinder meteors chase nearby foes afterwards. */
    static boolean meteorCall(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        class_243 aim = aim(level, p, 32);
        if (aim == null) return false;
        float pw = u.power();
        boolean full = u.fullyCharged();
        // c is at least 1, so an uncharged cast still drops one ring meteor.
        int c = Math.max(1, u.charge());
        class_5819 rnd = level.method_8409();
        double phase = rnd.method_43058() * Math.PI * 2;
        // The ring has 4 meteors at full charge, otherwise one per charge level. They are spaced
        // evenly from a random phase with ±0.25 rad jitter, 2 to 4 blocks out. Each falls over 18
        // ticks from 22 up, offset 4 on both axes.
        int ring = full ? 4 : c;
        for (int i = 0; i < ring; i++) {
            double a = phase + Math.PI * 2 * i / ring + (rnd.method_43058() - 0.5) * 0.5;
            double d = 2 + rnd.method_43058() * 2;
            class_243 m = ground(level, aim.method_1031(Math.cos(a) * d, 0, Math.sin(a) * d));
            class_243 from = m.method_1031(rnd.method_43056() ? 4 : -4, 22, rnd.method_43056() ? 4 : -4);
            // Full charge launches them at 0, 5, 10 and 15 ticks; otherwise they launch at 5, 10
            // and so on up to 5c, so charge 2 gives 5 and 10.
            soon(level, p, full ? 5 * i : 5 * (i + 1),
                    () -> meteor(level, p, from, m, 18, 3, 14f * pw, METEOR));
        }
        // At full charge the great meteor launches at tick 15 and lands around tick 39 after a
        // 24-tick fall from 32 up. Otherwise a normal meteor drops on the aim point right away.
        if (full) {
            later(level, p, 15, () -> meteor(level, p, aim.method_1031(0, 32, 0), aim, 24, 5,
                    28f * pw, GREAT));
        } else {
            meteor(level, p, aim.method_1031(rnd.method_43056() ? 4 : -4, 22, rnd.method_43056() ? 4 : -4),
                    aim, 18, 3, 14f * pw, METEOR);
        }
        GearKit.muzzle(level, p, FIRE, 1.4);
        Vfx.beam(level, GearKit.tip(p), GearKit.tip(p).method_1031(0, 12, 0), FIRE, 0.2, 8);
        if (u.empowered()) {
            // Cinders start when the last scheduled strike should land: tick 39 at full charge, or
            // 5c + 18 otherwise (28 at charge 2). Then one falls every 10 ticks, four in total.
            int last = full ? 39 : 5 * c + 18;
            // cinders lead nearby foes
            repeat(level, p, last, 10, 4, i -> {
                class_243 m = cinderSpot(level, p, aim);
                meteor(level, p, m.method_1031(rnd.method_43056() ? 3 : -3, 18,
                        rnd.method_43056() ? 3 : -3), m, 16, 2, 10f * pw, CINDER);
            });
        }
        return true;
    }

    /** Where a random foe near the aim point will be in 16 ticks, else a random spot near it. */
    private static class_243 cinderSpot(class_3218 level, class_1657 p, class_243 aim) {
        class_5819 rnd = level.method_8409();
        List<class_1309> near = GearKit.enemies(level, p, aim, 10);
        if (!near.isEmpty()) {
            // Leads a random foe by 16 ticks of its horizontal velocity, matching the cinder's
            // 16-tick fall; a foe moving 0.2 per tick on x is aimed 3.2 blocks ahead.
            class_1309 e = near.get(rnd.method_43048(near.size()));
            class_243 v = e.method_18798();
            return ground(level, e.method_73189().method_1031(v.field_1352 * 16, 0, v.field_1350 * 16));
        }
        // With no foe near, the cinder falls at a random point 2 to 5 blocks from the aim point.
        double a = rnd.method_43058() * Math.PI * 2;
        double d = 2 + rnd.method_43058() * 3;
        return ground(level, aim.method_1031(Math.cos(a) * d, 0, Math.sin(a) * d));
    }

    /** PASSIVE: backdraft — each hit heats, scorches and pushes the target away. */
    static void backdraft(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        if (!(a instanceof class_1657 p)) return;
        // A flat 3 magic damage on top of the heat, then a push away from the attacker.
        heat(level, p, t, 1);
        hit(level, p, t, 3f, false);
        shove(t, a.method_73189(), 0.9, 0.25);
        class_243 c = center(t);
        class_243 away = flat(c.method_1020(a.method_73189()));
        Vfx.streaks(level, c, away.method_1027() < 1.0E-4 ? GearKit.flatLook(p) : away.method_1029(),
                FIRE, 5);
        Vfx.flare(level, c, FIRE.glow(), 1.3, 5);
        GearState st = GearState.of(p);
        // Only the proc sound is limited, to once per 10 ticks per player; heat, damage and push
        // apply on every hit.
        if (st.ready(BACKDRAFT)) {
            st.cooldown(BACKDRAFT, 10);
            GearKit.procSound(level, t, STAFF);
        }
    }

    // =====================================================================================
    // ARMOR
    // =====================================================================================

    /** Two pieces: fire resistance held, and healing while in lava, fire or your own magma. */
    private static void forgeborn(class_3218 level, class_1657 p, int pieces) {
        // Runs once every 20 ticks of world time and renews the kept effect each time.
        if (level.method_75260() % 20 != 0) return;
        GearKit.keep(p, class_1294.field_5918, 0);
        // Heals 1 per run, 1 health per second, while the wearer is missing health and is in lava,
        // has p.method_20802() above 0, stands on a block tagged class_3481.field_21952, or stands
        // in one of their own hazards.
        boolean hot = p.method_5771() || p.method_20802() > 0
                || level.method_8320(p.method_24515()).method_26164(class_3481.field_21952)
                || inOwnMagma(p);
        if (hot && p.method_6032() < p.method_6063()) {
            p.method_6025(1);
            if (level.method_75260() % 40 == 0) {
                Vfx.auraRing(level, p.method_73189(), FIRE, 0.9);
                Vfx.embers(level, chest(p), FIRE.core(), 4, 0.4);
            }
        }
    }

    /** Two pieces: fire-tagged damage is cancelled. */
    private static boolean fireproof(class_3218 level, class_1657 p, class_1282 source,
            float amount, int pieces) {
        // Returning true lets the damage through. It returns false only with 2 or more pieces and
        // a source carrying the class_8103.field_42246 tag.
        return pieces < 2 || !source.method_48789(class_8103.field_42246);
    }

    // ---- four pieces: the obsidian crust ---------------------------------------------------

    private static final Set<UUID> CRUSTED = new HashSet<>();
    /** Fall damage is ignored until this clock — set by leaps, Ashen Step and blinks. */
    private static final Map<UUID, Long> NO_FALL = new HashMap<>();
    /** After the crust breaks, the wearer scorches nearby foes until this clock. */
    private static final Map<UUID, Long> UNBOUND_UNTIL = new HashMap<>();

    /** Four pieces: the obsidian crust regrows whenever its cooldown is ready; while unbound
     *  after a break, the wearer leaves a fiery trail and heats nearby foes. */
    private static void obsidianCrust(class_3218 level, class_1657 p, int pieces) {
        UUID id = p.method_5667();
        long t = level.method_75260();
        // Every 20 ticks of world time, CRUSTED is resynced with the effect. The flag drops once
        // the effect is gone. A new crust then grows when none is flagged, the CRUST cooldown is
        // ready and the effect is absent.
        if (t % 20 == 0) {
            if (CRUSTED.contains(id) && !p.method_6059(class_1294.field_5898))
                CRUSTED.remove(id); // the crust effect ran out
            if (!CRUSTED.contains(id) && GearState.of(p).ready(CRUST)
                    && !p.method_6059(class_1294.field_5898)) regrow(level, p);
        }
        if (t % 40 == 0 && CRUSTED.contains(id)) {
            class_5819 rnd = level.method_8409();
            Vfx.glint(level, chest(p).method_1031((rnd.method_43058() - 0.5) * 0.8,
                    (rnd.method_43058() - 0.5) * 0.8, (rnd.method_43058() - 0.5) * 0.8),
                    OBSIDIAN.core(), 0.35);
        }
        Long unbound = UNBOUND_UNTIL.get(id);
        // While unbound, the wearer leaves a trail every 2 clock ticks. Every 10 ticks, foes
        // within 2.5 gain heat capped at 3, so this alone never makes a foe molten.
        if (unbound != null && unbound >= clock) {
            if (clock % 2 == 0) // the molten trail
                Vfx.trail(level, p.method_73189().method_1031(0, 0.2, 0), FIRE, 0.5);
            if (clock % 10 == 0) {
                for (class_1309 e : GearKit.enemies(level, p, p.method_73189(), 2.5))
                    heat(level, p, e, 1, 3); // capped at 3 stacks
                Vfx.embers(level, chest(p), FIRE.core(), 4, 0.6);
            }
        }
    }

    private static void regrow(class_3218 level, class_1657 p) {
        UUID id = p.method_5667();
        // leave absorption from other sources alone
        if (!CRUSTED.contains(id) && p.method_6059(class_1294.field_5898) && p.method_6067() > 0)
            return;
        // The crust effect lasts 2400 ticks at amplifier 1. Flagging it in CRUSTED is what
        // crustHurt and obsidianCrust use to treat the wearer as crusted.
        p.method_6092(new class_1293(class_1294.field_5898, 2400, 1, true, false, true));
        CRUSTED.add(id);
        Vfx.shieldBubble(level, p.method_73189().method_1031(0, 1, 0), 1.2, OBSIDIAN, 14);
        Vfx.shards(level, chest(p), OBSIDIAN.core(), 8, 0.2);
        sfx(level, p.method_73189(), "weapon." + MAUL + ".crust", 0.5f, 1.4f);
    }

    /** Four pieces with a crust: attackers get burned back (0.5s cooldown), and once the
     *  crust's absorption is used up it breaks — see {@link #crustBreak}. */
    private static void crustHurt(class_3218 level, class_1657 p, @Nullable class_1309 attacker,
            class_1282 source, float taken, int pieces) {
        UUID id = p.method_5667();
        // Nothing happens unless four pieces are worn and a crust is flagged.
        if (pieces < 4 || !CRUSTED.contains(id)) return;
        GearState st = GearState.of(p);
        // Burn-back targets only a living attacker that is also the entity returned by
        // source.method_5526(), at most once per 10 ticks.
        if (attacker != null && attacker.method_5805()
                && source.method_5526() == attacker && st.ready(SHELL)) {
            st.cooldown(SHELL, 10);
            heat(level, p, attacker, 2);
            burn(level, p, attacker, 3f); // brief real burn on top of the heat stacks
            class_243 c = chest(p);
            class_243 to = center(attacker).method_1020(c);
            Vfx.streaks(level, c, to.method_1027() < 1.0E-4 ? GearKit.flatLook(p) : to.method_1029(), FIRE, 5);
            GearKit.proc(level, attacker, FIRE);
            sfx(level, attacker.method_73189(), "weapon." + FANG + ".proc", 0.7f, 1.2f);
        }
        // Checked on every hurt, not just reflected ones: once the wearer's remaining absorption
        // reaches 0, the crust breaks.
        if (p.method_6067() <= 0.0f) crustBreak(level, p);
    }

    /** The crust shatters: nearby foes are blasted, the cooldown starts, and the wearer is
     *  unbound for 6s with strength and speed. */
    private static void crustBreak(class_3218 level, class_1657 p) {
        UUID id = p.method_5667();
        // Clearing the flag first stops obsidianCrust from treating the broken crust as current;
        // the 300-tick CRUST cooldown then holds off regrowth.
        CRUSTED.remove(id);
        GearState.of(p).cooldown(CRUST, 300);
        class_243 c = chest(p);
        // Blasts foes within 4 for a flat 10 with 2 heat and a push.
        for (class_1309 e : foes(level, p, p.method_73189(), 4)) {
            hit(level, p, e, 10, false);
            heat(level, p, e, 2);
            shove(e, p.method_73189(), 0.9, 0.35);
        }
        Vfx.shards(level, c, OBSIDIAN.core(), 24, 0.8);
        Vfx.debris(level, c, ASH, FIRE.smoke(), 14, 0.5);
        Vfx.explosion(level, c, FIRE, 3);
        Vfx.nova(level, c, FIRE, 4);
        sfx(level, p.method_73189(), "weapon." + MAUL + ".crust", 1.2f, 0.9f);
        // Unbound for 120 clock ticks, the same length as the two 120-tick effects applied below.
        UNBOUND_UNTIL.put(id, clock + 120);
        p.method_6092(new class_1293(class_1294.field_5910, 120, 0, true, false, true));
        p.method_6092(new class_1293(class_1294.field_5904, 120, 0, true, false, true));
    }

    /** ACTIVE: draw nearby foes in for a second, then a supernova at the feet. */
    static boolean heartOfTheVolcano(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        class_243 feet = ground(level, p.method_73189());
        // Two 22-tick effects on the wearer cover the 20-tick windup.
        p.method_6092(new class_1293(class_1294.field_5907, 22, 2, true, false, true));
        p.method_6092(new class_1293(class_1294.field_5909, 22, 3, true, false, true));
        Vfx.runeCircle(level, feet, 7, FIRE, 40, 0.08f, SOLAR);
        Vfx.telegraphCircle(level, feet, 7, 20, FIRE);
        Vfx.chargeUp(level, chest(p), WHITE_HOT, 20);
        Vfx.vortex(level, feet, 7, 4, FIRE, 20);
        Vfx.gather(level, chest(p), FIRE, 6, 16);
        // Ten pulls, at ticks 1, 2, 4 and so on up to 18. Each centers on the wearer's current
        // position and moves non-boss foes within 10; pull() leaves foes closer than 1 block.
        repeat(level, p, 0, 2, 10, i -> {
            class_243 c = p.method_73189();
            for (class_1309 e : GearKit.enemies(level, p, c, 10))
                if (!isBoss(e)) pull(e, c, 0.18, 0.02);
        });
        // The supernova goes off 20 ticks later; later() drops it if the wearer has died or
        // changed level.
        later(level, p, 20, () -> supernova(level, p));
        return true;
    }

    private static void supernova(class_3218 level, class_1657 p) {
        class_243 feet = ground(level, p.method_73189());
        class_243 c = chest(p);
        List<class_1309> hits = foes(level, p, feet, 7);
        // Every target is in the skip set, so detonation splash never doubles up on another
        // supernova target.
        Set<class_1309> all = new HashSet<>(hits);
        int best = 0;
        for (class_1309 e : hits) {
            best = Math.max(best, detonate(level, p, e, 1f, all)); // existing heat pops first
            // After detonation clears their stacks, each foe takes a flat 22 and gets 3 fresh
            // stacks, enough to set it alight.
            hit(level, p, e, 22f, false);
            heat(level, p, e, 3);
            shove(e, feet, 1.1, 0.5);
        }
        Vfx.nova(level, c, FIRE, 7);
        Vfx.heavyImpact(level, feet, WHITE_HOT, 2.0);
        Vfx.groundCrack(level, feet, 7, FIRE);
        Vfx.pillar(level, feet, FIRE, 9, 1.4);
        for (int k = 0; k < 8; k++) {
            double yaw = k * Math.PI / 4;
            Vfx.streaks(level, c, new class_243(Math.cos(yaw), 0, Math.sin(yaw)), FIRE, 6);
        }
        sfx(level, feet, "weapon." + MAUL + ".supernova", 2.0f, 0.85f);
        boomSound(level, feet, best);
        pool(level, p, feet, 6, 100, true);
        // reset the crust cooldown and regrow it
        GearState.of(p).cooldown(CRUST, 1);
        // regrow still declines if absorption from another source is active.
        regrow(level, p);
    }

    // =====================================================================================
    // heat primitives
    // =====================================================================================

    /** Adds heat (cap 5); players are never heated. Returns the resulting stacks. */
    static int heat(class_3218 level, @Nullable class_1657 src, class_1309 t, int add) {
        return heat(level, src, t, add, MAX_HEAT);
    }

    /** Adds heat up to the given cap (never above 5). At 3+ stacks the target is set alight;
     *  at 5 it turns molten. */
    static int heat(class_3218 level, @Nullable class_1657 src, class_1309 t, int add, int cap) {
        // Players, dead or removed creatures and non-positive adds are left unchanged, and the
        // current count is returned.
        if (t instanceof class_1657 || !t.method_5805() || t.method_31481() || add <= 0) return stacks(t);
        Heat h = HEAT.computeIfAbsent(t, k -> new Heat());
        // Starting from zero schedules the first burn 20 ticks out, and that burn deals whatever
        // the stack count is then.
        if (h.stacks <= 0) {
            h.stacks = 0;
            h.next = clock + 20;
        }
        // The new count rises toward current + add, limited by min(cap, 5), but never drops. For
        // example, 1 + 3 at cap 5 gives 4, 4 + 1 at cap 3 stays 4, and 2 + 2 at cap 3 gives 3.
        int after = Math.max(h.stacks, Math.min(Math.min(cap, MAX_HEAT), h.stacks + add));
        h.stacks = after;
        h.last = clock;
        // Heat without a source keeps the earlier credit.
        if (src != null) h.owner = src;
        // At 3 or more stacks the fire call repeats on every gain.
        if (after >= 3) t.method_5639(3.0F);
        Vfx.embers(level, center(t), FIRE.core(), 2 + after, 0.25 + 0.05 * after);
        // Reaching 5 replays the one-shot molten effects only after a detonation or a shed has
        // cleared the flag.
        if (after >= MAX_HEAT && !h.molten) {
            h.molten = true;
            Vfx.glint(level, top(t), WHITE_HOT.core(), 1.2);
            Vfx.ring(level, t.method_73189(), FIRE.glow(), 1.0 + t.method_17681() * 0.5, 12);
            Vfx.flare(level, center(t), WHITE_HOT.glow(), 1.6, 8);
            sfx(level, t.method_73189(), "weapon." + MAUL + ".proc", 0.8f, 0.7f);
            // molten non-bosses are slowed for 2s
            if (!isBoss(t))
                t.method_6092(new class_1293(class_1294.field_5909, 40, 0, false, false, true));
        }
        return after;
    }

    /**
     * A missing entry reads as 0, and negative counts are clamped to 0.
     */
    static int stacks(class_1309 t) {
        Heat h = HEAT.get(t);
        return h == null ? 0 : Math.max(0, h.stacks);
    }

    /** Consumes all heat on the target for a burst scaled by the stack count (x1.5 at 5),
     *  splashing nearby foes not in {@code skip}. Returns the stacks consumed. */
    private static int detonate(class_3218 level, class_1657 p, class_1309 t, float scale,
            @Nullable Set<class_1309> skip) {
        // The target takes 3 × n × scale, times 1.5 at 5 stacks: n = 3 at scale 1 gives 9, and n =
        // 5 gives 22.5.
        Heat h = HEAT.get(t);
        int n = h == null ? 0 : h.stacks;
        if (n <= 0) return 0;
        // Stacks and the molten flag clear before any damage; the entry itself stays for heatTick
        // to prune.
        h.stacks = 0;
        h.molten = false;
        class_243 c = center(t);
        class_243 f = t.method_73189();
        hit(level, p, t, 3f * n * (n == MAX_HEAT ? 1.5f : 1f) * scale, false);
        // Splash reaches foes from a 5.5-block sphere whose center lies within 2.5 plus half their
        // width of the target's center. Each takes 1.5 × n × scale and 1 heat unless it is in
        // skip.
        for (class_1309 o : GearKit.enemies(level, p, c, 5.5))
            if (o != t && (skip == null || !skip.contains(o))
                    && center(o).method_1022(c) <= 2.5 + o.method_17681() * 0.5) {
                hit(level, p, o, 1.5f * n * scale, false);
                heat(level, p, o, 1);
            }
        Vfx.explosion(level, c, n == MAX_HEAT ? WHITE_HOT : FIRE, 1 + 0.3 * n);
        Vfx.pillar(level, f, FIRE, 1.2 + 0.5 * n, 0.4 + 0.08 * n);
        Vfx.debris(level, c, ASH, FIRE.smoke(), 4 + 2 * n, 0.35);
        Vfx.glint(level, c, WHITE_HOT.core(), 0.8 + 0.15 * n);
        if (n == MAX_HEAT) Vfx.shockwave(level, f, FIRE, 2.5);
        return n;
    }

    private static void boomSound(class_3218 level, class_243 at, int n) {
        // More stacks make the boom louder and lower: n = 1 gives volume 1.0 and pitch 1.1, and n
        // = 5 gives 1.4 and 0.9; 0 plays nothing.
        if (n > 0) sfx(level, at, "weapon." + MAUL + ".detonate", 0.9f + 0.1f * n, 1.15f - 0.05f * n);
    }

    /** Heat burns once a second for the stack count; after 5s without new heat, a stack is shed. */
    private static void heatTick() {
        if (HEAT.isEmpty()) return;
        // Two passes. The first walks the map with its iterator, pruning entries that are dead,
        // removed, cooled or not in a class_3218 level, and collecting those due. The second deals
        // the burns outside that walk.
        List<class_1309> due = new ArrayList<>();
        Iterator<Map.Entry<class_1309, Heat>> it = HEAT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Heat> en = it.next();
            class_1309 e = en.getKey();
            Heat h = en.getValue();
            if (e == null || !e.method_5805() || e.method_31481() || h.stacks <= 0
                    || !(e.method_73183() instanceof class_3218)) {
                it.remove();
                continue;
            }
            // An entry is due once its next burn clock has arrived.
            if (h.next <= clock) due.add(e);
        }
        for (class_1309 e : due) {
            Heat h = HEAT.get(e);
            if (h == null || h.stacks <= 0 || !(e.method_73183() instanceof class_3218 level)) continue;
            // The next burn comes 20 ticks later. Each burn deals the stack count, so 4 stacks
            // deal 4 per second.
            h.next = clock + 20;
            int n = h.stacks;
            // a dead or removed owner gets no credit; the burn still lands
            class_1657 owner = h.owner != null && h.owner.method_5805() && !h.owner.method_31481()
                    ? h.owner : null;
            burn(level, owner, e, n);
            class_243 c = center(e);
            Vfx.embers(level, c, FIRE.core(), n, e.method_17681() * 0.4);
            if (h.molten) {
                Vfx.flare(level, c, WHITE_HOT.glow(), 1.1, 6);
                Vfx.smoke(level, top(e), FIRE.smoke(), 2, 0.2, 1.0);
                if (e.method_5805() && !isBoss(e)) // refresh the slow
                    e.method_6092(new class_1293(class_1294.field_5909, 40, 0, false, false,
                            true));
            }
            if (clock - h.last >= 100) { // untouched for 5s: shed one stack
                h.stacks--;
                // Shedding below 5 clears molten so the molten effects can fire again on the next
                // climb.
                if (h.stacks < MAX_HEAT) h.molten = false;
            }
        }
    }

    // =====================================================================================
    // hazards (burning pool / scorch seam / cinder patch)
    // =====================================================================================

    private static void pool(class_3218 level, class_1657 p, class_243 at, double r, int ticks, boolean drawn) {
        // drawn means the caller already drew cracks. The aura is drawn either way, and pools
        // start pulsing on the next hazard tick.
        addHazard(new Hazard(p, level, POOL, at, at, r, clock, clock + ticks));
        if (!drawn) Vfx.groundCrack(level, at, r, FIRE);
        Vfx.aura(level, at, FIRE, r);
    }

    private static void seam(class_3218 level, class_1657 p, class_243 a, class_243 b, double halfWidth,
            int ticks, boolean drawn) {
        // For a seam, from and to are its ends and r is a half width.
        addHazard(new Hazard(p, level, SEAM, a, b, halfWidth, clock, clock + ticks));
        if (!drawn) crackSeam(level, a, b);
    }

    private static void patch(class_3218 level, class_1657 p, class_243 at, double r, int ticks, boolean drawn) {
        addHazard(new Hazard(p, level, PATCH, at, at, r, clock, clock + ticks));
        if (!drawn) Vfx.groundCrack(level, at, r, FIRE);
    }

    private static void addHazard(Hazard h) {
        // A player keeps at most 6 hazards: their oldest is dropped before a seventh is added. The
        // whole list is capped at 48 by dropping the oldest overall.
        int mine = 0;
        for (Hazard o : HAZARDS) if (o.owner() == h.owner()) mine++;
        if (mine >= 6) {
            for (int i = 0; i < HAZARDS.size(); i++)
                if (HAZARDS.get(i).owner() == h.owner()) {
                    HAZARDS.remove(i);
                    break;
                }
        }
        if (HAZARDS.size() >= 48) HAZARDS.remove(0);
        HAZARDS.add(h);
    }

    private static List<Hazard> ownHazards(class_1657 p, double within) {
        List<Hazard> out = new ArrayList<>();
        class_243 q = p.method_73189();
        for (Hazard h : HAZARDS) {
            // Only live hazards of this player on the player's level count. Distance is measured
            // to the hazard's edge, so a pool of radius 3 centered 26 away is within 24.
            if (h.owner() != p || h.until() <= clock || h.level() != p.method_73183()) continue;
            double d = h.kind() == SEAM ? flatDist(q, closest(q, h.from(), h.to()))
                    : flatDist(q, h.from());
            if (d - h.r() <= within) out.add(h);
        }
        return out;
    }

    /** The wearer stands in one of their own hazards. */
    static boolean inOwnMagma(class_1657 p) {
        for (Hazard h : HAZARDS)
            if (h.owner() == p && h.until() > clock && h.level() == p.method_73183() && inside(h, p))
                return true;
        return false;
    }

    private static boolean inside(Hazard h, class_1309 e) {
        // Vertical tolerance is 1.5. r is a radius for pools and patches and a half width for
        // seams.
        return h.kind() == SEAM ? onSegment(e, h.from(), h.to(), h.r(), 1.5)
                : inCircle(e, h.from(), h.r(), 1.5);
    }

    private static List<class_1309> victims(Hazard h) {
        // The search sphere covers the whole seam (half its length plus half width plus 3), and
        // inside() then filters exactly.
        if (h.kind() == SEAM) {
            class_243 mid = h.from().method_35590(h.to(), 0.5);
            return GearKit.enemies(h.level(), h.owner(), mid,
                    h.from().method_1022(h.to()) / 2.0 + h.r() + 3).stream()
                    .filter(e -> inside(h, e)).toList();
        }
        return GearKit.enemies(h.level(), h.owner(), h.from(), h.r() + 3).stream()
                .filter(e -> inside(h, e)).toList();
    }

    /** Contact burn every 0.5s (strongest hazard per owner wins), heat every 1s,
     *  and pools slow; all damage is credited to the owner. */
    private static void hazardTick() {
        if (HAZARDS.isEmpty()) return;
        // Hazards that have expired, or whose owner died, was removed or left the hazard's level,
        // are dropped first.
        HAZARDS.removeIf(h -> h.until() <= clock || !alive(h.owner(), h.level()));
        // Contact damage comes every 10 ticks and heat every 20. Both use the shared clock, so all
        // hazards pulse on the same ticks.
        boolean pulse = clock % 10 == 0;
        boolean heatPulse = clock % 20 == 0;
        Map<class_1657, Map<class_1309, float[]>> hits = new HashMap<>();
        for (Hazard h : new ArrayList<>(HAZARDS)) {
            class_3218 level = h.level();
            class_5819 rnd = level.method_8409();
            long age = clock - h.born();
            long left = h.until() - clock;
            boolean big = h.r() >= 5;
            // Hazards of radius 5 or more count as big: they shed twice the embers and redraw
            // cracks every 40 ticks instead of 60, but not in their last 40 ticks.
            if (age > 0 && age % 20 == 0)
                for (int i = 0; i < (big ? 4 : 2); i++)
                    Vfx.embers(level, somewhere(h, rnd), FIRE.core(), 3, 0.3);
            if (age % 40 == 20)
                Vfx.smoke(level, somewhere(h, rnd).method_1031(0, 0.3, 0), FIRE.smoke(), 2, 0.4, 1.2);
            if (age > 0 && age % (big ? 40 : 60) == 0 && left >= 40) {
                if (h.kind() == SEAM) crackSeam(level, h.from(), h.to());
                else Vfx.groundCrack(level, h.from(), h.r(), FIRE);
            }
            if (!pulse) continue;
            // For each owner, each victim keeps its strongest dose: 1.5 from a pool or seam, 1
            // from a patch, plus a slow flag if any pool touches it. Two pools of one owner burn
            // for 1.5 once, while hazards of different owners each apply.
            Map<class_1309, float[]> mine = hits.computeIfAbsent(h.owner(), k -> new HashMap<>());
            for (class_1309 e : victims(h)) {
                float[] strongest = mine.computeIfAbsent(e, k -> new float[2]);
                strongest[0] = Math.max(strongest[0], h.kind() == PATCH ? 1f : 1.5f);
                if (h.kind() == POOL) strongest[1] = 1;
            }
        }
        // Burns apply after gathering, credited to each owner. The slow lasts 20 ticks and is
        // renewed every 10 while the victim stays in a pool.
        hits.forEach((owner, map) -> map.forEach((e, dose) -> {
            if (!e.method_5805() || !(e.method_73183() instanceof class_3218 level)) return;
            burn(level, owner, e, dose[0]);
            // Hazard heat is capped at 3, so standing in fire alone never makes a foe molten.
            if (heatPulse) heat(level, owner, e, 1, 3);
            if (dose[1] > 0 && e.method_5805() && !isBoss(e))
                e.method_6092(new class_1293(class_1294.field_5909, 20, 0, false, false, true));
        }));
    }

    private static class_243 somewhere(Hazard h, class_5819 rnd) {
        if (h.kind() == SEAM) {
            class_243 q = h.from().method_35590(h.to(), rnd.method_43058());
            return q.method_1031((rnd.method_43058() - 0.5) * h.r() * 2, 0.15,
                    (rnd.method_43058() - 0.5) * h.r() * 2);
        }
        double a = rnd.method_43058() * Math.PI * 2;
        // Taking the square root of the random radius spreads points evenly over the disk's area
        // rather than bunching them at the center.
        double d = Math.sqrt(rnd.method_43058()) * h.r();
        return h.from().method_1031(Math.cos(a) * d, 0.15, Math.sin(a) * d);
    }

    /** A ground crack every 2.5 blocks along a seam. */
    private static void crackSeam(class_3218 level, class_243 a, class_243 b) {
        // One crack every 2.5 blocks, including both ends: a 7-block seam gives n = 3 and four
        // cracks, at 0, 1/3, 2/3 and 1.
        int n = Math.max(1, (int) Math.ceil(a.method_1022(b) / 2.5));
        for (int i = 0; i <= n; i++)
            Vfx.groundCrack(level, a.method_35590(b, i / (double) n), 1, FIRE);
    }

    // =====================================================================================
    // globs (slag)
    // =====================================================================================

    private static Glob glob(class_3218 level, class_1657 owner, class_243 from, class_243 vel, float dmg,
            int heat, double burst, boolean patch) {
        Glob g = new Glob(level, owner, from, vel, dmg, heat, burst, patch);
        // The glob is staged in NEW_GLOBS and also returned, so the caller can adjust gravity,
        // life and homing before its first step.
        NEW_GLOBS.add(g);
        return g;
    }

    /** One glob tick: gravity, optional homing, then the nearest entity or block hit bursts it. */
    private static boolean stepGlob(Glob g) {
        if (!alive(g.owner, g.level)) return true;
        g.age++;
        g.vel = g.vel.method_1031(0, -g.gravity, 0);
        // Gravity applies first. Homing then blends the velocity toward the target direction,
        // scaled to the current speed, by homingStrength.
        if (g.homing != null && g.homing.method_5805() && !g.homing.method_31481()) {
            class_243 to = center(g.homing).method_1020(g.pos);
            if (to.method_1027() > 1.0E-4)
                g.vel = g.vel.method_35590(to.method_1029().method_1021(g.vel.method_1033()), g.homingStrength);
        }
        class_243 from = g.pos;
        class_243 next = from.method_1019(g.vel);
        // Block raycast over this step's motion. On a hit, end becomes the hit point, so the
        // entity test below stops at the wall.
        class_3965 block = g.level.method_17742(new class_3959(from, next,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, g.owner));
        boolean wall = block.method_17783() != class_239.class_240.field_1333;
        class_243 end = wall ? block.method_17784() : next;
        class_243 hitAt = null;
        double bestD = Double.MAX_VALUE;
        // Candidates come from a sphere around the segment's midpoint. Each box is inflated by
        // radius, a glob already inside a box hits at its start, and the hit nearest the start
        // wins.
        for (class_1309 e : GearKit.enemies(g.level, g.owner, from.method_1019(end).method_1021(0.5),
                g.radius + end.method_1022(from) / 2.0 + 4)) {
            class_238 box = e.method_5829().method_1014(g.radius);
            class_243 at = box.method_1006(from) ? from : box.method_992(from, end).orElse(null);
            if (at != null && at.method_1025(from) < bestD) {
                bestD = at.method_1025(from);
                hitAt = at;
            }
        }
        // A foe on the path bursts the glob before a wall does, since that path was already cut
        // short at the wall.
        if (hitAt != null) {
            burstGlob(g, hitAt);
            return true;
        }
        if (wall) {
            burstGlob(g, end);
            return true;
        }
        g.pos = next;
        Vfx.trail(g.level, g.pos, FIRE, 0.45);
        if (g.age % 2 == 0) Vfx.embers(g.level, g.pos, FIRE.core(), 1, 0.05);
        // Expiry is checked after moving, so the glob bursts where it ends its last step.
        if (g.age >= g.life) {
            burstGlob(g, g.pos);
            return true;
        }
        return false;
    }

    private static void burstGlob(Glob g, class_243 at) {
        class_3218 level = g.level;
        class_1657 p = g.owner;
        for (class_1309 e : foes(level, p, at, g.burst)) {
            hit(level, p, e, g.dmg, false);
            heat(level, p, e, g.heat);
            // Staff resonance is added per foe caught: 1.5 for volley globs, 1 for eruption globs.
            resonate(p, STAFF, g.patch ? 1.5f : 1f);
        }
        Vfx.impact(level, at, FIRE, 0.8);
        Vfx.embers(level, at, FIRE.core(), 6, g.burst * 0.5);
        if (g.patch) {
            // A patch needs ground no more than 1.5 below the burst. floor scans only from 0.3
            // above down a short depth, so bursts in the air or high on a wall leave none.
            class_243 f = floor(level, at, 0.3, 2);
            if (f != null && at.field_1351 - f.field_1351 <= 1.5) patch(level, p, f, 1.2, 60, false);
        }
        sfx(level, at, "bolt.meteor.impact", 0.8f, 1.3f);
    }

    // =====================================================================================
    // meteors
    // =====================================================================================

    private static void meteor(class_3218 level, class_1657 p, class_243 from, class_243 at, int fall, double r,
            float dmg, int kind) {
        // The meteor is staged for the tracker; its telegraph and first trail frame are drawn now
        // and last the fall time.
        Meteor m = new Meteor(level, p, from, at, fall, r, dmg, kind);
        NEW_METEORS.add(m);
        Vfx.telegraphCircle(level, at, r, m.fall, FIRE);
        Vfx.meteorTrail(level, from, at.method_1020(from).method_1021(1.0 / m.fall),
                kind == GREAT ? WHITE_HOT : FIRE);
        sfx(level, from, "bolt.meteor.launch", 1.6f, 0.9f);
    }

    private static boolean stepMeteor(Meteor m) {
        if (!alive(m.owner, m.level)) return true;
        m.age++;
        // The meteor impacts on the step where age reaches fall, so with fall 18 it lands on its
        // 18th step.
        if (m.age < m.fall) {
            class_243 vel = m.at.method_1020(m.from).method_1021(1.0 / m.fall);
            Vfx.meteorTrail(m.level, m.from.method_35590(m.at, m.age / (double) m.fall), vel,
                    m.kind == GREAT ? WHITE_HOT : FIRE);
            return false;
        }
        impact(m);
        return true;
    }

    private static void impact(Meteor m) {
        class_3218 level = m.level;
        class_1657 p = m.owner;
        class_243 at = m.at;
        // Kinds differ in heat and aftermath. GREAT adds 3 heat, a strong shove and a 3.5 pool for
        // 120 ticks. CINDER adds 1 heat and leaves no hazard. LEAP adds 1 heat and a 1.2 patch.
        // METEOR adds 2 heat, a shove and a 1.5 patch for 80 ticks. Only GREAT and METEOR feed
        // staff resonance.
        switch (m.kind) {
            case GREAT -> {
                for (class_1309 e : foes(level, p, at, m.r)) {
                    hit(level, p, e, m.dmg, false);
                    heat(level, p, e, 3);
                    shove(e, at, 1.0, 0.6);
                    resonate(p, STAFF, 1f);
                }
                Vfx.heavyImpact(level, at, WHITE_HOT, 2.0);
                Vfx.nova(level, at.method_1031(0, 0.5, 0), FIRE, 5);
                Vfx.groundCrack(level, at, 5, FIRE);
                pool(level, p, at, 3.5, 120, true); // 6s pool
                sfx(level, at, "weapon." + STAFF + ".impact", 2f, 0.8f);
            }
            case CINDER -> {
                for (class_1309 e : foes(level, p, at, m.r)) {
                    hit(level, p, e, m.dmg, false);
                    heat(level, p, e, 1);
                }
                Vfx.explosion(level, at.method_1031(0, 0.3, 0), FIRE, 2);
                sfx(level, at, "bolt.meteor.impact", 1.2f, 1.1f);
            }
            case LEAP -> { // the leap's follow-up meteors: the landing AOE already fired
                for (class_1309 e : foes(level, p, at, m.r)) {
                    hit(level, p, e, m.dmg, false);
                    heat(level, p, e, 1);
                }
                Vfx.explosion(level, at.method_1031(0, 0.3, 0), FIRE, 2.5);
                Vfx.groundCrack(level, at, 2, FIRE);
                patch(level, p, at, 1.2, 60, true);
                sfx(level, at, "bolt.meteor.impact", 1.4f, 1f);
            }
            default -> { // METEOR
                for (class_1309 e : foes(level, p, at, m.r)) {
                    hit(level, p, e, m.dmg, false);
                    heat(level, p, e, 2);
                    shove(e, at, 0.4, 0.5);
                    resonate(p, STAFF, 1f);
                }
                Vfx.heavyImpact(level, at, FIRE, 0.9);
                Vfx.groundCrack(level, at, 2.5, FIRE);
                patch(level, p, at, 1.5, 80, true);
                sfx(level, at, "bolt.meteor.impact", 1.8f, 1f);
            }
        }
    }

    // =====================================================================================
    // scheduler, safe tick
    // =====================================================================================

    private static void later(class_3218 level, class_1657 p, int ticks, Runnable r) {
        // The minimum delay is 1 tick. The player is checked again at run time, so a task for a
        // player who died, was removed or changed level is silently dropped.
        PENDING.add(new Task(clock + Math.max(1, ticks), () -> {
            if (alive(p, level)) r.run();
        }));
    }

    private static void soon(class_3218 level, class_1657 p, int ticks, Runnable r) {
        // A zero or negative delay runs inline, before the caller continues.
        if (ticks <= 0) r.run();
        else later(level, p, ticks, r);
    }

    private static void repeat(class_3218 level, class_1657 p, int first, int every, int times,
            IntConsumer step) {
        // All steps are queued at once as separate tasks at first + every × i, each passed its
        // index. For example, first 5, every 5 and times 2 run at 5 and 10.
        for (int i = 0; i < times; i++) {
            int n = i;
            later(level, p, first + every * i, () -> step.accept(n));
        }
    }

    private static boolean alive(class_1657 p, class_3218 level) {
        // The level is compared by identity, so changing levels ends trackers and cancels the
        // player's tasks.
        return p.method_5805() && !p.method_31481() && p.method_73183() == level;
    }

    private static void tick(MinecraftServer server) {
        // Each tick runs in this order: advance the clock, merge and run due tasks, burn heat,
        // pulse hazards, step and then merge globs and meteors, step leaps and rushes, draw aiming
        // tells every 4 ticks, and clean up every 200 ticks.
        clock++;
        if (!PENDING.isEmpty()) {
            TASKS.addAll(PENDING);
            PENDING.clear();
        }
        if (!TASKS.isEmpty()) {
            List<Task> due = new ArrayList<>();
            // Due tasks are moved into a separate list before any runs, so tasks that schedule
            // more work only touch PENDING.
            TASKS.removeIf(t -> t.at() <= clock && due.add(t));
            // Each task runs on its own, so one failure is logged and the rest still run.
            for (Task t : due) guard("task", t.run());
        }
        guard("heat", PyraxisArsenal::heatTick);
        guard("hazards", PyraxisArsenal::hazardTick);
        // A glob is removed when its step returns true or throws.
        if (!GLOBS.isEmpty()) GLOBS.removeIf(g -> stepSafely(() -> stepGlob(g)));
        if (!NEW_GLOBS.isEmpty()) {
            GLOBS.addAll(NEW_GLOBS);
            NEW_GLOBS.clear();
        }
        if (!METEORS.isEmpty()) METEORS.removeIf(m -> stepSafely(() -> stepMeteor(m)));
        if (!NEW_METEORS.isEmpty()) {
            METEORS.addAll(NEW_METEORS);
            NEW_METEORS.clear();
        }
        if (!LEAPS.isEmpty()) LEAPS.removeIf(l -> stepSafely(() -> stepLeap(l)));
        if (!RUSHES.isEmpty()) RUSHES.removeIf(r -> stepSafely(() -> stepRush(r)));
        if (clock % 4 == 0) guard("tells", () -> playerTells(server));
        if (clock % 200 == 0) { // 10s housekeeping: drop expired deadlines
            NO_FALL.values().removeIf(until -> until < clock);
            SEAR_UNTIL.values().removeIf(until -> until < clock);
            UNBOUND_UNTIL.values().removeIf(until -> until < clock);
        }
    }

    /**
     * Only RuntimeException is caught and logged; any other throwable propagates.
     */
    private static boolean stepSafely(Step s) {
        try {
            return s.step();
        } catch (RuntimeException ex) {
            MysticalTerrain.LOGGER.error("Pyraxis gear tracker failed", ex);
            return true; // drop this tracker so one bad entry can't fail every tick
        }
    }

    private static void guard(String what, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException ex) {
            MysticalTerrain.LOGGER.error("Pyraxis gear " + what + " failed", ex);
        }
    }

    /** Aiming tells for online players charging our gear (4t cadence). */
    private static void playerTells(MinecraftServer server) {
        for (class_3222 p : server.method_3760().method_14571()) {
            if (!p.method_5805() || p.method_7325()) continue;
            class_3218 level = p.method_51469();
            // While a sear window is open, embers show at the blade tip.
            Long sear = SEAR_UNTIL.get(p.method_5667());
            if (sear != null && sear >= clock) Vfx.embers(level, GearKit.tip(p), FIRE.core(), 2, 0.1);
            // The previews below need the player to be using an item that is a MysticWeapon.
            if (!p.method_6115() || !(p.method_6030().method_7909() instanceof MysticWeapon w))
                continue;
            if (FANG.equals(w.gearId())) { // preview the flashpoint target
                // The preview level is p.method_6048() divided by 8, the second argument of
                // Cinderfang's Charge.of, capped at 3. The search uses flashpoint's formula, 10 +
                // 4n, so the ring marks the foe a cast would likely pick.
                int n = Math.min(3, p.method_6048() / 8);
                class_1309 t = brandTarget(level, p, 10 + 4 * n);
                if (t != null) {
                    Vfx.ring(level, t.method_73189(), FIRE.glow(), 0.8 + t.method_17681() * 0.5, 5);
                    Vfx.glint(level, top(t), FIRE.core(), 0.5);
                }
            } else if (STAFF.equals(w.gearId())) {
                // The staff preview divides by 10, its own Charge.of argument, caps at 4, and
                // widens the ring by 0.5 per level from 1.5.
                int n = Math.min(4, p.method_6048() / 10);
                class_243 at = aim(level, p, 32);
                if (at != null) {
                    Vfx.ring(level, at.method_1031(0, 0.1, 0), FIRE.glow(), 1.5 + 0.5 * n, 5);
                    Vfx.beam(level, at, at.method_1031(0, 14, 0), FIRE, 0.08, 5);
                }
            }
        }
    }

    private static void reset() {
        // Every static collection and the clock are cleared, so no deadline or tracker carries
        // into the next server run.
        HEAT.clear();
        TASKS.clear();
        PENDING.clear();
        HAZARDS.clear();
        SEAR_UNTIL.clear();
        UNBOUND_UNTIL.clear();
        NO_FALL.clear();
        CRUSTED.clear();
        GLOBS.clear();
        NEW_GLOBS.clear();
        METEORS.clear();
        NEW_METEORS.clear();

        LEAPS.clear();
        RUSHES.clear();
        clock = 0;
    }

    // =====================================================================================
    // shared helpers
    // =====================================================================================

    /** Clears the target's hurt cooldown, then deals melee or magic damage through GearKit. */
    private static void hit(class_3218 level, class_1657 p, class_1309 e, float dmg, boolean melee) {
        // Zeroing field_6008, the hurt cooldown, lets back-to-back hits in one tick all land, such
        // as a slam's hit followed by its detonation on the same foe.
        if (!e.method_5805() || dmg <= 0) return;
        e.field_6008 = 0;
        if (melee) GearKit.strike(level, p, e, dmg);
        else GearKit.magic(level, p, e, dmg);
    }

    /** Burn damage that ignores the target's hurt cooldown and then restores it,
     *  credited to the player when one is given. */
    private static void burn(class_3218 level, @Nullable class_1657 p, class_1309 e, float dmg) {
        if (!e.method_5805() || dmg <= 0) return;
        int iv = e.field_6008;
        e.field_6008 = 0;
        // Credit uses a damage source built from class_8111.field_42349 and the player; without a
        // player the source is sourceless.
        e.method_64397(level, p != null ? level.method_48963().method_48796(class_8111.field_42349, p)
                : level.method_48963().method_48831(), dmg);
        // Restoring the saved value means burns do not change the target's cooldown for later
        // hits.
        e.field_6008 = iv;
    }

    private static void resonate(class_1657 p, String weapon, float amount) {
        GearState.of(p).addResonance(weapon, amount);
    }

    private static boolean isBoss(class_1309 e) {
        // A MysticalBoss decides for itself; otherwise only class_1510 and class_1528 instances
        // count.
        return e instanceof MysticalBoss b ? b.isBoss()
                : e instanceof class_1510 || e instanceof class_1528;
    }

    /** Horizontal knockback scaled by knockback resistance. */
    private static void shove(class_1309 e, class_243 from, double strength, double lift) {
        // k = 1 − clamped knockback resistance, so 0.6 resistance leaves 40% of the push and full
        // resistance skips it.
        double k = 1 - class_3532.method_15350(e.method_45325(class_5134.field_23718), 0, 1);
        if (k <= 0) return;
        class_243 d = new class_243(e.method_23317() - from.field_1352, 0, e.method_23321() - from.field_1350);
        // A foe exactly over the origin is pushed along class_243.field_1353 instead of a
        // normalized zero vector.
        d = d.method_1027() < 1.0E-4 ? class_243.field_1353 : d.method_1029();
        e.method_5762(d.field_1352 * strength * k, lift * k, d.field_1350 * strength * k);
        e.field_6037 = true;
    }

    /** X/Z pull toward a point, scaled by knockback resistance. */
    private static void pull(class_1309 e, class_243 to, double strength, double lift) {
        double k = 1 - class_3532.method_15350(e.method_45325(class_5134.field_23718), 0, 1);
        class_243 d = new class_243(to.field_1352 - e.method_23317(), 0, to.field_1350 - e.method_23321());
        // Foes within 1 block horizontally, or with full resistance, are left alone.
        if (k <= 0 || d.method_1027() < 1) return;
        d = d.method_1029();
        e.method_5762(d.field_1352 * strength * k, lift * k, d.field_1350 * strength * k);
        e.field_6037 = true;
    }

    private static void launch(class_1309 e, double up) {
        double k = 1 - class_3532.method_15350(e.method_45325(class_5134.field_23718), 0, 1);
        if (k > 0) {
            e.method_5762(0, up * k, 0);
            e.field_6037 = true;
        }
    }

    /** Grant fall immunity for the given ticks. */
    private static void noFall(class_1657 p, int ticks) {
        // Merging with Long::max keeps the later expiry, so a short grant never cuts short a
        // longer one.
        NO_FALL.merge(p.method_5667(), clock + ticks, Long::max);
    }

    /** True when the space just ahead is obstructed both at the feet and half a block higher. */
    private static boolean blocked(class_3218 level, class_1657 p, class_243 dir) {
        class_238 box = p.method_5829().method_989(dir.field_1352 * 0.8, 0.05, dir.field_1350 * 0.8);
        // The way counts as blocked only when both the box 0.8 ahead and the same box 0.55 higher
        // collide, so a low step does not stop the rush.
        return !level.method_8587(p, box) && !level.method_8587(p, box.method_989(0, 0.55, 0));
    }

    /**
     * Target for Flashpoint: the nearest visible foe the look ray passes through, else the
     * visible foe best aligned with the ray ({@code miss/along}), if close enough to it.
     */
    private static @Nullable class_1309 brandTarget(class_3218 level, class_1657 p, double range) {
        class_243 eye = GearKit.eye(p);
        class_243 look = p.method_5720();
        class_243 end = eye.method_1019(look.method_1021(range));
        class_1309 direct = null;
        double directD = Double.MAX_VALUE;
        class_1309 near = null;
        double nearScore = Double.MAX_VALUE;
        // The candidate sphere sits halfway along the ray, with a radius of half the range plus 3.
        for (class_1309 e : GearKit.enemies(level, p, eye.method_1019(look.method_1021(range / 2.0)), range / 2.0 + 3)) {
            class_238 box = e.method_5829().method_1014(0.25);
            // an eye already inside the box counts as a direct hit
            Optional<class_243> through = box.method_1006(eye) ? Optional.of(eye) : box.method_992(eye, end);
            if (through.isPresent()) {
                // Direct ray hits win, nearest first, and need p.method_6057(e) to hold.
                double d = through.get().method_1025(eye);
                if (d < directD && p.method_6057(e)) {
                    direct = e;
                    directD = d;
                }
                continue;
            }
            class_243 to = center(e).method_1020(eye);
            // along is the projection onto the look ray. miss is the distance from the foe's
            // inflated box to the ray point at that depth.
            double along = to.method_1026(look);
            if (along < 0.5 || along > range) continue; // behind us, or out of range
            double miss = Math.sqrt(box.method_49271(eye.method_1019(look.method_1021(along))));
            // miss / along favors farther foes for the same miss: a miss of 1 at along 10 scores
            // 0.1, beating 0.25 at along 4.
            double score = miss / along;
            // close to the ray, or within ~16° of it
            boolean close = miss <= 0.6 + 0.2 * along || to.method_1029().method_1026(look) > 0.96;
            if (close && score < nearScore && p.method_6057(e)) {
                near = e;
                nearScore = score;
            }
        }
        return direct != null ? direct : near;
    }

    /** Teleport behind the target, or to its near side, facing it. Without a clear spot,
     *  succeeds only if already in reach. */
    private static boolean blink(class_3218 level, class_1657 p, class_1309 t) {
        class_243 from = p.method_73189();
        // The offset from the target is 1.6 plus half its width, so 1.9 for a 0.6-wide target.
        double back = 1.6 + t.method_17681() * 0.5;
        // behind uses the target's own yaw. side sits on the player's side of it, or opposite the
        // player's flat look when the two overlap.
        class_243 behind = t.method_73189().method_1019(class_243.method_1030(0, t.method_36454()).method_1021(-back));
        class_243 toMe = new class_243(from.field_1352 - t.method_23317(), 0, from.field_1350 - t.method_23321());
        class_243 side = t.method_73189().method_1019((toMe.method_1027() < 1.0E-4
                ? GearKit.flatLook(p).method_1021(-1) : toMe.method_1029()).method_1021(back));
        class_243 to = null;
        // behind is tried first. Each spot snaps to a floor from 1 above to 3 below and is
        // accepted if the player's box moved there does not collide.
        for (class_243 c : new class_243[] {behind, side}) {
            class_243 g = floor(level, c, 1, 3);
            class_243 spot = g != null ? g : c;
            if (level.method_8587(p, p.method_5829().method_997(spot.method_1020(from)))) {
                to = spot;
                break;
            }
        }
        // With no clear spot, the blink succeeds without moving only if the player is within 4
        // plus half the target's width.
        if (to == null) return p.method_5739(t) <= 4 + t.method_17681() * 0.5;
        class_243 path = to.method_1020(from);
        Vfx.dashTrail(level, from.method_1031(0, 1, 0), to.method_1031(0, 1, 0), FIRE);
        if (path.method_1027() > 1.0E-4)
            Vfx.streaks(level, from.method_1031(0, 1, 0), path.method_1029(), FIRE, 12);
        Vfx.flare(level, from.method_1031(0, 1, 0), FIRE.glow(), 1.8, 6);
        // Yaw and pitch aim from the destination's eye height at the target's center.
        class_243 look = center(t).method_1020(to.method_1031(0, p.method_5751(), 0));
        float yaw = (float) (class_3532.method_15349(look.field_1350, look.field_1352) * 57.2957763671875) - 90;
        float pitch = (float) -(class_3532.method_15349(look.field_1351,
                Math.sqrt(look.field_1352 * look.field_1352 + look.field_1350 * look.field_1350))
                * 57.2957763671875);
        p.method_48105(level, to.field_1352, to.field_1351, to.field_1350, Set.of(), yaw, pitch, true);
        p.method_38785();
        noFall(p, 20);
        return true;
    }

    private static List<class_1309> foes(class_3218 level, class_1657 p, class_243 at, double r) {
        // A broad search of r + 5 is followed by an exact box distance of r or less, so a foe
        // counts when any part of its box reaches r. For example, a box edge 3.9 away counts at r
        // = 4 even if the feet are 4.2 away.
        return GearKit.enemies(level, p, at, r + 5).stream()
                .filter(e -> boxDist(e.method_5829(), at) <= r).toList();
    }

    /** Shortest 3D distance from a point to a box (0 when inside). */
    private static double boxDist(class_238 b, class_243 at) {
        // Per axis, the gap is zero inside the box's span, else the distance to the nearer face: x
        // 2 past the max with y and z inside gives 2.
        double dx = Math.max(Math.max(b.field_1323 - at.field_1352, 0), at.field_1352 - b.field_1320);
        double dy = Math.max(Math.max(b.field_1322 - at.field_1351, 0), at.field_1351 - b.field_1325);
        double dz = Math.max(Math.max(b.field_1321 - at.field_1350, 0), at.field_1350 - b.field_1324);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double flatDist(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352;
        double dz = a.field_1350 - b.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Closest point on segment a-b to q (flat). */
    private static class_243 closest(class_243 q, class_243 a, class_243 b) {
        double abx = b.field_1352 - a.field_1352;
        double abz = b.field_1350 - a.field_1350;
        double len2 = abx * abx + abz * abz;
        // The projection is clamped to 0 to 1, and a near-zero segment collapses to a. The lerp is
        // 3D, so y follows the segment's slope.
        double t = len2 < 1.0E-6 ? 0
                : class_3532.method_15350(((q.field_1352 - a.field_1352) * abx + (q.field_1350 - a.field_1350) * abz)
                        / len2, 0, 1);
        return a.method_35590(b, t);
    }

    private static boolean onSegment(class_1309 e, class_243 a, class_243 b, double halfWidth, double dy) {
        class_243 q = e.method_73189();
        class_243 k = closest(q, a, b);
        // The horizontal test widens by half the entity's width, while the vertical test compares
        // feet to the segment point's height.
        return flatDist(q, k) <= halfWidth + e.method_17681() * 0.5
                && Math.abs(q.field_1351 - k.field_1351) <= dy;
    }

    private static boolean inCircle(class_1309 e, class_243 c, double r, double dy) {
        return flatDist(e.method_73189(), c) <= r + e.method_17681() * 0.5
                && Math.abs(e.method_23318() - c.field_1351) <= dy;
    }

    private static class_243 flat(class_243 v) {
        return new class_243(v.field_1352, 0, v.field_1350);
    }

    private static class_243 center(class_1309 e) {
        return e.method_5829().method_1005();
    }

    private static class_243 top(class_1309 e) {
        return e.method_73189().method_1031(0, e.method_17682() + 0.3, 0);
    }

    private static class_243 chest(class_1657 p) {
        return p.method_73189().method_1031(0, 1.2, 0);
    }

    private static float yawTo(class_243 from, class_243 to) {
        return (float) (class_3532.method_15349(to.field_1350 - from.field_1350, to.field_1352 - from.field_1352)
                * 57.2957763671875) - 90;
    }

    private static class_243 clipTo(class_3218 level, class_1657 p, class_243 from, class_243 dir, double range) {
        // Returns the block hit point, or the ray's end point when nothing is hit.
        return level.method_17742(new class_3959(from, from.method_1019(dir.method_1021(range)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p)).method_17784();
    }

    /** Ground point along the look ray: just before the block hit, or at full range on a miss
     *  (with a deeper ground scan). */
    private static @Nullable class_243 aim(class_3218 level, class_1657 p, double range) {
        class_243 from = GearKit.eye(p);
        class_243 look = p.method_5720();
        class_3965 hit = level.method_17742(new class_3959(from, from.method_1019(look.method_1021(range)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
        boolean miss = hit.method_17783() == class_239.class_240.field_1333;
        // On a block hit, the point steps back 0.2 along the look so the floor scan starts on the
        // near side of the face.
        class_243 at = miss ? from.method_1019(look.method_1021(range))
                : hit.method_17784().method_1020(look.method_1021(0.2));
        // The floor scan starts 0.5 above and goes 12 deep on a miss or 8 on a hit; null means no
        // ground was found.
        return floor(level, at, 0.5, miss ? 12 : 8);
    }

    private static class_243 ground(class_3218 level, class_243 at) {
        // Falls back to the input point when no floor lies between 1.5 above and about 8 below.
        class_243 g = floor(level, at, 1.5, 8);
        return g != null ? g : at;
    }

    /** Scans down from {@code up} above the point for the top of a solid block or fluid. */
    private static @Nullable class_243 floor(class_3218 level, class_243 at, double up, int depth) {
        class_2338.class_2339 cur = class_2338.method_49637(at.field_1352, at.field_1351 + up, at.field_1350)
                .method_25503();
        // Visits depth + ceil(up) + 1 blocks going down: up 1.5 with depth 8 checks 11, from 1.5
        // above to about 9 below. It returns the top of the first collision shape or fluid
        // surface.
        for (int i = 0; i < depth + (int) Math.ceil(up) + 1; i++) {
            class_2680 s = level.method_8320(cur);
            class_265 shape = s.method_26220(level, cur);
            if (!shape.method_1110())
                return new class_243(at.field_1352, cur.method_10264()
                        + shape.method_1105(class_2350.class_2351.field_11052), at.field_1350);
            // a fluid surface counts as ground too
            class_3610 fluid = s.method_26227();
            if (!fluid.method_15769())
                return new class_243(at.field_1352, cur.method_10264() + fluid.method_15763(level, cur), at.field_1350);
            cur.method_10100(0, -1, 0);
        }
        return null;
    }

    private static void sfx(class_3218 level, class_243 at, String key, float volume, float pitch) {
        class_3414 e = BossSounds.event(key);
        // Keys with no registered event play nothing. Pitch is jittered between 95% and 105% of
        // the requested value.
        if (e != null) level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, e,
                class_3419.field_15248, volume,
                pitch * (0.95f + level.method_8409().method_43057() * 0.1f));
    }
}
