/*
 * Runs a player gear set's abilities entirely on the server: three weapons' actives and passives
 * plus armor hooks, built around a per-foe thorn counter that blooms at five stacks and is later
 * harvested for damage and pooled healing. Abilities apply their immediate effects at once and
 * schedule follow-ups through later(). Multi-tick effects (darts, lunges, glides, tempests,
 * brambles, glamours, beguiles, echoes) live in static lists and maps that tick() steps once per
 * server tick against the class's own clock counter. The constructor registers the tick,
 * server-stop reset and damage-cancel hooks once. All state is static, shared by every player and
 * keyed by entity, player or UUID.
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
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1550;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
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
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4081;
import net.minecraft.class_5819;
import net.minecraft.class_7260;
import net.minecraft.class_8103;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

/**
 * Lirael's arsenal: the Thornqueen Scepter, the Briar Rapier and the
 * Petalstorm Fan, plus the thorn regalia armor set.
 *
 * <p>Every hit stacks thorns on a foe; five stacks bloom, rooting it and
 * amplifying the damage it takes. Harvesting a marked foe turns its thorns
 * into damage and banked healing.</p>
 */
public final class LiraelArsenal extends Arsenal {

    // ── Palette ─────────────────────────────────────────────────────────
    private static final Vfx.Palette FAE = Vfx.Palette.FAE;
    /**
     * Palettes local to this set beside the shared FAE one; THORN and ECLIPSE also attach a debris
     * kind through withDebris.
     */
    private static final Vfx.Palette MOON =
        new Vfx.Palette(0xFFFFFF, 0xB8CCFF, 0x6070A0);
    private static final Vfx.Palette THORN =
        new Vfx.Palette(0xFFE4EC, 0xD8285A, 0x26341E).withDebris(Vfx.Debris.LEAF);
    private static final Vfx.Palette ECLIPSE =
        new Vfx.Palette(0xF4E8FF, 0x9A5CFF, 0x120A1E).withDebris(Vfx.Debris.PETAL);

    private static final Vfx.Debris PETAL = Vfx.Debris.PETAL;
    private static final Vfx.Debris LEAF = Vfx.Debris.LEAF;
    /**
     * Fixed upward direction, passed to Vfx.streaks by Wingbeat Waltz so its streaks rise straight
     * up.
     */
    private static final class_243 UP = new class_243(0, 1, 0);

    /**
     * Gear ids. parry() and holds() compare them with MysticWeapon.gearId(), they name the
     * resonance pool in resonate(), and they are spliced into sound keys of the form
     * "weapon.<id>.<event>".
     */
    private static final String SCEPTER = "thornqueen_scepter";
    private static final String RAPIER = "briar_rapier";
    private static final String FAN = "petalstorm_fan";
    /**
     * GearState cooldown keys: SAP throttles the scepter passive's heal, SCATTER the fan passive's
     * splash, ECHO the Petal Step echo strike, and LAST_BLOOM the armor's death save, whose
     * readiness briarMantle also watches.
     */
    private static final String SAP = "lirael.sap";
    private static final String SCATTER = "lirael.scatter";
    private static final String ECHO = "lirael.echo";
    private static final String LAST_BLOOM = "lirael.last_bloom";

    // ── Tuning ──────────────────────────────────────────────────────────
    private static final int MAX_THORNS = 5;
    /**
     * THORN_LIFE is in ticks and restarts with every new stack, so a foe keeps its stacks while it
     * is hit at least once per 120 ticks. BLOOM_LIFE is the bloom's length, and MAX_DARTS caps the
     * live darts per owner inside dart().
     */
    private static final int THORN_LIFE = 120;
    private static final int BLOOM_LIFE = 100;
    private static final int MAX_DARTS = 20;

    // ── Runtime state ───────────────────────────────────────────────────
    private static final class Thorns {
        /**
         * Per-foe thorn record. stacks stays below MAX_THORNS between blooms; expires and
         * bloomUntil are clock ticks; nextTear spaces movement tears 10 ticks apart; last is the
         * position at the previous tear check; owner and level are refreshed by thorn() and read
         * by thornsTick when it attributes tears.
         */
        int stacks; long expires; long bloomUntil; long nextTear; @Nullable class_243 last;
        @Nullable class_1657 owner; @Nullable class_3218 level;
    }
    private static final class Heal {
        /**
         * Healing pooled over one cast. harvest() adds to owed, settle() pays it out and adds the
         * payout to given so the caster's share of a cast stays at or under 8. streams counts
         * harvests so only four heal trails are drawn, and sounded keeps the harvest sound to one
         * per cast.
         */
        float owed; float given; int streams; boolean sounded;
    }
    private static final class Volley {
        // thorns applied per target across both waves of one volley
        final Map<class_1309, Integer> thorns = new HashMap<>();
    }
    /**
     * Cosine of 100°, about -0.17. parry() refuses a blow whose flat direction dots below this
     * with the flat look, that is more than 100° to either side, which leaves a 200° front arc
     * that can be parried.
     */
    private static final double COS_100 = Math.cos(Math.toRadians(100));

    @FunctionalInterface
    private interface OnDart { void hit(Dart d, class_1309 e, class_243 at); }
    /**
     * A scripted projectile stepped by stepDart. kind picks the trail (0 volley, 1 moonfall shard,
     * anything else riposte crescent); life is its tick budget; speed ramps by accel up to
     * maxSpeed; homing is the steering blend toward target once age passes homingDelay; pierce is
     * how many extra foes it may pass through; hit keeps one strike per foe; radius inflates the
     * hit test.
     */
    private static final class Dart {
        final class_3218 level; final class_1657 owner; final int kind;
        class_243 pos; class_243 vel; int age; final int life; int homingDelay;
        double speed; double maxSpeed; double accel; double homing;
        @Nullable class_1309 target;
        int pierce; final Set<class_1309> hit = new HashSet<>();
        float dmg; @Nullable OnDart onHit; final double radius;
        Dart(class_3218 level, class_1657 owner, int kind,
             class_243 pos, class_243 vel, int life, double radius) {
            this.level = level; this.owner = owner; this.kind = kind;
            this.pos = pos; this.vel = vel; this.life = life; this.radius = radius;
            // maxSpeed starts equal to the launch speed, so a dart whose caller leaves accel at
            // zero keeps flying at its launch speed.
            this.speed = vel.method_1033(); this.maxSpeed = speed;
        }
    }

    /**
     * A multi-tick dash stepped by stepLunge. Each tick pushes the player along dir at speed for
     * up to ticks ticks and cuts foes on the path between prev and the chest point; hit keeps each
     * foe struck once, and done ends it early (a feint's first contact or a newer lunge of the
     * same player).
     */
    private static final class Lunge {
        final class_3218 level; final class_1657 p; final class_243 dir;
        final int ticks; final double speed; final float pw;
        final boolean empowered; final boolean feint; // feint: stops at the first foe it cuts
        final class_243 start;
        final Set<class_1309> hit = new HashSet<>();
        class_243 prev; int age; boolean done;
        Lunge(class_3218 level, class_1657 p, class_243 dir, int ticks,
              double speed, float pw, boolean empowered, boolean feint) {
            this.level = level; this.p = p; this.dir = dir; this.ticks = ticks;
            this.speed = speed; this.pw = pw; this.empowered = empowered; this.feint = feint;
            // start and prev both begin at the chest, so the first tick's cut covers the stretch
            // from the launch point and stepLunge can measure the full intended reach from start.
            this.start = chest(p); this.prev = start;
        }
    }
    /**
     * Tracks the glide after Wingbeat Waltz. whirled lets the empowered second whirl fire once,
     * and done lets a newer waltz retire this glide.
     */
    private static final class Glide {
        final class_3218 level; final class_1657 p; final float pw; final boolean empowered;
        int age; boolean whirled; boolean done;
        Glide(class_3218 level, class_1657 p, float pw, boolean empowered) {
            this.level = level; this.p = p; this.pw = pw; this.empowered = empowered;
        }
    }
    /**
     * A walking tornado stepped by stepTempest and ended by burst(). held gains 10 per damage
     * pulse per foe for the empowered beguile check, heal pools the burst's harvests, and scale is
     * the harvest multiplier derived from power.
     */
    private static final class Tempest {
        final class_3218 level; final class_1657 p; final float pw; final float scale;
        // ticks each foe has spent caught in the tempest
        final Map<class_1309, Integer> held = new HashMap<>();
        final boolean empowered;
        // heal banked by the burst's harvests, settled once
        final Heal heal = new Heal();
        class_243 pos; final class_243 dir; int age; final int life; final double r; final int lvl;
        boolean done;
        Tempest(class_3218 level, class_1657 p, class_243 pos, class_243 dir,
                int lvl, float pw, boolean empowered) {
            this.level = level; this.p = p; this.pos = pos;
            this.dir = dir; this.lvl = lvl;
            // Size grows with charge level: lvl 1 gives 60 ticks and radius 2.5, lvl 3 gives 100
            // ticks and radius 3.5. scale maps power linearly, so pw 1.0 gives 1.0 and pw 1.25
            // gives 1.125.
            this.life = 40 + 20 * lvl;
            this.r = 2.0 + 0.5 * lvl;
            this.pw = pw; this.scale = 0.5f + 0.5f * pw; this.empowered = empowered;
        }
    }

    // A short window in which nearby mobs lose track of the player and the
    // next hit becomes a glamour strike.
    private static final class Glamour {
        /**
         * start and until are clock ticks; glamours() measures the track-loss window and the
         * particle rhythm from start.
         */
        final class_1657 p; final long start; final long until;
        Glamour(class_1657 p, long start, long until) { this.p = p; this.start = start; this.until = until; }
    }
    // A mob turned against other hostiles for a few seconds.
    private static final class Beguile {
        /**
         * Keeps the owner and the level, so beguiles() can search foes from the owner's side and
         * drop the mob once it leaves that level or until passes.
         */
        final class_1657 owner; final class_3218 level; final long start; final long until;
        Beguile(class_1657 owner, class_3218 level, long start, long until) {
            this.owner = owner; this.level = level; this.start = start; this.until = until;
        }
    }
    /**
     * Bramble is a damaging patch of radius r around c for one owner, alive from born to until.
     * Echo is a Petal Step afterimage position valid until a tick. Parry is the attacker of a
     * parried blow and its tick. Task is a runnable due at a clock tick.
     */
    private record Bramble(class_1657 owner, class_3218 level, class_243 c, double r, long born, long until) {}
    private record Echo(class_3218 level, class_243 at, long until) {}
    private record Parry(class_1309 attacker, long at) {}
    private record Task(long at, Runnable run) {}

    /**
     * Foe thorn records, weakly keyed so an entity dropped elsewhere can fall out; thornsTick also
     * removes dead, removed or level-changed entries itself.
     */
    private static final Map<class_1309, Thorns> THORNS = new WeakHashMap<>();
    /**
     * later() only appends to PENDING, and tick() moves PENDING into TASKS before running due
     * tasks, so a task that schedules another never touches TASKS during the pass and the new task
     * waits at least until the next tick.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    private static final List<Task> PENDING = new ArrayList<>();
    /**
     * Live multi-tick effects; run() steps each entry once per tick and keeps only those whose
     * step returns false.
     */
    private static final List<Dart> DARTS = new ArrayList<>();
    private static final List<Lunge> LUNGES = new ArrayList<>();
    private static final List<Glide> GLIDES = new ArrayList<>();
    private static final List<Tempest> TEMPESTS = new ArrayList<>();
    private static final List<Bramble> BRAMBLES = new ArrayList<>();
    /**
     * Per-player maps keyed by UUID: the current Petal Step echo, the current glamour, and the
     * last parry waiting for a riposte.
     */
    private static final Map<UUID, Echo> DOUBLES = new HashMap<>();
    private static final Map<UUID, Glamour> GLAMOUR = new HashMap<>();
    /**
     * Beguiled mobs, weakly keyed like THORNS; beguiles() also checks for a null key while
     * iterating.
     */
    private static final Map<class_1308, Beguile> BEGUILED = new WeakHashMap<>();
    private static final Map<UUID, Parry> PARRY = new HashMap<>();
    // A few ticks after a parry in which further hits from the same
    // attacker are deflected too. See `parry`.
    private static final Map<UUID, Parry> FRAMES = new HashMap<>();
    /**
     * Tick of each player's last riposte; thornsongThrust refuses to start within 12 ticks of it.
     */
    private static final Map<UUID, Long> RIPOSTE_AT = new HashMap<>();
    // Last Bloom's bud: until this tick almost all damage is refused
    private static final Map<UUID, Long> BUD_UNTIL = new HashMap<>();
    /**
     * Last tick a bloom sound played per player; stamp() lets one through per 10 ticks.
     */
    private static final Map<UUID, Long> BLOOM_SFX = new HashMap<>();
    // A dart storm plays one impact sound every few ticks, not one per dart
    private static final Map<UUID, Long> DART_SFX = new HashMap<>();
    /**
     * Last observed Last Bloom readiness per player, so briarMantle can react to the change from
     * not ready to ready.
     */
    private static final Map<UUID, Boolean> LAST_READY = new HashMap<>();
    // The Briar Mantle's prick: once per foe every half second, keyed by entity id
    private static final Map<Integer, Long> PRICKED = new HashMap<>();

    /**
     * hooked is static and reset() leaves it set, so the event hooks are registered once per
     * process however many arsenals are built or servers started.
     */
    private static boolean hooked;
    /**
     * The class's own tick counter, raised at the start of each tick(). Every expiry, cooldown and
     * schedule here is measured against it, and reset() returns it to 0 when the server stops.
     */
    private static long clock;

    public LiraelArsenal() {
        super("lirael", "thorn_regalia", FAE);
        // Only the first instance registers; without the guard each construction would add another
        // tick listener and every effect would be stepped several times per tick.
        if (!hooked) {
            hooked = true;
            ServerTickEvents.END_SERVER_TICK.register(LiraelArsenal::tick);
            // Full reset: all runtime state belongs to the server that just
            // stopped and must never leak into the next one.
            ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
            // A successful rapier parry cancels the incoming damage
            ServerLivingEntityEvents.ALLOW_DAMAGE.register(
                (entity, source, amount) -> !(entity instanceof class_3222 p) || !parry(p, source));
        }
    }

    /**
     * Binds each weapon's primary, alternate, charged cast, per-level charge effect and on-hit
     * passive. The numeric arguments go straight to the kit builders and are not read anywhere
     * else in this class.
     */
    @Override
    protected void weapons() {
        // Thornqueen Scepter
        weapon("thornqueen_scepter", 4.0f, -2.4f)
            .primary(Active.of(80, LiraelArsenal::moonlitVolley).empowered(40, 1.2f))
            .alternate(Active.of(200, LiraelArsenal::graspingBriars).empowered(50, 1.25f))
            // The released charge: up to four levels, calling down moonlight columns
            .charge(Charge.of(4, 10)
                .pose(class_1839.field_63380)
                .cast(Active.of(320, LiraelArsenal::moonfall).empowered(60, 1.25f))
                .onLevel(LiraelArsenal::moonfallLevel))
            .passive(LiraelArsenal::thornsap)
            .resonancePerHit(10);

        // Briar Rapier — a thrust, a blink step, and a parry drawn by holding
        weapon("briar_rapier", 7.0f, -2.0f)
            .primary(Active.of(100, LiraelArsenal::thornsongThrust).empowered(30, 1.25f))
            .alternate(Active.of(180, LiraelArsenal::petalStep).empowered(40, 1.25f))
            .charge(Charge.of(1, 5)
                .pose(class_1839.field_8949)
                .cast(Active.of(240, LiraelArsenal::courtlyRiposte).empowered(50, 1.25f))
                .onLevel(LiraelArsenal::riposteLevel))
            .passive(LiraelArsenal::thornbite)
            .resonancePerHit(8);

        // Petalstorm Fan
        weapon("petalstorm_fan", 6.0f, -2.0f)
            .primary(Active.of(100, LiraelArsenal::petalGale).empowered(30, 1.25f))
            .alternate(Active.of(200, LiraelArsenal::wingbeatWaltz).empowered(40, 1.25f))
            // The released charge: a walking tornado of petals
            .charge(Charge.of(3, 10)
                .pose(class_1839.field_8953)
                .cast(Active.of(300, LiraelArsenal::petalTempest).empowered(60, 1.25f))
                .onLevel(LiraelArsenal::tempestLevel))
            .passive(LiraelArsenal::scatteringPetals)
            .resonancePerHit(10);
    }

