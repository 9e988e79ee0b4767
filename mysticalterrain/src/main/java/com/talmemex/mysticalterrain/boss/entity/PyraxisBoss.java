/*
 * Runs the Pyraxis boss fight on the server. defineActions registers a moveset of timed actions
 * with the MysticalBoss base, and each action's start, tick, hit and end callbacks aim, telegraph,
 * deal damage and spawn effects. Meteors, ground hazards and tracked bolts outlive the move that
 * made them: they sit in lists that the server tick hook advances and expires every tick. Leaps
 * and the cataclysm rise move the boss along a server-driven arc (startArc, tickArc, endArc), and
 * the tick hook ends any arc or submersion whose move is no longer playing. The damage override
 * adds submerged immunity, carapace thorns and a final_eruption shell whose breaking dazes him.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.RealmMob;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.class_10707;
import net.minecraft.class_1259;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_5132;
import net.minecraft.class_8103;
import net.minecraft.class_9334;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Most fight state lives in instance fields shared between action lambdas and the tick hooks. A
 * move's start callback writes targets such as slamAt, leapAt or execFrom, and its later tick and
 * hit callbacks read them back, so those fields are only meaningful while that move runs.
 */
public class PyraxisBoss extends MysticalBoss {

    /**
     * Sound set keyed by the boss id. The four sound overrides at the end of the class read it,
     * while meteor launch and impact sounds go through the static BossSounds.play instead.
     */
    private static final BossSounds SOUNDS = BossSounds.of("pyraxis");

    // palettes --------------------------------------------------------------
    private static final Vfx.Palette FIRE = Vfx.Palette.FIRE;
    /**
     * pal() swaps FIRE for this palette from phase 3 or when enraged. Some charge-ups and novas
     * pass it directly, so they look white-hot in every phase.
     */
    private static final Vfx.Palette WHITE_HOT = new Vfx.Palette(
            0xFFFFF4, 0xFFC860, 0x2A1A14).withDebris(Vfx.Debris.ASH);
    /**
     * Used only for carapace visuals (bubble, sparks), the phase 2 burst shards and one death
     * explosion, never returned by pal().
     */
    private static final Vfx.Palette OBSIDIAN = new Vfx.Palette(
            0xD8C8F0, 0x6A4A8A, 0x141018).withDebris(Vfx.Debris.ASH);
    /**
     * Plain colour ints, not palettes: CRUST feeds the shard effects and ASH the ash debris in the
     * intro and death sequences.
     */
    private static final int CRUST = 0x2A2228;
    private static final int ASH = 0x3A3232;

    /** meteor_call: meteors called per phase */
    private static final int[] CALLS = {3, 4, 5, 5};

    // hazard kinds
    private static final int POOL = 0, SEAM = 1, BURN = 2, STEP = 3;
    /**
     * MAX_HAZARDS and MAX_STEPS are enforced in addHazard, MAX_METEORS in meteor(), which silently
     * drops requests past 40, and MAX_MINIONS both in summonAdds and in forge_call's
     * when-condition.
     */
    private static final int MAX_HAZARDS = 24, MAX_STEPS = 8, MAX_METEORS = 40, MAX_MINIONS = 6;

    // animations ------------------------------------------------------------
    private static final RawAnimation LOOK_SUMMON = RawAnimation.begin().thenPlayAndHold("animation.pyraxis.look_summon");
    /**
     * Held once the boss counts as dead, taking priority over every other look clip.
     */
    private static final RawAnimation LOOK_DEATH = RawAnimation.begin().thenPlayAndHold("animation.pyraxis.look_death");
    /**
     * Looping look clips indexed by phase 0 to 3, used directly when lookAnim switches without a
     * transition.
     */
    private static final RawAnimation[] LOOK = new RawAnimation[4];
    /**
     * Same phases, but each entry first plays a one-shot "_in" clip and then settles into the
     * matching loop.
     */
    private static final RawAnimation[] LOOK_IN = new RawAnimation[4];
    static {
        // Phase 0 has no transition clip, so LOOK_IN[0] reuses LOOK[0]; phases 1 to 3 build
        // "look_i_in" followed by "look_i".
        for (int i = 0; i < 4; i++) {
            LOOK[i] = RawAnimation.begin().thenLoop("animation.pyraxis.look_" + i);
            LOOK_IN[i] = i == 0 ? LOOK[0]
                    : RawAnimation.begin().thenPlay("animation.pyraxis.look_" + i + "_in").thenLoop("animation.pyraxis.look_" + i);
        }
    }

    public static final float WIDTH = 2.4f;
    public static final float HEIGHT = 5.0f;
    public static final boolean FIRE_IMMUNE = true;

    // runtime records + projectile handles ----------------------------------

    private record Meteor(class_243 from, class_243 at, int spawn, int fall, float dmg, double r, boolean crater) {}
    /**
     * Meteor (above) stores a spawn tick and a fall length, and tickMeteors lands it once its age
     * reaches the fall. Hazard stores its kind (POOL, SEAM, BURN or STEP), a start and end point
     * that differ only for SEAM lines, a radius, and born/until ticks; tickHazards removes it once
     * until is not after the current tick.
     */
    private record Hazard(int kind, class_243 start, class_243 end, double r, int born, int until) {}

    /** a tracked bolt in flight; flak shots knock fliers down */
    private static final class Shot {
        /**
         * The bolt whose removal ends tracking; tickShots polls method_31481 on it each tick.
         */
        final BossBolt bolt;
        /**
         * True for pyroclast_flak bolts, which also knock gliding players down; false for
         * slag_volley lobs, which can leave a BURN hazard where they end.
         */
        final boolean flak;
        /**
         * Radius of the ignite sweep when the bolt disappears; tickShots adds 0.8 to it.
         */
        final double r;
        /**
         * Last known bolt position, refreshed each tick while the bolt exists, so the burst after
         * removal happens where it was last seen.
         */
        class_243 last;
        Shot(BossBolt bolt, boolean flak, double r) {
            this.bolt = bolt;
            this.flak = flak;
            this.r = r;
            // Seeded from the bolt's position at creation, so a bolt removed before its first
            // tracked tick still has a point to burst at.
            this.last = bolt.method_73189();
        }
    }

    /**
     * In-flight meteors, appended by meteor() and consumed by tickMeteors; cleared when
     * method_6078 runs.
     */
    private final List<Meteor> meteors = new ArrayList<>();
    /**
     * Active ground hazards in insertion order, so index 0 is the oldest one when the cap forces
     * an eviction.
     */
    private final List<Hazard> hazards = new ArrayList<>();
    /**
     * Bolts from lob and pyroclast_flak that tickShots follows until they are removed.
     */
    private final List<Shot> shots = new ArrayList<>();
    /**
     * Entity ids already hit by the current molten_charge or rending_fissure; each move clears it
     * at start so every victim takes at most one hit per use.
     */
    private final Set<Integer> hitIds = new HashSet<>();

    // fight state -----------------------------------------------------------

    /** under the crust (magma_dive): immune while set */
    private boolean submerged;
    /** stunned: ownCourse holds him while this counts down */
    private int dazeTicks;
    /** obsidian_carapace: thorns while the shell holds */
    private int carapaceTicks;
    /** final_eruption shell is up; breaking it dazes him */
    private boolean finalShell;

    /**
     * ventTimer only counts down from phase 2 and rainTimer only from phase 3 or enrage; both
     * reload in arena(), and phaseBurst and onEnrage shorten them.
     */
    private int ventTimer = 200, rainTimer = 60;  // arena vent / meteor rain clocks
    /**
     * Tick of the last footstep effect, used by method_5712 to throttle steps to one per 8 ticks.
     */
    private int stepTick;                         // last step-effect tick
    /**
     * Starts at -100 so the first minionCount call always queries the world; summonAdds resets it
     * to -100 to force a fresh count.
     */
    private int minionTick = -100;                // minion count cache (20t)
    /**
     * Living RealmMob count from the last query, reused for up to 20 ticks.
     */
    private int minionCache;

    /**
     * Start of the dodge dash trail segment; ambient() moves it to the current position every
     * other tick while dodging and on every tick otherwise.
     */
    private class_243 skidFrom = class_243.field_1353;
    /**
     * Per-move target points set in start or hit callbacks: slamAt for the crater and anvil slams,
     * leapAt for caldera_leap, landAt for cataclysm, diveAt for magma_dive. Null means the hit
     * falls back to his current position.
     */
    private @Nullable class_243 slamAt, leapAt, landAt, diveAt;
    /**
     * cataclysm's anchor: the start position, then the point of the first slam; meteors scatter
     * around it and the landing is clamped to 20 blocks from it.
     */
    private class_243 groundPt = class_243.field_1353;
    /**
     * Charge heading frozen at molten_charge start; chargeContact uses it for the sideways throw,
     * and chargePrev is the last trail point.
     */
    private class_243 chargeDir = new class_243(0, 0, 1);
    private class_243 chargePrev = class_243.field_1353;
    /**
     * Set once per charge so the wall crash and its daze trigger only once.
     */
    private boolean crashed;
    /**
     * Yaw saved at tail_lash start; the hit aims its rear cone and knockback from this value
     * because the spin has changed the live yaw by then.
     */
    private float lashYaw;
    /**
     * +1 or -1, the side tail_lash spins toward, chosen from the target's side at start.
     */
    private int turnSign = 1;
    /**
     * brand_execution's origin and heading, frozen at start so the slam and line strike follow the
     * telegraph even if he turns.
     */
    private class_243 execFrom = class_243.field_1353, execDir = new class_243(0, 0, 1);
    /**
     * searing_lance's muzzle point and aim point, computed at start and reused by the hit.
     */
    private class_243 lanceFrom = class_243.field_1353, lanceTo = class_243.field_1353;
    private class_243 fissureFrom = class_243.field_1353;
    /**
     * One unit heading per fissure line; its length (1, 3 or 5) is set by phase at rending_fissure
     * start.
     */
    private class_243[] fissureDirs = new class_243[0];

    // server-driven arc: moves Pyraxis while the clip plays -----------------
    private boolean arcActive;
    /**
     * Start and end of the current arc; tickArc interpolates between them and endArc may snap to
     * arcTo.
     */
    private class_243 arcFrom = class_243.field_1353, arcTo = class_243.field_1353;
    /**
     * arcTick counts arc steps; arcLen is kept at least 1 so the progress division in tickArc
     * never divides by zero.
     */
    private int arcTick, arcLen = 1;
    /**
     * Extra height at the arc's midpoint; 0 gives a straight line.
     */
    private double arcApex;

    // look layer ------------------------------------------------------------
    private int lookPhase = -1;
    /**
     * Look clip currently returned to the "look" controller.
     */
    private RawAnimation look = LOOK[0];

    /**
     * Builds the attribute set through the shared MysticalBoss.bossAttributes helper with this
     * boss's four tuning values.
     */
    public static class_5132.class_5133 attributes() {
        return MysticalBoss.bossAttributes(1000.0, 16.0, 0.25, 16.0);
    }

    /**
     * Registers the boss under the "pyraxis" id, which also prefixes its animation and sound keys.
     */
    public PyraxisBoss(class_1299<? extends class_1588> type, class_1937 level) {
        super(type, level, "pyraxis", class_1259.class_1260.field_5784);
    }

    @Override protected boolean v2() { return true; }

    // ===== tuning =====
    @Override public float defense() { return 0.42f; }
    /**
     * Reported boss level.
     */
    @Override public int bossLevel() { return 60; }
    /**
     * Three thresholds split the fight into phases 0 to 3; phase() reaching 3 is what indexes the
     * last CALLS entry and unlocks the phase(3) ultimates.
     */
    @Override protected float[] phaseThresholds() { return new float[] {0.75f, 0.5f, 0.25f}; }
    /**
     * Poise budget scales with method_6063(): if that returns 1000, the cap is 180 in phases 0 and
     * 1 and 140 from phase 2 on.
     */
    @Override public float poiseMax() { return method_6063() * (phase() >= 2 ? 0.14f : 0.18f); }
    /**
     * 7200 ticks, six minutes at 20 ticks per second, before onEnrage runs.
     */
    @Override public int enrageTicks() { return 7200; }

    @Override protected double runSpeed() { return 1.5; }
    @Override protected double preferredDistance() { return 4.5; }
    @Override protected boolean canDodge() { return true; }
    @Override protected boolean preferBlink() { return false; }
    /**
     * Tied to the submerged flag, so the immunity lasts exactly as long as magma_dive keeps him
     * under the crust.
     */
    @Override protected boolean immune() { return submerged; }

    // intro 7.0s, death 7.5s
    @Override public int introTicks() { return 140; }
    /**
     * 150 ticks matches the 7.5 s death sequence; onDeathTick's last event is at tick 136.
     */
    @Override public int deathTicks() { return 150; }

    @Override public Vfx.Palette palette() { return pal(); }
    /**
     * Called on nearly every effect, so a phase change or enrage recolours all later effects,
     * including ones fired by lingering hazards and meteors.
     */
    private Vfx.Palette pal() { return phase() >= 3 || enraged() ? WHITE_HOT : FIRE; }

    // ===== moveset =====

    @Override
    protected void defineActions(List<BossAction> a) {
        // Groups are added in a fixed order into the list the base class selects from; action
        // names here are what combo(...), forceAction and the anim() checks in the tick hook refer
        // to.
        fists(a);
        closers(a);
        ranged(a);
        area(a);
        brand(a);
        ultimates(a);
    }

