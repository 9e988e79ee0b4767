/*
 * Runs the reworked ender dragon fight on the server, one tick at a time, next to the dragon's own
 * phase machine. tick() does fight bookkeeping, hazards and the handler for the current state,
 * then caps turning and syncs the tracked int and the boss bar, in that order. The current state
 * id lives in the dragon's tracked int: state() reads it, setState() and syncBits() write it. Each
 * move handler reads the shared anchor, facing, origin, speed and stage fields that the move's
 * start or its earlier ticks filled in. hurt() is the single damage intake and applies the phase
 * floors, shields and poise; customDeath() is the separate per-tick entry used once the dragon is
 * dying.
 */
package com.talmemex.mysticalterrain.boss.dragon;

import com.talmemex.mysticalterrain.boss.MysticalBosses;
import com.talmemex.mysticalterrain.boss.net.BossNet;
import com.talmemex.mysticalterrain.boss.net.BossStatePayload;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.boss.vfx.VfxOptions;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;
import com.talmemex.mysticalterrain.mixin.EndDragonFightAccessor;
import com.talmemex.mysticalterrain.mixin.EndDragonFightInvoker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1508;
import net.minecraft.class_1510;
import net.minecraft.class_1511;
import net.minecraft.class_1521;
import net.minecraft.class_1527;
import net.minecraft.class_1657;
import net.minecraft.class_1670;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2881;
import net.minecraft.class_2902;
import net.minecraft.class_3033;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3310;
import net.minecraft.class_3419;
import net.minecraft.class_3489;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.class_5712;
import net.minecraft.class_8103;
import net.minecraft.class_8111;

import org.jspecify.annotations.Nullable;

/**
 * Server-side brain of the reworked ender dragon: fight phases, moves, poise,
 * the crystal aegis and the custom boss bar. Lingering hazards live in
 * {@link DragonHazards}.
 */
public class DragonRework {
    // state ids, kept in the low byte of the dragon's synced state int
    public static final int NORMAL = 0;
    /**
     * Most ids from SWEEP to POUNCE are move states that tickMove dispatches. STUNNED and FIREBALL
     * have their own branches in tick(), CRASH through RECOVER are the knocked-down states,
     * PHASE_1 to PHASE_3 are the transition clips, and APPROACH and RELOCATE are travel legs.
     * Every id must fit in 8 bits because state() masks the tracked int with 0xFF.
     */
    public static final int SUMMONING = 1;
    public static final int SWEEP = 2;
    public static final int CHANNEL = 3;
    public static final int DIVE = 4;
    public static final int SLAM = 5;
    public static final int ROAR = 6;
    public static final int STUNNED = 7;
    public static final int PLUNGE = 8;
    public static final int FIREBALL = 9;
    public static final int STRAFE_BREATH = 10;
    public static final int RAKE_DIVE = 11;
    public static final int TALON_RAPTURE = 12;
    public static final int WING_WARD = 13;
    public static final int VOID_BEAM = 14;
    public static final int GRAVITY_WELL = 15;
    public static final int METEOR_RAIN = 16;
    public static final int SHATTERDIVE = 17;
    public static final int OBLIVION_NOVA = 18;
    public static final int TAIL_SWEEP = 19;
    public static final int RENDING_BITE = 20;
    public static final int VOID_FISSURE = 21;
    public static final int WING_STORM = 22;
    public static final int POUNCE = 23;
    public static final int CRASH = 24;
    public static final int STAGGER = 25;
    public static final int RECOVER = 26;
    public static final int PHASE_1 = 27;
    public static final int PHASE_2 = 28;
    public static final int PHASE_3 = 29;
    public static final int APPROACH = 30;
    public static final int RELOCATE = 31;
    /**
     * Set as the attribute base on the first tick and in beginSummon. THRESHOLDS fractions are
     * taken of the dragon's current maximum, so at 800 the band edges sit at 560, 320 and 120.
     */
    public static final float MAX_HEALTH = 800.0f;
    /**
     * Flat multiplier applied in hurt() to every hit that is not an admin hit, after the body-part
     * multiplier. A raw 10 on the head while grounded becomes 10 * 1.5 * 0.5 = 7.5 for a lone
     * player.
     */
    public static final float DEFENSE = 0.5f;
    /**
     * Only passed into the bar payload.
     */
    public static final int LEVEL = 80;
    /**
     * Full poise. Hits drain it through losePoise, and reaching zero queues a break. After 80
     * ticks without poise loss it refills by 2.4 per tick, so going from empty to full takes about
     * 67 ticks.
     */
    public static final float POISE_MAX = 160.0f;
    /**
     * Length of the rise in tickSummon. At this tick the height easing and the health
     * interpolation both reach their end values and the fight opens.
     */
    public static final int SUMMON_TICKS = 160;
    /**
     * customDeath's counter value at which experience drops and the entity is removed.
     */
    public static final int DEATH_TICKS = 200;
    /**
     * Health fractions read by fightPhase. Index 0 is the floor while crystals still stand in
     * phase 0, index 1 ends phase 1, and index 2 ends phase 2. floor(), checkPhases, resetFight
     * and belowMidBand all index this array, so its order must stay descending.
     */
    private static final float[] THRESHOLDS = {0.70f, 0.40f, 0.15f};
    /**
     * The same three fractions sent to the bar. They must be changed together with THRESHOLDS, or
     * the bar marks will disagree with the real floors.
     */
    private static final List<Float> BAR_THRESHOLDS = BossStatePayload.thresholds(0.70f, 0.40f, 0.15f);
    /**
     * 18000 ticks of combat with at least one engaged player. After that, dmg() multiplies by
     * 1.35, rests and cooldowns shrink to 70 percent, and the edge hazard starts.
     */
    private static final int SOFT_ENRAGE_TICKS = 20 * 60 * 15;
    /**
     * 1800 consecutive ticks with nobody engaged reset the fight. tickFight compares with ==, so
     * the reset fires once per idle streak, not on every tick after it.
     */
    private static final int RESET_TICKS = 20 * 90;
    /**
     * Health lost while perched that forces a take-off in any phase, independent of perchLimit.
     */
    private static final float PERCH_BUDGET = 96.0f;
    /**
     * Rest ranges in ticks after an airborne move, one row per fightPhase from 0 to 3. restFor
     * draws between the two ends of the row.
     */
    private static final int[][] AIR_REST = {
            {100, 160}, {80, 120}, {60, 90}, {40, 70}
    };
    /**
     * Same layout as AIR_REST but used after perched moves, so grounded pressure comes back much
     * sooner.
     */
    private static final int[][] PERCH_REST = {
            {30, 50}, {26, 40}, {20, 32}, {14, 24}
    };
    /**
     * Shared palette for every effect this class spawns.
     */
    private static final Vfx.Palette V = DragonFx.V;
    private static final int WHITE = 0xFFFFFF;
    /** Ticks subtracted from the state tick before sampling a jaw track. */
    private static final int CLIP_LAG = 2;
    // keyframe tracks: {time in seconds, forward, up, right}
    private static final double[][] SWEEP_JAW = {
            {0.00, 4.17, 3.61, -0.01}, {0.25, 2.21, 6.10, 0.00},
            {0.45, 1.64, 6.35, 0.00}, {0.50, 1.71, 6.29, 0.12},
            {0.55, 2.82, 5.59, -0.61}, {0.65, 4.32, 1.72, -1.38},
            {0.70, 4.40, 1.34, -1.51}, {1.30, 4.63, 1.62, -0.85},
            {1.90, 4.63, 1.58, 0.83}, {2.45, 4.43, 1.44, 1.47},
            {2.65, 4.39, 1.68, 1.34}, {2.90, 4.24, 3.47, 0.19},
            {3.00, 4.17, 3.61, -0.01}
    };
    /**
     * Same layout as the sweep track: seconds, forward, up, right. jawAt clamps outside the first
     * and last times, so ticks past 3.5 seconds simply hold the last keyframe.
     */
    private static final double[][] BEAM_JAW = {
            {0.00, 4.87, 2.27, 0.00}, {0.30, 4.85, 2.61, 0.00},
            {0.85, 3.87, 5.32, 0.00}, {1.35, 2.78, 6.26, 0.00},
            {1.45, 3.29, 5.84, 0.00}, {1.50, 4.63, 3.70, 0.00},
            {1.55, 4.89, 2.09, 0.00}, {1.85, 4.60, 1.66, 0.32},
            {2.70, 4.70, 2.24, -0.33}, {3.50, 4.87, 2.27, 0.00}
    };
    private static final double[][] WELL_JAW = {
            {0.00, 4.87, 2.27, 0.00}, {0.20, 4.84, 2.54, 0.00},
            {0.45, 4.40, 4.67, 0.00}, {0.75, 2.28, 6.97, 0.00},
            {1.05, 1.12, 7.42, 0.01}, {1.15, 2.43, 6.90, 0.00},
            {1.20, 4.16, 5.27, 0.00}, {1.25, 4.72, 3.65, 0.00},
            {1.30, 4.64, 3.30, 0.00}, {2.20, 4.59, 2.67, 0.11},
            {2.95, 4.57, 3.44, -0.02}, {3.10, 4.52, 3.77, 0.00},
            {3.15, 4.33, 4.35, 0.00}, {3.20, 3.59, 5.78, 0.00},
            {3.30, 3.04, 6.50, 0.00}, {3.35, 3.78, 5.78, 0.00},
            {3.40, 5.15, 2.29, 0.15}, {3.45, 5.14, 2.41, -0.08},
            {3.50, 4.96, 0.97, 0.07}, {4.00, 4.87, 2.27, 0.00}
    };
    /**
     * Forward and up offsets of the talon point from the body origin. tickTalon inverts them to
     * place the anchor so that this point lands on the target at the strike tick.
     */
    private static final double[] TALON_STRIKE = {-0.75, -0.80};
    /**
     * Forward and up offsets of the jaw, used only to test ground clearance before the talon
     * strike.
     */
    private static final double[] TALON_JAW = {4.40, 2.70};
    private static final double[][] NOVA_JAW = {
            {0.00, 4.87, 2.27, 0.00}, {0.80, 3.69, -0.72, 0.00},
            {1.40, 3.27, -1.18, 0.00}, {2.20, 3.85, -0.73, 0.01},
            {2.60, 4.53, 0.35, -0.01}, {3.00, 4.58, 0.16, 0.00},
            {3.35, 5.02, 1.74, -0.01}, {3.85, 5.09, 1.56, 0.02},
            {4.15, 5.05, 3.04, -0.02}, {4.25, 5.12, 2.56, -0.02},
            {4.40, 4.57, 0.13, 0.01}, {4.55, 4.32, -0.26, 0.00},
            {4.65, 4.48, 0.14, 0.00}, {4.70, 4.76, 0.98, 0.00},
            {4.75, 4.90, 2.92, 0.00}, {4.80, 3.41, 6.10, 0.04}
    };

    /**
     * A projectile caught during the wing ward window, together with its owner and speed at the
     * moment it hit. tickReflections redirects it on the next fight tick and then drops the
     * record.
     */
    private record Reflect(class_1676 projectile, @Nullable class_1297 owner, double speed) {
    }

    private final class_1510 dragon;
    /**
     * Tracks engaged players, the current target, threat and the players' behaviour flags. It is
     * ticked only outside the summon, so targeting freezes while the dragon rises.
     */
    private final DragonSense sense = new DragonSense();
    /**
     * Lingering hazards. They are ticked every live tick, but told they are inactive while
     * summoning or while blocked() holds.
     */
    private final DragonHazards hazards = new DragonHazards(this);
    private final BossNet.Sync sync = new BossNet.Sync();
    /**
     * Per-move cooldowns indexed by DragonMove ordinal, counted down once per tick in tick(),
     * including during summons and transitions. A value of zero means the move is ready.
     */
    private final int[] cooldowns = new int[DragonMove.values().length];
    /**
     * Moves queued by phase transitions and last light. tickNormal starts one per NORMAL tick,
     * ahead of the perch logic, the rest counter and weighted picking.
     */
    private final Deque<DragonMove> forced = new ArrayDeque<>();
    /**
     * Filled by hurt() and emptied by tickReflections on the next fight tick.
     */
    private final List<Reflect> reflected = new ArrayList<>();

    /**
     * Flat unit directions of the current void fissure: up to three toward players, or a fixed fan
     * of three.
     */
    private final List<class_243> lines = new ArrayList<>();
    /**
     * Spikes the running recall channel will rebuild. It is also used to draw the channel beams.
     */
    private final List<class_3310.class_3181> recall = new ArrayList<>();

    private boolean initialized;
    /**
     * Set to 0 by setState and incremented in tick() before the state handler runs. begin() calls
     * the handler right after setState, so each move sees t == 0 once. States entered through
     * travel() or a plain setState first run at 1.
     */
    private int stateTicks;
    /**
     * Sub-step of the current state, reset by setState. Talon rapture uses 1 for a grab, 2 for a
     * miss and 3 for a break-free; the plunge uses 1 once the slam has been announced.
     */
    private int stage;
    /**
     * Recomputed at the start of each live tick by portalTop. forceMove fills it when it has not
     * been set yet.
     */
    private class_243 portal = class_243.field_1353;
    /**
     * The DragonMove whose clip is playing. The hit sound in tickMove and the cast in syncBar use
     * it only while its state id matches the current state.
     */
    @Nullable private DragonMove move;
    /**
     * The two most recently started moves. pick() scales the weight of the last one by 0.25 and
     * the one before by 0.6.
     */
    @Nullable private DragonMove lastMove;
    @Nullable private DragonMove prevMove;
    /**
     * Target captured when a move starts. Handlers check it is alive before aiming at it.
     */
    @Nullable private class_3222 victim;
    /**
     * NORMAL ticks to wait before picking. It starts at 120, so a fresh fight opens with a pause.
     */
    private int rest = 120;
    /**
     * Makes finishPerch take off instead of staying perched. It is set after a slam and when a
     * perch move is forced from the air.
     */
    private boolean takeoffAfter;
    /**
     * Scratch points reused by every move: anchor is the aim or landing point, facing a locked
     * direction, origin a start point for trails and interpolation. Each move sets them before
     * reading them.
     */
    private class_243 anchor = class_243.field_1353;
    private class_243 facing = class_243.field_1353;
    private class_243 origin = class_243.field_1353;
    /**
     * Per-tick step for rake, talon and plunge. Strafe breath instead stores its cruising height
     * here, which tickStrafeBreath reads back as a y value.
     */
    private double speed;
    /**
     * Current rake pass, counted from 1, and the number of passes chosen when the move started.
     */
    private int pass;
    private int passes;
    /**
     * Raw damage taken during the current recall channel. Crossing the limit in tickRecall breaks
     * the channel.
     */
    private float channelDamage;
    /**
     * Channel length in ticks. Also used by syncBar as the cast length.
     */
    private int channelLength = 140;
    /**
     * Dragon age in ticks when the climb began, and the estimated total length. Both feed the
     * Shatterdive cast bar.
     */
    private int shatterStart;
    private int shatterLength;
    /**
     * Point the summon rises into. When it is null, tickSummon falls back to 28 above the portal.
     */
    @Nullable private class_243 hoverAt;
    private float summonStartHealth = 1.0f;

    /**
     * Travel leg settings written by travel() and read by tickTravel. travelThen is the move begun
     * on arrival, and travelPhase makes arrival open the PHASE clip instead.
     */
    @Nullable private class_243 travelTo;
    private double travelSpeed;
    private int travelMax;
    private boolean travelTurning;
    private boolean travelLoop;
    private boolean travelAbort;
    private boolean travelPhase;
    @Nullable private DragonMove travelThen;
    /**
     * Fight phase from 0 to 3. It advances the moment a transition is queued, so dmg(), floor()
     * and move availability already use the new phase during the transition.
     */
    private int fightPhase;
    /**
     * Phase whose transition is still running, or -1. While it is 0 or more, blocked() holds,
     * hurt() ignores all damage except admin hits and poise is frozen.
     */
    private int pendingPhase = -1;
    /**
     * True once beginTransition has run for the pending phase. load() clears it so a saved
     * transition starts again.
     */
    private boolean transitioning;
    private boolean lastLight;
    /**
     * Ticks with at least one engaged player since the last reset. Drives the soft enrage.
     */
    private int combatTicks;
    private float poise = POISE_MAX;
    /**
     * Ticks since poise was last reduced. Refilling starts after 80.
     */
    private int poiseIdle;
    /**
     * Ticks during which losePoise does nothing. Set to 400 after recovering from a break.
     */
    private int poiseImmune;
    /**
     * Set when poise hits zero. The break waits until canBreak allows it.
     */
    private boolean breakPending;
    /**
     * True from a poise or channel break until the recover clip ends. Blocks further poise loss
     * and regeneration and shows an empty poise bar.
     */
    private boolean staggered;
    /**
     * Ticks spent STUNNED before recovering. Chosen by the cause of the break.
     */
    private int groundedFor = 100;
    /**
     * Crystal shield absorbed before health in hurt(). aegisCap is its refill limit, aegisIdle
     * counts ticks since the last hit, and aegisMessage spaces out the shield notice.
     */
    private float aegis;
    private float aegisCap;
    private int aegisIdle;
    private int aegisMessage;
    /**
     * Extra shield from wing ward, absorbed before the aegis. It lasts while obsidianTicks counts
     * down and is zeroed when that reaches 0.
     */
    private float obsidian;
    private int obsidianTicks;
    /**
     * Ticks during which player projectiles are caught and sent back instead of dealing damage.
     */
    private int reflectTicks;
    /**
     * Ticks during which hits deal 20 percent more. Set to 40 by a missed talon grab.
     */
    private int overextended;
    /**
     * Source object and dragon tick of the last counted hit. A second part struck by the same
     * source in the same tick is ignored.
     */
    @Nullable private class_1282 lastSource;
    private int lastSourceTick;
    /**
     * Ticks and health lost during the current perch. Reset when the dragon sits down from a
     * non-sitting phase.
     */
    private int perchTicks;
    private float perchDamage;
    /**
     * Ticks until the next timed landing from phase 1 on. Redrawn by resetLanding.
     */
    private int landingTimer = 900;
    /**
     * Last seen vanilla phase, and NORMAL ticks spent in it since it changed.
     */
    @Nullable private class_1527<?> lastPhase;
    private int vanillaTicks;
    /**
     * Yaw at the end of the previous tick. NaN means no previous tick yet, and capTurn skips its
     * clamp then.
     */
    private float lastYaw = Float.NaN;
    /**
     * Dragon position at the end of the previous tick. carryTick uses the difference as the
     * dragon's motion this tick.
     */
    private class_243 lastPos = class_243.field_1353;

    /**
     * Player held by the talon, with the raw damage they and the other players have dealt during
     * the carry.
     */
    @Nullable private class_3222 carried;
    private float carriedOwn;
    private float carriedOthers;
    /**
     * Player thrown at the end of a carry, and ticks since the throw. tickThrown watches for the
     * landing.
     */
    @Nullable private class_3222 thrown;
    private int thrownTicks;
    /**
     * Set by onFireball and consumed later in the same tick, after hazards have ticked.
     */
    private boolean orbFan;

    public DragonRework(class_1510 dragon) {
        this.dragon = dragon;
    }

    // ---------------------------------------------------------------------
    // Shared state. The entity's dataTracker int is the single source of truth.
    // ---------------------------------------------------------------------

    private int state() {
        // The low byte of the tracked int is the state id. Bits 8 to 10 and 16 to 23 hold the
        // phase, enrage and serial written by bits().
        return ((DragonReworkHolder) dragon).mysticalterrain$state() & 0xFF;
    }

    private void setState(int state) {
        DragonReworkHolder holder = (DragonReworkHolder) dragon;
        int raw = holder.mysticalterrain$state();
        // The serial goes up by one, wrapping at 256, each time a non-NORMAL state is entered.
        // Re-entering the same id therefore still changes the tracked int.
        int serial = (raw >>> 16) & 0xFF;
        if (state != NORMAL) serial = (serial + 1) & 0xFF;
        // Writing the state also resets stateTicks and stage, so every state handler starts from t
        // == 0 with stage 0.
        holder.mysticalterrain$setState(bits(state, serial));
        stateTicks = 0;
        stage = 0;
    }

