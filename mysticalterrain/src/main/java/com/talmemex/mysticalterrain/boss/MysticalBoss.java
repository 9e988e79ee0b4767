package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.ai.BossContext;
import com.talmemex.mysticalterrain.boss.ai.ThreatTable;
import com.talmemex.mysticalterrain.boss.net.BossNet;
import com.talmemex.mysticalterrain.boss.net.BossStatePayload;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1259;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1347;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3489;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_8103;
import net.minecraft.class_8111;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Base class for bosses: phases with transition moves, a move selector (classic
 * timer-and-roll or the AI v2 utility scorer), poise and stagger, absorb wards,
 * dodge rolls, leaps and dashes, the boss bar, and the intro and death sequences.
 */
public abstract class MysticalBoss extends class_1588 implements GeoEntity {
    /**
     * PHASE counts the thresholds crossed. INTRO holds the intro ticks remaining, and inIntro() is
     * true while it is above 0.
     */
    private static final class_2940<Integer> PHASE = class_2945.method_12791(MysticalBoss.class, class_2943.field_13327);
    private static final class_2940<Integer> INTRO = class_2945.method_12791(MysticalBoss.class, class_2943.field_13327);
    /**
     * Synced action slot: -1 idle, the move's index in the action list, or
     * 999/998/997 for phase, stagger and dodge moves.
     */
    private static final class_2940<Integer> ACTION = class_2945.method_12791(MysticalBoss.class, class_2943.field_13327);
    /** Synced combat flag bits — see {@link #setState}. */
    private static final class_2940<Integer> STATE = class_2945.method_12791(MysticalBoss.class, class_2943.field_13327);
    /**
     * These bits are combined in STATE, so each flag must be a distinct power of two.
     */
    private static final int S_RUNNING = 1, S_STAGGERED = 2, S_ENRAGED = 4, S_WARDED = 8, S_DODGING = 16;
    /** Kinds of running action. */
    private static final int K_MOVE = 0, K_PHASE = 1, K_STAGGER = 2, K_DODGE = 3;
    /** Modifier id of the per-phase movement speed bonus. */
    private static final class_2960 PHASE_SPEED = MysticalTerrain.id("boss_phase_speed");
    /**
     * Only moves carrying one of these tags may be picked as the counter straight after a dodge.
     */
    private static final Set<BossAction.Tag> COUNTER_TAGS =
            Collections.unmodifiableSet(EnumSet.of(BossAction.Tag.MELEE, BossAction.Tag.GAP_CLOSER));
    /**
     * The order must match dodgeDirs() (back, left, right) and the dodgeMoves indices.
     */
    private static final String[] DODGES = {"dodge_back", "dodge_left", "dodge_right"};

    /** The encounter palette — default from {@link #id}. */
    public Vfx.Palette palette() {
        return BossFx.paletteFor(id);
    }

    /** False for lesser mobs sharing this base: no boss bar, sync or defense scaling. */
    public boolean isBoss() {
        return true;
    }

    /** How far an unprovoked boss notices players. */
    protected double targetRange() {
        return 40;
    }

    protected final class_3213 bar;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final List<BossAction> actions = new ArrayList<>();
    private String id;
    private final BossAction phaseAction;
    /** Phase transition moves (v2), indexed by the phase entered minus one. */
    private final BossAction[] phaseMoves = new BossAction[3];
    private final BossAction staggerMove;
    /** Dodge rolls; indexed by {@code dir} (0 back, 1 left, 2 right). */
    private final BossAction[] dodgeMoves = new BossAction[3];
    /**
     * Parallel to actions and sized once in the constructor; moves added to actions later would
     * have no cooldown slot.
     */
    private final int[] cooldowns;

    private @Nullable BossAction current;
    private int currentKind = K_MOVE;
    private int actionTicks;
    /**
     * The boss waits 40 ticks before its first pick.
     */
    private int restTicks = 40;
    private int lonelyTicks;
    private @Nullable class_2338 home;

    private @Nullable class_1282 deathSource;
    private boolean playerKill;
    private final List<Scheduled> scheduled = new ArrayList<>();

    private float damageTaken = 1f;
    private float damageDealt = 1f;
    private int buffTicks;

    @FunctionalInterface
    public interface DebugGuard {
        void failed(MysticalBoss boss, String move, Throwable t);
    }

    /**
     * Overridable methods (hovers, isBoss, defineActions, phaseSeconds) are called here, before
     * subclass fields are initialized, so overrides must not read subclass instance fields. id is
     * assigned first because action names and sounds depend on it.
     */
    protected MysticalBoss(class_1299<? extends class_1588> type, class_1937 level, String id, class_1259.class_1260 color) {
        super(type, level);
        this.id = id;
        method_5875(hovers());
        field_6194 = isBoss() ? 400 : 8;
        bar = new class_3213(method_5476(), color, class_1259.class_1261.field_5795);
        bar.method_5410(true);
        defineActions(actions);
        phaseAction = BossAction.of("phase", phaseSeconds(), phaseSeconds() * 0.4).anyTarget()
                .hit(this::onPhaseRoar);
        // The burst reads phase() at hit time, which is already the new phase.
        for (int i = 0; i < 3; i++) phaseMoves[i] = BossAction.of("phase_" + (i + 1), 3, 1.4).anyTarget()
                .hit((b, l, t, n) -> phaseBurst(l, phase()));
        staggerMove = BossAction.of("stagger", 3).anyTarget().lockFacing();
        for (int i = 0; i < 3; i++) dodgeMoves[i] = BossAction.of(DODGES[i], 0.8, 0.15).anyTarget()
                .lockFacing().hit((b, l, t, n) -> dodgeHop(l));
        // Must come after defineActions so there is one cooldown slot per declared move.
        cooldowns = new int[actions.size()];
        if (isBoss()) method_5971();
    }

