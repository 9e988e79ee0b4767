/*
 * Implements the Archon gear set, three weapons and a four-piece armor, and runs every lingering
 * effect of it on its own per-tick loop. Abilities rarely act over time themselves: they queue
 * Task objects with run or later, create simulated bolts with shot, and read or change per-player
 * Runic state (focus stones, orbiting blades, hit counters, combat timestamps) stored in RUNIC by
 * player UUID. worldTick is registered once by hook. It advances that world's jobs, merges newly
 * created bolts into SHOTS and steps them, then updates each player's stones, blades and ley
 * lines. Stones tie the kit together: slams, prisons, verdict finales and the set-4 conduit
 * conjure them, while missiles, the beam, hammer arcs, turrets and the lattice draw on them. All
 * of this state is static and is cleared when the server stops.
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
import com.talmemex.mysticalterrain.gear.MysticArmor;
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

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1550;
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
import net.minecraft.class_5819;
import net.minecraft.class_7260;
import net.minecraft.class_8103;
import net.minecraft.class_8111;

import org.jspecify.annotations.Nullable;

/**
 * The Archon set: the runeblade, archon focus and sigil hammer, plus the runeplate armor. The gear
 * conjures focus stones that link into ley lines, orbiting blades, and homing rune bolts, all driven
 * by server-side tasks ticked once per world tick.
 */
public final class ArchonArsenal extends Arsenal {

    private static final Vfx.Palette P = Vfx.Palette.ARCANE;
    private static final int CORE = P.core();
    /**
     * CORE and GLOW are read once from the palette: glints and shards use CORE for bright centres,
     * while rings and most flares use GLOW.
     */
    private static final int GLOW = P.glow();

    private static final class_243 UP = new class_243(0, 1, 0);
    private static final class_243 DOWN = new class_243(0, -1, 0);
    /**
     * SET is the armor-set id passed to the superclass and to MysticArmor.pieces, and also the
     * prefix of this class's cooldown keys.
     */
    private static final String SET = "archon";
    /** Cooldown key for the set's spell deflection. */
    private static final String DEFLECT = SET + ".deflect";
    /** Cooldown key for the set-4 stone conjured while fighting. */
    private static final String SEED = SET + ".seed";

    // ── tunables ──────────────────────────────────────────────────────────────────────
    private static final int MAX_STONES = 5;
    /**
     * MAX_BLADES caps the stored orbiting blades. The charge halo has its own cap of six slots,
     * and the Verdict volley a cap of eight bolts.
     */
    private static final int MAX_BLADES = 3;
    /**
     * Per-player limit on unfinished jobs. run drops any new task past it without notice, so in a
     * long burst of abilities later delayed callbacks can simply never happen.
     */
    private static final int TASK_CAP = 24;
    /**
     * Counted per owner across both SHOTS and NEW_SHOTS; at this count shot returns null and
     * callers stop spawning.
     */
    private static final int SHOT_CAP = 40;

    /** Pentagram edges as index pairs. */
    private static final int[][] STAR = {{0, 2}, {2, 4}, {4, 1}, {1, 3}, {3, 0}};

    // Sound fallbacks: the first key with a registered event is played.
    private static final String[] EDGE = {"weapon.runeblade.edge", "weapon.runeblade.use"};
    /**
     * If none of a list's keys has a registered event, sfx plays nothing, so each list ends with
     * the broadest key that is still plausible.
     */
    private static final String[] VERDICT = {"weapon.runeblade.verdict", "weapon.runeblade.release", "weapon.runeblade.use"};
    private static final String[] SHATTER = {"weapon.archon_focus.shatter", "weapon.archon_focus.alt"};
    private static final String[] WARD = {"weapon.archon_focus.deflect", "weapon.archon_focus.alt"};
    private static final String[] CRUSH = {"weapon.sigil_hammer.crush", "weapon.sigil_hammer.use"};
    private static final String[] GLYPH = {"weapon.sigil_hammer.glyph", "weapon.sigil_hammer.proc"};
    private static final String[] FIELD = {"weapon.sigil_hammer.release", "weapon.sigil_hammer.use"};
    private static final String[] LATTICE = {"weapon.sigil_hammer.lattice", "armor.runeplate_armor.ability"};
    private static final String[] UNMAKING = {"weapon.sigil_hammer.unmaking", "weapon.sigil_hammer.use"};
    private static final String[] LAUNCH = {"bolt.rune.launch"};
    private static final String[] IMPACT = {"bolt.rune.impact"};

    /**
     * Every instance calls hook, but its static flag registers the tick and lifecycle listeners
     * only once, so all instances share the same static task, bolt and player state.
     */
    public ArchonArsenal() {
        super(SET, "runeplate_armor", Vfx.Palette.ARCANE);
        hook();
    }

    // ═════════════════════════════════════════════════════════════════════════════════
    //  Game content
    // ═════════════════════════════════════════════════════════════════════════════════

    @Override
    protected void weapons() {
        // RUNEBLADE — a cleave, a blink cut along the look line, and a charged volley of halo blades.
        // Hits build up to three orbiting blades that add damage to later strikes.
        weapon("runeblade", 9.0f, -2.4f)
                .primary(Active.of(120, ArchonArsenal::runebladeCleave).empowered(40, 1.30f))
                .alternate(Active.of(240, ArchonArsenal::falseEdge).empowered(50, 1.30f))
                .charge(Charge.of(3, 12)
                        .pose(class_1839.field_63380)
                        .cast(Active.of(360, ArchonArsenal::sovereignsVerdict).empowered(60, 1.25f))
                        .onLevel(ArchonArsenal::verdictLevel))
                .passive(ArchonArsenal::glyphEdge)
                .resonancePerHit(10f);

        // ARCHON FOCUS — homing rune missiles, a prison that shatters when it ends, and a channelled
        // beam that refracts through nearby stones. Every third hit chains lightning.
        weapon("archon_focus", 4.0f, -2.4f)
                .primary(Active.of(80, ArchonArsenal::runeMissiles).empowered(30, 1.00f))
                .alternate(Active.of(280, ArchonArsenal::runePrison).empowered(50, 1.30f))
                .charge(Charge.of(4, 10)
                        .pose(class_1839.field_8953)
                        .cast(Active.of(320, ArchonArsenal::heartBeam).empowered(60, 1.25f))
                        .onLevel(ArchonArsenal::beamLevel))
                .passive(ArchonArsenal::heartspark)
                .resonancePerHit(6f);

        // SIGIL HAMMER — a charged slam that plants a focus stone, and a gravity sigil that lifts
        // foes and crushes them down. Hits splash and arc lightning from a nearby stone.
        weapon("sigil_hammer", 11.0f, -3.1f)
                .primary(Active.of(160, ArchonArsenal::sigilSlam).empowered(60, 1.30f))
                .alternate(Active.of(280, ArchonArsenal::gravitySigil).empowered(50, 1.30f))
                .charge(Charge.of(3, 12)
                        .pose(class_1839.field_63380)
                        .perLevel(0.35f)
                        .onLevel(ArchonArsenal::crushLevel))
                .passive(ArchonArsenal::leyDischarge)
                .resonancePerHit(12f);
    }

    @Override
    protected void armor(ArmorKit set) {
        // Both set handlers receive the worn piece count; spellward is registered as a damage
        // filter, where returning false cancels the incoming hit.
        set.twoPiece(ArchonArsenal::wardShimmer);
        set.fourPiece(ArchonArsenal::leyConduit);
        // Set-2: deflects one matching hit per cooldown
        set.allowDamage(ArchonArsenal::spellward);
        set.onHurt(ArchonArsenal::runeplateHurt);
        // Active: pentagram lattice fed by nearby stones
        set.active(600, ArchonArsenal::pentagramLattice);
    }

    // ═════════════════════════════════════════════════════════════════════════════════
    //  RUNEBLADE
    // ═════════════════════════════════════════════════════════════════════════════════

    /** Wide cleave; each foe hit adds an orbiting blade. Empowered: a reverse follow-up cut that
     *  fills the blade orbit. */
    static boolean runebladeCleave(GearUse u) {
        class_3218 level = u.level();
        var p = u.player();
        float pw = u.power();
        // now is read once so that lastCombat and every blade slot angle in this swing come from
        // the same tick.
        long now = level.method_75260();
        var r = runic(p, level);
        r.lastCombat = now;

        class_243 origin = p.method_73189().method_1031(0, 1.25, 0);
        // Pitch is clamped to ±30 degrees and then halved, so the slash arc tilts at most 15
        // degrees up or down whatever the player's gaze.
        float yaw = p.method_36454(), pitch = class_3532.method_15363(p.method_36455(), -30f, 30f) * 0.5f;
        class_243 f = GearKit.flatLook(p);
        Vfx.slashArc(level, origin, yaw, pitch, 0, 5.0, P, 210f);
        Vfx.slashArc(level, origin.method_1031(0, -0.15, 0), yaw, pitch, 10f, 3.6, P, 180f);
        // 1.8325957 radians is 105 degrees, the same half-angle the sweep below uses, so the glint
        // marks the edge of the area that actually hits.
        Vfx.glint(level, origin.method_1019(f.method_1024(1.8325957f).method_1021(5)), CORE, 1.1);
        Vfx.streaks(level, origin.method_1019(f.method_1021(2.5)), f.method_1024(1.5707964f), P, 8);
        GearKit.kick(level, p, 0.20);

        // With a 105 degree half-angle the sweep reaches past the player's sides; only foes in a
        // 150 degree wedge behind, and farther than one block away, escape it.
        for (class_1309 e : sweep(level, p, 5.0, 105)) {
            hit(level, p, e, 13f * pw, true);
            shove(e, p.method_73189(), 0.5, 0.20);
            u.resonate(2);
            class_243 c = center(e);
            GearKit.hitSpark(level, e, P);
            Vfx.shards(level, c, CORE, 5, 0.35);
            // The trail is only drawn while a slot is free. addBlade still runs for each further
            // foe, and once at three blades it only renews the 200-tick lifetime.
            if (r.blades < MAX_BLADES) Vfx.dashTrail(level, c, bladeSlot(p, r.blades, now), P);
            addBlade(r, now);
        }

        // The follow-up runs six ticks later and re-reads position, yaw and pitch, so it follows
        // wherever the player has turned by then, not the original swing.
        if (u.empowered()) {
            later(level, p, 6, () -> {
                class_243 o = p.method_73189().method_1031(0, 1.25, 0);
                float yawNow = p.method_36454(), pitchNow = class_3532.method_15363(p.method_36455(), -30f, 30f) * 0.5f;
                Vfx.slashArc(level, o, yawNow, pitchNow, -35f, 5.5, P, -200f);
                for (class_1309 e : sweep(level, p, 5.5, 100)) {
                    hit(level, p, e, 10f * pw, true);
                    Vfx.impact(level, center(e), P, 0.6);
                }
                // State is fetched again instead of reusing r, so the blade refill lands on
                // whatever RUNIC entry exists now even if the earlier one was dropped in the
                // meantime.
                var rr = runic(p, level);
                rr.blades = MAX_BLADES;
                rr.bladeUntil = level.method_75260() + 200;
                Vfx.wisps(level, o, P, 3, 1.2, 12);
                GearKit.kick(level, p, 0.25);
                sfx(level, o, 1f, 1.2f, EDGE);
            });
        }
        return true;
    }

    /** Alt: blink to a stone ahead (or slide forward along the floor), then cut the crossed line
     *  after a short delay. Empowered: a second cut back along the same line. */
    static boolean falseEdge(GearUse u) {
        class_3218 level = u.level();
        var p = u.player();
        float pw = u.power();
        boolean emp = u.empowered();
        class_243 start = p.method_73189();

        // A visible stone ahead takes priority over the floor slide; only when neither yields a
        // spot does the ability fail without moving the player.
        class_243 dest = leyStep(level, p);
        if (dest == null) dest = slide(level, p);
        if (dest == null) return false;
        class_243 flat = new class_243(dest.field_1352 - start.field_1352, 0, dest.field_1350 - start.field_1350);
        double len = flat.method_1033();
        // Destinations less than 1.5 blocks away horizontally are rejected; a slide that stops
        // after one half-block step against a wall returns 0.5 and fails here.
        if (len < 1.5) return false;

        p.method_5859(dest.field_1352, dest.field_1351, dest.field_1350);
        p.method_38785();
        // A short effect is granted: 10 ticks at level 0, or 30 ticks at level 1 when empowered.
        p.method_6092(new class_1293(class_1294.field_5907, emp ? 30 : 10, emp ? 1 : 0, true, false, true));

        // The cut endpoints are fixed one block above the start and the destination, so delayed
        // cuts strike the crossed line even if the player moves on.
        class_243 a = start.method_1031(0, 1, 0), b = dest.method_1031(0, 1, 0);
        Vfx.shieldBubble(level, a, 0.8, P, 10);
        Vfx.flare(level, a, GLOW, 2.2, 12);
        Vfx.runeCircle(level, ground(level, start), 1.2, P, 12, 0.1f, Vfx.Rune.ARCANE);
        Vfx.dashTrail(level, a, b, P);
        // flat scaled by 1/len is the unit ground direction of the blink, used to draw a telegraph
        // exactly len blocks long.
        Vfx.telegraphLine(level, ground(level, start), flat.method_1021(1 / len), len, 1.6, 10, P);
        runic(p, level).lastCombat = level.method_75260();

        // The forward cut lands 10 ticks later; the empowered return cut runs six ticks after that
        // from b back to a with 10 base damage instead of 16, and gives no blade bonus or
        // resonance.
        later(level, p, 10, () -> edgeCut(level, p, u, a, b, 16f * pw, pw, true));
        if (emp) later(level, p, 16, () -> edgeCut(level, p, u, b, a, 10f * pw, pw, false));
        return true;
    }

