/*
 * Implements a frost gear set whose three weapons and armor bonuses, registered through the
 * Arsenal builder, all feed one rime system. That system keeps per-entity stacks, freezes a target
 * solid at five, and lets a later hit shatter a target still in its brittle window for bonus and
 * splash damage. Delayed effects go through a tick scheduler (later/repeat) and projectiles
 * through server-stepped Shard objects. Both are driven by a single END_SERVER_TICK hook that
 * advances a private clock. Most abilities collect targets with foes, snapshot the brittle ones
 * with primed, then shatter, deal damage and add rime in that order. All state is static, shared
 * by every instance, and cleared when the server stops.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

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
import net.minecraft.class_2246;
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
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5819;
import net.minecraft.class_7923;
import net.minecraft.class_8103;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

/**
 * Hrimthane gear: the rimebreaker axe, the glacial lance, the icicle repeater
 * and the wyrmscale armor set. Hits lay frost rime on targets; at five stacks
 * a target freezes solid and stays brittle a little past the freeze, and a
 * brittle target hit again shatters for extra area damage.
 */
public final class HrimthaneArsenal extends Arsenal {

    /**
     * Visual constants shared by every effect here; CORE and GLOW are read from the palette once
     * when the class loads.
     */
    private static final Vfx.Palette FROST = Vfx.Palette.FROST;
    private static final int CORE = FROST.core(), GLOW = FROST.glow();
    private static final Vfx.Debris SNOW = Vfx.Debris.SNOW;
    /**
     * Fixed vertical directions for streaks: UP rises from the winter's crown, DOWN trails targets
     * the lance slams downward.
     */
    private static final class_243 UP = new class_243(0.0, 1.0, 0.0), DOWN = new class_243(0.0, -1.0, 0.0);

    /** Stacks at which a target freezes solid. */
    private static final int MAX_RIME = 5;
    /** Ticks a rime stack lasts without being refreshed. */
    private static final int RIME_LIFE = 120;
    /** Cooldown keys. */
    private static final String PIERCE = "hrimthane.pierce", CARAPACE_KEY = "hrimthane.carapace",
            RETORT = "hrimthane.retort";

    /**
     * The tick and server-stopped hooks are registered only by the first instance, because all
     * scheduler, shard and rime state is static and a single hook must drive it.
     */
    public HrimthaneArsenal() {
        super("hrimthane", "wyrmscale_armor", Vfx.Palette.FROST);
        if (!hooked) {
            hooked = true;
            ServerTickEvents.END_SERVER_TICK.register(HrimthaneArsenal::tick);
            // On stop every pending task, live shard, rime entry and carapace flag is dropped and
            // the clock returns to zero; hooked stays true, so a later server start in the same
            // process does not register the hooks twice.
            ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
        }
    }

    // Weapons

    @Override
    protected void weapons() {
        // Each weapon chains its handlers onto the builder; the static methods referenced here are
        // the callbacks, so their parameter lists must keep matching what Active, Charge and the
        // passive slot call them with.
        weapon("rimebreaker_axe", 11.0f, -3.1f)
                .axe()
                .primary(Active.of(160, HrimthaneArsenal::glacierCrush)
                        .empowered(60, 1.3f))
                .alternate(Active.of(200, HrimthaneArsenal::tailReaper)
                        .empowered(40, 1.25f))
                .charge(Charge.of(3, 10)
                        .pose(class_1839.field_63380)
                        .perLevel(0.35f)
                        .onLevel(HrimthaneArsenal::crushLevel))
                .passive(HrimthaneArsenal::rimebite)
                .resonancePerHit(12.0f);

        weapon("glacial_lance", 9.0f, -2.8f)
                .primary(Active.of(100, HrimthaneArsenal::hoarfrostLance)
                        .empowered(40))
                .alternate(Active.of(240, HrimthaneArsenal::frostBurrow)
                        .empowered(50))
                .charge(Charge.of(3, 8)
                        .pose(class_1839.field_63380)
                        .perLevel(0.4f)
                        .onLevel(HrimthaneArsenal::lanceLevel))
                .passive(HrimthaneArsenal::impalingFrost)
                .resonancePerHit(10.0f);

        weapon("icicle_repeater", 3.0f, -2.4f)
                .primary(Active.of(80, HrimthaneArsenal::icicleBarrage)
                        .empowered(30, 1.0f))
                .alternate(Active.of(280, HrimthaneArsenal::frozenPrison)
                        .empowered(50))
                .charge(Charge.of(5, 8)
                        .pose(class_1839.field_8953)
                        .cast(Active.of(320, HrimthaneArsenal::wintersCrown)
                                .empowered(60))
                        .onLevel(HrimthaneArsenal::crownLevel))
                .passive(HrimthaneArsenal::quickReload)
                .resonancePerHit(8.0f);
    }

    // Armor set: from two pieces, damage carrying the tag below is ignored.
    @Override
    protected void armor(ArmorKit set) {
        // Two-piece and four-piece bonuses are separate callbacks; wyrmscaleHurt receives the
        // piece count and decides itself which of its parts apply.
        set.twoPiece(HrimthaneArsenal::rimeCarapace);
        set.fourPiece(HrimthaneArsenal::permafrost);
        // Returning false cancels the damage: below two pieces everything passes, otherwise only
        // sources without the class_8103.field_42252 tag do.
        set.allowDamage((level, p, source, amount, pieces) -> pieces < 2
                || !source.method_48789(class_8103.field_42252));
        set.onHurt(HrimthaneArsenal::wyrmscaleHurt);
        set.active(600, HrimthaneArsenal::absoluteZero);
    }

    // Axe primary - glacier crush
    static boolean glacierCrush(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        int c = u.charge();
        float pw = u.power();
        // Radius grows half a block per charge level, from 3.5 at charge 0 to 5.0 at charge 3; the
        // impact point is 2.2 blocks ahead along the flat look, dropped onto the ground.
        double r = 3.5 + 0.5 * c;
        class_243 at = ground(level, p.method_73189().method_1019(GearKit.flatLook(p)
                .method_1021(2.2)));

        Vfx.slashArc(level, p.method_73189().method_1031(0.0, 1.4, 0.0), p.method_36454(),
                20f, 90f, 3.0, FROST, 150f);
        // Targets are found by box distance, so large bodies whose edge lies inside r count;
        // primed is taken before any damage, so only targets already brittle shatter, never one
        // this swing freezes.
        List<class_1309> hits = foes(level, p, at, r);
        Set<class_1309> primed = primed(level, hits);
        for (class_1309 e : hits) {
            if (primed.contains(e)) {
                shatter(level, p, e, pw);
            }
            deal(level, p, e, 16f * pw, true);
            // Rime grows with charge as 2 + c, so a fully charged swing (c = 3) adds five and
            // freezes any target that is not thawing or a wyrm.
            rime(level, p, e, 2 + c);
            GearKit.knockAway(e, at, 0.4, 0.55);
            u.resonate(3f);
        }
        Vfx.heavyImpact(level, at, FROST, 1.0 + 0.25 * c);
        Vfx.groundCrack(level, at, r, FROST);
        Vfx.shockwave(level, at, FROST, r);
        spikeRing(level, at, r, 8 + 2 * c, 1.6 + 0.3 * c, 0.35, true);
        Vfx.debris(level, at.method_1031(0.0, 1.0, 0.0), SNOW, CORE, 12 + 4 * c, 0.5);
        GearKit.kick(level, p, 0.35 + 0.1 * c);

        // A beat later an aftershock hits whatever stands on the outer ring.
        Vfx.telegraphCircle(level, at, r + 2.5, 6, FROST);
        // The aftershock reuses the cast position; flatDist keeps it to the outer band, so with c
        // = 1 (r = 4) only targets whose edge is 3.5 blocks or more out, within 6.5 blocks, are
        // hit.
        later(level, p, 6, () -> {
            for (class_1309 e : foes(level, p, at, r + 2.5)) {
                if (flatDist(e, at) >= r - 0.5) {
                    deal(level, p, e, 8f * pw, false);
                    rime(level, p, e, 1);
                }
            }
            Vfx.shockwave(level, at, FROST, r + 2.5);
            spikeRing(level, at, r + 2.0, 10, 1.2, 0.3, false);
        });

        // Empowered: a wider ring erupts later and throws its targets up.
        if (u.empowered()) {
            Vfx.telegraphCircle(level, at, 7.0, 12, FROST);
            // The empowered eruption fires 12 ticks after the cast over the 7-block circle but
            // skips anything whose edge is closer than r, the area the main blast already covered.
            later(level, p, 12, () -> {
                for (class_1309 e : foes(level, p, at, 7.0)) {
                    if (flatDist(e, at) >= r) {
                        deal(level, p, e, 12f * pw, false);
                        rime(level, p, e, 1);
                        e.method_5762(0.0, 0.6, 0.0);
                        e.field_6037 = true;
                    }
                }
                Vfx.nova(level, at, FROST, 7.0);
                Vfx.groundCrack(level, at, 7.0, FROST);
                spikeRing(level, at, 6.5, 14, 2.8, 0.5, false);
                GearKit.kick(level, p, 0.3);
            });
        }
        return true;
    }

    // Per-charge: the ring tightens and the tip flares brighter.
    static void crushLevel(class_3218 level, class_1657 p, WeaponKit w,
            int lvl, boolean max) {
        // Runs once per charge level reached; the ground ring shrinks by 0.6 per level, from 2.6
        // at level 1 to 1.4 at level 3, and the rune, gather and glint effects play only when max
        // is set.
        class_243 tip = GearKit.tip(p);
        Vfx.ring(level, p.method_73189().method_1031(0.0, 0.05, 0.0), GLOW, 3.2 - 0.6 * lvl, 8);
        Vfx.flare(level, tip, max ? CORE : GLOW, 0.9 + 0.4 * lvl, 6);
        Vfx.shards(level, tip, CORE, 2 + 2 * lvl, 0.2);
        Vfx.debris(level, p.method_73189().method_1031(0.0, 2.4, 0.0), SNOW, CORE, 3 + 2 * lvl,
                0.08);
        if (max) {
            Vfx.runeCircle(level, ground(level, p.method_73189()), 1.6, FROST, 30,
                    0.05f, Vfx.Rune.GLYPH);
            Vfx.gather(level, tip, FROST, 1.4, 10);
            Vfx.glint(level, tip, CORE, 1.2);
        }
    }

