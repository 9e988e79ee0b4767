/*
 * Drives the Lirael boss on top of MysticalBoss. defineActions fills the move table from four
 * groups of BossAction builders. Each move's start, tick, hit and end callbacks pass targets and
 * marked ground points to each other through the instance's scratch fields (spots, moveCenter,
 * lineFrom, waves, trueSpot and others), so a hit lands where its telegraph was drawn. The
 * per-tick override runs work that lives outside any move: thorn patches, timed moonfall from
 * phase 2 and a shrinking cage from phase 3. clearHazards wipes all of these and bumps an epoch
 * that voids blasts already handed to schedule. The damage override refuses hits while vanished or
 * inside the step guard and reflects thorns while warded, and the phase, stagger and desperation
 * hooks reset scratch state and queue last_bloom.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.RealmMob;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.ai.BossContext;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1259;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_5132;
import net.minecraft.class_6880;
import net.minecraft.class_8103;
import net.minecraft.class_8111;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Lirael: a hovering duelist boss with four phases, court minions
 * ("briar_knight" and "thorn_sprite"), lingering ground hazards and a
 * shrinking thorn cage in the last phase.
 */
public class LiraelBoss extends MysticalBoss {

    /**
     * One sound set keyed "lirael"; the four sound overrides at the end of the class all read from
     * it.
     */
    private static final BossSounds SOUNDS = BossSounds.of("lirael");

    public static final float WIDTH = 1.2f;
    public static final float HEIGHT = 3.4f;
    public static final boolean FIRE_IMMUNE = false;

    // ===== palette =====
    private static final Vfx.Palette FAE = Vfx.Palette.FAE;
    /**
     * Each palette takes three colours. THORN and ECLIPSE also carry a debris kind, so every
     * effect drawn with them scatters leaves or petals as well.
     */
    private static final Vfx.Palette MOON = new Vfx.Palette(0xFFFFFF, 0xB8CCFF, 0x6070A0);
    private static final Vfx.Palette THORN = new Vfx.Palette(0xFFE4EC, 0xD8285A, 0x26341E).withDebris(Vfx.Debris.LEAF);
    private static final Vfx.Palette ECLIPSE = new Vfx.Palette(0xF4E8FF, 0x9A5CFF, 0x120A1E).withDebris(Vfx.Debris.PETAL);

    /**
     * Raw colours for effects that take a single colour rather than a palette: petal and leaf
     * debris, shards, smoke and sparks.
     */
    private static final int PETAL = 0xFF7EC4;
    private static final int LEAF = 0x5A9A48;
    private static final int PINK = 0xFFB8E0;
    private static final int CRIMSON = 0xD8285A;

    /**
     * Set only by vanish during glamour_ambush. While true, immune() reports true and the damage
     * override refuses any source without the bypass tag. clearVanish resets it at tick 26 of the
     * ambush, at its end, on phase change and on stagger.
     */
    private boolean vanished;
    /**
     * Countdown in ticks. fae_step sets it to 5 at its tick 5 and the tick override lowers it by
     * one each tick. While it is above zero the damage override refuses non-bypass hits, which
     * covers the blink at the step's hit.
     */
    private int stepGuard;
    /**
     * Ticks left for the repeating shield bubble after rosebud_ward. tickWardFx counts it down and
     * zeroes it as soon as warded() turns false, so the bubble never outlives the shield.
     */
    private int wardFx;
    /**
     * Last tick's dodging() value. tickDodgeFlair compares against it to catch only the first tick
     * of each dodge.
     */
    private boolean wasDodging;

    public static class_5132.class_5133 attributes() {
        return MysticalBoss.bossAttributes(840, 10.0, 0.3, 10.0);
    }

    // ===== state =====
    private static final class Patch {
        /**
         * left is the only mutable field. tickPatches lowers it every tick and drops the patch
         * once it reaches zero, so a life of 240 ticks gives about twelve seconds of hazard.
         */
        final class_243 c; final double r; int left;
        Patch(class_243 c, double r, int left) { this.c = c; this.r = r; this.left = left; }
    }
    /**
     * Where the current dodge began. The trail is drawn from here to the boss's position seven
     * ticks later.
     */
    private class_243 dodgeFrom = class_243.field_1353;
    private int dodgeTrail;
    /**
     * Kept oldest first: addPatch appends new patches and evicts from index 0 once six exist.
     */
    private final List<Patch> patches = new ArrayList<>();
    /**
     * Ticks until the next free moonfall strike. It starts at 140, is reset to 140 by clearHazards
     * and set to 100 when phase 2 begins.
     */
    private int moonfallTimer = 140;
    /**
     * Stays null until phase 3 picks a centre. clearHazards sets it back to null, which makes
     * tickCage lower the cage.
     */
    private @Nullable class_243 cageCenter;
    /**
     * Restored to 22 by each raiseCage. tickCage shrinks it by 0.005 per tick down to 13, so the
     * full squeeze takes (22 - 13) / 0.005 = 1800 ticks.
     */
    private double cageRadius = 22;
    private double cageSpin;
    private boolean cageUp;
    /**
     * Set on the phase-3 change. It stops tickCage from raising the cage by itself until raiseCage
     * runs and clears the flag.
     */
    private boolean cagePending;
    /**
     * Every delayed blast copies this value when it is scheduled and does nothing when it fires if
     * the value has changed. clearHazards increments it, so blasts pending when the fight resets
     * never land.
     */
    private int hazardEpoch;
    /**
     * Consecutive ticks with no engaged player. clearHazards runs when the count hits exactly 200,
     * once per empty spell.
     */
    private int emptyTicks;
    /**
     * bloomPending is raised by desperation and consumed by the tick override, which forces
     * last_bloom. bloomArmed is true only from sealBud until the bloom fires, the ward breaks or
     * the move ends.
     */
    private boolean bloomPending, bloomArmed;
    /**
     * Tick index within last_bloom at which the next heartbeat effect plays; bloomTick moves it
     * forward after each beat.
     */
    private int nextBeat;
    /**
     * Tick budget for the descent after a stagger. onStagger sets it to 24 and tickStaggerDrop
     * spends it.
     */
    private int staggerDrop;
    // move scratch
    private @Nullable class_243 moveCenter;
    /**
     * Target points marked by grasping_briars, garden_of_thorns and moonfall in start or tick,
     * then struck in hit. Each of those moves clears the list before filling it.
     */
    private final List<class_243> spots = new ArrayList<>();
    /**
     * One list of strike points per eclipse wave. Wave index i pairs with hit index i in
     * eclipseShards.
     */
    private final List<List<class_243>> waves = new ArrayList<>();
    /**
     * The three safe circles for eclipse. totality spares anyone standing in one.
     */
    private final List<class_243> sanctuaries = new ArrayList<>();
    /**
     * decoys holds the false ambush spots and trueSpot the one the boss will really appear at.
     * vanish fills both and the ambush's hit and end clear them.
     */
    private final List<class_243> decoys = new ArrayList<>();
    private @Nullable class_243 trueSpot;
    /**
     * Landing point chosen by the latest huntBlink; null means the following drop and slam are
     * skipped.
     */
    private @Nullable class_243 huntLand;
    /**
     * Player chosen at tick 3 of bewitching_charm. gaze reads it once and clears it.
     */
    private @Nullable class_1309 charmVictim;
    /**
     * Origin, flat unit direction and length of a marked line, shared by strangling_briar's lance
     * and crescent_waltz's last cut. Each move's end nulls the origin.
     */
    private @Nullable class_243 lineFrom;
    private class_243 lineDir = class_243.field_1353;
    private double lineLen;
    /**
     * Centre yaw of the moonbeam sweep, taken after the boss turns to face the target.
     */
    private float beamYaw0;
    /**
     * Sign of the sweep. It flips at each moonbeam start, so successive beams sweep in opposite
     * directions.
     */
    private int beamDir = 1;
    /**
     * Downward tilt of the beam in degrees. It defaults to 9 and is recomputed from the target's
     * height when there is a target.
     */
    private float beamPitch = 9;
    /**
     * Gates sweepBeam. It is cleared at the beam's end and also on phase change and stagger, which
     * stops a sweep mid-way.
     */
    private boolean beaming;
    /**
     * Entity id mapped to the beam tick of its last landed hit, so each entity takes at most one
     * hit per 8 beam ticks.
     */
    private final Map<Integer, Integer> beamHits = new HashMap<>();
    /**
     * Entity id mapped to the boss tick of the last thorns reply to it. thorns prunes it once it
     * grows past 32 entries.
     */
    private final Map<Integer, Integer> thornsHit = new HashMap<>();

    // looped animations
    private final RawAnimation[] looks = new RawAnimation[4];

    public LiraelBoss(class_1299<? extends class_1588> type, class_1937 level) {
        super(type, level, "lirael", class_1259.class_1260.field_5788);
    }

    // ===== tuning =====
    @Override protected boolean v2() { return true; }
    @Override public float defense() { return 0.42f; }
    @Override public int bossLevel() { return 62; }
    /**
     * The poise pool is a tenth of max health.
     */
    @Override public float poiseMax() { return method_6063() * 0.10f; }
    /**
     * 20 * 60 * 6 = 7200 ticks, six minutes at 20 ticks per second.
     */
    @Override public int enrageTicks() { return 20 * 60 * 6; }
    @Override protected double runSpeed() { return 1.6; }
    @Override protected boolean canDodge() { return true; }
    @Override protected boolean preferBlink() { return true; }
    @Override protected boolean hovers() { return true; }
    @Override protected double hoverHeight() { return 1.6; }

    @Override
    protected double preferredDistance() {
        // The phase is capped at 3, so every phase past 2 uses 5.5. The boss prefers to fight
        // closer in each phase.
        return switch (Math.min(3, phase())) {
            case 0 -> 7.5;
            case 1 -> 7.0;
            case 2 -> 6.5;
            default -> 5.5;
        };
    }

    @Override
    protected float[] phaseThresholds() {
        // Three health fractions split the fight into phases 0 to 3, the same range that
        // preferredDistance and the look animations clamp to.
        return new float[]{0.75f, 0.50f, 0.25f};
    }

    @Override public int introTicks() { return 140; }
    @Override public int deathTicks() { return 140; }

    /** Immune while vanished. */
    @Override
    protected boolean immune() {
        return vanished;
    }

    // ===== geometry helpers (local frame: fwd / right) =====
    /** Horizontal unit vector the boss faces. */
    private class_243 fwd() {
        // Pitch is zero, so the vector stays horizontal. method_1030 takes pitch then yaw, as
        // sweepBeam shows when it passes beamPitch.
        return class_243.method_1030(0, method_36454());
    }

    /**
     * Builds a world point from the boss's position: forward runs along fwd(), right runs along
     * the yaw + 90 vector, and up is added straight to the height. For example local(0, 2.3, 0) is
     * 2.3 above the boss's position, and local(0, 0, 2.6) is 2.6 ahead of it at ground level.
     */
    private class_243 local(double right, double up, double forward) {
        class_243 f = fwd();
        class_243 r = class_243.method_1030(0, method_36454() + 90);
        return new class_243(method_23317() + f.field_1352 * forward + r.field_1352 * right,
                method_23318() + up,
                method_23321() + f.field_1350 * forward + r.field_1350 * right);
    }
    /**
     * Fixed anchor points on the model, all in the local frame. They follow the current yaw, so an
     * anchor read after faceTarget uses the new facing.
     */
    private class_243 tip() { return local(0.20, 3.75, 0.63); }
    private class_243 thrustTip() { return local(0, 1.9, 4.1); }
    private class_243 beamFrom() { return local(-0.17, 1.82, 2.82); }
    private class_243 chest() { return local(0, 2.3, 0); }
    private class_243 eyes() { return local(0, 3.13, 0); }
    private class_243 crown() { return local(0, 3.9, 0); }
    private class_243 waist() { return local(0, 1.75, 0); }
    private class_243 brooch() { return local(0, 2.28, 0.17); }
    private class_243 feet(class_3218 level) {
        // The scan starts half a block above the boss and searches at most 8 blocks down. While
        // hovering, the ground may be lower than that, and then the boss's own position is used
        // instead.
        class_243 g = groundBelow(level, method_23317(), method_23318() + 0.5, method_23321(), 8);
        return g != null ? g : method_73189();
    }

    /** First solid top or fluid surface at or below (x,y,z); null if none within depth. */
    private static @Nullable class_243 groundBelow(class_3218 level, double x, double y, double z, int depth) {
        // A mutable block position walks down from the block that holds (x, y, z). depth + 1 cells
        // are checked, so a depth of 8 looks at nine blocks.
        class_2338.class_2339 p = class_2338.method_49637(x, y, z).method_25503();
        for (int i = 0; i <= depth; i++) {
            class_2680 s = level.method_8320(p);
            class_265 shape = s.method_26220(level, p);
            // A non-empty collision shape ends the search at that block's height plus the shape's
            // highest Y, so partial blocks report their real top rather than the full block.
            if (!shape.method_1110()) {
                return new class_243(x, p.method_10264() + shape.method_1105(class_2350.class_2351.field_11052), z);
            }
            // Fluid is checked only when the collision shape is empty. A fluid surface is placed
            // at 0.9 above the block's base instead of being read from the fluid.
            if (!s.method_26227().method_15769()) {
                return new class_243(x, p.method_10264() + 0.9, z);
            }
            p.method_10100(0, -1, 0);
        }
        return null;
    }

    private class_243 spotGround(class_3218 level, class_243 p) {
        // Three fallbacks in a row: a 10-block scan from one block above p, then BossFx.ground,
        // then p itself. The result is therefore never null, which the telegraph and strike code
        // depends on.
        class_243 g = groundBelow(level, p.field_1352, p.field_1351 + 1, p.field_1350, 10);
        if (g == null) g = BossFx.ground(level, p.field_1352, p.field_1351, p.field_1350);
        return g != null ? g : p;
    }