    /**
     * graceGuard and lastBloom answer whether damage or death may go ahead, so returning false
     * refuses it; moonlitGrace and briarMantle run with the worn piece count, briarPrick reacts
     * after a hit lands, and thornbloom is the set's own active.
     */
    @Override
    protected void armor(ArmorKit set) {
        set.twoPiece(LiraelArsenal::moonlitGrace);   // slow fall while sneaking, regeneration at night
        set.fourPiece(LiraelArsenal::briarMantle);   // shows when Last Bloom is ready
        set.allowDamage(LiraelArsenal::graceGuard);
        set.allowDeath(LiraelArsenal::lastBloom);
        // The Briar Mantle's prick back at melee attackers
        set.onHurt(LiraelArsenal::briarPrick);
        set.active(600, LiraelArsenal::thornbloom);  // petals up, briars out
    }

    // ════════════════════════ Primaries ════════════════════════════════

    // Active I — Moonlit Volley: a fan of homing thorn darts
    static boolean moonlitVolley(GearUse u) {
        // The target list is chosen once and the same Volley object is shared by both waves, so
        // the delayed wave aims at the original targets and the two-thorn cap per foe spans the
        // whole volley. Empowered darts get pierce 1 and can pass through one foe each.
        class_3218 level = u.level(); class_1657 p = u.player();
        float pw = u.power(); int pierce = u.empowered() ? 1 : 0;
        // Up to three targets within 28 blocks; with none found the darts fly unguided along their
        // fan of angles.
        List<class_1309> targets = volleyTargets(level, p, 28, 3);
        Volley v = new Volley();
        volleyWave(level, p, new float[] {-30f, -15f, 0f, 15f, 30f},
            targets, 0, pw, pierce, v);
        class_243 tip = GearKit.tip(p);
        GearKit.muzzle(level, p, MOON, 1.0);
        Vfx.ring(level, tip, MOON.glow(), 0.9, 8);
        Vfx.glint(level, tip, MOON.core(), 1.0);
        Vfx.debris(level, tip, PETAL, FAE.glow(), 5, 0.25);
        // Empowered: a second, narrower wave a beat later
        if (u.empowered()) later(level, p, 6, () -> {
            volleyWave(level, p, new float[] {-10f, 0f, 10f}, targets, 5, pw, pierce, v);
            GearKit.muzzle(level, p, MOON, 0.8);
            Vfx.glint(level, GearKit.tip(p), MOON.core(), 0.8);
            Vfx.debris(level, GearKit.tip(p), PETAL, FAE.glow(), 3, 0.2);
        });
        // Returns true unconditionally, even when no target was found or the dart cap stopped
        // darts from spawning.
        return true;
    }

    /** The looked-at foe first, then the nearest visible foes inside a
     *  narrow cone ahead, up to {@code max}. */
    private static List<class_1309> volleyTargets(class_3218 level, class_1657 p,
                                                  double range, int max) {
        // The looked-at foe goes first without the cone test. Every other foe must be within range
        // of the eye, have a normalized direction whose dot with the look exceeds 0.85 (about 32°
        // off the look at most) and pass p.method_6057(e).
        List<class_1309> out = new ArrayList<>();
        class_1309 first = GearKit.lookTarget(level, p, range);
        if (first != null) out.add(first);
        class_243 eye = GearKit.eye(p);
        class_243 look = p.method_5720();
        List<class_1309> rest = new ArrayList<>();
        for (class_1309 e : GearKit.enemies(level, p, eye, range)) {
            if (e == first) continue;
            class_243 to = center(e).method_1020(eye);
            double d = to.method_1027();
            // The d > 1e-4 test skips a foe centered on the eye, whose direction could not be
            // normalized.
            if (d > 1e-4 && d <= range * range && to.method_1029().method_1026(look) > 0.85
                    && p.method_6057(e)) rest.add(e);
        }
        // Sorted nearest first by squared distance to the eye and appended until max entries; the
        // looked-at foe counts toward max, so at most two extra foes join it when max is 3.
        rest.sort(Comparator.comparingDouble(e -> e.method_5707(eye)));
        for (class_1309 e : rest) {
            if (out.size() >= max) break;
            out.add(e);
        }
        return out;
    }

    /** One wave of darts, spread across the targets; each target takes at
     *  most two thorns from the whole volley. */
    private static void volleyWave(class_3218 level, class_1657 p, float[] yaws,
                                   List<class_1309> targets, int first,
                                   float pw, int pierce, Volley v) {
        // Yaws are given in degrees and converted by 0.017453292 before method_1024 turns the look
        // by them; the 0.12 lift before normalizing tips each dart slightly upward. The five-yaw
        // wave spreads darts 15° apart.
        class_243 look = p.method_5720();
        class_243 from = GearKit.tip(p);
        for (int i = 0; i < yaws.length; i++) {
            class_243 dir = look.method_1024(yaws[i] * 0.017453292f)
                .method_1031(0, 0.12, 0).method_1029();
            // Launched at 0.9 per tick with 40 ticks of life and a 0.45 hit radius; with accel
            // 0.05 and maxSpeed 1.3 a dart reaches top speed after eight ticks ((1.3 - 0.9) /
            // 0.05).
            Dart d = dart(level, p, 0, from, dir.method_1021(0.9), 40, 0.45);
            // dart() returns null once the owner has MAX_DARTS live darts; the method returns
            // there, so the remaining angles of this wave spawn nothing.
            if (d == null) return;
            // Targets rotate by index: with two targets a five-dart wave goes t0, t1, t0, t1, t0,
            // and each dart homes only after its 4-tick delay.
            d.target = targets.isEmpty()
                ? null : targets.get((first + i) % targets.size());
            d.homing = 0.18; d.homingDelay = 4;
            d.maxSpeed = 1.3; d.accel = 0.05; d.pierce = pierce;
            d.dmg = 6.0f * pw;
            // The damage is read from the dart and amplified by 1.2 on a foe blooming at impact
            // time. The count kept in v caps each foe at two thorns from this volley however many
            // darts strike it, while damage and resonance apply per dart.
            d.onHit = (dart, e, at) -> {
                hit(dart.level, dart.owner, e, dart.dmg * amp(e), false);
                int n = v.thorns.getOrDefault(e, 0);
                if (n < 2) { v.thorns.put(e, n + 1); thorn(dart.level, dart.owner, e, 1); }
                resonate(dart.owner, SCEPTER, 1);
                Vfx.impact(dart.level, at, MOON, 0.45);
                Vfx.shards(dart.level, at, THORN.core(), 4, 0.25);
            };
        }
    }

    // Active II — Grasping Briars: thorns erupt at the aimed ground and
    // leave a bramble patch behind.
    static boolean graspingBriars(GearUse u) {
        // Returns false when no ground lies under the crosshair within 24 blocks, before any
        // effect or schedule is made.
        class_3218 level = u.level(); class_1657 p = u.player();
        class_243 at = aimGround(level, p, 24);
        if (at == null) return false;
        float pw = u.power();
        class_243 tip = GearKit.tip(p);
        Vfx.telegraphCircle(level, at, 3.5, 10, THORN);
        Vfx.runeCircle(level, at, 3.5, THORN, 20, 0.05f, Vfx.Rune.GLYPH);
        Vfx.beam(level, tip, at.method_1031(0, 0.3, 0), THORN, 0.18, 8);
        Vfx.flare(level, tip, THORN.glow(), 1.0, 6);
        // The main eruption lands 10 ticks after the telegraph with a 3.5 radius and leaves a 3.0
        // bramble; later() skips it if the caster died, was removed or left the level.
        later(level, p, 10, () -> {
            erupt(level, p, at, 3.5, pw);
            bramble(level, p, at, 3.0);
            sfx(level, at, "weapon." + SCEPTER + ".alt", 1.1f, 0.8f);
        });
        // Empowered: smaller briars under up to two foes outside the main ring
        if (u.empowered()) later(level, p, 4, () -> {
            // Runs 4 ticks after the cast: foes within 12 blocks whose flat edge distance from the
            // aim exceeds 3.5, nearest first, at most two. Each gets its own telegraph and erupts
            // 8 ticks later, 12 after the cast.
            List<class_1309> near = GearKit.enemies(level, p, at, 12d).stream()
                .filter(e -> flatDist(e, at) > 3.5)
                .sorted(Comparator.comparingDouble(e -> e.method_5707(at)))
                .limit(2).toList();
            for (class_1309 e : near) {
                // The secondary ring is fixed at the ground under the foe when the search runs, so
                // the foe can walk out of it before it erupts.
                class_243 c = ground(level, e.method_73189());
                Vfx.telegraphCircle(level, c, 2.5, 8, THORN);
                Vfx.beam(level, at.method_1031(0, 0.3, 0), c.method_1031(0, 0.3, 0), THORN, 0.12, 8);
                later(level, p, 8, () -> {
                    erupt(level, p, c, 2.5, pw);
                    bramble(level, p, c, 2.5);
                    sfx(level, c, "weapon." + SCEPTER + ".alt", 0.8f, 0.95f);
                });
            }
        });
        return true;
    }

    /**
     * Hits every foe in a disc of radius r reaching two blocks above and below: 14 per power,
     * amplified on blooming foes, plus two thorns and 2 scepter resonance each. Bosses get a
     * 20-tick effect in place of the root and tug; other living foes are rooted for 40 ticks and
     * pulled toward the center. Example: a foe 3 blocks east of the center is nudged 0.45 west (3
     * × 0.15) and 0.1 up.
     */
    private static void erupt(class_3218 level, class_1657 p, class_243 at, double r, float pw) {
        for (class_1309 e : disc(level, p, at, r, 2, 2)) {
            hit(level, p, e, 14.0f * pw * amp(e), false);
            thorn(level, p, e, 2);
            if (boss(e)) e.method_6092(new class_1293(class_1294.field_5909, 20, 0, false, false, true));
            else if (e.method_5805()) {
                root(e, 40);
                class_243 pull = at.method_1020(e.method_73189());
                e.method_5762(pull.field_1352 * 0.15, 0.1, pull.field_1350 * 0.15); // tugged toward the center
                e.field_6037 = true;
                Vfx.ring(level, e.method_73189(), THORN.glow(), 0.8, 40);
            }
            resonate(p, SCEPTER, 2);
        }
        Vfx.groundCrack(level, at, r, THORN);
        Vfx.shockwave(level, at, THORN, r);
        // Eight rim lashes for a radius of 3 or more, six for smaller patches, spaced evenly from
        // a random starting angle so repeated casts do not line up.
        int lashes = r >= 3.0 ? 8 : 6;
        double phase = level.method_8409().method_43058() * Math.PI * 2;
        for (int k = 0; k < lashes; k++) {
            double a = phase + k * Math.PI * 2 / lashes;
            class_243 rim = ground(level, at.method_1031(Math.cos(a) * r, 0, Math.sin(a) * r));
            Vfx.claw(level, rim.method_1031(0, 1.0, 0), yawTo(at, rim), -60f, 1.6, THORN);
            Vfx.shards(level, rim.method_1031(0, 0.4, 0), THORN.core(), 3, 0.35);
        }
        Vfx.pillar(level, at, THORN, 2.4, 0.5);
        Vfx.debris(level, at.method_1031(0, 0.5, 0), LEAF, THORN.smoke(), 16, 0.35);
    }

    // Active III — Moonfall (charged release): one moonlight column per
    // charge level plus one, staggered, the first at the aim point; at full
    // charge a full moon strikes the aim afterwards.
    static boolean moonfall(GearUse u) {
        // lvl is at least 1 even for a release with no charge, so at least two columns fall. The
        // one Heal is shared by every column and the full moon, so settle()'s cap of 8 covers the
        // whole cast.
        class_3218 level = u.level(); class_1657 p = u.player();
        int lvl = Math.max(1, u.charge());
        float pw = u.power(); float scale = 0.5f + 0.5f * pw;
        boolean emp = u.empowered();
        Heal heal = new Heal();
        // aimGround is null when nothing lies below the crosshair within its depth; the raw look
        // point is used then.
        class_243 g = aimGround(level, p, 32);
        class_243 aim = g != null ? g : GearKit.lookPoint(level, p, 32);
        // Columns go to blooming foes first, then by thorn stacks, then by
        // distance to the aim; leftover columns ring the aim point.
        int cols = 1 + lvl;
        // The aim point takes the first slot. Foes within 10 blocks of it fill the next slots,
        // sorted blooming first, then by higher stack count, then nearest the aim.
        List<class_243> spots = new ArrayList<>();
        spots.add(aim);
        List<class_1309> foes = new ArrayList<>(GearKit.enemies(level, p, aim, 10));
        foes.sort(Comparator.<class_1309>comparingInt(e -> blooming(e) ? 0 : 1)
            .thenComparingInt(e -> -stacks(e))
            .thenComparingDouble(e -> e.method_5707(aim)));
        for (class_1309 e : foes) {
            if (spots.size() >= cols) break;
            // Lead the target by half a second of its own movement
            class_243 v = e.method_18798();
            // The lead uses horizontal velocity times 10 ticks, and the led point is snapped to
            // the ground.
            spots.add(ground(level, e.method_73189().method_1031(v.field_1352 * 10, 0, v.field_1350 * 10)));
        }
        // Slots no foe filled ring the aim at radius 3, spaced evenly from a random angle.
        // Example: a level 4 cast that finds one foe has 5 columns, 2 placed, and 3 set 120° apart
        // around the aim.
        int left = cols - spots.size();
        double phase = level.method_8409().method_43058() * Math.PI * 2;
        for (int j = 0; j < left; j++) {
            double a = phase + j * Math.PI * 2 / left;
            spots.add(ground(level, aim.method_1031(Math.cos(a) * 3.0, 0, Math.sin(a) * 3.0)));
        }
        // Staggered, not simultaneous
        for (int k = 0; k < spots.size(); k++) {
            // Column k is telegraphed at 6k ticks and strikes at 6k + 12, so a level 4 cast
            // strikes at 12, 18, 24, 30 and 36 ticks. The first column's telegraph is drawn now,
            // since later() waits at least one tick.
            class_243 c = spots.get(k);
            boolean first = k == 0;
            if (first) Vfx.telegraphCircle(level, c, 2.2, 12, MOON);
            else later(level, p, 6 * k, () -> Vfx.telegraphCircle(level, c, 2.2, 12, MOON));
            later(level, p, 6 * k + 12, () -> column(level, p, c, pw, scale, emp, heal, first));
        }
        // Full charge: the full moon over the aim
        if (lvl >= 4) {
            // The full moon strikes at 46 ticks, ten after the fifth column of a level 4 cast,
            // with a 5-block telegraph drawn now.
            Vfx.telegraphCircle(level, aim, 5.0, 46, MOON);
            later(level, p, 46, () -> fullMoon(level, p, aim, pw, scale, heal));
        }
        class_243 tip = GearKit.tip(p);
        GearKit.muzzle(level, p, MOON, 1.1);
        Vfx.beam(level, tip, tip.method_1031(0, 5.0, 0), MOON, 0.15, 6);
        Vfx.glint(level, tip, MOON.core(), 1.2);
        return true;
    }