    // --- melee ---------------------------------------------------------------
    private void fists(List<BossAction> a) {
        // Fast opener. Its utility drops to 0.6 from phase 2 so heavier moves are picked more
        // often, and it can chain into magma_hook.
        a.add(BossAction.of("cinder_jab", 1.0, 0.40)
                .range(0, 5).cooldown(40).weight(14).tags("melee").lockFacing()
                .telegraph(0, 0.40).advance(0.12, 0.38, 0.16)
                .combo("magma_hook", 0.55f)
                .utility((b, t, c) -> b.phase() >= 2 ? 0.6f : 1.0f)
                .start((b, l, t, i) -> {
                    // Faces where predict places the target 6 ticks ahead, so the locked-facing
                    // cone points at the lead rather than the current position.
                    aim(t, 6);
                    Vfx.telegraphCone(l, local(1, 0, 0), method_36454(), 45f, 5, 8, pal());
                })
                .hit((b, l, t, i) -> {
                    // Damages a 45° cone 5 blocks deep, then the cone sweep applies
                    // method_5639(2f) to the same area.
                    BossFx.strike(l, this, 5, 45f, 14f, 0.9);
                    BossFx.cone(l, this, 5, 45f, e -> e.method_5639(2f));
                    Vfx.impact(l, local(3.4, 2.4, 0.9), pal(), 0.6);
                    Vfx.streaks(l, local(1.5, 2.4, 0.9), ahead(), pal(), 6);
                }));

        // Branches into two combos: the delayed crater fist and the normal one.
        a.add(BossAction.of("magma_hook", 1.3, 0.55)
                .range(0, 5.5).cooldown(60).weight(12).tags("melee").lockFacing()
                .telegraph(0.10, 0.55).advance(0.20, 0.50, 0.14)
                .combo("crater_fist_delayed", 0.15f)
                .combo("crater_fist", 0.40f)
                .start((b, l, t, i) -> {
                    // Leads the target by 8 ticks, since the hit lands later than the jab's.
                    aim(t, 8);
                    Vfx.telegraphCone(l, local(1, 0, 0), method_36454(), 80f, 5.5, 11, pal());
                })
                .hit((b, l, t, i) -> {
                    // Wider 80° cone, more damage and more push than cinder_jab, with
                    // method_5639(3f) on everyone in the cone.
                    BossFx.strike(l, this, 5.5, 80f, 18f, 1.4);
                    BossFx.cone(l, this, 5.5, 80f, e -> e.method_5639(3f));
                    Vfx.slashArc(l, local(0, 3.3, 0), method_36454(), 0f, 0f, 5.5, pal(), -170f);
                    Vfx.sparks(l, local(3.6, 3.0, 0.4), pal().core(), 12, 0.35, 0.18);
                }));

        // Utility rises to 1.4 when at least two players surround him.
        a.add(BossAction.of("crater_fist", 1.6, 0.80)
                .range(0, 6).cooldown(100).weight(10).tags("melee aoe").lockFacing()
                .telegraph(0, 0.80).advance(0.35, 0.75, 0.12)
                .utility((b, t, c) -> c.surroundCount >= 2 ? 1.4f : 1.0f)
                .start((b, l, t, i) -> {
                    // Faces the 10-tick lead before slamAt is taken, because local() builds the
                    // slam spot from the current yaw.
                    aim(t, 10);
                    // The slam spot is fixed at start so the hit lands inside the telegraphed
                    // circle; slamPoint falls back to a fresh point only if slamAt is null.
                    slamAt = groundAt(l, local(3.88, 0, 0));
                    Vfx.telegraphCircle(l, slamAt, 3.8, 16, pal());
                })
                .tick((b, l, t, n) -> {
                    // Even ticks 6 to 14 give five gather bursts at the raised fist before the
                    // hit.
                    if (n >= 6 && n <= 14 && n % 2 == 0)
                        Vfx.gather(l, local(-1.9, 5.4, 0), pal(), 3.0, 8);  // fist charging
                })
                .hit((b, l, t, i) -> {
                    class_243 at = slamPoint(l, 3.9);
                    BossFx.slam(l, this, at, 3.8, 30f, 1.6);
                    Vfx.heavyImpact(l, at, pal(), 1.2);
                    Vfx.groundCrack(l, at, 3.5, pal());
                    // From phase 1 the impact leaves a POOL hazard of radius 2.5.
                    if (phase() >= 1) addHazard(l, POOL, at, at, 2.5, 120);  // leaves a 6s pool
                }));

        // Longer variant with two advance windows; phase(1) gates it and weight 0 sets its own
        // random-pick weight to zero, with magma_hook's combo the entry shown here.
        a.add(BossAction.of("crater_fist_delayed", 2.2, 1.4)
                .range(0, 6.5).cooldown(100).weight(0).phase(1).tags("melee aoe").lockFacing()
                .telegraph(0, 1.4).advance(0.35, 0.75, 0.12).advance(1.15, 1.35, 0.10)
                .start((b, l, t, i) -> {
                    // Uses a 14-tick lead because the blow lands at 1.4 s.
                    aim(t, 14);
                    // Half a block further out than crater_fist and a larger radius, with a
                    // 28-tick telegraph matching the 1.4 s hit.
                    slamAt = groundAt(l, local(4.38, 0, 0));
                    Vfx.telegraphCircle(l, slamAt, 4.2, 28, pal());
                })
                .tick((b, l, t, n) -> {
                    // Three stages: gathers on ticks 6 to 14, both fists flare at tick 16, a
                    // second gather on ticks 18 to 26, then the hit.
                    if (n >= 6 && n <= 14 && n % 2 == 0) {
                        Vfx.gather(l, local(-1.9, 5.4, 0), pal(), 3.0, 8);
                    } else if (n == 16) {
                        // the delay: both fists flare while the blow is held
                        for (int side = -1; side <= 1; side += 2) {
                            class_243 fist = local(-1.1, 5.8, 1.65 * side);
                            Vfx.flare(l, fist, 0xFFFFFF, 1.6, 4);
                            Vfx.glint(l, fist, 0xFFFFFF, 1.4);
                            Vfx.sparks(l, fist, pal().core(), 10, 0.30, 0.15);
                        }
                        Vfx.shake(l, method_73189(), 16, 0.20, 4);
                    } else if (n >= 18 && n <= 26 && n % 2 == 0) {
                        Vfx.gather(l, local(-2.2, 5.1, 0), pal(), 3.5, 10);
                    }
                })
                .hit((b, l, t, i) -> {
                    // Same slamAt-first rule, with a 4.4-block fallback.
                    class_243 at = slamPoint(l, 4.4);
                    BossFx.slam(l, this, at, 4.2, 34f, 1.8);
                    Vfx.heavyImpact(l, at, pal(), 1.4);
                    Vfx.groundCrack(l, at, 4, pal());
                    // Unlike crater_fist this pool is unconditional; the phase(1) gate already
                    // keeps the move out of phase 0.
                    addHazard(l, POOL, at, at, 3.0, 140);
                }));

        // Only offered when the context reports the target behind him; it can chain into
        // magma_hook.
        a.add(BossAction.of("tail_lash", 1.2, 0.5)
                .range(0, 7).cooldown(70).weight(16).tags("melee behind").lockFacing()
                .when((b, t) -> b.ctx().targetBehind)
                .telegraph(0, 0.5).combo("magma_hook", 0.35f)
                .start((b, l, t, i) -> {
                    // turn toward the side the target stands on
                    lashYaw = method_36454();
                    // r points 90° off his facing; the sign of the target offset dotted with r
                    // decides the spin side, and a null target spins with +1.
                    class_243 r = class_243.method_1030(0, lashYaw + 90);
                    turnSign = t == null || ((t.method_23317() - method_23317()) * r.field_1352
                            + (t.method_23321() - method_23321()) * r.field_1350) >= 0 ? 1 : -1;
                    // The cone is drawn behind him (yaw + 180) with a 100° width, the area the hit
                    // tests.
                    Vfx.telegraphCone(l, method_73189(), lashYaw + 180, 100f, 7, 10, pal());
                })
                .tick((b, l, t, n) -> {
                    // Eight ticks (11 to 18) of 22.5° each turn him 180° in total, so he ends
                    // facing the way the tail swept.
                    if (n >= 11 && n <= 18)
                        turnTo(method_36454() + 22.5f * turnSign);
                })
                .hit((b, l, t, i) -> {
                    // rear and knock come from lashYaw, the yaw before the spin, so the hit area
                    // matches the drawn cone.
                    class_243 rear = class_243.method_1030(0, lashYaw + 180);
                    class_243 knock = class_243.method_1030(0, lashYaw - 90);
                    class_1282 src = method_48923().method_48812(this);
                    // Each victim within 7 blocks is filtered by hand instead of through a cone
                    // helper.
                    for (class_1309 e : BossFx.victims(l, this, method_73189(), 7)) {
                        class_243 to = new class_243(e.method_23317() - method_23317(),
                                0, e.method_23321() - method_23321());
                        // Victims within 1 block always count; farther ones are dropped when their
                        // direction dotted with rear is below -0.174, that is when they sit more
                        // than about 100° from straight behind.
                        if (to.method_1027() > 1 && to.method_1029().method_1026(rear) < -0.174) continue;
                        // No knockback or effects when damage is refused.
                        if (!e.method_64397(l, src, dmg(20))) continue;
                        // Throws the victim sideways along lashYaw - 90 at 1.8 with 0.5 upward.
                        e.method_5762(knock.field_1352 * 1.8, 0.5, knock.field_1350 * 1.8);
                        e.field_6037 = true;
                        e.method_5639(3f);
                        Vfx.impact(l, e.method_73189().method_1031(0, e.method_17682() * 0.5, 0), pal(), 0.6);
                    }
                    Vfx.slashArc(l, local(0, 1.4, 0), lashYaw + 180, 10f, 0f, 7, pal(), 200f);
                    Vfx.debris(l, local(-4, 0.3, 0), Vfx.Debris.ASH, pal().glow(), 12, 0.30);
                }));

        // Guard breaker with super armor; utility is 1.5 against a blocking target and 0.6
        // otherwise.
        a.add(BossAction.of("anvil_breaker", 1.8, 0.95)
                .range(0, 5.5).cooldown(160).weight(7).tags("melee guard_break")
                .superArmor().lockFacing()
                .telegraph(0, 0.95).advance(0.55, 0.9, 0.10)
                .utility((b, t, c) -> c.targetBlocking ? 1.5f : 0.6f)
                .start((b, l, t, i) -> {
                    aim(t, 10);
                    // Slam spot fixed at start like crater_fist, 4.05 blocks ahead with radius
                    // 3.2.
                    slamAt = groundAt(l, local(4.05, 0, 0));
                    Vfx.telegraphCircle(l, slamAt, 3.2, 19, pal());
                    Vfx.chargeUp(l, local(-0.4, 5.8, 0), pal(), 19);
                })
                .hit((b, l, t, i) -> {
                    class_243 at = slamPoint(l, 4.05);
                    // Victims are gathered before the slam so guards break before its damage
                    // lands, and the same list is reused afterward.
                    List<class_1309> hit = BossFx.victims(l, this, at, 3.2);
                    for (class_1309 e : hit)
                        if (e.method_6039()) breakGuard(l, e, 5f);
                    BossFx.slam(l, this, at, 3.2, 28f, 1.2);
                    // The effect is applied only to victims still alive (method_5805) after the
                    // slam, for 40 ticks at amplifier 1.
                    for (class_1309 e : hit)
                        if (e.method_5805())
                            e.method_37222(new class_1293(class_1294.field_5909, 40, 1), this);
                    Vfx.heavyImpact(l, at, pal(), 1.3);
                    Vfx.groundCrack(l, at, 3.0, pal());
                }));
    }