    // Alternate - tail reaper
    static boolean tailReaper(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        float pw = u.power();
        float yaw = p.method_36454();
        // origin sits one block above the feet; both sweeps are drawn from it and reap searches
        // from the same height.
        class_243 origin = p.method_73189().method_1031(0.0, 1.0, 0.0);

        // Two sweeps, the second spinning back from behind.
        Vfx.slashArc(level, origin, yaw, 0f, 0f, 4.5, FROST, 340f);
        Vfx.slashArc(level, origin.method_1031(0.0, -0.3, 0.0), yaw + 180f, 0f, 12f, 3.2,
                FROST, -340f);
        Vfx.ring(level, p.method_73189().method_1031(0.0, 0.05, 0.0), GLOW, 4.5, 10);
        Vfx.debris(level, origin, SNOW, CORE, 16, 0.5);
        // Four streaks spaced a quarter turn apart around the wielder, each drawn sideways to its
        // own direction, so together they read as a spin.
        class_243 f = GearKit.flatLook(p);
        for (int k = 0; k < 4; k++) {
            class_243 dir = f.method_1024(k * 1.5707964F);
            Vfx.streaks(level, origin.method_1019(dir.method_1021(2.5)),
                    dir.method_1024(-1.5707964F), FROST, 4);
        }
        // reap returns how many targets it struck; three or more raises the class_1294.field_5907
        // effect from amplifier 0 to 1 for its 60 ticks.
        int n = reap(level, p, u, 4.5, pw);
        // Reaping anything grants the wielder resistance.
        if (n > 0) {
            p.method_6092(new class_1293(class_1294.field_5907, 60,
                    n >= 3 ? 1 : 0, false, false, true));
            Vfx.shieldBubble(level, p.method_73189().method_1031(0.0, 1.0, 0.0), 1.3, FROST, 20);
            Vfx.auraRing(level, p.method_73189(), FROST, 1.2);
        }
        if (u.empowered()) {
            // Pull nearby foes toward the wielder before the second sweep.
            later(level, p, 6, () -> {
                for (class_1309 e : foes(level, p, p.method_73189(), 7.0)) {
                    class_243 to = p.method_73189().method_1020(e.method_73189())
                            .method_61890();
                    if (to.method_1027() > 0.0001) {
                        to = to.method_1029();
                        e.method_5762(to.field_1352 * 0.7, 0.15, to.field_1350 * 0.7);
                        e.field_6037 = true;
                    }
                }
                Vfx.vortex(level, p.method_73189(), 3.0, 2.5, FROST, 10);
            });
            // A wider reverse sweep.
            later(level, p, 10, () -> {
                class_243 o = p.method_73189().method_1031(0.0, 1.0, 0.0);
                Vfx.slashArc(level, o, p.method_36454(), 0f, 8f, 5.5, FROST, -360f);
                Vfx.ring(level, p.method_73189().method_1031(0.0, 0.05, 0.0), GLOW, 5.5, 10);
                Vfx.debris(level, o, SNOW, CORE, 14, 0.55);
                reap(level, p, u, 5.5, pw);
                GearKit.kick(level, p, 0.3);
            });
        }
        return true;
    }

    private static int reap(class_3218 level, class_1657 p, GearUse u,
            double reach, float pw) {
        // Only foes whose box overlaps a band from 2.5 below to 2.5 above the wielder's feet are
        // kept, so targets well above or below are left out even inside reach.
        double y = p.method_23318();
        List<class_1309> hits = foes(level, p, p.method_73189().method_1031(0.0, 1.0, 0.0),
                reach).stream()
                .filter(e -> e.method_5829().field_1322 - y < 2.5
                        && y - e.method_5829().field_1325 < 2.5)
                .toList();
        // Brittle targets are snapshotted first; each target is then shattered if primed, struck
        // for 14 times power as melee, rimed once and knocked away from the wielder.
        Set<class_1309> primed = primed(level, hits);
        for (class_1309 e : hits) {
            if (primed.contains(e)) {
                shatter(level, p, e, pw);
            }
            deal(level, p, e, 14f * pw, true);
            rime(level, p, e, 1);
            GearKit.knockAway(e, p.method_73189(), 0.9, 0.25);
            GearKit.hitSpark(level, e, FROST);
            Vfx.shards(level, center(e), CORE, 6, 0.4);
            u.resonate(2f);
        }
        // tailReaper uses the count to scale its buff; the empowered second reap discards it.
        return hits.size();
    }

    // Axe - rimebite
    static void rimebite(class_3218 level, class_1309 a,
            class_1309 t, class_1799 stack) {
        // Non-player attackers get null: they can still lay rime, because rime only compares the
        // target against the source, but cannot shatter, which takes a player.
        class_1657 p = a instanceof class_1657 real ? real : null;
        // Shatter runs before the stack is added; it ends the freeze, so this same hit then starts
        // a new stack, capped at four by the thaw window still running.
        boolean broke = p != null && shatter(level, p, t, 1.0f);
        rime(level, p, t, 1, MAX_RIME);
        GearKit.hitSpark(level, t, FROST);
        Vfx.shards(level, center(t), CORE, 3, 0.25);
        // A shatter plays its own sound.
        if (!broke) {
            GearKit.procSound(level, t, "rimebreaker_axe");
        }
    }

    // Lance - hoarfrost lance
    static boolean hoarfrostLance(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        int c = u.charge();
        float pw = u.power();
        double range = 18 + 6 * c;
        double width = 0.9 + 0.3 * c;
        class_243 eye = GearKit.eye(p);
        class_243 look = p.method_5720();
        class_243 end = clipTo(level, p, eye, look, range);
        double len = end.method_1022(eye);
        class_243 tip = GearKit.tip(p);
        Vfx.beam(level, tip, end, FROST, 0.45 + 0.1 * c, 6);
        Vfx.streaks(level, tip, look, FROST, 10);
        GearKit.muzzle(level, p, FROST, 1.2);

        // Frost shards dot the line.
        int dots = Math.min(18, (int) (len / 2.0));
        for (int i = 1; i <= dots; i++) {
            Vfx.shards(level, eye.method_1019(look.method_1021(2.0 * i)), CORE, 1, 0.12);
        }
        Vfx.explosion(level, end, FROST, 1.2 + 0.3 * c);
        Vfx.glint(level, end, CORE, 1.2);

        // Hits are sorted nearest to the eye first, so index 0 is the closest target and becomes
        // the fork origin when empowered.
        List<class_1309> hits = new ArrayList<>(GearKit.alongLine(level, p, eye, look, len,
                width));
        hits.sort(Comparator.comparingDouble(e -> e.method_5707(eye)));
        Set<class_1309> primed = primed(level, hits);
        for (class_1309 e : hits) {
            if (primed.contains(e)) {
                shatter(level, p, e, pw);
            }
            deal(level, p, e, 14f * pw, false);
            rime(level, p, e, 1 + c);
            Vfx.impact(level, center(e), FROST, 0.5);
            u.resonate(3f);
            // Airborne targets are slammed down and slowed.
            if (e.method_5805() && !e.method_24828()) {
                class_243 v = e.method_18798();
                e.method_18800(v.field_1352 * 0.3, -1.2, v.field_1350 * 0.3);
                e.field_6037 = true;
                e.method_37222(new class_1293(class_1294.field_5909,
                        40, 2), p);
                Vfx.streaks(level, center(e), DOWN, FROST, 6);
            }
        }
        if (u.empowered() && !hits.isEmpty()) {
            // Empowered: two beams fork off the first target, 15 degrees to
            // each side.
            class_1309 first = hits.get(0);
            class_243 from = center(first);
            // done starts with every main-line hit, so the fork beams only damage targets the main
            // beam missed, and a target crossed by both forks is hit once.
            Set<class_1309> done = new HashSet<>(hits);
            for (int side = -1; side <= 1; side += 2) {
                // Each fork keeps the wielder's pitch and turns yaw 15 degrees to one side,
                // starting at the first target's centre and clipped at 12 blocks.
                class_243 dir = class_243.method_1030(p.method_36455(),
                        p.method_36454() + side * 15);
                class_243 to = clipTo(level, p, from, dir, 12.0);
                for (class_1309 e : GearKit.alongLine(level, p, from, dir,
                        to.method_1022(from), 0.9)) {
                    if (done.add(e)) {
                        deal(level, p, e, 10f * pw, false);
                        rime(level, p, e, 1);
                        Vfx.impact(level, center(e), FROST, 0.4);
                    }
                }
                Vfx.beam(level, from, to, FROST, 0.35, 5);
                Vfx.glint(level, to, CORE, 1.0);
            }
        }
        // Full charge: spikes erupt one after another along the line.
        if (u.fullyCharged()) {
            // The spike line follows the main beam's clipped length, so a beam stopped by a wall
            // also shortens the spikes.
            rimeSpikes(level, p, len, pw);
        }
        return true;
    }

    private static void rimeSpikes(class_3218 level, class_1657 p, double len,
            float pw) {
        class_243 feet = p.method_73189();
        class_243 flat = GearKit.flatLook(p);
        // Spikes are spaced 1.5 blocks apart up to the beam length or 24, whichever is less; a
        // 24-block reach gives 16 spikes.
        double reach = Math.min(len, 24.0);
        Vfx.telegraphLine(level, ground(level, feet), flat, reach, 1.4, 5,
                FROST);
        // struck is shared by every spike task of this cast, so each foe is damaged and thrown at
        // most once by the line.
        Set<class_1309> struck = new HashSet<>();
        int i = 0;
        for (double d = 1.5; d <= reach; d += 1.5) {
            double dist = d;
            int idx = i++;
            // Delay is 5 plus idx / 3 in integer division, so spikes erupt three per tick moving
            // outward: indexes 0-2 at tick 5, 3-5 at tick 6, up to 15 at tick 10. feet and flat
            // are fixed at cast, so the line stays put if the wielder moves.
            later(level, p, 5 + idx / 3, () -> {
                class_243 g = ground(level, feet.method_1019(flat.method_1021(dist)));
                Vfx.pillar(level, g, FROST, 2.2, 0.4);
                if (idx % 2 == 1) {
                    Vfx.groundCrack(level, g, 1.2, FROST);
                }
                for (class_1309 e : foes(level, p, g, 1.5)) {
                    if (struck.add(e)) {
                        deal(level, p, e, 8f * pw, false);
                        e.method_5762(0.0, 0.7, 0.0);
                        e.field_6037 = true;
                        rime(level, p, e, 1);
                    }
                }
            });
        }
    }

