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
import com.talmemex.mysticalterrain.gear.MysticArmor;
import com.talmemex.mysticalterrain.gear.MysticWeapon;
import com.talmemex.mysticalterrain.gear.WeaponKit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1531;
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
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import org.jspecify.annotations.Nullable;

/**
 * The Mycelord gear: sporeblade, mycelial maul, sporecaster and the mycelium carapace set. Everything shares one
 * mechanic, spore infestation: stacks build on enemies up to five and then burst outward onto nearby foes.
 */
public final class MycelordArsenal extends Arsenal {
    /**
     * Every construction calls hook(), but the static flag means the tick and stop listeners are
     * registered only once.
     */
    public MycelordArsenal() { super("mycelord", "mycelium_carapace", SPORE); hook(); }

    // ------------------------------------------- palette -------------------------------------------
    private static final Vfx.Palette SPORE = Vfx.Palette.SPORE;
    private static final Vfx.Palette ROT = new Vfx.Palette(0xF2E0FF, 0xC04AE8, 0x2A1A2E)
            .withDebris(Vfx.Debris.ASH);   // the caster's sporefall and the set bloom
    private static final int ROT_GLOW = 0xC04AE8;
    private static final int ROT_SMOKE = 0x2A1A2E;
    private static final int SHELF  = 0xA8744A;   // colour of the leaf debris chips
    private static final int MAX_STACKS = 5;
    private static final String BLADE = "sporeblade", MAUL = "mycelial_maul", CASTER = "sporecaster";
    private static final String SET_KEY = "set.mycelord";
    private static final String SHELL_KEY = "mycelord.shell";

    // ----------------------------------------- weapons -------------------------------------------

    @Override
    protected void weapons() {
        // spore builder: a slash chain, a burrowing dive, and a charge that lengthens the released crescent.
        weapon(BLADE, 8, -2.4f)
                .primary(Active.of(120, MycelordArsenal::gillstorm).empowered(40))
                .alternate(Active.of(200, MycelordArsenal::rhizomeDive).empowered(40))
                .charge(Charge.of(3, 10).perLevel(0.25f).pose(class_1839.field_63380).onLevel(MycelordArsenal::rotdrawLevel))
                .passive(MycelordArsenal::infestation).resonancePerHit(10);

        // heavy hammer: a fissure smash, a leaping vault that seeds mines, and a charged vortex that ends in a crush.
        weapon(MAUL, 12, -3.2f)
                .primary(Active.of(160, MycelordArsenal::capCrash).empowered(50))
                .alternate(Active.of(240, MycelordArsenal::puffballVault).empowered(50))
                .charge(Charge.of(3, 14).pose(class_1839.field_63380).onLevel(MycelordArsenal::maelstromLevel)
                        .cast(Active.of(320, MycelordArsenal::maelstromCrush).empowered(60)))
                .passive(MycelordArsenal::sporeshock).resonancePerHit(14);

        // caster: lobbed puffballs, a spore torrent cone, and a charged meteor shower; hits harvest the stacks.
        weapon(CASTER, 4, -2.4f)
                .primary(Active.of(80, MycelordArsenal::puffballBarrage).empowered(30))
                .alternate(Active.of(200, MycelordArsenal::gillTorrent).empowered(50))
                .charge(Charge.of(4, 10).pose(class_1839.field_8953).onLevel(MycelordArsenal::sporefallLevel)
                        .cast(Active.of(400, MycelordArsenal::sporefall).empowered(60)))
                .passive(MycelordArsenal::harvest).resonancePerHit(8);
    }

    // ------------------------------------------ armor ------------------------------------------

    @Override
    protected void armor(ArmorKit set) {
        set.toughness(3.75).knockback(0.1);
        set.twoPiece((level, p, pieces) -> {
            // two pieces: poison, wither and nausea are stripped every 10 ticks
            if (level.method_75260() % 10 != 0) return;
            if (p.method_6059(class_1294.field_5899)) p.method_6016(class_1294.field_5899);
            if (p.method_6059(class_1294.field_5920)) p.method_6016(class_1294.field_5920);
            if (p.method_6059(class_1294.field_5916)) p.method_6016(class_1294.field_5916);
        });
        // The set bonus stamps the current tick for this player; wearsHeart reads the stamp.
        set.fourPiece((level, p, pieces) -> HEART.put(p.method_5667(), level.method_75260()));
        set.onHurt(MycelordArsenal::carapaceHurt);
        set.active(500, MycelordArsenal::deathcapBloom);
    }

    // --------------------------------- server tick queues ---------------------------------
    //
    // Delayed steps and persistent effects are queued here and run from one END_WORLD_TICK listener, per level.
    // Each callback re-checks that its player is still alive in the level before acting.

    /** A per-tick effect: returns true to keep ticking (the age counts ticks since it was registered). */
    @FunctionalInterface
    private interface Ticker { boolean tick(int age); }

    private record Task(class_3218 level, long due, Runnable run) {}
    private static final class Live {
        private final class_3218 level; private final Ticker ticker; private int age;
        private Live(class_3218 level, Ticker ticker) { this.level = level; this.ticker = ticker; }
    }

    /**
     * These lists are static and shared by every instance and every level. Each entry carries its
     * level, and tickWorld only acts on entries whose level is the one ticking.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    private static final List<Live> LIVE = new ArrayList<>();
    private static boolean hooked;

    private static void hook() {
        if (hooked) return;
        hooked = true;
        ServerTickEvents.END_WORLD_TICK.register(MycelordArsenal::tickWorld);
        // All queues and maps are emptied when the server stops. A later server started in the
        // same process then begins with no tasks, stacks or hazards from the last one.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            TASKS.clear(); LIVE.clear(); INFEST.clear(); BURSTS.clear(); PATCHES.clear(); MINES.clear();
            RINGS.clear(); HEART.clear(); HEALED.clear(); BREATHED.clear(); burstSoundLevel = null;
        });
    }

    /** Run a server callback at least one tick later on the same level. */
    static void later(class_3218 level, int ticks, Runnable run) {
        // The due tick is an absolute level tick. The delay is raised to at least 1 because this
        // list is read at the end of the world tick: later(level, 0, r) at tick 100 runs at tick
        // 101, never within the tick that queued it.
        TASKS.add(new Task(level, level.method_75260() + Math.max(1, ticks), run));
    }

    /** Tick a persistent effect until it returns false (Live entries keep their own age, starting at 1). */
    static void every(class_3218 level, Ticker ticker) {
        LIVE.add(new Live(level, ticker));
    }

    private static void tickWorld(class_3218 level) {
        long now = level.method_75260();
        if (!TASKS.isEmpty()) {
            // Due tasks are collected and removed first and run afterwards. A running task may
            // call later() and add to TASKS, which would break the iterator if it ran inside the
            // loop.
            List<Task> due = new ArrayList<>();
            for (Iterator<Task> it = TASKS.iterator(); it.hasNext();) {
                Task t = it.next();
                if (t.level() == level && t.due() <= now) { due.add(t); it.remove(); }
            }
            for (Task t : due) {   // swallow per task: one broken effect must not kill the rest
                try { t.run().run(); }
                catch (RuntimeException e) {
                    MysticalTerrain.LOGGER.error("Mycelord gear task failed", e);
                }
            }
        }
        if (!LIVE.isEmpty()) {
            // Effects registered during this pass are not in the copy, so they first tick on the
            // next world tick, with age 1. LIVE.remove matches the same Live object, because Live
            // does not override equals.
            for (Live l : new ArrayList<>(LIVE)) {   // iterate a copy: tickers may register new effects
                if (l.level != level) continue;
                boolean keep;
                // The age is raised before the call, so a ticker first sees 1. A "life" of N
                // therefore means ages 1 through N.
                try { keep = l.ticker.tick(++l.age); }
                catch (RuntimeException e) {   // a failing effect is logged and dropped
                    MysticalTerrain.LOGGER.error("Mycelord gear effect failed", e);
                    keep = false;
                }
                if (!keep) LIVE.remove(l);
            }
        }
        // Upkeep runs in a fixed order: hazards, then bursts, then decay. One exception skips the
        // remaining steps for this level until the next tick.
        try {
            tickHazards(level, now);
            tickBursts(level, now);
            tickInfestation(level, now);
        } catch (RuntimeException e) {
            MysticalTerrain.LOGGER.error("Mycelord gear upkeep failed", e);
        }
    }

    // ----------------------------------------- shared helpers -------------------------------------------

    /** The player is alive, not removed, and still in this level. */
    static boolean alive(class_1657 p, class_3218 level) {
        return p.method_5805() && !p.method_31481() && p.method_73183() == level;
    }

    /** The player holds the given Mycelord weapon in either hand; multi-step moves stop once it is put away. */
    static boolean holding(class_1657 p, String id) {
        return p.method_6047().method_7909() instanceof MysticWeapon w && w.gearId().equals(id)
                || p.method_6079().method_7909() instanceof MysticWeapon o && o.gearId().equals(id);
    }

    // ---------------------------------- spore infestation stacks -----------------------------------

    private static final class Infest { private int stacks; private long last, lock; private boolean queued; }

    private record Burst(class_3218 level, class_1657 by, class_1309 e, long due) {}

    /**
     * The weak keys let an entity that nothing else refers to drop out of the map without an
     * explicit remove.
     */
    private static final Map<class_1309, Infest> INFEST = new WeakHashMap<>();
    private static final List<Burst> BURSTS = new ArrayList<>();
    /** Last tick each player's four-piece set bonus was seen active. */
    private static final Map<UUID, Long> HEART = new HashMap<>();
    private static final Map<UUID, Long> HEALED = new HashMap<>();   // burst-heal gate: once per 10 ticks per player
    private static final Map<class_1309, Long> BREATHED = new WeakHashMap<>();   // per-attacker 20-tick gate
    /** Bursts within one tick share one sound. */
    private static @Nullable class_3218 burstSoundLevel;
    /**
     * Starting at -1 means the very first burst always passes the sound check.
     */
    private static long burstSoundTick = -1;

    /** Idle stacks start decaying after a 100-tick grace, then lose one every 40 ticks. */
    private static final int DECAY_EVERY = 40, DECAY_GRACE = 100;

    static boolean infestable(class_1309 e) {
        // Players and class_1531 instances never hold stacks. Every infest() call returns early
        // for them.
        return e.method_5805() && !e.method_31481() && !(e instanceof class_1657) && !(e instanceof class_1531);
    }

    /** Current stacks on the target. */
    static int stacks(class_1309 e) {
        Infest f = INFEST.get(e);
        return f == null ? 0 : f.stacks;
    }

    /** Add stacks (capped at five). Reaching five queues a sporeburst a few ticks later instead of bursting at
     *  once; a recent burst on the same target pushes the queued one back. */
    static void infest(class_3218 level, class_1657 by, class_1309 e, int n) { infest(level, by, e, n, true); }

