package com.talmemex.mysticalterrain.boss.dragon;

import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBosses;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_11978;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1295;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1510;
import net.minecraft.class_1511;
import net.minecraft.class_1527;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2881;
import net.minecraft.class_2902;
import net.minecraft.class_3033;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3310;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.class_5712;

import org.jspecify.annotations.Nullable;

/**
 * Reworked ender dragon fight: custom states that drive the dragon's movement, attacks and its
 * death sequence on top of the vanilla phases.
 */
public class DragonRework {
    // States the rework drives; the current one is stored on the dragon through DragonReworkHolder.
    public static final int NORMAL    = 0; // vanilla flight; picks the next move
    public static final int SUMMONING = 1; // rises to the hover point while health refills
    public static final int SWEEP     = 2; // breath fan swept across the ground ahead
    public static final int CHANNEL   = 3; // hovers above the portal and rebuilds empty spikes
    public static final int DIVE      = 4; // climbs above the portal and holds
    public static final int SLAM      = 5; //   …→ shockwave after the plunge
    public static final int ROAR      = 6; // short roar after the summon or a finished channel
    public static final int STUNNED   = 7; // channel broken: drifts down for a while
    public static final int PLUNGE    = 8; //   …→ drops onto the portal, then SLAM
    public static final int FIREBALL  = 9; // brief mouth flare around a fireball shot

    public static final float MAX_HEALTH = 350.0f;

    // Length of the summon rise in ticks.
    public static final int SUMMON_TICKS = 20 * 8;
    private static final int SWEEP_TICKS = 60;
    private static final int CHANNEL_TICKS = 140;
    private static final float CHANNEL_BREAK_DAMAGE = 30.0f;

    private final class_1510 dragon;

    private int stateTicks;
    private int stage;
    // Point the current move steers toward.
    @Nullable private class_243 target;
    // Speed toward the target in blocks per tick.
    private double speed;
    // Ticks until the next sweep / recall may start.
    private int sweepCooldown = 20 * 15;
    private int recallCooldown = 20 * 25;

    private boolean firstDive;
    private boolean lastDive;
    private boolean initialized;
    // Damage taken while channelling; enough of it breaks the channel.
    private float channelDamage;
    private float summonStartHealth;

    public DragonRework(final class_1510 dragon) {
        this.dragon = dragon;
    }

    private int state() {
        return ((DragonReworkHolder) this.dragon).mysticalterrain$state();
    }

    private void setState(final int state) {
        ((DragonReworkHolder) this.dragon).mysticalterrain$setState(state);
        this.stateTicks = 0;
        this.stage = 0;
    }

    /** True while a custom action owns the dragon's movement. */
    public boolean steering() {
        final int s = state();
        return s != NORMAL && s != ROAR && s != FIREBALL;
    }

    /** Start the fireball action. The entity owns projectile spawning; this class owns the state. */
    public void onFireball() {
        if (state() == NORMAL) {
            setState(FIREBALL);
        }
    }

    public boolean summoning() {
        return state() == SUMMONING;
    }

    private static final Vfx.Palette V = Vfx.Palette.MONO; // colour palette for every effect

    /** How long the death sequence plays before the XP drops and the fight is ended. */
    public static final int DEATH_TICKS = 20 * 10;

    // =========================================================================================
    // Tick dispatch
    // =========================================================================================

