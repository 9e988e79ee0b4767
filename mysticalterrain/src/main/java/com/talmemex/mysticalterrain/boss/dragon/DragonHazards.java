/*
 * Creates, times and resolves the dragon fight's arena hazards: crystal pulses, ground rifts,
 * falling meteors, a shrinking void edge and shrouded crystals. Each hazard is a small object in
 * its own list, stamped with absolute ticks from the dragon's field_6012 counter. tick() advances
 * each list once per server tick, removing entries when their tick passes. DragonRework supplies
 * the dragon, fight phase, engaged players and damage scaling, and can call meteor, shroud,
 * openRifts, startEdge and stopEdge directly.
 */
package com.talmemex.mysticalterrain.boss.dragon;

import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1510;
import net.minecraft.class_1511;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5819;

// Environmental hazards and pressure systems, owned by DragonRework. This class
// only creates and times them; all damage, pull, and boss-authored visuals still
// flow through DragonFx/Vfx.
final class DragonHazards {
    /**
     * A crystal paired with the absolute tick its blast fires, 20 ticks after its telegraph.
     */
    private record Pulse(class_1511 crystal, int at) {}

    /**
     * Open and close are absolute ticks; opened ensures the opening vortex and sound play only
     * once.
     */
    private static final class Rift {
        final class_243 center;
        final int open;
        final int close;
        boolean opened;

        Rift(class_243 center, int open, int close) {
            this.center = center;
            this.open = open;
            this.close = close;
        }
    }

    /**
     * Until is the absolute tick at which the crystal is unshrouded, unless it is removed sooner.
     */
    private static final class Shroud {
        final class_1511 crystal;
        final int until;

        Shroud(class_1511 crystal, int until) {
            this.crystal = crystal;
            this.until = until;
        }
    }

    /**
     * Age counts ticks since launch; the meteor reaches its target on its 20th tick.
     */
    private static final class Meteor {
        final class_243 from;
        final class_243 to;
        final boolean big;
        int age;

        Meteor(class_243 from, class_243 to, boolean big) {
            this.from = from;
            this.to = to;
            this.big = big;
        }
    }

    private final DragonRework rework;

    /**
     * Replaced wholesale by refreshCrystals every 20 ticks; while it is still empty, startPulses
     * does nothing.
     */
    private List<class_1511> crystals = List.of();
    private final List<Pulse> pulses = new ArrayList<>();
    private final List<Rift> rifts = new ArrayList<>();
    private final List<Meteor> meteors = new ArrayList<>();
    private final List<Shroud> shrouds = new ArrayList<>();
    /**
     * UUIDs of players already shown the edge message during the current edge run.
     */
    private final Set<UUID> warned = new HashSet<>();

    /**
     * Countdown that only decrements on ticks where the fight is active and in phase 2 or later,
     * so the first rifts need 440 such ticks.
     */
    private int nextRifts = 440;
    private boolean edge;
    private int edgeTicks;

    DragonHazards(DragonRework rework) {
        this.rework = rework;
    }

    List<class_1511> crystals() {
        return this.crystals;
    }

    void refreshCrystals(class_3218 level) {
        this.crystals = DragonFx.spikeCrystals(level);
    }

    boolean edgeOn() {
        return this.edge;
    }

    void tick(class_3218 level, class_243 portal, boolean active) {
        class_1510 dragon = this.rework.dragon();
        int now = dragon.field_6012;
        // List order can change on refresh, which shifts each crystal's pulse offset in
        // startPulses.
        if (now % 20 == 0) this.refreshCrystals(level);
        if (active && this.rework.fightPhase() == 0) this.startPulses(level, now);
        this.tickPulses(level, now);
        // The short-circuit keeps the countdown frozen outside active phase 2 and later.
        if (active && this.rework.fightPhase() >= 2 && --this.nextRifts <= 0) this.openRifts(level, portal);
        this.tickRifts(level, now);
        this.tickMeteors(level);
        if (this.edge) this.tickEdge(level, portal);
        this.tickShrouds(level, now);
    }

    /**
     * Shrouded crystals are reverted before the list is dropped. nextRifts, edgeTicks and warned
     * are kept, and startEdge resets the last two.
     */
    void clear() {
        for (Shroud s : this.shrouds) s.crystal.method_5684(false);
        this.shrouds.clear();
        this.pulses.clear();
        this.rifts.clear();
        this.meteors.clear();
        this.edge = false;
    }