    private class_243 ringPoint(class_3218 level, class_243 c, double radius, double angle) {
        // Angle in radians on the flat plane. Radius 10 at angle 0 gives a point 10 along x from
        // c, and angle π/2 gives 10 along z.
        double x = c.field_1352 + Math.cos(angle) * radius;
        double z = c.field_1350 + Math.sin(angle) * radius;
        // The ground is searched from 4 above the centre down 12 blocks. If none is found, the
        // point keeps the centre's height.
        class_243 g = groundBelow(level, x, c.field_1351 + 4, z, 12);
        return g != null ? g : new class_243(x, c.field_1351, z);
    }

    private float yawTo(double x, double z) {
        // atan2 of the z and x offsets, converted to degrees, minus 90. A point straight along +z
        // comes out at 0 and one along +x at -90.
        return (float) (class_3532.method_15349(z - method_23321(), x - method_23317()) * 57.2957763671875) - 90.0F;
    }

    private static float yawOf(class_243 dir) {
        return (float) (class_3532.method_15349(dir.field_1350, dir.field_1352) * 57.2957763671875) - 90.0F;
    }

    private static double flat(class_1309 e, class_243 c) {
        // Horizontal distance only; the height gap is ignored here and checked separately by
        // callers.
        double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Is the victim within a horizontal band and vertical slack of the center? */
    private static boolean inBand(class_243 c, class_1309 e, double r0, double r1, double dy) {
        // The band is half-open, [r0, r1), so the adjacent rings of bloomRing (0–6.5, 6.5–12.5,
        // 12.5–18.5) never hit the same entity twice in one pass.
        double h = flat(e, c);
        return h >= r0 && h < r1 && Math.abs(e.method_23318() - c.field_1351) <= dy;
    }

    // ===== generic AoE / strike helpers =====
    /** Living entities inside the forward cone within range. */
    private List<class_1309> cone(class_3218 level, double range, float halfAngle) {
        // Candidates are fetched 5 blocks wider than the range, then filtered by flat distance
        // with half the victim's width as allowance. The height window runs from 5 below the boss
        // up to the top of its own height.
        List<class_1309> out = new ArrayList<>();
        class_243 f = fwd();
        for (class_1309 e : BossFx.victims(level, this, method_73189(), range + 5)) {
            double dx = e.method_23317() - method_23317(), dz = e.method_23321() - method_23321();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (h > range + e.method_17681() * 0.5) continue;
            if (e.method_23318() < method_23318() - 5 || e.method_23318() > method_23318() + method_17682()) continue;
            // Within one block the angle test is skipped, so anything standing inside the boss
            // always counts. The cosine is clamped to [-1, 1] before acos so rounding can't
            // produce NaN. A half-angle of 180 turns the cone into a full circle.
            if (h > 1.0) {
                double ang = Math.toDegrees(Math.acos(class_3532.method_15350(
                        (f.field_1352 * dx + f.field_1350 * dz) / h, -1, 1)));
                if (ang > halfAngle) continue;
            }
            out.add(e);
        }
        return out;
    }

    /** Physical strike through a cone; each victim gets damage, a push and an impact flash. */
    private List<class_1309> strike(class_3218 level, double range, float halfAngle, float base, double push, Vfx.Palette p) {
        List<class_1309> hit = new ArrayList<>();
        // Only victims that phys reports as damaged get the flash and knockback. The push follows
        // the flat line from boss to victim, with lift 0.25 + push * 0.15, so a push of 1.2 gives
        // 0.43 upward.
        for (class_1309 e : cone(level, range, halfAngle)) {
            if (!phys(level, e, base)) continue;
            hit.add(e);
            Vfx.impact(level, e.method_73189().method_1031(0, e.method_17682() * 0.5, 0), p, 0.7);
            class_243 away = new class_243(e.method_23317() - method_23317(), 0, e.method_23321() - method_23321());
            // A victim standing almost exactly on the boss has no usable direction, so it is
            // pushed along the facing instead.
            away = away.method_1027() < 1e-4 ? fwd() : away.method_1029();
            e.method_5762(away.field_1352 * push, 0.25 + push * 0.15, away.field_1350 * push);
            e.field_6037 = true;
        }
        return hit;
    }

    private List<class_1309> around(class_3218 level, class_243 c, double r, double dy) {
        List<class_1309> out = new ArrayList<>();
        // The search radius r + dy + 1 encloses the whole flat band plus its vertical slack.
        // inBand then keeps those within r plus half their width.
        for (class_1309 e : BossFx.victims(level, this, c, r + dy + 1)) {
            if (inBand(c, e, 0, r + e.method_17681() * 0.5, dy)) out.add(e);
        }
        return out;
    }

    private List<class_1309> column(class_3218 level, class_243 pt, double r, double height) {
        List<class_1309> out = new ArrayList<>();
        // A cylinder of radius r from half a block below pt to height above it. The entity search
        // is a sphere centred at mid-height and wide enough to cover the cylinder's corners.
        for (class_1309 e : BossFx.victims(level, this, pt.method_1031(0, height * 0.5, 0), height * 0.5 + r + 2)) {
            double dy = e.method_23318() - pt.field_1351;
            if (flat(e, pt) <= r + e.method_17681() * 0.5 && dy >= -0.5 && dy <= height) out.add(e);
        }
        return out;
    }

    private boolean magic(class_3218 level, class_1309 e, float base) {
        // Both helpers scale base through dmg() and differ only in the damage source. Their
        // boolean result, whether the hit landed, gates follow-up effects and knockback throughout
        // the class.
        return e.method_64397(level, method_48923().method_48815(this, this), dmg(base));
    }
    private boolean phys(class_3218 level, class_1309 e, float base) {
        return e.method_64397(level, method_48923().method_48812(this), dmg(base));
    }
    private void effect(class_1309 e, class_6880<class_1291> effect, int ticks, int amp) {
        e.method_37222(new class_1293(effect, ticks, amp), this);
    }

    /** Breaks an active guard and puts the guarding item on cooldown. */
    private void guardBreak(class_3218 level, class_1309 e, int ticks) {
        if (!e.method_6039()) return;
        // The guarding item is read before the guard is dropped. Only a player holding a non-empty
        // item gets the cooldown; other entities just lose the guard.
        class_1799 s = e.method_6030();
        e.method_6021();
        if (e instanceof class_1657 p && !s.method_7960()) {
            p.method_7357().method_62835(s, ticks);
        }
        // The effect point sits half a block along the victim's look from its eyes, lowered 0.4,
        // roughly where a held guard would be.
        class_243 at = e.method_33571().method_1019(e.method_5828(1).method_1021(0.5)).method_1031(0, -0.4, 0);
        Vfx.shards(level, at, PINK, 14, 0.45);
        Vfx.glint(level, at, 0xFFFFFF, 1.4);
    }

    /** Eases the boss's vertical speed toward the target's height. */
    private void duelHeight(@Nullable class_1309 t) {
        if (t == null) return;
        // Vertical speed is 35% of the gap to 0.1 above the target, clamped to [-0.35, 0.25]. A
        // target 2 blocks below gives -0.7, clamped to -0.35; one 0.5 above gives 0.14. Horizontal
        // speed is kept.
        class_243 v = method_18798();
        method_18800(v.field_1352, class_3532.method_15350(
                (t.method_23318() + 0.1 - method_23318()) * 0.35, -0.35, 0.25), v.field_1350);
    }

    private void petals(class_3218 level, class_243 at, int count, double speed) {
        Vfx.debris(level, at, Vfx.Debris.PETAL, PETAL, count, speed);
    }

    private void leaves(class_3218 level, class_243 at, int count, double speed) {
        Vfx.debris(level, at, Vfx.Debris.LEAF, LEAF, count, speed);
    }

    // ===== court minions =====
    private List<RealmMob> myMinions(class_3218 level, double r) {
        // Counts living minions of either court id inside the boss's box grown by r. summonCourt
        // uses it for the size cap and the death tick uses it to remove the court.
        return level.method_8390(RealmMob.class, method_5829().method_1014(r),
                m -> m.method_5805() && (m.bossId().equals("thorn_sprite") || m.bossId().equals("briar_knight")));
    }

    private void summonCourt(class_3218 level, int sprites, int knights, boolean glyphs) {
        // The court is capped at 8 within 32 blocks, and knights take the free room first. With 5
        // alive, 3 sprites and 2 knights requested: room 3, k = 2, s = min(3, 1) = 1.
        int room = Math.max(0, 8 - myMinions(level, 32).size());
        int k = Math.min(knights, room), s = Math.min(sprites, room - k);
        // From phase 2, knights get a second long effect as well; both last 20 * 300 = 6000 ticks.
        boolean strong = phase() >= 2;
        class_1299<RealmMob> knight = RealmMobs.type("briar_knight");
        if (k > 0 && knight != null) {
            BossFx.summonMinions(level, this, knight, k, 5, null, m -> {
                m.method_37222(new class_1293(class_1294.field_5907, 20 * 300, 0), this);
                if (strong) m.method_37222(new class_1293(class_1294.field_5910, 20 * 300, 0), this);
                if (glyphs) Vfx.runeCircle(level, m.method_73189(), 1.2, FAE, 30, 0.05f, Vfx.Rune.GLYPH);
            });
        }
        class_1299<RealmMob> sprite = RealmMobs.type("thorn_sprite");
        if (s > 0 && sprite != null) {
            BossFx.summonMinions(level, this, sprite, s, 4, null, m -> {
                m.method_37222(new class_1293(class_1294.field_5904, 20 * 300, 0), this);
                if (glyphs) Vfx.runeCircle(level, m.method_73189(), 1.2, FAE, 30, 0.05f, Vfx.Rune.GLYPH);
            });
        }
    }

    // ===== the arsenal =====
    @Override
    protected void defineActions(List<BossAction> out) {
        // The four groups only add entries; their phase() gates decide when each move can run.
        courtMoves(out);
        briarMoves(out);
        moonMoves(out);
        huntMoves(out);
    }

    // --- court moves ---------------------------------------------------------
    private void courtMoves(List<BossAction> out) {
        // Utility multiplies: a target kiting for over 40 ticks at more than 6 blocks scores 1.5 *
        // 1.3 = 1.95.
        out.add(BossAction.of("thornsong_thrust", 1.1, 0.50)
                .range(2, 9).cooldown(70).weight(14).tags("melee gap_closer")
                .telegraph(0.1, 0.5).advance(0.3, 0.5, 0.75)
                .combo("waltz_cut", 0.35f).combo("crescent_waltz", 0.35f).combo("courtly_feint", 0.2f)
                .utility((b, t, c) -> (c.kitingTicks > 40 ? 1.5f : 1f) * (c.dist > 6 ? 1.3f : 1f))
                .tick((b, level, t, k) -> {
                    if (k <= 10) duelHeight(t);
                    // The hit is at 0.50 s (tick 10), so duelHeight tracks the target's height
                    // right up to the thrust, and the tell plays at tick 2.
                    if (k == 2) {
                        Vfx.telegraphLine(level, feet(level), fwd(), 7.5, 1.6, 8, FAE);
                        Vfx.glint(level, tip(), FAE.core(), 0.8);
                    }
                })
                .hit((b, level, t, i) -> {
                    strike(level, 4.4, 28, 20, 0.9, FAE);
                    Vfx.slashArc(level, chest(), method_36454(), 0, 4.4, FAE, 40);
                    Vfx.streaks(level, chest(), fwd(), FAE, 8);
                    Vfx.glint(level, thrustTip(), FAE.core(), 1.2);
                    if (phase() >= 3) {
                        // Phase 3: the thrust also fires a short-lived thorn bolt.
                        class_243 from = thrustTip();
                        // The bolt aims at 60% of the target's height from the thrust tip and is
                        // normalised, then scaled to speed 1.3. Without a target, or when the gap
                        // is near zero, it flies along the facing.
                        class_243 dir = t != null
                                ? t.method_73189().method_1031(0, t.method_17682() * 0.6, 0).method_1020(from)
                                : fwd();
                        dir = dir.method_1027() < 1e-4 ? fwd() : dir.method_1029();
                        BossBolt.shoot(level, this, BossBolt.Style.THORN, from, dir.method_1021(1.3), dmg(12)).life(10);
                    }
                }));

        // Hit times read as seconds at 20 ticks each: 0.40, 0.85 and 1.35 s are ticks 8, 17 and
        // 27. Tick 27 is the same bound duelHeight uses. The cones at ticks 2 and 11 warn of the
        // first two cuts and the circle at 18 of the spin.
        out.add(BossAction.of("waltz_cut", 1.8, 0.40, 0.85, 1.35)
                .range(0, 5.5).cooldown(110).weight(12).maxPhase(1).tags("melee")
                .telegraph(0.1, 1.35).advance(0.2, 0.4, 0.25).advance(0.65, 0.85, 0.25).advance(1.1, 1.35, 0.3)
                .combo("courtly_feint", 0.2f).combo("fae_step", 0.2f)
                .tick((b, level, t, k) -> {
                    if (k <= 27) duelHeight(t);
                    if (k == 2 || k == 11) Vfx.telegraphCone(level, feet(level), method_36454(), 70, 4.6, 6, FAE);
                    else if (k == 18) Vfx.telegraphCircle(level, feet(level), 5, 9, FAE);
                })
                .hit((b, level, t, i) -> {
                    // Cuts 0 and 1 are mirrored 70-degree arcs. The third cut uses a half-angle of
                    // 180, so it hits the whole 5-block circle with the largest push.
                    if (i < 2) {
                        strike(level, 4.6, 70, 15, 0.5, FAE);
                        Vfx.slashArc(level, chest(), method_36454(), 5, i == 0 ? 0 : 35, 4.6, FAE,
                                i == 0 ? -160 : 160);
                    } else {
                        strike(level, 5, 180, 22, 1.2, FAE);
                        Vfx.slashArc(level, waist(), method_36454(), 0, 0, 5, FAE, 360);
                        petals(level, waist(), 16, 0.45);
                    }
                }));

        // A 0.85 s tell leads to a single hit at 1.15 s. Utility doubles against a blocking target
        // and rises 1.3x when the boss was hurt within the last 20 ticks.
        out.add(BossAction.of("courtly_feint", 1.6, 1.15)
                .range(0, 6).cooldown(170).weight(7).tags("melee guard_break")
                .telegraph(0.85, 1.15).advance(0.9, 1.15, 0.5)
                .utility((b, t, c) -> (c.targetBlocking ? 2f : 1f) * (c.ticksSinceHurt < 20 ? 1.3f : 1f))
                .tick((b, level, t, k) -> {
                    if (k >= 12 && k <= 23) duelHeight(t);
                    if (k >= 5 && k <= 9 && k % 2 == 1)
                        Vfx.glint(level, tip(), FAE.core(), 0.6 + (k - 5) * 0.1);
                    else if (k == 17) {
                        Vfx.telegraphLine(level, feet(level), fwd(), 6, 1.4, 6, FAE);
                        Vfx.chargeUp(level, tip(), FAE, 6);
                    }
                })
                .hit((b, level, t, i) -> {
                    // Guards are broken before strike runs, so the damage lands on victims whose
                    // guard is already down.
                    for (class_1309 e : cone(level, 4.8, 25)) guardBreak(level, e, 100);
                    strike(level, 4.8, 25, 26, 1.0, FAE);
                    Vfx.slashArc(level, chest(), method_36454(), 0, 4.8, FAE, 30);
                    class_243 at = t != null ? t.method_73189().method_1031(0, t.method_17682() * 0.5, 0) : thrustTip();
                    Vfx.impact(level, at, FAE, 1.0);
                    Vfx.shards(level, at, PINK, 12, 0.45);
                    Vfx.glint(level, thrustTip(), 0xFFFFFF, 2.0);
                }));

        // Two hits at 0.55 and 0.8 s. From phase 3 the move's weight drops to 0.7x, and against a
        // blocker to 0.6x.
        out.add(BossAction.of("moonlit_volley", 1.3, 0.55, 0.8)
                .range(5, 34).cooldown(50).weight(13).tags("ranged")
                .telegraph(0.1, 0.55)
                .utility((b, t, c) -> (c.kitingTicks <= 40 && !c.targetUnreachable ? 1f : 1.5f)
                        * (phase() == 3 ? 0.7f : 1f) * (c.targetBlocking ? 0.6f : 1f))
                .tick((b, level, t, k) -> {
                    if (k == 1) Vfx.chargeUp(level, tip(), MOON, 10);
                })
                .hit((b, level, t, i) -> {
                    // Without a target no bolt is fired; the charge effect from tick 1 still
                    // played.
                    if (t == null) return;
                    // Bolts spawn up to 4.2 blocks ahead, set by the distance to the target minus
                    // 1.5. A target 3 blocks away spawns them 1.5 ahead, and one 1 block away
                    // spawns them at the boss.
                    double f = class_3532.method_15350(method_5739(t) - 1.5, 0, 4.2);
                    if (i == 0) {
                        // A fan of homing thorn bolts.
                        fan(level, t, local(0, 2.25, f), BossBolt.Style.THORN, 3 + phase(), 9, 0.9,
                                dmg(11), new class_1293(class_1294.field_5899, 60, 0), true);
                    } else {
                        fan(level, t, local(0.8, 3.6, f), BossBolt.Style.STAR, 2 + phase(), 6, 1.05,
                                dmg(12), new class_1293(class_1294.field_5912, 100, 0), false);
                    }
                }));

        out.add(BossAction.of("bewitching_charm", 1.5, 0.85)
                .range(5, 24).cooldown(260).weight(5).tags("ranged punish")
                .telegraph(0.15, 0.85)
                .utility((b, t, c) -> (c.targetHealing || c.targetAiming) ? 3f : 0.6f)
                .tick((b, level, t, k) -> {
                    if (k == 3) {
                        // The victim is chosen 14 ticks before the 0.85 s hit, and the rune marks
                        // where they stood at that moment.
                        class_1309 v = charmTarget(t);
                        charmVictim = v;
                        Vfx.chargeUp(level, eyes(), FAE, 14);
                        if (v != null) Vfx.runeCircle(level, spotGround(level, v.method_73189()), 1.3, FAE, 14,
                                0.08f, Vfx.Rune.GLYPH);
                    }
                })
                .hit((b, level, t, i) -> gaze(level))
                .end((b, level, t, i) -> charmVictim = null));

        // The guard is set at tick 5 and the blink hit falls at 0.30 s (tick 6), so incoming hits
        // are refused through the blink.
        out.add(BossAction.of("fae_step", 0.9, 0.30)
                .range(0, 28).cooldown(100).weight(8).tags("mobility gap_closer")
                .combo("thornsong_thrust", 0.45f).combo("briar_lash", 0.30f)
                .utility((b, t, c) -> (c.targetBehind ? 2.5f : 1f) * (c.surroundCount >= 2 ? 2f : 1f)
                        * (c.dist > 12 ? 2f : 1f) * (c.ticksSinceHurt < 20 ? 1.5f : 1f))
                .tick((b, level, t, k) -> { if (k == 5) stepGuard = 5; })
                .hit((b, level, t, i) -> petalStep(level, t))
                .end((b, level, t, i) -> { if (i == -2) stepGuard = 0; }));

        // Utility is zero while a ward is up, so the shield never stacks. With recent damage over
        // 0.08 it doubles, and from phase 2 it gains another 1.4x.
        out.add(BossAction.of("rosebud_ward", 1.6, 0.8)
                .range(0, 40).anyTarget().cooldown(560).weight(6).tags("defensive")
                .utility((b, t, c) -> warded() ? 0f : (c.recentDamage > 0.08f ? 2f : 1f)
                        * (phase() >= 2 ? 1.4f : 1f))
                .start((b, level, t, i) -> Vfx.gather(level, chest(), FAE, 2.5, 16))
                .hit((b, level, t, i) -> {
                    // Shield worth 14% of max health plus 2% per phase (20% in phase 3) for 200
                    // ticks. wardFx runs for the same 200 ticks.
                    shield(method_6063() * (0.14f + 0.02f * phase()), 200);
                    wardFx = 200;
                    Vfx.shieldBubble(level, chest(), 2.2, FAE, 24);
                    Vfx.runeCircle(level, feet(level), 2.4, FAE, 60, 0.03f, Vfx.Rune.ARCANE);
                    petals(level, chest(), 14, 0.35);
                }));

        out.add(BossAction.of("call_the_court", 2.0, 1.1)
                .range(0, 40).anyTarget().cooldown(640).weight(6).tags("summon")
                .utility((b, t, c) -> {
                    // Scores zero once 5 or more court minions are within 32 blocks; otherwise 1.5
                    // with two or more engaged players.
                    return method_73183() instanceof class_3218 sl && myMinions(sl, 32).size() >= 5 ? 0f
                            : (c.engagedPlayers >= 2 ? 1.5f : 1f);
                })
                .tick((b, level, t, k) -> {
                    if (k >= 4 && k <= 20 && k % 4 == 0) Vfx.gather(level, crown(), FAE, 3, 8);
                })
                .hit((b, level, t, i) -> {
                    int p = phase();
                    // Sprites = 2 + phase. Knights are 0 in phase 0, 1 in phases 1 and 2, and 2 in
                    // phase 3, all still capped at eight by summonCourt.
                    summonCourt(level, 2 + p, p >= 1 ? (p >= 3 ? 2 : 1) : 0, true);
                    class_243 g = feet(level);
                    Vfx.nova(level, g, FAE, 3.5);
                    Vfx.auraRing(level, g, FAE, 2.5);
                }));

        out.add(BossAction.of("petal_gale", 1.4, 0.75)
                .range(0, 6).cooldown(140).weight(8).maxPhase(1).tags("aoe behind")
                .utility((b, t, c) -> (1f + 0.5f * c.surroundCount) * (c.ticksSinceHurt < 30 && c.dist < 4 ? 2f : 1f))
                .tick((b, level, t, k) -> {
                    if (k == 2) {
                        // The centre is fixed at tick 2, so the slam at 0.75 s lands on the
                        // telegraphed circle even if the boss drifts.
                        moveCenter = feet(level);
                        Vfx.telegraphCircle(level, moveCenter, 6, 13, FAE);
                    }
                })
                .hit((b, level, t, i) -> {
                    class_243 g = moveCenter != null ? moveCenter : feet(level);
                    BossFx.slam(level, this, g, 6, 16, 1.8);
                    BossFx.effect(level, this, g, 6, new class_1293(class_1294.field_5909, 60, 1));
                    Vfx.nova(level, g.method_1031(0, 0.5, 0), FAE, 6);
                    petals(level, chest(), 30, 0.7);
                    for (int n = 0; n < 6; n++) {
                        class_243 d = class_243.method_1030(0, method_36454() + n * 60.0F);
                        Vfx.streaks(level, g.method_1031(0, 1, 0).method_1019(d.method_1021(1.5)),
                                d.method_1021(2.5), FAE, 3);
                    }
                }));

        // Utility doubles against kiting, gains 1.2x on a grounded target and drops to 0.2x
        // against a flying one.
        out.add(BossAction.of("grasping_briars", 1.4, 0.9)
                .range(4, 26).cooldown(120).weight(10).tags("ranged")
                .utility((b, t, c) -> (c.kitingTicks > 40 ? 2f : 1f) * (t != null && t.method_24828() ? 1.2f : 1f)
                        * (c.targetFlying ? 0.2f : 1f))
                .start((b, level, t, i) -> {
                    spots.clear();
                    if (t == null) return;
                    // Prediction of 18 matches the hit at 0.9 s (tick 18), so the snare lands
                    // where the target is expected to be.
                    spots.add(spotGround(level, predict(t, 18)));
                    if (phase() >= 2) {
                        // Two more snares flank the target's later position.
                        class_243 far = predict(t, 30);
                        // Flanking snares sit 3 blocks either side of the 30-tick prediction, on
                        // the flat line crossing boss to target. When the two stand together, the
                        // boss's right vector is used instead.
                        class_243 d = t.method_73189().method_1020(method_73189()).method_61890();
                        class_243 side = d.method_1027() < 1e-4 ? class_243.method_1030(0, method_36454() + 90)
                                : new class_243(-d.field_1350, 0, d.field_1352).method_1029();
                        spots.add(spotGround(level, far.method_1019(side.method_1021(3))));
                        spots.add(spotGround(level, far.method_1020(side.method_1021(3))));
                    }
                    for (class_243 s : spots) Vfx.telegraphCircle(level, s, 3, 18, THORN);
                })
                .hit((b, level, t, i) -> {
                    // Ids that were already hit are skipped, so a victim inside two overlapping
                    // snares takes one hit. A victim skipped by the id check or missed by phys
                    // gets no slow.
                    Set<Integer> hit = new HashSet<>();
                    for (class_243 s : spots) {
                        for (class_1309 e : around(level, s, 3, 3)) {
                            if (!hit.add(e.method_5628()) || !phys(level, e, 18)) continue;
                            effect(e, class_1294.field_5909, 30, 6);
                            effect(e, class_1294.field_5899, 60, 0);
                        }
                        Vfx.groundCrack(level, s, 3, THORN);
                        Vfx.pillar(level, s, THORN, 2.5, 0.8);
                        Vfx.shards(level, s.method_1031(0, 0.5, 0), LEAF, 8, 0.4);
                        leaves(level, s.method_1031(0, 0.6, 0), 8, 0.35);
                        if (phase() >= 1) addPatch(level, s, 2.5, 240);
                    }
                }));

        out.add(BossAction.of("heavenward_thorns", 1.2, 0.6)
                .range(0, 44).cooldown(90).weight(6).tags("ranged anti_air")
                .when((b, t) -> {
                    BossContext c = b.ctx();
                    return c.targetFlying || c.targetAirborne || c.heightDiff > 3.5 || c.targetUnreachable;
                })
                .utility((b, t, c) -> c.targetFlying ? 2f : 1f)
                .start((b, level, t, i) -> {
                    moveCenter = null;
                    if (t == null) return;
                    // A gliding current target is extrapolated linearly along its own velocity for
                    // 12 ticks; anything else goes through predict. Twelve ticks is the 0.6 s hit
                    // time.
                    class_243 p = (t.method_6128() && t == ctx().target)
                            ? t.method_73189().method_1019(ctx().targetVelocity.method_1021(12))
                            : predict(t, 12);
                    moveCenter = p;
                    Vfx.chargeUp(level, p.method_1031(0, 0.9, 0), MOON, 12);
                    // The ground below the strike point is searched up to 30 blocks deep, only to
                    // draw the telegraph. The strike itself stays at the mid-air point.
                    class_243 g = groundBelow(level, p.field_1352, p.field_1351 + 0.5, p.field_1350, 30);
                    if (g != null) Vfx.telegraphCircle(level, g, 2, 12, MOON);
                })
                .hit((b, level, t, i) -> {
                    class_243 p = moveCenter;
                    if (p == null) return;
                    Vfx.lightning(level, p.method_1031(0, 16, 0), p, MOON, 3);
                    Vfx.impact(level, p, MOON, 1.2);
                    for (class_1309 e : BossFx.victims(level, this, p.method_1031(0, 0.9, 0), 2.4)) {
                        magic(level, e, 22);
                        if (e.method_6128()) e.method_66281();
                        // Strip floating effects and slam the victim down.
                        e.method_6016(class_1294.field_5906);
                        e.method_6016(class_1294.field_5902);
                        // Victims keep 20% of their horizontal speed and are driven down at -1.6,
                        // after the effects are removed.
                        class_243 v = e.method_18798();
                        e.method_18800(v.field_1352 * 0.2, -1.6, v.field_1350 * 0.2);
                        e.field_6037 = true;
                        effect(e, class_1294.field_5909, 40, 0);
                    }
                }));
    }

    // --- briar moves (phase 1+) ----------------------------------------------
    private void briarMoves(List<BossAction> out) {
        // A 180-degree half-angle makes this a 6-block full circle around the boss, which is why
        // it punishes players standing behind it.
        out.add(BossAction.of("briar_lash", 1.2, 0.55)
                .range(0, 6.5).cooldown(90).weight(10).phase(1).tags("melee aoe behind")
                .utility((b, t, c) -> c.surroundCount >= 2 ? 2f : 1f)
                .tick((b, level, t, k) -> {
                    if (k == 2) Vfx.telegraphCircle(level, feet(level), 6, 9, THORN);
                })
                .hit((b, level, t, i) -> {
                    for (class_1309 e : cone(level, 6, 180)) {
                        if (!phys(level, e, 20)) continue;
                        effect(e, class_1294.field_5899, 60, 0);
                        class_243 away = new class_243(e.method_23317() - method_23317(), 0,
                                e.method_23321() - method_23321());
                        away = away.method_1027() < 1e-4 ? fwd() : away.method_1029();
                        e.method_5762(away.field_1352 * 1.2, 0.3, away.field_1350 * 1.2);
                        e.field_6037 = true;
                        Vfx.claw(level, e.method_73189().method_1031(0, e.method_17682() * 0.6, 0),
                                yawTo(e.method_23317(), e.method_23321()), 0, 1.2, THORN);
                    }
                    Vfx.slashArc(level, waist(), method_36454(), 0, 0, 6, THORN, 360);
                    leaves(level, waist(), 16, 0.5);
                }));

        out.add(BossAction.of("strangling_briar", 1.4, 0.7)
                .range(4, 18).cooldown(220).weight(7).phase(1).tags("ranged punish")
                .combo("waltz_cut", 0.5f).combo("crescent_waltz", 0.5f).combo("thornsong_thrust", 0.3f)
                .utility((b, t, c) -> (c.targetAiming || c.targetHealing ? 3f : 1f)
                        * (c.targetUnreachable ? 2f : 1f))
                .tick((b, level, t, k) -> {
                    if (k == 2) {
                        class_243 f = feet(level);
                        // The line runs flat from the feet toward the target's 12-tick prediction,
                        // which matches the 0.7 s hit.
                        class_243 d = (t != null ? predict(t, 12) : f.method_1019(fwd())).method_1020(f).method_61890();
                        lineDir = d.method_1027() < 1e-4 ? fwd() : d.method_1029();
                        lineFrom = f;
                        // Length is the distance plus 2, capped at 18: a target at 10 gives 12,
                        // and one at 20 gives 18. With no target the length is 12.
                        lineLen = Math.min(18, (t != null ? method_5739(t) : 10) + 2);
                        Vfx.telegraphLine(level, f, lineDir, lineLen, 1.4, 12, THORN);
                    }
                })
                .hit((b, level, t, i) -> lance(level))
                .end((b, level, t, i) -> lineFrom = null));

        // Snares land at up to four engaged players' 24-tick predictions, which match the 1.2 s
        // hit, plus up to two random points around the anchor, so at most six.
        out.add(BossAction.of("garden_of_thorns", 2.2, 1.2)
                .range(0, 30).anyTarget().cooldown(340).weight(7).phase(1).tags("ranged aoe")
                .start((b, level, t, i) -> {
                    spots.clear();
                    for (class_3222 p : engaged()) {
                        if (spots.size() >= 4) break;
                        spots.add(spotGround(level, predict(p, 24)));
                    }
                    class_1309 anchor = t != null ? t : (engaged().isEmpty() ? null : engaged().get(0));
                    class_243 base = anchor != null ? anchor.method_73189() : feet(level);
                    for (int n = 0; n < 2 && spots.size() < 6; n++)
                        spots.add(BossFx.around(level, this, base, 3, 5));
                    for (class_243 s : spots) Vfx.telegraphCircle(level, s, 2.8, 24, THORN);
                })
                .hit((b, level, t, i) -> {
                    // Shared id set again, so standing in overlapping snares costs only one hit.
                    // Every snare leaves a 240-tick patch, whether or not it hit anyone.
                    Set<Integer> hit = new HashSet<>();
                    for (class_243 s : spots) {
                        for (class_1309 e : around(level, s, 2.8, 3)) {
                            if (!hit.add(e.method_5628()) || !phys(level, e, 24)) continue;
                            effect(e, class_1294.field_5899, 80, 0);
                            e.method_5762(0, 0.5, 0);
                            e.field_6037 = true;
                        }
                        Vfx.pillar(level, s, THORN, 3.5, 1.2);
                        Vfx.groundCrack(level, s, 2.8, THORN);
                        leaves(level, s.method_1031(0, 0.8, 0), 10, 0.4);
                        addPatch(level, s, 2.6, 240);
                    }
                }));

        out.add(BossAction.of("queens_verdict", 2.4, 1.3)
                .range(0, 8).cooldown(260).weight(9).phase(1).superArmor().tags("melee aoe guard_break")
                .telegraph(0.2, 1.3)
                .utility((b, t, c) -> (c.targetBlocking ? 2f : 1f) * (c.surroundCount >= 2 ? 1.5f : 1f))
                .tick((b, level, t, k) -> {
                    // Tick 4 fixes the plunge centre and starts the climb: ticks 4 to 17 rise at
                    // 0.2 per tick, about 2.8 blocks.
                    if (k == 4) {
                        moveCenter = feet(level);
                        Vfx.telegraphCircle(level, moveCenter, 7, 22, FAE);
                        Vfx.chargeUp(level, tip(), FAE, 18);
                    }
                    // Rise, then plunge back down onto the marked center.
                    if (k >= 4 && k <= 17) method_18800(0, 0.2, 0);
                    else if (k >= 22 && k <= 36) {
                        // The fall aims for 0.75 above the marked ground. Ticks 22 to 25 allow a
                        // drop of up to 1.3 per tick, then it eases to at most 0.5. The hit at 1.3
                        // s is tick 26.
                        double dy = (moveCenter != null ? moveCenter.field_1351 : feet(level).field_1351)
                                + 0.75 - method_23318();
                        method_18800(0, k <= 25 ? class_3532.method_15350(dy, -1.3, 0)
                                : class_3532.method_15350(dy, -0.5, 0), 0);
                    }
                })
                .hit((b, level, t, i) -> {
                    class_243 g = moveCenter != null ? moveCenter : feet(level);
                    // Guards are broken before the slam so it lands on open defences. From phase 2
                    // a 12-block wave follows.
                    for (class_1309 e : BossFx.victims(level, this, g, 7)) guardBreak(level, e, 100);
                    BossFx.slam(level, this, g, 7, 36, 1.6);
                    BossFx.launch(level, this, g, 7, 0.5);
                    Vfx.heavyImpact(level, g, FAE, 1.6);
                    Vfx.groundCrack(level, g, 7, THORN);
                    Vfx.nova(level, g, MOON, 7);
                    if (phase() >= 2) BossFx.wave(level, this, g, 12.0, 12, 14.0f, class_2398.field_43379, 0.9, true);
                }));
    }

    // --- moon moves (phase 2+) -----------------------------------------------
    private void moonMoves(List<BossAction> out) {
        // Five hits, from 1.0 to 1.8 s, are ticks 20 to 36. Columns are marked at ticks 0, 4, 8,
        // 12 and 16 with index k / 4, so column i is struck exactly 20 ticks after its mark,
        // matching the 20-tick telegraph.
        out.add(BossAction.of("moonfall", 2.0, 1.0, 1.2, 1.4, 1.6, 1.8)
                .range(6, 40).cooldown(220).weight(9).phase(2).tags("ranged aoe")
                .telegraph(0, 1.8)
                .utility((b, t, c) -> c.kitingTicks > 40 ? 1.6f : 1f)
                .start((b, level, t, i) -> {
                    spots.clear();
                    moonColumn(level, t, 0);
                })
                .tick((b, level, t, k) -> {
                    if (k > 0 && k <= 16 && k % 4 == 0) moonColumn(level, t, k / 4);
                })
                .hit((b, level, t, i) -> {
                    // If a column was never marked, for example because the move started late,
                    // that hit does nothing rather than reading past the list.
                    if (i >= spots.size()) return;
                    class_243 pt = spots.get(i);
                    for (class_1309 e : column(level, pt, 2.6, 10)) {
                        if (magic(level, e, 24)) effect(e, class_1294.field_5912, 100, 0);
                    }
                    Vfx.pillar(level, pt, MOON, 12, 1.4);
                    Vfx.impact(level, pt, MOON, 1.0);
                    Vfx.glint(level, pt.method_1031(0, 1.2, 0), MOON.core(), 1.2);
                }));

        // Four hits at ticks 7, 14, 21 and 31. duelHeight runs through tick 31, and the line for
        // the final lunge is fixed at tick 21, ten ticks early.
        out.add(BossAction.of("crescent_waltz", 2.0, 0.35, 0.7, 1.05, 1.55)
                .range(0, 6).cooldown(120).weight(12).phase(2).tags("melee")
                .telegraph(0.1, 1.55).advance(0.15, 0.35, 0.3).advance(0.5, 0.7, 0.3)
                .advance(0.85, 1.05, 0.3).advance(1.3, 1.55, 0.35)
                .combo("lunar_scythe", 0.3f)
                .tick((b, level, t, k) -> {
                    if (k <= 31) duelHeight(t);
                    switch (k) {
                        case 1 -> Vfx.telegraphCone(level, feet(level), method_36454(), 30, 4.8, 6, FAE);
                        case 8 -> Vfx.telegraphCone(level, feet(level), method_36454(), 80, 4.8, 6, MOON);
                        case 15 -> Vfx.telegraphCone(level, feet(level), method_36454(), 80, 4.8, 6, FAE);
                        case 21 -> {
                            class_243 f = feet(level);
                            lineFrom = f;
                            lineDir = fwd();
                            Vfx.telegraphLine(level, f, lineDir, 10, 2, 10, MOON);
                            Vfx.telegraphCone(level, f, method_36454(), 90, 5, 10, MOON);
                        }
                    }
                })
                .hit((b, level, t, i) -> crescentCut(level, i))
                .end((b, level, t, i) -> lineFrom = null));

        // Facing locks after the start turns fully toward the target, so the 75-degree cone at
        // 0.95 s is aimed where it was telegraphed.
        out.add(BossAction.of("lunar_scythe", 1.6, 0.95)
                .range(0, 9).cooldown(170).weight(9).phase(2).superArmor().lockFacing().tags("melee aoe")
                .telegraph(0.1, 0.95)
                .start((b, level, t, i) -> {
                    if (t != null) faceTarget(t, 360);
                })
                .tick((b, level, t, k) -> {
                    if (k <= 19) duelHeight(t);
                    if (k == 2) Vfx.telegraphCone(level, feet(level), method_36454(), 75, 9, 17, MOON);
                })
                .hit((b, level, t, i) -> {
                    // The cone is sampled before strike, so the slow goes to every entity in it,
                    // whether or not strike landed on that entity.
                    List<class_1309> reaped = cone(level, 9, 75);
                    strike(level, 9, 75, 30, 1.4, MOON);
                    for (class_1309 e : reaped) effect(e, class_1294.field_5909, 40, 0);
                    Vfx.slashArc(level, chest(), method_36454(), 8, 0, 9, MOON, 200);
                    Vfx.streaks(level, chest(), fwd(), MOON, 10);
                    Vfx.glint(level, local(0, 1.6, 2.2), MOON.core(), 1.4);
                }));

        // Utility rises against kiting targets and targets more than 12 blocks away. Damage comes
        // from the tick callback, not from the listed hit times.
        out.add(BossAction.of("moonbeam", 3.4, 1.2, 1.6, 2.0, 2.4, 2.8)
                .range(6, 30).cooldown(280).weight(7).phase(2).lockFacing().tags("ranged")
                .telegraph(0, 1.2)
                .utility((b, t, c) -> (c.kitingTicks > 40 ? 1.5f : 1f) * (c.dist > 12 ? 1.3f : 1f))
                .start((b, level, t, i) -> {
                    if (t != null) faceTarget(t, 360);
                    beamYaw0 = method_36454();
                    beamDir = -beamDir;
                    beaming = true;
                    beamHits.clear();
                    beamPitch = 9;
                    // Pitch is the angle from the beam's origin down to one block above the
                    // target's feet, over a flat distance of at least 1, clamped to 4–24 degrees.
                    // Origin 3 blocks above that point at 10 blocks gives about 16.7.
                    if (t != null) {
                        class_243 from = beamFrom();
                        double hd = Math.max(1, flat(t, from));
                        beamPitch = (float) class_3532.method_15350(Math.toDegrees(
                                Math.atan2(from.field_1351 - (t.method_23318() + 1.0), hd)), 4, 24);
                    }
                    Vfx.telegraphCone(level, feet(level), beamYaw0, 55, 28, 24, MOON);
                    Vfx.chargeUp(level, tip(), MOON, 22);
                })
                .tick((b, level, t, k) -> sweepBeam(level, k))
                .end((b, level, t, i) -> {
                    beaming = false;
                    beamHits.clear();
                }));

        // Hits at 2.2, 2.8, 3.4 and 4.6 s are ticks 44, 56, 68 and 92. Waves marked at 18, 30 and
        // 42 with 26-tick telegraphs land on the first three hits, and the 44-tick circle from
        // tick 48 ends at tick 92's totality.
        out.add(BossAction.of("eclipse", 5.5, 2.2, 2.8, 3.4, 4.6)
                .range(0, 40).anyTarget().cooldown(1400).weight(6).phase(2)
                .superArmor().lockFacing().tags("ranged aoe ultimate")
                .telegraph(0.2, 4.6)
                .start((b, level, t, i) -> {
                    class_243 c = feet(level);
                    moveCenter = c;
                    sanctuaries.clear();
                    waves.clear();
                    Vfx.chargeUp(level, crown(), ECLIPSE, 44);
                    Vfx.runeCircle(level, c, 6, ECLIPSE, 110, 0.04f, Vfx.Rune.ASTRAL);
                    Vfx.screen(level, c, 48, 0.15, 30, 0x120A1E, 0.45f);
                    method_18800(0, 0.15, 0);
                })
                .tick((b, level, t, k) -> {
                    class_243 c = moveCenter;
                    if (c == null) return;
                    // Ticks 0 to 16 push upward at 0.15, lifting the boss while the sanctuaries
                    // are placed at tick 16.
                    if (k <= 16) method_18800(0, 0.15, 0);
                    if (k == 16) placeSanctuaries(level, c);
                    else if (k == 18 || k == 30 || k == 42) eclipseWave(level);
                    else if (k == 48) Vfx.telegraphCircle(level, c, 18, 44, ECLIPSE);
                })
                .hit((b, level, t, i) -> {
                    // Hits 0 to 2 fire the matching waves and hit 3 is the totality burst.
                    if (i < 3) eclipseShards(level, i);
                    else totality(level);
                })
                .end((b, level, t, i) -> {
                    sanctuaries.clear();
                    waves.clear();
                }));
    }

    // --- hunt moves (phase 3+) -----------------------------------------------
    private void huntMoves(List<BossAction> out) {
        // Blinks at ticks 4, 22 and 40 get index (k - 4) / 18 = 0, 1, 2. Drops run on ticks 13–15,
        // 31–33 and 49–51, just before the slams at 0.8, 1.7 and 2.6 s (ticks 16, 34, 52).
        out.add(BossAction.of("wild_hunt", 3.3, 0.8, 1.7, 2.6)
                .range(5, 32).cooldown(260).weight(10).phase(3).superArmor().lockFacing().tags("melee gap_closer mobility")
                .telegraph(0.2, 2.6)
                .utility((b, t, c) -> (c.kitingTicks > 40 ? 2f : 1f) * (c.dist > 12 ? 1.5f : 1f))
                .tick((b, level, t, k) -> {
                    if (k == 4 || k == 22 || k == 40) huntBlink(level, t, (k - 4) / 18);
                    else {
                        // For k below 13 the remainder can be negative, but the k >= 13 test rules
                        // those ticks out anyway.
                        int d = (k - 13) % 18;
                        if (k >= 13 && k <= 51 && d >= 0 && d <= 2 && huntLand != null) {
                            method_18800(0, -1.8, 0);
                            if (d == 0) Vfx.dashTrail(level, method_73189().method_1031(0, 2, 0),
                                    huntLand.method_1031(0, 1, 0), FAE);
                        }
                    }
                })
                .hit((b, level, t, i) -> huntStrike(level, i))
                .end((b, level, t, i) -> huntLand = null));

        // Sequence: vanish at tick 7, tells at 19, blink to the true spot at 25, reappear at 26,
        // strike at 1.5 s (tick 30). duelHeight covers ticks 26 to 30.
        out.add(BossAction.of("glamour_ambush", 2.2, 1.5)
                .range(3, 24).cooldown(280).weight(8).phase(3).tags("melee mobility gap_closer")
                .telegraph(0.95, 1.5)
                .tick((b, level, t, k) -> {
                    if (k == 7) vanish(level, t);
                    else if (k == 19) ambushTells(level, t);
                    else if (k == 25) ambushBlink(level, t);
                    else if (k == 26) clearVanish();
                    if (k >= 26 && k <= 30) duelHeight(t);
                })
                .hit((b, level, t, i) -> {
                    // Only victims that strike actually damaged get the slow.
                    for (class_1309 e : strike(level, 4.6, 30, 28, 1.0, FAE)) effect(e, class_1294.field_5909, 40, 1);
                    Vfx.slashArc(level, chest(), method_36454(), 0, 4.6, FAE, 40);
                    Vfx.glint(level, thrustTip(), FAE.core(), 1.4);
                    // The decoys burst into petals.
                    for (class_243 d : decoys) {
                        petals(level, d.method_1031(0, 1.2, 0), 16, 0.4);
                        Vfx.smoke(level, d.method_1031(0, 1, 0), PINK, 6, 0.6, 1.2);
                    }
                    decoys.clear();
                })
                .end((b, level, t, i) -> {
                    clearVanish();
                    trueSpot = null;
                    decoys.clear();
                }));

        // Hits at 2.4, 3.2, 4.0 and 4.8 s are ticks 48, 64, 80 and 96. Each 30-tick telegraph ends
        // on its hit: the inner circle at 18 and 66, the 9.5 ring at 34 and the 15.5 ring at 50.
        // Those radii are the middles of the bands 6.5–12.5 and 12.5–18.5.
        out.add(BossAction.of("thornbloom_cataclysm", 5.6, 2.4, 3.2, 4.0, 4.8)
                .range(0, 24).anyTarget().cooldown(1600).weight(6).phase(3).superArmor().lockFacing()
                .tags("aoe ultimate").telegraph(0.4, 4.8)
                .start((b, level, t, i) -> {
                    class_243 c = feet(level);
                    moveCenter = c;
                    Vfx.runeCircle(level, c, 4, THORN, 112, 0.05f, Vfx.Rune.GLYPH);
                    Vfx.chargeUp(level, chest(), THORN, 40);
                })
                .tick((b, level, t, k) -> {
                    class_243 c = moveCenter;
                    if (c == null) return;
                    if (k == 18 || k == 66) Vfx.telegraphCircle(level, c, 6.5, 30, THORN);
                    else if (k == 34) ringTelegraph(level, c, 16, 9.5, 2.4, 30);
                    else if (k == 50) ringTelegraph(level, c, 22, 15.5, 2.6, 30);
                })
                .hit((b, level, t, i) -> bloomRing(level, i)));

        // Hit 0 at 1.0 s (tick 20) seals the bud and hit 1 at 7.0 s (tick 140) blooms. bloomTick
        // works in the ticks between.
        out.add(BossAction.of("last_bloom", 7.5, 1.0, 7.0)
                .range(0, 64).anyTarget().cooldown(0).weight(1).phase(3)
                .when((b, t) -> false) // only started through forceAction
                .superArmor().lockFacing().tags("aoe defensive ultimate")
                .telegraph(1.0, 7.0)
                .start((b, level, t, i) -> {
                    moveCenter = feet(level);
                    bloomArmed = false;
                    Vfx.screen(level, method_73189(), 48, 0.20, 30, 0x1A0A14, 0.45f);
                    Vfx.chargeUp(level, chest(), THORN, 20);
                })
                .tick((b, level, t, k) -> bloomTick(level, k))
                .hit((b, level, t, i) -> {
                    if (i == 0) sealBud(level);
                    else bloom(level);
                })
                .end((b, level, t, i) -> bloomArmed = false));
    }

    // ===== move details =====
    private void fan(class_3218 level, class_1309 target, class_243 from, BossBolt.Style style,
                     int count, float spread, double speed, float damage, class_1293 effect, boolean homing) {
        // Flight time is the distance to the target's eyes divided by bolt speed. The target is
        // predicted that many ticks ahead and aimed at its eye height.
        double ticks = from.method_1022(target.method_33571()) / speed;
        class_243 aim = predict(target, ticks).method_1031(0, target.method_5751(), 0).method_1020(from);
        aim = aim.method_1027() < 1e-4 ? fwd() : aim.method_1029();
        for (int n = 0; n < count; n++) {
            // Offsets in degrees, centred on the aim: 5 bolts at spread 9 fly at -18, -9, 0, 9 and
            // 18. They are turned to radians before rotating the aim.
            float angle = (n - (count - 1) / 2.0f) * spread;
            BossBolt b = BossBolt.shoot(level, this, style, from,
                    aim.method_1024(angle * 0.017453292f).method_1021(speed), damage)
                    .life(60).effect(new class_1293(effect));
            if (homing) b.homing(target, 0.025);
        }
        Vfx.flare(level, from, style == BossBolt.Style.THORN ? FAE.glow() : MOON.glow(), 1.8, 6);
        Vfx.flare(level, from, 0xFFFFFF, 0.9, 4);
        Vfx.sparks(level, from, MOON.core(), 8, 0.3, 0.2);
    }

    private @Nullable class_1309 charmTarget(@Nullable class_1309 target) {
        class_3222 best = null;
        // The nearest engaged player within 24 blocks that passes the method_6115 check and is in
        // line of sight wins. If there is none, the current target is charmed instead.
        double bestD = 24 * 24.0;
        for (class_3222 p : engaged()) {
            double d = p.method_5858(this);
            if (p.method_6115() && d <= bestD && method_6057(p)) {
                best = p;
                bestD = d;
            }
        }
        return best != null ? best : target;
    }

    private void gaze(class_3218 level) {
        class_1309 v = charmVictim;
        charmVictim = null;
        if (v == null || !v.method_5805()) return;
        class_243 eyes = eyes();
        class_243 toHer = eyes.method_1020(v.method_33571());
        // Looking counts only when the victim's view direction and the direction to the boss's
        // eyes have a dot product above 0.45, which is within about 63 degrees, and the victim can
        // see the boss.
        boolean looking = toHer.method_1027() > 1e-4
                && v.method_5828(1).method_1026(toHer.method_1029()) > 0.45
                && v.method_6057(this);
        if (!looking) {
            // Not meeting her gaze: the victim is only marked with glowing.
            effect(v, class_1294.field_5912, 60, 0);
            Vfx.glint(level, eyes, FAE.glow(), 0.9);
            Vfx.smoke(level, eyes, PINK, 4, 0.3, 0.6);
            return;
        }
        v.method_6021();
        magic(level, v, 8);
        effect(v, class_1294.field_5909, 60, 1);
        effect(v, class_1294.field_5911, 100, 0);
        effect(v, class_1294.field_5916, 60, 0);
        // The victim is pulled toward a point 2.5 ahead of the boss at horizontal speed 1.4 with a
        // lift of 0.35. No pull happens when it already stands there.
        class_243 pull = local(0, 0, 2.5).method_1020(v.method_73189()).method_61890();
        if (pull.method_1027() > 1e-4) {
            pull = pull.method_1029().method_1021(1.4);
            v.method_5762(pull.field_1352, 0.35, pull.field_1350);
            v.field_6037 = true;
        }
        Vfx.beam(level, eyes, v.method_33571(), FAE, 0.35, 8);
        petals(level, v.method_33571(), 12, 0.3);
        Vfx.flare(level, v.method_33571(), FAE.glow(), 1.6, 8);
    }

    /** Blinks near the target; from phase 2 also leaves a delayed blast at the origin. */
    private void petalStep(class_3218 level, @Nullable class_1309 target) {
        if (target == null) return;
        class_243 from = method_73189(), tp = target.method_73189();
        class_243 dest;
        // From more than 10 blocks away, the boss lands 3.2 blocks from the target on its own
        // side. Closer in, it lands 3.2 behind the target's facing, falling back to the target's
        // yaw when its look vector is vertical.
        if (method_5739(target) > 10) {
            class_243 toMe = from.method_1020(tp).method_61890();
            dest = toMe.method_1027() > 1e-4 ? tp.method_1019(toMe.method_1029().method_1021(3.2)) : tp;
        } else {
            class_243 look = target.method_5720().method_61890();
            if (look.method_1027() < 1e-4) look = class_243.method_1030(0, target.method_36454());
            dest = tp.method_1020(look.method_1029().method_1021(3.2));
        }
        // If blinkTo returns false, a random point around the target is tried once. Its result is
        // not checked.
        if (!blinkTo(dest.method_1031(0, hoverHeight(), 0))) {
            blinkTo(BossFx.around(level, this, tp, 3, 5).method_1031(0, hoverHeight(), 0));
        }
        faceTarget(target, 360);
        Vfx.dashTrail(level, from.method_1031(0, 1.7, 0), method_73189().method_1031(0, 1.7, 0), FAE);
        petals(level, from.method_1031(0, 1.7, 0), 12, 0.35);
        petals(level, method_73189().method_1031(0, 1.7, 0), 12, 0.35);
        if (phase() >= 2) {
            // From phase 2, the vacated spot gets a mine that bursts 20 ticks later. The epoch
            // check cancels it after clearHazards, and it is also cancelled if the boss is dead.
            class_243 mine = spotGround(level, from.method_1023(0, 1, 0));
            Vfx.telegraphCircle(level, mine, 2.5, 20, MOON);
            int epoch = hazardEpoch;
            schedule(20, () -> {
                if (epoch != hazardEpoch || !method_5805()) return;
                for (class_1309 e : around(level, mine, 2.5, 3)) magic(level, e, 16);
                Vfx.nova(level, mine, MOON, 2.5);
            });
        }
    }

    /** Hits the nearest victim along the marked line and drags it in. */
    private void lance(class_3218 level) {
        class_243 f = lineFrom;
        if (f == null) return;
        // The ray starts 1 block above the line's origin and runs flat along lineDir. Entities are
        // tested by their mid-height offset from that start.
        class_243 eye = f.method_1031(0, 1, 0), dir = lineDir;
        double len = lineLen;
        class_1309 best = null;
        double bestAlong = Double.MAX_VALUE;
        for (class_1309 e : BossFx.victims(level, this, eye.method_1019(dir.method_1021(len * 0.5)), len * 0.5 + 3)) {
            class_243 rel = e.method_73189().method_1031(0, e.method_17682() * 0.5, 0).method_1020(eye);
            double along = rel.field_1352 * dir.field_1352 + rel.field_1350 * dir.field_1350;
            // The target must lie between 0 and len along the line, within 1.3 plus half its width
            // to the side, and within 2.5 in height. Of those, the smallest along value wins, so
            // the closest victim takes the lance and shields anyone behind it.
            if (along < 0 || along > len) continue;
            double ox = rel.field_1352 - dir.field_1352 * along, oz = rel.field_1350 - dir.field_1350 * along;
            if (Math.sqrt(ox * ox + oz * oz) > 1.3 + e.method_17681() * 0.5) continue;
            if (Math.abs(rel.field_1351) > 2.5) continue;
            if (along < bestAlong) {
                bestAlong = along;
                best = e;
            }
        }
        if (best == null) {
            Vfx.groundCrack(level, f.method_1019(dir.method_1021(len)), 1.5, THORN);
            return;
        }
        class_243 chestAt = best.method_73189().method_1031(0, best.method_17682() * 0.6, 0);
        best.method_6021();
        phys(level, best, 12);
        effect(best, class_1294.field_5909, 30, 3);
        // Pull the victim to a point just in front of the boss.
        class_243 pt = local(0, 0, 2.6);
        // Velocity is 32% of the gap to a point 2.6 ahead of the boss, capped at length 2.2, plus
        // 0.35 lift. A gap of 5 gives 1.6, and a gap of 10 gives 3.2, cut to 2.2.
        class_243 v = pt.method_1020(best.method_73189()).method_1021(0.32);
        if (v.method_1033() > 2.2) v = v.method_1029().method_1021(2.2);
        best.method_18800(v.field_1352, v.field_1351 + 0.35, v.field_1350);
        best.field_6037 = true;
        Vfx.beam(level, chest(), chestAt, THORN, 0.3, 10);
        Vfx.dashTrail(level, chestAt, pt, THORN);
        Vfx.claw(level, chestAt, yawTo(best.method_23317(), best.method_23321()), 0, 1.2, THORN);
    }

    /** Marks one moonfall column per step, cycling through the target and the engaged players. */
    private void moonColumn(class_3218 level, @Nullable class_1309 target, int k) {
        // The order is the target first, then other engaged players. k modulo the list size cycles
        // through it, so with two players columns 0 to 4 alternate target, other, target, other,
        // target.
        List<class_1309> order = new ArrayList<>();
        if (target != null) order.add(target);
        for (class_3222 p : engaged()) if (p != target) order.add(p);
        class_243 pt;
        // With nobody to aim at, the column lands at a random point around the boss.
        if (order.isEmpty()) pt = BossFx.around(level, this, feet(level), 3, 8);
        else pt = spotGround(level, predict(order.get(k % order.size()), 20));
        spots.add(pt);
        Vfx.telegraphCircle(level, pt, 2.6, 20, MOON);
    }

    private void crescentCut(class_3218 level, int i) {
        float yaw = method_36454();
        switch (i) {
            case 0 -> {
                strike(level, 4.8, 30, 14, 0.6, FAE);
                Vfx.streaks(level, chest(), fwd(), FAE, 6);
                Vfx.glint(level, thrustTip(), FAE.core(), 1.0);
            }
            case 1 -> {
                strike(level, 4.8, 80, 16, 0.7, MOON);
                Vfx.slashArc(level, chest(), yaw, 5, 30, 4.8, MOON, 170);
            }
            case 2 -> {
                strike(level, 4.8, 80, 16, 0.7, FAE);
                Vfx.slashArc(level, chest(), yaw, 5, -30, 4.8, FAE, -170);
            }
            default -> {
                // The final cut adds a second check along the tick-21 line: entities 5 to 10
                // blocks along it, within 1 plus half their width to the side and 3 in height.
                strike(level, 5, 90, 24, 1.2, MOON);
                Vfx.slashArc(level, chest(), yaw, 5, 45, 5, MOON, 200);
                Vfx.slashArc(level, chest(), yaw, 5, -45, 5, FAE, -200);
                class_243 f = lineFrom;
                if (f == null) return;
                class_243 dir = lineDir;
                for (class_1309 e : BossFx.victims(level, this, f.method_1019(dir.method_1021(7.5)), 6)) {
                    double rx = e.method_23317() - f.field_1352, rz = e.method_23321() - f.field_1350;
                    double along = rx * dir.field_1352 + rz * dir.field_1350;
                    double side = Math.abs(rx * dir.field_1350 - rz * dir.field_1352);
                    if (along < 5 || along > 10 || side > 1 + e.method_17681() * 0.5) continue;
                    if (Math.abs(e.method_23318() - f.field_1351) > 3) continue;
                    phys(level, e, 18);
                }
                Vfx.slashArc(level, f.method_1019(dir.method_1021(7)).method_1031(0, 1.2, 0),
                        yawOf(dir), 0, 3, MOON, 160);
            }
        }
    }

    /** The beam sweeps 110 degrees, from -55 to +55 around the start yaw, over ticks 22 to 58. */
    private void sweepBeam(class_3218 level, int k) {
        if (!beaming || k < 22 || k > 58) return;
        // With beamDir 1, tick 22 aims at yaw0 - 55, tick 40 at yaw0 and tick 58 at yaw0 + 55.
        // With beamDir -1 the same ticks run the other way.
        float yaw = beamYaw0 - 55 * beamDir + (110 * beamDir) * (k - 22) / 36.0f;
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
        class_243 from = beamFrom();
        // A 28-block ray at the locked pitch is cast against the world. Damage and effects stop at
        // the first block hit.
        class_243 to = from.method_1019(class_243.method_1030(beamPitch, yaw).method_1021(28));
        class_239 hit = level.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, this));
        boolean blocked = hit.method_17783() != class_239.class_240.field_1333;
        class_243 end = blocked ? hit.method_17784() : to;
        if (k % 2 == 0) Vfx.beam(level, from, end, MOON, 0.7);
        if (k % 6 == 0 && blocked) Vfx.groundCrack(level, end, 1.4, MOON);
        // Ticks 22 and 23 only sweep and draw; damage starts at tick 24.
        if (k >= 24) beamDamage(level, from, end, k);
    }

    private void beamDamage(class_3218 level, class_243 from, class_243 end, int k) {
        class_243 mid = from.method_1019(end).method_1021(0.5);
        for (class_1309 e : BossFx.victims(level, this, mid, from.method_1022(end) * 0.5 + 3)) {
            Integer last = beamHits.get(e.method_5628());
            // Per-entity gap of 8 beam ticks. The tick is recorded only when magic reports the hit
            // landed, so a refused hit can be retried on the next tick.
            if (last != null && k - last < 8) continue;
            class_238 box = e.method_5829().method_1014(1.3);
            // An entity counts when its box, grown by 1.3, holds the beam's origin or crosses the
            // segment.
            boolean hit = box.method_1006(from) || box.method_992(from, end).isPresent();
            if (!hit || !magic(level, e, 13)) continue;
            beamHits.put(e.method_5628(), k);
            effect(e, class_1294.field_5912, 100, 0);
            effect(e, class_1294.field_5911, 60, 0);
            Vfx.impact(level, e.method_73189().method_1031(0, e.method_17682() * 0.5, 0), MOON, 0.6);
        }
    }

    private void placeSanctuaries(class_3218 level, class_243 c) {
        sanctuaries.clear();
        // A random base angle, then three spots 120 degrees apart at radius 9 to 12. Each spot
        // gets up to six tries, turning 20 degrees per try, to find ground that passes
        // BossFx.safeGround.
        double a0 = field_5974.method_43058() * Math.PI * 2;
        for (int n = 0; n < 3; n++) {
            double angle = a0 + n * Math.PI * 2 / 3;
            class_243 spot = null;
            for (int tries = 0; tries < 6 && spot == null; tries++) {
                class_243 p = ringPoint(level, c, 9 + field_5974.method_43058() * 3, angle);
                if (BossFx.safeGround(level, p, 2)) spot = p;
                angle += Math.toRadians(20);
            }
            // After six failed tries the spot goes at radius 10 on its original angle, so there
            // are always three sanctuaries.
            if (spot == null) spot = ringPoint(level, c, 10, a0 + n * Math.PI * 2 / 3);
            sanctuaries.add(spot);
            Vfx.runeCircle(level, spot, 2.2, MOON, 80, 0.03f, Vfx.Rune.ASTRAL);
            Vfx.wisps(level, spot.method_1031(0, 0.5, 0), MOON, 5, 1.8, 76);
            Vfx.pillar(level, spot, MOON, 6, 0.6);
        }
    }

    private void eclipseWave(class_3218 level) {
        List<class_243> wave = new ArrayList<>();
        for (class_3222 p : engaged()) {
            if (wave.size() >= 4) break;
            // Predicted 26 ticks ahead to match the 26-tick gap before the wave's shards. A wave
            // holds at most four points and stays empty when nobody is engaged.
            class_243 pt = spotGround(level, predict(p, 26));
            wave.add(pt);
            Vfx.telegraphCircle(level, pt, 3, 26, ECLIPSE);
        }
        waves.add(wave);
    }

    private void eclipseShards(class_3218 level, int i) {
        // A wave index without a recorded wave does nothing.
        if (i >= waves.size()) return;
        Set<Integer> hit = new HashSet<>();
        for (class_243 pt : waves.get(i)) {
            Vfx.lightning(level, pt.method_1031(0, 18, 0), pt, ECLIPSE, 2);
            Vfx.heavyImpact(level, pt, ECLIPSE, 1.2);
            for (class_1309 e : around(level, pt, 3, 4)) {
                if (!hit.add(e.method_5628()) || !magic(level, e, 30)) continue;
                effect(e, class_1294.field_5909, 40, 1);
            }
        }
    }

    private void totality(class_3218 level) {
        class_243 c = moveCenter != null ? moveCenter : feet(level);
        for (class_1309 e : BossFx.victims(level, this, c, 20)) {
            boolean safe = false;
            for (class_243 s : sanctuaries) {
                // Standing within 2.4 blocks flat and less than 4 in height of any sanctuary
                // spares a victim from the 58-damage blast.
                if (flat(e, s) <= 2.4 && Math.abs(e.method_23318() - s.field_1351) < 4) {
                    safe = true;
                    break;
                }
            }
            if (safe) {
                Vfx.shieldBubble(level, e.method_73189().method_1031(0, 0.9, 0), 1.2, MOON, 16);
                Vfx.glint(level, e.method_33571(), MOON.core(), 1.0);
                continue;
            }
            if (!magic(level, e, 58)) continue;
            effect(e, class_1294.field_5920, 60, 0);
            class_243 away = new class_243(e.method_23317() - c.field_1352, 0, e.method_23321() - c.field_1350);
            away = away.method_1027() < 1e-4 ? fwd() : away.method_1029();
            e.method_5762(away.field_1352 * 1.2, 0.4, away.field_1350 * 1.2);
            e.field_6037 = true;
        }
        Vfx.nova(level, c, ECLIPSE, 18);
        Vfx.impactFrame(level, c, 40, 0xE8D8FF, 0.8f);
        Vfx.radialFlash(level, c, 40, 0xFFFFFF, 0.6f);
        Vfx.explosion(level, chest(), ECLIPSE, 3);
    }

    private void huntBlink(class_3218 level, @Nullable class_1309 target, int k) {
        // Only the middle blink (index 1) hunts the lowest-health player within 24. The others,
        // and a middle blink with nobody in range, go for the current target.
        class_1309 quarry = k == 1 ? weakest(24) : null;
        if (quarry == null) quarry = target;
        if (quarry == null) {
            huntLand = null;
            return;
        }
        // The boss blinks 5.5 above the landing spot, which is the 12-tick prediction. If that
        // fails, it tries above a random point near the quarry and keeps that point as the
        // landing.
        class_243 land = spotGround(level, predict(quarry, 12));
        if (!blinkTo(land.method_1031(0, 5.5, 0))) {
            land = BossFx.around(level, this, quarry.method_73189(), 2, 4);
            blinkTo(land.method_1031(0, 5.5, 0));
        }
        faceTarget(quarry, 360);
        huntLand = land;
        Vfx.telegraphCircle(level, land, k == 2 ? 4 : 3, 12, MOON);
        petals(level, method_73189().method_1031(0, 1.7, 0), 12, 0.35);
    }

    private void huntStrike(class_3218 level, int k) {
        class_243 land = huntLand;
        if (land == null) return;
        // Snap onto the landing spot when the space there is free.
        if (level.method_8587(this, method_5829().method_989(
                land.field_1352 - method_23317(), land.field_1351 + 0.1 - method_23318(),
                land.field_1350 - method_23321()))) {
            method_5859(land.field_1352, land.field_1351 + 0.1, land.field_1350);
        }
        // The third landing (k == 2) hits harder and wider: radius 4 and damage 30 instead of 3
        // and 24.
        boolean last = k == 2;
        BossFx.slam(level, this, land, last ? 4 : 3, last ? 30 : 24, 1.0);
        Vfx.heavyImpact(level, land, FAE, last ? 1.6 : 1.0);
        Vfx.groundCrack(level, land, 3, THORN);
    }

    private @Nullable class_3222 weakest(double r) {
        // Keeps the engaged player with the lowest method_6032 value within r; on a tie the
        // earlier player stays.
        class_3222 best = null;
        for (class_3222 p : engaged()) {
            if (p.method_5858(this) > r * r) continue;
            if (best == null || p.method_6032() < best.method_6032()) best = p;
        }
        return best;
    }

    private void vanish(class_3218 level, @Nullable class_1309 target) {
        vanished = true;
        method_5648(true);
        BossFx.blink(level, this, method_73189());
        petals(level, method_73189().method_1031(0, 1.7, 0), 20, 0.4);
        decoys.clear();
        trueSpot = null;
        // Without a target no spots are made, so the tells and blink that follow have nothing to
        // show.
        if (target == null) return;
        // Three spots 4 blocks from the target at the target's yaw + 180, + 300 and + 420, so the
        // first lies directly behind the target.
        float back = target.method_36454() + 180;
        // Index 0 is real 60% of the time, otherwise any of the three, so the spot behind the
        // target is real with 0.6 + 0.4 / 3 ≈ 73% odds.
        int real = field_5974.method_43057() < 0.6f ? 0 : field_5974.method_43048(3);
        for (int n = 0; n < 3; n++) {
            class_243 s = spotGround(level,
                    target.method_73189().method_1019(class_243.method_1030(0, back + 120 * n).method_1021(4)));
            Vfx.vortex(level, s, 1, 3, FAE, 23);
            if (n == real) trueSpot = s;
            else decoys.add(s);
        }
    }

    private void ambushTells(class_3218 level, @Nullable class_1309 target) {
        class_243 s = trueSpot;
        if (s != null) {
            Vfx.chargeUp(level, s.method_1031(0, 1.6, 0), MOON, 11);
            // Only the true spot gets a line toward the target, 2.5 blocks longer than the gap.
            // Decoys only charge up.
            class_243 d = (target != null ? target.method_73189() : s.method_1019(fwd())).method_1020(s).method_61890();
            Vfx.telegraphLine(level, s, d.method_1027() > 1e-4 ? d.method_1029() : fwd(),
                    d.method_1033() + 2.5, 1.6, 11, MOON);
        }
        for (class_243 d : decoys) Vfx.chargeUp(level, d.method_1031(0, 1.6, 0), FAE, 11);
    }

    private void ambushBlink(class_3218 level, @Nullable class_1309 target) {
        class_243 s = trueSpot;
        // If the blink to the true spot fails, the boss tries a random point near the target; with
        // no target it stays where it is.
        if (s != null && !blinkTo(s.method_1031(0, 0.6, 0)) && target != null)
            blinkTo(BossFx.around(level, this, target.method_73189(), 3, 5).method_1031(0, 0.6, 0));
        if (target != null) faceTarget(target, 360);
    }

    private void clearVanish() {
        // Also runs when only invisibility is on, so the flag and the invisibility are always
        // reset together.
        if (vanished || method_5767()) {
            vanished = false;
            method_5648(false);
        }
    }

    private void ringTelegraph(class_3218 level, class_243 c, int count, double radius, double r, int ticks) {
        // Random start angle, then count telegraphs evenly spaced on the ring.
        double a0 = field_5974.method_43058() * Math.PI * 2;
        for (int n = 0; n < count; n++)
            Vfx.telegraphCircle(level, ringPoint(level, c, radius, a0 + n * Math.PI * 2 / count), r, ticks, THORN);
    }

    private void bloomRing(class_3218 level, int i) {
        class_243 c = moveCenter;
        if (c == null) return;
        // Hit 0 and hit 3 strike the inner disc 0–6.5, hit 1 the band 6.5–12.5, and hit 2 the band
        // 12.5–18.5, each within 4 blocks of height.
        double r0 = i == 1 ? 6.5 : i == 2 ? 12.5 : 0, r1 = i == 1 ? 12.5 : i == 2 ? 18.5 : 6.5;
        for (class_1309 e : BossFx.victims(level, this, c, r1 + 4)) {
            if (!inBand(c, e, r0, r1, 4)) continue;
            if (!phys(level, e, 46)) continue;
            effect(e, class_1294.field_5899, 80, 1);
            e.method_5762(0, 0.7, 0);
            e.field_6037 = true;
        }
        // Pillars are placed on the band's middle radius: 8 for the inner disc, 12 for the middle
        // band, 16 for the outer one.
        int n = i == 1 ? 12 : i == 2 ? 16 : 8;
        double mid = (r0 + r1) * 0.5;
        double a0 = field_5974.method_43058() * Math.PI * 2;
        for (int p = 0; p < n; p++) {
            class_243 at = ringPoint(level, c, mid, a0 + p * Math.PI * 2 / n);
            Vfx.pillar(level, at, THORN, 4, 1.0);
            if (p % 2 == 0) Vfx.groundCrack(level, at, 2, THORN);
        }
        // The final inner hit also leaves three random patches 7 to 12 blocks out.
        if (i == 3) {
            Vfx.explosion(level, c.method_1031(0, 1, 0), THORN, 6);
            Vfx.impactFrame(level, c, 40, PINK, 0.9f);
            petals(level, chest(), 30, 0.8);
            for (int p = 0; p < 3; p++)
                addPatch(level, ringPoint(level, c, 7 + field_5974.method_43058() * 5,
                        field_5974.method_43058() * Math.PI * 2), 2.5, 240);
        }
    }

    private void sealBud(class_3218 level) {
        class_243 g = moveCenter != null ? moveCenter : feet(level);
        // Shield of 30% of max health for 122 ticks. Sealed at tick 20, it would outlast the bloom
        // at tick 140 if not broken.
        shield(method_6063() * 0.30f, 122);
        Vfx.shieldBubble(level, chest(), 2.6, THORN, 130);
        Vfx.ward(level, g, 3, FAE, 130);
        Vfx.telegraphCircle(level, g, 26, 120, THORN);
        summonCourt(level, 4, 0, false);
        bloomArmed = true;
        nextBeat = 21;
    }

    private void bloomTick(class_3218 level, int k) {
        // Runs only while armed, between ticks 21 and 139.
        if (!bloomArmed || k <= 20 || k >= 140) return;
        // If the ward breaks before tick 140, the bloom is disarmed and the move is cancelled.
        if (!warded()) { // ward broken: the bloom is cancelled
            bloomArmed = false;
            Vfx.explosion(level, chest(), FAE, 3);
            petals(level, chest(), 30, 0.8);
            Vfx.impactFrame(level, chest(), 32, 0xFFFFFF, 0.6f);
            buff(160, 1.5f, 0.6f);
            voice(level, "stagger", 4.0f);
            stopTriggeredAnim("action", "last_bloom");
            cancelMove(level, 30);
            return;
        }
        if (k >= nextBeat) {
            class_243 g = moveCenter != null ? moveCenter : feet(level);
            Vfx.auraRing(level, g, THORN, 2.0);
            Vfx.flare(level, brooch(), THORN.glow(), 1.4, 6);
            Vfx.flare(level, brooch(), 0xFFFFFF, 0.6, 4);
            // The beat interval shrinks from 16 to a floor of 6 as the bloom nears: k = 20 gives
            // 16, k = 80 gives 11, and k = 139 gives 16 - 9 = 7 under integer division.
            nextBeat = k + Math.max(6, 16 - (k - 20) * 10 / 120);
        }
    }

    private void bloom(class_3218 level) {
        // If the ward broke earlier, bloomArmed is already false and the bloom does nothing.
        if (!bloomArmed) return;
        bloomArmed = false;
        // Engaged players within 48 blocks are gathered first, then nearby victims within 32. The
        // linked set removes duplicates so no one is hit twice.
        Set<class_1309> hit = new LinkedHashSet<>();
        for (class_3222 p : engaged()) if (p.method_5858(this) <= 48 * 48) hit.add(p);
        hit.addAll(BossFx.victims(level, this, method_73189(), 32));
        for (class_1309 e : hit) {
            if (magic(level, e, 62)) {
                effect(e, class_1294.field_5920, 100, 1);
                effect(e, class_1294.field_5911, 200, 1);
            }
        }
        // Heals a tenth of max health.
        method_6025(method_6063() * 0.10f);
        class_243 g = moveCenter != null ? moveCenter : feet(level);
        Vfx.nova(level, g, THORN, 30);
        Vfx.impactFrame(level, g, 64, PINK, 1.0f);
        Vfx.explosion(level, chest(), FAE, 5);
        petals(level, chest(), 30, 0.9);
    }

    // ===== timed hazards =====
    private void addPatch(class_3218 level, class_243 c, double r, int life) {
        while (patches.size() >= 6) patches.remove(0);
        // Before this, the oldest patches are dropped until fewer than six remain, so at most six
        // patches exist.
        patches.add(new Patch(c, r, life));
        Vfx.groundCrack(level, c, r, THORN);
        Vfx.runeCircle(level, c, r, THORN, life, 0.01f, Vfx.Rune.GLYPH);
    }

    private void tickPatches(class_3218 level) {
        if (patches.isEmpty()) return;
        // All timers run off the boss's tick count: damage every 10 ticks, particles every 40,
        // cracks every 60.
        boolean hurt = field_6012 % 10 == 0, fx = field_6012 % 40 == 0, crack = field_6012 % 60 == 0;
        Iterator<Patch> it = patches.iterator();
        while (it.hasNext()) {
            Patch p = it.next();
            if (--p.left <= 0) {
                it.remove();
                continue;
            }
            if (hurt) {
                for (class_3222 pl : engaged()) {
                    // Only engaged players are hurt, within the patch radius plus 0.3 and 2 blocks
                    // of height. The second effect is applied only when it is missing, so standing
                    // in a patch doesn't keep renewing it.
                    if (!inBand(p.c, pl, 0, p.r + 0.3, 2)) continue;
                    if (magic(level, pl, 3)) {
                        effect(pl, class_1294.field_5909, 30, 1);
                        if (!pl.method_6059(class_1294.field_5899))
                            effect(pl, class_1294.field_5899, 40, 0);
                    }
                }
            }
            if (fx) {
                leaves(level, p.c.method_1031(0, 0.4, 0), 4, 0.2);
                Vfx.sparks(level, p.c.method_1031(0, 0.3, 0), CRIMSON, 4, 0.15, 0.15);
            }
            if (crack) Vfx.groundCrack(level, p.c, p.r, THORN);
        }
    }

    private void tickMoonfall(class_3218 level) {
        // Free moonfall waits while below phase 2, with nobody engaged, while staggered or
        // invulnerable, and during eclipse or last_bloom.
        if (phase() < 2 || engaged().isEmpty() || staggered() || invulnerableNow()) return;
        BossAction cur = currentMove();
        if (cur != null && (cur.anim().equals("eclipse") || cur.anim().equals("last_bloom"))) return;
        if (--moonfallTimer > 0) return;
        int base = phase() >= 3 ? 100 : 140;
        // The interval is 140 ticks, or 100 from phase 3. Enrage cuts it to 60%: 84 or 60.
        moonfallTimer = enraged() ? Math.round(base * 0.6f) : base;
        class_3222 p = engaged().get(field_5974.method_43048(engaged().size()));
        // A random engaged player is predicted 30 ticks ahead, matching the 30-tick delay before
        // the column falls.
        class_243 pt = spotGround(level, predict(p, 30));
        Vfx.telegraphCircle(level, pt, 2.5, 30, MOON);
        int epoch = hazardEpoch;
        schedule(30, () -> {
            if (epoch != hazardEpoch || !method_5805()) return;
            for (class_1309 e : column(level, pt, 2.5, 10)) {
                if (magic(level, e, 18)) effect(e, class_1294.field_5912, 60, 0);
            }
            Vfx.pillar(level, pt, MOON, 14, 1.2);
            Vfx.impact(level, pt, MOON, 0.9);
        });
    }

    private class_243 pickCageCenter(class_3218 level) {
        // The home position is used when it lies within 24 blocks, dropped to the ground below it
        // where that can be found. Otherwise the cage centres on the boss's feet.
        class_2338 h = home();
        if (h != null) {
            class_243 hc = class_243.method_24955(h);
            if (hc.method_1022(method_73189()) <= 24) {
                class_243 g = groundBelow(level, hc.field_1352, hc.field_1351 + 2, hc.field_1350, 8);
                return g != null ? g : hc;
            }
        }
        return feet(level);
    }

    private void raiseCage(class_3218 level) {
        // A centre chosen earlier, for example on the phase change, is kept; a new one is picked
        // only when none is set.
        class_243 c = cageCenter != null ? cageCenter : pickCageCenter(level);
        cageCenter = c;
        cageRadius = 22;
        cageUp = true;
        cagePending = false;
        for (int n = 0; n < 16; n++)
            Vfx.groundCrack(level, ringPoint(level, c, cageRadius, n * Math.PI * 2 / 16), 2.2, THORN);
        cageFx(level, c);
    }

    private void tickCage(class_3218 level) {
        if (phase() < 3) return;
        if (!cageUp) {
            // In phase 3 the cage rises again by itself once it is down and not pending, as soon
            // as someone is engaged, for example after clearHazards.
            if (!cagePending && !engaged().isEmpty()) {
                cageCenter = pickCageCenter(level);
                raiseCage(level);
            }
            return;
        }
        class_243 c = cageCenter;
        if (c == null) {
            cageUp = false;
            return;
        }
        if (cageRadius > 13) cageRadius = Math.max(13, cageRadius - 0.005);
        if (field_6012 % 10 == 0) {
            for (class_3222 p : engaged()) {
                double dx = p.method_23317() - c.field_1352, dz = p.method_23321() - c.field_1350;
                double h = Math.sqrt(dx * dx + dz * dz);
                // Every 10 ticks, each engaged player beyond the radius takes damage and a slow,
                // and is pushed 0.6 back toward the centre.
                if (h <= cageRadius) continue;
                magic(level, p, 4);
                effect(p, class_1294.field_5909, 30, 2);
                if (!p.method_6059(class_1294.field_5899)) effect(p, class_1294.field_5899, 40, 0);
                if (h > 1e-3) p.method_5762(-dx / h * 0.6, 0.2, -dz / h * 0.6);
                p.field_6037 = true;
            }
        }
        if (field_6012 % 40 == 0) cageFx(level, c);
    }

    private void cageFx(class_3218 level, class_243 c) {
        Vfx.ring(level, c.method_1031(0, 0.2, 0), THORN.glow(), cageRadius, 40);
        // Each call turns the 12 pillars by 0.26 radians, so the ring seems to rotate every 40
        // ticks.
        cageSpin += 0.26;
        for (int n = 0; n < 12; n++) {
            class_243 p = ringPoint(level, c, cageRadius, cageSpin + n * Math.PI * 2 / 12);
            Vfx.pillar(level, p, THORN, 2.2, 0.5);
            if (n % 2 == 0) leaves(level, p.method_1031(0, 1.0, 0), 3, 0.25);
        }
    }

    private void clearHazards() {
        // Minions and the current move are left alone. The epoch bump voids mines and moonfall
        // columns already scheduled.
        patches.clear();
        sanctuaries.clear();
        waves.clear();
        cageUp = false;
        cageCenter = null;
        moonfallTimer = 140;
        hazardEpoch++;
    }

    // ===== ticking & reactions =====
    @Override
    protected void method_5958(class_3218 level) {
        // The parent tick runs first. Everything below is skipped when the boss is dead or in its
        // intro.
        super.method_5958(level);
        if (!method_5805() || inIntro()) return;
        if (stepGuard > 0) stepGuard--;
        // Drop leftover invisibility when not vanished.
        if (!vanished && method_5767()) method_5648(false);

        // The forced last_bloom waits for the first tick that is neither staggered nor
        // invulnerable.
        if (bloomPending && !staggered() && !invulnerableNow()) {
            bloomPending = false;
            forceAction(level, "last_bloom");
        }
        tickStaggerDrop(level);
        tickWardFx(level);
        tickDodgeFlair(level);

        if (engaged().isEmpty()) {
            // Compared with == so the clear runs once per empty spell rather than every tick after
            // 200.
            if (++emptyTicks == 200) clearHazards();
        } else {
            emptyTicks = 0;
        }

        tickPatches(level);
        tickMoonfall(level);
        tickCage(level);
        ambient(level);
    }

    /** Eases down to the floor while staggered, with a petal burst on landing. */
    private void tickStaggerDrop(class_3218 level) {
        if (staggerDrop <= 0) return;
        if (!staggered()) {
            staggerDrop = 0;
            return;
        }
        class_243 v = method_18798();
        class_243 g = groundBelow(level, method_23317(), method_23318() + 0.5, method_23321(), 8);
        // The target height is 0.8 above the ground below. Without ground within range the gap
        // counts as zero and the drop ends at once.
        double dy = g != null ? g.field_1351 + 0.8 - method_23318() : 0;
        // The drop ends within 0.05 of the target height or when the 24-tick budget runs out.
        // Either way it halves horizontal speed and plays the landing burst.
        if (Math.abs(dy) <= 0.05 || --staggerDrop <= 0) {
            staggerDrop = 0;
            method_18800(v.field_1352 * 0.5, 0, v.field_1350 * 0.5);
            class_243 at = g != null ? g : method_73189();
            petals(level, at.method_1031(0, 0.6, 0), 24, 0.5);
            Vfx.impact(level, at, FAE, 0.8);
            return;
        }
        method_18800(v.field_1352 * 0.5, class_3532.method_15350(dy, -0.35, 0.2), v.field_1350 * 0.5);
    }

    private void tickWardFx(class_3218 level) {
        if (wardFx <= 0) return;
        if (!warded()) {
            wardFx = 0;
            return;
        }
        // With 200 ticks the bubble redraws at 180, 160 and so on down to 20; the wardFx > 0 test
        // skips the redraw on the last tick.
        if (--wardFx % 20 == 0 && wardFx > 0) Vfx.shieldBubble(level, chest(), 2.2, FAE, 24);
    }

    private void tickDodgeFlair(class_3218 level) {
        boolean d = dodging();
        // Only the first dodging tick records the start. The trail appears when the 7-tick counter
        // reaches zero.
        if (d && !wasDodging) {
            dodgeFrom = method_73189();
            dodgeTrail = 7;
            petals(level, method_73189().method_1031(0, 1.7, 0), 10, 0.35);
        }
        wasDodging = d;
        if (dodgeTrail > 0 && --dodgeTrail == 0)
            Vfx.dashTrail(level, dodgeFrom.method_1031(0, 1.7, 0), method_73189().method_1031(0, 1.7, 0), FAE);
    }

    /** Ambient particles that grow with the phase. */
    private void ambient(class_3218 level) {
        // Nothing is drawn while invisible, so the ambush vanish isn't given away.
        if (method_5767()) return;
        int t = field_6012;
        if (t % 10 == 0) petals(level, local(0, 0.3, 0), 2, 0.12);
        if (t % 50 == 0) Vfx.wisps(level, chest(), FAE, 3);
        // From phase 1, every 16 ticks, sparks come from one of two random anchor pairs, mirrored
        // left or right.
        if (phase() >= 1 && t % 16 == 0) {
            double side = field_5974.method_43056() ? 0.82 : -0.82;
            class_243 tipAt = field_5974.method_43056() ? local(side, 3.44, 0.52) : local(side * 0.56, 0.7, -1.56);
            Vfx.embers(level, tipAt, CRIMSON, 2, 0.15);
            leaves(level, tipAt, 1, 0.1);
        }
        if (phase() >= 2) {
            if (t % 50 == 25) Vfx.wisps(level, chest(), MOON, 5, 2, 50);
            if (t % 12 == 0) Vfx.glint(level, local(0, 3.69, -0.33), MOON.core(), 0.5);
        }
        if (phase() >= 3 && t % 40 == 0) {
            Vfx.auraRing(level, feet(level), THORN, 2.0);
            Vfx.embers(level, chest(), ECLIPSE.glow(), 4, 1.0);
        }
    }

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        // Bypass-tagged damage skips both the vanish and step guards and never triggers thorns.
        boolean bypass = source.method_48789(class_8103.field_42242);
        // No damage while vanished or mid-step, unless the source bypasses it.
        if (!bypass && (vanished || stepGuard > 0)) return false;
        // Thorns: while warded, direct hits from within 5 blocks strike back.
        class_1309 attacker = null;
        // Thorns need an active ward, a source that is neither the excluded type nor the excluded
        // tag, a direct hitter that is also the source entity, and a hitter within 5 blocks (25
        // squared).
        if (!bypass && warded() && !source.method_49708(class_8111.field_42330)
                && !source.method_48789(class_8103.field_42247)
                && source.method_5529() instanceof class_1309 hitter
                && source.method_5526() == hitter && hitter.method_5858(this) <= 25) {
            attacker = hitter;
        }
        // Thorns fire only after the parent has decided the hit landed, and only on a living
        // attacker.
        boolean landed = super.method_64397(level, source, amount);
        if (landed && attacker != null && attacker.method_5805()) thorns(level, attacker);
        return landed;
    }

    private void thorns(class_3218 level, class_1309 attacker) {
        int now = field_6012;
        Integer last = thornsHit.get(attacker.method_5628());
        // At most one reply per attacker every 10 ticks. Once the map holds more than 32 entries,
        // entries older than 200 ticks are removed.
        if (last != null && now - last < 10) return;
        thornsHit.put(attacker.method_5628(), now);
        if (thornsHit.size() > 32) thornsHit.entrySet().removeIf(e -> now - e.getValue() > 200);
        attacker.method_64397(level, method_48923().method_48818(this), dmg(5));
        effect(attacker, class_1294.field_5899, 60, 0);
        // The attacker is pushed 0.5 flat away from the boss with 0.15 lift; none when the two
        // stand in the same spot.
        class_243 away = attacker.method_73189().method_1020(method_73189()).method_61890();
        if (away.method_1027() > 1e-4) {
            away = away.method_1029().method_1021(0.5);
            attacker.method_5762(away.field_1352, 0.15, away.field_1350);
            attacker.field_6037 = true;
        }
        Vfx.claw(level, attacker.method_73189().method_1031(0, attacker.method_17682() * 0.6, 0),
                yawTo(attacker.method_23317(), attacker.method_23321()), 0, 1.2, THORN);
    }

    @Override
    protected void onPhaseChange(class_3218 level, int phase) {
        // Vanish, the step guard and the beam are cut so no move state survives into the new
        // phase.
        clearVanish();
        stepGuard = 0;
        beaming = false;
        Vfx.chargeUp(level, chest(), phase == 1 ? THORN : phase == 2 ? MOON : ECLIPSE, 28);
        if (phase == 2) {
            // Phase 2 puts eclipse on a 300-tick cooldown and brings the first free moonfall
            // forward to 100 ticks.
            setCooldown("eclipse", 300);
            moonfallTimer = 100;
            Vfx.embers(level, local(0, 3.3, 0.3), MOON.glow(), 20, 0.6);
        } else if (phase >= 3) {
            setCooldown("thornbloom_cataclysm", 400);
            setCooldown("wild_hunt", 60);
            // The cage centre is chosen here, but cagePending holds tickCage off until raiseCage
            // runs.
            cageCenter = pickCageCenter(level);
            cagePending = true;
        }
    }

    @Override
    protected void phaseBurst(class_3218 level, int phase) {
        class_243 g = feet(level);
        if (phase == 1) {
            BossFx.slam(level, this, g, 7, 10, 1.6);
            Vfx.explosion(level, chest(), THORN, 3.5);
            Vfx.groundCrack(level, g, 8, THORN);
            petals(level, waist(), 30, 0.8);
            // Four patches at 45, 135, 225 and 315 degrees, 7 to 11 blocks out.
            for (int n = 0; n < 4; n++)
                addPatch(level, ringPoint(level, g, 7 + field_5974.method_43058() * 4,
                        Math.toRadians(45 + 90 * n)), 2.5, 240);
            summonCourt(level, 2, 2, false);
            Vfx.shake(level, method_73189(), 40, 1.0, 16);
        } else if (phase == 2) {
            BossFx.knockback(level, this, g, 8, 1.4);
            Vfx.nova(level, chest(), MOON, 10);
            Vfx.pillar(level, g, MOON, 24, 1.6);
            Vfx.radialFlash(level, chest(), 40, 0xFFFFFF, 0.5f);
            summonCourt(level, 4, 0, false);
        } else {
            BossFx.slam(level, this, g, 8, 14, 2.0);
            Vfx.heavyImpact(level, g, ECLIPSE, 2.0);
            Vfx.impactFrame(level, chest(), 40, PINK, 0.8f);
            // Phase 3 raises the cage directly, using the centre onPhaseChange stored.
            raiseCage(level);
            summonCourt(level, 3, 2, false);
        }
    }

    @Override
    protected void onStagger(class_3218 level) {
        // Start the descent to the floor.
        staggerDrop = 24;
        // The same resets as a phase change, so a stagger ends vanish, the step guard and any beam
        // sweep.
        clearVanish();
        stepGuard = 0;
        beaming = false;
    }

    @Override
    protected void onEnrage(class_3218 level) {
        Vfx.auraRing(level, feet(level), THORN, 3.0);
        Vfx.nova(level, chest(), THORN, 5);
        summonCourt(level, 0, 1, false);
    }

    @Override
    protected void desperation(class_3218 level) {
        // Only raises the flag; the tick override starts last_bloom at the first tick the boss is
        // free to act.
        bloomPending = true;
    }

    // ===== intro / death cinematics =====
    @Override
    protected void onIntroTick(class_3218 level, int left) {
        // left counts down, so t runs upward from 0, and the cues at 24, 60, 84, 108 and 120 fire
        // in order.
        int t = introTicks() - 1 - left;
        if (t == 0) {
            Vfx.runeCircle(level, feet(level), 5, FAE, 140, 0.02f, Vfx.Rune.ARCANE);
            Vfx.beam(level, method_73189().method_1031(0, 28, 0), method_73189().method_1031(0, 1, 0),
                    MOON, 1.0, 60);
        }
        if (t < 60 && t % 4 == 0) petals(level, local(0, 1.2, 0), 3, 0.25);
        if (t % 20 == 0) Vfx.auraRing(level, feet(level), FAE, 2.0);
        if (t == 24) Vfx.wisps(level, chest(), MOON, 6, 2, 60);
        else if (t == 60) {
            Vfx.nova(level, chest(), FAE, 4);
            petals(level, chest(), 30, 0.7);
            Vfx.flash(level, method_73189(), 32, 0xFFE0F4, 0.35f);
        } else if (t == 84) {
            class_243 right = class_243.method_1030(0, method_36454() + 90);
            Vfx.streaks(level, chest(), right.method_1021(2.5), FAE, 8);
            Vfx.streaks(level, chest(), right.method_1021(-2.5), FAE, 8);
            Vfx.wisps(level, chest(), FAE, 8, 2.5, 50);
        } else if (t == 108) Vfx.glint(level, eyes(), FAE.core(), 1.0);
        else if (t == 120) {
            class_243 g = feet(level);
            Vfx.shockwave(level, g, FAE, 6);
            BossFx.knockback(level, this, g, 6, 1.0);
            Vfx.runeCircle(level, g, 3, MOON, 30, 0.08f, Vfx.Rune.ASTRAL);
            Vfx.shake(level, method_73189(), 40, 0.6, 12);
        }
    }

    @Override
    protected void onDeathTick(class_3218 level, int tick) {
        int t = tick - 1;
        if (t == 0) {
            // The court falls with her.
            clearHazards();
            for (RealmMob m : myMinions(level, 40)) {
                petals(level, m.method_73189().method_1031(0, m.method_17682() * 0.5, 0), 8, 0.3);
                Vfx.smoke(level, m.method_73189().method_1031(0, 0.5, 0), PINK, 4, 0.4, 0.8);
                m.method_31472();
            }
            Vfx.impactFrame(level, chest(), 40, 0xFFD0F0, 0.7f);
        }
        class_243 v = method_18798();
        class_243 floor = groundBelow(level, method_23317(), method_23318() + 0.5, method_23321(), 8);
        // For the first 50 ticks the body settles toward 0.9 above the floor at no more than 0.09
        // per tick; after that it only drifts, with horizontal speed halved each tick.
        double dy = floor != null && t < 50 ? floor.field_1351 + 0.9 - method_23318() : 0;
        method_18800(v.field_1352 * 0.5, class_3532.method_15350(dy, -0.09, 0.09), v.field_1350 * 0.5);
        if (t >= 6 && t <= 24 && t % 3 == 0) {
            Vfx.sparks(level, chest(), FAE.glow(), 6, 0.3, 0.18);
            Vfx.shards(level, chest(), PINK, 6, 0.35);
        }
        if (t == 40) Vfx.impact(level, spotGround(level, local(0.25, 0, 1.35)), FAE, 0.8);
        if (t >= 24 && t <= 52 && t % 4 == 0) {
            petals(level, local(1.2, 3, -0.3), 3, 0.2);
            petals(level, local(-1.2, 3, -0.3), 3, 0.2);
        }
        if (t >= 52 && t <= 80 && t % 6 == 0) Vfx.wisps(level, chest(), MOON, 3, 1.2, 40);
        if (t >= 80 && t <= 124 && t % 3 == 0) {
            petals(level, local(0, 1.4, 0), 6, 0.35);
            Vfx.smoke(level, local(0, 1.2, 0), PINK, 3, 0.6, 1.0);
        }
        if (t == 132) {
            Vfx.pillar(level, feet(level), MOON, 24, 1.4);
            Vfx.nova(level, chest(), FAE, 5);
            Vfx.radialFlash(level, chest(), 40, 0xFFE8F6, 0.5f);
        } else if (t == 138) Vfx.flash(level, method_73189(), 40, 0xFFFFFF, 0.4f);
    }

    // ===== animations =====
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        // One held animation per phase. The additive controller picks the entry for the phase
        // clamped to 0–3 on every frame.
        for (int n = 0; n < 4; n++) looks[n] = holdAnim("look_" + n);
        controllers.add(new AnimationController<>("look", 0, test ->
                test.setAndContinue(looks[class_3532.method_15340(phase(), 0, 3)])).additiveAnimations());
    }

    @Override protected class_3414 roarSound() { return SOUNDS.roar(); }
    @Override protected class_3414 method_5994() { return SOUNDS.ambient(); }
    @Override protected class_3414 method_6011(class_1282 source) { return SOUNDS.hurt(); }
    @Override protected class_3414 method_6002() { return SOUNDS.death(); }
}