    // Per-charge: the telegraphed line lengthens and the tip flares.
    static void lanceLevel(class_3218 level, class_1657 p, WeaponKit w,
            int lvl, boolean max) {
        // The telegraphed length uses the same 18 + 6 per level formula as the lance's range, so
        // level 3 draws 36 blocks.
        class_243 tip = GearKit.tip(p);
        Vfx.telegraphLine(level, ground(level, p.method_73189()),
                GearKit.flatLook(p), 18 + 6 * lvl, 0.9, 8, FROST);
        Vfx.streaks(level, tip, p.method_5720(), FROST, 3 + 2 * lvl);
        Vfx.flare(level, tip, max ? CORE : GLOW, 0.8 + 0.35 * lvl, 6);
        if (max) {
            Vfx.glint(level, tip, CORE, 1.4);
            Vfx.gather(level, tip, FROST, 1.2, 10);
        }
    }

    // Alternate - frost burrow
    static boolean frostBurrow(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        class_243 start = p.method_73189();
        // The dive needs a collision shape or fluid found by a short scan (from 0.6 above, five
        // blocks down) and at most three blocks of drop; otherwise the method returns false before
        // any effect.
        class_243 g = floor(level, start, 0.6, 3);
        if (g == null || start.field_1351 - g.field_1351 > 3) {
            return false;
        }
        float pw = u.power();
        boolean emp = u.empowered();
        class_243 dir = GearKit.flatLook(p);
        Vfx.heavyImpact(level, g, FROST, 0.6);
        Vfx.groundCrack(level, g, 1.8, FROST);
        Vfx.debris(level, start.method_1031(0.0, 0.5, 0.0), SNOW, CORE, 16, 0.5);
        Vfx.telegraphLine(level, g, dir, 15, 1.4, 10, FROST);
        // The wielder holds class_1294.field_5907 at amplifier 4 for 14 ticks, which spans the
        // burrow's at most ten steps.
        p.method_6092(new class_1293(class_1294.field_5907, 14, 4,
                true, false));
        // spiked is shared across all burrow steps, so the empowered trail spikes hit each foe
        // once.
        Set<class_1309> spiked = new HashSet<>();
        // The first step runs next tick with k = 1 and the cast position as the previous position.
        later(level, p, 1, () -> burrow(level, p, u, dir, pw, emp, 1, start,
                spiked));
        return true;
    }

    private static void burrow(class_3218 level, class_1657 p, GearUse u,
            class_243 dir, float pw, boolean emp, int k, class_243 last,
            Set<class_1309> spiked) {
        class_243 feet = p.method_73189();
        // Blocked means a horizontal collision after the first step, or, from the fourth step on,
        // a move whose method_37267 since the previous step is under 0.2; the earliest steps are
        // exempt from these checks.
        boolean blocked = (k > 1 && p.field_5976)
                || (k > 3 && feet.method_1020(last).method_37267() < 0.2);
        // The burrow erupts at step 11, when blocked, or as soon as any foe is within 1.6 of a
        // point 0.9 above the feet; every other step schedules the next one a tick later.
        if (k > 10 || blocked
                || !foes(level, p, feet.method_1031(0.0, 0.9, 0.0), 1.6).isEmpty()) {
            erupt(level, p, u, pw, emp);
            return;
        }
        class_243 v = p.method_18798();
        // Horizontal speed is set to 1.5 along the cast direction each step; vertical speed is
        // kept only when zero or downward, so the wielder cannot rise while burrowing.
        p.method_18800(dir.field_1352 * 1.5, Math.min(0.0, v.field_1351), dir.field_1350 * 1.5);
        p.field_6037 = true;
        Vfx.smoke(level, feet.method_1031(0.0, 0.3, 0.0), FROST.smoke(), 3, 0.4, 1.2);
        Vfx.trail(level, feet.method_1031(0.0, 0.4, 0.0), FROST, 0.5);
        // Cracks mark steps 1, 4, 7 and 10.
        if (k % 3 == 1) {
            Vfx.groundCrack(level, ground(level, feet), 1.1, FROST);
            Vfx.shards(level, feet.method_1031(0.0, 0.3, 0.0), CORE, 4, 0.35);
        }
        // Empowered spikes rise on even steps, four ticks after the wielder passed, at that step's
        // captured feet position.
        if (emp && k % 2 == 0) {
            // Empowered: spikes rise along the trail behind the wielder.
            later(level, p, 4, () -> {
                class_243 at = ground(level, feet);
                Vfx.pillar(level, at, FROST, 1.8, 0.3);
                for (class_1309 e : foes(level, p, at, 1.5)) {
                    if (spiked.add(e)) {
                        deal(level, p, e, 8f * pw, false);
                        e.method_5762(0.0, 0.6, 0.0);
                        e.field_6037 = true;
                        rime(level, p, e, 1);
                    }
                }
            });
        }
        later(level, p, 1, () -> burrow(level, p, u, dir, pw, emp, k + 1,
                feet, spiked));
    }

    private static void erupt(class_3218 level, class_1657 p, GearUse u,
            float pw, boolean emp) {
        class_243 at = p.method_73189();
        class_243 g = ground(level, at);
        // Empowered eruptions reach 5 blocks instead of 3.5; brittle targets shatter first, then
        // each takes 18 times power as melee, two stacks and a 0.9 upward push.
        double r = emp ? 5.0 : 3.5;
        List<class_1309> hits = foes(level, p, g, r);
        Set<class_1309> primed = primed(level, hits);
        for (class_1309 e : hits) {
            if (primed.contains(e)) {
                shatter(level, p, e, pw);
            }
            deal(level, p, e, 18f * pw, true);
            rime(level, p, e, 2);
            e.method_5762(0.0, 0.9, 0.0);
            e.field_6037 = true;
            u.resonate(4f);
        }
        // The wielder is thrown up and cushioned against the fall.
        class_243 v = p.method_18798();
        // The wielder keeps 30% of horizontal speed, is launched at 0.85 upward, then gets
        // class_1294.field_5906 for 30 ticks.
        p.method_18800(v.field_1352 * 0.3, 0.85, v.field_1350 * 0.3);
        p.field_6037 = true;
        p.method_38785();
        p.method_6092(new class_1293(class_1294.field_5906, 30, 0,
                true, false));
        Vfx.pillar(level, g, FROST, 6.0, 1.2);
        Vfx.heavyImpact(level, g, FROST, 1.2);
        Vfx.nova(level, at.method_1031(0.0, 0.5, 0.0), FROST, r);
        Vfx.shards(level, at.method_1031(0.0, 1.0, 0.0), CORE, 24, 0.8);
        spikeRing(level, g, 0.7 * r, 6, 2.2, 0.35, false);
        Vfx.debris(level, at.method_1031(0.0, 1.0, 0.0), SNOW, CORE, 20, 0.6);
        GearKit.kick(level, p, 0.4);
        sfx(level, at, "weapon.glacial_lance.erupt", 1.6f, 1.0f);
    }

    // Passive - impaling frost
    static void impalingFrost(class_3218 level, class_1309 a,
            class_1309 t, class_1799 stack) {
        class_1657 p = a instanceof class_1657 real ? real : null;
        // The count is read before this hit's rime, so the pierce needs three stacks already
        // present; the hit that brings a target to three does not pierce yet.
        int before = stacks(level, t);
        rime(level, p, t, 1, MAX_RIME);
        GearKit.hitSpark(level, t, FROST);
        // Only players trigger the pierce, at most once per 10 ticks through the PIERCE cooldown.
        if (p != null && before >= 3 && GearState.of(p).ready(PIERCE)) {
            // At three or more stacks the hit pierces through to whatever
            // stands behind the target.
            GearState.of(p).cooldown(PIERCE, 10);
            class_243 c = center(t);
            class_243 dir = GearKit.flatLook(p);
            // The pierce runs from the target's centre along the wielder's flat look for 4 plus
            // half the target's width: a target 0.6 wide gives 4.3.
            double reach = 4f + t.method_17681() / 2.0f;
            class_243 end = c.method_1019(dir.method_1021(reach));
            for (class_1309 e : GearKit.alongLine(level, p, c, dir, reach,
                    0.8)) {
                if (e != t) {
                    // Pierce damage is a flat 6, not scaled by power, and the struck target itself
                    // is excluded.
                    deal(level, p, e, 6f, false);
                    rime(level, p, e, 1);
                }
            }
            Vfx.beam(level, c, end, FROST, 0.3, 4);
            Vfx.streaks(level, c, dir, FROST, 8);
            Vfx.shards(level, end, CORE, 6, 0.3);
            GearKit.procSound(level, t, "glacial_lance");
        }
    }

    // Repeater - icicle barrage
    static boolean icicleBarrage(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        float pw = u.power();
        // Normal casts fire 3 volleys and empowered ones 5, three ticks apart (0, 3, 6, 9, 12);
        // empowered shards also pass through one extra target.
        int rounds = u.empowered() ? 5 : 3;
        int pierce = u.empowered() ? 1 : 0;
        // The first volley fires at once; later ones go through the scheduler and are dropped if
        // alive() fails for the wielder.
        volley(level, p, pw, pierce, 0);
        for (int k = 1; k < rounds; k++) {
            int round = k;
            later(level, p, 3 * k,
                    () -> volley(level, p, pw, pierce, round));
        }
        return true;
    }

    // One burst of two shards. They share one set, so a target is rimed only
    // once per volley, and the impact sound plays once.
    private static void volley(class_3218 level, class_1657 p, float pw,
            int pierce, int round) {
        // rimed and sounded belong to this volley only; every volley makes fresh ones, so a target
        // can gain one stack per volley.
        Set<class_1309> rimed = new HashSet<>();
        boolean[] sounded = {false};
        class_5819 rnd = level.method_8409();
        class_243 tip = GearKit.tip(p);
        for (int side = -1; side <= 1; side += 2) {
            // The two shards leave 3 degrees either side of the aim with random spread of up to 1
            // degree in yaw and 0.6 in pitch, velocity scaled by 2.4, for 14 ticks.
            float yaw = p.method_36454() + side * 3
                    + (rnd.method_43057() - 0.5f) * 2f;
            float pitch = p.method_36455() + (rnd.method_43057() - 0.5f) * 1.2f;
            Shard s = shard(level, p, tip,
                    class_243.method_1030(pitch, yaw).method_1021(2.4), 14, 0.6);
            s.pierce = pierce;
            s.onHit = (sh, e, at) -> {
                // Damage lands on every hit; only the rime is limited to once per volley.
                deal(level, p, e, 5f * pw, false);
                if (rimed.add(e)) {
                    rime(level, p, e, 1);
                }
                Vfx.impact(level, at, FROST, 0.35);
                Vfx.shards(level, at, CORE, 4, 0.3);
                GearState.of(p).addResonance("icicle_repeater", 2f);
                if (!sounded[0]) {
                    sounded[0] = true;
                    sfx(level, at, "bolt.ice.impact", 0.6f, 1.2f);
                }
            };
            // The end burst plays only when the shard stopped on a block; expiring in the air
            // shows nothing.
            s.onEnd = (sh, e, at) -> {
                if (sh.blocked) {
                    Vfx.shards(level, at, CORE, 5, 0.25);
                    Vfx.glint(level, at, CORE, 0.6);
                }
            };
        }
        GearKit.muzzle(level, p, FROST, 0.8);
        Vfx.streaks(level, tip, p.method_5720(), FROST, 4);
        // Only follow-up volleys play the launch sound here; round 0 plays none from this method.
        if (round > 0) {
            sfx(level, p.method_73189(), "bolt.ice.launch", 0.6f, 1.35f);
        }
    }