    private void startPulses(class_3218 level, int now) {
        for (int i = 0; i < this.crystals.size(); i++) {
            class_1511 c = this.crystals.get(i);
            // Staggers crystals: crystal i fires when (now + 16i) % 160 == 0, so each pulses every
            // 160 ticks, offset 16 ticks per index. For example, i = 1 fires at now = 144.
            if (c.method_31481() || (now + i * 16) % 160 != 0) continue;
            Vfx.gather(level, c.method_73189().method_1031(0, 1.0, 0), DragonFx.V, 6, 16);
            Vfx.telegraphCircle(level, c.method_73189(), 6, 20, DragonFx.V);
            this.pulses.add(new Pulse(c, now + 20));
        }
    }

    private void tickPulses(class_3218 level, int now) {
        Iterator<Pulse> it = this.pulses.iterator();
        while (it.hasNext()) {
            Pulse p = it.next();
            // Entries are removed once due, even if the crystal is gone, so a destroyed crystal's
            // pulse is dropped silently.
            if (now < p.at) continue;
            it.remove();
            if (p.crystal.method_31481()) continue;
            class_243 at = p.crystal.method_73189();
            Vfx.nova(level, at.method_1031(0, 1.0, 0), DragonFx.V, 6);
            for (class_3222 player : DragonFx.players(level, at, 6)) {
                DragonFx.hurt(level, this.rework.dragon(), player, this.rework.dmg(4), true);
                class_243 out = DragonFx.away(at, player.method_73189());
                // Horizontal direction comes from away(), with a fixed 0.35 upward kick.
                DragonFx.launch(player, new class_243(out.field_1352, 0.35, out.field_1350));
            }
        }
    }

    void openRifts(class_3218 level, class_243 portal) {
        class_5819 r = this.rework.dragon().method_59922();
        // Rerolls the next interval to between 400 and 480 ticks.
        this.nextRifts = 400 + r.method_43048(81);
        List<class_3222> engaged = this.rework.engaged();
        // One engaged player gives 2 rifts, three give 4, and five or more cap at 5. With nobody
        // engaged, max(0, -1) still yields 2.
        int n = Math.min(5, 2 + Math.max(0, engaged.size() - 1));
        List<class_243> spots = new ArrayList<>();
        // Up to 4n attempts, because ground checks and spacing can reject candidates.
        for (int i = 0; i < n * 4 && spots.size() < n; i++) {
            class_243 base;
            if (!engaged.isEmpty()) {
                class_3222 p = engaged.get(i % engaged.size());
                // The first pass places one rift per engaged player at their predicted position 30
                // ticks ahead. Later attempts scatter 6 to 14 blocks around players, cycling by i
                // % size.
                if (i < engaged.size()) {
                    base = DragonRework.predict(p, 30);
                } else {
                    double a = r.method_43058() * Math.PI * 2.0;
                    double d = 6.0 + r.method_43058() * 8.0;
                    base = p.method_73189().method_1031(Math.cos(a) * d, 0, Math.sin(a) * d);
                }
            } else {
                // With no engaged players, rifts land on a random ring 8 to 30 blocks from the
                // portal.
                double a = r.method_43058() * Math.PI * 2.0;
                double d = 8.0 + r.method_43058() * 22.0;
                base = portal.method_1031(Math.cos(a) * d, 0, Math.sin(a) * d);
            }
            // Searches downward from 3 blocks above the candidate; no ground found means the spot
            // is skipped.
            class_243 g = DragonFx.groundBelow(level, base.method_1031(0, 3, 0));
            // keep rifts on ground within 120 blocks of the portal
            if (g == null || DragonFx.flatDist(g, portal) > 120) continue;
            boolean crowded = false;
            // Rejects spots closer than 8 blocks in full 3D distance to an accepted one.
            for (class_243 s : spots) if (s.method_1022(g) < 8) { crowded = true; break; }
            if (!crowded) spots.add(g);
        }
        int now = this.rework.dragon().field_6012;
        for (class_243 g : spots) {
            Vfx.telegraphCircle(level, g, 3, 30, DragonFx.V);
            // The rift opens when its 30-tick telegraph ends and stays open for 140 ticks,
            // matching the vortex duration.
            this.rifts.add(new Rift(g, now + 30, now + 170));
        }
    }