    private static void edgeCut(class_3218 level, class_1657 p, GearUse u, class_243 a, class_243 b,
                                float dmg, float pw, boolean first) {
        long now = level.method_75260();
        // The search result is copied into a mutable list before sorting. Sorting by squared
        // distance from a makes i < 3 select the three foes nearest the start of the cut.
        List<class_1309> hits = new ArrayList<>(onSegment(level, p, a, b, 1.4));
        hits.sort(Comparator.comparingDouble(e -> e.method_73189().method_1025(a)));
        // RUNIC.get is used instead of runic so that a cut never creates state; stored blades are
        // read here but not spent.
        var r = RUNIC.get(p.method_5667());
        int blades = r != null ? r.blades : 0;
        for (int i = 0; i < hits.size(); i++) {
            class_1309 e = hits.get(i);
            class_243 c = center(e);
            hit(level, p, e, dmg, false);
            if (first) {
                e.method_37222(new class_1293(class_1294.field_5909, 30, 1), p);
                u.resonate(3);
                // On the first cut the three nearest foes take a bonus of 4 per stored blade times
                // power: with three blades at power 1 that is an extra 12 per foe.
                if (i < 3 && blades > 0) {
                    hit(level, p, e, 4f * blades * pw, false);
                    for (int k = 0; k < blades; k++) Vfx.dashTrail(level, bladeSlot(p, k, now), c, P);
                }
            }
            Vfx.impact(level, c, P, 0.7);
            Vfx.glint(level, c, CORE, 0.9);
        }
        // mid places the sound in the middle of the cut; dir, the unit vector from a to b, orients
        // the streaks.
        class_243 mid = a.method_1019(b).method_1021(0.5), dir = b.method_1020(a).method_1029();
        Vfx.beam(level, a, b, P, first ? 0.45 : 0.35, first ? 6 : 5);
        Vfx.lightning(level, a.method_1031(0, 0.2, 0), b.method_1031(0, 0.2, 0), P, 2);
        Vfx.streaks(level, a, dir, P, first ? 14 : 8);
        sfx(level, mid, 1.2f, first ? 1f : 1.25f, EDGE);
    }

    /** Picks the visible stone 3–16 blocks away that lies closest to the look direction within a
     *  25 degree cone, and lands just in front of it (or on it when that spot is blocked). */
    private static @Nullable class_243 leyStep(class_3218 level, class_1657 p) {
        class_243 f = GearKit.flatLook(p), eye = GearKit.eye(p);
        Stone best = null;
        // bestCos starts at cos 25° (about 0.906), so only stones inside the cone qualify, and
        // each accepted stone raises the bar so the most aligned one wins.
        double bestCos = Math.cos(Math.toRadians(25));
        for (var s : stones(p)) {
            // Distance is taken horizontally from the player's feet to the stone's ground point;
            // height differences are ignored for the 3 to 16 block range.
            class_243 to = new class_243(s.ground.field_1352 - p.method_23317(), 0, s.ground.field_1350 - p.method_23321());
            double d = to.method_1033();
            if (d < 3 || d > 16) continue;
            double cos = to.method_1021(1 / d).method_1026(f);
            if (cos < bestCos || !los(level, p, eye, s.pos)) continue;
            best = s;
            bestCos = cos;
        }
        if (best == null) return null;
        // back points from the stone toward the player, so the landing spot is one block short of
        // the stone on the player's side, snapped to the surface.
        class_243 back = new class_243(p.method_23317() - best.ground.field_1352, 0,
                p.method_23321() - best.ground.field_1350).method_1029();
        class_243 land = ground(level, best.ground.method_1019(back));
        if (free(level, p, land)) return land;
        // If the spot in front is blocked, the stone's own ground point is tried; when that is
        // blocked as well, null makes falseEdge fall back to slide.
        return free(level, p, best.ground) ? best.ground : null;
    }

    /** Steps forward in half-block increments (up to 16), allowing one-block step-ups and short
     *  drops, and stops at the last free spot in line of sight. A grounded player never walks
     *  off an edge. */
    private static @Nullable class_243 slide(class_3218 level, class_1657 p) {
        class_243 step = GearKit.flatLook(p).method_1021(0.5);
        boolean grounded = p.method_24828();
        class_243 cur = p.method_73189(), last = null;
        for (int i = 0; i < 16; i++) {
            class_243 n = cur.method_1019(step);
            // Each half-block step is tried level first, then one block higher as a step-up; if
            // neither fits the slide stops at the previous spot.
            class_243 cand = free(level, p, n) ? n
                    : free(level, p, n.method_1031(0, 1, 0)) ? n.method_1031(0, 1, 0) : null;
            if (cand == null) break;
            // Sight is checked from chest height between consecutive points, so a step cannot pass
            // through a thin wall even where the box would fit beyond it.
            if (!los(level, p, cur.method_1031(0, 1.2, 0), cand.method_1031(0, 1.2, 0))) break;
            // The floor search starts 0.4 above the candidate and looks about two blocks down. A
            // floor at most 2.05 blocks below that also fits the player becomes the new position,
            // which allows short drops.
            class_243 g = floor(level, cand, 0.4, 2);
            if (g != null && cand.field_1351 - g.field_1351 <= 2.05 && free(level, p, g)) cand = g;
            else if (grounded) break;
            // Only when no usable floor is found does grounded matter: a grounded player stops,
            // while an airborne one keeps the candidate height and glides on.
            cur = cand;
            last = cand;
        }
        // Null means even the first step failed; at most 16 steps of 0.5 cover eight blocks.
        return last;
    }

    /** Charge level feedback: each level lights one more halo slot. */
    static void verdictLevel(class_3218 level, class_1657 p, WeaponKit w, int lvl, boolean max) {
        var r = RUNIC.get(p.method_5667());
        // Stored blades add to the lit count, capped at six, and the newest level's slot is lit:
        // at level 2 with one stored blade, n is 3 and slot 1 flashes.
        int n = Math.min(6, lvl + (r != null ? r.blades : 0));
        // Because haloSlot spaces slots by n, adding blades shifts where every existing slot sits
        // in the row.
        class_243 slot = haloSlot(p, n, Math.min(lvl - 1, n - 1));
        class_243 rt = raisedTip(p);
        Vfx.dashTrail(level, rt, slot, P);
        Vfx.glint(level, slot, CORE, 0.9);
        Vfx.ring(level, p.method_73189(), GLOW, 1.0 + 0.4 * lvl, 10);
        Vfx.flare(level, rt, max ? CORE : GLOW, 0.9 + 0.35 * lvl, 6);
        if (max) {
            Vfx.runeCircle(level, ground(level, p.method_73189()), 2.4, P, 36, 0.07f, Vfx.Rune.ARCANE);
            Vfx.chargeUp(level, GearKit.eye(p).method_1031(0, 0.8, 0), P, 14);
        }
    }

    /** Sovereign's Verdict — fires the halo blades one after another at the target; charge 3 or
     *  empowerment ends with a collapse at the target that plants a stone. Stored orbiting blades
     *  join the volley (up to eight). */
    static boolean sovereignsVerdict(GearUse u) {
        class_3218 level = u.level();
        var p = u.player();
        // An uncharged release still counts as charge 1, so at least one blade always flies.
        int c = Math.max(1, u.charge());
        boolean emp = u.empowered();
        var r = runic(p, level);
        int stored = r.blades;
        // Stored blades are spent into the volley and cleared at once, so they stop orbiting and
        // can't also add passive damage.
        r.blades = 0;                            // stored blades join the volley
        r.lastCombat = level.method_75260();

        // With charge 3, three stored blades and empowerment this would be 3 + 3 + 2 = 8, the cap;
        // a plain charge-1 release with no blades fires a single blade.
        int n = Math.min(8, c + stored + (emp ? 2 : 0));
        var target = GearKit.lookTarget(level, p, 40);
        // Without a target the aim point is pulled 0.2 back along the look direction so that it
        // sits just in front of the surface the gaze hits.
        class_243 aim = target != null ? center(target)
                : GearKit.lookPoint(level, p, 40).method_1020(p.method_5720().method_1021(0.2));
        Vfx.flare(level, raisedTip(p), CORE, 2.0, 6);
        GearKit.kick(level, p, 0.15);
        // The finale collapse is enabled at charge 3 or higher, or by empowerment.
        run(level, p, new Verdict(p, u, u.power(), n, c >= 3 || emp, target, aim));
        return true;
    }

    /**
     * A multi-stage task: it fires n blade bolts from the halo, counts them as they land, and then
     * optionally telegraphs and triggers a collapse. stuck records each impact point so the
     * collapse can beam from every one of them.
     */
    private static final class Verdict implements Task {
        private final class_1657 p;
        private final GearUse u;
        private final float pw;
        private final int n;
        private final boolean finale;
        private final @Nullable class_1309 target;
        private final class_243 aim;
        private final List<class_243> stuck = new ArrayList<>();
        /**
         * doneAt stays -1 until every blade is out and either all have landed or the timeout has
         * passed; after that it holds the tick on which the finale sequence began.
         */
        private int launched, landed, doneAt = -1;
        private @Nullable class_243 centre;

        Verdict(class_1657 p, GearUse u, float pw, int n, boolean finale, @Nullable class_1309 target, class_243 aim) {
            this.p = p;
            this.u = u;
            this.pw = pw;
            this.n = n;
            this.finale = finale;
            this.target = target;
            this.aim = aim;
        }

        @Override
        public boolean tick(class_3218 level, int t) {
            if (gone(p, level)) return true;

            // One blade every 3 ticks; the rest stay drawn in the halo until launched.
            if (launched < n) {
                // t counts ticks since the job started, so blades leave at t = 0, 3, 6 and so on;
                // at most one launches per tick because launched grows by one each time.
                if (t >= 3 * launched) launch(level, launched++);

                // Blades not yet launched stay drawn in their halo slot every other tick until
                // their turn comes.
                if (t % 2 == 0)
                    for (int k = launched; k < n; k++) {
                        class_243 s = haloSlot(p, n, k);
                        Vfx.beam(level, s.method_1031(0, 0.5, 0), s.method_1031(0, -0.6, 0), P, 0.16);
                    }
            }

            // The finale starts once every blade has landed or a timeout passes.
            if (launched >= n && doneAt < 0 && (landed >= n || t > 3 * n + 45)) {
                // Without a finale the task simply ends here. The 3n + 45 tick timeout covers
                // bolts that are discarded without calling back, which would otherwise leave
                // landed below n forever.
                if (!finale) return true;
                doneAt = t;
            }
            if (doneAt >= 0) {
                // Telegraph first, collapse eight ticks later.
                if (centre == null && t >= doneAt + 4) {
                    // The collapse centres on the target's feet if it still lives, otherwise on
                    // the original aim point, snapped to the ground.
                    class_243 at = target != null && target.method_5805() ? target.method_73189() : aim;
                    centre = ground(level, at);
                    Vfx.telegraphCircle(level, centre, 4.0, 8, P);
                    Vfx.runeCircle(level, centre, 4.0, P, 16, 0.14f, Vfx.Rune.ARCANE);
                } else if (centre != null && t >= doneAt + 12) {
                    collapse(level, centre);
                    return true;
                }
            }
            return false;
        }

        private void launch(class_3218 level, int k) {
            class_243 from = haloSlot(p, n, k);
            class_243 to = target != null && target.method_5805() ? center(target) : aim;
            class_243 d = to.method_1020(from);
            // If the slot coincides with the goal there is no usable direction, so the player's
            // look is used instead.
            class_243 dir = d.method_1027() > 1e-4 ? d.method_1029() : p.method_5720();
            // Kind 1 selects blade visuals. No homing is set, so each blade flies straight at 1.6
            // per tick toward where the target was at launch, for at most 40 ticks.
            Shot s = shot(level, p, from, dir.method_1021(1.6), 40, 0.6, 1);
            // A bolt refused by the shot cap still counts as landed, so the finale never waits on
            // it.
            if (s == null) { landed++; return; }
            s.onHit = (sh, e, x) -> land(level, x);
            Vfx.flare(level, from, GLOW, 0.9, 4);
            sfx(level, from, 0.7f, 1.05f + 0.05f * k, LAUNCH);
        }

        private void land(class_3218 level, class_243 x) {
            // Every foe within 1.8 blocks of the impact is hit, including when the bolt stopped at
            // a wall or expired in the air.
            for (class_1309 e : foes(level, p, x, 1.8)) {
                hit(level, p, e, 7f * pw, false);
                u.resonate(1);

            }
            Vfx.impact(level, x, P, 0.7);
            Vfx.shards(level, x, CORE, 6, 0.4);
            Vfx.beam(level, x.method_1031(0, 1, 0), x.method_1031(0, -0.1, 0), P, 0.14, 20);
            sfx(level, x, 0.8f, 1f, IMPACT);
            // Landing points are kept so the collapse can draw a beam from each of them to its
            // focus.
            stuck.add(x);
            landed++;
        }

        private void collapse(class_3218 level, class_243 c) {
            class_243 focus = c.method_1031(0, 1.5, 0);
            for (class_243 x : stuck) Vfx.beam(level, x, focus, P, 0.3, 6);
            Vfx.heavyImpact(level, c, P, 1.6);

            Vfx.pillar(level, c, P, 6.0, 1.4);
            // The collapse disc has radius 4 and spans from one block below to four above the
            // centre; it plants a cross-shaped (planted) stone afterwards.
            for (class_1309 e : disc(level, p, c, 4.0, -1, 4)) {
                hit(level, p, e, 14f * pw, false);
                shove(e, c, 0.8, 0.4);
            }
            sfx(level, c, 1.6f, 1f, VERDICT);
            stone(level, p, c, true);
        }
    }