    // --- gap closers ---------------------------------------------------------
    private void closers(List<BossAction> a) {
        // Two hits: take-off at 0.6 s (tick 12) and landing at 1.7 s (tick 34). Utility drops to
        // 0.2 against fliers and rises to 1.5 against unreachable targets.
        a.add(BossAction.of("caldera_leap", 2.4, 0.6, 1.7)
                .range(7, 28).cooldown(180).weight(9).tags("gap_closer aoe mobility").superArmor().lockFacing()
                .telegraph(0, 1.7)
                .combo("hellfire_ring", 0.25f)
                .utility((b, t, c) -> c.targetFlying ? 0.2f : c.targetUnreachable ? 1.5f : 1.0f)
                .start((b, l, t, i) -> {
                    // A 34-tick lead aims at where the target should be around landing time.
                    aim(t, 34);
                    // Cleared so a landing whose take-off never ran slams at his own position
                    // instead of an older leap's spot.
                    leapAt = null;
                })
                .tick((b, l, t, n) -> {
                    // Ticks 4, 7 and 10 give three gather bursts before take-off.
                    if (n >= 4 && n <= 10 && (n - 4) % 3 == 0)
                        Vfx.gather(l, local(0, 1, 0), pal(), 3.0, 8);
                    // Ticks 13 to 33 cover the flight between the two hits; tickArc steers him
                    // each tick and a trail is drawn every other tick.
                    if (n >= 13 && n <= 33) {                                       // airborne
                        tickArc();
                        if (n % 2 == 0) Vfx.trail(l, local(0, 2.5, 0), pal(), 1.4);
                    }
                })
                .hit((b, l, t, i) -> {
                    // i is the hit index, 0 for take-off and 1 for landing.
                    if (i == 0) {   // take off toward the landing spot
                        // leapTarget clamps the landing to 26 blocks and falls back to the
                        // target's position when the ground is unsafe.
                        class_243 to = leapTarget(l, t);
                        class_243 from = method_73189();
                        leapAt = to;
                        faceAt(to);
                        // 22 ticks with a 7-block apex; starting at tick 12, the arc completes by
                        // tick 34 when the landing hit fires.
                        startArc(to, 22, 7);
                        Vfx.telegraphCircle(l, to, 5, 22, pal());
                        Vfx.heavyImpact(l, from, pal(), 0.6);
                        Vfx.dashTrail(l, from.method_1031(0, 0.5, 0),
                                from.method_1031(0, 4.5, 0)
                                        .method_1019(flat(to.method_1020(from)).method_1021(2)), pal());
                    } else {        // land and slam
                        // Snaps onto arcTo if his box fits there before the slam, so the slam
                        // centre and his body agree.
                        endArc(l, true);
                        class_243 at = leapAt != null ? leapAt : method_73189();
                        BossFx.slam(l, this, at, 5, 36f, 1.8);
                        Vfx.heavyImpact(l, at, pal(), 1.6);
                        Vfx.groundCrack(l, at, 5, pal());
                        // From phase 1 the landing leaves a wider, longer pool (radius 3.5, 160
                        // ticks).
                        if (phase() >= 1) addHazard(l, POOL, at, at, 3.5, 160);
                    }
                })
                .end((b, l, t, i) -> { if (i == -2) endArc(l, false); }));

        // Phase 1+ charge. Utility is 0 when the target is unreachable or flying and 1.5 when the
        // target has kited for over 60 ticks; it can chain into anvil_breaker.
        a.add(BossAction.of("molten_charge", 2.4, 1.5)
                .range(8, 26).cooldown(200).weight(8).phase(1)
                .tags("gap_closer melee punish").superArmor().lockFacing()
                .telegraph(0, 0.6).advance(0.6, 1.4, 0.90).combo("anvil_breaker", 0.30f)
                .utility((b, t, c) -> c.targetUnreachable || c.targetFlying ? 0f
                        : c.kitingTicks > 60 ? 1.5f : 1.0f)
                .start((b, l, t, i) -> {
                    aim(t, 18);
                    // Heading is frozen here, which chargeContact relies on for its sideways
                    // throw.
                    chargeDir = ahead();
                    chargePrev = method_73189();
                    // Clears the shared hit set so each victim takes one charge hit.
                    hitIds.clear();
                    crashed = false;
                    // 15-block line telegraph along the frozen heading.
                    Vfx.telegraphLine(l, method_73189(), chargeDir, 15, 4, 12, pal());
                })
                .tick((b, l, t, n) -> {
                    if (n == 6)
                        Vfx.groundCrack(l, local(0.5, 0, -0.6), 1.5, pal());
                    // Contact checks run every tick from 12 to 28; the trail joins the previous
                    // point to the current one every other tick.
                    if (n >= 12 && n <= 28) {
                        chargeContact(l);
                        if (n % 2 == 0) {
                            Vfx.dashTrail(l, chargePrev.method_1031(0, 1.5, 0),
                                    method_73189().method_1031(0, 1.5, 0), pal());
                            Vfx.streaks(l, local(1.5, 2, 0), chargeDir.method_1021(-1), pal(), 6);
                            chargePrev = method_73189();
                        }
                        // The crash is skipped for ticks 12 and 13 and fires at most once, when
                        // field_5976 is set.
                        if (!crashed && n >= 14 && field_5976) {
                            // ran into a wall: crash and get dazed
                            crashed = true;
                            Vfx.heavyImpact(l, local(1.8, 1.5, 0), pal(), 1.2);
                            BossFx.slam(l, this, local(1.8, 0, 0), 3, 20f, 1.2);
                            // daze cancels the charge, so its hit does not play after a crash; 50
                            // ticks at 1.3 exposure.
                            daze(l, 50, 1.3f);
                        }
                    }
                })
                .hit((b, l, t, i) -> {
                    BossFx.strike(l, this, 4.5, 60f, 28f, 2.0);
                    BossFx.launch(l, this, local(2, 0, 0), 3, 0.9);
                    Vfx.slashArc(l, local(0, 4.5, 0), method_36454(), -20f, -90f, 4.5, pal(), 120f);
                    Vfx.heavyImpact(l, local(2.5, 1, 0), pal(), 0.9);
                }));

        // Dives at 0.9 s (tick 18) and emerges at 2.0 s (tick 40). Utility is 2.5 when three or
        // more surround him and 0.3 when the target is unreachable.
        a.add(BossAction.of("magma_dive", 2.8, 0.9, 2.0)
                .range(5, 24).cooldown(240).weight(6).phase(1)
                .tags("mobility gap_closer").superArmor().lockFacing()
                .telegraph(0.90, 2.0).combo("cinder_jab", 0.35f)
                .utility((b, t, c) -> c.surroundCount >= 3 ? 2.5f
                        : c.targetUnreachable ? 0.3f : 1.0f)
                .start((b, l, t, i) -> {
                    // Cleared so the emerge-spot effects in tick stay off until the dive hit
                    // chooses a spot.
                    diveAt = null;
                    Vfx.groundCrack(l, method_73189(), 3.5, pal());
                })
                .tick((b, l, t, n) -> {
                    // Embers and smoke on ticks 2, 5, 8, 11, 14 and 17 while he sinks.
                    if (n >= 2 && n <= 18) {
                        if (n % 3 == 2) {
                            Vfx.embers(l, method_73189().method_1031(0, 0.3, 0), pal().glow(), 6, 1.6);
                            Vfx.smoke(l, method_73189(), pal().smoke(), 3, 1.4, 1.2);
                        }
                    }
                    // Tick 14 pushes nearby entities 3.5 blocks out just before he goes under.
                    if (n == 14) {
                        BossFx.knockback(l, this, method_73189(), 3.5, 0.9);
                        Vfx.explosion(l, method_73189().method_1031(0, 0.5, 0), pal(), 2);
                    }
                    // Copied to a local once; the window 19 to 39 lies between dive and emerge.
                    class_243 at = diveAt;         // the emerge spot heats up
                    if (at != null && n >= 19 && n <= 39) {
                        if (n % 4 == 3) Vfx.embers(l, at.method_1031(0, 0.2, 0), pal().glow(), 5, 1.8);
                        if (n == 30) Vfx.chargeUp(l, at.method_1031(0, 0.5, 0), pal(), 10);
                    }
                })
                .hit((b, l, t, i) -> {
                    // Sets submerged first, which makes immune() true and the damage override
                    // reject untagged damage until the emerge hit or the end callback clears it.
                    if (i == 0) { // submerge and move under the emerge spot
                        submerged = true;
                        class_243 at = diveSpot(l, t);
                        diveAt = at;
                        // Stops the current path, moves him straight to the emerge spot and zeroes
                        // his motion so he waits there under the crust.
                        method_5942().method_6340();
                        method_5859(at.field_1352, at.field_1351, at.field_1350);
                        method_18799(class_243.field_1353);
                        if (t != null) faceAt(t.method_73189());
                        Vfx.groundCrack(l, at, 4, pal());
                        Vfx.telegraphCircle(l, at, 4, 22, pal());
                    } else {      // emerge
                        // Clears submerged before dealing damage so he can be hit again
                        // immediately.
                        submerged = false;
                        class_243 at = diveAt != null ? diveAt : method_73189();
                        // Captures the victims before the slam so the same set also gets
                        // method_5639(5f), even those the slam launches away.
                        List<class_1309> burnt = BossFx.victims(l, this, at, 4);
                        BossFx.slam(l, this, at, 4, 30f, 1.0);
                        BossFx.launch(l, this, at, 4, 1.2);
                        for (class_1309 e : burnt) e.method_5639(5f);
                        Vfx.pillar(l, at, pal(), 9, 2.2);
                        Vfx.explosion(l, at.method_1031(0, 1, 0), pal(), 3.5);
                        Vfx.heavyImpact(l, at, pal(), 1.2);
                    }
                })
                .end((b, l, t, i) -> submerged = false));
    }

    // --- ranged --------------------------------------------------------------
    private void ranged(List<BossAction> a) {
        // Five hits from 0.9 s to 2.1 s. CALLS caps how many actually summon a meteor per phase;
        // utility is 0.3 against airborne or flying targets.
        a.add(BossAction.of("meteor_call", 2.6, 0.90, 1.2, 1.5, 1.8, 2.1)
                .range(6, 40).cooldown(200).weight(8).tags("ranged aoe")
                .telegraph(0, 2.1)
                .utility((b, t, c) -> c.targetAirborne || c.targetFlying ? 0.3f : 1.0f)
                .start((b, l, t, i) -> {
                    Vfx.runeCircle(l, method_73189(), 3.5, pal(), 52, 0.06f, Vfx.Rune.SOLAR);
                    Vfx.chargeUp(l, local(0, 6, 0), pal(), 18);
                })
                .hit((b, l, t, i) -> {
                    // Hits past the phase's count do nothing: in phase 1, CALLS[1] is 4, so hits 0
                    // to 3 call meteors and hit 4 returns. Math.min keeps a phase above 3 inside
                    // the array.
                    if (i >= CALLS[Math.min(3, phase())]) return;
                    // Alternates the casting hand slightly left and right by hit index.
                    class_243 hand = local(0.8, 5.7, i % 2 == 0 ? 0.15 : -0.15);
                    Vfx.flare(l, hand, pal().core(), 1.4, 6);
                    Vfx.pillar(l, local(0, 5.5, 0), pal(), 10, 0.5);
                    // Odd hits pick a random engaged player; when none is found, or on even hits,
                    // the current target is used, and nothing fires if both are null.
                    class_1309 tgt = i % 2 == 1 ? randomEngaged() : t;   // odd calls pick a random player
                    if (tgt == null) tgt = t;
                    if (tgt == null) return;
                    class_243 at = groundAt(l, predict(tgt, 24));
                    // The first meteor lands on the prediction; later ones are offset by up to 1.2
                    // blocks per axis.
                    if (i > 0) at = jitter(l, at, 1.2);
                    // Meteors leave BURN craters from phase 2, and phase 3 adds a second cratering
                    // meteor within 2.5 blocks of the first.
                    meteor(l, at, 24, 22f, 3, phase() >= 2);
                    if (phase() >= 3)
                        meteor(l, jitter(l, at, 2.5), 24, 22f, 3, true);
                }));

        // Three lobbed shots at 0.55, 0.9 and 1.25 s; utility rises to 1.3 beyond 10 blocks.
        a.add(BossAction.of("slag_volley", 1.8, 0.55, 0.9, 1.25)
                .range(6, 30).cooldown(110).weight(10).tags("ranged")
                .telegraph(0, 1.25)
                .utility((b, t, c) -> c.dist > 10 ? 1.3f : 1.0f)
                .hit((b, l, t, i) -> {
                    if (t == null) return;
                    // Hands alternate by index: even hits throw from the +1 side, odd from -1.
                    class_243 hand = local(1.85, 4.35, i % 2 == 0 ? 1.0 : -1.0);
                    // flight time scales with distance
                    int flight = class_3532.method_15340(
                            (int) Math.round(Math.sqrt(method_5858(t)) * 1.1), 12, 30);
                    // Aims at the ground under where predict places the target after the flight
                    // time.
                    class_243 aim = groundAt(l, predict(t, flight));
                    // From phase 2 the third shot (i == 2) is mirrored: it lands opposite the
                    // predicted lead, covering the other escape direction.
                    if (i == 2 && phase() >= 2) {
                        // the last shot lands on the opposite side of the lead
                        class_243 lead = aim.method_1020(t.method_73189()).method_61890();
                        // 2.25 is 1.5 squared. With less lead than that, a vector of length 1.5
                        // perpendicular to the boss-to-target line is used, on a random side.
                        if (lead.method_1027() < 2.25) {   // too little lead: pick a random side
                            class_243 away = flat(t.method_73189().method_1020(method_73189()));
                            lead = new class_243(-away.field_1350, 0, away.field_1352)
                                    .method_1021(method_59922().method_43056() ? 1.5 : -1.5);
                        }
                        aim = groundAt(l, t.method_73189().method_1020(lead));
                    }
                    // lob solves the launch velocity so the shot reaches aim after flight ticks
                    // and registers it as a tracked shot.
                    lob(l, hand, aim, flight);
                }));

        // Fans 1 line in phase 0, 3 lines (±22°) from phase 1 and 5 lines (±18°, ±36°) from phase
        // 3. Utility is 0.2 when the target is airborne or more than 3 blocks above or below.
        a.add(BossAction.of("rending_fissure", 2.0, 0.90)
                .range(4, 24).cooldown(150).weight(9).tags("ranged aoe").lockFacing()
                .telegraph(0, 0.90)
                .utility((b, t, c) -> c.targetAirborne || c.heightDiff > 3 ? 0.2f : 1.0f)
                .start((b, l, t, i) -> {
                    aim(t, 18);
                    int ph = phase();
                    float[] offs = ph >= 3 ? new float[] {-36, -18, 0, 18, 36}
                            : ph >= 1 ? new float[] {-22, 0, 22} : new float[] {0};
                    // All lines start from one ground point 1.5 blocks ahead, captured at start.
                    fissureFrom = groundAt(l, local(1.5, 0, 0));
                    fissureDirs = new class_243[offs.length];
                    for (int k = 0; k < offs.length; k++) {
                        fissureDirs[k] = class_243.method_1030(0, method_36454() + offs[k]);
                        Vfx.telegraphLine(l, fissureFrom, fissureDirs[k], 22, 2.4, 18, pal());
                    }
                    // Cleared here so the tick damage below hits each victim once across all
                    // lines.
                    hitIds.clear();
                })
                .tick((b, l, t, n) -> {
                    // Ticks 19 to 32 map to k = 1 to 14, moving the eruption 1.5 blocks per tick,
                    // out to 21 blocks at tick 32.
                    if (n < 19 || n > 32) return;
                    int k = n - 18;
                    class_1282 src = method_48923().method_48812(this);
                    for (class_243 dir : fissureDirs) {
                        class_243 p = groundAt(l, fissureFrom.method_1019(dir.method_1021(1.5 * k)));
                        Vfx.impact(l, p, pal(), 0.5);
                        if (k % 2 == 0) Vfx.pillar(l, p, pal(), 3.5, 0.8);
                        // hitIds.add returning false means the victim was already hit by any line,
                        // so crossings of several lines still count once.
                        for (class_1309 e : BossFx.victims(l, this, p, 1.4))
                            if (hitIds.add(e.method_5628()) && e.method_64397(l, src, dmg(26)))
                                { e.method_5762(0, 0.8, 0); e.field_6037 = true; e.method_5639(4f); }
                    }
                    // From phase 1 the final tick lays a SEAM hazard along every line, 22 blocks
                    // long, 0.8 wide, for 100 ticks.
                    if (n == 32 && phase() >= 1)
                        for (class_243 dir : fissureDirs)
                            addHazard(l, SEAM, fissureFrom, groundAt(l, fissureFrom.method_1019(dir.method_1021(22))), 0.8, 100);
                })
                .hit((b, l, t, i) -> {
                    class_243 foot = local(0.4, 0, -0.55);
                    Vfx.heavyImpact(l, foot, pal(), 1.0);
                    Vfx.groundCrack(l, foot, 2.5, pal());
                }));

        // Cone breath with five damage hits from 0.9 to 2.1 s; the tick window 16 to 46 drives the
        // turning and visuals. Utility is 1.3 against a blocking target.
        a.add(BossAction.of("furnace_breath", 2.8, 0.90, 1.2, 1.5, 1.8, 2.1)
                .range(2, 12).cooldown(160).weight(9).tags("ranged aoe").lockFacing()
                .telegraph(0, 0.90)
                .utility((b, t, c) -> c.targetBlocking ? 1.3f : 1.0f)
                .start((b, l, t, i) -> {
                    // Lead 0: the breath starts on the target's current position and relies on
                    // tracking afterwards.
                    aim(t, 0);
                    Vfx.telegraphCone(l, method_73189(), method_36454(), 35f, 12, 18, pal());
                    Vfx.chargeUp(l, mouth(), pal(), 16);
                })
                .tick((b, l, t, n) -> {
                    if (n < 16 || n > 46) return;
                    if (t != null)  // the breath slowly tracks the target
                        turnTo(class_3532.method_15388(method_36454(), yawTo(t.method_73189()), 2.5f));
                    class_243 mouth = mouth();
                    // dir has a pitch of 20 and the current yaw; flat(dir) drops the pitch for
                    // placing ground hazards.
                    class_243 dir = class_243.method_1030(20, method_36454());
                    Vfx.streaks(l, mouth, dir, pal(), 4);
                    if (n % 2 == 0) {
                        for (int k = 1; k <= 3; k++)
                            Vfx.embers(l, mouth.method_1019(dir.method_1021(3 * k)), pal().core(), 3, 0.3 * k);
                        Vfx.smoke(l, mouth.method_1019(dir.method_1021(11)), pal().smoke(), 3, 1.2, 1.4);
                    }
                    // From phase 2, on every sixth tick of the window a BURN hazard appears on the
                    // ground 8 blocks ahead.
                    if (phase() >= 2 && n % 6 == 0) {
                        class_243 p = groundAt(l, method_73189().method_1019(flat(dir).method_1021(8)));
                        addHazard(l, BURN, p, p, 1.5, 60);
                    }
                })
                .hit((b, l, t, i) -> {
                    // Each of the five hits damages a 12-block, 30° cone for dmg(9) and applies
                    // method_5639(5f).
                    class_1282 src = method_48923().method_48815(this, this);
                    BossFx.cone(l, this, 12, 30f, e -> { e.method_64397(l, src, dmg(9)); e.method_5639(5f); });
                }));

        // Punish shot; utility is 1.2 when punishTarget finds a player mid item use, else 0.35.
        a.add(BossAction.of("searing_lance", 1.2, 0.55)
                .range(5, 32).cooldown(100).weight(5).tags("ranged punish").lockFacing()
                .telegraph(0, 0.55)
                .utility((b, t, c) -> punishTarget() != null ? 1.2f : 0.35f)
                .start((b, l, t, i) -> {
                    class_1309 tgt = punishTarget();
                    if (tgt == null) tgt = t;
                    // With no target, both points equal his position, which makes the hit's length
                    // check return early.
                    if (tgt == null) { lanceFrom = method_73189(); lanceTo = method_73189(); return; }
                    // Aims at 60% of the predicted target's height, 11 ticks ahead to match the
                    // 0.55 s hit.
                    lanceTo = predict(tgt, 11).method_1031(0, tgt.method_17682() * 0.6, 0);
                    faceAt(lanceTo);
                    lanceFrom = local(2.3, 4.6, -0.2);
                    class_243 d = lanceTo.method_1020(lanceFrom);
                    // The telegraph runs along the horizontal projection of the shot, 2 blocks
                    // past the aim point.
                    Vfx.telegraphLine(l, groundAt(l, lanceFrom), flat(d), d.method_37267() + 2, 1.2, 11, pal());
                    Vfx.chargeUp(l, core(), pal(), 11);
                })
                .hit((b, l, t, i) -> {
                    class_243 d = lanceTo.method_1020(lanceFrom);
                    // A near-zero vector means no aim was set, so no beam is fired.
                    if (d.method_1027() < 1e-4) return;
                    class_243 dir = d.method_1029();
                    // Ray-casts from the muzzle 4 blocks past the aim point; end is where that ray
                    // stops, either on a block or at full length.
                    class_243 end = l.method_17742(new class_3959(lanceFrom,
                            lanceFrom.method_1019(dir.method_1021(d.method_1033() + 4)),
                            class_3959.class_3960.field_17558,
                            class_3959.class_242.field_1348, this)).method_17784();
                    Vfx.beam(l, lanceFrom, end, pal(), 0.55, 8);
                    Vfx.impact(l, end, pal(), 0.8);
                    class_1282 src = method_48923().method_48815(this, this);
                    // The victim query is a sphere around the beam midpoint with radius half the
                    // beam plus 2, then crosses() keeps only boxes the segment touches, padded by
                    // 0.4.
                    double reach = lanceFrom.method_1022(end) * 0.5 + 2;
                    for (class_1309 e : BossFx.victims(l, this, lanceFrom.method_35590(end, 0.5), reach))
                        if (crosses(e, lanceFrom, end, 0.40)) {
                            // Item use is read before the damage call so the punish bonus depends
                            // on what the victim was doing when hit.
                            boolean using = e.method_6115();
                            if (e.method_64397(l, src, dmg(20))) {
                                // A hit victim that was using an item has its use stopped, and a
                                // player is marked for 100 ticks.
                                if (using) { e.method_6021(); if (e instanceof class_3222 p) markTarget(p, 100); }
                                e.method_37222(new class_1293(class_1294.field_5909, 60, 1), this);
                                e.method_5639(4f);
                            }
                        }
                }));

        // anti-air: homing bolts that knock fliers out of the sky
        a.add(BossAction.of("pyroclast_flak", 1.6, 0.6, 0.8, 1.0, 1.2)
                .range(0, 40).cooldown(120).weight(4).tags("ranged anti_air")
                .telegraph(0, 0.6)
                .utility((b, t, c) -> c.targetFlying || c.targetAirborne ? 1.0f : 0.1f)
                .start((b, l, t, i) -> Vfx.chargeUp(l, local(0, 5.5, 0), pal(), 12))
                .hit((b, l, t, i) -> {
                    // Four anti-air bolts; utility is 1.0 against flying or airborne targets and
                    // 0.1 otherwise.
                    if (t == null) return;
                    // Alternates hands 1.25 blocks to either side by hit index.
                    class_243 hand = local(1.0, 5.3, i % 2 == 0 ? 1.25 : -1.25);
                    class_243 aim = predict(t, 12).method_1031(0, t.method_17682() * 0.5, 0);
                    class_243 d = aim.method_1020(hand);
                    // Falls back to straight up when the aim point sits on the hand, avoiding
                    // normalising a zero vector.
                    class_243 dir = d.method_1027() < 1e-4 ? new class_243(0, 1, 0) : d.method_1029();
                    // Homing strength 0.12, 2.5-block area, 60-tick life; tracked with flak true
                    // so tickShots applies its knock-down.
                    BossBolt bolt = BossBolt.shoot(l, this, BossBolt.Style.METEOR, hand,
                                    dir.method_1021(1.3), dmg(12))
                            .homing(t, 0.12)
                            .aoe(2.5).life(60);
                    shots.add(new Shot(bolt, true, 2.5));
                    Vfx.flare(l, hand, pal().core(), 1.2, 5);
                    Vfx.streaks(l, hand, dir, pal(), 5);
                }));
    }