    // Alternate - frozen prison
    static boolean frozenPrison(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        float pw = u.power();
        boolean emp = u.empowered();
        // One slow comet shard, the look scaled by 1.0, radius 1, lasting 28 ticks; it homes
        // gently at a 0.08 blend only when a look target was found at cast.
        Shard s = shard(level, p, GearKit.tip(p), p.method_5720().method_1021(1.0), 28, 1.0);
        s.comet = true;
        s.target = GearKit.lookTarget(level, p, 28.0);
        s.homing = s.target != null ? 0.08 : 0.0;
        s.fx = sh -> {
            if (sh.age % 3 == 0) {
                Vfx.flare(level, sh.pos, GLOW, 1.3, 4);
                Vfx.sparks(level, sh.pos, CORE, 2, 0.1, 0.12);
            }
        };
        // An entity hit calls prison with that entity; ending on a block or by age calls prison
        // with null, so the blast still happens without a freeze.
        s.onHit = (sh, e, at) -> prison(level, p, e, at, pw, emp);
        s.onEnd = (sh, e, at) -> prison(level, p, null, at, pw, emp);
        GearKit.muzzle(level, p, FROST, 1.1);
        return true;
    }

    // A direct hit freezes the struck target solid; everything in the blast
    // takes damage, and everything but the struck target takes three stacks.
    private static void prison(class_3218 level, class_1657 p,
            @Nullable class_1309 struck, class_243 at, float pw, boolean emp) {
        if (struck != null) {
            // The struck target is frozen before the blast damage; rime would be refused while it
            // is frozen anyway.
            freeze(level, p, struck);
        }
        for (class_1309 e : foes(level, p, at, 3.5)) {
            deal(level, p, e, 8f * pw, false);
            if (e != struck) {
                rime(level, p, e, 3);
            }
            // Resonance goes to the repeater for each foe in the blast, four apiece.
            GearState.of(p).addResonance("icicle_repeater", 4f);
        }
        class_243 g = ground(level, at);
        Vfx.nova(level, at, FROST, 3.5);
        Vfx.shards(level, at, CORE, 20, 0.7);
        Vfx.groundCrack(level, g, 3.5, FROST);
        Vfx.debris(level, at, SNOW, CORE, 14, 0.4);
        sfx(level, at, "bolt.ice.impact", 1.2f, 0.8f);
        if (emp) {
            Vfx.ward(level, g, 3.5, FROST, 80);
            // Empowered prisons leave a zone pulsing at 20, 40, 60 and 80 ticks; each pulse gives
            // foes within 3.5 of the ground point a stack and class_1294.field_5909 at amplifier 2
            // for 30 ticks.
            repeat(level, p, 20, 20, 4, i -> {
                for (class_1309 e : foes(level, p, g, 3.5)) {
                    rime(level, p, e, 1);
                    e.method_37222(new class_1293(class_1294.field_5909,
                            30, 2), p);
                }
                Vfx.ring(level, g.method_1031(0.0, 0.05, 0.0), GLOW, 3.5, 12);
                Vfx.debris(level, g.method_1031(0.0, 2.0, 0.0), SNOW, CORE, 6, 0.1);
            });
        }
    }

    // Charged cast - winter's crown
    static boolean wintersCrown(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        // main is the entity looked at within 40 blocks, else the best aim-assisted enemy within
        // 32; the pool is every enemy within 10 of main, or of the looked-at point when there is
        // none.
        class_1309 main = GearKit.lookTarget(level, p, 40.0);
        if (main == null) {
            main = nearAim(level, p, 32.0, 0.8);
        }
        class_243 centre = main != null ? main.method_73189()
                : GearKit.lookPoint(level, p, 40.0);
        List<class_1309> pool = new ArrayList<>(
                GearKit.enemies(level, p, centre, 10.0));
        // main is added if the search did not return it, and after sorting by squared distance to
        // centre it is moved to the front so the first spear always goes to it.
        if (main != null && !pool.contains(main)) {
            pool.add(main);
        }
        // With an empty pool the cast fails and returns false.
        if (pool.isEmpty()) {
            return false;
        }
        pool.sort(Comparator.comparingDouble(e -> e.method_73189().method_1025(centre)));
        if (main != null) {
            pool.remove(main);
            pool.add(0, main);
        }
        float pw = u.power();
        boolean emp = u.empowered();
        // Spear count is the charge level plus two when empowered; targets repeat round robin, so
        // 5 spears over a pool of 2 go to indexes 0, 1, 0, 1, 0.
        int n = u.charge() + (emp ? 2 : 0);
        class_243 crown = crownCentre(p);
        Vfx.flare(level, crown, CORE, 2.5, 8);
        Vfx.ring(level, crown, GLOW, 2.0, 10);
        Vfx.streaks(level, crown, UP, FROST, 8);
        GearKit.kick(level, p, 0.2);
        // Spear 0 launches at once and spear k at tick 2k. crownHover only draws slots while the
        // weapon is in use, so each waiting slot is redrawn every 2 ticks from tick 2; spear 3
        // hangs at ticks 2 and 4 and launches at 6.
        spear(level, p, 0, pool.get(0), pool, pw, emp);
        for (int k = 1; k < n; k++) {
            int slot = k;
            class_1309 target = pool.get(k % pool.size());
            // Shards still waiting keep hanging in their slot until launched.
            repeat(level, p, 2, 2, k - 1, i -> hang(level, p, slot));
            later(level, p, 2 * k, () -> spear(level, p, slot, target, pool,
                    pw, emp));
        }
        return true;
    }

    private static void spear(class_3218 level, class_1657 p, int slot,
            class_1309 target, List<class_1309> pool, float pw,
            boolean emp) {
        class_243 from = crownSlot(level, p, slot);
        // The launch direction points from the crown centre out through this shard's slot,
        // flattened; a zero offset falls back to the flat look.
        class_243 out = from.method_1020(crownCentre(p)).method_61890();
        out = out.method_1027() > 0.0001 ? out.method_1029() : GearKit.flatLook(p);
        // Launch velocity is a small outward push plus 0.9 upward; after a 3-tick delay homing
        // blends 30% toward the target each tick while speed climbs 0.2 per tick from 1.2 up to
        // 2.2.
        Shard s = shard(level, p, from, out.method_1021(0.2).method_1031(0.0, 0.9, 0.0), 40,
                0.8);
        s.comet = true;
        s.target = target;
        // pool lets step() retarget to the first live entry if the chosen target dies, which is
        // main while main lives.
        s.pool = pool;
        s.homing = 0.3;
        s.homingDelay = 3;
        s.speed = 1.2;
        s.maxSpeed = 2.2;
        s.accel = 0.2;
        s.onHit = (sh, e, at) -> spearHit(level, p, e, at, pw, emp);
        // A spear stopped by a block within 1.5 of its still-living target's box counts as a hit
        // on that target; otherwise it only splashes.
        s.onEnd = (sh, e, at) -> {
            class_1309 t = sh.target;
            boolean near = sh.blocked && t != null && t.method_5805()
                    && boxDist(t.method_5829(), at) < 1.5;
            spearHit(level, p, near ? t : null, at, pw, emp);
        };
        Vfx.flare(level, from, CORE, 1.0, 5);
        Vfx.shards(level, from, CORE, 3, 0.2);
        sfx(level, from, "bolt.ice.launch", 0.7f, 1.1f + 0.05f * slot);
    }

    private static void spearHit(class_3218 level, class_1657 p, @Nullable class_1309 main,
            class_243 at, float pw, boolean emp) {
        if (main != null) {
            // The brittle check here is made directly, without a snapshot, because each spear
            // handles one main target and shatter comes before the spear's own damage and rime.
            if (brittle(level, main)) {
                shatter(level, p, main, pw);
            }
            deal(level, p, main, 12f * pw, false);
            rime(level, p, main, 2);
        }
        // The spear splashes everything near the impact.
        for (class_1309 e : foes(level, p, at, 1.5)) {
            if (e != main) {
                deal(level, p, e, 6f * pw, false);
            }
        }
        Vfx.impact(level, at, FROST, 0.7);
        Vfx.shards(level, at, CORE, 12, 0.5);
        Vfx.glint(level, at, CORE, 1.0);
        sfx(level, at, "bolt.ice.impact", 1.0f, 1.1f);
        if (emp) {
            class_243 g = ground(level, at);
            Vfx.pillar(level, g, FROST, 2.5, 0.35);
            // Empowered spears raise a pillar on the ground below that throws up and damages foes
            // within 1.5 again, which can include the main target.
            for (class_1309 e : foes(level, p, g, 1.5)) {
                e.method_5762(0.0, 0.6, 0.0);
                e.field_6037 = true;
                deal(level, p, e, 6f * pw, false);
            }
        }
    }

    // Per-charge: the crown fills, one shard at a time.
    static void crownLevel(class_3218 level, class_1657 p, WeaponKit w,
            int lvl, boolean max) {
        // Level lvl lights slot lvl - 1, so the first charge level fills slot 0, the slot the
        // first spear launches from.
        class_243 pos = crownSlot(level, p, lvl - 1);
        Vfx.flare(level, pos, CORE, 1.0, 6);
        Vfx.shards(level, pos, CORE, 4, 0.15);
        Vfx.ring(level, p.method_73189().method_1031(0.0, 0.05, 0.0), GLOW,
                0.8 + 0.4 * lvl, 8);
        if (max) {
            Vfx.runeCircle(level, ground(level, p.method_73189()), 2.2, FROST, 40,
                    0.06f, Vfx.Rune.GLYPH);
            Vfx.glint(level, crownCentre(p), CORE, 1.2);
        }
    }

