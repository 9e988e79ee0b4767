/*
 * Builds the Sekhmar weapon and armour kit by declaring three weapons and an armour set through
 * the Arsenal builders, each hook being a static method here that takes a GearUse or a passive
 * callback. Every ability feeds a shared seal table: seal adds stacks, entry expires them lazily,
 * and breakSeals and onDeath spend them as ka wisps that heal and add resonance. Abilities that
 * last more than one tick are queued as Jobs through run and later. One world-tick listener then
 * drives jobs, bound foes, wisps, free scarabs, latched scarabs, sunlit zones and charge visuals,
 * in that order. All of this lives in static collections that reset clears when the server stops.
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
import com.talmemex.mysticalterrain.gear.MysticWeapon;
import com.talmemex.mysticalterrain.gear.WeaponKit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5819;
import net.minecraft.class_8103;

import org.jspecify.annotations.Nullable;

/**
 * Sekhmar's Regalia: the khopesh, the crook and the scarab flail, plus the
 * pharaoh armour set. All of them lay a shared {@code Seal} that climbs to
 * three stacks; the third stack entombs the foe for a moment, and breaking
 * seals sends ka wisps back to the wielder that heal and restore resonance.
 */
public final class SekhmarArsenal extends Arsenal {

    private static final Vfx.Palette P = Vfx.Palette.SAND;
    /**
     * Sun-toned palette for the crook, the empowered khopesh and the sunlit zones; it is built
     * here rather than taken from Vfx.Palette.
     */
    private static final Vfx.Palette SUN = new Vfx.Palette(0xFFFFF0, 0xFFC840, 0xC8A870)
            .withDebris(Vfx.Debris.FEATHER);
    /**
     * Palette for the soul side of the kit: ka wisps, broken seals, executions and curse streaks.
     */
    private static final Vfx.Palette SOUL = new Vfx.Palette(0xE0FFFF, 0x40D8F0, 0x1A2A3A)
            .withDebris(Vfx.Debris.ASH);
    private static final int GOLD = 0xE8B640;
    private static final int LINEN = 0xE8DCC0;
    private static final int LAPIS = 0x2A48B0;
    /**
     * Second cooldown key that ankh sets next to the chest item's own cooldown, both for 6000
     * ticks.
     */
    private static final class_2960 ANKH = MysticalTerrain.id("pharaoh_ankh");

    /**
     * Gear ids are matched against MysticWeapon.gearId() in tickCharging, kaArrives, pulse and
     * ours, and are also used as proc-sound keys. The switch in tickCharging needs them to stay
     * compile-time constants.
     */
    private static final String KHOPESH = "pharaohs_khopesh";
    private static final String CROOK = "crook_of_sekhmar";
    private static final String FLAIL = "scarab_flail";

    /**
     * Seal lifetime in ticks. Each seal call resets expires to now plus this, so every stack on a
     * foe runs out together 200 ticks after the last seal.
     */
    private static final int SEAL_LIFE = 200;
    /**
     * Per-player limit on unfinished jobs in run. A task queued past it is never added, so that
     * delayed effect simply does not happen.
     */
    private static final int MAX_JOBS = 40;
    /**
     * Per-player limit on wisps still in flight. A ka past it is not created, and its heal and
     * resonance are lost.
     */
    private static final int MAX_KA = 12;
    /**
     * scarabCount counts free scarabs and latched ones together against this limit.
     */
    private static final int MAX_SCARABS = 16;
    /**
     * Per-host latch limit. latch turns a sixth scarab into a small burst instead, and
     * scarabTarget and onDeath skip hosts that have reached it.
     */
    private static final int MAX_LATCHES = 5;

    // SETUP

    public SekhmarArsenal() {
        super("sekhmar", "pharaoh_regalia", Vfx.Palette.SAND);
        // hook is guarded by a static flag, so creating more than one SekhmarArsenal registers the
        // listeners only once.
        hook();
    }

    /**
     * Stays true after reset, so the listeners survive a server stop and are not registered again
     * on the next start.
     */
    private static boolean hooked;