    private void tickRifts(class_3218 level, int now) {
        Iterator<Rift> it = this.rifts.iterator();
        while (it.hasNext()) {
            Rift rift = it.next();
            if (!rift.opened && now >= rift.open) {
                rift.opened = true;
                Vfx.vortex(level, rift.center.method_1031(0, 0.1, 0), 3.5, 5, DragonFx.V, 140);
                DragonFx.sound(level, rift.center, "void_fissure.hit", 3, 0.7f);
            }
            if (rift.opened) {
                // Burn timing counts from opening, so the first burn lands on the opening tick
                // itself and then every 20 ticks.
                boolean burn = (now - rift.open) % 20 == 0;
                for (class_3222 p : DragonFx.players(level, rift.center, 5)) {
                    double dy = p.method_23318() - rift.center.field_1351;
                    // The radius-5 query is coarse. The real zone is a cylinder of horizontal
                    // radius 3.5, from 1 block below to 5 above the center.
                    if (DragonFx.flatDist(p.method_73189(), rift.center) > 3.5 || dy < -1 || dy > 5) continue;
                    class_243 in = DragonFx.flat(rift.center.method_1020(p.method_73189()));
                    // Pulls by 0.05 toward the center only beyond 0.2 blocks horizontally (squared
                    // length 0.04), which also avoids normalizing a near-zero vector.
                    if (in.method_1027() > 0.04) DragonFx.nudge(p, in.method_1029().method_1021(0.05));
                    if (burn) DragonFx.hurt(level, this.rework.dragon(), p, this.rework.dmg(2), true);
                }
            }
            // Checked after the pull, so a player is still pulled and burned on the closing tick.
            if (now >= rift.close) {
                Vfx.nova(level, rift.center.method_1031(0, 0.5, 0), DragonFx.V, 3.5);
                it.remove();
            }
        }
    }

    /**
     * Calling this while the edge is already on does not restart the shrink.
     */
    void startEdge() {
        if (!this.edge) {
            this.edge = true;
            this.edgeTicks = 0;
            this.warned.clear();
        }
    }

    void stopEdge() {
        this.edge = false;
    }

    /**
     * At edgeTicks 600 the radius is 50 − 20·600/1200 = 40.
     */
    double edgeRadius() {
        // the shrinking safe zone: goes from 50 to 30 blocks around the portal
        // over 1200 ticks, then stays at 30
        return this.edgeTicks >= 1200 ? 30.0 : 50.0 - 20.0 * this.edgeTicks / 1200.0;
    }

    private void tickEdge(class_3218 level, class_243 portal) {
        this.edgeTicks++;
        double radius = this.edgeRadius();
        if (this.edgeTicks % 10 == 0) {
            // Every 10 ticks, draws alternately the even or odd half of 48 ring points, 24 per
            // draw. Every third index also gets extra particles.
            int offset = (this.edgeTicks / 10) % 2;
            for (int i = offset; i < 48; i += 2) {
                double a = i / 48.0 * Math.PI * 2.0;
                double x = portal.field_1352 + Math.cos(a) * radius;
                double z = portal.field_1350 + Math.sin(a) * radius;
                class_243 g = DragonFx.ground(level, x, z);
                // Falls back to portal height where no ground is found.
                double y = g != null ? g.field_1351 : portal.field_1351;
                Vfx.smoke(level, new class_243(x, y + 0.6, z), DragonFx.INK, 3, 0.5, 2.4);
                if (i % 3 == 0) level.method_65096(class_2398.field_11207, x, y + 0.8, z, 2, 0.3, 1.2, 0.3, 0.02);
            }
        }
        // Damage and effects apply once every 20 ticks.
        if (this.edgeTicks % 20 != 0) return;
        class_1510 dragon = this.rework.dragon();
        for (class_3222 p : level.method_18456()) {
            // Skips dead players, spectators and players for whom method_68878 returns true.
            if (!p.method_5805() || p.method_7325() || p.method_68878()) continue;
            double d = DragonFx.flatDist(p.method_73189(), portal);
            // Only players between the safe radius and 200 blocks out are punished.
            if (d <= radius || d > 200) continue;
            DragonFx.hurt(level, dragon, p, this.rework.dmg(3), true);
            p.method_37222(new class_1293(class_1294.field_38092, 40, 0, false, false), dragon);
            // Set.add returns true only on first insertion, so each player sees the message once
            // per edge run.
            if (this.warned.add(p.method_5667())) {
                p.method_7353(class_2561.method_48321("message.mysticalterrain.dragon.edge", "The void closes in"), true);
            }
        }
    }