    public static class_5132.class_5133 bossAttributes(double maxHealth, double attackDamage,
            double moveSpeed, double armor) {
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, maxHealth).method_26868(class_5134.field_23721, attackDamage)
                .method_26868(class_5134.field_23719, moveSpeed).method_26868(class_5134.field_23724, armor)
                .method_26868(class_5134.field_23725, 6.0)
                .method_26868(class_5134.field_23718, 1.0).method_26868(class_5134.field_23717, 48)
                .method_26868(class_5134.field_47761, 1.6).method_26868(class_5134.field_49079, 64);
    }

    /** Register every move. anim names map to "animation.{id}.{anim}". */
    protected abstract void defineActions(List<BossAction> actions);

    /** Remaining-HP fractions at which phases 2, 3, ... begin (len = phases - 1). */
    protected abstract float[] phaseThresholds();

    /** The boss's roar: played on phase changes and at the end of the intro. */
    protected abstract class_3414 roarSound();

    protected double phaseSeconds() {
        return 2.5;
    }

    /** Ticks of the spawn reveal (invulnerable); started by {@link #beginIntro}. */
    public int introTicks() {
        return 100;
    }

    /** Ticks to keep alive after lethal damage (death animation). */
    public int deathTicks() {
        return 100;
    }

    protected double preferredDistance() {
        return 3.0;
    }

    /** Hovering bosses ignore gravity and get 3D repositioning instead of ground pathing. */
    protected boolean hovers() {
        return false;
    }

    public double renderReach() {
        return isBoss() ? 2.5 : 0;
    }

    /** Height above the target a hovering boss keeps. */
    protected double hoverHeight() {
        return 2.5;
    }

    /** Per-kit beats when a phase begins (the roar already played). */
    protected void onPhaseChange(class_3218 level, int phase) {
    }

    /** Lets a kit take over the tick: true skips default selection and movement. */
    protected boolean ownCourse(class_3218 level, @Nullable class_1309 target) {
        return false;
    }

    /** Per-tick beat of the intro, {@code ticksLeft} = intro ticks remaining. */
    protected void onIntroTick(class_3218 level, int ticksLeft) {
    }

    /** Per-tick beat of the death sequence, {@code ticks} = death ticks so far. */
    protected void onDeathTick(class_3218 level, int ticks) {
    }

    /** Opt into AI v2: the tag scorer, poise and stagger, dodge rolls, marks and enrage. */
    protected boolean v2() {
        return false;
    }

    /** The scorer runs for bosses that opted into {@link #v2()}. */
    public final boolean isV2() {
        return isBoss() && v2();
    }

    /** Damage-taken multiplier for hits that don't bypass invulnerability. */
    public float defense() {
        return 1f;
    }

    /** The level reported in the boss state. */
    public int bossLevel() {
        return 50;
    }

    /** Max poise (v2). Live poise refills to this on each phase change. */
    public float poiseMax() {
        // With 500 max HP, poise is 60.
        return method_6063() * 0.12f;
    }

    /** Ticks of combat before a soft enrage; 90s into the final phase also enrages. */
    public int enrageTicks() {
        // 8400 ticks at 20 per second is 7 minutes. A value of 0 or less turns off the timed
        // enrage; the final-phase clock still applies.
        return 20 * 420;
    }

    /** Navigation speed when chasing a far target (v2). */
    protected double runSpeed() {
        return 1.45;
    }

    /** Whether the boss may dodge projectiles and player swings (v2 only). */
    protected boolean canDodge() {
        return true;
    }

    /** Recovery moves blink instead of leaping. */
    protected boolean preferBlink() {
        return hovers();
    }

    /** While true the boss reports itself invulnerable. */
    protected boolean immune() {
        return false;
    }

    /** Whether any RealmMob is alive within 24 blocks. */
    protected boolean minionsAlive(class_3218 level) {
        // The box is grown by 24 on every axis, so the search area is a cube rather than a sphere.
        return !level.method_8390(RealmMob.class, method_5829().method_1014(24.0), class_1309::method_5805)
                .isEmpty();
    }

    /** Phase transition burst (v2): shockwave, knockback and effects. */
    protected void phaseBurst(class_3218 level, int phase) {
        class_243 c = method_73189();
        BossFx.current(this);
        BossFx.shockwave(level, this, c, 7.0, 4f, 1.6);
        BossFx.knockback(level, this, c, 8.0, 1.2);
        Vfx.explosion(level, c.method_1031(0, method_17682() * 0.5, 0), palette(), 3.5);
        Vfx.pillar(level, c, palette(), method_17682() * 2.5, 1.6);
        Vfx.shake(level, c, 40.0, 1.1, 20);
    }

    /** Called when the boss is staggered. */
    protected void onStagger(class_3218 level) {
    }

    /** One-shot, on the enrage crossing. */
    protected void onEnrage(class_3218 level) {
    }

    /** One-shot last-breath beat when the final phase drops below 8% HP. */
    protected void desperation(class_3218 level) {
    }

    /** Called when a leap lands. */
    protected void onLand(class_3218 level) {
    }

    private final BossContext ctx = new BossContext();
    private final ThreatTable threat = new ThreatTable();
    private final BossNet.Sync sync = new BossNet.Sync();
    private List<class_3222> engaged = List.of();
    private float cooldownCarry;
    private int lastPick = -1;
    private int prevPick = -1;
    private String lastPicked = "-";
    private final Map<String, Float> lastScores = new LinkedHashMap<>();
    /** Live poise (v2): negative = uninitialized (max on first tick). Breaking it staggers. */
    private float poise = -1f;
    private int poiseIdle;
    private boolean poiseBroken;
    /** Window after a stagger ends, during which poise can't drain again. */
    private int staggerImmune;
    /** Absorb shield: absorbs damage before HP, breaks on expiry or when depleted. */
    private float ward;
    private float wardMax;
    private int wardTicks;
    private int combatTicks;
    private int lastPhaseTicks;
    private boolean desperate;
    private int appliedSpeedPhase = -1;
    // -- v2 execution overlay ------------------------------------------------
    /** Ticks until the next dodge roll is allowed. */
    private int dodgeCooldown;
    /** The invulnerable frames of a roll. */
    private int dodgeFrames;
    /** Last projectile answered — a projectile is dodged once, not every tick. */
    private int lastDodgedProjectile = -1;
    /** Horizontal direction of the in-flight roll. */
    private @Nullable class_243 dodgeDir;
    /** A dodge banked by melee evasion, started on the next selection tick. */
    private int pendingDodge = -1;
    /** Set by tickV2 while no move is running: the melee evasion window. */
    private boolean freeToDodge;

    // -- v2 focus mark and stances ----------------------------------------------
    /** Ticks until a fight marks a random player the boss's attack focus. */
    private int markTimer = 400;
    private int markTicks;
    private @Nullable UUID marked;
    /** Melee stance strafe: direction sign, flip timer and wall-reflex guard. */
    private int strafeDir = 1;
    private int strafeTimer;
    private int strafeFlipGuard;
    private boolean strafedNow;
    /** Hovering bosses: orbit direction and its flip timer. */
    private int orbitDir = 1;
    private int orbitTimer;
    /** Hovering bosses: ticks until the next sideways dart. */
    private int dartTimer = 80;
    /** Hovering melee bosses periodically tighten the orbit to close in. */
    private int closeInTimer = 100;
    private int closeInTicks;
    private double closeRadius = 3.0;
    /** Ticks the target has been unreachable (v2) — past ~4s a recovery move fires. */
    private int unreachableFor;
    private int recoverCooldown;
    /** Wind-up of a recovery move, then the deferred leap or blink. */
    private int recoverTicks;
    private @Nullable class_243 recoverAt;
    private boolean recoverBlink;

    // -- kit mobility: arcing leaps and ground-hugging dashes (see {@link #tickMobility}) --
    private int leapTick, leapLength;
    private class_243 leapFrom = class_243.field_1353, leapTarget = class_243.field_1353;
    private double leapApex;
    private int dashTicks, dashLength;
    private class_243 dashDir = class_243.field_1353;
    private double dashSpeed;
    /** Inverse of the damage scale of the hit being applied, so threat and poise read the raw hit. */
    private float hitScale = 1f;

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        // Every synced slot needs a default here; ACTION starts at -1, meaning idle.
        builder.method_56912(PHASE, 0);
        builder.method_56912(INTRO, 0);
        builder.method_56912(ACTION, -1);
        builder.method_56912(STATE, 0);
    }

    @Override
    protected void method_5959() {
        field_6201.method_6277(0, new class_1347(this));
    }

    /** Current phase (0 = opening, n = after the nth threshold). */
    public int phase() {
        return field_6011.method_12789(PHASE);
    }

    public boolean inIntro() {
        return field_6011.method_12789(INTRO) > 0;
    }

    public boolean busy() {
        return current != null;
    }

    /** Poise broken — takes extra damage until the stagger ends. */
    public boolean staggered() {
        return (field_6011.method_12789(STATE) & S_STAGGERED) != 0;
    }

    public boolean enraged() {
        return (field_6011.method_12789(STATE) & S_ENRAGED) != 0;
    }

    /** Running toward a far target (run cycle). */
    public boolean running() {
        return (field_6011.method_12789(STATE) & S_RUNNING) != 0;
    }

    /** Rolling a dodge. */
    public boolean dodging() {
        return (field_6011.method_12789(STATE) & S_DODGING) != 0;
    }

    /** Under an absorb shield. */
    public boolean warded() {
        return (field_6011.method_12789(STATE) & S_WARDED) != 0;
    }

    /**
     * Writes only when the bits change, so unchanged flags cause no sync traffic.
     */
    private void setState(int bit, boolean on) {
        int v = field_6011.method_12789(STATE);
        int n = on ? v | bit : v & ~bit;
        if (n != v) field_6011.method_12778(STATE, n);
    }

    /** The shared battle-read. */
    public BossContext ctx() {
        return ctx;
    }

    public ThreatTable threat() {
        return threat;
    }

    public List<class_3222> engaged() {
        return engaged;
    }

    public @Nullable BossAction currentMove() {
        return current;
    }

    public int actionTick() {
        return actionTicks;
    }

    /**
     * True from the start when a boss declares no thresholds.
     */
    public boolean isLastPhase() {
        return phase() >= thresholds().length;
    }

    /** Live poise (v2); max = {@link #poiseMax()}. */
    public float poise() {
        return poise;
    }

    public boolean leaping() {
        return leapLength > 0;
    }

    /** Intro, phase move, dodge frames or {@link #immune()}. */
    public boolean invulnerableNow() {
        // Damage handling checks the first three conditions directly. immune() feeds this report
        // and the payload flag.
        return inIntro() || (current != null && currentKind == K_PHASE) || dodgeFrames > 0 || immune();
    }

    private float[] thresholdCache;
    private @Nullable List<Float> thresholdList;

    /**
     * phaseThresholds() is called once and cached, so it must return the same values for the
     * boss's whole life.
     */
    private float[] thresholds() {
        if (thresholdCache == null) thresholdCache = phaseThresholds();
        return thresholdCache;
    }

    /**
     * Immutable boxed copy that is built once and sent in every state payload.
     */
    private List<Float> thresholdList() {
        if (thresholdList == null) {
            List<Float> l = new ArrayList<>();
            for (float f : thresholds()) l.add(f);
            thresholdList = List.copyOf(l);
        }
        return thresholdList;
    }

    /** Run {@code task} on this boss after {@code delay} ticks (at least one). */
    public void schedule(int delay, Runnable task) {
        // A delay below 1 is raised to 1, so a task never runs in the tick that scheduled it.
        scheduled.add(new Scheduled(field_6012 + Math.max(1, delay), task));
    }

    private record Scheduled(int at, Runnable run) {}

    private void runScheduled() {
        if (scheduled.isEmpty()) return;
        List<Scheduled> due = new ArrayList<>();
        // Due tasks are collected before any run, so a task that schedules another does not modify
        // the list mid-iteration. The new task runs on a later tick.
        scheduled.removeIf(s -> {
            if (s.at() <= field_6012) {
                due.add(s);
                return true;
            }
            return false;
        });
        // Tasks due on the same tick run in the order they were scheduled.
        for (Scheduled s : due) {
            BossFx.current(this);
            s.run().run();
        }
    }

    /** Temporary multipliers applied by friendly buffers: incoming, outgoing. */
    public void buff(int ticks, float taken, float dealt) {
        // A new buff replaces the old multipliers and timer rather than stacking. Both multipliers
        // return to 1 when the timer reaches 0.
        buffTicks = ticks;
        damageTaken = taken;
        damageDealt = dealt;
    }

    public boolean buffed() {
        return buffTicks > 0;
    }

    /** Outgoing damage scaled by buffs and enrage. */
    public float dmg(float base) {
        // For example, base 10 with dealt 1.2 while enraged gives 10 * 1.2 * 1.35 = 16.2.
        return base * damageDealt * (enraged() ? 1.35f : 1f);
    }

    /** Raise a temporary absorb shield (absorbs damage before HP; breaks on expiry). */
    public void shield(float amount, int ticks) {
        if (amount <= 0) return;
        boolean had = ward > 0;
        // The total ward is capped at 40% of max HP (200 for a 500 HP boss). Stacking keeps the
        // largest wardMax, and duration only ever extends.
        ward = Math.min(method_6063() * 0.4f, ward + amount);
        wardMax = had ? Math.max(wardMax, ward) : ward;
        wardTicks = Math.max(wardTicks, ticks);
        setState(S_WARDED, true);
        if (method_73183() instanceof class_3218 l) BossFx.wardUp(l, this);
    }

    /** Current absorb shield. */
    public float shield() {
        return ward;
    }

    /** Mark {@code player} as the forced target for {@code ticks}. */
    public void markTarget(class_3222 player, int ticks) {
        // The mark only takes effect in v2. markedPlayer() drops it once the player leaves the
        // engaged list.
        marked = player.method_5667();
        markTicks = Math.max(1, ticks);
        // The mark effect lasts at most 40 ticks, however long the mark is.
        if (method_73183() instanceof class_3218 l) BossFx.markTarget(l, this, player, Math.min(40, markTicks));
    }

    /** Interrupt whatever move is running and rest. */
    protected void cancelMove(class_3218 level, int rest) {
        interrupt(level);
        restTicks = Math.max(0, rest);
    }

    /** Force-cooldown one named move, 0 = ready. */
    protected void setCooldown(String anim, int ticks) {
        int i = indexOf(anim);
        if (i >= 0) cooldowns[i] = Math.max(0, ticks);
    }

    /** Ticks left on a move's cooldown ({@code 0} when ready or unknown). */
    protected int cooldownLeft(String anim) {
        int i = indexOf(anim);
        return i >= 0 ? cooldowns[i] : 0;
    }

    /** The move currently running ("-" when idle). */
    public String currentAction() {
        return current == null ? "-" : current.anim();
    }

    /** The boss id used for animations, sounds and the palette. */
    public String bossId() {
        return id;
    }

    public void setHome(class_2338 home) {
        this.home = home;
    }

    /** Where the boss returns when it has no target — set by {@link #setHome} or {@link #beginIntro}. */
    public @Nullable class_2338 home() {
        return home;
    }

    /** Begin the spawn reveal, setting {@link #home} first. */
    public void beginIntro(class_2338 home) {
        this.home = home;
        if (method_73183() instanceof class_3218 sl) voice(sl, "summon", 6);
        // Health drops to 1 here and the intro tick ramps it back to full.
        field_6011.method_12778(INTRO, introTicks());
        method_6033(1f);
    }

    /** Play this boss's voice line {@code boss.{id}.{key}}. */
    protected void voice(class_3218 level, String key, float volume) {
        if (isBoss()) BossSounds.play(level, method_73189(), "boss." + id + "." + key, volume,
                0.94f + field_5974.method_43057() * 0.12f);
    }

    // Per-boss step sound, falling back to the vanilla step.
    @Override
    protected void method_5712(class_2338 pos, class_2680 state) {
        class_3414 step = isBoss() ? BossSounds.event("boss." + id + ".step") : null;
        if (step != null) method_5783(step, 1.2f, 0.9f + field_5974.method_43057() * 0.2f);
        else super.method_5712(pos, state);
    }

    @Override
    protected void method_5958(class_3218 level) {
        super.method_5958(level);
        // Scheduled tasks and the buff timer run every tick, during the intro as well.
        runScheduled();
        if (buffTicks > 0 && --buffTicks == 0) {
            damageTaken = 1f;
            damageDealt = 1f;
        }
        // The bar's progress updates every tick; player membership is refreshed every 10th tick.
        updateBar(level, field_6012 % 10 == 0);
        int intro = field_6011.method_12789(INTRO);
        // During the intro all selection, cooldowns and movement are skipped; the state is synced
        // and the tick returns.
        if (intro > 0) {
            field_6011.method_12778(INTRO, intro - 1);
            // HP ramps linearly. With 100 intro ticks and 400 max HP, intro 51 gives 200, and the
            // last intro tick gives full HP.
            method_6033(Math.max(1f, method_6063() * (1f - (float) (intro - 1) / introTicks())));
            method_5942().method_6340();
            // Horizontal motion is zeroed; vertical motion is zeroed too for hovering bosses.
            method_18799(method_18798().method_18805(0, hovers() ? 0 : 1, 0));
            onIntroTick(level, intro - 1);
            if (intro == 1) {
                level.method_43128(null, method_23317(), method_23318(), method_23321(), roarSound(),
                        class_3419.field_15251, 5, 0.9f);
                Vfx.shockwave(level, method_73189(), palette(), 9.0);
                Vfx.screen(level, method_73189(), 48.0, 1.2, 20, palette().glow(), 0.35f);
            }
            syncState(level);
            return;
        }
        if (isV2()) tickV2(level); else tickClassic(level);
        syncState(level);
    }

    // -- classic selector (default for every boss) -------------------------------
    private void tickClassic(class_3218 level) {
        class_1309 target = findTarget(level);
        updateContext(level, target);
        tickWard(level);
        checkPhase(level);
        if (current != null) {
            tickAction(level, target);
        } else if (ownCourse(level, target)) {
            // the kit consumed the tick — default selection yields
        } else {
            for (int i = 0; i < cooldowns.length; i++) if (cooldowns[i] > 0) cooldowns[i]--;
            if (restTicks > 0) {
                restTicks--;
            } else if (field_6012 % 4 == 0) {
                pickAction(level, target);
            }
            if (current == null) move(level, target);
        }
        tickMobility(level);
        if (target == null) {
            // After 600 ticks without a target, the boss heals 2% of max HP every 10 ticks (4% per
            // second) until full.
            if (++lonelyTicks > 20 * 30 && method_6032() < method_6063() && field_6012 % 10 == 0)
                method_6025(method_6063() * 0.02f);
            returnHome();
        } else {
            lonelyTicks = 0;
        }
    }

    // -- v2: shared utility selector, plus execution overlay -------------------
    private void tickV2(class_3218 level) {
        strafedNow = false;
        class_1309 target = selectTarget(level);
        updateContext(level, target);
        checkPhase(level);
        tickTimers(level, target);
        // cooldowns tick faster in later phases
        cooldownCarry += 1f + 0.25f * phase();
        int dec = (int) cooldownCarry;
        cooldownCarry -= dec;
        for (int i = 0; i < cooldowns.length; i++) cooldowns[i] = Math.max(0, cooldowns[i] - dec);
        if (poiseBroken && canStagger()) startStagger(level, target);
        boolean running = false;
        freeToDodge = false;
        if (current != null) {
            tickAction(level, target);
        } else if (recoverTicks > 0) {
            tickRecover(level, target);
        } else if (ownCourse(level, target) || leapLength > 0) {
            // the kit or a leap owns the motion; the mover must not path over it
        } else if (tryDodge(level, target) || tryRecover(level, target)) {
            // dodging or recovering
        } else {
            freeToDodge = true;
            if (restTicks > 0) {
                restTicks--;
            } else if (target != null && field_6012 % 4 == 0) {
                pickActionV2(level, target, null);
            }
            if (current == null) running = moveV2(level, target);
        }
        // A dodge banked by evadeMelee survives only until this tick; if tryDodge was not reached,
        // the bank is dropped.
        pendingDodge = -1;
        tickMobility(level);
        setState(S_RUNNING, running);
        if (!strafedNow) method_5938(0.0f);
        if (target == null) {
            // The fight resets exactly once, on the 600th lonely tick; healing continues after
            // that.
            if (++lonelyTicks == 20 * 30) resetFight();
            if (lonelyTicks > 20 * 30 && method_6032() < method_6063() && field_6012 % 10 == 0)
                method_6025(method_6063() * 0.02f);
            returnHome();
        } else {
            lonelyTicks = 0;
        }
    }

    private @Nullable class_1309 findTarget(class_3218 level) {
        class_1309 target = method_5968();
        // A held target is dropped if it is dead, more than 56 blocks away, or a player failing
        // the method_68878 or method_7325 checks.
        if (target != null && (!target.method_5805() || target.method_5858(this) > 56 * 56
                || target instanceof class_1657 p && (p.method_68878() || p.method_7325())))
            target = null;
        // Rescans only on every 10th tick, so the boss can be targetless for up to 9 ticks.
        if (target == null && field_6012 % 10 == 0) {
            target = level.method_8604(method_23317(), method_23318(), method_23321(), targetRange(),
                    p -> p instanceof class_1657 pl && !pl.method_68878() && !pl.method_7325() && pl.method_5805());
        }
        method_5980(target);
        return target;
    }

    private @Nullable class_1309 selectTarget(class_3218 level) {
        updateEngaged(level);
        threat.tick(this, engaged);
        class_1309 target = null;
        // A live mark overrides the threat pick; a mark whose player is no longer engaged ends at
        // once.
        if (markTicks > 0) {
            target = markedPlayer();
            if (target == null) markTicks = 0;
        }
        if (target == null) target = threat.pick(engaged, method_5968(), this);
        method_5980(target);
        return target;
    }

    /** The live marked player, or {@code null}. */
    private @Nullable class_3222 markedPlayer() {
        if (marked == null) return null;
        for (class_3222 p : engaged) if (p.method_5667().equals(marked)) return p;
        return null;
    }

    private void updateEngaged(class_3218 level) {
        List<class_3222> list = new ArrayList<>();
        double range = targetRange();
        for (class_3222 p : level.method_18456()) {
            if (!p.method_5805() || p.method_68878() || p.method_7325()) continue;
            double d = p.method_5858(this);
            // Nobody beyond 48 blocks is engaged, even if targetRange() is larger.
            if (d > 48 * 48) continue;
            // Within targetRange() players always engage. Between that and 48 blocks they engage
            // only while their threat is above 1.
            if (d <= range * range || threat.get(p) > 1f) list.add(p);
        }
        engaged = list;
    }

    private void updateContext(class_3218 level, @Nullable class_1309 target) {
        if (!isBoss()) return;
        // Classic bosses have no selectTarget, so the engaged list is refreshed here instead.
        if (!isV2()) updateEngaged(level);
        ctx.update(this, level, target, engaged, preferredDistance(), hovers());
    }

    private void tickTimers(class_3218 level, @Nullable class_1309 target) {
        // poise
        float pm = poiseMax();
        if (pm > 0) {
            // Poise fills on the first tick from its -1 placeholder, and is clamped if poiseMax()
            // has shrunk.
            if (poise < 0 || poise > pm) poise = pm;
            // After 80 ticks without a hit, poise regains 1.5% of max per tick (about 67 ticks
            // from empty). It does not regain during a stagger.
            if (++poiseIdle > 80 && currentKind != K_STAGGER && poise < pm)
                poise = Math.min(pm, poise + pm * 0.015f);
        }
        if (staggerImmune > 0) staggerImmune--;
        if (dodgeCooldown > 0) dodgeCooldown--;
        if (dodgeFrames > 0) dodgeFrames--;
        if (recoverCooldown > 0) recoverCooldown--;
        if (strafeFlipGuard > 0) strafeFlipGuard--;
        // Counts consecutive unreachable ticks; any reachable tick resets it to 0.
        unreachableFor = ctx.targetUnreachable ? unreachableFor + 1 : 0;
        tickWard(level);
        // combat clock → enrage / desperation
        if (target != null) {
            combatTicks++;
            if (isLastPhase()) lastPhaseTicks++;
        }
        // Enrage triggers from the combat clock, or after 1800 ticks (90 s) in the final phase
        // when there are thresholds. Both need a target.
        if (!enraged() && target != null && (enrageTicks() > 0 && combatTicks >= enrageTicks()
                || thresholds().length > 0 && isLastPhase() && lastPhaseTicks >= 20 * 90))
            enrage(level);
        if (enraged() && field_6012 % 12 == 0)
            Vfx.embers(level, method_73189().method_1031(0, method_17682() * 0.5, 0), palette().glow(), 4,
                    method_17681() * 0.6 + 0.4);
        if (!desperate && isLastPhase() && method_6032() <= method_6063() * 0.08f) {
            desperate = true;
            desperation(level);
        }
        // phase speed bump
        if (appliedSpeedPhase != phase()) applyPhaseSpeed();
        tickMark(level, target);
    }

    /** The absorb shield expires; the pop bursts where the boss stands. */
    private void tickWard(class_3218 level) {
        // A ward raised with 0 ticks never expires on time; it only ends when depleted. The smoke
        // only shows when a ward was still up at expiry.
        if (wardTicks > 0 && --wardTicks == 0 && ward > 0) {
            ward = 0;
            wardMax = 0;
            Vfx.smoke(level, method_73189().method_1031(0, method_17682() * 0.5, 0), palette().smoke(), 6,
                    method_17681() * 0.5 + 0.5, 1.2);
        }
        // Runs every tick so the synced flag also catches wards emptied elsewhere.
        setState(S_WARDED, ward > 0);
    }

    /** The focus mark: tick it down, and from the second phase on re-roll it every 20-30s with two or more players. */
    private void tickMark(class_3218 level, @Nullable class_1309 target) {
        // While a mark runs, no new mark is rolled. The mark effect is replayed every 30 ticks.
        if (markTicks > 0) {
            markTicks--;
            class_3222 m = markedPlayer();
            if (m == null) markTicks = 0;
            else if (markTicks % 30 == 0 && markTicks > 0) BossFx.markTarget(level, this, m, 20); // the re-read
            return;
        }
        // markTimer only counts down from phase 1 on, with two or more engaged players and a
        // target.
        if (phase() < 1 || engaged.size() < 2 || target == null) return;
        if (--markTimer > 0) return;
        markTimer = 400 + field_5974.method_43048(201); // 20-30s
        List<class_3222> others = new ArrayList<>();
        // The current target is never the one picked, so the mark always pulls the boss onto
        // someone else.
        for (class_3222 p : engaged) if (p != target) others.add(p);
        if (others.isEmpty()) return;
        class_3222 pick = others.get(field_5974.method_43048(others.size()));
        marked = pick.method_5667();
        markTicks = 120; // 6s
        BossFx.markTarget(level, this, pick, 40);
    }

    /** Movement speed bonus for the current phase. */
    private void applyPhaseSpeed() {
        // Recorded before the null check, so a boss without the attribute does not retry every
        // tick.
        appliedSpeedPhase = phase();
        class_1324 speed = method_5996(class_5134.field_23719);
        if (speed == null) return;
        // Removing by id before adding keeps the bonus from stacking. Phase 2 gets 0.16.
        speed.method_6200(PHASE_SPEED);
        if (appliedSpeedPhase > 0)
            speed.method_55696(new class_1322(PHASE_SPEED,
                    0.08 * appliedSpeedPhase, class_1322.class_1323.field_6330));
    }

    /** Enter the one-shot enrage state. */
    private void enrage(class_3218 level) {
        setState(S_ENRAGED, true);
        voice(level, "enrage", 6);
        BossFx.enrage(level, this);
        onEnrage(level);
    }

    /** After 30s without a target the encounter state resets. */
    private void resetFight() {
        setState(S_ENRAGED, false);
        threat.clear();
        combatTicks = 0;
        lastPhaseTicks = 0;
        markTicks = 0;
        markTimer = 400;
        ctx.reset();
        poiseBroken = false;
        if (poiseMax() > 0) poise = poiseMax();
    }

    private void checkPhase(class_3218 level) {
        float[] t = thresholds();
        float hp = method_6032() / method_6063();
        int p = 0;
        // Counts thresholds at or above the HP fraction, so a big hit can skip phases. With {0.66,
        // 0.33}, HP 0.3 goes straight to phase 2 and plays only that phase move.
        for (float th : t)
            if (hp <= th) p++;
        // The phase only rises here; healing above a threshold never lowers it.
        if (p > phase()) {
            field_6011.method_12778(PHASE, p);
            if (isV2()) {
                poiseBroken = false;
                if (poiseMax() > 0) poise = poiseMax();
                stopMobility();
                // p is at least 1 here because it exceeds the current phase. The phase move
                // interrupts whatever was running.
                startAction(level, phaseMoves[Math.min(p, 3) - 1], method_5968());
                // Entering the final phase restarts the 90 s final-phase enrage clock.
                if (p >= t.length) lastPhaseTicks = 0;
            } else {
                startAction(level, phaseAction, method_5968());
            }
            level.method_43128(null, method_23317(), method_23318(), method_23321(), roarSound(),
                    class_3419.field_15251, 6, 0.8f);
            onPhaseChange(level, p);
        }
    }

    private void onPhaseRoar(MysticalBoss boss, class_3218 level, @Nullable class_1309 target, int hit) {
        BossFx.shockwave(level, this, method_73189(), 7.0, 4f, 1.6);
        Vfx.explosion(level, method_73189().method_1031(0, method_17682() * 0.5, 0), palette(), 3.5);
        Vfx.pillar(level, method_73189(), palette(), method_17682() * 2.5, 1.6);
    }

    /**
     * Weighted roll: weights 3 and 1 give the first move rolls 0-2 and the second roll 3. This
     * classic gate does not check maxPhase.
     */
    private void pickAction(class_3218 level, @Nullable class_1309 target) {
        double dist = target == null ? Double.MAX_VALUE : Math.sqrt(method_5858(target));
        int total = 0;
        List<Integer> options = new ArrayList<>();
        for (int i = 0; i < actions.size(); i++) {
            BossAction a = actions.get(i);
            if (cooldowns[i] > 0 || phase() < a.minPhase) continue;
            if (a.needsTarget && target == null) continue;
            if (target != null && (dist < a.minRange || dist > a.maxRange)) continue;
            if (a.condition != null && !a.condition.test(this, target)) continue;
            options.add(i);
            total += a.weight;
        }
        if (options.isEmpty() || total <= 0) return;
        int roll = field_5974.method_43048(total);
        for (int i : options) {
            BossAction a = actions.get(i);
            roll -= a.weight;
            if (roll < 0) {
                // The cooldown is set before the move starts, so a start hook can override it.
                cooldowns[i] = a.cooldown;
                startAction(level, a, target);
                return;
            }
        }
    }

    /** Whether a move may start now: cooldown, phase range, target, range and condition gates. */
    private boolean eligible(BossAction a, int i, @Nullable class_1309 target, boolean ignoreCooldown) {
        if (!ignoreCooldown && cooldowns[i] > 0) return false;
        int p = phase();
        if (p < a.minPhase || p > a.maxPhase) return false;
        if (a.needsTarget && target == null) return false;
        if (target != null) {
            double d = Math.sqrt(method_5858(target));
            if (d < a.minRange || d > a.maxRange) return false;
        }
        return a.condition == null || a.condition.test(this, target);
    }

    /** Situational multiplier from the move's tags and the current battle read. */
    private float tagUtility(BossAction a, boolean lastPhase, boolean minions) {
        if (a.tags.isEmpty()) return 1f;
        BossContext c = ctx;
        float u = 1f;
        // Multipliers compound. A RANGED move against an unreachable target 2 blocks away gets 2.5
        // * 0.4 = 1.0.
        if (a.has(BossAction.Tag.GAP_CLOSER) && (c.kitingTicks > 60 || c.dist > 10)) u *= 3f;
        if (a.has(BossAction.Tag.RANGED)) {
            if (c.targetUnreachable || c.dist > 8) u *= 2.5f;
            if (c.dist < 3.5) u *= 0.4f;
        }
        if (a.has(BossAction.Tag.ANTI_AIR) && (c.targetFlying || c.targetAirborne)) u *= 5f;
        if (a.has(BossAction.Tag.GUARD_BREAK) && c.targetBlocking) u *= 4f;
        if (a.has(BossAction.Tag.PUNISH) && (c.targetHealing || c.targetAiming)) u *= 4f;
        // With surroundCount 3, the factor is 1 + 0.8 * 2 = 2.6.
        if (a.has(BossAction.Tag.AOE)) u *= 1f + 0.8f * Math.max(0, c.surroundCount - 1);
        if (a.has(BossAction.Tag.DEFENSIVE) && c.recentDamage > 0.06f) u *= 3f;
        if (a.has(BossAction.Tag.ULTIMATE) && lastPhase) u *= 2.5f;
        if (a.has(BossAction.Tag.BEHIND)) u *= c.targetBehind ? 5f : 0.15f;
        if (a.has(BossAction.Tag.SUMMON) && minions) u *= 0.5f;
        if (a.has(BossAction.Tag.MOBILITY) && c.targetUnreachable) u *= 2f;
        return u;
    }

    /** Weighted utility pick, optionally limited to moves carrying one of {@code require}'s tags. */
    private boolean pickActionV2(class_3218 level, @Nullable class_1309 target, @Nullable Set<BossAction.Tag> require) {
        boolean lastPhase = isLastPhase();
        boolean minions = false, minionsChecked = false;
        int n = actions.size();
        float[] w = new float[n];
        float total = 0f;
        lastScores.clear();
        for (int i = 0; i < n; i++) {
            BossAction a = actions.get(i);
            if (!eligible(a, i, target, false)) continue;
            if (require != null && Collections.disjoint(a.tags, require)) continue;
            // minionsAlive() runs a world query, so it is done lazily and at most once per pick.
            if (a.has(BossAction.Tag.SUMMON) && !minionsChecked) {
                minions = minionsAlive(level);
                minionsChecked = true;
            }
            float s = a.weight * tagUtility(a, lastPhase, minions);
            if (s > 0 && a.utility != null) s *= a.utility.score(this, target, ctx);
            // recently picked moves are damped
            if (i == lastPick) s *= 0.25f;
            else if (i == prevPick) s *= 0.6f;
            // Non-positive scores are recorded too, so debug output shows moves that were gated to
            // zero.
            lastScores.put(a.anim, s);
            if (s > 0) {
                w[i] = s;
                total += s;
            }
        }
        if (total <= 0) return false;
        float roll = field_5974.method_43057() * total;
        int chosen = -1;
        // If float rounding keeps roll from going below 0, the last positive-weight move is
        // chosen.
        for (int i = 0; i < n; i++) {
            if (w[i] <= 0) continue;
            chosen = i;
            roll -= w[i];
            if (roll < 0) break;
        }
        choose(level, chosen, target);
        return true;
    }

    /** Start the chosen move, setting its cooldown and the pick memory. */
    private void choose(class_3218 level, int i, @Nullable class_1309 target) {
        BossAction a = actions.get(i);
        // An enraged v2 boss gets 70% cooldowns, rounded: 40 becomes 28.
        cooldowns[i] = isV2() && enraged() ? Math.round(a.cooldown * 0.7f) : a.cooldown;
        prevPick = lastPick;
        lastPick = i;
        lastPicked = a.anim;
        startAction(level, a, target);
    }

    private int indexOf(String anim) {
        for (int i = 0; i < actions.size(); i++) if (actions.get(i).anim.equals(anim)) return i;
        return -1;
    }

    /** Roll the move's combo follow-ups; the first that hits and is eligible starts. */
    private boolean tryCombo(class_3218 level, BossAction a, @Nullable class_1309 target) {
        for (BossAction.Combo c : a.combos) {
            // Each combo is rolled in order and independently. A 0.5 base chance becomes 0.8 in
            // phase 2, capped at 0.95.
            float chance = Math.min(0.95f, c.chance() + 0.15f * phase()); // later phases chain harder
            if (field_5974.method_43057() >= chance) continue;
            int j = indexOf(c.anim());
            // A follow-up ignores its own cooldown, but choose() then puts it on cooldown.
            if (j >= 0 && eligible(actions.get(j), j, target, true)) {
                choose(level, j, target);
                return true;
            }
        }
        return false;
    }

    /** Variable rest scaled by phase + enrage. */
    private int restV2() {
        // Base rest is 14-30 ticks, scaled by 1, 0.8, 0.6 and so on per phase, with a floor of
        // 0.2. Phase 2 enraged with a roll of 20 gives 20 * 0.6 * 0.5 = 6.
        float r = (14 + field_5974.method_43048(17)) * Math.max(0.2f, 1f - 0.2f * phase());
        if (enraged()) r *= 0.5f;
        return Math.max(2, Math.round(r));
    }

    private int kindOf(BossAction action) {
        if (action == phaseAction) return K_PHASE;
        for (BossAction p : phaseMoves) if (action == p) return K_PHASE;
        if (action == staggerMove) return K_STAGGER;
        for (BossAction d : dodgeMoves) if (action == d) return K_DODGE;
        return K_MOVE;
    }

    protected void startAction(class_3218 level, BossAction action, @Nullable class_1309 target) {
        // Starting a move always interrupts the running one, so its onEnd hook fires with -2
        // first.
        if (current != null) interrupt(level);
        int kind = kindOf(action);
        current = action;
        currentKind = kind;
        actionTicks = 0;
        closeInTicks = 0;
        // ACTION carries the move's index, or 999, 998 or 997 for the built-in moves, matching the
        // ACTION javadoc.
        field_6011.method_12778(ACTION, switch (kind) {
            case K_PHASE -> 999;
            case K_STAGGER -> 998;
            case K_DODGE -> 997;
            default -> actions.indexOf(action);
        });
        method_5942().method_6340();
        triggerAnim("action", action.anim);
        BossFx.current(this);
        voice(level, switch (kind) { case K_PHASE -> "phase"; case K_STAGGER -> "stagger"; case K_DODGE -> "dodge";
            default -> action.anim + ".start"; }, 3.5f);
        // onStart receives hit index -1.
        if (action.onStart != null) action.onStart.hit(this, level, target, -1);
    }

    /** Force-play a named move. */
    protected void forceAction(class_3218 level, String anim) {
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).anim.equals(anim)) {
                startAction(level, actions.get(i), method_5968());
                return;
            }
        }
    }

    private void interrupt(class_3218 level) {
        BossAction a = current;
        if (a == null) return;
        int kind = currentKind;
        // State is cleared before onEnd runs, so a hook that starts another move does not
        // interrupt this one again.
        current = null;
        currentKind = K_MOVE;
        field_6011.method_12778(ACTION, -1);
        if (kind == K_STAGGER) endStagger();
        else if (kind == K_DODGE) {
            dodgeFrames = 0;
            setState(S_DODGING, false);
        }
        // Hit index -2 tells onEnd the move was interrupted; a normal finish passes -1.
        if (a.onEnd != null) a.onEnd.hit(this, level, method_5968(), -2);
    }

    private void finishAction(class_3218 level, @Nullable class_1309 target) {
        BossAction a = current;
        int kind = currentKind;
        current = null;
        currentKind = K_MOVE;
        field_6011.method_12778(ACTION, -1);
        if (kind == K_STAGGER) endStagger();
        else if (kind == K_DODGE) setState(S_DODGING, false);
        if (a.onEnd != null) {
            a.onEnd.hit(this, level, target, -1);
            if (current != null) return; // the end hook chained a follow-up
        }
        if (!isV2()) {
            // Classic rest is 12-29 ticks minus 4 per phase. A zero or negative result means the
            // next pick is tried at once.
            restTicks = 12 + field_5974.method_43048(18) - phase() * 4;
            return;
        }
        // combo follow-ups
        if (kind == K_MOVE && tryCombo(level, a, target)) return;
        // a dodge may roll straight into a counter-attack
        if (kind == K_DODGE && target != null && field_5974.method_43057() < 0.4f
                && pickActionV2(level, target, COUNTER_TAGS)) return;
        restTicks = switch (kind) {
            case K_MOVE -> restV2();
            case K_DODGE -> 4;
            default -> 8;
        };
    }

    private void tickAction(class_3218 level, @Nullable class_1309 target) {
        BossAction a = current;
        int kind = currentKind;
        BossFx.current(this);
        actionTicks++;
        // Facing follows the target while the action resolves, except while staggered.
        if (target != null && a.track && kind != K_STAGGER) faceTarget(target, 12);
        if (leapLength > 0 || dashTicks > 0) {
            // tickLeap / tickDash own the motion
        } else if (kind == K_DODGE && a.hits.length > 0 && actionTicks > a.hits[0]) {
            double f = hovers() ? 0.75 : 0.85;
            method_18799(method_18798().method_18805(f, 1, f));
        } else if (!hovers()) {
            method_18799(method_18798().method_18805(0.3, 1, 0.3)); // stand your ground
        } else {
            method_18799(method_18798().method_1021(0.6)); // hover actions glide to a stop
        }
        // declarative lunges apply their velocity here
        if (kind == K_MOVE && leapLength <= 0 && dashTicks <= 0 && !a.advances.isEmpty()) applyAdvance(a, target);
        if (a.onTick != null) {
            a.onTick.tick(this, level, target, actionTicks);
            // Hooks can end or replace the move, so identity is rechecked after each one.
            if (current != a) return; // the tick cancelled the move
        }
        // Hit ticks past the move's length never fire, because the move finishes first.
        for (int i = 0; i < a.hits.length; i++) {
            if (a.hits[i] != actionTicks) continue;
            if (kind == K_MOVE) voice(level, a.anim + ".hit", 4);
            if (a.onHit != null) {
                a.onHit.hit(this, level, target, i);
                if (current != a) return; // the hit ended or replaced the move
            }
        }
        if (actionTicks >= a.length) finishAction(level, target);
    }

    /** Apply the first active declarative lunge of the move. */
    private void applyAdvance(BossAction a, @Nullable class_1309 target) {
        // Only the first advance whose tick window holds actionTicks applies. Vertical velocity is
        // kept.
        for (BossAction.Advance adv : a.advances) {
            if (actionTicks < adv.from() || actionTicks > adv.to()) continue;
            class_243 dir;
            if (a.track && target != null) {
                dir = new class_243(target.method_23317() - method_23317(), 0, target.method_23321() - method_23321());
                // close enough to connect — stop sliding into the target
                if (adv.speed() > 0 && dir.method_37267() < method_17681() * 0.5 + target.method_17681() * 0.5 + 0.6) return;
            } else {
                dir = class_243.method_1030(0, method_36454());
            }
            if (dir.method_1027() < 1.0e-4) return;
            dir = dir.method_1029().method_1021(adv.speed());
            method_18800(dir.field_1352, method_18798().field_1351, dir.field_1350);
            return;
        }
    }

    // -- poise and stagger (v2) ------------------------------------------------
    private boolean canStagger() {
        // A broken poise stays pending while this is false, and the stagger starts on the first
        // tick it allows.
        if (staggerImmune > 0 || leapLength > 0 || inIntro()) return false;
        if (current != null && (currentKind != K_MOVE || current.superArmor)) return false;
        return true;
    }

    private void startStagger(class_3218 level, @Nullable class_1309 target) {
        poiseBroken = false;
        stopMobility();
        // The stagger starts before poise is zeroed; startAction interrupts any running move
        // first.
        startAction(level, staggerMove, target);
        setState(S_STAGGERED, true);
        poise = 0;
        BossFx.staggerBurst(level, this);
        onStagger(level);
    }

    private void endStagger() {
        setState(S_STAGGERED, false);
        if (poiseMax() > 0) poise = poiseMax();
        poiseIdle = 0;
        poiseBroken = false;
        // 400 ticks of stagger immunity also block poise damage in method_6074 and breakWard.
        staggerImmune = 400; // 20s
    }

    // -- dodge rolls (v2): projectiles in {@link #tryDodge}, melee swings in {@link #evadeMelee} --------
    private float dodgeChance() {
        // The chance is 18% in phase 0 and 44% in phase 2 while enraged.
        return 0.18f + 0.08f * phase() + (enraged() ? 0.1f : 0);
    }

    /** Roll directions relative to facing: back, left, right. */
    private class_243[] dodgeDirs() {
        class_243 fwd = class_243.method_1030(0, method_36454());
        class_243 left = class_243.method_1030(0, method_36454() - 90);
        return new class_243[] {fwd.method_1021(-1), left, left.method_1021(-1)};
    }

    private boolean tryDodge(class_3218 level, @Nullable class_1309 target) {
        // a dodge banked by melee evasion goes first
        int pending = pendingDodge;
        pendingDodge = -1;
        if (pending >= 0 && dodgeDir != null) {
            startDodge(level, pending, dodgeDir, target);
            return true;
        }
        if (!canDodge() || dodgeCooldown > 0 || dashTicks > 0) return false;
        BossContext c = ctx;
        // Each projectile id is answered once, even when the roll below fails.
        if (!c.incomingProjectile || c.projectileId == lastDodgedProjectile) return false;
        lastDodgedProjectile = c.projectileId; // answer each projectile once
        if (field_5974.method_43057() >= dodgeChance()) return false;
        // sidestep off the projectile's line of fire first
        class_243[] dirs = dodgeDirs();
        int[] order;
        if (c.projectileVelocity != null && c.projectilePos != null) {
            class_243 v = c.projectileVelocity.method_61890();
            class_243 rel = method_73189().method_1020(c.projectilePos).method_61890();
            // Removes the part of the offset along the projectile's path, leaving the
            // perpendicular miss offset, off = rel - v * (rel·v / |v|²). The boss rolls to that
            // side, and back is the last resort.
            class_243 off = v.method_1027() > 1.0e-4 ? rel.method_1020(v.method_1021(rel.method_1026(v) / v.method_1027())) : rel;
            boolean goLeft = off.method_1027() < 1.0e-4 ? field_5974.method_43056() : off.method_1026(dirs[1]) > 0;
            order = goLeft ? new int[] {1, 2, 0} : new int[] {2, 1, 0};
        } else {
            order = field_5974.method_43056() ? new int[] {0, 1, 2} : new int[] {0, 2, 1};
        }
        for (int k : order) {
            if (safeDodge(level, dirs[k])) {
                startDodge(level, k, dirs[k], target);
                return true;
            }
        }
        return false; // boxed in on every side — just tank it
    }

    private void startDodge(class_3218 level, int k, class_243 dir, @Nullable class_1309 target) {
        dodgeDir = dir;
        // Dodge cooldown is 70 ticks in phase 0, falling by 10 per phase to a floor of 20.
        dodgeCooldown = Math.max(20, 70 - 10 * phase());
        startAction(level, dodgeMoves[k], target);
        // Set after startAction, because interrupting an earlier dodge zeroes dodgeFrames.
        dodgeFrames = 8;
        setState(S_DODGING, true);
    }

    // Melee evasion: a player's melee hit may be negated by banking a dodge roll,
    // preferring directions away from the attacker. The roll itself starts on the
    // next selection tick (tryDodge); the dodge frames apply at once.
    private boolean evadeMelee(class_3218 level, class_1282 source) {
        if (!freeToDodge || method_29504() || current != null || leapLength > 0 || dashTicks > 0
                || recoverTicks > 0 || poiseBroken || pendingDodge >= 0
                || dodgeCooldown > 0 || field_6008 > 10 || !canDodge()) return false;
        // Only a player hitting directly counts; that player is both the attacker and the direct
        // source.
        if (!(source.method_5529() instanceof class_3222 p) || source.method_5526() != p
                || p.method_68878() || p.method_7325()) return false;
        boolean swing = (source.method_49708(class_8111.field_42320) || source.method_49708(class_8111.field_52431))
                && p.method_7261(0.0f) <= 0f;
        if (!swing && !source.method_49708(class_8111.field_63287)) return false;
        if (field_5974.method_43057() >= dodgeChance()) return false;
        class_243[] dirs = dodgeDirs();
        class_243 away = method_73189().method_1020(p.method_73189()).method_61890();
        class_243 from = away.method_1027() > 1.0e-4 ? away.method_1029() : dirs[0];
        Integer[] order = {0, 1, 2};
        // Sorted by dot product with the away vector, from most away to least.
        Arrays.sort(order, (a, b) -> Double.compare(dirs[b].method_1026(from), dirs[a].method_1026(from))); // most-away first
        for (int k : order) {
            // A dot of -0.5 or less points more than 120 degrees toward the attacker.
            if (dirs[k].method_1026(from) <= -0.5 || !safeDodge(level, dirs[k])) continue; // never roll toward the attacker
            pendingDodge = k;
            dodgeDir = dirs[k];
            dodgeCooldown = Math.max(20, 70 - 10 * phase());
            // The frames start at once, so further hits in the next 8 ticks are rejected before
            // the roll begins. A second bank is blocked by pendingDodge.
            dodgeFrames = 8;
            return true;
        }
        return false; // boxed in on every side — tank it
    }

    /** Samples along the roll must be collision-free, and grounded bosses need safe ground at the
     * landing. Hovering bosses only need air. */
    private boolean safeDodge(class_3218 level, class_243 dir) {
        double dist = 3.5;
        // Samples at 1.0, 2.25 and 3.5 blocks. Grounded bosses test a box raised 0.6 so low steps
        // do not block.
        for (double t = 1.0; t <= dist; t += 1.25)
            if (!level.method_8587(this, method_5829().method_989(dir.field_1352 * t,
                    hovers() ? 0 : 0.6, dir.field_1350 * t))) return false;
        return hovers() || BossFx.safeGround(level, method_73189().method_1019(dir.method_1021(dist)), 3);
    }

    // The roll's hop, with dust and a trail.
    private void dodgeHop(class_3218 level) {
        class_243 d = dodgeDir;
        if (d == null) return;
        if (hovers()) method_18800(d.field_1352 * 0.9, method_18798().field_1351 * 0.3, d.field_1350 * 0.9);
        else method_18800(d.field_1352 * 0.9, 0.25, d.field_1350 * 0.9);
        Vfx.smoke(level, method_73189(), palette().smoke(), 4, method_17681() * 0.5 + 0.3, 1.0);
        Vfx.trail(level, method_73189().method_1031(0, method_17682() * 0.5, 0), palette(), 0.6 + method_17681() * 0.3);
    }

    // -- recovery (v2): a boss that can't reach its target leaps or blinks near it --
    /** Start a telegraphed recovery move toward an unreachable target (cooldown-limited). */
    private boolean tryRecover(class_3218 level, @Nullable class_1309 target) {
        // Needs more than 80 ticks (4 s) unreachable. It resets the counter and arms a 160-tick
        // cooldown.
        if (target == null || unreachableFor <= 80 || recoverCooldown > 0) return false;
        unreachableFor = 0;
        recoverCooldown = 160; // 8s
        recoverBlink = preferBlink();
        class_243 at = recoverPoint(level, target);
        recoverAt = at;
        recoverTicks = 14; // 0.7s wind-up — the move lands where this circle sits
        method_5942().method_6340();
        Vfx.warn(level, at, palette(), 1.5 + method_17681() * 0.5, 14);
        Vfx.gather(level, method_73189().method_1031(0, method_17682() * 0.5, 0), palette(), 2.0f + method_17681(), 14);
        voice(level, "dodge", 4);
        return true;
    }

    /** Recovery landing: for blinkers a spot around the target, otherwise a ground point just
     * short of the target, at most 24 blocks away. */
    private class_243 recoverPoint(class_3218 level, class_1309 target) {
        if (recoverBlink) {
            class_243 at = BossFx.around(level, this, target.method_73189(), 2.5, 4.5);
            return hovers() ? at.method_1031(0, hoverHeight(), 0) : at;
        }
        class_243 to = target.method_73189();
        if (!target.method_24828()) {
            class_243 g = BossFx.ground(level, to.field_1352, to.field_1351, to.field_1350);
            if (g != null) to = g; // target in the air — land on the floor under it
        }
        class_243 off = method_73189().method_1020(to).method_61890();
        // A leap stops 1.5 plus half the boss's width short, on the boss's side; a 2-wide boss
        // lands 2.5 short.
        if (off.method_1027() > 0.01) to = to.method_1019(off.method_1029().method_1021(1.5 + method_17681() * 0.5));
        class_243 d = to.method_1020(method_73189());
        // For example, a target 40 blocks away is only approached 24 blocks.
        if (d.method_1027() > 24 * 24) to = method_73189().method_1019(d.method_1029().method_1021(24)); // no cross-map leaps
        return to;
    }

    /** The wind-up: hold still facing the target, then leap or blink to the chosen point. */
    private void tickRecover(class_3218 level, @Nullable class_1309 target) {
        method_5942().method_6340();
        if (target != null) faceTarget(target, 15);
        if (!hovers()) method_18799(method_18798().method_18805(0.3, 1, 0.3));
        if (--recoverTicks > 0) return;
        class_243 at = recoverAt;
        recoverAt = null;
        if (at == null) return;
        // A blink with no free spot fails without fallback; the boss only rests.
        if (recoverBlink) blinkTo(at);
        else leapTo(at, Math.max(4.0, ctx.heightDiff + 3.0));
        restTicks = Math.max(restTicks, 6);
    }

    /**
     * Classic positioning + facing. Hovering bosses float at preferred distance
     * above the target; grounded ones path in until within preferred distance.
     */
    protected void move(class_3218 level, @Nullable class_1309 target) {
        if (target == null) return;
        double dist = Math.sqrt(method_5858(target));
        if (hovers()) {
            class_243 to = target.method_73189().method_1020(method_73189());
            class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
            // Holds preferredDistance horizontally from the target, and bobs ±0.6 around
            // hoverHeight().
            class_243 want = flat.method_1033() > 0.01
                    ? target.method_73189().method_1020(flat.method_1029().method_1021(preferredDistance()))
                    : method_73189();
            want = new class_243(want.field_1352, target.method_23318() + hoverHeight()
                            + class_3532.method_15374(field_6012 * 0.05f) * 0.6, want.field_1350);
            class_243 step = want.method_1020(method_73189());
            double speed = method_45325(class_5134.field_23719) * 1.6;
            if (step.method_1033() > speed) step = step.method_1029().method_1021(speed);
            // Velocity eases: 70% of the old velocity plus 30% of a step capped at 1.6x the
            // movement attribute.
            method_18799(method_18798().method_1021(0.7).method_1019(step.method_1021(0.3)));
            faceTarget(target, 10);
        } else if (dist > preferredDistance()) {
            if (field_6012 % 5 == 0)
                method_5942().method_6335(target, 1.0);
        } else {
            method_5942().method_6340();
            faceTarget(target, 10);
        }
    }

    // -- v2 movement ---------------------------------------------------------------
    /**
     * Ground AI v2 movement: run to far targets, walk to mid-range ones and
     * strafe around the preferred distance. Returns true while running.
     */
    private boolean moveV2(class_3218 level, @Nullable class_1309 target) {
        if (target == null) return false;
        if (hovers()) {
            hoverMove(level, target);
            return false;
        }
        double dist = ctx.dist, pref = preferredDistance();
        // With preferredDistance 3, the boss runs beyond 9 blocks, walks between 5 and 9, and
        // strafes within 5.
        if (dist > pref + 6) {
            if (field_6012 % 5 == 0) pathTo(target, runSpeed());
            return !method_5942().method_6357();
        }
        if (dist > pref + 2) {
            if (field_6012 % 5 == 0) pathTo(target, 1.0);
            return false;
        }
        // -- strafe --------------------------------------------------------
        ctx.notePath(true);
        // Bosses with a preference of 6 or more back off when closer than 3 inside it. Others push
        // forward or back at (dist - pref) * 0.5, clamped to ±0.6.
        if (pref >= 6 && dist < pref - 3)
            strafe(level, target, -0.8f, 0.35f); // long-range bosses back off when crowded
        else
            strafe(level, target, (float) class_3532.method_15350((dist - pref) * 0.5, -0.6, 0.6), 0.9f);
        return false;
    }

    private void pathTo(class_1309 target, double speed) {
        class_11 p = method_5942().method_6349(target, 1);
        ctx.notePath(p != null && p.method_21655());
        method_5942().method_6334(p, speed);
    }

    /** Strafe stance: face the target and circle it, flipping direction on a timer, on walls
     * or before drops; never back off an edge. */
    private void strafe(class_3218 level, class_1309 target, float forward, float side) {
        method_5942().method_6340();
        faceTarget(target, 10);
        // The 10-tick flip guard keeps a wall or drop from flipping the direction every tick.
        if (--strafeTimer <= 0 || field_5976 && strafeFlipGuard <= 0) flipStrafe(); // wall reflex, no pin-walking
        class_243 sideDir = class_243.method_1030(0, method_36454() - 90 * strafeDir);
        if (strafeFlipGuard <= 0 && !BossFx.safeGround(level,
                method_73189().method_1019(sideDir.method_1021(method_17681() * 0.5 + 1.2)), 2)) flipStrafe();
        float fwd = forward; // stop backing into the void
        // Backing off is cancelled when the ground 1.2 blocks behind the boss's edge is unsafe.
        if (fwd < 0 && !BossFx.safeGround(level, method_73189()
                .method_1019(class_243.method_1030(0, method_36454()).method_1021(-(method_17681() * 0.5 + 1.2))), 2))
            fwd = 0;
        method_5962().method_6243(fwd, side * strafeDir);
        strafedNow = true;
    }

    private void flipStrafe() {
        strafeDir = -strafeDir;
        strafeTimer = 40 + field_5974.method_43048(51); // 2-4.5s
        strafeFlipGuard = 10;
    }

    /**
     * Hovering movement: orbit the target at preferred distance (or closer while
     * closing in for melee), bobbing in altitude and now and then darting sideways.
     */
    private void hoverMove(class_3218 level, class_1309 target) {
        if (closeInTicks > 0) closeInTicks--;
        else if (--closeInTimer <= 0) {
            closeInTimer = 80 + field_5974.method_43048(81);
            double r = readyMeleeRange();
            if (r > 0 && field_5974.method_43057() < 0.6f) {
                closeInTicks = 70;
                closeRadius = Math.max(1.5, r * 0.6); // close to 60% of its reach
            }
        }
        double radius = closeInTicks > 0 ? closeRadius : preferredDistance();
        if (--orbitTimer <= 0 || field_5976) { // wall reflex, no pin-walking
            orbitDir = -orbitDir;
            orbitTimer = 60 + field_5974.method_43048(81);
        }
        class_243 rel = method_73189().method_1020(target.method_73189());
        double angle = rel.method_37268() > 0.01 ? Math.atan2(rel.field_1350, rel.field_1352)
                : field_5974.method_43058() * Math.PI * 2.0;
        // Angular step in radians is min(0.12, 0.9 / max(2, radius)). Radius 3 gives 0.12, radius
        // 10 gives 0.09.
        angle += orbitDir * Math.min(0.12, 0.9 / Math.max(2.0, radius));
        // Two sines give an irregular bob, and it never drops below 0.8 above the target.
        double alt = Math.max(0.8, hoverHeight() + class_3532.method_15374(field_6012 * 0.035f) * 1.1
                + class_3532.method_15374(field_6012 * 0.013f + 1.7f) * 0.7);
        class_243 want = target.method_73189().method_1031(Math.cos(angle) * radius, alt, Math.sin(angle) * radius);
        class_243 step = want.method_1020(method_73189());
        double speed = method_45325(class_5134.field_23719) * (closeInTicks > 0 ? 2.2 : 1.6);
        if (step.method_1033() > speed) step = step.method_1029().method_1021(speed);
        class_243 v = method_18798().method_1021(0.7).method_1019(step.method_1021(0.3));
        if (--dartTimer <= 0) {
            dartTimer = 60 + field_5974.method_43048(61);
            class_243 tangent = new class_243(-Math.sin(angle), 0, Math.cos(angle)).method_1021(orbitDir * 0.7);
            // A dart only happens if the box shifted three dart-lengths sideways is free.
            if (level.method_8587(this, method_5829().method_997(tangent.method_1021(3)))) {
                v = v.method_1019(tangent);
                Vfx.trail(level, method_73189().method_1031(0, method_17682() * 0.5, 0), palette(), 0.9);
            }
        }
        method_18799(v);
        faceTarget(target, 10);
    }

    /** Shortest reach among ready melee moves (-1 if none), for the hovering close-in. */
    private double readyMeleeRange() {
        double best = -1;
        int p = phase();
        for (int i = 0; i < actions.size(); i++) {
            BossAction a = actions.get(i);
            // Uses the same phase window as eligible(), but ignores range and condition.
            if (a.has(BossAction.Tag.MELEE) && cooldowns[i] <= 0 && p >= a.minPhase && p <= a.maxPhase
                    && (best < 0 || a.maxRange < best)) best = a.maxRange;
        }
        return best;
    }

    private void returnHome() {
        // The boss never heads home while a move runs.
        if (home == null || current != null) return;
        double d = home.method_19770(method_73189());
        // Beyond 64 blocks it teleports to the home block's centre, one block up. Grounded bosses
        // between 12 and 64 blocks path home every 20 ticks.
        if (d > 64 * 64) {
            method_5859(home.method_10263() + 0.5, home.method_10264() + 1, home.method_10260() + 0.5);
        } else if (d > 12 * 12 && field_6012 % 20 == 0 && !hovers()) {
            method_5942().method_6337(home.method_10263() + 0.5, home.method_10264(), home.method_10260() + 0.5, 0.8);
        }
    }

    public void faceTarget(class_1309 target, float maxTurn) {
        double dx = target.method_23317() - method_23317(), dz = target.method_23321() - method_23321();
        // 57.2957... is degrees per radian; maxTurn caps the degrees turned per call.
        float want = (float) (class_3532.method_15349(dz, dx) * 57.2957763671875) - 90f;
        float yaw = class_3532.method_15388(method_36454(), want, maxTurn);
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
        method_5988().method_6226(target, 30, 30);
    }

    /** Leap to {@code to} along a parabola peaking about {@code apex} blocks above the straight line. */
    public void leapTo(class_243 to, double apex) {
        leapFrom = method_73189();
        leapTarget = to;
        double d = to.method_1020(leapFrom).method_37267();
        // Duration is 12 + 0.6 * distance, clamped to 14..26 ticks. 10 blocks takes 18 ticks; 30
        // blocks is capped at 26.
        leapLength = class_3532.method_15340((int) Math.round(12 + d * 0.6), 14, 26);
        leapTick = 0;
        leapApex = Math.max(0.5, apex);
        dashTicks = 0;
        // Overrides the flag the constructor sets from hovers(). land(), blinkTo() and
        // stopMobility() restore it.
        method_5875(true);
        method_5942().method_6340();
    }

    /** Teleport to a free spot near {@code to}; false if there is none. */
    public boolean blinkTo(class_243 to) {
        if (!(method_73183() instanceof class_3218 level)) return false;
        class_243 at = freeSpot(level, to);
        if (at == null) return false;
        if (leapLength > 0) {
            leapLength = 0;
            method_5875(hovers());
        }
        dashTicks = 0;
        BossFx.blink(level, this, method_73189()); // gone...
        method_5859(at.field_1352, at.field_1351, at.field_1350);
        method_18799(class_243.field_1353);
        method_5942().method_6340();
        BossFx.blink(level, this, at); // ...and back
        return true;
    }

    /** Ground-hugging burst along {@code dir} (normalized internally). */
    public void dash(class_243 dir, double speed) {
        dash(dir, speed, 8);
    }

    /** Ground-hugging burst along {@code dir} held for {@code ticks}. */
    public void dash(class_243 dir, double speed, int ticks) {
        class_243 h = dir.method_61890();
        // A dash with no horizontal direction is ignored.
        if (h.method_1027() < 1.0e-4) return;
        dashDir = h.method_1029();
        dashSpeed = speed;
        dashLength = Math.max(1, ticks);
        dashTicks = dashLength;
        method_5942().method_6340();
    }

    /**
     * Lead a target by {@code ticks} of its velocity. The horizontal lead is
     * capped at 8 blocks and the vertical one at 3. Reads the battle-read's
     * velocity sample when it already tracks this target.
     */
    public class_243 predict(class_1309 target, double ticks) {
        class_243 v = target == ctx.target ? ctx.targetVelocity : target.method_18798();
        // For example, a velocity of 0.2 per tick over 30 ticks leads 6 blocks; 0.5 would give 15
        // and is capped at 8.
        double t = class_3532.method_15350(ticks, 0, 40);
        class_243 lead = new class_243(v.field_1352 * t, 0, v.field_1350 * t);
        if (lead.method_1033() > 8) lead = lead.method_1029().method_1021(8);
        // The vertical lead is only applied when the target fails the method_24828 check.
        double dy = target.method_24828() ? 0 : class_3532.method_15350(v.field_1351 * t, -3, 3);
        return target.method_73189().method_1031(lead.field_1352, dy, lead.field_1350);
    }

    private void tickMobility(class_3218 level) {
        if (leapLength > 0) {
            tickLeap(level);
        } else if (dashTicks > 0) {
            tickDash(level);
        }
    }

    /** Arcing leap from leapFrom to leapTarget. */
    private void tickLeap(class_3218 level) {
        leapTick++;
        double s = Math.min(1, (double) leapTick / leapLength);
        // The arc height is apex * 4s(1 - s), which reaches the full apex at s = 0.5.
        class_243 p = leapFrom.method_35590(leapTarget, s).method_1031(0, leapApex * 4 * s * (1 - s), 0);
        class_243 v = p.method_1020(method_73189());
        // Velocity aims at the next arc point, capped at 3 blocks per tick.
        if (v.method_1027() > 9) v = v.method_1029().method_1021(3);
        method_18799(v);
        if (current == null && v.method_37268() > 0.0025) { // face the direction of flight
            float yaw = (float) (class_3532.method_15349(v.field_1350, v.field_1352) * 57.2957763671875) - 90f;
            method_36456(yaw);
            method_5636(yaw);
            method_5847(yaw);
        }
        if (leapTick % 2 == 0)
            Vfx.trail(level, method_73189().method_1031(0, method_17682() * 0.5, 0), palette(), 0.6 + method_17681() * 0.25);
        // land at the end of the arc, or on touching ground past mid-flight
        if (leapTick >= leapLength || s > 0.55 && method_24828()) land(level);
    }

    private void land(class_3218 level) {
        leapLength = 0;
        leapTick = 0;
        method_5875(hovers());
        class_243 v = method_18798();
        // Horizontal speed drops to 20% and any upward speed is cut on landing.
        method_18800(v.field_1352 * 0.2, hovers() ? 0 : Math.min(0, v.field_1351), v.field_1350 * 0.2);
        unstick(level); // never sit inside blocks after a landing
        BossFx.current(this);
        // The landing shockwave deals dmg(4), so buffs and enrage apply.
        if (!hovers()) BossFx.shockwave(level, this, method_73189(), 3.0 + method_17681() * 0.5, dmg(4f), 0.9);
        else Vfx.ring(level, method_73189(), palette().glow(), 2.5 + method_17681() * 0.5, 10);
        onLand(level);
    }

    /** Ground-hugging dash: decaying velocity along the held direction plus a trail. */
    private void tickDash(class_3218 level) {
        dashTicks--;
        // Speed decays linearly. Over 8 ticks the factor goes from about 0.94 down to 0.55.
        double s = dashSpeed * (0.55 + 0.45 * dashTicks / dashLength);
        method_18800(dashDir.field_1352 * s, method_18798().field_1351, dashDir.field_1350 * s);
        if (field_6012 % 2 == 0)
            Vfx.trail(level, method_73189().method_1031(0, method_17682() * 0.45, 0), palette(), 0.5 + method_17681() * 0.25);
    }

    private void stopMobility() {
        if (leapLength > 0) {
            leapLength = 0;
            leapTick = 0;
            method_5875(hovers());
        }
        dashTicks = 0;
        recoverTicks = 0;
        recoverAt = null;
    }

    /** Pop out of blocks: try lifting up to 4 blocks, then a free spot nearby. */
    private void unstick(class_3218 level) {
        if (level.method_8587(this, method_5829())) return;
        for (int dy = 1; dy <= 4; dy++)
            if (level.method_8587(this, method_5829().method_989(0, dy, 0))) {
                method_5814(method_23317(), method_23318() + dy, method_23321());
                return;
            }
        class_243 spot = freeSpot(level, method_73189());
        if (spot != null) method_5814(spot.field_1352, spot.field_1351, spot.field_1350);
    }

    /** A free landing near {@code to}: up to 3 blocks straight up, then random spots around it; null if none. */
    private @Nullable class_243 freeSpot(class_3218 level, class_243 to) {
        for (int dy = 0; dy <= 3; dy++) {
            class_243 p = to.method_1031(0, dy, 0);
            if (fits(level, p)) return p;
        }
        for (int i = 0; i < 10; i++) {
            class_243 p = BossFx.around(level, this, to, 1.0, 3.5);
            if (hovers()) p = p.method_1031(0, 1, 0);
            if (fits(level, p)) return p;
        }
        return null;
    }

    private boolean fits(class_3218 level, class_243 p) {
        // Moves the current box to p, so the test uses the boss's real size.
        if (!level.method_8587(this, method_5829().method_989(p.field_1352 - method_23317(),
                p.field_1351 - method_23318(), p.field_1350 - method_23321())))
            return false;
        // Grounded spots also need safe ground within 6.
        return hovers() || BossFx.safeGround(level, p, 6);
    }

    private void updateBar(class_3218 level, boolean players) {
        if (!isBoss()) return;
        bar.method_5408(method_6032() / method_6063());
        if (!players) return;
        for (class_3222 p : level.method_18456()) {
            // A dead boss drops every viewer.
            boolean near = p.method_5858(this) < 64 * 64 && method_5805();
            if (near) bar.method_14088(p);
            else bar.method_14089(p);
        }
    }

    /** Snapshot of the boss state for clients. */
    public BossStatePayload bossState() {
        float pm = isV2() ? poiseMax() : 0;
        // -1 means no poise bar (classic, or no poise). Uninitialized poise reports full.
        float poiseFrac = pm > 0 ? class_3532.method_15363(poise < 0 ? 1 : poise / pm, 0f, 1f) : -1f;
        String cast = "";
        int castTick = 0, castLength = 0;
        int flags = 0;
        if (current != null && currentKind == K_MOVE) {
            cast = current.anim;
            castTick = actionTicks;
            castLength = current.length;
            // Flag bits: 1 enraged, 2 invulnerable, 4 buffed, 0x10 telegraphing.
            if (current.telegraphing(actionTicks)) flags |= 0x10;
        }
        if (enraged()) flags |= 1;
        if (invulnerableNow()) flags |= 2;
        if (buffed()) flags |= 4;
        // Defense is inverted for display: 0.5 is shown as 2.
        return new BossStatePayload(bar.method_5407(), id, bossLevel(), 1f / Math.max(0.01f, defense()),
                method_6032(), method_6063(), phase(), thresholdList(),
                ward, wardMax, poiseFrac, staggered(), cast, castTick, castLength, flags);
    }

    /** Pushes the boss state through the sync helper. */
    private void syncState(class_3218 level) {
        if (!isBoss()) return;
        UUID markedId = null;
        // Sends the current target player only while a mark runs or at least two players are
        // engaged.
        if (method_5805() && method_5968() instanceof class_3222 sp && (markTicks > 0 || engaged.size() >= 2))
            markedId = sp.method_5667();
        sync.tick(field_6012, bar, bossState(), markedId);
    }

    @Override
    public void method_5742(class_3222 player) {
        super.method_5742(player);
        bar.method_14089(player);
    }

    @Override
    public void method_5665(@Nullable class_2561 name) {
        super.method_5665(name);
        bar.method_5413(method_5476());
    }

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        boolean bypass = source.method_48789(class_8103.field_42242);
        // Tagged bypass damage skips invulnerability, evasion, defense and crowd scaling, but not
        // the buff multiplier.
        if (!bypass && (inIntro() || (current != null && currentKind == K_PHASE) || dodgeFrames > 0)) return false;
        if (!bypass && isV2() && evadeMelee(level, source)) {
            return false; // rolled clear of a swing
        }
        float scale = damageTaken;
        if (isBoss() && !bypass) {
            scale *= Math.max(0.01f, defense());
            if (isV2()) {
                // For example, defense 0.8 with 3 engaged players, while staggered, gives 0.8 /
                // 2.1 * 1.5 ≈ 0.57.
                scale /= 1f + 0.55f * Math.max(0, engaged.size() - 1); // crowds water it down
                if (staggered()) scale *= 1.5f; // the punish window
            }
        }
        // Lets method_6074 recover the unscaled hit. A zero scale leaves raw at 0, so such hits
        // add no threat or poise damage.
        hitScale = scale > 0.0001f ? 1f / scale : 0f;
        try {
            return super.method_64397(level, source, amount * scale);
        } finally {
            // Reset even if the damage call throws, so a later direct call reads the hit as
            // unscaled.
            hitScale = 1f;
        }
    }

    @Override
    protected void method_6074(class_3218 level, class_1282 source, float amount) {
        if (!isBoss()) {
            super.method_6074(level, source, amount);
            return;
        }
        boolean bypass = source.method_48789(class_8103.field_42242);
        // the absorb shield takes the hit first; threat and poise read the unscaled hit
        float raw = amount * hitScale;
        float absorbed = 0f;
        // The ward soaks the scaled amount, and it breaks once 0.01 or less remains.
        if (ward > 0 && !bypass && amount > 0) {
            absorbed = Math.min(ward, amount);
            ward -= absorbed;
            amount -= absorbed;
            if (ward <= 0.01f) breakWard(level);
        }
        float before = method_6032();
        super.method_6074(level, source, amount);
        // Absorbed damage counts as taken in the battle-read.
        float taken = Math.max(0, before - method_6032()) + absorbed;
        if (taken > 0) ctx.recordDamage(field_6012, taken);
        if (raw <= 0) return;
        // ranged damage draws extra threat
        if (source.method_5529() instanceof class_3222 p && !p.method_68878() && !p.method_7325()) {
            boolean ranged = source.method_48789(class_8103.field_42247) || source.method_5526() != p
                    || source.method_49708(class_8111.field_42349) || source.method_49708(class_8111.field_42329);
            threat.add(p, raw * (ranged ? 1.5f : 1f));
        }
        if (!isV2() || poiseMax() <= 0 || bypass) return;
        poiseIdle = 0;
        float f = poiseMult(source);
        if (current != null && currentKind == K_MOVE && current.superArmor) f *= 0.2f; // super armor soaks 80%
        // Poise damage is zeroed during the intro, stagger immunity, and any built-in move.
        if (inIntro() || staggerImmune > 0 || (current != null && currentKind != K_MOVE)) f = 0;
        if (f > 0 && poise > 0) {
            poise = Math.max(0, poise - raw * f);
            if (poise <= 0) poiseBroken = true;
        }
    }

    /** Axes, maces and falling crits break poise harder. */
    private static float poiseMult(class_1282 source) {
        class_1799 weapon = source.method_60948();
        if (weapon != null && (weapon.method_31573(class_3489.field_42612) || weapon.method_31574(class_1802.field_49814))) return 1.5f;
        if (source.method_5529() instanceof class_1657 p && source.method_5526() == p
                && p.field_6017 > 0.0 && !p.method_24828() && !p.method_6101() && !p.method_5799()
                && !p.method_5765() && !p.method_5624()) return 1.5f;
        return 1f; // ordinary hits
    }

    /** The ward shatters; in v2 it also takes half the poise bar with it. */
    private void breakWard(class_3218 level) {
        ward = 0; wardMax = 0; wardTicks = 0;
        setState(S_WARDED, false);
        BossFx.wardShatter(level, this);
        float pm = poiseMax();
        // A broken ward takes half the poise bar unless stagger immunity is running, and can
        // trigger a stagger on its own.
        if (isV2() && pm > 0 && staggerImmune <= 0 && poise > 0) {
            poise = Math.max(0, poise - pm * 0.5f);
            if (poise <= 0) poiseBroken = true;
        }
    }

    @Override
    public boolean method_5679(class_3218 level, class_1282 source) {
        return source.method_49708(class_8111.field_42340) || source.method_49708(class_8111.field_42342)
                || source.method_49708(class_8111.field_42345) || super.method_5679(level, source);
    }

    @Override
    public void method_6078(class_1282 source) {
        super.method_6078(source);
        // The end hooks run first; the state is then cleared unconditionally for the case where
        // interrupt did not run.
        if (method_73183() instanceof class_3218 l) interrupt(l);
        current = null;
        currentKind = K_MOVE;
        field_6011.method_12778(ACTION, -1);
        stopMobility();
        dodgeFrames = 0;
        setState(S_RUNNING | S_STAGGERED | S_DODGING, false);
        stopTriggeredAnim("action", null);
        bar.method_5408(0);
    }

    // Loot is held back until the death sequence ends (see method_6108).
    @Override
    protected void method_16080(class_3218 level, class_1282 source) {
        // Only the source and player credit are kept here; the drop happens in method_6108.
        deathSource = source;
        playerKill = field_6238 > 0;
    }

    @Override
    protected void method_6108() {
        field_6213++;
        if (!(method_73183() instanceof class_3218 level)) return;
        syncState(level);
        if (playerKill) field_6238 = 100; // keep the player kill credited until the drop
        onDeathTick(level, field_6213);
        // The method_31481 check keeps the drop and effects from repeating.
        if (field_6213 >= deathTicks() && !method_31481()) {
            if (deathSource != null) super.method_16080(level, deathSource);
            if (isBoss())
                Vfx.explosion(level, method_73189().method_1031(0, method_17682() * 0.5, 0), palette(), 4.5);
            bar.method_14094();
            level.method_8421(this, (byte) 60);
            method_5650(class_1297.class_5529.field_26998);
        }
    }

    @Override
    public boolean method_5974(double distance) {
        return !isBoss() && super.method_5974(distance);
    }

    public boolean method_5747(double distance, float multiplier, class_1282 source) {
        return false;
    }

    @Override
    public void method_5982() {
        if (!isBoss()) super.method_5982();
    }

    protected boolean method_5860(class_1297 vehicle) {
        return false;
    }

    @Override
    protected void method_5652(class_11372 output) {
        super.method_5652(output);
        output.method_71465("BossPhase", phase());
        // Save keys must match those read in method_5749.
        if (home != null) output.method_71466("BossHome", home.method_10063());
        if (isBoss()) {
            output.method_71472("BossEnraged", enraged());
            output.method_71464("BossPoise", poise);
            output.method_71464("BossWard", ward);
            output.method_71464("BossWardMax", wardMax);
            output.method_71465("BossWardTicks", wardTicks);
            output.method_71472("BossDesperate", desperate);
            output.method_71465("BossCombat", combatTicks);
            output.method_71465("BossLastPhase", lastPhaseTicks);
            output.method_71465("BossIntro", field_6011.method_12789(INTRO));
        }
    }

    @Override
    protected void method_5749(class_11368 input) {
        super.method_5749(input);
        field_6011.method_12778(PHASE, input.method_71424("BossPhase", 0));
        long home = input.method_71425("BossHome", Long.MIN_VALUE);
        this.home = home == Long.MIN_VALUE ? null : class_2338.method_10092(home);
        if (method_16914()) bar.method_5413(method_5476());
        method_5875(hovers());
        if (isBoss()) {
            setState(S_ENRAGED, input.method_71433("BossEnraged", false));
            float p = input.method_71423("BossPoise", -1f);
            // Zero or negative poise loads as uninitialized, so a boss saved mid-stagger comes
            // back with full poise.
            poise = p <= 0 ? -1f : p;
            ward = Math.max(0, input.method_71423("BossWard", 0f));
            wardMax = Math.max(ward, input.method_71423("BossWardMax", 0f));
            wardTicks = input.method_71424("BossWardTicks", 0);
            // A saved ward with no ticks left is dropped, since nothing would ever expire it.
            if (wardTicks <= 0) {
                ward = 0;
                wardMax = 0;
            }
            setState(S_WARDED, ward > 0);
            desperate = input.method_71433("BossDesperate", false);
            combatTicks = input.method_71424("BossCombat", 0);
            lastPhaseTicks = input.method_71424("BossLastPhase", 0);
            // Clamped so a saved intro can't exceed this boss's introTicks().
            field_6011.method_12778(INTRO, class_3532.method_15340(input.method_71424("BossIntro", 0), 0, introTicks()));
        }
    }

    // -- debug ----------------------------------------------------------------------
    /** Human-readable state lines for debug output. */
    public List<String> debugLines() {
        List<String> out = new ArrayList<>();
        class_1309 t = method_5968();
        out.add(String.format("%s v2=%s phase=%d/%d hp=%.0f/%.0f defense=%.2f move=%s (%d/%d) rest=%d",
                id, isV2(), phase(), thresholds().length, method_6032(), method_6063(), defense(),
                currentAction(), actionTicks, current == null ? 0 : current.length, restTicks));
        out.add(String.format("poise=%.1f/%.1f staggered=%s immune=%d ward=%.1f/%.1f (%dt) enraged=%s combat=%d lastPhase=%d dodgeCd=%d",
                poise, isV2() ? poiseMax() : 0f, staggered(), staggerImmune, ward, wardMax, wardTicks, enraged(),
                combatTicks, lastPhaseTicks, dodgeCooldown));
        out.add("target=" + (t == null ? "-" : t.method_5477().getString())
                + " engaged=" + engaged.size() + " marked=" + markTicks + " unreachableFor=" + unreachableFor
                + " leaping=" + leaping());
        out.addAll(ctx.describe());
        StringBuilder th = new StringBuilder("threat:");
        for (var e : threat.view().entrySet()) {
            class_1657 p = method_73183().method_18470(e.getKey());
            // Offline players show the first 8 characters of their UUID.
            th.append(' ').append(p == null ? e.getKey().toString().substring(0, 8) : p.method_5477().getString())
                    .append('=').append(String.format("%.1f", e.getValue()));
        }
        out.add(th.toString());
        List<Map.Entry<String, Float>> scores = new ArrayList<>(lastScores.entrySet());
        scores.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
        StringBuilder sb = new StringBuilder("last pick=" + lastPicked + " scores:");
        for (var e : scores) sb.append(' ').append(e.getKey()).append('=').append(String.format("%.1f", e.getValue()));
        out.add(sb.toString());
        return out;
    }

    /**
     * Read once per tick into a local, so a concurrent clear can't null it mid-tick.
     */
    private static volatile @Nullable DebugGuard debugGuard;

    /** Install (or clear with null) a guard that catches exceptions thrown during a server-side boss tick. */
    public static void debugGuard(@Nullable DebugGuard guard) {
        debugGuard = guard;
    }

    // With a guard installed, a fault anywhere in the tick is reported and the
    // running move is cancelled instead of escaping to the server loop.
    @Override
    public void method_5773() {
        DebugGuard guard = debugGuard;
        // Without a guard, or on the client, exceptions propagate as usual.
        if (guard == null || method_73183().method_8608()) {
            super.method_5773();
            return;
        }
        // Captured first, so a fault that already cleared the move still reports its name.
        String before = currentAction();
        try {
            super.method_5773();
        } catch (RuntimeException | LinkageError e) {
            String now = currentAction();
            guard.failed(this, now.equals("-") ? before : now, e);
            if (method_73183() instanceof class_3218 l) {
                try { cancelMove(l, 20); } catch (RuntimeException | LinkageError again) {
                    // the cancel itself faulted; the next tick re-selects
                }
            }
        }
    }

    /** Skip straight to the end of the intro. */
    public void debugSkipIntro() {
        // INTRO 1 makes the next server tick play the final intro beat and restore full HP.
        if (inIntro()) field_6011.method_12778(INTRO, 1);
    }

    /** Set the phase directly; returns the resulting phase. */
    public int debugSetPhase(int n) {
        if (!(method_73183() instanceof class_3218 level) || method_29504() || inIntro()) return phase();
        float[] t = thresholds();
        n = class_3532.method_15340(n, 0, t.length);
        if (n < phase()) {
            interrupt(level); // before the phase snaps
            field_6011.method_12778(PHASE, n);
            // Lowering puts HP 2% below the threshold: with {0.7, 0.4}, n = 1 gives 68%. n = 0
            // heals to full.
            method_6033(n == 0 ? method_6063() : Math.max(1f, method_6063() * (t[n - 1] - 0.02f)));
            return n;
        }
        // Raising steps through each phase so every phase move fires. With {0.7, 0.4} HP goes to
        // 68%, then 38%, and is never raised.
        for (int p = phase() + 1; p <= n; p++) {
            float next = p < t.length ? t[p] : 0f;
            float frac = t[p - 1] - Math.min(0.02f, (t[p - 1] - next) * 0.5f);
            method_6033(Math.max(1f, Math.min(method_6032(), method_6063() * frac)));
            checkPhase(level);
        }
        return phase();
    }

    /** Cast a named move on demand by anim name; false = unknown/blocked. */
    public boolean debugCast(String anim) {
        if (!(method_73183() instanceof class_3218 level) || method_29504() || inIntro()) return false;
        int i = indexOf(anim);
        if (i >= 0) {
            // Ignores eligibility, but sets the cooldown and pick memory like a normal pick.
            choose(level, i, method_5968());
            return true;
        }
        if (!isV2()) return false;
        if (anim.equals("stagger")) {
            startStagger(level, method_5968());
            return true;
        }
        for (int k = 0; k < DODGES.length; k++) if (DODGES[k].equals(anim)) {
            stopMobility();
            startDodge(level, k, dodgeDirs()[k], method_5968());
            return true;
        }
        return false;
    }

    public List<String> debugMoves() {
        List<String> out = new ArrayList<>();
        for (BossAction a : actions) out.add(a.anim);
        if (isV2()) {
            out.add("stagger");
            Collections.addAll(out, DODGES);
        }
        return out;
    }

    /** The declared move list (immutable view). */
    public List<BossAction> debugActions() {
        return Collections.unmodifiableList(actions);
    }

    /** Number of pending scheduled tasks. */
    public int debugScheduled() {
        return scheduled.size();
    }

    // -- Animations: clip id = "animation.{boss id}.{name}" -------------------
    protected RawAnimation anim(String name) {
        return RawAnimation.begin().thenPlay("animation." + id + "." + name);
    }

    protected RawAnimation loopAnim(String name) {
        return RawAnimation.begin().thenLoop("animation." + id + "." + name);
    }

    protected RawAnimation holdAnim(String name) {
        return RawAnimation.begin().thenPlayAndHold("animation." + id + "." + name);
    }

    /** The locomotion clip: "run" while a v2 boss is running, otherwise "walk". */
    protected String moveAnim() {
        return isV2() && running() ? "run" : "walk";
    }

    /** The standing clip. */
    protected String idleAnim() {
        return "idle";
    }

    // Locomotion rides the "main" controller; moves are triggered on the
    // "action" controller, which otherwise stays stopped.
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // death/summon hold their last pose
        RawAnimation death = holdAnim("death");
        RawAnimation summon = holdAnim("summon");
        controllers.add(new AnimationController<>("main", 8, test -> {
            if (method_29504()) return test.setAndContinue(death);
            if (inIntro()) return test.setAndContinue(summon);
            // Hovering bosses count as moving when method_37268 of their velocity exceeds 0.002.
            boolean moving = test.isMoving() || hovers() && method_18798().method_37268() > 0.002;
            return test.setAndContinue(loopAnim(moving ? moveAnim() : idleAnim()));
        }));
        AnimationController<MysticalBoss> action = new AnimationController<>("action", 2, test -> PlayState.STOP);
        for (BossAction a : actions) action.triggerableAnim(a.anim,
                a.length > 0 && isHeld(a.anim) ? holdAnim(a.anim) : anim(a.anim));
        if (isV2()) {
            for (int i = 1; i <= 3; i++) action.triggerableAnim("phase_" + i, anim("phase_" + i));
            action.triggerableAnim("stagger", anim("stagger"));
            for (String dodge : DODGES) action.triggerableAnim(dodge, anim(dodge));
        } else {
            action.triggerableAnim("phase", anim("phase"));
        }
        controllers.add(action);
    }

    /** Override to hold a move on its final frame. */
    protected boolean isHeld(String anim) {
        return false;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