    /**
     * Registers three Fabric callbacks: tick at the end of each world tick, reset on server stop,
     * and onDeath after any entity death.
     */
    private static void hook() {
        if (hooked) return;
        hooked = true;
        ServerTickEvents.END_WORLD_TICK.register(SekhmarArsenal::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
        ServerLivingEntityEvents.AFTER_DEATH.register(SekhmarArsenal::onDeath);
    }

    // WEAPONS

    @Override
    protected void weapons() {
        // Every weapon gets a primary, an alternate, a charged cast with a per-level visual
        // callback, an on-hit passive and a resonance gain. The first Charge.of argument equals
        // the clamp in each cast method (3, 4, 3), and the second equals the tick divisor
        // tickCharging uses for that weapon (crook 8, flail 12).
        weapon(KHOPESH, 9, -2.4f)
                .primary(Active.of(100, SekhmarArsenal::scouringCrescent).empowered(40, 1.25f))
                .alternate(Active.of(180, SekhmarArsenal::reapingHook).empowered(50, 1.25f))
                .charge(Charge.of(3, 10).pose(class_1839.field_63380)
                        .cast(Active.of(280, SekhmarArsenal::withheldVerdict).empowered(60, 1.3f))
                        .onLevel(SekhmarArsenal::verdictLevel))
                .passive(SekhmarArsenal::curseOfTheSands)
                .resonancePerHit(10f);

        weapon(CROOK, 5, -2.6f)
                .primary(Active.of(80, SekhmarArsenal::rayOfRa).empowered(30, 1.0f))
                .alternate(Active.of(240, SekhmarArsenal::pillarsOfRa).empowered(50, 1.25f))
                .charge(Charge.of(4, 8).pose(class_1839.field_63380)
                        .cast(Active.of(360, SekhmarArsenal::sunfall).empowered(60, 1.3f))
                        .onLevel(SekhmarArsenal::sunLevel))
                .passive(SekhmarArsenal::brandOfRa)
                .resonancePerHit(8f);

        weapon(FLAIL, 10, -2.9f)
                .primary(Active.of(120, SekhmarArsenal::flailOfDominion).empowered(50, 1.3f))
                .alternate(Active.of(240, SekhmarArsenal::scarabTide).empowered(40, 1.0f))
                .charge(Charge.of(3, 12).pose(class_1839.field_63380)
                        .cast(Active.of(320, SekhmarArsenal::khepriDawn).empowered(60, 1.3f))
                        .onLevel(SekhmarArsenal::dawnLevel))
                .passive(SekhmarArsenal::khepriBrood)
                .resonancePerHit(14f);
    }

    /** The Pharaoh's Regalia: set bonuses, hurt and death hooks, and the set active. */
    @Override
    protected void armor(ArmorKit set) {
        // ankhWard and ankh return true to let damage or death go ahead and false to cancel it.
        // Both pass everything through below four pieces.
        set.twoPiece(SekhmarArsenal::sunBlessed);
        set.fourPiece(SekhmarArsenal::crestGlow);
        set.onHurt(SekhmarArsenal::curseOfTheTomb);
        set.allowDamage(SekhmarArsenal::ankhWard);
        set.allowDeath(SekhmarArsenal::ankh);
        set.active(600, SekhmarArsenal::wrathOfRa);
    }

    // KHOPESH

    /**
     * Scouring Crescent: a crescent of slashes travels forward until it meets a
     * wall, sealing and blinding what it crosses; empowered, it runs farther,
     * sets foes alight and bursts at its end.
     */
    static boolean scouringCrescent(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        boolean emp = u.empowered(); float pw = u.power();
        class_243 dir = GearKit.flatLook(p); float yaw = p.method_36454();
        class_243 chest = p.method_73189().method_1031(0, 1.2, 0);
        // The crescent starts 0.8 ahead of the chest, and its head sits 1.5·k beyond that on step
        // k. Eight steps reach 12 blocks and the empowered eleven reach 16.5, unless a wall stops
        // it first.
        class_243 from = chest.method_1019(dir.method_1021(0.8));
        Vfx.slashArc(level, chest, yaw, 0, 35, 3.0, P, 160);
        Vfx.slashArc(level, chest, yaw, 0, -35, 3.0, P, -160);
        Vfx.streaks(level, chest, dir, P, 8);
        Vfx.smoke(level, p.method_73189().method_1019(dir), P.smoke(), 4, 0.6, 1.2);
        final int n = emp ? 11 : 8;
        final Vfx.Palette pal = emp ? SUN : P;
        // Shared across every step, so a foe caught by several overlapping segments is struck only
        // once per cast.
        final Set<class_1309> struck = new HashSet<>();
        // Holds the previous head in a one-element array so the lambda can carry it from one tick
        // to the next.
        final class_243[] last = { chest };
        run(level, p, (l, age) -> {
            // Job ages start at 0, so k counts steps from 1.
            int k = age + 1;
            class_243 prev = last[0];
            class_243 head = from.method_1019(dir.method_1021(1.5 * k));
            class_3965 wall = clip(l, prev, head);
            // A stop needs both the chest-level ray and a ray 0.9 lower to report field_1332. An
            // obstacle that only one of the two rays meets lets the crescent pass.
            boolean blocked = wall.method_17783() == class_239.class_240.field_1332
                    && clip(l, prev.method_1031(0, -0.9, 0), head.method_1031(0, -0.9, 0)).method_17783() == class_239.class_240.field_1332;
            // The head is pulled back to where the upper ray met the block, and the damage sweep
            // below uses that shortened length.
            if (blocked) head = wall.method_17784();
            double len = prev.method_1022(head);
            // The sweep runs from the previous head along dir for the distance travelled, with
            // width 1.4. The 0.05 floor skips a zero-length sweep when a wall stops the head
            // almost where it already was.
            if (len > 0.05) for (class_1309 e : GearKit.alongLine(l, p, prev, dir, len, 1.4)) {
                // Foes must also be within 1.8 vertically of the head, so a long sweep does not
                // catch things far above or below the slash.
                if (Math.abs(chest(e).field_1351 - head.field_1351) < 1.8 && struck.add(e)) {
                    hit(l, p, e, 13 * pw, false); seal(l, p, e, 1, 3); if (!boss(e)) e.method_37222(new class_1293(class_1294.field_5919, 40, 0), p);
                    if (emp) e.method_5639(3);
                    GearKit.hitSpark(l, e, P);
                    Vfx.sparks(l, chest(e), P.core(), 6, 0.35, 0.18); u.resonate(3f);
                }
            }
            // The slash tilt and spin flip sign on each step, so consecutive arcs alternate left
            // and right.
            Vfx.slashArc(l, head.method_1020(dir.method_1021(1.1)), yaw, 0, k % 2 == 0 ? 35 : -35, 1.6,
                    pal, k % 2 == 0 ? 150 : -150);
            Vfx.smoke(l, ground(l, head), P.smoke(), 3, 0.6, 1.3);
            if (k % 2 == 0) Vfx.streaks(l, head, dir, P, 3);
            if (emp) Vfx.embers(l, head, SUN.glow(), 3, 0.4);
            last[0] = head;
            // crescentEnd runs exactly once, at the final head, either on a stop or on step n.
            // Returning true ends the job.
            if (blocked || k >= n) { crescentEnd(l, p, head, emp, pw); return true; }
            return false;
        });
        return true;
    }

    /**
     * The arc's far end: a plain impact, or the quickened crescent breaking over
     * anyone still inside it.
     */
    private static void crescentEnd(class_3218 level, class_1657 p, class_243 head, boolean emp, float pw) {
        Vfx.impact(level, head, P, 0.8);
        Vfx.smoke(level, head, P.smoke(), 8, 1.0, 1.6);
        // A plain crescent ends here. Only the empowered one deals the burst damage, ignites,
        // seals and leaves a 2.5-radius sunlit patch for 80 ticks.
        if (!emp) return;
        Vfx.explosion(level, head, SUN, 3.0);
        // within measures against each foe's bounding box, so a large foe whose body overlaps the
        // 3-block radius is caught even when its feet are farther away.
        for (class_1309 e : within(level, p, head, 3)) {
            hit(level, p, e, 10 * pw, true); seal(level, p, e, 1, 3); e.method_5639(3);
        }
        sunlit(level, p, ground(level, head), 2.5, 80);
        sfx(level, head, "weapon.crook_of_sekhmar.impact", 0.8f, 1.2f);
    }

    /**
     * Reaping Hook: hooks the looked-at foe (and, empowered, up to two more it
     * can see), drags small ones in or hauls the wielder toward a big one, then
     * reaps everything in front a moment later.
     */
    static boolean reapingHook(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        class_1309 t = GearKit.lookTarget(level, p, 14);
        // With nothing to hook within 14 blocks the ability returns false and does nothing.
        if (t == null) return false;
        boolean emp = u.empowered(); float pw = u.power();
        List<class_1309> hooked = new ArrayList<>();
        hooked.add(t);
        if (emp) {
            // Extra hooks come from foes within 7 of the main target that pass t.method_6057(e),
            // sorted by distance to t. At most the two nearest are added.
            List<class_1309> more = new ArrayList<>(within(level, p, t.method_73189(), 7));
            more.remove(t);
            more.removeIf(e -> !t.method_6057(e));
            more.sort(byDistance(t));
            for (int i = 0; i < Math.min(2, more.size()); i++) hooked.add(more.get(i));
        }
        // The chain starts at the weapon tip, and each beam runs from the previous hooked chest to
        // the next, so the links draw one connected chain.
        class_243 prev = GearKit.tip(p);
        List<class_243> chain = new ArrayList<>();
        chain.add(prev);
        for (class_1309 h : hooked) {
            class_243 c = chest(h);
            Vfx.beam(level, prev, c, P, 0.22, 8);
            Vfx.claw(level, c, yawToward(p.method_73189(), h.method_73189()), 0, 1.2, P);
            Vfx.glint(level, c, GOLD, 0.9);
            hit(level, p, h, 6 * pw, false);
            seal(level, p, h, 1, 3);
            chain.add(c); prev = c;
        }
        // A size above two means at least two foes were hooked, since the tip point is the first
        // entry.
        if (emp && chain.size() > 2) Vfx.chainLightning(level, chain, P);
        class_243 look = GearKit.flatLook(p);
        // Small hooked foes are flung toward this point, 1.8 blocks ahead of the wielder's flat
        // facing.
        class_243 stop = p.method_73189().method_1019(look.method_1021(1.8));
        for (class_1309 h : hooked) {
            // Only the main target can haul the wielder. Big extra hooks fall through to the skip
            // below and are not moved.
            if (h == t && big(h)) { // a big main target: the wielder is hauled in instead
                class_243 d = flat(h.method_73189().method_1020(p.method_73189()));
                // The haul stops short by half the target's width plus 1.2. Speed is 0.1 + 0.14
                // per block, capped at 2.4: 10 blocks give 1.5, and 20 blocks would give 2.9 but
                // are capped.
                double dist = d.method_1033() - (h.method_17681() / 2 + 1.2);
                if (dist > 0.3) {
                    class_243 dn = d.method_1029();
                    double v = Math.min(2.4, 0.1 + dist * 0.14);
                    p.method_18800(dn.field_1352 * v, 0.28, dn.field_1350 * v);
                    p.field_6037 = true;
                    Vfx.dashTrail(level, p.method_73189(), p.method_73189().method_1019(dn.method_1021(dist)), P);
                }
                // Applied whether or not the wielder moved, for 12 ticks at amplifier 1.
                p.method_6092(new class_1293(class_1294.field_5907, 12, 1, true, false, true));
                continue;
            }
            // Big extra hooks, and any that failed method_5805, stay where they are.
            if (big(h) || !h.method_5805()) continue;
            class_243 d = stop.method_1020(h.method_73189());
            // The launch velocity is 0.15 of the offset to the stop point, so 8 blocks away gives
            // 1.2 horizontally. Lift is 0.3 plus 0.12 per block the stop point sits above the foe.
            h.method_18800(d.field_1352 * 0.15, 0.3 + Math.max(0.0, d.field_1351) * 0.12, d.field_1350 * 0.15);
            h.field_6037 = true;
            Vfx.streaks(level, chest(h), d.method_1029(), P, 8);
            Vfx.dashTrail(level, h.method_73189(), stop, P);
        }
        // The reap runs 6 ticks later and re-reads the wielder's position and facing at that
        // moment, not at cast time.
        later(level, p, 6, () -> {
            float yaw = p.method_36454();
            class_243 chest = p.method_73189().method_1031(0, 1.2, 0);
            class_243 fl = GearKit.flatLook(p);
            Vfx.slashArc(level, chest, yaw, 0, -25, 3.4, P, 200);
            Vfx.slashArc(level, chest, yaw, 0, -25, 2.2, SUN, 140);
            Vfx.sparks(level, chest.method_1019(fl.method_1021(2.0)), GOLD, 10, 0.4, 0.2);
            // A LinkedHashSet merges foes in the 60-degree half-angle arc with surviving hooked
            // foes, so a foe in both is reaped once.
            Set<class_1309> reaped = new LinkedHashSet<>();
            for (class_1309 e : within(level, p, p.method_73189(), 3.8))
                if (inFront(p, e, fl, 60)) reaped.add(e);
            // Hooked foes within 4.8 blocks are reaped even when the pull has left them outside
            // the arc.
            for (class_1309 h : hooked) if (h.method_5805() && h.method_5739(p) <= 4.8) reaped.add(h);
            for (class_1309 e : reaped) {
                hit(level, p, e, 14 * pw, false); seal(level, p, e, 1, 3);
                shove(e, p.method_73189(), 0.35, 0.15);
                u.resonate(2f);
            }
            sfx(level, p.method_73189(), "weapon.pharaohs_khopesh.use", 0.8f, 1.2f);
        });
        return true;
    }

    static void verdictLevel(class_3218 level, class_1657 p, WeaponKit kit, int lvl, boolean max) {
        class_243 tip = GearKit.tip(p);
        // The ring shrinks as the charge grows: 2.1, 1.6 and 1.1 for levels 1 to 3, never below
        // 0.8.
        Vfx.ring(level, p.method_73189(), P.glow(), Math.max(0.8, 2.6 - 0.5 * lvl), 8);
        Vfx.flare(level, tip, max ? SUN.core() : P.glow(), 0.9 + 0.35 * lvl, 6);
        Vfx.sparks(level, tip, P.core(), 3 + 2 * lvl, 0.18, 0.14);
        // The rune circle is drawn only when the first level is reached.
        if (lvl == 1) Vfx.runeCircle(level, ground(level, p.method_73189()), 1.5, P, 22, 0.05f, Vfx.Rune.GLYPH);
        if (max) {
            Vfx.gather(level, tip, SUN, 1.4, 10);
            Vfx.glint(level, tip, SUN.core(), 1.3);
            class_243 right = right(GearKit.flatLook(p));
            Vfx.glint(level, p.method_73189().method_1019(right.method_1021(0.9)).method_1031(0, 2.1, 0), GOLD, 0.8);
            Vfx.glint(level, p.method_73189().method_1019(right.method_1021(-0.9)).method_1031(0, 2.1, 0), SOUL.core(), 0.8);
        }
    }

    /**
     * Withheld Verdict: a charged hop toward the aimed point that slams down a
     * judgement ring, breaking every seal inside it; three broken seals execute
     * a weakened foe, and a full charge opens a fissure ahead.
     */
    static boolean withheldVerdict(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        // The charge is clamped to 1..3, so the ring radius r is 3.0, 3.6 or 4.2.
        int c = class_3532.method_15340(u.charge(), 1, 3);
        float pw = u.power(); boolean emp = u.empowered();
        double r = 2.4 + 0.6 * c;
        // hop toward the aimed point, at most five blocks
        class_243 d = flat(GearKit.lookPoint(level, p, 6).method_1020(p.method_73189()));
        // lookPoint is limited to 6 blocks and the hop to 5.
        double dist = Math.min(5.0, d.method_1033());
        // When the aimed point is almost straight under the wielder, the flat offset is near zero
        // and the flat facing is used as the hop direction.
        class_243 dn = d.method_1027() > 1.0E-4 ? d.method_1029() : GearKit.flatLook(p);
        class_243 dest = ground(level, p.method_73189().method_1019(dn.method_1021(dist)));
        // Under half a block the wielder only hops straight up. Otherwise horizontal speed is 0.2
        // per block, capped at 1.0, which a full 5-block hop reaches.
        if (dist < 0.5) p.method_18800(0, 0.35, 0);
        else { double v = Math.min(1.0, dist * 0.2); p.method_18800(dn.field_1352 * v, 0.42, dn.field_1350 * v); }
        p.field_6037 = true;
        Vfx.dashTrail(level, p.method_73189(), p.method_73189().method_1019(dn.method_1021(dist * 0.5)).method_1031(0, 1.2, 0), P);
        // The telegraph lasts 7 ticks, the same delay as the slam queued next.
        Vfx.telegraphCircle(level, dest, r, 7, SUN);
        // If the wielder already has MAX_JOBS queued, this later is dropped and the slam never
        // lands.
        later(level, p, 7, () -> verdict(level, p, u, c, pw, emp, r));
        return true;
    }

    private static void verdict(class_3218 level, class_1657 p, GearUse u, int c, float pw, boolean emp, double r) {
        class_243 look = GearKit.flatLook(p);
        // The ring is centred 1.4 ahead of wherever the wielder is when the slam fires, not on the
        // telegraphed dest.
        class_243 at = ground(level, p.method_73189().method_1019(look.method_1021(1.4)));
        // A wielder still in the air is forced downward so the slam follows the hop.
        if (!p.method_24828()) { p.method_18800(0, -0.8, 0); p.field_6037 = true; }
        Vfx.slashArc(level, p.method_73189().method_1031(0, 1.6, 0), p.method_36454(), 20, 90, 3.4, SUN, 150);
        Vfx.heavyImpact(level, at, P, 0.8 + 0.3 * c);
        Vfx.groundCrack(level, at, r, P);
        GearKit.kick(level, p, 0.3 + 0.1 * c);
        sfx(level, at, "weapon.pharaohs_khopesh.use", 1.0f, 0.75f);
        // The judged list is taken before the empowered pass, so foes inside the ring are skipped
        // there and broken only in the loop below.
        List<class_1309> judged = cylinder(level, p, at, r, 2.5);
        // empowered: sealed foes nearby but outside the ring break too, chained in soul lightning
        if (emp) {
            List<class_243> chain = new ArrayList<>(); chain.add(chest(p));
            // Candidates within 10 blocks are sorted nearest first. The chain keeps the wielder's
            // chest plus at most six foes, but every sealed foe in range is broken.
            List<class_1309> sealed = new ArrayList<>(within(level, p, p.method_73189(), 10));
            sealed.sort(byDistance(p));
            for (class_1309 e : sealed) {
                if (judged.contains(e) || seals(level, e) <= 0) continue;
                int n = breakSeals(level, p, e);
                hit(level, p, e, 8 * n * pw, true);
                if (chain.size() < 7) chain.add(chest(e));
            }
            if (chain.size() > 1) Vfx.chainLightning(level, chain, SOUL);
        }
        // breakSeals runs before hit, so hit's per-seal bonus is already zero for these strikes.
        // At c = 3 the main hit is 32·pw, and a foe with three seals takes another 24·pw as magic.
        for (class_1309 e : judged) {
            int n = breakSeals(level, p, e);
            float dmg = (14 + 6 * c) * pw;
            hit(level, p, e, dmg, false);
            if (n > 0) hit(level, p, e, 8 * n * pw, true);
            shove(e, at, 0.4, 0.3); u.resonate(3f);
            // three seals broken: a foe at or under 30% health is executed
            if (n == 3) {
                if (boss(e)) { hit(level, p, e, 0.2f * dmg, true); continue; } // bosses are never executed, they take a fifth of the hit again
                if (e.method_5805() && e.method_6032() <= e.method_6063() * 0.3f) execute(level, p, e);
            }
        }
        if (c == 3) fissure(level, p, at, look, pw);
    }

    // a magic strike above current health plus absorption finishes the foe
    private static void execute(class_3218 level, class_1657 p, class_1309 e) {
        class_243 c = chest(e);
        // Zeroes field_6008 before the strike, as hit does, so the killing strike is not absorbed
        // by the previous one.
        e.field_6008 = 0;
        GearKit.magic(level, p, e, e.method_6032() + e.method_6067() + 20);
        Vfx.impactFrame(level, c, 10, 0xFFF4C0, 0.45f);
        Vfx.pillar(level, e.method_73189(), SOUL, 4, 0.9);
        Vfx.debris(level, c, Vfx.Debris.ASH, SOUL.smoke(), 12, 0.4);
    }

    // full charge: five eruptions along the gaze, each sealing and lifting what it crosses
    private static void fissure(class_3218 level, class_1657 p, class_243 at, class_243 dir, float pw) {
        // Eruptions sit 1.6, 3.2, 4.8, 6.4 and 8.0 blocks along the gaze and fire after 4, 6, 8,
        // 10 and 12 ticks, so the fissure runs outward.
        Vfx.telegraphLine(level, at, dir, 8, 1.2, 4, P);
        // Shared by all five eruptions, so a foe standing in overlapping cylinders is split only
        // once.
        Set<class_1309> split = new HashSet<>();
        for (int k = 1; k <= 5; k++) {
            class_243 pt = ground(level, at.method_1019(dir.method_1021(1.6 * k)));
            later(level, p, 4 + 2 * (k - 1), () -> {
                Vfx.pillar(level, pt, P, 2.2, 0.7);
                Vfx.shards(level, pt.method_1031(0, 0.5, 0), P.core(), 4, 0.4);
                for (class_1309 e : cylinder(level, p, pt, 1.3, 2.5)) if (split.add(e)) {
                    hit(level, p, e, 10 * pw, false); seal(level, p, e, 1, 3);
                    if (!boss(e)) { e.method_5762(0, 0.55, 0); e.field_6037 = true; }
                }
            });
        }
    }

    /**
     * Curse of the Sands: every hit lays a seal; hitting a foe that is already
     * entombed adds a burst of magic damage.
     */
    static void curseOfTheSands(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        if (a instanceof class_1657 p) {
            // Checked before the seal, so the hit whose seal causes the entombment does not also
            // get the bonus burst.
            boolean inside = entombed(level, t);
            seal(level, p, t, 1, 3);
            if (inside) {
                hit(level, p, t, 3f, true);
                Vfx.flare(level, chest(t), SOUL.glow(), 1, 5);
                GearKit.procSound(level, t, KHOPESH);
            }
        }
        // Non-player attackers skip the seal but still get the hit spark.
        GearKit.hitSpark(level, t, P);
    }

    // CROOK

    /**
     * Ray of Ra: a sun-beam from the crook's tip that burns and seals everything
     * along it; empowered, three beams fan out.
     */
    static boolean rayOfRa(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        float pw = u.power();
        // Uses the full look vector, not the flattened one, so the beam follows the wielder's
        // pitch.
        class_243 look = p.method_5720();
        List<class_243> dirs = u.empowered()
                ? List.of(look.method_1024(-0.20943952f), look, look.method_1024(0.20943952f))
                : List.of(look);
        class_243 from = GearKit.tip(p);
        GearKit.muzzle(level, p, SUN, 1.2);
        Vfx.ring(level, p.method_73189(), SUN.glow(), 1.2, 8);
        // Shared across the fanned beams, so a foe where they overlap near the tip is struck once.
        Set<class_1309> struck = new HashSet<>();
        for (class_243 dir : dirs) {
            // Each beam is clipped at 24 blocks or the first block. alongLine then sweeps width
            // 0.9 up to that end.
            class_3965 bh = clip(level, from, from.method_1019(dir.method_1021(24)));
            class_243 end = bh.method_17784();
            double len = end.method_1022(from);
            if (len > 0.1) for (class_1309 e : GearKit.alongLine(level, p, from, dir, len, 0.9)) {
                if (struck.add(e)) {
                    hit(level, p, e, 12 * pw, true); e.method_5639(3);
                    seal(level, p, e, 1, 3); Vfx.impact(level, chest(e), SUN, 0.6); u.resonate(4f);
                }
            }
            Vfx.beam(level, from, end, SUN, 0.55, 8);
            Vfx.beam(level, from, end, P, 1.1, 4);
            Vfx.flare(level, end, SUN.core(), 2.0, 8);
            Vfx.glint(level, end, SUN.core(), 1.2);
            Vfx.streaks(level, from, dir, SUN, 6);
            // The crack and embers appear only when the clip stopped on field_1332, not when the
            // beam ran its full length.
            if (bh.method_17783() == class_239.class_240.field_1332) {
                Vfx.groundCrack(level, end, 1.1, SUN);
                Vfx.embers(level, end, SUN.glow(), 6, 0.5);
            }
        }
        return true;
    }

    /**
     * Pillars of Ra: three sun pillars strike around the aimed point and leave
     * a sunlit patch; empowered, an outer ring of three follows.
     */
    static boolean pillarsOfRa(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        boolean emp = u.empowered(); float pw = u.power();
        float yaw = p.method_36454();
        // aim pulls the look point back 0.25 before ground, so the search starts on the near side
        // of the surface the gaze hit.
        class_243 at = ground(level, aim(level, p, 24));
        List<class_243> inner = new ArrayList<>(), outer = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Inner pillars sit 2 blocks from the centre at yaw, yaw+120 and yaw+240. Outer ones
            // sit 4.5 out on the 60-degree bisectors between them.
            inner.add(ground(level, at.method_1019(dirOf(yaw + 120 * i).method_1021(2.0))));
            if (emp) outer.add(ground(level, at.method_1019(dirOf(yaw + 60 + 120 * i).method_1021(4.5))));
        }
        Vfx.runeCircle(level, at, emp ? 5.0 : 3.2, SUN, emp ? 22 : 16, 0.08f, Vfx.Rune.SOLAR);
        Vfx.chargeUp(level, at.method_1031(0, 4.5, 0), SUN, 12);
        // The telegraph durations 12 and 18 equal the delays of the two waves.
        for (class_243 pt : inner) Vfx.telegraphCircle(level, pt, 1.5, 12, SUN);
        for (class_243 pt : outer) Vfx.telegraphCircle(level, pt, 1.5, 18, SUN);
        // Shared by both waves, so a foe near an inner and an outer pillar is struck once.
        Set<class_1309> struck = new HashSet<>();
        later(level, p, 12, () -> {
            for (class_243 pt : inner) sunPillar(level, p, u, pt, pw, struck);
            // The patch is 3.5 blocks for 120 ticks, or 5.0 for 200 when empowered.
            sunlit(level, p, at, emp ? 5.0 : 3.5, emp ? 200 : 120);
        });
        if (emp) later(level, p, 18, () -> {
            for (class_243 pt : outer) sunPillar(level, p, u, pt, pw, struck);
        });
        return true;
    }