    public void tick(final class_3218 level) {
        if (!this.initialized) {
            this.initialized = true;
            // Keep the current health fraction while raising the max health to MAX_HEALTH.
            final float frac = this.dragon.method_6032() / this.dragon.method_6063();
            this.dragon.method_5996(class_5134.field_23716).method_6192(MAX_HEALTH);
            this.dragon.method_6033(MAX_HEALTH * frac);
        }
        if (this.dragon.method_29504() || this.dragon.method_6831().method_6864().method_6849() == class_1527.field_7068) {
            // Dead or dying: drop any custom state and keep health at zero.
            if (state() != NORMAL) {
                setState(NORMAL);
            }
            if (this.dragon.method_6032() > 0.0f) {
                this.dragon.method_6033(0.0f);
            }
            return;
        }

        this.stateTicks++;
        if (this.sweepCooldown > 0) {
            this.sweepCooldown--;
        }
        if (this.recallCooldown > 0) {
            this.recallCooldown--;
        }

        switch (state()) {
            case SUMMONING: tickSummon(level); break;
            case SWEEP: tickSweep(level); break;
            case CHANNEL: tickChannel(level); break;
            case DIVE: tickDive(level); break;
            case PLUNGE: tickPlunge(level); break;
            case SLAM: tickSlam(level); break;
            case STUNNED: tickStunned(level); break;

            case ROAR: // roar flare and screen shake, then back to flight
                if (this.stateTicks == 12) {
                    final class_243 mouth = this.dragon.field_7017.method_73189();
                    Vfx.ring(level, mouth, V.glow(), 9, 14);
                    Vfx.flare(level, mouth, V.core(), 3, 8);
                    Vfx.shake(level, this.dragon.method_73189(), 64, 0.6, 24);
                }
                if (this.stateTicks > 48) {
                    setState(NORMAL);
                }
                break;

            case FIREBALL: // a mouth flare, then back to flight
                if (this.stateTicks == 4) {
                    final class_243 mouth = this.dragon.field_7017.method_73189();
                    Vfx.flare(level, mouth, V.core(), 2.6, 5);
                    Vfx.flare(level, mouth, V.glow(), 4.5, 8);
                    Vfx.sparks(level, mouth, V.glow(), 10, 0.4, 0.25);
                }
                if (this.stateTicks > 20) {
                    setState(NORMAL);
                }
                break;

            default:
                this.chooseMove(level);
                break;
        }
    }

    // =========================================================================================
    // NORMAL — choosing the next move
    // =========================================================================================

    private void chooseMove(final class_3218 level) {
        final class_1527<?> phase = this.dragon.method_6831().method_6864().method_6849();
        final float health = this.dragon.method_6032() / this.dragon.method_6063();
        final boolean airborne = !this.dragon.method_6831().method_6864().method_6848();

        // Dives once at 25% and once more at 10% health, only while airborne.
        if (!this.firstDive && health <= 0.25f && airborne) {
            this.firstDive = true;
            this.beginDive(level);
            return;
        }
        if (!this.lastDive && health <= 0.10f && airborne) {
            this.lastDive = true;
            this.beginDive(level);
            return;
        }

        // Recall: below 70% health with at least two empty spikes, channel above the portal to
        // rebuild them.
        if (this.recallCooldown <= 0 && health < 0.7f && phase == class_1527.field_7069 && this.emptySpikes(level).size() >= 2) {
            this.recallCooldown = 20 * 60;
            this.channelDamage = 0;
            this.dragon.method_6831().method_6863(class_1527.field_7075);
            this.setState(CHANNEL);
            this.target = this.portalTop(level).method_1031(0, 32, 0);
            this.speed = 0.9;
            return;
        }

        // Sweep once the cooldown is over and the vanilla phase allows it.
        if (this.sweepCooldown <= 0 && (phase == class_1527.field_7081 || phase == class_1527.field_7073)) {
            this.sweepCooldown = 20 * 25 + this.dragon.method_59922().method_43048(20 * 15);
            this.dragon.method_6831().method_6863(class_1527.field_7075);
            this.setState(SWEEP);
            level.method_43128(null, this.dragon.method_23317(), this.dragon.method_23318(), this.dragon.method_23321(),
                    MysticalBosses.DRAGON_ROAR, class_3419.field_15251, 5.0f, 1.1f);
        }
    }

    /** Starts a move directly, bypassing normal evaluation. */
    public void forceMove(final class_3218 level, final int move) {
        switch (move) {
            case SWEEP -> {
                this.dragon.method_6831().method_6863(class_1527.field_7075);
                this.setState(SWEEP);
            }
            case CHANNEL -> {
                this.channelDamage = 0;
                this.dragon.method_6831().method_6863(class_1527.field_7075);
                this.setState(CHANNEL);
                this.target = this.portalTop(level).method_1031(0, 32, 0);
                this.speed = 0.9;
            }
            case DIVE -> this.beginDive(level);
            default -> this.finish(class_1527.field_7069);
        }
    }

    public int stateForTest() {
        return this.state();
    }

    // =========================================================================================
    // SUMMON — the dragon rises into place while its health refills.
    // =========================================================================================

