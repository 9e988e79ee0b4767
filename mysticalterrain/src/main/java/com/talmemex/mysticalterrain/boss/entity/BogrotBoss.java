/*
 * Runs a swamp-hag boss on top of MysticalBoss. defineActions registers each move as a BossAction,
 * and each move's start, tick, hit and end callbacks call the private helpers below. The per-tick
 * update in method_5958 advances the simulations the boss owns itself. Projectiles are Glob
 * objects in a capped list, moved and collision-tested each tick. Hazard pools, rot stacks and hex
 * timers live in per-boss collections that are checked on fixed tick cadences. Many moves snapshot
 * aim points or directions during their warning ticks into fields, and their later hits read those
 * snapshots, so each strike lands where its warning was drawn.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.RealmMob;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_11368;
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
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5132;
import net.minecraft.class_6880;
import net.minecraft.class_8103;
import net.minecraft.class_8111;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Bogrot, a swamp hag boss: claws and grabs up close, bile, hexes and wisps at
 * range, hazard pools, summons, and a forced finisher in the last phase.
 * Standing in water or in her own pools heals her.
 */
public class BogrotBoss extends MysticalBoss {
    /**
     * Sound set keyed by the same "bogrot" id passed to the super constructor; the roar, ambient,
     * hurt and death hooks at the end all read from it.
     */
    private static final BossSounds SOUNDS = BossSounds.of("bogrot");
    /**
     * Main palette for claws, mud and mire effects; TOX colours bile, retch and rot, and palOf
     * maps each glob kind onto one of these palettes.
     */
    private static final Vfx.Palette P = Vfx.Palette.MIRE;
    private static final Vfx.Palette TOX = Vfx.Palette.TOXIC;
    /** Hex colours, used by Hex of the Crone and the hex marks. */
    private static final Vfx.Palette HEX = new Vfx.Palette(0xF2E0FF, 0xA45CFF, 0x24142E)
            .withDebris(Vfx.Debris.LEAF);
    /** Cold lantern light: witchfire and marsh wisps. */
    private static final Vfx.Palette WISP = new Vfx.Palette(0xFFFBD0, 0xC8F040, 0x2A3418)
            .withDebris(Vfx.Debris.ASH);
    /**
     * Block-particle option built once from a block state and reused by the dive, lunge, hunger,
     * hands, intro and death effects.
     */
    private static final class_2388 MUD = new class_2388(
            class_2398.field_11217, class_2246.field_37576.method_9564());
    /** Root particles for stomps and bursts. */
    private static final class_2388 ROOTS = new class_2388(
            class_2398.field_11217, class_2246.field_37546.method_9564());
    /**
     * Straight-up direction, used for streaks that shoot vertically off a point.
     */
    private static final class_243 UP = new class_243(0, 1, 0);

    /** Synced look stage (0-3), driving the additive form animation. */
    private static final class_2940<Integer> FORM =
            class_2945.method_12791(BogrotBoss.class, class_2943.field_13327);

    /**
     * Pool kinds: BILE pools do 2 damage, poison and slow rot gain; BLACK pools do 1.5 and slow.
     * mend heals her double while she stands in any BLACK pool.
     */
    private static final int BILE = 0, BLACK = 1;                    // pool kinds
    /**
     * Glob kinds, switched on in palOf, the trail switch in tickGlobs and globHit; G_BILE is the
     * only kind spawned with a landing point.
     */
    private static final int G_BILE = 0, G_WISP = 1, G_HEX = 2,
            G_MARSH = 3, G_RETCH = 4;                                // glob kinds

    /** Per-lash thorn-lash fan angles (degrees off the aim), sampled on warning. */
    private static final float[] LASH_YAW = {-18, 18, -6, 6};
    /** Per-shot retch angles (degrees off the aim line), snapshotted on warning. */
    private static final float[] RETCH_YAW = {0, -2.5f, 2.5f};

    /**
     * Hitbox size as constants; arc, line and trample measure from her centre and add only the
     * target's half-width, not hers.
     */
    public static final float WIDTH = 2.6F;
    public static final float HEIGHT = 4.8F;
    public static final boolean FIRE_IMMUNE = false;

    /** A simulated projectile, advanced each tick. */
    private static final class Glob {
        /**
         * kind picks trail, palette and contact effect; life is the tick budget that age is
         * compared against.
         */
        final int kind;
        class_243 pos, vel;
        final int life;
        /**
         * gravity is subtracted from vertical velocity each tick; homing is the blend fraction
         * toward speed times the unit direction to the target, so 0 means no steering.
         */
        double gravity, homing, speed;
        /**
         * Sphere radius for the swept body test; each spawner sets its own (0.7 to 2.4).
         */
        double radius = 1.0;
        /**
         * age counts ticks flown; born holds the spawn tick so tickGlobs does not move a glob on
         * the tick it was added.
         */
        int age, born;
        @Nullable class_1309 target;     // homing target
        /**
         * A glob with a landing point skips every block and body check and only waits for age to
         * reach life.
         */
        @Nullable class_243 landing;     // bile only: bursts here when its life runs out

        Glob(int kind, class_243 pos, class_243 vel, int life) {
            this.kind = kind;
            this.pos = pos;
            this.vel = vel;
            this.life = life;
        }
    }

    /**
     * A ground hazard that lasts until {@code end} and hurts players standing in it.
     */
    private record Pool(class_243 at, double r, int kind, int end) {}

    /**
     * Live projectiles, oldest first; addGlob drops the front entry once 24 are held.
     */
    private final List<Glob> globs = new ArrayList<>();
    /**
     * Active hazards, oldest first; pool() drops the front entry once 10 are held.
     */
    private final List<Pool> pools = new ArrayList<>();
    /** Player -> {rot stacks, tick of the last stack}. */
    private final Map<UUID, int[]> rotStacks = new HashMap<>();
    /** Entity -> tick when the hex wears off. */
    private final Map<UUID, Integer> hexedUntil = new HashMap<>();
    /** Entity ids already trampled by the current Drowned Lunge. */
    private final Set<Integer> trampled = new HashSet<>();
    /** Snapshotted thorn-lash directions, one per lash. */
    private final class_243[] lashDirs = new class_243[4];
    /** Snapshotted retch aim points, one per shot. */
    private final class_243[] retchAims = new class_243[3];
    /** Snapshotted Black Tide geyser points. */
    private final List<class_243> geysers = new ArrayList<>();
    /** Snapshotted ripple pillar spots for the middle and outer rings. */
    private final List<class_243> rippleMid = new ArrayList<>();
    /**
     * Filled together with rippleMid in rippleMarks and read back by ripple for hits 1 and 2.
     */
    private final List<class_243> rippleOuter = new ArrayList<>();
    /** Snapshotted drowned-hand spots, one list per wave. */
    private final List<List<class_243>> hands = List.of(new ArrayList<>(), new ArrayList<>(),
            new ArrayList<>(), new ArrayList<>());
    /**
     * Centre of the current Festering Ripples, snapshotted at tick 4 so all three rings detonate
     * around where she stood then, even if she moves.
     */
    private class_243 rippleCenter = class_243.field_1353;
    /** Lunge start and dive / strangle targets, snapshotted for the strike to read. */
    private class_243 lungeFrom = class_243.field_1353, diveAt = class_243.field_1353, strangleAt = class_243.field_1353;

    private boolean submerged;            // mire dive: only invulnerability-bypassing damage lands
    private boolean pouncing;             // a pounce leap in flight
    private @Nullable class_1309 grabbed;  // whoever the hag holds in her grasp
    private float grabDamage;             // damage taken while holding; enough breaks the grip
    private boolean wasWarded;            // whether the shroud was up last tick
    private float committedYaw;           // yaw held through commitYaw windows
    /**
     * Countdowns for the phase hazards, lowered by 1 (or 1.67 enraged) per tick in hazards() and
     * reset to their period when they reach zero; phaseBurst shortens tideTimer and wispTimer.
     */
    private float bloomTimer = 300f, tideTimer = 400f, wispTimer = 160f;
    private int wispRobin;                // alternates wisp targets
    private int lonely;                   // ticks without a target
    /**
     * minionCheck starts at -100, so the first countMinions call always recounts instead of
     * returning the zero defaults.
     */
    private int minionCheck = -100, thralls, leeches;  // cached living-minion counts

    /** Attribute builder for this boss's entity type. */
    public static class_5132.class_5133 attributes() {
        return MysticalBoss.bossAttributes(980.0, 16.0, 0.22, 16.0);
    }

    /**
     * Passes the same "bogrot" id used for SOUNDS.
     */
    public BogrotBoss(class_1299<? extends class_1588> type, class_1937 level) {
        super(type, level, "bogrot", class_1259.class_1260.field_5785);
    }

    @Override protected boolean v2() { return true; }

    @Override public float defense() { return 0.42f; }

    @Override public int bossLevel() { return 64; }

    /**
     * Three thresholds give four phases, 0 to 3; phase() is compared against these indices in
     * moves, hazards and the form stage.
     */
    @Override protected float[] phaseThresholds() { return new float[] {0.75f, 0.5f, 0.25f}; }

    /**
     * Poise ceiling scales with method_6063(): if that is 980, it is 137.2 in phases 0 and 1 and
     * 98 from phase 2 on.
     */
    @Override public float poiseMax() { return method_6063() * (phase() >= 2 ? 0.10f : 0.14f); }

    @Override public int enrageTicks() { return 7200; }  // 6 min

    @Override protected double runSpeed() { return 1.55; }

    @Override protected double preferredDistance() { return 5.0; }

    @Override protected boolean canDodge() { return true; }

    @Override protected boolean preferBlink() { return true; }

    // Untouchable while submerged in the mire.
    @Override protected boolean immune() { return submerged; }

    @Override public int introTicks() { return 140; }

    @Override public int deathTicks() { return 150; }

    // ---- data / anim ----

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        // Registers FORM with 0, so the form layer plays form_0 until a phase change or load
        // writes another stage.
        builder.method_56912(FORM, 0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        // One additive form_<n> loop layered over the base animations, picked
        // from the synced FORM.
        RawAnimation[] forms =
                java.util.stream.IntStream.range(0, 4)
                        .mapToObj(i -> loopAnim("form_" + i)).toArray(RawAnimation[]::new);
        // The synced FORM value is bounded to 0-3 before it indexes forms, so any stored value
        // still picks one of the four loops; 6 is passed as this controller's transition length.
        controllers.add(new AnimationController("form", 6, test -> test
                .setAndContinue(forms[class_3532.method_15340(field_6011.method_12789(FORM), 0, 3)]))
                .additiveAnimations());
    }

    @Override
    protected void method_5749(class_11368 input) {
        // Runs after super so phase() already reflects the loaded state when FORM is written;
        // without this, a reloaded boss would show form_0 in a late phase.
        super.method_5749(input);
        // Form follows phase, so a reload restores her look from the loaded phase.
        this.field_6011.method_12778(FORM, Math.min(3, phase()));
    }

    // ---- geometry ----

    private class_243 facing() { return class_243.method_1030(0, method_36454()); }

    /**
     * Flat direction for a yaw with zero pitch; side() passes her yaw + 90 to get her right-hand
     * direction.
     */
    private static class_243 dirOf(float yaw) { return class_243.method_1030(0, yaw); }

    /**
     * Point dist blocks ahead along her yaw and up blocks above her position; mouth, eyes, maw and
     * vineRoot are fixed offsets through it, so they turn with her.
     */
    private class_243 front(double dist, double up) {
        return method_73189().method_1019(facing().method_1021(dist)).method_1031(0, up, 0);
    }

    /**
     * right offsets to her side and fwd along her facing; negative right goes left and negative
     * fwd goes behind, which is how the rear lash and the sac effects sit behind her.
     */
    private class_243 side(double right, double fwd, double up) {
        return method_73189().method_1019(dirOf(method_36454() + 90).method_1021(right))
                .method_1019(facing().method_1021(fwd)).method_1031(0, up, 0);
    }

    /** Where spit and belches leave her. */
    private class_243 mouth() { return front(1.4, 3.25); }

    /** Her eyes, used for flares. */
    private class_243 eyes() { return front(1.45, 3.65); }

    /**
     * Closer and lower than mouth(); the embrace charge, bite flash, form smoke and death sputter
     * anchor here.
     */
    private class_243 maw() { return front(0.8, 2.7); }

    /** Point her vines grow from. */
    private class_243 vineRoot() { return front(0.2, 3.4); }

    /** Her lanterns, one each side above her. */
    private class_243 lantern(boolean left) { return side(left ? -0.75 : 0.75, 0.65, 4.7); }

    /** A body's centre (half its height up). */
    private static class_243 mid(class_1309 e) {
        return e.method_73189().method_1031(0, e.method_17682() * 0.5, 0);
    }

    /** Snaps a point to the ground below it, or returns it unchanged. */
    private static class_243 onGround(class_3218 level, class_243 p) {
        // When BossFx.ground returns null the raw point comes back, so callers can get a point
        // that is still in the air.
        class_243 g = BossFx.ground(level, p.field_1352, p.field_1351, p.field_1350);
        return g != null ? g : p;
    }