    // Passive - quick reload
    static void quickReload(class_3218 level, class_1309 a,
            class_1309 t, class_1799 stack) {
        class_1657 p = a instanceof class_1657 real ? real : null;
        // Stacks are added for any attacker; the cooldown cut below needs a player.
        rime(level, p, t, 1, MAX_RIME);
        GearKit.hitSpark(level, t, FROST);
        if (p == null) {
            return;
        }
        GearState state = GearState.of(p);
        // Each hit takes 20 ticks off the primary cooldown but leaves at least 1: 50 remaining
        // becomes 30, 15 becomes 1; a ready primary is left alone.
        int left = state.remaining("icicle_repeater.primary");
        if (left > 0) {
            state.cooldown("icicle_repeater.primary", Math.max(1, left - 20));
            GearKit.procSound(level, t, "icicle_repeater");
            Vfx.glint(level, GearKit.tip(p), CORE, 0.8);
        }
    }

    // The visible enemy whose box lies closest to the look direction - aim
    // assist for the crown when no target is looked at directly.
    private static @Nullable class_1309 nearAim(class_3218 level, class_1657 p, double range, double minDot) {
        // Candidates are enemies within 0.75 range of the aim ray's midpoint. Each box centre is
        // projected onto the ray, clamped to 0..range, and that ray point is clamped into the box
        // to get the box point nearest the ray.
        class_243 eye = GearKit.eye(p);
        class_243 look = p.method_5720();
        class_1309 best = null;
        double bestDot = minDot;
        for (class_1309 e : GearKit.enemies(level, p,
                eye.method_1019(look.method_1021(range / 2)), range * 0.75)) {
            class_238 box = e.method_5829();
            class_243 ray = eye.method_1019(look.method_1021(class_3532.method_15350(box.method_1005()
                    .method_1020(eye).method_1026(look), 0, range)));
            class_243 to = new class_243(
                    class_3532.method_15350(ray.field_1352, box.field_1323, box.field_1320),
                    class_3532.method_15350(ray.field_1351, box.field_1322, box.field_1325),
                    class_3532.method_15350(ray.field_1350, box.field_1321, box.field_1324)).method_1020(eye);
            double d = to.method_1033();
            // dot is the cosine between the look and the direction to that point, with a point at
            // the eye counted as straight ahead; the largest cosine above minDot wins, so 0.8
            // admits targets within about 37 degrees.
            double dot = d < 0.001 ? 1 : to.method_1026(look) / d;
            // A candidate must also be within range and pass p.method_6057(e).
            if (d <= range && dot > bestDot && p.method_6057(e)) {
                best = e;
                bestDot = dot;
            }
        }
        return best;
    }

    private static class_243 crownCentre(class_1657 p) {
        // The crown hangs 0.9 above the top of the player's height.
        return p.method_73189().method_1031(0.0, p.method_17682() + 0.9, 0.0);
    }

    private static class_243 crownSlot(class_3218 level, class_1657 p, int k) {
        // The crown turns 12 degrees every 2 ticks (integer division of the level's method_75260),
        // slots 0-4 sit 72 degrees apart, and slots 5 and up are offset 36 to fall between them:
        // slot 5 at 36, slot 6 at 108, all 0.9 from crownCentre.
        double deg = (level.method_75260() / 2) * 12 +
                (k < 5 ? k * 72 : (k - 5) * 72 + 36);
        double a = Math.toRadians(deg);
        return crownCentre(p).method_1031(Math.cos(a) * 0.9, 0.0, Math.sin(a) * 0.9);
    }

    // Armor set bonuses

    private static void rimeCarapace(class_3218 level, class_1657 p, int pieces) {
        // The wearer never builds up vanilla freezing.
        p.method_32317(0);
        if (p.method_24828()) {
            frostWalk(level, p);
        }
        // Checked every 20 ticks: the carapace is granted as class_1294.field_5898 for 2400 ticks
        // when its cooldown is ready and the player lacks the effect; the UUID goes into CARAPACE
        // so wyrmscaleHurt knows the effect came from here.
        if (level.method_75260() % 20 == 0
                && GearState.of(p).ready(CARAPACE_KEY)
                && !p.method_6059(class_1294.field_5898)) {
            p.method_6092(new class_1293(
                    class_1294.field_5898, 2400, 0, true, false, true));
            CARAPACE.add(p.method_5667());
            Vfx.shieldBubble(level, p.method_73189().method_1031(0.0, 1.0, 0.0), 1.2, FROST,
                    16);
            Vfx.shards(level, chest(p), CORE, 6, 0.3);
            sfx(level, p.method_73189(), "weapon.rimebreaker_axe.freeze", 0.5f,
                    1.4f);
        }
    }

    private static void frostWalk(class_3218 level, class_1657 p) {
        // Still water source blocks around the feet freeze over.
        class_2338 c = p.method_24515().method_10074();
        class_2680 ice = class_2246.field_10110.method_9564();
        for (class_2338 q : class_2338.method_10097(c.method_10069(-2, 0, -2),
                c.method_10069(2, 0, 2))) {
            if (q.method_10262(c) > 6.5) {
                continue;
            }
            class_2680 s = level.method_8320(q);
            if (s.method_27852(class_2246.field_10382) && s.method_26227().method_15771()
                    && level.method_8320(q.method_10084()).method_26215()
                    && level.method_8628(ice, q, class_3726.method_16194())) {
                level.method_8501(q.method_10062(), ice);
            }
        }
    }

    private static void permafrost(class_3218 level, class_1657 p, int pieces) {
        long t = level.method_75260();
        // Snow drifts every 10 ticks; the rime aura pulses every 40.
        if (t % 10 == 0) {
            Vfx.debris(level, p.method_73189().method_1031(0.0, 2.2, 0.0), SNOW, CORE, 2,
                    0.05);
        }
        if (t % 40 == 0) {
            boolean any = false;
            // Each foe within 5 gets one stack capped at three; a foe already at four keeps its
            // stacks and its expiry is refreshed, since rime still accepts the call and returns
            // the unchanged count.
            for (class_1309 e : foes(level, p, p.method_73189(), 5)) {
                int before = stacks(level, e);
                // Capped at three stacks, so the aura alone never freezes.
                if (rime(level, p, e, 1, 3) > before) {
                    any = true;
                }
            }
            if (any) {
                Vfx.ring(level, p.method_73189().method_1031(0.0, 0.05, 0.0), GLOW, 5, 16);
            }
        }
    }

    /**
     * Breaks the carapace once its absorption is used up; with four pieces,
     * also rimes whoever hurt the wearer.
     */
    private static void wyrmscaleHurt(class_3218 level, class_1657 p,
            @Nullable class_1309 attacker, class_1282 source,
            float taken, int pieces) {
        // Only players in CARAPACE qualify, and only once p.method_6067() is zero or less after
        // the hit; CARAPACE_KEY then goes on a 240-tick cooldown, so rimeCarapace's 20-tick check
        // cannot regrant it before then.
        if (CARAPACE.contains(p.method_5667())
                && p.method_6067() <= 0) {
            CARAPACE.remove(p.method_5667());
            GearState.of(p).cooldown(CARAPACE_KEY, 240);
            class_243 chest = chest(p);
            // The burst deals a flat 4 to foes within 3, one stack each, and knocks them away.
            for (class_1309 e : foes(level, p, p.method_73189(), 3)) {
                deal(level, p, e, 4f, false);
                rime(level, p, e, 1);
                GearKit.knockAway(e, p.method_73189(), 0.6, 0.2);
            }
            Vfx.shards(level, chest, CORE, 18, 0.7);
            Vfx.debris(level, chest, SNOW, CORE, 12, 0.4);
            Vfx.flare(level, chest, GLOW, 1.8, 6);
            sfx(level, p.method_73189(), "weapon.rimebreaker_axe.shatter", 0.8f,
                    1.3f);
        }
        // Four pieces: the attacker is rimed, and slowed when striking in melee.
        if (pieces >= 4 && attacker != null && attacker.method_5805()) {
            GearState state = GearState.of(p);
            // Melee means source.method_5526() is the attacker itself; otherwise the retort needs
            // method_5858 at most 144, which is 12 squared.
            boolean melee = source.method_5526() == attacker;
            if (state.ready(RETORT)
                    && (melee || attacker.method_5858(p) <= 144)) {
                // RETORT limits this to once per 10 ticks; melee attackers take two stacks and
                // class_1294.field_5909 at amplifier 1 for 60 ticks, others one stack.
                state.cooldown(RETORT, 10);
                if (melee) {
                    rime(level, p, attacker, 2, MAX_RIME);
                    attacker.method_37222(new class_1293(
                            class_1294.field_5909, 60, 1), p);
                } else {
                    rime(level, p, attacker, 1, MAX_RIME);
                }
                class_243 chest = chest(p);
                // Streaks point from the wearer's chest toward the attacker; when the two coincide
                // the flat look is used, avoiding normalising a zero vector.
                class_243 to = center(attacker).method_1020(chest);
                Vfx.streaks(level, chest,
                        to.method_1027() > 0.0001 ? to.method_1029()
                                : GearKit.flatLook(p),
                        FROST, 6);
                GearKit.proc(level, attacker, FROST);
                Vfx.shards(level, center(attacker), CORE, 6, 0.35);
                sfx(level, attacker.method_73189(), "weapon.glacial_lance.proc",
                        0.7f, 1.2f);
            }
        }
    }

