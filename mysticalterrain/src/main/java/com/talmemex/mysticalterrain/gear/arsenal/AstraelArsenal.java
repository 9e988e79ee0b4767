/*
 * Defines the Astrael weapon kit (spear, chakram and greatsword) and its armour set, and runs
 * their delayed and lasting effects on a small server-side scheduler of its own. An ability either
 * acts at once or queues a Task through run or later. worldTick then advances each queued Job once
 * per world tick, drops finished ones, refreshes brand marks every 10 ticks and tidies wards and
 * glides. Brand stacks tie the kit together: most hits call brand, reaching three stacks fires
 * brandBurst, and Starfire Core and Constellation consume stacks for extra damage. Static maps
 * keyed by player UUID or by mob hold the per-player counters and flags, and the server-stop hook
 * clears all of them.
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
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1531;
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
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5819;
import net.minecraft.class_6880;
import net.minecraft.class_8103;

import org.jspecify.annotations.Nullable;

/**
 * Astrael: starspear, halo chakram and nova greatsword, tied together by star brands that
 * burst at three stacks, plus the Celestial Aegis armour set.
 */
public final class AstraelArsenal extends Arsenal {

    private static final Vfx.Palette STAR = Vfx.Palette.STAR;
    private static final Vfx.Palette HOLY = Vfx.Palette.HOLY;
    private static final Vfx.Palette VOID = Vfx.Palette.VOID;
    /**
     * Packed RGB colours passed to glint, debris, flash and shards. STAR, HOLY and VOID are short
     * aliases for the shared palettes.
     */
    private static final int PALE = 0xFFF6D6;
    private static final int WHITE = 0xFFFFFF;

    private static final String SPEAR = "starspear";
    private static final String CHAKRAM = "halo_chakram";
    private static final String SWORD = "nova_greatsword";
    /**
     * These ids are matched against the main-hand item's gearId in heldWeapon. They are also the
     * keys for resonance in GearState and for procSound.
     */
    private static final Set<String> WEAPONS = Set.of(SPEAR, CHAKRAM, SWORD);
    /** Set by Starstep: while it runs, the next chakram hit lands an empowered Orbit Cut. */
    private static final String ZENITH = CHAKRAM + ".zenith";

    /**
     * Cooldown key for the Aegis ward. Each path that tears the ward down sets it to 400 ticks,
     * and aegisTick grants a new ward only once GearState reports it ready.
     */
    private static final String WARD = "set.astrael.ward";
    /**
     * A brand expires at the tick it was last applied plus 160. A mob that is not branded again
     * within that window reads as 0 stacks in brands.
     */
    private static final int BRAND_TICKS = 160;
    /**
     * Limit on the unfinished Jobs one owner may have across all levels, checked in run. Only
     * orreryOfBlades reads run's refusal; the other callers ignore the return value.
     */
    private static final int TASK_CAP = 24;

    /**
     * The first id passed here is the same string tidy passes to MysticArmor.pieces to count worn
     * pieces.
     */
    public AstraelArsenal() {
        super("astrael", "celestial_aegis", Vfx.Palette.STAR);
    }

    /**
     * Each weapon is one builder chain. Every callback is a static method below passed by method
     * reference, so it gets all its context from GearUse or its parameters. Charge.of(3, …)
     * matches the clamp of u.charge() to 1..3 in the casts, and the stage c handed to the *Level
     * callbacks.
     */
    @Override
    protected void weapons() {
        // ===== STARSPEAR =====
        weapon(SPEAR, 10F, -2.7F)
                .primary(Active.of(100, AstraelArsenal::dawnLance).empowered(40, 1.25F))
                .alternate(240, AstraelArsenal::cometDive)
                .charge(Charge.of(3, 10).pose(class_1839.field_63380).onLevel(AstraelArsenal::lanceLevel)
                        .cast(Active.of(360, AstraelArsenal::meteorLance).empowered(60, 1.25F)))
                .passive(AstraelArsenal::starbrand)
                .resonancePerHit(10F);

        // ===== HALO CHAKRAM =====
        weapon(CHAKRAM, 6F, -1.8F)
                .primary(Active.of(80, AstraelArsenal::haloRicochet).empowered(45, 1.0F))
                .alternate(180, AstraelArsenal::starstep)
                .charge(Charge.of(3, 8).pose(class_1839.field_8953).onLevel(AstraelArsenal::orreryLevel)
                        .cast(320, AstraelArsenal::orreryOfBlades))
                .passive(AstraelArsenal::orbitCut)
                .resonancePerHit(6F);

        // ===== NOVA GREATSWORD =====
        weapon(SWORD, 13F, -3.1F)
                .primary(Active.of(160, AstraelArsenal::zenithCleave).empowered(50))
                .alternate(280, AstraelArsenal::gravityWell)
                .charge(Charge.of(3, 14).pose(class_1839.field_8949).onLevel(AstraelArsenal::novaLevel)
                        .cast(Active.of(440, AstraelArsenal::supernova).empowered(70)))
                .passive(AstraelArsenal::starfireCore)
                .resonancePerHit(15F);
    }

    /**
     * starlitGrace and aegisTick are registered as the two- and four-piece hooks. aegisHurt
     * receives the piece count and returns early below four, and constellation is the set's
     * active.
     */
    @Override
    protected void armor(ArmorKit set) {
        set.twoPiece(AstraelArsenal::starlitGrace);
        set.fourPiece(AstraelArsenal::aegisTick);
        set.onHurt(AstraelArsenal::aegisHurt);
        set.active(600, AstraelArsenal::constellation);
    }

    // =================================================================
    // STARSPEAR
    // =================================================================

    /**
     * Dawn Lance: a short dash and a piercing thrust along the look line; empowered thrusts
     * reach further and call a falling star on every mob hit.
     */
    static boolean dawnLance(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        float power = u.power();
        boolean emp = u.empowered();
        // The start point is taken before the dash, so the trail drawn later runs from where the
        // player stood.
        class_243 start = p.method_73189();
        class_243 eye = GearKit.eye(p);
        class_243 look = p.method_5720();
        class_243 tip = GearKit.tip(p);
        if (emp) Vfx.runeCircle(level, feet(level, start), 1.6, STAR, 16, 0.08F, Vfx.Rune.ASTRAL);
        GearKit.dash(p, 1.1, 0.1);

        // reach casts a block ray from the eye and ends the thrust at the first block it meets (14
        // blocks empowered, 9 otherwise, never under 0.5). Mobs behind a wall are therefore out of
        // reach.
        double reach = reach(level, p, eye, look, emp ? 14 : 9);
        class_243 end = eye.method_1019(look.method_1021(reach));
        // Each mob on the line takes 13 × power through smite (15.6 at power 1.2). It is then
        // shoved 0.4 along the look direction, gains one spear brand and adds 4 resonance.
        for (class_1309 e : GearKit.alongLine(level, p, eye, look, reach, 1))
        {
            class_243 c = centre(e);
            smite(level, p, e, 13F * power);
            e.method_5762(look.field_1352 * 0.4, 0.1, look.field_1350 * 0.4);
            // field_6037 is set after each velocity change made to a mob or player in this file.
            e.field_6037 = true;
            brand(level, p, e, 1, SPEAR);
            u.resonate(4F);
            Vfx.impact(level, c, STAR, 0.5);
            Vfx.glint(level, c, WHITE, 0.9);
            if (emp)
            {
                // Each mob hit by an empowered thrust queues its own falling star (delay 12,
                // radius 2, 8 × power). Each star is a separate Job that counts toward TASK_CAP.
                fallingStar(level, p, ground(level, e.method_73189()), 12, 2.0, 8F * power);
            }
        }
        // Purely visual. The trail runs one block above the feet, from the start point to 4 blocks
        // ahead along the flat look.
        Vfx.dashTrail(level, start.method_1031(0, 1, 0), start.method_1019(GearKit.flatLook(p).method_1021(4)).method_1031(0, 1, 0), STAR);
        Vfx.beam(level, tip, end, STAR, 0.5, 6);
        Vfx.beam(level, tip, end, HOLY, 0.18, 4);
        Vfx.streaks(level, tip, look, STAR, 12);
        Vfx.glint(level, end, PALE, 1.6);
        Vfx.flare(level, end, STAR.glow(), 1.8, 6);
        GearKit.muzzle(level, p, STAR, 1.2);
        GearKit.kick(level, p, 0.2);
        return true;
    }

    /**
     * Comet Dive: leap up and dive at the crosshair (or straight down when it is close),
     * slamming on landing. Fall damage is waived for the flight.
     */
    static boolean cometDive(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        // Refuses in three player states; the same three checks also block the sneak-glide in
        // starlitGrace.
        if (p.method_6128() || p.method_5799() || p.method_5765()) return false;
        class_243 from = p.method_73189();
        // below is the ground under the player, and aim is the ground under the look point up to
        // 16 blocks away. When aim has no ground within range it falls back to below, and with
        // neither the dive fails.
        class_243 below = groundOrNull(level, from);
        class_243 aim = groundOrNull(level, GearKit.lookPoint(level, p, 16));
        if (aim == null) aim = below;
        if (aim == null) return false;
        // h is the horizontal distance to aim only; height difference is ignored.
        double h = new class_243(aim.field_1352 - from.field_1352, 0, aim.field_1350 - from.field_1350).method_1033();
        // Under 3 blocks the dive drops straight onto the ground below and dir is the zero vector.
        // With aim 2 blocks away it lands under the player; at 10 blocks it heads for aim.
        class_243 target = h < 3 && below != null ? below : aim;
        class_243 dir = h < 3 ? class_243.field_1353
                : new class_243(aim.field_1352 - from.field_1352, 0, aim.field_1350 - from.field_1350).method_1021(1 / h);
        // Horizontal launch speed grows 0.06 per block and caps at 0.9 from 15 blocks on; at h =
        // 10 it is 0.6. The vertical launch is always 1.15.
        double hs = Math.min(0.9, h * 0.06);
        p.method_18800(dir.field_1352 * hs, 1.15, dir.field_1350 * hs);
        p.field_6037 = true;
        p.method_38785();
        // NO_FALL holds the last tick of fall-damage immunity, read by the ALLOW_DAMAGE hook. This
        // grants 60 ticks now, and Dive.land overwrites it with a shorter window on touchdown.
        NO_FALL.put(p.method_5667(), level.method_75260() + 60);

        Vfx.pillar(level, from, STAR, 4, 0.8);
        Vfx.streaks(level, from, new class_243(0, 1, 0), STAR, 10);
        Vfx.ring(level, from, STAR.glow(), 2.2, 10);
        Vfx.debris(level, from, Vfx.Debris.FEATHER, PALE, 10, 0.3);
        // The telegraph radius of 4.5 matches the radius Dive.land strikes.
        Vfx.telegraphCircle(level, target, 4.5, 22, STAR);
        // Dive is ticked by worldTick and steers the player there from then on.
        run(level, p, new Dive(p, target, u.power()));
        return true;
    }

    // --- charge: tip-anchored gather and growing rings, rune circle at max ---
    static void lanceLevel(class_3218 level, class_1657 p, WeaponKit kit, int c, boolean max) {
        // c is the charge stage. The gather count is 6 + 2c and the ring radius 0.8 + 0.5c, so 8
        // and 1.3 at stage 1, and 12 and 2.3 at stage 3.
        class_243 tip = GearKit.tip(p);
        Vfx.gather(level, tip, STAR, 1.2, 6 + 2 * c);
        Vfx.glint(level, tip, PALE, 0.6 + 0.3 * c);
        Vfx.ring(level, p.method_73189(), STAR.glow(), 0.8 + 0.5 * c, 8);
        if (max)
        {
            Vfx.chargeUp(level, tip, STAR, 10);
            Vfx.runeCircle(level, feet(level, p.method_73189()), 1.4, STAR, 20, 0.08F, Vfx.Rune.ASTRAL);
        }
    }