    // --- area ----------------------------------------------------------------
    private void area(List<BossAction> a) {
        // Phase 1+ ring around himself; anyTarget and utility 1.5 when two or more surround him.
        a.add(BossAction.of("hellfire_ring", 2.6, 1.3)
                .range(0, 14).cooldown(240).weight(8).phase(1).tags("aoe")
                .superArmor().anyTarget()
                .telegraph(0, 1.3).utility((b, t, c) -> c.surroundCount >= 2 ? 1.5f : 1.0f)
                .start((b, l, t, i) -> {
                    Vfx.telegraphCircle(l, method_73189(), 16, 26, pal());
                    Vfx.runeCircle(l, method_73189(), 4, pal(), 26, 0.08f, Vfx.Rune.SOLAR);
                })
                .tick((b, l, t, n) -> {
                    // Odd ticks 5 to 21 draw nine arcs, each rotated by 22° times the tick.
                    if (n >= 5 && n <= 21 && n % 2 == 1)
                        Vfx.slashArc(l, local(0, 2.5, 0), method_36454() + n * 22, 0f, 3.5, pal(), 90f);
                })
                .hit((b, l, t, i) -> {
                    // Centre captured at hit time; the scheduled waves reuse it, so they erupt
                    // where the first did even if he has moved.
                    class_243 c = method_73189();
                    Vfx.nova(l, c, pal(), 5);
                    Vfx.heavyImpact(l, c, pal(), 1);
                    // Wave of radius 16 that deals 30 damage.
                    BossFx.wave(l, this, c, 16, 13, 30f, class_2398.field_11240, 1.2, true);
                    // Phase 2 adds a second wave 12 ticks later at 28 damage; phase 3 adds a third
                    // at 24 ticks (26 damage) with its telegraph drawn at 12 ticks.
                    if (phase() >= 2) {      // P2+: a second wave follows
                        Vfx.telegraphCircle(l, c, 16, 12, pal());
                        schedule(12, () -> BossFx.wave(l, this, c, 16, 13, 28f, class_2398.field_11240, 1.2, true));
                    }
                    if (phase() >= 3) {
                        schedule(12, () -> Vfx.telegraphCircle(l, c, 16, 12, pal()));
                        schedule(24, () -> BossFx.wave(l, this, c, 16, 13, 26f, class_2398.field_11240, 1.2, true));
                    }
                }));

        // obsidian_carapace: a shield that burns attackers while it holds
        a.add(BossAction.of("obsidian_carapace", 2.0, 1.0)
                .range(0, 40).cooldown(600).weight(5).anyTarget().tags("defensive")
                .when((b, t) -> !b.warded())
                .utility((b, t, c) -> c.recentDamage > 0.04f ? 1.5f : 0.6f)
                .start((b, l, t, i) -> {
                    // Only offered while b.warded() is false; utility is 1.5 after recent damage
                    // above 0.04.
                    Vfx.gather(l, local(0.7, 3.6, 0), pal(), 4, 20);
                    Vfx.runeCircle(l, method_73189(), 3.5, pal(), 20, -0.05f, Vfx.Rune.SOLAR);
                })
                .hit((b, l, t, i) -> {
                    // Shield worth 12% of method_6063() for 200 ticks; carapaceTicks opens the
                    // thorns window, which the tick hook closes early once the shield is gone.
                    shield(method_6063() * 0.12f, 200);
                    carapaceTicks = 200;
                    Vfx.shieldBubble(l, method_73189().method_1031(0, 2.5, 0), 3.4, OBSIDIAN, 200);
                    // Pushes anything within 4.5 blocks away as the shell forms.
                    BossFx.knockback(l, this, method_73189(), 4.5, 1.4);
                    Vfx.auraRing(l, method_73189(), pal(), 3.5);
                    Vfx.shards(l, local(0.6, 3.6, 0), CRUST, 20, 0.30);
                }));

        // forge_call: summon minions, only while there is room for them
        a.add(BossAction.of("forge_call", 2.4, 1.2)
                .range(0, 40).cooldown(700).weight(5).phase(1).anyTarget().tags("summon")
                .when((b, t) -> b.method_73183() instanceof class_3218 sl
                        && minionCount(sl) < MAX_MINIONS - 1)
                .start((b, l, t, i) -> Vfx.chargeUp(l, local(0.8, 3.8, 0), pal(), 24))
                .hit((b, l, t, i) -> {
                    // Phase 1+ summon, offered only when fewer than MAX_MINIONS - 1 (5) minions
                    // are near.
                    BossFx.knockback(l, this, method_73189(), 5, 1.3);
                    Vfx.nova(l, method_73189(), pal(), 6);
                    // imps scale with phase; brutes join from P2
                    summonAdds(l, 1 + phase(), Math.max(0, phase() - 1));
                }));
    }

    // --- brand ---------------------------------------------------------------
    private void brand(List<BossAction> a) {
        // two strokes; he re-aims between them
        a.add(BossAction.of("brand_cleave", 2.0, 0.75, 1.35)
                .range(0, 7.5).cooldown(110).weight(13).phase(2).tags("melee").lockFacing()
                .telegraph(0, 1.35).advance(0.45, 0.72, 0.20).advance(1.1, 1.3, 0.14)
                .combo("brand_execution", 0.35f)
                .start((b, l, t, i) -> {
                    // Two strokes at 0.75 and 1.35 s; phase 2+ and chains into brand_execution.
                    aim(t, 15);
                    class_243 c = core();
                    Vfx.flare(l, c, pal().core(), 2, 6);
                    Vfx.sparks(l, c, pal().glow(), 12, 0.30, 0.16);
                    Vfx.telegraphCone(l, local(1.2, 0, 0), method_36454(), 85f, 7.5, 15, pal());
                })
                .tick((b, l, t, n) -> {
                    // Tick 32 throws sparks and embers from the left side.
                    if (n == 32) {
                        class_243 h = local(1.15, 4.0, -2.6);
                        Vfx.sparks(l, h, pal().glow(), 10, 0.25, 0.15);
                        Vfx.embers(l, h, pal().core(), 8, 0.8);
                    }
                })
                .hit((b, l, t, i) -> {
                    // Between the strokes he turns toward the target's 12-tick prediction through
                    // method_15388 with a 40 argument, and a new cone is drawn for the second
                    // stroke.
                    if (i == 0) {   // first stroke, then turn toward the target for the second
                        BossFx.strike(l, this, 7.5, 85f, 26f, 1.4);
                        BossFx.cone(l, this, 7.5, 85f, e -> e.method_5639(4f));
                        Vfx.slashArc(l, local(0, 3.2, 0), method_36454(), 0f, 0f, 7.5, pal(), -200f);
                        if (t != null)
                            turnTo(class_3532.method_15388(method_36454(), yawTo(predict(t, 12)), 40f));
                        Vfx.telegraphCone(l, local(0.7, 0, 0), method_36454(), 85f, 7.5, 12, pal());
                    } else {        // second stroke
                        // Second stroke: slightly less damage, more push.
                        BossFx.strike(l, this, 7.5, 85f, 24f, 1.6);
                        BossFx.cone(l, this, 7.5, 85f, e -> e.method_5639(4f));
                        Vfx.slashArc(l, local(0, 3.0, 0), method_36454(), -10f, -35f, 7.5, pal(), 200f);
                    }
                }));

        // Phase 2+ slam and line strike reaching 16 blocks, with super armor; utility is 1.3
        // against a blocking target.
        a.add(BossAction.of("brand_execution", 2.4, 1.1)
                .range(0, 16).cooldown(180).weight(9).phase(2).tags("melee aoe")
                .superArmor().lockFacing()
                .telegraph(0, 1.1).utility((b, t, c) -> c.targetBlocking ? 1.3f : 1.0f)
                .start((b, l, t, i) -> {
                    aim(t, 22);
                    // Origin and heading fixed at start; the hit reuses them so it follows the
                    // 18-block telegraph.
                    execFrom = method_73189();
                    execDir = ahead();
                    Vfx.telegraphLine(l, execFrom, execDir, 18, 3, 22, pal());
                    Vfx.chargeUp(l, local(0.2, 7.0, 0), pal(), 22);
                })
                .hit((b, l, t, i) -> {
                    // a slam at 5 blocks, then a line strike along the telegraph
                    class_243 at = groundAt(l, execFrom.method_1019(execDir.method_1021(5)));
                    // Victims gathered before the slam so the line strike can skip them.
                    List<class_1309> slammed = BossFx.victims(l, this, at, 3);
                    BossFx.slam(l, this, at, 3, 42f, 1.4);
                    // the line skips whoever the slam already hit
                    class_243 segA = execFrom.method_1019(execDir.method_1021(2));
                    class_243 segB = execFrom.method_1019(execDir.method_1021(18));
                    class_1282 src = method_48923().method_48812(this);
                    // The query sphere centred 10 blocks out with radius 10 covers the whole 2 to
                    // 18 block line.
                    for (class_1309 e : BossFx.victims(l, this, execFrom.method_1019(execDir.method_1021(10)), 10)) {
                        // Also skips victims more than 3 blocks above or below the origin's
                        // height.
                        if (slammed.contains(e) || Math.abs(e.method_23318() - execFrom.field_1351) > 3) continue;
                        // 2.25 is 1.5 squared: only victims within 1.5 blocks of the line
                        // horizontally are hit.
                        if (segDistSqr(e.method_23317(), e.method_23321(), segA, segB) > 2.25) continue;
                        // Refused damage skips the launch and the method_5639(5f) call.
                        if (!e.method_64397(l, src, dmg(34))) continue;
                        e.method_5762(0, 1, 0); e.field_6037 = true; e.method_5639(5f);
                    }
                    Vfx.heavyImpact(l, at, pal(), 1.5);
                    Vfx.groundCrack(l, at, 3.5, pal());
                    // pillars run down the line one tick apart
                    for (int k = 0; k < 8; k++) {
                        // Pillars at 4, 6, ..., 18 blocks; each lambda captures its own p, and
                        // pillar k is delayed k ticks so they ripple outward.
                        class_243 p = groundAt(l, execFrom.method_1019(execDir.method_1021(4 + 2 * k)));
                        schedule(k, () -> Vfx.pillar(l, p, pal(), 5, 1.0));
                    }
                    // Phase 3 leaves a SEAM hazard along the struck line for 120 ticks.
                    if (phase() >= 3)
                        addHazard(l, SEAM, groundAt(l, segA),
                                groundAt(l, segB), 0.8, 120);
                }));
    }