    /**
     * Strikes a 2.2 disc reaching 1 below and 10 above for 14 per power. A foe blooming before the
     * blow is harvested; any other gains one thorn. settle() after each column pays healing column
     * by column, while the shared Heal keeps the cast's total under its cap.
     */
    private static void column(class_3218 level, class_1657 p, class_243 c, float pw,
                               float scale, boolean emp, Heal heal, boolean first) {
        Set<class_1309> struck = new HashSet<>();
        for (class_1309 e : disc(level, p, c, 2.2, 1, 10)) {
            struck.add(e);
            // Read before the blow lands, harvested after it
            boolean bloom = blooming(e);
            hit(level, p, e, 14.0f * pw * amp(e), false);
            if (bloom) harvest(level, p, e, scale, heal);
            else thorn(level, p, e, 1);
            // Non-boss survivors are popped 0.35 upward.
            if (!boss(e) && e.method_5805()) { e.method_5762(0, 0.35, 0); e.field_6037 = true; }
            resonate(p, SCEPTER, 2);
        }
        settle(level, p, heal);
        Vfx.beam(level, c.method_1031(0, 14, 0), c, MOON, 0.9, 8);
        Vfx.pillar(level, c, MOON, 6.0, 1.1);
        Vfx.shockwave(level, c, MOON, 2.4);
        Vfx.glint(level, c.method_1031(0, 2, 0), MOON.core(), 1.4);
        Vfx.shards(level, c.method_1031(0, 0.5, 0), MOON.core(), 8, 0.4);
        if (first) sfx(level, c, "weapon." + SCEPTER + ".column", 1.2f, 1.0f);
        // Empowered: three homing shards leave each column, preferring
        // foes the column did not strike
        if (emp) {
            // Shards start 1.2 above the column foot. The pool is sorted so foes this column
            // missed come first, then by distance; shard i targets pool[i % min(3, size)], so with
            // two foes the shards go to 0, 1, 0. They leave at random angles 120° apart, tilted
            // upward.
            class_243 from = c.method_1031(0, 1.2, 0);
            List<class_1309> pool = new ArrayList<>(GearKit.enemies(level, p, from, 8));
            pool.sort(Comparator.<class_1309>comparingInt(e -> struck.contains(e) ? 1 : 0)
                .thenComparingDouble(e -> e.method_5707(from)));
            double a0 = level.method_8409().method_43058() * Math.PI * 2;
            for (int i = 0; i < 3; i++) {
                double a = a0 + i * Math.PI * 2 / 3;
                class_243 dir = new class_243(Math.cos(a), 0.4, Math.sin(a)).method_1029();
                Dart d = dart(level, p, 1, from, dir.method_1021(0.8), 30, 0.35);
                // At the dart cap the method returns, skipping only the remaining shards of this
                // column.
                if (d == null) return;
                d.target = pool.isEmpty() ? null : pool.get(i % Math.min(3, pool.size()));
                d.homing = 0.25; d.homingDelay = 3; d.maxSpeed = 1.2; d.accel = 0.05;
                d.dmg = 5.0f * pw;
                d.onHit = (dart, e, at) -> {
                    hit(dart.level, dart.owner, e, dart.dmg * amp(e), false);
                    thorn(dart.level, dart.owner, e, 1);
                    Vfx.impact(dart.level, at, MOON, 0.35);
                    Vfx.shards(dart.level, at, MOON.core(), 3, 0.25);
                };
            }
        }
    }

    /**
     * Radius 5 reaching 1 below and 10 above, 26 per power amplified, then harvest on every struck
     * foe. harvest consumes a bloom or stacks and returns 0 for a foe without a thorn record.
     * Non-boss survivors are knocked away from the aim.
     */
    private static void fullMoon(class_3218 level, class_1657 p, class_243 aim,
                                 float pw, float scale, Heal heal) {
        for (class_1309 e : disc(level, p, aim, 5.0, 1, 10)) {
            hit(level, p, e, 26.0f * pw * amp(e), false);
            harvest(level, p, e, scale, heal);
            if (!boss(e) && e.method_5805()) GearKit.knockAway(e, aim, 0.6, 0.4);
        }
        settle(level, p, heal);
        Vfx.beam(level, aim.method_1031(0, 20, 0), aim, MOON, 2.4, 12);
        Vfx.heavyImpact(level, aim, MOON, 1.6);
        Vfx.nova(level, aim.method_1031(0, 1, 0), MOON, 5.0);
        Vfx.runeCircle(level, aim, 5.0, MOON, 40, -0.06f, Vfx.Rune.ASTRAL);
        Vfx.lightning(level, aim.method_1031(0, 16, 0), aim, MOON, 4);
        sfx(level, aim, "weapon." + SCEPTER + ".fullmoon", 1.8f, 0.9f);
    }

    /**
     * Per-level charge effect: rune circle radius 1.4 + 0.4·lvl (3.0 at level 4) and flare size
     * 0.7 + 0.25·lvl; max adds the charge burst and a pillar.
     */
    static void moonfallLevel(class_3218 level, class_1657 p, WeaponKit w, int lvl, boolean max) {
        class_243 feet = ground(level, p.method_73189());
        class_243 tip = GearKit.tip(p);
        Vfx.runeCircle(level, feet, 1.4 + 0.4 * lvl, MOON, 24, 0.05f, Vfx.Rune.ASTRAL);
        Vfx.flare(level, tip, MOON.core(), 0.7 + 0.25 * lvl, 6);
        Vfx.wisps(level, chest(p), MOON, lvl, 1.0, 20);
        if (max) {
            Vfx.chargeUp(level, tip, MOON, 12);
            Vfx.pillar(level, feet, MOON, 3.0, 0.4);
        }
    }

    // Passive — every hit adds a thorn; hitting a blooming foe heals,
    // at most once a second.
    static void thornsap(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        // Ignores hits from anything but a player. The glamour strike and this hit's thorn are
        // applied before the bloom test, so the very hit that completes the fifth stack already
        // finds the foe blooming and can heal. The heal is 2 and waits 20 ticks on SAP.
        if (!(a instanceof class_1657 p)) return;
        glamourStrike(level, p, t);
        thorn(level, p, t, 1);
        GearKit.hitSpark(level, t, THORN);
        GearState st = GearState.of(p);
        if (!blooming(t) || !st.ready(SAP)) return;
        st.cooldown(SAP, 20);
        p.method_6025(2);
        Vfx.dashTrail(level, center(t), chest(p), FAE);
        Vfx.auraRing(level, p.method_73189(), FAE, 0.7);
        GearKit.procSound(level, t, SCEPTER);
    }

    // ── Rapier ───────────────────────────────────────────────────────────

    // Active I — Thornsong Thrust: a short forward lunge that cuts
    // everything along its line.
    static boolean thornsongThrust(GearUse u) {
        // Refused for 12 ticks after a riposte; returning false here leaves the kit's active
        // unspent by this class.
        class_3218 level = u.level(); class_1657 p = u.player();
        // Not right after a riposte
        Long rip = RIPOSTE_AT.get(p.method_5667());
        if (rip != null && clock - rip < 12) return false;
        float pw = u.power();
        // Pitch is clamped to ±20° before method_1030 builds the direction, so the lunge stays
        // close to level.
        class_243 dir = class_243.method_1030(
            class_3532.method_15363(p.method_36455(), -20, 20), p.method_36454()).method_1029();
        // 5 ticks at 1.2 per tick; stepLunge extends the final cut to 6.8 blocks from the start
        // (1.2 × 5 + 0.8).
        lunge(new Lunge(level, p, dir, 5, 1.2, pw, u.empowered(), false));
        class_243 chest = chest(p);
        Vfx.streaks(level, chest, dir, FAE, 10);
        Vfx.flare(level, GearKit.tip(p), FAE.core(), 1.2, 6);
        return true;
    }

    /**
     * Any older lunge of the same player is marked done and dropped on its next step, so one lunge
     * at a time drives the velocity. The first push is applied here; stepLunge reapplies it each
     * following tick.
     */
    private static void lunge(Lunge l) {
        // A fresh lunge replaces the player's previous one
        for (Lunge o : LUNGES) if (o.p == l.p) o.done = true;
        LUNGES.add(l);
        l.p.method_18799(l.dir.method_1021(l.speed));
        l.p.field_6037 = true;
        l.p.method_38785();
    }

    /** The empowered thrust's finisher: a wide crescent around the player,
     *  sparing foes well behind the lunge direction. */
    private static void crescentCut(class_3218 level, class_1657 p, class_243 dir, float pw) {
        // Flattened lunge direction; a direction with no horizontal part falls back to the flat
        // look.
        class_243 flat = dir.method_61890().method_1027() > 1e-4
            ? dir.method_61890().method_1029() : GearKit.flatLook(p);
        // Radius 3.5 around the player's feet; foes whose flat direction dots with the lunge at
        // -0.5 or below, more than 120° off, are spared, and a foe standing on the player is
        // struck.
        for (class_1309 e : disc(level, p, p.method_73189(), 3.5, 2, 3)) {
            class_243 to = e.method_73189().method_1020(p.method_73189()).method_61890();
            if (to.method_1027() > 1e-4 && to.method_1029().method_1026(flat) <= -0.5) continue;
            hit(level, p, e, 10.0f * pw * amp(e), true);
            thorn(level, p, e, 1);
            GearKit.hitSpark(level, e, MOON);
        }
        class_243 chest = chest(p); float yaw = yawOf(flat);
        Vfx.slashArc(level, chest, yaw, 0, 0, 3.5, MOON, 240);
        Vfx.slashArc(level, chest, yaw, 0, 20, 3.2, FAE, -200);
        Vfx.ring(level, p.method_73189(), MOON.glow(), 3.5, 10);
        sfx(level, chest, "weapon." + RAPIER + ".release", 1.1f, 1.2f);
    }