    /**
     * Meteor Lance: a javelin thrown along the sight line that pierces mobs and detonates at its
     * end; full charge leaves a branding zone, empowered casts add falling stars.
     */
    static boolean meteorLance(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        // The stage is clamped to 1..3, so a release below the first stage still counts as stage
        // 1.
        int c = class_3532.method_15340(u.charge(), 1, 3);
        class_243 start = GearKit.tip(p);
        class_243 end = GearKit.lookPoint(level, p, 40);
        class_243 dir = end.method_1020(start);
        double length = dir.method_1033();
        // When the look point sits on the tip, the player's look vector keeps dir a unit vector.
        // The tiny length then makes the javelin detonate on its first tick.
        dir = length < 1.0e-3 ? p.method_5720() : dir.method_1021(1 / length);
        GearKit.muzzle(level, p, STAR, 1.6);
        Vfx.streaks(level, start, dir, STAR, 14);
        GearKit.kick(level, p, 0.25);
        // The eye is passed separately so the javelin's first hit segment starts at the eye rather
        // than the tip.
        run(level, p, new Javelin(p, GearKit.eye(p), start, end, dir, length, c, u.power(), u.empowered()));
        return true;
    }

    // --- passive: hits brand the mark ---
    static void starbrand(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        GearKit.hitSpark(level, t, STAR);
        // A brand needs a player to credit its burst to, so only player attackers brand; the spark
        // shows for any attacker.
        if (a instanceof class_1657 p) brand(level, p, t, 1, SPEAR);
    }

    // =================================================================
    // HALO CHAKRAM
    // =================================================================

    /** Halo Ricochet: a thrown halo that bounces between mobs and returns to the hand. */
    static boolean haloRicochet(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        float power = u.power();
        class_243 look = p.method_5720();
        // One Refund is shared by every halo of this throw, so the cooldown refund for the whole
        // throw is capped at 40 ticks.
        Refund refund = new Refund();
        // With a target the halo homes at once; otherwise it flies straight for 12 ticks first.
        class_1309 locked = GearKit.lookTarget(level, p, 24);
        run(level, p, new Halo(p, power, look, locked, locked != null ? 0 : 12, false, refund));
        if (u.empowered())
        {
            // Two extra seeking halos, 25 degrees to either side.
            for (int side = -1; side <= 1; side += 2)
            {
                // The angle side × 25 × π/180 is ±0.436 radians. These halos fly straight for 8
                // ticks, then seek the nearest unhit mob within 10 blocks.
                run(level, p, new Halo(p, power, look.method_1024(side * 25 * (float) (Math.PI / 180)), null, 8, true, refund));
            }
            Vfx.runeCircle(level, feet(level, p.method_73189()), 1.4, STAR, 12, 0.1F, Vfx.Rune.ASTRAL);
        }
        GearKit.muzzle(level, p, STAR, 0.9);
        return true;
    }

    /**
     * Starstep: teleport behind the looked-at mob (or to the crosshair), leaving a delayed burst
     * at the starting point, and open the Zenith window for an empowered Orbit Cut.
     */
    static boolean starstep(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        // Refuses in one player state, the same method_5765 check that Comet Dive and the glide
        // use.
        if (p.method_5765()) return false;
        class_243 from = p.method_73189();
        class_1309 t = GearKit.lookTarget(level, p, 16);
        class_243 want;
        if (t != null)
        {
            // Catch the target at arm's length, never on top of them.
            want = t.method_73189().method_1019(class_243.method_1030(0, t.method_36454()).method_1021(-(1.8 + t.method_17681() / 2)));
        } else
        {
            // With no target, the spot is the look point up to 12 blocks away, pulled 0.8 back
            // toward the player.
            class_243 at = GearKit.lookPoint(level, p, 12).method_1020(p.method_5720().method_1021(0.8));
            class_243 g = groundOrNull(level, at);
            // Snaps to ground at most 2.2 below that spot. Otherwise it uses the point one block
            // lower, leaving the player in the air.
            want = g != null && at.field_1351 - g.field_1351 <= 2.2 ? g : at.method_1023(0, 1, 0);
        }
        // When fit finds no spot the ability fails before anything moves or any effect is queued.
        class_243 dest = fit(level, p, from, want);
        if (dest == null) return false;
        float power = u.power();
        p.method_5859(dest.field_1352, dest.field_1351, dest.field_1350);
        p.method_38785();
        if (t != null)
        {
            // Face the target after arriving.
            float yaw = (float) (class_3532.method_15349(t.method_23321() - dest.field_1350, t.method_23317() - dest.field_1352) * 57.295776F) - 90F;
            p.method_64578(yaw, false, 0, true);
        }
        class_243 a = from.method_1031(0, 1, 0);
        class_243 b = dest.method_1031(0, 1, 0);
        Vfx.dashTrail(level, a, b, STAR);
        Vfx.debris(level, a, Vfx.Debris.FEATHER, PALE, 8, 0.25);
        Vfx.wisps(level, a, STAR, 3, 0.8, 12);
        Vfx.flare(level, b, STAR.glow(), 2.0, 6);
        Vfx.glint(level, dest.method_1031(0, 1.6, 0), WHITE, 1.4);
        // g is the ground under the departure point, used only to place the burst visuals.
        class_243 g = feet(level, from);
        Vfx.telegraphCircle(level, g, 2.5, 10, STAR);
        // The burst captures from, so it goes off where the player left, 10 ticks later. It deals
        // 12 × power and one chakram brand to each mob in 2.5 blocks.
        later(level, p, 10, () -> {
            for (class_1309 e : around(level, p, from, 2.5, 2.5, 2.5))
            {
                zap(level, p, e, 12F * power);
                brand(level, p, e, 1, CHAKRAM);
            }
            Vfx.nova(level, from.method_1031(0, 0.8, 0), STAR, 2.5);
            Vfx.heavyImpact(level, g, STAR, 0.5);
            play(level, from, "weapon.halo_chakram.burst", 1.4F, 1.1F);
        });
        // Opens the Zenith window for 60 ticks. orbitCut treats any remaining value above 1 as
        // open.
        u.state().cooldown(ZENITH, 60);
        // This watcher glints the tip every 5 ticks while the window lasts. It ends at age 60,
        // when the player is lost, or once orbitCut spends Zenith by setting it to 1.
        run(level, p, (l, age) -> {
            if (lost(p, l) || age >= 60 || GearState.of(p).remaining(ZENITH) <= 1) return true;
            if (age % 5 == 0) Vfx.glint(l, GearKit.tip(p), PALE, 0.6);
            return false;
        });
        return true;
    }

    // --- charge: one glint per blade the cast will summon ---
    static void orreryLevel(class_3218 level, class_1657 p, WeaponKit kit, int c, boolean max) {
        class_243 base = p.method_73189();
        Vfx.ring(level, base.method_1031(0, 1.1, 0), STAR.glow(), 0.8 + 0.45 * c, 8);
        // a0 is the player's yaw plus 90 in radians, the same start angle orreryOfBlades passes to
        // Orrery, so the preview glints sit where the blades begin.
        double a0 = Math.toRadians(p.method_36454() + 90);
        // Draws one glint per blade, 1 + c of them, evenly spaced on a 2.2 ring; stage 2 gives
        // three glints 120° apart.
        for (int k = 0, n = 1 + c; k < n; k++)
        {
            double a = a0 + Math.PI * 2 * k / n;
            Vfx.glint(level, base.method_1031(Math.cos(a) * 2.2, 1.1, Math.sin(a) * 2.2), PALE, 0.5 + 0.1 * c);
        }
        if (max)
        {
            Vfx.wisps(level, base.method_1031(0, 1.1, 0), STAR, 4, 2.4, 20);
            Vfx.runeCircle(level, feet(level, base), 2.4, STAR, 20, 0.1F, Vfx.Rune.ASTRAL);
        }
    }

    /** Orrery of Blades: orbiting blades that cut nearby mobs and destroy hostile projectiles; recasting replaces the old orrery. */
    static boolean orreryOfBlades(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        // The charge stage is clamped to 1..3, so the orrery has between two and four blades.
        Orrery o = new Orrery(p, class_3532.method_15340(u.charge(), 1, 3), Math.toRadians(p.method_36454() + 90));
        // When run refuses at TASK_CAP the cast fails and any orrery already running is left
        // untouched.
        if (!run(level, p, o)) return false;
        // ORRERY holds the current orrery per player. The replaced one is flagged cancelled and
        // ends on its next tick without its end burst.
        Orrery old = ORRERY.put(p.method_5667(), o);
        if (old != null) old.cancelled = true;
        Vfx.auraRing(level, p.method_73189(), STAR, 1.4);
        return true;
    }

    // --- passive: Orbit Cut (empowered while Zenith runs) + shard volley every third hit ---
    static void orbitCut(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        GearKit.hitSpark(level, t, STAR);
        if (!(a instanceof class_1657 p)) return;
        GearState st = GearState.of(p);
        // Only the first chakram hit in the window is empowered: setting Zenith to 1 closes the
        // window, because 1 counts as closed here and in starstep's watcher.
        if (st.remaining(ZENITH) > 1)
        {
            class_243 c = centre(t);
            st.cooldown(ZENITH, 1);
            // The 8 damage is flat, not scaled by power. Adding two brands bursts a mob that
            // already had one (1 + 2 = 3).
            zap(level, p, t, 8F);
            brand(level, p, t, 2, CHAKRAM);
            Vfx.slashArc(level, p.method_73189().method_1031(0, 1.2, 0), p.method_36454(), p.method_36455(), -90, 2.6, STAR, 200);
            Vfx.glint(level, c, WHITE, 1.6);
            Vfx.flare(level, c, STAR.core(), 1.8, 6);
            GearKit.kick(level, p, 0.2);
            GearKit.procSound(level, t, CHAKRAM);
        }
        // ORBIT counts this player's chakram hits across all mobs. Every third hit resets it to 0
        // and fires a shard volley.
        int n = ORBIT.merge(p.method_5667(), 1, Integer::sum);
        if (n >= 3)
        {
            ORBIT.put(p.method_5667(), 0);
            shard(level, p, t);
        }
    }

    /** Shards jump to up to two nearby mobs the target can see, or cut the target again when it is alone. */
    private static void shard(class_3218 level, class_1657 p, class_1309 t) {
        class_243 from = centre(t);
        // Candidates are enemies within 6 blocks of the struck mob, excluding the mob itself and
        // any it has no line of sight to, sorted nearest first.
        List<class_1309> near = new ArrayList<>(GearKit.enemies(level, p, from, 6));
        near.remove(t);
        near.removeIf(e -> !t.method_6057(e));
        near.sort(Comparator.comparingDouble(e -> e.method_5858(t)));
        if (near.isEmpty())
        {
            // With no other candidate the volley cuts the same mob again for 4.
            zap(level, p, t, 4F);
            Vfx.slashArc(level, from, p.method_36454() + 180, 0, 1.0, STAR, 360);
            Vfx.glint(level, from, WHITE, 0.9);
        } else
        {
            // The shard chains: each of up to two links starts from the previous mob, dealing 5
            // and one brand per link.
            class_243 a = from;
            for (int k = 0, n = Math.min(2, near.size()); k < n; k++)
            {
                class_243 b = centre(near.get(k));
                zap(level, p, near.get(k), 5F);
                brand(level, p, near.get(k), 1, CHAKRAM);
                Vfx.dashTrail(level, a, b, STAR);
                Vfx.glint(level, b, WHITE, 0.9);
                Vfx.slashArc(level, b, yawOf(b.method_1020(a)), 0, 1.0, STAR, 360);
                a = b;
            }
        }
        GearKit.procSound(level, t, CHAKRAM);
    }