    /** Runeblade passive: orbiting blades add damage to each hit; every second hit adds a blade. */
    static void glyphEdge(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        // Hits by non-players are ignored; state is created on the first player hit so the
        // counters persist.
        if (!(a instanceof class_1657 p)) return;
        long now = level.method_75260();
        var r = runic(p, level);
        r.lastCombat = now;
        class_243 c = center(t);
        // Each stored blade adds 1.5 flat damage. bladeTurn rotates which blade draws the trail,
        // and floorMod keeps the index valid even if the counter wraps negative.
        if (r.blades > 0 && t.method_5805()) {
            hit(level, p, t, 1.5f * r.blades, false);
            int k = Math.floorMod(r.bladeTurn++, r.blades);
            Vfx.dashTrail(level, bladeSlot(p, k, now), c, P);
            Vfx.glint(level, c, CORE, 0.6);
        }
        // Every second runeblade hit calls addBlade; at the cap this only renews the lifetime, and
        // the slot visuals and proc sound are skipped.
        if (++r.edgeHits % 2 == 0) {
            if (r.blades < MAX_BLADES) {
                class_243 slot = bladeSlot(p, r.blades, now);
                Vfx.flare(level, slot, GLOW, 1.2, 6);
                Vfx.sparks(level, slot, CORE, 4, 0.2, 0.14);
                GearKit.procSound(level, t, "runeblade");
            }
            addBlade(r, now);
        }
    }

    // ═════════════════════════════════════════════════════════════════════════════════
    //  ARCHON FOCUS
    // ═════════════════════════════════════════════════════════════════════════════════

    /** A fan of three homing missiles, plus one relayed from every stone near the target.
     *  Empowered: a second, lower volley. */
    static boolean runeMissiles(GearUse u) {
        class_3218 level = u.level();
        var p = u.player();
        float pw = u.power();
        var target = GearKit.lookTarget(level, p, 32);
        // aim is used only when no target is found; otherwise volley and relay steer toward the
        // target's live centre.
        class_243 aim = target == null ? GearKit.lookPoint(level, p, 32) : null;
        class_243 tip = GearKit.tip(p);
        // The first volley bends its fan slightly upward (side 1); the empowered follow-up four
        // ticks later bends it downward (side -1).
        volley(level, p, u, target, aim, pw, 1);
        relay(level, p, u, target, aim, pw);
        GearKit.muzzle(level, p, P, 1.1);
        Vfx.gather(level, tip, P, 1.2, 8);
        Vfx.ring(level, p.method_73189(), GLOW, 1.4, 10);
        runic(p, level).lastCombat = level.method_75260();
        if (u.empowered()) {
            later(level, p, 4, () -> {
                volley(level, p, u, target, aim, pw, -1);
                relay(level, p, u, target, aim, pw);
                GearKit.muzzle(level, p, P, 1.0);
            });
        }
        return true;
    }

    private static void volley(class_3218 level, class_1657 p, GearUse u, @Nullable class_1309 target,
                               @Nullable class_243 aim, float pw, int side) {
        class_243 tip = GearKit.tip(p), look = p.method_5720();
        class_1309 live = target != null && target.method_5805() ? target : null;
        for (int k = -1; k <= 1; k++) {
            // The three missiles spread at -28, 0 and +28 degrees around the look, each nudged by
            // 0.25 vertically before being normalised.
            class_243 dir = look.method_1024(k * 28 * 0.017453292f).method_1031(0, 0.25 * side, 0).method_1029();
            // Missiles start at 0.55 and gain 0.06 per tick up to 1.1, reaching top speed after
            // about ten ticks, and begin homing at age 4 with a 0.18 turn factor.
            Shot s = shot(level, p, tip, dir.method_1021(0.55), 70, 0.5, 0);
            // Once the owner's bolt cap is reached, the remaining missiles of the fan are skipped.
            if (s == null) return;
            s.maxSpeed = 1.1;
            s.accel = 0.06;
            s.homingFrom = 4;
            s.homing = 0.18;
            s.target = live;
            // aimAt is only a starting goal: step replaces it with the target's current centre
            // each tick while that target lives.
            s.aimAt = live != null ? center(live) : aim;
            s.onHit = (sh, e, at) -> missileHit(level, p, u, e, at, 7f * pw);
            Vfx.glint(level, tip.method_1019(dir.method_1021(0.4)), CORE, 0.6);
        }
    }

    /** Every stone within 20 blocks of the goal fires its own homing missile at it. */
    private static void relay(class_3218 level, class_1657 p, GearUse u, @Nullable class_1309 target,
                              @Nullable class_243 aim, float pw) {
        class_1309 live = target != null && target.method_5805() ? target : null;
        class_243 goal = live != null ? center(live) : aim;
        // goal is null only when a target was found but has since died, in which case no stone
        // relays.
        if (goal == null) return;
        // Stones are visited nearest first, so if the bolt cap cuts the loop short the stones
        // closest to the goal are the ones that fired.
        for (var st : stonesNear(p, goal, 20.0)) {
            class_243 d = goal.method_1020(st.pos);
            // A stone sitting on the goal itself fires straight up and homes in from there.
            class_243 dir = d.method_1027() > 1e-4 ? d.method_1029() : UP;
            Shot s = shot(level, p, st.pos.method_1019(dir.method_1021(0.4)), dir.method_1021(0.9), 60, 0.5, 0);
            if (s == null) return;
            s.homing = 0.20;
            s.target = live;
            s.aimAt = goal;
            s.onHit = (sh, e, at) -> missileHit(level, p, u, e, at, 5f * pw);
            Vfx.flare(level, st.pos, GLOW, 1.4, 6);
            Vfx.beam(level, st.pos, st.pos.method_1019(dir.method_1021(0.9)), P, 0.2);
            sfx(level, st.pos, 0.6f, 1.2f, LAUNCH);
        }
    }

    private static void missileHit(class_3218 level, class_1657 p, GearUse u,
                                   @Nullable class_1309 e, class_243 at, float dmg) {
        // e is null when the bolt struck a block or ran out of life; the impact effects and sound
        // still play at the stopping point.
        if (e != null) {
            hit(level, p, e, dmg, false);
            u.resonate(2);

        }
        Vfx.impact(level, at, P, 0.45);
        Vfx.ring(level, at, GLOW, 0.8, 8);
        sfx(level, at, 0.7f, 1f, IMPACT);
    }

    /** Cages the looked-at foe (empowered: plus the two nearest to it); each cage shatters when it
     *  ends, and the first plants a stone. */
    static boolean runePrison(GearUse u) {
        class_3218 level = u.level();
        var p = u.player();
        float pw = u.power();
        var t = GearKit.lookTarget(level, p, 24);
        // Without a foe within 24 blocks of the gaze the ability fails and nothing is caged.
        if (t == null) return false;

        List<class_1309> caged = new ArrayList<>();
        caged.add(t);
        if (u.empowered()) {
            // Empowered cages also take the two enemies nearest the target, searched within six
            // blocks; the target itself is removed from the list before sorting.
            List<class_1309> near = new ArrayList<>(GearKit.enemies(level, p, t.method_73189(), 6));
            near.remove(t);
            near.sort(Comparator.comparingDouble(e -> e.method_5858(t)));
            for (int i = 0; i < Math.min(2, near.size()); i++) caged.add(near.get(i));
        }

        // One chain from the tip through every caged foe.
        List<class_243> chain = new ArrayList<>();
        chain.add(GearKit.tip(p));
        for (class_1309 e : caged) chain.add(center(e));
        Vfx.chainLightning(level, chain, P);
        // Only the first cage, on the looked-at foe, plants a stone when it shatters.
        for (int i = 0; i < caged.size(); i++) prison(level, p, u, caged.get(i), pw, i == 0);

        runic(p, level).lastCombat = level.method_75260();
        return true;
    }

    private static void prison(class_3218 level, class_1657 p, GearUse u, class_1309 t, float pw, boolean plant) {
        // Bosses get a shorter, slow-only cage and are never pinned in place.
        boolean boss = isBoss(t);
        // Cages last 20 ticks on bosses and 50 on others; the duration also sets the ward visual
        // and the effect lengths.
        int d = boss ? 20 : 50;
        float bbw = t.method_17681();
        Vfx.ward(level, ground(level, t.method_73189()), 0.8 + bbw / 2, P, d);
        Vfx.glint(level, top(t), CORE, 1.0);
        hit(level, p, t, 8f * pw, false);
        u.resonate(4);
        // Bosses receive one effect at level 2. Other foes receive the same effect at level 5 plus
        // a second effect, both for the full cage duration.
        if (boss) t.method_37222(new class_1293(class_1294.field_5909, d, 2), p);
        else {
            t.method_37222(new class_1293(class_1294.field_5909, d, 5), p);
            t.method_37222(new class_1293(class_1294.field_5911, d, 0), p);
        }
        run(level, p, (l, age) -> {
            if (gone(p, l)) return true;
            // While the cage holds, non-boss foes lose all horizontal motion and any upward
            // motion, so they can fall but not move or jump; field_6037 is set after the change,
            // as everywhere else this class edits motion.
            if (age < d && t.method_5805() && !t.method_31481()) {
                if (!boss) {
                    class_243 v = t.method_18798();
                    t.method_18800(0, t.method_5740() ? 0 : Math.min(0, v.field_1351), 0);
                    t.field_6037 = true;
                    if (t instanceof class_1308 m) m.method_5942().method_6340();
                }
                if (age % 5 == 0) Vfx.ring(l, t.method_73189(), GLOW, 0.9 + bbw / 2, 6);
                return false;
            }
            // The shatter fires once, either when the duration ends or as soon as the caged foe
            // dies or is removed; it is skipped only if the player is gone.
            shatter(l, p, t, pw, plant);
            return true;
        });
    }

    private static void shatter(class_3218 level, class_1657 p, class_1309 t, float pw, boolean plant) {
        class_243 c = center(t);
        // The caged foe takes 12 only if it still lives; other foes within three blocks of its
        // centre take 6 regardless.
        if (t.method_5805() && !t.method_31481()) hit(level, p, t, 12f * pw, false);
        for (class_1309 e : foes(level, p, c, 3)) if (e != t) hit(level, p, e, 6f * pw, false);
        Vfx.shards(level, c, CORE, 22, 0.7);
        Vfx.nova(level, c, P, 3.0);
        Vfx.glint(level, c, CORE, 1.4);
        sfx(level, c, 1.2f, 1f, SHATTER);
        if (plant) stone(level, p, ground(level, t.method_73189()), false);
    }

    /** Charge level feedback for the beam. */
    static void beamLevel(class_3218 level, class_1657 p, WeaponKit w, int lvl, boolean max) {
        class_243 tip = GearKit.tip(p);
        Vfx.gather(level, tip, P, 1.0 + 0.3 * lvl, 6 + 2 * lvl);
        // The ring contracts as the charge rises: radius 2.2, 1.8, 1.4 and 1.0 for levels 1 to 4.
        Vfx.ring(level, p.method_73189(), GLOW, 2.6 - 0.4 * lvl, 8);
        Vfx.flare(level, tip, max ? CORE : GLOW, 0.8 + 0.3 * lvl, 6);
        if (lvl >= 2) {
            class_5819 rnd = level.method_8409();
            // The random offset is drawn in a unit cube, then scaled to 1.2 blocks; a near-zero
            // draw falls back to straight up so normalising never divides by zero.
            class_243 off = new class_243(rnd.method_43058() - 0.5, rnd.method_43058() - 0.5, rnd.method_43058() - 0.5);
            off = off.method_1027() > 1e-4 ? off.method_1029().method_1021(1.2) : new class_243(0, 1.2, 0);
            Vfx.lightning(level, tip.method_1019(off), tip, P, 1);
        }
        if (max) {
            Vfx.chargeUp(level, tip, P, 12);
            Vfx.runeCircle(level, ground(level, p.method_73189()), 1.6, P, 30, 0.06f, Vfx.Rune.GLYPH);
        }
    }

    /** Heart Beam — a channelled beam along the gaze whose width and length grow with charge.
     *  Stones near the beam refract a strand to their nearest foe. Empowered: the beam splits into
     *  three strands at the first foe it hits. */
    static boolean heartBeam(GearUse u) {
        class_3218 level = u.level();
        var p = u.player();
        // Charge 0 counts as 1. Width is 0.4 + 0.1 per charge plus 0.3 when empowered, so full
        // charge 4 empowered gives 1.1.
        int c = Math.max(1, u.charge());
        boolean emp = u.empowered();
        double w = 0.4 + 0.1 * c + (emp ? 0.3 : 0);

        GearKit.kick(level, p, 0.15);
        Vfx.flare(level, GearKit.tip(p), CORE, 3.0, 8);
        runic(p, level).lastCombat = level.method_75260();
        // The duration is 20 + 10 per charge ticks (60 ticks at charge 4); the beam's reach stays
        // fixed at 28 blocks.
        run(level, p, new Channel(p, u, u.power(), 20 + 10 * c, w, emp));
        return true;
    }

    private static final class Channel implements Task {
        private final class_1657 p;
        private final GearUse u;
        private final float pw;
        private final int len;
        private final double w;
        private final boolean emp;
        /**
         * Each nearby stone keeps its strand target between ticks, so the strand only retargets
         * when its foe dies or on every tenth tick.
         */
        private final Map<Stone, class_1309> refracted = new HashMap<>();

        Channel(class_1657 p, GearUse u, float pw, int len, double w, boolean emp) {
            this.p = p;
            this.u = u;
            this.pw = pw;
            this.len = len;
            this.w = w;
            this.emp = emp;
        }