    // --- ultimates -----------------------------------------------------------
    private void ultimates(List<BossAction> a) {
        // cataclysm: rise, rain meteors on everyone, then crash down on a marked spot
        a.add(BossAction.of("cataclysm", 6.0, 1.0, 2.0, 2.5, 3.0, 3.5, 4.6)
                .range(0, 32).cooldown(900).weight(6).phase(2).anyTarget().tags("ultimate aoe ranged")
                .superArmor().lockFacing()
                .telegraph(0, 4.6)
                .utility((b, t, c) -> c.engagedPlayers >= 2 ? 1.3f : 1.0f)
                .start((b, l, t, i) -> {
                    // Hits: 1.0 s slam and rise, 2.0 to 3.5 s meteor volleys, 4.6 s landing.
                    // groundPt anchors the meteors and the landing clamp, and landAt is cleared
                    // until the 3.5 s hit marks it.
                    groundPt = method_73189();
                    landAt = null;
                    Vfx.chargeUp(l, core(), WHITE_HOT, 20);
                    Vfx.runeCircle(l, method_73189(), 6, pal(), 120, 0.05f, Vfx.Rune.SOLAR);
                    Vfx.telegraphCircle(l, method_73189(), 6, 20, pal());
                })
                .tick((b, l, t, n) -> {
                    // Ticks 21 to 83 step the rise arc; after its 16 ticks, tickArc keeps him
                    // pinned at the top because progress stays at 1.
                    if (n >= 21 && n <= 83) {            // rising / hovering
                        tickArc();
                        if (n % 4 == 0) {
                            Vfx.embers(l, method_73189().method_1031(0, 2.5, 0), pal().core(), 6, 1.4);
                            Vfx.trail(l, method_73189().method_1031(0, 2.5, 0), pal(), 1.6);
                        }
                    } else if (n == 84) {
                        class_243 to = landAt != null ? landAt : groundPt;
                        faceAt(to);
                        startArc(to, 8, 0);        // the descent
                    } else if (n >= 85 && n <= 91) {
                        tickArc();
                        Vfx.trail(l, method_73189().method_1031(0, 2.5, 0), pal(), 1.8);
                    }
                })
                .hit((b, l, t, i) -> {
                    switch (i) {
                        // Hit 0 slams at his feet, records that point as groundPt, then rises.
                        case 0 -> { // slam, then climb as high as the space allows (up to 12)
                            class_243 near = method_73189();
                            BossFx.slam(l, this, near, 6, 20f, 2.0);
                            Vfx.heavyImpact(l, near, pal(), 1.2);
                            groundPt = near;
                            int up = 0;
                            // Tests his box raised by 1 to 12 blocks and stops at the first height
                            // that fails method_8587; up keeps the last height that passed, so a
                            // low ceiling gives a short rise or none.
                            for (int dy = 1; dy <= 12; dy++)
                                if (!l.method_8587(this, method_5829().method_989(0, dy, 0))) break;
                                else up = dy;
                            startArc(near.method_1031(0, up, 0), 16, 0);
                        }
                        // Hit 5 snaps onto the arc target if his box fits, then slams radius 9 for
                        // 58 damage and leaves a large pool.
                        case 5 -> { // landing
                            endArc(l, true);
                            class_243 at = landAt != null ? landAt : method_73189();
                            BossFx.slam(l, this, at, 9, 58f, 2.6);
                            Vfx.heavyImpact(l, at, pal(), 2.5);
                            Vfx.impactFrame(l, at, 24, pal().core(), 0.8f);
                            Vfx.groundCrack(l, at, 8, pal());
                            Vfx.nova(l, at, pal(), 9);
                            addHazard(l, POOL, at, at, 4, 160);
                        }
                        // Hits 1 to 4 each drop one meteor on every engaged player's 20-tick
                        // prediction, plus extras near groundPt.
                        default -> {    // meteor volley: one per player plus extras around the start point
                            for (class_3222 p : engaged())
                                meteor(l, groundAt(l, predict(p, 20)), 20, 26f, 3.5, true);
                            // Two extra meteors per volley, three in phase 3, each 2 to 14 blocks
                            // from groundPt.
                            int extra = phase() >= 3 ? 3 : 2;
                            for (int k = 0; k < extra; k++)
                                meteor(l, BossFx.around(l, this, groundPt, 2.0, 14.0), 20, 26f, 3.5, true);
                            Vfx.flare(l, core(), pal().core(), 3, 6);
                            // Hit 4, the last volley, also fixes the landing spot.
                            if (i == 4) {
                                // mark the landing spot, at most 20 blocks from the start
                                class_243 at = t != null ? groundAt(l, predict(t, 22)) : groundPt;
                                class_243 d = at.method_1020(groundPt);
                                // Clamped horizontally to 20 blocks from groundPt: a prediction 30
                                // blocks away is pulled back to 20 along the same heading.
                                if (d.method_37267() > 20) at = groundAt(l, groundPt.method_1019(flat(d).method_1021(20)));
                                // Falls back to groundPt when BossFx.safeGround rejects the spot.
                                landAt = BossFx.safeGround(l, at, 4) ? at : groundPt;
                                Vfx.telegraphCircle(l, landAt, 9, 22, pal());
                            }
                        }
                    }
                })
                .end((b, l, t, i) -> { if (i == -2) endArc(l, false); }));

        // heart_of_the_volcano: pulls everyone in, then a huge burst
        a.add(BossAction.of("heart_of_the_volcano", 4.5, 3.4)
                .range(0, 18).cooldown(800).weight(8).phase(3).anyTarget().tags("ultimate aoe")
                .superArmor().lockFacing()
                .telegraph(0, 3.4)
                .start((b, l, t, i) -> {
                    // Phase 3 pull-and-burst, hit at 3.4 s (tick 68); the 68-tick telegraph and
                    // charge-up end as it fires.
                    Vfx.telegraphCircle(l, method_73189(), 16, 68, pal());
                    Vfx.chargeUp(l, core(), WHITE_HOT, 68);
                })
                .tick((b, l, t, n) -> {
                    if (n == 12) Vfx.vortex(l, method_73189(), 16, 9, pal(), 50);
                    // Even ticks 12 to 60 apply 25 pulls toward him with strength 0.09 over radius
                    // 20.
                    if (n >= 12 && n <= 60 && n % 2 == 0) {
                        BossFx.pull(l, this, method_73189(), 20, 0.09);
                    }
                    if (n == 60) Vfx.flash(l, method_73189(), 32, 0xFFF4D0, 0.30f);
                })
                .hit((b, l, t, i) -> {
                    class_243 c = method_73189();
                    // Victims captured before the slam so all of them get method_5639(8f)
                    // afterward.
                    List<class_1309> burnt = BossFx.victims(l, this, c, 16);
                    BossFx.slam(l, this, c, 16, 64f, 2.6);
                    for (class_1309 e : burnt) e.method_5639(8f);
                    Vfx.nova(l, c, WHITE_HOT, 16);
                    Vfx.heavyImpact(l, c, pal(), 3.0);
                    Vfx.impactFrame(l, c, 32, 0xFFF4D0, 1.0f);
                    Vfx.pillar(l, c, pal(), 24, 3);
                    // k steps by 45° (π/4), placing eight pools on a circle 8 blocks out.
                    for (int k = 0; k < 8; k++) { // ring of pools 8 blocks out
                        double a2 = k * Math.PI / 4;
                        class_243 p = groundAt(l, c.method_1031(Math.cos(a2) * 8, 0, Math.sin(a2) * 8));
                        addHazard(l, POOL, p, p, 2.5, 100);
                    }
                }));

        // final_eruption: growing pulses, then the big blast unless the shell was broken
        a.add(BossAction.of("final_eruption", 7.0, 2.0, 3.5, 5.0, 6.0)
                .range(0, 64).cooldown(12000).weight(0).phase(3).anyTarget().tags("ultimate aoe")
                .superArmor().lockFacing()
                .telegraph(0, 6.0)
                .start((b, l, t, i) -> {
                    // Forced desperation ultimate. It clears any daze, raises the shell flag and a
                    // 6% shield for 140 ticks, and applies buff(140, 0.60, 1.0). Hits at 2.0, 3.5
                    // and 5.0 s are pulses and the 6.0 s hit is the eruption.
                    dazeTicks = 0;
                    finalShell = true;
                    shield(method_6063() * 0.06f, 140);
                    buff(140, 0.60f, 1.0f);
                    Vfx.telegraphCircle(l, method_73189(), 22, 120, WHITE_HOT);
                    Vfx.runeCircle(l, method_73189(), 8, pal(), 140, 0.10f, Vfx.Rune.SOLAR);
                    Vfx.telegraphCircle(l, method_73189(), 8, 40, pal());
                })
                .tick((b, l, t, n) -> {
                    // Gathers on ticks 4, 12, 20, ... while n is below 120, so they stop shortly
                    // before the eruption.
                    if (n < 120 && n % 8 == 4)
                        Vfx.gather(l, core(), pal(), 5, 12);
                })
                .hit((b, l, t, i) -> {
                    class_243 c = method_73189();
                    // Pulse i has radius 8 + 2i and damage 20 + 4i: 8/20, 10/24 and 12/28; the
                    // first two also telegraph the next, 2 blocks larger.
                    if (i < 3) {    // growing pulses
                        double r = 8 + 2 * i;
                        BossFx.slam(l, this, c, r, 20 + 4 * i, 1.6);
                        Vfx.nova(l, c, pal(), r);
                        if (i < 2) Vfx.telegraphCircle(l, c, r + 2, 30, pal());
                    } else {                               // the eruption
                        // finalShell is cleared by shellBroken, so breaking the shield in time
                        // cancels the blast; the end callback clears it too.
                        if (!finalShell) return;   // shell broken: no blast
                        // Radius 22, 70 damage, method_5639(10f) on the captured victims, then ten
                        // pools scattered 3 to 16 blocks out.
                        List<class_1309> burnt = BossFx.victims(l, this, c, 22);
                        BossFx.slam(l, this, c, 22, 70f, 3.0);
                        for (class_1309 e : burnt) e.method_5639(10f);
                        Vfx.impactFrame(l, c, 48, 0xFFFFFF, 1.0f);
                        Vfx.nova(l, c, WHITE_HOT, 22);
                        Vfx.heavyImpact(l, c, pal(), 3.0);
                        Vfx.pillar(l, c, pal(), 30, 4);
                        for (int k = 0; k < 10; k++) {
                            class_243 p = BossFx.around(l, this, c, 3.0, 16.0);
                            addHazard(l, POOL, p, p, 3.0, 200);
                        }
                    }
                })
                .end((b, l, t, i) -> finalShell = false));
    }

    // ===== helpers =====

    /** a point in his local frame: fwd (+ahead), up (+rise), left (+port). */
    private class_243 local(double fwd, double up, double left) {
        // f is his facing and s is the facing turned 90° left, so fwd moves along the look
        // direction and left across it; up is added straight to y without rotation.
        class_243 f = class_243.method_1030(0, method_36454());
        class_243 s = class_243.method_1030(0, method_36454() - 90);
        return method_73189().method_1031(
                f.field_1352 * fwd + s.field_1352 * left, up, f.field_1350 * fwd + s.field_1350 * left);
    }

    /**
     * Horizontal unit vector of the current yaw, zero pitch.
     */
    private class_243 ahead() { return class_243.method_1030(0, method_36454()); }

    /**
     * Chest and mouth anchors in the local frame; mouth sits 0.8 further forward and 0.1 lower
     * than the chest.
     */
    private class_243 core() { return local(1.0, 3.3, 0); }   // chest
    private class_243 mouth() { return local(1.8, 3.2, 0); }  // jaw level

    /** ground below a point, or the point itself if none is found. */
    private static class_243 groundAt(class_3218 level, class_243 p) {
        // Searches from 2 blocks above p, so points slightly inside raised ground still resolve;
        // when BossFx.ground finds nothing, p is returned unchanged.
        class_243 g = BossFx.ground(level, p.field_1352, p.field_1351 + 2, p.field_1350);
        return g != null ? g : p;
    }

    /** horizontal unit vector of 'v' (degenerate → +z). */
    private static class_243 flat(class_243 v) {
        // Drops y and normalises; below 1e-6 squared length it returns +z instead of dividing by
        // near zero.
        class_243 h = new class_243(v.field_1352, 0, v.field_1350);
        return h.method_1027() < 1e-6 ? new class_243(0, 0, 1) : h.method_1029();
    }

    /** a ground point randomly offset by up to ±r on each axis from 'at'. */
    private class_243 jitter(class_3218 level, class_243 at, double r) {
        // Each axis gets a uniform offset in [-r, r], so the spread is a square, not a circle, and
        // the result is dropped to the ground.
        return groundAt(level, at.method_1031(
                (method_59922().method_43058() * 2 - 1) * r, 0,
                (method_59922().method_43058() * 2 - 1) * r));
    }

    /**
     * Prefers the point fixed at move start and computes a fresh spot fwd blocks ahead only when
     * none was stored.
     */
    private class_243 slamPoint(class_3218 level, double fwd) {
        return slamAt != null ? slamAt : groundAt(level, local(fwd, 0, 0));
    }

    /**
     * The horizontal angle from method_15349(dz, dx) is converted from radians with the 57.29…
     * factor and shifted by -90 into the yaw convention used by method_36454.
     */
    private float yawTo(class_243 p) {
        return (float) (class_3532.method_15349(
                p.field_1350 - method_23321(), p.field_1352 - method_23317()) * 57.2957763671875) - 90;
    }

    private void turnTo(float yaw) {
        // Sets all three yaw values together so the body, head and facing used by local() agree
        // within the same tick.
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
    }

    private void faceAt(class_243 p) {
        // Within 0.01 squared blocks horizontally the bearing is undefined, so the yaw is left as
        // is.
        double dx = p.field_1352 - method_23317(), dz = p.field_1350 - method_23321();
        if (dx * dx + dz * dz > 1e-4)
            turnTo(yawTo(p));
    }