    private static void sunPillar(class_3218 level, class_1657 p, GearUse u, class_243 pt, float pw,
                                  Set<class_1309> struck) {
        // The pillar is only as tall as the free space above the point (2 to 12), and column
        // checks feet from one block below the base up to that height.
        int h = ceiling(level, pt, 12);
        Vfx.beam(level, pt.method_1031(0, h, 0), pt, SUN, 1.5, 10);
        Vfx.pillar(level, pt, SUN, h, 1.5);
        Vfx.heavyImpact(level, pt, SUN, 0.6);
        for (class_1309 e : column(level, p, pt, 1.5, h)) {
            if (!struck.add(e)) continue;
            hit(level, p, e, 14 * pw, true); e.method_5639(4);
            seal(level, p, e, 1, 3);
            if (!boss(e)) { e.method_5762(0, 0.55, 0); e.field_6037 = true; }
            u.resonate(4f);
        }
        sfx(level, pt, "weapon.crook_of_sekhmar.pillar", 1.0f, 0.9f + level.method_8409().method_43057() * 0.2f);
    }

    private static class_243 sunPos(class_1657 p) {
        // Eye position lifted 0.9 and nudged 0.3 along the look. sunLevel, sunfall and
        // tickCharging all use it, so the charge visuals and the launch point coincide.
        return p.method_33571().method_1031(0, 0.9, 0).method_1019(p.method_5720().method_1021(0.3));
    }

    /** Crook charge levels: a sun gathers above the wielder's head. */
    static void sunLevel(class_3218 level, class_1657 p, WeaponKit kit, int lvl, boolean max) {
        class_243 sun = sunPos(p);
        Vfx.flare(level, sun, SUN.glow(), 0.8 + 0.45 * lvl, 8);
        Vfx.gather(level, sun, SUN, 1.2 + 0.3 * lvl, 6);
        Vfx.ring(level, p.method_73189(), SUN.glow(), 1.0 + 0.6 * lvl, 8);
        if (lvl == 1) Vfx.runeCircle(level, ground(level, p.method_73189()), 2.2, SUN, 26, 0.05f, Vfx.Rune.SOLAR);
        if (max) {
            Vfx.glint(level, sun, SUN.core(), 1.6);
            Vfx.nova(level, sun, SUN, 0.9);
        }
    }

    // CROOK: SUNFALL

    /**
     * Sunfall: the gathered sun is lobbed at the aimed ground and detonates,
     * wider with more charge; empowered, two smaller suns split off halfway and
     * land to either side.
     */
    static boolean sunfall(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        // The charge is clamped to 1..4, giving blast radii of 3.4, 4.3, 5.2 and 6.1.
        int c = class_3532.method_15340(u.charge(), 1, 4);
        float pw = u.power(); boolean emp = u.empowered();
        class_243 target = ground(level, aim(level, p, 28));
        double radius = 2.5 + 0.9 * c;
        class_243 from = sunPos(p);
        double dist = from.method_1022(target);
        // Flight time is distance/1.6 rounded, clamped to 8..18. A 20-block throw takes 13 ticks,
        // and a 5-block throw is raised to 8.
        int ticks = class_3532.method_15340((int) Math.round(dist / 1.6), 8, 18);
        // The control point is the midpoint raised by 2.5 + 0.12 per block, so a 20-block throw
        // arcs through a point 4.9 above it.
        class_243 apex = from.method_1019(target).method_1021(0.5).method_1031(0, 2.5 + dist * 0.12, 0);
        Vfx.telegraphCircle(level, target, radius, ticks, SUN);
        // Shared by the main sun and both flank suns, so a foe hit by one impact is skipped by the
        // others.
        Set<class_1309> struck = new HashSet<>();
        sunArc(level, p, from, apex, target, ticks, c, 1.0, at -> sunImpact(level, p, u, at, radius, c, pw, 1.0, struck, true));
        if (emp) { // the flank pair splits off at the arc's midpoint
            class_243 throwDir = flat(target.method_1020(from));
            class_243 perp = right(throwDir.method_1027() > 1.0E-4 ? throwDir.method_1029() : GearKit.flatLook(p));
            class_243 half = bezier(from, apex, target, 0.5);
            // Flanks start at ticks/2 and fly ticks - ticks/2 + 3 ticks. With ticks = 13 they
            // leave at 6 and land at 16, three ticks after the main sun, matching their ticks + 3
            // telegraph.
            int legs = ticks - ticks / 2 + 3;
            for (int s = -1; s <= 1; s += 2) {
                // Flank targets lie 0.9·radius to either side of the target, across the throw
                // direction.
                class_243 side = ground(level, target.method_1019(perp.method_1021(s * radius * 0.9)));
                Vfx.telegraphCircle(level, side, radius * 0.7, ticks + 3, SUN);
                class_243 ctrl = half.method_1019(side).method_1021(0.5).method_1031(0, 1.2, 0);
                // Flank suns hit with 0.7 of the radius and 0.6 of the power, and pass main =
                // false, so they never send the outer ring.
                later(level, p, ticks / 2, () -> sunArc(level, p, half, ctrl, side, legs, c, 0.7,
                        at -> sunImpact(level, p, u, at, radius * 0.7, c, pw * 0.6f, 0.7, struck, false)));
            }
        }
        return true;
    }

    /**
     * One sun's flight along a quadratic arc, landing early if it meets a block
     * on the way.
     */
    private static void sunArc(class_3218 level, class_1657 p, class_243 a, class_243 ctrl, class_243 b, int ticks, int c, double scale,
                               Consumer<class_243> land) {
        final class_243[] last = { a };
        run(level, p, (l, age) -> {
            int t = age + 1;
            class_243 prev = last[0];
            // The curve parameter is t/ticks clamped to 1, so the final step lands exactly on b.
            class_243 pos = bezier(a, ctrl, b, Math.min(1.0, (double) t / ticks));
            class_3965 wall = clip(l, prev, pos);
            // A block met on the very last step does not count, and the sun lands on b as planned.
            boolean early = wall.method_17783() == class_239.class_240.field_1332 && t < ticks;
            if (early) pos = wall.method_17784();
            class_243 vel = pos.method_1020(prev);
            Vfx.meteorTrail(l, pos, vel, SUN);
            Vfx.flare(l, pos, SUN.core(), (1.1 + 0.25 * c) * scale, 3);
            if (t % 3 == 0) Vfx.embers(l, pos, SUN.glow(), 2, 0.3);
            last[0] = pos;
            // An early landing grounds 0.3 back along the travel direction, so the impact sits in
            // front of the block rather than inside it.
            if (early || t >= ticks) { land.accept(early ? ground(l, pos.method_1020(vel.method_1029().method_1021(0.3))) : b); return true; }
            return false;
        });
    }

    /**
     * A landing sun: damage falling off toward the rim, fire, seals, knockback
     * and a sunlit patch; a full-charge main sun also sends out a delayed outer
     * shockwave. Flank suns hit at 60% power.
     */
    private static void sunImpact(class_3218 level, class_1657 p, GearUse u, class_243 at, double r, int c, float pw,
                                  double scale, Set<class_1309> struck, boolean main) {
        Vfx.nova(level, at.method_1031(0, 0.5, 0), SUN, r);
        Vfx.heavyImpact(level, at, SUN, (0.8 + 0.3 * c) * (main ? 1.0 : 0.7));
        Vfx.groundCrack(level, at, r, SUN);
        Vfx.pillar(level, at, SUN, (3 + c) * scale, 1.2 * scale);
        sfx(level, at, "weapon.crook_of_sekhmar.impact", (float) ((1.2 + 0.1 * c) * (main ? 1.0 : 0.8)), 1.05f - 0.05f * c + (main ? 0.0f : 0.15f));
        for (class_1309 e : cylinder(level, p, at, r, 3)) {
            if (!struck.add(e)) continue;
            // The falloff is linear in flat distance. Halfway to the rim f = 0.8, so a full-charge
            // main sun at pw 1 deals 34·0.8 = 27.2 before hit's multipliers.
            double d = Math.sqrt(flatDistSqr(e.method_73189(), at));
            float f = (float) (1.0 - 0.4 * Math.min(1.0, d / r)); // 60% damage at the rim
            hit(level, p, e, (10 + 6 * c) * pw * f, true); e.method_5639(5);
            // Only a full charge lays two seals per impact.
            seal(level, p, e, c == 4 ? 2 : 1, 3);
            shove(e, at, 0.8 + 0.1 * c, 0.45);
            u.resonate(4f);
        }
        // The patch radius is (1.5 + 0.8c)·scale, so a full-charge main sun leaves 4.7 blocks for
        // 160 ticks.
        sunlit(level, p, at, (1.5 + 0.8 * c) * scale, c == 4 ? 160 : 100);
        // The ring does not consult struck. Any foe farther than r - 0.5 counts, so those in the
        // last half block inside the rim can be hit by both the blast and the ring.
        if (c == 4 && main) { // full charge: a delayed outer ring hits those beyond the blast
            Vfx.telegraphCircle(level, at, r + 3.0, 8, SUN);
            later(level, p, 8, () -> {
                Vfx.shockwave(level, at, SUN, r + 3.0);
                for (class_1309 e : cylinder(level, p, at, r + 3.0, 1.5))
                    if (Math.sqrt(flatDistSqr(e.method_73189(), at)) > r - 0.5) {
                        hit(level, p, e, 8 * pw, true); seal(level, p, e, 1, 3);
                    }
            });
        }
    }

    /**
     * Brand of Ra: hits set the foe alight; hitting a foe that was already
     * burning lays a seal.
     */
    static void brandOfRa(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        if (a instanceof class_1657 p) {
            // method_20802 is read before method_5639(3), so only a foe whose counter was already
            // above zero gets the seal. The first hit only ignites.
            boolean burning = t.method_20802() > 0;
            t.method_5639(3);
            if (burning) {
                seal(level, p, t, 1, 3);
                Vfx.flare(level, chest(t), SUN.glow(), 1.1, 5);
                GearKit.procSound(level, t, CROOK);
            }
        }
        GearKit.hitSpark(level, t, SUN);
    }

    // FLAIL

    /**
     * Flail of Dominion: three lashes five ticks apart; the third slams the
     * ground ahead, slowing, weakening and sealing what it catches.
     */
    static boolean flailOfDominion(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        float pw = u.power(); boolean emp = u.empowered();
        // One counter shared by the three lashes caps the empowered scarab flings at three per
        // cast.
        int[] flung = { 0 };
        lash(level, p, u, 0, pw, emp, flung);
        // Lashes 2 and 3 are queued jobs and fire 5 and 10 ticks after the first.
        later(level, p, 5, () -> lash(level, p, u, 1, pw, emp, flung));
        later(level, p, 10, () -> lash(level, p, u, 2, pw, emp, flung));
        return true;
    }