    // Armor active - absolute zero
    static boolean absoluteZero(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        // The zone centre is fixed where the wielder stood, dropped to the ground, for the whole
        // effect.
        class_243 feet = ground(level, p.method_73189());
        class_243 chest = feet.method_1031(0.0, 1.2, 0.0);
        // For the 16-tick wind-up the wielder holds class_1294.field_5907 at amplifier 2 and
        // class_1294.field_5909 at amplifier 6.
        p.method_6092(new class_1293(class_1294.field_5907, 16, 2,
                true, false));
        p.method_6092(new class_1293(class_1294.field_5909, 16, 6, true,
                false));

        // The circle is telegraphed while the cold gathers, and the wielder
        // spreads wings twice.
        Vfx.telegraphCircle(level, feet, 8.0, 16, FROST);
        Vfx.runeCircle(level, feet, 8.0, FROST, 36, 0.08f,
                Vfx.Rune.GLYPH);
        Vfx.chargeUp(level, chest, FROST, 16);
        Vfx.gather(level, chest, FROST, 6.0, 16);
        wings(level, p, 3.2, 110f);
        // The second wing sweep, at tick 8, is longer and wider than the first.
        later(level, p, 8, () -> wings(level, p, 3.8, 130f));

        // After 16 ticks the blast lands; targets that were brittle shatter
        // first.
        later(level, p, 16, () -> {
            // Everything within 8 is hit: brittle targets shatter at power 1, then each takes a
            // flat 20 and five stacks, freezing any target not thawing or a wyrm; a target
            // shattered here is still thawing and stops at four.
            List<class_1309> hits = foes(level, p, feet, 8);
            Set<class_1309> primed = primed(level, hits);
            for (class_1309 e : hits) {
                if (primed.contains(e)) {
                    shatter(level, p, e, 1.0f);
                }
                deal(level, p, e, 20f, false);
                rime(level, p, e, 5);
                GearKit.knockAway(e, feet, 0.6, 0.3);
            }
            Vfx.nova(level, chest, FROST, 8);
            Vfx.heavyImpact(level, feet, FROST, 2.0);
            Vfx.groundCrack(level, feet, 8.0, FROST);
            Vfx.debris(level, chest, SNOW, CORE, 30, 0.6);
            Vfx.shards(level, chest, CORE, 30, 0.9);
            sfx(level, feet, "weapon.rimebreaker_axe.zero", 2.0f, 0.9f);
            Vfx.vortex(level, feet, 7.0, 6.0, FROST, 120);

            // The zone pulses six times: foes inside take damage and rime,
            // and the wielder inside gets speed and resistance.
            repeat(level, p, 20, 20, 6, i -> {
                for (class_1309 e : foes(level, p, feet, 7.0)) {
                    deal(level, p, e, 3f, false);
                    rime(level, p, e, 1);
                }
                if (p.method_73189().method_1025(feet) <= 49) {
                    p.method_6092(new class_1293(
                            class_1294.field_5904, 30, 1, true, false));
                    p.method_6092(new class_1293(
                            class_1294.field_5907, 30, 0, true, false));
                }
                Vfx.ring(level, feet.method_1031(0.0, 0.05, 0.0), GLOW, 7.0, 20);
                Vfx.debris(level, feet.method_1031(0.0, 3.0, 0.0), SNOW, CORE, 10, 0.2);
            });
        });
        return true;
    }

    /** Two sweeps from behind the shoulders, one to each side. */
    private static void wings(class_3218 level, class_1657 p, double reach,
            float arc) {
        class_243 shoulders = p.method_73189().method_1031(0.0, 1.5, 0.0);
        // Both arcs start from behind the wielder, turned 60 degrees to each side, with opposite
        // tilts.
        float back = p.method_36454() + 180f;
        Vfx.slashArc(level, shoulders, back + 60, -10f, 60f, reach, FROST,
                arc);
        Vfx.slashArc(level, shoulders, back - 60, -10f, -60f, reach, FROST,
                arc);
    }

    // Rime - per-entity frost stacks.

    /** One target's rime stacks and the freeze timers that follow them. */
    private static final class Rime {
        /**
         * stacks only counts while expires lies ahead; entry() zeroes it lazily once that tick
         * passes.
         */
        int stacks;
        /** When the current stacks expire - re-applying restarts it. */
        long expires;
        /** Frozen until this tick; no rime lands meanwhile. */
        long frozenUntil;
        /** Shatterable until this tick. */
        long brittleUntil;
        /** Until this tick rime caps at four, so the target cannot refreeze. */
        long thawUntil;
    }

    /** Weak keys, so entities that are gone drop out on their own. */
    private static final Map<class_1309, Rime> RIME = new WeakHashMap<>();

    /** Lay rime on a target, up to the full cap. */
    private static int rime(class_3218 level, @Nullable class_1657 src, class_1309 t, int amount) {
        return rime(level, src, t, amount, MAX_RIME);
    }

    /** Freeze a target solid at once; wyrms only take three stacks instead. */
    static void freeze(class_3218 level, @Nullable class_1657 src, class_1309 t) {
        // The source itself, dead entities and those passing method_7325 are ignored.
        if (t == src || !t.method_5805() || t.method_7325()) {
            return;
        }
        if (isWyrm(t)) {
            rime(level, src, t, 3, 3); // strong, never solid
            return;
        }
        // An already frozen target is left alone, so freeze never extends a running freeze; unlike
        // rime it ignores the thaw window, so a direct prison hit can refreeze a target that
        // stacks could not.
        Rime r = entry(level, t, true);
        if (r.frozenUntil <= level.method_75260()) {
            freezeSolid(level, t, r);
        }
    }

    /**
     * Lay rime on a target, at most up to cap. Returns the stacks now present.
     * Frozen targets refuse it, thawing targets cap at four and wyrms at
     * three; reaching five freezes the target solid.
     */
    static int rime(class_3218 level, @Nullable class_1657 src, class_1309 t, int amount,
                                 int cap) {
        if (t == src || !t.method_5805() || t.method_7325()
                || amount <= 0) {
            // Returns 0 for the source itself, dead or method_7325 targets and non-positive
            // amounts, without creating an entry.
            return 0;
        }
        long now = level.method_75260();
        Rime r = entry(level, t, true);
        // Frozen targets take nothing and keep all their timers.
        if (r.frozenUntil > now) {
            return 0;
        }
        // The effective cap is the smallest of cap, five, four while thawing and three for wyrms.
        int max = Math.min(cap, MAX_RIME);
        if (r.thawUntil > now) {
            max = Math.min(max, MAX_RIME - 1);
        }
        if (isWyrm(t)) {
            max = Math.min(max, 3);
        }
        int before = r.stacks;
        // Stacks never go down here: 2 stacks plus 4 with cap 5 gives 5 and freezes; 4 stacks with
        // cap 3 stays 4. Every accepted call refreshes the 120-tick expiry, even one that adds
        // nothing.
        int after = Math.max(before, Math.min(max, before + amount));
        r.expires = now + RIME_LIFE;
        if (after >= MAX_RIME) {
            freezeSolid(level, t, r);
            // Reaching five goes straight to freezeSolid, which resets stacks to zero, and reports
            // MAX_RIME rather than the stored count.
            return MAX_RIME;
        }
        r.stacks = after;
        // With no change the effect, freeze ticks and particles are not reapplied.
        if (after == before) {
            return after;
        }
        // Three or more stacks slow the target.
        if (after >= 3) {
            // class_1294.field_5909 lasts 40 ticks at amplifier 0 for three stacks and 1 for four,
            // with src passed as the second argument.
            t.method_37222(new class_1293(class_1294.field_5909,
                    40, after >= 4 ? 1 : 0), src);
        }
        // Vanilla freeze ticks climb with the stacks.
        if (t.method_32316()) {
            // At least 28 per stack, so three stacks give 84; a higher existing value is kept.
            t.method_32317(Math.max(t.method_32312(), 28 * after));
        }
        class_243 c = center(t);
        Vfx.ring(level, t.method_73189().method_1031(0.0, 0.05, 0.0), GLOW,
                0.5 + 0.15 * after + t.method_17681() * 0.5, 10);
        Vfx.shards(level, c, CORE, after + 1, 0.2);
        if (after >= 3) {
            Vfx.debris(level, c, SNOW, CORE, 2 + after, 0.12);
        }
        return after;
    }

    private static void freezeSolid(class_3218 level, class_1309 t,
            Rime r) {
        long now = level.method_75260();
        boolean boss = isBoss(t);
        boolean player = t instanceof class_1657;
        // Freeze length d is 20 ticks for bosses and players, 25 when method_32316 is false,
        // otherwise 50.
        int d = boss ? 20 : player ? 20 : !t.method_32316() ? 25 : 50;
        // Stacks reset and expire now; the target is frozen for d, brittle 20 ticks beyond, and
        // thawing 120 more (240 for bosses). A normal mob frozen at tick 1000 is frozen to 1050,
        // brittle to 1070 and cannot refreeze through stacks until 1170.
        r.stacks = 0;
        r.expires = now;
        r.frozenUntil = now + d;
        r.brittleUntil = now + d + 20;
        // Bosses take longer to thaw before rime can freeze them again.
        r.thawUntil = now + d + (boss ? 240 : 120);
        if (boss) {
            // Bosses and players get class_1294.field_5909 at amplifiers 2 and 3, other mobs
            // amplifier 5 plus class_1294.field_5911 and lose motion; shatter removes the effect
            // at amplifier 2 or more, which all three meet.
            t.method_6092(new class_1293(class_1294.field_5909,
                    d, 2));
        } else if (player) {
            t.method_6092(new class_1293(class_1294.field_5909,
                    d, 3));
        } else {
            t.method_6092(new class_1293(class_1294.field_5909,
                    d, 5));
            t.method_6092(new class_1293(class_1294.field_5911, d, 1));
            // Horizontal motion stops and upward motion is cancelled.
            class_243 v = t.method_18798();
            t.method_18800(0.0, Math.min(0.0, v.field_1351), 0.0);
            t.field_6037 = true;
        }
        if (t.method_32316()) {
            // Adds twice d on top of the value from method_32315.
            t.method_32317(t.method_32315() + 2 * d);
        }
        class_243 c = center(t);
        // An ice shell sized to the target.
        double radius = Math.max(0.8,
                0.5 * Math.max(t.method_17681(), t.method_17682() * 0.6) + 0.35);
        Vfx.shieldBubble(level, c, radius, FROST, d);
        Vfx.shards(level, c, CORE, 14, 0.5);
        Vfx.debris(level, c, SNOW, CORE, 12, 0.3);
        Vfx.glint(level, top(t), CORE, 1.0);
        Vfx.ring(level, t.method_73189().method_1031(0.0, 0.05, 0.0), GLOW,
                1.5 + t.method_17681() * 0.5, 14);
        sfx(level, c, "weapon.rimebreaker_axe.freeze", 1.1f, 1.0f);
    }

    /** Whether the target can be shattered right now. */
    static boolean brittle(class_3218 level, class_1309 t) {
        // entry() with create false may drop a settled entry as a side effect; a missing entry
        // means not brittle.
        Rime r = entry(level, t, false);
        return r != null && r.brittleUntil > level.method_75260();
    }

    static int stacks(class_3218 level, class_1309 t) {
        // Returns the count after lazy expiry, 0 when no entry exists.
        Rime r = entry(level, t, false);
        return r == null ? 0 : r.stacks;
    }