    // =================================================================
    // NOVA GREATSWORD
    // =================================================================

    /** Zenith Cleave: a frontal cone strike, then ground fissures along the look line (three when empowered). */
    static boolean zenithCleave(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        float power = u.power();
        boolean emp = u.empowered();
        class_243 at = p.method_73189();
        class_243 flat = GearKit.flatLook(p);
        // The cone half-angle is 45°, or 70° when empowered, giving cos values of about 0.707 and
        // 0.342.
        double cos = Math.cos(Math.toRadians(emp ? 70 : 45));
        for (class_1309 e : around(level, p, at, 5.5, 3, 3))
        {
            class_243 to = new class_243(e.method_23317() - at.field_1352, 0, e.method_23321() - at.field_1350);
            // Mobs within 1 block horizontally are always hit. Others need their horizontal
            // direction to lie within the cone: a mob 60° off has a dot of 0.5, so it is skipped
            // normally but hit when empowered.
            if (to.method_1033() > 1 && to.method_1029().method_1026(flat) < cos) continue;
            smite(level, p, e, 16F * power);
            brand(level, p, e, 1, SWORD);
            e.method_5762(flat.field_1352 * 0.6, 0.2, flat.field_1350 * 0.6);
            e.field_6037 = true;
            // Resonance is added once per mob struck, so three mobs add 9.
            u.resonate(3F);
        }
        class_243 pivot = at.method_1031(0, 1.3, 0);
        // Pitch is clamped to -10..30 so the arc stays near the ground when looking straight up or
        // down.
        float pitch = class_3532.method_15363(p.method_36455(), -10, 30);
        Vfx.slashArc(level, pivot, p.method_36454(), pitch, 90, 4.5, STAR, 200);
        if (emp) Vfx.slashArc(level, pivot, p.method_36454(), pitch, 60, 4.5, STAR, 240);
        // The slam visuals sit on the ground 2.5 blocks ahead.
        class_243 slam = ground(level, at.method_1019(flat.method_1021(2.5)));
        Vfx.heavyImpact(level, slam, STAR, 1.0);
        Vfx.debris(level, slam, Vfx.Debris.FEATHER, PALE, 6, 0.3);
        GearKit.kick(level, p, 0.35);
        // The fissures: 9 blocks of ground ahead, telegraphed, erupting 8 ticks later.
        class_243 f0 = ground(level, at.method_1019(flat.method_1021(1.2)));
        // Empowered casts fan three lines at +25°, 0° and −25° from the flat look.
        List<class_243> dirs = emp
                ? List.of(flat.method_1024((float) Math.toRadians(25)), flat, flat.method_1024((float) Math.toRadians(-25)))
                : List.of(flat);
        for (class_243 d : dirs)
        {
            Vfx.telegraphLine(level, f0, d, 9, 1.3, 8, STAR);
            Vfx.groundCrack(level, f0.method_1019(d.method_1021(4.5)), 4.5, STAR);
        }
        // f0 and dirs are fixed at cast time, so the fissures erupt where they were telegraphed
        // even if the player moves or turns during the 8 ticks.
        later(level, p, 8, () -> {
            for (class_243 d : dirs) fissure(level, p, f0, d, power);
            play(level, f0.method_1019(flat.method_1021(4.5)), "weapon.nova_greatsword.fissure", 1.5F, 1.0F);
        });
        return true;
    }

    private static void fissure(class_3218 level, class_1657 p, class_243 f0, class_243 dir, float power) {
        // Six pillars stand at 1.5, 3, …, 9 blocks along the line; the 9.01 bound keeps the last
        // one despite rounding in the sum.
        for (double s = 1.5; s <= 9.01; s += 1.5)
            Vfx.pillar(level, ground(level, f0.method_1019(dir.method_1021(s))), STAR, 3.5, 0.7);
        // A strip 1.3 blocks either side of the line, not a cylinder.
        for (class_1309 e : around(level, p, f0.method_1019(dir.method_1021(4.5)), 5.8, 2.5, 2.5))
        {
            // Mob position relative to the line start, in the horizontal plane.
            double qx = e.method_23317() - f0.field_1352;
            double qz = e.method_23321() - f0.field_1350;
            // along is the distance down the line and side is the distance to either side of it
            // (the 2D cross product with the unit direction).
            double along = qx * dir.field_1352 + qz * dir.field_1350;
            double side = Math.abs(qx * dir.field_1350 - qz * dir.field_1352);
            // The strip runs from −0.5 to 9.5 blocks along the line, and 1.3 plus half the mob's
            // width to each side. A mob 5 along and 1.0 aside with width 0.6 is inside, since 1.0
            // ≤ 1.6.
            if (along < -0.5 || along > 9.5 || side > 1.3 + e.method_17681() / 2) continue;
            // 10 × power, then the mob is lifted by 0.6 straight up.
            zap(level, p, e, 10F * power);
            e.method_5762(0, 0.6, 0);
            e.field_6037 = true;
        }
    }

    /** Gravity Well: a void orb thrown ahead pulls mobs in, then collapses in a burst. */
    static boolean gravityWell(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        float power = u.power();
        // ground returns the look point itself when no ground is found below it.
        class_243 w = ground(level, GearKit.lookPoint(level, p, 18));
        class_243 top = w.method_1031(0, 1, 0);
        class_243 from = GearKit.tip(p);
        // Each step is a sixth of the path, so the orb draws at from + v × (age + 1) and reaches
        // top at age 5.
        class_243 v = top.method_1020(from).method_1021(1.0 / 6);
        GearKit.muzzle(level, p, VOID, 1.2);
        run(level, p, (l, age) -> {
            // gone has no method_5805 check, so the well keeps working if the player dies. It ends
            // only if the player is removed or changes level.
            if (gone(p, l)) return true;
            if (age < 6)
            {
                class_243 at = from.method_1019(v.method_1021(age + 1));
                Vfx.meteorTrail(l, at, v, VOID);
                Vfx.trail(l, at, VOID, 0.6);
                return false;
            }
            // One-time visuals on the tick the orb lands.
            if (age == 6)
            {
                Vfx.vortex(l, w, 4.5, 3.5, VOID, 30);
                Vfx.runeCircle(l, w, 4.5, VOID, 30, -0.08F, Vfx.Rune.ASTRAL);
                Vfx.telegraphCircle(l, w, 4.5, 30, VOID);
                Vfx.flare(l, top, VOID.glow(), 2.4, 8);
            }
            // From age 6 through 35 mobs within 7 blocks are pulled 0.16 per tick toward the
            // centre, bosses 0.04.
            if (age <= 35)
            {
                pull(l, p, w, 7, 0.16, 0.04);
                if (age % 5 == 0) Vfx.gather(l, top, VOID, 3, 6);
                return false;
            }
            // At age 36 the well collapses on mobs within 4.5 blocks (2 below, 4.5 above). Each
            // takes 18 × power, one sword brand and adds 4 sword resonance through GearState.
            for (class_1309 e : around(l, p, w, 4.5, 2, 4.5))
            {
                zap(l, p, e, 18F * power);
                e.method_5762(0, 0.8, 0);
                e.field_6037 = true;
                brand(l, p, e, 1, SWORD);
                GearState.of(p).addResonance(SWORD, 4F);
            }
            Vfx.nova(l, w.method_1031(0, 0.5, 0), STAR, 5);
            Vfx.explosion(l, top, VOID, 2.5);
            Vfx.heavyImpact(l, w, STAR, 1.0);
            Vfx.glint(l, w.method_1031(0, 1.2, 0), WHITE, 2);
            play(l, w, "weapon.nova_greatsword.collapse", 1.6F, 1.0F);
            return true;
        });
        return true;
    }

    // --- charge: the blast radius marked under your feet ---
    /** Blast radius per charge stage; the charge marker and the blast use the same value. */
    private static double novaRadius(int c) {
        // Stages 1, 2 and 3 give radii 5, 6.5 and 8.
        return 3.5 + 1.5 * c;
    }

    static void novaLevel(class_3218 level, class_1657 p, WeaponKit kit, int c, boolean max) {
        class_243 g = feet(level, p.method_73189());
        // The telegraph grows with the current stage; at max the rune circle is drawn at the full
        // stage-3 radius.
        Vfx.telegraphCircle(level, g, novaRadius(c), 14, STAR);
        Vfx.flare(level, p.method_73189().method_1031(0, 1.2, 0), STAR.core(), 0.8 + 0.4 * c, 6);
        Vfx.gather(level, p.method_73189().method_1031(0, 1.2, 0), STAR, 1.5 + 0.5 * c, 6 + 2 * c);
        if (max)
        {
            Vfx.chargeUp(level, p.method_73189().method_1031(0, 1.2, 0), STAR, 14);
            Vfx.runeCircle(level, g, novaRadius(3), STAR, 20, 0.06F, Vfx.Rune.SOLAR);
        }
    }

    /** Supernova: a radial blast scaled by charge; full charge leaves a burning zone, empowered adds a delayed collapse. */
    static boolean supernova(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        // The stage is clamped to 1..3, as in meteorLance.
        int c = class_3532.method_15340(u.charge(), 1, 3);
        float power = u.power();
        double r = novaRadius(c);
        class_243 at = p.method_73189();
        class_243 g = feet(level, at);
        for (class_1309 e : around(level, p, at, r, 4, 4))
        {
            // Damage is (12 + 8c) × power, so 20, 28 or 36 at power 1. Knockback grows as 1.3, 1.6
            // and 1.9.
            zap(level, p, e, (12 + 8 * c) * power);
            GearKit.knockAway(e, at, 1.0 + 0.3 * c, 0.45);
            // Each mob hit gets a 40-tick effect at amplifier 0, applied with the player as its
            // source.
            e.method_37222(new class_1293(class_1294.field_5919, 40, 0), p);
            brand(level, p, e, 1, SWORD);
            u.resonate(3F);
        }
        Vfx.nova(level, at.method_1031(0, 1, 0), STAR, r);
        Vfx.pillar(level, at, STAR, 6 + 2 * c, 1.2);
        Vfx.shockwave(level, g, STAR, r);
        Vfx.heavyImpact(level, g, STAR, 0.8 + 0.4 * c);
        Vfx.debris(level, at.method_1031(0, 1, 0), Vfx.Debris.FEATHER, HOLY.glow(), 12, 0.5);
        // At full charge a zone of radius 5 ticks every 10 ticks for 60 ticks. That is six pulses
        // of 3 at ages 10 through 60, and the player gets a 60-tick effect.
        if (c >= 3)
        {
            Vfx.impactFrame(level, at, 10, PALE, 0.7F);
            Vfx.runeCircle(level, g, 5, STAR, 60, 0.04F, Vfx.Rune.SOLAR);
            zone(level, p, g, 5, 2.5, 60, 10, e -> zap(level, p, e, 3F));
            p.method_6092(new class_1293(class_1294.field_5907, 60, 0));
        }
        // The collapse is centred on the cast position and does not follow the player.
        if (u.empowered()) collapse(level, p, at, c, power);
        return true;
    }