    private static void lash(class_3218 level, class_1657 p, GearUse u, int k, float pw, boolean emp, int[] flung) {
        float yaw = p.method_36454(); class_243 look = GearKit.flatLook(p); class_243 side = right(look);
        class_243 base = p.method_73189();
        // Roll is 45 and -45 for the two sweeps and 90 for the overhead third lash.
        float roll = k == 0 ? 45 : k == 1 ? -45 : 90;
        Vfx.slashArc(level, base.method_1031(0, 1.3, 0), yaw, 8, roll, 5.0, P, k == 2 ? 120 : 150);
        for (int s = -1; s <= 1; s++) // three glints across the lash's tip
            Vfx.glint(level, base.method_1019(look.method_1021(4.6)).method_1019(side.method_1021(0.6 * s)).method_1031(0, 1, 0), GOLD, 0.5);
        Vfx.sparks(level, base.method_1019(look.method_1021(3.5)).method_1031(0, 1, 0), P.core(), 8, 0.4, 0.2);
        // cone takes range 5 and a 40-degree half angle around the flat facing, and counts a foe's
        // half width toward range.
        List<class_1309> hits = new ArrayList<>(cone(level, p, 5, 40));
        if (k < 2) {
            // The first two lashes deal 8·pw with a light shove. Only the second plays the lash
            // sound.
            for (class_1309 e : hits) { hit(level, p, e, 8 * pw, false); shove(e, base, 0.2, 0.05); u.resonate(2f); }
            if (k == 1) sfx(level, base, "weapon.scarab_flail.lash", 0.9f, 1.0f);
        } else { // third lash: the cone plus a slam zone ahead
            class_243 at = ground(level, base.method_1019(look.method_1021(3.2)));
            // The slam cylinder 3.2 ahead is merged into the cone hits without duplicates, so each
            // foe takes the third lash once.
            for (class_1309 e : cylinder(level, p, at, 2.2, 2.5)) if (!hits.contains(e)) hits.add(e);
            for (class_1309 e : hits) {
                hit(level, p, e, 12 * pw, false);
                e.method_37222(new class_1293(class_1294.field_5909, 60, 1), p);
                e.method_37222(new class_1293(class_1294.field_5911, 60, 0), p);
                seal(level, p, e, 1, 3);
                u.resonate(3f);
            }
            Vfx.heavyImpact(level, at, P, 0.7);
            Vfx.groundCrack(level, at, 2.2, P);
            GearKit.kick(level, p, 0.3);
            sfx(level, base, "weapon.scarab_flail.lash", 1.1f, 0.85f);
        }
        // empowered: up to three lashes fling a scarab onto the nearest struck foe
        if (emp && flung[0] < 3 && scarabCount(p.method_5667()) < MAX_SCARABS) {
            class_1309 near = null; double best = Double.MAX_VALUE;
            for (class_1309 e : hits) {
                double d = e.method_5858(p);
                if (e.method_5805() && d < best) { best = d; near = e; }
            }
            if (near != null) {
                Vfx.dashTrail(level, GearKit.tip(p), chest(near), P);
                latch(level, p, near, 60, pw, false);
                flung[0]++;
            }
        }
    }

    /**
     * Scarab Tide: releases a fan of scarabs (six, or ten empowered, within the
     * owner's cap) that crawl after foes and latch on; empowered scarabs burst
     * when they drop off.
     */
    static boolean scarabTide(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        boolean emp = u.empowered();
        // The count is capped by the owner's remaining room under MAX_SCARABS, which includes
        // latched scarabs. At the cap the tide returns false.
        int n = Math.min(emp ? 10 : 6, MAX_SCARABS - scarabCount(p.method_5667()));
        if (n <= 0) return false;
        class_243 fl = GearKit.flatLook(p);
        class_243 spawn = ground(level, p.method_73189().method_1019(fl.method_1021(0.6)));
        for (int i = 0; i < n; i++) {
            // Six scarabs spread at -60, -36, -12, 12, 36 and 60 degrees. A single scarab goes
            // straight ahead.
            double a = n == 1 ? 0 : -60 + 120.0 * i / (n - 1); // spread over a 120-degree fan
            class_243 v = fl.method_1024((float) (a * 0.017453292f)).method_1021(0.5);
            // Each scarab starts with horizontal speed 0.5, hop height 0.3, upward speed 0.25 and
            // a 100-tick life, and keeps the cast's power and empowered flag as its bursts flag.
            SCARABS.add(new Scarab(level, p.method_5667(), spawn, v, 0.3, 0.25, 100, u.power(), emp));
        }
        class_243 chest = p.method_73189().method_1031(0, 1.2, 0);
        Vfx.shockwave(level, p.method_73189(), P, 3);
        Vfx.streaks(level, chest, fl, P, 10);
        Vfx.smoke(level, p.method_73189(), P.smoke(), 8, 1, 1.4);
        Vfx.sparks(level, chest, GOLD, 10, 0.4, 0.18);
        return true;
    }

    private static class_243 headTop(class_1657 p) {
        // 0.6 above the top of the wielder's height. dawnLevel and the flail branch of
        // tickCharging both use it.
        return p.method_73189().method_1031(0, p.method_17682() + 0.6, 0);
    }

    /** Flail charge levels: a ring of light spins above the wielder's head. */
    static void dawnLevel(class_3218 level, class_1657 p, WeaponKit kit, int lvl, boolean max) {
        class_243 top = headTop(p);
        // The arc's yaw advances 120 degrees per level, so each level draws the ring at a new
        // angle.
        Vfx.slashArc(level, top, p.method_36454() + 120 * lvl, 0, 0, 1.3 + 0.3 * lvl, P, 340);
        Vfx.flare(level, top, SUN.glow(), 0.8 + 0.4 * lvl, 6);
        Vfx.ring(level, p.method_73189(), P.glow(), 1.0 + 0.5 * lvl, 8);
        if (max) {
            Vfx.glint(level, top, SUN.core(), 1.4);
            Vfx.gather(level, top, SUN, 1.6, 10);
        }
    }

    /**
     * Khepri's Dawn: a ground slam ahead, then a sun rolls downrange, burning
     * and knocking aside what it crosses and bursting at its end; empowered,
     * two smaller suns roll out to either side.
     */
    static boolean khepriDawn(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        // The charge is clamped to 1..3, so the slam deals (12 + 4c)·pw within 2.5 blocks and the
        // main sun rolls 14, 18 or 22 blocks.
        int c = class_3532.method_15340(u.charge(), 1, 3); float pw = u.power(); boolean emp = u.empowered();
        class_243 dir = GearKit.flatLook(p);
        class_243 start = ground(level, p.method_73189().method_1019(dir.method_1021(1.8)));
        Vfx.slashArc(level, p.method_73189().method_1031(0, 1.5, 0), p.method_36454(), 15, 90, 3.0, P, 140);
        Vfx.heavyImpact(level, start, SUN, 0.8);
        for (class_1309 e : within(level, p, start, 2.5)) {
            hit(level, p, e, (12 + 4 * c) * pw, false); shove(e, start, 0.5, 0.35);
        }
        GearKit.kick(level, p, 0.3);
        // Shared by all rolling suns, so a foe run over by one is not hit on the roll by another.
        // The end bursts ignore it.
        final Set<class_1309> rolled = new HashSet<>();
        final double length = 10 + 4 * c;
        // The main sun has contact radius 1.1 + 0.2c, i.e. 1.3 to 1.7, and starts 2 ticks after
        // the slam.
        later(level, p, 2, () -> rollSun(level, p, u, start, dir, 1.1 + 0.2 * c, length, c, pw, 1.0, rolled, true));
        if (emp) { // two smaller suns, 25 degrees to either side
            for (int s = -1; s <= 1; s += 2) {
                // Side suns start 1.8 along their own rotated headings, roll the same length with
                // radius 0.9, and hit at 0.7 power and scale.
                class_243 d2 = dir.method_1024(s * 25 * 0.017453292f);
                class_243 st = ground(level, p.method_73189().method_1019(d2.method_1021(1.8)));
                later(level, p, 2, () -> rollSun(level, p, u, st, d2, 0.9, length, c, pw * 0.7f, 0.7, rolled, false));
            }
        }
        return true;
    }

    /**
     * One rolling sun: follows the ground, leaves sunlit track behind it, and
     * bursts at the end of its run, at a wall or drop, or on meeting a boss.
     */
    private static void rollSun(class_3218 level, class_1657 p, GearUse u, class_243 start, class_243 dir, double rb,
                                double length, int c, float pw, double scale, Set<class_1309> rolled, boolean main) {
        // One step per 0.7 blocks, so an 18-block roll takes 26 steps. At least one step is taken.
        int steps = Math.max(1, (int) Math.round(length / 0.7));
        class_243 perp = right(dir);
        // The floor height and position live in one-element arrays because the lambda updates them
        // every tick.
        double[] floor = { start.field_1351 };
        class_243[] at = { start.method_1031(0, rb * 0.8, 0) };
        if (main) sfx(level, at[0], "weapon.scarab_flail.roll", 1.1f, 1.0f);
        run(level, p, (l, age) -> {
            class_243 pos = at[0];
            class_243 next = pos.method_1019(dir.method_1021(0.7));
            // A null surface means the next column is blocked at the start height or falls more
            // than 3 blocks. The sun bursts where it is, on the last known floor.
            class_243 g = surface(l, next.field_1352, floor[0], next.field_1350, 1.25, 3); // climb up to 1.25 blocks, drop up to 3
            if (g == null) {
                sunBurst(l, p, pos, new class_243(pos.field_1352, floor[0], pos.field_1350), c, pw, scale, main);
                return true;
            }
            floor[0] = g.field_1351;
            pos = new class_243(next.field_1352, g.field_1351 + rb * 0.8, next.field_1350);
            at[0] = pos;
            Vfx.flare(l, pos, SUN.core(), (1.5 + 0.3 * c) * scale, 3);
            Vfx.meteorTrail(l, pos, dir.method_1021(0.7), SUN);
            // Steps cycle in threes: a crack on the first, a sunTrack zone on the second, nothing
            // extra on the third.
            if (age % 3 == 0) Vfx.groundCrack(l, g, 0.9 * scale, SUN);
            else if (age % 3 == 1) sunTrack(l, p, g, 1.4 * scale, 80); // the roll leaves a sunlit track
            boolean stop = false;
            for (class_1309 e : within(l, p, pos, rb + 0.6)) {
                // Only foes whose feet are within rb + 1 of the ground under the sun count, so it
                // passes under things on ledges.
                if (Math.abs(e.method_23318() - g.field_1351) >= rb + 1.0) continue;
                if (rolled.add(e)) {
                    hit(l, p, e, (10 + 4 * c) * pw, true); e.method_5639(4);
                    seal(l, p, e, 1, 3);
                    if (!boss(e)) { // knock it aside, away from the road
                        class_243 v = e.method_73189().method_1020(pos);
                        // The sign of the offset along perp picks the side, so a foe right of the
                        // road is knocked right and one on the line (dot product 0) goes right
                        // too.
                        double side = v.field_1352 * perp.field_1352 + v.field_1350 * perp.field_1350 >= 0 ? 1 : -1;
                        e.method_5762(perp.field_1352 * side * 0.6, 0.6, perp.field_1350 * side * 0.6);
                        e.field_6037 = true;
                    }
                    Vfx.impact(l, chest(e), SUN, 0.8);
                    u.resonate(3f);
                }
                // Checked outside the rolled test, so a boss stops a sun even after an earlier sun
                // already hit it.
                if (boss(e)) stop = true; // a boss stops the roll
            }
            if (stop || age + 1 >= steps) { sunBurst(l, p, pos, g, c, pw, scale, main); return true; }
            return false;
        });
    }

    private static void sunBurst(class_3218 level, class_1657 p, class_243 pos, class_243 floor, int c, float pw,
                                 double scale, boolean main) {
        // Burst radius is (2.5 + 0.5c)·scale, e.g. 4.0 for a full-charge main sun and 2.8 for a
        // side sun.
        double r = (2.5 + 0.5 * c) * scale;
        Vfx.nova(level, pos, SUN, r);
        Vfx.heavyImpact(level, floor, SUN, (0.8 + 0.3 * c) * (main ? 1.0 : 0.7));
        // The burst ignores the rolled set, so foes already run over are hit again here.
        for (class_1309 e : within(level, p, pos, r)) {
            hit(level, p, e, (12 + 4 * c) * pw, true); seal(level, p, e, 1, 3);
            shove(e, pos, 1.0, 0.5);
        }
        sfx(level, pos, "weapon.scarab_flail.burst", main ? 1.3f : 1.0f, main ? 1.0f : 1.15f);
    }

    /** Khepri's Brood: every third hit latches a scarab onto the target. */
    static void khepriBrood(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        if (a instanceof class_1657 p) {
            // One tally per player across all targets. The third hit on anything triggers the
            // latch.
            int n = BROOD.merge(p.method_5667(), 1, Integer::sum);
            // The tally resets on the third hit even when no scarab can latch. Only a successful
            // latch returns early and skips the hit spark.
            if (n >= 3) { BROOD.put(p.method_5667(), 0);
                if (t.method_5805() && scarabCount(p.method_5667()) < MAX_SCARABS) {
                    Vfx.dashTrail(level, p.method_33571(), chest(t), P);
                    latch(level, p, t, 60, 1f, false); return;
                }
            }
        }
        GearKit.hitSpark(level, t, P);
    }

    // ARMOR SET

    /**
     * Two pieces: blindness and darkness are shed, speed on sand or in one's own
     * sun, and slow healing while in one's own sun.
     */
    static void sunBlessed(class_3218 level, class_1657 p, int pieces) {
        // All three checks use the level's tick counter, so removal runs every 10 ticks, the speed
        // effect is refreshed every 20 and the 1-point heal comes every 40.
        long now = level.method_75260();
        if (now % 10 == 0) { p.method_6016(class_1294.field_5919); p.method_6016(class_1294.field_38092); }
        // inOwnSun and favour read the same FAVOUR entry, so standing in one's own zone grants
        // both the speed and the heal.
        if (now % 20 == 0 && (onSand(level, p) || favour(p))) GearKit.keep(p, class_1294.field_5904, 0);
        if (now % 40 == 0 && inOwnSun(p)) { p.method_6025(1f);
            Vfx.auraRing(level, p.method_73189(), SUN, 0.9); }
    }

    /**
     * One ember cluster above the head every 40 ticks for a full set.
     */
    static void crestGlow(class_3218 level, class_1657 p, int pieces) {
        if (level.method_75260() % 40 == 0)
            Vfx.embers(level, p.method_73189().method_1031(0, 2.5, 0), SUN.glow(), 1, 0.3);
    }

    /**
     * Curse of the Tomb: with four pieces, a non-player that hurts the wearer
     * gets a seal, at most once a second in melee or every two seconds at range.
     */
    static void curseOfTheTomb(class_3218 level, class_1657 p, @Nullable class_1309 attacker, class_1282 source, float taken, int pieces) {
        if (pieces >= 4 && attacker != null && !(attacker instanceof class_1657) && attacker.method_5805()) {
            // Melee means source.method_5526() is the attacker itself. Anything else counts only
            // within 16 blocks, compared as squared distances against 256.
            boolean melee = source.method_5526() == attacker;
            if (melee || attacker.method_5858(p) <= 16 * 16) {
                long now = level.method_75260();
                Long last = CURSED.get(attacker);
                // CURSED keeps the tick of each attacker's last curse, so a melee attacker is
                // sealed at most once per 20 ticks and others once per 40.
                if (last != null && now - last < (melee ? 20 : 40)) return;
                CURSED.put(attacker, now);
                seal(level, p, attacker, 1, 3);
                class_243 c = chest(p);
                class_243 to = chest(attacker).method_1020(c);
                Vfx.streaks(level, c, to.method_1027() > 1.0E-4 ? to.method_1029() : GearKit.flatLook(p), SOUL, 5);
                GearKit.proc(level, attacker, SOUL);
                sfx(level, attacker.method_73189(), "weapon.pharaohs_khopesh.proc", 0.7f, 0.9f);
            }
        }
    }