    /** Begin the summon: the dragon rises to {@code hoverAt} while its health refills. */
    public void beginSummon(final class_243 hoverAt) {
        this.initialized = true; // skip the health clamp in tick()
        this.dragon.method_5996(class_5134.field_23716).method_6192(MAX_HEALTH);
        this.summonStartHealth = 1.0f; // the summon starts from 1 HP
        this.dragon.method_6033(1.0f);
        this.dragon.method_6831().method_6863(class_1527.field_7075);
        this.setState(SUMMONING);
        this.target = hoverAt;
        this.speed = 0.0;
    }

    private void tickSummon(final class_3218 level) {
        final float f = Math.min(1.0f, this.stateTicks / (float) SUMMON_TICKS);

        // Health climbs from the starting value to full over the summon.
        this.dragon.method_6033(class_3532.method_16439(f, this.summonStartHealth, MAX_HEALTH));

        // Rise from 75 blocks below the hover point, easing out.
        if (this.target != null) {
            final double e = 1.0 - Math.pow(1.0f - f, 3.0);
            final class_243 from = new class_243(this.target.field_1352, this.target.field_1351 - 75.0, this.target.field_1350);
            final class_243 pos = from.method_35590(this.target, e);
            this.dragon.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
            this.dragon.method_18799(class_243.field_1353);
        }
        if (this.stateTicks % 3 == 0) {
            Vfx.gather(level, this.dragon.method_73189().method_1031(0, 2, 0), V, 9, 18);
            Vfx.trail(level, this.dragon.method_73189().method_1031(0, 2, 0), V, 3.5);
        }
        if (this.stateTicks % 20 == 0) {
            Vfx.ring(level, this.dragon.method_73189().method_1031(0, -2, 0), V.glow(), 14, 22);
            Vfx.shake(level, this.dragon.method_73189(), 72, 0.25 + 0.5 * f, 20);
        }
        if (this.stateTicks % 4 == 0) {
            level.method_65096(class_2398.field_23190, this.dragon.method_23317(), this.dragon.method_23318() + 2,
                    this.dragon.method_23321(), 60, 4, 3, 4, 0.2);
            level.method_65096(class_11978.method_74410(class_2398.field_11216, 1.0f), this.dragon.method_23317(),
                    this.dragon.method_23318(), this.dragon.method_23321(), 20, 3, 1, 3, 0.02);
        }
        if (this.stateTicks >= SUMMON_TICKS) {
            // Summon complete: full health, back to the vanilla phase, then roar.
            Vfx.explosion(level, this.dragon.method_73189().method_1031(0, 2, 0), V, 7.0);
            Vfx.screen(level, this.dragon.method_73189(), 96, 1.6, 30, V.glow(), 0.5f);
            this.dragon.method_6033(MAX_HEALTH);
            this.dragon.method_6831().method_6863(class_1527.field_7069);
            this.setState(ROAR);
        }
    }

    // =========================================================================================
    // SWEEP — a breath fan swept across the ground in front of the dragon.
    // =========================================================================================

    private void tickSweep(final class_3218 level) {
        if (this.stateTicks < 10 && this.stateTicks % 2 == 0) { // breath wind-up: a gather pulled into the mouth
            Vfx.gather(level, this.dragon.field_7017.method_73189(), V, 5, 14);
        }
        // The breath turns from 40° left to 40° right of the dragon's heading, eased in and out.
        final float t = this.stateTicks / 20.0f;
        if (t >= 0.5f && t <= 2.6f && this.stateTicks % 3 == 0) {
            final float k = (t - 0.5f) / 2.1f;
            final float e = k < 0.5f ? 4 * k * k * k : 1 - (float)Math.pow(-2 * k + 2, 3) / 2;
            final float yaw = this.dragon.method_36454() + (-40 + 80 * e);
            final class_243 lookDir = new class_243(class_3532.method_15374(yaw * 0.017453292f), -0.35, -class_3532.method_15362(yaw * 0.017453292f)).method_1029();
            final class_243 origin = this.dragon.field_7017.method_73189().method_1031(0, 0.5, 0);

            level.method_65096(class_11978.method_74410(class_2398.field_11216, 1.0f), origin.field_1352, origin.field_1351, origin.field_1350, 0, lookDir.field_1352, lookDir.field_1351, lookDir.field_1350, 1.4);
            Vfx.beam(level, origin, origin.method_1019(lookDir.method_1021(16)), V, 0.9);
            Vfx.flare(level, origin, V.glow(), 3.5, 6);
            for (int seg = 0; seg < 6; seg++) {
                final class_243 p = origin.method_1019(lookDir.method_1021(3+seg*2.5));
                level.method_65096(class_11978.method_74410(class_2398.field_11216, 1.0f), p.field_1352, p.field_1351, p.field_1350, 4, 0.4, 0.4, 0.4, 0.02);
            }

            // Every other pulse leaves a breath cloud where the fan meets the ground.
            if (this.stateTicks % 6 == 0) {
                final class_243 ground = groundAlong(level, origin, lookDir, 8+this.dragon.method_59922().method_43048(10));
                if (ground != null) {
                    breathCloud(level, ground, 2.6f, 100);
                    Vfx.impact(level, ground, V, 1.0);
                    Vfx.aura(level, ground, V, 2.6);
                }
            }
        }

        if (this.stateTicks >= SWEEP_TICKS) {
            this.setState(NORMAL);
            this.dragon.method_6831().method_6863(class_1527.field_7081);
        }
    }