    /** A pull that starts at tick 16 and ends in a second detonation at tick 32. */
    private static void collapse(class_3218 level, class_1657 p, class_243 c, int charge, float power) {
        // The pull runs through ages 16..31 within 10 blocks (0.2 per tick, bosses 0.05). The
        // burst at age 32 deals 60% of the supernova's damage: 21.6 at stage 3 and power 1.
        run(level, p, (l, age) -> {
            if (gone(p, l)) return true;
            if (age == 16) Vfx.vortex(l, c, 5, 3, VOID, 16);
            if (age < 32)
            {
                if (age >= 16) pull(l, p, c, 10, 0.2, 0.05);
                return false;
            }
            for (class_1309 e : around(l, p, c, 5, 3, 3))
            {
                zap(l, p, e, (12 + 8 * charge) * 0.6F * power);
                GearKit.knockAway(e, c, 1.2, 0.4);
            }
            Vfx.nova(l, c.method_1031(0, 1, 0), VOID, 5);
            Vfx.heavyImpact(l, c, VOID, 1.5);
            Vfx.explosion(l, c.method_1031(0, 1, 0), STAR, 3);
            play(l, c, "weapon.nova_greatsword.collapse", 1.6F, 0.9F);
            return true;
        });
    }

    // --- passive: Starfire Core consumes brands for bonus damage; every fourth hit bursts ---
    static void starfireCore(class_3218 level, class_1309 a, class_1309 t, class_1799 s) {
        GearKit.hitSpark(level, t, STAR);
        if (!(a instanceof class_1657 p)) return;
        class_243 c = centre(t);
        // consume takes all live brands before any damage, so this passive never triggers a brand
        // burst. The stacks are cleared even when the mob died from the hit.
        int n = consume(t);
        if (n > 0 && t.method_5805())
        {
            // Each consumed stack adds 4 damage and 5 sword resonance; 2 stacks give 8 and 10.
            zap(level, p, t, 4 * n);
            Vfx.gather(level, c, VOID, 1.6, 6 + 2 * n);
            Vfx.impact(level, c, VOID, 0.4 + 0.2 * n);
            Vfx.glint(level, c, VOID.core(), 0.8 + 0.3 * n);
            GearState.of(p).addResonance(SWORD, 5F * n);
            GearKit.procSound(level, t, SWORD);
        }
        // CORE counts this player's sword hits across all mobs. Every fourth hit resets it and
        // deals 7 to the target if alive and to every other mob within 2.5 blocks.
        int k = CORE.merge(p.method_5667(), 1, Integer::sum);
        if (k >= 4)
        {
            CORE.put(p.method_5667(), 0);
            if (t.method_5805()) zap(level, p, t, 7F);
            for (class_1309 e : around(level, p, c, 2.5, 2.5, 2.5)) if (e != t) zap(level, p, e, 7F);
            Vfx.nova(level, c, STAR, 2.5);
            Vfx.flare(level, c, STAR.core(), 2.0, 6);
            Vfx.sparks(level, c, STAR.glow(), 10, 0.35, 0.18);
            GearKit.procSound(level, t, SWORD);
        }
    }

    // =================================================================
    // ARMOR
    // =================================================================

    /**
     * Starlit Grace (2pc): a constant buff, regeneration under the open night sky, and a
     * sneak-glide on slow falling while descending.
     */
    static void starlitGrace(class_3218 level, class_1657 p, int pieces) {
        // Buffs refresh on 20-tick boundaries only. keepTicking grants 120 ticks, so an own effect
        // is renewed well before it ends.
        if (level.method_75260() % 20 == 0)
        {
            GearKit.keep(p, class_1294.field_5913, 0);
            if (level.method_23886() && level.method_8311(p.method_24515().method_10084()))
            {
                keepTicking(p, class_1294.field_5924, 0);
                // The glint is scattered ±0.6 blocks around a point 2.3 above the feet.
                class_5819 r = level.method_8409();
                Vfx.glint(level, p.method_73189().method_1031(r.method_43058() * 1.2 - 0.6, 2.3, r.method_43058() * 1.2 - 0.6), PALE, 0.5);
            }
        }
        UUID id = p.method_5667();
        // was is whether the player was gliding before this tick; it sets which threshold applies
        // below.
        boolean was = GLIDERS.contains(id);
        // The start and stay thresholds differ: a glide starts only at dy < −0.08, but continues
        // while dy < 0.02. A dy of −0.05 therefore starts nothing yet keeps an ongoing glide
        // alive.
        double dy = p.method_60478().field_1351;
        // Start gliding only when falling; once gliding, keep it until the player rises.
        boolean glide =
            p.method_5715()
            && !p.method_24828()
            && !p.method_6128()
            && !p.method_5799()
            && !p.method_5765()
            && !p.method_31549().field_7479
            && dy
            < (was
                ? 0.02
                : -0.08);
        if (glide)
        {
            // Refresh only a missing or ambient slow falling that is about to run out.
            class_1293 fall = p.method_6112(class_1294.field_5906);
            // An ambient slow falling with 60 ticks left is kept as is and one with 49 is
            // refreshed. A non-ambient one from another source is never replaced.
            if (fall == null || fall.method_5591() && fall.method_5584() < 50)
            {
                GearKit.keep(p, class_1294.field_5906, 0);
            }
            // GLIDERS lets tidy end the glide when fewer than two pieces remain, and lets the else
            // branch below end it on landing or rising.
            GLIDERS.add(id);
            if (level.method_75260() % 3 == 0)
            {
                Vfx.trail(level, p.method_73189().method_1031(0, 0.3, 0), STAR, 0.35);
                Vfx.debris(level, p.method_73189().method_1031(0, 0.8, 0), Vfx.Debris.FEATHER, PALE, 1, 0.05);
            }
        } else if (was)
        {
            // dropGlide removes slow falling only if it has the glide's own short ambient shape.
            GLIDERS.remove(id);
            dropGlide(p);
        }
    }

    /** Aegis (4pc): grants the Absorption ward when off cooldown and drops it once it is used up. */
    static void aegisTick(class_3218 level, class_1657 p, int pieces) {
        UUID id = p.method_5667();
        long now = level.method_75260();
        if (WARDED.contains(id))
        {
            // The ward counts as used up when the Absorption effect is gone or method_6067 reports
            // nothing left. aegisHurt can get here first, in which case WARDED is already empty.
            if (p.method_6112(class_1294.field_5898) == null || p.method_6067() <= 0)
            {
                WARDED.remove(id);
                removeWard(p);
                // After a break there are 400 ticks before aegisTick can grant a new ward.
                GearState.of(p).cooldown(WARD, 400);
            }
            else if (now % 40 == 0)
            {
                Vfx.wisps(level, p.method_73189().method_1031(0, 1, 0), STAR, 2, 0.9, 40);
            }
            return;
        }
        // A ward is granted only on 20-tick boundaries, when WARD is ready and the player has no
        // Absorption of any kind, so Absorption from elsewhere blocks it.
        if (now % 20 == 0 && GearState.of(p).ready(WARD) && !p.method_6059(class_1294.field_5898))
        {
            // Infinite, ambient, particle-free Absorption II: the shape ourWard recognises.
            p.method_6092(new class_1293(class_1294.field_5898, -1, 1, true, false, true));
            // WARDED marks the player so the branch above tracks this ward until it breaks.
            WARDED.add(id);
            Vfx.ward(level, p.method_73189(), 1.3, STAR, 20);
            Vfx.auraRing(level, p.method_73189(), STAR, 1.1);
            Vfx.glint(level, p.method_73189().method_1031(0, 2.1, 0), WHITE, 1.2);
            play(level, p.method_73189(), "bolt.star.launch", 0.6F, 1.3F);
        }
    }

    /** The ward breaking blasts nearby mobs and calls a falling star on a living non-player attacker. */
    static void aegisHurt(class_3218 level, class_1657 p, @Nullable class_1309 attacker, class_1282 source, float taken, int pieces) {
        UUID id = p.method_5667();
        // This acts only at four pieces, while warded, and on the hit that emptied the absorption.
        // Hits that leave some absorption return here.
        if (pieces < 4 || !WARDED.contains(id) || p.method_6067() > 0) return;
        WARDED.remove(id);
        // The teardown mirrors aegisTick, so whichever sees the break first does it and the other
        // finds WARDED empty.
        removeWard(p);
        GearState.of(p).cooldown(WARD, 400);
        class_243 at = p.method_73189();
        class_243 mid = at.method_1031(0, 1, 0);
        // Brands go to the held Astrael weapon, or the spear when none is held.
        String weapon = held(p);
        // The blast covers 4 blocks (2.5 below, 3 above). Each mob takes 8, knockback, a 40-tick
        // effect at amplifier 1 and one brand.
        for (class_1309 e : around(level, p, at, 4, 2.5, 3))
        {
            zap(level, p, e, 8F);
            GearKit.knockAway(e, at, 1.2, 0.4);
            e.method_37222(new class_1293(class_1294.field_5909, 40, 1), p);
            brand(level, p, e, 1, weapon);
        }
        Vfx.shards(level, mid, PALE, 16, 0.5);
        Vfx.nova(level, mid, STAR, 4);
        Vfx.debris(level, mid, Vfx.Debris.FEATHER, PALE, 10, 0.4);
        Vfx.flash(level, at, 6, PALE, 0.35F);
        play(level, at, "bolt.star.impact", 1.4F, 1.1F);
        // The star uses flat 12 damage, a 10-tick delay and radius 2, and lands where the attacker
        // stood when the ward broke.
        if (attacker != null && attacker.method_5805() && !(attacker instanceof class_1657))
            fallingStar(level, p, ground(level, attacker.method_73189()), 10, 2.0, 12F);
    }

    /**
     * Constellation: pins up to six visible mobs, most-branded first, links them into a web and
     * strikes them 22 ticks later.
     */
    static boolean constellation(GearUse u) {
        class_3218 level = u.level();
        class_1657 p = u.player();
        // The pool is enemies within 20 blocks the player has line of sight to.
        List<class_1309> pool = new ArrayList<>(GearKit.enemies(level, p, p.method_73189(), 20));
        pool.removeIf(e -> !p.method_6057(e));
        // With nothing visible the active fails and no task is queued.
        if (pool.isEmpty()) return false;
        // Most-branded first, then nearest: a mob with 2 brands 15 blocks away outranks an
        // unbranded one 3 blocks away.
        pool.sort(Comparator.comparingInt((class_1309 e) -> -brands(e)).thenComparingDouble(e -> e.method_5858(p)));
        // Copies the top six so the re-sort below leaves pool alone.
        List<class_1309> stars = new ArrayList<>(pool.subList(0, Math.min(6, pool.size())));
        // Order by angle around the caster so the web reads as a shape.
        stars.sort(Comparator.comparingDouble(e -> Math.atan2(e.method_23321() - p.method_23321(), e.method_23317() - p.method_23317())));
        for (class_1309 t : stars)
        {
            // The amplifier-3 effect lasts 22 ticks, exactly until the strike; the second effect
            // lasts 60.
            t.method_37222(new class_1293(class_1294.field_5909, 22, 3), p);
            t.method_37222(new class_1293(class_1294.field_5912, 60, 0), p);
            Vfx.glint(level, t.method_33571().method_1031(0, 0.6, 0), PALE, 1.2);
            Vfx.telegraphCircle(level, ground(level, t.method_73189()), 1.5, 22, STAR);
        }
        Vfx.runeCircle(level, feet(level, p.method_73189()), 2.6, STAR, 30, 0.06F, Vfx.Rune.ASTRAL);
        Vfx.auraRing(level, p.method_73189(), STAR, 1.4);
        // A faint preview of the web; it deals no damage.
        List<class_243> web = web(p, stars);
        // One preview beam per pair of neighbouring web points, shown for 22 ticks.
        for (int k = 0; k + 1 < web.size(); k++)
            Vfx.beam(level, web.get(k), web.get(k + 1), STAR, 0.1, 22);
        // The strike fires at age 22, matching the telegraph durations. If the player is lost
        // first, the task ends without striking.
        run(level, p, (l, age) -> {
            if (lost(p, l)) return true;
            if (age < 22) return false;
            ignite(l, p, stars);
            return true;
        });
        return true;
    }