    /**
     * Break a brittle target's ice: ends the freeze and the brittle window,
     * deals bonus damage to the target and splash damage and rime around it.
     * Returns whether anything shattered.
     */
    static boolean shatter(class_3218 level, class_1657 p, class_1309 t, float power) {
        long now = level.method_75260();
        Rime r = entry(level, t, false);
        // Returns false without creating an entry unless the target is alive and inside its
        // brittle window.
        if (r == null || r.brittleUntil <= now || !t.method_5805()) {
            return false;
        }
        // Clearing brittleUntil lets each freeze shatter once; thawUntil is left untouched, so
        // stacks still cannot refreeze the target until it runs out.
        r.brittleUntil = 0;
        // Ends any remaining freeze now, so rime can land again straight after.
        r.frozenUntil = Math.min(r.frozenUntil, now);
        // The strong slowness from the freeze is lifted.
        class_1293 slow = t.method_6112(class_1294.field_5909);
        if (slow != null && slow.method_5578() >= 2) {
            t.method_6016(class_1294.field_5909);
        }
        if (t.method_32316()) {
            t.method_32317(0);
        }
        class_243 c = center(t);
        class_243 feet = t.method_73189();
        // The target takes 12 times power; neighbours within 2.5 plus half its width take 6 times
        // power and one stack, while the target itself gets no stack here.
        deal(level, p, t, 12f * power, false);
        for (class_1309 e : foes(level, p, feet, 2.5 + t.method_17681() / 2.0f)) {
            if (e != t) {
                deal(level, p, e, 6f * power, false);
                rime(level, p, e, 1);
            }
        }
        Vfx.heavyImpact(level, feet, FROST, 0.8);
        Vfx.shards(level, c, CORE, 24, 0.9);
        Vfx.debris(level, c, SNOW, CORE, 16, 0.5);
        Vfx.glint(level, c, CORE, 1.4);
        Vfx.ring(level, feet.method_1031(0.0, 0.05, 0.0), GLOW,
                2.5 + t.method_17681() * 0.5, 12);
        sfx(level, c, "weapon.rimebreaker_axe.shatter", 1.3f, 1.0f);
        return true;
    }

    // Those of the hits that are brittle before any damage is dealt.
    private static Set<class_1309> primed(class_3218 level, List<class_1309> hits) {
        // shatter's splash can freeze a neighbour later in the same list; checking brittle at that
        // point would shatter it in the same cast, and the snapshot prevents that.
        Set<class_1309> out = new HashSet<>();
        for (class_1309 e : hits) {
            if (brittle(level, e)) {
                out.add(e);
            }
        }
        return out;
    }

    private static @Nullable Rime entry(class_3218 level, class_1309 t, boolean create) {
        long now = level.method_75260();
        Rime r = RIME.get(t);
        // Expiry is applied on read: stacks past expires drop to zero, and an entry with no stacks
        // and every timer past is removed, so callers never see a settled entry.
        if (r != null && r.expires <= now) {
            r.stacks = 0;
        }
        if (r != null && r.stacks == 0 && r.frozenUntil <= now && r.brittleUntil <= now
                && r.thawUntil <= now) {
            RIME.remove(t);
            r = null;
        }
        // Only rime and freeze create entries; read-only callers pass false and get null.
        if (r == null && create) {
            r = new Rime();
            RIME.put(t, r);
        }
        return r;
    }

    private static boolean isWyrm(class_1309 e) {
        // Compares only the method_12832 part of the entity type's registry id with the string.
        return class_7923.field_41177.method_10221(e.method_5864())
                .method_12832().equals("hrimthane");
    }

    private static boolean isBoss(class_1309 e) {
        // Entities implementing MysticalBoss decide through isBoss(); otherwise only class_1510
        // and class_1528 instances count.
        return e instanceof MysticalBoss boss ? boss.isBoss()
                : e instanceof class_1510 || e instanceof class_1528;
    }

    /**
     * PENDING collects tasks scheduled at any time and tick() moves them into TASKS before running
     * due ones, so a task added while tasks run never joins the list being iterated; shards use
     * NEW_SHARDS the same way.
     */
    private static final List<Task> TASKS = new ArrayList<>(), PENDING = new ArrayList<>();
    private static final List<Shard> SHARDS = new ArrayList<>(), NEW_SHARDS = new ArrayList<>();
    /**
     * UUIDs of players whose current class_1294.field_5898 effect came from the carapace.
     */
    private static final Set<UUID> CARAPACE = new HashSet<>();
    /**
     * Static so that only one instance registers the hooks.
     */
    private static boolean hooked;
    /**
     * Private tick counter, advanced once per server tick and reset on stop; scheduled times use
     * it rather than any level's time.
     */
    private static long clock;

    /**
     * at is the clock value on or after which run executes.
     */
    private record Task(long at, Runnable run) {
    }

    private static void later(class_3218 level, class_1657 p, int ticks, Runnable r) {
        // Delays under one tick become one, so nothing runs in the tick it was scheduled; the
        // wrapper drops the task silently when alive() fails for the player.
        PENDING.add(new Task(clock + Math.max(1, ticks), () -> {
            if (alive(p, level)) {
                r.run();
            }
        }));
    }

    private static void repeat(class_3218 level, class_1657 p, int first, int every, int times,
            IntConsumer step) {
        // Schedules every run up front: run i fires at first + every * i with index i, so (20, 20,
        // 4) fires at 20, 40, 60 and 80.
        for (int i = 0; i < times; i++) {
            final int n = i;
            later(level, p, first + every * i, () -> step.accept(n));
        }
    }

    private static boolean alive(class_1657 p, class_3218 level) {
        return p.method_5805() && !p.method_31481() && p.method_73183() == level;
    }

    /** Called when a shard hits an entity or ends; struck is null on an end. */
    @FunctionalInterface
    private interface OnShard {
        void at(Shard s, @Nullable class_1309 struck, class_243 pos);
    }

    /** A server-side projectile, stepped once per tick. */
    private static final class Shard {
        Shard(class_3218 level, class_1657 owner, class_243 pos, class_243 vel, int life,
                double radius) {
            this.level = level;
            this.owner = owner;
            this.pos = pos;
            this.vel = vel;
            this.life = life;
            this.radius = radius;
            // speed starts as the launch velocity's length and maxSpeed equals it, so a homing
            // shard with no accel set keeps its launch speed.
            speed = vel.method_1033();
            maxSpeed = speed;
        }

        final class_3218 level;
        final class_1657 owner;
        class_243 pos, vel;
        /**
         * age counts ticks stepped; the shard ends once age reaches life.
         */
        int age, life;
        double radius, speed, maxSpeed, accel;
        /**
         * Extra entities the shard may pass through: 0 stops at the first hit, 1 at the second.
         */
        int pierce;
        /**
         * Fraction of velocity blended toward the target each tick; 0 disables homing.
         */
        double homing;
        int homingDelay;
        @Nullable
        class_1309 target;
        @Nullable
        List<class_1309> pool;
        /**
         * Entities already struck, skipped on later ticks so a shard passing through a box hits it
         * once.
         */
        final Set<class_1309> hit = new HashSet<>();
        /**
         * comet selects the trail style; blocked is set when the shard stops on a block.
         */
        boolean comet, blocked;
        @Nullable
        OnShard onHit, onEnd;
        @Nullable
        Consumer<Shard> fx;
    }

    private static Shard shard(class_3218 level, class_1657 owner, class_243 from, class_243 vel,
            int life, double radius) {
        Shard s = new Shard(level, owner, from, vel, life, radius);
        // New shards wait in NEW_SHARDS until the next tick(), so creating one from a callback
        // never changes SHARDS mid-iteration.
        NEW_SHARDS.add(s);
        return s;
    }

    private static void tick(MinecraftServer server) {
        // Each tick advances the clock, runs due tasks, steps shards, draws crowns every 2 ticks
        // and shows rime tells every 10.
        clock++;
        if (!PENDING.isEmpty()) {
            TASKS.addAll(PENDING);
            PENDING.clear();
        }
        if (!TASKS.isEmpty()) {
            List<Task> due = new ArrayList<>();
            // due.add always returns true, so removeIf drops exactly the due tasks while
            // collecting them in list order; they then run after the removal.
            TASKS.removeIf(task -> task.at() <= clock && due.add(task));
            for (Task t : due) {
                // A failing task is logged and skipped without stopping the rest.
                try {
                    t.run().run();
                } catch (RuntimeException ex) {
                    MysticalTerrain.LOGGER.error("Hrimthane gear task failed",
                            ex);
                }
            }
        }
        if (!NEW_SHARDS.isEmpty()) {
            SHARDS.addAll(NEW_SHARDS);
            NEW_SHARDS.clear();
        }
        if (!SHARDS.isEmpty()) {
            Iterator<Shard> it = SHARDS.iterator();
            while (it.hasNext()) {
                Shard s = it.next();
                try {
                    // step returns true when the shard is spent; a throwing shard is logged and
                    // removed as well.
                    if (step(s)) {
                        it.remove();
                    }
                } catch (RuntimeException shardEx) {
                    MysticalTerrain.LOGGER.error("Hrimthane gear shard failed",
                            shardEx);
                    it.remove();
                }
            }
        }
        if (clock % 2 == 0) {
            crownHover(server);
        }
        if (clock % 10 == 0 && !RIME.isEmpty()) {
            // Every tenth call also purges, that is every 100 ticks.
            rimeTells(clock % 100 == 0);
        }
    }