    private @Nullable
    class_243 groundAlong(final class_3218 level, final class_243 origin, final class_243 dir, final double dist) {
        final class_243 p = origin.method_1031(dir.field_1352 * dist, 0, dir.field_1350 * dist);
        final class_2338 top = level.method_8598(class_2902.class_2903.field_13197, class_2338.method_49638(p));
        return (top.method_10264() > level.method_31607() + 1 && Math.abs(top.method_10264() - origin.field_1351) <= 24) ? new class_243(p.field_1352, top.method_10264(), p.field_1350) : null;
    }

    private void breathCloud(final class_3218 level, final class_243 at, final float radius, final int duration) {
        final class_1295 cloud = new class_1295(level, at.field_1352, at.field_1351, at.field_1350);
        cloud.method_5607(this.dragon); cloud.method_5603(radius);cloud.method_5604(duration);cloud.method_5596(-radius / duration * 0.5f);
        cloud.method_5608(class_11978.method_74410(class_2398.field_11216, 1.0f));cloud.method_66232(0.25f); cloud.method_5610(new class_1293(class_1294.field_5921));
        level.method_8649(cloud);
    }

    // =========================================================================================
    // CHANNEL — hover above the portal and rebuild empty spikes; enough damage breaks it.
    // =========================================================================================