    /** Web points: the caster first, then each star in order, closed back to the first star when there are three or more. */
    private static List<class_243> web(class_1657 p, List<class_1309> stars) {
        // With four stars the points are caster, s1, s2, s3, s4, s1: five segments. With two stars
        // it is caster, s1, s2, two segments, and not closed.
        List<class_243> pts = new ArrayList<>();
        pts.add(GearKit.eye(p).method_1031(0, -0.4, 0));
        for (class_1309 t : stars) pts.add(centre(t));
        if (stars.size() >= 3) pts.add(centre(stars.get(0)));
        return pts;
    }

    /** Strike every surviving star, consuming its brands, then fire the web lines. */
    private static void ignite(class_3218 level, class_1657 p, List<class_1309> chosen) {
        List<class_1309> stars = new ArrayList<>();
        // Stars that died, were removed or changed level are dropped, so the web links only
        // survivors.
        for (class_1309 t : chosen)
            if (valid(t, level)) stars.add(t);
        for (int k = 0; k < stars.size(); k++)
        {
            class_1309 t = stars.get(k);
            // Each star's stacks are consumed: 16 + 5n damage, so 26 with 2 brands.
            int n = consume(t);
            class_243 eye = t.method_33571();
            zap(level, p, t, 16 + 5 * n);
            Vfx.lightning(level, eye.method_1031(0, 14, 0), eye, HOLY, 2);
            Vfx.heavyImpact(level, ground(level, t.method_73189()), STAR, 0.7);
            Vfx.debris(level, centre(t), Vfx.Debris.FEATHER, HOLY.glow(), 6, 0.3);
            play(level, t.method_73189(), "bolt.star.impact", 1.2F, 0.9F + 0.05F * k);
        }
        // Each web line also hits anyone else standing on it, once.
        List<class_243> web = web(p, stars);
        // struck starts with the stars, so web lines skip them. Any other mob is hit at most once
        // for 10, however many lines cross it.
        Set<class_1309> struck = new HashSet<>(stars);
        for (int k = 0; k + 1 < web.size(); k++)
        {
            class_243 a = web.get(k);
            class_243 b = web.get(k + 1);
            Vfx.beam(level, a, b, STAR, 0.6, 8);
            Vfx.beam(level, a, b, HOLY, 0.22, 6);
            class_243 d = b.method_1020(a);
            double len = d.method_1033();
            // Skips near-zero segments, for example two stars standing together, before dividing
            // by len.
            if (len < 0.1) continue;
            for (class_1309 e : GearKit.alongLine(level, p, a, d.method_1021(1 / len), len, 1))
                if (struck.add(e)) zap(level, p, e, 10F);
        }
        Vfx.nova(level, p.method_73189().method_1031(0, 1.2, 0), STAR, 3);
        // Adds 20 resonance to the held Astrael weapon, and nothing when none is held.
        String w = heldWeapon(p);
        if (w != null) GearState.of(p).addResonance(w, 20F);
    }

    // --- brand marks: hits add stacks, three bursts, they expire after BRAND_TICKS ---

    /** Live brand stacks on a mob; 0 once expired. */
    static int brands(class_1309 e) {
        long[] b = BRANDS.get(e);
        // b[1] is the expiry tick, read against the mob's own level time. Branded at tick 1000, a
        // mob is live through tick 1160 and reads 0 from 1161.
        return b != null && b[1] >= e.method_73183().method_75260() ? (int) b[0] : 0;
    }

    /** Add brand stacks to a mob (never players or armor stands); reaching three bursts the brand. */
    static void brand(class_3218 level, class_1657 p, class_1309 e, int n, String weapon) {
        // Non-positive counts, mobs failing method_5805, players and armour stands are ignored.
        if (n <= 0 || !e.method_5805() || e instanceof class_1657 || e instanceof class_1531) return;
        // Expired stacks count as 0, so an old brand starts over rather than carrying on.
        int stacks = brands(e) + n;
        // Excess stacks are dropped: 2 + 2 bursts once and leaves nothing behind.
        if (stacks >= 3)
        {
            BRANDS.remove(e);
            brandBurst(level, p, e, weapon);
            return;
        }
        // Every new stack resets the expiry for all stacks to now + 160.
        BRANDS.put(e, new long[] { stacks, level.method_75260() + BRAND_TICKS });
        Vfx.glint(level, markAt(e), PALE, 0.4 + 0.2 * stacks);
    }

    /** Returns the live brand stacks on a mob and clears them. */
    static int consume(class_1309 e) {
        int n = brands(e);
        // The entry is removed even when it had already expired.
        BRANDS.remove(e);
        return n;
    }

    /** Brand burst: 10 to the mob, 5 to those around it, and resonance for the weapon. */
    private static void brandBurst(class_3218 level, class_1657 p, class_1309 e, String weapon) {
        // Resonance goes to the weapon passed in, which for armour and falling stars is the held
        // weapon or the spear.
        class_243 c = centre(e);
        zap(level, p, e, 10F);
        for (class_1309 o : around(level, p, c, 2.5, 2.5, 2.5)) if (o != e) zap(level, p, o, 5F);
        GearState.of(p).addResonance(weapon, 15F);
        GearKit.procSound(level, e, weapon);
        Vfx.nova(level, c, STAR, 2.5);
        Vfx.flare(level, c, HOLY.glow(), 2.2, 8);
        Vfx.debris(level, c, Vfx.Debris.FEATHER, PALE, 6, 0.3);
        Vfx.glint(level, c.method_1031(0, 0.6, 0), WHITE, 1.6);
    }

    /** The mark floats above the mob's head. */
    private static class_243 markAt(class_1309 e) {
        // Uses the higher of two heights, one from method_23320 and one from the mob's height, so
        // the mark clears the head of short and tall mobs alike.
        return new class_243(e.method_23317(), Math.max(e.method_23320() + 0.55, e.method_23318() + e.method_17682() + 0.25), e.method_23321());
    }