    // Advances a shard one tick; true once it is spent.
    private static boolean step(Shard s) {
        // Shards end silently, without onEnd, once alive() fails for their owner.
        if (!alive(s.owner, s.level)) {
            return true;
        }
        s.age++;

        // Homing, switching to the next live target in the pool if needed
        if (s.homing > 0 && s.age > s.homingDelay) {
            // A dead or removed target is replaced by the first live pool entry, or cleared;
            // without a target the shard flies straight.
            if (s.target != null && (!s.target.method_5805() || s.target.method_31481())) {
                s.target = null;
                if (s.pool != null) {
                    for (class_1309 e : s.pool) {
                        if (e.method_5805() && !e.method_31481()) {
                            s.target = e;
                            break;
                        }
                    }
                }
            }
            if (s.target != null) {
                // Speed grows by accel up to maxSpeed, then velocity is blended by homing toward
                // the target's box centre at that speed.
                s.speed = Math.min(s.maxSpeed, s.speed + s.accel);
                class_243 to = s.target.method_5829().method_1005().method_1020(s.pos);
                if (to.method_1027() > 0.0001) {
                    s.vel = s.vel.method_35590(to.method_1029().method_1021(s.speed), s.homing);
                }
            }
        }

        // Move
        class_243 next = s.pos.method_1019(s.vel);
        // The block ray runs from the current position to the next with the owner as context; a
        // hit moves the segment end to the block.
        class_3965 bh = s.level.method_17742(new class_3959(s.pos, next,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, s.owner));
        boolean wall = bh.method_17783() != class_239.class_240.field_1333;
        class_243 end = wall ? bh.method_17784() : next;
        double seg = end.method_1022(s.pos);

        // Collect enemies whose inflated box the segment crosses, then hit
        // them in order along the path.
        List<class_1309> near = new ArrayList<>();
        List<class_243> points = new ArrayList<>();
        // The search radius around the segment midpoint adds the shard radius, half the segment
        // and a 6-block margin; exact tests then use each box inflated by radius.
        for (class_1309 e : GearKit.enemies(s.level, s.owner,
                s.pos.method_1019(end).method_1021(0.5), s.radius + seg / 2 + 6)) {
            if (s.hit.contains(e)) {
                continue;
            }
            class_238 box = e.method_5829().method_1014(s.radius);
            class_243 at;
            // Starting inside an inflated box hits at the current position; otherwise the
            // segment's entry point into the box is used, and a miss skips the entity.
            if (box.method_1006(s.pos)) {
                at = s.pos;
            } else {
                at = box.method_992(s.pos, end).orElse(null);
            }
            if (at != null) {
                near.add(e);
                points.add(at);
            }
        }
        if (!near.isEmpty()) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < near.size(); i++) {
                order.add(i);
            }
            // Hits are handled nearest entry point first, so pierce counts targets in path order.
            order.sort(Comparator.comparingDouble(i -> points.get(i).method_1025(s.pos)));
            for (int i : order) {
                class_1309 e = near.get(i);
                s.hit.add(e);
                if (s.onHit != null) {
                    s.onHit.at(s, e, points.get(i));
                }
                // pierce drops after each hit and below zero spends the shard at once, without
                // onEnd: pierce 0 stops at the first hit, pierce 1 at the second.
                if (--s.pierce < 0) {
                    return true;
                }
            }
        }

        // A block ends the shard after hits on the reached segment are applied; onEnd gets the
        // block point with struck null and blocked true.
        if (wall) {
            s.blocked = true;
            if (s.onEnd != null) {
                s.onEnd.at(s, null, end);
            }
            return true;
        }
        // The shard moves to next, not a clipped point, since this line is only reached without a
        // block hit.
        s.pos = next;
        if (s.comet) {
            Vfx.meteorTrail(s.level, s.pos, s.vel, FROST);
        } else {
            Vfx.trail(s.level, s.pos, FROST, 0.3);
        }
        if (s.fx != null) {
            s.fx.accept(s);
        }
        // Lifetime expiry calls onEnd at the new position with blocked still false.
        if (s.age >= s.life) {
            if (s.onEnd != null) {
                s.onEnd.at(s, null, s.pos);
            }
            return true;
        }
        return false;
    }

    /** While an icicle repeater is in use, one shard hangs over the head per
     * eight ticks of use, up to five. */
    private static void crownHover(MinecraftServer server) {
        for (class_3222 p : server.method_3760().method_14571()) {
            if (!p.method_5805() || !p.method_6115()
                    || !(p.method_6030().method_7909() instanceof MysticWeapon w)
                    || !"icicle_repeater".equals(w.gearId())) {
                continue;
            }
            // Shard count is use time divided by 8, at most 5: 20 ticks of use shows 2, 40 or more
            // shows 5.
            int n = Math.min(5, p.method_6048() / 8);
            for (int k = 0; k < n; k++) {
                hang(p.method_51469(), p, k);
            }
        }
    }

    private static void hang(class_3218 level, class_1657 p, int k) {
        // Draws one slot as a glint with a thin vertical beam 0.45 above and below.
        class_243 pos = crownSlot(level, p, k);
        Vfx.glint(level, pos, CORE, 0.35);
        Vfx.beam(level, pos.method_1031(0.0, 0.45, 0.0), pos.method_1031(0.0, -0.45, 0.0), FROST,
                0.12);
    }

    /** Visual tells for rimed entities: a glint while brittle, sparks at three
     * or more stacks. When purging, dead and settled entries are dropped. */
    private static void rimeTells(boolean purge) {
        Iterator<Map.Entry<class_1309, Rime>> it = RIME.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_1309, Rime> entry = it.next();
            class_1309 e = entry.getKey();
            Rime r = entry.getValue();
            // Entries whose entity is null, dead, removed or not in a class_3218 level are
            // skipped, and dropped only on purge passes.
            if (e == null || !e.method_5805() || e.method_31481()
                    || !(e.method_73183() instanceof class_3218 level)) {
                if (purge) {
                    it.remove();
                }
                continue;
            }
            long now = level.method_75260();
            // Expiry is read directly rather than through entry(); the brittle glint takes
            // priority over stack sparks, and sparks number stacks minus one.
            int stacks = r.expires > now ? r.stacks : 0;
            if (r.brittleUntil > now) {
                Vfx.glint(level, top(e), CORE, 0.7);
                continue;
            }
            if (stacks >= 3) {
                Vfx.sparks(level, center(e), CORE, stacks - 1, 0.06, 0.12);
                continue;
            }
            // Settled entries are purged; brittle entries and those with three or more stacks
            // already continued above.
            if (purge && stacks == 0 && r.frozenUntil <= now && r.thawUntil <= now) {
                it.remove();
            }
        }
    }

    // Damage, geometry, and world helpers

    private static void reset() {
        TASKS.clear();
        PENDING.clear();
        SHARDS.clear();
        NEW_SHARDS.clear();
        RIME.clear();
        CARAPACE.clear();
        clock = 0;
    }

    private static void deal(class_3218 level, class_1657 p, class_1309 e, float damage, boolean melee) {
        // Dead targets and non-positive damage are ignored; e.field_6008 is zeroed before every
        // hit, including repeated hits on one target in the same tick such as a shatter followed
        // by the ability's own damage.
        if (!e.method_5805() || damage <= 0) {
            return;
        }
        e.field_6008 = 0;
        if (melee) {
            GearKit.strike(level, p, e, damage);
        } else {
            GearKit.magic(level, p, e, damage);
        }
    }

    private static List<class_1309> foes(class_3218 level, class_1657 p, class_243 at, double r) {
        // Queries enemies 5 blocks wider than r, then keeps those whose box comes within r of the
        // point, so a large entity counts when its edge is in range even if its position is not.
        return GearKit.enemies(level, p, at, r + 5).stream()
                .filter(e -> boxDist(e.method_5829(), at) <= r)
                .toList();
    }

    private static double boxDist(class_238 b, class_243 at) {
        // Per axis the gap is how far the point lies outside the box on that side, zero within it;
        // a point 2 beyond maxX and level with the box gives 2, any point inside gives 0.
        double dx = Math.max(Math.max(b.field_1323 - at.field_1352, 0), at.field_1352 - b.field_1320);
        double dy = Math.max(Math.max(b.field_1322 - at.field_1351, 0), at.field_1351 - b.field_1325);
        double dz = Math.max(Math.max(b.field_1321 - at.field_1350, 0), at.field_1350 - b.field_1324);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double flatDist(class_1309 e, class_243 at) {
        double dx = e.method_23317() - at.field_1352, dz = e.method_23321() - at.field_1350;
        // Horizontal distance from the entity's position to the point minus half its width, never
        // below zero: a 0.6-wide mob 4 blocks away gives 3.7.
        return Math.max(0, Math.sqrt(dx * dx + dz * dz) - e.method_17681() / 2.0f);
    }

    private static class_243 center(class_1309 e) {
        return e.method_5829().method_1005();
    }

    private static class_243 top(class_1309 e) {
        return e.method_73189().method_1031(0.0, e.method_17682() + 0.3, 0.0);
    }

    private static class_243 chest(class_1657 p) {
        return p.method_73189().method_1031(0.0, 1.2, 0.0);
    }

    private static class_243 clipTo(class_3218 level, class_1657 p, class_243 from, class_243 dir, double range) {
        // Returns method_17784 of a block ray cast range along dir with the player as context; the
        // lance uses it to stop beams at walls.
        return level.method_17742(new class_3959(from, from.method_1019(dir.method_1021(range)),
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, p)).method_17784();
    }

    private static class_243 ground(class_3218 level, class_243 at) {
        // Scans from 1.5 above down through 11 blocks and falls back to the input point when
        // nothing is found.
        class_243 g = floor(level, at, 1.5, 8);
        return g != null ? g : at;
    }

    // Scans down from `up` above the point for the first collision shape or
    // fluid surface and returns its top; null if nothing is found in range.
    private static @Nullable class_243 floor(class_3218 level, class_243 at, double up, int depth) {
        class_2338.class_2339 q = class_2338.method_49637(at.field_1352, at.field_1351 + up, at.field_1350)
                .method_25503();
        // The scan covers depth plus the rounded-up start offset plus one: up 1.5 with depth 8
        // checks 11 blocks, up 0.6 with depth 3 checks 5.
        int steps = depth + (int) Math.ceil(up) + 1;
        for (int i = 0; i < steps; i++) {
            class_2680 s = level.method_8320(q);
            class_265 shape = s.method_26220(level, q);
            // A block's collision shape wins over its fluid; the height is the block's Y plus the
            // shape's top or the fluid height, keeping the input x and z.
            if (!shape.method_1110()) {
                return new class_243(at.field_1352,
                        q.method_10264() + shape.method_1105(class_2350.class_2351.field_11052), at.field_1350);
            }
            class_3610 f = s.method_26227();
            if (!f.method_15769()) {
                return new class_243(at.field_1352, q.method_10264() + f.method_15763(level, q), at.field_1350);
            }
            q.method_10100(0, -1, 0);
        }
        return null;
    }

    private static void spikeRing(class_3218 level, class_243 center, double radius, int count,
            double height, double width, boolean shards) {
        // A random start angle with even spacing places count pillars around the circle, each
        // dropped onto the ground at its own point.
        double phase = level.method_8409().method_43058() * Math.PI * 2;
        for (int i = 0; i < count; i++) {
            double a = phase + i * Math.PI * 2 / count;
            class_243 rim = ground(level, center.method_1031(Math.cos(a) * radius, 0.0,
                    Math.sin(a) * radius));
            Vfx.pillar(level, rim, FROST, height, width);
            if (shards) {
                Vfx.shards(level, rim.method_1031(0.0, 0.5, 0.0), CORE, 3, 0.35);
            }
        }
    }

    private static void sfx(class_3218 level, class_243 at, String key, float volume, float pitch) {
        // Unknown sound keys are skipped silently; pitch is scaled by 0.95 to 1.05 as method_43057
        // ranges over [0, 1).
        class_3414 e = BossSounds.event(key);
        if (e != null) {
            level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, e, class_3419.field_15248,
                    volume, pitch * (0.95f + level.method_8409().method_43057() * 0.1f));
        }
    }
}