    private void tickChannel(final class_3218 level) {
        if (this.stage == 0) {
            // Fly to the point above the portal; reaching it starts the channel.
            if (this.steerTo(this.target, this.speed)) {
                this.stage = 1;
                this.stateTicks = 0;
                level.method_43128(null, this.dragon.method_23317(), this.dragon.method_23318(), this.dragon.method_23321(),
                        MysticalBosses.DRAGON_CHANNEL, class_3419.field_15251, 6, 0.8f);
            } else if (this.stateTicks > 20 * 15) { // give up if the point isn't reached in time
                this.finish(class_1527.field_7069);
            }
            return;
        }

        this.hover();

        // Each empty spike top draws a particle line toward the dragon.
        final List<class_3310.class_3181> empty = this.emptySpikes(level);
        if (this.stateTicks % 3 == 0) {
            class_243 maw = this.dragon.method_73189().method_1031(0, 2, 0);
            for (final class_3310.class_3181 spike : empty) {
                class_243 origin = new class_243(spike.method_13966() + 0.5, spike.method_13964() + 1.5, spike.method_13967() + 0.5);
                line(level, origin, maw, class_2398.field_11207, 2.5, stateTicks);
                level.method_65096(class_2398.field_23190, origin.field_1352, origin.field_1351, origin.field_1350, 6, 0.5, 0.5, 0.5, 0.05);
                if (this.stateTicks % 6 == 0) {
                    Vfx.beam(level, origin, maw, V, 0.45);
                    Vfx.flare(level, origin, V.glow(), 2.5, 8);
                }
            }
        }
        // The core flare grows as the channel goes on.
        if (this.stateTicks % 10 == 0) {
            Vfx.flare(level, this.dragon.method_73189().method_1031(0, 2, 0), V.core(), 3 + this.stateTicks/60.0, 12);
            Vfx.ring(level, this.dragon.method_73189().method_1031(0, 2, 0), V.glow(), 6, 12);
        }
        // Channel sound once a second, rising in pitch.
        if (this.stateTicks % 20 == 0) {
            level.method_43128(null, this.dragon.method_23317(), this.dragon.method_23318(), this.dragon.method_23321(), MysticalBosses.DRAGON_CHANNEL, class_3419.field_15251, 4, 0.6f + this.stateTicks / 300.0f);
        }
        // Enough damage during the channel breaks it and stuns the dragon.
        if (this.channelDamage >= CHANNEL_BREAK_DAMAGE) {
            level.method_43128(null, this.dragon.method_23317(), this.dragon.method_23318(), this.dragon.method_23321(), BossSounds.event("boss.ender_dragon.hurt"), class_3419.field_15251, 6, 0.6f);
            level.method_65096(class_2398.field_11221, this.dragon.method_23317(), this.dragon.method_23318() + 2, this.dragon.method_23321(), 1, 0, 0, 0, 0);
            Vfx.explosion(level, this.dragon.method_73189().method_1031(0, 2, 0), V, 4.5);
            this.setState(STUNNED);
            this.target = this.dragon.method_73189().method_1031(0, -10, 0); // drift ten blocks down
            return;
        }
        if (this.stateTicks >= CHANNEL_TICKS) {
            // Channel completed: rebuild up to two empty spikes with a fresh crystal.
            int rebuilt = 0;
            for (final class_3310.class_3181 spike : empty) {
                if (rebuilt++ >= 2) {
                    break;
                }
                final class_2338 crystal = new class_2338(spike.method_13966(), spike.method_13964(), spike.method_13967());
                if (level.method_8320(crystal).method_26215()) {
                    level.method_8501(crystal, class_2246.field_9987.method_9564());
                }
                final class_1511 heal = new class_1511(level, crystal.method_10263() + 0.5, crystal.method_10264() + 1, crystal.method_10260() + 0.5);
                heal.method_6839(true);
                level.method_8649(heal);
                level.method_65096(class_2398.field_11207, crystal.method_10263() + 0.5, crystal.method_10264() + 1.5,
                        crystal.method_10260() + 0.5, 40, 0.3, 0.3, 0.3, 0.15);
                Vfx.pillar(level, class_243.method_24955(crystal), V, 12, 1.4);
                Vfx.explosion(level, class_243.method_24953(crystal).method_1031(0, 1, 0), V, 2.0);
                level.method_8396(null, crystal, BossSounds.event("boss.ender_dragon.channel.hit"),
                        class_3419.field_15251, 3, 1.4f);
            }
            this.finish(class_1527.field_7069);
            this.setState(ROAR);
            level.method_43128(null, this.dragon.method_23317(), this.dragon.method_23318(), this.dragon.method_23321(),
                    MysticalBosses.DRAGON_ROAR, class_3419.field_15251, 6, 0.9f);
            return;
        }
    }

    // =========================================================================================
    // STUNNED — the dragon drifts down slowly for three seconds.
    // =========================================================================================

    private void tickStunned(final class_3218 level) {
        this.steerTo(this.target, 0.35);
        if (this.stateTicks % 5 == 0) {
            level.method_65096(class_2398.field_11205, this.dragon.field_7017.method_23317(), this.dragon.field_7017.method_23318() + 1, this.dragon.field_7017.method_23321(),
                    8, 0.6, 0.3, 0.6, 0.1);
            Vfx.sparks(level, this.dragon.field_7017.method_73189().method_1031(0, 1, 0), V.glow(), 6, 0.2, 0.2);
        }
        if (this.stateTicks >= 20 * 3) {
            this.finish(class_1527.field_7069);
        }
    }

    // =========================================================================================
    // DIVE — climb above the portal, hold, then plunge and slam.
    // =========================================================================================

    /** End spikes that currently have no crystal on top. */
    public List<class_3310.class_3181> emptySpikes(final class_3218 level) {
        final List<class_3310.class_3181> gone = new ArrayList<>();
        for (final class_3310.class_3181 spike : class_3310.method_14506(level)) {
            if (level.method_18467(class_1511.class, spike.method_13968()).isEmpty()) {
                gone.add(spike);
            }
        }
        return gone;
    }