    /**
     * Rewrites the tracked int only when the derived phase and enrage bits
     * differ from what it already holds.
     */
    private void syncBits() {
        DragonReworkHolder holder = (DragonReworkHolder) dragon;
        int raw = holder.mysticalterrain$state();
        int bits = bits(raw & 0xFF, (raw >>> 16) & 0xFF);
        if (bits != raw) holder.mysticalterrain$setState(bits);
    }

    /**
     * Packs the state into bits 0 to 7, fightPhase into bits 8 and 9, enrage into bit 10 and the
     * serial into bits 16 to 23. For example, SWEEP in phase 2, enraged, with serial 5 gives
     * 0x50602.
     */
    private int bits(int state, int serial) {
        return state & 0xFF
                | ((fightPhase & 3) << 8)
                | (enraged() ? 0x400 : 0)
                | ((serial & 0xFF) << 16);
    }

    /**
     * True in every state except NORMAL and FIREBALL.
     */
    public boolean steering() {
        int s = state();
        return s != NORMAL && s != FIREBALL;
    }

    public boolean holdsPhase() {
        return steering();
    }

    public boolean summoning() {
        return state() == SUMMONING;
    }

    public int fightPhase() {
        return fightPhase;
    }

    public int stateForTest() {
        return state();
    }

    /**
     * Package-private accessors for DragonHazards, which receives this instance.
     */
    class_1510 dragon() {
        return dragon;
    }

    List<class_3222> engaged() {
        return sense.engaged;
    }

    // ---------------------------------------------------------------------
    // Scaling.
    // ---------------------------------------------------------------------

    private boolean enraged() {
        // Phase 2 or later, or past the soft enrage time. Feeds the enrage bit and the bar flag.
        return fightPhase >= 2 || combatTicks >= SOFT_ENRAGE_TICKS;
    }

    /**
     * Scales move damage. Phase 2 or later multiplies by 1.25 and the soft enrage by 1.35, and
     * both can stack: a base 14 in phase 3 after enrage becomes 14 * 1.25 * 1.35 = 23.625.
     */
    float dmg(float base) {
        float f = base;
        if (fightPhase >= 2) f *= 1.25f;
        if (combatTicks >= SOFT_ENRAGE_TICKS) f *= 1.35f;
        return f;
    }

    /**
     * The orb fan is deferred through orbFan. The short FIREBALL clip starts only from NORMAL, so
     * a fireball spat during another move does not cut that move off.
     */
    public void onFireball() {
        orbFan = true;
        if (state() == NORMAL) {
            move = DragonMove.FIREBALL;
            setState(FIREBALL);
        }
    }

    // ---------------------------------------------------------------------
    // Main tick.
    // ---------------------------------------------------------------------