    /**
     * Ankh Ward: with four pieces, damage is blocked for a moment after the
     * ankh triggers, except damage that bypasses invulnerability.
     */
    static boolean ankhWard(class_3218 level, class_1657 p, class_1282 source, float amount, int pieces) {
        // Damage carrying the field_42242 tag is never blocked, even during the ward.
        if (pieces < 4 || source.method_48789(class_8103.field_42242)) return true;
        Long until = WARD.get(p.method_5667());
        // WARD holds an absolute expiry tick, set by ankh to 30 ticks after revival.
        if (until != null && until > level.method_75260()) {
            Vfx.flare(level, p.method_73189().method_1031(0, 1, 0), SUN.glow(), 1.4, 4);
            return false;
        }
        return true;
    }

    /**
     * Ankh: with four pieces, a killing blow is cancelled while the chest piece
     * is off cooldown. The wearer returns at 40% health with resistance, the
     * chest piece and the ankh go on a 6000-tick cooldown, and nearby foes are
     * struck, sealed and thrown back.
     */
    static boolean ankh(class_3218 level, class_1657 p, class_1282 source, float amount, int pieces) {
        if (pieces < 4 || source.method_48789(class_8103.field_42242)) return true;
        // The cooldown sits on the chest-slot item, so swapping in another chest piece of the set
        // that is not cooling down allows another revival.
        class_1799 chest = p.method_6118(class_1304.field_6174);
        if (p.method_7357().method_7904(chest)) return true;
        long now = level.method_75260();
        // Sets method_6032 to 40% of method_6063 before the death is cancelled by returning false.
        p.method_6033(p.method_6063() * 0.4f);
        p.method_7357().method_62835(chest, 6000);
        p.method_7357().method_7906(ANKH, 6000);
        WARD.put(p.method_5667(), now + 30); // a brief ward after revival
        p.method_6092(new class_1293(class_1294.field_5924, 100, 1, true, false, true));
        class_243 at = p.method_73189();
        // Foes within 6 blocks take 12 magic after their field_6008 is zeroed, gain two seals and
        // are shoved 1.2 away.
        for (class_1309 e : within(level, p, at, 6)) {
            e.field_6008 = 0; GearKit.magic(level, p, e, 12f);
            seal(level, p, e, 2, 3); shove(e, at, 1.2, 0.5);
        }
        level.method_65096(class_2398.field_11220, p.method_23317(), p.method_23318() + 1, p.method_23321(), 60, 0.5, 0.8, 0.5, 0.4);
        Vfx.pillar(level, at, SUN, 8, 1.2);
        Vfx.nova(level, at.method_1031(0, 1, 0), SUN, 6);
        Vfx.ward(level, at, 1.4, SUN, 30);
        Vfx.runeCircle(level, at, 3, SUN, 40, 0.1f, Vfx.Rune.SOLAR);
        Vfx.ring(level, at.method_1031(0, 0.1, 0), LAPIS, 2.2, 14);
        Vfx.impactFrame(level, at, 12, 0xFFF4C0, 0.6f);
        sfx(level, at, "weapon.crook_of_sekhmar.nova", 1.4f, 1.2f);
        sfx(level, at, "weapon.crook_of_sekhmar.ka", 1.0f, 0.8f);
        return false;
    }

    // SET ACTIVE

    /**
     * Wrath of Ra: a sixty-tick channel. From tick ten a wheel of four sun rays
     * sweeps half a turn around the wearer, striking foes it crosses every ten
     * ticks; at the end a nova strikes everything within seven blocks and
     * leaves a sunlit patch.
     */
    static boolean wrathOfRa(GearUse u) {
        class_3218 level = u.level(); class_1657 p = u.player();
        float yaw0 = p.method_36454();
        class_243 feet = p.method_73189();
        // The effect lasts 70 ticks, a little longer than the 60-tick channel.
        p.method_6092(new class_1293(class_1294.field_5907, 70, 0, true, false, true));
        Vfx.runeCircle(level, feet, 8, SUN, 70, 0.05f, Vfx.Rune.SOLAR);
        Vfx.chargeUp(level, feet.method_1031(0, 3.2, 0), SUN, 10);
        {
            class_243 back = feet.method_1031(0, 1.6, 0);
            Vfx.slashArc(level, back, yaw0 + 180 + 70, -10, 60, 2.8, SUN, 110);
            Vfx.slashArc(level, back, yaw0 + 180 - 70, -10, -60, 2.8, SUN, -110);
        }
        // The telegraph lasts 60 ticks, matching the finale below.
        Vfx.telegraphCircle(level, feet, 7, 60, SUN);
        // Ticks 10 to 59 draw the wheel and ticks 1 to 9 are a wind-up. The finale fires on tick
        // 60 at the wearer's current position.
        run(level, p, (l, age) -> {
            int t = age + 1;
            if (t < 60) {
                if (t >= 10) sunWheel(l, p, yaw0, t);
                return false;
            }
            class_243 f = p.method_73189();
            Vfx.nova(l, f.method_1031(0, 1, 0), SUN, 7);
            Vfx.heavyImpact(l, f, SUN, 2.0);
            Vfx.pillar(l, f, SUN, 7, 1.6);
            for (class_1309 e : within(l, p, f, 7)) {
                // Damage here and in sunWheel is fixed at 16 and 7 and does not use u.power(),
                // though hit still adds seal and favour bonuses.
                hit(l, p, e, 16, true); seal(l, p, e, 1, 3); shove(e, f, 1.0, 0.4);
            }
            sunlit(l, p, ground(l, f), 6, 160);
            sfx(l, f, "weapon.crook_of_sekhmar.nova", 1.8f, 0.9f);
            return true;
        });
        return true;
    }

    /**
     * One tick of the sun wheel: four rays, clipped by blocks, turning 180
     * degrees over fifty ticks; foes near a ray are struck every tenth tick.
     */
    private static void sunWheel(class_3218 level, class_1657 p, float yaw0, int t) {
        // The angle sweeps from yaw0 at tick 10 by 3.6 degrees per tick: tick 35 is yaw0 + 90 and
        // the last tick, 59, reaches yaw0 + 176.4.
        double angle = yaw0 + 180.0 * (t - 10) / 50.0;
        class_243 from = p.method_73189().method_1031(0, 1.1, 0);
        class_243[] ends = new class_243[4];
        for (int k = 0; k < 4; k++) {
            ends[k] = clip(level, from, from.method_1019(dirOf(angle + 90 * k).method_1021(9))).method_17784();
            Vfx.beam(level, from, ends[k], SUN, 0.5);
        }
        // Strikes fall on ticks 10, 20, 30, 40 and 50 only. On other ticks the rays are just
        // drawn.
        if ((t - 10) % 10 != 0) return;
        Vfx.flare(level, from, SUN.core(), 1.6, 10);
        for (class_1309 e : GearKit.enemies(level, p, from, 10.5)) {
            // Foes more than 2 blocks above or below the wearer's feet are skipped.
            if (Math.abs(e.method_23318() - p.method_23318()) >= 2.0) continue;
            // A foe counts when its feet are within 1 plus half its width of any ray segment. The
            // break keeps it to one hit per strike tick even near two rays.
            double reach = 1.0 + e.method_17681() / 2;
            for (class_243 end : ends) if (segDistFlat(e.method_73189(), from, end) <= reach) {
                hit(level, p, e, 7, true); e.method_5639(3);
                seal(level, p, e, 1, 3);
                Vfx.impact(level, chest(e), SUN, 0.5);
                break;
            }
        }
        for (class_243 end : ends) Vfx.groundCrack(level, ground(level, end), 1.0, SUN);
        if (t == 10) sfx(level, from, "weapon.crook_of_sekhmar.wheel", 1.3f, 1f);
    }

    // SAND

    private static @Nullable Set<class_2248> sandstone;

    /**
     * Built on first use and then reused.
     */
    private static Set<class_2248> sandstone() {
        if (sandstone == null) sandstone = Set.of(class_2246.field_9979, class_2246.field_10361,
                class_2246.field_10292, class_2246.field_10467, class_2246.field_10142, class_2246.field_10007,
                class_2246.field_10630, class_2246.field_18890, class_2246.field_10549, class_2246.field_10262,
                class_2246.field_10344, class_2246.field_10518, class_2246.field_10117, class_2246.field_10483,
                class_2246.field_10420, class_2246.field_10624, class_2246.field_10413, class_2246.field_18891,
                class_2246.field_10039, class_2246.field_10283);
        return sandstone;
    }

    private static boolean onSand(class_3218 level, class_1657 p) {
        // Reads the block 0.2 below the feet, so a player standing on a block's top surface
        // samples that block.
        class_2680 s = level.method_8320(class_2338.method_49637(p.method_23317(), p.method_23318() - 0.2, p.method_23321()));
        return s.method_26164(class_3481.field_15466) || sandstone().contains(s.method_26204());
    }

    // SEALS

    /** Live entry, or null, resolving expiry lazily. */
    private static @Nullable Seal entry(class_3218 level, class_1309 e) {
        // Expiry is lazy. Stacks drop to zero once expires passes, but the entry stays until
        // immuneUntil so an entombment's immunity outlives the stacks. Only then are SEALS and
        // BOUND cleared.
        Seal s = SEALS.get(e);
        if (s == null) return null;
        long now = level.method_75260();
        // The stack count and the entombment end together. A foe whose seals lapse mid-entombment
        // is released on the next tickSeals pass.
        if (s.stacks > 0 && now >= s.expires) { s.stacks = 0; s.entombedUntil = 0; } // seals expired
        if (s.stacks <= 0 && now >= s.immuneUntil) { SEALS.remove(e); BOUND.remove(e); return null; }
        return s;
    }

    static int seals(class_3218 level, class_1309 e) {
        Seal s = entry(level, e);
        return s == null ? 0 : s.stacks;
    }

    static boolean entombed(class_3218 level, class_1309 e) {
        Seal s = entry(level, e);
        // Requires live stacks too, so breakSeals ends the entombed state even though immuneUntil
        // remains.
        return s != null && s.stacks > 0 && s.entombedUntil > level.method_75260();
    }

    /**
     * Lay up to {@code n} seals, never above {@code cap} (itself at most three)
     * and never lowering stacks already present. Reaching three entombs the foe
     * unless it is still immune from an earlier entombment.
     */
    static int seal(class_3218 level, @Nullable class_1657 p, class_1309 e, int n, int cap) {
        // Players, foes failing method_5805 and those with method_31481 set are never sealed. The
        // current count is returned unchanged.
        if (n <= 0 || !e.method_5805() || e.method_31481() || e instanceof class_1657) return seals(level, e);
        long now = level.method_75260();
        Seal s = entry(level, e);
        if (s == null) { s = new Seal(); SEALS.put(e, s); }
        int before = s.stacks;
        int limit = Math.min(3, cap);
        // With a zone cap of 2, a foe at 1 rises to 2 and a foe already at 3 stays at 3. With cap
        // 3, before = 1 and n = 2 gives 3.
        int after = before >= limit ? before : Math.min(limit, before + n);
        s.stacks = after;
        // Expiry and owner are refreshed on every call, even when no stack is added.
        s.expires = now + SEAL_LIFE;
        if (p != null) s.owner = p.method_5667();
        // Visuals and entombment only follow an actual increase, so repeated seals on a foe
        // already at three never re-entomb it.
        if (after > before) {
            double w = e.method_17681(), h = e.method_17682();
            // The ring rises with the stack count: at 0.2, 0.48 and 0.76 of the foe's height.
            Vfx.ring(level, e.method_73189().method_1031(0, h * (0.2 + 0.28 * (after - 1)), 0), GOLD, 0.35 + 0.55 * w, 12);
            Vfx.sparks(level, chest(e), P.core(), 2 + after, 0.15, 0.12);
            if (after == 3) {
                Vfx.glint(level, top(e).method_1031(0, 0.35, 0), SOUL.core(), 0.8);
                // A foe still inside its immunity window sits at three stacks without being held
                // again.
                if (now >= s.immuneUntil) entomb(level, p, e, s, now);
            }
        }
        return after;
    }

    private static void entomb(class_3218 level, @Nullable class_1657 p, class_1309 e, Seal s, long now) {
        boolean boss = boss(e);
        // A non-boss is also added to BOUND, which tickSeals uses to freeze its horizontal
        // movement.
        if (boss) e.method_37222(new class_1293(class_1294.field_5909, 30, 0), p); // bosses are only slowed, never held
        else {
            e.method_37222(new class_1293(class_1294.field_5909, 30, 3), p);
            e.method_37222(new class_1293(class_1294.field_5911, 30, 0), p);
            BOUND.add(e);
        }
        // The hold lasts 30 ticks. Immunity runs 120 ticks from now, or 240 for bosses.
        s.entombedUntil = now + 30;
        s.immuneUntil = now + (boss ? 240 : 120);
        double w = e.method_17681(), h = e.method_17682();
        class_243 feet = e.method_73189();
        Vfx.vortex(level, feet, Math.max(0.6, w * 0.7), h + 0.2, P, 30);
        for (double f : new double[]{ 0.25, 0.5, 0.8 })
            Vfx.ring(level, feet.method_1031(0, h * f, 0), LINEN, 0.25 + 0.6 * w, 30);
        Vfx.shards(level, chest(e), LINEN, 8, 0.2);
        Vfx.glint(level, top(e), SOUL.core(), 1);
        sfx(level, chest(e), "weapon.pharaohs_khopesh.seal", 1f, 1f);
    }