    private void aim(@Nullable class_1309 t, double lead) {
        // A null target leaves the facing unchanged.
        if (t != null) faceAt(predict(t, lead));
    }

    private @Nullable class_3222 randomEngaged() {
        // Uniform pick among engaged players; null when the list is empty.
        List<class_3222> list = engaged();
        return list.isEmpty() ? null : list.get(method_59922().method_43048(list.size()));
    }

    /** nearest visible engaged player mid item use (of the listed use animations), within 32; null if none. */
    private @Nullable class_3222 punishTarget() {
        class_3222 best = null;
        // 1024 is 32 squared and method_5858 is squared, so only players within 32 blocks qualify.
        double bestD = 1024.0;
        for (class_3222 p : engaged()) {
            // Players not using an item are skipped before the item's use animation is read.
            if (!p.method_6115()) continue;
            class_1839 anim = p.method_6030().method_7976();
            boolean punishable = anim == class_1839.field_8950
                    || anim == class_1839.field_8946
                    || anim == class_1839.field_8953
                    || anim == class_1839.field_8947
                    || anim == class_1839.field_8951
                    || anim == class_1839.field_63380;
            if (!punishable) continue;
            double d = p.method_5858(this);
            // Keeps the nearest qualifying player that method_6057 reports as visible.
            if (d < bestD && method_6057(p)) { best = p; bestD = d; }
        }
        return best;
    }

    /** live RealmMobs within 32, cached for 20 ticks. */
    private int minionCount(class_3218 level) {
        // Refreshes after 20 ticks or when minionTick is ahead of the tick counter, as after a
        // counter reset; summonAdds' -100 sentinel hits the first case.
        if (field_6012 - minionTick >= 20 || minionTick > field_6012) {
            minionTick = field_6012;
            // Counts only RealmMob entities that pass method_5805 inside his box grown by 32
            // blocks.
            minionCache = level.method_8390(RealmMob.class, method_5829().method_1014(32),
                    class_1309::method_5805).size();
        }
        return minionCache;
    }

    /** summon minions, trimmed to the minion cap; brutes take room first. */
    private void summonAdds(class_3218 level, int imps, int brutes) {
        // Resets first so the room calculation uses a live count rather than a cached one.
        minionTick = -100;          // force a fresh count
        // Free slots under MAX_MINIONS, never negative: with 4 minions, room is 2.
        int room = Math.max(0, MAX_MINIONS - minionCount(level));
        // Brutes fill room first and imps take what is left: room 2 with 3 imps and 1 brute spawns
        // 1 brute and 1 imp.
        int b = Math.min(brutes, room);
        int n = Math.min(imps, room - b);
        if (b > 0) BossFx.summonMinions(level, this, RealmMobs.type("magma_brute"), b, 7, null, m -> {});
        if (n > 0) BossFx.summonMinions(level, this, RealmMobs.type("cinder_imp"), n, 9, null, m -> {});
        // Reset again so the next query counts the minions just spawned.
        minionTick = -100;
    }

    /** break a blocker's guard: disable the blocking item for {@code seconds}
     *  and stop the item use. */
    private static void breakGuard(class_3218 level, class_1309 e, float seconds) {
        // Works on the stack from method_62821 and returns when there is none.
        class_1799 stack = e.method_62821();
        if (stack == null) return;
        class_10707 blocks = stack.method_58694(class_9334.field_56396);
        // Only stacks carrying the field_56396 component get method_67200 with the disable time.
        if (blocks != null) blocks.method_67200(level, e, seconds, stack);
        if (e instanceof class_1657 p) {
            // Players also get an item cooldown on the stack in ticks: 5 seconds becomes 100.
            p.method_7357().method_62835(stack, Math.round(seconds * 20));
        }
        // Stops an ongoing item use so the guard drops immediately.
        if (e.method_6115()) e.method_6021();
        Vfx.shards(level, e.method_73189().method_1031(0, 1.2, 0), 0xD8D8D8, 12, 0.4);
        Vfx.glint(level, e.method_73189().method_1031(0, 1.4, 0), 0xFFFFFF, 1.2);
    }

    /** leap landing: the target's predicted spot, at most 26 blocks away,
     *  else the target's own position if the ground there is unsafe. */
    private class_243 leapTarget(class_3218 level, @Nullable class_1309 t) {
        // Without a target he lands where he stands.
        if (t == null) return method_73189();
        class_243 at = groundAt(level, predict(t, 22));
        class_243 d = at.method_1020(method_73189());
        // Beyond 26 blocks the spot is pulled back to 26 along the same horizontal heading.
        if (d.method_37267() > 26)
            at = groundAt(level, method_73189().method_1019(flat(d).method_1021(26)));
        // An unsafe landing falls back to the target's current position, unchecked.
        return BossFx.safeGround(level, at, 4) ? at : t.method_73189();
    }

    /** where to emerge: when surrounded, 9+ blocks from the players' centroid;
     *  otherwise at or around the target. */
    private class_243 diveSpot(class_3218 level, @Nullable class_1309 t) {
        // When three or more surround him, he emerges away from the group instead of on a single
        // target.
        if (ctx().surroundCount >= 3) {
            class_243 sum = class_243.field_1353;
            int n = 0;
            for (class_3222 p : engaged())
                if (p.method_5858(this) < 64) { sum = sum.method_1019(p.method_73189()); n++; }
            class_243 c = n > 0 ? sum.method_1021(1.0 / n) : method_73189();
            // Up to six random points 10 to 14 blocks from the centroid; a point is accepted at 9
            // or more blocks (81 squared) if his box fits and the ground is safe.
            for (int k = 0; k < 6; k++) {
                class_243 p = BossFx.around(level, this, c, 10, 14);
                if (p.method_1025(c) >= 81 && fitsAt(level, p)) return p;
            }
        } else if (t != null) {
            // Tries the target's 22-tick prediction first, then up to four spots 2 to 4.5 blocks
            // around the target.
            class_243 at = groundAt(level, predict(t, 22));
            if (fitsAt(level, at)) return at;
            for (int k = 0; k < 4; k++) {
                class_243 p = BossFx.around(level, this, t.method_73189(), 2, 4.5);
                if (fitsAt(level, p)) return p;
            }
        }
        // When every try fails he emerges where he dove.
        return method_73189();
    }

    /** his box fits at the point and the ground there is safe. */
    private boolean fitsAt(class_3218 level, class_243 at) {
        // Moves his current box by the offset to the point and requires method_8587 to pass there,
        // plus BossFx.safeGround within 3.
        return level.method_8587(this, method_5829().method_997(at.method_1020(method_73189())))
                && BossFx.safeGround(level, at, 3);
    }

    /** charge contact: hit each victim once and throw it to the side. */
    private void chargeContact(class_3218 level) {
        // Contact sphere of radius 2.4 centred 1.6 blocks ahead at chest height.
        class_243 head = local(1.6, 1.5, 0);
        // Horizontal perpendicular of the frozen charge heading; the sign of a victim's offset
        // along it says which side to throw it.
        class_243 perp = new class_243(-chargeDir.field_1350, 0, chargeDir.field_1352);
        class_1282 src = method_48923().method_48812(this);
        for (class_1309 e : BossFx.victims(level, this, head, 2.4)) {
            // A victim already in hitIds, or one that refuses damage, is skipped; the id stays
            // recorded either way.
            if (!hitIds.add(e.method_5628()) || !e.method_64397(level, src, dmg(24))) continue;
            double side = ((e.method_23317() - method_23317()) * perp.field_1352
                    + (e.method_23321() - method_23321()) * perp.field_1350) >= 0 ? 1 : -1;
            // Throw is 1.6 sideways plus 0.6 along the charge and 0.6 up, so victims are knocked
            // clear of his path instead of carried along.
            e.method_5762(perp.field_1352 * 1.6 * side + chargeDir.field_1352 * 0.6, 0.6,
                    perp.field_1350 * 1.6 * side + chargeDir.field_1350 * 0.6);
            e.field_6037 = true;
            e.method_5639(4f);
            Vfx.impact(level, e.method_73189().method_1031(0, e.method_17682() * 0.5, 0), pal(), 0.8);
        }
    }

    /** a gravity-lobbed shot landing on 'aimAt' after 'ticks'. */
    private void lob(class_3218 level, class_243 hand, class_243 aimAt, int ticks) {
        // The formula assumes GRAVITY is subtracted from vertical speed before each of the ticks
        // moves.
        final double GRAVITY = 0.05;
        // Aims 0.3 below the target point so the shot meets the ground rather than stopping above
        // it.
        class_243 d = aimAt.method_1031(0, -0.3, 0).method_1020(hand);
        // Horizontal speed covers the distance evenly; vertical speed adds back the total drop
        // g·T(T+1)/2. For T = 20 and a drop of 4: (-4 + 0.05·210)/20 = 0.325.
        class_243 vel = new class_243(d.field_1352 / ticks,
                (d.field_1351 + GRAVITY * ticks * (ticks + 1) / 2.0) / ticks, d.field_1350 / ticks);
        // Life is the flight time plus 20 ticks of margin.
        BossBolt bolt = BossBolt.shoot(level, this, BossBolt.Style.METEOR, hand, vel, dmg(16))
                .gravity(GRAVITY).aoe(2.2).life(ticks + 20);
        shots.add(new Shot(bolt, false, 2.2));
        Vfx.telegraphCircle(level, aimAt, 2.2, ticks, pal());
        Vfx.flare(level, hand, pal().core(), 1.3, 5);
        Vfx.sparks(level, hand, pal().glow(), 8, 0.25, 0.15);
    }

    /** does the entity's box, grown by {@code pad}, contain 'a' or cross the segment a–b. */
    private static boolean crosses(class_1309 e, class_243 a, class_243 b, double pad) {
        class_238 box = e.method_5829().method_1014(pad);
        // True when a is inside the padded box or the segment from a to b clips it.
        return box.method_1006(a)
                || box.method_992(a, b).isPresent();
    }

    /** horizontal squared distance from (px, pz) to the segment a–b. */
    private static double segDistSqr(double px, double pz,
                                     class_243 a, class_243 b) {
        // Projects the point onto the segment, clamps the parameter to [0, 1], and returns the
        // squared horizontal gap.
        double dx = b.field_1352 - a.field_1352, dz = b.field_1350 - a.field_1350;
        double len = dx * dx + dz * dz;
        // For a = (0,0), b = (10,0) and p = (5,1), t is 0.5 and the result is 1. A degenerate
        // segment uses t = 0, the distance to a.
        double t = len < 1e-6 ? 0 : class_3532.method_15350(((px - a.field_1352) * dx + (pz - a.field_1350) * dz) / len, 0, 1);
        double ex = a.field_1352 + dx * t - px, ez = a.field_1350 + dz * t - pz;
        return ex * ex + ez * ez;
    }

    /** start a server-moved arc to 'to' over {@code ticks}, peaking {@code apex} above the line. */
    private void startArc(class_243 to, int ticks, double apex) {
        // Records the start, target and shape, then calls method_5875(true) and stops the current
        // path so pathing does not fight the arc.
        arcFrom = method_73189();
        arcTo = to;
        arcTick = 0;
        arcLen = Math.max(1, ticks);
        arcApex = apex;
        arcActive = true;
        method_5875(true);
        method_5942().method_6340();
    }

    /** one tick of the arc; speed is capped at 3 blocks per tick. */
    private void tickArc() {
        // No-op without an active arc; the caller's tick window decides when steps happen.
        if (!arcActive) return;
        // Progress s clamps at 1, so extra calls past arcLen hold him at the end point.
        double s = Math.min(1, (double) (++arcTick) / arcLen);
        // 4s(1 - s) peaks at 1 when s = 0.5: a 22-tick arc with apex 7 is 7 blocks above the
        // straight line at step 11.
        class_243 p = arcFrom.method_35590(arcTo, s)
                .method_1031(0, arcApex * 4 * s * (1 - s), 0);
        class_243 v = p.method_1020(method_73189());
        // Velocity is the full offset to the next point, clipped to 3 blocks per tick (9 squared);
        // a far target makes him lag behind the curve.
        if (v.method_1027() > 9.0) v = v.method_1029().method_1021(3);
        method_18799(v);
    }

    /** end the arc. {@code snap} moves him onto the target if he fits there;
     *  momentum is damped, and if he ends up stuck he is lifted up to 4 blocks. */
    private void endArc(class_3218 level, boolean snap) {
        // Safe to call repeatedly; only the first call after startArc does anything.
        if (!arcActive) return;
        arcActive = false;
        method_5875(false);
        // Snap only when his box moved to arcTo passes method_8587.
        if (snap && level.method_8587(this, method_5829().method_997(arcTo.method_1020(method_73189()))))
            method_5814(arcTo.field_1352, arcTo.field_1351, arcTo.field_1350);
        class_243 v = method_18798();
        // Keeps 20% of horizontal speed and only downward vertical speed, so he does not slide far
        // or bounce up.
        method_18800(v.field_1352 * 0.2, Math.min(0, v.field_1351), v.field_1350 * 0.2);
        method_38785();
        // If his box is blocked where he ended, the first clear height 1 to 4 blocks up is used;
        // beyond that he stays where he is.
        if (!level.method_8587(this, method_5829())) {
            for (int dy = 1; dy <= 4; dy++)
                if (level.method_8587(this, method_5829().method_989(0, dy, 0))) {
                    method_5814(method_23317(), method_23318() + dy, method_23321());
                    break;
                }
        }
    }

    // --- meteors: server-simulated falls, capped ----------------------------
    private void meteor(class_3218 level, class_243 at, int fall, float dmg, double r, boolean crater) {
        // Requests past 40 active meteors are dropped, with no telegraph or sound.
        if (meteors.size() >= MAX_METEORS) return;
        Vfx.telegraphCircle(level, at, r, fall, pal());
        // Starts 28 blocks above the impact, offset up to 6 blocks each way horizontally, so falls
        // come in at a slant.
        class_243 from = at.method_1031((method_59922().method_43058() - 0.5) * 12, 28,
                (method_59922().method_43058() - 0.5) * 12);
        meteors.add(new Meteor(from, at, field_6012, fall, dmg, r, crater));
        BossSounds.play(level, from, "bolt.meteor.launch", 2.0f, 0.8f);
    }