    public void tick(class_3218 level) {
        // The first tick only, unless beginSummon already set initialized.
        if (!initialized) {
            initialized = true;
            // Keeps the same health fraction when the maximum is raised to MAX_HEALTH. A dragon at
            // 100 of 200 resumes at 400 of 800.
            float frac = dragon.method_6032() / dragon.method_6063();
            dragon.method_5996(class_5134.field_23716).method_6192(MAX_HEALTH);
            dragon.method_6033(MAX_HEALTH * frac);
            hazards.refreshCrystals(level);
            // Outside a summon, a fight with no crystals left starts in phase 1 or later, and the
            // aegis is filled to 12 per standing crystal.
            if (state() != SUMMONING) {
                if (hazards.crystals().isEmpty()) fightPhase = Math.max(1, fightPhase);
                resetAegis();
            }
        }
        // Once dying, every custom state is dropped and health is held at 0. The rest of tick()
        // does not run.
        if (dying()) {
            // the vanilla death phase takes over
            if (state() != NORMAL) {
                interrupt(level);
                setState(NORMAL);
            }
            if (dragon.method_6032() > 0.0f) dragon.method_6033(0.0f);
            return;
        }
        portal = portalTop(level);
        stateTicks++;
        // Cooldowns run down even while summoning or transitioning, so moves can come off cooldown
        // during long clips.
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] > 0) cooldowns[i]--;
        }
        // Sense and fight bookkeeping stop while summoning. The idle reset and the combat timer
        // cannot advance during the rise.
        boolean active = state() != SUMMONING;
        if (active) {
            sense.tick(level, dragon, portal, bar());
            tickFight(level);
        }
        // Hazards keep ticking while summoning or transitioning, but are told they are inactive.
        hazards.tick(level, portal, active && !blocked());
        // Fanned orbs are spawned after hazards tick. fanOrbs only finds orbs at most one tick
        // old, so waiting longer would miss the one just spat.
        if (orbFan) {
            orbFan = false;
            fanOrbs(level);
        }
        // vanilla still runs its own phase machine alongside ours
        trackVanillaPhase(level);
        // State ids without their own branch fall through to tickMove, which owns every move clip.
        switch (state()) {
            case NORMAL -> tickNormal(level);
            case SUMMONING -> tickSummon(level);
            case STUNNED -> tickStunned(level);
            case FIREBALL -> tickFireball(level);
            case CRASH -> tickCrash(level);
            case STAGGER -> {
                // STAGGER holds the dragon for 28 ticks, then becomes STUNNED.
                hover();
                if (stateTicks >= 28) setState(STUNNED);
            }
            case RECOVER -> tickRecover(level);
            case PHASE_1, PHASE_2, PHASE_3 -> tickPhaseClip(level);
            case APPROACH, RELOCATE -> tickTravel(level);
            default -> tickMove(level);
        }
        // Runs after every handler, so any yaw change made this tick is clamped while perched or
        // grounded.
        capTurn();
        // Stored after all movement, so the next tick's carryTick sees one tick of dragon motion.
        lastPos = dragon.method_73189();
        // Refreshes the phase and enrage bits after this tick's phase checks and enrage changes.
        syncBits();
        syncBar(level);
    }

    private boolean dying() {
        // Dead by the entity's own test, or already in the vanilla phase that afterHurt and hurt()
        // treat as the death phase.
        return dragon.method_29504() || dragon.method_6831().method_6864().method_6849() == class_1527.field_7068;
    }

    /**
     * Runs once per live tick outside the summon: fight timers, poise and aegis refill,
     * reflections, the thrown player, phase checks and a queued poise break, in that order.
     */
    private void tickFight(class_3218 level) {
        if (sense.engaged.isEmpty()) {
            // The == test fires resetFight exactly once per idle streak, on tick 1800.
            if (++sense.idleTicks == RESET_TICKS) resetFight();
        } else {
            sense.idleTicks = 0;
            // combatTicks keeps counting past the limit, and the == test triggers the soft enrage
            // only once.
            if (++combatTicks == SOFT_ENRAGE_TICKS) softEnrage(level);
        }
        if (poiseImmune > 0) poiseImmune--;
        if (overextended > 0) overextended--;
        if (reflectTicks > 0) reflectTicks--;
        if (aegisMessage > 0) aegisMessage--;
        if (obsidianTicks > 0 && --obsidianTicks == 0) obsidian = 0;
        // No refill while staggered. Otherwise the refill starts after 80 ticks without poise loss
        // and adds 2.4 per tick up to the maximum.
        if (!staggered && ++poiseIdle > 80 && poise < POISE_MAX) {
            poise = Math.min(POISE_MAX, poise + 2.3999999f);
        }
        // Only in phase 0, after 100 ticks without a hit, and only on every 20th dragon tick. The
        // aegis gains 1 per step, so an empty 120 cap needs 2400 more ticks to refill.
        if (fightPhase == 0 && ++aegisIdle > 100 && dragon.field_6012 % 20 == 0 && aegis < aegisCap) {
            aegis = Math.min(aegisCap, aegis + 1.0f);
        }
        // Reflections recorded by this tick's earlier hurt() calls are sent back before the phase
        // checks run.
        tickReflections();
        tickThrown(level);
        checkPhases(level);
        // A break queued by losePoise waits here until canBreak allows it, for example until a
        // super-armored move ends.
        if (breakPending && canBreak()) breakPoise(level);

        // A beam is drawn every third tick from the crystal in field_7024 to the body core.
        class_1511 crystal = dragon.field_7024;
        if (crystal != null && !crystal.method_31481() && dragon.field_6012 % 3 == 0) {
            Vfx.beam(level, crystal.method_73189().method_1031(0, 1.2, 0), core(), V, 0.25, 4);
        }
    }

    /**
     * Restores health to the top of the current band. In phase 1 at 55 percent, with a max of 800,
     * health goes back to 0.70 * 800 = 560.
     */
    private void resetFight() {
        sense.reset();
        float max = dragon.method_6063();
        float top = fightPhase == 0 ? 1.0f : THRESHOLDS[fightPhase - 1];
        // never undo a live transition
        if (pendingPhase < 0 && dragon.method_6032() < top * max) dragon.method_6033(top * max);
        combatTicks = 0;
        // The edge hazard keeps running only in phase 3. The aegis refills only in phase 0.
        if (fightPhase < 3) hazards.stopEdge();
        if (fightPhase == 0) resetAegis();
    }

    private void softEnrage(class_3218 level) {
        class_243 core = core();
        DragonFx.sound(level, core, "enrage", 10, 0.9f);
        Vfx.pillar(level, dragon.method_73189(), V, 40, 3);
        Vfx.screen(level, core, 128, 1.0, 24, WHITE, 0.4f);
        hazards.startEdge();
    }

    /**
     * Only phase 0 has an aegis: 12 per standing crystal, so 10 crystals give 120. Later phases
     * leave the values alone.
     */
    private void resetAegis() {
        if (fightPhase == 0) {
            aegisCap = hazards.crystals().size() * 12.0f;
            aegis = aegisCap;
        }
    }

    // ---------------------------------------------------------------------
    // Framework.
    // ---------------------------------------------------------------------

    private void checkPhases(class_3218 level) {
        // While a transition is pending, this only makes sure it has been started, which matters
        // after load() clears transitioning.
        if (pendingPhase >= 0) {
            if (!transitioning) beginTransition(level);
            return;
        }
        float frac = dragon.method_6032() / dragon.method_6063();
        int want = -1;
        // Phase 0 ends only when the crystals are gone, never on health. floor() meanwhile keeps
        // health at or above the 0.70 mark.
        if (fightPhase == 0 && hazards.crystals().isEmpty()) {
            want = 1;
        } else if (fightPhase == 1 && frac <= THRESHOLDS[1] + 0.0001f) {
            want = 2;
        } else if (fightPhase == 2 && frac <= THRESHOLDS[2] + 0.0001f) {
            want = 3;
        }
        if (want > 0) {
            // fightPhase moves on at once, so the new floor applies at once. For example, phase 1
            // at 320 of 800 sets want = 2, and floor() then returns 0.15.
            pendingPhase = want;
            fightPhase = want;
            beginTransition(level);
            return;
        }
        // Last light happens once, at 5 percent or below in phase 3.
        if (fightPhase == 3 && !lastLight && frac <= 0.05f) lastLight(level);
    }

    private void beginTransition(class_3218 level) {
        transitioning = true;
        forced.clear();
        // A queued poise break is dropped and poise refilled, so the transition cannot end in a
        // stagger.
        breakPending = false;
        poise = POISE_MAX;
        DragonFx.sound(level, dragon.method_73189(), "phase", 8, 1);
        // A dragon on the ground first plays the recover clip. tickRecover then sees pendingPhase
        // and flies to the phase hover.
        if (grounded()) {
            interrupt(level);
            // don't restart the recover clip if it is already running
            if (state() != RECOVER) {
                setState(RECOVER);
                DragonFx.sound(level, dragon.method_73189(), "recover.start", 6, 1.0f);
            }
            return;
        }
        interrupt(level);
        flyToPhaseHover();
    }

    private void flyToPhaseHover() {
        dragon.method_6831().method_6863(class_1527.field_7075);
        travel(RELOCATE, portal.method_1031(0, 24, 0), 1.2, 100, null, false, false);
        // Set after travel(), which clears it. On arrival or after 100 ticks, tickTravel opens the
        // PHASE clip for pendingPhase instead of a move.
        travelPhase = true;
    }

    /**
     * Hovers for 60 ticks, bursting at tick 28. Then it clears the pending phase, unblocks damage
     * and queues the phase's opening move.
     */
    private void tickPhaseClip(class_3218 level) {
        hover();
        int t = stateTicks;
        if (t == 28) phaseBurst(level, pendingPhase);
        if (t >= 60) {
            int done = pendingPhase;
            pendingPhase = -1;
            transitioning = false;
            poise = POISE_MAX;
            setState(NORMAL);
            dragon.method_6831().method_6863(class_1527.field_7069);
            // A short 20-tick rest. The forced queue is served before rest anyway, so only phase 1
            // actually waits.
            rest = 20;
            resetLanding();
            if (done == 2) {
                forced.add(DragonMove.SHATTERDIVE);
            } else if (done == 3) {
                forced.add(DragonMove.OBLIVION_NOVA);
            }
        }
    }

    /**
     * Phase 1 strips the aegis and knocks players within 16 blocks of the portal outward. Phase 2
     * opens rifts and applies an effect to engaged players. Phase 3 starts the edge hazard. Every
     * phase ends with a shake.
     */
    private void phaseBurst(class_3218 level, int phase) {
        class_243 core = core();
        if (phase == 1) {
            aegis = 0;
            aegisCap = 0;
            Vfx.nova(level, portal.method_1031(0, 20, 0), V, 24);
            for (class_3310.class_3181 s : class_3310.method_14506(level)) {
                class_243 top = DragonFx.spikeTop(s).method_1031(0, 1.0, 0);
                Vfx.shards(level, top, WHITE, 14, 0.6);
                Vfx.sparks(level, top, V.glow(), 10, 0.5, 0.2);
            }
            for (class_3222 p : DragonFx.players(level, portal, 16)) {
                class_243 out = DragonFx.away(portal, p.method_73189());
                // Outward push of 1.2 times the flat direction with a fixed 0.4 lift.
                DragonFx.launch(p, new class_243(out.field_1352 * 1.2, 0.4, out.field_1350 * 1.2));
            }
        } else if (phase == 2) {
            Vfx.explosion(level, core, V, 6);
            Vfx.pillar(level, portal, V, 40, 4);
            for (class_3222 p : sense.engaged) {
                p.method_37222(new class_1293(class_1294.field_38092, 60, 0, false, false), dragon);
            }
            hazards.openRifts(level, portal);
            DragonFx.sound(level, core, "enrage", 10, 1);
        } else {
            Vfx.impactFrame(level, core, 128, WHITE, 0.8f);
            Vfx.nova(level, core, V, 64);
            hazards.startEdge();
        }
        Vfx.shake(level, core, 96, 0.8, 20);
    }

    /**
     * Fires once at 5 percent in phase 3 and queues the finisher pair.
     */
    private void lastLight(class_3218 level) {
        lastLight = true;
        Vfx.flash(level, core(), 128, WHITE, 0.5f);
        DragonFx.sound(level, core(), "roar", 10, 0.7f);
        forced.clear();
        // Queues Oblivion Nova, unless it is already casting, then Shatterdive, so they run in
        // that order from NORMAL.
        if (state() != OBLIVION_NOVA) forced.add(DragonMove.OBLIVION_NOVA);
        forced.add(DragonMove.SHATTERDIVE);
        int s = state();
        // Dives, slams, the nova and grounded states are left to finish. Any other running move is
        // cut off, so the finisher starts on the next NORMAL tick.
        boolean busy = s == OBLIVION_NOVA || grounded() || s == DIVE || s == SHATTERDIVE
                || s == PLUNGE || s == SLAM;
        if (!busy && s != NORMAL) {
            interrupt(level);
            setState(NORMAL);
            if (!perched()) dragon.method_6831().method_6863(class_1527.field_7069);
        }
        // Clears rest so nothing delays the queued moves once the dragon is back in NORMAL.
        rest = 0;
    }

    private void tickNormal(class_3218 level) {
        class_1527<?> vp = vanillaPhase();
        // a leftover hover phase is handed back to the regular flight
        if (vp == class_1527.field_7075) {
            dragon.method_6831().method_6863(class_1527.field_7069);
            vp = class_1527.field_7069;
        }
        // Adds the custom roar and breath effects to the vanilla perch phases, whether or not a
        // move is queued this tick.
        vanillaPerchMoves(level, vp);
        // A forced move skips the perch timers, rest and weighted pick. One move is polled per
        // NORMAL tick.
        if (!forced.isEmpty()) {
            DragonMove m = forced.poll();
            start(level, m, sense.target());
            return;
        }
        tickPerch(vp);
        if (rest > 0) {
            rest--;
            return;
        }
        pick(level, vp);
    }

    /**
     * Perched: take off after perchLimit ticks from phase 1, or in any phase once PERCH_BUDGET
     * health has been lost. In the air in field_7069, from phase 1, count down to a forced
     * landing.
     */
    private void tickPerch(class_1527<?> vp) {
        if (perched()) {
            // && binds tighter than ||, so the damage budget applies in phase 0 as well.
            if (fightPhase >= 1 && perchTicks >= perchLimit() || perchDamage >= PERCH_BUDGET) {
                perchTicks = 0;
                perchDamage = 0;
                dragon.method_6831().method_6863(class_1527.field_7077);
            }
        } else if (fightPhase >= 1 && vp == class_1527.field_7069) {
            // from phase 1 on, the dragon lands on a timer
            if (--landingTimer <= 0) {
                resetLanding();
                dragon.method_6831().method_6863(class_1527.field_7071);
            }
        }
    }

    /**
     * Perch time limit in ticks: 400 in phase 1, 320 in phase 2, 240 in phase 3.
     */
    private int perchLimit() {
        return fightPhase >= 3 ? 240 : fightPhase == 2 ? 320 : 400;
    }

    /**
     * Landing intervals in ticks: 800 to 1100 up to phase 1, 640 to 900 in phase 2, 520 to 720
     * from phase 3. The value is the low end plus a random draw bounded by the span plus one.
     */
    private void resetLanding() {
        int[] range = fightPhase >= 3 ? new int[] {26 * 20, 36 * 20}
                : fightPhase == 2 ? new int[] {32 * 20, 45 * 20} : new int[] {40 * 20, 55 * 20};
        landingTimer = range[0] + dragon.method_59922().method_43048(range[1] - range[0] + 1);
    }

    private void pick(class_3218 level, class_1527<?> vp) {
        boolean perched = perched();
        boolean air = vp == class_1527.field_7069 || vp == class_1527.field_7076 || vp == class_1527.field_7078;
        // Picks only while perched or in one of the three listed air phases, and never during
        // field_7073. Otherwise it returns without changing rest, so it retries on the next tick.
        if (!perched && !air || vp == class_1527.field_7073) return;
        class_3222 t = sense.target();
        if (t == null) return;
        DragonMove[] all = DragonMove.values();
        float[] weights = new float[all.length];
        float total = 0;
        for (DragonMove m : all) {
            // Skips moves that cannot be picked, moves unavailable in this phase and moves still
            // cooling down. A perch move needs the dragon perched and any other move needs it
            // airborne.
            if (!m.pickable() || !m.available(fightPhase) || cooldowns[m.ordinal()] > 0) continue;
            if ((m.where == DragonMove.Where.PERCH) != perched) continue;
            float u = utility(level, m, t);
            if (u <= 0) continue;
            // Base weight times situational utility times a repeat penalty. Weight 2 and utility
            // 1.5 for the last move used gives 2 * 1.5 * 0.25 = 0.75.
            float w = m.weight(fightPhase) * u
                    * (m == lastMove ? 0.25f : m == prevMove ? 0.6f : 1.0f);
            weights[m.ordinal()] = w;
            total += w;
        }
        // Nothing fits, so it waits 10 ticks before trying again.
        if (total <= 0) {
            rest = 10;
            return;
        }
        // r is the random float scaled by total. Weights are subtracted in ordinal order, and the
        // move that brings r to zero or below starts. A move's chance is therefore its weight
        // divided by total.
        float r = dragon.method_59922().method_43057() * total;
        for (DragonMove m : all) {
            float w = weights[m.ordinal()];
            if (w <= 0) continue;
            r -= w;
            if (r <= 0) {
                start(level, m, t);
                return;
            }
        }
    }

    /**
     * Returns 0 to rule a move out, or a multiplier that favours it against what the target is
     * doing. Moves not listed get 0 and are never picked, only forced or chained.
     */
    private float utility(class_3218 level, DragonMove m, class_3222 t) {
        DragonSense s = sense;
        double dist = t.method_73189().method_1022(dragon.method_73189());
        return switch (m) {
            // 0 when t.method_24828() is false or the target is more than 100 flat blocks from the
            // portal. Otherwise 1.5 against kiting or healing players.
            case STRAFE_BREATH -> !t.method_24828()
                    || DragonFx.flatDist(t.method_73189(), portal) > 100 ? 0 : s.kiting() || s.healing ? 1.5f : 1.0f;
            case RAKE_DIVE -> dist > 110 ? 0 : s.gliding || s.pillaring ? 2.0f : 1.0f;
            case ROAR -> gliderWithin(28) ? 6.0f : 1.0f;
            case TALON_RAPTURE -> t.method_23318() < portal.field_1351 - 10 ? 0
                    : s.gliding ? 3.0f : s.pillaring ? 2.5f : s.aiming ? 1.5f : 1.0f;
            case WING_WARD -> s.aiming || s.projectileShare() >= 0.5f || projectileInbound(level)
                    ? 5.0f : 1.0f;
            case VOID_BEAM -> s.aiming || s.kiting() ? 2.0f : s.healing ? 1.5f : 1.0f;
            case GRAVITY_WELL -> s.pillaring || s.airTicks >= 60 || s.glidingTicks >= 80 ? 8.0f : 1.0f;
            case METEOR_RAIN -> t.method_24828() ? 1.0f : 0;
            // Recall needs at least two empty spikes and is doubled in the lower half of the
            // current health band.
            case CRYSTAL_RECALL -> DragonFx.emptySpikes(level).size() < 2 ? 0
                    : belowMidBand() ? 2.0f : 1.0f;
            case SHATTERDIVE, OBLIVION_NOVA -> 1.0f;
            // The breath sweep is only worth picking with someone in the 100-degree, 22-block
            // frontal check.
            case BREATH_SWEEP -> playersInFront(100, 22) > 0 ? 1.0f : 0;
            case TAIL_SWEEP -> playerBehindHips() ? 6.0f : 1.0f;
            case RENDING_BITE -> playerAtHead(7) ? s.blocking ? 1.5f : 1.0f : 0;
            case VOID_FISSURE -> playersInFrontBetween(6, 22) ? 1.0f : 0;
            case WING_STORM -> playersInFront(60, 10) >= 2 || s.hugging() ? 2.0f : 1.0f;
            case POUNCE -> (!t.method_24828() || dist < 8 || dist > 20
                    || DragonFx.groundBelow(level, t.method_73189().method_1031(0, 1, 0)) == null) ? 0
                    : s.aiming || s.kiting() ? 2.0f : 1.0f;
            default -> 0;
        };
    }

    /**
     * Whether health is below the middle of the current band. Phase 1 compares with (0.70 + 0.40)
     * / 2 = 0.55, phase 3 with 0.075 and phase 0 with 0.85.
     */
    private boolean belowMidBand() {
        float frac = dragon.method_6032() / dragon.method_6063();
        float top = fightPhase == 0 ? 1.0f : THRESHOLDS[fightPhase - 1];
        float bottom = fightPhase >= 3 ? 0.0f : THRESHOLDS[fightPhase];
        return frac < (top + bottom) * 0.5f;
    }

    private boolean gliderWithin(double r) {
        for (class_3222 p : sense.engaged) {
            if (p.method_6128() && p.method_5739(dragon) <= r) return true;
        }
        return false;
    }

    /**
     * Looks for a player-owned projectile within 24 blocks that moves faster than 0.2 per tick
     * (squared length above 0.04) and whose motion has a positive dot product with the direction
     * to the core.
     */
    private boolean projectileInbound(class_3218 level) {
        class_243 core = core();
        class_238 box = dragon.method_5829().method_1014(24);
        for (class_1676 p : level.method_8390(class_1676.class, box,
                e -> e.method_24921() instanceof class_1657)) {
            if (p.method_18798().method_1027() > 0.04
                    && p.method_18798().method_1026(core.method_1020(p.method_73189())) > 0) return true;
        }
        return false;
    }

    /**
     * Counts engaged players within 8 blocks vertically, inside the cone from the body and within
     * range of the head. The cone reaches 6.5 blocks further because it starts at the body, not
     * the head.
     */
    private int playersInFront(double halfAngle, double range) {
        int n = 0;
        class_243 head = dragon.field_7017.method_73189();
        for (class_3222 p : sense.engaged) {
            if (Math.abs(p.method_23318() - dragon.method_23318()) >= 8) continue;
            if (DragonFx.inCone(dragon.method_73189(), fwd(), halfAngle, range + 6.5, p.method_73189())
                    && p.method_73189().method_1022(head) <= range) n++;
        }
        return n;
    }

    /**
     * True for any engaged player whose flat distance from the head is between min and max, and
     * who is under 80 degrees off the dragon's facing as seen from the body.
     */
    private boolean playersInFrontBetween(double min, double max) {
        class_243 head = dragon.field_7017.method_73189();
        for (class_3222 p : sense.engaged) {
            double d = DragonFx.flatDist(p.method_73189(), head);
            if (d < min || d > max) continue;
            if (DragonFx.angle(fwd(), p.method_73189().method_1020(dragon.method_73189())) < 80) return true;
        }
        return false;
    }

    /**
     * True for any engaged player within 12 flat blocks of the hips and more than 60 degrees off
     * the facing, which is what makes the tail sweep weigh 6.
     */
    private boolean playerBehindHips() {
        class_243 hips = hips();
        for (class_3222 p : sense.engaged) {
            if (DragonFx.flatDist(p.method_73189(), hips) > 12) continue;
            if (DragonFx.angle(fwd(), p.method_73189().method_1020(dragon.method_73189())) > 60) return true;
        }
        return false;
    }

    /**
     * True for any engaged player within range of the head and under 70 degrees off the facing.
     */
    private boolean playerAtHead(double range) {
        class_243 head = dragon.field_7017.method_73189();
        for (class_3222 p : sense.engaged) {
            if (p.method_73189().method_1022(head) > range) continue;
            if (DragonFx.angle(fwd(), p.method_73189().method_1020(dragon.method_73189())) < 70) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Move scheduling.
    // ---------------------------------------------------------------------

    private int restFor(boolean perched) {
        // The row is chosen by phase clamped to 0..3. Phase 2 in the air gives 60 plus a random
        // draw bounded by 31.
        int[] r = (perched ? PERCH_REST : AIR_REST)[class_3532.method_15340(fightPhase, 0, 3)];
        int v = r[0] + dragon.method_59922().method_43048(r[1] - r[0] + 1);
        // After the soft enrage the rest is scaled by 0.7 and truncated, so 80 becomes 56.
        return combatTicks >= SOFT_ENRAGE_TICKS ? (int) (v * 0.7f) : v;
    }

    private void setCooldown(DragonMove m) {
        // A move with no cooldown leaves its slot alone. After the soft enrage, a 200-tick
        // cooldown becomes 140.
        int cd = m.cooldownTicks(fightPhase);
        if (cd > 0) cooldowns[m.ordinal()] = combatTicks >= SOFT_ENRAGE_TICKS ? (int) (cd * 0.7f) : cd;
    }

    private void start(class_3218 level, DragonMove m, @Nullable class_3222 t) {
        // The cooldown and repeat history are recorded at the start, even for moves that first
        // travel. A timed-out approach still counts as used.
        victim = t;
        setCooldown(m);
        prevMove = lastMove;
        lastMove = m;
        class_243 pos = dragon.method_73189();
        switch (m) {
            case STRAFE_BREATH -> {
                // Strafe breath approaches a point 30 blocks short of the target along the flat
                // line to it, 7 blocks above the ground under the target. That height is kept in
                // speed for the run.
                class_243 tp = t != null ? t.method_73189() : pos.method_1019(fwd().method_1021(30));
                class_243 d = DragonFx.flat(tp.method_1020(pos));
                d = d.method_1027() < 1 ? fwd() : d.method_1029();
                class_243 g = DragonFx.groundBelow(level, tp.method_1031(0, 0.5, 0));
                double y = (g != null ? g.field_1351 : tp.field_1351) + 7.0;
                facing = d;
                speed = y;
                travel(APPROACH, new class_243(tp.field_1352 - d.field_1352 * 30,
                        y, tp.field_1350 - d.field_1350 * 30), 1.6, 100, m, true, false);
            }
            case RAKE_DIVE -> {
                // Three passes from phase 3, one or two at random in phase 2, otherwise one.
                passes = fightPhase >= 3 ? 3
                        : fightPhase == 2 && dragon.method_59922().method_43056() ? 2 : 1;
                pass = 1;
                begin(level, m);
            }
            case TALON_RAPTURE -> {
                class_243 tp = t != null ? t.method_73189() : pos.method_1019(fwd().method_1021(30));
                class_243 d = DragonFx.flat(tp.method_1020(pos));
                d = d.method_1027() < 1 ? fwd() : d.method_1029();
                // Talon rapture first closes to 24 blocks short of the target and 10 blocks above
                // it. The strike path then comes from there.
                travel(APPROACH, tp.method_1020(d.method_1021(24)).method_1031(0, 10, 0),
                        1.6, 100, m, true, false);
            }
            case METEOR_RAIN -> travel(RELOCATE, portal.method_1031(0, 28, 0), 1.2, 80, m, false, false);
            // Recall is the only leg allowed to give up: after 300 ticks without arriving,
            // travelAbort ends it as a plain finishAir.
            case CRYSTAL_RECALL -> travel(RELOCATE, portal.method_1031(0, 32, 0), 1.0, 300, m, false, true);
            case SHATTERDIVE -> beginClimb(level);
            case OBLIVION_NOVA -> travel(RELOCATE, novaPoint(level), 1.3, 100, m, false, false);
            default -> begin(level, m);
        }
    }

    private void begin(class_3218 level, DragonMove m) {
        move = m;
        // Hover moves switch the vanilla phase to field_7075 so it does not fight the custom
        // movement.
        if (m.where == DragonMove.Where.HOVER) {
            dragon.method_6831().method_6863(class_1527.field_7075);
        }
        setState(m.state);
        DragonFx.sound(level, dragon.method_73189(), m.anim + ".start", 6, 1);
        // The handler runs at once with t == 0, so a move's setup happens on the same tick it
        // starts.
        tickMove(level);
    }

    private void travel(int state, class_243 to, double speed, int max, @Nullable DragonMove then,
                        boolean turning, boolean abort) {
        // Resets every travel option, including travelLoop and travelPhase. Callers that need
        // those set them after this call.
        setState(state);
        move = null;
        travelTo = to;
        travelSpeed = speed;
        travelMax = max;
        travelThen = then;
        travelTurning = turning;
        travelAbort = abort;
        travelLoop = false;
        travelPhase = false;
    }

    /**
     * Flies toward a point with a capped turn rate for a fixed number of
     * ticks, then begins the given move.
     */
    private void travelLoop(class_243 to, double speed, int ticks, DragonMove then) {
        // Loop legs never count as arrived early: tickTravel ends them exactly at travelMax ticks.
        travel(APPROACH, to, speed, ticks, then, true, false);
        travelLoop = true;
    }

    private void tickTravel(class_3218 level) {
        // Three ways to fly: a loop turns by up to 9 degrees for a fixed time; a turning leg turns
        // by up to 8 degrees during its first 60 ticks, then goes straight; other legs always go
        // straight.
        class_243 to = travelTo != null ? travelTo : dragon.method_73189();
        boolean there;
        if (travelLoop) {
            flyTo(to, travelSpeed, 9.0f);
            there = stateTicks >= travelMax;
        } else if (travelTurning && stateTicks < 60) {
            there = flyTo(to, travelSpeed, 8.0f);
        } else {
            there = steerTo(to, travelSpeed);
        }
        // Only approach legs leave a trail, every third tick.
        if (state() == APPROACH && stateTicks % 3 == 0) {
            Vfx.trail(level, core(), V, 2.0);
        }
        // Keep flying until arrival or the tick limit. When the limit is reached without arrival,
        // the leg still continues into its phase clip or move, unless travelAbort is set.
        if (!there && stateTicks < travelMax) return;
        if (!there && travelAbort) {
            finishAir();
            return;
        }
        if (travelPhase) {
            // pendingPhase is clamped to 1..3, so a pending 2 opens PHASE_2.
            setState(PHASE_1 + class_3532.method_15340(pendingPhase, 1, 3) - 1);
            return;
        }
        DragonMove next = travelThen;
        if (next == null) {
            finishAir();
            return;
        }
        begin(level, next);
    }

    // ---------------------------------------------------------------------
    // Locomotion. flyTo caps the per-tick turn and climb; steerTo moves
    // straight at its target.
    // ---------------------------------------------------------------------

    private boolean flyTo(class_243 to, double speed, float turn) {
        // Arrival radius is at least 3 and grows with speed, so a fast step cannot keep
        // overshooting the point.
        class_243 pos = dragon.method_73189();
        class_243 d = to.method_1020(pos);
        if (d.method_1033() < Math.max(3.0, speed)) return true;
        class_243 flat = DragonFx.flat(d);
        float yaw = dragon.method_36454();
        if (flat.method_1027() > 1.0E-4) {
            // The body turns a capped amount toward the target, then moves along its new facing.
            // Paths curve instead of snapping.
            yaw = class_3532.method_15388(yaw, DragonFx.dragonYaw(flat), turn);
            dragon.method_36456(yaw);
        }
        class_243 f = DragonFx.forward(yaw);
        // Climb is 10 percent of the height gap, clamped to 0.6 times speed. At speed 1.6, a gap
        // of 20 would ask for 2 and gets 0.96.
        double climb = class_3532.method_15350(d.field_1351 * 0.10, -speed * 0.6, speed * 0.6);
        dragon.method_5814(pos.field_1352 + f.field_1352 * speed,
                pos.field_1351 + climb,
                pos.field_1350 + f.field_1350 * speed);
        // Velocity is zeroed so only this position step moves the dragon.
        dragon.method_18799(class_243.field_1353);
        return false;
    }

    /**
     * Moves straight toward a point at a fixed speed, turning the body up to
     * 6 degrees per tick.
     */
    private boolean steerTo(@Nullable class_243 to, double blocksPerTick) {
        if (to == null) return true;
        class_243 pos = dragon.method_73189();
        class_243 d = to.method_1020(pos);
        double dist = d.method_1033();
        // Within one step, or one block, the dragon is placed exactly on the target and reports
        // arrival.
        if (dist < Math.max(1.0, blocksPerTick)) {
            dragon.method_5814(to.field_1352, to.field_1351, to.field_1350);
            return true;
        }
        // Moves the full step straight along the offset, climbing included.
        class_243 step = d.method_1021(blocksPerTick / dist);
        dragon.method_5814(pos.field_1352 + step.field_1352, pos.field_1351 + step.field_1351,
                pos.field_1350 + step.field_1350);
        dragon.method_18799(class_243.field_1353);
        if (d.method_37268() > 1.0) {
            dragon.method_36456(class_3532.method_15388(dragon.method_36454(), DragonFx.dragonYaw(d), 6.0f));
        }
        return false;
    }

    private void hover() {
        dragon.method_18799(class_243.field_1353);
    }

    /**
     * Moves along the current facing at a fixed height and keeps velocity at zero.
     */
    private void glide(double blocksPerTick) {
        class_243 f = fwd();
        class_243 pos = dragon.method_73189();
        dragon.method_5814(pos.field_1352 + f.field_1352 * blocksPerTick, pos.field_1351,
                pos.field_1350 + f.field_1350 * blocksPerTick);
        dragon.method_18799(class_243.field_1353);
    }

    private void turnToward(class_243 dir, float maxDegrees) {
        // Vertical offsets are ignored. A direction with almost no flat length leaves the yaw as
        // it is.
        class_243 flat = DragonFx.flat(dir);
        if (flat.method_1027() > 1.0E-4) {
            dragon.method_36456(class_3532.method_15388(dragon.method_36454(),
                    DragonFx.dragonYaw(flat), maxDegrees));
        }
    }

    private void faceVictim(float maxDegrees) {
        if (victim != null && victim.method_5805()) {
            turnToward(victim.method_73189().method_1020(dragon.method_73189()), maxDegrees);
        }
    }

    private void finishAir() {
        // Ends an airborne move: clears the reflect window, returns to NORMAL in field_7069 and
        // draws an air rest.
        move = null;
        reflectTicks = 0;
        setState(NORMAL);
        dragon.method_6831().method_6863(class_1527.field_7069);
        rest = restFor(false);
    }

    private void finishPerch() {
        move = null;
        // A perch move forced from the air, or chained after a slam, takes off instead of staying
        // perched.
        if (takeoffAfter) {
            takeoff();
            return;
        }
        setState(NORMAL);
        rest = restFor(true);
    }

    private void takeoff() {
        takeoffAfter = false;
        move = null;
        setState(NORMAL);
        dragon.method_6831().method_6863(class_1527.field_7077);
        rest = restFor(false);
    }

    /**
     * Drops the carried player, the reflect window, the current move, any pending follow-up or
     * phase arrival and the fissure lines. The state itself is left for the caller to set.
     */
    private void interrupt(class_3218 level) {
        if (carried != null) {
            carried = null;
        }
        reflectTicks = 0;
        move = null;
        takeoffAfter = false;
        travelThen = null;
        travelPhase = false;
        lines.clear();
    }

    // ---------------------------------------------------------------------
    // Moves.
    // ---------------------------------------------------------------------

    private void tickMove(class_3218 level) {
        DragonMove m = move;
        int t = stateTicks;
        // hit sound on every tick the move's hit window lands
        if (m != null && m.state == state() && t > 0 && m.hitAt(t)) {
            DragonFx.sound(level, dragon.method_73189(), m.anim + ".hit", 6,
                    0.95f + dragon.method_59922().method_43057() * 0.1f);
        }
        // Each move clip has a handler. A state with none falls back to NORMAL and clears the
        // move.
        switch (state()) {
            case STRAFE_BREATH -> tickStrafeBreath(level);
            case RAKE_DIVE -> tickRake(level);
            case TALON_RAPTURE -> tickTalon(level);
            case DIVE -> tickClimb(level);
            case SHATTERDIVE -> tickApex(level);
            case PLUNGE -> tickPlunge(level);
            case SLAM -> tickSlam(level);
            case ROAR -> tickRoar(level);
            case WING_WARD -> tickWingWard(level);
            case VOID_BEAM -> tickVoidBeam(level);
            case GRAVITY_WELL -> tickGravityWell(level);
            case METEOR_RAIN -> tickMeteorRain(level);
            case CHANNEL -> tickRecall(level);
            case OBLIVION_NOVA -> tickNova(level);
            case SWEEP -> tickBreathSweep(level);
            case TAIL_SWEEP -> tickTailSweep(level);
            case RENDING_BITE -> tickBite(level);
            case VOID_FISSURE -> tickFissure(level);
            case WING_STORM -> tickWingStorm(level);
            case POUNCE -> tickPounce(level);
            default -> {
                move = null;
                setState(NORMAL);
            }
        }
    }

    // ---- Fireball ----------------------------------------------------------

    private boolean hit(int t) {
        // Delegates to the move's hit schedule. It is false when no move is set.
        return move != null && move.hitAt(t);
    }

    private void tickFireball(class_3218 level) {
        // Flare at tick 4, then back to NORMAL after tick 20. The vanilla fireball itself is not
        // touched.
        if (stateTicks == 4) {
            class_243 mouth = mouth();
            Vfx.flare(level, mouth, WHITE, 2.6, 5);
            Vfx.flare(level, mouth, V.glow(), 4.5, 8);
            Vfx.sparks(level, mouth, V.glow(), 10, 0.4, 0.25);
        }
        if (stateTicks > 20) {
            move = null;
            setState(NORMAL);
        }
    }

    // ---- Fireball fan ------------------------------------------------------

    private void fanOrbs(class_3218 level) {
        // Before phase 1 there is no fan. Only orbs the dragon owns that are at most one tick old
        // count, so older ones are never fanned twice.
        if (fightPhase < 1) return;
        class_238 box = dragon.method_5829().method_1014(16);
        List<class_1670> spat = level.method_8390(class_1670.class, box,
                e -> e.method_24921() == dragon && e.field_6012 <= 1);
        for (class_1670 orb : spat) {
            onOrb(level, orb);
        }
    }

    /**
     * From phase 1 on, spawns extra fireballs fanned out beside a freshly spat one.
     */
    public void onOrb(class_3218 level, class_1670 orb) {
        if (fightPhase < 1) return;
        // Two extra orbs at plus and minus 12 degrees, or four at 12 and 24 degrees from phase 3.
        float[] angles = fightPhase >= 3 ? new float[] {-24, -12, 12, 24} : new float[] {-12, 12};
        class_243 v = orb.method_18798();
        // An orb that is not moving has no direction to fan around.
        if (v.method_1027() < 1.0E-6) return;
        for (float deg : angles) {
            // Each copy is the original motion rotated by the angle in radians, spawned at the
            // original's position with the rotated motion.
            class_243 dir = v.method_1024(deg * 0.017453292f);
            class_1670 extra = new class_1670(level, dragon, dir.method_1029());
            extra.method_5808(orb.method_23317(), orb.method_23318(), orb.method_23321(), 0, 0);
            extra.method_18799(dir);
            level.method_8649(extra);
        }
    }

    // ---- Roar --------------------------------------------------------------

    private void tickRoar(class_3218 level) {
        // Glides at 0.3 blocks per tick, blasts at tick 12 and ends at tick 48.
        int t = stateTicks;
        glide(0.30);
        class_243 head = dragon.field_7017.method_73189();
        if (t == 0) Vfx.chargeUp(level, mouth(), V, 12);
        if (t == 12) {
            Vfx.nova(level, core(), V, 18);
            Vfx.shake(level, head, 64, 0.7, 20);
            for (class_3222 p : DragonFx.players(level, head, 18)) {
                class_243 out = DragonFx.away(head, p.method_73189());
                // In the method_6128 branch, a player with no ground below is only pushed. With
                // ground below they are hit for 6, driven outward and downward, and get an extra
                // effect when more than 20 blocks above that ground.
                if (p.method_6128()) {
                    class_243 g = DragonFx.ground(level, p.method_23317(), p.method_23321());
                    if (g == null) {
                        DragonFx.launch(p, new class_243(out.field_1352 * 0.8, 0.2, out.field_1350 * 0.8));
                    } else {
                        p.method_66281();
                        DragonFx.hurt(level, dragon, p, dmg(6), false);
                        DragonFx.launch(p, new class_243(out.field_1352 * 1.6, -0.4, out.field_1350 * 1.6));
                        if (p.method_23318() - g.field_1351 > 20) {
                            p.method_37222(new class_1293(class_1294.field_5906, 40, 0), dragon);
                        }
                    }
                } else {
                    // Everyone else is pushed outward with a small lift and gets a 60-tick effect.
                    DragonFx.launch(p, new class_243(out.field_1352 * 0.8, 0.3, out.field_1350 * 0.8));
                    p.method_37222(new class_1293(class_1294.field_38092, 60, 0, false, false), dragon);
                }
            }
        }
        if (t >= 48) finishAir();
    }

    // ---- Strafe breath -----------------------------------------------------

    private void tickStrafeBreath(class_3218 level) {
        int t = stateTicks;
        // Flies one block per tick along the locked facing, with the height moving toward the
        // cruising height stored in speed by at most 0.4 per tick.
        class_243 d = facing;
        turnToward(d, 8);
        class_243 pos = dragon.method_73189();
        double y = pos.field_1351 + class_3532.method_15350(speed - pos.field_1351, -0.4, 0.4);
        dragon.method_5814(pos.field_1352 + d.field_1352, y, pos.field_1350 + d.field_1350);
        dragon.method_18799(class_243.field_1353);

        if (t == 0) {
            class_243 g = DragonFx.ground(level, pos.field_1352, pos.field_1350);
            // The warning line starts on the ground under the dragon, or 7 below the cruising
            // height when there is no ground. It is 52 blocks long.
            Vfx.telegraphLine(level, g != null ? g : new class_243(pos.field_1352, speed - 7, pos.field_1350),
                    d, 52, 4, 16, V);
        }
        // The fire lands on the ground 2 blocks ahead of a point 4.3 forward and 0.5 below the
        // body.
        class_243 mouth = at(4.3, -0.5);
        class_243 g = DragonFx.ground(level, mouth.field_1352 + d.field_1352 * 2.0,
                mouth.field_1350 + d.field_1350 * 2.0);
        // Beam visuals from tick 16 to 50, every other tick, only while that ground point exists.
        if (t >= 16 && t <= 50 && t % 2 == 0 && g != null) {
            Vfx.beam(level, mouth, g, V, 0.8);
            Vfx.smoke(level, g, V.smoke(), 3, 0.6, 1.2);
        }
        if (hit(t) && g != null) {
            // On hit ticks, players within 2.5 flat blocks and 4 vertical blocks of the burn point
            // take 7 before scaling. A pool is left there, lasting 140 ticks from phase 2 and 80
            // before.
            for (class_3222 p : DragonFx.players(level, g, 6)) {
                if (DragonFx.flatDist(p.method_73189(), g) <= 2.5 && Math.abs(p.method_23318() - g.field_1351) <= 4) {
                    DragonFx.hurt(level, dragon, p, dmg(7), false);
                }
            }
            DragonFx.pool(level, dragon, g, 2.4f, fightPhase >= 2 ? 140 : 80);
            Vfx.impact(level, g, V, 0.8);
        }
        if (t >= 60) finishAir();
    }

    // ---- Rake dive ---------------------------------------------------------

    private void tickRake(class_3218 level) {
        int t = stateTicks;
        class_3222 tg = victim;
        class_243 pos = dragon.method_73189();
        if (t == 0) {
            // Aims at where the victim is predicted to be in 20 ticks. Without a live victim it
            // aims 24 ahead and 20 below. The anchor is the ground under the aim when found.
            class_243 aim = tg != null && tg.method_5805()
                    ? predict(tg, 20) : pos.method_1019(fwd().method_1021(24)).method_1031(0, -20, 0);
            class_243 g = DragonFx.groundBelow(level, aim.method_1031(0, 1, 0));
            anchor = g != null ? g : aim;
            origin = pos;
        }
        if (t <= 8) {
            class_243 toP = DragonFx.flat(anchor.method_1020(pos));
            turnToward(toP, 8);
            class_243 f = fwd();
            // Ticks 0 to 8 rise 0.375 per tick while easing forward and turning toward the anchor.
            dragon.method_5814(pos.field_1352 + f.field_1352 * 0.5, pos.field_1351 + 0.375,
                    pos.field_1350 + f.field_1350 * 0.5);
            if (t == 4) {
                class_243 g0 = DragonFx.ground(level, pos.field_1352, pos.field_1350);
                class_243 from = g0 != null ? g0 : new class_243(pos.field_1352, anchor.field_1351, pos.field_1350);
                class_243 line = DragonFx.flat(anchor.method_1020(from));
                Vfx.telegraphLine(level, from, line.method_1027() > 1.0E-4 ? line.method_1029() : f,
                        line.method_1033() + 10, 5, 16, V);
            }
            if (t == 8) {
                class_243 d = anchor.method_1031(0, 2.2, 0).method_1020(dragon.method_73189());
                // The dive speed is chosen so the 12 ticks from 9 to 20 cover the distance,
                // clamped to 1.2..2.6. Twenty-four blocks gives 2 per tick.
                speed = class_3532.method_15350(d.method_1033() / 12.0, 1.2, 2.6);
                facing = d.method_1027() > 1.0E-4 ? d.method_1029() : f;
                origin = dragon.method_73189();
            }
        } else if (t <= 20) {
            class_243 d = anchor.method_1031(0, 2.2, 0).method_1020(pos);
            // The step is capped at the remaining distance, so the dragon stops at 2.2 above the
            // anchor instead of passing it.
            double step = Math.min(speed, d.method_1033());
            if (step > 0.01) {
                class_243 s = d.method_1029().method_1021(step);
                dragon.method_5814(pos.field_1352 + s.field_1352, pos.field_1351 + s.field_1351,
                        pos.field_1350 + s.field_1350);
            }
            turnToward(facing, 10);
            if (t % 2 == 0) {
                Vfx.streaks(level, core(), facing.method_1021(-3), V, 4);
            }
            // The strike lands exactly at tick 20.
            if (t == 20) rakeHit(level);
        } else {
            // climb away at 45 degrees after the strike
            class_243 h = DragonFx.flat(facing);
            h = h.method_1027() > 1.0E-4 ? h.method_1029() : fwd();
            dragon.method_5814(pos.field_1352 + h.field_1352 * 0.707,
                    pos.field_1351 + 0.707, pos.field_1350 + h.field_1350 * 0.707);
        }
        dragon.method_18799(class_243.field_1353);
        // At tick 40 another pass loops back to 12 above the victim or anchor for 40 ticks. A
        // three-pass run in phase 3 can chain into Shatterdive when its cooldown is ready.
        if (t >= 40) {
            if (pass < passes) {
                pass++;
                class_243 back = tg != null && tg.method_5805()
                        ? tg.method_73189().method_1031(0, 12, 0) : anchor.method_1031(0, 12, 0);
                travelLoop(back, 1.4, 40, DragonMove.RAKE_DIVE);
            } else if (passes >= 3 && fightPhase >= 3 && cooldowns[DragonMove.SHATTERDIVE.ordinal()] <= 0) {
                start(level, DragonMove.SHATTERDIVE, tg);
            } else {
                finishAir();
            }
        }
    }

    /**
     * Players whose centre is within 3.5 of the belly point take 14 before scaling and are thrown
     * along the dive direction with a 0.9 lift.
     */
    private void rakeHit(class_3218 level) {
        class_243 belly = grabPoint();
        class_243 h = DragonFx.flat(facing);
        h = h.method_1027() > 1.0E-4 ? h.method_1029() : fwd();
        for (class_3222 p : DragonFx.players(level, belly, 5)) {
            if (DragonFx.center(p).method_1022(belly) > 3.5) continue;
            DragonFx.hurt(level, dragon, p, dmg(14), false);
            DragonFx.launch(p, new class_243(h.field_1352 * 1.2, 0.9, h.field_1350 * 1.2));
        }
        Vfx.claw(level, belly, DragonFx.fxYaw(h), 20, 4.5, V);
        Vfx.dashTrail(level, origin, dragon.method_73189(), V);
        Vfx.streaks(level, belly, facing.method_1021(4), V, 12);
        Vfx.impact(level, belly, V, 1.0);
    }

    // ---- Talon rapture ------------------------------------------------------

    private void tickTalon(class_3218 level) {
        int t = stateTicks;
        class_3222 tg = victim;
        class_243 pos = dragon.method_73189();
        if (t == 0) {
            // Aims at the victim's predicted spot 20 ticks ahead, or 24 ahead and 10 below without
            // a live victim.
            class_243 at = tg != null && tg.method_5805() ? predict(tg, 20)
                    : pos.method_1019(fwd().method_1021(24)).method_1031(0, -10, 0);
            class_243 d = DragonFx.flat(at.method_1020(pos));
            d = d.method_1027() < 1.0E-4 ? fwd() : d.method_1029();
            // aim so the talon point reaches the target at tick 20
            anchor = at.method_1031(0, 0.9 - TALON_STRIKE[1], 0)
                    .method_1020(d.method_1021(TALON_STRIKE[0]));
            class_243 jaw = anchor.method_1019(d.method_1021(TALON_JAW[0]));
            class_243 g = DragonFx.ground(level, jaw.field_1352, jaw.field_1350);
            // raise the strike point a little if the jaw would end up below the floor
            double lift = g == null ? 0 : g.field_1351 + 0.6 - (anchor.field_1351 + TALON_JAW[1]);
            if (lift > 0 && lift < 2.5) anchor = anchor.method_1031(0, lift, 0);
            facing = d;
            // Speed is chosen to arrive in 20 ticks, clamped to 1.2..2.4.
            speed = class_3532.method_15350(anchor.method_1022(pos) / 20.0, 1.2, 2.4);
            carried = null;
        }
        if (t < 20) {
            class_243 d = anchor.method_1020(pos);
            double step = Math.min(speed, d.method_1033());
            if (step > 0.01) {
                class_243 s = d.method_1029().method_1021(step);
                dragon.method_5814(pos.field_1352 + s.field_1352, pos.field_1351 + s.field_1351,
                        pos.field_1350 + s.field_1350);
            }
            turnToward(facing, 8);
            if (t == 2) {
                class_243 g0 = DragonFx.ground(level, pos.field_1352, pos.field_1350);
                class_243 from = g0 != null ? g0 : new class_243(pos.field_1352, anchor.field_1351 + 0.1, pos.field_1350);
                Vfx.telegraphLine(level, from, facing, DragonFx.flatDist(from, anchor) + 4, 4, 18, V);
                if (tg != null) {
                    class_243 feet = DragonFx.groundBelow(level, tg.method_73189().method_1031(0, 0.5, 0));
                    if (feet != null) Vfx.telegraphCircle(level, feet, 3, 18, V);
                }
            }
            if (t % 2 == 0) Vfx.streaks(level, core(), facing.method_1021(-3), V, 3);
        } else if (t == 20) {
            // The grab is tested once, at tick 20.
            grab(level);
        } else if (t < 64) {
            // A miss ends the move at tick 32 instead of 80.
            if (stage == 2 && t >= 32) {
                finishAir();
                return;
            }
            // After the grab the dragon orbits the portal at radius 20 and 14 above it. Each tick
            // it aims 0.05 radians further round, moving one flat block per tick with the climb
            // capped at 0.35.
            double ang = Math.atan2(pos.field_1350 - portal.field_1350, pos.field_1352 - portal.field_1352)
                    + 0.05;
            class_243 goal = new class_243(portal.field_1352 + Math.cos(ang) * 20,
                    portal.field_1351 + 14, portal.field_1350 + Math.sin(ang) * 20);
            class_243 d = goal.method_1020(pos);
            // flat heading with damped climb
            class_243 flat = DragonFx.flat(d);
            class_243 step = flat.method_1033() > 1.0 ? flat.method_1029() : flat;
            dragon.method_5814(pos.field_1352 + step.field_1352,
                    pos.field_1351 + class_3532.method_15350(d.field_1351, -0.35, 0.35),
                    pos.field_1350 + step.field_1350);
            turnToward(step, 8);
            carryTick(level);
        }
        // The carried player is thrown at tick 64, and the move ends at tick 80.
        if (t == 64) throwCarried(level);
        dragon.method_18799(class_243.field_1353);
        if (t >= 80) finishAir();
    }

    private void grab(class_3218 level) {
        class_243 talon = talonPoint();
        class_3222 best = null;
        // The victim wins if their centre is within 3.5 of the talon. Otherwise the closest
        // engaged player within 3.5 is taken.
        if (victim != null && victim.method_5805() && DragonFx.center(victim).method_1022(talon) <= 3.5) {
            best = victim;
        } else {
            double bestD = 3.5;
            for (class_3222 p : sense.engaged) {
                double d = DragonFx.center(p).method_1022(talon);
                if (d <= bestD) {
                    best = p;
                    bestD = d;
                }
            }
        }
        // A miss leaves the dragon overextended for 40 ticks, taking 20 percent more damage.
        if (best == null) {
            stage = 2;
            overextended = 40;
            Vfx.sparks(level, talon, WHITE, 12, 0.4, 0.2);
            Vfx.claw(level, talon, DragonFx.fxYaw(fwd()), 60, 2.5, V);
            return;
        }
        stage = 1;
        carried = best;
        carriedOwn = 0;
        carriedOthers = 0;
        best.method_66281();
        DragonFx.hurt(level, dragon, best, dmg(8), false);
        // The grabbed player takes 8 before scaling and gets an overlay message. carriedOwn and
        // carriedOthers start at zero for the break-free limits.
        best.method_7353(class_2561.method_48321("message.mysticalterrain.dragon.grabbed",
                "Strike the dragon to break free!"), true);
        Vfx.impact(level, talon, V, 1.2);
        Vfx.claw(level, talon, DragonFx.fxYaw(fwd()), 60, 3, V);
    }

    private void carryTick(class_3218 level) {
        class_3222 p = carried;
        if (p == null) return;
        if (!p.method_5805() || p.method_7325() || p.method_51469() != level) {
            // a dead, spectating or departed victim is simply let go
            carried = null;
            return;
        }
        class_243 talon = carryPoint();
        // The player breaks free when pulled more than 6 blocks from the carry point, after
        // dealing 14 raw damage themselves, or after others deal 40.
        if (DragonFx.center(p).method_1022(talon) > 6
                || carriedOwn >= 14.0f || carriedOthers >= 40.0f) {
            breakFree(level);
            return;
        }
        class_243 velocity = dragon.method_73189().method_1020(lastPos);
        class_243 hang = talon.method_1031(0, -1.7, 0);
        // Each tick the player's motion is set to 0.6 of the gap to a point 1.7 below the carry
        // point, plus the dragon's own movement this tick, so they trail under it.
        DragonFx.launch(p, hang.method_1020(p.method_73189()).method_1021(0.6).method_1019(velocity));
        p.method_38785();
        if (stateTicks % 4 == 0) {
            Vfx.streaks(level, talon, velocity.method_1021(-4), V, 3);
        }
    }

    /**
     * Releases the carried player after they slipped out or took enough
     * damage; costs the dragon poise.
     */
    private void breakFree(class_3218 level) {
        class_3222 p = carried;
        carried = null;
        if (p == null) return;
        // Stage 3 marks the escape. The escaper gains 15 threat and the dragon loses 40 poise,
        // which can queue a break mid-move.
        stage = 3;
        sense.threat.add(p, 15);
        losePoise(40);
        class_243 talon = carryPoint();
        Vfx.shards(level, talon, WHITE, 16, 0.5);
        Vfx.flare(level, talon, WHITE, 3, 6);
        DragonFx.sound(level, talon, "hurt", 5, 1.1f);
    }

    private void throwCarried(class_3218 level) {
        class_3222 p = carried;
        carried = null;
        if (p == null) return;
        // The throw goes outward along the flat line from the portal to the player, or along +x
        // when the player is directly over the portal.
        class_243 out = DragonFx.flat(p.method_73189().method_1020(portal));
        out = out.method_1027() < 1.0E-4 ? new class_243(1, 0, 0) : out.method_1029();
        // aim at a spot 8 to 14 blocks out from the portal
        class_243 aim = portal.method_1019(out.method_1021(8
                + dragon.method_59922().method_43058() * 6));
        class_243 d = DragonFx.flat(aim.method_1020(p.method_73189()));
        d = d.method_1027() > 1.0E-4 ? d.method_1029() : out.method_1021(-1);
        DragonFx.launch(p, new class_243(d.field_1352 * 1.8, -1.4, d.field_1350 * 1.8));
        thrown = p;
        thrownTicks = 0;
        Vfx.streaks(level, DragonFx.center(p), new class_243(d.field_1352 * 4, -3, d.field_1350 * 4), V, 10);
    }

    /**
     * Removes the carried and the thrown player from a list of entities the
     * dragon would otherwise hit.
     */
    public List<class_1297> spare(List<class_1297> hit) {
        // Returns the same list when nobody is held or thrown. Otherwise it returns a copy without
        // them, so the caller's list is left unchanged.
        if (carried == null && thrown == null) return hit;
        List<class_1297> out = new ArrayList<>(hit);
        out.remove(carried);
        out.remove(thrown);
        return out;
    }

    private void tickThrown(class_3218 level) {
        class_3222 p = thrown;
        if (p == null) return;
        thrownTicks++;
        // Tracking stops if the player dies, leaves the level or has not landed within 60 ticks.
        if (!p.method_5805() || p.method_51469() != level || thrownTicks > 60) {
            thrown = null;
            return;
        }
        p.method_38785();
        // Landing only counts after tick 2, so ground contact at the moment of the throw does not
        // trigger it.
        if (thrownTicks > 2 && p.method_24828()) {
            thrown = null;
            class_243 at = p.method_73189();
            // Landing deals 12 to the thrown player and 5 to anyone else within 3 blocks, who are
            // also pushed away.
            DragonFx.hurt(level, dragon, p, dmg(12), false);
            Vfx.heavyImpact(level, at, V, 0.8);
            DragonFx.sound(level, at, "talon_rapture.hit", 5, 0.8f);
            for (class_3222 o : DragonFx.players(level, at, 3)) {
                if (o == p) continue;
                DragonFx.hurt(level, dragon, o, dmg(5), false);
                class_243 away = DragonFx.away(at, o.method_73189());
                DragonFx.launch(o, new class_243(away.field_1352 * 0.8, 0.3, away.field_1350 * 0.8));
            }
        }
    }

    // ---- Wing ward -------------------------------------------------------

    private void tickWingWard(class_3218 level) {
        int t = stateTicks;
        hover();
        faceVictim(6);
        // At tick 8: 48 obsidian shield for 160 ticks, and 36 ticks of projectile reflection.
        if (t == 8) {
            obsidian = 48;
            obsidianTicks = 160;
            reflectTicks = 36;
            Vfx.shieldBubble(level, core(), 5, V, 36);
            Vfx.flare(level, core(), WHITE, 5, 8);
        }
        // At tick 44 players within 8 blocks of the core are pushed out. The move ends at 50.
        if (t == 44) {
            class_243 core = core();
            Vfx.shockwave(level, core, V, 8);
            Vfx.streaks(level, core, fwd().method_1021(4), V, 10);
            for (class_3222 p : DragonFx.players(level, core, 8)) {
                class_243 out = DragonFx.away(core, p.method_73189());
                DragonFx.launch(p, new class_243(out.field_1352 * 0.6, 0.3, out.field_1350 * 0.6));
            }
        }
        if (t >= 50) finishAir();
    }

    // ---- Void beam ---------------------------------------------------------

    private void tickVoidBeam(class_3218 level) {
        int t = stateTicks;
        class_3222 tg = victim;
        class_243 pos = dragon.method_73189();
        if (t == 0) {
            // The aim starts on the victim, or 20 ahead and 18 below without one.
            anchor = tg != null ? tg.method_73189()
                    : pos.method_1019(fwd().method_1021(20)).method_1031(0, -18, 0);
        }
        hover();
        // hold altitude and face the aim point
        class_243 g = DragonFx.ground(level, pos.field_1352, pos.field_1350);
        // Holds 18 blocks above the ground under the dragon, moving at most 0.25 per tick toward
        // that height.
        double wantY = (g != null ? g.field_1351 : pos.field_1351 - 18) + 18;
        dragon.method_5814(pos.field_1352, pos.field_1351 + class_3532.method_15350(wantY - pos.field_1351, -0.25, 0.25),
                pos.field_1350);
        turnToward(anchor.method_1020(pos), 5);
        if (tg != null && tg.method_5805()) {
            // the aim point chases the target at a capped speed, slower once firing
            double cap = t < 30 ? 0.35 : 0.22;
            class_243 d = tg.method_73189().method_1020(anchor);
            anchor = d.method_1033() <= cap ? tg.method_73189() : anchor.method_1019(d.method_1029().method_1021(cap));
        }

        // Mouth position sampled from the beam keyframes for this tick.
        class_243 mouth = jaw(BEAM_JAW, t);
        if (t == 0) {
            // The charge effect appears where the mouth will be at tick 30, when firing starts.
            Vfx.chargeUp(level, jaw(BEAM_JAW, 30), V, 30);
            class_243 g0 = g != null ? g : new class_243(pos.field_1352, anchor.field_1351, pos.field_1350);
            class_243 dir = DragonFx.flat(anchor.method_1020(g0));
            Vfx.telegraphLine(level, g0, dir.method_1027() > 1.0E-4 ? dir.method_1029() : fwd(),
                    Math.max(4, dir.method_1033()), 2.0, 30, V);
        }
        if (t < 30 && t % 4 == 0) {
            Vfx.beam(level, mouth, anchor, V, 0.12, 4); // thin lock-on line
        }
        if (t >= 30 && t <= 66 && t % 2 == 0) {
            // the beam runs 8 blocks past the aim point until it hits something; hits check the whole segment
            class_243 aim = anchor.method_1020(mouth);
            class_243 end = DragonFx.rayEnd(level, mouth, anchor.method_1019(aim.method_1029().method_1021(8)), dragon);
            Vfx.beam(level, mouth, end, V, 1.2);
            // On hit ticks, players are hit if their centre is within 2.2 of the beam end or
            // within 1.5 of the mouth-to-end segment.
            if (hit(t)) {
                for (class_3222 p : DragonFx.players(level, mouth, 80)) {
                    class_243 c = DragonFx.center(p);
                    if (c.method_1022(end) > 2.2 && DragonFx.toSegment(c, mouth, end) > 1.5) continue;
                    DragonFx.hurt(level, dragon, p, dmg(7), false);
                }
                Vfx.groundCrack(level, end, 1.6, V);
                Vfx.impact(level, end, V, 0.7);
                // From phase 2, pools are left when t - 30 leaves a remainder of 8 when divided by
                // 16, and that tick is also a hit tick.
                if (fightPhase >= 2 && (t - 30) % 16 == 8) {
                    DragonFx.pool(level, dragon, end, 2, 100);
                }
            }
        }
        if (t >= 70) finishAir();
    }

    // ---- Gravity well ------------------

    private void tickGravityWell(class_3218 level) {
        int t = stateTicks;
        class_3222 tg = victim;
        hover();
        faceVictim(5);
        if (t == 0) {
            Vfx.chargeUp(level, jaw(WELL_JAW, 24), V, 24);
            // Provisional anchor 12 ahead and 10 below. At tick 10 it is replaced by the victim's
            // predicted spot 10 ticks ahead, raised by 1.
            anchor = dragon.method_73189().method_1019(fwd().method_1021(12)).method_1031(0, -10, 0);
        }
        if (t == 10) {
            class_243 at = tg != null && tg.method_5805() ? predict(tg, 10) : anchor;
            anchor = at.method_1031(0, 1, 0);
            class_243 g = DragonFx.groundBelow(level, anchor);
            Vfx.telegraphCircle(level, g != null ? g : anchor, 8, 22, V);
        }
        if (t == 24) Vfx.vortex(level, anchor, 8, 8, V, 48);
        // From tick 24 to 67, players within 8 blocks are nudged 0.09 toward the anchor and 0.06
        // down each tick. Hit ticks deal 5 to those within 3.
        if (t >= 24 && t < 68) {
            if (t % 4 == 0) Vfx.beam(level, jaw(WELL_JAW, t), anchor, V, 0.3);
            for (class_3222 p : DragonFx.players(level, anchor, 8)) {
                class_243 in = anchor.method_1020(p.method_73189());
                class_243 pull = in.method_1027() > 1.0E-4 ? in.method_1029().method_1021(0.09) : class_243.field_1353;
                DragonFx.nudge(p, pull.method_1031(0, -0.06, 0));
            }
            if (hit(t)) {
                for (class_3222 p : DragonFx.players(level, anchor, 3)) {
                    DragonFx.hurt(level, dragon, p, dmg(5), true);
                }
                Vfx.flare(level, anchor, WHITE, 3, 6);
                Vfx.ring(level, anchor, V.glow(), 3, 8);
            }
        }
        // The collapse at tick 68 deals 8 within 8 blocks and throws players outward with a 1.0
        // downward push.
        if (t == 68) {
            class_243 g = DragonFx.groundBelow(level, anchor);
            Vfx.nova(level, anchor, V, 8);
            Vfx.heavyImpact(level, g != null ? g : anchor, V, 1.0);
            for (class_3222 p : DragonFx.players(level, anchor, 8)) {
                DragonFx.hurt(level, dragon, p, dmg(8), false);
                if (p.method_6128()) p.method_66281();
                class_243 out = DragonFx.away(anchor, p.method_73189());
                DragonFx.launch(p, new class_243(out.field_1352 * 0.7, -1.0, out.field_1350 * 0.7));
            }
        }
        if (t >= 80) finishAir();
    }

    // ---- Meteor rain ---------------------------------------------------------

    private void tickMeteorRain(class_3218 level) {
        int t = stateTicks;
        hover();
        faceVictim(5);
        if (t == 0) Vfx.chargeUp(level, core(), V, 30);
        if (hit(t)) {
            List<class_3222> engaged = sense.engaged;
            // Meteors per volley: 2 plus one per extra engaged player, at most 5, plus one from
            // phase 3. Three players in phase 3 give 4 + 1 = 5.
            int n = Math.min(5, 2 + Math.max(0, engaged.size() - 1))
                    + (fightPhase >= 3 ? 1 : 0);
            // The volley index shifts the start of the rotation, so consecutive volleys aim their
            // first meteors at different players.
            int volley = (t - 30) / 10;
            for (int i = 0; i < n; i++) {
                class_243 at = null;
                // The last meteor of each volley, and any meteor with no ground under its player,
                // falls on a random island spot.
                if (i < n - 1 && !engaged.isEmpty()) {
                    class_3222 p = engaged.get((volley + i) % engaged.size());
                    at = DragonFx.groundBelow(level, predict(p, 20).method_1031(0, 1, 0));
                }
                if (at == null) at = randomIsland(level, 32);
                if (at != null) hazards.meteor(level, at, false);
            }
            // At tick 80 one more meteor, with the flag set, falls at the victim's predicted spot.
            if (t == 80 && victim != null && victim.method_5805()) {
                class_243 at = DragonFx.groundBelow(level, predict(victim, 20).method_1031(0, 1, 0));
                if (at != null) hazards.meteor(level, at, true);
            }
            Vfx.flare(level, core(), WHITE, 4, 6);
        }
        if (t >= 100) finishAir();
    }

    private @Nullable class_243 randomIsland(class_3218 level, double radius) {
        for (int i = 0; i < 10; i++) {
            // Taking the square root of the random radius spreads the tries evenly over the disc's
            // area. Spots more than 16 blocks above or below the portal are rejected, and after 10
            // failed tries none is returned.
            double a = dragon.method_59922().method_43058() * Math.PI * 2.0;
            double r = Math.sqrt(dragon.method_59922().method_43058()) * radius;
            class_243 g = DragonFx.ground(level, portal.field_1352 + Math.cos(a) * r, portal.field_1350 + Math.sin(a) * r);
            if (g != null && Math.abs(g.field_1351 - portal.field_1351) < 16) return g;
        }
        return null;
    }

    // ---- Crystal recall ---------------------------------------------------------

    private void tickRecall(class_3218 level) {
        int t = stateTicks;
        hover();
        class_243 core = core();
        if (t == 0) {
            recall.clear();
            List<class_3310.class_3181> empty = new ArrayList<>(DragonFx.emptySpikes(level));
            // Two random empty spikes are rebuilt, or three from phase 2. The channel lasts 140
            // ticks, or 120 from phase 2.
            int want = fightPhase >= 2 ? 3 : 2;
            while (!empty.isEmpty() && recall.size() < want) {
                recall.add(empty.remove(dragon.method_59922().method_43048(empty.size())));
            }
            channelDamage = 0;
            channelLength = fightPhase >= 2 ? 120 : 140;
            for (class_3310.class_3181 spike : recall) {
                Vfx.pillar(level, DragonFx.spikeTop(spike), V, 16, 1.4);
            }
            level.method_43128(null, core.field_1352, core.field_1351, core.field_1350,
                    MysticalBosses.DRAGON_CHANNEL, class_3419.field_15251, 6, 0.8f);
        }
        if (t % 6 == 0) {
            for (class_3310.class_3181 spike : recall) {
                Vfx.beam(level, DragonFx.spikeTop(spike).method_1031(0, 1, 0), core, V, 0.45, 8);
            }
        }
        if (t % 10 == 0) {
            Vfx.flare(level, core, WHITE, 3 + t / 60.0, 12);
            Vfx.ring(level, core, V.glow(), 6, 12);
        }
        if (t > 0 && t % 20 == 0) {
            level.method_43128(null, core.field_1352, core.field_1351, core.field_1350,
                    MysticalBosses.DRAGON_CHANNEL, class_3419.field_15251, 4, 0.6f + t / 300.0f);
        }
        // Raw damage of 40 during the channel, or 55 from phase 2, breaks it into a crash with 120
        // ticks on the ground.
        if (channelDamage >= (fightPhase >= 2 ? 55 : 40)) {
            Vfx.explosion(level, core, V, 4.5);
            DragonFx.sound(level, core, "hurt", 6, 0.6f);
            staggered = true;
            breakPending = false;
            groundedFor = 120;
            move = null;
            startCrash(level);
            return;
        }
        // A completed channel rebuilds the chosen spikes and adds 12 aegis each. The cap rises to
        // match, the crystal count is refreshed, and the dragon roars.
        if (t >= channelLength) {
            boolean shroud = fightPhase >= 2;
            for (class_3310.class_3181 spike : recall) {
                class_1511 crystal = DragonFx.rebuildCrystal(level, spike);
                if (shroud) hazards.shroud(level, crystal, 200);
                aegis += 12;
            }
            aegisCap = Math.max(aegisCap, aegis);
            hazards.refreshCrystals(level);
            class_2881 fight = dragon.method_6829();
            if (fight != null) ((EndDragonFightInvoker) fight).mysticalterrain$updateCrystalCount();
            recall.clear();
            dragon.method_6831().method_6863(class_1527.field_7069);
            begin(level, DragonMove.ROAR);
        }
    }

    // ---- Climb + Shatterdive -------------------------------------------------

    private void beginClimb(class_3218 level) {
        class_3222 t = victim;
        class_243 p = portal;
        // The dive lands on the portal unless the victim is more than 20 flat blocks away. Then it
        // lands on the victim's predicted spot 60 ticks ahead, pulled within 36 blocks of the
        // portal, if the ground there is within 20 blocks of the portal's height.
        if (t != null && t.method_5805() && DragonFx.flatDist(t.method_73189(), portal) > 20) {
            class_243 pr = predict(t, 60);
            class_243 off = new class_243(pr.field_1352 - portal.field_1352, 0, pr.field_1350 - portal.field_1350);
            if (off.method_1033() > 36) off = off.method_1029().method_1021(36);
            class_243 g = DragonFx.ground(level, portal.field_1352 + off.field_1352, portal.field_1350 + off.field_1350);
            if (g != null && Math.abs(g.field_1351 - portal.field_1351) < 20) p = g;
        }
        anchor = p;
        move = DragonMove.SHATTERDIVE;
        dragon.method_6831().method_6863(class_1527.field_7075);
        setState(DIVE);
        shatterStart = dragon.field_6012;
        // estimated climb time plus a fixed tail, for the cast bar
        shatterLength = (int) (dragon.method_73189().method_1022(p.method_1031(0, 58, 0)) / 1.3) + 50 + 20;
        level.method_43128(null, dragon.method_23317(), dragon.method_23318(), dragon.method_23321(),
                MysticalBosses.DRAGON_ROAR, class_3419.field_15251, 8, 0.7f);
    }

    private void tickClimb(class_3218 level) {
        if (stateTicks % 2 == 0) {
            Vfx.trail(level, core(), V, 2.5);
        }
        // The climb ends on arrival at 58 above the anchor, or after 200 ticks. The cast length is
        // then replaced by the measured climb time plus 70.
        if (steerTo(anchor.method_1031(0, 58, 0), 1.3) || stateTicks > 200) {
            shatterLength = dragon.field_6012 - shatterStart + 50 + 20;
            move = DragonMove.SHATTERDIVE;
            setState(SHATTERDIVE);
            DragonFx.sound(level, dragon.method_73189(), "shatterdive.start", 10, 1.0f);
            tickApex(level);
        }
    }

    /**
     * Hovers for 48 ticks at the top with the warning circle, then starts the plunge.
     */
    private void tickApex(class_3218 level) {
        int t = stateTicks;
        hover();
        if (t == 0) {
            Vfx.telegraphCircle(level, anchor, 14, 70, V);
            Vfx.runeCircle(level, anchor, 6, V, 70, -0.05f, Vfx.Rune.ASTRAL);
        }
        if (t % 4 == 0) Vfx.gather(level, core(), V, 10, 20);
        if (t >= 48) {
            // During the plunge, move is DIVE while the state is PLUNGE, so the hit sound in
            // tickMove only fires when DIVE's own state id matches.
            move = DragonMove.DIVE;
            setState(PLUNGE);
            speed = 0.6;
            origin = dragon.method_73189();
            DragonFx.sound(level, dragon.method_73189(), "dive.start", 8, 1.0f);
        }
    }

    private void tickPlunge(class_3218 level) {
        // Accelerates by 0.25 per tick up to 3.6.
        speed = Math.min(3.6, speed + 0.25);
        class_243 from = dragon.method_73189();
        // The slam is announced once the dragon is within six ticks of travel. At full speed that
        // is within 21.6 blocks.
        if (stage == 0 && from.method_1022(anchor) < 6.0 * speed) {
            stage = 1; // close enough to announce the slam
            DragonFx.sound(level, anchor, "slam.start", 8, 1);
        }
        boolean there = steerTo(anchor, speed);
        if (stateTicks % 2 == 0) {
            Vfx.dashTrail(level, from.method_1031(0, 2, 0), dragon.method_73189().method_1031(0, 2, 0), V);
            Vfx.streaks(level, core(), new class_243(0, 4, 0), V, 6);
        }
        // Slams on arrival or after 80 ticks, wherever the dragon is, and runs the slam's first
        // tick immediately.
        if (there || stateTicks > 80) {
            move = DragonMove.SLAM;
            dragon.method_6831().method_6863(class_1527.field_7081);
            setState(SLAM);
            tickSlam(level);
        }
    }

    private void tickSlam(class_3218 level) {
        int t = stateTicks;
        hover();
        if (t == 2) slamImpact(level, anchor);
        if (t >= 40) {
            move = null;
            takeoffAfter = true;
            // At tick 40 phase 3 chains Wing Storm, phase 2 chains Tail Sweep half the time, and
            // otherwise the dragon takes off. takeoffAfter makes the chained perch move also end
            // in a take-off.
            DragonMove next = fightPhase >= 3 ? DragonMove.WING_STORM
                    : fightPhase == 2 && dragon.method_59922().method_43056() ? DragonMove.TAIL_SWEEP : null;
            if (next != null) {
                setCooldown(next);
                begin(level, next);
            } else {
                takeoff();
            }
        }
    }

    private void slamImpact(class_3218 level, class_243 at) {
        Vfx.heavyImpact(level, at, V, 2.5);
        Vfx.groundCrack(level, at, 12, V);
        Vfx.impactFrame(level, at, 96, WHITE, 0.7f);
        Vfx.pillar(level, at, V, 40, 4);
        for (class_3222 p : DragonFx.players(level, at, 30)) {
            // Damage and push fall off linearly to zero at 30 blocks. At 15 blocks the falloff is
            // 0.5, so the hit is 6 + 10 = 16 before scaling and the push 2.3.
            float falloff = (float) Math.max(0, 1 - p.method_73189().method_1022(at) / 30);
            DragonFx.hurt(level, dragon, p, dmg(6 + 20 * falloff), false);
            class_243 out = DragonFx.away(at, p.method_73189());
            double push = 1.2 + 2.2 * falloff;
            DragonFx.launch(p, new class_243(out.field_1352 * push, 0.6 + 0.6 * falloff, out.field_1350 * push));
        }
        // Four pools at the diagonals, 9 blocks out, or 8 from phase 3.
        double r = fightPhase >= 3 ? 8 : 9;
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2 + Math.PI / 4;
            class_243 g = DragonFx.ground(level, at.field_1352 + Math.cos(a) * r, at.field_1350 + Math.sin(a) * r);
            if (g != null) DragonFx.pool(level, dragon, g, 3.5f, 160);
        }
    }

    private class_243 novaPoint(class_3218 level) {
        List<class_3310.class_3181> spikes = class_3310.method_14506(level);
        double ang;
        if (!spikes.isEmpty()) {
            // Picks the bearing of a random spike from the portal, or a random bearing when there
            // are no spikes.
            class_3310.class_3181 s = spikes.get(dragon.method_59922().method_43048(spikes.size()));
            ang = Math.atan2(s.method_13967() + 0.5 - portal.field_1350,
                    s.method_13966() + 0.5 - portal.field_1352);
        } else {
            ang = dragon.method_59922().method_43058() * Math.PI * 2.0;
        }
        // The bearing is shifted by a random amount between -20 and +20 degrees. The point sits 34
        // blocks out, 8 above the ground there.
        ang += (dragon.method_59922().method_43057() * 40 - 20) * 0.017453292f;
        double x = portal.field_1352 + Math.cos(ang) * 34;
        double z = portal.field_1350 + Math.sin(ang) * 34;
        class_243 g = DragonFx.ground(level, x, z);
        return new class_243(x, (g != null ? g.field_1351 : portal.field_1351) + 8, z);
    }

    // ---- Oblivion nova ---------------------------------------------------------

    private void tickNova(class_3218 level) {
        int t = stateTicks;
        hover();
        // Turns slowly toward the portal while charging for 96 ticks.
        turnToward(portal.method_1020(dragon.method_73189()), 4);
        class_243 core = core();
        if (t == 0) {
            Vfx.chargeUp(level, core, V, 96);
            class_243 g = DragonFx.ground(level, dragon.method_23317(), dragon.method_23321());
            Vfx.runeCircle(level, g != null ? g : dragon.method_73189().method_1031(0, -8, 0), 6, V, 96, 0.03f, Vfx.Rune.ASTRAL);
            for (class_3222 p : sense.engaged) {
                p.method_37222(new class_1293(class_1294.field_38092, 120, 0, false, false), dragon);
                p.method_7353(class_2561.method_48321("message.mysticalterrain.dragon.oblivion",
                        "Break its line of sight!"), true);
            }
        }
        if (t < 96 && t % 8 == 0) {
            Vfx.gather(level, core, V, 8 + t / 12.0, 16);
        }
        // Every 10 ticks from 10 to 90, lock lines are drawn from the jaw only to players it has a
        // clear line to.
        if (t >= 10 && t < 96 && t % 10 == 0) {
            class_243 head = jaw(NOVA_JAW, t);
            for (class_3222 p : sense.engaged) {
                if (DragonFx.clear(level, head, p.method_33571(), dragon)) {
                    Vfx.beam(level, head, p.method_33571(), V, 0.12, 10);
                }
            }
        }
        if (t == 96) {
            // The jaw point for the blast is the last keyframe at 4.8 seconds, so the
            // line-of-sight check uses the final pose.
            class_243 head = jawAt(NOVA_JAW, 4.8);
            Vfx.impactFrame(level, core, 160, WHITE, 1.0f);
            Vfx.nova(level, core, V, 64);
            Vfx.explosion(level, core, V, 6);
            for (class_3222 p : sense.engaged) {
                // Players more than 96 blocks from the core are skipped entirely. Those in sight
                // of the jaw take 30 before scaling and an effect; those behind cover only feel a
                // small shake.
                if (p.method_73189().method_1022(core) > 96) continue;
                if (DragonFx.clear(level, head, p.method_33571(), dragon)) {
                    DragonFx.hurt(level, dragon, p, dmg(30), true);
                    p.method_37222(new class_1293(class_1294.field_5920, 80, 1), dragon);
                    DragonFx.nudge(p, new class_243(0, 0.6, 0));
                } else {
                    Vfx.shake(level, p.method_73189(), 3, 0.3, 10);
                }
            }
        }
        if (t >= 120) finishAir();
    }

    // ---- Breath sweep (perched) ----------------------------------------------

    private void tickBreathSweep(class_3218 level) {
        int t = stateTicks;
        class_243 mouth = jaw(SWEEP_JAW, t);
        if (t == 0) {
            Vfx.telegraphCone(level, headGround(level), DragonFx.fxYaw(fwd()), 70, 20, 16, V);
            Vfx.chargeUp(level, jaw(SWEEP_JAW, 11), V, 13);
        }
        // Gather effects at the mouth for ticks 0 to 12, before the sweep starts.
        if (t < 13 && t % 2 == 0) Vfx.gather(level, mouth, V, 5, 14); // mouth builds before the sweep
        // The sweep runs from 0.65 to 2.55 seconds, ticks 13 to 51. k is the progress through that
        // window.
        float s = t / 20.0f;
        if (s >= 0.65f && s <= 2.55f) {
            float k = (s - 0.65f) / (2.55f - 0.65f);
            // The easing keeps the middle of the sweep fast and the ends slow. k = 0.25 becomes 4
            // * 0.015625 = 0.0625.
            k = k < 0.5f ? 4 * k * k * k : 1 - (float) Math.pow(-2 * k + 2, 3) / 2; // easeInOutCubic
            // The angle runs from 50 degrees on one side of the yaw to 50 on the other. With eased
            // k = 0.5 the breath points straight along the yaw.
            float angle = (dragon.method_36454() - 50 + 100 * k) * 0.017453292f;
            class_243 dir = new class_243(class_3532.method_15374(angle), -0.35,
                    -class_3532.method_15362(angle)).method_1029();
            if (t % 2 == 0) {
                Vfx.beam(level, mouth, mouth.method_1019(dir.method_1021(18)), V, 0.9);
                Vfx.emit(level, VfxOptions.of(VfxParticles.Kind.SPARK, WHITE, 0.35, 12)
                        .streak(3).gravity(0).drag(0.96f).build(), mouth, dir.method_1021(1.2));
                for (int i = 0; i < 5; i++) {
                    class_243 at = mouth.method_1019(dir.method_1021(3 + i * 3));
                    Vfx.smoke(level, at, DragonFx.PALE, 3, 0.4, 1.2);
                }
            }
            if (hit(t)) {
                // Hits use the flat line from 3 to 18 blocks out from the mouth. Players within
                // 2.5 flat blocks of it and 8 vertical blocks of the dragon take 8 before scaling.
                class_243 flat = DragonFx.flat(dir).method_1029();
                class_243 a = mouth.method_1019(flat.method_1021(3));
                class_243 b = mouth.method_1019(flat.method_1021(18));
                for (class_3222 p : DragonFx.players(level, dragon.method_73189(), 28)) {
                    if (Math.abs(p.method_23318() - dragon.method_23318()) > 8) continue;
                    if (DragonFx.toSegmentFlat(p.method_73189(), a, b) <= 2.5) {
                        DragonFx.hurt(level, dragon, p, dmg(8), false);
                    }
                }
                // Each hit tick also leaves a pool 6 to 16 blocks along the breath.
                double along = 6 + dragon.method_59922().method_43058() * 10;
                class_243 g = DragonFx.groundBelow(level, mouth.method_1019(flat.method_1021(along)));
                if (g != null) DragonFx.pool(level, dragon, g, 2.6f, fightPhase >= 2 ? 160 : 100);
            }
        }
        if (t >= 60) finishPerch();
    }

    // ---- Tail sweep ------------------------------------------------------

    private void tickTailSweep(class_3218 level) {
        int t = stateTicks;
        class_243 hips = hips();
        // A circle of radius 11 is shown at tick 0, and the sweep strikes at tick 21.
        if (t == 0) {
            class_243 g = DragonFx.groundBelow(level, hips.method_1031(0, 1, 0));
            Vfx.telegraphCircle(level, g != null ? g : hips, 11, 21, V);
        }
        if (t == 21) {
            class_243 f = fwd();
            for (class_3222 p : DragonFx.players(level, hips, 14)) {
                if (DragonFx.flatDist(p.method_73189(), hips) > 11) continue;
                class_243 fromBody = p.method_73189().method_1020(dragon.method_73189());
                // Players in the 60-degree frontal cone are spared, unless they are within one
                // flat block of the body, where direction is not trusted.
                if (DragonFx.flat(fromBody).method_1027() > 1.0 && DragonFx.angle(f, fromBody) < 60) continue;
                DragonFx.hurt(level, dragon, p, dmg(14), false);
                class_243 out = DragonFx.away(hips, p.method_73189());
                DragonFx.launch(p, new class_243(out.field_1352 * 1.6, 0.5, out.field_1350 * 1.6));
            }
            Vfx.slashArc(level, hips.method_1031(0, 1.2, 0), DragonFx.fxYaw(f.method_1021(-1)), 0, 11, V, 240);
            Vfx.streaks(level, hips.method_1031(0, 1, 0), right().method_1021(5), V, 10);
        }
        if (t >= 44) finishPerch();
    }

    // ---- Rending bite -----------------------------------------------------

    private void tickBite(class_3218 level) {
        int t = stateTicks;
        faceVictim(4);
        class_243 f = fwd();
        // Two bites: warnings at ticks 2 and 13, strikes at 10 and 21. The second bite reaches 8
        // blocks instead of 7.
        if (t == 2 || t == 13) {
            Vfx.telegraphCone(level, headGround(level), DragonFx.fxYaw(f), 35, t == 2 ? 7 : 8, 8, V);
        }
        if (t == 10 || t == 21) {
            boolean second = t == 21;
            double range = second ? 8 : 7;
            // the cone starts 1.5 blocks behind the head
            class_243 head = dragon.field_7017.method_73189();
            class_243 origin = head.method_1020(f.method_1021(1.5));
            for (class_3222 p : DragonFx.players(level, head, range + 3)) {
                if (Math.abs(p.method_23318() - head.field_1351) > 5) continue;
                if (!DragonFx.inCone(origin, f, 35, range + 1.5, p.method_73189())) continue;
                // The second bite pierces a raised shield: the shield item gets a 100-tick
                // cooldown and half of 14 still lands. The first bite only knocks back.
                if (second && p.method_6039()) {
                    class_1799 shield = p.method_6030();
                    p.method_7357().method_62835(shield, 100);
                    p.method_6021();
                    DragonFx.hurt(level, dragon, p, dmg(14) * 0.5f, false);
                    Vfx.shards(level, DragonFx.center(p), WHITE, 10, 0.4);
                } else {
                    DragonFx.hurt(level, dragon, p, dmg(second ? 14 : 12), false);
                }
                if (!second) {
                    class_243 out = DragonFx.away(head, p.method_73189());
                    DragonFx.launch(p, new class_243(out.field_1352 * 0.6, 0.25, out.field_1350 * 0.6));
                }
            }
            class_243 snap = second ? at(4.9, 2.2) : at(4.5, 3.7);
            Vfx.slashArc(level, snap, DragonFx.fxYaw(f), 25, 90, 3.5, V, 120);
            Vfx.sparks(level, snap.method_1019(f.method_1021(1.5)), WHITE, 10, 0.35, 0.2);
        }
        if (t >= 32) finishPerch();
    }

    // ---- Void fissure ----------------------------------------------------

    private void tickFissure(class_3218 level) {
        int t = stateTicks;
        // Tracks the victim for 14 ticks, then strikes the ground at the claw.
        if (t < 14) faceVictim(4); // track the victim until the claw strikes
        if (t == 14) {
            class_243 c0 = claw();
            class_243 g = DragonFx.groundBelow(level, c0.method_1031(0, 1.5, 0));
            anchor = g != null ? g : c0;
            class_243 f = fwd();
            lines.clear();
            for (class_3222 p : sense.engaged) {
                class_243 d = DragonFx.flat(p.method_73189().method_1020(anchor));
                // Up to three lines, one toward each engaged player more than a block away and in
                // front of the dragon.
                if (lines.size() < 3 && d.method_1027() > 1.0 && DragonFx.angle(f, d) < 90) {
                    lines.add(d.method_1029());
                }
            }
            // With nobody in front, three lines fan at -25, 0 and 25 degrees around the victim's
            // direction, or around the facing.
            if (lines.isEmpty()) {
                class_243 base = victim != null
                        ? DragonFx.flat(victim.method_73189().method_1020(anchor)) : f;
                base = base.method_1027() > 1.0E-4 ? base.method_1029() : f;
                for (float off : new float[] {-25, 0, 25}) {
                    lines.add(base.method_1024(off * 0.017453292f));
                }
            }
            for (class_243 d : lines) {
                Vfx.telegraphLine(level, anchor, d, 22, 2.5, 14, V);
            }
            Vfx.groundCrack(level, anchor, 3, V);
            Vfx.claw(level, anchor.method_1031(0, 0.6, 0), DragonFx.fxYaw(f), 60, 2.5, V);
            // The claw strike itself deals 10 within 3 blocks.
            for (class_3222 p : DragonFx.players(level, anchor, 3)) {
                DragonFx.hurt(level, dragon, p, dmg(10), false);
            }
        }
        if (t == 28) {
            for (class_243 d : lines) {
                for (int i = 2; i <= 22; i += 2) {
                    class_243 q = anchor.method_1019(d.method_1021(i));
                    class_243 g = DragonFx.groundBelow(level, q.method_1031(0, 3, 0));
                    if (g != null) Vfx.pillar(level, g, V, 5, 1.2);
                }
                if (fightPhase >= 2) {
                    class_243 end = DragonFx.groundBelow(level,
                            anchor.method_1019(d.method_1021(22)).method_1031(0, 3, 0));
                    if (end != null) DragonFx.pool(level, dragon, end, 2.2f, 120);
                }
            }
            // At tick 28 each line hits players within 1.6 flat blocks of it and 4 vertical blocks
            // of the anchor. The break makes a player caught by two lines take damage once.
            for (class_3222 p : DragonFx.players(level, anchor, 26)) {
                for (class_243 d : lines) {
                    if (Math.abs(p.method_23318() - anchor.field_1351) > 4) continue;
                    if (DragonFx.toSegmentFlat(p.method_73189(), anchor, anchor.method_1019(d.method_1021(22)))
                            <= 1.6) {
                        DragonFx.hurt(level, dragon, p, dmg(11), false);
                        DragonFx.launch(p, new class_243(0, 0.9, 0));
                        break;
                    }
                }
            }
        }
        if (t >= 40) {
            lines.clear();
            finishPerch();
        }
    }

    // ---- Wing storm ------------------------------------------------------

    private void tickWingStorm(class_3218 level) {
        int t = stateTicks;
        class_243 f = fwd();
        class_243 chest = chest();
        class_243 g = DragonFx.groundBelow(level, chest);
        class_243 cg = g != null ? g : dragon.method_73189();
        if (t == 0) Vfx.telegraphCone(level, cg, DragonFx.fxYaw(f), 60, 18, 18, V);
        // On hit ticks, players in the 60-degree, 18-block cone on the ground under the chest take
        // 3 and are blown outward at 1.4.
        if (hit(t)) {
            for (class_3222 p : DragonFx.players(level, cg, 20)) {
                if (Math.abs(p.method_23318() - cg.field_1351) > 6) continue;
                if (DragonFx.inCone(cg, f, 60, 18, p.method_73189())) {
                    DragonFx.hurt(level, dragon, p, dmg(3), false);
                    class_243 out = DragonFx.away(cg, p.method_73189());
                    DragonFx.launch(p, new class_243(out.field_1352 * 1.4, 0.35, out.field_1350 * 1.4));
                }
            }
            class_238 box = new class_238(cg.field_1352 - 18, cg.field_1351 - 4, cg.field_1350 - 18,
                    cg.field_1352 + 18, cg.field_1351 + 16, cg.field_1350 + 18);
            for (class_1676 pr : level.method_8390(class_1676.class, box,
                    e -> e.method_24921() instanceof class_1657)) {
                // Moving player projectiles in the cone are reversed, their owner set to the
                // dragon and field_6037 set, so they fly back.
                if (DragonFx.inCone(cg, f, 60, 18, pr.method_73189()) && pr.method_18798().method_1027() > 0.01) {
                    pr.method_18799(pr.method_18798().method_1021(-1));
                    pr.method_7432(dragon);
                    pr.field_6037 = true;
                }
            }
            Vfx.streaks(level, chest, f.method_1021(12), V, 12);
            Vfx.smoke(level, cg.method_1019(f.method_1021(4)), V.smoke(), 8, 3.0, 1.6);
        }
        if (t >= 52) finishPerch();
    }

    // ---- Pounce (ground) --------------------------------------------------

    private void tickPounce(class_3218 level) {
        int t = stateTicks;
        class_3222 tg = victim;
        if (t < 14) faceVictim(4);
        if (t == 0) anchor = dragon.method_73189();
        // At tick 6 the landing spot is the victim's predicted spot 16 ticks ahead, on the ground.
        if (t == 6) {
            class_243 at = tg != null && tg.method_5805() ? predict(tg, 16)
                    : dragon.method_73189().method_1019(fwd().method_1021(12));
            class_243 g = DragonFx.groundBelow(level, at.method_1031(0, 2, 0));
            anchor = g != null ? g : dragon.method_73189();
            Vfx.telegraphCircle(level, anchor, 5, 16, V);
        }
        if (t == 14) origin = dragon.method_73189();
        if (t > 14 && t <= 22) {
            float k = (t - 14) / 8.0f;
            // Ticks 15 to 22 move along a straight line with an arc of 20 * k * (1 - k) added. At
            // k = 0.5 the dragon is 5 blocks above the line.
            class_243 p = origin.method_35590(anchor, k).method_1031(0, 20 * k * (1 - k), 0);
            dragon.method_5814(p.field_1352, p.field_1351, p.field_1350);
            turnToward(anchor.method_1020(origin), 4);
        }
        if (t == 22) {
            for (class_3222 p : DragonFx.players(level, anchor, 5)) {
                DragonFx.hurt(level, dragon, p, dmg(16), false);
                class_243 out = DragonFx.away(anchor, p.method_73189());
                DragonFx.launch(p, new class_243(out.field_1352 * 1.3, 0.5, out.field_1350 * 1.3));
            }
            Vfx.heavyImpact(level, anchor, V, 1.2);
            Vfx.groundCrack(level, anchor, 5, V);
        }
        if (t >= 44) {
            // At tick 44: 40 percent Rending Bite, 30 percent Tail Sweep, 30 percent nothing. The
            // follow-up must be available in this phase.
            float r = dragon.method_59922().method_43057();
            DragonMove next = r < 0.4f ? DragonMove.RENDING_BITE
                    : r < 0.7f ? DragonMove.TAIL_SWEEP : null;
            if (next != null && next.available(fightPhase)) {
                setCooldown(next);
                begin(level, next);
            } else {
                finishPerch();
            }
        }
    }

    // ---------------------------------------------------------------------
    // Vanilla phases: tracking and the perch moves.
    // ---------------------------------------------------------------------

    private void trackVanillaPhase(class_3218 level) {
        class_1527<?> p = vanillaPhase();
        // A phase change resets vanillaTicks and notifies onVanillaPhase. Otherwise vanillaTicks
        // counts only while the state is NORMAL.
        if (p != lastPhase) {
            class_1527<?> old = lastPhase;
            lastPhase = p;
            vanillaTicks = 0;
            onVanillaPhase(level, old, p);
        } else if (state() == NORMAL) {
            vanillaTicks++;
        }
        // perchTicks counts every tick spent sitting, whatever the custom state.
        if (perched()) perchTicks++;
    }

    private void onVanillaPhase(class_3218 level, @Nullable class_1527<?> old, class_1527<?> now) {
        class_3222 t = sense.target();
        // Two of the vanilla phases are pointed at the current target as they start. The perch
        // roar and breath only get their start cues when no custom move is running.
        if (now == class_1527.field_7076 && t != null) {
            dragon.method_6831().method_6865(class_1527.field_7076).method_6862(t);
        } else if (now == class_1527.field_7078 && t != null) {
            dragon.method_6831().method_6865(class_1527.field_7078).method_6840(t.method_73189());
        } else if (now == class_1527.field_7073 && state() == NORMAL) {
            DragonFx.sound(level, dragon.method_73189(), "perch_roar.start", 6, 1);
        } else if (now == class_1527.field_7072 && state() == NORMAL) {
            Vfx.telegraphCone(level, headGround(level), DragonFx.fxYaw(fwd()), 25, 10, 10, V);
            DragonFx.sound(level, mouth(), "breath.start", 5, 1);
        }
        // Perch counters reset only when entering a sitting phase from a non-sitting one, so
        // switching between sitting phases keeps the count.
        if (isSitting(now) && (old == null || !isSitting(old))) {
            perchTicks = 0;
            perchDamage = 0;
        }
        // Every take-off into field_7077 redraws the landing timer.
        if (now == class_1527.field_7077) resetLanding();
    }

    /**
     * Adds our roar to the vanilla perch roar and our effects to the vanilla
     * perch breath.
     */
    private void vanillaPerchMoves(class_3218 level, class_1527<?> vp) {
        // The custom roar lands 15 ticks into field_7073. The breath effects run every 4 ticks
        // from tick 10 to 199 of field_7072.
        if (vp == class_1527.field_7073 && vanillaTicks == 15) {
            dominionRoar(level);
        } else if (vp == class_1527.field_7072) {
            if (vanillaTicks == 10) DragonFx.sound(level, mouth(), "breath.hit", 5, 1);
            if (vanillaTicks >= 10 && vanillaTicks < 200 && vanillaTicks % 4 == 0) {
                class_243 mouth = mouth();
                class_243 g = dropped(level, dragon.field_7017.method_73189().method_1019(fwd().method_1021(2.5)));
                Vfx.beam(level, mouth, g, V, 0.6);
                Vfx.smoke(level, g.method_1031(0, 0.3, 0), DragonFx.PALE, 4, 1.2, 1.4);
            }
        }
    }

    private void dominionRoar(class_3218 level) {
        class_243 pos = dragon.method_73189();
        Vfx.shockwave(level, pos, V, 10);
        DragonFx.sound(level, pos, "perch_roar.hit", 6, 1);
        // Everyone within 24 blocks gets an 80-tick effect. Those within 10 flat blocks are also
        // pushed out, and from phase 2 hit for 6 and given another effect.
        for (class_3222 p : DragonFx.players(level, pos, 24)) {
            if (DragonFx.flatDist(p.method_73189(), pos) <= 10) {
                class_243 out = DragonFx.away(pos, p.method_73189());
                DragonFx.launch(p, new class_243(out.field_1352 * 1.2, 0.35, out.field_1350 * 1.2));
                if (fightPhase >= 2) {
                    DragonFx.hurt(level, dragon, p, dmg(6), false);
                    p.method_37222(new class_1293(class_1294.field_5909, 40, 1), dragon);
                }
            }
            p.method_37222(new class_1293(class_1294.field_38092, 80, 0, false, false), dragon);
        }
    }

    private boolean grounded() {
        int s = state();
        // The dragon is on the ground only in these four states. There hurt() skips the vanilla
        // part reduction and poise loss.
        return s == CRASH || s == STAGGER || s == STUNNED || s == RECOVER;
    }

    private boolean blocked() {
        int s = state();
        // Damage, poise and breaks are shut off while summoning and during any phase transition.
        return s == SUMMONING || pendingPhase >= 0
                || s == PHASE_1 || s == PHASE_2 || s == PHASE_3;
    }

    private boolean canBreak() {
        if (blocked() || grounded() || staggered) return false;
        int s = state();
        // super-armored moves can't be broken during these states
        DragonMove m = move;
        // Super-armored moves can be broken except during the states listed here.
        return m == null || !m.superArmor()
                || (s != METEOR_RAIN && s != OBLIVION_NOVA && s != DIVE && s != SHATTERDIVE
                    && s != PLUNGE && s != SLAM);
    }

    private void losePoise(float amount) {
        // No poise loss while immune, staggered or blocked. Any loss resets the refill delay, and
        // zero poise queues a break.
        if (poiseImmune > 0 || staggered || blocked()) return;
        poiseIdle = 0;
        poise = Math.max(0, poise - amount);
        if (poise <= 0) breakPending = true;
    }

    /** Poise break: stagger in place when perched, otherwise crash to the ground. */
    private void breakPoise(class_3218 level) {
        breakPending = false;
        staggered = true;
        class_243 core = core();
        Vfx.shards(level, core, WHITE, 24, 0.7);
        Vfx.sparks(level, core, V.glow(), 24, 0.6, 0.24);
        Vfx.flare(level, core, WHITE, 6, 6);
        Vfx.ring(level, dragon.method_73189(), V.glow(), 10, 14);
        Vfx.shake(level, core, 32, 0.6, 10);
        // Breaking a recall channel always crashes, even though the dragon is hovering.
        boolean recallBroken = state() == CHANNEL;
        boolean wasPerched = perched() && !recallBroken;
        interrupt(level);
        // breaking the recall keeps the dragon down longer
        groundedFor = recallBroken ? 120 : fightPhase >= 3 ? 80 : 100;
        if (wasPerched) {
            dragon.method_6831().method_6863(class_1527.field_7081);
            setState(STAGGER);
            DragonFx.sound(level, core, "stagger", 8, 1);
        } else {
            startCrash(level);
        }
    }

    /**
     * Picks a landing spot: the ground below the dragon, else the first ground
     * on the way toward the portal, else the portal itself.
     */
    private void startCrash(class_3218 level) {
        class_243 pos = dragon.method_73189();
        // First choice is the ground right below the dragon, if it is below it and within 48 flat
        // blocks of the portal.
        class_243 land = null;
        class_243 below = DragonFx.ground(level, pos.field_1352, pos.field_1350);
        if (below != null && below.field_1351 < pos.field_1351 && DragonFx.flatDist(below, portal) <= 48) {
            land = below;
        }
        if (land == null) {
            class_243 d = DragonFx.flat(portal.method_1020(pos));
            // Otherwise it scans one block at a time toward the portal, at most 33.6 blocks (48 *
            // 0.7), for ground below the dragon within 48 of the portal.
            double max = Math.min(d.method_1033(), 48 * 0.7);
            class_243 dir = d.method_1027() > 1.0E-4 ? d.method_1029() : class_243.field_1353;
            for (double s = 1; s <= max; s++) {
                class_243 q = DragonFx.ground(level, pos.field_1352 + dir.field_1352 * s,
                        pos.field_1350 + dir.field_1350 * s);
                if (q != null && q.field_1351 < pos.field_1351 && DragonFx.flatDist(q, portal) <= 48) {
                    land = q;
                    break;
                }
            }
        }
        if (land == null) land = portal;
        anchor = land;
        origin = pos;
        dragon.method_6831().method_6863(class_1527.field_7081);
        setState(CRASH);
        DragonFx.sound(level, pos, "crash.start", 8, 1);
    }

    private void tickCrash(class_3218 level) {
        int t = stateTicks;
        hover();
        if (t <= 24) {
            // At k = 0.5 the dragon is halfway across but has dropped only a quarter of the
            // height, because the height uses k * k.
            float k = t / 24.0f;
            // linear in plan, accelerating in height
            dragon.method_5814(class_3532.method_16436(k, origin.field_1352, anchor.field_1352),
                    class_3532.method_16436(k * k, origin.field_1351, anchor.field_1351),
                    class_3532.method_16436(k, origin.field_1350, anchor.field_1350));
            if (t % 2 == 0) Vfx.smoke(level, core(), V.smoke(), 4, 1.5, 1.6);
        }
        if (t == 24) {
            Vfx.heavyImpact(level, anchor, V, 1.5);
            Vfx.groundCrack(level, anchor, 6, V);
            DragonFx.sound(level, anchor, "crash.hit", 8, 0.9f);
            // The impact at tick 24 deals 8 within 5 blocks and pushes players out. STUNNED begins
            // at tick 32.
            for (class_3222 p : DragonFx.players(level, anchor, 5)) {
                DragonFx.hurt(level, dragon, p, dmg(8), false);
                class_243 out = DragonFx.away(anchor, p.method_73189());
                DragonFx.launch(p, new class_243(out.field_1352, 0.4, out.field_1350));
            }
        }
        if (t >= 32) setState(STUNNED);
    }

    private void tickStunned(class_3218 level) {
        int t = stateTicks;
        hover();
        class_243 head = at(4.4, 1.2).method_1019(right().method_1021(0.55));
        if (t % 5 == 0) Vfx.sparks(level, head.method_1031(0, 1, 0), V.glow(), 6, 0.2, 0.2);
        if (t % 20 == 0) Vfx.glint(level, head.method_1031(0, 1.6, 0), WHITE, 1.2);
        // Sparks until groundedFor ticks have passed, then the recover clip.
        if (t >= groundedFor) {
            setState(RECOVER);
            DragonFx.sound(level, dragon.method_73189(), "recover.start", 6, 1.0f);
        }
    }

    private void tickRecover(class_3218 level) {
        hover();
        // After 36 ticks poise is restored and protected for 400 ticks. A pending phase takes over
        // here; otherwise the dragon takes off.
        if (stateTicks < 36) return;
        staggered = false;
        poise = POISE_MAX;
        poiseImmune = 400;
        move = null;
        if (pendingPhase >= 0) {
            flyToPhaseHover();
            return;
        }
        setState(NORMAL);
        dragon.method_6831().method_6863(class_1527.field_7077);
        rest = restFor(false);
    }

    // ---------------------------------------------------------------------
    // Damage: phase floors, aegis, poise.
    // ---------------------------------------------------------------------

    public boolean hurt(class_3218 level, class_1508 part, class_1282 source, float amount) {
        // Returns whether the hit counts. Returns false for rejected hits, and true when damage or
        // shield absorbed it or when a non-player source was silently absorbed.
        class_1521 phase = dragon.method_6831().method_6864();
        if (phase.method_6849() == class_1527.field_7068 || dragon.method_29504()) return false;
        class_1297 attacker = source.method_5529();
        // Admin hits carry field_42242, or have no attacker, no direct entity and are not the bed
        // kind. They bypass every custom rule, but only when also tagged with one of the two
        // listed tags; the rest are rejected.
        boolean admin = source.method_48789(class_8103.field_42242)
                || (attacker == null && source.method_5526() == null
                    && !source.method_49708(class_8111.field_42334));
        if (admin) {
            if (source.method_48789(class_8103.field_42970) || source.method_48789(class_8103.field_42242)) {
                ((DragonAccess) dragon).mysticalterrain$reallyHurt(level, source, amount);
                afterHurt(phase);
                return true;
            }
            return false;
        }
        if (blocked()) return false;
        boolean grounded = grounded();
        // On the ground the raw amount is used. In the air the vanilla phase's own adjustment
        // applies first, and anything under 0.01 is rejected.
        float f = grounded ? amount : phase.method_6852(source, amount);
        if (f < 0.01f) return false;
        // Non-player sources without the tag report success but deal no damage.
        if (!(attacker instanceof class_1657) && !source.method_48789(class_8103.field_42970)) return true;
        if (source == lastSource && dragon.field_6012 == lastSourceTick) return false;
        lastSource = source;
        lastSourceTick = dragon.field_6012;
        // During wing ward, non-fireball projectiles are queued for return and the hit is
        // rejected.
        if (reflectTicks > 0 && source.method_5526() instanceof class_1676 shot && !(shot instanceof class_1670)) {
            reflected.add(new Reflect(shot, shot.method_24921(), shot.method_18798().method_1033()));
            Vfx.glint(level, shot.method_73189(), WHITE, 1.4);
            Vfx.sparks(level, shot.method_73189(), V.glow(), 8, 0.3, 0.2);
            return false;
        }
        boolean projectile = source.method_48789(class_8103.field_42247)
                || (attacker != null && source.method_5526() != attacker);
        boolean head = part == dragon.field_7017;
        // On the ground, head hits deal 1.5 times and body hits 1 times. In the air the head takes
        // full damage, the neck 0.75, the body 0.6 and other parts 0.4.
        float mult = grounded ? (head ? 1.5f : 1.0f) : head ? 1.0f
                : switch (part.field_7006) { case "neck" -> 0.75f; case "body" -> 0.6f; default -> 0.4f; };
        boolean bed = source.method_49708(class_8111.field_42334);
        if (bed) mult *= 0.25f;
        if (overextended > 0) mult *= 1.2f;
        float raw = f;
        // An airborne body hit of raw 10, with two players engaged: 10 * 0.6 * 0.5 * (1 / 1.5) =
        // 2.
        float dmg = f * mult * DEFENSE * multiplayer();

        if (attacker instanceof class_3222 sp) {
            // Threat uses the raw amount, with projectiles counting 1.5 times. While someone is
            // carried, raw damage feeds the break-free totals.
            sense.threat.add(sp, raw * (projectile ? 1.5f : 1.0f));
            if (sp == carried) carriedOwn += raw;
            else if (carried != null) carriedOthers += raw;
        }
        sense.recordDamage(raw, projectile);
        if (state() == CHANNEL) channelDamage += raw;
        // Hits of the bed kind and hits on a dragon already on the ground never cost poise.
        if (!bed && !grounded) losePoise(raw * poiseMult(source, head, projectile));
        aegisIdle = 0;
        float soaked = 0;
        // Obsidian absorbs first, then the aegis. For 30 damage against 10 obsidian and 8 aegis,
        // 12 reaches health and 18 is soaked.
        if (obsidian > 0 && dmg > 0) {
            float w = Math.min(obsidian, dmg);
            obsidian -= w;
            dmg -= w;
            soaked += w;
        }
        if (aegis > 0 && dmg > 0) {
            float w = Math.min(aegis, dmg);
            aegis -= w;
            dmg -= w;
            soaked += w;
        }
        if (soaked > 0) {
            class_243 at = part.method_73189().method_1031(0, part.method_17682() * 0.5, 0);
            Vfx.glint(level, at, WHITE, 1.2);
            Vfx.shards(level, at, DragonFx.PALE, 6, 0.3);
            if (aegis <= 0 && obsidian <= 0) {
                Vfx.shards(level, core(), WHITE, 20, 0.6);
                Vfx.flare(level, core(), WHITE, 4, 6);
            }
        }
        float health = dragon.method_6032();
        float floor = floor() * dragon.method_6063();
        // Health cannot drop below the current floor. At 570 of 800 with a floor of 560, a
        // 20-point hit is cut to 10.
        if (dmg > 0 && health - dmg < floor) dmg = Math.max(0, health - floor);
        if (dmg <= 0.001f) {
            // nothing was soaked and the crystal floor stopped the hit: tell the attacker the crystals shield it
            if (soaked <= 0 && fightPhase == 0 && !hazards.crystals().isEmpty()
                    && attacker instanceof class_3222 sp && aegisMessage <= 0) {
                aegisMessage = 40;
                sp.method_7353(class_2561.method_48321("message.mysticalterrain.dragon.aegis",
                        "The crystals shield the Sovereign"), true);
                Vfx.glint(level, part.method_73189(), WHITE, 1.0);
            }
            return soaked > 0;
        }
        ((DragonAccess) dragon).mysticalterrain$reallyHurt(level, source, dmg);
        // Perch damage counts what health actually lost, so clamped and soaked damage do not count
        // toward PERCH_BUDGET.
        if (perched()) perchDamage += health - dragon.method_6032();
        afterHurt(phase);
        return true;
    }

    private void afterHurt(class_1521 phase) {
        // A dragon killed outside the phase the code checks for is brought back to 1 and switched
        // to field_7068, so death runs through the custom sequence.
        if (dragon.method_29504() && !phase.method_6848()) {
            dragon.method_6033(1.0f);
            dragon.method_6831().method_6863(class_1527.field_7068);
        }
    }

    private float floor() {
        // Phase 0 floors at 0.70 while crystals stand and 0.40 once they are gone. Phase 1 floors
        // at 0.40, phase 2 at 0.15, phase 3 has no floor.
        if (fightPhase == 0) return hazards.crystals().isEmpty() ? THRESHOLDS[1] : THRESHOLDS[0];
        if (fightPhase == 1) return THRESHOLDS[1];
        if (fightPhase == 2) return THRESHOLDS[2];
        return 0;
    }

    private float multiplayer() {
        // Each extra engaged player cuts damage: one player 1, two 0.667, three 0.5.
        int n = Math.max(1, sense.engaged.size());
        return 1.0f / (1.0f + 0.5f * (n - 1));
    }

    private float poiseMult(class_1282 source, boolean head, boolean projectile) {
        // The head counts 1.5 times. A tagged or listed weapon, or a falling, airborne direct hit
        // from a player, counts 1.5 more. Projectiles halve it and super armor keeps 0.2. A head
        // shot by projectile is 1.5 * 0.5 = 0.75, so 20 raw costs 15 poise.
        float f = head ? 1.5f : 1.0f;
        class_1799 weapon = source.method_60948();
        if (weapon != null && (weapon.method_31573(class_3489.field_42612)
                || weapon.method_31574(class_1802.field_49814))) {
            f *= 1.5f;
        } else if (source.method_5529() instanceof class_1657 p
                && source.method_5526() == p && p.field_6017 > 0
                && !p.method_24828() && !p.method_6101() && !p.method_5799()
                && !p.method_5765() && !p.method_5624()) {
            f *= 1.5f;
        }
        if (projectile) f *= 0.5f;
        DragonMove m = move;
        if (m != null && m.superArmor()) f *= 0.2f;
        return f;
    }

    private void tickReflections() {
        for (Reflect r : reflected) {
            class_1676 p = r.projectile();
            // Records are skipped if the projectile is gone or its owner is missing or dead. The
            // list is cleared either way, so each projectile is returned at most once.
            if (p.method_31481() || r.owner() == null || !r.owner().method_5805()) continue;
            class_243 to = r.owner().method_33571().method_1020(p.method_73189());
            if (to.method_1027() < 1.0E-4) continue;
            p.method_7432(dragon);
            // The projectile heads at its owner's eye at 1.2 times its recorded speed, or at 1.2
            // when it was slower than 1. A speed of 3 gives 3.6.
            p.method_18799(to.method_1029().method_1021(Math.max(1.0, r.speed()) * 1.2));
            p.field_6037 = true;
        }
        reflected.clear();
    }

    // ---------------------------------------------------------------------
    // Public hooks.
    // ---------------------------------------------------------------------

    public void onCrystalDestroyed(class_3218 level, class_1511 crystal, class_1282 source) {
        // Each destroyed crystal lowers the phase 0 cap and the current aegis by 12, and gives its
        // destroyer 20 threat.
        hazards.refreshCrystals(level);
        if (fightPhase == 0) aegisCap = Math.max(0, aegisCap - 12.0f);
        if (aegis > 0) {
            aegis = Math.max(0, aegis - 12.0f);
            class_243 core = core();
            Vfx.shards(level, core, WHITE, 18, 0.6);
            Vfx.flare(level, core, WHITE, 4, 5);
            Vfx.ring(level, dragon.method_73189(), V.glow(), 6, 12);
        }
        if (source.method_5529() instanceof class_3222 p) {
            sense.threat.add(p, 20);
        }
    }

    public void beginSummon(class_243 hoverAt) {
        // Sets up a fresh fight: health at 1 of MAX_HEALTH, phase 0, no pending phase or last
        // light, zero combat time. The summon then rises toward hoverAt.
        initialized = true;
        dragon.method_5996(class_5134.field_23716).method_6192(MAX_HEALTH);
        summonStartHealth = 1.0f;
        dragon.method_6033(1.0f);
        dragon.method_6831().method_6863(class_1527.field_7075);
        fightPhase = 0;
        pendingPhase = -1;
        lastLight = false;
        combatTicks = 0;
        setState(SUMMONING);
        this.hoverAt = hoverAt;
    }

    /**
     * Summon: the dragon rises into its hover point over SUMMON_TICKS while
     * its health fills, then opens the fight with a roar.
     */
    private void tickSummon(class_3218 level) {
        float f = Math.min(1.0f, stateTicks / (float) SUMMON_TICKS);
        // Health goes from the start value to MAX_HEALTH in step with the rise.
        dragon.method_6033(class_3532.method_16439(f, summonStartHealth, MAX_HEALTH));
        if (hoverAt == null) hoverAt = portal.method_1031(0, 28, 0);
        // An ease-out cubic on the rise. At f = 0.5 the easing is 0.875, so the dragon is 75 *
        // 0.125 = 9.375 blocks below the hover point.
        double e = 1.0 - Math.pow(1.0f - f, 3);
        class_243 from = new class_243(hoverAt.field_1352, hoverAt.field_1351 - 75, hoverAt.field_1350);
        class_243 pos = from.method_35590(hoverAt, e);
        dragon.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
        dragon.method_18799(class_243.field_1353);

        class_243 mid = dragon.method_73189().method_1031(0, 2, 0);
        if (stateTicks % 3 == 0) {
            Vfx.gather(level, mid, V, 9, 18);
            Vfx.trail(level, mid, V, 3.5);
        }
        if (stateTicks % 20 == 0) {
            Vfx.ring(level, dragon.method_73189().method_1031(0, -2, 0), V.glow(), 14, 22);
            Vfx.shake(level, dragon.method_73189(), 72, 0.25 + 0.5 * f, 20);
        }
        if (stateTicks % 4 == 0) {
            level.method_65096(class_2398.field_11207, mid.field_1352, mid.field_1351, mid.field_1350,
                    24, 4, 3, 4, 0.12);
            Vfx.smoke(level, dragon.method_73189(), V.smoke(), 8, 3.0, 2.0);
        }

        if (stateTicks >= SUMMON_TICKS) {
            Vfx.explosion(level, mid, V, 7);
            Vfx.screen(level, dragon.method_73189(), 96, 1.6, 30, V.glow(), 0.5f);
            dragon.method_6033(MAX_HEALTH);
            hazards.refreshCrystals(level);
            // The fight opens in phase 1 when no crystals stand, otherwise in phase 0 with a full
            // aegis.
            fightPhase = hazards.crystals().isEmpty() ? 1 : 0;
            resetAegis();
            combatTicks = 0;
            poise = POISE_MAX;
            resetLanding();
            dragon.method_6831().method_6863(class_1527.field_7069);
            begin(level, DragonMove.ROAR);
        }
    }

    // ---------------------------------------------------------------------
    // Death.
    // ---------------------------------------------------------------------

    public void customDeath(class_3218 level) {
        // field_7031 counts death ticks. The first tick cancels moves, the queue, hazards and any
        // thrown player.
        dragon.field_7031++;
        int t = dragon.field_7031;
        if (t == 1) {
            interrupt(level);
            forced.clear();
            hazards.clear();
            thrown = null;
        }
        class_2881 deathFight = dragon.method_6829();
        if (deathFight != null) deathFight.method_12532(dragon);
        dragon.method_18799(class_243.field_1353);

        // For the first 150 ticks the body sinks 0.06 per tick while more than 6 blocks above the
        // heightmap.
        if (t < 150) {
            int ground = level.method_8624(class_2902.class_2903.field_13197,
                    dragon.method_31477(), dragon.method_31479());
            if (dragon.method_23318() > ground + 6) {
                dragon.method_5814(dragon.method_23317(), dragon.method_23318() - 0.06,
                        dragon.method_23321());
            }
        }

        class_243 c = dragon.method_73189().method_1031(0, 2, 0);
        if (t == 1) DragonFx.sound(level, c, "death", 10, 1);
        if (t == 20 || t == 55 || t == 90 || t == 128 || t == 152) {
            DragonFx.sound(level, c, "death_crack", 8, 0.9f + t / 400.0f);
        }
        if (t == 110) DragonFx.sound(level, c, "death_swell", 8, 1);
        if (t == 178) DragonFx.sound(level, c, "death_burst", 12, 1);
        deathEffects(level);
        syncBar(level);
        // At DEATH_TICKS experience drops: 500 or 12000, depending on fight.method_12536(), or 500
        // with no fight. The fight is told the dragon died, and the entity is removed.
        if (t >= DEATH_TICKS && !dragon.method_31481()) {
            class_2881 fight = dragon.method_6829();
            int xp = fight == null || fight.method_12536() ? 500 : 12000;
            class_1303.method_31493(level, dragon.method_73189(), xp);
            if (fight != null) fight.method_12528(dragon);
            dragon.method_5650(class_1297.class_5529.field_26998);
            dragon.method_32876(class_5712.field_37676);
        }
    }

    private void deathEffects(class_3218 level) {
        int t = dragon.field_7031;
        class_243 c = dragon.method_73189().method_1031(0, 2, 0);
        // Random crack flares every 6 ticks until tick 178, growing with t.
        if (t % 6 == 0 && t < 178) {
            class_243 crack = c.method_1031((dragon.method_59922().method_43058() - 0.5) * 8,
                    (dragon.method_59922().method_43058() - 0.3) * 4,
                    (dragon.method_59922().method_43058() - 0.5) * 8);
            Vfx.flare(level, crack, V.core(), 2 + t / 60.0, 8);
            Vfx.sparks(level, crack, V.glow(), 8, 0.35, 0.25);
        }
        if (t > 70 && t < 178 && t % 4 == 0) {
            // gather toward the core, brighter every beat
            Vfx.gather(level, c, V, 7, 12);
            Vfx.flare(level, c, V.glow(), 2 + (t - 70) / 25.0, 6);
        }
        if (t == 90 || t == 110 || t == 128 || t == 142 || t == 152) {
            Vfx.shake(level, c, 96, 0.5, 10);
        }
        if (t == 178) {
            Vfx.explosion(level, c, V, 10);
            Vfx.pillar(level, dragon.method_73189(), V, 60, 5);
            Vfx.screen(level, c, 160, 2.0, 40, WHITE, 0.8f);
        }
    }

    // ---------------------------------------------------------------------
    // Custom bar fed each tick.
    // ---------------------------------------------------------------------

    private @Nullable class_3213 bar() {
        // The bar comes from the vanilla fight's event through the accessor. Without a fight there
        // is no bar and syncBar does nothing.
        class_2881 fight = dragon.method_6829();
        return fight == null ? null : ((EndDragonFightAccessor) fight).mysticalterrain$dragonEvent();
    }

    private void syncBar(class_3218 level) {
        class_3213 bar = bar();
        if (bar == null) return;
        String cast = "";
        int castTick = 0, castLength = 0;
        boolean telegraph = false;
        int s = state();
        // no cast is shown while dying
        boolean dead = dragon.method_29504();
        // Perched vanilla phases show fixed casts of 40 and 200 ticks. Move states show their own
        // move's clip while it matches the state. Shatterdive's stages share one cast timed from
        // shatterStart.
        if (!dead) {
            switch (s) {
                case NORMAL -> {
                    class_1527<?> vp = vanillaPhase();
                    if (vp == class_1527.field_7073) {
                        cast = DragonMove.PERCH_ROAR.anim;
                        castTick = Math.min(vanillaTicks, 40);
                        castLength = 40;
                        telegraph = vanillaTicks < 15;
                    } else if (vp == class_1527.field_7072) {
                        cast = DragonMove.BREATH.anim;
                        castTick = Math.min(vanillaTicks, 200);
                        castLength = 200;
                        telegraph = vanillaTicks < 10;
                    }
                }
                // These states show no cast at all.
                case SUMMONING, STUNNED, CRASH, STAGGER, RECOVER, PHASE_1, PHASE_2, PHASE_3, APPROACH, RELOCATE -> {
                }
                case CHANNEL -> {
                    cast = DragonMove.CRYSTAL_RECALL.anim;
                    castTick = Math.min(stateTicks, channelLength);
                    castLength = channelLength;
                    telegraph = true;
                }
                case DIVE, PLUNGE, SHATTERDIVE -> {
                    cast = DragonMove.SHATTERDIVE.anim;
                    castTick = dragon.field_6012 - shatterStart;
                    // The length never falls behind the elapsed time, so the bar cannot overflow
                    // if the climb runs long.
                    castLength = Math.max(castTick + 1, shatterLength);
                    telegraph = s != DIVE;
                }
                default -> {
                    DragonMove m = move;
                    if (m != null && m.state == s) {
                        cast = m.anim;
                        castTick = Math.min(stateTicks, m.length);
                        castLength = m.length;
                        telegraph = m.telegraphing(stateTicks);
                    }
                }
            }
        }
        // Flag bits: 1 enraged, 2 invulnerable or dead, 4 obsidian active, 0x10 telegraph.
        int flags = 0;
        if (enraged()) flags |= 1;
        if (dead || invulnerableNow()) flags |= 2;
        if (obsidianTicks > 0 && obsidian > 0) flags |= 4;
        if (telegraph) flags |= 0x10;
        float shield = aegis + obsidian;
        // The shield maximum adds 48 while obsidian is active, the amount wing ward grants.
        float shieldMax = Math.max(aegisCap, aegis) + (obsidianTicks > 0 ? 48 : 0);
        float poiseFrac = staggered ? 0 : class_3532.method_15363(poise / POISE_MAX, 0, 1);
        BossStatePayload payload = new BossStatePayload(bar.method_5407(), "ender_dragon", LEVEL, 2.0f,
                Math.max(0, dragon.method_6032()), dragon.method_6063(),
                fightPhase, BAR_THRESHOLDS, shield, shieldMax, poiseFrac,
                staggered && !dead, cast, castTick, castLength, flags);
        // The marked player is sense.marked while its mark lasts. Otherwise, with two or more
        // engaged players, it is the current target.
        UUID marked = null;
        if (sense.markTicks > 0 && sense.marked != null) {
            marked = sense.marked.method_5667();
        } else if (sense.engaged.size() >= 2 && sense.target != null) {
            marked = sense.target.method_5667();
        }
        sync.tick(dragon.field_6012, bar, payload, marked);
    }

    private boolean invulnerableNow() {
        // Shown as invulnerable while blocked, or in phase 0 with crystals, no aegis and health
        // within 0.5 of the 0.70 floor (560.5 of 800).
        if (blocked()) return true;
        return fightPhase == 0 && !hazards.crystals().isEmpty() && aegis <= 0
                && dragon.method_6032() <= THRESHOLDS[0] * dragon.method_6063() + 0.5f;
    }

    // ---------------------------------------------------------------------
    // Shared helpers.
    // ---------------------------------------------------------------------

    private class_1527<?> vanillaPhase() {
        return dragon.method_6831().method_6864().method_6849();
    }

    private static boolean isSitting(class_1527<?> p) {
        return p == class_1527.field_7081 || p == class_1527.field_7073 || p == class_1527.field_7072;
    }

    private boolean perched() {
        return isSitting(vanillaPhase());
    }

    /**
     * Limits turning to 4 degrees per tick while perched or grounded.
     */
    private void capTurn() {
        // Clamps against last tick's yaw, so the turn covers all changes made this tick. Body yaw
        // field_6283 is matched to stop the body drifting from the head.
        if (!Float.isNaN(lastYaw) && (perched() || grounded())) {
            float yaw = class_3532.method_15388(lastYaw, dragon.method_36454(), 4.0f);
            if (yaw != dragon.method_36454()) {
                dragon.method_36456(yaw);
                dragon.field_6283 = yaw;
            }
        }
        lastYaw = dragon.method_36454();
    }

    private class_243 fwd() {
        return DragonFx.forward(dragon.method_36454());
    }

    private class_243 right() {
        return DragonFx.right(dragon.method_36454());
    }

    private class_243 at(double fwd, double up) {
        // A point at fwd blocks along the facing and up blocks above the dragon's origin.
        return dragon.method_73189().method_1019(fwd().method_1021(fwd)).method_1031(0, up, 0);
    }

    private class_243 mouth() {
        return DragonPose.mouth(dragon, 1.0f);
    }

    private class_243 jaw(double[][] track, int t) {
        // Keyframe time in seconds, lagged by CLIP_LAG ticks. Tick 12 samples 0.5 seconds.
        return jawAt(track, (t - CLIP_LAG) / 20.0);
    }

    /**
     * Interpolates a keyframe track at time s (seconds) into a world point
     * relative to the dragon's body.
     */
    private class_243 jawAt(double[][] track, double s) {
        // Finds the first keyframe at or after s, or the last one. Sweep at 0.5 seconds stops on
        // the 0.50 keyframe, so u = 1 gives forward 1.71, up 6.29, right 0.12. Before the first
        // time, u clamps to 0.
        int i = 1;
        while (i < track.length - 1 && track[i][0] < s) i++;
        double[] a = track[i - 1];
        double[] b = track[i];
        double u = class_3532.method_15350((s - a[0]) / (b[0] - a[0]), 0, 1);
        double forward = class_3532.method_16436(u, a[1], b[1]);
        double up = class_3532.method_16436(u, a[2], b[2]);
        double side = class_3532.method_16436(u, a[3], b[3]);
        return at(forward, up).method_1019(right().method_1021(side));
    }

    private class_243 core() {
        // Body core, 1.1 ahead and 2 up. It is the centre for beams, flares and the nova.
        return at(1.1, 2.0);
    }

    /** where the rake dive strikes: under and slightly behind the body's origin */
    private class_243 grabPoint() {
        return at(-1.0, 1.0);
    }

    private class_243 talonPoint() {
        return at(TALON_STRIKE[0], TALON_STRIKE[1]);
    }

    /** where the carried victim hangs */
    private class_243 carryPoint() {
        return at(-3.2, 0.2);
    }

    private class_243 hips() {
        // Hips are 2 blocks behind the origin, the chest 2 ahead and 2 up, the claw 1.5 ahead and
        // 0.85 to the right.
        return dragon.method_73189().method_1019(fwd().method_1021(-2));
    }

    private class_243 chest() {
        return dragon.method_73189().method_1019(fwd().method_1021(2)).method_1031(0, 2, 0);
    }

    private class_243 claw() {
        return at(1.5, 0.0).method_1019(right().method_1021(0.85));
    }

    private class_243 headGround(class_3218 level) {
        return dropped(level, mouth());
    }

    private class_243 dropped(class_3218 level, class_243 p) {
        // When no ground is found, the point drops to the dragon's own height instead.
        class_243 g = DragonFx.groundBelow(level, p);
        return g != null ? g : new class_243(p.field_1352, dragon.method_23318(), p.field_1350);
    }

    /**
     * Leads a player by their horizontal velocity over the given ticks,
     * capped at 10 blocks.
     */
    static class_243 predict(class_3222 p, double ticks) {
        // Leads by the horizontal part of p.method_60478() times ticks, capped at 10 blocks. 0.3
        // per tick over 20 ticks leads 6; 0.8 would lead 16 and is cut to 10.
        class_243 v = p.method_60478();
        class_243 lead = new class_243(v.field_1352, 0, v.field_1350).method_1021(ticks);
        if (lead.method_1033() > 10) lead = lead.method_1029().method_1021(10);
        return p.method_73189().method_1019(lead);
    }

    private class_243 portalTop(class_3218 level) {
        // The top of the heightmap at the block the code treats as the portal, as a point.
        class_2338 pos = level.method_8598(class_2902.class_2903.field_13203,
                class_3033.method_51862(dragon.method_51854()));
        return class_243.method_24955(pos);
    }

    public List<class_3310.class_3181> emptySpikes(class_3218 level) {
        return DragonFx.emptySpikes(level);
    }

    // ---------------------------------------------------------------------
    // Forced moves.
    // ---------------------------------------------------------------------

    /**
     * Starts the move belonging to a state id; NORMAL ends the current move.
     */
    public void forceMove(class_3218 level, int stateId) {
        // NORMAL ends the running move unless blocked or dying. The sweep, recall and dive-family
        // ids map to their moves' anims; other ids go through DragonMove.byState.
        switch (stateId) {
            case NORMAL -> {
                if (!blocked() && !dying()) {
                    interrupt(level);
                    finishAir();
                }
            }
            case SWEEP -> forceMove(level, DragonMove.BREATH_SWEEP.anim);
            case CHANNEL -> forceMove(level, DragonMove.CRYSTAL_RECALL.anim);
            case DIVE, SLAM, PLUNGE, SHATTERDIVE -> forceMove(level, DragonMove.SHATTERDIVE.anim);
            default -> {
                DragonMove m = DragonMove.byState(stateId);
                if (m != null) forceMove(level, m.anim);
            }
        }
    }

    public void forceMove(class_3218 level, String anim) {
        DragonMove m = DragonMove.byAnim(anim);
        // Unknown or unpickable moves, and forcing while blocked, dying or on the ground, are
        // ignored.
        if (m == null || !m.pickable() || blocked() || dying() || grounded()) return;
        interrupt(level);
        if (portal == class_243.field_1353) portal = portalTop(level);
        class_3222 t = sense.target();
        if (t == null) {
            // With no target, the first player the helper returns within 160 blocks is used.
            List<class_3222> near = DragonFx.players(level, dragon.method_73189(), 160);
            t = near.isEmpty() ? null : near.get(0);
        }
        // a perch move forced from the air lands first and takes off afterwards
        if (m.where == DragonMove.Where.PERCH && !perched()) {
            dragon.method_6831().method_6863(class_1527.field_7081);
            takeoffAfter = true;
        }
        start(level, m, t);
    }

    /**
     * Saves only fight-level progress. Move state, cooldowns and hazards are not stored, so a
     * loaded dragon resumes from NORMAL unless it was summoning.
     */
    public void save(class_11372 output) {
        output.method_71472("MTInit", initialized);
        output.method_71465("MTFightPhase", fightPhase);
        output.method_71465("MTPendingPhase", pendingPhase);
        output.method_71464("MTAegis", aegis);
        output.method_71464("MTAegisCap", aegisCap);
        output.method_71464("MTPoise", poise);
        output.method_71465("MTPoiseImmune", poiseImmune);
        output.method_71465("MTCombat", combatTicks);
        output.method_71472("MTLastLight", lastLight);
        output.method_71465("MTLanding", landingTimer);
        // Saved as at least 1 while summoning, so a summon at tick 0 still reads as in progress
        // when loaded.
        output.method_71465("MTSummon", state() == SUMMONING ? Math.max(1, stateTicks) : 0);
        output.method_71464("MTSummonFrom", summonStartHealth);
    }

    public void load(class_11368 input) {
        initialized = input.method_71433("MTInit", false);
        fightPhase = class_3532.method_15340(input.method_71424("MTFightPhase", 0), 0, 3);
        // A saved pending phase survives with transitioning cleared, so the next fight tick starts
        // the transition again.
        pendingPhase = input.method_71424("MTPendingPhase", -1);
        transitioning = false;
        aegis = input.method_71423("MTAegis", 0.0f);
        aegisCap = input.method_71423("MTAegisCap", 0.0f);
        poise = input.method_71423("MTPoise", POISE_MAX);
        poiseImmune = input.method_71424("MTPoiseImmune", 0);
        combatTicks = input.method_71424("MTCombat", 0);
        lastLight = input.method_71433("MTLastLight", false);
        landingTimer = input.method_71424("MTLanding", 900);
        summonStartHealth = input.method_71423("MTSummonFrom", 1.0f);
        // The edge hazard restarts for loaded fights that already had it running.
        if (fightPhase >= 3 || combatTicks >= SOFT_ENRAGE_TICKS) hazards.startEdge();
        int summon = input.method_71424("MTSummon", 0);
        // A saved summon resumes at its saved tick, keeping health and height in step with the
        // stored start value.
        if (summon > 0) {
            setState(SUMMONING);
            stateTicks = summon;
        }
    }
}