    void meteor(class_3218 level, class_243 at, boolean big) {
        class_5819 r = this.rework.dragon().method_59922();
        // Starts 30 blocks above the target with up to 6 blocks of random horizontal offset.
        class_243 from = at.method_1031((r.method_43058() * 2.0 - 1.0) * 6.0, 30, (r.method_43058() * 2.0 - 1.0) * 6.0);
        Vfx.telegraphCircle(level, at, big ? 5 : 3.5, 20, DragonFx.V);
        this.meteors.add(new Meteor(from, at, big));
    }

    private void tickMeteors(class_3218 level) {
        Iterator<Meteor> it = this.meteors.iterator();
        while (it.hasNext()) {
            Meteor m = it.next();
            m.age++;
            // Each step is 1/20 of the path, so at age 20 the position equals the target exactly.
            class_243 velocity = m.to.method_1020(m.from).method_1021(0.05);
            class_243 at = m.from.method_1019(velocity.method_1021(m.age));
            Vfx.meteorTrail(level, at, velocity, DragonFx.V);
            if (m.age % 3 == 0) Vfx.flare(level, at, DragonFx.WHITE, m.big ? 2.4 : 1.6, 4);
            if (m.age >= 20) {
                it.remove();
                this.impact(level, m);
            }
        }
    }

    private void impact(class_3218 level, Meteor m) {
        double radius = m.big ? 5 : 3.5;
        float base = m.big ? 18 : 12;
        class_1510 dragon = this.rework.dragon();
        Vfx.heavyImpact(level, m.to, DragonFx.V, m.big ? 1.8 : 1.2);
        for (class_3222 p : DragonFx.players(level, m.to, radius + 2)) {
            double d = DragonFx.flatDist(p.method_73189(), m.to);
            if (d > radius || Math.abs(p.method_23318() - m.to.field_1351) > 4) continue;
            // Linear falloff from full damage at the center to half at the rim. For a big meteor
            // at d = 2.5 the multiplier is 1 − 0.5·2.5/5 = 0.75.
            DragonFx.hurt(level, dragon, p, this.rework.dmg(base) * (float) (1.0 - 0.5 * d / radius), false);
            class_243 out = DragonFx.away(m.to, p.method_73189());
            DragonFx.launch(p, new class_243(out.field_1352 * 0.8, 0.4, out.field_1350 * 0.8));
        }
        // From phase 2 onward, impacts also leave a lingering pool.
        if (this.rework.fightPhase() >= 2) DragonFx.pool(level, dragon, m.to, m.big ? 3.5f : 2.5f, 100);
        DragonFx.sound(level, m.to, m.big ? "slam.hit" : "fireball.hit", m.big ? 6 : 3, 0.85f + dragon.method_59922().method_43057() * 0.3f);
    }

    void shroud(class_3218 level, class_1511 crystal, int ticks) {
        // Reverted by tickShrouds when the shroud ends, or by clear().
        crystal.method_5684(true);
        Vfx.shieldBubble(level, crystal.method_73189().method_1031(0, 1.0, 0), 1.8, DragonFx.V, ticks);
        this.shrouds.add(new Shroud(crystal, this.rework.dragon().field_6012 + ticks));
    }

    private void tickShrouds(class_3218 level, int now) {
        Iterator<Shroud> it = this.shrouds.iterator();
        while (it.hasNext()) {
            Shroud s = it.next();
            // A shroud ends when its time runs out or its crystal has been removed.
            if (now < s.until && !s.crystal.method_31481()) continue;
            s.crystal.method_5684(false);
            // Shards play only if the crystal still exists.
            if (!s.crystal.method_31481()) Vfx.shards(level, s.crystal.method_73189().method_1031(0, 1.0, 0), DragonFx.WHITE, 12, 0.4);
            it.remove();
        }
    }
}