    private void tickMeteors(class_3218 level) {
        if (meteors.isEmpty()) return;
        List<Meteor> landed = null;
        // Above 10 meteors, trails are drawn only on even ages.
        boolean crowded = meteors.size() > 10;       // halve trail effects when crowded
        Iterator<Meteor> it = meteors.iterator();
        while (it.hasNext()) {
            Meteor m = it.next();
            int age = field_6012 - m.spawn();
            // Landed meteors leave the list inside the loop and are handled after it.
            if (age >= m.fall()) { it.remove(); (landed == null ? landed = new ArrayList<>() : landed).add(m); continue; }
            if (crowded && age % 2 != 0) continue;
            // v is the per-tick step, from-to-at over the fall time; the trail point is the
            // straight-line position at age/fall.
            class_243 v = m.at().method_1020(m.from()).method_1021(1.0 / m.fall());
            Vfx.meteorTrail(level, m.from().method_35590(m.at(), (double) age / m.fall()), v, pal());
        }
        if (landed != null) for (Meteor m : landed) meteorLands(level, m);
    }

    private void meteorLands(class_3218 level, Meteor m) {
        // Slam radius and damage come from the meteor; only crater meteors leave a BURN hazard.
        BossFx.slam(level, this, m.at(), m.r(), m.dmg(), 0.8);
        Vfx.heavyImpact(level, m.at(), pal(), 0.9);
        Vfx.groundCrack(level, m.at(), m.r() * 0.9, pal());
        BossSounds.play(level, m.at(), "bolt.meteor.impact", 2.0f, 0.9f);
        if (m.crater()) addHazard(level, BURN, m.at(), m.at(), 2, 100);
    }

    // --- tracked bolts -------------------------------------------------------
    private void tickShots(class_3218 level) {
        if (shots.isEmpty()) return;
        Iterator<Shot> it = shots.iterator();
        while (it.hasNext()) {
            Shot s = it.next();
            // A removed bolt is dropped from tracking and bursts at its last recorded position.
            if (s.bolt.method_31481()) {
                it.remove();
                // the bolt is gone: ignite what is near its last position
                for (class_1309 e : BossFx.victims(level, this, s.last, s.r + 0.8))
                    e.method_5639(4f);
                // Only lobbed shots, not flak, leave a BURN hazard, and only from phase 2.
                if (!s.flak && phase() >= 2) {
                    class_243 p = groundAt(level, s.last);
                    addHazard(level, BURN, p, p, 1.5, 60);
                }
                continue;
            }
            s.last = s.bolt.method_73189();
            // Non-flak shots only need their position tracked.
            if (!s.flak) continue;
            for (class_3222 p : engaged())   // anti-air: knocks gliding players down
                if (p.method_6128() && p.method_5707(s.last) < 3 * 3) {
                    p.method_66281();
                    p.method_5762(0, -0.6, 0);
                    p.field_6037 = true;
                    Vfx.impact(level, p.method_73189().method_1031(0, 0.9, 0), pal(), 0.7);
                }
        }
    }

    // --- hazard field --------------------------------------------------------
    private void addHazard(class_3218 level, int kind, class_243 start, class_243 end, double r, int ticks) {
        // STEP hazards have their own cap of 8: when full, the first STEP in list order, the
        // oldest, is removed before adding.
        if (kind == STEP) {             // cap footstep hazards: the oldest goes first
            int steps = 0, oldest = -1;
            for (int i = 0; i < hazards.size(); i++)
                if (hazards.get(i).kind() == STEP) { steps++; if (oldest < 0) oldest = i; }
            if (steps >= MAX_STEPS && oldest >= 0) hazards.remove(oldest);
        }
        // Then the global cap of 24 evicts the oldest hazard of any kind.
        if (hazards.size() >= MAX_HAZARDS) hazards.remove(0);
        // born and until use the tick counter; ticks is the lifetime.
        Hazard h = new Hazard(kind, start, end, r, field_6012, field_6012 + ticks);
        hazards.add(h);
        // Each new hazard gets its crack effect right away; tickHazards repeats it every 60 ticks
        // of age.
        crack(level, h);
    }

    private void crack(class_3218 level, Hazard h) {
        if (h.kind() == SEAM) {
            // a crack every ~3.5 blocks along the seam
            double len = h.start().method_1022(h.end());
            // Splits the seam into pieces of at most 3.5 blocks and cracks each midpoint: 22
            // blocks gives 7 pieces at (i + 0.5)/7.
            int n = Math.max(1, (int) Math.ceil(len / 3.5));
            for (int i = 0; i < n; i++)
                Vfx.groundCrack(level, groundAt(level, h.start().method_35590(h.end(), (i + 0.5) / n)), 1.8, pal());
        } else {
            // Round hazards crack once at their centre with their own radius.
            Vfx.groundCrack(level, h.start(), h.r(), pal());
        }
    }

    private void tickHazards(class_3218 level) {
        if (hazards.isEmpty()) return;
        int now = field_6012;
        // Expired hazards go first, so nothing below touches a dead one.
        hazards.removeIf(h -> h.until() <= now);
        Vfx.Palette pal = pal();
        // Damage is dealt only on ticks divisible by 10; src stays null otherwise, which skips the
        // damage loop below.
        class_1282 src = (now % 10 == 0) ? method_48923().method_48815(this, this) : null;  // damage every 10 ticks
        for (Hazard h : hazards) {
            int age = now - h.born();
            // Refreshes the crack every 60 ticks of age, skipping age 0 since addHazard already
            // drew it.
            if (age > 0 && age % 60 == 0) crack(level, h);
            // Each kind shows its ambient effect once every 20 ticks, offset by 10 from its birth.
            if (age % 20 == 10) switch (h.kind()) {
                case POOL -> Vfx.aura(level, h.start(), pal, h.r());
                case SEAM -> {
                    for (int i = 0; i < 2; i++)
                        Vfx.embers(level,
                                h.start().method_35590(h.end(), method_59922().method_43058())
                                        .method_1031(0, 0.2, 0), pal.glow(), 3, 0.5);
                }
                default -> Vfx.embers(level, h.start().method_1031(0, 0.2, 0),
                        pal.glow(), 2, h.r() * 0.6);
            }
            if (src == null) continue;
            // Only engaged players are hurt by hazards; other mobs standing in them are not.
            for (class_3222 p : engaged())
                if (inside(h, p)) {
                    p.method_64397(level, src, dmg(2));
                    p.method_5639(3f);
                    // POOL additionally applies its effect for 30 ticks.
                    if (h.kind() == POOL) p.method_37222(new class_1293(class_1294.field_5909, 30, 0), this);
                }
        }
    }

    private static boolean inside(Hazard h, class_1309 e) {
        // For a seam, the ground height is interpolated at the projected point along the line, so
        // a sloped seam still tests against the right height.
        if (h.kind() == SEAM) {
            double dx = h.end().field_1352 - h.start().field_1352, dz = h.end().field_1350 - h.start().field_1350;
            double len = dx * dx + dz * dz;
            double t = len < 1e-6 ? 0 : class_3532.method_15350(((e.method_23317() - h.start().field_1352) * dx
                    + (e.method_23321() - h.start().field_1350) * dz) / len, 0, 1);
            double gy = h.start().field_1351 + (h.end().field_1351 - h.start().field_1351) * t;
            double dy = e.method_23318() - gy;
            // Vertical band from 1 below to 1.6 above the hazard height, and within r of the line
            // horizontally.
            return dy > -1 && dy < 1.6
                    && segDistSqr(e.method_23317(), e.method_23321(), h.start(), h.end()) <= h.r() * h.r();
        }
        // Round hazards use the same band around the centre height and a horizontal disc of radius
        // r.
        double dy = e.method_23318() - h.start().field_1351;
        double dx = e.method_23317() - h.start().field_1352, dz = e.method_23321() - h.start().field_1350;
        return dy > -1 && dy < 1.6 && dx * dx + dz * dz <= h.r() * h.r();
    }

    // ===== server tick =====

    @Override
    protected void method_5958(class_3218 level) {
        // Runs the base tick first, then does nothing more once method_5805 is false.
        super.method_5958(level);
        if (!method_5805()) return;
        BossFx.current(this);
        // Meteors, shots and hazards advance before the move checks, so they keep updating even
        // while a move is mid-animation.
        tickMeteors(level);
        tickShots(level);
        tickHazards(level);
        // The thorns window ends when its 200 ticks run out or the shield reaches 0, whichever
        // comes first.
        if (carapaceTicks > 0 && (--carapaceTicks <= 0 || shield() <= 0)) carapaceTicks = 0;
        BossAction cur = currentMove();
        // A running move clears any daze, so ownCourse only holds him while he is idle.
        if (dazeTicks > 0 && cur != null) dazeTicks = 0;
        String anim = cur == null ? "" : cur.anim();
        // Arcs belong only to caldera_leap and cataclysm; any other current animation ends the arc
        // without snapping, covering cancelled moves.
        if (arcActive && !anim.equals("caldera_leap") && !anim.equals("cataclysm"))
            endArc(level, false);
        // Likewise submersion only survives while magma_dive plays.
        if (submerged && !anim.equals("magma_dive")) submerged = false;
        // No ambient effects or arena pressure during the intro.
        if (inIntro()) return;
        ambient(level);
        arena(level);
    }

    /** arena pressure: vents (P2+) and meteor rain (P3 / enraged). */
    private void arena(class_3218 level) {
        BossAction cur = currentMove();
        List<class_3222> players = engaged();
        // Arena pressure pauses during phase transition moves, without a current target
        // (method_5968), or with no engaged players.
        if ((cur != null && cur.anim().startsWith("phase_")) || method_5968() == null || players.isEmpty()) return;
        float pace = enraged() ? 0.6f : 1f;
        if (phase() >= 2 && --ventTimer <= 0) {     // vent eruption (P2+)
            // Vents repeat every 160 to 220 ticks, scaled by pace: 200 ticks enraged becomes 120.
            ventTimer = Math.round((160 + method_59922().method_43048(61)) * pace);
            // One vent per player at their 30-tick prediction, matching the 30-tick fuse; phase 3
            // adds one 3 to 12 blocks from the boss.
            for (class_3222 p : players) vent(level, groundAt(level, predict(p, 30)));
            if (phase() >= 3) vent(level, BossFx.around(level, this, method_73189(), 3, 12));
        }
        if (phase() >= 3 || enraged()) {            // meteor rain (P3 / enrage)
            if (--rainTimer <= 0) {
                // Rain drops one non-crater meteor (16 damage, radius 2.5) on a random player
                // every 60 ticks, or 40 when enraged.
                rainTimer = enraged() ? 40 : 60;
                class_3222 p = players.get(method_59922().method_43048(players.size()));
                meteor(level, groundAt(level, predict(p, 24)), 24, 16f, 2.5, false);
            }
        }
    }

    /** warn ring, then a vent blast 30 ticks later. */
    private void vent(class_3218 level, class_243 at) {
        Vfx.telegraphCircle(level, at, 2.2, 30, pal());
        Vfx.groundCrack(level, at, 2, pal());
        // at is captured by the lambda, so the blast fires where it was telegraphed even if the
        // player moves.
        schedule(30, () -> ventBlast(level, at, 2.2, 18f));
    }

    private void ventBlast(class_3218 level, class_243 at, double r, float base) {
        Vfx.pillar(level, at, pal(), 8, 1.2);
        Vfx.explosion(level, at.method_1031(0, 0.5, 0), pal(), 2);
        // Victims captured first so the same set is launched and gets method_5639(4f) after
        // BossFx.hurt.
        List<class_1309> burnt = BossFx.victims(level, this, at, r);
        BossFx.hurt(level, this, at, r, base, null);
        BossFx.launch(level, this, at, r, 1.0);
        for (class_1309 e : burnt) e.method_5639(4f);
    }

    /** idle effects, growing with phase. */
    private void ambient(class_3218 level) {
        // All cadences key off the tick counter, so effects on the same modulus fire together.
        int t = field_6012;
        int ph = phase();
        Vfx.Palette pal = pal();
        if (t % 10 == 0) {
            Vfx.smoke(level, local(-0.25, 4.8, 0.5), pal.smoke(), 2, 0.2, 1.0);
            Vfx.smoke(level, local(-0.25, 4.8, -0.5), pal.smoke(), 2, 0.2, 1.0);
        }
        // Embers every 16 ticks in phase 0, every 8 with twice the count from phase 1.
        if (t % (ph >= 1 ? 8 : 16) == 0)
            Vfx.embers(level, core(), pal.core(), ph >= 1 ? 4 : 2, 0.4);
        if (ph >= 1 && t % 12 == 6) {
            Vfx.flare(level, local(-0.25, 4.95, 0.5), pal.glow(), 0.9, 6);
            Vfx.flare(level, local(-0.25, 4.95, -0.5), pal.glow(), 0.9, 6);
        }
        if (ph >= 2) {
            if (t % 14 == 0) {
                Vfx.flare(level, local(0.2, 5.4, 1.4), pal.core(), 0.7, 6);
                Vfx.flare(level, local(0.2, 5.4, -1.4), pal.core(), 0.7, 6);
            }
            // From phase 2, on ticks ending in 5, one particle at each fist through method_65096.
            if (t % 10 == 5)
                for (int side = -1; side <= 1; side += 2) {
                    class_243 fist = local(0, 1.3, 1.5 * side);
                    level.method_65096(class_2398.field_18304,
                            fist.field_1352, fist.field_1351, fist.field_1350, 1, 0.2, 0.1, 0.2, 0.0);
                }
        }
        if (ph >= 3) {
            if (t % 6 == 0) Vfx.embers(level, method_73189().method_1031(0, 2.5, 0), pal.core(), 5, 1.4);
            if (t % 10 == 0) {             // a glint circling near the head
                // a advances 0.26 radians per tick, sampled every 10, so the head glint moves in a
                // circle of radius 0.9.
                double a = t * 0.26;
                Vfx.glint(level, local(-0.9, 5.25 + Math.sin(a) * 0.9, Math.cos(a) * 0.9), pal.core(), 0.6);
            }
        }
        if (carapaceTicks > 0 && t % 8 == 0)
            Vfx.sparks(level, core(), OBSIDIAN.glow(), 4, 0.2, 0.12);
        // While dodging, a trail segment joins skidFrom to the current position every other tick;
        // otherwise skidFrom tracks him so the first segment starts where the dodge began.
        if (dodging()) {                   // dodge sparks + dash trail
            Vfx.sparks(level, method_73189().method_1031(0, 0.2, 0), pal.glow(), 4, 0.3, 0.15);
            if (t % 2 == 0) { Vfx.dashTrail(level, skidFrom.method_1031(0, 1, 0), method_73189().method_1031(0, 1, 0), pal); skidFrom = method_73189(); }
        } else skidFrom = method_73189();
    }

    // footsteps: smoke at most every 8 ticks; in P3 each step leaves a short-lived hazard
    @Override
    protected void method_5712(class_2338 pos, class_2680 state) {
        // Runs base step handling, then only acts on the server, while alive and out of the intro.
        super.method_5712(pos, state);
        if (!(method_73183() instanceof class_3218 level) || !method_5805() || inIntro()) return;
        // At most one step effect per 8 ticks; a stepTick ahead of the counter, as after a reset,
        // lets the step through.
        if (field_6012 - stepTick < 8 && stepTick <= field_6012) return;
        stepTick = field_6012;
        Vfx.smoke(level, method_73189(), pal().smoke(), 3, 0.9, 1.1);
        // Phase 3 steps leave small STEP hazards for 60 ticks, capped at 8 by addHazard.
        if (phase() >= 3) addHazard(level, STEP, method_73189(), method_73189(), 1.2, 60);
    }