    // Alternate — Petal Step: blink beside the looked-at foe (or forward),
    // strike it, and leave a glamour; empowered leaves an echo behind.
    static boolean petalStep(GearUse u) {
        // Looks for a target within 18 blocks; with one the blink lands beside it, without one it
        // goes forward.
        class_3218 level = u.level(); class_1657 p = u.player();
        float pw = u.power();
        class_1309 target = GearKit.lookTarget(level, p, 18);
        class_243 spot = null;
        if (target != null) {
            // Behind the target first, then either side — never on it
            class_243 f = class_243.method_1030(0, target.method_36454());
            double d = target.method_17681() / 2.0 + 1.0;
            for (class_243 side : new class_243[] { f.method_1021(-1), f.method_1024(1.5707964f), f.method_1024(-1.5707964f) }) {
                class_243 at = target.method_73189().method_1019(side.method_1021(d));
                if (fits(level, p, at)) { spot = at; break; }
            }
        } else {
            class_243 flat = GearKit.flatLook(p);
            // No target: the farthest free spot up to eight blocks ahead
            class_243 from = p.method_73189().method_1031(0, 0.9, 0);
            // The ray runs eight blocks forward from 0.9 above the feet. If it hits a block the
            // reach is that distance minus 0.5, otherwise 8; the loop then steps back 0.5 at a
            // time until a spot fits, giving up below 2. A wall 5 blocks ahead starts the search
            // at 4.5.
            class_3965 h = level.method_17742(new class_3959(from, from.method_1019(flat.method_1021(8)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
            double reach = h.method_17783() == class_239.class_240.field_1333
                ? 8 : h.method_17784().method_1022(from) - 0.5;
            for (double d = reach; d >= 2; d -= 0.5) {
                class_243 at = p.method_73189().method_1019(flat.method_1021(d));
                if (fits(level, p, at)) { spot = at; break; }
            }
        }
        // With no free spot the step returns false before any effect.
        if (spot == null) return false;
        class_243 from = p.method_73189(); class_243 fromChest = chest(p);
        // blinkTo checks fits() again; the start position and chest were captured first for the
        // departure effects and the echo.
        if (!blinkTo(level, p, spot, target)) return false;
        Vfx.debris(level, fromChest, PETAL, FAE.glow(), 20, 0.4);
        Vfx.vortex(level, from, 0.8, 2.2, FAE, 8);
        Vfx.flare(level, fromChest, FAE.glow(), 1.8, 6);
        class_243 chest = chest(p);
        Vfx.dashTrail(level, fromChest, chest, FAE);
        Vfx.debris(level, chest, PETAL, FAE.glow(), 16, 0.35);
        Vfx.glint(level, chest, FAE.core(), 1.2);
        // The strike needs the target still alive after the blink; the glamour is granted with or
        // without a target.
        if (target != null && target.method_5805()) {
            hit(level, p, target, 10.0f * pw * amp(target), true);
            thorn(level, p, target, 2);
            resonate(p, RAPIER, 3);
            Vfx.slashArc(level, chest, yawTo(p.method_73189(), target.method_73189()), 0, -35, 2.6, THORN, 150);
            Vfx.impact(level, center(target), THORN, 0.7);
        }
        glamour(level, p, 60);
        // Empowered: an echo stays where the step began
        if (u.empowered()) {
            // The echo lasts 80 ticks, replaces any earlier echo of this player, and is read by
            // echo() from the rapier passive.
            DOUBLES.put(p.method_5667(), new Echo(level, from, clock + 80));
            Vfx.pillar(level, from, FAE, 2.0, 0.35);
            Vfx.wisps(level, from.method_1031(0, 1, 0), FAE, 4, 0.5, 80);
        }
        p.method_38785();
        return true;
    }

    // ── Draw ─────────────────────────────────────────────────────────────

    // Charged — Courtly Riposte: answers a parry made in the last few ticks;
    // with nothing parried it is a short feint lunge.
    static boolean courtlyRiposte(GearUse u) {
        // The stored parry is removed whether or not it is used and counts only if at most 6 ticks
        // old. The outcome is a blink and riposte, a homing crescent when the attacker is too far,
        // or a feint when nothing was parried.
        class_3218 level = u.level(); class_1657 p = u.player();
        float pw = u.power(); float scale = 0.5f + 0.5f * pw;
        Heal heal = new Heal();
        Parry pr = PARRY.remove(p.method_5667());
        class_1309 a = pr != null && clock - pr.at() <= 6 ? pr.attacker() : null;
        // The attacker must still be alive, not removed, and in the caster's level; otherwise the
        // cast becomes a feint.
        if (a != null && a.method_5805() && !a.method_31481() && a.method_73183() == level) {
            RIPOSTE_AT.put(p.method_5667(), clock);
            double dist = a.method_5739(p);
            boolean near = false;
            // A blink is tried only within 12 blocks. away points from the attacker to the player
            // (the reversed flat look if they overlap), and the spot sits half the attacker's
            // width plus 1.2 along it.
            if (dist <= 12) {
                class_243 away = p.method_73189().method_1020(a.method_73189()).method_61890();
                class_243 dir = away.method_1027() > 1e-4
                    ? away.method_1029() : GearKit.flatLook(p).method_1021(-1);
                // Blink in front of the attacker, on the player's side
                class_243 spot = a.method_73189().method_1019(
                    dir.method_1021(a.method_17681() / 2.0 + 1.2));
                class_243 from = chest(p);
                if (blinkTo(level, p, spot, a)) {
                    near = true;
                    Vfx.dashTrail(level, from, chest(p), MOON);
                } else {
                    // The blink was blocked: riposte only if already close
                    near = dist <= 4;
                }
            }
            if (near) {
                riposte(level, p, a, pw, scale, heal, u.empowered());
            } else {
                // Too far to close: a homing crescent instead
                class_243 tip = GearKit.tip(p);
                class_243 to = center(a).method_1020(tip);
                // The crescent is kind 2: speed 1.6, 30 ticks, radius 0.8, homing 0.2 from the
                // first tick. Its pierce stays 0, so it ends on the first foe. At the dart cap
                // nothing launches, though the slash and flare still play.
                Dart d = dart(level, p, 2, tip,
                    (to.method_1027() > 1e-4 ? to.method_1029() : p.method_5720()).method_1021(1.6), 30, 0.8);
                if (d != null) {
                    d.target = a; d.homing = 0.2; d.homingDelay = 0;
                    d.dmg = 16.0f * pw;
                    d.onHit = (dart, e, at) -> {
                        hit(dart.level, dart.owner, e, dart.dmg * amp(e), false);
                        thorn(dart.level, dart.owner, e, 2);
                        harvest(dart.level, dart.owner, e, scale, heal);
                        settle(dart.level, dart.owner, heal);
                        Vfx.impact(dart.level, at, MOON, 0.8);
                        Vfx.slashArc(dart.level, center(e), yawOf(dart.vel), 0, 45, 2.0, MOON, 150);
                        Vfx.glint(dart.level, at, MOON.core(), 1.2);
                    };
                }
                Vfx.slashArc(level, chest(p), p.method_36454(), p.method_36455(), 0, 2.6, MOON, 150);
                Vfx.flare(level, tip, MOON.core(), 1.4, 6);
            }
        } else {
            feint(level, p, pw); // nothing parried: a short feint lunge
        }
        // Pays any heal banked by an immediate riposte; the crescent's hit settles separately from
        // inside its onHit.
        settle(level, p, heal);
        return true;
    }

    private static void riposte(class_3218 level, class_1657 p, class_1309 a,
                                float pw, float scale, Heal heal, boolean emp) {
        // 20 per power melee, three thorns, then harvest. With 2 stacks already, the three thorns
        // reach 5 and bloom, so the harvest deals 16·scale and banks 4; from 0 stacks the three
        // are harvested at once for 7.5·scale and 1.8 banked.
        hit(level, p, a, 20.0f * pw * amp(a), true);
        thorn(level, p, a, 3);
        harvest(level, p, a, scale, heal);
        if (!boss(a) && a.method_5805()) {
            GearKit.knockAway(a, p.method_73189(), 0.6, 0.25);
            a.method_37222(new class_1293(class_1294.field_5911, 40, 0), p);
        }
        resonate(p, RAPIER, 4);
        class_243 chest = chest(p);
        float yaw = yawTo(p.method_73189(), a.method_73189());
        float pitch = p.method_36455();
        Vfx.slashArc(level, chest, yaw, pitch, 45, 3.0, MOON, 170);
        Vfx.slashArc(level, chest, yaw, pitch, -45, 3.0, THORN, -170);
        Vfx.heavyImpact(level, a.method_73189(), MOON, 0.8);
        Vfx.impactFrame(level, center(a), 6.0, MOON.core(), 0.3f);
        if (emp) {
            // Empowered sweep: every other foe within 5 blocks, 2 below and 3 above, takes 12 per
            // power and is harvested without gaining thorns first.
            for (class_1309 e : disc(level, p, p.method_73189(), 5, 2, 3)) {
                if (e == a) continue;
                hit(level, p, e, 12.0f * pw * amp(e), true);
                harvest(level, p, e, scale, heal);
                GearKit.hitSpark(level, e, MOON);
            }
            Vfx.slashArc(level, chest, yaw, 0, 0, 5.0, MOON, 360);
            Vfx.nova(level, chest, MOON, 5.0);
            sfx(level, chest, "weapon." + RAPIER + ".release", 1.2f, 0.9f);
        }
    }

    /** A short lunge that stops at the first foe it cuts. */
    private static void feint(class_3218 level, class_1657 p, float pw) {
        // 3 ticks at 1.1666…, so the feint covers 3.5 blocks plus the 0.8 cut reach; feint = true
        // makes cut() end the lunge at the first foe.
        class_243 dir = class_243.method_1030(
            class_3532.method_15363(p.method_36455(), -20, 20), p.method_36454()).method_1029();
        lunge(new Lunge(level, p, dir, 3, 1.1666666666666667, pw, false, true));
        class_243 chest = chest(p);
        Vfx.streaks(level, chest, dir, FAE, 6);
        Vfx.slashArc(level, chest, p.method_36454(), p.method_36455(), 90, 2.4, FAE, 60);
        Vfx.glint(level, GearKit.tip(p), FAE.core(), 0.8);
    }

    static void riposteLevel(class_3218 level, class_1657 p, WeaponKit w, int lvl, boolean max) {
        // The rapier's draw has a single level, so this effect does not scale with lvl.
        class_243 tip = GearKit.tip(p);
        Vfx.ring(level, p.method_73189(), MOON.glow(), 1.0, 20);
        Vfx.flare(level, tip, MOON.glow(), 0.8, 20);
        Vfx.glint(level, tip, MOON.core(), 0.8);
    }

    /** The Courtly Parry: while the Briar Rapier has been drawn for 5 to 25
     *  ticks, a hit from a non-player mob in front of the player within 24
     *  blocks is cancelled, its projectile destroyed, and the attacker
     *  recorded for a riposte. */
    private static boolean parry(class_3222 p, class_1282 source) {
        // First the follow-up window: for 4 ticks after a parry, blows from the same attacker are
        // deflected and cancelled with no draw check, except those tagged field_42242; an expired
        // frame is removed.
        UUID id = p.method_5667();
        Parry frame = FRAMES.get(id);
        if (frame != null) {
            if (clock - frame.at() > 4) FRAMES.remove(id);
            else if (source.method_5529() == frame.attacker()
                    && !source.method_48789(class_8103.field_42242)) {
                deflect(source);
                return true;
            }
        }
        // Then the main check: the player must be using a MysticWeapon whose gear id is the
        // rapier, drawn between 5 and 25 ticks, the same window holds() marks.
        if (!p.method_6115()
                || !(p.method_6030().method_7909() instanceof MysticWeapon w)
                || !RAPIER.equals(w.gearId())) return false;
        int held = p.method_6048();
        if (held < 5 || held > 25) return false;
        // The blow's attacker must be a living non-player other than the player, and blows
        // carrying any of the five listed tags are never parried.
        if (!(source.method_5529() instanceof class_1309 a)
                || a == p || a instanceof class_1657) return false;
        if (source.method_48789(class_8103.field_42242)
                || source.method_48789(class_8103.field_42250)
                || source.method_48789(class_8103.field_42246)
                || source.method_48789(class_8103.field_42251)
                || source.method_48789(class_8103.field_42252)) return false;
        // Only blows from roughly in front of the player
        class_243 src = source.method_5510();
        // The source position falls back to the attacker's position. When either flat vector is
        // degenerate the angle test is skipped and the blow counts as in front.
        class_243 from = src != null ? src : a.method_73189();
        class_243 to = from.method_1020(p.method_73189()).method_61890();
        class_243 look = p.method_5720().method_61890();
        if (to.method_1027() > 1e-4 && look.method_1027() > 1e-4
                && to.method_1029().method_1026(look.method_1029()) < COS_100)
            return false;
        // The attacker must be within 24 blocks, which lets projectile hits from that far be
        // parried.
        if (a.method_5739(p) > 24f) return false;
        // Returning true makes the ALLOW_DAMAGE hook cancel the damage.
        parried(p, a, source);
        return true;
    }

    /** Destroys the projectile that carried the blow, if any. */
    private static void deflect(class_1282 source) {
        // Discards a projectile direct source that is not already removed; a melee blow has no
        // projectile and nothing is discarded.
        if (source.method_5526() instanceof class_1676 pr && !pr.method_31481()) {
            if (pr.method_73183() instanceof class_3218 lv)
                Vfx.shards(lv, pr.method_73189(), MOON.core(), 4, 0.3);
            pr.method_31472();
        }
    }

    private static void parried(class_3222 p, class_1309 a, class_1282 source) {
        // The same Parry record goes into both maps: PARRY for the riposte, which must consume it
        // within 6 ticks, and FRAMES for the 4-tick follow-up deflection window.
        class_3218 level = p.method_51469();
        Parry pr = new Parry(a, clock);
        PARRY.put(p.method_5667(), pr);
        FRAMES.put(p.method_5667(), pr);
        deflect(source);
        class_243 pt = GearKit.eye(p).method_1019(p.method_5720().method_1021(0.8));
        Vfx.glint(level, pt, MOON.core(), 1.8);
        Vfx.ring(level, pt, MOON.glow(), 1.4, 8);
        Vfx.shards(level, pt, MOON.core(), 10, 0.5);
        Vfx.sparks(level, pt, FAE.core(), 12, 0.5, 0.15);
        Vfx.flash(level, pt, 10.0, MOON.core(), 0.35f);
        sfx(level, pt, "weapon." + RAPIER + ".parry", 1.2f, 1.3f);
        // Release the draw one tick later so the riposte casts
        later(level, p, 1, () -> {
            // Checked again a tick later because the player may have released or switched items in
            // between; the release is what lets the charged riposte cast.
            if (p.method_6115() && p.method_6030().method_7909() instanceof MysticWeapon mw
                    && RAPIER.equals(mw.gearId()))
                p.method_6075();
        });
    }

    // Passive — a thorn per hit, two on a critical hit; an active echo
    // follows up.
    static void thornbite(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        // A hit counts as critical only when p.field_6017 is positive, p.method_24828() is false
        // and none of the other listed checks hold; a crit adds two thorns instead of one plus a
        // glint and sound.
        if (!(a instanceof class_1657 p)) return;
        glamourStrike(level, p, t);
        boolean crit = p.field_6017 > 0 && !p.method_24828() && !p.method_6101() && !p.method_5799()
            && !p.method_5765() && !p.method_6059(class_1294.field_5919);
        thorn(level, p, t, crit ? 2 : 1);
        GearKit.hitSpark(level, t, THORN);
        if (crit) {
            Vfx.glint(level, center(t), FAE.core(), 0.9);
            GearKit.procSound(level, t, RAPIER);
        }
        // The echo follows up on each passive hit, throttled inside echo().
        echo(level, p, t);
    }

    /** The Petal Step echo strikes the same foe a moment later. */
    private static void echo(class_3218 level, class_1657 p, class_1309 t) {
        // Needs an unexpired echo in this level with the foe within 16 blocks of it (squared
        // distance 256), and ECHO off cooldown; the cooldown is 10 ticks.
        Echo d = DOUBLES.get(p.method_5667());
        if (d == null || d.level() != level || clock >= d.until() || t.method_5707(d.at()) > 256) return;
        GearState st = GearState.of(p);
        if (!st.ready(ECHO)) return;
        st.cooldown(ECHO, 10);
        class_243 from = d.at().method_1031(0, 1, 0);
        // The echo strike lands 3 ticks later for 6 amplified with no power factor, skipped if the
        // foe died or left the level meanwhile.
        later(level, p, 3, () -> {
            if (!t.method_5805() || t.method_73183() != level) return;
            class_243 c = center(t);
            Vfx.dashTrail(level, from, c, FAE);
            Vfx.slashArc(level, c, yawTo(from, t.method_73189()), 0, 45, 1.8, FAE, 120);
            hit(level, p, t, 6.0f * amp(t), false);
            thorn(level, p, t, 1);
            GearKit.procSound(level, t, RAPIER);
        });
    }

    // ── Fan ──────────────────────────────────────────────────────────────

    // Active I — Petal Gale: a cone of wind that hurts, pushes and
    // destroys hostile projectiles.
    static boolean petalGale(GearUse u) {
        // One 8-block gust now. Empowered adds a 10-block gust at 5 ticks and a 12-block one at 10
        // ticks; only a gust passed last = true draws the cone telegraph and plays the use sound,
        // which here is the empowered third.
        class_3218 level = u.level(); class_1657 p = u.player();
        float pw = u.power();
        gust(level, p, 8, pw, false);
        // Empowered: two more gusts, each reaching further
        if (u.empowered()) {
            later(level, p, 5, () -> gust(level, p, 10, pw, false));
            later(level, p, 10, () -> gust(level, p, 12, pw, true));
        }
        return true;
    }

    private static void gust(class_3218 level, class_1657 p, double range,
                             float pw, boolean last) {
        class_243 chest = chest(p);
        class_243 look = GearKit.flatLook(p);
        float yaw = p.method_36454();
        // A wedge of about 100° (cos 0.64), reach = range
        for (class_1309 e : disc(level, p, p.method_73189(), range, 3, 4.8)) {
            // Foes in a disc of radius range from the feet, 3 below and 4.8 above, then a wedge
            // test: a flat direction whose dot with the flat look is under 0.64 is skipped. A foe
            // 45° off (0.71) is hit, one 60° off (0.5) is not.
            class_243 to = e.method_73189().method_1020(p.method_73189()).method_61890();
            if (to.method_1027() > 1e-4 && to.method_1029().method_1026(look) < 0.64) continue;
            hit(level, p, e, 9.0f * pw * amp(e), false);
            thorn(level, p, e, 1);
            if (!boss(e) && e.method_5805()) {
                // Non-boss survivors are pushed 1.2 along the flat look and 0.3 up.
                e.method_5762(look.field_1352 * 1.2, 0.3, look.field_1350 * 1.2);
                e.field_6037 = true;
            }
            resonate(p, FAN, 1);
            class_243 c = center(e);
            Vfx.impact(level, c, FAE, 0.45);
            Vfx.debris(level, c, PETAL, FAE.glow(), 4, 0.3);
        }
        // Projectiles not fired by players are swept away inside the wedge
        class_238 box = new class_238(chest, chest).method_1014(range);
        // Projectiles inside a box of half-size range around the chest whose method_24921() is not
        // a player. Each must also lie within range, within 0.6·range vertically (4.8 for an
        // 8-block gust), and inside the wedge; the wedge test is skipped within one flat block, so
        // projectiles at the chest are swept regardless of direction.
        for (class_1676 pr : level.method_8390(class_1676.class, box,
                x -> x.method_5805() && !(x.method_24921() instanceof class_1657))) {
            class_243 to = pr.method_73189().method_1020(chest);
            class_243 flat = to.method_61890();
            if (to.method_1027() > range * range || Math.abs(to.field_1351) > range * 0.6) continue;
            if (flat.method_1027() > 1.0 && flat.method_1029().method_1026(look) < 0.64) continue;
            class_243 at = pr.method_73189();
            pr.method_31472();
            Vfx.debris(level, at, PETAL, FAE.glow(), 6, 0.3);
            Vfx.glint(level, at, FAE.core(), 0.8);
        }
        Vfx.slashArc(level, chest, yaw, p.method_36455(), 0, 3.5, FAE, 110);
        // Three lanes of wind
        for (int k = -1; k <= 1; k++) {
            Vfx.streaks(level, chest, look.method_1024(k * 25 * 0.017453292f), FAE, 10);
        }
        // Four slash marks at quarter steps of range, growing from 1.5 to 3.0; a range of 8 places
        // them at 2, 4, 6 and 8 blocks.
        double step = range / 4.0;
        for (int k = 1; k <= 4; k++) {
            Vfx.slash(level, chest.method_1019(look.method_1021(step * k)), yaw,
                FAE.glow(), 1.0 + 0.5 * k);
        }
        Vfx.debris(level, chest.method_1019(look.method_1021(3.0)), PETAL, FAE.glow(), 20, 0.7);
        Vfx.debris(level, chest.method_1019(look.method_1021(range * 0.75)), PETAL, THORN.glow(), 10, 0.5);
        GearKit.kick(level, p, 0.15);
        if (last) {
            Vfx.telegraphCone(level, ground(level, p.method_73189()),
                yaw, 50, range, 4, FAE);
            sfx(level, chest, "weapon." + FAN + ".use", 1.2f, 0.85f);
        }
    }

    // Active II — Wingbeat Waltz: a spin that knocks foes away and
    // launches the player up and back into a slow-falling glide.
    static boolean wingbeatWaltz(GearUse u) {
        // Spin of radius 4.5, 2 below and 3.8 above: 12 per power amplified, two thorns and 2 fan
        // resonance per foe, and non-boss survivors knocked away from the player.
        class_3218 level = u.level(); class_1657 p = u.player();
        float pw = u.power();
        for (class_1309 e : disc(level, p, p.method_73189(), 4.5, 2, 3.8)) {
            hit(level, p, e, 12.0f * pw * amp(e), false);
            thorn(level, p, e, 2);
            if (!boss(e) && e.method_5805()) GearKit.knockAway(e, p.method_73189(), 0.8, 0.35);
            resonate(p, FAN, 2);
            Vfx.impact(level, center(e), FAE, 0.4);
        }
        class_243 chest = chest(p);
        float yaw = p.method_36454();
        Vfx.slashArc(level, chest, yaw, 0, 0, 4.5, FAE, 360);
        Vfx.slashArc(level, chest, yaw + 180, 0, 18, 4.0, THORN, -330);
        Vfx.shockwave(level, ground(level, p.method_73189()), FAE, 4.5);
        Vfx.debris(level, chest, PETAL, FAE.glow(), 24, 0.55);
        Vfx.streaks(level, p.method_73189(), UP, FAE, 10);
        Vfx.wisps(level, chest, FAE, 4, 1.2, 30);
        class_243 f = GearKit.flatLook(p);
        // Launches the player 0.45 backward against the flat look and 0.85 up, with a 50-tick
        // effect for the glide.
        p.method_18800(-f.field_1352 * 0.45, 0.85, -f.field_1350 * 0.45);
        p.field_6037 = true;
        p.method_6092(new class_1293(class_1294.field_5906, 50, 0, true, false, true));
        p.method_38785();
        // Earlier glides of this player are marked done, so only the newest can trigger the
        // empowered second whirl.
        for (Glide g : GLIDES) if (g.p == p) g.done = true; // a new waltz ends the old glide
        GLIDES.add(new Glide(level, p, pw, u.empowered()));
        return true;
    }

    /** Empowered: a second, wider whirl on landing or late in the glide. */
    private static void secondWhirl(Glide g) {
        // Wider than the first spin: radius 5.5, 2.5 below and 3.5 above, 12 per power with two
        // thorns, and stronger knockback (0.9 away, 0.4 up) for non-bosses.
        class_3218 level = g.level; class_1657 p = g.p;
        for (class_1309 e : disc(level, p, p.method_73189(), 5.5, 2.5, 3.5)) {
            hit(level, p, e, 12.0f * g.pw * amp(e), false);
            thorn(level, p, e, 2);
            if (!boss(e) && e.method_5805()) GearKit.knockAway(e, p.method_73189(), 0.9, 0.4);
        }
        class_243 chest = chest(p);
        Vfx.slashArc(level, chest, p.method_36454(), 0, 0, 5.5, FAE, 360);
        Vfx.nova(level, chest, FAE, 5.5);
        Vfx.debris(level, chest, PETAL, FAE.glow(), 30, 0.7);
        sfx(level, chest, "weapon." + FAN + ".alt", 1.1f, 1.2f);
    }

    // Charged — Petalstorm Tempest: a tornado that walks forward, pulling
    // foes in and cutting them, then bursts.
    static boolean petalTempest(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        // lvl is at least 1, giving a tempest of at least 60 ticks and radius 2.5.
        int lvl = Math.max(1, u.charge());
        class_243 f = GearKit.flatLook(p);
        // Any unfinished tempest of this player bursts at once, in its own place with its own
        // heal, before the new one is made; its done flag keeps the burst from repeating.
        for (Tempest old : TEMPESTS) if (old.p == p && !old.done) burst(old); // one at a time
        // Placed on the ground two blocks ahead
        Tempest t = new Tempest(level, p,
            ground(level, p.method_73189().method_1019(f.method_1021(2.0))), f, lvl, u.power(), u.empowered());
        TEMPESTS.add(t);
        class_243 chest = chest(p);
        Vfx.vortex(level, t.pos, t.r, 3.6, FAE, 10);
        Vfx.debris(level, chest, PETAL, FAE.glow(), 16, 0.6);
        Vfx.streaks(level, chest, f, FAE, 10);
        Vfx.flare(level, GearKit.tip(p), FAE.core(), 1.4, 6);
        return true;
    }

    /**
     * done makes burst run once, since it is reached from petalTempest, and from stepTempest on
     * losing the floor, on the owner changing level and at the end of its life.
     */
    private static void burst(Tempest t) {
        if (t.done) return;
        t.done = true;
        class_3218 level = t.level; class_1657 p = t.p;
        // Radius r + 1 with 3.5 below and above; damage (10 + 4·lvl)·pw, amplified, so lvl 3 at pw
        // 1 deals 22 to a plain foe, followed by a harvest at the tempest's scale.
        for (class_1309 e : disc(level, p, t.pos, t.r + 1, 3.5, 3.5)) {
            hit(level, p, e, (10 + 4 * t.lvl) * t.pw * amp(e), false);
            harvest(level, p, e, t.scale, t.heal);
            if (!boss(e) && e.method_5805()) GearKit.knockAway(e, t.pos, 0.7, 0.5);
        }
        class_243 c = t.pos.method_1031(0, 1, 0);
        Vfx.nova(level, c, FAE, t.r + 1.0);
        Vfx.explosion(level, c, FAE, t.r);
        Vfx.debris(level, t.pos.method_1031(0, 1.5, 0), PETAL, FAE.glow(), 30, 0.8);
        sfx(level, t.pos, "weapon." + FAN + ".burst", 1.4f, 1.1f);
        // The heal is paid only while the owner is in the tempest's level; settle() also checks
        // this itself.
        if (p.method_73183() == level) settle(level, p, t.heal);
        // Empowered: mobs held at least 20 ticks are beguiled (bosses excluded)
        if (t.empowered) {
            // held of 20 or more means caught in at least two damage pulses; only class_1308
            // instances that are alive and not bosses can be beguiled.
            for (Map.Entry<class_1309, Integer> en : t.held.entrySet()) {
                if (en.getValue() >= 20 && en.getKey() instanceof class_1308 m
                        && m.method_5805() && !boss(m)) {
                    beguile(level, p, m);
                }
            }
        }
    }

    /**
     * Per-level charge effect: ring radius 1.0 + 0.5·lvl, debris 6 + 4·lvl, flare 0.8 + 0.3·lvl,
     * so level 3 gives 2.5, 18 and 1.7.
     */
    static void tempestLevel(class_3218 level, class_1657 p, WeaponKit w, int lvl, boolean max) {
        class_243 chest = chest(p);
        Vfx.ring(level, p.method_73189(), FAE.glow(), 1.0 + 0.5 * lvl, 10);
        Vfx.debris(level, chest, PETAL, FAE.glow(), 6 + 4 * lvl, 0.45);
        Vfx.flare(level, GearKit.tip(p), FAE.core(), 0.8 + 0.3 * lvl, 6);
        if (max) Vfx.chargeUp(level, chest, FAE, 10);
    }

    // Passive — a thorn per hit; hitting a blooming foe scatters petals
    // onto up to two nearby foes.
    static void scatteringPetals(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        // Ignores non-player attackers. As in thornsap, the thorn lands before the bloom test, so
        // the hit that completes the bloom already scatters.
        if (!(a instanceof class_1657 p)) return;
        glamourStrike(level, p, t);
        thorn(level, p, t, 1);
        GearKit.hitSpark(level, t, FAE);
        GearState st = GearState.of(p);
        if (!blooming(t) || !st.ready(SCATTER)) return;
        st.cooldown(SCATTER, 10);
        class_243 c = center(t);
        // Up to two other foes whose box lies within 5 blocks of the target's center, nearest
        // first; each takes 4 amplified with a thorn 2 ticks later, if still alive.
        List<class_1309> near = GearKit.enemies(level, p, c, 7).stream()
            .filter(e -> e != t && boxDist(e.method_5829(), c) <= 5)
            .sorted(Comparator.comparingDouble(e -> e.method_5707(c)))
            .limit(2).toList();
        for (class_1309 e : near) {
            later(level, p, 2, () -> {
                if (!e.method_5805()) return;
                hit(level, p, e, 4.0f * amp(e), false);
                thorn(level, p, e, 1);
                Vfx.dashTrail(level, c, center(e), FAE);
                Vfx.debris(level, center(e), PETAL, FAE.glow(), 5, 0.3);
            });
        }
        // The proc sound plays only when at least one foe was chosen.
        if (!near.isEmpty()) GearKit.procSound(level, t, FAN);
    }

    // ════════════════════════ Armor ════════════════════════════════════

    private static void moonlitGrace(class_3218 level, class_1657 p, int pieces) {
        // Sneaking while falling slow-falls
        if (clock % 2 == 0 && !p.method_24828() && p.method_5715()
                && p.method_60478().field_1351 < -0.15 && !p.method_6128()
                && !p.method_31549().field_7479 && !p.method_5799()) {
            // Reapplied every other tick for 6 ticks while sneaking, airborne and p.method_60478()
            // shows a downward speed above 0.15 outside the listed states, so the effect lapses
            // within a few ticks once a condition fails.
            p.method_6092(new class_1293(class_1294.field_5906, 6, 0, true, false, false));
            if (clock % 4 == 0) Vfx.trail(level, p.method_73189().method_1031(0, 1.2, 0), FAE, 0.35);
            if (clock % 8 == 0) Vfx.debris(level, p.method_73189().method_1031(0, 1.0, 0),
                PETAL, FAE.glow(), 2, 0.12);
        }
        // At night under open sky the regalia keeps regeneration up
        if (clock % 20 == 0 && level.method_23886() && level.method_8311(p.method_24515().method_10084())) {
            // Checked every 20 ticks: level.method_23886() and a sky test from the block above the
            // player's position; GearKit.keep then holds the effect at amplifier 0.
            GearKit.keep(p, class_1294.field_5924, 0);
            if (clock % 60 == 0) Vfx.auraRing(level, p.method_73189(), MOON, 0.8);
        }
    }

    private static void briarMantle(class_3218 level, class_1657 p, int pieces) {
        // A burst when Last Bloom comes off cooldown, and an occasional
        // glint while it stays ready
        boolean ready = GearState.of(p).ready(LAST_BLOOM);
        // put returns the previous reading, which is null the first time a player is seen; that
        // case shows nothing, so the burst marks only a real change from not ready to ready.
        Boolean was = LAST_READY.put(p.method_5667(), ready);
        class_243 chest = chest(p);
        if (ready && was != null && !was) {
            Vfx.debris(level, chest, PETAL, THORN.glow(), 6, 0.2);
            Vfx.auraRing(level, p.method_73189(), THORN, 0.8);
        }
        // While ready, a faint glint every 80 ticks.
        if (ready && clock % 80 == 0) Vfx.glint(level, jitter(level, chest, 0.4), THORN.glow(), 0.4);
    }

    // Refuses one damage tag outright, and nearly all damage while the
    // Last Bloom bud is open.
    private static boolean graceGuard(class_3218 level, class_1657 p, class_1282 source, float amount, int pieces) {
        // Returning false refuses the damage. Damage tagged field_42250 is refused whenever this
        // guard runs; while the bud is open only field_42242-tagged damage passes. With the bud
        // until clock + 30, an untagged hit at clock + 10 is refused.
        if (source.method_48789(class_8103.field_42250)) return false;
        Long bud = BUD_UNTIL.get(p.method_5667());
        return bud == null || bud <= clock || source.method_48789(class_8103.field_42242);
    }

    // The Briar Mantle's prick: melee attackers within six blocks take
    // thorn damage, once per half second each
    private static void briarPrick(class_3218 level, class_1657 p,
                                   @Nullable class_1309 attacker, class_1282 source,
                                   float taken, int pieces) {
        // Needs four pieces, an attacker that is also the blow's direct source, damage not of type
        // field_42330, an attacker still alive and within 6 blocks (squared distance 36).
        if (pieces < 4 || attacker == null || source.method_5526() != attacker
                || source.method_49708(class_8111.field_42330)
                || !attacker.method_5805() || attacker.method_5858(p) > 36) return;
        // Keyed by entity id and shared by every wearer, so one attacker is pricked at most once
        // per 10 ticks whoever it hits.
        Long last = PRICKED.get(attacker.method_5628());
        if (last != null && clock - last < 10) return;
        PRICKED.put(attacker.method_5628(), clock);
        // Hurt immunity is cleared so the 4-damage prick lands even right after the attacker was
        // hit, and the thorn is added after it.
        attacker.field_6008 = 0;
        attacker.method_64397(level, p.method_48923().method_48818(p), 4);
        thorn(level, p, attacker, 2);
        Vfx.claw(level, center(attacker), yawTo(p.method_73189(), attacker.method_73189()), 0, 1.2, THORN);
        GearKit.proc(level, attacker, THORN);
        GearKit.procSound(level, attacker, RAPIER);
    }

    // Four pieces: once per 3600 ticks a killing blow is refused. The
    // player drops to one health, is cleansed of harmful effects and held
    // in a 30-tick bud, then blooms back.
    private static boolean lastBloom(class_3218 level, class_1657 p, class_1282 src,
                                     float amount, int pieces) {
        // Returning true lets the death go ahead: fewer than four pieces, field_42242-tagged
        // damage, or LAST_BLOOM still cooling down.
        if (pieces < 4 || src.method_48789(class_8103.field_42242)) return true;
        GearState st = GearState.of(p);
        if (!st.ready(LAST_BLOOM)) return true;
        // The 3600-tick cooldown is set first, so the save cannot trigger twice.
        st.cooldown(LAST_BLOOM, 200 * 18);
        // Health drops to 1 and the bud opens for 30 ticks, during which graceGuard refuses almost
        // all damage.
        p.method_6033(1f);
        BUD_UNTIL.put(p.method_5667(), clock + 30);
        // The effect list is copied first so removals do not change the collection being iterated;
        // effects whose category is class_4081.field_18272 are removed.
        for (class_1293 fx : new ArrayList<>(p.method_6026()))
            if (fx.method_5579().comp_349().method_18792() == class_4081.field_18272)
                p.method_6016(fx.method_5579());
        p.method_5646();
        // Hold the player in place
        class_243 dm = p.method_18798();
        // Keeps only downward vertical motion, zeroing horizontal drift and any upward launch, and
        // adds a 30-tick effect at amplifier 6.
        p.method_18800(0, Math.min(0, dm.field_1351), 0);
        p.field_6037 = true;
        p.method_6092(new class_1293(class_1294.field_5909, 30, 6, false, false, true));
        class_243 chest = chest(p);
        class_243 feet = ground(level, p.method_73189());
        Vfx.shieldBubble(level, chest, 1.3, THORN, 30);
        Vfx.vortex(level, feet, 1.2, 2.4, ECLIPSE, 30);
        Vfx.runeCircle(level, feet, 2.5, THORN, 30, 0.08f, Vfx.Rune.GLYPH);
        Vfx.debris(level, chest, PETAL, THORN.glow(), 14, 0.3);
        sfx(level, chest, "weapon." + SCEPTER + ".lastbloom", 1.4f, 1.0f);
        // bloomBack runs 30 ticks later through later(), so it is skipped if the player died or
        // left the level.
        later(level, p, 30, () -> bloomBack(level, p));
        return false; // the killing blow is refused
    }

    private static void bloomBack(class_3218 level, class_1657 p) {
        BUD_UNTIL.remove(p.method_5667());
        // Health becomes at least 40% of maximum without being lowered, so 8 on a 20-health
        // player. The burst deals 12 amplified without a power factor in radius 5, and a new
        // 60-tick glamour starts.
        p.method_6033(Math.max(p.method_6032(), p.method_6063() * 0.4f));
        for (class_1309 e : disc(level, p, p.method_73189(), 5, 3, 3)) {
            hit(level, p, e, 12.0f * amp(e), false);
            thorn(level, p, e, 2);
            if (!boss(e) && e.method_5805()) GearKit.knockAway(e, p.method_73189(), 1.0, 0.4);
        }
        glamour(level, p, 60);
        class_243 chest = chest(p);
        class_243 feet = ground(level, p.method_73189());
        Vfx.nova(level, chest, THORN, 5.0);
        Vfx.heavyImpact(level, feet, FAE, 1.2);
        Vfx.debris(level, chest, PETAL, FAE.glow(), 30, 0.8);
        Vfx.radialFlash(level, chest, 10.0, FAE.glow(), 0.5f);
        Vfx.auraRing(level, feet, FAE, 1.4);
        sfx(level, chest, "weapon." + SCEPTER + ".bloom", 1.4f, 0.9f);
    }

    // Active — Thornbloom: three widening rings of thorns, then every
    // foe in range is harvested.
    static boolean thornbloom(GearUse u) {
        // Brief effects and a 0.35 hop that keeps 30% of the horizontal motion.
        class_3218 level = u.level(); class_1657 p = u.player();
        class_243 c = ground(level, p.method_73189());
        Heal heal = new Heal();
        p.method_6092(new class_1293(class_1294.field_5907, 36, 0, true, false, true));
        class_243 dm = p.method_60478();
        p.method_18800(dm.field_1352 * 0.3, 0.35, dm.field_1350 * 0.3);
        p.field_6037 = true;
        p.method_6092(new class_1293(class_1294.field_5906, 40, 0, true, false, true));

        class_243 chest = chest(p);
        Vfx.runeCircle(level, c, 9.5, THORN, 40, 0.05f, Vfx.Rune.GLYPH);
        Vfx.telegraphCircle(level, c, 3.5, 8, THORN);
        Vfx.telegraphCircle(level, c, 6.5, 16, THORN);
        Vfx.telegraphCircle(level, c, 9.5, 24, THORN);
        Vfx.wisps(level, chest, FAE, 8, 1.8, 40);
        Vfx.chargeUp(level, chest, THORN, 8);

        // Waves at 8, 16 and 24 ticks with radii 3.5, 6.5 and 9.5 and falling pitches; the harvest
        // at 32 covers radius 9.5 at scale 1.0. A foe near the center with no stacks gets 2 + 2 +
        // 2 thorns, blooms on the third wave and is harvested for 16.
        double[] radii = { 3.5, 6.5, 9.5 };
        float[] pitches = { 1.2f, 1.0f, 0.85f };
        for (int k = 1; k <= 3; k++) {
            // Copied to a final local so the lambda can capture it.
            final int wave = k;
            later(level, p, 8 * k, () -> thornWave(level, p, c, radii[wave - 1], wave, pitches[wave - 1]));
        }
        // The harvest pays once through a single settle(), so the cast heals at most 8.
        later(level, p, 32, () -> {
            for (class_1309 e : disc(level, p, c, 9.5, 3, 3)) harvest(level, p, e, 1.0f, heal);
            settle(level, p, heal);
            class_243 ch = chest(p);
            Vfx.nova(level, ch, FAE, 9.5);
            Vfx.heavyImpact(level, c, THORN, 1.6);
            Vfx.debris(level, ch, PETAL, FAE.glow(), 30, 0.9);
            Vfx.radialFlash(level, ch, 14.0, THORN.glow(), 0.45f);
        });
        return true;
    }

    private static void thornWave(class_3218 level, class_1657 p, class_243 c,
                                  double r, int k, float pitch) {
        // Each wave deals 12 amplified without a power factor, adds two thorns and roots for 20
        // ticks; the overlapping discs hit foes near the center in every wave.
        for (class_1309 e : disc(level, p, c, r, 3, 3)) {
            hit(level, p, e, 12.0f * amp(e), false);
            thorn(level, p, e, 2);
            root(e, 20);
        }
        Vfx.shockwave(level, c, THORN, r);
        Vfx.groundCrack(level, c, r, THORN);
        // Thorn pillars around the rim
        int n = 3 + 3 * k;
        // Rim pillars number 3 + 3k: 6, 9 and 12 for the three waves, each taller than the last.
        double phase = level.method_8409().method_43058() * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            double a = phase + i * Math.PI * 2 / n;
            class_243 rim = ground(level, c.method_1031(Math.cos(a) * r, 0, Math.sin(a) * r));
            Vfx.pillar(level, rim, THORN, 1.4 + 0.3 * k, 0.25);
            if (i % 2 == 0) Vfx.shards(level, rim.method_1031(0, 0.3, 0), THORN.core(), 5, 0.45);
            Vfx.debris(level, rim, PETAL, THORN.glow(), 4, 0.35);
        }
        sfx(level, c, "weapon." + SCEPTER + ".thornbloom", 1.3f, pitch);
    }

    // ════════════════════════ Subsystems ═══════════════════════════════

    /** Adds stacks and returns the count now standing; reaching MAX_THORNS
     *  blooms the foe and returns 0. A blooming foe takes no new stacks. */
    static int thorn(class_3218 level, @Nullable class_1657 src, class_1309 t, int n) {
        // Returns the current stacks without change for a non-positive n, players, the source
        // itself and dead or removed targets.
        if (n <= 0 || t instanceof class_1657 || t == src || !t.method_5805() || t.method_31481())
            return stacks(t);
        Thorns th = THORNS.get(t);
        if (th == null) {
            // A new record remembers the current position and schedules its first tear check 10
            // ticks out.
            th = new Thorns(); th.last = t.method_73189(); th.nextTear = clock + 10;
            THORNS.put(t, th);
        }
        // owner keeps the last non-null source, so a call without a source leaves the previous
        // owner in place.
        th.level = level; if (src != null) th.owner = src;
        class_243 c = center(t);
        Vfx.sparks(level, c, THORN.glow(), 1 + n, 0.12, 0.08);
        // While blooming, no stacks are added or refreshed and 0 is returned, though the sparks
        // still show.
        if (th.bloomUntil > clock) return 0;
        // Example: 4 stacks plus 2 clamp to 5, bloom and return 0; 1 stack plus 1 returns 2 with
        // expiry pushed to clock + 120.
        th.stacks = Math.min(MAX_THORNS, th.stacks + n);
        th.expires = clock + THORN_LIFE;
        if (th.stacks >= MAX_THORNS) {
            bloom(level, src, t, th);
            return 0;
        }
        if (th.stacks >= 3) Vfx.glint(level, jitter(level, c, 0.4),
            THORN.glow(), 0.25 + 0.05 * th.stacks);
        return th.stacks;
    }

    private static void bloom(class_3218 level, @Nullable class_1657 src, class_1309 t, Thorns th) {
        // Clears the stacks, blooms for 100 ticks and roots for 30 (root skips bosses). The bloom
        // sound is throttled per source player to once per 10 ticks through stamp().
        th.stacks = 0; th.bloomUntil = clock + BLOOM_LIFE;
        root(t, 30);
        class_243 c = center(t); class_243 top = top(t);
        Vfx.debris(level, c, PETAL, THORN.glow(), 12, 0.25);
        Vfx.flare(level, top, THORN.glow(), 1.4, 10);
        Vfx.ring(level, t.method_73189(), THORN.glow(), 1.2 + t.method_17681() * 0.5, 14);
        Vfx.glint(level, top, FAE.core(), 1.0);
        Vfx.wisps(level, c, THORN, 5, 0.5 + 0.5 * t.method_17681(), BLOOM_LIFE);
        if (src != null && stamp(BLOOM_SFX, src, 10))
            sfx(level, c, "weapon." + SCEPTER + ".bloom", 0.8f, 1.15f);
    }

    /**
     * blooming holds while bloomUntil is ahead of clock; amp turns it into the 1.2 damage
     * multiplier used by the damage calls.
     */
    static boolean blooming(class_1309 t) {
        Thorns th = THORNS.get(t); return th != null && th.bloomUntil > clock;
    }
    static float amp(class_1309 t) { return blooming(t) ? 1.20f : 1.0f; }
    static int stacks(class_1309 t) { Thorns th = THORNS.get(t); return th == null ? 0 : th.stacks; }

    /** Consumes a foe's bloom or stacks for damage and banks healing. A
     *  bloom also splashes nearby foes; returns the damage dealt. */
    static float harvest(class_3218 level, class_1657 p, class_1309 t,
                         float scale, Heal heal) {
        // Returns 0 with no record or a removed target. On a bloom, streams is counted and the
        // first four harvests of a cast draw a heal trail to the player.
        Thorns th = THORNS.get(t);
        if (th == null || t.method_31481()) return 0;
        class_243 c = center(t);
        float dealt;
        // Bloom branch: the bloom ends first, the target takes 16·scale (not amplified), others
        // whose box is within 3 of its center take 5·scale amplified plus a thorn, and 4 healing
        // is banked.
        if (th.bloomUntil > clock) {
            th.bloomUntil = 0;
            dealt = 16.0f * scale;
            hit(level, p, t, dealt, false);
            for (class_1309 e : GearKit.enemies(level, p, c, 5)) {
                if (e != t && boxDist(e.method_5829(), c) <= 3) {
                    hit(level, p, e, 5.0f * scale * amp(e), false);
                    thorn(level, p, e, 1);
                }
            }
            heal.owed += 4.0f;
            Vfx.explosion(level, c, THORN, 1.4);
            Vfx.debris(level, c, PETAL, FAE.glow(), 16, 0.5);
            Vfx.glint(level, c, FAE.core(), 1.3);
        } else {
            // Stack branch: no stacks returns 0 with no trail; otherwise 2.5·n·scale damage and
            // 0.6·n healing, so 3 stacks at scale 1 deal 7.5 and bank 1.8.
            if (th.stacks <= 0) return 0;
            int n = th.stacks; th.stacks = 0;
            dealt = 2.5f * n * scale;
            hit(level, p, t, dealt, false);
            heal.owed += 0.6f * n;
            Vfx.impact(level, c, THORN, 0.5 + 0.1 * n);
            Vfx.shards(level, c, THORN.core(), 3 + n, 0.35);
        }
        // At most four heal streams drawn per cast
        if (heal.streams++ < 4)
            Vfx.dashTrail(level, c, chest(p), FAE);
        return dealt;
    }

    /** Pays out the banked heal: to the owner, capped at 8 per cast, and
     *  half as much to other players within eight blocks. */
    static void settle(class_3218 level, class_1657 p, Heal heal) {
        // owed is cleared even when little or nothing is paid, so the excess is dropped. Example:
        // owing 12 pays 8; a later settle in the same cast pays nothing. If the owner is dead or
        // elsewhere the owed heal is discarded.
        if (heal.owed <= 0) return;
        float amount = Math.min(heal.owed, 8.0f - heal.given);
        heal.owed = 0;
        if (amount <= 0 || !p.method_5805() || p.method_73183() != level) return;
        heal.given += amount;
        p.method_6025(amount);
        Vfx.auraRing(level, p.method_73189(), FAE, 0.9);
        Vfx.glint(level, chest(p), FAE.core(), 0.7);
        // Other players within 8 blocks (squared 64), alive and failing o.method_7325(), get half
        // the owner's amount.
        for (class_3222 o : level.method_18456()) {
            if (o != p && o.method_5805() && !o.method_7325()
                    && o.method_5858(p) <= 64) {
                o.method_6025(amount / 2.0f);
                Vfx.auraRing(level, o.method_73189(), FAE, 0.9);
                Vfx.glint(level, chest(o), FAE.core(), 0.7);
            }
        }
        // Once per cast
        if (!heal.sounded) {
            heal.sounded = true;
            sfx(level, chest(p), "weapon." + SCEPTER + ".harvest", 1.0f, 1.1f);
        }
    }

    /**
     * Replaces any earlier glamour of this player and drops aggro at once; glamours() keeps
     * dropping it for two seconds.
     */
    private static void glamour(class_3218 level, class_1657 p, int ticks) {
        GLAMOUR.put(p.method_5667(), new Glamour(p, clock, clock + ticks));
        loseTrack(level, p);
    }

    /** Non-boss mobs within 16 blocks that target the player drop her. */
    private static void loseTrack(class_3218 level, class_1657 p) {
        // Searches a box 16 blocks around the player; non-boss mobs whose current target is the
        // player get their target cleared.
        for (class_1308 m : level.method_8390(class_1308.class,
                p.method_5829().method_1014(16), x -> x.method_5968() == p && !boss(x)))
            m.method_5980(null);
    }

    /** The first hit during a glamour ends it, adds two thorns and lands
     *  a follow-up strike a tick later. */
    private static void glamourStrike(class_3218 level, class_1657 p, class_1309 t) {
        // The first hit inside the window removes the glamour, adds two thorns and schedules a
        // 6-damage amplified melee follow-up one tick later if the foe is still alive in the
        // level.
        Glamour g = GLAMOUR.get(p.method_5667());
        if (g == null || g.p != p || clock >= g.until) return;
        GLAMOUR.remove(p.method_5667());
        thorn(level, p, t, 2);
        class_243 c = center(t);
        Vfx.glint(level, c, FAE.core(), 1.2);
        Vfx.slashArc(level, chest(p), yawTo(p.method_73189(), t.method_73189()), 0, -30, 2.2, FAE, 120);
        Vfx.debris(level, c, PETAL, FAE.glow(), 8, 0.35);
        GearKit.procSound(level, t, RAPIER);
        later(level, p, 1, () -> {
            if (t.method_5805() && t.method_73183() == level)
                hit(level, p, t, 6.0f * amp(t), true);
        });
    }

    private static void glamours() {
        // Entries expire at until or when the player died, was removed or is no longer in a server
        // level.
        if (GLAMOUR.isEmpty()) return;
        Iterator<Glamour> it = GLAMOUR.values().iterator();
        while (it.hasNext()) {
            Glamour g = it.next();
            class_1657 p = g.p;
            if (clock >= g.until || !p.method_5805() || p.method_31481()
                    || !(p.method_73183() instanceof class_3218 level)) {
                it.remove();
                continue;
            }
            // age counts from the start: every 5 ticks track loss is reapplied for the first 40
            // ticks, and glints follow; petals every 10.
            long age = clock - g.start;
            if (age % 5 == 0) {
                // Mobs keep losing track for the first two seconds
                if (age <= 40) loseTrack(level, p);
                Vfx.glint(level, jitter(level, chest(p), 0.5), FAE.core(), 0.3);
            }
            if (age % 10 == 0)
                Vfx.debris(level, chest(p), PETAL, FAE.glow(), 2, 0.1);
        }
    }

    /**
     * Beguiles last 80 ticks and replace any earlier entry for the same mob.
     */
    private static void beguile(class_3218 level, class_1657 owner, class_1308 m) {
        BEGUILED.put(m, new Beguile(owner, level, clock, clock + 80));
        Vfx.wisps(level, top(m), FAE, 2, 0.45, 80);
    }

    private static void beguiles() {
        // Entries end when the mob is gone, dead, removed, in another level or past until.
        if (BEGUILED.isEmpty()) return;
        Iterator<Map.Entry<class_1308, Beguile>> it = BEGUILED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1308, Beguile> en = it.next();
            class_1308 m = en.getKey(); Beguile b = en.getValue();
            if (m == null || !m.method_5805() || m.method_31481() || m.method_73183() != b.level
                    || clock >= b.until) { it.remove(); continue; }
            long age = clock - b.start;
            // Re-target the nearest other monster, bosses only if nothing else is near
            if (age % 5 == 0) {
                // Every 5 ticks, among the owner's enemies within 12 blocks that are class_1569
                // instances: the nearest non-boss, otherwise the nearest boss; with neither the
                // target is set to null.
                class_1309 best = null, bestBoss = null;
                for (class_1309 e : GearKit.enemies(b.level, b.owner, m.method_73189(), 12)) {
                    if (e == m || !(e instanceof class_1569)) continue;
                    if (boss(e)) {
                        if (bestBoss == null || e.method_5858(m) < bestBoss.method_5858(m))
                            bestBoss = e;
                    } else if (best == null
                            || e.method_5858(m) < best.method_5858(m)) best = e;
                }
                m.method_5980(best != null ? best : bestBoss);
            }
            if (age % 10 == 0)
                Vfx.glint(b.level, top(m), FAE.glow(), 0.5);
        }
    }

    /** A bramble patch that keeps pricking foes standing in it. */
    private static void bramble(class_3218 level, class_1657 p, class_243 c, double r) {
        // At most three per player (the oldest goes) and 24 overall
        Bramble oldest = null; int mine = 0;
        // Counts this player's brambles and finds the oldest by birth tick.
        for (Bramble b : BRAMBLES) {
            if (b.owner() != p) continue;
            mine++;
            if (oldest == null || b.born() < oldest.born()) oldest = b;
        }
        // With three already, the oldest of the player's is removed; then at 24 in total the first
        // entry in the list, the oldest added, goes too. Each patch lasts 100 ticks.
        if (mine >= 3) BRAMBLES.remove(oldest);
        if (BRAMBLES.size() >= 24) BRAMBLES.remove(0);
        BRAMBLES.add(new Bramble(p, level, c, r, clock, clock + 100));
        Vfx.groundCrack(level, c, r, THORN);
        Vfx.runeCircle(level, c, r, THORN, 100, 0.02f, Vfx.Rune.GLYPH);
    }

    private static void brambles() {
        // Pulses on clock multiples of 20, so a patch pulses five times in its 100 ticks whatever
        // its birth phase. Within one pulse a foe standing in several patches of one owner is hit
        // once; different owners each hit it.
        if (BRAMBLES.isEmpty()) return;
        // Pulses once a second; a foe is hit by at most one bramble per
        // owner per pulse
        boolean pulse = clock % 20 == 0;
        Map<class_1657, Set<class_1309>> pulsed = new HashMap<>();
        List<Runnable> hits = new ArrayList<>();
        Iterator<Bramble> it = BRAMBLES.iterator();
        while (it.hasNext()) {
            Bramble b = it.next();
            // A patch is dropped early when its owner died, was removed or left the level.
            if (clock >= b.until() || !alive(b.owner(), b.level())) { it.remove(); continue; }
            class_3218 level = b.level();
            // A second crack shows 60 ticks after the patch appears.
            if (clock - b.born() == 60)
                Vfx.groundCrack(level, b.c(), b.r(), THORN);
            if (!pulse) continue;
            Vfx.debris(level, inDisc(level, b.c(), b.r()).method_1031(0, 0.3, 0), LEAF,
                THORN.smoke(), 2, 0.15);
            Vfx.sparks(level, inDisc(level, b.c(), b.r()).method_1031(0, 0.4, 0),
                THORN.glow(), 2, 0.1, 0.08);
            Set<class_1309> done = pulsed.computeIfAbsent(b.owner(), k -> new HashSet<>());
            class_1657 owner = b.owner();
            for (class_1309 e : disc(level, owner, b.c(), b.r(), 1.5, 1.5)) {
                if (!done.add(e)) continue;
                // Each hit tears 2.0 with hurt immunity kept, adds a thorn and gives non-bosses a
                // 30-tick effect at amplifier 1; the work is queued so no entity code runs while
                // BRAMBLES is iterated.
                hits.add(() -> {
                    tear(level, owner, e, 2.0f);
                    thorn(level, owner, e, 1);
                    if (!boss(e) && e.method_5805())
                        e.method_6092(new class_1293(class_1294.field_5909, 30, 1, false, false, true));
                });
            }
        }
        // Entity work deferred past the iteration
        hits.forEach(Runnable::run);
    }

    // ── Lunge ────────────────────────────────────────────────────────────
    /** Cuts along the path travelled each tick; at the end (or on hitting
     *  a wall) finishes the line up to the full intended reach. */
    private static boolean stepLunge(Lunge l) {
        // Returning true drops the lunge. Each tick cuts from prev to 0.8 beyond the current
        // chest, so the blade reaches ahead of the body.
        class_1657 p = l.p;
        if (l.done || !alive(p, l.level)) return true;
        class_3218 level = l.level;
        l.age++;
        class_243 now = chest(p);
        cut(l, l.prev, now.method_1019(l.dir.method_1021(0.8)));
        if (now.method_1025(l.prev) > 0.01)
            Vfx.dashTrail(level, l.prev, now, FAE);
        l.prev = now;
        // The wall test uses p.field_5976 and ignores the first tick, so starting next to a block
        // does not end the lunge before it moves.
        boolean wall = l.age > 1 && p.field_5976;
        if (l.done || l.age >= l.ticks || wall) {
            if (!l.done && !wall) {
                // On a normal end, a block ray from the chest toward start + dir·(speed·ticks +
                // 0.8) finds where the full reach stops, and the remaining stretch is cut if
                // longer than 0.2. A wall or an early stop skips this.
                class_243 goal = l.start.method_1019(l.dir.method_1021(l.speed * l.ticks + 0.8));
                class_243 rest = level.method_17742(new class_3959(now, goal,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p)).method_17784();
                if (rest.method_1025(now) > 0.04) cut(l, now, rest);
            }
            // The velocity is cut to a quarter so the dash does not carry on after it ends.
            p.method_18799(p.method_18798().method_1021(0.25));
            p.field_6037 = true;
            // A feint ends without the finishing effects
            if (!l.feint) {
                Vfx.beam(level, l.start, now, FAE, 0.25, 6);
                Vfx.flare(level, GearKit.tip(p), FAE.core(), 1.4, 6);
                if (l.empowered) crescentCut(level, p, l.dir, l.pw);
            }
            return true;
        }
        // The push is reapplied every tick so drag does not shorten the dash.
        p.method_18799(l.dir.method_1021(l.speed));
        p.field_6037 = true;
        p.method_38785();
        return false;
    }

    private static void cut(Lunge l, class_243 a, class_243 b) {
        // Foes within 1.3 of the segment, nearest its start first; a foe cut earlier in this lunge
        // is skipped.
        class_3218 level = l.level; class_1657 p = l.p;
        for (class_1309 e : nearSegment(level, p, a, b, 1.3)) {
            if (l.done) return;
            if (!l.hit.add(e)) continue;
            class_243 c = center(e);
            // A feint strikes the first new foe for 10 per power with one thorn, then marks the
            // lunge done, which stepLunge reads to end it without finishing effects.
            if (l.feint) {
                // A feint strikes one foe and stops
                hit(level, p, e, 10.0f * l.pw * amp(e), true);
                thorn(level, p, e, 1);
                GearKit.hitSpark(level, e, FAE);
                Vfx.glint(level, c, FAE.core(), 0.8);
                l.done = true;
                return;
            }
            // A normal cut deals 12 per power melee, adds two thorns and 2 resonance, and nudges
            // non-boss survivors 0.3 along the dash.
            hit(level, p, e, 12.0f * l.pw * amp(e), true);
            thorn(level, p, e, 2);
            if (!boss(e) && e.method_5805()) {
                e.method_5762(l.dir.field_1352 * 0.3, 0.1, l.dir.field_1350 * 0.3);
                e.field_6037 = true;
            }
            resonate(p, RAPIER, 2);
            Vfx.glint(level, c, FAE.core(), 1.0);
            Vfx.impact(level, c, THORN, 0.6);
            Vfx.streaks(level, c, l.dir, THORN, 6);
            Vfx.debris(level, c, PETAL, THORN.glow(), 5, 0.35);
        }
    }

    // ── Glide ────────────────────────────────────────────────────────────
    private static boolean stepGlide(Glide g) {
        // Returning true drops the glide; done or a dead, removed or level-changed player ends it.
        class_1657 p = g.p;
        if (g.done || !alive(p, g.level)) return true;
        g.age++;
        p.method_38785();
        if (g.age % 2 == 0)
            Vfx.trail(g.level, p.method_73189().method_1031(0, 0.9, 0), FAE, 0.4);
        if (g.age % 6 == 0)
            Vfx.debris(g.level, p.method_73189().method_1031(0, 1.0, 0),
                PETAL, FAE.glow(), 2, 0.15);
        // landed counts only from age 6, so the launch from the ground is not mistaken for a
        // landing.
        boolean landed = g.age >= 6 && (p.method_24828() || p.method_5799());
        // Empowered: the second whirl on landing, or after 40 ticks
        if (g.empowered && !g.whirled && (landed || g.age >= 40)) {
            g.whirled = true;
            secondWhirl(g);
        }
        // Ends on landing or after 50 ticks; the empowered whirl fires on landing or at 40 ticks,
        // whichever comes first.
        return landed || g.age >= 50;
    }

    // ── Tempest ──────────────────────────────────────────────────────────
    private static boolean stepTempest(Tempest t) {
        // A dead or removed owner ends the tempest without a burst; an owner in another level
        // triggers the burst.
        if (t.done) return true;
        class_1657 p = t.p;
        if (!p.method_5805() || p.method_31481()) return true;
        if (p.method_73183() != t.level) { burst(t); return true; }
        class_3218 level = t.level;
        t.age++;
        // Walks forward along the ground; bursts if it loses the floor or
        // would have to climb more than a block
        class_243 g = floor(level, t.pos.method_1019(t.dir.method_1021(0.3)), 1.0, 3);
        // The probe starts 0.3 ahead and one block up and scans 5 blocks down (3 + 1 + 1). No
        // floor, or a rise over 1.05, bursts it; at 0.3 per tick a 100-tick tempest walks up to 30
        // blocks.
        if (g == null || g.field_1351 - t.pos.field_1351 > 1.05) { burst(t); return true; }
        t.pos = g;
        // Pull non-boss foes toward the eye, with a little lift inside it
        for (class_1309 e : disc(level, p, t.pos, t.r + 2.0, 3, 3)) {
            if (boss(e)) continue;
            // Pull range is r + 2 and bosses are skipped. Strength is 0.12·min(1, d) toward the
            // eye: a foe 0.5 away gets 0.06, one 1 or more away gets 0.12, and foes inside r also
            // get 0.04 of lift.
            class_243 to = t.pos.method_1020(e.method_73189()).method_61890();
            double d = to.method_1033();
            if (d < 1e-3) continue;
            class_243 pull = to.method_1021(Math.min(1.0, d) * 0.12 / d);
            double lift = flatDist(e, t.pos) <= t.r ? 0.04 : 0;
            e.method_5762(pull.field_1352, lift, pull.field_1350);
            e.field_6037 = true;
        }
        // Every half second: damage and a thorn for everything inside
        if (t.age % 10 == 0) {
            // Every 10 ticks: 4 per power amplified and a thorn to each foe inside r, and held
            // grows by 10 per foe.
            for (class_1309 e : disc(level, p, t.pos, t.r, 3.5, 3.5)) {
                hit(level, p, e, 4.0f * t.pw * amp(e), false);
                thorn(level, p, e, 1);
                t.held.merge(e, 10, Integer::sum);
            }
            Vfx.streaks(level, t.pos.method_1031(0, 1.5, 0), t.dir, FAE, 4);
            Vfx.slash(level, t.pos.method_1031(0, 1.2 + level.method_8409().method_43058(), 0),
                level.method_8409().method_43057() * 360f, THORN.glow(), 1.2);
        }
        if (t.age % 5 == 0)
            Vfx.vortex(level, t.pos, t.r, 3.6, FAE, 7);
        if (t.age % 2 == 0) {
            double a = level.method_8409().method_43058() * Math.PI * 2;
            double rr = level.method_8409().method_43058() * t.r;
            class_243 at = t.pos.method_1031(Math.cos(a) * rr,
                0.5 + level.method_8409().method_43058() * 2.5, Math.sin(a) * rr);
            Vfx.debris(level, at, PETAL, FAE.glow(), 3, 0.4);
        }
        // At the end of its life it bursts rather than just stopping.
        if (t.age >= t.life) { burst(t); return true; }
        return false;
    }

    // ── Doubles ──────────────────────────────────────────────────────────
    private static void doubles() {
        // Echoes are dropped at until; petals show every 10 ticks counted down from until.
        if (DOUBLES.isEmpty()) return;
        Iterator<Echo> it = DOUBLES.values().iterator();
        while (it.hasNext()) {
            Echo d = it.next();
            if (clock >= d.until()) { it.remove(); continue; }
            if ((d.until() - clock) % 10 == 0)
                Vfx.debris(d.level(), d.at().method_1031(0, 1, 0),
                    PETAL, FAE.glow(), 3, 0.15);
        }
    }

    // ── Charged holds (per tick, on whoever is drawing) ──────────────────
    private static void holds(MinecraftServer server) {
        // For each player using a MysticWeapon, t is the use duration in ticks and drives a
        // preview chosen by gear id.
        for (class_3222 p : server.method_3760().method_14571()) {
            if (!p.method_6115() || !(p.method_6030().method_7909() instanceof MysticWeapon w)) continue;
            class_3218 level = p.method_51469();
            int t = p.method_6048();
            switch (w.gearId()) {
                case SCEPTER -> {
                    if (t % 4 != 0) break;
                    // n = min(4, t / 10), so 35 ticks gives 3; the ring grows as 1.2 + 0.35·n and
                    // the beam widens as 0.06 + 0.02·n. The aim is found the same way moonfall
                    // finds it.
                    int n = Math.min(4, t / 10);
                    // Marks where the moonfall will land
                    class_243 g = aimGround(level, p, 32);
                    class_243 aim = g != null ? g : GearKit.lookPoint(level, p, 32);
                    Vfx.ring(level, aim.method_1031(0, 0.1, 0), MOON.glow(), 1.2 + 0.35 * n, 6);
                    Vfx.beam(level, aim.method_1031(0, 14, 0), aim, MOON, 0.06 + 0.02 * n, 5);
                    if (t % 8 == 0)
                        Vfx.glint(level, aim.method_1031(0, 1.5, 0), MOON.core(), 0.6);
                }
                case RAPIER -> {
                    // The glint window matches parry()'s 5 to 25 ticks; tick 26 shows the closing
                    // ring once.
                    if (t >= 5 && t <= 25) {
                        // Parry window open
                        if (t % 4 == 0)
                            Vfx.glint(level, GearKit.tip(p), MOON.core(), 0.35);
                    } else if (t == 26) {
                        // Parry window closed
                        Vfx.ring(level, p.method_73189(), FAE.smoke(), 0.8, 6);
                    }
                }
                case FAN -> {
                    if (t % 4 != 0) break;
                    // n = min(3, t / 10) widens the fan's vortex to 0.9 + 0.35·n by 2.2 + 0.3·n
                    // and adds debris.
                    int n = Math.min(3, t / 10);
                    Vfx.vortex(level, p.method_73189(), 0.9 + 0.35 * n,
                        2.2 + 0.3 * n, FAE, 6);
                    if (t % 8 == 0)
                        Vfx.debris(level, chest(p), PETAL, FAE.glow(),
                            2 + n, 0.35);
                }
                default -> {}
            }
        }
    }

    // ════════════════════════ Low-level helpers ════════════════════════

    private static @Nullable Dart dart(class_3218 level, class_1657 owner, int kind,
                       class_243 from, class_243 vel, int life, double radius) {
        // Counts the owner's live darts; at MAX_DARTS it returns null, so callers must check. A
        // new dart is added to DARTS at once and moved by the next run() over the list.
        int mine = 0;
        for (Dart d : DARTS) if (d.owner == owner) mine++;
        if (mine >= MAX_DARTS) return null;
        Dart d = new Dart(level, owner, kind, from, vel, life, radius);
        DARTS.add(d);
        return d;
    }

    private static boolean stepDart(Dart d) {
        // A dead, removed or level-changed owner drops the dart silently; past its life it flares
        // and drops.
        if (!alive(d.owner, d.level)) return true;
        d.age++;
        if (d.age > d.life) {
            Vfx.flare(d.level, d.pos, MOON.glow(), 0.5, 4);
            return true;
        }
        // Homing starts only after the delay
        d.speed = Math.min(d.maxSpeed, d.speed + d.accel);
        // Speed ramps before steering. The direction comes from the velocity, falling back to (0,
        // 0, 1) when it is zero; after the homing delay it blends toward a live target's center by
        // d.homing through method_35590 and is renormalized.
        class_243 dir = d.vel.method_1027() > 1e-6 ? d.vel.method_1029() : new class_243(0, 0, 1);
        class_1309 t = d.target;
        if (t != null && d.age > d.homingDelay
                && t.method_5805() && !t.method_31481() && t.method_73183() == d.level) {
            class_243 want = center(t).method_1020(d.pos);
            if (want.method_1027() > 1e-4)
                dir = dir.method_35590(want.method_1029(), d.homing).method_1029();
        }
        d.vel = dir.method_1021(d.speed);
        class_243 next = d.pos.method_1019(d.vel);

        // Walls stop the dart
        class_3965 bh = d.level.method_17742(new class_3959(d.pos, next,
            class_3959.class_3960.field_17558, class_3959.class_242.field_1348, d.owner));
        // The block ray shortens the step to the hit point, so foes behind a wall are not reached.
        boolean blocked = bh.method_17783() != class_239.class_240.field_1333;
        class_243 end = blocked ? bh.method_17784() : next;

        // Foes along the step, nearest its start first, each once. The impact point is where the
        // step enters the inflated box, or the foe's center if none is found.
        for (class_1309 e : nearSegment(d.level, d.owner, d.pos, end, d.radius)) {
            if (!d.hit.add(e)) continue;
            class_243 at = e.method_5829().method_1014(d.radius)
                .method_992(d.pos, end).orElse(center(e));
            if (d.onHit != null) d.onHit.hit(d, e, at);
            // The impact sound plays at most once per 3 ticks per owner, however many darts hit.
            if (stamp(DART_SFX, d.owner, 3))
                sfx(d.level, at, "bolt.thorn.impact", 0.6f, 1.3f);
            // pierce drops with each hit: 0 ends the dart on its first foe, 1 on its second.
            if (--d.pierce < 0) return true;
        }
        d.pos = end;
        switch (d.kind) {
            case 0 -> { // volley thorn
                Vfx.trail(d.level, d.pos, MOON, 0.3);
                if (d.age % 3 == 0)
                    Vfx.glint(d.level, d.pos, THORN.glow(), 0.22);
            }
            case 1 -> // moonfall shard
                Vfx.trail(d.level, d.pos, MOON, 0.22);
            default -> { // riposte crescent
                if (d.age % 2 == 0)
                    Vfx.slash(d.level, d.pos, yawOf(d.vel), MOON.glow(), 1.4);
                Vfx.trail(d.level, d.pos, MOON, 0.5);
            }
        }
        // A blocked dart still moves to the hit point and draws its trail before it ends there.
        if (blocked) {
            Vfx.impact(d.level, end, MOON, 0.35);
            Vfx.shards(d.level, end, MOON.core(), 3, 0.2);
            return true;
        }
        return false;
    }

    /** Runs {@code r} after {@code ticks} (at least one), only if the
     *  player is still alive in the same level. */
    private static void later(class_3218 level, class_1657 p, int ticks, Runnable r) {
        // The delay is at least one tick. The wrapper skips the task when the player died, was
        // removed or changed level, so scheduled effects never act for a player who is gone.
        PENDING.add(new Task(clock + Math.max(1, ticks), () -> { if (alive(p, level)) r.run(); }));
    }

    private static boolean alive(class_1657 p, class_3218 level) {
        // Shared liveness test for the owner of every task and effect.
        return p.method_5805() && !p.method_31481() && p.method_73183() == level;
    }

    private static void tick(MinecraftServer server) {
        // Order per tick: clock, due tasks, thorn upkeep, darts, lunges, glides, tempests, then
        // the map-based systems; prune every 200 ticks.
        long now = ++clock;
        if (!PENDING.isEmpty()) { TASKS.addAll(PENDING); PENDING.clear(); }
        if (!TASKS.isEmpty()) {
            List<Task> due = new ArrayList<>();
            // removeIf collects due tasks into due (add returns true) while removing them in one
            // pass; they run afterwards, each inside safely, so a throwing task does not stop the
            // others.
            TASKS.removeIf(t -> t.at() <= clock && due.add(t));
            for (Task t : due) safely(t.run(), "task");
        }
        safely(LiraelArsenal::thornsTick, "thorns");
        run(DARTS, LiraelArsenal::stepDart, "dart");
        run(LUNGES, LiraelArsenal::stepLunge, "lunge");
        run(GLIDES, LiraelArsenal::stepGlide, "glide");
        run(TEMPESTS, LiraelArsenal::stepTempest, "tempest");
        safely(LiraelArsenal::brambles, "brambles");
        safely(LiraelArsenal::glamours, "glamour");
        safely(LiraelArsenal::beguiles, "beguile");
        safely(() -> holds(server), "holds");
        safely(LiraelArsenal::doubles, "doubles");
        if (now % 200 == 0) prune();
    }

    private static <T> void run(List<T> list, Predicate<T> step,
                                String what) {
        // The list is copied and cleared before stepping, so anything added to it while stepping
        // lands in the live list and survives; a throwing step drops only its own entry.
        if (list.isEmpty()) return;
        List<T> batch = new ArrayList<>(list);
        list.clear();
        for (T t : batch) {
            boolean done;
            try {
                done = step.test(t);
            } catch (RuntimeException ex) {
                // One broken entry is dropped; the rest keep running
                MysticalTerrain.LOGGER.error(
                    "Lirael gear " + what + " failed", ex);
                done = true;
            }
            if (!done) list.add(t);
        }
    }

    private static void safely(Runnable r, String what) {
        try {
            r.run();
        } catch (RuntimeException ex) {
            MysticalTerrain.LOGGER.error(
                "Lirael gear " + what + " failed", ex);
        }
    }

    /** Expires blooms and stacks, and tears at marked foes that keep moving. */
    private static void thornsTick() {
        // Walks every thorn record, clearing stale entries, ending expired blooms and stacks, and
        // queuing movement tears that run after the iteration.
        if (THORNS.isEmpty()) return;
        List<Runnable> tears = new ArrayList<>();
        Iterator<Map.Entry<class_1309, Thorns>> it = THORNS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Thorns> en = it.next();
            class_1309 e = en.getKey(); Thorns th = en.getValue();
            // A record ends when its entity is gone, dead, removed or in another level than the
            // one last recorded by thorn().
            if (e == null || th.level == null
                    || !e.method_5805() || e.method_31481() || e.method_73183() != th.level) {
                it.remove(); continue;
            }
            class_3218 level = th.level;
            // A bloom whose time has passed is cleared to 0 with a small debris puff.
            if (th.bloomUntil > 0 && th.bloomUntil <= clock) {
                th.bloomUntil = 0;
                Vfx.debris(level, center(e), PETAL, THORN.smoke(), 6, 0.15);
            }
            // Stacks all lapse at once when expires passes, 120 ticks after the last stack was
            // added.
            if (th.stacks > 0 && th.expires <= clock) th.stacks = 0;
            // Tear checks run every 10 ticks while stacks stand, comparing against the position at
            // the previous check.
            if (th.stacks > 0 && clock >= th.nextTear) {
                th.nextTear = clock + 10; // at most twice a second
                class_243 now = e.method_73189();
                class_243 was = th.last; th.last = now;
                // Moving more than 0.2 horizontally tears for 0.3 per stack, so 4 stacks deal 1.2.
                if (was != null && now.method_1020(was).method_37267() > 0.2) {
                    int n = th.stacks;
                    // The tear is attributed to the owner only while alive and in this level;
                    // otherwise tear() gets null and uses a generic source.
                    class_1657 owner = th.owner != null && th.owner.method_5805()
                        && th.owner.method_73183() == level ? th.owner : null;
                    tears.add(() -> { // entity work deferred past the iteration
                        tear(level, owner, e, 0.3f * n);
                        Vfx.sparks(level, center(e), THORN.glow(), n, 0.1, 0.07);
                    });
                }
            } else if (th.stacks == 0) {
                // With no stacks, last follows the foe, so movement before it gains stacks never
                // counts toward a tear.
                th.last = e.method_73189();
            }
            // A record with neither stacks nor bloom is removed, which keeps the map limited to
            // marked foes.
            if (th.stacks == 0 && th.bloomUntil == 0) it.remove();
        }
        // Tears run after the iteration, so no entity damage runs while THORNS is being iterated.
        tears.forEach(Runnable::run);
    }