    /** Shows every live mark in this level and drops expired or dead ones. */
    private static void brandMarks(class_3218 level) {
        // Runs every 10 ticks per level. Dead, removed and expired entries are dropped whatever
        // their level, but marks are drawn only for mobs in this level.
        long now = level.method_75260();
        Iterator<Map.Entry<class_1309, long[]>> it = BRANDS.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<class_1309, long[]> en = it.next();
            class_1309 e = en.getKey();
            if (e == null || !e.method_5805() || e.method_31481() || en.getValue()[1] < now)
            {
                it.remove();
                continue;
            }
            if (e.method_73183() != level) continue;
            int stacks = (int) en.getValue()[0];
            Vfx.glint(level, markAt(e), PALE, 0.3 + 0.18 * stacks);
            // Two stacks also ring the mob's feet: one more hit bursts it.
            if (stacks >= 2) Vfx.ring(level, e.method_73189().method_1031(0, 0.08, 0), STAR.glow(), e.method_17681() * 0.8 + 0.3, 10);
        }
    }

    /** A telegraphed star that lands after delay ticks, damaging and branding mobs within r. */
    static void fallingStar(class_3218 level, class_1657 p, class_243 at, int delay, double r, float dmg) {
        Vfx.telegraphCircle(level, at, r, delay, STAR);
        // The star falls diagonally over its last 6 ticks and always lands on the marker.
        class_243 top = at.method_1031(1.5, 14, -1.5);
        // A sixth of the drop per tick, so six trail steps cover it exactly.
        class_243 vel = at.method_1020(top).method_1021(1.0 / 6);
        // The weapon credited for brands is fixed when the star is called, not when it lands.
        String weapon = held(p);
        run(level, p, (l, age) -> {
            if (gone(p, l)) return true;
            if (age < delay)
            {
                // fall counts trail steps: with delay 12 the trail is drawn at ages 6..11 (steps
                // 0..5) and the star lands at age 12.
                int fall = age - (delay - 6);
                if (fall >= 0) Vfx.meteorTrail(l, top.method_1019(vel.method_1021(fall)), vel, STAR);
                return false;
            }
            // Hits mobs within r, from 1 block below to 6 above the marker.
            for (class_1309 e : around(l, p, at, r, 1, 6))
            {
                zap(l, p, e, dmg);
                brand(l, p, e, 1, weapon);
            }
            Vfx.heavyImpact(l, at, STAR, 0.5);
            Vfx.glint(l, at.method_1031(0, 0.4, 0), WHITE, 1.6);
            play(l, at, "weapon.starspear.impact", 1.2F, 1.1F + l.method_8409().method_43057() * 0.15F);
            return true;
        });
    }

    /** A standing area that applies fx to everything inside it every few ticks. */
    private static void zone(class_3218 level, class_1657 p, class_243 c, double r, double dy, int life, int every, Consumer<class_1309> fx) {
        // For life 60 and every 10 the zone pulses at ages 10, 20, …, 60 (six pulses) and ends at
        // age 61; age 0 never pulses.
        run(level, p, (l, age) -> {
            if (gone(p, l) || age > life) return true;
            if (age > 0 && age % every == 0) for (class_1309 e : around(l, p, c, r, dy, dy)) fx.accept(e);
            return false;
        });
    }

    /** Pull every hostile toward a point; bosses use the weaker strength. */
    private static void pull(class_3218 level, class_1657 p, class_243 c, double radius, double strength, double bossStrength) {
        // Picks mobs within radius, 3 below and 4 above the centre.
        for (class_1309 e : around(level, p, c, radius, 3, 4))
        {
            class_243 to = new class_243(c.field_1352 - e.method_23317(), 0, c.field_1350 - e.method_23321());
            double d = to.method_1033();
            double s = heavy(e) ? bossStrength : strength;
            // Mobs within 0.6 of the centre and zero strengths are skipped.
            if (d < 0.6 || s <= 0) continue;
            // Adds min(s, d/2) along the horizontal unit direction. With d ≥ 0.6 and the strengths
            // used here (at most 0.2) that always equals s.
            e.method_18799(e.method_18798().method_1019(to.method_1021(Math.min(s, d * 0.5) / d)));
            e.field_6037 = true;
        }
    }

    /** Bosses and the ender dragon. */
    private static boolean heavy(class_1309 e) {
        return e instanceof MysticalBoss b && b.isBoss() || e instanceof class_1510;
    }

    /** Clears the hurt timer so the hit always lands, then restores it. */
    private static void smite(class_3218 level, class_1657 p, class_1309 e, float dmg) {
        int frames = e.field_6008;
        e.field_6008 = 0;
        GearKit.strike(level, p, e, dmg);
        e.field_6008 = frames;
    }

    /**
     * Same hurt-timer handling as smite, but through GearKit.magic. Most ability damage uses zap;
     * smite is kept for Dawn Lance, Zenith Cleave, Comet Dive's landing and halo hits.
     */
    private static void zap(class_3218 level, class_1657 p, class_1309 e, float dmg) {
        int frames = e.field_6008;
        e.field_6008 = 0;
        GearKit.magic(level, p, e, dmg);
        e.field_6008 = frames;
    }

    private static List<class_1309> around(class_3218 level, class_1657 p, class_243 c, double r, double down, double up) {
        List<class_1309> out = new ArrayList<>();
        // The coarse query centre is shifted by (up − down)/2 and its radius padded by the larger
        // of up and down plus 3, so the cylinder always fits inside it.
        for (class_1309 e : GearKit.enemies(level, p, c.method_1031(0, (up - down) / 2, 0), r + Math.max(up, down) + 3))
        {
            double dx = e.method_23317() - c.field_1352;
            double dz = e.method_23321() - c.field_1350;
            // A mob counts if any of its width reaches: with r = 4 and width 0.6, centres up to
            // 4.3 blocks away qualify.
            double reach = r + e.method_17681() / 2;
            if (dx * dx + dz * dz > reach * reach) continue;
            // Vertically the mob's span from feet to top must overlap [c.y − down, c.y + up].
            if (e.method_23318() + e.method_17682() < c.field_1351 - down || e.method_23318() > c.field_1351 + up) continue;
            out.add(e);
        }
        return out;
    }

    private static class_243 centre(class_1309 e) {
        return e.method_5829().method_1005();
    }

    private static boolean valid(class_1309 e, class_3218 level) {
        return e.method_5805() && !e.method_31481() && e.method_73183() == level;
    }

    /**
     * lost is gone plus a method_5805 check. lost ends the tasks tied to the player's body (Dive,
     * Halo, Orrery, watchers, Constellation), while thrown or placed effects use gone and can
     * finish after the player dies.
     */
    private static boolean lost(class_1657 p, class_3218 level) {
        return !p.method_5805() || p.method_31481() || p.method_73183() != level;
    }

    private static boolean gone(class_1657 p, class_3218 level) {
        return p.method_31481() || p.method_73183() != level;
    }

    private static float yawOf(class_243 d) {
        return (float) (class_3532.method_15349(-d.field_1352, d.field_1350) * 57.295776F);
    }

    private static float pitchOf(class_243 d) {
        double len = d.method_1033();
        // Near-zero vectors give 0. The sign is flipped, so straight up yields −90 and straight
        // down 90.
        return len < 1.0e-6 ? 0 : (float) (-Math.asin(d.field_1351 / len) * 57.295776F);
    }

    private static @Nullable class_243 groundOrNull(class_3218 level, class_243 at) {
        // Starts in the block at half a block above the point, so a point on a block's top surface
        // reads that block's space, not the block below.
        class_2338.class_2339 b = class_2338.method_49637(at.field_1352, at.field_1351 + 0.5, at.field_1350).method_25503();
        // First climbs up to three blocks while the current block's shape is not empty, so a point
        // buried in terrain starts above it.
        for (int i = 0; i < 3 && !level.method_8320(b).method_26220(level, b).method_1110(); i++)
        {
            b.method_10098(class_2350.field_11036);
        }
        // Then scans down up to 24 blocks. A block shape returns its top face height, a fluid
        // returns its surface height, and x and z always stay those of at.
        for (int i = 0; i < 24; i++)
        {
            b.method_10098(class_2350.field_11033);
            class_2680 s = level.method_8320(b);
            class_265 shape = s.method_26220(level, b);
            if (!shape.method_1110()) return new class_243(at.field_1352, b.method_10264() + shape.method_1105(class_2350.class_2351.field_11052), at.field_1350);
            if (!s.method_26227().method_15769()) return new class_243(at.field_1352, b.method_10264() + s.method_26227().method_15763(level, b), at.field_1350);
        }
        return null;
    }

    private static class_243 ground(class_3218 level, class_243 at) {
        class_243 g = groundOrNull(level, at);
        return g != null ? g : at;
    }

    private static class_243 feet(class_3218 level, class_243 at) {
        class_243 g = groundOrNull(level, at);
        // Ground is accepted only if it lies at most 3 below. A player 5 blocks above the floor
        // gets effects drawn at their own height.
        return g != null && at.field_1351 - g.field_1351 <= 3 ? g : at;
    }

    private static double reach(class_3218 level, class_1657 p, class_243 from, class_243 dir, double max) {
        class_3965 hit = level.method_17742(new class_3959(from, from.method_1019(dir.method_1021(max)), class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
        // A miss returns max; a hit returns its distance, never under 0.5. A wall 3.2 away gives
        // 3.2.
        return hit.method_17783() == class_239.class_240.field_1333 ? max : Math.max(0.5, from.method_1022(hit.method_17784()));
    }

    private static boolean clear(class_3218 level, class_1657 p, class_243 a, class_243 b) {
        // True when a block ray from a to b hits nothing; Halo.next uses it so halos do not pick
        // targets behind walls.
        return level.method_17742(new class_3959(a, b, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p)).method_17783() == class_239.class_240.field_1333;
    }

    /** Teleport landing: the wanted spot, one block up, then steps back toward the start until the player's box fits. */
    private static @Nullable class_243 fit(class_3218 level, class_1657 p, class_243 from, class_243 want) {
        List<class_243> tries = new ArrayList<>();
        tries.add(want);
        tries.add(want.method_1031(0, 1, 0));
        class_243 back = from.method_1020(want);
        double len = back.method_1033();
        if (len > 1.0e-3)
        {
            back = back.method_1021(1 / len);
            // Back-steps stop before passing the start: with want 2.5 away only k = 1 and 2 are
            // added, four candidates in all.
            for (int k = 1; k <= 4 && k < len; k++) tries.add(want.method_1019(back.method_1021(k)));
        }
        for (class_243 at : tries)
            if (level.method_8587(p, p.method_5829().method_997(at.method_1020(from)))) return at;
        return null;
    }

    /** Cut a running cooldown by up to ticks, never below 1. An idle cooldown is left alone. */
    private static void shorten(class_1657 p, String key, int ticks) {
        GearState st = GearState.of(p);
        int left = st.remaining(key);
        // With 70 ticks left and 30 to cut it sets 40; with 20 left it sets 1, not 0.
        if (left > 0) st.cooldown(key, Math.max(1, left - ticks));
    }

    /** The Astrael weapon in the main hand, or null. */
    private static @Nullable String heldWeapon(class_1657 p) {
        return p.method_6047().method_7909() instanceof MysticWeapon w && WEAPONS.contains(w.gearId()) ? w.gearId() : null;
    }

    /** The Astrael weapon in the main hand, falling back to the spear. */
    private static String held(class_1657 p) {
        String w = heldWeapon(p);
        return w != null ? w : SPEAR;
    }

    private static void play(class_3218 level, class_243 at, String key, float volume, float pitch) {
        class_3414 sound = BossSounds.event(key);
        // An unknown key plays nothing instead of failing.
        if (sound != null)
            level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, sound, class_3419.field_15248, volume, pitch);
    }

    /** Keeps an effect running, refreshing only a missing one or our own ambient one when it runs low. */
    private static void keepTicking(class_1657 p, class_6880<class_1291> effect, int amplifier) {
        class_1293 cur = p.method_6112(effect);
        // Replaces only a missing effect, or an ambient one at the same amplifier with under 40
        // ticks left. A stronger or non-ambient effect from elsewhere is left alone.
        if (cur == null || cur.method_5591() && cur.method_5578() == amplifier && cur.method_5584() < 40)
            p.method_6092(new class_1293(effect, 120, amplifier, true, false, true));
    }

    /**
     * One queued task. owner is the UUID counted against TASK_CAP, level restricts ticking to that
     * level's world tick, and age counts ticks from 0.
     */
    private static final class Job {
        private final class_3218 level;
        private final UUID owner;
        private final Task task;
        private int age;
        private boolean done;

        Job(class_3218 level, UUID owner, Task task) {
            this.level = level;
            this.owner = owner;
            this.task = task;
        }
    }

    /**
     * A single list for all levels; worldTick filters jobs by level.
     */
    private static final List<Job> TASKS = new ArrayList<>();

    /** Brand stacks per mob: { stacks, expiry tick }. */
    private static final Map<class_1309, long[]> BRANDS = new WeakHashMap<>();

    /**
     * UUID to the last tick (inclusive) of fall-damage immunity; entries are overwritten on each
     * dive.
     */
    private static final Map<UUID, Long> NO_FALL = new HashMap<>();

    /**
     * Per-player chakram hit counter, kept at 0..2 between shard volleys.
     */
    private static final Map<UUID, Integer> ORBIT = new HashMap<>();

    /**
     * Per-player sword hit counter, kept at 0..3 between core bursts.
     */
    private static final Map<UUID, Integer> CORE = new HashMap<>();

    /**
     * The orrery a player currently owns, used to cancel it on recast.
     */
    private static final Map<UUID, Orrery> ORRERY = new HashMap<>();

    /**
     * Players whose slow falling currently comes from the glide.
     */
    private static final Set<UUID> GLIDERS = new HashSet<>();

    /**
     * Players holding an active Aegis ward.
     */
    private static final Set<UUID> WARDED = new HashSet<>();

    /**
     * Guards hook so the listeners are registered only once.
     */
    private static boolean hooked;

    static {
        hook();
    }

    private static void hook() {
        if (hooked) return;
        hooked = true;
        // worldTick runs at the end of each level's tick, so jobs advance once per tick in their
        // own level.
        ServerTickEvents.END_WORLD_TICK.register(AstraelArsenal::worldTick);
        // Clears all static state when the server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
        // Returning false cancels the damage. That happens only for a player hit by a source
        // carrying the field_42250 tag while their NO_FALL tick is still at or after the current
        // tick.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) ->
                !(entity instanceof class_1657 p
                        && source.method_48789(class_8103.field_42250)
                        && NO_FALL.getOrDefault(p.method_5667(), Long.MIN_VALUE) >= p.method_73183().method_75260()));
    }

    private static void reset() {
        TASKS.clear();
        BRANDS.clear();
        NO_FALL.clear();
        ORBIT.clear();
        CORE.clear();
        ORRERY.clear();
        GLIDERS.clear();
        WARDED.clear();
    }

    /** Queue an owner-bound task; each owner may have at most TASK_CAP live tasks. */
    private static boolean run(class_3218 level, class_1657 owner, Task task) {
        UUID id = owner.method_5667();
        int live = 0;
        // Counts only unfinished jobs, so jobs finished this tick but not yet removed do not use
        // up the cap.
        for (Job j : TASKS) if (!j.done && j.owner.equals(id)) live++;
        if (live >= TASK_CAP) return false;
        TASKS.add(new Job(level, id, task));
        return true;
    }

    /** One-shot deferred callback with the same owner binding. */
    private static void later(class_3218 level, class_1657 p, int delay, Runnable r) {
        // delay is measured in ticks of the job's age; later(level, p, 10, r) runs r on the 11th
        // worldTick after queuing (age 10).
        run(level, p, (l, age) -> {
            if (gone(p, l)) return true;
            if (age >= delay)
            {
                r.run();
                return true;
            }
            return false;
        });
    }

    private static void worldTick(class_3218 level) {
        // Iterate a snapshot: tasks may queue more tasks while ticking.
        if (!TASKS.isEmpty())
        {
            for (Job j : new ArrayList<>(TASKS))
            {
                // Jobs of other levels wait for their own level's tick.
                if (j.level != level || j.done) continue;
                try
                {
                    // The task sees age 0 on its first tick; jobs queued during this loop are
                    // missing from the snapshot and start next tick.
                    j.done = j.task.tick(level, j.age++);
                } catch (RuntimeException ex)
                {
                    // An exception ends only that job and is logged, so the other effects keep
                    // running.
                    j.done = true;
                    MysticalTerrain.LOGGER.error("Astrael gear effect failed", ex);
                }
            }
            TASKS.removeIf(j -> j.done);
        }
        // Marks refresh every 10 ticks, and only while some brand exists.
        if (!BRANDS.isEmpty() && level.method_75260() % 10 == 0) brandMarks(level);
        // Drop wards and glides whose armour pieces were taken off.
        for (class_3222 p : level.method_18456()) tidy(p);
    }

    private static void tidy(class_1657 p) {
        UUID id = p.method_5667();
        class_1293 abs = p.method_6112(class_1294.field_5898);
        // A ward counts if WARDED lists the player, or if an Absorption of ourWard's shape is
        // present even though WARDED does not list them.
        boolean ward = WARDED.contains(id) || abs != null && ourWard(abs);
        boolean glide = GLIDERS.contains(id);
        if (!ward && !glide) return;
        int pieces = MysticArmor.pieces(p, "astrael");
        if (ward && pieces < 4)
        {
            // The cooldown is set only when the player was listed; a stray ward is just removed.
            if (WARDED.remove(id)) GearState.of(p).cooldown(WARD, 400);
            removeWard(p);
        } else if (ward)
        {
            // A ward of our shape at four pieces is listed again, so aegisTick can track it and
            // end it when used up.
            WARDED.add(id);
        }
        if (glide && pieces < 2)
        {
            GLIDERS.remove(id);
            dropGlide(p);
        }
    }

    /** Our ward is the ambient, particle-free, infinite Absorption II that aegisTick applies. */
    private static boolean ourWard(class_1293 e) {
        // Tests the four properties of the effect aegisTick creates, so an Absorption from another
        // source is never taken for the ward.
        return e.method_5591() && !e.method_5581() && e.method_5578() == 1 && e.method_48559();
    }

    /** Removes slow falling only when it looks like the glide's own short ambient effect. */
    private static void dropGlide(class_1657 p) {
        class_1293 fall = p.method_6112(class_1294.field_5906);
        // Only an ambient, particle-free slow falling with at most 70 ticks left is removed;
        // longer or visible ones from other sources stay.
        if (fall != null && fall.method_5591() && !fall.method_5581() && fall.method_5584() <= 70)
            p.method_6016(class_1294.field_5906);
    }

    private static void removeWard(class_1657 p) {
        class_1293 abs = p.method_6112(class_1294.field_5898);
        // Only the ward's own Absorption is removed.
        if (abs != null && ourWard(abs)) p.method_6016(class_1294.field_5898);
    }

    /** A per-tick effect body with an age counter; returns true on the tick it finishes. */
    @FunctionalInterface
    private interface Task {
        /**
         * age starts at 0 and grows by one per tick of the job's level; returning true removes the
         * job.
         */
        boolean tick(class_3218 level, int age);
    }

    /** Comet Dive flight: rise first, then drive at the target and slam on landing. */
    private static final class Dive implements Task {
        private final class_1657 p;
        private final class_243 target;
        private final float power;
        /**
         * −1 while the player is still rising; afterwards it holds the age the dive began.
         */
        private int diveAt = -1;
        private boolean rose;
        /**
         * last and still detect the player being stuck against terrain.
         */
        private class_243 last;
        private int still;

        Dive(class_1657 p, class_243 target, float power) {
            this.p = p;
            this.target = target;
            this.power = power;
            this.last = p.method_73189();
        }

        @Override
        public boolean tick(class_3218 level, int age) {
            if (lost(p, level)) return true;
            class_243 at = p.method_73189();
            if (diveAt < 0)
            {
                Vfx.trail(level, at.method_1031(0, 1, 0), STAR, 0.6);
                double vy = p.method_60478().field_1351;
                // rose latches once upward speed passes 0.3; the launch gives 1.15.
                rose |= vy > 0.3;
                // Turn into the dive at the top of the rise, or after 7 ticks at the latest.
                if (age >= 7 || rose && vy < 0.15)
                {
                    diveAt = age;
                    last = at;
                    Vfx.flare(level, at.method_1031(0, 1, 0), STAR.core(), 2.2, 6);
                }
                return false;
            }
            // Recomputed each tick: 1.7 blocks per tick straight at a point 0.2 above the target.
            class_243 v = target.method_1031(0, 0.2, 0).method_1020(at).method_1029().method_1021(1.7);
            p.method_18799(v);
            p.field_6037 = true;
            p.method_38785();
            Vfx.meteorTrail(level, at.method_1031(0, 1, 0), v, STAR);
            // still counts consecutive ticks with under 0.2 blocks moved.
            still = at.method_1022(last) < 0.2 ? still + 1 : 0;
            last = at;
            // Ground contact counts from the second dive tick on. Turning at age 7, a touchdown
            // counts from age 9, so the first tick is not taken for a landing.
            boolean landed = age > diveAt + 1 && p.method_24828();
            // Land on touchdown, on reaching the target, when stuck for 3 ticks, or after 40 ticks.
            if (!landed && at.method_1022(target) >= 1.4 && still < 3 && age < 40) return false;
            land(level);
            return true;
        }

        private void land(class_3218 level) {
            class_243 at = p.method_73189();
            class_243 g = feet(level, at);
            // Hits mobs within 4.5 (3 below, 3 above) for 18 × power through smite, plus one
            // brand, knockback and 5 spear resonance each.
            for (class_1309 e : around(level, p, at, 4.5, 3, 3))
            {
                smite(level, p, e, 18F * power);
                brand(level, p, e, 1, SPEAR);
                GearKit.knockAway(e, at, 0.6, 0.75);
                GearState.of(p).addResonance(SPEAR, 5F);
            }
            Vfx.heavyImpact(level, g, STAR, 1.0);
            Vfx.groundCrack(level, g, 3.5, STAR);
            Vfx.nova(level, g.method_1031(0, 0.3, 0), STAR, 4.5);
            Vfx.debris(level, g, Vfx.Debris.FEATHER, HOLY.glow(), 14, 0.4);
            Vfx.glint(level, g.method_1031(0, 1.2, 0), WHITE, 2.2);
            Vfx.runeCircle(level, g, 3, STAR, 60, 0.05F, Vfx.Rune.SOLAR);
            // A radius-3 zone pulses 3 damage every 10 ticks for 60 ticks, six pulses.
            zone(level, p, g, 3, 2, 60, 10, e -> zap(level, p, e, 3F));
            // Replaces the dive velocity with a slight upward nudge so the player stops.
            p.method_18800(0, 0.05, 0);
            p.field_6037 = true;
            // Overwrites the dive's immunity: 10 ticks if already grounded, 40 if still airborne.
            NO_FALL.put(p.method_5667(), level.method_75260() + (p.method_24828() ? 10 : 40));
            play(level, at, "weapon.starspear.impact", 1.6F, 0.95F);
        }
    }

    /**
     * Meteor Lance javelin: travels up to 3 blocks a tick, hits each mob on its path once and
     * detonates at the end point, scaled by the charge stage.
     */
    private static final class Javelin implements Task {
        private final class_1657 p;
        private final class_243 eye;
        private final class_243 end;
        private final class_243 dir;
        private final double length;
        private final int c;
        private final float power;
        private final boolean empowered;
        private final Set<class_1309> hit = new HashSet<>();
        private class_243 head;
        private double flown;

        Javelin(class_1657 p, class_243 eye, class_243 start, class_243 end, class_243 dir, double length, int c, float power, boolean empowered) {
            this.p = p;
            this.eye = eye;
            this.head = start;
            this.end = end;
            this.dir = dir;
            this.length = length;
            this.c = c;
            this.power = power;
            this.empowered = empowered;
        }

        @Override
        public boolean tick(class_3218 level, int age) {
            if (gone(p, level)) return true;
            // At most 3 blocks a tick, with a shorter last step. A 40-block throw flies 13 full
            // steps and a 1-block one, 14 ticks in all.
            double step = Math.max(0, Math.min(3, length - flown));
            // The first segment is checked from the eye so mobs right in front are not skipped.
            class_243 from = flown == 0 ? eye : head;
            class_243 next = head.method_1019(dir.method_1021(step));
            flown += step;
            Vfx.meteorTrail(level, next, dir.method_1021(3), STAR);
            class_243 seg = next.method_1020(from);
            double segLen = seg.method_1033();
            if (segLen > 1.0e-3)
            {
                for (class_1309 e : GearKit.alongLine(level, p, from, seg.method_1021(1 / segLen), segLen, 1))
                {
                    // hit spans all segments, so a mob met again on a later segment is not hit
                    // twice.
                    if (!hit.add(e)) continue;
                    class_243 ec = centre(e);
                    // (10 + 4c) × power: 14, 18 or 22 at power 1.
                    zap(level, p, e, (10 + 4 * c) * power);
                    brand(level, p, e, 1, SPEAR);
                    Vfx.glint(level, ec, WHITE, 1.0);
                    Vfx.impact(level, ec, STAR, 0.4);
                }
            }
            head = next;
            // Ends when the whole length is flown, allowing a 1e-3 tolerance, or at age 20 at the
            // latest. It always detonates at end, not at head.
            if (flown >= length - 1.0e-3 || age >= 20)
            {
                detonate(level);
                return true;
            }
            return false;
        }

        private void detonate(class_3218 level) {
            class_1657 p = this.p;
            class_243 at = end;
            class_243 g = feet(level, at);
            // Radius 3, 3.5 or 4 by stage, with the same reach above and below.
            double r = 2.5 + 0.5 * c;
            for (class_1309 e : around(level, p, at, r, r, r))
            {
                // (12 + 8c) × power: 20, 28 or 36 at power 1.
                zap(level, p, e, (12 + 8 * c) * power);
                GearKit.knockAway(e, at, 1.0, 0.4);
                brand(level, p, e, 1, SPEAR);
                GearState.of(p).addResonance(SPEAR, 3F);
            }
            Vfx.explosion(level, at, STAR, r);
            Vfx.heavyImpact(level, g, STAR, 0.6 + 0.3 * c);
            Vfx.glint(level, at, WHITE, 2.4);
            play(level, at, "weapon.starspear.detonate", 1.6F, 1.0F);
            if (c >= 3)
            {
                Vfx.runeCircle(level, g, 3, STAR, 80, -0.05F, Vfx.Rune.ASTRAL);
                Vfx.wisps(level, g.method_1031(0, 0.5, 0), STAR, 4, 2.4, 80);
                // The stage-3 zone pulses every 20 ticks for 80 ticks (ages 20, 40, 60, 80): one
                // spear brand and a 30-tick effect per pulse.
                zone(level, p, g, 3, 2.5, 80, 20, e -> {
                    brand(level, p, e, 1, SPEAR);
                    e.method_37222(new class_1293(class_1294.field_5909, 30, 0), p);
                });
            }
            if (empowered)
            {
                class_5819 rnd = level.method_8409();
                // Five stars land at random points 0.5 to 4 blocks from the blast, with delays 8,
                // 12, 16, 20 and 24 so they fall one after another.
                for (int k = 0; k < 5; k++)
                {
                    double a = rnd.method_43058() * Math.PI * 2;
                    double d = 0.5 + rnd.method_43058() * 3.5;
                    fallingStar(level, p, ground(level, at.method_1031(Math.cos(a) * d, 0, Math.sin(a) * d)), 8 + 4 * k, 2.0, 8F * power);
                }
            }
        }
    }

    /**
     * A thrown halo: flies out, ricochets between up to MAX_HITS mobs, then returns to the hand
     * and pays back primary cooldown for the hits of the whole throw.
     */
    private static final class Halo implements Task {
        private static final int MAX_HITS = 5;
        private final class_1657 p;
        private final float power;
        /**
         * Outbound ticks flown before an unlocked halo either seeks or returns.
         */
        private final int straight;
        private final boolean seek;
        private final Refund refund;
        private final Set<class_1309> hit = new HashSet<>();
        private @Nullable class_1309 target;
        private class_243 head;
        private class_243 dir;
        private boolean back;
        /**
         * Return ticks counted by home; at 31 the halo counts as caught wherever it is.
         */
        private int backTicks;

        Halo(class_1657 p, float power, class_243 dir, @Nullable class_1309 target, int straight, boolean seek, Refund refund) {
            this.p = p;
            this.power = power;
            this.dir = dir.method_1029();
            this.target = target;
            this.straight = straight;
            this.seek = seek;
            this.refund = refund;
            // The halo starts at the weapon tip, not the eye.
            this.head = GearKit.tip(p);
        }

        @Override
        public boolean tick(class_3218 level, int age) {
            if (lost(p, level)) return true;
            if (back)
            {
                // home returns true once the halo is caught, which ends the job.
                if (home(level)) return true;
            } else
            {
                out(level, age);
            }
            Vfx.trail(level, head, STAR, 0.55);
            if (age % 2 == 0) Vfx.glint(level, head, PALE, 0.7);
            if (age % 3 == 0)
                Vfx.emit(level, VfxOptions.of(VfxParticles.Kind.RING, STAR.glow(), 0.8, 4)
                        .facing(yawOf(dir), pitchOf(dir)).spin(0.5F).build(), head, class_243.field_1353);
            return false;
        }

        private void out(class_3218 level, int age) {
            if (target != null && !valid(target, level))
            {
                // A lost target is replaced by the nearest unhit mob within 8 blocks of the halo;
                // with none, the halo turns back.
                target = next(level, head, 8);
                if (target == null)
                {
                    back = true;
                    return;
                }
            }
            // Without a target, after the straight ticks seekers look for one; others return.
            if (target == null && age >= straight)
            {
                // Only seekers look for a new target, within 10 blocks.
                target = seek ? next(level, head, 10) : null;
                if (target == null)
                {
                    back = true;
                    return;
                }
            }
            if (target != null)
            {
                // Steers straight at the target's centre each tick, with no limit on turning.
                class_243 to = centre(target).method_1020(head);
                if (to.method_1027() > 1.0e-4) dir = to.method_1029();
            }
            class_243 prev = head;
            // 1.5 blocks per tick outbound.
            class_243 step = prev.method_1019(dir.method_1021(1.5));
            class_3965 wall = level.method_17742(new class_3959(prev, step, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
            boolean blocked = wall.method_17783() != class_239.class_240.field_1333;
            // Stop just short of the wall face.
            head = blocked ? wall.method_17784().method_1020(dir.method_1021(0.2)) : step;
            // touch checks the segment from prev to head, so a mob flown through within one step
            // still registers.
            touch(level, prev);
            if (blocked)
            {
                Vfx.sparks(level, head, STAR.core(), 5, 0.25, 0.14);
                back = true;
            }
            // An outbound flight longer than 50 ticks turns back whatever its target.
            if (age >= 50) back = true;
        }

        private void touch(class_3218 level, class_243 prev) {
            // Looks at enemies within 6 of the halo, skipping mobs already hit, and stops once
            // MAX_HITS is reached.
            for (class_1309 e : GearKit.enemies(level, p, head, 6))
            {
                if (hit.size() >= MAX_HITS) break;
                if (hit.contains(e)) continue;
                class_238 box = e.method_5829().method_1014(0.5);
                class_243 c = centre(e);
                // A hit needs the mob's centre within 1.3 blocks, or the halo inside the mob's box
                // grown by 0.5, or the step segment crossing that box.
                if (c.method_1022(head) > 1.3 && !box.method_1006(head) && box.method_992(prev, head).isEmpty()) continue;
                hit.add(e);
                // refund.hits counts across every halo of the throw, since they share one Refund.
                refund.hits++;
                // 9 × power through smite, plus one chakram brand and 3 resonance per mob.
                smite(level, p, e, 9F * power);
                brand(level, p, e, 1, CHAKRAM);
                GearState.of(p).addResonance(CHAKRAM, 3F);
                Vfx.slashArc(level, c, yawOf(dir), 0, 1.3, STAR, 360);
                Vfx.glint(level, c, WHITE, 1.1);
                Vfx.sparks(level, c, STAR.core(), 6, 0.3, 0.16);
                play(level, c, "weapon.halo_chakram.ricochet", 1.0F, 1.0F + 0.08F * hit.size());
                // The next target is the nearest unhit mob within 8 blocks of this one. At five
                // hits or with none nearby the halo heads home.
                target = hit.size() >= MAX_HITS ? null : next(level, c, 8);
                back = target == null;
            }
        }

        private @Nullable class_1309 next(class_3218 level, class_243 from, double radius) {
            class_1309 best = null;
            double bestD = Double.MAX_VALUE;
            for (class_1309 e : GearKit.enemies(level, p, from, radius))
            {
                if (hit.contains(e)) continue;
                class_243 c = centre(e);
                double d = c.method_1025(from);
                // Compares squared distances and needs a clear block line from the halo, so a
                // target behind a wall is never chosen.
                if (d < bestD && clear(level, p, head, c))
                {
                    best = e;
                    bestD = d;
                }
            }
            return best;
        }

        private boolean home(class_3218 level) {
            class_243 hand = GearKit.tip(p);
            class_243 to = hand.method_1020(head);
            // Caught within 2 blocks of the tip, or after 30 return ticks.
            if (to.method_1033() <= 2 || ++backTicks > 30)
            {
                Vfx.flare(level, hand, STAR.glow(), 1.3, 5);
                Vfx.ring(level, p.method_73189().method_1031(0, 1.1, 0), STAR.glow(), 1.0, 6);
                // Each returning halo pays only what is still owed. The first back after 2 hits
                // cuts 20; a later one with the shared count at 5 cuts 20 more, reaching the cap
                // of 40.
                int total = Math.min(40, 10 * refund.hits);
                if (total > refund.given)
                {
                    shorten(p, "halo_chakram.primary", total - refund.given);
                    refund.given = total;
                }
                return true;
            }
            dir = to.method_1029();
            // Returns at 2 blocks per tick, re-aimed at the moving hand each tick.
            head = head.method_1019(dir.method_1021(2.0));
            return false;
        }
    }

    /** Hits shared by all halos of one throw; paid back as primary cooldown, 10 ticks per hit up to 40. */
    private static final class Refund {
        /**
         * hits counts mob hits across all halos of the throw; given is the refund already applied,
         * so total − given is paid only once.
         */
        private int hits;
        private int given;
    }

    /**
     * Orrery of Blades: 1 + charge blades circle the caster for 120 ticks, cutting nearby mobs
     * every 10 ticks (branding every 20), destroying hostile projectiles, and bursting at the end.
     */
    private static final class Orrery implements Task {
        private static final int LIFE = 120;
        private final class_1657 p;
        private final int c;
        private final int n;
        private final double r;
        private final double a0;
        private boolean cancelled;
        /**
         * Starts far in the past so the first parry sound plays at once.
         */
        private int lastParry = -100;

        Orrery(class_1657 p, int c, double a0) {
            this.p = p;
            this.c = c;
            this.n = 1 + c;
            // Full charge widens the orbit from 2.2 to 2.6.
            this.r = c >= 3 ? 2.6 : 2.2;
            this.a0 = a0;
        }

        private class_243 blade(int age, int k) {
            // Blades advance 0.3 radians per tick, stay evenly spaced, and bob 0.15 up and down
            // around 1.1 blocks high.
            double a = a0 + age * 0.3 + Math.PI * 2 * k / n;
            return p.method_73189().method_1031(Math.cos(a) * r, 1.1 + 0.15 * Math.sin(3 * a), Math.sin(a) * r);
        }

        @Override
        public boolean tick(class_3218 level, int age) {
            // A cancelled orrery ends without a burst and leaves ORRERY alone, because its
            // replacement already holds the entry.
            if (cancelled) return true;
            if (lost(p, level) || age >= LIFE)
            {
                // The end burst happens only on natural expiry with the player still present.
                if (age >= LIFE && !lost(p, level)) finish(level, age);
                // The two-argument remove clears the entry only if it still maps to this orrery.
                ORRERY.remove(p.method_5667(), this);
                return true;
            }
            for (int k = 0; k < n; k++)
            {
                class_243 b = blade(age, k);
                if ((k + age) % 2 == 0) Vfx.trail(level, b, STAR, 0.45);
                if (age % 4 == 0) Vfx.glint(level, b, PALE, 0.6);
            }
            // Pulses at ages 9, 19, 29, … for 1.5 × n damage (6 with four blades); only every
            // other pulse, at ages 19, 39, …, brands.
            if (age % 10 == 9)
            {
                for (class_1309 e : around(level, p, p.method_73189(), r + 1, 2.2, 2.2))
                {
                    zap(level, p, e, 1.5F * n);
                    Vfx.sparks(level, centre(e), STAR.core(), 3, 0.25, 0.14);
                    if (age % 20 == 19) brand(level, p, e, 1, CHAKRAM);
                }
            }
            // Destroy projectiles not fired by a player that enter the guard box.
            class_238 guard = p.method_5829().method_1014(r + 0.8);
            // The guard box is the player's box grown by r + 0.8; only live projectiles whose
            // method_24921 owner is not a player are taken.
            for (class_1676 pr : level.method_8390(class_1676.class, guard,
                    x -> x.method_5805() && !(x.method_24921() instanceof class_1657)))
            {
                class_243 at = pr.method_73189();
                pr.method_31472();
                Vfx.glint(level, at, WHITE, 1.2);
                Vfx.sparks(level, at, STAR.glow(), 6, 0.3, 0.16);
                Vfx.ring(level, at, STAR.glow(), 0.8, 5);
                // Sound is throttled to once per 4 ticks while visuals play for each projectile.
                if (age - lastParry >= 4)
                {
                    lastParry = age;
                    play(level, at, "weapon.halo_chakram.ricochet", 1.0F, 1.3F);
                }
            }
            return false;
        }

        private void finish(class_3218 level, int age) {
            class_243 at = p.method_73189();
            class_243 mid = at.method_1031(0, 1.1, 0);
            // 6 damage, or 9 at full charge, to each mob within 5 blocks.
            float dmg = 6F * (c >= 3 ? 1.5F : 1.0F);
            for (class_1309 e : around(level, p, at, 5, 2.5, 2.5))
            {
                zap(level, p, e, dmg);
                GearKit.knockAway(e, at, 0.8, 0.3);
            }
            Vfx.nova(level, mid, STAR, 5);
            for (int k = 0; k < n; k++)
            {
                class_243 b = blade(age, k);
                class_243 out = new class_243(b.field_1352 - mid.field_1352, 0, b.field_1350 - mid.field_1350);
                // A blade straight above the centre falls back to +x so normalising never divides
                // by zero.
                Vfx.streaks(level, b, out.method_1027() < 1.0e-4 ? new class_243(1, 0, 0) : out.method_1029(), STAR, 6);
            }
            play(level, mid, "weapon.halo_chakram.burst", 1.3F, 1.0F);
        }
    }
}