    /** With mayBurst false the stacks are added without queueing a burst. */
    static void infest(class_3218 level, class_1657 by, class_1309 e, int n, boolean mayBurst) {
        // Adding zero or a negative count does nothing and does not refresh the decay timer.
        if (n <= 0 || !infestable(e)) return;
        long now = level.method_75260();
        Infest f = INFEST.computeIfAbsent(e, k -> new Infest());
        // Stacks are capped, not overflowed: four stacks plus two gives five.
        f.stacks = Math.min(MAX_STACKS, f.stacks + n);
        f.last = now;
        // The queued flag keeps a target at five stacks from collecting several Burst entries
        // while hits keep landing before the burst fires.
        if (mayBurst && f.stacks >= MAX_STACKS && !f.queued) {
            f.queued = true;
            // A burst fires at least three ticks out, and never before the lock set by the
            // previous burst. If a burst at tick 500 sets lock 520 and five stacks are reached
            // again at 505, the new burst is due at 520.
            BURSTS.add(new Burst(level, by, e, Math.max(now + 3, f.lock)));
        }
    }

    /** Use the stacks up: returns what was there and clears them. */
    static int consume(class_1309 e) {
        Infest f = INFEST.get(e);
        if (f == null) return 0;
        int n = f.stacks;
        f.stacks = 0;
        // Clearing queued cancels any pending burst: tickBursts skips entries whose Infest is no
        // longer queued.
        f.queued = false;
        return n;
    }

    /** The burst: clears the stacks, damages and poisons the target, and spreads two stacks to up to three of the
     *  nearest enemies within four blocks. With the full set on, it also heals the player and shortens the set
     *  active's cooldown. */
    static void sporeburst(class_3218 level, class_1657 by, class_1309 e) {
        long now = level.method_75260();
        Infest f = INFEST.get(e);
        // The lock gives this target a 20-tick pause before a new queued burst can fire on it.
        if (f != null) { f.stacks = 0; f.queued = false; f.lock = now + 20; }
        class_243 c = centre(e);
        if (e.method_5805() && !e.method_31481()) {
            zap(level, by, e, 8);
            e.method_37222(new class_1293(class_1294.field_5899, 60, 0), by);
            if (movable(e)) e.method_37222(new class_1293(class_1294.field_5909, 20, 1), by);
        }
        List<class_1309> others = near(level, by, c, 4);
        // near() includes the burst target itself, so it is removed here to keep the spread from
        // re-infesting its source.
        others.remove(e);
        others.sort(Comparator.comparingDouble(o -> centre(o).method_1025(c)));
        for (int i = 0; i < Math.min(3, others.size()); i++) {
            class_1309 o = others.get(i);
            // Two stacks can bring a neighbour to five and queue its own burst three or more ticks
            // later. Bursts chain outward this way, limited by the eight-per-tick cap in
            // tickBursts.
            infest(level, by, o, 2);
            Vfx.beam(level, c, centre(o), SPORE, 0.1, 6);
        }
        Vfx.nova(level, c, SPORE, 2.2);
        Vfx.smoke(level, c, SPORE.smoke(), 6, 0.8, 1.4);
        Vfx.embers(level, c, SPORE.glow(), 14, 2.0);
        Vfx.glint(level, c, SPORE.core(), 0.9);
        // A sound plays only when the level or the tick changes, so many bursts in one tick
        // produce one sound.
        if (burstSoundLevel != level || burstSoundTick != now) {   // one burst sound per tick
            burstSoundLevel = level;
            burstSoundTick = now;
            BossSounds.play(level, c, "weapon.sporeblade.burst", 0.8f, 1.05f + level.method_8409().method_43057() * 0.15f);
        }
        GearState state = GearState.of(by);
        // Only a Mycelord weapon in the main hand gains resonance from a burst. A burst fired
        // while holding anything else grants none.
        if (by.method_6047().method_7909() instanceof MysticWeapon w
                && (w.gearId().equals(BLADE) || w.gearId().equals(MAUL) || w.gearId().equals(CASTER)))
            state.addResonance(w.gearId(), 6);
        if (wearsHeart(by, now)) {
            Long healed = HEALED.get(by.method_5667());
            // At most one 2-point heal per player every 10 ticks, however many bursts land.
            if (healed == null || now - healed >= 10) {
                HEALED.put(by.method_5667(), now);
                by.method_6025(2.0f);
                Vfx.flare(level, chest(by), SPORE.glow(), 0.9, 5);
            }
            int left = state.remaining(SET_KEY);   // each burst takes a second off the set active's cooldown
            // Each burst removes 20 ticks from the cooldown but never sets it below 1. A cooldown
            // of 30 drops to 10, and one of 15 drops to 1.
            if (left > 0) state.cooldown(SET_KEY, Math.max(1, left - 20));
        }
    }

    /** The four-piece bonus was seen within the last two ticks and four pieces are still worn. */
    static boolean wearsHeart(class_1657 p, long now) {
        Long stamp = HEART.get(p.method_5667());
        // A stamp up to two ticks old still counts. The piece count is checked again so that
        // taking armor off within that window ends the bonus at once.
        return stamp != null && now - stamp <= 2 && MysticArmor.pieces(p, "mycelord") >= 4;
    }

    private static void tickBursts(class_3218 level, long now) {
        if (BURSTS.isEmpty()) return;
        List<Burst> due = new ArrayList<>();
        // Bursts left over beyond eight stay in the list with a past due tick and are picked up on
        // the following ticks.
        for (Iterator<Burst> it = BURSTS.iterator(); it.hasNext() && due.size() < 8;) {
            Burst b = it.next();   // at most eight bursts per tick; the rest wait
            if (b.level() == level && b.due() <= now) { due.add(b); it.remove(); }
        }
        for (Burst b : due) {
            Infest f = INFEST.get(b.e());
            if (f == null || !f.queued) continue;   // consumed or cancelled meanwhile
            // The owner is gone, so the burst is dropped but the five stacks stay. The next
            // infest() with mayBurst sees five stacks and no queued flag, and queues again.
            if (!alive(b.by(), level)) { f.queued = false; continue; }   // owner gone: the stacks simply hold
            sporeburst(level, b.by(), b.e());
        }
    }

    private static void tickInfestation(class_3218 level, long now) {
        if (INFEST.isEmpty()) return;
        // The 32-target cap applies per call, and the entries shown are whichever the map's
        // iteration order yields first.
        boolean show = now % 20 == 0;   // motes once a second, for at most 32 targets
        int shown = 0;
        for (Iterator<Map.Entry<class_1309, Infest>> it = INFEST.entrySet().iterator(); it.hasNext();) {
            Map.Entry<class_1309, Infest> en = it.next();
            class_1309 e = en.getKey();
            Infest f = en.getValue();
            if (e == null) { it.remove(); continue; }   // the weak key was collected
            // A dead or removed target keeps its entry while a burst is queued, so tickBursts can
            // still find it. sporeburst then skips the damage but still spreads.
            if (!e.method_5805() || e.method_31481()) { if (!f.queued) it.remove(); continue; }
            // Targets in other levels are neither decayed nor cleaned up here; their own level's
            // tick handles them.
            if (e.method_73183() != level) continue;
            long idle = now - f.last;
            // Decay matches exact ticks with ==, so it relies on this method running once per tick
            // for the target's level. A queued target never decays.
            if (!f.queued && f.stacks > 0 && idle >= DECAY_GRACE && (idle - DECAY_GRACE) % DECAY_EVERY == 0) f.stacks--;
            // Entries are dropped once empty and not queued, so stacks() returns 0 for them again.
            if (f.stacks <= 0 && !f.queued) { it.remove(); continue; }
            if (show && shown < 32 && f.stacks > 0) {
                shown++;
                Vfx.wisps(level, centre(e), SPORE, f.stacks, 0.45 + 0.5 * e.method_17681(), 22);
                // The extra glint marks a target one stack short of a burst.
                if (f.stacks == 4)
                    Vfx.glint(level, e.method_73189().method_1031(0, e.method_17682() + 0.4, 0), SPORE.core(), 0.6);
            }
        }
    }

    // ----------------------------------------- the pod (blade + caster) -----------------------------------------
    //
    // A hand-stepped projectile shared by the blade's crescents and the caster's puffballs: each tick it moves,
    // stops at the first block it hits, and sweeps enemy boxes (grown by its radius) along the step. It either
    // pierces (onHit per enemy) or bursts on the first contact; walls and expiry also burst it.

    private static final class Pod implements Ticker {
        private final class_3218 level; private final class_1657 owner;
        private class_243 pos, vel; private double gravity, radius = 0.5; private int life = 40;
        private boolean pierce, crescent;   // crescent: drawn as a travelling slash arc instead of a trail
        private double reach = 1.6;         // length of the drawn crescent arc
        /**
         * Ids of enemies already struck, so a piercing pod hits each enemy at most once over its
         * whole flight.
         */
        private final Set<Integer> hit = new HashSet<>();
        private BiConsumer<class_1309, class_243> onHit = (e, at) -> {};
        private Consumer<class_243> onBurst = at -> {};

        private Pod(class_3218 level, class_1657 owner, class_243 pos, class_243 vel) {
            this.level = level; this.owner = owner; this.pos = pos; this.vel = vel;
        }
        /**
         * The first frame is drawn at age 0. Movement begins on the next world tick.
         */
        private void fly() { draw(0); every(level, this); }