    private static void prune() {
        // Drops timestamps older than 40 ticks; every check against these maps uses a shorter gap
        // (10, 3, 10, 12), so pruning changes no outcome.
        BLOOM_SFX.values().removeIf(t -> clock - t > 40);
        DART_SFX.values().removeIf(t -> clock - t > 40);
        PRICKED.values().removeIf(t -> clock - t > 40);
        RIPOSTE_AT.values().removeIf(t -> clock - t > 40);
        // Buds ended more than 40 ticks ago are dropped; parries older than 40 ticks are past the
        // 6-tick riposte window, and frames past 4 ticks are past theirs.
        BUD_UNTIL.values().removeIf(t -> t < clock - 40);
        PARRY.values().removeIf(pr -> clock - pr.at() > 40);
        FRAMES.values().removeIf(pr -> clock - pr.at() > 4);
    }

    private static void reset() {
        // Clears every list and map and returns clock to 0, so no timestamp from the stopped
        // server is compared with the new counter; hooked stays set.
        THORNS.clear(); TASKS.clear(); PENDING.clear(); DARTS.clear();
        LUNGES.clear(); GLIDES.clear(); TEMPESTS.clear();
        BRAMBLES.clear(); DOUBLES.clear(); GLAMOUR.clear(); BEGUILED.clear();
        PARRY.clear(); FRAMES.clear();
        RIPOSTE_AT.clear(); BUD_UNTIL.clear();
        BLOOM_SFX.clear(); DART_SFX.clear(); LAST_READY.clear(); PRICKED.clear();
        clock = 0;
    }