    private void beginDive(final class_3218 level) {
        this.dragon.method_6831().method_6863(class_1527.field_7075);
        this.setState(DIVE);
        this.target = this.portalTop(level).method_1031(0, 58, 0);
        this.speed = 1.3;
        level.method_43128(null, this.dragon.method_23317(), this.dragon.method_23318(), this.dragon.method_23321(),
                MysticalBosses.DRAGON_ROAR, class_3419.field_15251, 8, 0.7f);
    }

    private void tickDive(final class_3218 level) {
        switch (this.stage) {
            case 0 -> {
                if (this.stateTicks % 2 == 0) {
                    Vfx.trail(level, this.dragon.method_73189().method_1031(0, 2, 0), V, 2.5);
                }
                if (this.steerTo(this.target, this.speed) || this.stateTicks > 20 * 10) {
                    this.stage = 1;
                    this.stateTicks = 0;
                }
            }
            case 1 -> {
                this.hover();
                if (this.stateTicks % 4 == 0) {
                    level.method_65096(class_2398.field_23190, this.dragon.method_23317(), this.dragon.method_23318() + 2,
                            this.dragon.method_23321(), 40, 3, 2, 3, 0.1);
                    Vfx.gather(level, this.dragon.method_73189().method_1031(0, 2, 0), V, 10, 20);
                }
                if (this.stateTicks == 6) {
                    Vfx.warn(level, this.portalTop(level), V, 14, 40);
                }
                if (this.stateTicks >= 30) {
                    // Drop onto the portal.
                    this.setState(PLUNGE);
                    this.target = this.portalTop(level).method_1031(0, 2, 0);
                    this.speed = 0.6;
                }
            }
        }
    }

    private void tickPlunge(final class_3218 level) {
        this.speed = Math.min(3.6, this.speed + 0.25); // accelerate up to 3.6 blocks per tick
        level.method_65096(class_2398.field_11214, this.dragon.method_23317(), this.dragon.method_23318() + 2, this.dragon.method_23321(),
                30, 1.5, 2, 1.5, 0.5);
        Vfx.trail(level, this.dragon.method_73189().method_1031(0, 2, 0), V, 4.0);
        Vfx.sparks(level, this.dragon.method_73189().method_1031(0, 2, 0), V.core(), 4, 0.5, 0.3);
        if (this.steerTo(this.target, this.speed) || this.stateTicks > 80) {
            this.setState(SLAM);
            this.shockwave(level, this.dragon.method_73189());
        }
    }

    private void tickSlam(final class_3218 level) {
        this.hover();
        final class_243 c = this.dragon.method_73189();
        if (this.stateTicks <= 14) {
            // A ring of debris spreading out from the impact.
            final double r = 2.0 + this.stateTicks * 1.8;
            if (this.stateTicks % 4 == 0) {
                Vfx.ring(level, c, V.glow(), r + 6, 10);
            }
            final class_2388 stone = new class_2388(class_2398.field_11217, class_2246.field_10471.method_9564());
            for (int k = 0; k < 48; k++) {
                final double a = k / 48.0 * Math.PI * 2.0;
                level.method_65096(stone, c.field_1352 + Math.cos(a) * r, c.field_1351+0.3, c.field_1350 + Math.sin(a) * r, 3, 0.3, 0.2, 0.3, 0.2);
                if (k % 6 == 0) {
                    level.method_65096(class_11978.method_74410(class_2398.field_11216, 1f), c.field_1352 + Math.cos(a) * r, c.field_1351+0.6, c.field_1350 + Math.sin(a) * r, 2, 0.2, 0.2, 0.2, 0.01);
                }
            }
        }
        if (this.stateTicks >= 40) {
            this.finish(class_1527.field_7077);
        }
    }