    /**
     * Break every seal on {@code e}, sending a ka wisp to {@code p}; returns
     * how many broke.
     */
    static int breakSeals(class_3218 level, class_1657 p, class_1309 e) {
        Seal s = entry(level, e);
        // Only stacks and the hold are cleared. The entry keeps immuneUntil, so a foe broken and
        // resealed quickly is not entombed again until immunity ends.
        if (s == null || s.stacks <= 0) return 0;
        int n = s.stacks;
        s.stacks = 0;
        s.entombedUntil = 0;
        BOUND.remove(e);
        class_243 c = chest(e);
        Vfx.nova(level, c, SOUL, 1 + 0.4 * n);
        Vfx.shards(level, c, LINEN, 6 + 4 * n, 0.5);
        Vfx.glint(level, c, SOUL.core(), 1 + 0.2 * n);
        sfx(level, c, "weapon.pharaohs_khopesh.break", 0.8f + 0.2f * n, 1f);
        ka(level, p, c, n, 4 * n); // heals n, restores 4n resonance
        return n;
    }

    /** Holds entombed foes in place; every 20 ticks, drops dead entries and shows stack glints. */
    private static void tickSeals(class_3218 level, long now) {
        // Iterates a copy because entries are removed inside the loop. Foes in other levels are
        // skipped because this runs once per level.
        if (!BOUND.isEmpty())
            for (class_1309 e : new ArrayList<>(BOUND)) {
                if (e.method_73183() != level) continue;
                Seal s = SEALS.get(e);
                if (s == null || now >= s.entombedUntil || !e.method_5805()) { BOUND.remove(e); continue; }
                class_243 v = e.method_18798();
                // Horizontal velocity is zeroed and vertical velocity kept only when downward, so
                // a held foe can fall but cannot move or jump.
                e.method_18800(0, Math.min(0, v.field_1351), 0);
                e.field_6037 = true;
                if (now % 5 == 0) Vfx.smoke(level, e.method_73189(), P.smoke(), 1, 0.3, 0.8);
            }
        // Every 20 ticks, dead entries are pruned and the stack glints are drawn. seals() here
        // also applies the lazy expiry.
        if (now % 20 == 0 && !SEALS.isEmpty())
            for (class_1309 e : new ArrayList<>(SEALS.keySet())) {
                if (e.method_73183() != level) continue;
                if (!e.method_5805()) { SEALS.remove(e); continue; }
                int n = seals(level, e);
                if (n > 0) Vfx.glint(level, top(e).method_1031(0, 0.3, 0), n == 3 ? SOUL.core() : GOLD, 0.2 + 0.08 * n);
            }
    }

    // KA

    /**
     * Ka: a soul wisp that flies home to the wielder (at most twelve per player
     * at once), then heals under the per-second cap and restores resonance to a
     * held Sekhmar weapon.
     */
    private static void ka(class_3218 level, class_1657 p, class_243 from, float heal, float res) {
        int n = 0;
        // Only unfinished wisps count, so finished ones waiting for removal do not block new ones.
        for (Ka k : KAS) if (!k.done && k.owner.equals(p.method_5667())) n++;
        if (n >= MAX_KA) return;
        KAS.add(new Ka(level, p.method_5667(), from, heal, res));
        Vfx.flare(level, from, SOUL.glow(), 0.9, 5);
    }

    private static void tickKa(class_3218 level) {
        if (KAS.isEmpty()) return;
        for (Ka k : new ArrayList<>(KAS)) {
            if (k.level != level || k.done) continue;
            // The owner is looked up in this level only. If they are gone or fail method_5805, the
            // wisp ends without healing.
            class_1657 p = level.method_18470(k.owner);
            if (p == null || !p.method_5805()) { k.done = true; continue; }
            class_243 chest = p.method_73189().method_1031(0, p.method_17682() * 0.55, 0);
            class_243 d = chest.method_1020(k.pos);
            double len = d.method_1033();
            // A wisp arrives when within 0.8 of the chest, or after 40 ticks of flight wherever it
            // is.
            if (len < 0.8 || ++k.age >= 40) { kaArrives(level, p, k, chest); k.done = true; continue; }
            // Each step covers a quarter of the gap but at least 0.6, or the whole gap when
            // shorter. From 10 blocks it moves 2.5; from 2 blocks the 0.5 step is raised to 0.6.
            class_243 step = d.method_1021(0.25);
            if (step.method_1033() < 0.6) step = d.method_1021(Math.min(len, 0.6) / len);
            k.pos = k.pos.method_1019(step);
            Vfx.trail(level, k.pos, SOUL, 0.35);
            if (k.age % 3 == 0) Vfx.glint(level, k.pos, SOUL.core(), 0.3);
        }
        // Wisps are removed after the loop, so flags set during iteration take effect cleanly.
        KAS.removeIf(k -> k.done);
    }

    private static void kaArrives(class_3218 level, class_1657 p, Ka k, class_243 chest) {
        healCapped(level, p, k.heal);
        // Resonance goes only to the main-hand item's own id, and only when it is one of the three
        // weapons.
        if (p.method_6047().method_7909() instanceof MysticWeapon w && ours(w.gearId()))
            GearState.of(p).addResonance(w.gearId(), k.res);
        Vfx.flare(level, chest, SOUL.glow(), 1.3, 6);
        Vfx.sparks(level, chest, SOUL.core(), 6, 0.2, 0.14);
        Vfx.ring(level, p.method_73189(), SOUL.glow(), 0.9, 8);
        sfx(level, chest, "weapon.crook_of_sekhmar.ka", 0.6f, 1.1f + level.method_8409().method_43057() * 0.2f);
    }

    /** Heals at most 6 HP per second through this path. */
    private static void healCapped(class_3218 level, class_1657 p, float amount) {
        // h[0] is the tick divided by 20. h[1] is stored in hundredths so fractional heals fit in
        // a long. Heals of 3 then 4 in one second give 3 and 3, and a third gives nothing.
        long sec = level.method_75260() / 20;
        long[] h = HEALED.computeIfAbsent(p.method_5667(), k -> new long[2]); // [second, hundredths of HP healed]
        if (h[0] != sec) { h[0] = sec; h[1] = 0; }
        float give = Math.min(amount, 6f - h[1] / 100f);
        if (give <= 0) return;
        h[1] += Math.round(give * 100f);
        p.method_6025(give);
    }

    // SUNLIT ZONES

    /** A sunlit patch: burns foes inside and grants its owner favour while standing in it. */
    static void sunlit(class_3218 level, class_1657 p, class_243 c, double r, int ticks) {
        // Up to six patches per owner. The oldest is dropped when a seventh is added.
        addZone(level, new Sunlit(p.method_5667(), c, r, level.method_75260() + ticks, false), 6);
        Vfx.runeCircle(level, c, r, SUN, ticks, 0.02f, Vfx.Rune.SOLAR);
        Vfx.ring(level, c, SUN.glow(), r, 12);
    }

    /** A small sunlit patch left along a rolling sun's path. */
    static void sunTrack(class_3218 level, class_1657 p, class_243 c, double r, int ticks) {
        // Tracks have their own limit of sixteen per owner, separate from patches.
        addZone(level, new Sunlit(p.method_5667(), c, r, level.method_75260() + ticks, true), 16);
        Vfx.groundCrack(level, c, r, SUN);
    }

    private static void addZone(class_3218 level, Sunlit z, int cap) {
        List<Sunlit> list = ZONES.computeIfAbsent(level, k -> new ArrayList<>());
        int n = 0; Sunlit oldest = null;
        // The first match in list order is the oldest, since zones are only appended. One removal
        // keeps the count at the limit.
        for (Sunlit o : list) if (o.track == z.track && o.owner.equals(z.owner)) {
            if (n++ == 0) oldest = o;
        }
        if (n >= cap && oldest != null) list.remove(oldest);
        list.add(z);
    }

    static boolean favour(class_1657 p) {
        Long t = FAVOUR.get(p.method_5667());
        // Compared against the player's own level tick. pulse refreshes it for 15 ticks every 10,
        // so it stays continuous while the player stays inside.
        return t != null && t > p.method_73183().method_75260();
    }

    static boolean inOwnSun(class_1657 p) { return favour(p); }

    private static boolean inside(Sunlit z, class_243 at) {
        // A flat circle of radius r with a vertical band of 2.5 either way.
        return flatDistSqr(at, z.c) <= z.r * z.r && Math.abs(at.field_1351 - z.c.field_1351) < 2.5;
    }

    private static void tickZones(class_3218 level, long now) {
        List<Sunlit> list = ZONES.get(level);
        if (list == null || list.isEmpty()) return;
        for (Sunlit z : new ArrayList<>(list)) {
            if (now >= z.until) { list.remove(z); continue; }
            // age is post-incremented, so pulses come at ages 0, 10, 20… with index 0, 1, 2…, and
            // motes at 10, 30, 50.
            int a = z.age++;
            if (a % 10 == 0) pulse(level, z, a / 10, now);
            if (a % 20 == 10) motes(level, z);
        }
    }

    private static void pulse(class_3218 level, Sunlit z, int index, long now) {
        class_1657 owner = level.method_18470(z.owner);
        // A null owner (not in this level) switches zoneFoes to its fallback query, and those
        // pulses only burn.
        for (class_1309 e : zoneFoes(level, owner, z)) {
            e.method_5639(2);
            // Indices 2, 5, 8… seal every 30 ticks. The cap of two keeps a zone alone from
            // reaching the third stack.
            if (owner != null && index % 3 == 2) seal(level, owner, e, 1, 2); // zones seal only up to two stacks
        }
        if (owner != null && owner.method_5805() && inside(z, owner.method_73189())) {
            FAVOUR.put(owner.method_5667(), now + 15);
            Long last = SUN_RES.get(owner.method_5667());
            // SUN_RES paces the crook's gain to once per 10 ticks per owner, even when several of
            // their zones pulse together.
            if ((last == null || now - last >= 10) && owner.method_6047().method_7909() instanceof MysticWeapon w
                    && CROOK.equals(w.gearId())) {
                // the crook gains resonance while its wielder stands in the sun
                SUN_RES.put(owner.method_5667(), now);
                GearState.of(owner).addResonance(CROOK, 1);
            }
        }
    }