    // ── Shared damage paths ──────────────────────────────────────────────
    /** Clears hurt immunity first so rapid hits all land. */
    static void hit(class_3218 level, class_1657 p, class_1309 e, float dmg, boolean melee) {
        // Skips dead targets and non-positive damage.
        if (!e.method_5805() || dmg <= 0) return;
        // Hurt immunity is cleared before each blow so several hits in one tick all land; melee
        // blows go through GearKit.strike, others through GearKit.magic.
        e.field_6008 = 0;
        if (melee) GearKit.strike(level, p, e, dmg);
        else GearKit.magic(level, p, e, dmg);
    }

    /** Thorn damage attributed to the player when known; the target's
     *  hurt immunity is restored afterwards. */
    static void tear(class_3218 level, @Nullable class_1657 p, class_1309 e, float dmg) {
        if (!e.method_5805() || dmg <= 0) return;
        // The previous immunity value is saved and restored, so a tear does not shield the foe
        // from or expose it to the next normal hit.
        int iv = e.field_6008;
        e.field_6008 = 0;
        // With a player the source is built from the field_42349 key attributed to p; without one,
        // from level.method_48963().method_48831().
        e.method_64397(level, p != null
                ? level.method_48963().method_48796(class_8111.field_42349, p)
                : level.method_48963().method_48831(), dmg);
        e.field_6008 = iv;
    }

