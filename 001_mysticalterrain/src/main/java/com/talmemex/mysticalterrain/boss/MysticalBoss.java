/*
 * Shared server-side brain for boss mobs whose attacks are defined as BossAction entries by
 * subclasses. Each tick runs due scheduled callbacks, counts down a temporary damage buff and
 * refreshes the boss bar every 10 ticks. It then either plays the opening cinematic, or finds a
 * target, raises the phase as health crosses subclass thresholds, and either advances the running
 * action or picks a new one by weighted roll and moves. PHASE, INTRO and ACTION are synced data
 * entries that the GeckoLib controllers read. Death is stretched over deathTicks, and loot and
 * removal happen only when it ends.
 */
package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1259;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1347;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_8111;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public abstract class MysticalBoss extends class_1588 implements GeoEntity {
    /** Current form: 0 = base kit, higher = escalated. */
    private static final class_2940<Integer> PHASE = class_2945.method_12791(MysticalBoss.class, class_2943.field_13327);
    /** Remaining opening-cinematic ticks; non-zero while the intro runs. */
    private static final class_2940<Integer> INTRO = class_2945.method_12791(MysticalBoss.class, class_2943.field_13327);
    /** -1 when idle, otherwise the action index (999 for the phase roar). */
    private static final class_2940<Integer> ACTION = class_2945.method_12791(MysticalBoss.class, class_2943.field_13327);

    /**
     * updateBar adds and removes viewers by distance, method_5742 removes a player, and
     * method_14094 is called once the death sequence completes.
     */
    protected final class_3213 bar;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Filled once by defineActions in the constructor; its indices match cooldowns and the ACTION
     * value, and cooldowns is sized from it, so it must not grow afterwards.
     */
    private final List<BossAction> actions = new ArrayList<>();
    /**
     * Kept out of actions so pickAction can never roll it; checkPhase starts it when the phase
     * rises.
     */
    private final BossAction phaseAction;
    /**
     * Ticks left before each action can be picked again, indexed like actions; they count down
     * only while the boss is idle and ownCourse returns false.
     */
    private final int[] cooldowns;
    private String id;

    private @Nullable BossAction current;
    /**
     * Ticks since current started, counted from 1 on the first tickAction call; compared against
     * the action's hit ticks and length.
     */
    private int actionTicks;
    /**
     * Idle ticks before pickAction may run; 40 gives a new boss a short pause before its first
     * attack.
     */
    private int restTicks = 40;
    /**
     * Consecutive target-less ticks; past 600, slow regeneration starts.
     */
    private int lonelyTicks;
    private @Nullable class_2338 home;
    /**
     * Stored by method_16080 and replayed through super.method_16080 after deathTicks, so drops
     * are delayed until the death sequence ends.
     */
    private @Nullable class_1282 deathSource;
    private boolean playerKill;

    /** Queued one-shot callbacks. */
    private final List<Scheduled> scheduled = new ArrayList<>();

    /** Temporary damage scaling while "buffed". */
    private float damageTaken = 1f;
    private float damageDealt = 1f;
    /**
     * Counts down in method_5958; on reaching zero both multipliers return to 1.
     */
    private int buffTicks;

    /**
     * defineActions must run before cooldowns is sized, because the array length is taken from the
     * filled list.
     */
    protected MysticalBoss(class_1299<? extends class_1588> type, class_1937 level, String id, class_1259.class_1260 color) {
        super(type, level);
        this.id = id;
        this.method_5875(hovers());
        this.field_6194 = isBoss() ? 400 : 8;
        this.bar = new class_3213(method_5476(), color, class_1259.class_1261.field_5795);
        this.bar.method_5410(true);
        defineActions(this.actions);
        // With the default phaseSeconds of 2.5, this passes 2.5 and 1.0; the roar's effects come
        // from onPhaseRoar as its hit callback.
        this.phaseAction = BossAction.of("phase", phaseSeconds(), phaseSeconds() * 0.4)
            .anyTarget()
            .hit(this::onPhaseRoar);
        this.cooldowns = new int[this.actions.size()];
        if (isBoss()) {
            this.method_5971();
        }
    }

    /** Colour palette used for this boss's effects. */
    public Vfx.Palette palette() {
        // Looked up by boss id, so every boss of the same id shares one palette.
        return BossFx.paletteFor(this.id);
    }

    /** Subclasses return false to use this class's mechanics without a boss bar. */
    public boolean isBoss() {
        return true;
    }

    /**
     * Radius for acquiring a new player target; findTarget keeps an existing target out to 56
     * blocks whatever this returns.
     */
    protected double targetRange() {
        return 40;
    }

    /**
     * Combines the four per-boss values with fixed extras that every boss built through this
     * method gets.
     */
    public static class_5132.class_5133 bossAttributes(double health, double damage, double speed, double armor) {
        return class_1588.method_26918()
            .method_26868(class_5134.field_23716, health)
            .method_26868(class_5134.field_23721, damage)
            .method_26868(class_5134.field_23719, speed)
            .method_26868(class_5134.field_23724, armor)
            .method_26868(class_5134.field_23725, 6.0)
            .method_26868(class_5134.field_23718, 1.0)
            .method_26868(class_5134.field_23717, 48.0)
            .method_26868(class_5134.field_47761, 1.6)
            .method_26868(class_5134.field_49079, 64.0);
    }

    /** Register the base action set. Actions are picked by weight (see pickAction). */
    protected abstract void defineActions(List<BossAction> actions);

    /** Health fractions (e.g. 0.66, 0.33) that advance the phase as they are crossed downward. */
    protected abstract float[] phaseThresholds();

    /** Sound played at the end of the intro and on each phase change. */
    protected abstract class_3414 roarSound();

    /** Duration of this boss's roar/phase cinematic. */
    protected double phaseSeconds() {
        return 2.5;
    }

    /** Length of the opening cinematic in ticks. */
    public int introTicks() {
        return 100;
    }

    /** Length of the death sequence in ticks; loot drops when it ends. */
    public int deathTicks() {
        return 100;
    }

    /** Distance the boss tries to keep from its target. */
    protected double preferredDistance() {
        return 3.0;
    }

    /** Return true for bosses that fly above their target. */
    protected boolean hovers() {
        return false;
    }

    /**
     * Height above the target's Y that hovering bosses aim for; move adds a sine bob of up to 0.6
     * either way.
     */
    protected double hoverHeight() {
        return 2.5;
    }

    /** Fired once when the phase steps up. */
    protected void onPhaseChange(class_3218 level, int phase) {
    }

    /** A boss with its own state machine may take over its server-side brain by returning true. */
    protected boolean ownCourse(class_3218 level, @Nullable class_1309 target) {
        return false;
    }

    protected void onIntroTick(class_3218 level, int remaining) {
    }

    protected void onDeathTick(class_3218 level, int elapsed) {
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        // Defaults: phase 0, no intro running, ACTION -1 meaning idle.
        super.method_5693(builder);
        builder.method_56912(PHASE, 0);
        builder.method_56912(INTRO, 0);
        builder.method_56912(ACTION, -1);
    }

    protected void method_5959() {
        // The base registers only this goal; targeting, attacks and movement come from the brain
        // in method_5958.
        this.field_6201.method_6277(0, new class_1347(this));
    }

    public int phase() {
        return this.field_6011.method_12789(PHASE);
    }

    public boolean inIntro() {
        return this.field_6011.method_12789(INTRO) > 0;
    }

    public boolean busy() {
        return this.current != null;
    }

    // ===== power-kit plumbing ===================================================

    /** Queue a one-shot on the boss tick after {@code delay} ticks. */
    public void schedule(int delay, Runnable task) {
        // The due tick is absolute, and a delay below 1 is raised to 1. For example, with
        // field_6012 at 100 and delay 5 the task runs on the tick where field_6012 is at least
        // 105.
        this.scheduled.add(new Scheduled(this.field_6012 + Math.max(1, delay), task));
    }

    private void runScheduled() {
        if (this.scheduled.isEmpty()) {
            return;
        }
        // Due tasks are collected and removed first, then run, so a task that schedules another
        // only adds to the list after removeIf has finished.
        List<Scheduled> due = new ArrayList<>();
        this.scheduled.removeIf(s -> {
            if (s.at() <= this.field_6012) {
                due.add(s);
                return true;
            }
            return false;
        });
        for (Scheduled s : due) {
            // Set before each task so any effects it spawns use this boss's palette.
            BossFx.current(this);
            s.run().run();
        }
    }

    /** Temporary damage multipliers (1.0 = neutral). `taken` scales incoming, `dealt` scales melee output. */
    public void buff(int ticks, float taken, float dealt) {
        // A new call replaces a running buff rather than stacking: the duration and both
        // multipliers are overwritten.
        this.buffTicks = ticks;
        this.damageTaken = taken;
        this.damageDealt = dealt;
    }

    public boolean buffed() {
        return this.buffTicks > 0;
    }

    /** Scale a melee swing by the current dealt-buff. */
    public float dmg(float base) {
        // For example, base 10 with a dealt multiplier of 1.5 gives 15; once the buff expires the
        // multiplier is 1 and base is returned unchanged.
        return base * this.damageDealt;
    }

    public String currentAction() {
        return this.current == null ? "-" : this.current.anim();
    }

    public String bossId() {
        return this.id;
    }

    public void setHome(class_2338 home) {
        this.home = home;
    }

    public @Nullable class_2338 home() {
        return this.home;
    }

    /** Starts the opening cinematic: the boss begins at 1 health and fills up while it runs. */
    public void beginIntro(class_2338 home) {
        // Health drops to 1 here, and each intro tick in method_5958 raises it toward the maximum;
        // the summon voice plays only on the server.
        this.home = home;
        if (this.method_73183() instanceof class_3218 level) {
            voice(level, "summon", 6.0F);
        }
        this.field_6011.method_12778(INTRO, this.introTicks());
        this.method_6033(1.0f);
    }

    /** Plays one of this boss's voice lines, keyed as {@code boss.<id>.<key>}. */
    protected void voice(class_3218 level, String key, float volume) {
        if (this.isBoss()) {
            // Pitch is 0.94 plus 0.12 times method_43057, so it varies slightly between plays.
            BossSounds.play(level, this.method_73189(), "boss." + this.id + "." + key, volume, 0.94F + this.field_5974.method_43057() * 0.12F);
        }
    }

    @Override
    protected void method_5712(class_2338 pos, class_2680 state) {
        // Bosses use their own step sound when one exists; otherwise vanilla footsteps.
        class_3414 step = this.isBoss() ? BossSounds.event("boss." + this.id + ".step") : null;
        if (step != null) {
            this.method_5783(step, 1.2F, 0.9F + this.field_5974.method_43057() * 0.2F);
        } else {
            super.method_5712(pos, state);
        }
    }

    /**
     * Per-tick order: scheduled tasks, buff countdown, bar refresh, then the intro (which returns
     * early) or target, phase, action or idle logic, and finally regeneration or returning home.
     */
    @Override
    protected void method_5958(class_3218 level) {
        super.method_5958(level);
        this.runScheduled();

        // The pre-decrement makes a buff of N ticks end on the Nth tick, and the reset happens
        // only on the step to zero.
        if (this.buffTicks > 0 && --this.buffTicks == 0) {
            this.damageTaken = 1f;
            this.damageDealt = 1f;
        }

        if (this.field_6012 % 10 == 0) {
            this.updateBar(level);
        }

        // Opening cinematic: health fills up over the intro and the boss cannot move.
        int intro = this.field_6011.method_12789(INTRO);
        if (intro > 0) {
            this.field_6011.method_12778(INTRO, intro - 1);
            // Health follows intro progress. With introTicks 100 and max health 200: intro 100
            // gives 200 × 0.01 = 2, intro 50 gives 200 × 0.51 = 102, and intro 1 gives the full
            // 200. The floor of 1 stops it reaching zero.
            this.method_6033(Math.max(1.0f, this.method_6063() * (1.0f - (float) (intro - 1) / this.introTicks())));
            this.method_5942().method_6340();
            // Horizontal velocity is zeroed; ground bosses keep vertical velocity so they still
            // fall, while hovering ones are held still.
            this.method_18799(this.method_18798().method_18805(0.0, this.hovers() ? 0.0 : 1.0, 0.0));
            this.onIntroTick(level, intro - 1);
            // intro == 1 is the last countdown tick, so the roar, shockwave and screen effect mark
            // the end of the cinematic.
            if (intro == 1) {
                level.method_43128(null, this.method_23317(), this.method_23318(), this.method_23321(), this.roarSound(), class_3419.field_15251, 5.0f, 0.9f);
                Vfx.shockwave(level, this.method_73189(), this.palette(), 9.0);
                Vfx.screen(level, this.method_73189(), 48.0, 1.2, 20, this.palette().glow(), 0.35f);
            }
            // Returning here skips targeting, phases, actions and homing for the whole intro.
            return;
        }

        class_1309 target = this.findTarget(level);
        // Checked before the action tick, so crossing a threshold replaces the current action with
        // the roar, and tickAction runs it on this same tick.
        this.checkPhase(level);

        if (this.current != null) {
            this.tickAction(level, target);
        } else if (!this.ownCourse(level, target)) {
            for (int i = 0; i < this.cooldowns.length; i++) {
                if (this.cooldowns[i] > 0) {
                    this.cooldowns[i]--;
                }
            }
            if (this.restTicks > 0) {
                this.restTicks--;
            } else if (this.field_6012 % 4 == 0) {
                this.pickAction(level, target);
            }
            // move is skipped on the tick an action starts, since startAction has just stopped
            // navigation.
            if (this.current == null) {
                this.move(level, target);
            }
        }

        if (target == null) {
            // lonelyTicks increments on every target-less tick because it is evaluated first.
            // After 600 such ticks, every 10th tick heals 2% of max health until full, for example
            // 4 per 10 ticks at 200 max.
            if (++this.lonelyTicks > 600 && this.method_6032() < this.method_6063() && this.field_6012 % 10 == 0) {
                this.method_6025(this.method_6063() * 0.02f); // out-of-combat regen after a while
            }
            this.returnHome();
        } else {
            this.lonelyTicks = 0;
        }
    }

    /**
     * Keeps the stored target unless it fails method_5805, is over 56 blocks away (squared
     * distance compared with 3136), or is a player failing the method_68878 or method_7325 checks.
     * A replacement is searched only every 10th tick, so on other ticks a dropped target leaves
     * the stored target null.
     */
    private @Nullable class_1309 findTarget(class_3218 level) {
        class_1309 target = this.method_5968();
        if (target != null && (!target.method_5805() || target.method_5858(this) > 56 * 56 || target instanceof class_1657 p && (p.method_68878() || p.method_7325()))) {
            target = null;
        }
        if (target == null && this.field_6012 % 10 == 0) {
            target = level.method_8604(this.method_23317(), this.method_23318(), this.method_23321(), this.targetRange(),
                candidate -> candidate instanceof class_1657 p && !p.method_68878() && !p.method_7325() && p.method_5805());
        }
        this.method_5980(target);
        return target;
    }

    /**
     * The phase is recounted each tick as the number of thresholds at or above the health
     * fraction, so order does not matter. With {0.66, 0.33}, 50% health gives 1, and a drop
     * straight to 20% gives 2 with a single roar. Healing back above a threshold never lowers the
     * stored phase.
     */
    private void checkPhase(class_3218 level) {
        float[] thresholds = this.phaseThresholds();
        float health = this.method_6032() / this.method_6063();
        int phase = 0;
        for (float threshold : thresholds) {
            if (health <= threshold) {
                phase++;
            }
        }
        if (phase > this.phase()) {
            this.field_6011.method_12778(PHASE, phase);
            // Any action in progress is replaced without finishing, so its remaining hits never
            // fire; its cooldown was already set when it was picked.
            this.startAction(level, this.phaseAction, this.method_5968());
            level.method_43128(null, this.method_23317(), this.method_23318(), this.method_23321(), this.roarSound(), class_3419.field_15251, 6.0f, 0.8f);
            this.onPhaseChange(level, phase);
        }
    }

    /**
     * Hit callback for the roar: a shockwave ring, an explosion at mid-height and a pillar 2.5
     * times the boss's height, all in this boss's palette.
     */
    private void onPhaseRoar(MysticalBoss boss, class_3218 level, @Nullable class_1309 target, int index) {
        BossFx.shockwave(level, this, this.method_73189(), 7.0, 4.0f, 1.6);
        Vfx.explosion(level, this.method_73189().method_1031(0.0, this.method_17682() * 0.5, 0.0), this.palette(), 3.5);
        Vfx.pillar(level, this.method_73189(), this.palette(), this.method_17682() * 2.5, 1.6);
    }

    /**
     * An action qualifies when it is off cooldown, the phase reaches minPhase, a needed target
     * exists, the distance lies within minRange to maxRange (checked only with a target), and its
     * condition passes. The roll is an int below the summed weights: with weights 3 and 1 the
     * total is 4, so rolls 0 to 2 pick the first and 3 picks the second.
     */
    private void pickAction(class_3218 level, @Nullable class_1309 target) {
        double dist = target == null ? Double.MAX_VALUE : Math.sqrt(this.method_5858(target));
        int total = 0;
        java.util.List<Integer> options = new java.util.ArrayList<>();
        for (int i = 0; i < this.actions.size(); i++) {
            BossAction action = this.actions.get(i);
            if (this.cooldowns[i] <= 0
                && this.phase() >= action.minPhase
                && (!action.needsTarget || target != null)
                && (target == null || !(dist < action.minRange) && !(dist > action.maxRange))
                && (action.condition == null || action.condition.test(this, target))) {
                options.add(i);
                total += action.weight;
            }
        }
        if (options.isEmpty()) {
            return;
        }
        int roll = this.field_5974.method_43048(total);
        for (int i : options) {
            BossAction action = this.actions.get(i);
            roll -= action.weight;
            if (roll < 0) {
                // The cooldown starts at pick time, not when the action ends, so part of it
                // elapses while the action is still running.
                this.cooldowns[i] = action.cooldown;
                this.startAction(level, action, target);
                return;
            }
        }
    }

    /**
     * Stops navigation and triggers the animation registered under action.anim on the action
     * controller. It then plays the action's start voice line, or phase for the roar, and calls
     * onStart with index -1 to tell it apart from numbered hits.
     */
    protected void startAction(class_3218 level, BossAction action, @Nullable class_1309 target) {
        this.current = action;
        this.actionTicks = 0;
        this.field_6011.method_12778(ACTION, action == this.phaseAction ? 999 : this.actions.indexOf(action));
        this.method_5942().method_6340();
        this.triggerAnim("action", action.anim);
        BossFx.current(this); // keep core-colour FX in sync with this boss's palette
        this.voice(level, action == this.phaseAction ? "phase" : action.anim + ".start", 3.5F);
        if (action.onStart != null) {
            action.onStart.hit(this, level, target, -1);
        }
    }

    /** Start the named action right away. */
    protected void forceAction(class_3218 level, String anim) {
        // The first action whose anim matches is started, and unknown names do nothing; no
        // cooldown, phase or range checks apply.
        for (int i = 0; i < this.actions.size(); i++) {
            if (this.actions.get(i).anim.equals(anim)) {
                this.startAction(level, this.actions.get(i), this.method_5968());
                return;
            }
        }
    }

    /**
     * actionTicks is incremented before any checks, so a hit at tick 1 fires on the first
     * tickAction call and an action of length N ends on its Nth tick. Each matching hit passes its
     * array index to onHit.
     */
    private void tickAction(class_3218 level, @Nullable class_1309 target) {
        BossAction action = this.current;
        BossFx.current(this);
        this.actionTicks++;
        if (target != null && action.track) {
            this.faceTarget(target, 12.0f);
        }
        if (!this.hovers()) {
            this.method_18799(this.method_18798().method_18805(0.30, 1.0, 0.30)); // keep gravity, no sliding
        } else {
            // Hovering bosses damp velocity on all axes, so they drift to a stop mid-air.
            this.method_18799(this.method_18798().method_1021(0.6));
        }
        if (action.onTick != null) {
            action.onTick.tick(this, level, target, this.actionTicks);
        }
        for (int i = 0; i < action.hits.length; i++) {
            if (action.hits[i] == this.actionTicks && action != this.phaseAction) {
                this.voice(level, action.anim + ".hit", 4.0F);
            }
            if (action.hits[i] == this.actionTicks && action.onHit != null) {
                action.onHit.hit(this, level, target, i);
            }
        }
        if (this.actionTicks >= action.length) {
            this.current = null;
            this.field_6011.method_12778(ACTION, -1);
            // Rest is 12 to 29 ticks minus 4 per phase; at phase 2 it is 4 to 21, and a negative
            // value just means the next pick comes on the next 4th tick.
            this.restTicks = 12 + this.field_5974.method_43048(18) - this.phase() * 4;
        }
    }

    /**
     * Hovering bosses steer toward a point preferredDistance horizontally from the target,
     * hoverHeight above it. Ground bosses re-path every 5 ticks while farther than
     * preferredDistance, and stop and turn to face the target once close enough.
     */
    protected void move(class_3218 level, @Nullable class_1309 target) {
        if (target == null) {
            return;
        }
        double dist = Math.sqrt(this.method_5858(target));
        if (this.hovers()) {
            class_243 toTarget = target.method_73189().method_1020(this.method_73189());
            class_243 horizontal = new class_243(toTarget.field_1352, 0.0, toTarget.field_1350);
            class_243 destination = this.method_73189();
            // When almost directly above the target, the current horizontal position is kept so a
            // near-zero vector is not normalized.
            if (horizontal.method_1033() > 0.01) {
                destination = target.method_73189().method_1020(horizontal.method_1029().method_1021(this.preferredDistance()));
            }
            destination = new class_243(destination.field_1352, target.method_23318() + this.hoverHeight()
                + class_3532.method_15374(this.field_6012 * 0.05F) * 0.6, destination.field_1350);
            class_243 desired = destination.method_1020(this.method_73189());
            double speed = this.method_45325(class_5134.field_23719) * 1.6;
            if (desired.method_1033() > speed) {
                desired = desired.method_1029().method_1021(speed);
            }
            // Velocity blends 70% of the old value with 30% of the capped step, so hovering bosses
            // ease toward the destination instead of snapping to it.
            this.method_18799(this.method_18798().method_1021(0.7).method_1019(desired.method_1021(0.3)));
            this.faceTarget(target, 10.0f);
        } else if (dist > this.preferredDistance()) {
            if (this.field_6012 % 5 == 0) {
                this.method_5942().method_6335(target, 1.0);
            }
        } else {
            this.method_5942().method_6340();
            this.faceTarget(target, 10.0f);
        }
    }

    /**
     * Beyond 64 blocks (squared distance) the boss is placed directly one block above the home
     * block's centre. Between 12 and 64 blocks, ground bosses path back every 20 ticks; hovering
     * bosses only get the far-distance placement.
     */
    private void returnHome() {
        if (this.home == null || this.current != null) {
            return;
        }
        double distance = this.home.method_19770(this.method_73189());
        if (distance > 64 * 64) {
            this.method_5859(this.home.method_10263() + 0.5, this.home.method_10264() + 1, this.home.method_10260() + 0.5);
        } else if (distance > 12 * 12 && this.field_6012 % 20 == 0 && !this.hovers()) {
            this.method_5942().method_6337(this.home.method_10263() + 0.5, this.home.method_10264(), this.home.method_10260() + 0.5, 0.8);
        }
    }

    public void faceTarget(class_1309 target, float maxTurn) {
        double dx = target.method_23317() - this.method_23317();
        double dz = target.method_23321() - this.method_23321();
        // atan2 is converted to degrees and shifted by 90 to get the yaw; a target along +x gives
        // −90. The turn is then limited to maxTurn per call.
        float want = (float) (class_3532.method_15349(dz, dx) * 57.2957763671875) - 90.0f;
        float yaw = class_3532.method_15388(this.method_36454(), want, maxTurn);
        this.method_36456(yaw);
        this.method_5636(yaw);
        this.method_5847(yaw);
        this.method_5988().method_6226(target, 30.0f, 30.0f);
    }

    // ===== boss bar =============================================================

    private void updateBar(class_3218 level) {
        if (!this.isBoss()) {
            return;
        }
        this.bar.method_5408(this.method_6032() / this.method_6063());
        for (class_3222 player : level.method_18456()) {
            boolean near = player.method_5858(this) < 64.0 * 64.0 && this.method_5805();
            if (near) {
                this.bar.method_14088(player);
            } else {
                this.bar.method_14089(player);
            }
        }
    }

    @Override
    public void method_5742(class_3222 player) {
        super.method_5742(player);
        this.bar.method_14089(player);
    }

    @Override
    public void method_5665(@Nullable class_2561 name) {
        super.method_5665(name);
        // Keeps the bar title in step with a custom name.
        this.bar.method_5413(this.method_5476());
    }

    // ===== combat hooks =========================================================

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        // The boss takes no damage at all during the intro. During the phase roar it takes damage
        // only from field_44869 sources. Accepted damage is scaled by damageTaken, so 10 at 0.5
        // becomes 5.
        if (this.inIntro() || this.current == this.phaseAction
            && !source.method_49708(class_8111.field_44869)) {
            return false;
        }
        return super.method_64397(level, source, amount * this.damageTaken);
    }

    @Override
    public boolean method_5679(class_3218 level, class_1282 source) {
        // These three source types are always refused, on top of whatever super refuses.
        return source.method_49708(class_8111.field_42340)
            || source.method_49708(class_8111.field_42342)
            || source.method_49708(class_8111.field_42345)
            || super.method_5679(level, source);
    }

    @Override
    public void method_6078(class_1282 source) {
        // Ends any running action, stops its animation and empties the bar.
        super.method_6078(source);
        this.current = null;
        this.field_6011.method_12778(ACTION, -1);
        this.stopTriggeredAnim("action", null);
        this.bar.method_5408(0.0f);
    }

    @Override
    protected void method_16080(class_3218 level, class_1282 source) {
        this.deathSource = source;
        this.playerKill = this.field_6238 > 0;
    }

    @Override
    protected void method_6108() {
        this.field_6213++;
        if (!(this.method_73183() instanceof class_3218 level)) {
            return;
        }
        if (this.playerKill) {
            this.field_6238 = 100;
        }
        this.onDeathTick(level, this.field_6213);
        if (this.field_6213 < this.deathTicks() || this.method_31481()) {
            return;
        }
        if (this.deathSource != null) {
            super.method_16080(level, this.deathSource);
        }
        if (this.isBoss()) {
            Vfx.explosion(level, this.method_73189().method_1031(0.0, this.method_17682() * 0.5, 0.0), this.palette(), 4.5);
        }
        this.bar.method_14094();
        level.method_8421(this, (byte) 60);
        this.method_5650(class_1297.class_5529.field_26998);
    }

    @Override
    public boolean method_5974(double distance) {
        return !this.isBoss() && super.method_5974(distance);
    }

    public boolean method_5747(double distance, float multiplier, class_1282 source) {
        return false;
    }

    @Override
    public void method_5982() {
        if (!this.isBoss()) {
            super.method_5982();
        }
    }

    @Override
    protected boolean method_5860(class_1297 vehicle) {
        return false;
    }

    @Override
    protected void method_5652(class_11372 output) {
        super.method_5652(output);
        // Phase is saved so a reloaded boss does not roar again for thresholds already crossed;
        // home is stored as a packed long.
        output.method_71465("BossPhase", this.phase());
        if (this.home != null) {
            output.method_71466("BossHome", this.home.method_10063());
        }
    }

    @Override
    protected void method_5749(class_11368 input) {
        super.method_5749(input);
        this.field_6011.method_12778(PHASE, input.method_71424("BossPhase", 0));
        long home = input.method_71425("BossHome", Long.MIN_VALUE);
        // Long.MIN_VALUE marks a missing home, matching the write side, which leaves the key out
        // when home is null.
        this.home = home == Long.MIN_VALUE ? null : class_2338.method_10092(home);
        if (this.method_16914()) {
            this.bar.method_5413(this.method_5476());
        }
    }

    // ===== animation ============================================================

    /** Pack animation names follow the convention {@code animation.<bossId>.<name>}. */
    protected RawAnimation anim(String name) {
        // With an id such as golem and name slam, this plays animation.golem.slam once.
        return RawAnimation.begin().thenPlay("animation." + this.id + "." + name);
    }

    protected RawAnimation loopAnim(String name) {
        return RawAnimation.begin().thenLoop("animation." + this.id + "." + name);
    }

    /** Plays once, then HOLDS the final pose. */
    protected RawAnimation holdAnim(String name) {
        return RawAnimation.begin().thenPlayAndHold("animation." + this.id + "." + name);
    }

    /** Locomotion animation; subclasses override for non-standard asset names. */
    protected String moveAnim() {
        return "walk";
    }

    /** Idle animation; subclasses override for non-standard asset names. */
    protected String idleAnim() {
        return "idle";
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Pre-build the held pose so the death state holds the final frame rather
        // than resetting.
        RawAnimation death = this.holdAnim("death");
        RawAnimation summon = this.holdAnim("summon");
        controllers.add(new AnimationController<>("main", 8, test -> {
            if (this.method_29504()) {
                return test.setAndContinue(death);
            }
            if (this.inIntro()) {
                return test.setAndContinue(summon);
            }
            // Hovering bosses move by velocity, so check it as well.
            boolean moving = test.isMoving() || this.hovers() && this.method_18798().method_37268() > 0.002;
            return test.setAndContinue(this.loopAnim(moving ? this.moveAnim() : this.idleAnim()));
        }));
        AnimationController<MysticalBoss> action = new AnimationController<>("action", 4, test -> PlayState.STOP);
        for (BossAction boss : this.actions) {
            action.triggerableAnim(boss.anim, boss.length > 0 && this.isHeld(boss.anim) ? this.holdAnim(boss.anim) : this.anim(boss.anim));
        }
        action.triggerableAnim("phase", this.anim("phase"));
        controllers.add(action);
    }

    /** Override to mark abilities whose pose should freeze on the final frame. */
    protected boolean isHeld(String anim) {
        return false;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * at is an absolute value of field_6012, not a remaining delay.
     */
    private record Scheduled(int at, Runnable run) {
    }
}