    /**
     * Horizontal distance only; ringHit and the pool checks add their own vertical bounds because
     * this ignores height.
     */
    private static double flatDist(class_243 a, class_243 b) {
        double dx = b.field_1352 - a.field_1352, dz = b.field_1350 - a.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Returns the zero vector when both points share x and z (squared length under 1e-6), rather
     * than normalising a zero-length vector.
     */
    private static class_243 flat(class_243 from, class_243 to) {
        class_243 d = new class_243(to.field_1352 - from.field_1352, 0, to.field_1350 - from.field_1350);
        return d.method_1027() < 1.0E-6 ? class_243.field_1353 : d.method_1029();
    }

    /**
     * Outward push from a point to a body; when the body stands right on the point it falls back
     * to her facing, so knockback never comes out zero.
     */
    private class_243 away(class_243 from, class_1309 e) {
        class_243 d = flat(from, e.method_73189());
        return d.method_1027() < 1.0E-6 ? facing() : d;
    }

    /**
     * Angle from the two flat offsets converted to a degree yaw with a -90 shift, the form faceTo
     * and the thorn lashes pass to the yaw setters and to dirOf.
     */
    private static float yawTo(class_243 from, class_243 to) {
        return (float) (class_3532.method_15349(to.field_1350 - from.field_1350,
                to.field_1352 - from.field_1352) * 57.2957763671875) - 90.0f;
    }

    /** Turns body, head and yaw to face a point. */
    private void faceTo(class_243 at) {
        // Points within 0.01 blocks horizontally are ignored, where the angle would be
        // meaningless.
        if (flatDist(method_73189(), at) < 0.01) return;
        float yaw = yawTo(method_73189(), at);
        // All three yaw setters get the same value so body, head and the remaining yaw agree.
        this.method_36456(yaw);
        this.method_5636(yaw);
        this.method_5847(yaw);
    }

    /** Records her yaw at {@code from} and holds it through {@code (from, to]}. */
    private void commitYaw(int t, int from, int to) {
        // At tick from it snapshots her current yaw; on every later tick up to to it rewrites all
        // three yaw setters, so tracking can't turn her mid-swing. Example: willow_lash calls (t,
        // 4, 10), so the yaw when the cone is drawn at tick 4 is still the yaw its hit at 0.5
        // (tick 10) reads.
        if (t == from) committedYaw = method_36454();
        else if (t > from && t <= to) {
            this.method_36456(committedYaw);
            this.method_5636(committedYaw);
            this.method_5847(committedYaw);
        }
    }

    /**
     * Utility multiplier: in phase 3 melee moves get 1.3 and ranged moves 0.8; every other phase
     * gets 1.
     */
    private float frenzy(boolean melee) {
        return phase() == 3 ? (melee ? 1.3f : 0.8f) : 1f;
    }

    // ---- small helpers ----

    /** Applies an effect with the boss as its source. */
    private void afflict(class_1309 e, class_6880<class_1291> effect, int ticks, int amplifier) {
        e.method_37222(new class_1293(effect, ticks, amplifier), this);
    }

    /**
     * Sorts a copy of engaged() so the caller's list is not reordered, ascending by method_5858 to
     * her, and returns at most max entries as a view of that copy.
     */
    private List<class_3222> nearest(int max) {
        List<class_3222> list = new ArrayList<>(engaged());
        list.sort((a, b) -> Double.compare(a.method_5858(this), b.method_5858(this)));
        return list.size() > max ? list.subList(0, max) : list;
    }

    /** Whether a hex is still on this entity. */
    private boolean hexed(class_1309 e) {
        // Hexed while the stored tick is still ahead: stored 160 means hexed through tick 159 and
        // not at 160. An absent entry counts as not hexed.
        Integer until = hexedUntil.get(e.method_5667());
        return until != null && until > field_6012;
    }

    /** Scaled damage, 20% more against hexed targets. */
    private float hit(class_1309 e, float base) {
        // Example: if dmg(16) gives 20, a hexed body takes 24.
        return dmg(base) * (hexed(e) ? 1.2f : 1f);
    }

    /**
     * Damages as a mob attack; if it lands, applies the push with an optional
     * upward toss.
     */
    private boolean smite(class_3218 level, class_1309 e, float amount, class_243 push, double up) {
        // A rejected damage call returns false before any push, so knockback and each caller's
        // follow-up effects only follow a landed hit. The push applies only when it has some
        // horizontal length or up is positive, and field_6037 is set as after every velocity
        // change here.
        if (!e.method_64397(level, method_48923().method_48812(this), amount)) return false;
        if (push.method_1027() > 1.0E-6 || up > 0) {
            e.method_5762(push.field_1352, up, push.field_1350);
            e.field_6037 = true;
        }
        return true;
    }

    /** {@code smite} at the hex-scaled dose. */
    private boolean deal(class_3218 level, class_1309 e, float base, class_243 push, double up) {
        return smite(level, e, hit(e, base), push, up);
    }

    /** Breaks a raised shield: puts it on cooldown for players and stops the block. */
    private void guardBreak(class_3218 level, class_1309 e, int ticks) {
        // Nothing happens unless method_6039 holds for the body; for players the method_62821
        // stack gets a cooldown of ticks (40 from the grasp, 100 from the verdict) before
        // method_6021 runs.
        if (!e.method_6039()) return;
        class_1799 s = e.method_62821();
        if (s != null && e instanceof class_1657 player)
            player.method_7357().method_62835(s, ticks);
        e.method_6021();
        Vfx.shards(level, e.method_33571(), 0xFFFFFF, 12, 0.5);
        Vfx.glint(level, e.method_33571(), P.core(), 1.6);
    }

    /** Living candidates inside a box, excluding bosses and creative or spectator players. */
    private List<class_1309> near(class_3218 level, class_238 box) {
        // The filter shared by every area query, so no move ever hits her or another MysticalBoss.
        return level.method_8390(class_1309.class, box,
                e -> e != this && e.method_5805() && !(e instanceof MysticalBoss)
                        && !(e instanceof class_1657 pl && (pl.method_68878() || pl.method_7325())));
    }

    /** Living bodies within a flat sector of forward reach and half-angle. */
    private List<class_1309> arc(class_3218 level, float yaw, double reach, float halfAngle) {
        // Box query around her, then a flat test: the centre must lie within reach plus half the
        // body's width, and either within 1 block of her or at a cosine to the aim of at least
        // cos(halfAngle). Example: halfAngle 65 gives cos ≈ 0.42, so a body 60° off the aim (0.5)
        // is hit and one 70° off (≈ 0.34) is not.
        class_243 o = method_73189();
        class_243 f = dirOf(yaw);
        double cos = Math.cos(Math.toRadians(halfAngle));
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : near(level,
                new class_238(o, o).method_1009(reach + 1, 0, reach + 1)
                        .method_1012(0, 5.5, 0).method_1012(0, -2.0, 0))) {
            double dx = e.method_23317() - o.field_1352, dz = e.method_23321() - o.field_1350;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > reach + e.method_17681() * 0.5) continue;
            // The under-1-block case takes bodies standing inside her, where the direction to them
            // says little.
            if (d < 1.0 || (dx * f.field_1352 + dz * f.field_1350) / d >= cos) out.add(e);
        }
        return out;
    }

    /** Living bodies within a corridor from {@code from} along {@code dir}. */
    private List<class_1309> line(class_3218 level, class_243 from, class_243 dir,
                                  double length, double halfWidth) {
        // Only the horizontal part of dir counts; a vertical or zero dir falls back to her facing.
        // s is distance along the corridor and off is sideways distance from its centre line.
        class_243 d = new class_243(dir.field_1352, 0, dir.field_1350);
        d = d.method_1027() < 1.0E-6 ? facing() : d.method_1029();
        class_243 to = from.method_1019(d.method_1021(length));
        class_238 box = new class_238(from, to).method_1009(halfWidth + 1, 0, halfWidth + 1)
                .method_1012(0, 5, 0).method_1012(0, -2, 0);
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : near(level, box)) {
            double rx = e.method_23317() - from.field_1352, rz = e.method_23321() - from.field_1350;
            double s = rx * d.field_1352 + rz * d.field_1350;
            double off = Math.abs(rx * d.field_1350 - rz * d.field_1352);
            // Accepts from 0.5 behind the start to 0.3 past the end, and off up to halfWidth plus
            // half the body's width. Example: length 10, halfWidth 0.9, a 0.6-wide body 1.1 to the
            // side at s = 5 is in, since 1.1 ≤ 1.2.
            if (s >= -0.5 && s <= length + 0.3 && off <= halfWidth + e.method_17681() * 0.5)
                out.add(e);
        }
        return out;
    }

    /** Bodies in the flat ring from r0 to r1 around c. */
    private List<class_1309> ringHit(class_3218 level, class_243 c, double r0, double r1) {
        List<class_1309> out = new ArrayList<>();
        // Both radius bounds are inclusive and height must be within 2.5 of the centre's; a body
        // exactly 4 out is inside both ripple ring 0 (0-4) and ring 1 (4-8).
        for (class_1309 e : near(level, new class_238(c, c).method_1009(r1 + 1, 2.5, r1 + 1))) {
            double d = flatDist(c, e.method_73189());
            if (d >= r0 && d <= r1 && Math.abs(e.method_23318() - c.field_1351) < 2.5) out.add(e);
        }
        return out;
    }

    /** Column over a point, for vine strikes. */
    private List<class_1309> column(class_3218 level, class_243 base, double r, double height) {
        List<class_1309> out = new ArrayList<>();
        // After the box query only horizontal distance is tested, against r + 0.3; vertical reach
        // comes from the query box alone.
        for (class_1309 e : near(level, new class_238(base, base).method_1009(r + 1, 0, r + 1)
                .method_1012(0, height, 0).method_1012(0, -1, 0)))
            if (flatDist(base, e.method_73189()) <= r + 0.3) out.add(e);
        return out;
    }

    /**
     * Targets touched by a sphere of radius r moving from {@code a} to {@code b}
     * this tick, so a fast glob can't pass through a body between ticks.
     */
    private List<class_1309> swept(class_3218 level, class_243 a, class_243 b, double r) {
        // The box spans the whole segment grown by r; sweepT then drops bodies the path never
        // comes within r of.
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : near(level, new class_238(a, b).method_1014(r)))
            if (sweepT(a, b, e.method_5829(), r) >= 0) out.add(e);
        return out;
    }

    /** The earliest t∈[0,1] the path (a→b swept by radius r) is within r of the box, or -1. */
    private static double sweepT(class_243 a, class_243 b, class_238 box, double r) {
        double r2 = r * r;
        if (box.method_49271(a) <= r2) return 0;  // already touching at the start
        // Distance from the segment to the box is convex, so ternary-search its minimum.
        double lo = 0, hi = 1;
        // Each round keeps two thirds of the interval, so 24 rounds narrow it to about (2/3)^24 ≈
        // 6e-5 of the segment before the midpoint is taken as the closest approach.
        for (int i = 0; i < 24; i++) {
            double m1 = lo + (hi - lo) / 3, m2 = hi - (hi - lo) / 3;
            if (box.method_49271(a.method_35590(b, m1))
                    < box.method_49271(a.method_35590(b, m2))) hi = m2;
            else lo = m1;
        }
        double best = (lo + hi) / 2;
        // Comparing against r2 keeps everything in squared units with no square root; if even the
        // closest approach is beyond r, the path misses.
        if (box.method_49271(a.method_35590(b, best)) > r2) return -1;
        // Refine to the first crossing: [0, best] straddles it, bisect to the entry.
        lo = 0;
        hi = best;
        // 16 halvings narrow [0, best] to best/65536; hi always stays at a touching point, so the
        // returned t is one where contact is real.
        for (int i = 0; i < 16; i++) {
            double m = (lo + hi) / 2;
            if (box.method_49271(a.method_35590(b, m)) <= r2) hi = m;
            else lo = m;
        }
        return hi;
    }

    /** Pulls bodies within the radius toward her; returns who was caught. */
    private List<class_1309> pull(class_3218 level, double radius, double strength, int t,
                                  Vfx.Palette pal) {
        // Particles only on even ticks, capped at 30; both callers (radius 14 and 18) reach that
        // cap.
        class_243 c = method_73189();
        if (t % 2 == 0)
            Vfx.gather(level, c.method_1031(0, 0.8, 0), pal, radius,
                    (int) Math.min(30, radius * 3));
        List<class_1309> list = new ArrayList<>();
        for (class_1309 e : near(level, new class_238(c, c).method_1009(radius, 4, radius))) {
            // The query box is radius wide horizontally and 4 vertically; the flat distance check
            // trims its corners to a circle.
            if (flatDist(c, e.method_73189()) > radius) continue;
            list.add(e);
            class_243 to = c.method_1020(e.method_73189());
            // Bodies within 1 block of her centre are listed but get no push.
            if (to.method_1027() > 1.0) {
                class_243 v = to.method_1029().method_1021(strength);
                // The vertical push is floored at 0.05, so a body above her gets a slight lift
                // instead of being pulled down.
                e.method_5762(v.field_1352, Math.max(0.05, v.field_1351), v.field_1350);
                e.field_6037 = true;
            }
        }
        return list;
    }

    // ---- rot stacks and blooms ----

    /** Adds {@code n} rot stacks to a player; at the threshold a bloom bursts on them shortly after. */
    private void rot(class_3218 level, class_1309 e, int n) {
        // Only living server players not excluded by method_68878 or method_7325 gather stacks; n
        // ≤ 0 does nothing.
        if (!(e instanceof class_3222 sp) || n <= 0 || !sp.method_5805()
                || sp.method_68878() || sp.method_7325()) return;
        // s[0] is the stack count and s[1] the tick of the last gain, which tickRot reads for idle
        // decay.
        int[] s = rotStacks.computeIfAbsent(sp.method_5667(), k -> new int[2]);
        s[0] += n;
        s[1] = field_6012;
        // The threshold is 5 stacks, or 4 in phase 3, and the count resets before the bloom is
        // queued. Example: 4 stacks plus the hex's 2 in phase 2 gives 6 ≥ 5, so one bloom fires
        // and the extra stack is dropped.
        if (s[0] >= (phase() >= 3 ? 4 : 5)) {
            s[0] = 0;
            Vfx.flare(level, sp.method_33571(), TOX.core(), 1.6, 12);
            Vfx.gather(level, mid(sp), TOX, 1.2, 6);  // the beat to move
            // 11 ticks pass between the warning flare and the bloom.
            schedule(11, () -> bloom(level, sp));
        }
    }

    /**
     * The bloom: heavy damage, poison and slowness on the player, with a splash
     * onto other players nearby.
     */
    private void bloom(class_3218 level, class_3222 sp) {
        // Guards the delayed call: in the 11-tick wait she or the player may have died, or the
        // player may have changed level.
        if (!this.method_5805() || !sp.method_5805() || sp.method_51469() != level) return;
        // Uses a different damage-source call from smite, and dmg() directly, so hexes do not
        // raise bloom or splash damage.
        class_1282 src = this.method_48923().method_48815(this, this);
        sp.method_64397(level, src, dmg(14));
        afflict(sp, class_1294.field_5899, 100, 1);
        afflict(sp, class_1294.field_5909, 20, 3);
        // The splash reaches only other players within 3 blocks, and they are poisoned only if the
        // splash damage lands.
        for (class_1309 o : ringHit(level, sp.method_73189(), 0, 3))
            if (o != sp && o instanceof class_1657 && o.method_64397(level, src, dmg(8)))
                afflict(o, class_1294.field_5899, 60, 0);
        class_243 eye = sp.method_33571();
        Vfx.nova(level, sp.method_73189().method_1031(0, 1, 0), TOX, 2.5);
        Vfx.debris(level, eye, Vfx.Debris.LEAF, TOX.glow(), 14, 0.35);
        Vfx.flare(level, eye, TOX.core(), 2.0, 8);
    }

    /** Expires hexes and decays rot stacks; water also washes stacks off. */
    private void tickRot(class_3218 level) {
        // Every 10 ticks, drops hex entries that have expired, whose player is dead, or for whom
        // the lookup returns null, and draws a ring under each remaining hexed player.
        if (field_6012 % 10 == 0 && !hexedUntil.isEmpty()) {
            Iterator<Map.Entry<UUID, Integer>> it = hexedUntil.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> en = it.next();
                class_1657 pl = level.method_18470(en.getKey());
                if (pl != null && pl.method_5805() && en.getValue() > field_6012) {
                    Vfx.ring(level, pl.method_73189(), HEX.glow(), 1.0, 10);
                } else it.remove();
            }
        }
        // Rot is processed every 20 ticks, half as often as hexes.
        if (field_6012 % 20 != 0 || rotStacks.isEmpty()) return;
        Iterator<Map.Entry<UUID, int[]>> it = rotStacks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, int[]> en = it.next();
            class_1657 pl = level.method_18470(en.getKey());
            int[] s = en.getValue();
            if (pl == null || !pl.method_5805()) { it.remove(); continue; }
            // Idle decay takes one stack per 80 ticks without a new gain and restarts that timer;
            // method_5799 takes another each pass. Example: 3 stacks with no new hits while
            // method_5799 holds each pass are gone within 60 ticks.
            if (field_6012 - s[1] >= 80) { s[0]--; s[1] = field_6012; }  // decays idle
            if (pl.method_5799()) s[0]--;                                 // water washes rot off
            if (s[0] <= 0) { it.remove(); continue; }
            // The wisp count equals the remaining stacks, as a visible meter on the player.
            Vfx.wisps(level, pl.method_33571().method_1031(0, 0.6, 0), TOX, s[0], 0.7, 22);
        }
    }

    // ---- hazard pools ----

    private void pool(class_3218 level, class_243 at, double r, int ticks, int kind) {
        // Example: 120 ticks becomes 180 while enraged.
        int life = enraged() ? ticks * 3 / 2 : ticks;  // pools last longer while enraged
        // At 10 pools the oldest is dropped before adding; end is an absolute tick, compared
        // against the tick counter in tickPools.
        if (pools.size() >= 10) pools.remove(0);
        pools.add(new Pool(at, r, kind, field_6012 + life));
        Vfx.groundCrack(level, at, r, kind == BILE ? TOX : P);
    }

    private void tickPools(class_3218 level) {
        if (pools.isEmpty()) return;
        // Expiry is checked every tick, visuals every 20 ticks and damage every 10 ticks.
        boolean fx = field_6012 % 20 == 0, sting = field_6012 % 10 == 0;
        Iterator<Pool> it = pools.iterator();
        while (it.hasNext()) {
            Pool p = it.next();
            Vfx.Palette pal = p.kind() == BILE ? TOX : P;
            if (field_6012 >= p.end()) {
                Vfx.smoke(level, p.at(), pal.smoke(), 6, p.r() * 0.7, 1.2);
                it.remove();
                continue;
            }
            if (fx) {
                Vfx.aura(level, p.at(), pal, p.r());
                Vfx.smoke(level, p.at(), pal.smoke(), 3, p.r() * 0.6, 1.0);
            }
            // Only engaged players are stung. Inside means strictly less than r away horizontally
            // and at most 2 blocks off vertically.
            if (!sting) continue;
            for (class_3222 pl : engaged()) {
                if (flatDist(p.at(), pl.method_73189()) >= p.r()
                        || Math.abs(pl.method_23318() - p.at().field_1351) > 2.0) continue;
                class_1282 src = this.method_48923().method_48815(this, this);
                if (p.kind() == BILE) {
                    pl.method_64397(level, src, dmg(2));
                    afflict(pl, class_1294.field_5899, 40, 0);
                    // Stings only fall on multiples of 10, so only every fourth one (ticks
                    // divisible by 40) adds rot.
                    if (field_6012 % 40 == 0) rot(level, pl, 1);
                } else {
                    // Black water: lighter damage and a slow.
                    pl.method_64397(level, src, dmg(1.5f));
                    afflict(pl, class_1294.field_5909, 30, 1);
                }
            }
        }
    }

    /** Standing in water or in her own pools heals her; black water heals double. */
    private void mend(class_3218 level) {
        // Runs once per 20 ticks, and only while method_6032() is below method_6063().
        if (field_6012 % 20 != 0 || this.method_6032() >= this.method_6063()) return;
        boolean in = this.method_5799();
        boolean black = false;
        // Any pool she stands in counts, bile included; black becomes true if any overlapping pool
        // is BLACK.
        for (Pool p : pools)
            if (flatDist(method_73189(), p.at()) < p.r()
                    && Math.abs(this.method_23318() - p.at().field_1351) < 3.0) {
                in = true;
                black |= p.kind() == BLACK;
            }
        if (!in) return;
        // Example: with method_6063() at 980, phases 0-2 heal 2.45 per pulse (4.9 in black water)
        // and phase 3 heals 3.43 (6.86).
        float base = method_6063() * (phase() == 3 ? 0.0035f : 0.0025f);  // 0.25-0.35%/s by phase
        this.method_6025(base * (black ? 2 : 1));
        Vfx.auraRing(level, method_73189(), P, 1.6);
    }

    // ---- projectiles ----

    /** Registers a projectile, dropping the oldest past 24. */
    private void addGlob(Glob g) {
        // At 24 globs the oldest is dropped without any impact or landing, so a dropped bile glob
        // leaves no pool.
        g.born = field_6012;
        if (globs.size() >= 24) globs.remove(0);
        globs.add(g);
    }

    private static Vfx.Palette palOf(Glob g) {
        return switch (g.kind) {
            case G_BILE, G_RETCH -> TOX;
            case G_HEX -> HEX;
            default -> WISP;  // G_WISP, G_MARSH
        };
    }

    private void tickGlobs(class_3218 level) {
        if (globs.isEmpty()) return;
        // Iterates a copy so globs can be removed from the live list inside the loop.
        for (Glob g : new ArrayList<>(globs)) {
            // A glob first moves on the tick after its spawn.
            if (g.born == field_6012) continue;
            g.age++;
            // Steering needs a positive homing value and a live target in the same level;
            // otherwise the glob keeps its last velocity. Blending toward speed × direction means
            // 0.18 turns much faster than 0.06.
            if (g.homing > 0 && g.target != null && g.target.method_5805()
                    && g.target.method_73183() == level) {
                class_243 to = g.target.method_33571().method_1020(g.pos);
                if (to.method_1027() > 1.0E-4)
                    g.vel = g.vel.method_35590(to.method_1029().method_1021(g.speed), g.homing);
            }
            class_243 from = g.pos;
            // Gravity changes velocity before the move, so even the first step of a lob already
            // dips.
            g.vel = g.vel.method_1031(0, -g.gravity, 0);
            g.pos = g.pos.method_1019(g.vel);
            // Per-kind flight trail.
            switch (g.kind) {
                case G_BILE -> Vfx.meteorTrail(level, g.pos, g.vel, TOX);
                case G_HEX -> {
                    Vfx.trail(level, g.pos, HEX, 0.6);
                    if (g.age % 3 == 0) Vfx.streaks(level, g.pos, g.vel.method_1021(-1), HEX, 3);
                }
                case G_RETCH -> Vfx.trail(level, g.pos, TOX, 0.5);
                default -> Vfx.trail(level, g.pos, WISP, 0.55);  // G_WISP, G_MARSH
            }
            // Landing globs burst at their snapshotted point when age reaches life, whatever the
            // flight path did on the way.
            if (g.landing != null) {
                if (g.age >= g.life) {
                    globs.remove(g);
                    bileLand(level, g.landing);
                }
                continue;
            }
            class_2338 bp = class_2338.method_49638(g.pos);
            // When method_8477 rejects the glob's block position, the glob is dropped with no
            // effect.
            if (!level.method_8477(bp)) { globs.remove(g); continue; }
            // Ray-casts this tick's step; on a block hit the swept segment is cut at the wall, so
            // bodies behind it are not touched.
            class_3965 wall = level.method_17742(new class_3959(
                    from, g.pos, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
            boolean blocked = wall.method_17783() != class_239.class_240.field_1333;
            class_243 end = blocked ? wall.method_17784() : g.pos;
            // Sweep the glob's sphere over this tick's path.
            List<class_1309> hit = swept(level, from, end, g.radius);
            // Body contact wins over the wall: every body touched this step is hit, with the glob
            // moved to the earliest touch so impact effects appear there.
            if (!hit.isEmpty()) {
                globs.remove(g);
                // Place the glob where it first touched a body.
                double first = 1.0;
                for (class_1309 e : hit)
                    first = Math.min(first, sweepT(from, end, e.method_5829(), g.radius));
                g.pos = from.method_35590(end, first);
                for (class_1309 e : hit) globHit(level, g, e);
                continue;
            }
            if (blocked) {
                globs.remove(g);
                g.pos = end;
                Vfx.impact(level, g.pos, palOf(g), 0.4);
                Vfx.sparks(level, g.pos, palOf(g).glow(), 6, 0.25, 0.16);
                continue;
            }
            // Life ran out in the air: a puff of smoke and no damage.
            if (g.age >= g.life) {
                globs.remove(g);
                Vfx.smoke(level, g.pos, palOf(g).smoke(), 3, 0.3, 0.8);
            }
        }
    }

    /** One glob meeting a body: each kind's own effect. */
    private void globHit(class_3218 level, Glob g, class_1309 e) {
        e.field_6008 = 0;  // clear the hurt cooldown so every glob lands
        switch (g.kind) {
            case G_BILE -> { }  // bile hurts where it lands, not on contact
            case G_WISP -> {
                // Wisps slam fliers and airborne bodies down.
                if (e.method_6128() || !e.method_24828()) {
                    e.method_66281();
                    class_243 v = e.method_18798();
                    // Horizontal speed is cut to 30% and vertical set to -1.4 before the damage
                    // call, so the slam and slow apply even if the 10 damage is rejected.
                    e.method_18800(v.field_1352 * 0.3, -1.4, v.field_1350 * 0.3);
                    e.field_6037 = true;
                    afflict(e, class_1294.field_5909, 40, 1);
                }
                if (deal(level, e, 10, class_243.field_1353, 0))
                    afflict(e, class_1294.field_5899, 40, 0);
                Vfx.impact(level, g.pos, WISP, 0.8);
            }
            case G_HEX -> {
                deal(level, e, 8, class_243.field_1353, 0);
                // Hex effects, rot and the hex timer apply whether or not the 8 damage lands;
                // hexedUntil is what makes later hits 20% stronger through hit().
                afflict(e, class_1294.field_5911, 160, 0);
                afflict(e, class_1294.field_5909, 160, 0);
                rot(level, e, 2);
                hexedUntil.put(e.method_5667(), field_6012 + 160);  // hexed for 8s
                if (e instanceof class_3222 sp) markTarget(sp, 160);
                Vfx.nova(level, mid(e), HEX, 2.0);
                Vfx.runeCircle(level, onGround(level, e.method_73189()), 1.6, HEX, 40, 0.08f,
                        Vfx.Rune.GLYPH);
                Vfx.flare(level, e.method_33571(), HEX.glow(), 2.4, 8);
            }
            case G_MARSH -> {
                // A small upward toss with no horizontal push; poison and rot follow only a landed
                // hit.
                if (deal(level, e, 14, class_243.field_1353, 0.3)) {
                    afflict(e, class_1294.field_5899, 40, 0);
                    rot(level, e, 1);
                }
                Vfx.impact(level, g.pos, WISP, 1.0);
            }
            case G_RETCH -> {
                if (deal(level, e, 12, class_243.field_1353, 0))
                    afflict(e, class_1294.field_5899, 60, 0);
                Vfx.impact(level, g.pos, TOX, 0.6);
                BossSounds.play(level, g.pos, "bolt.spore.impact", 1.6f, 1.0f);
            }
        }
    }

    /** Where bile lands: hurts on impact and leaves a bile pool. */
    private void bileLand(class_3218 level, class_243 at) {
        // The 2.4 radius matches the telegraph circle drawn in spit; knockback points outward from
        // the landing spot.
        for (class_1309 e : ringHit(level, at, 0, 2.4))
            if (deal(level, e, 16, away(at, e).method_1021(0.5), 0.3)) {
                afflict(e, class_1294.field_5899, 80, 0);
                rot(level, e, 1);
            }
        // Pool radius grows from 2.2 to 2.6 from phase 2; it lasts 120 ticks, or 180 enraged.
        pool(level, at, phase() >= 2 ? 2.6 : 2.2, 120, BILE);
        Vfx.explosion(level, at, TOX, 2.2);
    }

    // ---- grasp ----

    /**
     * Lets go of the held body; when {@code dropped}, flings it down and away.
     */
    private void releaseGrab(class_3218 level, boolean dropped) {
        // grabbed is cleared first in every case, so later calls see nothing held; only a live
        // body with dropped true is thrown.
        class_1309 e = grabbed;
        grabbed = null;
        if (e == null || !dropped || !e.method_5805()) return;
        // Half-speed outward plus -0.5 vertical drops the body away from her.
        class_243 a = away(method_73189(), e).method_1021(0.5);
        e.method_18800(a.field_1352, -0.5, a.field_1350);
        e.field_6037 = true;
        Vfx.impact(level, mid(e), P, 0.6);
        Vfx.debris(level, mid(e), Vfx.Debris.LEAF, P.glow(), 10, 0.3);
    }

    /** Hag's Grasp, first hit: seizes the nearest body along a 9-block line. */
    private void grasp(class_3218 level) {
        // Among bodies in a 9-long corridor 1 block to each side, starting 1 ahead of her, picks
        // the one with the smallest method_5858 to her.
        class_243 from = front(1.0, 0);
        class_1309 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1309 e : line(level, from, facing(), 9.0, 1.0)) {
            double d = e.method_5858(this);
            if (d < bestD) { bestD = d; best = e; }
        }
        // The swing shows whether or not it catches anyone.
        Vfx.claw(level, front(1.5, 2.6), method_36454(), 0, 7, P);
        if (best == null) return;
        // The shield is dropped before the 8 damage is dealt; the hold starts only if the body
        // survives it, with grabDamage back at 0.
        guardBreak(level, best, 40);
        deal(level, best, 8, class_243.field_1353, 0);
        if (!best.method_5805()) return;
        grabbed = best;
        grabDamage = 0;
        Vfx.dashTrail(level, front(1.0, 2.6), mid(best), P);
    }

    /** Keeps the held body in front of her; lets go if it dies, ends up far away, or is creative/spectator. */
    private void holdGrab(class_3218 level, int t) {
        class_1309 e = grabbed;
        if (e == null) return;
        // Hold point 2.6 ahead and 3.2 up. The distance release only applies after tick 18, giving
        // the drag a few ticks to bring in a body caught up to 9 blocks out.
        class_243 holdAt = front(2.6, 3.2);
        if (!e.method_5805() || (t > 18 && e.method_73189().method_1022(holdAt) > 5.0)
                || (e instanceof class_1657 pl && (pl.method_68878() || pl.method_7325()))) {
            releaseGrab(level, false);
            return;
        }
        // Drag the held body toward the hold point.
        class_243 v = holdAt.method_1020(e.method_73189()).method_1021(0.55);
        if (v.method_1027() > 4.0) v = v.method_1029().method_1021(2.0);
        e.method_18799(v);
        e.field_6037 = true;
        e.field_6017 = 0;  // no fall damage from being carried
        // Over the hold window 15-34 this fires at ticks 20 and 30, so a full hold adds two rot
        // stacks.
        if (t % 10 == 0) {
            afflict(e, class_1294.field_5899, 40, 0);
            rot(level, e, 1);
        }
        if (t % 4 == 0) Vfx.gather(level, holdAt, P, 1.0, 4);
    }

    /** Hag's Grasp, second hit: slams the held body down, or hits the spot if nothing is held. */
    private void graspSlam(class_3218 level) {
        // The point 3 ahead matches the circle marked at tick 15; grabbed is cleared before the
        // slam so tickGrab and the end callback find nothing to release.
        class_243 g = onGround(level, front(3.0, 0));
        class_1309 e = grabbed;
        grabbed = null;
        if (e != null && e.method_5805()) {
            guardBreak(level, e, 40);
            e.method_18800(0, -1.5, 0);
            e.field_6037 = true;
            // 30 base with a forward push; slowness 2, the field_5916 effect and two rot stacks
            // only if it lands.
            if (deal(level, e, 30, facing().method_1021(1.2), 0)) {
                afflict(e, class_1294.field_5909, 40, 2);
                afflict(e, class_1294.field_5916, 60, 0);
                rot(level, e, 2);
            }
        } else for (class_1309 v : ringHit(level, g, 0, 2.5))
            deal(level, v, 14, class_243.field_1353, 0);
        Vfx.heavyImpact(level, g, P, 1.2);
        Vfx.groundCrack(level, g, 2.5, P);
        Vfx.debris(level, g, Vfx.Debris.LEAF, P.glow(), 16, 0.4);
    }

    /** Lets go if the grasp move is no longer running. */
    private void tickGrab(class_3218 level) {
        // Backs up the move's end callback: if no move or another move is running, the body is let
        // go without a throw.
        BossAction cur = currentMove();
        if (grabbed != null && (cur == null || !cur.anim().equals("hag_grasp"))) releaseGrab(level, false);
    }

    // ---- moves ----

    @Override
    protected void defineActions(List<BossAction> out) {
        cronesMoves(out);
        huntingMoves(out);
        rangedMoves(out);
        areaMoves(out);
        utilityMoves(out);
        vineMoves(out);
        ultimates(out);
    }

    /** Close-range moves. */
    private void cronesMoves(List<BossAction> out) {
        // Willow Lash — a sweeping cone swipe that closes the gap.
        out.add(BossAction.of("willow_lash", 1.2, 0.5).range(0, 6.0).cooldown(50).weight(14).tags("melee")
                .advance(0.30, 0.50, 0.10).combo("twin_rake", 0.3f)
                .utility((b, t, c) -> frenzy(true))
                .tick((b, level, target, t) -> {
                    // Gathers at her right side on ticks 2, 4, 6, 8; the cone is drawn at tick 4,
                    // the same tick the yaw is committed, and the hit lands at 0.5 (tick 10), the
                    // last held tick.
                    if (t >= 2 && t <= 8 && t % 2 == 0)
                        Vfx.gather(level, side(1.1, 0.4, 2.8), P, 1.2, 4);
                    commitYaw(t, 4, 10);
                    if (t == 4) Vfx.telegraphCone(level, method_73189(), method_36454(), 65, 5.5, 6, P);
                })
                .hit((b, level, target, i) -> {
                    // Reads the committed yaw, so the 65° cone matches the telegraph; knockback
                    // goes to her left (yaw - 90).
                    float yaw = method_36454();
                    class_243 left = dirOf(yaw - 90);
                    for (class_1309 e : arc(level, yaw, 5.5, 65f)) {
                        if (deal(level, e, 16, left.method_1021(0.8), 0.25)) {
                            afflict(e, class_1294.field_5899, 60, 0);
                            rot(level, e, 1);
                        }
                        Vfx.impact(level, mid(e), P, 0.5);
                    }
                    Vfx.slashArc(level, front(0.4, 3.0), yaw, 10, 25, 5.5, P, 200);
                }));

        // Twin Rake — two short swings, each telegraphed as it comes.
        out.add(BossAction.of("twin_rake", 1.5, 0.45, 0.95).range(0, 5.5).cooldown(70).weight(12).tags("melee")
                .advance(0.25, 0.45, 0.16).advance(0.75, 0.95, 0.14)
                .combo("rending_feint", 0.25f).combo("rending_verdict", 0.35f).utility((b, t, c) -> frenzy(true))
                .tick((b, level, target, t) -> {
                    commitYaw(t, 3, 9);   // first swing
                    commitYaw(t, 13, 19); // second swing
                    if (t == 3) Vfx.telegraphCone(level, method_73189(), method_36454() - 12, 55, 5, 6, P);
                    else if (t == 13) Vfx.telegraphCone(level, method_73189(), method_36454() + 12, 55, 5, 6, P);
                })
                .hit((b, level, target, i) -> {
                    // The first swing (i = 0) cuts at yaw - 12 and the second at yaw + 12,
                    // matching the two telegraphed cones; only the second adds the stronger
                    // poison.
                    float s = i == 0 ? -1 : 1;
                    float yaw = method_36454() + 12 * s;
                    class_243 fwd = facing();
                    for (class_1309 e : arc(level, yaw, 5.0, 55f)) {
                        if (deal(level, e, 18, fwd.method_1021(0.5), 0.20)) {
                            rot(level, e, 1);
                            if (i == 1) afflict(e, class_1294.field_5899, 40, 1);
                        }
                        Vfx.impact(level, mid(e), P, 0.5);
                    }
                    Vfx.claw(level, front(0.5, 3.0), yaw, 15, 5.0, P);
                    Vfx.slashArc(level, front(0.5, 3.0), method_36454(), 15, -45 * s, 5.0, P, -150 * s);
                }));

        // Rending Verdict — a guard-breaking slam along a line.
        out.add(BossAction.of("rending_verdict", 1.1, 0.4).range(0, 5.5).cooldown(140).weight(6)
                .tags("melee guard_break").advance(0.15, 0.35, 0.12)
                .combo("weeping_lash", 0.25f).utility((b, t, c) -> frenzy(true))
                .tick((b, level, target, t) -> {
                    commitYaw(t, 2, 8);  // the slam goes where it was aimed
                    if (t == 2) Vfx.telegraphLine(level, method_73189(), facing(), 5.5, 2.8, 6, P);
                    if (t <= 7 && t % 2 == 1) Vfx.gather(level, front(0.2, 5.2), P, 1.5, 5);
                })
                .hit((b, level, target, i) -> verdict(level, 5.5, 28)));

        // Rending Feint — a delayed, longer Verdict, reached only through combos.
        out.add(BossAction.of("rending_feint", 1.7, 1.0).range(0, 5.5).cooldown(140).weight(0)
                .tags("melee guard_break").advance(0.70, 0.95, 0.14).combo("weeping_lash", 0.25f)
                .tick((b, level, target, t) -> {
                    // Yaw is held from tick 2 to 20, the hit at 1.0; the telegraph lasts 18 ticks
                    // to cover the whole wait.
                    commitYaw(t, 2, 20);
                    if (t == 2) Vfx.telegraphLine(level, method_73189(), facing(), 6.0, 2.8, 18, P);
                    if (t >= 6 && t <= 16 && t % 4 == 2)
                        Vfx.embers(level, front(0.2, 5.2), HEX.glow(), 3, 0.6); // she's waiting
                })
                .hit((b, level, target, i) -> verdict(level, 6.0, 30)));

        // Hag's Grasp — snatches the nearest body off the line, holds it, then slams.
        out.add(BossAction.of("hag_grasp", 2.4, 0.70, 1.75).range(2.5, 9).cooldown(240).phase(1).weight(8).tags("melee punish")
                .lockFacing().utility((b, t, c) -> (c.targetBlocking ? 2.0f : 1.0f) * (c.targetHealth < 0.4f ? 1.5f : 1.0f)
                        * (c.targetHealing ? 1.5f : 1.0f) * frenzy(true))
                .start((b, level, target, i) -> {
                    // Clears any stale hold, turns to where the target should be in 14 ticks, the
                    // first hit at 0.70, and draws the 9-block line.
                    grabbed = null;
                    if (target != null) faceTo(predict(target, 14));
                    Vfx.telegraphLine(level, front(1.0, 0), facing(), 9.0, 1.8, 14, P);
                })
                .tick((b, level, target, t) -> {
                    // At 15, one tick after the grab, the slam spot is marked for 20 ticks, ending
                    // at the slam at 1.75 (tick 35).
                    if (t == 15) Vfx.telegraphCircle(level, onGround(level, front(3.0, 0)), 2.5, 20, P);
                    if (t >= 15 && t <= 34) holdGrab(level, t);
                })
                .hit((b, level, target, i) -> {
                    if (i == 0) grasp(level);
                    else graspSlam(level);
                })
                .end((b, level, target, i) -> releaseGrab(level, i == -2)));

        // Rootbound Stomp — ground slam around her, strongest at the centre.
        out.add(BossAction.of("rootbound_stomp", 1.4, 0.75).range(0, 5.0).cooldown(110).weight(9).tags("melee aoe")
                .combo("weeping_lash", 0.35f).combo("willow_lash", 0.20f).utility((b, t, c) -> frenzy(true))
                .tick((b, level, target, t) -> {
                    if (t == 4) Vfx.telegraphCircle(level, onGround(level, method_73189()), 5.5, 11, P);
                })
                .hit((b, level, target, i) -> {
                    // Damage falls from full at the centre to 40% at 5.5. Example: d = 2.75 gives
                    // 0.4 + 0.6 × 0.5 = 0.7 of hit(e, 32), which already includes dmg scaling and
                    // the hex bonus.
                    class_243 c = onGround(level, method_73189());
                    for (class_1309 e : ringHit(level, c, 0, 5.5)) {
                        double d = flatDist(c, e.method_73189());
                        if (smite(level, e, hit(e, 32) * (float) (0.4 + 0.6 * (1 - d / 5.5)), away(c, e).method_1021(1.4), 0.35)) {
                            afflict(e, class_1294.field_5909, 30, 3);
                            rot(level, e, 1);
                        }
                    }
                    Vfx.heavyImpact(level, c, P, 1.2);
                    Vfx.groundCrack(level, c, 5.5, P);
                    BossFx.ring(level, c.method_1031(0, 0.2, 0), 4.5, 40, ROOTS, 2);
                }));

        // Weeping Lash — the rear strike; punishes circling round to her back.
        out.add(BossAction.of("weeping_lash", 1.3, 0.55).range(0, 7.0).cooldown(90).weight(10).tags("melee behind")
                .lockFacing().when((b, t) -> ctx().targetBehind)
                .tick((b, level, target, t) -> {
                    if (t == 3) Vfx.telegraphCone(level, method_73189(), method_36454() + 180, 75, 6.5, 8, P);
                })
                .hit((b, level, target, i) -> {
                    // Swings at yaw + 180 with 6.5 reach and a 75° half-angle, pushing bodies
                    // outward from her.
                    float yaw = method_36454() + 180;
                    for (class_1309 e : arc(level, yaw, 6.5, 75f)) {
                        if (deal(level, e, 20, away(method_73189(), e).method_1021(1.6), 0.35)) {
                            afflict(e, class_1294.field_5899, 60, 0);
                            rot(level, e, 1);
                        }
                        Vfx.impact(level, mid(e), P, 0.5);
                    }
                    Vfx.slashArc(level, side(0, -0.6, 3.2), yaw, 10, 0, 6.5, P, 220);
                    Vfx.debris(level, side(0, -2.0, 2.5), Vfx.Debris.LEAF, P.glow(), 20, 0.5);
                    Vfx.streaks(level, side(0, -1.0, 2.5), dirOf(yaw), P, 10);
                }));
    }

    /** The verdict's swing: a guard-breaking line hit, then the slam effects. */
    private void verdict(class_3218 level, double reach, float base) {
        // Corridor from her feet along her facing, 1.4 to each side; guards are broken for 100
        // ticks before damage, more than the grasp's 40.
        class_243 fwd = facing();
        for (class_1309 e : line(level, method_73189(), fwd, reach, 1.4)) {
            guardBreak(level, e, 100);
            if (deal(level, e, base, fwd, 0.1)) {
                afflict(e, class_1294.field_5909, 30, 1);
                rot(level, e, 1);
            }
        }
        // The impact point sits 2 blocks short of the reach, on the ground.
        class_243 g = onGround(level, front(reach - 2.0, 0));
        Vfx.slashArc(level, front(0.3, 3.2), method_36454(), 0, 90, reach - 0.5, P, 160);
        Vfx.heavyImpact(level, g, P, 1.0);
        Vfx.groundCrack(level, g, 2.5, P);
    }

    /** Gap closers: lunge, dive and pounce. */
    private void huntingMoves(List<BossAction> out) {
        // Drowned Lunge — long charging stride that tramples, ending in a bite.
        out.add(BossAction.of("drowned_lunge", 1.6, 0.9).range(7, 16).cooldown(140).weight(10).tags("gap_closer melee")
                .lockFacing().advance(0.35, 0.90, 0.70).combo("twin_rake", 0.35f)
                .utility((b, t, c) -> (c.kitingTicks > 40 ? 1.5f : 1.0f) * frenzy(true))
                .start((b, level, target, i) -> {
                    // Resets the once-per-lunge set, aims at the target predicted 18 ticks out
                    // (the hit at 0.9), stores the start for the dash trail, and sizes the warning
                    // to the flat distance plus 2, kept within 8-14.
                    trampled.clear();
                    if (target != null) faceTo(predict(target, 18));
                    lungeFrom = method_73189();
                    Vfx.telegraphLine(level, method_73189(), facing(),
                            class_3532.method_15350(ctx().hDist + 2, 8, 14), 2.6, 18, P);
                })
                .tick((b, level, target, t) -> {
                    // Body checks run across ticks 7-17 of the stride.
                    if (t >= 7 && t <= 17) trample(level, t);
                    // Stop short instead of running through the target.
                    if (t >= 7 && t <= 18 && target != null
                            && flatDist(method_73189(), target.method_73189()) < this.method_17681() * 0.5 + 1.4)
                        this.method_18800(0, this.method_18798().field_1351, 0);
                })
                .hit((b, level, target, i) -> {
                    float yaw = method_36454();
                    class_243 fwd = facing();
                    for (class_1309 e : arc(level, yaw, 5.0, 70f)) {
                        if (deal(level, e, 24, fwd.method_1021(1.2), 0.30)) rot(level, e, 1);
                        Vfx.impact(level, mid(e), P, 0.6);
                    }
                    Vfx.claw(level, front(0.5, 2.2), yaw, 20, 4.5, P);
                    Vfx.heavyImpact(level, onGround(level, front(2.8, 0)), P, 0.8);
                    Vfx.dashTrail(level, lungeFrom.method_1031(0, 1.2, 0), method_73189().method_1031(0, 1.2, 0), P);
                }));

        // Mire Dive — submerge, resurface under the target and erupt.
        out.add(BossAction.of("mire_dive", 2.6, 0.8, 2.00).range(7, 28).cooldown(300).phase(1).weight(7)
                .tags("mobility gap_closer aoe").lockFacing().combo("willow_lash", 0.4f)
                .utility((b, t, c) -> c.kitingTicks <= 60 && !c.targetUnreachable ? 1.0f : 1.8f)
                .tick((b, level, target, t) -> {
                    if (t == 2) Vfx.groundCrack(level, onGround(level, method_73189()), 3.0, P);
                    if (t >= 2 && t <= 15 && t % 3 == 2) {  // sinking into the mire
                        level.method_65096(MUD, method_23317(), method_23318() + 0.3, method_23321(),
                                16, 1.2, 0.2, 1.2, 0.12);
                        Vfx.ring(level, method_73189(), P.glow(), 2.0 + t * 0.1, 8);
                    }
                    // submerged runs from tick 12 through 35 and feeds immune() and the hurt hook;
                    // it spans the blink at 0.8 (tick 16) and clears before the eruption at 2.0
                    // (tick 40).
                    if (t == 12) submerged = true;
                    if (t >= 17 && t <= 39 && t % 4 == 1) {  // bubbles where she will surface
                        class_243 e = diveAt;
                        Vfx.smoke(level, e, P.smoke(), 3, 1.2, 1.0);
                        level.method_65096(class_2398.field_11241, e.field_1352, e.field_1351 + 0.2,
                                e.field_1350, 12, 1.0, 0.1, 1.0, 0.02);
                    }
                    if (t == 36) submerged = false;
                })
                .hit((b, level, target, i) -> {
                    if (i == 0) diveUnder(level, target);
                    else diveErupt(level);
                })
                .end((b, level, target, i) -> submerged = false));  // never left submerged

        // Hag Pounce — leaps onto the target's predicted spot; the landing hits in onLand.
        out.add(BossAction.of("hag_pounce", 2.2, 0.6, 1.50).range(8, 14).cooldown(220).phase(1).weight(8)
                .tags("gap_closer aoe").lockFacing()
                .utility((b, t, c) -> c.targetUnreachable && c.heightDiff > 2 ? 1.5f : 1.0f)
                .start((b, level, target, i) -> {
                    // Resets the landing flag so an earlier leap can't trigger onLand, then turns
                    // toward the target predicted 30 ticks out.
                    pouncing = false;
                    if (target != null) faceTo(predict(target, 30));
                })
                .hit((b, level, target, i) -> {
                    if (i == 0) {
                        if (target == null) return;
                        // Landing predicted 18 ticks ahead; warning ticks n = 12 + 0.6 × flat
                        // distance, rounded and kept within 14-26. Example: 10 blocks gives 18.
                        class_243 l = onGround(level, predict(target, 18));
                        int n = class_3532.method_15340((int) Math.round(12 + flatDist(method_73189(), l) * 0.6), 14, 26);
                        Vfx.telegraphCircle(level, l, 4.0, n, P);
                        class_243 from = method_73189();
                        // Leap height is at least 5, or the height gap plus 4 when the spot is
                        // higher; pouncing is set afterwards so onLand reacts only to this jump's
                        // touchdown.
                        leapTo(l, Math.max(5, l.field_1351 - method_23318() + 4));
                        pouncing = true;
                        Vfx.dashTrail(level, from, from.method_1031(0, 2, 0), P);
                        Vfx.streaks(level, from, UP, P, 8);
                    }
                }).end((b, level, target, i) -> { if (i == -2) pouncing = false; }));  // never leave the landing armed
    }

    /** Lunge body-check: hits each body once, shoving it aside. */
    private void trample(class_3218 level, int t) {
        // Each body is shoved toward whichever side of her it already stands on, by the sign of
        // its offset along her right-hand direction.
        class_243 right = dirOf(method_36454() + 90);
        // Her box grown by 1 horizontally, then trimmed to 1.8 plus half the body's width;
        // trampled.add returns false for a body already hit this lunge, so it is skipped.
        for (class_1309 e : near(level, method_5829().method_1009(1, 0.5, 1))) {
            if (flatDist(method_73189(), e.method_73189()) > 1.8 + e.method_17681() * 0.5
                    || !trampled.add(e.method_5628())) continue;
            class_243 rel = e.method_73189().method_1020(method_73189());
            class_243 aside = rel.field_1352 * right.field_1352 + rel.field_1350 * right.field_1350 >= 0
                    ? right : right.method_1021(-1);
            deal(level, e, 10, aside.method_1021(0.9), 0.3);
        }
        // Trail and mud only on odd ticks.
        if (t % 2 == 1) {
            Vfx.dashTrail(level, method_73189().method_1020(facing().method_1021(1.6))
                    .method_1031(0, 1.2, 0), method_73189().method_1031(0, 1.2, 0), P);
            level.method_65096(MUD, method_23317(), method_23318() + 0.2, method_23321(),
                    10, 1.0, 0.1, 1.0, 0.1);
        }
    }

    /** Blinks to just ahead of the target along its view; cancels the move if that fails. */
    private void diveUnder(class_3218 level, @Nullable class_1309 target) {
        // With no target she surfaces at once and cancels the move with 10 passed to cancelMove.
        if (target == null) {
            submerged = false;
            cancelMove(level, 10);
            return;
        }
        // Aims 2.5 blocks beyond where the target will be in 24 ticks, along its look after
        // method_61890; when that is near zero, the direction from her to the target is used.
        class_243 ahead = predict(target, 24);
        class_243 look = target.method_5720().method_61890();
        if (look.method_1027() < 1.0E-4) look = flat(method_73189(), target.method_73189());
        class_243 e = onGround(level, ahead.method_1020(look.method_1029().method_1021(2.5)));
        // If BossFx.safeGround rejects that spot, the predicted spot itself is used.
        if (!BossFx.safeGround(level, e, 3)) e = onGround(level, ahead);
        if (!blinkTo(e)) {  // walled in: stay up, no free evasion
            submerged = false;
            cancelMove(level, 10);
            return;
        }
        faceTo(target.method_73189());
        // diveAt is re-snapped at where she actually ended up, so bubbles and the eruption centre
        // on her.
        diveAt = onGround(level, method_73189());
        Vfx.telegraphCircle(level, diveAt, 3.5, 24, P);
    }

    /** Mire Dive eruption around the surfacing spot. */
    private void diveErupt(class_3218 level) {
        // Clears submerged here as well, so she is hittable on the eruption tick; the 3.5 radius
        // matches the circle drawn after the blink.
        submerged = false;
        class_243 c = diveAt;
        for (class_1309 e : ringHit(level, c, 0, 3.5))
            if (deal(level, e, 30, away(c, e), 0.9)) {
                afflict(e, class_1294.field_5899, 60, 1);
                rot(level, e, 1);
            }
        Vfx.heavyImpact(level, c, P, 1.5);
        Vfx.pillar(level, c, TOX, 6, 1.4);
        Vfx.groundCrack(level, c, 3.5, P);
        Vfx.debris(level, c.method_1031(0, 1.0, 0), Vfx.Debris.LEAF, P.glow(), 20, 0.5);
    }

    /** Hag Pounce touchdown. */
    @Override
    protected void onLand(class_3218 level) {
        // The flag is consumed first, so a second touchdown in the same move does nothing.
        if (!pouncing) return;
        pouncing = false;
        class_243 c = method_73189();
        for (class_1309 e : ringHit(level, c, 0, 4.0)) {
            double d = flatDist(c, e.method_73189());
            // Damage falls from full at the centre to 50% at 4 blocks. Example: d = 2 gives 0.75
            // of hit(e, 36).
            if (smite(level, e, hit(e, 36) * (float) (0.5 + 0.5 * (1 - d / 4.0)), away(c, e).method_1021(1.5), 0.4)) {
                afflict(e, class_1294.field_5909, 40, 1);
                rot(level, e, 1);
            }
        }
        Vfx.heavyImpact(level, c, P, 1.6);
        Vfx.groundCrack(level, c, 4.0, P);
        Vfx.debris(level, c.method_1031(0, 1.0, 0), Vfx.Debris.LEAF, P.glow(), 20, 0.5);
    }

    /** Ranged moves. */
    private void rangedMoves(List<BossAction> out) {
        // Bile Spit — lobbed globs that leave bile pools where they land.
        out.add(BossAction.of("bile_spit", 1.3, 0.60).range(6, 26).cooldown(60).weight(11)
                .tags("ranged").utility((b, t, c) -> (c.kitingTicks > 40 ? 1.6f : 1.0f) * frenzy(false))
                .tick((b, level, target, t) -> {
                    // Gathers at her mouth on ticks 4, 6, 8 and 10.
                    if (t >= 4 && t <= 11 && t % 2 == 0)
                        Vfx.gather(level, mouth(), TOX, 1.4, 5);
                })
                .hit((b, level, target, i) -> {
                    if (target != null) spit(level, target);
                }));

        // Retch Barrage — three fast shots, each aimed ahead of time.
        out.add(BossAction.of("retch_barrage", 1.8, 0.55, 0.90, 1.25).range(5, 26).cooldown(120).weight(8)
                .tags("ranged punish")
                .utility((b, t, c) -> (c.targetAiming ? 1.5f : 1.0f) * (c.kitingTicks > 40 ? 1.6f : 1.0f) * frenzy(false))
                .start((b, level, target, i) -> Arrays.fill(retchAims, null))
                .tick((b, level, target, t) -> {
                    // Aims are snapshotted at ticks 6, 13 and 20, each 5 ticks before the hits at
                    // 0.55, 0.9 and 1.25 (ticks 11, 18, 25); (t - 6) / 7 maps them to slots 0, 1,
                    // 2.
                    if (target != null && (t == 6 || t == 13 || t == 20))
                        retchAim(level, target, (t - 6) / 7);
                })
                .hit((b, level, target, i) -> retch(level, target, i)));

        // Witchfire Wisps — homing wisps, spread over the engaged players.
        out.add(BossAction.of("witchfire_wisps", 1.6, 0.8).range(0, 28).cooldown(160).weight(5).tags("ranged anti_air")
                .start((b, level, target, i) -> Vfx.chargeUp(level, front(0.2, 5.4), WISP, 16))
                .hit((b, level, target, i) -> witchfire(level, target)));

        // Hex of the Crone — one heavy homing curse that hexes and rot-stacks.
        out.add(BossAction.of("hex_of_the_crone", 1.8, 0.9).range(4, 24).cooldown(320).weight(6).tags("ranged punish")
                .utility((b, t, c) -> (c.dist > 10 ? 1.5f : 1.0f) * frenzy(false))
                .start((b, level, target, i) -> {
                    Vfx.chargeUp(level, front(2.4, 3.2), HEX, 18);
                    if (target != null)
                        Vfx.runeCircle(level, onGround(level, target.method_73189()), 1.8, HEX, 18, 0.06f, Vfx.Rune.GLYPH);
                })
                .hit((b, level, target, i) -> {
                    if (target == null) return;
                    // Starts 4.2 ahead and 0.9 to her left at 2.3 up, heading at 0.8 per tick
                    // toward the target's method_33571 point and homing at 0.18 for up to 50
                    // ticks.
                    class_243 from = side(-0.9, 4.2, 2.3);
                    Glob g = new Glob(G_HEX, from, target.method_33571().method_1020(from).method_1029()
                            .method_1021(0.8), 50);
                    g.target = target;
                    g.homing = 0.18;
                    g.speed = 0.8;
                    g.radius = 1.2;
                    addGlob(g);
                    Vfx.flare(level, from, HEX.glow(), 1.8, 6);
                }));
    }

    /** Lobs 1, 3 or 5 bile globs in a row across the predicted spot, landing after n ticks. */
    private void spit(class_3218 level, class_1309 target) {
        // Flight ticks n = 1.1 × flat distance, rounded and kept within 14-26. Example: 15 blocks
        // gives 16.5, rounded to 17.
        int n = class_3532.method_15340((int) Math.round(flatDist(method_73189(), target.method_73189()) * 1.1),
                14, 26);
        // One glob in phase 0, three in phase 1, five from phase 2.
        int count = phase() == 0 ? 1 : phase() == 1 ? 3 : 5;
        class_243 from = mouth();
        class_243 aim = predict(target, n);
        class_243 dir = flat(method_73189(), aim);
        // perp is dir turned 90° on the ground; offsets (k - (count - 1) / 2) × 2.8 centre the row
        // on the aim, so five globs land at -5.6, -2.8, 0, 2.8, 5.6.
        class_243 perp = new class_243(-dir.field_1350, 0, dir.field_1352);
        for (int k = 0; k < count; k++) {
            class_243 l = onGround(level, aim.method_1019(perp.method_1021((k - (count - 1) / 2.0) * 2.8)));
            // The base velocity covers the gap in n steps. Gravity 0.05 applied before each move
            // drops a total of 0.025 × n(n+1), and the added lift 0.025 × (n+1) per step cancels
            // it, so step n ends on the landing point.
            class_243 v = l.method_1020(from).method_1021(1.0 / n)
                    .method_1031(0, 0.025 * (n + 1), 0);  // extra lift to offset gravity
            Glob g = new Glob(G_BILE, from, v, n);
            g.gravity = 0.05;
            g.landing = l;
            g.radius = 2.4;
            addGlob(g);
            // The warning lasts n ticks, the glob's flight time.
            Vfx.telegraphCircle(level, l, 2.4, n, TOX);
        }
        Vfx.flare(level, from, TOX.glow(), 2.0, 6);
        Vfx.sparks(level, from, TOX.core(), 8, 0.3, 0.18);
    }

    private void retchAim(class_3218 level, class_1309 target, int k) {
        // Leads the target by dist / 1.5 ticks, the time a 1.5-per-tick shot needs to cover the
        // distance, aims 1 block up, then turns the mouth-to-aim vector by this slot's RETCH_YAW
        // angle: 0, then -2.5 and 2.5 degrees.
        double dist = Math.sqrt(method_5858(target));
        class_243 a = predict(target, dist / 1.5).method_1031(0, 1, 0);
        class_243 m = mouth();
        class_243 d = a.method_1020(m).method_1024(-RETCH_YAW[k] * 0.017453292F);
        retchAims[k] = m.method_1019(d);
        // Warning line from her feet toward the aim point.
        Vfx.telegraphLine(level, onGround(level, method_73189()),
                retchAims[k].method_1020(method_73189()), d.method_1033(), 0.9, 5, TOX);
    }

    private void retch(class_3218 level, @Nullable class_1309 target, int k) {
        // Falls back to the target's current method_33571 point when the slot is outside 0-2 or
        // was never filled; with neither, nothing fires.
        class_243 aim = k >= 0 && k < 3 ? retchAims[k] : null;
        if (aim == null) {
            if (target == null) return;
            aim = target.method_33571();
        }
        class_243 m = mouth();
        class_243 dir = aim.method_1020(m).method_1029();
        // Straight shot at 1.5 per tick for 40 ticks, about 60 blocks, with no gravity or homing.
        Glob g = new Glob(G_RETCH, m, dir.method_1021(1.5), 40);
        g.radius = 0.7;
        addGlob(g);
        BossSounds.play(level, m, "bolt.spore.launch", 1.4f, 1.0f);
        Vfx.flare(level, m, TOX.glow(), 1.6, 5);
        Vfx.streaks(level, m, dir, TOX, 5);
    }

    private void witchfire(class_3218 level, @Nullable class_1309 target) {
        // Three wisps in phase 0, four in phase 1, five from phase 2.
        int count = 3 + Math.min(2, phase());
        class_243 from = side(-0.65, 2.5, 4.9);
        List<class_3222> players = engaged();
        for (int k = 0; k < count; k++) {
            class_1309 to = target;
            // With more than one engaged player, wispRobin hands out targets in turn and keeps its
            // value across casts, so the next cast carries on the rotation; otherwise the move's
            // target is used.
            if (players.size() > 1)
                to = players.get(Math.floorMod(wispRobin++, players.size()));  // rotate through players
            if (to == null) continue;
            // Launched outward and upward, then homes in.
            class_243 spread = dirOf(method_36454() + k * 360f / count).method_1021(0.3);
            Glob g = new Glob(G_WISP, from, spread.method_1031(0, 0.3, 0), 80);
            g.target = to;
            g.homing = 0.12;
            g.speed = 0.55;
            g.radius = 1.0;
            addGlob(g);
        }
        Vfx.flare(level, from, WISP.glow(), 2.2, 8);
        Vfx.sparks(level, from, WISP.core(), 10, 0.3, 0.2);
    }

    /** Area moves. */
    private void areaMoves(List<BossAction> out) {
        // Mire's Hunger — pulls everyone in, then slams the ground around her.
        out.add(BossAction.of("mires_hunger", 2.0, 0.6, 1.5).range(6, 16).cooldown(260).weight(7)
                .tags("aoe gap_closer").combo("rootbound_stomp", 0.55f).combo("twin_rake", 0.2f)
                .start((b, level, target, i) -> Vfx.runeCircle(level, onGround(level, method_73189()), 14, P, 40, -0.05f, Vfx.Rune.GLYPH))
                .tick((b, level, target, t) -> {
                    // Pulls over ticks 12-29 at 0.16, with a short slow every 5 ticks; the ring
                    // shrinks by 0.55 per tick from 14. The slam at 1.5 (tick 30) comes right
                    // after the pull ends.
                    if (t >= 12 && t <= 29) {
                        List<class_1309> pulled = pull(level, 14, 0.16, t, P);
                        if (t % 5 == 0) for (class_1309 e : pulled)
                            afflict(e, class_1294.field_5909, 10, 0);
                        if (t % 4 == 0) {
                            Vfx.ring(level, method_73189(), P.glow(), 14 - (t - 12) * 0.55, 8);
                            level.method_65096(MUD, method_23317(), method_23318() + 0.3, method_23321(),
                                    20, 4.0, 0.1, 4.0, 0.1);
                        }
                    }
                })
                .hit((b, level, target, i) -> {
                    class_243 c = onGround(level, method_73189());
                    // The first hit only draws the 4.5 warning, 18 ticks before the slam at tick
                    // 30.
                    if (i == 0) {
                        Vfx.telegraphCircle(level, c, 4.5, 18, P);
                        Vfx.impact(level, front(2.5, 0), P, 0.8);
                    } else {
                        for (class_1309 e : ringHit(level, c, 0, 4.5))
                            if (deal(level, e, 12, class_243.field_1353, 0)) {
                                afflict(e, class_1294.field_5909, 40, 2);
                                rot(level, e, 1);
                            }
                        Vfx.impact(level, c, P, 1.2);
                        Vfx.groundCrack(level, c, 4.5, P);
                    }
                }));

        // Festering Ripples — three expanding ring detonations.
        out.add(BossAction.of("festering_ripples", 2.8, 1.2, 1.8, 2.4).range(0, 12).cooldown(280).phase(1).weight(7)
                .tags("aoe").anyTarget().superArmor()
                .tick((b, level, target, t) -> {
                    // All rings are marked at tick 4; circle durations 20, 32 and 44 end at the
                    // hits 1.2, 1.8 and 2.4 (ticks 24, 36, 48).
                    if (t == 4) rippleMarks(level);
                })
                .hit((b, level, target, i) -> ripple(level, i)));

        // Marshfire Belch — a gas cone, then a line of fire bursts along it.
        out.add(BossAction.of("marshfire_belch", 2.6, 1.0, 1.9).range(0, 11).cooldown(220).phase(1).weight(8)
                .tags("ranged aoe")
                // Yaw is locked from tick 8 so both hits go where the charge faced.
                .tick((b, level, target, t) -> {
                    // The gas at 1.0 (tick 20) and the fire at 1.9 (tick 38) both fall inside the
                    // 8-52 hold.
                    if (t <= 19 && t % 2 == 1)
                        Vfx.gather(level, mouth(), TOX, 3.0, 8);
                    commitYaw(t, 8, 52);
                })
                .hit((b, level, target, i) -> {
                    if (i == 0) belchGas(level);
                    else belchFire(level);
                }));
    }

    private void rippleMarks(class_3218 level) {
        // Eight mid spots sit 6 blocks out every 45° and twelve outer spots 10 blocks out every
        // 30°, all snapped to the ground.
        class_243 c = onGround(level, method_73189());
        rippleCenter = c;
        rippleMid.clear();
        rippleOuter.clear();
        Vfx.telegraphCircle(level, c, 4.0, 20, TOX);
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4;
            class_243 s = onGround(level, c.method_1031(Math.cos(a) * 6, 0, Math.sin(a) * 6));
            rippleMid.add(s);
            Vfx.telegraphCircle(level, s, 2.0, 32, TOX);
        }
        Vfx.ring(level, c, TOX.glow(), 8, 32);
        for (int k = 0; k < 12; k++) {
            double a = k * Math.PI / 6;
            class_243 s = onGround(level, c.method_1031(Math.cos(a) * 10, 0, Math.sin(a) * 10));
            rippleOuter.add(s);
            Vfx.telegraphCircle(level, s, 2.0, 44, TOX);
        }
        Vfx.ring(level, c, TOX.glow(), 12, 44);
    }

    private void ripple(class_3218 level, int i) {
        // Ring i covers i × 4 to i × 4 + 4 (0-4, 4-8, 8-12); the mid pillars at 6 and outer ones
        // at 10 stand in rings 1 and 2.
        double r0 = i * 4, r1 = r0 + 4;
        class_243 c = rippleCenter;
        for (class_1309 e : ringHit(level, c, r0, r1))
            if (deal(level, e, 24, class_243.field_1353, 0.6)) {
                afflict(e, class_1294.field_5899, 60, 0);
                rot(level, e, 1);
            }
        if (i == 0) {
            Vfx.heavyImpact(level, c, TOX, 1.0);
            Vfx.groundCrack(level, c, 4, TOX);
            return;
        }
        for (class_243 s : i == 1 ? rippleMid : rippleOuter)
            Vfx.pillar(level, s, TOX, 3, 0.8);
        Vfx.shockwave(level, c, TOX, r1);
    }

    private void belchGas(class_3218 level) {
        float yaw = method_36454();
        // No damage here, only effects, in an 11-long cone with a 40° half-angle; the closing
        // 18-tick cone warns of the fire at tick 38.
        for (class_1309 e : arc(level, yaw, 11, 40f)) {
            afflict(e, class_1294.field_5916, 60, 0);
            afflict(e, class_1294.field_5899, 40, 0);
        }
        class_243 m = mouth(), f = facing();
        for (int k = 0; k < 6; k++)
            Vfx.smoke(level, m.method_1019(f.method_1021(1.5 + k * 1.6)), TOX.smoke(), 4, 0.8 + k * 0.25, 2.0);
        Vfx.telegraphCone(level, method_73189(), yaw, 40, 11, 18, WISP);
    }

    private void belchFire(class_3218 level) {
        float yaw = method_36454();
        for (class_1309 e : arc(level, yaw, 11, 40f)) {
            if (deal(level, e, 34, away(method_73189(), e).method_1021(0.8), 0.4)) {
                e.method_5639(4.0f);  // sets them on fire for 4 seconds
                rot(level, e, 1);
            }
        }
        // Five bursts 2 blocks apart from 2 to 10 ahead, the first at once and each next one k
        // ticks later, so the fire runs outward.
        for (int k = 0; k < 5; k++) {
            class_243 at = onGround(level, front(2 + k * 2, 0)).method_1031(0, 0.6, 0);
            if (k == 0) Vfx.explosion(level, at, WISP, 2.0);
            else schedule(k, () -> Vfx.explosion(level, at, WISP, 2.0));
        }
        Vfx.shake(level, method_73189(), 20, 0.8, 10);
    }

    /** Shield and summons. */
    private void utilityMoves(List<BossAction> out) {
        // Willow Shroud — a shield; when it drops, a thorn burst hits those nearby.
        out.add(BossAction.of("willow_shroud", 1.8, 0.9).range(0, 40).cooldown(700).weight(5).tags("defensive")
                .anyTarget().utility((b, t, c) -> warded() ? 0.0f : c.surroundCount >= 2 ? 1.5f : 1.0f)
                .tick((b, level, target, t) -> {
                    if (t >= 2 && t <= 17 && t % 3 == 2)
                        Vfx.debris(level, method_73189().method_1031(0, 3, 0),
                                Vfx.Debris.LEAF, P.glow(), 6, 0.25);
                })
                .hit((b, level, target, i) -> {
                    // A shield worth 10% of method_6063() for 200 ticks; wasWarded is set here so
                    // the per-tick check sees the drop when the ward ends.
                    shield(method_6063() * 0.10f, 200);
                    Vfx.shieldBubble(level, method_73189().method_1031(0, 2.2, 0), 3.2, P, 200);
                    wasWarded = true;
                }));

        // Call of the Drowned — summons thralls and leeches.
        out.add(BossAction.of("call_of_the_drowned", 2.6, 1.5).range(0, 40).cooldown(600).phase(1).weight(6)
                .tags("summon").anyTarget().utility((b, t, c) -> thrallCount() >= 4 ? 0.0f : 1.0f)
                .start((b, level, target, i) -> {
                    Vfx.runeCircle(level, onGround(level, method_73189()), 6, P, 30, 0.08f, Vfx.Rune.GLYPH);
                    Vfx.vortex(level, method_73189(), 4, 5, P, 30);
                })
                .hit((b, level, target, i) -> callDrowned(level)));
    }

    /** Living thralls nearby, recounted at most every 10 ticks. */
    private int thrallCount() {
        // Off a server level the cached count is returned unchanged.
        if (method_73183() instanceof class_3218 level) countMinions(level);
        return thralls;
    }

    private void countMinions(class_3218 level) {
        // At most one recount per 10 ticks; counts living RealmMobs within 32 of her box by
        // bossId.
        if (field_6012 - minionCheck < 10) return;
        minionCheck = field_6012;
        int t = 0, l = 0;
        for (RealmMob m : level.method_8390(RealmMob.class,
                method_5829().method_1014(32), class_1309::method_5805)) {
            if (m.bossId().equals("bog_thrall")) t++;
            else if (m.bossId().equals("bog_leech")) l++;
        }
        thralls = t;
        leeches = l;
    }

    private void callDrowned(class_3218 level) {
        // Resetting minionCheck forces a fresh count before summoning.
        minionCheck = -100;
        countMinions(level);
        // Example: phase 2 with 2 thralls alive gives min(3, 2) = 2 more.
        int want = Math.min(1 + phase(), 4 - thralls);  // at most 4 thralls
        if (want > 0)
            BossFx.summonMinions(level, this, RealmMobs.type("bog_thrall"), want,
                    6, null, m -> {});
        // Leeches: two, or three from phase 2, whenever fewer than six are counted.
        if (leeches < 6)
            BossFx.summonMinions(level, this, RealmMobs.type("bog_leech"),
                    phase() >= 2 ? 3 : 2, 4, null, m -> {});
        Vfx.nova(level, method_73189().method_1031(0, 1, 0), P, 6);
        if (phase() < 2) return;
        // Phase 2+: a thrall also erupts under each of the two nearest players.
        for (class_3222 pl : nearest(2)) {
            class_243 s = onGround(level, pl.method_73189());
            Vfx.telegraphCircle(level, s, 1.8, 20, P);
            schedule(20, () -> erupt(level, s, pl));
        }
    }

    private void erupt(class_3218 level, class_243 s, class_3222 pl) {
        // Skipped if she died in the wait; the thrall spawns at the marked spot with a random yaw
        // and is passed the player through method_5980 while that player lives.
        if (!this.method_5805()) return;
        RealmMob m = RealmMobs.type("bog_thrall").method_5883(level, class_3730.field_16471);
        if (m != null) {
            m.method_5808(s.field_1352, s.field_1351, s.field_1350, field_5974.method_43057() * 360f, 0);
            if (pl.method_5805()) m.method_5980(pl);
            level.method_8649(m);
        }
        for (class_1309 e : ringHit(level, s, 0, 1.8))
            if (deal(level, e, 16, class_243.field_1353, 0.7)) rot(level, e, 1);
        Vfx.pillar(level, s, P, 2.5, 0.8);
        level.method_65096(MUD, s.field_1352, s.field_1351 + 0.4, s.field_1350,
                30, 0.6, 0.5, 0.6, 0.15);
    }

    /** Vine moves, from phase 2. */
    private void vineMoves(List<BossAction> out) {
        // Thornlash Flurry — four telegraphed lashes fanned toward the target.
        out.add(BossAction.of("thornlash_flurry", 2.2, 0.6, 0.9, 1.2, 1.5).range(3, 10).cooldown(110).phase(2).weight(11)
                .tags("melee").advance(0.5, 1.5, 0.060)
                .combo("hag_grasp", 0.3f).combo("rootbound_stomp", 0.25f).utility((b, t, c) -> frenzy(true))
                .tick((b, level, target, t) -> {
                    // Ticks 6, 12, 18, 24 map to lashes 0-3 via t / 6 - 1; each leads the target 6
                    // ticks and adds its LASH_YAW offset. Each warning lasts 6 ticks, ending at
                    // its hit (0.6, 0.9, 1.2, 1.5 are ticks 12, 18, 24, 30).
                    if (t >= 6 && t <= 24 && t % 6 == 0) {
                        int k = t / 6 - 1;
                        float base = target != null
                                ? yawTo(method_73189(), predict(target, 6)) : method_36454();
                        class_243 dir = dirOf(base + LASH_YAW[k]);
                        lashDirs[k] = dir;
                        Vfx.telegraphLine(level, onGround(level, method_73189()), dir, 10, 1.8, 6, P);
                    }
                })
                .hit((b, level, target, i) -> thornLash(level, i)));

        // Strangling Vines — a vine column at the predicted spot that drags fliers down.
        out.add(BossAction.of("strangling_vines", 1.8, 1.0).range(0, 30).cooldown(180).phase(2).weight(5)
                .tags("ranged anti_air")
                .tick((b, level, target, t) -> {
                    // The spot is chosen once, at tick 4; when no ground is found the base is 8
                    // below the aim, so the tall column still reaches the predicted spot.
                    if (t != 4) return;
                    class_243 a = target != null ? predict(target, 16) : front(6, 0);
                    class_243 g = BossFx.ground(level, a.field_1352, a.field_1351, a.field_1350);
                    strangleAt = g != null ? g : a.method_1031(0, -8, 0);
                    Vfx.telegraphCircle(level, strangleAt, 2.2, 16, P);
                })
                .hit((b, level, target, i) -> strangle(level)));
    }

    private void thornLash(class_3218 level, int k) {
        // An index outside 0-3 or a slot never filled falls back to her current facing.
        class_243 dir = k >= 0 && k < 4 && lashDirs[k] != null ? lashDirs[k] : facing();
        class_243 feet = method_73189();
        for (class_1309 e : line(level, feet, dir, 10.0, 0.9)) {
            if (e.method_23318() > feet.field_1351 + 3) continue;  // too high above her
            // Clear the hurt cooldown so each lash lands.
            e.field_6008 = 0;
            if (deal(level, e, 16, dir.method_1021(0.6), 0.2)) {
                afflict(e, class_1294.field_5899, 40, 0);
                rot(level, e, 1);
            }
            Vfx.impact(level, mid(e), TOX, 0.5);
        }
        // Effect points at 1.6, 4.5 and 10 along the lash, each snapped to the ground.
        class_243 slam = onGround(level, feet.method_1019(dir.method_1021(4.5)).method_1031(0, 1, 0));
        class_243 end = onGround(level, feet.method_1019(dir.method_1021(10.0)).method_1031(0, 1, 0));
        class_243 start = onGround(level, feet.method_1019(dir.method_1021(1.6)).method_1031(0, 1, 0));
        Vfx.beam(level, start.method_1031(0, 0.7, 0), end.method_1031(0, 0.6, 0), TOX, 0.35, 4);
        Vfx.impact(level, slam.method_1031(0, 0.2, 0), P, 0.6);
        Vfx.streaks(level, slam.method_1031(0, 0.5, 0), dir, P, 10);
        Vfx.debris(level, slam.method_1031(0, 0.3, 0), Vfx.Debris.LEAF, P.glow(), 8, 0.3);
    }

    private void strangle(class_3218 level) {
        class_243 g = strangleAt;
        // Column 2.2 wide and 16 tall on the snapshotted base; velocity is forced to -2.2 before
        // the damage, whether or not it lands.
        for (class_1309 e : column(level, g, 2.2, 16)) {
            e.method_66281();
            e.method_18800(0, -2.2, 0);
            e.field_6037 = true;
            if (deal(level, e, 26, class_243.field_1353, 0)) {
                afflict(e, class_1294.field_5909, 60, 2);
                rot(level, e, 2);
            }
            Vfx.debris(level, mid(e), Vfx.Debris.LEAF, P.glow(), 10, 0.4);
        }
        Vfx.pillar(level, g, P, 16, 1.2);
        Vfx.streaks(level, g, UP, P, 12);
    }

    /** Ultimates. */
    private void ultimates(List<BossAction> out) {
        // Black Tide — three mud waves, then geysers at the marked spots.
        out.add(BossAction.of("black_tide", 5.0, 1.8, 2.40, 3.00, 3.80).range(0, 24).cooldown(900).phase(2).weight(6)
                .tags("aoe ultimate").anyTarget().superArmor().telegraph(0, 3.80)
                .start((b, level, target, i) -> {
                    Vfx.chargeUp(level, front(0.5, 3.0), P, 36);
                    Vfx.runeCircle(level, onGround(level, method_73189()), 16, P, 100, 0.03f, Vfx.Rune.GLYPH);
                })
                .tick((b, level, target, t) -> {
                    // Geysers are marked at tick 56 with 20-tick circles, ending at the fourth hit
                    // at 3.8 (tick 76); the hits at 1.8, 2.4 and 3.0 are the waves.
                    if (t == 56) geyserMarks(level);
                })
                .hit((b, level, target, i) -> {
                    if (i < 3) {
                        class_243 c = onGround(level, method_73189());
                        BossFx.wave(level, this, c, 16, 20, 26, MUD, 1.2, true);
                        Vfx.groundCrack(level, c, 4, P);
                        if (i == 0) Vfx.radialFlash(level, c, 24, P.glow(), 0.35f);
                    } else geyserBurst(level);
                }));

        // Rot Mother's Embrace — pulls everyone in, bites, then exhales.
        out.add(BossAction.of("rot_mothers_embrace", 5.0, 3.2, 3.9).range(0, 14).cooldown(1000).phase(3).weight(6)
                .tags("aoe ultimate").anyTarget().superArmor().telegraph(0, 3.90)
                .start((b, level, target, i) -> {
                    class_243 c = onGround(level, method_73189());
                    Vfx.telegraphCircle(level, c, 4.5, 64, Vfx.Palette.BLOOD);  // the danger cue stays red
                    Vfx.runeCircle(level, c, 18, HEX, 64, -0.06f, Vfx.Rune.GLYPH);
                })
                .tick((b, level, target, t) -> {
                    if (t == 16) Vfx.vortex(level, method_73189(), 6, 5, TOX, 48);
                    // Pull strength ramps linearly from 0.07 at tick 16 to 0.15 at tick 60 (0.11
                    // at tick 38), ahead of the bite at 3.2 (tick 64) and the exhale at 3.9 (tick
                    // 78).
                    if (t >= 16 && t <= 60)
                        pull(level, 18, 0.07 + 0.08 * (t - 16) / 44.0, t, TOX);
                    if (t < 64 && t % 4 == 0) Vfx.gather(level, maw(), TOX, 4.0, 8);
                })
                .hit((b, level, target, i) -> {
                    if (i == 0) chomp(level);
                    else exhale(level);
                }));

        // The Last Drowning — four waves of drowned hands, then a huge blast.
        out.add(BossAction.of("the_last_drowning", 6.5, 1.60, 2.40, 3.20, 4.00, 5.60).range(0, 64).cooldown(0).phase(3).weight(0)
                .tags("aoe ultimate").anyTarget().superArmor().telegraph(0, 5.60)
                // Never picked on its own; drown() starts it through forceAction.
                .when((b, t) -> false)
                .start((b, level, target, i) -> {
                    for (List<class_243> h : hands) h.clear();
                    Vfx.runeCircle(level, onGround(level, method_73189()), 20, P, 130, 0.02f, Vfx.Rune.GLYPH);
                    Vfx.vortex(level, method_73189(), 14, 3, P, 130);
                    Vfx.flash(level, method_73189(), 48, TOX.glow(), 0.35f);
                })
                .tick((b, level, target, t) -> {
                    // Ticks 16, 32, 48, 64 mark waves 0-3, each 16 ticks before its hit at 1.6-4.0
                    // (ticks 32-80); the 13-block circle at tick 68 covers the 44 ticks to the
                    // blast at 5.6 (tick 112).
                    if (t >= 16 && t <= 64 && t % 16 == 0)
                        handMarks(level, t / 16 - 1);
                    if (t == 68) {
                        Vfx.telegraphCircle(level, onGround(level, method_73189()), 13, 44, TOX);
                        Vfx.chargeUp(level, maw(), TOX, 44);
                    }
                })
                .hit((b, level, target, i) -> {
                    if (i < 4) drownedHands(level, i);
                    else lastDrowning(level);
                })
                .end((b, level, target, i) -> exhausted(level)));
    }

    /** Marks geyser spots under up to three players, padded to six. */
    private void geyserMarks(class_3218 level) {
        // Up to three players get spots predicted 20 ticks out, matching the 20-tick warning;
        // BossFx.around fills the rest up to six, between 4 and 14 from her.
        geysers.clear();
        for (class_3222 pl : nearest(3))
            geysers.add(onGround(level, predict(pl, 20)));
        // Pad out with spots around her.
        while (geysers.size() < 6)
            geysers.add(BossFx.around(level, this, method_73189(), 4, 14));
        for (class_243 s : geysers) Vfx.telegraphCircle(level, s, 2.8, 20, TOX);
    }

    private void geyserBurst(class_3218 level) {
        // Each geyser also leaves a 2.6 BLACK pool for 160 ticks; six at once push older pools out
        // past the cap of 10.
        for (class_243 s : geysers) {
            for (class_1309 e : ringHit(level, s, 0, 2.8))
                if (deal(level, e, 40, class_243.field_1353, 1.0)) {
                    afflict(e, class_1294.field_5899, 80, 1);
                    rot(level, e, 1);
                }
            Vfx.pillar(level, s, TOX, 9, 1.6);
            Vfx.heavyImpact(level, s, P, 1.2);
            pool(level, s, 2.6, 160, BLACK);
        }
        geysers.clear();
    }

    /** Bite around her; heals her for each body hit, up to three. */
    private void chomp(class_3218 level) {
        class_243 c = onGround(level, method_73189());
        int fed = 0;
        // Heals 1.5% of method_6063() per body the 60-base bite lands on, counting at most three
        // (4.5%). Example: with 980 there, two bodies heal 29.4.
        for (class_1309 e : ringHit(level, c, 0, 4.5))
            if (deal(level, e, 60, class_243.field_1353, 0)) {
                afflict(e, class_1294.field_5920, 80, 1);
                rot(level, e, 2);
                fed++;
            }
        if (fed > 0) {
            method_6025(method_6063() * 0.015f * Math.min(3, fed));
            Vfx.impactFrame(level, method_73189(), 20, TOX.glow(), 0.8f);
        }
        Vfx.heavyImpact(level, maw(), Vfx.Palette.BLOOD, 2.0);
        Vfx.telegraphCircle(level, c, 10, 14, TOX);
    }

    /** Knockback blast out to 10 blocks, weaker toward the edge. */
    private void exhale(class_3218 level) {
        class_243 c = onGround(level, method_73189());
        // Damage falls from full at the centre to 40% at 10 blocks; d = 5 gives 0.7 of hit(e, 38).
        for (class_1309 e : ringHit(level, c, 0, 10))
            if (smite(level, e, hit(e, 38) * (float) (0.4 + 0.6 * (1 - flatDist(c, e.method_73189()) / 10)),
                    away(c, e).method_1021(1.6), 0.4)) {
                afflict(e, class_1294.field_5899, 100, 1);
                afflict(e, class_1294.field_5916, 80, 0);
            }
        Vfx.nova(level, method_73189().method_1031(0, 2, 0), TOX, 10);
        Vfx.radialFlash(level, method_73189(), 30, TOX.glow(), 0.5f);
    }

    /** Marks one wave of drowned-hand spots under up to four players. */
    private void handMarks(class_3218 level, int k) {
        // The wave's list is cleared first, so a recast never keeps old spots.
        List<class_243> spots = hands.get(k);
        spots.clear();
        for (class_3222 pl : nearest(4)) {
            class_243 s = onGround(level, predict(pl, 16));
            spots.add(s);
            Vfx.telegraphCircle(level, s, 2.6, 16, P);
        }
    }

    private void drownedHands(class_3218 level, int k) {
        for (class_243 s : hands.get(k)) {
            for (class_1309 e : ringHit(level, s, 0, 2.6))
                if (deal(level, e, 30, flat(e.method_73189(), method_73189()).method_1021(0.4), 0.6)) {
                    afflict(e, class_1294.field_5909, 30, 2);
                    rot(level, e, 1);
                }
            Vfx.pillar(level, s, P, 4, 1.0);
            level.method_65096(MUD, s.field_1352, s.field_1351 + 0.3, s.field_1350,
                    24, 0.8, 0.3, 0.8, 0.15);
            Vfx.claw(level, s.method_1031(0, 1, 0), field_5974.method_43057() * 360f, -60, 2, P);
        }
    }

    /** Final blast out to 13 blocks, weaker toward the edge. */
    private void lastDrowning(class_3218 level) {
        class_243 c = onGround(level, method_73189());
        // At the 13-block edge the factor is 0.4, so 28 of the 70 base before hit() scaling.
        for (class_1309 e : ringHit(level, c, 0, 13))
            if (smite(level, e, hit(e, 70) * (float) (0.4 + 0.6 * (1 - flatDist(c, e.method_73189()) / 13)),
                    away(c, e).method_1021(2.0), 0.5))
                afflict(e, class_1294.field_5920, 100, 1);
        Vfx.impactFrame(level, method_73189(), 30, TOX.glow(), 1.0f);
        Vfx.heavyImpact(level, c, P, 3.0);
        Vfx.nova(level, method_73189().method_1031(0, 1, 0), TOX, 13);
        Vfx.groundCrack(level, c, 13, P);
    }

    /**
     * Runs when the Last Drowning ends: a short buff, and Rot Mother's Embrace
     * held back for at least 300 ticks.
     */
    private void exhausted(class_3218 level) {
        if (!this.method_5805()) return;
        // buff gets 100 ticks with 1.35 and 1.0; the embrace cooldown is raised to at least 300
        // and never lowered.
        buff(100, 1.35f, 1.0f);
        setCooldown("rot_mothers_embrace", Math.max(cooldownLeft("rot_mothers_embrace"), 300));
        Vfx.smoke(level, method_73189(), P.smoke(), 12, 1.5, 2.0);
        Vfx.glint(level, maw(), TOX.core(), 2.0);
    }

    @Override
    protected void method_5958(class_3218 level) {
        // Nothing below runs while she is dead or in the intro. Globs move before pools, rot and
        // the grab check, and the ward edge is read before mend and hazards.
        super.method_5958(level);
        if (!this.method_5805() || inIntro()) return;
        BossFx.current(this);
        tickGlobs(level);
        tickPools(level);
        tickRot(level);
        tickGrab(level);
        boolean ward = warded();
        if (wasWarded && !ward) shroudBurst(level);  // the ward drops, the thorns answer
        wasWarded = ward;
        mend(level);
        hazards(level);
        lookFx(level);
        // After 600 ticks without a target, clear her hazards.
        if (this.method_5968() == null) { if (++lonely == 600) clearFight(level); }
        else lonely = 0;
    }

    /** Thorn burst when the Willow Shroud ends. */
    private void shroudBurst(class_3218 level) {
        class_243 c = method_73189();
        // 14 base within 5 blocks with a strong outward push.
        for (class_1309 e : ringHit(level, c, 0, 5))
            deal(level, e, 14, away(c, e).method_1021(1.6), 0.4);
        Vfx.nova(level, c.method_1031(0, 2, 0), P, 5);
        Vfx.debris(level, c.method_1031(0, 2.5, 0), Vfx.Debris.LEAF, P.glow(), 24, 0.5);
    }

    /**
     * Timed hazards by phase: rot blooms (1+), black water (2+), marsh wisps (3+);
     * timers run faster while enraged and pause during phase moves.
     */
    private void hazards(class_3218 level) {
        // Without a target the timers stop counting.
        if (this.method_5968() == null) return;
        BossAction cur = currentMove();
        if (cur != null && cur.anim().startsWith("phase_")) return;
        // Enraged, timers drop 1.67 per tick, so a 300-tick period comes round in about 180 ticks.
        float step = enraged() ? 1.67f : 1f;
        int p = phase();
        if (p >= 1 && (bloomTimer -= step) <= 0) {
            // Bloom period shortens to 300, 240 and 180 ticks in phases 1-3; the starting values
            // (300, 400, 160) count down only once each phase is reached.
            bloomTimer = p == 1 ? 300 : p == 2 ? 240 : 180;
            rotBlooms(level);
        }
        if (p >= 2 && (tideTimer -= step) <= 0) {
            tideTimer = 400;
            blackWater(level);
        }
        if (p >= 3 && (wispTimer -= step) <= 0) {
            wispTimer = 160;
            marshWisps(level);
        }
    }

    /** Delayed bursts under up to three players that leave bile pools. */
    private void rotBlooms(class_3218 level) {
        for (class_3222 pl : nearest(3)) {
            // Predicts 20 ticks ahead but bursts at 30, after the 30-tick warning; each burst
            // leaves a 2-radius bile pool for 100 ticks.
            class_243 s = onGround(level, predict(pl, 20));
            Vfx.telegraphCircle(level, s, 2.5, 30, TOX);
            schedule(30, () -> {
                if (!this.method_5805()) return;
                for (class_1309 e : ringHit(level, s, 0, 2.5))
                    if (deal(level, e, 18, class_243.field_1353, 0.4)) {
                        afflict(e, class_1294.field_5899, 60, 1);
                        rot(level, e, 1);
                    }
                Vfx.explosion(level, s, TOX, 2.5);
                Vfx.debris(level, s.method_1031(0, 1, 0), Vfx.Debris.LEAF, TOX.glow(), 14, 0.4);
                pool(level, s, 2, 100, BILE);
            });
        }
    }

    /** Three black-water pools at random spots around her. */
    private void blackWater(class_3218 level) {
        for (int k = 0; k < 3; k++) {
            // Pools appear 30 ticks after their warning, 3.5 wide for 240 ticks, only if she is
            // still alive.
            class_243 s = BossFx.around(level, this, method_73189(), 5, 12);
            Vfx.telegraphCircle(level, s, 3.5, 30, P);
            schedule(30, () -> {
                if (this.method_5805()) pool(level, s, 3.5, 240, BLACK);
            });
        }
    }

    /** Two slow homing lantern wisps at the nearest players. */
    private void marshWisps(class_3218 level) {
        List<class_3222> near = nearest(2);
        if (near.isEmpty()) return;
        for (int k = 0; k < 2; k++) {
            // With one player both wisps go to them; k = 0 starts at the left lantern and k = 1 at
            // the right.
            class_3222 pl = near.get(Math.min(k, near.size() - 1));
            class_243 from = lantern(k == 0);
            // Slow at 0.16 per tick for up to 200 ticks, with gentle 0.06 homing.
            Glob g = new Glob(G_MARSH, from, pl.method_33571().method_1020(from).method_1029()
                    .method_1021(0.16), 200);
            g.target = pl;
            g.homing = 0.06;
            g.speed = 0.16;
            g.radius = 1.2;
            addGlob(g);
            Vfx.flare(level, from, WISP.glow(), 1.4, 8);
        }
    }

    /** Ambient effects by form: embers from 1, maw smoke from 2, lanterns from 3. */
    private void lookFx(class_3218 level) {
        // FORM comes from the synced data, so these follow the stage set in phaseBurst and on
        // load.
        int f = this.field_6011.method_12789(FORM);
        if (f >= 1 && field_6012 % 10 == 0)
            Vfx.embers(level, side(0, -0.4, 3.4), TOX.glow(), 2, 0.8);
        if (f >= 2 && field_6012 % 14 == 0)
            Vfx.smoke(level, maw(), TOX.smoke(), 1, 0.3, 0.8);
        if (f >= 3) {
            // Lantern flares alternate sides, left while the tick modulo 12 is under 6.
            if (field_6012 % 6 == 0)
                Vfx.flare(level, lantern(field_6012 % 12 < 6), WISP.glow(), 0.9, 6);
            if (field_6012 % 40 == 0)
                Vfx.auraRing(level, method_73189(), WISP);
        }
    }

    /** Clears the grab, projectiles, pools and player marks. */
    private void clearFight(class_3218 level) {
        // The body is let go without a throw; timers, minions and snapshots are left as they are.
        releaseGrab(level, false);
        globs.clear();
        pools.clear();
        rotStacks.clear();
        hexedUntil.clear();
        submerged = false;
        pouncing = false;
    }

    // ---- combat hooks ----

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        if (submerged && !source.method_48789(class_8103.field_42242))
            return false;  // submerged: only invulnerability-bypassing damage lands
        // Health plus shield before the hit, so damage the shield absorbs still counts toward
        // breaking the grip.
        float before = this.method_6032() + shield();
        boolean wardUp = warded();
        // A hit rejected by super skips both the grip and the thorns.
        if (!super.method_64397(level, source, amount)) return false;
        // Enough damage taken while holding breaks the grip.
        if (grabbed != null) {
            // The grip breaks once damage during the hold reaches 5% of method_6063() (49 if that
            // is 980), summed over hits, and the body is thrown.
            grabDamage += Math.max(0, before - this.method_6032() - shield());
            if (grabDamage >= method_6063() * 0.05f) releaseGrab(level, true);
        }
        // While warded, close attackers striking directly take thorn damage.
        if (wardUp && !source.method_49708(class_8111.field_42330)
                && source.method_5529() instanceof class_1309 att && source.method_5526() == att
                && att != this && att.method_5805() && att.method_5858(this) < 36) {
            // wardUp is read before super, so the hit that breaks the shield still triggers
            // thorns. The attacker must also be the direct source, so projectiles don't trigger
            // thorns; the source must not be tagged via method_49708, and method_5858 must be
            // under 36, which is 6 blocks, as retchAim takes its square root as a distance.
            att.method_64397(level, this.method_48923().method_48818(this), dmg(4));
            afflict(att, class_1294.field_5899, 40, 0);
            Vfx.sparks(level, att.method_33571(), P.glow(), 6, 0.3, 0.18);
        }
        return true;
    }

    @Override
    public void method_6078(class_1282 source) {
        // Clears her hazards after super has run, only on a server level.
        super.method_6078(source);
        if (this.method_73183() instanceof class_3218 level) clearFight(level);
    }

    @Override
    protected void onPhaseChange(class_3218 level, int phase) {
        // Throws any held body and clears the dive and pounce flags, so she never enters a phase
        // change submerged or with a landing armed.
        releaseGrab(level, true);
        submerged = false;
        pouncing = false;
    }

    @Override
    protected void phaseBurst(class_3218 level, int phase) {
        // FORM is written as min(3, phase), the same rule used on load.
        this.field_6011.method_12778(FORM, Math.min(3, phase));
        class_243 c = onGround(level, method_73189());
        // Every phase burst deals 12 base within 7 blocks, then knocks back within 9.
        for (class_1309 e : ringHit(level, c, 0, 7))
            deal(level, e, 12, away(c, e).method_1021(1.6), 0.5);
        BossFx.knockback(level, this, c, 9, 1.2);
        Vfx.nova(level, method_73189().method_1031(0, 2, 0), TOX, 9);
        Vfx.heavyImpact(level, c, P, 1.5);
        Vfx.shake(level, c, 40, 1.0, 20);
        if (phase == 1) {
            // Bark bursts off her hump; bile pools spring up around her.
            class_243 hump = method_73189().method_1031(0, 3.4, 0);
            Vfx.shards(level, hump, 0x4E3E2E, 24, 0.6);
            Vfx.debris(level, hump, Vfx.Debris.LEAF, P.glow(), 24, 0.5);
            BossFx.burst(level, hump, ROOTS, 60, 1.2, 0.3);
            for (int k = 0; k < 4; k++) {
                class_243 s = BossFx.around(level, this, method_73189(), 4, 9);
                Vfx.telegraphCircle(level, s, 2.2, 20, TOX);
                // The four pools appear 20 ticks after their warnings, only if she is alive.
                schedule(20, () -> {
                    if (this.method_5805()) pool(level, s, 2.2, 160, BILE);
                });
            }
        } else if (phase == 2) {
            // Black water and two thralls; the next tide comes early.
            Vfx.explosion(level, maw(), TOX, 3);
            Vfx.streaks(level, vineRoot(), UP, P, 16);
            Vfx.groundCrack(level, c, 10, P);
            blackWater(level);
            BossFx.summonMinions(level, this, RealmMobs.type("bog_thrall"), 2, 6, null, m -> {});
            // The first tide comes after 100 ticks instead of 400.
            tideTimer = 100;
        } else if (phase >= 3) {
            // Witchfire rises; the first marsh wisps come early.
            Vfx.pillar(level, method_73189(), WISP, 10, 1.4);
            Vfx.runeCircle(level, c, 12, HEX, 60, 0.05f, Vfx.Rune.GLYPH);
            Vfx.radialFlash(level, method_73189(), 40, WISP.glow(), 0.6f);
            Vfx.glint(level, maw(), TOX.core(), 2.5);
            // The first marsh wisps come after 60 ticks instead of 160.
            wispTimer = 60;
        }
    }

    @Override
    protected void onStagger(class_3218 level) {
        // A stagger throws any held body.
        releaseGrab(level, true);
        int f = this.field_6011.method_12789(FORM);
        if (f >= 1) {
            class_243 sacs = side(0, -0.4, 3.4);
            Vfx.debris(level, sacs, Vfx.Debris.LEAF, TOX.glow(), 16, 0.4);
            Vfx.smoke(level, sacs, TOX.smoke(), 6, 1.0, 1.4);
        }
        if (f >= 2)
            Vfx.glint(level, maw(), TOX.core(), 2.0);
    }

    @Override
    protected void onEnrage(class_3218 level) {
        Vfx.auraRing(level, method_73189(), WISP, 3.5);
        Vfx.nova(level, method_73189().method_1031(0, 2, 0), WISP, 6);
        Vfx.flare(level, eyes(), WISP.glow(), 3.0, 12);
    }

    @Override
    protected void desperation(class_3218 level) {
        // Let a running phase move finish first, then force the Last Drowning.
        BossAction cur = currentMove();
        // Waits out the rest of a phase_ move plus one tick, at least 1. Example: length 60 at
        // action tick 45 schedules the drowning 16 ticks later.
        if (cur != null && cur.anim().startsWith("phase_"))
            schedule(Math.max(1, cur.length() - actionTick() + 1), () -> drown(level));
        else
            drown(level);
    }

    /** Forces the Last Drowning. */
    private void drown(class_3218 level) {
        // Skipped if she died during a scheduled wait.
        if (!this.method_5805()) return;
        forceAction(level, "the_last_drowning");
        Vfx.impactFrame(level, method_73189(), 40, TOX.glow(), 0.7f);
        voice(level, "enrage", 4.0f);
    }

    // ---- cinematics ----

    @Override
    protected void onIntroTick(class_3218 level, int ticksLeft) {
        // t rises from 0 to 140 as ticksLeft falls; events fire at ticks 1, 16, 24, 44, 92 and
        // 104, with the knockback at 104.
        int t = introTicks() - ticksLeft;
        if (t == 1) {
            class_243 c = onGround(level, method_73189());
            Vfx.runeCircle(level, c, 8, HEX, 140, 0.03f, Vfx.Rune.GLYPH);
            Vfx.groundCrack(level, c, 5, P);
        }
        if (t % 3 == 0) {  // the bog heaves as she rises
            level.method_65096(MUD, method_23317(), method_23318() + 0.3, method_23321(),
                    10, 1.25, 0.2, 1.25, 0.08);
            level.method_65096(class_2398.field_11202, method_23317(), method_23318() + 0.3, method_23321(),
                    20, 1.25, 0.2, 1.25, 0.2);
            level.method_65096(class_2398.field_11241, method_23317(), method_23318() + 0.2,
                    method_23321(), 8, 1.25, 0.1, 1.25, 0.02);
        }
        if (t == 16) {
            Vfx.debris(level, method_73189().method_1031(0, 0.6, 0), Vfx.Debris.LEAF, P.glow(), 16, 0.4);
            Vfx.smoke(level, method_73189(), P.smoke(), 6, 1.6, 1.6);
        }
        if (t == 24 || t == 44) {  // hands grope once each side
            class_243 hand = side(t == 24 ? 1.4 : -1.4, 1.2, 0.3);
            Vfx.impact(level, hand, P, 0.8);
            level.method_65096(MUD, hand.field_1352, hand.field_1351, hand.field_1350,
                    20, 0.4, 0.2, 0.4, 0.15);
        }
        if (t >= 44 && t <= 80 && t % 6 == 2)  // smoke seeps up around her
            Vfx.smoke(level, method_73189(), P.smoke(), 6, 2.5, 2.0);
        if (t == 92) {  // her eyes ignite
            Vfx.flare(level, eyes(), P.glow(), 2.4, 10);
            Vfx.glint(level, eyes(), P.core(), 1.5);
        }
        if (t == 104) {
            Vfx.nova(level, method_73189().method_1031(0, 2, 0), P, 10);
            BossFx.knockback(level, this, method_73189(), 8, 1.2);
            Vfx.radialFlash(level, method_73189(), 30, P.glow(), 0.5f);
            Vfx.shake(level, method_73189(), 30, 0.9, 20);
            Vfx.wisps(level, method_73189().method_1031(0, 3, 0), TOX, 8, 3.0, 40);
        }
    }

    @Override
    protected void onDeathTick(class_3218 level, int tick) {
        // Sputters to tick 24, smoke 24-48, lanterns at 48, eyes at 66, leaves 84-104, sinking
        // 104-146, then a crack at 120 and a pillar at 144, all inside the 150 death ticks.
        if (tick <= 24) {  // her maw sputters
            if (tick % 3 == 0) Vfx.sparks(level, maw(), TOX.core(), 6, 0.3, 0.2);
            if (tick % 6 == 0) Vfx.glint(level, maw(), TOX.core(), 1.2);
        }
        if (tick >= 24 && tick <= 48 && tick % 4 == 0)
            Vfx.smoke(level, vineRoot(), 0x2A2A1A, 3, 1.0, 1.2);
        if (tick == 48) {  // lanterns flare once
            for (boolean left : new boolean[] {true, false}) {
                Vfx.flare(level, lantern(left), WISP.glow(), 1.6, 8);
                Vfx.embers(level, lantern(left), WISP.core(), 6, 0.5);
            }
        }
        if (tick == 66) Vfx.flare(level, eyes(), P.glow(), 1.2, 6);  // a last flicker of the eyes
        if (tick >= 84 && tick <= 104 && tick % 5 == 4) {  // leaves shed
            Vfx.debris(level, method_73189().method_1031(0, 3, 0), Vfx.Debris.LEAF, P.glow(), 10, 0.3);
            Vfx.smoke(level, method_73189().method_1031(0, 2.5, 0), P.smoke(), 3, 1.2, 1.4);
        }
        if (tick >= 104 && tick <= 146 && tick % 3 == 2) {  // she sinks into the bog
            level.method_65096(MUD, method_23317(), method_23318() + 0.3, method_23321(),
                    10, 1.2, 0.2, 1.2, 0.08);
            level.method_65096(class_2398.field_11202, method_23317(), method_23318() + 0.3, method_23321(),
                    16, 1.2, 0.2, 1.2, 0.2);
        }
        if (tick == 120)
            Vfx.groundCrack(level, onGround(level, method_73189()), 4, P);
        if (tick == 144) {
            Vfx.pillar(level, method_73189(), TOX, 8, 1.4);
            Vfx.nova(level, method_73189(), TOX, 6);
        }
    }

    // ---- sounds ----

    @Override protected class_3414 roarSound() { return SOUNDS.roar(); }

    /**
     * Each sound hook returns the matching entry from SOUNDS.
     */
    protected class_3414 method_5994() { return SOUNDS.ambient(); }

    protected class_3414 method_6011(class_1282 source) { return SOUNDS.hurt(); }

    protected class_3414 method_6002() { return SOUNDS.death(); }
}