    /** Landing impact: damages and knocks back nearby players, then leaves breath clouds around it. */
    private void shockwave(final class_3218 level, final class_243 at) {
        level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, MysticalBosses.DRAGON_SLAM,class_3419.field_15251, 10, 0.8f);
        level.method_65096(class_2398.field_11221, at.field_1352, at.field_1351 + 1, at.field_1350, 3, 2, 0.5, 2, 0);
        Vfx.shockwave(level, at, V, 18);
        Vfx.explosion(level, at.method_1031(0, 1.5, 0), V, 8.0);
        Vfx.pillar(level, at, V, 40, 4.0);
        Vfx.screen(level, at, 96, 2.0, 36, V.glow(), 0.6f);
        // Damage and knockback fall off linearly out to 30 blocks.
        final class_1282 source = this.dragon.method_48923().method_48812(this.dragon);
        for (final class_3222 player : level.method_18766(p -> p.method_5707(at) < 30 * 30 && !p.method_7325() && !p.method_68878())) {
            final double d = Math.sqrt(player.method_5707(at));
            final float falloff = (float) (1.0 - d / 30.0);
            player.method_64397(level, source, 4.0f + 14 * falloff);
            final class_243 push = new class_243(player.method_23317() - at.field_1352, 0, player.method_23321() - at.field_1350).method_1029().method_1021(1.2 + 2.2 * falloff);
            player.method_5762(push.field_1352, 0.6 + 0.6 * falloff, push.field_1350);
            player.field_6037 = true;
        }
        // Four breath clouds around the impact, on the diagonals.
        for (int i = 0; i < 4; i++) {
            final double a = i * Math.PI / 2.0 + Math.PI / 4.0;
            final class_2338 spot = level.method_8598(class_2902.class_2903.field_13197,
                    class_2338.method_49637(at.field_1352 + Math.cos(a) * 9, at.field_1351, at.field_1350 + Math.sin(a) * 9));
            this.breathCloud(level, class_243.method_24955(spot), 3.5f, 160);
        }
    }

    // =========================================================================================
    // DEATH — a timed sequence of sounds and effects before the dragon is removed.
    // =========================================================================================

    /** Runs the death sequence from the dragon's death counter; at the end it drops XP, ends the
     *  fight and removes the dragon. */
    public void customDeath(final class_3218 level) {
        this.dragon.field_7031++;
        final int t = this.dragon.field_7031;
        this.dragon.method_18799(class_243.field_1353); // no movement while dying

        // Sink slowly until six blocks above the ground.
        if (t < 150) {
            final int ground = level.method_8624(class_2902.class_2903.field_13197, this.dragon.method_31477(), this.dragon.method_31479());
            if (this.dragon.method_23318() > ground + 6) {
                this.dragon.method_5814(this.dragon.method_23317(), this.dragon.method_23318() - 0.06, this.dragon.method_23321());
            }
        }

        final class_243 mid = this.dragon.method_73189().method_1031(0, 2, 0);
        if (t == 1) {
            BossSounds.play(level, mid, "boss.ender_dragon.death", 10, 1);
        }
        // Crack sounds at fixed points of the sequence, rising in pitch.
        final boolean fracture = t == 20 || t == 55 || t == 90 || t == 128 || t == 152;
        if (fracture) {
            BossSounds.play(level, mid, "boss.ender_dragon.death_crack", 8, 0.9f + t / 400.0f);
        }
        if (t == 110) {
            BossSounds.play(level, mid, "boss.ender_dragon.death_swell", 8, 1);
        }
        if (t == 178) {                                 // the final burst
            BossSounds.play(level, mid, "boss.ender_dragon.death_burst", 12, 1);
        }
        this.deathEffects(level);

        if (t >= 20 * 10 && !this.dragon.method_31481()) {
            final class_2881 fight = this.dragon.method_6829();
            final int xp = (fight != null && !fight.method_12536()) ? 12000 : 500;
            class_1303.method_31493(level, this.dragon.method_73189(), xp);
            if (fight != null) {
                fight.method_12528(this.dragon);
            }
            this.dragon.method_5650(class_1297.class_5529.field_26998);
            this.dragon.method_32876(class_5712.field_37676);
        }
    }

    // Death VFX: scattered cracks, an inward gather that brightens, then one large burst.
    private void deathEffects(final class_3218 level) {
        final int t = this.dragon.field_7031;
        final class_243 mid = this.dragon.method_73189().method_1031(0, 2, 0);

        if (t % 6 == 0 && t < 178) { // a crack flare at a random point around the body
            final class_243 seam = mid.method_1031((this.dragon.method_59922().method_43058() - 0.5) * 8, (this.dragon.method_59922().method_43058() - 0.3) * 4, (this.dragon.method_59922().method_43058() - 0.5) * 8);
            Vfx.flare(level, seam, V.core(), 2 + t / 60.0, 8);
            Vfx.sparks(level, seam, V.glow(), 8, 0.35, 0.25);
        }
        if (t > 70 && t < 178 && t % 4 == 0) {         // particles converge on the core
            Vfx.gather(level, mid, V, 7, 12);
            Vfx.flare(level, mid, V.glow(), 2 + (t-70) / 25.0, 6); // the core flare grows toward the burst
        }
        if (t == 90 || t == 110 || t == 128 || t == 142 || t == 152) {
            Vfx.shake(level, mid, 96, 0.5, 10);
        }
        if (t == 178) {                                 // the final burst
            Vfx.explosion(level, mid, V, 10.0);
            Vfx.pillar(level, this.dragon.method_73189(), V, 60, 5);
            Vfx.screen(level, mid, 160, 2.0, 40, 0xFFFFFF, 0.8f);
        }
    }

    private void finish(final class_1527<?> phase) {
        this.setState(NORMAL);
        this.target = null;
        this.dragon.method_6831().method_6863(phase);
    }

    // =========================================================================================
    // Locomotion helpers
    // =========================================================================================

    private void hover() {
        this.dragon.method_18799(class_243.field_1353);
    }

    /** Step toward {@code to} at {@code blocksPerTick} by setting the position directly; true once
     *  it's reached. Faces the direction of travel. */
    private boolean steerTo(@Nullable final class_243 to, final double blocksPerTick) {
        if (to == null) {
            return true;
        }
        final class_243 pos = this.dragon.method_73189();
        final class_243 d = to.method_1020(pos);
        final double dist = d.method_1033();
        if (dist < Math.max(1.0, blocksPerTick)) {
            this.dragon.method_5814(to.field_1352, to.field_1351, to.field_1350);
            return true;
        }
        final class_243 step = d.method_1021(blocksPerTick / dist);
        this.dragon.method_5814(pos.field_1352 + step.field_1352, pos.field_1351 + step.field_1351, pos.field_1350 + step.field_1350);
        this.dragon.method_18799(class_243.field_1353);
        if (d.method_37268() > 1) {
            final float want = (float)(class_3532.method_15349(d.field_1352, -d.field_1350) * 57.2957763671875);
            final float yaw = class_3532.method_15388(this.dragon.method_36454(), want, 6);
            this.dragon.method_36456(yaw);
        }
        return false;
    }

    /** Particles along a segment, spaced by {@code spacing}, the set offset by {@code phase} so the
     *  particles appear to travel from {@code a} to {@code b}. */
    private void line(final class_3218 level, final class_243 a, final class_243 b,
                      final class_2394 particle, final double spacing, final int phase) {
        final class_243 d = b.method_1020(a);
        final double len = d.method_1033();
        final int n = (int)(len / spacing);
        final double shift = (phase % 6) / 6.0 * spacing;
        for (int i = 0; i < n; i++) {
            final class_243 p = a.method_1019(d.method_1021((i * spacing + shift) / len));
            level.method_65096(particle, p.field_1352, p.field_1351, p.field_1350, 1, 0.05, 0.05, 0.05, 0);
        }
    }

    private class_243 portalTop(final class_3218 level) {
        final class_2338 pos = level.method_8598(class_2902.class_2903.field_13203, class_3033.method_51862(this.dragon.method_51854()));
        return class_243.method_24955(pos);
    }

    // =========================================================================================
    // Damage hooks
    // =========================================================================================

    /** The summon is uninterruptible: the dragon ignores every hit while summoning. */
    public boolean blocksDamage(final class_1282 source) {
        return this.state() == SUMMONING;
    }

    /** Channel damage meter. */
    public void onDamaged(final class_1657 player, final float amount) {
        if (this.state() == CHANNEL && this.stage == 1) {
            this.channelDamage += amount;
        }
    }

    // =========================================================================================
    // Persistence
    // =========================================================================================

    public void save(final class_11372 output) {
        output.method_71472("MTFirstDive", this.firstDive);
        output.method_71472("MTLastDive", this.lastDive);
        output.method_71472("MTInit", this.initialized);
    }

    public void load(final class_11368 input) {
        this.firstDive = input.method_71433("MTFirstDive", false);
        this.lastDive = input.method_71433("MTLastDive", false);
        this.initialized = input.method_71433("MTInit", false);
    }
}