    private static void resonate(class_1657 p, String weapon, float amount) {
        GearState.of(p).addResonance(weapon, amount);
    }

    // ── Common plumbing ──────────────────────────────────────────────────
    /** Returns true at most once per {@code gap} ticks per player. */
    private static boolean stamp(Map<UUID, Long> map, class_1657 p, int gap) {
        // Example with gap 3: last stamped at 10, a call at 12 returns false, one at 13 returns
        // true and stamps 13.
        Long last = map.get(p.method_5667());
        if (last != null && clock - last < gap) return false;
        map.put(p.method_5667(), clock); return true;
    }

    private static void root(class_1309 e, int ticks) {
        // Skips bosses and dead foes. Applies an effect at amplifier 4 for the given ticks and
        // zeroes horizontal motion, keeping only downward vertical motion.
        if (boss(e) || !e.method_5805()) return;
        e.method_6092(new class_1293(class_1294.field_5909, ticks, 4, false, false, true));
        class_243 v = e.method_18798();
        e.method_18800(0, Math.min(0, v.field_1351), 0);
        e.field_6037 = true;
    }

    private static boolean boss(class_1309 e) {
        // MysticalBoss decides for itself through isBoss(); otherwise four fixed entity classes
        // count as bosses.
        return e instanceof MysticalBoss b ? b.isBoss()
            : e instanceof class_1510 || e instanceof class_1528
                || e instanceof class_7260 || e instanceof class_1550;
    }