    // ===== visuals =====

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        // A separate "look" controller with 0 transition ticks; it re-evaluates lookAnim and lets
        // setAndContinue continue the clip when it is unchanged.
        controllers.add(new AnimationController<>("look", 0, test -> test.setAndContinue(lookAnim())));
    }

    private RawAnimation lookAnim() {
        // Death and intro clips override the phase layer.
        if (method_29504()) return LOOK_DEATH;
        // The intro pre-sets phase 0 so the first fight frame needs no change.
        if (inIntro()) { lookPhase = 0; look = LOOK[0]; return LOOK_SUMMON; }
        // Phase is clamped to 0..3 to stay inside the arrays.
        int ph = class_3532.method_15340(phase(), 0, 3);
        if (ph != lookPhase) {
            // Moving up a phase plays the transition clip, for example 1 to 2 gives LOOK_IN[2];
            // the first pick or a step back (2 to 1) jumps straight to LOOK[1].
            boolean hard = lookPhase < 0 || ph < lookPhase;   // first or backwards: no transition clip
            lookPhase = ph;
            look = hard ? LOOK[ph] : LOOK_IN[ph];
        }
        return look;
    }

    // ===== overrides =====

    /** stun: cancel the move and arc, stagger, and take extra damage for {@code ticks}. */
    private void daze(class_3218 level, int ticks, float exposure) {
        // Cancels any running move first, otherwise the tick hook would clear dazeTicks on the
        // next tick because a move is still current.
        if (currentMove() != null) cancelMove(level, 10);
        // Also ends any arc and surfacing, so a daze mid-leap or mid-dive leaves him grounded and
        // hittable.
        endArc(level, false);
        submerged = false;
        method_5942().method_6340();
        triggerAnim("action", "stagger");
        dazeTicks = ticks;          // counts down in ownCourse
        // The exposure multiplier is applied for the same number of ticks as the daze.
        buff(ticks, exposure, 1f);
        BossFx.staggerBurst(level, this);
        voice(level, "stagger", 3.5f);
    }

    /**
     * Returning true takes over this tick's behaviour; with no daze left it returns false and
     * normal action selection resumes.
     */
    @Override
    protected boolean ownCourse(class_3218 level, @Nullable class_1309 t) {
        if (dazeTicks <= 0) return false;
        dazeTicks--;
        method_5942().method_6340();
        // Horizontal motion is damped to 30% each tick while vertical motion is kept, so he skids
        // to a stop but still falls.
        method_18799(method_18798().method_18805(0.30, 1.0, 0.30));
        // Wisps above the head every 10 daze ticks.
        if (dazeTicks % 10 == 0)
            Vfx.wisps(level, local(0, 5.4, 0), pal(), 3, 0.9, 12);
        return true;
    }

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        // submerged: only damage carrying the bypass tag gets through
        if (submerged && !source.method_48789(class_8103.field_42242))
            return false;
        // Shield and thorns state are read before the base call, because that call may consume the
        // shield.
        float before = shield();
        boolean thorns = before > 0 && carapaceTicks > 0;
        boolean hit = super.method_64397(level, source, amount);
        // Refused or fatal hits skip the thorns and shield-break handling.
        if (!hit || !method_5805()) return hit;
        class_1297 by = source.method_5529();

        // carapace thorns: burn and hurt a nearby attacker
        if (thorns && by instanceof class_1309 a && a != this && a.method_5805()
                && a.method_5858(this) < 36) {
            a.method_5639(4f);
            // Thorns use a source from method_48818 for dmg(4).
            a.method_64397(level, method_48923().method_48818(this), dmg(4));
            Vfx.sparks(level, a.method_73189().method_1031(0, a.method_17682() * 0.5, 0),
                    pal().glow(), 8, 0.30, 0.16);
        }

        // the shield just broke
        if (before > 0 && shield() <= 0) {
            BossAction cur = currentMove();
            // During final_eruption with the shell flag set, breaking it triggers shellBroken; any
            // other shield break just marks the breaking player for 120 ticks.
            if (finalShell && cur != null && cur.anim().equals("final_eruption"))
                shellBroken(level, by);
            else if (by instanceof class_3222 p) markTarget(p, 120);
        }
        return hit;
    }

    /** the final_eruption shell broke: burst, then a daze. */
    private void shellBroken(class_3218 level, @Nullable class_1297 by) {
        // Cleared before daze so that if the eruption's last hit still fires, it returns early.
        finalShell = false;                 // the eruption's last hit is skipped
        Vfx.explosion(level, core(), pal(), 3);
        // The burst slams radius 6 for 20 damage, then a 60-tick daze at 1.5 exposure cancels the
        // eruption move.
        BossFx.slam(level, this, method_73189(), 6, 20f, 1.2);
        if (by instanceof class_3222 p) markTarget(p, 100);
        daze(level, 60, 1.5f);
    }

    /**
     * Clears every lingering list and flag and closes any arc, so no meteor, hazard or shot acts
     * after this point.
     */
    @Override
    public void method_6078(class_1282 source) {
        super.method_6078(source);
        meteors.clear();
        hazards.clear();
        shots.clear();
        submerged = false;
        dazeTicks = 0;
        carapaceTicks = 0;
        finalShell = false;
        if (method_73183() instanceof class_3218 level) endArc(level, false);
    }

    @Override
    protected void onPhaseChange(class_3218 level, int phase) {
        // The minions arrive 28 ticks after the change: 2 imps, plus 1 brute from phase 2, trimmed
        // to the cap.
        final int brutes = phase >= 2 ? 1 : 0;
        schedule(28, () -> summonAdds(level, 2, brutes));
        // Pushes the vent clock to at least 120 ticks so the first vent does not overlap the
        // transition.
        if (phase >= 2) ventTimer = Math.max(ventTimer, 120);
    }

    @Override
    protected void phaseBurst(class_3218 level, int phase) {
        class_243 c = method_73189();
        // Phase 1 cracks the crust, phase 2 rings eight vents 7 blocks out, and the default case,
        // phase 3, goes white-hot and starts meteor rain after 30 ticks.
        switch (phase) {
            case 1 -> {
                Vfx.explosion(level, local(0.9, 3.6, 0), pal(), 4.0);
                Vfx.shards(level, local(1.0, 3.6, 0), CRUST, 30, 0.6);
                Vfx.nova(level, c, FIRE, 10);
                BossFx.slam(level, this, c, 9, 14f, 2.2);
            }
            case 2 -> {
                Vfx.heavyImpact(level, c, pal(), 2.0);
                Vfx.shards(level, local(0, 4.4, 1.6), OBSIDIAN.glow(), 18, 0.55);
                Vfx.shards(level, local(0, 4.4, -1.6), OBSIDIAN.glow(), 18, 0.55);
                Vfx.shards(level, local(0.8, 5.0, 0), OBSIDIAN.glow(), 12, 0.45);
                Vfx.runeCircle(level, c, 8, pal(), 60, 0.06f, Vfx.Rune.SOLAR);
                for (int i = 0; i < 8; i++) {    // ring of vents 7 blocks out
                    double a = i * Math.PI / 4;
                    // Each vent point is captured per iteration and blasts 16 ticks later,
                    // matching its 16-tick telegraph.
                    class_243 at = groundAt(level, c.method_1031(Math.cos(a) * 7, 0, Math.sin(a) * 7));
                    Vfx.telegraphCircle(level, at, 2, 16, pal());
                    schedule(16, () -> ventBlast(level, at, 2, 16f));
                }
                BossFx.slam(level, this, c, 10, 16f, 2.4);
            }
            default -> {
                Vfx.impactFrame(level, c, 40, WHITE_HOT.core(), 0.9f);
                Vfx.nova(level, c, WHITE_HOT, 14);
                Vfx.pillar(level, c, WHITE_HOT, 20, 2.5);
                BossFx.slam(level, this, c, 12, 18f, 2.8);
                rainTimer = 30;
            }
        }
    }

    @Override
    protected void onStagger(class_3218 level) {
        Vfx.explosion(level, core(), pal(), 2);
        Vfx.smoke(level, core(), pal().smoke(), 10, 1.0, 1.6);
        // The last attacker, if a player, is marked for 160 ticks.
        if (method_6065() instanceof class_3222 p) markTarget(p, 160);
    }

    @Override
    protected void onEnrage(class_3218 level) {
        Vfx.nova(level, method_73189(), WHITE_HOT, 10);
        Vfx.auraRing(level, method_73189(), WHITE_HOT, 4);
        // Rain comes within 40 ticks and the vent clock shrinks by 40%: 200 remaining becomes 120.
        rainTimer = Math.min(rainTimer, 40);
        ventTimer = Math.round(ventTimer * 0.6f);
    }

    @Override
    protected void desperation(class_3218 level) {
        BossAction cur = currentMove();
        // During a phase transition the eruption waits until that move ends plus 2 ticks: length
        // 60 at tick 45 gives 17. Math.max keeps the delay at least 1.
        if (cur != null && cur.anim().startsWith("phase_"))
            schedule(Math.max(1, cur.length() - actionTick() + 2), () -> eruptNow(level));
        else eruptNow(level);
    }

    private void eruptNow(class_3218 level) {
        // Checked because the call may run from a schedule after he has died.
        if (!method_5805()) return;
        forceAction(level, "final_eruption");
        Vfx.impactFrame(level, method_73189(), 40, WHITE_HOT.core(), 0.6f);
    }

    // --- intro ---------------------------------------------------------------
    @Override
    protected void onIntroTick(class_3218 level, int ticksLeft) {
        // e counts elapsed intro ticks from 1 up to 140 as ticksLeft runs down.
        int e = introTicks() - ticksLeft;
        Vfx.Palette pal = pal();
        if (e == 1) {
            // The 139-tick rune circle spans the rest of the intro.
            Vfx.runeCircle(level, method_73189(), 6, pal, 139, 0.03f, Vfx.Rune.SOLAR);
            Vfx.groundCrack(level, method_73189(), 5, pal);
        }
        // Every 3 ticks a method_65096 particle burst and smoke at the feet; every 10 ticks
        // embers.
        if (e % 3 == 0) {
            level.method_65096(class_2398.field_11239,
                    method_23317(), method_23318() + 0.3, method_23321(),
                    3, 1.5, 0.2, 1.5, 0.1);
            Vfx.smoke(level, method_73189().method_1031(0, 0.5, 0), pal.smoke(), 3, 1.6, 1.4);
        }
        if (e % 10 == 0) Vfx.embers(level, method_73189().method_1031(0, 0.5, 0), pal.core(), 10, 2.0);
        // Scripted beats: a burst at 24, two ground impacts at 72 and 84, ash at 98, double flares
        // at 112 and 118, and at 124 a nova that pushes everything within 6 blocks away.
        switch (e) {
            case 24 -> {
                Vfx.explosion(level, method_73189(), pal, 2.0);
                Vfx.shake(level, method_73189(), 32, 0.6, 12);
            }
            case 72 -> Vfx.heavyImpact(level, local(3.7, 0, -0.8), pal, 0.8);
            case 84 -> Vfx.heavyImpact(level, local(3.6, 0, 1.4), pal, 0.8);
            case 98 -> {
                Vfx.smoke(level, method_73189().method_1031(0, 1.5, 0), pal.smoke(), 10, 1.8, 2.0);
                Vfx.debris(level, method_73189().method_1031(0, 2.0, 0), Vfx.Debris.ASH, ASH, 16, 0.3);
            }
            case 112, 118 -> {
                Vfx.flare(level, core(), pal.core(), 2.2, 6);
                Vfx.shake(level, method_73189(), 24, 0.35, 6);
            }
            case 124 -> {
                Vfx.nova(level, method_73189(), pal, 8);
                Vfx.pillar(level, method_73189(), pal, 14, 1.6);
                BossFx.knockback(level, this, method_73189(), 6, 1.2);
            }
            default -> {}
        }
    }

    @Override
    protected void onDeathTick(class_3218 level, int tick) {
        Vfx.Palette pal = pal();
        // Timeline by death tick: burst at 1, random body cracks at 12 to 36, impact at 52, a beam
        // at 64, smoke and ash at 104 to 128, final shatter at 136.
        if (tick == 1) {
            Vfx.explosion(level, core(), pal, 2.0);
            Vfx.impactFrame(level, method_73189(), 32, pal.core(), 0.7f);
        }
        if (tick >= 12 && tick <= 36 && tick % 4 == 0) {   // random cracks on the body
            // Crack points lie inside his box: up to half a width either side and from 0.5 up to
            // 80% of the height plus 0.5.
            class_243 crack = method_73189().method_1031(
                    (method_59922().method_43058() - 0.5) * method_17681(),
                    0.5 + method_59922().method_43058() * method_17682() * 0.8,
                    (method_59922().method_43058() - 0.5) * method_17681());
            Vfx.flare(level, crack, 0xFFFFFF, 1.1, 6);
            Vfx.sparks(level, crack, pal.glow(), 6, 0.25, 0.18);
        }
        if (tick == 52) Vfx.heavyImpact(level, method_73189(), pal, 0.8);
        if (tick == 64) Vfx.beam(level, core(), local(1.0, 24, 0), pal, 0.6, 24);
        if (tick >= 104 && tick <= 128 && tick % 4 == 0) {
            Vfx.smoke(level, method_73189().method_1031(0, 2.0, 0), pal.smoke(), 6, 1.2, 1.6);
            Vfx.debris(level, method_73189().method_1031(0, 2.5, 0), Vfx.Debris.ASH, ASH, 8, 0.2);
        }
        if (tick == 136) {
            Vfx.explosion(level, method_73189().method_1031(0, 1.0, 0), OBSIDIAN, 3);
            Vfx.debris(level, method_73189().method_1031(0, 2.0, 0), Vfx.Debris.ASH, ASH, 30, 0.35);
            Vfx.shards(level, method_73189().method_1031(0, 2.0, 0), CRUST, 30, 0.5);
            Vfx.shake(level, method_73189(), 32, 0.8, 16);
        }
    }

    /**
     * Roar, ambient, hurt and death sounds all come from the shared "pyraxis" set.
     */
    @Override protected class_3414 roarSound() { return SOUNDS.roar(); }

    protected class_3414 method_5994() { return SOUNDS.ambient(); }
    protected class_3414 method_6011(class_1282 source) { return SOUNDS.hurt(); }
    protected class_3414 method_6002() { return SOUNDS.death(); }
}