    /**
     * Foes standing in the zone; without an online owner, any living
     * non-player, non-armor-stand, untamed entity.
     */
    private static List<class_1309> zoneFoes(class_3218 level, @Nullable class_1657 owner, Sunlit z) {
        if (owner != null) {
            List<class_1309> out = new ArrayList<>();
            // The GearKit query at r + 3 only gathers candidates. inside then applies the real
            // circle and height test.
            for (class_1309 e : GearKit.enemies(level, owner, z.c, z.r + 3))
                if (inside(z, e.method_73189())) out.add(e);
            return out;
        }
        // The box is inflated by r + 1 horizontally and 3 vertically, and inside trims it to the
        // circle.
        List<class_1309> raw = level.method_8390(class_1309.class,
                new class_238(z.c, z.c).method_1009(z.r + 1, 3, z.r + 1),
                e -> e.method_5805() && !(e instanceof class_1657) && !(e instanceof class_1531)
                        && !(e instanceof class_1321 t && t.method_6181()));
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : raw) if (inside(z, e.method_73189())) out.add(e);
        return out;
    }

    /** Ambient motes between pulses. */
    private static void motes(class_3218 level, Sunlit z) {
        class_5819 rnd = level.method_8409();
        // Tracks get one ember cluster. Patches get 2 to 4 clusters plus a glint.
        if (z.track) { Vfx.embers(level, randomIn(z, rnd), SUN.glow(), 2, 0.25); return; }
        int n = 2 + rnd.method_43048(3);
        for (int i = 0; i < n; i++) Vfx.embers(level, randomIn(z, rnd), SUN.glow(), 2, 0.25);
        Vfx.glint(level, randomIn(z, rnd).method_1031(0, 0.4, 0), SUN.core(), 0.35);
    }

    private static class_243 randomIn(Sunlit z, class_5819 rnd) {
        // The square root spreads points evenly over the disc's area rather than bunching them at
        // the centre.
        double a = rnd.method_43058() * Math.PI * 2, r = z.r * Math.sqrt(rnd.method_43058());
        return z.c.method_1031(Math.cos(a) * r, 0.1, Math.sin(a) * r);
    }

    // SCARABS

    private static int scarabCount(UUID owner) {
        int n = 0;
        for (Scarab s : SCARABS) if (!s.dead && s.owner.equals(owner)) n++;
        // Latches on every host count, across all levels.
        for (List<Latch> list : LATCHED.values())
            for (Latch l : list) if (l.owner.equals(owner)) n++;
        return n;
    }

    private static int latchCount(class_1309 e) {
        List<Latch> list = LATCHED.get(e);
        return list == null ? 0 : list.size();
    }

    /** Latch a scarab onto a foe; a host already carrying five makes it burst on arrival instead. */
    static void latch(class_3218 level, class_1657 p, class_1309 e, int ticks, float power, boolean bursts) {
        if (!e.method_5805()) return;
        class_243 c = chest(e);
        // The burst hits everything within 1.2 blocks for 3·power magic and lays no seal.
        if (latchCount(e) >= MAX_LATCHES) { // host is full: the scarab bursts instead
            for (class_1309 o : within(level, p, c, 1.2)) hit(level, p, o, 3 * power, true);
            Vfx.impact(level, c, P, 0.4);
            return;
        }
        // The latch's expiry is absolute: now plus ticks.
        LATCHED.computeIfAbsent(e, k -> new ArrayList<>())
                .add(new Latch(p.method_5667(), level.method_75260() + ticks, power, bursts));
        seal(level, p, e, 1, 3);
        Vfx.sparks(level, c, GOLD, 6, 0.3, 0.16);
        Vfx.ring(level, e.method_73189(), P.glow(), 0.5 + 0.5 * e.method_17681(), 8);
        GearKit.procSound(level, e, FLAIL);
    }

    private static void tickScarabs(class_3218 level) {
        if (SCARABS.isEmpty()) return;
        for (Scarab s : new ArrayList<>(SCARABS)) {
            if (s.level != level || s.dead) continue;
            class_1657 owner = level.method_18470(s.owner);
            // Age counts before any check, so a 100-tick scarab dies at the start of its hundredth
            // tick.
            s.age++;
            // The owner is looked up in this level, so leaving the level also ends the scarab.
            if (owner == null || !owner.method_5805()) { s.dead = true; Vfx.smoke(level, s.pos, P.smoke(), 3, 0.3, 0.8); continue; }
            if (s.age >= s.life) {
                s.dead = true;
                Vfx.smoke(level, s.pos, P.smoke(), 3, 0.3, 0.8);
                if (s.bursts) {
                    for (class_1309 e : within(level, owner, s.pos, 1.5)) hit(level, owner, e, 4 * s.power, true);
                    Vfx.impact(level, s.pos.method_1031(0, 0.3, 0), P, 0.5);
                }
                continue;
            }
            // Retargets on ages 1, 11, 21… and at once when the current target fails method_5805.
            if (s.age % 10 == 1 || (s.target != null && !s.target.method_5805())) s.target = scarabTarget(level, owner, s);
            class_243 at = s.pos.method_1031(0, 0.15 + s.air, 0);
            // Contact is checked before moving, at the scarab's current height above the ground.
            class_1309 touched = contact(level, owner, s, at);
            // The latch inherits the scarab's power and bursts flag and lasts 60 ticks.
            if (touched != null) { s.dead = true; latch(level, owner, touched, 60, s.power, s.bursts); continue; }
            class_243 hv = s.vel;
            if (s.target != null) {
                class_243 to = flat(s.target.method_73189().method_1020(s.pos));
                // The heading is blended 30% toward a 0.5-speed vector at the target through
                // method_35590, so scarabs curve rather than snap.
                if (to.method_1027() > 1.0E-4) hv = hv.method_35590(to.method_1029().method_1021(0.5), 0.3);
            }
            // follow the ground; with no footing ahead, turn back
            class_243 next = s.pos.method_1031(hv.field_1352, 0, hv.field_1350);
            // The scarab can step up 1.3 and down 3. Without footing it reverses its heading and
            // does not move this tick.
            class_243 g = surface(level, next.field_1352, s.pos.field_1351, next.field_1350, 1.3, 3);
            if (g == null) hv = new class_243(-hv.field_1352, 0, -hv.field_1350);
            else s.pos = g;
            s.vel = hv;
            // the initial hop: rise then fall back under gravity
            if (s.air > 0 || s.vy > 0) {
                s.air = Math.max(0, s.air + s.vy);
                s.vy = s.air > 0 ? s.vy - 0.08 : 0;
            }
            at = s.pos.method_1031(0, 0.15 + s.air, 0);
            if (s.age % 2 == 0) {
                Vfx.trail(level, at, P, 0.25);
                Vfx.glint(level, at.method_1031(0, 0.15, 0), GOLD, 0.3);
            }
            if (s.age % 6 == 0) Vfx.smoke(level, s.pos, P.smoke(), 1, 0.1, 0.5);
        }
        SCARABS.removeIf(s -> s.dead);
    }

    /** Nearest foe within 16 blocks that isn't full of latches or already hunted by three other scarabs. */
    private static @Nullable class_1309 scarabTarget(class_3218 level, class_1657 owner, Scarab s) {
        class_1309 best = null; double bestD = Double.MAX_VALUE;
        for (class_1309 e : GearKit.enemies(level, owner, s.pos, 16)) {
            if (latchCount(e) >= MAX_LATCHES) continue;
            int hunting = 0;
            // A foe already chased by three other live scarabs is skipped, so a swarm spreads over
            // several foes.
            for (Scarab o : SCARABS) if (o != s && !o.dead && o.target == e) hunting++;
            if (hunting >= 3) continue;
            // Compares method_5707 values from the scarab's position and keeps the smallest.
            double d = e.method_5707(s.pos);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    private static @Nullable class_1309 contact(class_3218 level, class_1657 owner, Scarab s, class_243 at) {
        // The current target wins over any other foe in reach.
        if (s.target != null && touches(s.target, at)) return s.target;
        for (class_1309 e : GearKit.enemies(level, owner, at, 3))
            if (touches(e, at)) return e;
        return null;
    }

    private static boolean touches(class_1309 e, class_243 at) {
        if (!e.method_5805()) return false;
        // Horizontally within half the foe's width plus 0.5. Vertically between 0.5 below the
        // box's field_1322 and its field_1325.
        double reach = e.method_17681() / 2 + 0.5;
        class_238 box = e.method_5829();
        return flatDistSqr(e.method_73189(), at) <= reach * reach
                && at.field_1351 >= box.field_1322 - 0.5 && at.field_1351 <= box.field_1325;
    }

    /**
     * Latched scarabs: glint around the host, bite every ten ticks, and drop
     * off (bursting if they burst) when they expire; all are cleared when the
     * host dies or is removed.
     */
    private static void tickLatches(class_3218 level, long now) {
        if (LATCHED.isEmpty()) return;
        for (class_1309 host : new ArrayList<>(LATCHED.keySet())) {
            if (host.method_73183() != level) continue;
            List<Latch> list = LATCHED.get(host);
            if (list == null) continue;
            // Latches on a host that fails method_5805 or has method_31481 set are dropped here
            // without dropOff. onDeath moves them on when it fires first.
            if (!host.method_5805() || host.method_31481()) { LATCHED.remove(host); continue; }
            List<Latch> expired = new ArrayList<>();
            // Expired latches are collected so dropOff can run after the list is updated.
            list.removeIf(l -> { if (now >= l.until) { expired.add(l); return true; } return false; });
            if (list.isEmpty()) LATCHED.remove(host);
            else {
                if (now % 4 == 0) {
                    double w = host.method_17681() * 0.5 + 0.05, h = host.method_17682();
                    for (int i = 0; i < list.size(); i++) {
                        // Glints are spaced 72 degrees apart, one slot per possible latch, and
                        // turn 9 degrees per tick.
                        double a = Math.toRadians(i * 72 + now * 9), f = 0.3 + 0.5 * ((i * 0.37 + now * 0.013) % 1.0);
                        Vfx.glint(level, host.method_73189().method_1031(Math.cos(a) * w, h * f, Math.sin(a) * w), GOLD, 0.3);
                    }
                }
                // Bites every 10 ticks on a copy of the list.
                if (now % 10 == 0) devour(level, host, new ArrayList<>(list));
            }
            // Runs for each expired latch, even when the host's list became empty and was removed.
            for (Latch l : expired) dropOff(level, host, l);
        }
    }

    private static void devour(class_3218 level, class_1309 host, List<Latch> list) {
        Map<UUID, Float> bites = new LinkedHashMap<>(); // one hit per owner
        // Latches from one owner add into a single hit: two power-1 latches bite once for 3.0.
        for (Latch l : list) bites.merge(l.owner, 1.5f * l.power, Float::sum);
        for (Map.Entry<UUID, Float> en : bites.entrySet()) {
            class_1657 owner = level.method_18470(en.getKey());
            if (owner != null && host.method_5805()) {
                hit(level, owner, host, en.getValue(), true);
                // Gives flail resonance per bite regardless of what the owner is holding.
                GearState.of(owner).addResonance(FLAIL, 1f);
            }
        }
        Vfx.sparks(level, chest(host), P.core(), 2 + list.size(), 0.25, 0.14);
    }

    private static void dropOff(class_3218 level, class_1309 host, Latch l) {
        Vfx.smoke(level, host.method_73189(), P.smoke(), 3, 0.3, 0.8);
        if (!l.bursts) return;
        class_1657 owner = level.method_18470(l.owner);
        if (owner != null) for (class_1309 e : within(level, owner, chest(host), 1.5))
            hit(level, owner, e, 4 * l.power, true);
        Vfx.impact(level, chest(host), P, 0.5);
    }

    private static void onDeath(class_1309 dead, class_1282 source) {
        // Only deaths in a server level are handled.
        if (!(dead.method_73183() instanceof class_3218 level)) return;
        guard("death", () -> {
            class_243 c = chest(dead);
            long now = level.method_75260();
            // live seals on the dead pay ka to their owner and jump to the nearest foe
            Seal s = SEALS.remove(dead);
            BOUND.remove(dead);
            if (s != null && s.stacks > 0 && now < s.expires && s.owner != null) {
                class_1657 owner = level.method_18470(s.owner);
                // The owner must pass method_5805 and be within 32 blocks (squared compare).
                if (owner != null && owner.method_5805() && owner.method_5858(dead) < 32 * 32) {
                    int n = s.stacks;
                    // Three seals give a 2.5 heal and 5 resonance.
                    ka(level, owner, c, 1 + 0.5f * n, 5f);
                    class_1309 next = null; double best = Double.MAX_VALUE;
                    // The nearest enemy within 8 blocks with fewer than three seals inherits all n
                    // stacks, which can entomb it at once.
                    for (class_1309 e : GearKit.enemies(level, owner, dead.method_73189(), 8)) {
                        double d = e.method_5858(dead);
                        if (e != dead && seals(level, e) < 3 && d < best) { best = d; next = e; }
                    }
                    if (next != null) {
                        Vfx.chainLightning(level, List.of(c, chest(next)), SOUL);
                        seal(level, owner, next, n, 3);
                    }
                }
            }
            // latched scarabs move on to the nearest foe with room, or dissipate
            List<Latch> latches = LATCHED.remove(dead);
            if (latches != null) for (Latch l : latches) {
                class_1657 owner = level.method_18470(l.owner);
                class_1309 next = null; double best = Double.MAX_VALUE;
                if (owner != null) for (class_1309 e : within(level, owner, dead.method_73189(), 6)) {
                    double d = e.method_5858(dead);
                    if (e != dead && latchCount(e) < MAX_LATCHES && d < best) { best = d; next = e; }
                }
                if (next != null) {
                    LATCHED.computeIfAbsent(next, k -> new ArrayList<>()).add(l);
                    Vfx.dashTrail(level, c, chest(next), P);
                } else Vfx.smoke(level, dead.method_73189(), P.smoke(), 3, 0.3, 0.8);
            }
        });
    }

    // JOBS

    /** Delayed and multi-tick tasks, run on the world tick while their owner stays alive in that level. */
    private static final List<Job> JOBS = new ArrayList<>();

    @FunctionalInterface
    private interface Task { boolean tick(class_3218 level, int age); }

    private static final class Job {
        final class_3218 level; final class_1657 owner; final Task task; int age; boolean done;
        Job(class_3218 level, class_1657 owner, Task task) { this.level = level; this.owner = owner; this.task = task; }
    }

    // STATE

    /** The shared seal: stacks + absolute expiry + soft-immunity clock; entries die by lazy expiry. */
    private static final class Seal {
        /**
         * 0 to 3. Zero with a live entry means only the immunity clock is still running.
         */
        int stacks;
        /**
         * Absolute ticks. Reset by every seal call.
         */
        long expires;
        long entombedUntil;
        /**
         * Entombment is refused until the level tick reaches this.
         */
        long immuneUntil;
        @Nullable UUID owner; // the last player to seal; receives the ka on death
    }

    private static final class Sunlit {
        /**
         * track separates rolling-sun tracks from patches for the per-owner limits and for motes.
         * age counts ticks since creation.
         */
        final UUID owner; final class_243 c; final double r; final long until; final boolean track; int age;
        Sunlit(UUID owner, class_243 c, double r, long until, boolean track) {
            this.owner = owner; this.c = c; this.r = r; this.until = until; this.track = track;
        }
    }

    private static final class Ka {
        /**
         * heal and res are paid once, on arrival. age limits the flight to 40 ticks.
         */
        final class_3218 level; final UUID owner; final float heal, res; class_243 pos; int age; boolean done;
        Ka(class_3218 level, UUID owner, class_243 pos, float heal, float res) {
            this.level = level; this.owner = owner; this.pos = pos; this.heal = heal; this.res = res;
        }
    }

    private static final class Scarab {
        final class_3218 level; final UUID owner; final int life; final float power; final boolean bursts;
        /**
         * air is the hop height above the ground and vy its vertical speed. target is re-picked on
         * a schedule.
         */
        class_243 pos, vel; double air, vy; int age; boolean dead; @Nullable class_1309 target;
        Scarab(class_3218 level, UUID owner, class_243 pos, class_243 vel, double air, double vy, int life, float power, boolean bursts) {
            this.level = level; this.owner = owner; this.pos = pos; this.vel = vel; this.air = air; this.vy = vy;
            this.life = life; this.power = power; this.bursts = bursts;
        }
    }

    private static final class Latch {
        /**
         * until is an absolute tick. power scales both the bites and the drop-off burst.
         */
        final UUID owner; final long until; final float power; final boolean bursts;
        Latch(UUID owner, long until, float power, boolean bursts) {
            this.owner = owner; this.until = until; this.power = power; this.bursts = bursts;
        }
    }

    /**
     * Weak keys, so entries for entities no longer referenced elsewhere disappear without explicit
     * removal.
     */
    private static final java.util.Map<class_1309, Seal> SEALS = new java.util.WeakHashMap<>();
    private static final java.util.Set<class_1309> BOUND = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    /**
     * Keyed strongly by level and emptied only by reset. Zones are removed as they expire in
     * tickZones.
     */
    private static final java.util.Map<class_3218, List<Sunlit>> ZONES = new java.util.HashMap<>();
    private static final List<Ka> KAS = new ArrayList<>();
    private static final List<Scarab> SCARABS = new ArrayList<>();
    private static final java.util.Map<class_1309, List<Latch>> LATCHED = new java.util.WeakHashMap<>();
    /**
     * Last tick each attacker was cursed, for curseOfTheTomb's pacing.
     */
    private static final java.util.Map<class_1309, Long> CURSED = new java.util.WeakHashMap<>();
    private static final Map<UUID, Long> FAVOUR = new HashMap<>(); // in own sun: +15% damage dealt
    private static final Map<UUID, Long> SUN_RES = new HashMap<>(); // own-sun crook resonance pacing
    private static final Map<UUID, Long> WARD = new HashMap<>(); // post-revival ward expiry
    private static final Map<UUID, long[]> HEALED = new HashMap<>(); // per-second heal meter: [second, hundredths of HP]
    private static final Map<UUID, Integer> BROOD = new HashMap<>(); // hit tally for the brood passive

    // TICK

    private static void tick(class_3218 level) {
        long now = level.method_75260();
        // Jobs run first each tick, then the shared state they may have just changed. tickJobs
        // catches its own failures, so it is not wrapped in guard.
        tickJobs(level);
        guard("seals", () -> tickSeals(level, now));
        guard("ka", () -> tickKa(level));
        guard("scarabs", () -> tickScarabs(level));
        guard("latches", () -> tickLatches(level, now));
        guard("zones", () -> tickZones(level, now));
        if (now % 2 == 0) guard("charging", () -> tickCharging(level, now));
        // Every 200 ticks, lapsed favour and ward entries, crook pacing older than 200 ticks and
        // heal meters more than ten seconds old are dropped.
        if (now % 200 == 0) { // prune stale per-player state
            FAVOUR.values().removeIf(t -> t < now);
            WARD.values().removeIf(t -> t < now);
            SUN_RES.values().removeIf(t -> now - t > 200);
            HEALED.values().removeIf(h -> now / 20 - h[0] > 10);
        }
    }

    /**
     * A failure is logged and the tick goes on, so one failing subsystem does not stop the others.
     */
    private static void guard(String what, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException ex) {
            MysticalTerrain.LOGGER.error("Sekhmar gear " + what + " failed", ex);
        }
    }

    private static void run(class_3218 level, class_1657 p, Task t) {
        int n = 0;
        // Owners are compared by identity, and only unfinished jobs count toward MAX_JOBS.
        for (Job j : JOBS) if (!j.done && j.owner == p) n++;
        if (n < MAX_JOBS) JOBS.add(new Job(level, p, t));
    }

    private static void later(class_3218 level, class_1657 p, int delay, Runnable r) {
        // A non-positive delay runs the task at once, with no job.
        if (delay <= 0) { r.run(); return; }
        run(level, p, (l, age) -> {
            // The job first ticks with age 0 on the next world tick and fires at age delay - 1. A
            // delay of 6 fires on the sixth tick after queuing.
            if (age < delay - 1) return false;
            r.run();
            return true;
        });
    }

    private static void tickJobs(class_3218 level) {
        if (JOBS.isEmpty()) return;
        // Iterates a snapshot, so a job queued by another job's tick first runs on the next world
        // tick.
        for (Job j : new ArrayList<>(JOBS)) {
            if (j.done || j.level != level) continue;
            // a job dies with its owner or when the owner leaves the level
            if (!j.owner.method_5805() || j.owner.method_31481() || j.owner.method_73183() != level) { j.done = true; continue; }
            try {
                // age advances after each call, and a task that throws is retired and logged
                // instead of repeating.
                if (j.task.tick(level, j.age++)) j.done = true;
            } catch (RuntimeException ex) {
                j.done = true;
                MysticalTerrain.LOGGER.error("Sekhmar gear task failed", ex);
            }
        }
        JOBS.removeIf(j -> j.done);
    }

    /** Charge-up effects for players holding a Sekhmar weapon in use. */
    private static void tickCharging(class_3218 level, long now) {
        // Runs every other tick, only for players with method_6115 set whose method_6030 item is a
        // MysticWeapon.
        for (class_3222 p : level.method_18456()) {
            if (!p.method_5805() || !p.method_6115() || !(p.method_6030().method_7909() instanceof MysticWeapon w)) continue;
            int held = p.method_6048();
            switch (w.gearId()) {
                case KHOPESH -> {
                    if (now % 4 == 0) {
                        class_243 tip = GearKit.tip(p);
                        Vfx.smoke(level, tip, P.smoke(), 1, 0.15, 0.6);
                        Vfx.embers(level, tip, SOUL.glow(), 1, 0.25);
                    }
                }
                case CROOK -> {
                    // The visual level is held ticks divided by 8, up to 4: 20 ticks held shows
                    // level 2.
                    int n = Math.min(4, held / 8);
                    class_243 sun = sunPos(p);
                    Vfx.flare(level, sun, SUN.core(), 0.5 + 0.25 * n, 3);
                    if (now % 4 == 0) Vfx.embers(level, sun, SUN.glow(), 2, 0.4);
                    // The ring uses sunfall's radius formula with the same aim range, previewing
                    // the blast where the sun would land.
                    if (now % 10 == 0) Vfx.ring(level, ground(level, aim(level, p, 28)), SUN.glow(), 2.5 + 0.9 * Math.max(1, n), 10);
                }
                case FLAIL -> {
                    int n = Math.min(3, held / 12);
                    class_243 top = headTop(p);
                    // The orbiting spark turns 16 degrees per tick held, and the streak runs along
                    // the circle's tangent.
                    double a = held * 16 * 0.017453292f;
                    class_243 off = new class_243(Math.cos(a), 0, Math.sin(a));
                    Vfx.sparks(level, top.method_1019(off.method_1021(1.4)), GOLD, 1, 0.1, 0.15);
                    Vfx.flare(level, top, SUN.core(), 0.4 + 0.25 * n, 3);
                    if (now % 6 == 0) Vfx.streaks(level, top.method_1019(off.method_1021(1.4)), new class_243(-off.field_1350, 0, off.field_1352), P, 2);
                }
                default -> { }
            }
        }
    }

    private static void reset() {
        // Every collection is emptied. hooked stays true, so the listeners registered once remain.
        JOBS.clear();
        SEALS.clear();
        BOUND.clear();
        ZONES.clear();
        KAS.clear();
        SCARABS.clear();
        LATCHED.clear();
        CURSED.clear();
        FAVOUR.clear();
        SUN_RES.clear();
        WARD.clear();
        HEALED.clear();
        BROOD.clear();
    }

    // HELPERS

    /** Damage amplified by 8% per seal on the target and by 15% while the attacker has favour. */
    private static void hit(class_3218 level, class_1657 p, class_1309 e, float dmg, boolean magic) {
        if (!e.method_5805() || dmg <= 0) return;
        // Each seal adds 8% and favour multiplies by 1.15. Three seals with favour turn 10 into
        // about 14.26.
        float amp = (1 + 0.08f * seals(level, e)) * (favour(p) ? 1.15f : 1f);
        // field_6008 is zeroed before each strike so the many separate hits in these abilities all
        // land.
        e.field_6008 = 0;
        if (magic) GearKit.magic(level, p, e, dmg * amp);
        else GearKit.strike(level, p, e, dmg * amp);
    }

    private static void shove(class_1309 e, class_243 from, double strength, double lift) {
        // Bosses are never pushed by any ability here.
        if (!boss(e)) GearKit.knockAway(e, from, strength, lift);
    }

    private static boolean boss(class_1309 e) {
        // A MysticalBoss decides for itself. Otherwise only the two listed entity classes count.
        return e instanceof MysticalBoss b ? b.isBoss() : e instanceof class_1510 || e instanceof class_1528;
    }

    private static boolean big(class_1309 e) {
        // A footprint of width times height over 4 counts as big: 2 by 2.5 does, 1.4 by 2.2 does
        // not.
        return boss(e) || e.method_17681() * e.method_17682() > 4.0;
    }

    private static boolean ours(String id) {
        return KHOPESH.equals(id) || CROOK.equals(id) || FLAIL.equals(id);
    }

    private static class_243 chest(class_1297 e) {
        return e.method_5829().method_1005();
    }

    private static class_243 top(class_1309 e) {
        return e.method_33571().method_1031(0, 0.3, 0);
    }

    private static class_243 flat(class_243 v) {
        return new class_243(v.field_1352, 0, v.field_1350);
    }

    private static double flatDistSqr(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352, dz = a.field_1350 - b.field_1350;
        return dx * dx + dz * dz;
    }

    private static class_243 right(class_243 f) {
        // A quarter turn in the flat plane: (0, 1) becomes (-1, 0), which equals dirOf(yaw + 90)
        // for a yaw-0 heading.
        return new class_243(-f.field_1350, 0, f.field_1352);
    }

    private static class_243 dirOf(double yaw) {
        double r = Math.toRadians(yaw);
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        return new class_243(-Math.sin(r), 0, Math.cos(r));
    }

    private static float yawToward(class_243 from, class_243 to) {
        return (float) (class_3532.method_15349(to.field_1350 - from.field_1350, to.field_1352 - from.field_1352) * 57.2957763671875) - 90f;
    }

    // quadratic Bezier from a to b through control point c
    private static class_243 bezier(class_243 a, class_243 c, class_243 b, double t) {
        // At t = 0.5 this is a/4 + c/2 + b/4, the point sunfall uses as the flank split.
        double u = 1.0 - t;
        return a.method_1021(u * u).method_1019(c.method_1021(2.0 * u * t)).method_1019(b.method_1021(t * t));
    }

    private static Comparator<class_1309> byDistance(class_1297 from) {
        return Comparator.comparingDouble(e -> e.method_5858(from));
    }

    // foes right beside the player always count as in front
    private static boolean inFront(class_1657 p, class_1309 e, class_243 look, double halfDeg) {
        class_243 v = flat(chest(e).method_1020(p.method_73189()));
        // 0.64 is 0.8 squared. With halfDeg 60 the cosine limit is 0.5, so a 120-degree arc
        // counts.
        return v.method_1027() < 0.64 || v.method_1029().method_1026(look) >= Math.cos(Math.toRadians(halfDeg));
    }

    // horizontal distance from pt to the segment a-b
    private static double segDistFlat(class_243 pt, class_243 a, class_243 b) {
        double abx = b.field_1352 - a.field_1352, abz = b.field_1350 - a.field_1350;
        double apx = pt.field_1352 - a.field_1352, apz = pt.field_1350 - a.field_1350;
        double len = abx * abx + abz * abz;
        // The projection is clamped to the segment, so points past either end measure to that end.
        // A zero-length segment measures to a.
        double t = len < 1e-6 ? 0 : class_3532.method_15350((apx * abx + apz * abz) / len, 0, 1);
        double dx = apx - abx * t, dz = apz - abz * t;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static class_3965 clip(class_3218 level, class_243 from, class_243 to) {
        return level.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, class_3726.method_16194()));
    }

    private static class_243 aim(class_3218 level, class_1657 p, double range) {
        // Pulls 0.25 back along the look so ground starts searching on the near side of the
        // surface.
        return GearKit.lookPoint(level, p, range).method_1020(p.method_5720().method_1021(0.25));
    }

    /**
     * The top of the first solid block found scanning down from {@code y + up}
     * to {@code y - down}, or null if the start is blocked or nothing is found.
     */
    private static @Nullable class_243 surface(class_3218 level, double x, double y, double z, double up, double down) {
        class_2338.class_2339 m = new class_2338.class_2339();
        int top = class_3532.method_15357(y + up), bottom = class_3532.method_15357(y - down);
        m.method_10103(class_3532.method_15357(x), top, class_3532.method_15357(z));
        // A start cell with a non-empty shape returns null. That is what stops rolling suns and
        // turns scarabs at walls.
        if (!level.method_8320(m).method_26220(level, m).method_1110()) return null;
        for (int yy = top - 1; yy >= bottom; yy--) {
            m.method_33098(yy);
            class_265 s = level.method_8320(m).method_26220(level, m);
            // Returns the top of the first non-empty shape via method_1105, so a partial block
            // gives a lower height than a full one.
            if (!s.method_1110()) return new class_243(x, yy + s.method_1105(class_2350.class_2351.field_11052), z);
        }
        return null;
    }

    private static class_243 ground(class_3218 level, class_243 at) {
        class_243 s = surface(level, at.field_1352, at.field_1351, at.field_1350, 1.5, 12);
        if (s != null) return s;
        // When the local scan finds nothing, BossFx.ground is tried from 1.5 above, and failing
        // that the point itself is used.
        class_243 g = BossFx.ground(level, at.field_1352, at.field_1351 + 1.5, at.field_1350);
        return g != null ? g : at;
    }

    // free height above a point, at least two
    private static int ceiling(class_3218 level, class_243 at, int max) {
        class_2338.class_2339 m = new class_2338.class_2339();
        int h;
        // Counts empty cells upward from the point's own cell, stopping at the first with a
        // non-empty shape.
        for (h = 0; h < max; h++) {
            m.method_10103(class_3532.method_15357(at.field_1352), class_3532.method_15357(at.field_1351 + 0.05) + h, class_3532.method_15357(at.field_1350));
            if (!level.method_8320(m).method_26220(level, m).method_1110()) break;
        }
        return Math.max(2, h);
    }

    private static List<class_1309> within(class_3218 level, class_1657 p, class_243 at, double r) {
        List<class_1309> out = new ArrayList<>();
        // The GearKit query at r + 4 only gathers candidates. The keep test is method_49271 on
        // each foe's method_5829 box against r squared.
        for (class_1309 e : GearKit.enemies(level, p, at, r + 4))
            if (e.method_5829().method_49271(at) <= r * r) out.add(e);
        return out;
    }

    private static List<class_1309> cylinder(class_3218 level, class_1657 p, class_243 c, double r, double dy) {
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : GearKit.enemies(level, p, c, r + dy + 2)) {
            // Reach grows by half the foe's width, and feet must be within dy vertically of the
            // centre.
            double reach = r + e.method_17681() / 2;
            if (flatDistSqr(e.method_73189(), c) <= reach * reach && Math.abs(e.method_23318() - c.field_1351) < dy) out.add(e);
        }
        return out;
    }

    private static List<class_1309> column(class_3218 level, class_1657 p, class_243 base, double r, double h) {
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : GearKit.enemies(level, p, base.method_1031(0, h / 2, 0), Math.max(r, h / 2) + 2)) {
            // Feet must lie from one block below the base up to h above it.
            double reach = r + e.method_17681() / 2;
            if (flatDistSqr(e.method_73189(), base) <= reach * reach && e.method_23318() >= base.field_1351 - 1
                    && e.method_23318() <= base.field_1351 + h) out.add(e);
        }
        return out;
    }

    private static List<class_1309> cone(class_3218 level, class_1657 p, double range, double halfDeg) {
        List<class_1309> out = new ArrayList<>();
        class_243 o = p.method_73189(); class_243 look = GearKit.flatLook(p);
        double cos = Math.cos(Math.toRadians(halfDeg));
        for (class_1309 e : GearKit.enemies(level, p, o.method_1031(0, 1, 0), range + 3)) {
            class_243 v = flat(e.method_73189().method_1020(o));
            // Half the foe's width is taken off its distance, so wide foes at the edge count. Feet
            // more than 3 blocks above or below are skipped.
            if (v.method_1033() - e.method_17681() / 2 > range || Math.abs(e.method_23318() - o.field_1351) > 3) continue;
            if (v.method_1027() < 0.64 || v.method_1029().method_1026(look) >= cos) out.add(e);
        }
        return out;
    }

    private static void sfx(class_3218 level, class_243 at, String key, float volume, float pitch) {
        // Nothing plays when BossSounds.event gives null. Pitch gets a random factor between 0.95
        // and 1.05.
        class_3414 e = BossSounds.event(key);
        if (e != null) level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, e, class_3419.field_15248, volume,
                pitch * (0.95f + level.method_8409().method_43057() * 0.1f));
    }
}