    /** Whether the player's hitbox fits at {@code at}. */
    private static boolean fits(class_3218 level, class_1657 p, class_243 at) {
        // Moves the player's current box by the offset to at and asks level.method_8587 whether it
        // fits there.
        return level.method_8587(p, p.method_5829().method_997(at.method_1020(p.method_73189())));
    }

    /** Teleports to a free spot, facing {@code face} if given. */
    private static boolean blinkTo(class_3218 level, class_1657 p, class_243 at,
                                   @Nullable class_1309 face) {
        // Refuses when the spot does not fit. With a face target, yaw points at it and pitch aims
        // from the eye height at the destination to its center, as the negative angle of the
        // vertical offset over horizontal distance in degrees.
        if (!fits(level, p, at)) return false;
        float yaw = p.method_36454(), pitch = p.method_36455();
        if (face != null) {
            yaw = yawTo(at, face.method_73189());
            class_243 to = center(face).method_1020(at.method_1031(0, p.method_23320() - p.method_23318(), 0));
            pitch = (float) -(class_3532.method_15349(to.field_1351, to.method_37267()) * 57.2957763671875);
        }
        p.method_48105(level, at.field_1352, at.field_1351, at.field_1350, Set.of(), yaw, pitch, true);
        p.method_38785();
        return true;
    }

    /** Foes within horizontal reach {@code r} of {@code c} (measured to
     *  the body's edge) whose box overlaps the vertical slab. */
    private static List<class_1309> disc(class_3218 level, class_1657 p, class_243 c,
                                         double r, double below, double above) {
        // Example: r 3.5, 2 below, 2 above gives h = 3, mid = c, and a search radius of 10.5; the
        // filter then keeps foes within 3.5 flat of c whose box top is at least c.y - 2 and bottom
        // at most c.y + 2.
        double h = (above + below) / 2 + 1.0;
        class_243 mid = c.method_1031(0, (above - below) / 2, 0);
        return GearKit.enemies(level, p, mid, r + h + 4).stream()
            .filter(e -> flatDist(e, c) <= r
                && e.method_5829().field_1325 >= c.field_1351 - below
                && e.method_5829().field_1322 <= c.field_1351 + above)
            .toList();
    }

    /** Foes whose inflated box the segment touches, nearest to {@code a} first. */
    private static List<class_1309> nearSegment(class_3218 level, class_1657 p,
                                                class_243 a, class_243 b, double width) {
        // Searches around the midpoint with half the segment length plus width plus 4 as radius.
        class_243 mid = a.method_1019(b).method_1021(0.5);
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : GearKit.enemies(level, p, mid,
                a.method_1022(b) / 2 + width + 4)) {
            class_238 box = e.method_5829().method_1014(width);
            // A foe counts when either end lies inside its inflated box or the segment crosses it;
            // sorting by distance to a decides which foe a feint or non-piercing dart meets first.
            if (box.method_1006(a) || box.method_1006(b) || box.method_992(a, b).isPresent())
                out.add(e);
        }
        out.sort(Comparator.comparingDouble(e -> e.method_5707(a)));
        return out;
    }

    private static double boxDist(class_238 b, class_243 at) {
        // Per-axis gap outside the box, zero inside it; a box spanning x 0 to 1 and a point at x =
        // 2 gives dx = 1.
        double dx = Math.max(Math.max(b.field_1323 - at.field_1352, 0), at.field_1352 - b.field_1320);
        double dy = Math.max(Math.max(b.field_1322 - at.field_1351, 0), at.field_1351 - b.field_1325);
        double dz = Math.max(Math.max(b.field_1321 - at.field_1350, 0), at.field_1350 - b.field_1324);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Horizontal distance to the edge of the body, not its center. */
    private static double flatDist(class_1309 e, class_243 at) {
        // Center distance minus half the width, floored at 0; a 0.6-wide foe 2 blocks away is 1.7
        // from the point.
        double dx = e.method_23317() - at.field_1352, dz = e.method_23321() - at.field_1350;
        return Math.max(0, Math.sqrt(dx * dx + dz * dz) - e.method_17681() / 2);
    }

    private static class_243 center(class_1309 e) { return e.method_5829().method_1005(); }
    /**
     * chest sits at 60% of the entity's height above its position; top sits 0.3 above its box.
     */
    private static class_243 chest(class_1309 e) { return e.method_73189().method_1031(0, e.method_17682() * 0.6, 0); }
    private static class_243 top(class_1309 e) {
        return new class_243(e.method_23317(), e.method_5829().field_1325 + 0.3, e.method_23321());
    }

    private static float yawTo(class_243 from, class_243 to) {
        // Yaw in degrees from atan2(dz, dx) minus 90; a target straight along +z gives 90 - 90 =
        // 0.
        return (float) (class_3532.method_15349(to.field_1350 - from.field_1350, to.field_1352 - from.field_1352)
            * 57.2957763671875) - 90;
    }

    private static float yawOf(class_243 dir) {
        return (float) (class_3532.method_15349(dir.field_1350, dir.field_1352) * 57.2957763671875) - 90;
    }

    private static class_243 jitter(class_3218 level, class_243 at, double r) {
        // Uniform offset inside a cube of half-size r on each axis.
        class_5819 rand = level.method_8409();
        return at.method_1031((rand.method_43058() * 2 - 1) * r,
            (rand.method_43058() * 2 - 1) * r, (rand.method_43058() * 2 - 1) * r);
    }

    private static class_243 inDisc(class_3218 level, class_243 c, double r) {
        double a = level.method_8409().method_43058() * Math.PI * 2;
        // The square root of the random radius spreads points evenly over the disc's area instead
        // of crowding the center.
        double d = Math.sqrt(level.method_8409().method_43058()) * r;
        return c.method_1031(Math.cos(a) * d, 0, Math.sin(a) * d);
    }

    private static class_243 ground(class_3218 level, class_243 at) {
        // Scans from 1.5 above down 8 more; with no surface found the point itself is returned.
        class_243 g = floor(level, at, 1.5, 8);
        return g != null ? g : at;
    }

    /** Where the crosshair meets the ground, or null if there is none below. */
    private static @Nullable class_243 aimGround(class_3218 level, class_1657 p, double range) {
        // Backs the look point 0.2 along the look so the downward scan starts on the near side of
        // whatever was hit, and scans at most 8 down.
        class_243 lp = GearKit.lookPoint(level, p, range).method_1020(p.method_5720().method_1021(0.2));
        return floor(level, lp, 0, 8);
    }

    /** The first solid or fluid surface found walking down from
     *  {@code up} blocks above the point, at most {@code depth} further. */
    private static @Nullable class_243 floor(class_3218 level, class_243 at, double up, int depth) {
        // Starts at the block holding the point raised by up and steps down one block at a time,
        // keeping the original x and z.
        class_2338.class_2339 q = class_2338.method_49637(at.field_1352, at.field_1351 + up, at.field_1350).method_25503();
        // Example for ground(): depth 8 and up 1.5 give 8 + 2 + 1 = 11 blocks scanned.
        int steps = depth + (int) Math.ceil(up) + 1;
        for (int i = 0; i < steps; i++) {
            class_2680 s = level.method_8320(q);
            class_265 shape = s.method_26220(level, q);
            // A non-empty collision shape returns the top of that shape in the block; otherwise a
            // fluid returns its surface height in the block.
            if (!shape.method_1110())
                return new class_243(at.field_1352, q.method_10264() + shape.method_1105(class_2350.class_2351.field_11052), at.field_1350);
            class_3610 f = s.method_26227();
            if (!f.method_15769())
                return new class_243(at.field_1352, q.method_10264() + f.method_15763(level, q), at.field_1350);
            q.method_10100(0, -1, 0);
        }
        return null;
    }

    /** Plays a registered sound with a slight pitch variation; unknown
     *  keys stay silent. */
    private static void sfx(class_3218 level, class_243 at, String key, float volume, float pitch) {
        // Sound keys are looked up through BossSounds.event; a key with no registered sound plays
        // nothing.
        class_3414 e = BossSounds.event(key);
        if (e == null) return;
        // Pitch varies by ±5%, a random factor between 0.95 and 1.05.
        level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, e, class_3419.field_15248,
            volume, pitch * (0.95f + level.method_8409().method_43057() * 0.1f));
    }
}