        @Override
        public boolean tick(class_3218 level, int t) {
            class_1657 p = this.p;
            if (gone(p, level)) return true;
            // The channel stops when neither hand holds the focus, or when the player is using
            // some other item.
            if (!holdsFocus(p) || p.method_6115() && !isGear(p.method_6030(), "archon_focus")) {
                Vfx.flare(level, GearKit.tip(p), GLOW, 1.6, 6);
                return true;
            }
            class_243 from = GearKit.tip(p), look = p.method_5720();
            // The beam is cut at the first block within 28 blocks of the tip; wall is true when
            // such a block was hit.
            class_3965 bh = level.method_17742(new class_3959(from, from.method_1019(look.method_1021(28)),
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
            class_243 end = bh.method_17784();
            boolean wall = bh.method_17783() != class_239.class_240.field_1333;
            Vfx.beam(level, from, end, P, w);
            if (t % 3 == 0) Vfx.impact(level, end, P, 0.4);
            if (wall && t % 10 == 0) Vfx.groundCrack(level, end, 1.0, P);
            if (t % 2 == 0) Vfx.glint(level, from, CORE, 0.6);
            // A five-tick effect is reapplied to the player on every tick, so it lasts exactly as
            // long as the channel runs.
            p.method_6092(new class_1293(class_1294.field_5909, 5, 1, true, false, false));

            // Damage falls on ticks 0, 4, 8 and so on; the other ticks only draw.
            boolean pulse = t % 4 == 0; // damage every 4 ticks
            Set<class_1309> ticked = new HashSet<>();

            // The entity search runs only on pulse ticks, or on every tick when empowered because
            // the prism needs the first foe for drawing; otherwise the list is empty.
            List<class_1309> onBeam = !pulse && !emp
                    ? List.<class_1309>of() : onSegment(level, p, from, end, w + 0.6);
            if (pulse)
                for (class_1309 e : onBeam) {
                    burn(level, e, 3f * pw);
                    ticked.add(e);
                }

            // Stones near the beam refract a strand to their nearest visible foe, retargeting when
            // it dies or every 10 ticks. A foe is burned at most once per pulse.
            for (var s : stones(p)) {
                // A stone more than 1.5 blocks from the beam segment drops its strand, so moving
                // the beam off a stone ends its refraction.
                if (segDist(s.pos, from, end) > 1.5) {
                    refracted.remove(s);
                    continue;
                }
                class_1309 e = refracted.get(s);
                if (e == null || !e.method_5805() || e.method_31481() || t % 10 == 0) {
                    e = nearestFoe(level, p, s.pos, 12);
                    if (e == null) {
                        refracted.remove(s);
                        continue;
                    }
                    refracted.put(s, e);
                }
                Vfx.beam(level, s.pos, center(e), P, 0.25);
                if (t % 2 == 0) Vfx.glint(level, s.pos, CORE, 0.9);
                // ticked already holds every foe burned by the main beam, so a foe also caught by
                // strands is burned once per pulse; the strand is still drawn every tick.
                if (pulse && ticked.add(e)) burn(level, e, 3f * pw);
            }

            // Prism: three strands diverge from the first foe on the beam.
            if (emp && !onBeam.isEmpty()) {
                class_1309 first = null;
                double best = Double.MAX_VALUE;
                for (class_1309 e : onBeam) {
                    // The first foe is the one whose centre projects least far along the look
                    // direction, not the nearest by straight distance.
                    double along = center(e).method_1020(from).method_1026(look);
                    if (along < best) {
                        best = along;
                        first = e;
                    }
                }
                // The split point is clamped to the tip when that first foe is slightly behind it.
                class_243 split = from.method_1019(look.method_1021(Math.max(0, best)));
                Set<class_1309> prismed = new HashSet<>();
                for (int k = -1; k <= 1; k++) {
                    // The three strands keep the player's pitch and fan at -15, 0 and +15 degrees
                    // of yaw, each cut at the first block within ten blocks.
                    class_243 dir = class_243.method_1030(p.method_36455(), p.method_36454() + 15 * k);
                    class_243 pe = clip(level, p, split, dir, 10);
                    Vfx.beam(level, split, pe, P, 0.25);
                    if (pulse)
                        for (class_1309 e : onSegment(level, p, split, pe, 0.85))
                            if (e != first && prismed.add(e)) pulseHit(level, p, e, 2f * pw);
                }
                if (t % 2 == 0) Vfx.glint(level, split, CORE, 0.8);
            }
            // The channel ends after len ticks even while the focus is still held.
            if (t >= len) {
                Vfx.flare(level, GearKit.tip(p), GLOW, 1.6, 6);
                return true;
            }
            return false;
        }

        /**
         * Beam and strand burns use pulseHit, so they restore the foe's invulnerability window,
         * and each burn adds one resonance.
         */
        private void burn(class_3218 level, class_1309 e, float dmg) {
            pulseHit(level, p, e, dmg);
            u.resonate(1);
            Vfx.sparks(level, center(e), CORE, 3, 0.2, 0.14);
        }
    }

    /** Archon focus passive: every third hit chains lightning to up to three more foes. */
    static void heartspark(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        if (!(a instanceof class_1657 p)) return;
        var r = runic(p, level);
        r.lastCombat = level.method_75260();
        // The counter grows on every focus hit; the chain fires on the 3rd, 6th, 9th hit and so
        // on.
        if (++r.sparkHits % 3 != 0) return;
        List<class_1309> chain = new ArrayList<>();
        chain.add(t);
        class_1309 prev = t;
        // Up to three hops: each picks the nearest enemy, searched within seven blocks and squared
        // distance at most 25 (five blocks) of the previous link, that is not already in the
        // chain.
        for (int i = 0; i < 3; i++) {
            class_1309 next = null;
            double best = 25;
            for (class_1309 e : GearKit.enemies(level, p, prev.method_73189(), 7)) {
                double d = e.method_5858(prev);
                if (!chain.contains(e) && d <= best) {
                    best = d;
                    next = e;
                }
            }
            if (next == null) break;
            chain.add(next);
            prev = next;
        }
        List<class_243> pts = new ArrayList<>();
        pts.add(chest(p));
        for (class_1309 e : chain) {
            class_243 c = center(e);
            // Every link, the original target included, takes a flat 5 that is not scaled by
            // power.
            hit(level, p, e, 5f, false);
            pts.add(c);
            Vfx.glint(level, c, CORE, 0.7);
        }
        Vfx.chainLightning(level, pts, P);
        // The proc adds six resonance to the focus directly through GearState rather than through
        // a GearUse.
        GearState.of(p).addResonance("archon_focus", 6);
        GearKit.procSound(level, t, "archon_focus");
    }

    // ═════════════════════════════════════════════════════════════════════════════════
    //  SIGIL HAMMER
    // ═════════════════════════════════════════════════════════════════════════════════

    /** Ground slam whose radius grows with charge; plants a stone. Charge 3 adds an outer echo ring;
     *  empowered releases a field that strikes everything within 5.5 blocks. */
    static boolean sigilSlam(GearUse u) {
        class_3218 level = u.level();
        var p = u.player();
        int c = u.charge();
        float pw = u.power();
        // Radius grows 0.75 per charge: 3.5 uncharged, 5.75 at charge 3.
        double r = 3.5 + 0.75 * c;
        // The slam centres 2.5 blocks ahead of the player along the flat look, snapped to the
        // ground.
        class_243 at = ground(level, p.method_73189().method_1019(GearKit.flatLook(p).method_1021(2.5)));

        Vfx.slashArc(level, p.method_73189().method_1031(0, 1.4, 0), p.method_36454(), 25, 90, 3.0, P, 140f);
        // Foes count if their box overlaps a disc around the ground point reaching from 2.5 blocks
        // below it to 2.5 above.
        for (class_1309 e : disc(level, p, at, r, -2.5, 2.5)) {
            hit(level, p, e, 16f * pw, true);
            shove(e, at, 0.3, 0.45 + 0.1 * c);
            u.resonate(3);

            Vfx.impact(level, center(e), P, 0.6);
        }
        Vfx.heavyImpact(level, at, P, 1.0 + 0.25 * c);
        Vfx.runeCircle(level, at, r, P, 30, 0.1f, Vfx.Rune.GLYPH);
        Vfx.groundCrack(level, at, r, P);
        Vfx.shockwave(level, at, P, r);
        GearKit.kick(level, p, 0.35 + 0.1 * c);
        runic(p, level).lastCombat = level.method_75260();

        // The stone forms a beat after the blow lands.
        Stone[] made = new Stone[1];
        later(level, p, 4, () -> {
            // made is a one-element array so the later field lambda can read the stone planted
            // here, which runs at tick 4, before the field at tick 12.
            made[0] = stone(level, p, at, false);
            Vfx.pillar(level, at, P, 3 + c, 0.6);
        });

        // The echo ring reaches r + 2.5 and only hits foes whose flat distance is at least r -
        // 0.5: at charge 3, with r = 5.75, that band runs from 5.25 to 8.25 blocks.
        if (c >= 3) { // outer echo ring
            Vfx.telegraphCircle(level, at, r + 2.5, 6, P);
            later(level, p, 6, () -> {
                for (class_1309 e : disc(level, p, at, r + 2.5, -2.5, 3)) {
                    if (flatDist(e, at) >= r - 0.5) { // only the band outside the main slam
                        hit(level, p, e, 8f * pw, false);
                        shove(e, at, 0.6, 0.3);
                    }
                }
                Vfx.shockwave(level, at, P, r + 2.5);
                for (int k = 0; k < 10; k++) {
                    double a = k * Math.PI * 2 / 10;
                    Vfx.pillar(level, ground(level, at.method_1031(Math.cos(a) * (r + 2), 0, Math.sin(a) * (r + 2))), P, 1.4, 0.35);
                }
            });
        }

        if (u.empowered()) {
            Vfx.telegraphCircle(level, at, 5.5, 12, P);
            later(level, p, 12, () -> { // lightning arcs from the planted stone when it exists
                // If the stone was never made, for instance because the task cap dropped its job,
                // arcs start 1.2 blocks above the slam point instead.
                class_243 from = made[0] != null ? made[0].pos : at.method_1031(0, 1.2, 0);
                int n = 0;
                for (class_1309 e : disc(level, p, at, 5.5, -2.5, 4)) {
                    hit(level, p, e, 12f * pw, false);
                    // Every foe in the 5.5 block field takes damage; only the first five get a
                    // lightning visual.
                    if (n++ < 5) Vfx.lightning(level, from, center(e), P, 2);
                }
                Vfx.nova(level, at.method_1031(0, 0.5, 0), P, 5.5);
                Vfx.runeCircle(level, at, 5.5, P, 16, -0.12f, Vfx.Rune.ARCANE);
                sfx(level, at, 1f, 1.15f, FIELD);
            });
        }
        return true;
    }

    /** Charge level feedback for the slam. */
    static void crushLevel(class_3218 level, class_1657 p, WeaponKit w, int lvl, boolean max) {
        class_243 rt = raisedTip(p);
        // The ring shrinks with level: radius 2.8, 2.2 and 1.6 at levels 1 to 3; from level 2, one
        // more lightning bolt falls per level.
        Vfx.ring(level, p.method_73189(), GLOW, 3.4 - 0.6 * lvl, 8);
        Vfx.flare(level, rt, max ? CORE : GLOW, 0.9 + 0.4 * lvl, 6);
        Vfx.shards(level, rt, CORE, 2 + 2 * lvl, 0.2);
        if (lvl >= 2) Vfx.lightning(level, rt.method_1031(0, 2.5, 0), rt, P, lvl - 1);
        if (max) {
            Vfx.runeCircle(level, ground(level, p.method_73189()), 2.0, P, 30, 0.08f, Vfx.Rune.GLYPH);
            Vfx.gather(level, rt, P, 1.6, 10);
            Vfx.glint(level, rt, CORE, 1.2);
        }
    }

    /** Gravity sigil: slams airborne foes down, then lifts everything in the circle and crushes it.
     *  Empowered: first pulls nearby foes inward. */
    static boolean gravitySigil(GearUse u) {
        class_3218 level = u.level();
        var p = u.player();
        float pw = u.power();
        boolean emp = u.empowered();
        double r = 4.5;
        // The sigil lands up to 20 blocks along the gaze, pulled 0.2 back toward the player and
        // snapped to the ground.
        class_243 at = ground(level, GearKit.lookPoint(level, p, 20).method_1020(p.method_5720().method_1021(0.2)));
        class_243 tip = GearKit.tip(p);
        Vfx.beam(level, tip, at.method_1031(0, 0.3, 0), P, 0.25, 5);
        Vfx.dashTrail(level, tip, at.method_1031(0, 1, 0), P);
        Vfx.runeCircle(level, at, r, P, 34, -0.1f, Vfx.Rune.ARCANE);
        Vfx.telegraphCircle(level, at, r, 14, P);

        // Airborne non-boss foes in the circle are forced down.
        for (class_1309 e : disc(level, p, at, r, 0, 14)) {
            if (e.method_24828() || isBoss(e)) continue;
            class_243 v = e.method_18798();
            e.method_18800(v.field_1352 * 0.3, -1.4, v.field_1350 * 0.3);
            e.field_6037 = true;
            Vfx.streaks(level, center(e), DOWN, P, 6);
        }

        if (emp) { // pull nearby foes toward the centre
            // The empowered pull reaches eight blocks out, two below to six above; each non-boss
            // foe gets a horizontal push of 0.6 toward the centre with 0.1 upward.
            for (class_1309 e : disc(level, p, at, 8, -2, 6)) {
                if (isBoss(e)) continue;
                class_243 to = new class_243(at.field_1352 - e.method_23317(), 0, at.field_1350 - e.method_23321());
                if (to.method_1027() > 1e-4) {
                    to = to.method_1029().method_1021(0.6);
                    e.method_5762(to.field_1352, 0.1, to.field_1350);
                    e.field_6037 = true;
                }
            }
            Vfx.vortex(level, at, 4.5, 3.0, P, 14);
        }

        runic(p, level).lastCombat = level.method_75260();
        run(level, p, new Gravity(p, u, at, r, pw, emp));
        return true;
    }

    private static final class Gravity implements Task {
        private final class_1657 p;
        private final GearUse u;
        private final class_243 at;
        private final double r;
        private final float pw;
        private final boolean emp;
        /**
         * held is captured once at lift and reused for floating and the crush, so foes entering
         * the circle later are not affected.
         */
        private List<class_1309> held = List.of();
        private boolean lifted;
        private int crushedAt = -1;

        Gravity(class_1657 p, GearUse u, class_243 at, double r, float pw, boolean emp) {
            this.p = p;
            this.u = u;
            this.at = at;
            this.r = r;
            this.pw = pw;
            this.emp = emp;
        }

        @Override
        public boolean tick(class_3218 level, int t) {
            if (gone(p, level)) return true;
            if (!lifted) {
                // The lift comes at tick 14, matching the 14-tick telegraph drawn when the sigil
                // was cast.
                if (t >= 14) lift(level);
                return false;
            }
            if (crushedAt < 0) {
                // The crush follows at tick 28, fourteen ticks after the lift.
                if (t >= 28) {
                    crush(level);
                    crushedAt = t;
                    return false;
                }

                // Keep lifted foes floating until the crush.
                for (class_1309 e : held) {
                    if (!e.method_5805() || e.method_31481()) continue;
                    class_243 c = center(e);
                    if (!isBoss(e)) {
                        // Upward speed is halved each tick and topped up by 0.03, so lifted foes
                        // coast to a stop and then hover; downward motion is replaced rather than
                        // kept.
                        e.method_18800(0, Math.max(0, e.method_18798().field_1351) * 0.5 + 0.03, 0);
                        e.field_6037 = true;
                    }
                    if (t % 2 == 0) Vfx.beam(level, at.method_1031(0, 0.2, 0), c, P, 0.12);
                    if (t % 4 == 0) {
                        Vfx.ring(level, e.method_73189(), GLOW, 0.8, 5);
                        Vfx.glint(level, c, CORE, 0.5);
                    }
                }
                return false;
            }
            // One tick after the crush the fall trails repeat; on the next tick the impacts play
            // and the task ends.
            if (t == crushedAt + 1) for (class_1309 e : held) if (e.method_5805())
                Vfx.meteorTrail(level, center(e), new class_243(0, -2.8, 0), P);
            if (t >= crushedAt + 2) {
                for (class_1309 e : held) Vfx.impact(level, e.method_73189(), P, 0.8);
                return true;
            }
            return false;
        }

        private void lift(class_3218 level) {
            lifted = true;
            // The lift disc spans one block below to six above the circle, so foes forced down
            // earlier are within it.
            held = disc(level, p, at, r, -1, 6);
            for (class_1309 e : held) {
                if (isBoss(e)) {
                    // Bosses are not lifted, only slowed.
                    e.method_37222(new class_1293(class_1294.field_5909, 40, 1), p);
                } else {
                    e.method_18800(0, 1.05, 0);
                    e.field_6037 = true;
                }
                hit(level, p, e, 6f * pw, false);
                Vfx.streaks(level, e.method_73189(), UP, P, 5);
                Vfx.ring(level, e.method_73189(), GLOW, 0.9, 12);
            }
            Vfx.pillar(level, at, P, 5.0, r * 0.8);
            Vfx.vortex(level, at, r, 5.0, P, 16);
            sfx(level, at, 0.8f, 0.8f, GLYPH);
        }

        private void crush(class_3218 level) {
            for (class_1309 e : held) if (e.method_5805() && !e.method_31481()) {
                if (!isBoss(e)) {
                    e.method_18800(0, -2.8, 0);
                    e.field_6037 = true;
                }
                hit(level, p, e, 14f * pw, false);
                // Every crushed foe gets an effect for 40 ticks at level 2; empowered crushes add
                // a second effect for 60 ticks at level 1.
                e.method_37222(new class_1293(class_1294.field_5909, 40, 2), p);
                if (emp) e.method_37222(new class_1293(class_1294.field_5911, 60, 1), p);
                u.resonate(2);
                Vfx.meteorTrail(level, center(e), new class_243(0, -2.8, 0), P);
            }
            Vfx.heavyImpact(level, at, P, 1.3);
            Vfx.groundCrack(level, at, r, P);
            sfx(level, at, 1.4f, 1f, CRUSH);
        }
    }

    /** Sigil hammer passive: splash damage around the target, and an arc from the nearest stone
     *  within 5 blocks (each stone at most once per second). */
    static void leyDischarge(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        if (!(a instanceof class_1657 p)) return;
        long now = level.method_75260();
        runic(p, level).lastCombat = now;
        class_243 c = center(t);
        // Splash reaches foes whose box is within two blocks of the target's centre; the target
        // itself is skipped, and the splash is a flat 3.
        for (class_1309 e : foes(level, p, c, 2)) {
            if (e == t) continue;
            hit(level, p, e, 3f, false);

        }
        Vfx.shards(level, c, CORE, 5, 0.35);
        Vfx.ring(level, t.method_73189(), GLOW, 2.0, 8);

        Stone best = null;
        double bestD = Double.MAX_VALUE;
        for (Stone st : stones(p)) {
            // Distance is measured from the target's bounding box to the stone's float point, so
            // large foes are reached from farther away.
            double d = boxDist(t.method_5829(), st.pos);
            // A stone may arc only if 20 ticks have passed since its last arc; the nearest
            // eligible stone within five blocks wins.
            if (d <= 5.0 && d < bestD && now - st.lastArc >= 20) {
                best = st;
                bestD = d;
            }
        }
        // The arc needs a living target, and only the stone that fires has its timer reset.
        if (best != null && t.method_5805()) {
            best.lastArc = now;
            Vfx.lightning(level, best.pos, c, P, 2);

            hit(level, p, t, 6f, false);
            GearKit.procSound(level, t, "sigil_hammer");
        }
    }

    // ═════════════════════════════════════════════════════════════════════════════════
    //  ARMOR — handlers
    // ═════════════════════════════════════════════════════════════════════════════════

    /** 2 — a faint ring every two seconds while the deflection is ready. */
    private static void wardShimmer(class_3218 level, class_1657 p, int pieces) {
        // Every 40 ticks, and only while the deflect cooldown is ready.
        if (level.method_75260() % 40 != 0 || !GearState.of(p).ready(DEFLECT)) return;
        Vfx.ring(level, p.method_73189(), GLOW, 0.7, 20);
    }

    /** 2 — cancels one tagged hit every 160 ticks, discards a projectile that caused it, and fires a
     *  homing bolt back at a living non-player attacker within 40 blocks. */
    private static boolean spellward(class_3218 level, class_1657 p, class_1282 source, float amount, int pieces) {
        // Returning true lets the damage through: this applies with fewer than two pieces, with a
        // damage source lacking the tag, or while the cooldown is running.
        if (pieces < 2 || !source.method_48789(class_8103.field_42247)) return true;
        GearState state = GearState.of(p);
        if (!state.ready(DEFLECT)) return true;
        // The cooldown starts before any effects, so a second tagged hit in the same tick is not
        // also cancelled.
        state.cooldown(DEFLECT, 160);
        class_243 chest = chest(p);
        class_1297 direct = source.method_5526();
        // The direct entity's position is preferred; otherwise the source's own position, which
        // may be null, and then the look direction is used.
        class_243 from = direct != null ? direct.method_73189() : source.method_5510();
        class_243 dir = from != null && from.method_1025(chest) > 1e-4
                ? from.method_1020(chest).method_1029() : p.method_5720();
        // A projectile that carried the hit is discarded so it cannot land or linger.
        if (direct instanceof class_1676 pr) pr.method_31472();
        class_243 flash = chest.method_1019(dir.method_1021(0.9));
        Vfx.shieldBubble(level, chest, 1.1, P, 10);
        Vfx.flare(level, flash, CORE, 1.6, 6);
        Vfx.shards(level, flash, CORE, 6, 0.3);

        // The return bolt only targets a living, non-player attacker other than the wearer within
        // 40 blocks (1600 is 40 squared).
        if (source.method_5529() instanceof class_1309 shooter && shooter != p
                && !(shooter instanceof class_1657) && shooter.method_5805()
                && shooter.method_5858(p) <= 1600) {
            class_243 to = center(shooter).method_1020(flash);
            Shot s = shot(level, p, flash, (to.method_1027() > 1e-4 ? to.method_1029() : dir).method_1021(1.0),
                    60, 0.5, 0);
            if (s != null) {
                s.homing = 0.25;
                s.target = shooter;
                s.aimAt = center(shooter);
                s.onHit = (sh, e, at) -> {
                    if (e != null) hit(level, p, e, 8f, false);

                    Vfx.impact(level, at, P, 0.5);
                    sfx(level, at, 0.8f, 1f, IMPACT);
                };
                sfx(level, flash, 0.7f, 1.1f, LAUNCH);
            }
        }
        sfx(level, chest, 1f, 1f, WARD);
        // false cancels the incoming damage.
        return false;
    }

    /** Records when the wearer was last hurt by an attacker, which counts as being in a fight. */
    private static void runeplateHurt(class_3218 level, class_1657 p, @Nullable class_1309 attacker,
                                       class_1282 source, float taken, int pieces) {
        // Damage with no attacker, such as falling or drowning, does not count as fighting.
        if (attacker == null) return;
        runic(p, level).lastHurt = level.method_75260();
    }

    // ═════════════════════════════════════════════════════════════════════════════════
    //  ARMOR — set-4
    // ═════════════════════════════════════════════════════════════════════════════════

    /** 4 — near a stone: speed and light regeneration. Every three seconds nearby stones fire at
     *  foes, and in a fight with no stone nearby one is conjured beside the wearer. */
    private static void leyConduit(class_3218 level, class_1657 p, int pieces) {
        long now = level.method_75260();
        // The whole set-4 handler only runs on ticks divisible by 20, once per second.
        if (now % 20 != 0) return;
        Stone near = nearestStone(p, p.method_73189(), 10);
        if (near != null) {
            GearKit.keep(p, class_1294.field_5904, 0);
            // Only refresh regeneration when absent or a weak one about to run out.
            class_1293 regen = p.method_6112(class_1294.field_5924);
            // Only a missing effect, or a level-0 one with at most 20 ticks left, is replaced by a
            // fresh 70-tick one: at one check per second a 70 becomes 50, 30, then 10, and is
            // refreshed. Stronger effects from elsewhere are left alone.
            if (regen == null || regen.method_5578() == 0 && regen.method_5584() <= 20)
                p.method_6092(new class_1293(class_1294.field_5924, 70, 0, true, false, true));
            if (now % 40 == 0) Vfx.auraRing(level, p.method_73189(), P, 0.9);
        }
        // The turrets fire every 60 ticks whether or not a stone is near the wearer, since they
        // search their own 12-block radius.
        if (now % 60 == 0) turrets(level, p);
        var r = RUNIC.get(p.method_5667());
        // Fighting means being hurt by an attacker, or using Archon gear, within the last 100
        // ticks.
        boolean fighting = r != null && (now - r.lastHurt < 100 || now - r.lastCombat < 100);
        var state = GearState.of(p);
        // A stone is conjured 1.5 blocks to the wearer's right only when none is within ten
        // blocks, at most once every 200 ticks.
        if (fighting && near == null && state.ready(SEED)) {
            class_243 rt = p.method_73189().method_1019(right(p).method_1021(1.5));
            stone(level, p, ground(level, rt), false);
            state.cooldown(SEED, 200);
        }
    }

    private static void turrets(class_3218 level, class_1657 p) {
        int n = 0;
        // Nearest stones fire first; a stone with no visible foe within 12 blocks is skipped and
        // does not use up one of the three shots.
        for (var st : stonesNear(p, p.method_73189(), 12)) {
            if (n >= 3) break; // at most three shots per volley
            class_1309 e = nearestFoe(level, p, st.pos, 12);
            if (e == null) continue;
            class_243 d = center(e).method_1020(st.pos);
            class_243 dir = d.method_1027() > 1e-4 ? d.method_1029() : UP;
            Shot s = shot(level, p, st.pos.method_1019(dir.method_1021(0.4)), dir.method_1021(0.9), 50, 0.5, 0);
            // Hitting the bolt cap ends the volley at once.
            if (s == null) return;
            s.homing = 0.20;
            s.target = e;
            s.aimAt = center(e);
            s.onHit = (sh, hitE, at) -> {
                if (hitE != null) hit(level, p, hitE, 5f, false);

                Vfx.impact(level, at, P, 0.4);
                sfx(level, at, 0.6f, 1.1f, IMPACT);
            };
            Vfx.flare(level, st.pos, GLOW, 1.2, 5);
            sfx(level, st.pos, 0.6f, 1f, LAUNCH);
            n++;
        }
    }

    // ═════════════════════════════════════════════════════════════════════════════════
    //  ARMOR — active (pentagram lattice)
    // ═════════════════════════════════════════════════════════════════════════════════

    /** Raises a pentagram around the wearer, consuming up to five nearby stones; each one fed
     *  strengthens the lattice's damage by 15%. */
    static boolean pentagramLattice(GearUse u) {
        class_3218 level = u.level();
        var p = u.player();
        class_243 c = ground(level, p.method_73189());
        float yaw = p.method_36454();

        // Five vertices six blocks out, starting at the look direction.
        class_243[] v = new class_243[5];
        // Vertex k lies at yaw + 72k degrees and six blocks out, so vertex 0 sits in the look
        // direction and the rest follow in angular order.
        for (int k = 0; k < 5; k++)
            v[k] = ground(level, c.method_1019(yawDir(yaw + 72f * k).method_1021(6.0)));

        // Each nearby stone flies to the nearest vertex not yet taken.
        boolean[] taken = new boolean[5];
        int fed = 0;
        // Stones within 16 blocks are fed nearest first, at most five.
        for (var st : stonesNear(p, p.method_73189(), 16)) {
            if (fed >= 5) break;
            int best = -1;
            double bestD = 0;
            for (int k = 0; k < 5; k++) {
                double d = st.pos.method_1025(v[k]);
                // Since fewer than five stones have been fed whenever this loop runs, at least one
                // vertex is always free, so best is never left at -1.
                if (!taken[k] && (best < 0 || d < bestD)) {
                    best = k;
                    bestD = d;
                }
            }
            taken[best] = true;
            Vfx.dashTrail(level, st.pos, v[best].method_1031(0, 1.2, 0), P);
            Vfx.beam(level, v[best], v[best].method_1031(0, 2.2, 0), P, 0.25, 84);
            // Fed stones leave the list without the fizzle effect, as if absorbed into the
            // lattice.
            consume(p, st);
            fed++;
        }
        // Each fed stone adds 15%: three stones give 1.45, five give 1.75.
        float amp = 1f + 0.15f * fed;

        Vfx.runeCircle(level, c, 6.6, P, 84, 0.03f, Vfx.Rune.ARCANE);
        Vfx.runeCircle(level, c, 2.6, P, 84, -0.06f, Vfx.Rune.GLYPH);
        for (class_243 q : v) {
            Vfx.pillar(level, q, P, 4.0, 0.6);
            Vfx.glint(level, q.method_1031(0, 1.2, 0), CORE, 0.9);
        }
        // STAR joins every second vertex, so the five edges trace the star rather than the outer
        // pentagon.
        for (int[] e : STAR) {
            class_243 a = v[e[0]], d = v[e[1]].method_1020(a);
            // Only the horizontal length is used, so the telegraph runs flat along the ground even
            // across uneven vertex heights.
            double len = d.method_37267();
            Vfx.telegraphLine(level, a, len > 1e-3 ? new class_243(d.field_1352 / len, 0, d.field_1350 / len) : new class_243(0, 0, 1),
                    len, 1.2, 20, P);
        }
        Vfx.chargeUp(level, chest(p), P, 20);
        // The caster gains a 24-tick level-1 effect while the lattice forms.
        p.method_6092(new class_1293(class_1294.field_5907, 24, 1, true, false, true));
        run(level, p, new Lattice(p, c, v, amp));
        return true;
    }

    private static final class Lattice implements Task {
        private final class_1657 p;
        private final class_243 c;
        private final class_243[] v;
        private final float amp;
        private boolean ignited;
        private int pulses;

        Lattice(class_1657 p, class_243 c, class_243[] v, float amp) {
            this.p = p;
            this.c = c;
            this.v = v;
            this.amp = amp;
        }

        @Override
        public boolean tick(class_3218 level, int t) {
            if (gone(p, level)) return true;
            if (!ignited) {
                // Ignition comes at tick 20, after the telegraph and the charge-up.
                if (t >= 20) ignite(level);
                return false;
            }
            // Six pulses ten ticks apart, then the final blast.
            if (t >= 30 + 10 * pulses) {
                pulse(level);
                if (++pulses >= 6) { unmake(level); return true; }
            }
            return false;
        }

        private void ignite(class_3218 level) {
            ignited = true;
            for (int[] e : STAR)
                Vfx.beam(level, v[e[0]].method_1031(0, 1, 0), v[e[1]].method_1031(0, 1, 0), P, 0.35, 60);
            Vfx.nova(level, c.method_1031(0, 0.5, 0), P, 6.5);
            Vfx.radialFlash(level, c, 16.0, GLOW, 0.5f);

            for (class_1309 e : disc(level, p, c, 6.5, -1, 4)) {
                // The vertices are in angular order, so this test covers the pentagon through
                // them, not the star; the 6.5 disc only prefilters.
                if (!inPolygonXZ(e.method_73189(), v)) continue;
                hit(level, p, e, 14f * amp, false);
                e.method_37222(new class_1293(class_1294.field_5909, 60, 1), p);

            }
            sfx(level, c, 1.6f, 1f, LATTICE);
        }

        private void pulse(class_3218 level) {
            // burned keeps a foe near several star edges from being hit more than once per pulse.
            Set<class_1309> burned = new HashSet<>();
            for (int[] e : STAR)
                for (class_1309 x : onSegment(level, p, v[e[0]].method_1031(0, 1, 0), v[e[1]].method_1031(0, 1, 0), 1.0))
                    if (burned.add(x)) {

                        pulseHit(level, p, x, 3f * amp);
                        Vfx.glint(level, center(x), CORE, 0.5);
                    }
            // A random edge gets a lightning visual each pulse; damage does not depend on it.
            int[] edge = STAR[level.method_8409().method_43048(STAR.length)];
            Vfx.lightning(level, v[edge[0]].method_1031(0, 1.2, 0), v[edge[1]].method_1031(0, 1.2, 0), P, 1);
        }

        private void unmake(class_3218 level) {
            for (class_243 q : v) {
                Vfx.heavyImpact(level, q, P, 1.0);
                // Each of the five vertices blasts its own three-block disc, so foes near a vertex
                // take a further 10 times amp.
                for (class_1309 e : disc(level, p, q, 3, -1, 4)) {
                    hit(level, p, e, 10f * amp, false);
                    shove(e, q, 0.7, 0.35);
                }
            }
            Vfx.heavyImpact(level, c, P, 1.6);
            Vfx.pillar(level, c, P, 8.0, 1.6);
            sfx(level, c, 2f, 0.9f, UNMAKING);
        }
    }

    // ═════════════════════════════════════════════════════════════════════════════════
    //  Focus stones
    // ═════════════════════════════════════════════════════════════════════════════════

    private static final class Stone {
        /**
         * ground is the surface point the stone stands on; pos, 1.1 (planted) or 1.2 above it, is
         * where beams, bolts and distance checks start.
         */
        final class_243 ground, pos;
        final boolean planted;
        final long born;
        /**
         * phase shifts the stone's visual timing so that several stones do not pulse on the same
         * tick.
         */
        final int life, phase;
        /**
         * The start value lies far in the past without risk of overflow when subtracted from the
         * current time, so the first arc is always allowed.
         */
        long lastArc = Long.MIN_VALUE / 4;

        Stone(class_243 ground, boolean planted, long born, int life, int phase) {
            this.ground = ground;
            this.pos = ground.method_1031(0, planted ? 1.1 : 1.2, 0);
            this.planted = planted;
            this.born = born;
            this.life = life;
            this.phase = phase;
        }
    }

    /**
     * Per-player state kept in RUNIC. level is the world its stones belong to; entries are removed
     * after idling or on disconnect.
     */
    private static final class Runic {
        class_3218 level;
        final List<Stone> stones = new ArrayList<>();
        int blades, bladeTurn, edgeHits, sparkHits;
        /**
         * lastCombat and lastHurt start far in the past so that the 100-tick fighting check is
         * false until one is set; created gives a new entry its own idle timeout.
         */
        long bladeUntil, lastCombat = Long.MIN_VALUE / 4,
                lastHurt = Long.MIN_VALUE / 4, created;

        Runic(class_3218 level, long now) {
            this.level = level;
            this.created = now;
        }
    }

    /**
     * A shared counter: phase = seq * 7 mod 20 gives successive stones phases 0, 7, 14, 1, 8 and
     * so on.
     */
    private static int seq;

    /** Conjures a stone at {@code ground}, fizzling the oldest ones beyond the cap. Stones last
     *  longer with two or more set pieces. */
    private static Stone stone(class_3218 level, class_1657 p, class_243 ground, boolean planted) {
        // The oldest stones (front of the list) are fizzled until fewer than five remain, so a new
        // stone always fits.
        Runic r = runic(p, level);
        while (r.stones.size() >= MAX_STONES) fizzle(level, r.stones.remove(0));
        // Stones last 400 ticks with two or more set pieces and 300 otherwise.
        int life = MysticArmor.pieces(p, SET) >= 2 ? 400 : 300;
        Stone s = new Stone(ground, planted, level.method_75260(), life, Math.floorMod(seq++ * 7, 20));
        r.stones.add(s);
        Vfx.pillar(level, ground, P, 2.8, 0.45);
        Vfx.shards(level, s.pos, CORE, 8, 0.35);
        Vfx.ring(level, ground, GLOW, 1.4, 12);
        // The first visuals last 22 ticks; tickStones re-emits them every 20 ticks so they overlap
        // without gaps.
        stoneLook(level, s, 22);
        sfx(level, s.pos, 1f, 1f + level.method_8409().method_43057() * 0.1f, GLYPH);
        return s;
    }

    /** The player's nearest stone within {@code r}, or null. */
    private static @Nullable Stone nearestStone(class_1657 p, class_243 at, double r) {
        Stone best = null;
        // bestD starts at r squared and the test uses <=, so a stone exactly at range r still
        // counts and ties go to the later stone.
        double bestD = r * r;
        for (Stone s : stones(p)) {
            double d = s.pos.method_1025(at);
            if (d <= bestD) {
                best = s;
                bestD = d;
            }
        }
        return best;
    }

    private static List<Stone> stonesNear(class_1657 p, class_243 at, double r) {
        List<Stone> out = new ArrayList<>();
        for (Stone s : stones(p)) if (s.pos.method_1025(at) <= r * r) out.add(s);
        // The result is a new list sorted nearest first, so callers may consume stones while
        // iterating it.
        out.sort(Comparator.comparingDouble(s -> s.pos.method_1025(at)));
        return out;
    }

    private static void consume(class_1657 p, Stone s) {
        var r = RUNIC.get(p.method_5667());
        // Removal skips the fizzle effect.
        if (r != null) r.stones.remove(s);
    }

    private static List<Stone> stones(class_1657 p) {
        var r = RUNIC.get(p.method_5667());
        // Returns the live list itself, or an empty list when the player has no state or stands in
        // another world than their stones.
        return r != null && r.level == p.method_73183() ? r.stones : List.of();
    }

    private static void fizzle(class_3218 level, Stone s) {
        Vfx.shards(level, s.pos, CORE, 6, 0.25);
        Vfx.flare(level, s.pos, GLOW, 1.0, 5);
    }

    // Planted stones show a standing cross; floating stones a short beam with a spinning rune.
    private static void stoneLook(class_3218 level, Stone s, int life) {
        if (s.planted) {
            Vfx.beam(level, s.ground, s.ground.method_1031(0, 2.3, 0), P, 0.22, life);
            Vfx.beam(level, s.ground.method_1031(-0.45, 1.7, 0), s.ground.method_1031(0.45, 1.7, 0), P, 0.12, life);
        } else {
            Vfx.beam(level, s.pos.method_1031(0, -0.55, 0), s.pos.method_1031(0, 0.55, 0), P, 0.3, life);
            Vfx.emit(level, VfxOptions.of(VfxParticles.Kind.RUNE, GLOW, 0.9, life + 2)
                    .upright().spin(0.04f).fade(3).build(), s.pos, class_243.field_1353);
        }
    }

    private static void tickStones(class_3218 level, Runic r, long now) {
        for (Iterator<Stone> it = r.stones.iterator(); it.hasNext(); ) {
            Stone s = it.next();
            // left is the number of ticks until expiry; an expired stone fizzles and is removed
            // through the iterator.
            long left = s.born + s.life - now;
            if (left <= 0) {
                fizzle(level, s);
                it.remove();
                continue;
            }
            long ph = now + s.phase;
            // Visuals are re-emitted each second, never outliving the stone; glints speed up in
            // the last two seconds.
            if (ph % 20 == 0) stoneLook(level, s, (int) Math.min(22, left + 1));
            // Glints come every 10 ticks, or every 5 in the final 40 ticks, to show that the stone
            // is about to vanish.
            if (ph % (left <= 40 ? 5 : 10) == 0) {
                Vfx.glint(level, s.pos.method_1031(0, 0.65, 0), CORE, 0.45);
                if (ph % 10 == 0) Vfx.sparks(level, s.pos, GLOW, 1, 0.04, 0.1);
            }
            // The rune circle is redrawn every 40 ticks while more than 20 ticks remain, with a
            // lifetime of at most 42 and never past the stone's own.
            if (ph % 40 == 0 && left > 20)
                Vfx.runeCircle(level, s.ground, 1.1, P, (int) Math.min(42, left), 0.04f, Vfx.Rune.GLYPH);
        }
    }

    /** Ley lines: stones within 10 blocks of each other are linked (with four set pieces, the
     *  wearer's chest links too). The ten shortest links damage and slow foes standing on them. */
    private static void leyLines(class_3218 level, class_1657 p, Runic r) {
        record Seg(class_243 a, class_243 b, double len) {
        }
        List<Seg> segs = new ArrayList<>();
        List<Stone> st = r.stones;
        // All stone pairs within ten blocks are linked; five stones give at most ten such links.
        for (int i = 0; i < st.size(); i++)
            for (int j = i + 1; j < st.size(); j++) {
                double d = st.get(i).pos.method_1022(st.get(j).pos);
                if (d <= 10) segs.add(new Seg(st.get(i).pos, st.get(j).pos, d));
            }
        // With four pieces, each stone within ten blocks also links to a point 1.1 above the
        // wearer's feet, so these links move with the wearer.
        if (MysticArmor.pieces(p, SET) >= 4) {
            class_243 ch = p.method_73189().method_1031(0, 1.1, 0);
            for (Stone s : st) {
                double d = ch.method_1022(s.pos);
                if (d <= 10) segs.add(new Seg(ch, s.pos, d));
            }
        }
        if (segs.isEmpty()) return;
        segs.sort(Comparator.comparingDouble(Seg::len));
        Set<class_1309> burned = new HashSet<>();
        // Only the ten shortest links are drawn and deal damage; a foe on several links is hit
        // once per pass.
        for (int i = 0; i < Math.min(10, segs.size()); i++) {
            Seg s = segs.get(i);
            Vfx.beam(level, s.a, s.b, P, 0.1, 12);
            Vfx.sparks(level, s.a.method_1019(s.b).method_1021(0.5), GLOW, 1, 0.05, 0.1);
            for (class_1309 e : onSegment(level, p, s.a, s.b, 0.8)) {
                if (!burned.add(e)) continue;
                pulseHit(level, p, e, 3f);
                e.method_37222(new class_1293(class_1294.field_5909, 15, 0), p);
                Vfx.glint(level, center(e), CORE, 0.5);
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════════════════
    //  Blades — the runeblade's orbiters
    // ═════════════════════════════════════════════════════════════════════════════════

    private static class_243 bladeSlot(class_1657 p, int k, long now) {
        // Blades turn 0.16 radians per tick, a full orbit in about 39 ticks, spaced 2.094 radians
        // (120 degrees) apart on a 1.25 block circle 1.2 above the feet.
        double a = now * 0.16 + k * 2.094;
        return p.method_73189().method_1031(Math.cos(a) * 1.25, 1.2, Math.sin(a) * 1.25);
    }

    private static void addBlade(Runic r, long now) {
        r.blades = Math.min(MAX_BLADES, r.blades + 1);
        // Every new blade resets the shared lifetime to 200 ticks, so all stored blades expire
        // together.
        r.bladeUntil = now + 200;
    }

    private static void tickBlades(class_3218 level, class_1657 p, Runic r, long now, boolean halo) {
        if (r.blades <= 0) return;
        // On expiry every blade flashes where it is now and the count drops to zero at once.
        if (now >= r.bladeUntil) {
            for (int k = 0; k < r.blades; k++) Vfx.flare(level, bladeSlot(p, k, now), GLOW, 0.8, 5);
            r.blades = 0;
            return;
        }
        // While the runeblade is being charged the blades are drawn in the halo instead.
        if (halo) return;
        // Orbiting blades are drawn every third tick, with a glint every ninth.
        if (now % 3 != 0) return;
        for (int k = 0; k < r.blades; k++) {
            class_243 s = bladeSlot(p, k, now);
            Vfx.beam(level, s.method_1031(0, 0.45, 0), s.method_1031(0, -0.55, 0), P, 0.16);
            if (now % 9 == 0) Vfx.glint(level, s.method_1031(0, 0.45, 0), CORE, 0.35);
        }
    }

    /** Slot {@code k} of {@code n} in the halo: a row behind the head, arched in the middle. */
    private static class_243 haloSlot(class_1657 p, int n, int k) {
        // o centres the row: for n = 5 it runs -2 to 2. Height drops by 0.12 o², so the outer
        // slots sit 0.48 below the middle one, and slots are 0.75 apart, 0.9 behind the eye.
        double o = k - (n - 1) / 2.0;
        return GearKit.eye(p).method_1020(GearKit.flatLook(p).method_1021(0.9))
                .method_1019(right(p).method_1021(o * 0.75))
                .method_1031(0, 0.9 - 0.12 * o * o, 0);
    }

    /** While charging: the runeblade shows its growing halo, the focus a thin aim line once
     *  charged for two seconds. */
    private static void holdVisuals(class_3218 level, class_3222 p) {
        // Only used items that are MysticWeapons show anything; this runs every other tick, even
        // for players without state.
        if (!(p.method_6115() && p.method_6030().method_7909() instanceof MysticWeapon w)) return;
        int held = p.method_6048();
        if ("runeblade".equals(w.gearId())) {
            var r = RUNIC.get(p.method_5667());
            // One slot lights per 12 ticks held, up to MAX_BLADES, plus stored blades, capped at
            // six.
            int n = Math.min(6, Math.min(MAX_BLADES, held / 12) + (r != null ? r.blades : 0));
            for (int k = 0; k < n; k++) {
                class_243 s = haloSlot(p, n, k);
                Vfx.beam(level, s.method_1031(0, 0.5, 0), s.method_1031(0, -0.6, 0), P, 0.16);
            }
        } else if ("archon_focus".equals(w.gearId()) && held >= 40) {
            class_243 end = GearKit.lookPoint(level, p, 28);
            Vfx.beam(level, GearKit.tip(p), end, P, 0.05);
            Vfx.glint(level, end, CORE, 0.4);

        }
    }

    // ═════════════════════════════════════════════════════════════════════════════════
    //  Bolt simulation
    // ═════════════════════════════════════════════════════════════════════════════════

    private interface OnShot {
        /**
         * e is null when the bolt stopped at a block or expired; at is where it stopped.
         */
        void at(Shot s, @Nullable class_1309 e, class_243 at);
    }

    private static final class Shot {
        final class_3218 level;
        final class_1657 owner;
        class_243 pos, vel;
        double speed, maxSpeed, accel, radius, homing;
        /**
         * age counts ticks stepped, and homing starts once age reaches homingFrom; kind 1 uses
         * blade visuals and any other kind the missile trail.
         */
        int kind, age, life, homingFrom;
        @Nullable class_1309 target;
        @Nullable class_243 aimAt;
        @Nullable OnShot onHit;

        Shot(class_3218 level, class_1657 owner, class_243 pos, class_243 vel, int life, double radius, int kind) {
            this.level = level;
            this.owner = owner;
            this.pos = pos;
            this.vel = vel;
            this.life = life;
            this.radius = radius;
            this.kind = kind;
            // speed starts at the launch speed and maxSpeed equals it, so a bolt only accelerates
            // if the caller raises maxSpeed and sets accel.
            this.speed = vel.method_1033();
            this.maxSpeed = this.speed;
        }
    }

    /**
     * All lists are static and shared across worlds; each Job and Shot records its world, and
     * worldTick touches only matching ones.
     */
    private static final List<Job> TASKS = new ArrayList<>();
    private static final List<Shot> SHOTS = new ArrayList<>();
    /**
     * Bolts created during a tick wait here and are merged at the start of bolt stepping, so SHOTS
     * is never changed while removeIf walks it.
     */
    private static final List<Shot> NEW_SHOTS = new ArrayList<>();
    private static final Map<UUID, Runic> RUNIC = new HashMap<>();
    private static boolean hooked;

    /** @return null when the owner already has the maximum number of live bolts. */
    private static @Nullable Shot shot(class_3218 level, class_1657 owner, class_243 from, class_243 vel, int life,
                                       double radius, int kind) {
        // Pending bolts count toward the cap too, so a burst in one tick cannot exceed it.
        int live = 0;
        for (Shot s : SHOTS) if (s.owner == owner) live++;
        for (Shot s : NEW_SHOTS) if (s.owner == owner) live++;
        if (live >= SHOT_CAP) return null;
        Shot s = new Shot(level, owner, from, vel, life, radius, kind);
        NEW_SHOTS.add(s);
        return s;
    }

    /** Advances a bolt one tick; returns true when it is spent. */
    private static boolean step(Shot s) {
        // A bolt whose owner is gone ends without calling onHit.
        if (gone(s.owner, s.level)) return true;
        s.age++;
        if (s.target != null) {
            // While the target lives, aimAt follows its centre; once it dies the target is dropped
            // and the bolt homes on its last known position.
            if (s.target.method_5805() && !s.target.method_31481()) s.aimAt = center(s.target);
            else s.target = null;
        }
        // Speed grows by accel each tick until maxSpeed; with the default accel of zero it stays
        // constant.
        s.speed = Math.min(s.maxSpeed, s.speed + s.accel);
        class_243 dir = s.vel.method_1027() > 1e-8 ? s.vel.method_1029() : UP;
        if (s.homing > 0 && s.age >= s.homingFrom && s.aimAt != null) {
            class_243 to = s.aimAt.method_1020(s.pos);
            if (to.method_1027() > 1e-4) {
                // The current direction is blended toward the goal by the homing fraction, so 0.2
                // turns a fifth of the way each tick.
                class_243 bent = dir.method_35590(to.method_1029(), s.homing);
                if (bent.method_1027() > 1e-6) dir = bent.method_1029();
            }
        }
        s.vel = dir.method_1021(s.speed);

        class_243 next = s.pos.method_1019(s.vel);
        class_3965 block = s.level.method_17742(new class_3959(s.pos, next,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, s.owner));
        boolean wall = block.method_17783() != class_239.class_240.field_1333;
        // The path for this tick ends at the first block hit, so foes beyond a wall are never
        // tested.
        class_243 end = wall ? block.method_17784() : next;
        class_1309 best = null;
        class_243 bestAt = null;
        double bestD = Double.MAX_VALUE;
        // The search centres on the midpoint of this tick's path with a radius covering half its
        // length plus the bolt radius and five blocks of margin.
        for (class_1309 e : GearKit.enemies(s.level, s.owner, s.pos.method_1019(end).method_1021(0.5),
                s.radius + end.method_1022(s.pos) / 2 + 5)) {
            class_238 box = e.method_5829().method_1014(s.radius);
            // Boxes are inflated by the bolt radius; a bolt already inside one hits at once,
            // otherwise the path must cross it, and the crossing nearest the start wins.
            class_243 at = box.method_1006(s.pos) ? s.pos : box.method_992(s.pos, end).orElse(null);
            if (at == null) continue;
            double d = at.method_1025(s.pos);
            if (d < bestD) {
                bestD = d;
                best = e;
                bestAt = at;
            }
        }
        // An entity hit takes precedence over the wall, since the path was already cut at the
        // wall.
        if (best != null) {
            if (s.onHit != null) s.onHit.at(s, best, bestAt);
            return true;
        }
        if (wall) {
            if (s.onHit != null) s.onHit.at(s, null, end);
            return true;
        }

        // The position advances only when nothing was hit, so onHit receives the exact contact
        // point.
        s.pos = next;
        if (s.kind == 1) { // blade bolt
            Vfx.meteorTrail(s.level, s.pos, s.vel, P);
            Vfx.beam(s.level, s.pos, s.pos.method_1020(dir), P, 0.18);
        } else {
            Vfx.trail(s.level, s.pos, P, 0.35);
            if (s.age % 3 == 0) Vfx.glint(s.level, s.pos, CORE, 0.3);
        }
        // Running out of life still calls onHit with a null entity, which lets blade and missile
        // effects burst in midair.
        if (s.age >= s.life) {
            if (s.onHit != null) s.onHit.at(s, null, s.pos);

            return true;
        }
        return false;
    }

    // ═════════════════════════════════════════════════════════════════════════════════
    //  Tasks, ticking, lifecycle
    // ═════════════════════════════════════════════════════════════════════════════════

    private interface Task {
        /** Called each tick with the ticks elapsed since start; returns true when finished. */
        boolean tick(class_3218 level, int t);
    }

    private static final class Job {
        final class_3218 level;
        final UUID owner;
        final long start;
        final Task task;
        /**
         * Set by worldTick from the task's return value or after an exception; run counts only
         * jobs not yet done toward the cap.
         */
        boolean done;

        Job(class_3218 level, UUID owner, long start, Task task) {
            this.level = level;
            this.owner = owner;
            this.start = start;
            this.task = task;
        }
    }

    private static void hook() {
        if (hooked) return;
        hooked = true;
        ServerTickEvents.END_WORLD_TICK.register(ArchonArsenal::worldTick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
        // Disconnecting drops the player's state; their queued tasks and bolts end through the
        // gone check on their next tick.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> RUNIC.remove(handler.field_14140.method_5667()));
    }

    /**
     * Called when the server stops, so no jobs, bolts or player state carry over to the next
     * server start.
     */
    private static void reset() {
        TASKS.clear();
        SHOTS.clear();
        NEW_SHOTS.clear();
        RUNIC.clear();
    }

    private static void run(class_3218 level, class_1657 owner, Task task) {
        UUID id = owner.method_5667();
        int live = 0;
        // Unfinished jobs are counted per owner across all worlds; once there are 24, the new task
        // is silently dropped.
        for (Job j : TASKS) if (!j.done && j.owner.equals(id)) live++;
        if (live < TASK_CAP) TASKS.add(new Job(level, id, level.method_75260(), task));
    }

    private static void later(class_3218 level, class_1657 p, int delay, Runnable r) {
        // The callback runs once, on the first tick at least delay ticks after queuing, and never
        // runs if the player is gone by then.
        run(level, p, (l, t) -> {
            if (gone(p, l)) return true;
            if (t < delay) return false;
            r.run();
            return true;
        });
    }

    private static void worldTick(class_3218 level) {
        long now = level.method_75260();
        if (!TASKS.isEmpty()) {
            // A copy is iterated so tasks can queue new jobs while the loop runs; those new jobs
            // start on a later tick.
            for (Job j : new ArrayList<>(TASKS)) {
                if (j.level != level || j.done) continue;
                try {
                    // Each task receives the number of ticks since its job started, based on this
                    // world's time.
                    j.done = j.task.tick(level, (int) (now - j.start));
                } catch (RuntimeException ex) {
                    // A task that throws is marked done and logged, so one failure doesn't repeat
                    // every tick or stop other jobs.
                    j.done = true;
                    MysticalTerrain.LOGGER.error("Archon gear effect failed", ex);
                }
            }
            TASKS.removeIf(j -> j.done);
        }
        if (!NEW_SHOTS.isEmpty()) {
            SHOTS.addAll(NEW_SHOTS);
            NEW_SHOTS.clear();
        }
        if (!SHOTS.isEmpty())
            SHOTS.removeIf(s -> {
                // Bolts in other worlds are kept here and stepped when their own world ticks.
                if (s.level != level) return false;
                try {
                    return step(s);
                } catch (RuntimeException ex) {
                    MysticalTerrain.LOGGER.error("Archon gear shot failed", ex);
                    return true;
                }
            });
        for (class_3222 p : level.method_18456()) {
            try {
                tickPlayer(level, p, now);
            } catch (RuntimeException ex) {
                MysticalTerrain.LOGGER.error("Archon gear state failed", ex);
                RUNIC.remove(p.method_5667()); // drop the broken state instead of failing every tick
            }
        }
    }

    private static void tickPlayer(class_3218 level, class_3222 p, long now) {
        if (now % 2 == 0) holdVisuals(level, p);
        var r = RUNIC.get(p.method_5667());
        if (r == null) return;
        // After a world change the player's stones are cleared and the state is rebound to the new
        // world.
        if (r.level != level) { r.stones.clear(); r.level = level; } // stones stay in their dimension
        // A dead player loses all stones and blades at once.
        if (!p.method_5805()) { r.stones.clear(); r.blades = 0; }
        else {
            tickStones(level, r, now);
            tickBlades(level, p, r, now, p.method_6115() && isGear(p.method_6030(), "runeblade"));
            // Ley lines run every ten ticks, offset by the low three bits of the entity id so that
            // different players' passes are spread over separate ticks.
            if (!r.stones.isEmpty() && (now + (p.method_5628() & 7)) % 10 == 0) leyLines(level, p, r);
        }
        // Forget idle state after 20 seconds without stones, blades or combat.
        if (r.stones.isEmpty() && r.blades == 0
                && now - Math.max(r.created, Math.max(r.lastCombat, r.lastHurt)) > 400)
            RUNIC.remove(p.method_5667());
    }

    private static Runic runic(class_1657 p, class_3218 level) {
        // New entries start with their creation time so they survive at least 400 ticks even
        // before any combat.
        var r = RUNIC.computeIfAbsent(p.method_5667(), id -> new Runic(level, level.method_75260()));
        if (r.level != level) { r.stones.clear(); r.level = level; } // stones stay in their dimension
        return r;
    }

    // ═════════════════════════════════════════════════════════════════════════════════
    //  Helpers
    // ═════════════════════════════════════════════════════════════════════════════════

    /** True when the player is dead, removed, or no longer in {@code level}. */
    private static boolean gone(class_1657 p, class_3218 level) {
        return !p.method_5805() || p.method_31481() || p.method_73183() != level;
    }

    private static void hit(class_3218 level, class_1657 p, class_1309 e, float dmg, boolean melee) {
        if (!e.method_5805() || dmg <= 0) return;

        // The foe's invulnerability window is zeroed before damage and not restored, unlike
        // pulseHit, so several hits in the same tick all land.
        e.field_6008 = 0;
        if (melee) GearKit.strike(level, p, e, dmg);
        else GearKit.magic(level, p, e, dmg);
    }

    /** Damage that ignores the current invulnerability window and then restores it, so repeated
     *  pulses don't reset the target's hurt timer. */
    private static void pulseHit(class_3218 level, class_1657 p, class_1309 e, float dmg) {
        if (!e.method_5805() || dmg <= 0) return;
        int iv = e.field_6008;
        e.field_6008 = 0;
        // The damage source is built from a fixed registry key with the player as attacker, and
        // always goes through the magic-free path of method_64397 rather than GearKit.
        e.method_64397(level, level.method_48963().method_48796(class_8111.field_42349, p), dmg);
        e.field_6008 = iv;
    }

    private static void shove(class_1309 e, class_243 from, double strength, double lift) {
        // Dead foes and bosses are never knocked back.
        if (!e.method_5805() || isBoss(e)) return;
        GearKit.knockAway(e, from, strength, lift);
    }

    /** Mod bosses that report themselves as bosses, and the vanilla boss mobs. */
    private static boolean isBoss(class_1309 e) {
        // A MysticalBoss decides for itself through isBoss(); any other entity counts only if it
        // is one of the four listed vanilla types.
        return e instanceof MysticalBoss b ? b.isBoss()
                : e instanceof class_1510 || e instanceof class_1528 || e instanceof class_7260
                || e instanceof class_1550;
    }

    private static boolean isGear(class_1799 stack, String id) {
        return stack.method_7909() instanceof MysticWeapon w && id.equals(w.gearId());
    }
    private static boolean holdsFocus(class_1657 p) {
        // Either hand counts, so the beam keeps running with the focus in the off-hand.
        return isGear(p.method_6047(), "archon_focus") || isGear(p.method_6079(), "archon_focus");
    }

    /** Enemies whose hitbox lies within {@code r} of {@code at}. */
    private static List<class_1309> foes(class_3218 level, class_1657 p, class_243 at, double r) {
        // The coarse search adds five blocks of margin; the exact test keeps foes whose box lies
        // within r of the point.
        return GearKit.enemies(level, p, at, r + 5).stream().filter(e -> boxDist(e.method_5829(), at) <= r).toList();
    }

    /** Enemies whose hitbox overlaps a flat disc of radius {@code r} spanning {@code lo}..{@code hi}
     *  blocks above {@code at}. */
    private static List<class_1309> disc(class_3218 level, class_1657 p, class_243 at, double r, double lo, double hi) {
        // The search radius must cover the disc's edge and its height. For r = 4 from -1 to 4,
        // half is 7.5 and q is the larger of 10 and about 10.26.
        double half = (hi - lo) / 2 + 5;
        double q = Math.max(half / 0.75, Math.sqrt((r + 3) * (r + 3) + half * half));
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : GearKit.enemies(level, p, at.method_1031(0, (lo + hi) / 2, 0), q)) {
            class_238 b = e.method_5829();
            // Boxes entirely below lo or entirely above hi are skipped.
            if (b.field_1325 < at.field_1351 + lo || b.field_1322 > at.field_1351 + hi) continue;
            // dx and dz are the gaps from the centre to the box on each axis, zero when the centre
            // lies within the box's extent.
            double dx = Math.max(Math.max(b.field_1323 - at.field_1352, 0), at.field_1352 - b.field_1320);
            double dz = Math.max(Math.max(b.field_1321 - at.field_1350, 0), at.field_1350 - b.field_1324);
            if (dx * dx + dz * dz <= r * r) out.add(e);
        }
        return out;
    }

    /** Enemies whose body passes within {@code width} (plus half their width) of the segment. */
    private static List<class_1309> onSegment(class_3218 level, class_1657 p, class_243 a, class_243 b, double width) {
        class_243 mid = a.method_1019(b).method_1021(0.5);
        double half = a.method_1022(b) / 2;
        List<class_1309> out = new ArrayList<>();
        // The search radius is scaled by 1/0.75 so that foes near the segment's ends fall inside
        // the coarse query.
        for (class_1309 e : GearKit.enemies(level, p, mid, (half + width + 4) / 0.75))
            if (entDist(e, a, b) <= width + e.method_17681() / 2) out.add(e);
        return out;
    }

    /** Enemies in a flat frontal arc of {@code halfAngle} degrees and {@code reach} blocks,
     *  within 2.5 blocks vertically of chest height. */
    private static List<class_1309> sweep(class_3218 level, class_1657 p, double reach, double halfAngle) {
        class_243 f = GearKit.flatLook(p);
        double cos = Math.cos(Math.toRadians(halfAngle));
        double y = p.method_23318() + 1.25;
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : GearKit.enemies(level, p, p.method_73189(), reach + 4)) {
            class_238 b = e.method_5829();
            // The vertical band is ±2.5 around chest height, 1.25 above the feet.
            if (b.field_1322 > y + 2.5 || b.field_1325 < y - 2.5) continue;
            class_243 to = new class_243(e.method_23317() - p.method_23317(), 0, e.method_23321() - p.method_23321());
            double d = to.method_1033();
            // Reach is measured to the foe's near edge, so wide foes can be caught slightly beyond
            // five blocks.
            if (d - e.method_17681() / 2 > reach) continue;
            // Foes whose centre is within one block horizontally skip the angle test, so
            // point-blank foes are always hit.
            if (d > 1 && to.method_1021(1 / d).method_1026(f) < cos) continue;
            out.add(e);
        }
        return out;
    }

    /** Nearest enemy within {@code r} that is in line of sight from {@code at}. */
    private static @Nullable class_1309 nearestFoe(class_3218 level, class_1657 p, class_243 at, double r) {
        class_1309 best = null;
        double bestD = r * r;
        for (class_1309 e : GearKit.enemies(level, p, at, r)) {
            class_243 c = center(e);
            double d = c.method_1025(at);
            // The nearest foe must also be in clear sight from the query point.
            if (d <= bestD && los(level, p, at, c)) {
                best = e;
                bestD = d;
            }
        }
        return best;
    }

    /**
     * Distance from a point to the nearest point of a box; zero inside it.
     */
    private static double boxDist(class_238 b, class_243 at) {
        double dx = Math.max(Math.max(b.field_1323 - at.field_1352, 0), at.field_1352 - b.field_1320);
        double dy = Math.max(Math.max(b.field_1322 - at.field_1351, 0), at.field_1351 - b.field_1325);
        double dz = Math.max(Math.max(b.field_1321 - at.field_1350, 0), at.field_1350 - b.field_1324);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double flatDist(class_1309 e, class_243 at) {
        double dx = e.method_23317() - at.field_1352, dz = e.method_23321() - at.field_1350;
        // Horizontal distance from the point to the entity's edge, clamped to zero when the point
        // is inside its width.
        return Math.max(0, Math.sqrt(dx * dx + dz * dz) - e.method_17681() / 2);
    }

    private static double segDist(class_243 q, class_243 a, class_243 b) {
        class_243 ab = b.method_1020(a);
        double len2 = ab.method_1027();
        // The projection onto the segment is clamped to [0, 1], so points past an end measure to
        // that end; a degenerate segment measures to a. For a = (0,0,0), b = (4,0,0) and q =
        // (6,1,0), t clamps to 1 and the distance is about 2.24.
        double t = len2 < 1e-8 ? 0 : class_3532.method_15350(q.method_1020(a).method_1026(ab) / len2, 0, 1);
        return q.method_1022(a.method_1019(ab.method_1021(t)));
    }

    /** Distance from the segment to the nearest of three points along the entity's height. */
    private static double entDist(class_1309 e, class_243 a, class_243 b) {
        double h = e.method_17682();
        class_243 f = e.method_73189();
        // The samples sit 0.3 above the feet (or at half height for short entities), at the box
        // centre, and 0.3 below the top.
        double d = Math.min(segDist(f.method_1031(0, Math.min(0.3, h / 2), 0), a, b), segDist(center(e), a, b));
        return Math.min(d, segDist(f.method_1031(0, Math.max(h - 0.3, h / 2), 0), a, b));
    }

    /** Even-odd point-in-polygon test on the XZ plane. */
    private static boolean inPolygonXZ(class_243 q, class_243[] poly) {
        boolean in = false;
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            class_243 a = poly[i], b = poly[j];
            // For each polygon edge that straddles the point's Z, in flips if the point lies left
            // of where the edge crosses that Z; an odd number of crossings means inside.
            if ((a.field_1350 > q.field_1350) != (b.field_1350 > q.field_1350))
                if (q.field_1352 < (b.field_1352 - a.field_1352) * (q.field_1350 - a.field_1350)
                        / (b.field_1350 - a.field_1350) + a.field_1352)
                    in = !in;
        }
        return in;
    }

    private static boolean los(class_3218 level, class_1657 p, class_243 from, class_243 to) {
        // True only when the ray between the two points meets no block.
        return level.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, p)).method_17783() == class_239.class_240.field_1333;
    }

    /** The point where a ray of {@code range} blocks first hits a block, or its end. */
    private static class_243 clip(class_3218 level, class_1657 p, class_243 from, class_243 dir, double range) {
        return level.method_17742(new class_3959(from, from.method_1019(dir.method_1021(range)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p)).method_17784();
    }

    /** Whether the player's bounding box fits with its feet at {@code at}. */
    private static boolean free(class_3218 level, class_1657 p, class_243 at) {
        // The player's box is shifted so its feet sit at the candidate, and the world is asked
        // whether that space is clear of collisions.
        return level.method_8587(p, p.method_5829().method_997(at.method_1020(p.method_73189())));
    }

    private static class_243 center(class_1309 e) {
        return e.method_5829().method_1005();
    }

    private static class_243 top(class_1309 e) {
        // A point 0.3 above the entity's head.
        return e.method_73189().method_1031(0, e.method_17682() + 0.3, 0);
    }

    private static class_243 chest(class_1657 p) {
        return p.method_73189().method_1031(0, 1.1, 0);
    }

    private static class_243 raisedTip(class_1657 p) {
        // 0.9 above the eye and 0.2 back along the flat look.
        return GearKit.eye(p).method_1031(0, 0.90, 0).method_1020(GearKit.flatLook(p).method_1021(0.2));
    }

    private static class_243 right(class_1657 p) {
        // The flat look rotated a quarter turn to the player's right.
        return GearKit.flatLook(p).method_1024(-1.5707964f);
    }

    private static class_243 yawDir(float yaw) {
        // Yaw 0 gives +Z and yaw 90 gives -X, the same convention as player yaw.
        return new class_243(-class_3532.method_15374(yaw * 0.017453292f), 0, class_3532.method_15362(yaw * 0.017453292f));
    }

    // Snaps a point to the block or fluid surface below it (searching from 1.5 above), or returns
    // it unchanged when nothing is found.
    private static class_243 ground(class_3218 level, class_243 at) {
        // Searches from 1.5 above down through about 13 blocks.
        class_243 g = floor(level, at, 1.5, 10);
        return g != null ? g : at;
    }

    private static @Nullable class_243 floor(class_3218 level, class_243 at, double up, int depth) {
        // Block search starts at the block containing the point plus up; the position is mutable
        // and moves down one block per step.
        var q = class_2338.method_49637(at.field_1352, at.field_1351 + up, at.field_1350).method_25503();
        // Step count covers depth plus the raised start: ground searches 10 + 2 + 1 = 13 blocks,
        // slide's floor check 2 + 1 + 1 = 4.
        int steps = depth + (int) Math.ceil(up) + 1;
        for (int i = 0; i < steps; i++) {
            class_2680 s = level.method_8320(q);
            class_265 shape = s.method_26220(level, q);
            if (!shape.method_1110())
                return new class_243(at.field_1352, q.method_10264() + shape.method_1105(class_2350.class_2351.field_11052), at.field_1350);
            class_3610 f = s.method_26227();
            // A fluid without a collision shape ends the search at its surface height within the
            // block.
            if (!f.method_15769()) return new class_243(at.field_1352, q.method_10264() + f.method_15763(level, q), at.field_1350);
            q.method_10100(0, -1, 0);
        }
        return null;
    }

    /** Plays the first key that has a registered sound event, with a small random pitch spread. */
    private static void sfx(class_3218 level, class_243 at, float volume, float pitch, String... keys) {
        for (String key : keys) {
            class_3414 e = BossSounds.event(key);
            if (e == null) continue;
            level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, e, class_3419.field_15248, volume,
                    pitch * (0.95f + level.method_8409().method_43057() * 0.1f));
            return;
        }
    }
}