        @Override public boolean tick(int age) {
            // A pod whose owner died or left the level disappears without bursting.
            if (!alive(owner, level)) return false;
            // With life 40, the pod moves on ages 1 through 40 and bursts on age 41.
            if (age > life) { onBurst.accept(pos); return false; }   // expiry bursts where it stands
            // Gravity is applied before the move, so the first step already falls by one gravity.
            // lobPuffball's launch formula depends on this order.
            vel = vel.method_1031(0, -gravity, 0);
            class_243 from = pos, to = from.method_1019(vel);
            if (!level.method_8477(class_2338.method_49638(to))) return false;   // left the loaded world: no burst
            class_243 wall = null;
            class_3965 bh = level.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, owner));
            // The step is cut short at the block hit, so enemies behind the wall are never swept
            // this step.
            if (bh.method_17783() != class_239.class_240.field_1333) { wall = bh.method_17784(); to = wall; }
            class_243 a = from, b = to;
            List<class_1309> hits = new ArrayList<>();
            // The query is centred on the step's midpoint. Its radius covers half the step, the
            // pod radius and a 4-block margin for hitbox size.
            for (class_1309 e : GearKit.enemies(level, owner, a.method_1019(b).method_1021(0.5),
                    a.method_1022(b) / 2 + radius + 4)) {
                class_238 box = e.method_5829().method_1014(radius);
                // An enemy is swept if the step starts inside its grown box or the segment crosses
                // it.
                if (hit.contains(e.method_5628()) || !box.method_1006(a) && box.method_992(a, b).isEmpty()) continue;
                hits.add(e);
            }   // nearest first along the step
            hits.sort(Comparator.comparingDouble(e -> e.method_5829().method_1005().method_1025(a)));
            for (class_1309 e : hits) {
                hit.add(e.method_5628());
                // The contact point is the step start when already inside the box, otherwise the
                // segment's entry point.
                class_243 at = e.method_5829().method_1014(radius).method_1006(a) ? a
                        : e.method_5829().method_1014(radius).method_992(a, b).orElse(a);
                // A non-piercing pod bursts on the nearest contact and never reaches the wall
                // check.
                if (!pierce) { pos = at; onBurst.accept(at); return false; }
                onHit.accept(e, at);
            }
            if (wall != null) {   // burst just short of the wall
                // The burst point is set 0.15 back along the flight, so the effects are not
                // spawned inside the block. A pod at rest uses the wall point itself.
                class_243 back = vel.method_1027() > 1.0e-6 ? vel.method_1029().method_1021(0.15) : class_243.field_1353;
                pos = wall.method_1020(back);
                onBurst.accept(pos);
                return false;
            }
            pos = b;
            draw(age);
            return true;
        }

        private void draw(int age) {
            if (crescent) {   // a fresh 150° arc every other tick, just behind the pod
                // Arcs are drawn only while moving, because a zero velocity has no direction to
                // align them with.
                if (age % 2 == 0 && vel.method_1027() > 1.0e-6) {
                    class_243 dir = vel.method_1029();
                    Vfx.slashArc(level, pos.method_1020(dir.method_1021(reach * 0.7)), yawOf(dir), 0, reach, SPORE, 150);
                    Vfx.embers(level, pos, SPORE.glow(), 3, 0.6);
                }
                return;
            }
            Vfx.trail(level, pos, SPORE, 0.45);
            if (age % 3 == 0) Vfx.smoke(level, pos, SPORE.smoke(), 1, 0.05, 0.7);
        }
    }

    /** Ground hazards: blight patches, spore mines and the set's ward ring. Owners are stored by UUID and
     *  resolved each tick; a hazard whose owner is gone is dropped. */
    private record Patch(class_3218 level, UUID owner, class_243 at, double r, long born, long until) {}
    private static final class Mine {
        private final class_3218 level; private final UUID owner; private final class_243 at;
        private final long born, armAt, expireAt; private final float damage;
        private long fuse = -1;   // >= 0: the tick it tripped; it detonates six ticks later
        private Mine(class_3218 level, UUID owner, class_243 at, long born, long armAt, long expireAt, float damage) {
            this.level = level; this.owner = owner; this.at = at;
            this.born = born; this.armAt = armAt; this.expireAt = expireAt; this.damage = damage;
        }
    }
    private record Ring(class_3218 level, UUID owner, class_243 at, double r, long born, long until) {}

    private static final List<Patch> PATCHES = new ArrayList<>();
    private static final List<Mine> MINES = new ArrayList<>();
    private static final Map<UUID, Ring> RINGS = new HashMap<>();

    /** Lays a blight patch; each owner keeps at most six, the oldest is evicted first. */
    static void blight(class_3218 level, class_1657 p, class_243 at, double r, int life) {
        Vfx.telegraphCircle(level, at, r, 8, SPORE);
        Vfx.groundCrack(level, at, r, SPORE);
        // PATCHES keeps insertion order, so the first match for this owner is their oldest patch.
        Patch oldest = null; int owned = 0;
        for (Patch h : PATCHES)
            if (h.owner().equals(p.method_5667())) { owned++; if (oldest == null) oldest = h; }
        // At six owned patches, the oldest is evicted before the new one is added, so the count
        // never goes above six.
        if (owned >= 6) PATCHES.remove(oldest);
        long now = level.method_75260();
        PATCHES.add(new Patch(level, p.method_5667(), at, r, now, now + life));
    }

    /** Lays a spore mine; each owner keeps at most twelve, the oldest is evicted first. */
    static void mine(class_3218 level, class_1657 p, class_243 at, int arm, int life, float damage) {
        Mine oldest = null; int owned = 0;
        for (Mine m : MINES)
            if (m.owner.equals(p.method_5667())) { owned++; if (oldest == null) oldest = m; }
        // The same eviction as blight(), with a limit of twelve mines per owner.
        if (owned >= 12) MINES.remove(oldest);
        long now = level.method_75260();
        MINES.add(new Mine(level, p.method_5667(), at, now, now + arm, now + life, damage));
        Vfx.glint(level, at.method_1031(0, 0.3, 0), SPORE.glow(), 0.5);
        Vfx.smoke(level, at.method_1031(0, 0.2, 0), SPORE.smoke(), 1, 0.2, 0.7);
    }

    /** The hazard's owner, resolved by UUID, or null if they are no longer alive in this level. */
    private static @Nullable class_1657 owner(class_3218 level, UUID id) {
        // The owner is looked up in this level only, so a player who changed level drops their
        // hazards.
        class_1657 p = level.method_18470(id);
        return p != null && alive(p, level) ? p : null;
    }

    private static void tickHazards(class_3218 level, long now) {
        // removeIf only drops entries of the level being ticked; other levels' hazards are left
        // untouched.
        if (!PATCHES.isEmpty()) PATCHES.removeIf(h -> h.level() == level && !tickPatch(h, now));
        if (!MINES.isEmpty()) MINES.removeIf(m -> m.level == level && !tickMine(m, now));
        // RINGS holds one ring per player UUID, and removing from the values view removes the
        // whole map entry.
        if (!RINGS.isEmpty()) RINGS.values().removeIf(r -> r.level() == level && !tickRing(r, now));
    }

    private static boolean tickPatch(Patch h, long now) {
        if (now >= h.until()) return false;
        class_3218 level = h.level();
        class_1657 p = owner(level, h.owner());
        if (p == null) return false;
        long age = now - h.born();
        class_243 at = h.at();
        // Skipping age 0 means the laying tick does no harm. A 100-tick patch laid at T hits at
        // T+20, T+40, T+60 and T+80, and is gone at T+100.
        if (age > 0 && age % 20 == 0) {
            for (class_1309 e : GearKit.enemies(level, p, at, h.r() + 3))
                if (flatDist(e.method_73189(), at) <= h.r() + e.method_17681() / 2 && Math.abs(e.method_23318() - at.field_1351) < 2) {
                    zap(level, p, e, 3);
                    if (movable(e)) e.method_37222(new class_1293(class_1294.field_5909, 30, 0), p);
                    infest(level, p, e, 1);
                }
        }
        if (age % 10 == 0) {
            Vfx.smoke(level, at, SPORE.smoke(), 3, h.r() * 0.6, 0.6);
            Vfx.embers(level, at, SPORE.glow(), 4, h.r() * 0.5);
        }
        if (age > 0 && age % 60 == 0) Vfx.groundCrack(level, at, h.r(), SPORE);
        return true;
    }

    private static boolean tickMine(Mine m, long now) {
        class_3218 level = m.level;
        class_1657 p = owner(level, m.owner);
        if (p == null) return false;
        if (m.fuse < 0) {
            // Expiry trips the mine rather than removing it. A 100-tick mine still detonates on
            // its own, at born + 106.
            boolean trip = now >= m.expireAt;   // an expired mine goes off on its own
            // No enemy can trip a mine before its arm tick.
            if (!trip && now >= m.armAt)
                for (class_1309 e : GearKit.enemies(level, p, m.at, 5.6))   // hitbox gap, so wide mobs trip it too
                    if (gap(e, m.at) <= 1.6 && Math.abs(e.method_23318() - m.at.field_1351) < 2) {
                        trip = true;
                        break;
                    }
            if (trip) {
                m.fuse = now;
                Vfx.telegraphCircle(level, m.at, 2.5, 6, SPORE);
                Vfx.flare(level, m.at.method_1031(0, 0.3, 0), SPORE.core(), 1.0, 6);
            } else if ((now - m.born) % 20 == 0) {   // a slow pulse so an idle mine stays visible
                Vfx.glint(level, m.at.method_1031(0, 0.3, 0), SPORE.glow(), 0.5);
                Vfx.wisps(level, m.at, SPORE, 1, 0.35, 22);
            }
            return true;
        }
        // The mine detonates on the sixth tick after tripping, whether or not the enemy that
        // tripped it is still there.
        if (now - m.fuse < 6) return true;
        for (class_1309 e : near(level, p, m.at, 2.5)) {
            zap(level, p, e, m.damage);
            e.method_37222(new class_1293(class_1294.field_5899, 40, 0), p);
            infest(level, p, e, 1);
        }
        Vfx.explosion(level, m.at, SPORE, 1.2);
        Vfx.embers(level, m.at, SPORE.glow(), 10, 1.4);
        chips(level, m.at.method_1031(0, 0.2, 0), 6, 0.4);
        BossSounds.play(level, m.at, "weapon.mycelial_maul.mine", 1.0f, 1.1f);
        return false;
    }

    private static boolean tickRing(Ring r, long now) {
        if (now >= r.until()) return false;
        class_3218 level = r.level();
        class_1657 p = owner(level, r.owner());
        if (p == null) return false;
        long age = now - r.born();
        class_243 at = r.at();
        double reach = r.r() + 0.3;
        // Age 0 passes this test, so the first pulse lands on the placing tick. A 160-tick ring
        // pulses at 0, 20 and so on up to 140: eight pulses.
        if (age % 20 == 0) {
            class_238 box = new class_238(at.field_1352 - reach, at.field_1351 - 2, at.field_1350 - reach,
                    at.field_1352 + reach, at.field_1351 + 2, at.field_1350 + reach);
            // Only living players who fail method_7325 receive the buffs. The owner is included
            // when standing in range.
            for (class_1657 ally : level.method_8390(class_1657.class, box, pl -> pl.method_5805() && !pl.method_7325()))
                if (flatDist(ally.method_73189(), at) <= reach) {   // the box limits height, this the radius
                    ally.method_37222(new class_1293(class_1294.field_5924, 50, 1), p);   // outlasts the 20-tick pulse
                    ally.method_37222(new class_1293(class_1294.field_5907, 30, 0), p);
                }
            for (class_1309 e : GearKit.enemies(level, p, at, r.r() + 4))
                if (flatDist(e.method_73189(), at) <= r.r() + e.method_17681() / 2 && Math.abs(e.method_23318() - at.field_1351) <= 2) {
                    shove(e, at, 0.6, 0.15);
                    infest(level, p, e, 1);
                }
        }
        if (age % 40 == 0) Vfx.auraRing(level, at, SPORE, r.r());
        return true;
    }

    // ---- shared plumbing: movement, damage and geometry helpers used by every move ----

    /** Bosses, the ender dragon and the wither are never moved or slowed. */
    static boolean movable(class_1309 e) {
        return !(e instanceof MysticalBoss b && b.isBoss()) && !(e instanceof class_1510) && !(e instanceof class_1528);
    }

    /** A magic hit with the hurt cooldown reset first, so rapid consecutive hits all land. */
    static void zap(class_3218 level, class_1657 p, class_1309 e, float damage) {
        // The reset is needed because combos such as gillstorm and the fissures strike the same
        // mob within a few ticks.
        e.field_6008 = 0;
        GearKit.magic(level, p, e, damage);
    }

    /** GearKit.strike with the hurt cooldown reset first — compare {@link #zap}. */
    static void cut(class_3218 level, class_1657 p, class_1309 e, float damage) {
        e.field_6008 = 0;
        GearKit.strike(level, p, e, damage);
    }

    /** Adds knockback outward from a centre plus an upward kick. A target right on the centre is pushed back
     *  against its own facing. */
    static void shove(class_1309 e, class_243 from, double out, double up) {
        if (!movable(e)) return;
        class_243 away = flat(e.method_73189().method_1020(from));
        // The squared threshold 1.0e-4 means a target within 0.01 blocks of the centre,
        // horizontally, has no usable direction.
        away = away.method_1027() < 1.0e-4
                ? class_243.method_1030(0, e.method_36454()).method_1021(-1) : away.method_1029();
        e.method_5762(away.field_1352 * out, up, away.field_1350 * out);
        e.field_6037 = true;
    }

    /** Sets velocity outward from a centre and upward, keeping 30% of the horizontal momentum. */
    static void launch(class_1309 e, class_243 from, double out, double up) {
        if (!movable(e)) return;
        class_243 away = flat(e.method_73189().method_1020(from));
        away = away.method_1027() < 1.0e-4
                ? class_243.method_1030(0, e.method_36454()).method_1021(-1) : away.method_1029();
        class_243 v = e.method_18798();
        e.method_18800(v.field_1352 * 0.3 + away.field_1352 * out,
                Math.max(v.field_1351, 0) + up, v.field_1350 * 0.3 + away.field_1350 * out);
        e.field_6037 = true;
    }

    /** Like launch, but along a given direction instead of outward. */
    static void toss(class_1309 e, class_243 dir, double along, double up) {
        if (!movable(e)) return;
        class_243 v = e.method_18798();
        e.method_18800(v.field_1352 * 0.3 + dir.field_1352 * along,
                Math.max(v.field_1351, 0) + up, v.field_1350 * 0.3 + dir.field_1350 * along);
        e.field_6037 = true;
    }

    /** Adds a velocity on top of the current one. */
    static void nudge(class_1309 e, class_243 dv) {
        if (!movable(e)) return;
        e.method_18799(e.method_18798().method_1019(dv));
        e.field_6037 = true;
    }

    /** Enemies whose hitbox comes within r of the point (see {@link #gap}). */
    static List<class_1309> near(class_3218 level, class_1657 p, class_243 c, double r) {
        // The query radius is widened by 4 to catch large mobs whose centre lies outside r while
        // their hitbox is within it. gap() then applies the exact test.
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : GearKit.enemies(level, p, c, r + 4))
            if (gap(e, c) <= r) out.add(e);
        return out;
    }

    /** Distance from a point to the nearest point of an entity's hitbox. */
    static double gap(class_1309 e, class_243 c) {
        class_238 b = e.method_5829();
        // Each axis distance is zero when the point lies within the box on that axis, so a point
        // inside the hitbox gives a gap of 0.
        double dx = Math.max(0, Math.max(b.field_1323 - c.field_1352, c.field_1352 - b.field_1320));
        double dy = Math.max(0, Math.max(b.field_1322 - c.field_1351, c.field_1351 - b.field_1325));
        double dz = Math.max(0, Math.max(b.field_1321 - c.field_1350, c.field_1350 - b.field_1324));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Enemies in a flat strip running length blocks along dir from a start point, width to each side (plus half
     *  the mob's width), from two blocks below to three above the start. */
    static List<class_1309> strip(class_3218 level, class_1657 p, class_243 from, class_243 dir, double length,
            double width) {
        List<class_1309> out = new ArrayList<>();
        // dir must be a flat unit vector: along and side are its dot and cross products with the
        // horizontal offset to the mob's feet.
        for (class_1309 e : GearKit.enemies(level, p, from.method_1019(dir.method_1021(length / 2)), length / 2 + width + 4)) {
            double ox = e.method_23317() - from.field_1352, oz = e.method_23321() - from.field_1350;
            double along = ox * dir.field_1352 + oz * dir.field_1350;
            double side = Math.abs(ox * dir.field_1350 - oz * dir.field_1352);
            class_238 b = e.method_5829();
            // The strip reaches half a width past each end. Height is tested against the hitbox,
            // so tall mobs rooted below the start still count.
            if (along > -width * 0.5 && along < length + width * 0.5 && side < width + e.method_17681() / 2
                    && b.field_1325 > from.field_1351 - 2 && b.field_1322 < from.field_1351 + 3)
                out.add(e);
        }
        return out;
    }

    /** Standing ground at (x, z) near y: first climbs out of a solid block (at most up cells), then walks down
     *  to the first collision top; a fluid counts as ground just under its surface. Null if none in range. */
    static @Nullable class_243 floor(class_3218 level, double x, double y, double z, int up, int down) {
        class_2338.class_2339 pos = class_2338.method_49637(x, y, z).method_25503();
        class_265 here = level.method_8320(pos).method_26220(level, pos);
        // The collision top of the starting cell lies above y, so the probe starts inside
        // something solid and must climb out first.
        if (!here.method_1110() && pos.method_10264() + here.method_1105(class_2350.class_2351.field_11052) > y + 0.01) {
            int climbed = 0;
            // If the up cells above are all solid, climbed ends at up + 1 and the search gives up.
            // With up = 3 a probe buried four deep returns null.
            do {
                pos.method_10100(0, 1, 0);
            } while (++climbed <= up && !level.method_8320(pos).method_26220(level, pos).method_1110());
            if (climbed > up) return null;   // no open cell within reach above
        }
        // The downward scan starts from the open cell the climb reached, not from y, and checks
        // down + up + 1 cells.
        for (int i = 0; i <= down + up; i++) {
            class_2680 state = level.method_8320(pos);
            class_265 shape = state.method_26220(level, pos);
            if (!shape.method_1110())
                return new class_243(x, pos.method_10264() + shape.method_1105(class_2350.class_2351.field_11052), z);
            if (!state.method_26227().method_15769())
                return new class_243(x, pos.method_10264() + 0.9, z);
            pos.method_10100(0, -1, 0);
        }
        return null;
    }

    /** The point moved onto the ground, or unchanged if no ground is found. */
    static class_243 ground(class_3218 level, class_243 at) {
        // The probe is lifted by 0.01 so a point resting exactly on a block top counts as standing
        // on it, not inside it.
        class_243 g = floor(level, at.field_1352, at.field_1351 + 0.01, at.field_1350, 3, 8);
        return g != null ? g : at;
    }

    /** Chest-height anchor for the effects that read best there rather than at the feet. */
    static class_243 chest(class_1657 p) { return p.method_73189().method_1031(0, 1.1, 0); }

    /** Hitbox centre, used for the many "into the mob" effects. */
    static class_243 centre(class_1309 e) { return e.method_5829().method_1005(); }

    static class_243 flat(class_243 v) { return new class_243(v.field_1352, 0, v.field_1350); }

    static double flatDist(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352, dz = a.field_1350 - b.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    static float yawOf(class_243 d) { return (float) (class_3532.method_15349(-d.field_1352, d.field_1350) * 57.295776F); }

    /** A flat offset of length r along an explicit yaw (the caller grounds it). */
    static class_243 ahead(double yaw, double r) {
        double rad = Math.toRadians(yaw);
        // Yaw 0 gives +z and yaw 90 gives -x. r = 2.5 at yaw 90 is the offset (-2.5, 0, 0).
        return new class_243(-Math.sin(rad) * r, 0, Math.cos(rad) * r);
    }

    static void chips(class_3218 level, class_243 at, int count, double speed) {
        Vfx.debris(level, at, Vfx.Debris.LEAF, SHELF, count, speed);
    }

    // ============================== BLADE · SPORE EDGE ==============================

    // ---- gillstorm: a chain of 3 + charge slashes, four ticks apart ----------------
    //
    // Each slash hits enemies in a 150° cone ahead (or anyone pressed right against the player). Putting the
    // blade away or dying stops the remaining slashes. The last slash releases piercing crescents.

    static boolean gillstorm(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        // Slashes fall every 4 ticks. Charge 2 gives five slashes, at ticks 0, 4, 8, 12 and 16.
        int charge = u.charge(); int slashes = 3 + charge; float power = u.power(); boolean empowered = u.empowered();
        // The flag is shared by all queued slashes: once one finds the blade put away, the later
        // ones stop even if it is drawn again.
        boolean[] stopped = {false};
        for (int k = 0; k < slashes; k++) {
            int n = k; boolean last = k == slashes - 1;
            if (k == 0) gillSlash(level, p, 0, last, power, empowered, charge);
            else later(level, 4 * k, () -> {
                if (stopped[0] || !alive(p, level) || !holding(p, BLADE)) { stopped[0] = true; return; }
                gillSlash(level, p, n, last, power, empowered, charge);
            });
        }
        return true;
    }

    private static final double COS_75 = Math.cos(Math.toRadians(75));   // half-angle 75°: the 150° cone

    static void gillSlash(class_3218 level, class_1657 p, int k, boolean last, float power, boolean empowered, int charge) {
        class_243 chest = chest(p);
        class_243 dir = GearKit.flatLook(p);
        // the arcs tilt with the player's pitch, clamped to ±30°
        class_243 look = p.method_5720();
        float yaw = p.method_36454(), pitch = class_3532.method_15363(p.method_36455(), -30, 30);
        for (class_1309 e : near(level, p, chest, 4.5)) {
            class_243 to = flat(centre(e).method_1020(chest));
            // Enemies within 1.2 blocks of the chest, or exactly level with it, are struck
            // whatever their angle.
            if (gap(e, chest) > 1.2 && to.method_1027() > 1.0e-4 && to.method_1029().method_1026(dir) < COS_75) continue;   // outside the cone
            cut(level, p, e, 4.0f * power);
            shove(e, p.method_73189(), 0.3, 0.05);
            infest(level, p, e, 1);
            GearState.of(p).addResonance(BLADE, 1);
        }
        if (last) Vfx.slashArc(level, chest, yaw, 0, 0, 5.0, SPORE, 220);   // finisher: a wide flat sweep
        else if (k % 2 == 0) Vfx.slashArc(level, chest, yaw, pitch, 40f, 4.5, SPORE, 170);
        else Vfx.slashArc(level, chest, yaw, pitch, -40f, 4.5, SPORE, -170);
        class_243 shed = chest.method_1019(look.method_1021(2));
        Vfx.embers(level, shed, SPORE.glow(), 6, 1.2);
        Vfx.smoke(level, shed, SPORE.smoke(), 2, 0.6, 0.9);
        if (k > 0) GearKit.sound(level, p, 0.6f, 1.05f + 0.05f * k, "weapon.sporeblade.use");
        GearKit.kick(level, p, last && charge >= 3 ? 0.3 : 0.12);
        if (!last) return;
        // release: a piercing crescent along the look (a 20° fan of three when empowered); charge 3+ widens it
        double length = 8 + 2 * charge;
        boolean big = charge >= 3;
        int per = empowered ? 2 : 1;
        float[] fan = empowered ? new float[]{-20, 0, 20} : new float[]{0};
        for (float a : fan) {
            class_243 d = dir.method_1024((float) Math.toRadians(a));
            Pod c = new Pod(level, p, chest.method_1019(dir.method_1021(1.2)), d.method_1021(1.1));
            c.pierce = true; c.crescent = true;
            c.radius = big ? 1.8 : 1.2;
            c.reach = big ? 2.4 : 1.6;
            c.life = (int) Math.ceil(length / 1.1);
            c.onHit = (e, at) -> {
                zap(level, p, e, 6.0f * power);
                infest(level, p, e, per);
                GearKit.hitSpark(level, e, SPORE);
            };
            c.onBurst = at -> {
                Vfx.impact(level, at, SPORE, 0.5);
                Vfx.smoke(level, at, SPORE.smoke(), 4, 0.8, 1.2);
            };
            c.fly();
        }
    }

    // ---- charge: rot-draw, each level shows the longer crescent path ahead --------------

    static void rotdrawLevel(class_3218 level, class_1657 p, WeaponKit kit, int charge, boolean max) {
        class_243 tip = GearKit.tip(p);
        Vfx.gather(level, tip, SPORE, 1.0 + 0.3 * charge, 6 + 2 * charge);
        Vfx.wisps(level, chest(p), SPORE, charge + 1, 0.9, 12);
        Vfx.telegraphLine(level, p.method_73189(), GearKit.flatLook(p), 8 + 2 * charge, 1.6, 8, SPORE);
        if (max) {
            Vfx.flare(level, tip, SPORE.core(), 1.6, 6);
            Vfx.glint(level, tip, SPORE.core(), 1.1);
            Vfx.ring(level, p.method_73189(), SPORE.glow(), 1.8, 10);
            GearKit.kick(level, p, 0.15);
        }
    }

    // ---- blade alternate: rhizome-dive, burrow and erupt -------------------
    //
    // Aims just past the looked-at target (or short of the look point), at most 14 blocks out, and falls back
    // toward the player in two-block steps until it finds safe ground with room for the player. With no spot
    // the move fails. The player is held for four ticks, then emerges.

    static boolean rhizomeDive(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        class_243 origin = p.method_73189();
        class_1309 target = GearKit.lookTarget(level, p, 12);
        class_243 want;
        if (target != null) {   // land on the far side of the target
            class_243 away = flat(target.method_73189().method_1020(origin));
            away = away.method_1027() < 1.0e-4 ? GearKit.flatLook(p) : away.method_1029();
            // The landing spot is max(1.8, half the target's width + 1) past its feet, on the side
            // away from the player.
            want = target.method_73189().method_1019(away.method_1021(Math.max(1.8, target.method_17681() / 2 + 1)));
        } else {   // land just short of the look point
            class_243 lp = GearKit.lookPoint(level, p, 14);
            class_243 back = flat(origin.method_1020(lp));
            // The landing spot is pulled 0.6 back toward the player, so it is not inside the
            // surface at the look point.
            want = back.method_1027() < 1.0e-4 ? lp : lp.method_1019(back.method_1029().method_1021(0.6));
        }
        class_243 off = flat(want.method_1020(origin));
        double dist = off.method_1033();
        // Only horizontal distance is clamped to 14; the wanted height is kept.
        if (dist > 14) { want = new class_243(origin.field_1352 + off.field_1352 / dist * 14, want.field_1351,
                            origin.field_1350 + off.field_1350 / dist * 14); dist = 14; }
        class_243 toward = dist < 1.0e-3 ? class_243.field_1353 : flat(origin.method_1020(want)).method_1029();
        class_243 dest = null;
        // The search tries the wanted spot, then 2 and 4 blocks back toward the player. Pull
        // values not shorter than the distance are skipped, so with dist 3 only 0 and 2 are tried.
        for (double pull : new double[]{0, 2, 4}) {
            if (pull > 0 && pull >= dist) break;
            class_243 c = want.method_1019(toward.method_1021(pull));
            class_243 g = floor(level, c.field_1352, c.field_1351 + 0.5, c.field_1350, 3, 8);
            // A candidate needs ground below, safeGround, and a clear box for the player at that
            // spot.
            if (g == null || !BossFx.safeGround(level, g, 3) || !level.method_8587(p, p.method_5829().method_997(g.method_1020(origin)))) continue;
            dest = g;
            break;
        }
        if (dest == null) return false;
        float power = u.power(); boolean empowered = u.empowered();
        class_243 path = flat(dest.method_1020(origin));
        double length = path.method_1033();
        class_243 dir = length < 1.0e-3 ? GearKit.flatLook(p) : path.method_1029();
        Vfx.groundCrack(level, origin, 1.6, SPORE);
        chips(level, origin.method_1031(0, 0.2, 0), 10, 0.3);
        Vfx.smoke(level, origin.method_1031(0, 0.3, 0), SPORE.smoke(), 8, 0.6, 1.2);
        Vfx.telegraphLine(level, origin, dir, Math.max(1, length), 1.4, 4, SPORE);
        p.method_6092(new class_1293(class_1294.field_5907, 6, 3, false, false, true));
        p.method_18799(class_243.field_1353); p.field_6037 = true;
        class_243 to = dest;
        // The landing is captured in a fresh local because dest is reassigned above and cannot be
        // used in the lambda.
        later(level, 4, () -> emerge(level, p, origin, to, dir, length, target, power, empowered));
        return true;
    }

    /** Finishes the dive: moves the player to dest if there is still room (facing the target), otherwise erupts
     *  where they stand; then strikes and launches everything around the landing. Empowered, the dug path
     *  erupts eight ticks later. */
    static void emerge(class_3218 level, class_1657 p, class_243 origin, class_243 dest, class_243 dir, double length,
            @Nullable class_1309 target, float power, boolean empowered) {
        if (!alive(p, level)) return;
        class_243 at = dest;
        // Room is checked again after the four-tick hold. If the spot has filled meanwhile, the
        // eruption happens where the player stands.
        if (level.method_8587(p, p.method_5829().method_997(dest.method_1020(p.method_73189())))) {
            float yaw = p.method_36454();
            if (target != null && target.method_5805() && target.method_73183() == level) {
                class_243 face = flat(target.method_73189().method_1020(dest));
                if (face.method_1027() > 1.0e-4) yaw = yawOf(face);
            }
            p.method_48105(level, dest.field_1352, dest.field_1351, dest.field_1350, Set.of(), yaw, p.method_36455(), false);
        } else at = p.method_73189();
        p.method_38785(); p.method_18800(0, 0.45, 0); p.field_6037 = true;
        for (class_1309 e : near(level, p, at, 3.5)) {
            cut(level, p, e, 12.0f * power);
            launch(e, at, 0.3, 0.8);
            infest(level, p, e, 2);
            GearState.of(p).addResonance(BLADE, 3);
        }
        float spin = p.method_36454();
        for (int i = 0; i < 6; i++)   // six root pillars around the landing
            Vfx.pillar(level, ground(level, at.method_1019(ahead(spin + 60 * i, 2.5))), SPORE, 1.6, 0.4);
        Vfx.heavyImpact(level, at, SPORE, 0.8);
        Vfx.groundCrack(level, at, 3.5, SPORE);
        chips(level, at.method_1031(0, 0.3, 0), 14, 0.45);
        Vfx.dashTrail(level, origin.method_1031(0, 0.2, 0), at.method_1031(0, 0.2, 0), SPORE);
        GearKit.kick(level, p, 0.3);
        GearKit.sound(level, p, 1.1f, 1.0f, "weapon.sporeblade.emerge", "weapon.sporeblade.alt");
        // Dives shorter than one block skip the path eruption.
        if (empowered && length >= 1) {
            Vfx.telegraphLine(level, origin, dir, length, 1.4, 8, SPORE);
            later(level, 8, () -> {
                if (!alive(p, level)) return;
                // Pillars stand every 1.5 blocks from 0.75 on. A 6-block path gets pillars at
                // 0.75, 2.25, 3.75 and 5.25.
                for (double d = 0.75; d < length; d += 1.5)
                    Vfx.pillar(level, ground(level, origin.method_1019(dir.method_1021(d))), SPORE, 1.4, 0.45);
                // This line includes the height change from origin to dest, unlike dir, which is
                // flat.
                class_243 line = dest.method_1020(origin);
                class_243 lineDir = line.method_1027() < 1.0e-4 ? dir : line.method_1029();
                for (class_1309 e : GearKit.alongLine(level, p, origin.method_1031(0, 0.5, 0), lineDir, line.method_1033() + 0.5, 1.4)) {
                    zap(level, p, e, 8.0f * power);
                    launch(e, e.method_73189(), 0, 0.6);
                    infest(level, p, e, 1);
                }
                BossSounds.play(level, origin.method_1019(dest).method_1021(0.5), "weapon.sporeblade.impale", 1.0f, 1.0f);
            });
        }
    }

    /** Blade passive: each hit adds a stack; from three stacks on it also plays the proc sound. */
    static void infestation(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        if (!(a instanceof class_1657 p) || !infestable(t)) return;
        infest(level, p, t, 1);
        GearKit.hitSpark(level, t, SPORE);
        // Stacks are read after the new one is added, so the third hit on a fresh target plays the
        // sound.
        if (stacks(t) >= 3) GearKit.procSound(level, t, BLADE);
    }

    // ============================== MAUL · CAP CRASH ==============================

    // ---- cap-crash: an overhead smash that opens a walking fissure and leaves a blight patch ------------
    //
    // The smash hits around a point just ahead; the fissure then cracks forward in three segments, two ticks
    // apart, hitting each enemy once. Empowered adds two side fissures at ±25° and a larger, longer patch.

    static boolean capCrash(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        float power = u.power(); boolean empowered = u.empowered();
        class_243 dir = GearKit.flatLook(p);
        class_243 impact = ground(level, p.method_73189().method_1019(dir.method_1021(2.2)));
        // Enemies struck by the smash go into the shared set, so no fissure strikes them again.
        Set<Integer> hit = new HashSet<>();
        for (class_1309 e : near(level, p, impact, 2.8)) {
            cut(level, p, e, 16.0f * power);
            toss(e, dir, 0.4, 0.6);
            infest(level, p, e, 2);
            u.resonate(2.0f);
            hit.add(e.method_5628());
        }
        Vfx.heavyImpact(level, impact, SPORE, 1.0);
        chips(level, impact.method_1031(0, 0.2, 0), 14, 0.5);
        Vfx.smoke(level, impact.method_1031(0, 0.3, 0), SPORE.smoke(), 6, 1.2, 1.4);
        GearKit.kick(level, p, 0.35);
        fissure(level, p, impact, dir, 8, power, hit, true);
        if (empowered) {
            fissure(level, p, impact, dir.method_1024((float) Math.toRadians(25)), 7, power, hit, false);
            fissure(level, p, impact, dir.method_1024((float) Math.toRadians(-25)), 7, power, hit, false);
        }
        // The blight falls at tick 6, the same tick as the last fissure segment. Same-tick tasks
        // run in queue order, so the segment strikes first.
        later(level, 6, () -> {
            if (alive(p, level))
                blight(level, p, ground(level, impact.method_1019(dir.method_1021(8.5))), empowered ? 3.5 : 2.5, empowered ? 160 : 100);
        });
        return true;
    }

    /** A fissure in three segments along dir; hit is shared so each enemy is struck once across all fissures. */
    static void fissure(class_3218 level, class_1657 p, class_243 from, class_243 dir, double length, float power,
            Set<Integer> hit, boolean voice) {
        Vfx.telegraphLine(level, from, dir, length, 2.4, 6, SPORE);
        class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352);
        // A length of 8 gives segments of about 2.67 blocks, landing at ticks 2, 4 and 6.
        double seg = length / 3;
        for (int s = 0; s < 3; s++) {
            int n = s;
            later(level, 2 * (s + 1), () -> {
                if (!alive(p, level)) return;
                class_243 pt = ground(level, from.method_1019(dir.method_1021(seg * (n + 1))));
                Vfx.groundCrack(level, pt, 1.6, SPORE);
                Vfx.pillar(level, ground(level, pt.method_1019(side.method_1021(0.6))), SPORE, 1.8, 0.5);
                Vfx.pillar(level, ground(level, pt.method_1020(side.method_1021(0.6))), SPORE, 1.8, 0.5);
                chips(level, pt.method_1031(0, 0.2, 0), 4, 0.35);
                class_243 start = from.method_1019(dir.method_1021(seg * n));
                // Each strip starts at its segment's start, raised or lowered to the ground height
                // found for that segment.
                for (class_1309 e : strip(level, p, new class_243(start.field_1352, pt.field_1351, start.field_1350), dir, seg, 1.4))
                    if (hit.add(e.method_5628())) {
                        zap(level, p, e, 10.0f * power);
                        launch(e, e.method_73189(), 0, 0.7);
                        infest(level, p, e, 1);
                    }
                if (voice && n == 0) BossSounds.play(level, pt, "weapon.mycelial_maul.fissure", 0.9f, 0.8f);
            });
        }
    }

    // ---- maul alternate: puffball-vault, blast off the ground and slam down ----------------

    static boolean puffballVault(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        float power = u.power(); boolean empowered = u.empowered();
        class_243 feet = p.method_73189();
        class_243 off = flat(GearKit.lookPoint(level, p, 14).method_1020(feet));
        double dist = Math.min(12, off.method_1033());
        class_243 dir = off.method_1027() < 1.0e-4 ? GearKit.flatLook(p) : off.method_1029();
        Vfx.explosion(level, feet, SPORE, 1.4);
        Vfx.smoke(level, feet, SPORE.smoke(), 8, 1.2, 1.4);
        Vfx.embers(level, feet, SPORE.glow(), 12, 1.6);
        chips(level, feet.method_1031(0, 0.2, 0), 8, 0.4);
        for (class_1309 e : near(level, p, feet, 3.0)) {
            zap(level, p, e, 6.0f * power);
            launch(e, feet, 0.8, 0.25);
            infest(level, p, e, 1);
        }
        // dist is at most 12, so speed runs from 0.4 to 1.0. A 6-block aim gives 0.5.
        double speed = class_3532.method_15350(dist / 12, 0.4, 1.2);   // farther look points leap farther
        p.method_18800(dir.field_1352 * speed, 0.95, dir.field_1350 * speed);
        p.field_6037 = true;
        p.method_38785();
        every(level, age -> {
            if (!alive(p, level)) return false;
            p.method_38785();
            if (age % 2 == 0) {
                Vfx.trail(level, p.method_73189().method_1031(0, 0.5, 0), SPORE, 0.6);
                Vfx.smoke(level, p.method_73189().method_1031(0, 0.3, 0), SPORE.smoke(), 1, 0.2, 0.9);
            }
            // Ages up to 4 are ignored so the takeoff tick, still on the ground, is not taken for
            // a landing. The vault always ends by age 40.
            if (age > 4 && (p.method_24828() || p.method_5799()) || age >= 40) {   // landed, in water, or timed out
                vaultLand(level, p, power, empowered);
                return false;
            }
            return true;
        });
        return true;
    }

    /** The landing: damage falling off with distance, then a ring of spore mines (and a blight patch if empowered). */
    static void vaultLand(class_3218 level, class_1657 p, float power, boolean empowered) {
        class_243 at = p.method_24828() ? p.method_73189() : ground(level, p.method_73189());
        for (class_1309 e : near(level, p, at, 5.0)) {
            double d = Math.min(5, gap(e, at));
            // Damage falls linearly with hitbox gap: 20 at 0, 15 at 2.5 and 10 at 5, before power.
            cut(level, p, e, (float) (20 * (1 - 0.5 * d / 5)) * power);
            launch(e, at, 0.2, 0.6);
            if (movable(e)) e.method_37222(new class_1293(class_1294.field_5909, 40, 1), p);
            infest(level, p, e, 2);
            GearState.of(p).addResonance(MAUL, 3);
        }
        Vfx.heavyImpact(level, at, SPORE, 1.2);
        Vfx.groundCrack(level, at, 5.0, SPORE);
        Vfx.shockwave(level, at, SPORE, 5.0);
        chips(level, at.method_1031(0, 0.3, 0), 16, 0.55);
        for (int i = 0; i < 8; i++)
            Vfx.smoke(level, at.method_1019(ahead(45 * i, 2.5)).method_1031(0, 0.3, 0), SPORE.smoke(), 2, 0.4, 1.2);
        GearKit.kick(level, p, 0.4);
        GearKit.sound(level, p, 1.3f, 0.8f, "weapon.mycelial_maul.land", "weapon.mycelial_maul.use");
        int count = empowered ? 6 : 4;
        double r = empowered ? 3.5 : 3.2;
        // Unempowered, four mines sit at 45°, 135°, 225° and 315° from facing. Empowered, six sit
        // every 60° from straight ahead. Mines arm after 10 ticks and go off on their own at 100.
        double first = empowered ? 0 : 45;
        float yaw = p.method_36454();
        for (int i = 0; i < count; i++) {
            class_243 c = at.method_1019(ahead(yaw + first + 360.0 / count * i, r));
            class_243 g = floor(level, c.field_1352, c.field_1351 + 0.5, c.field_1350, 3, 6);
            if (g != null) mine(level, p, g, 10, 100, 8.0f);
        }
        if (empowered) blight(level, p, at, 4.0, 160);
    }

    /** The ground spot the player aims at, up to 32 blocks away (falls back to the raw aim point). */
    static class_243 fallZone(class_3218 level, class_1657 p) {
        // The aim point is pulled 0.3 back along the look so the ground search does not start
        // inside the block hit.
        class_243 aim = GearKit.lookPoint(level, p, 32).method_1020(p.method_5720().method_1021(0.3));
        class_243 g = floor(level, aim.field_1352, aim.field_1351, aim.field_1350, 2, 24);
        return g != null ? g : aim;
    }

    // ---- charge: the maelstrom, a spore vortex that grows and pulls enemies in each level ------

    static void maelstromLevel(class_3218 level, class_1657 p, WeaponKit kit, int charge, boolean max) {
        class_243 feet = p.method_73189();
        class_243 tip = GearKit.tip(p);
        Vfx.vortex(level, feet, 3.0 + 1.5 * charge, 2.5, SPORE, 16);
        Vfx.gather(level, tip, SPORE, 1.2, 8);
        double r = 5 + 2 * charge;
        // Each level's pull reaches 5 + 2·charge blocks. The 2 damage here ignores power.
        for (class_1309 e : near(level, p, feet, r)) {   // pull in only those farther than two blocks
            if (flatDist(e.method_73189(), feet) > 2) {
                class_243 in = flat(feet.method_1020(e.method_73189())).method_1029();
                nudge(e, new class_243(in.field_1352 * 0.55, 0.12, in.field_1350 * 0.55));
            }
            zap(level, p, e, 2.0f);
            infest(level, p, e, 1);
        }
        if (charge == 1) GearKit.sound(level, p, 1.0f, 0.8f, "weapon.mycelial_maul.vortex");
        if (max) { Vfx.flare(level, tip, SPORE.core(), 1.8, 6); Vfx.glint(level, tip, SPORE.core(), 1.1); GearKit.kick(level, p, 0.15); }
    }

    /** Charge release: a crush around the feet scaling with the charge level; level 3+ adds a delayed ring of
     *  root pillars, and empowered leaves a three-second vortex that keeps pulling and damaging. */
    static boolean maelstromCrush(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        float power = u.power();
        // A zero charge is treated as level 1. Level 3 gives radius 6.5, 27 damage before power
        // and three stacks.
        int l = Math.max(1, u.charge());
        class_243 feet = p.method_24828() ? p.method_73189() : ground(level, p.method_73189());
        double r = 3.5 + l;
        for (class_1309 e : near(level, p, feet, r)) {
            cut(level, p, e, (12 + 5 * l) * power);
            launch(e, feet, 0.3, 0.5 + 0.15 * l);
            infest(level, p, e, l);
            u.resonate(2.0f);
        }
        Vfx.heavyImpact(level, feet, SPORE, 0.7 + 0.3 * l);
        Vfx.shockwave(level, feet, SPORE, r);
        Vfx.groundCrack(level, feet, r, SPORE);
        chips(level, feet.method_1031(0, 0.3, 0), 8 + 4 * l, 0.5);
        GearKit.kick(level, p, 0.25 + 0.1 * l);
        if (l >= 3) {
            Vfx.impactFrame(level, chest(p), 18.0, SPORE.glow(), 0.35f);
            // Level 3 puts the root ring 8 blocks out, six ticks after the crush.
            double ring = r + 1.5;
            float yaw = p.method_36454();
            Vfx.telegraphCircle(level, feet, ring + 1.5, 6, SPORE);
            later(level, 6, () -> rootquake(level, p, feet, ring, yaw, power));
        }
        if (u.empowered()) {
            Vfx.vortex(level, feet, 6.0, 3.0, SPORE, 60);
            every(level, age -> {
                // The vortex pulls every tick for 60 ticks but deals damage only on ages 20, 40
                // and 60.
                if (!alive(p, level) || age > 60) return false;
                for (class_1309 e : near(level, p, feet, 7.0)) {
                    class_243 in = flat(feet.method_1020(e.method_73189()));
                    // Enemies closer than 0.5 blocks, horizontally, to the vortex centre are not
                    // pulled, so they are not shoved back and forth across it.
                    if (in.method_1027() > 0.25) nudge(e, in.method_1029().method_1021(0.06));
                }
                if (age % 20 == 0) {
                    for (class_1309 e : near(level, p, feet, 6.0)) {
                        zap(level, p, e, 3.0f);
                        infest(level, p, e, 1);
                    }
                    Vfx.ring(level, feet, SPORE.glow(), 6.0, 12);
                    Vfx.embers(level, feet.method_1031(0, 1, 0), SPORE.glow(), 8, 3.0);
                }
                return true;
            });
        }
        return true;
    }

    /** Eight root pillars on a ring around the centre; each enemy is struck once. */
    static void rootquake(class_3218 level, class_1657 p, class_243 centre, double radius, float yaw, float power) {
        if (!alive(p, level)) return;
        Set<Integer> hit = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            class_243 pt = ground(level, centre.method_1019(ahead(yaw + 45 * i, radius)));
            Vfx.pillar(level, pt, SPORE, 2.2, 0.6);
            Vfx.groundCrack(level, pt, 1.2, SPORE);
            for (class_1309 e : near(level, p, pt, 1.5))
                if (hit.add(e.method_5628())) {
                    zap(level, p, e, 10.0f * power);
                    launch(e, e.method_73189(), 0, 0.8);
                }
        }
        chips(level, centre.method_1031(0, 0.3, 0), 10, 0.6);
        BossSounds.play(level, centre, "weapon.mycelial_maul.fissure", 1.0f, 0.7f);
    }

    /** Maul passive: a stack on the target and on everyone within 2.5 blocks; a target that already had three
     *  stacks is rooted briefly. */
    static void sporeshock(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        if (!(a instanceof class_1657 p) || !infestable(t)) return;
        // The stack count is read before this hit adds one, so the root needs three stacks already
        // in place.
        boolean rooted = stacks(t) >= 3;
        class_243 c = centre(t);
        infest(level, p, t, 1);
        for (class_1309 o : near(level, p, c, 2.5))
            if (o != t) infest(level, p, o, 1);
        if (rooted && movable(t)) {
            t.method_37222(new class_1293(class_1294.field_5909, 20, 3), p);
            Vfx.groundCrack(level, t.method_73189(), 1.0, SPORE);
        }
        Vfx.ring(level, t.method_73189(), SPORE.glow(), 2.5, 10);
        Vfx.embers(level, c, SPORE.glow(), 8, 1.6);
        Vfx.smoke(level, t.method_73189().method_1031(0, 0.4, 0), SPORE.smoke(), 4, 1.0, 1.0);
        GearKit.procSound(level, t, MAUL);
    }

    // ============================== CASTER · SPORECASTER ==============================

    // ---- puffball-barrage: lobbed puffballs around the aimed spot (five, leaving mines, when empowered) ----

    static boolean puffballBarrage(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        float power = u.power(); boolean empowered = u.empowered();
        class_243 aim = GearKit.lookPoint(level, p, 24).method_1020(p.method_5720().method_1021(0.3));
        class_243 g = floor(level, aim.field_1352, aim.field_1351, aim.field_1350, 2, 20);
        class_243 centre = g != null ? g : aim;
        int count = empowered ? 5 : 3;
        double r = empowered ? 2.4 : 1.8;
        // Pods leave every 2 ticks, or every tick when empowered. Only empowered pods leave mines.
        int spacing = empowered ? 1 : 2;
        float yaw = p.method_36454();
        for (int k = 0; k < count; k++) {
            class_243 c = centre.method_1019(ahead(yaw + 360.0 / count * k, r));
            class_243 cg = floor(level, c.field_1352, c.field_1351 + 0.5, c.field_1350, 3, 6);
            class_243 target = cg != null ? cg : c;
            if (k == 0) lobPuffball(level, p, target, power, empowered);
            else later(level, spacing * k, () -> {
                if (alive(p, level)) lobPuffball(level, p, target, power, empowered);
            });
        }
        GearKit.muzzle(level, p, SPORE, 1.0);
        Vfx.smoke(level, GearKit.tip(p), SPORE.smoke(), 3, 0.3, 0.8);
        return true;
    }

    /** A puffball on a ballistic arc that reaches the target in twelve ticks. */
    static void lobPuffball(class_3218 level, class_1657 p, class_243 target, float power, boolean mine) {
        class_243 from = GearKit.tip(p);
        int flight = 12;
        double g = 0.06;
        // Starting velocity is the offset divided by 12 plus g·(12+1)/2 upward. Pod.tick subtracts
        // gravity before each move, so the 12 steps drop a total of g·78 = 12·g·6.5, and the lift
        // cancels it exactly. With g = 0.06 that adds 0.39 to the starting y speed, and the
        // puffball reaches the target on its twelfth tick if nothing blocks it.
        class_243 v = target.method_1020(from).method_1021(1.0 / flight).method_1031(0, g * (flight + 1) / 2, 0);
        Pod pod = new Pod(level, p, from, v);
        pod.gravity = g;
        pod.radius = 0.5;
        pod.life = 40;
        pod.onBurst = at -> podBurst(level, p, at, power, mine);
        pod.fly();
        Vfx.flare(level, from, SPORE.glow(), 0.8, 4);
    }

    static void podBurst(class_3218 level, class_1657 p, class_243 at, float power, boolean mine) {
        for (class_1309 e : near(level, p, at, 2.5)) {
            zap(level, p, e, 6.0f * power);
            e.method_37222(new class_1293(class_1294.field_5899, 40, 0), p);
            infest(level, p, e, 1);
            GearState.of(p).addResonance(CASTER, 2);
        }
        Vfx.explosion(level, at, SPORE, 1.1);
        Vfx.embers(level, at, SPORE.glow(), 10, 1.4);
        Vfx.smoke(level, at, SPORE.smoke(), 4, 0.8, 1.2);
        BossSounds.play(level, at, "weapon.sporecaster.pod", 1.0f, 1.1f + level.method_8409().method_43057() * 0.2f);
        if (mine) {
            // The mine search is shallow: up 2, down 4 from the burst point. A burst in open air
            // lays no mine.
            class_243 g = floor(level, at.field_1352, at.field_1351 + 0.3, at.field_1350, 2, 4);
            if (g != null) mine(level, p, g, 10, 60, 6.0f);
        }
    }

    // ---- caster alternate: gill-torrent, pulses of spores in a cone ahead, five ticks apart ----

    static boolean gillTorrent(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        float power = u.power(); boolean empowered = u.empowered();
        int pulses = empowered ? 7 : 5;
        double half = empowered ? 24 : 18;
        double range = empowered ? 13 : 10;
        // The slow lasts 25 or 35 ticks, five ticks beyond the last pulse at 20 or 30.
        p.method_6092(new class_1293(class_1294.field_5909, 25 + (pulses - 5) * 5, 1, false, false, true));   // the caster is slowed while channelling
        boolean[] stopped = {false};
        for (int k = 0; k < pulses; k++) {
            int n = k; boolean last = k == pulses - 1;
            if (k == 0) torrentPulse(level, p, 0, last, power, empowered, half, range);
            else later(level, 5 * k, () -> {
                if (stopped[0] || !alive(p, level) || !holding(p, CASTER)) { stopped[0] = true; return; }
                torrentPulse(level, p, n, last, power, empowered, half, range);
            });
        }
        return true;
    }

    /** One pulse: hits visible enemies in the cone (or on the aim line); the last empowered pulse bursts targets
     *  with three or more stacks. Each pulse pushes the caster slightly back. */
    static void torrentPulse(class_3218 level, class_1657 p, int k, boolean last, float power, boolean empowered,
            double half, double range) {
        class_243 eye = GearKit.eye(p);
        class_243 look = p.method_5720();
        double cos = Math.cos(Math.toRadians(half));
        class_243 end = eye.method_1019(look.method_1021(range));
        for (class_1309 e : near(level, p, eye, range)) {
            class_243 to = centre(e).method_1020(eye);
            // Three ways count as inside: a mob right at the eye, a mob inside the cone's
            // half-angle, or a mob whose 0.5-grown box crosses the aim line up to range.
            boolean inside = to.method_1027() < 1.0e-4 || to.method_1029().method_1026(look) > cos
                    || e.method_5829().method_1014(0.5).method_992(eye, end).isPresent();
            if (!inside || !p.method_6057(e)) continue;
            zap(level, p, e, 5.0f * power);
            // The last empowered pulse bursts at three stacks without waiting for five. Those
            // targets gain no stack from this pulse.
            if (empowered && last && stacks(e) >= 3) sporeburst(level, p, e);
            else infest(level, p, e, 1);
            nudge(e, flat(look).method_1021(0.15));
        }
        Vfx.streaks(level, eye.method_1019(look.method_1021(0.8)), look, SPORE, 8);
        for (double f : new double[]{0.25, 0.5, 0.75}) {
            double d = range * f;
            Vfx.smoke(level, eye.method_1019(look.method_1021(d)), SPORE.smoke(), 2, 0.3 * d, 0.9);
        }
        Vfx.embers(level, eye.method_1019(look.method_1021(range * 0.4)), SPORE.glow(), 8, 1.5);
        GearKit.muzzle(level, p, SPORE, 0.7);
        if (k == 0) Vfx.telegraphCone(level, p.method_73189(), p.method_36454(), (float) half, range, 4, SPORE);
        // The push uses the full 3D look, so firing downward also lifts the caster slightly.
        p.method_18799(p.method_18798().method_1020(look.method_1021(0.08)));
        p.field_6037 = true;
    }

    // ---- charge: sporefall, marks the aimed zone; the release drops a wave of four meteors per level ----

    static void sporefallLevel(class_3218 level, class_1657 p, WeaponKit kit, int charge, boolean max) {
        class_243 zone = fallZone(level, p);
        class_243 tip = GearKit.tip(p);
        Vfx.telegraphCircle(level, zone, 3.0 + 1.5 * charge, 12, ROT);
        if (charge == 1) Vfx.runeCircle(level, zone, 4.0, ROT, 60, 0.04f, Vfx.Rune.GLYPH);
        Vfx.gather(level, tip, ROT, 1.2, 8);
        if (max) {
            Vfx.chargeUp(level, tip, ROT, 8);
            Vfx.glint(level, tip, ROT.core(), 1.1);
        }
    }

    /** One meteor wave per charge level, eight ticks apart; at level 4 a large crown spore follows. */
    static boolean sporefall(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        float power = u.power(); boolean empowered = u.empowered();
        int l = Math.max(1, u.charge());
        class_243 zone = fallZone(level, p);
        // Level 1 gives a 4.5-block zone and level 4 gives 9. Waves fall at ticks 0, 8, 16 and 24.
        double r = 3.0 + 1.5 * l;
        class_243 tip = GearKit.tip(p);
        GearKit.muzzle(level, p, ROT, 1.2);
        Vfx.beam(level, tip, tip.method_1031(0, 12, 0), ROT, 0.3, 6);
        Vfx.streaks(level, tip, new class_243(0, 1, 0), ROT, 8);
        Vfx.runeCircle(level, zone, r, ROT, 8 * (l - 1) + 24, 0.05f, Vfx.Rune.GLYPH);
        // This set is shared by every wave of one cast, so empowered meteors seek each infested
        // enemy only once per cast.
        Set<Integer> used = new HashSet<>();
        for (int w = 0; w < l; w++) {
            if (w == 0) sporeWave(level, p, zone, r, power, empowered, used);
            else later(level, 8 * w, () -> {
                if (alive(p, level)) sporeWave(level, p, zone, r, power, empowered, used);
            });
        }
        if (l >= 4) {
            later(level, 18, () -> {
                if (alive(p, level)) Vfx.telegraphCircle(level, zone, 5.0, 24, ROT);
            });
            // The crown is registered at tick 26 and strikes on age 16, about 42 ticks after
            // release.
            later(level, 26, () -> every(level, age -> crownSpore(level, p, zone, power, age)));
        }
        return true;
    }

    /** Four meteors: empowered, they seek infested enemies first (each at most once per cast); the rest fall at
     *  random spots in the zone, one per quadrant. */
    static void sporeWave(class_3218 level, class_1657 p, class_243 zone, double r, float power, boolean empowered,
            Set<Integer> used) {
        List<class_1309> marks = new ArrayList<>();
        if (empowered) {
            for (class_1309 e : near(level, p, zone, r + 4))
                if (stacks(e) > 0 && !used.contains(e.method_5628())) marks.add(e);
            Collections.shuffle(marks);
        }
        for (int q = 0; q < 4; q++) {
            class_243 m;
            if (!marks.isEmpty()) {
                // After the shuffle, marks are taken from the end. Each one uses up a quadrant's
                // meteor, so only the remaining quadrants fall at random.
                class_1309 e = marks.remove(marks.size() - 1);
                used.add(e.method_5628());
                m = ground(level, e.method_73189());
            } else {
                double ang = 90 * q + level.method_8409().method_43058() * 90;
                // Random meteors land inside their own quarter of the circle, between 30% and 100%
                // of the zone radius out.
                double rr = r * (0.3 + 0.7 * level.method_8409().method_43058());
                m = ground(level, zone.method_1019(ahead(ang, rr)));
            }
            meteor(level, p, m, power, q == 0);
        }
    }

    /** A meteor falling twelve blocks over fourteen ticks, then striking around the spot. */
    static void meteor(class_3218 level, class_1657 p, class_243 m, float power, boolean voice) {
        Vfx.telegraphCircle(level, m, 2.2, 14, ROT);
        // The drop speed is 0.86 blocks per tick, so 12 blocks takes about 14 ticks, matching the
        // impact age.
        Vfx.meteorTrail(level, m.method_1031(0, 12, 0), new class_243(0, -0.86, 0), ROT);
        every(level, age -> {
            if (!alive(p, level)) return false;
            if (age < 14) {
                if (age % 2 == 0)
                    Vfx.meteorTrail(level, m.method_1031(0, 12 - 0.86 * age, 0), new class_243(0, -0.86, 0), ROT);
                return true;
            }
            for (class_1309 e : near(level, p, m, 2.2)) {
                zap(level, p, e, 7.0f * power);
                infest(level, p, e, 1);
            }
            Vfx.heavyImpact(level, m, ROT, 0.5);
            Vfx.smoke(level, m.method_1031(0, 0.3, 0), ROT_SMOKE, 3, 0.8, 1.2);
            if (voice) BossSounds.play(level, m, "weapon.sporecaster.meteor", 1.0f, 0.9f + level.method_8409().method_43057() * 0.2f);
            return false;
        });
    }

    /** The crown spore: falls sixteen blocks over sixteen ticks, then hits everything within five blocks. */
    static boolean crownSpore(class_3218 level, class_1657 p, class_243 zone, float power, int age) {
        if (!alive(p, level)) return false;
        if (age < 16) {
            class_243 head = zone.method_1031(0, 16 - age, 0);
            Vfx.meteorTrail(level, head, new class_243(0, -1, 0), ROT);
            if (age % 2 == 0) Vfx.flare(level, head, ROT_GLOW, 2.2, 4);
            return true;
        }
        for (class_1309 e : near(level, p, zone, 5.0)) {
            zap(level, p, e, 18.0f * power);
            e.method_37222(new class_1293(class_1294.field_5920, 80, 0), p);
            infest(level, p, e, 2);
        }
        Vfx.heavyImpact(level, zone, ROT, 1.6);
        Vfx.nova(level, zone, ROT, 5.0);
        Vfx.impactFrame(level, zone, 20.0, ROT_GLOW, 0.3f);
        Vfx.debris(level, zone.method_1031(0, 0.5, 0), Vfx.Debris.ASH, ROT_GLOW, 18, 0.5);
        BossSounds.play(level, zone, "weapon.sporecaster.crown", 1.6f, 0.9f);
        return false;
    }

    /** Caster passive: consumes the target's stacks for bonus damage, healing and resonance per stack. */
    static void harvest(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        if (!(a instanceof class_1657 p)) return;
        // Taking the stacks also cancels any burst queued on this target.
        int n = consume(t);
        if (n <= 0) return;
        class_243 c = centre(t);
        // Five stacks give 15 damage, 5 healing and 25 resonance. None of it scales with power.
        if (t.method_5805()) zap(level, p, t, 3 * n);
        p.method_6025(n);
        GearState.of(p).addResonance(CASTER, 5 * n);
        Vfx.gather(level, c, SPORE, 1.2, 4 + 2 * n);
        Vfx.beam(level, c, chest(p), SPORE, 0.12, 6);
        Vfx.flare(level, chest(p), SPORE.glow(), 0.8, 6);
        GearKit.procSound(level, t, CASTER);
    }

    // ============================== ARMOR · MYCELIUM CARAPACE ==============================

    /** Being hurt infests the attacker (once per second per attacker). With four pieces, dropping below 30%
     *  health raises the shelf shell, at most once per minute. */
    static void carapaceHurt(class_3218 level, class_1657 p, @Nullable class_1309 attacker, class_1282 source,
            float taken, int pieces) {
        long now = level.method_75260();
        if (attacker != null && infestable(attacker)) {
            Long last = BREATHED.get(attacker);
            // Each attacker adds at most one stack per 20 ticks, however many hits it lands.
            if (last == null || now - last >= 20) {
                BREATHED.put(attacker, now);
                infest(level, p, attacker, 1);
                Vfx.smoke(level, chest(p), SPORE.smoke(), 4, 0.5, 1.2);
                Vfx.embers(level, centre(attacker), SPORE.glow(), 6, 0.8);
            }
        }
        // The 30% test uses health after the hit, so the blow that crosses the line raises the
        // shell.
        if (pieces >= 4 && taken > 0 && p.method_5805() && p.method_6032() < p.method_6063() * 0.3f) {
            GearState state = GearState.of(p);
            if (state.ready(SHELL_KEY)) {
                // The 1200-tick cooldown starts only when the shell actually fires.
                state.cooldown(SHELL_KEY, 1200);
                shelfShell(level, p);
            }
        }
    }

    /** Eight seconds of protection, with a spore pulse around the player every second. */
    static void shelfShell(class_3218 level, class_1657 p) {
        p.method_6092(new class_1293(class_1294.field_5898, 160, 1));
        p.method_6092(new class_1293(class_1294.field_5907, 160, 0));
        Vfx.shieldBubble(level, chest(p), 1.4, SPORE, 22);
        chips(level, chest(p), 16, 0.4);
        Vfx.auraRing(level, p.method_73189(), SPORE, 1.6);
        GearKit.sound(level, p, 1.2f, 0.9f, "weapon.sporecaster.shell");
        every(level, age -> {
            if (!alive(p, level)) return false;
            if (age % 20 == 0) {
                class_243 feet = p.method_73189();
                for (class_1309 e : near(level, p, feet, 4.0)) {
                    zap(level, p, e, 4.0f);
                    infest(level, p, e, 1);
                }
                Vfx.ring(level, feet, SPORE.glow(), 4.0, 12);
                Vfx.smoke(level, feet.method_1031(0, 0.4, 0), SPORE.smoke(), 4, 1.5, 1.2);
                if (age < 160 && p.method_6067() > 0) Vfx.shieldBubble(level, chest(p), 1.4, SPORE, 22);
            }
            // The shell ticker ends at age 160, after a final pulse on that tick.
            return age < 160;
        });
    }

    /** Set active: a 14-tick wind-up, then a bloom that blasts the area, then a detonation of every infested enemy. */
    static boolean deathcapBloom(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        class_243 feet = p.method_73189();
        class_243 chest = chest(p);
        p.method_6092(new class_1293(class_1294.field_5907, 16, 1, false, false, true));
        Vfx.chargeUp(level, chest, ROT, 14);
        Vfx.telegraphCircle(level, feet, 10.0, 14, ROT);
        Vfx.runeCircle(level, feet, 4.0, ROT, 30, 0.06f, Vfx.Rune.GLYPH);
        Vfx.vortex(level, feet, 3.0, 3.0, ROT, 14);
        Vfx.gather(level, chest, ROT, 3.0, 16);
        // The detonation comes two ticks after the bloom, so it consumes the stacks the bloom just
        // added.
        later(level, 14, () -> bloom(level, p));
        later(level, 16, () -> detonate(level, p));
        return true;
    }

    /** Hits and throws back everything within ten blocks; its stacks never queue bursts of their own. */
    static void bloom(class_3218 level, class_1657 p) {
        if (!alive(p, level)) return;
        class_243 chest = chest(p);
        Vfx.nova(level, chest, ROT, 10.0);
        Vfx.explosion(level, chest, ROT, 2.5);
        Vfx.radialFlash(level, chest, 16.0, ROT_GLOW, 0.35f);
        Vfx.debris(level, chest, Vfx.Debris.ASH, ROT_GLOW, 24, 0.5);
        Vfx.smoke(level, chest, ROT_SMOKE, 10, 3.0, 2.2);
        for (class_1309 e : near(level, p, chest, 10.0)) {
            zap(level, p, e, 12.0f);
            // These stacks never queue a burst of their own. A 4-stack enemy reaches five here and
            // is burst by detonate two ticks later.
            infest(level, p, e, 2, false);
            launch(e, p.method_73189(), 1.0, 0.4);
        }
        GearKit.sound(level, p, 1.8f, 0.85f, "weapon.sporecaster.bloom");
        GearKit.kick(level, p, 0.35);
    }

    /** Consumes the stacks of up to sixteen nearest infested enemies for damage (full stacks also burst), then
     *  plants an eight-second ward ring at the player's feet. */
    static void detonate(class_3218 level, class_1657 p) {
        if (!alive(p, level)) return;
        class_243 chest = chest(p);
        List<class_1309> rotting = new ArrayList<>();
        for (class_1309 e : near(level, p, chest, 16.0))
            if (stacks(e) > 0) rotting.add(e);
        // Targets are fixed, sorted by distance, before any burst runs. Stacks spread by these
        // bursts do not add targets to this pass.
        rotting.sort(Comparator.comparingDouble(e -> centre(e).method_1025(chest)));
        int beams = 0;
        for (int i = 0; i < Math.min(16, rotting.size()); i++) {
            class_1309 e = rotting.get(i);
            class_243 c = centre(e);
            int n = consume(e);
            zap(level, p, e, 4 * n);
            // Stacks are consumed first, then sporeburst runs at full strength on targets that had
            // five.
            if (n >= MAX_STACKS) sporeburst(level, p, e);
            if (beams++ < 10) Vfx.beam(level, chest, c, SPORE, 0.12, 8);
            Vfx.nova(level, c, SPORE, 1.2 + 0.2 * n);
        }
        class_243 at = ground(level, p.method_73189());
        Vfx.ward(level, at, 3.0, SPORE, 160);
        Vfx.runeCircle(level, at, 3.0, SPORE, 160, 0.03f, Vfx.Rune.GLYPH);
        long now = level.method_75260();
        // A player's new ring replaces their previous one, because RINGS is keyed by the player's
        // UUID.
        RINGS.put(p.method_5667(), new Ring(level, p.method_5667(), at, 3.0, now, now + 160));
    }

}
