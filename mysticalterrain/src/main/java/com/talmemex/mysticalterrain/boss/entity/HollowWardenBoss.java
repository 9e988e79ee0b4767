/*
 * Implements a hovering four-phase boss: defineActions registers every attack as a BossAction
 * whose tick callback telegraphs and plans targets and whose hit callback deals the damage.
 * Planning and hitting talk through shared fields (spot, spots, points, plan, aimFrom/aimDir,
 * nightCenter, verdictCenter), so an action's tick step must run before its hit reads them, and
 * each hit falls back to a point ahead of the boss when nothing was planned. Lasting hazards
 * (cages, chain lines, pyre zones, restless strikes, the hook, piercing bolts, the vigil) live in
 * fields that the tick override method_5958 advances after calling super. clearHazards wipes most
 * of them on phase change, stagger, death or 100 target-less ticks. The damage override adds
 * intangibility, tether breaking and vigil thorns.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossEntities;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.RealmMob;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1259;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_238;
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
import net.minecraft.class_5132;
import net.minecraft.class_8103;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * The Hollow Warden — a hovering keyholder wrapped in shadow. Melee, ranged,
 * summon and ultimate actions unlock across four phases, each with its own
 * visual form.
 */
public class HollowWardenBoss extends MysticalBoss {

    private static final BossSounds S = BossSounds.of("hollow_warden");
    private static final Vfx.Palette PAL = Vfx.Palette.SHADOW;
    private static final Vfx.Palette SOUL = new Vfx.Palette(15138815, 6086911, 1318956).withDebris(Vfx.Debris.ASH);
    private static final Vfx.Palette VIOLET = new Vfx.Palette(16181503, 10514687, 1708080).withDebris(Vfx.Debris.ASH);
    /**
     * Single colour int handed to Vfx.shards for the metal shard effects in phase bursts, guard
     * breaks and the death sequence.
     */
    private static final int IRON = 5920868;
    /** Cap on live shades, hounds and wraiths. */
    private static final int MAX_ADDS = 6;
    /** Telegraph lead on a phase change. */
    private static final int PHASE_LEAD = 27;
    /** Actions whose remaining cooldown is halved on enrage. */
    private static final String[] ENRAGE_HASTE = {"soul_volley", "grasping_dark", "soul_pyre", "penance"};
    /**
     * Key for the form index 0–3: registered with 0 in method_5693, written only through setForm
     * (which clamps and skips unchanged values), and read by form() and the "form" animation
     * controller.
     */
    private static final class_2940<Integer> FORM = class_2945.method_12791(HollowWardenBoss.class,
            class_2943.field_13327);
    /**
     * One looping clip per form, filled by the static block below; indexed by the clamped form so
     * the controller cannot read past the four entries.
     */
    private static final RawAnimation[] FORMS = new RawAnimation[4];
    public static final float WIDTH = 1.4F;
    public static final float HEIGHT = 4.2F;
    public static final boolean FIRE_IMMUNE = false;

    /**
     * Grasping-dark circle; major picks the heavy impact effect instead of the light one.
     */
    private record Spot(class_243 at, double r, boolean major) { }
    /**
     * Chain spoke from a to b; planned spokes carry born and until as 0, lingering copies carry
     * the creation tick and the expiry 100 ticks later.
     */
    private record Line(class_243 a, class_243 b, int born, int until) { }
    /**
     * Restless strike point and the tick at which tickRestless detonates it.
     */
    private record Strike(class_243 at, int when) { }
    /**
     * Pyre zone centre, radius and expiry tick, pulsed by tickZones.
     */
    private record Zone(class_243 at, double r, int until) { }

    /** A penance cage: holds its prisoner near the center until it expires. */
    private static final class Cell {
        final class_243 center;
        final class_1309 who;
        final int until;
        /**
         * Count of pulls applied while the prisoner was outside the cage; every tenth pull also
         * deals damage.
         */
        int tries;

        Cell(class_243 center, class_1309 who, int until) {
            this.center = center;
            this.who = who;
            this.until = until;
        }
    }

    /**
     * Grasping-dark plan: filled by planGrasp at tick 4, read and cleared by grasp, so a hit
     * without a plan does nothing.
     */
    private final List<Spot> spots = new ArrayList<>();
    /**
     * Point list shared by rollcall, penance and soul_pyre: each planner clears and refills it and
     * each matching hit consumes and clears it.
     */
    private final List<class_243> points = new ArrayList<>();
    /**
     * Active penance cages; penance adds one per newly caught foe and tickCells drops expired or
     * invalid ones.
     */
    private final List<Cell> cells = new ArrayList<>();
    /**
     * Life-sentence tethers keyed by UUID so the damage override can break one by attacker id; the
     * values are the live entities that haul and sentence pull.
     */
    private final Map<UUID, class_1309> tethers = new HashMap<>();
    /**
     * Chain spokes planned by planChains and waiting for the hall_of_chains hit; chains turns each
     * into a lingering entry in lines.
     */
    private final List<Line> plan = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();
    private final List<Strike> restless = new ArrayList<>();
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Tick of the last thorns retaliation per player, which spaces thorns at least 10 ticks apart
     * for that player.
     */
    private final Map<UUID, Integer> thornsAt = new HashMap<>();
    /**
     * Safe cells for the verdict's third hit, laid out by planVerdict between the eight spokes.
     */
    private final List<class_243> verdictCells = new ArrayList<>();
    /**
     * Bolts whose path tickPiercing clears each tick; entries leave once the bolt is removed or
     * changes level.
     */
    private final List<BossBolt> piercing = new ArrayList<>();

    /**
     * Single planned ground point used by lock_breaker, false_lock, condemn, gloom_step and
     * headsmans_drop; their hits fall back to a point in front of the boss when it is null.
     */
    private @Nullable class_243 spot;
    private @Nullable class_1309 condemned;
    private @Nullable class_1309 hooked;
    /**
     * Tick the hook landed; tickHook ignores the first 2 ticks after it and gives up 30 ticks
     * after it.
     */
    private int hookStart;
    /**
     * Origin and flattened direction for shackle_lash and phantom_passage, captured at their
     * tick-2 or tick-4 step and read at the hit.
     */
    private class_243 aimFrom = class_243.field_1353;
    private class_243 aimDir = new class_243(0.0, 0.0, 1.0);
    private double passLen;
    /**
     * Endpoints of the last phantom passage blink, recorded by hit 0 so hit 1 can erupt along the
     * same trail.
     */
    private class_243 passStart = class_243.field_1353;
    private class_243 passEnd = class_243.field_1353;
    private class_243 nightCenter = class_243.field_1353;
    private class_243 verdictCenter = class_243.field_1353;
    private double verdictRot;
    private double burstAngle;
    /**
     * Starts far in the past so ultGate returns 1 at once: any tick counter minus -100000 exceeds
     * the 400-tick lockout.
     */
    private int lastUlt = -100000;
    /**
     * Countdown to the next restless volley in the final phase; tickRestless resets it to 0 below
     * phase 3.
     */
    private int restlessTimer;
    /**
     * Remaining iron vigil ticks; while positive and the ward holds, melee attackers take thorns,
     * and reaching 0 triggers the closing slam.
     */
    private int vigilTicks;
    /**
     * While positive, the damage override rejects any source without the bypass tag.
     */
    private int immuneTicks;
    /**
     * Set when desperation arrives during a phase clip; the tick override forces the verdict as
     * soon as the clip ends.
     */
    private boolean verdictPending;
    private int minionCount;
    /**
     * Cached minion count and the tick it was taken; -1000 makes the first minions() call recount.
     */
    private int minionsAt = -1000;
    /**
     * Consecutive ticks without a target; hazards are cleared when it reaches 100.
     */
    private int lonely;
    /**
     * Previous tick's dodging flag, used by dodgeWake to spot the first tick of a dodge.
     */
    private boolean wasDodging;
    private int dodgeWake;
    private class_243 dodgeFrom = class_243.field_1353;

    static {
        // Builds one looping clip per form named with suffix form_0 to form_3.
        for (int i = 0; i < FORMS.length; i++) {
            FORMS[i] = RawAnimation.begin().thenLoop("animation.hollow_warden.form_" + i);
        }
    }

    public static class_5132.class_5133 attributes() {
        return MysticalBoss.bossAttributes(780.0, 14.0, 0.3, 6.0);
    }

    public HollowWardenBoss(class_1299<? extends class_1588> type, class_1937 level) {
        super(type, level, "hollow_warden", class_1259.class_1260.field_5783);
    }

    @Override protected boolean v2() { return true; }
    @Override public float defense() { return 0.42F; }
    @Override public int bossLevel() { return 64; }
    /**
     * Poise scales with the value method_6063 returns, one tenth of it; the vigil and verdict
     * shields use the same base.
     */
    @Override public float poiseMax() { return method_6063() * 0.1F; }

    @Override public int enrageTicks() { return 7200; }
    @Override protected double runSpeed() { return 1.5; }

    @Override protected boolean canDodge() { return true; }
    @Override protected boolean preferBlink() { return true; }
    @Override protected boolean hovers() { return true; }
    @Override protected double hoverHeight() { return 0.6; }
    @Override protected double preferredDistance() { return 4.5; }
    @Override public int introTicks() { return 140; }
    @Override public int deathTicks() { return 140; }

    /**
     * Three thresholds in descending order; the code here treats phase() as 0 to 3 and unlocks
     * actions per phase through .phase and .maxPhase.
     */
    @Override
    protected float[] phaseThresholds() { return new float[]{0.7F, 0.45F, 0.2F}; }

    @Override
    protected boolean immune() { return immuneTicks > 0; }

    @Override
    protected String moveAnim() {
        // Switches to the run clip once the velocity measure passes 0.09, otherwise walk.
        return method_18798().method_37268() > 0.09 ? "run" : "walk";
    }

    /** Shades count as live minions too. */
    @Override
    protected boolean minionsAlive(class_3218 level) {
        // Adds a search for living WardenShade entities in the boss's box grown by 24 blocks on
        // top of whatever the base class counts.
        return super.minionsAlive(level)
                || !level.method_8390(WardenShade.class,
                        method_5829().method_1014(24.0), class_1309::method_5805).isEmpty();
    }

    @Override protected class_3414 roarSound() { return S.roar(); }
    @Override protected class_3414 method_5994() { return S.ambient(); }
    @Override protected class_3414 method_6011(class_1282 source) { return S.hurt(); }
    @Override protected class_3414 method_6002() { return S.death(); }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        // Registers the form key with 0 after super so the base class's tracked values are set up
        // first.
        builder.method_56912(FORM, 0);
    }

    public int form() { return field_6011.method_12789(FORM); }

    private void setForm(int f) {
        // Clamps to 0..3, so setForm(5) stores 3, and writes only on change so the per-tick sync
        // does not rewrite the same value.
        int c = class_3532.method_15340(f, 0, 3);
        if (c != form()) {
            field_6011.method_12778(FORM, c);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        // Controller with transition 8 that keeps playing the clip for the current form; it
        // re-reads form() on every evaluation, so a synced form change swaps the clip.
        controllers.add(new AnimationController<>("form", 8,
                test -> test.setAndContinue(FORMS[class_3532.method_15340(form(), 0, 3)])));
    }

    @Override
    protected void defineActions(List<BossAction> out) {
        // Three-hit flurry: the tick callback gets the action tick t, the hit callback the hit
        // index i, and each hit has its own cone telegraph.
        out.add(BossAction.of("flurry", 1.6, 0.5, 0.8, 1.1).range(0.0, 5.5).cooldown(50).weight(14)
                .tags("melee").advance(0.15, 1.0, 0.1).telegraph(0.1, 1.1)
                .combo("key_cleave", 0.3F)
                .tick((b, level, target, t) -> {
                    // Drops toward the target's height so the boss arrives about when t reaches
                    // 10: at t 4 it covers the remaining gap over 6 ticks, clamped by sink.
                    if (t <= 10) descend(target, 10 - t);
                    // One telegraph per hit: an 8-tick cone for the first and 5-tick cones before
                    // the second and third.
                    if (t == 2) cone(level, 0.0F, 70.0F, 5.0, 8);
                    else if (t == 11 || t == 17) cone(level, 0.0F, 70.0F, 5.0, 5);
                })
                .hit((b, level, target, i) -> {
                    // Later hits pass pierce so rake zeroes field_6008 on victims and the
                    // follow-up swings are not swallowed by the earlier hit.
                    rake(level, 5.0, 70.0F, 0.0F, 14.0F, 0.5, new class_1293(class_1294.field_5920, 40, 0), i > 0);
                    // Arc tilt alternates 45, -45, then 90 degrees across the three hits.
                    Vfx.slashArc(level, chest(), method_36454(), 10.0F, i == 0 ? 45.0F : i == 1 ? -45.0F : 90.0F,
                            4.6, PAL, 150.0F);
                    if (i == 2) Vfx.claw(level, chest(), method_36454(), 20.0F, 4.2, PAL);
                }));

        // Heavy single swing with a 100-degree half-angle; after it the brain may chain into
        // false_lock, gloomwing_rend or lock_breaker.
        out.add(BossAction.of("key_cleave", 1.5, 0.75).range(0.0, 6.0).cooldown(70).weight(12)
                .tags("melee").advance(0.45, 0.75, 0.16).telegraph(0.15, 0.75)
                .combo("false_lock", 0.15F).combo("gloomwing_rend", 0.3F).combo("lock_breaker", 0.35F)
                .tick((b, level, target, t) -> {
                    if (t <= 15) descend(target, 15 - t);
                    if (t == 3) cone(level, 0.0F, 100.0F, 5.8, 12);
                    else if (t == 11) Vfx.glint(level, at(-0.85, -2.35, 3.2), SOUL.core(), 1.2);
                })
                .hit((b, level, target, i) -> {
                    // No effect and no pierce: a single hit that keeps the base push of 1.1.
                    rake(level, 5.8, 100.0F, 0.0F, 22.0F, 1.1, null, false);
                    Vfx.slashArc(level, chest(), method_36454(), 5.0F, 0.0F, 5.8, PAL, 210.0F);
                    Vfx.sparks(level, at(5.0, -0.7, 2.5), SOUL.glow(), 10, 0.35, 0.18);
                    // Delayed sparkle at the key position, handed to schedule with a 4-tick delay
                    // so it trails the swing.
                    schedule(4, () -> {
                        class_243 g = at(1.35, 2.9, 2.3);
                        Vfx.glint(level, g, SOUL.core(), 1.4);
                        Vfx.sparks(level, g, SOUL.core(), 8, 0.25, 0.16);
                    });
                }));

        // Guard-breaking slam whose utility rises from 1.0 to 1.6 when the context reports the
        // target blocking.
        out.add(BossAction.of("lock_breaker", 1.8, 0.95).range(0.0, 6.0).cooldown(140).weight(9)
                .tags("melee aoe guard_break").superArmor().advance(0.6, 0.9, 0.12)
                .telegraph(0.3, 0.95)
                .utility((b, t, c) -> c.targetBlocking ? 1.6F : 1.0F)
                .tick((b, level, target, t) -> {
                    if (t <= 19) descend(target, 19 - t);
                    if (t == 6) {
                        // Plans the slam point 4 blocks ahead and 0.3 to the right, snapped to
                        // ground; lockSlam reads it back at the hit.
                        spot = floor(level, at(4.0, -0.3, 0.0));
                        tele(level, spot, 4.0, 13, PAL);
                        Vfx.chargeUp(level, keyRaised(), SOUL, 13);
                    }
                })
                .hit((b, level, target, i) -> lockSlam(level, 32.0F, 1.4, false)));

        // Spin weighted by crowding: with surroundCount 3 and the target 3 blocks away the utility
        // is (1 + 0.6*2) = 2.2, and at 5 blocks it halves to 1.1.
        out.add(BossAction.of("censer_spin", 2.0, 0.7, 1.0, 1.3).range(0.0, 5.5).cooldown(120).weight(9)
                .tags("melee aoe").telegraph(0.0, 1.3)
                // Favoured when surrounded, halved once the target is beyond 4 blocks.
                .utility((b, t, c) -> (1.0F + 0.6F * Math.max(0, c.surroundCount - 1))
                        * (c.dist > 4.0 ? 0.5F : 1.0F))
                .tick((b, level, target, t) -> {
                    // One floor circle per hit: 13 ticks of warning for the first and 5 ticks
                    // before the second and third.
                    if (t == 1) tele(level, floor(level, method_73189()), 5.0, 13, SOUL);
                    else if (t == 15 || t == 21) tele(level, floor(level, method_73189()), 5.0, 5, SOUL);
                })
                .hit((b, level, target, i) -> {
                    // A half-angle of 180 makes rake skip its cone test, so every foe within 5
                    // blocks is struck on each of the three hits.
                    rake(level, 5.0, 180.0F, 0.0F, 16.0F, 0.9, new class_1293(class_1294.field_5920, 40, 0), i > 0);
                    // Each hit's arc is turned a further 120 degrees so the three together sweep
                    // the whole circle.
                    Vfx.slashArc(level, at(0.0, 0.0, 2.2), method_36454() + 120 * i, 0.0F, 5.0, SOUL, 360.0F);
                    if (i == 2) Vfx.wisps(level, method_73189(), SOUL, 4);
                }));

        // Utility is 0 unless the target is behind; facing is locked so the rear cone stays behind
        // the boss through the swing.
        out.add(BossAction.of("backhand_rake", 1.3, 0.55).range(0.0, 5.0).cooldown(60).weight(10)
                .tags("melee behind").lockFacing().telegraph(0.1, 0.55)
                .utility((b, t, c) -> c.targetBehind ? 1.5F : 0.0F)
                .combo("flurry", 0.25F)
                .tick((b, level, target, t) -> { if (t == 2) cone(level, 180.0F, 80.0F, 5.0, 9); })
                .hit((b, level, target, i) -> {
                    // Yaw offset 180 aims the 80-degree cone straight backwards.
                    rake(level, 5.0, 80.0F, 180.0F, 20.0F, 1.3, null, false);
                    Vfx.slashArc(level, chest(), method_36454() + 180.0F, 10.0F, 30.0F, 4.8, PAL, 170.0F);
                }));

        // Chain pull from range; after it the brain may chain into flurry or key_cleave.
        out.add(BossAction.of("shackle_lash", 1.6, 0.7).range(4.0, 16.0).cooldown(110).weight(11)
                .tags("ranged gap_closer").telegraph(0.2, 0.7)
                // Never used against fliers; preferred against kiting or distant targets.
                .utility((b, t, c) -> c.targetFlying ? 0.0F
                        : c.kitingTicks > 40 || c.dist > 9.0 ? 2.0F : 0.8F)
                .combo("flurry", 0.45F).combo("key_cleave", 0.35F)
                .tick((b, level, target, t) -> {
                    if (t == 4) {
                        // Captures the line's origin and a flattened direction to where the target
                        // should be in 10 ticks; shackle uses these values, not the target's
                        // position at hit time.
                        aimFrom = chest();
                        aimDir = target != null ? flatDir(predict(target, 10.0).method_1020(method_73189()))
                                : facing();
                        Vfx.telegraphLine(level, floor(level, method_73189()), aimDir, 16.0, 1.4, 10, SOUL);
                    }
                    // Gather pulses on t 4, 7, 10 and 13, the ticks where t % 3 == 1.
                    if (t >= 4 && t <= 13 && t % 3 == 1) {
                        Vfx.gather(level, at(-0.3, -1.3, 1.65), SOUL, 1.4, 6);
                    }
                })
                .hit((b, level, target, i) -> shackle(level)));

        // Two or three volleys from alternating hands; the extra bolts per volley depend on phase
        // and enrage.
        out.add(BossAction.of("soul_volley", 1.8, 0.6, 0.9, 1.2).range(5.0, 32.0).cooldown(70).weight(12)
                .tags("ranged").telegraph(0.3, 1.2).combo("shackle_lash", 0.2F)
                .tick((b, level, target, t) -> {
                    if (t == 6 || t == 12 || t == 18) {
                        // t / 6 - 1 maps ticks 6, 12, 18 to hands 0, 1, 2, matching the hit index
                        // volley later uses for volleyHand.
                        Vfx.chargeUp(level, volleyHand(t / 6 - 1), SOUL, 6);
                    }
                })
                .hit((b, level, target, i) -> volley(level, target, i)));

        out.add(BossAction.of("condemn", 1.2, 0.55).range(3.0, 36.0).cooldown(90).weight(6)
                .tags("ranged punish").telegraph(0.05, 0.55)
                // Favoured while someone is healing, aiming or using an item.
                .utility((b, t, c) -> c.targetHealing || c.targetAiming || anyUsing() ? 1.5F : 0.3F)
                .start((b, level, target, i) -> {
                    // Chooses the condemned victim once at start; pickCondemned prefers players
                    // who are eating, drinking or aiming over the brain's target.
                    condemned = pickCondemned(target);
                    if (condemned != null) BossFx.markTarget(level, this, condemned, 12);
                })
                .tick((b, level, target, t) -> {
                    if (t == 1) {
                        // Falls back to the brain's target if the condemned player died; with no
                        // one at all the strike lands 6 blocks ahead.
                        class_1309 c = condemned != null && condemned.method_5805() ? condemned : target;
                        spot = floor(level, c != null ? predict(c, 10.0) : at(6.0, 0.0, 0.0));
                        tele(level, spot, 2.0, 10, SOUL);
                        Vfx.chargeUp(level, spot.method_1031(0.0, 2.5, 0.0), SOUL, 10);
                    }
                })
                .hit((b, level, target, i) -> condemn(level)));

        out.add(BossAction.of("gallows_hook", 1.7, 0.8).range(3.0, 28.0).cooldown(140).weight(4)
                .tags("ranged anti_air").telegraph(0.2, 0.8)
                // Mostly an answer to fliers, airborne or unreachable targets.
                .utility((b, t, c) ->
                        c.targetFlying || c.targetAirborne || c.unreachableTicks > 40 ? 2.0F
                        : 0.15F)
                .tick((b, level, target, t) -> {
                    if (t == 4) {
                        // Marks the target for 12 ticks while the hook hand charges; hook
                        // re-checks range and sight at the hit.
                        if (target != null) BossFx.markTarget(level, this, target, 12);
                        Vfx.chargeUp(level, hookHand(), SOUL, 12);
                    }
                })
                .hit((b, level, target, i) -> hook(level, target)));

        out.add(BossAction.of("grasping_dark", 2.2, 1.1).range(3.0, 22.0).cooldown(130).weight(10)
                .tags("ranged aoe").telegraph(0.2, 1.1).combo("headsmans_drop", 0.3F)
                .utility((b, t, c) -> c.targetAirborne ? 0.3F : 1.0F)
                .tick((b, level, target, t) -> { if (t == 4) planGrasp(level, target); })
                .hit((b, level, target, i) -> grasp(level)));

        out.add(BossAction.of("gloom_step", 1.0, 0.45).range(3.0, 26.0).cooldown(160).weight(8)
                .tags("mobility gap_closer").telegraph(0.05, 0.45)
                .utility((b, t, c) ->
                        c.kitingTicks > 40 || c.unreachableTicks > 20 || c.recentDamage > 0.05F
                                ? 1.8F : 0.7F)
                .combo("flurry", 0.45F).combo("key_cleave", 0.3F)
                .tick((b, level, target, t) -> {
                    if (t == 1) {
                        // Reserves the landing spot and shows it for 8 ticks before the blink.
                        spot = flankSpot(level, target);
                        tele(level, spot, 1.4, 8, PAL);
                    } else if (t == 5) {
                        // Six ticks of intangibility: the damage override rejects non-bypass hits
                        // while immuneTicks is positive.
                        immuneTicks = 6; // intangible while vanishing
                        Vfx.smoke(level, method_73189().method_1031(0.0, 0.2, 0.0), PAL.smoke(), 10, 1.0, 1.6);
                    }
                })
                .hit((b, level, target, i) -> {
                    // Blinks 0.6 above the ground spot to match hover height; facing and the trail
                    // are applied only if blinkTo reports success.
                    class_243 dest = spot != null ? spot : floor(level, at(4.0, 0.0, 0.0));
                    class_243 from = method_73189();
                    if (blinkTo(dest.method_1031(0.0, 0.6, 0.0))) {
                        if (target != null) faceTarget(target, 360.0F);
                        Vfx.dashTrail(level, from.method_1031(0.0, 1.4, 0.0),
                                method_73189().method_1031(0.0, 1.4, 0.0), PAL);
                    }
                }));

        // Defensive shield usable up to phase 2; utility is 0 while already warded so it is not
        // re-cast over an existing ward.
        out.add(BossAction.of("iron_vigil", 2.0, 0.9).range(0.0, 40.0).cooldown(600).weight(6)
                .maxPhase(2).tags("defensive").superArmor().anyTarget()
                .utility((b, t, c) -> b.warded() ? 0.0F : 1.0F)
                .hit((b, level, target, i) -> {
                    // Shield of 14% of the method_6063 value for 200 ticks; vigilTicks runs
                    // alongside it, and clearing thornsAt lets every attacker take thorns on their
                    // first hit.
                    shield(method_6063() * 0.14F, 200);
                    vigilTicks = 200;
                    thornsAt.clear();
                    vigilFx(level);
                }));

        // Summon gate: allowed while cached minions are below min(6, 3 + engaged players), so two
        // engaged players allow up to 5.
        out.add(BossAction.of("rollcall", 2.4, 1.3).range(0.0, 30.0).cooldown(700).weight(7)
                .tags("summon").anyTarget().telegraph(0.6, 1.3)
                .when((b, t) -> minions() < Math.min(MAX_ADDS, 3 + engaged().size()))
                .tick((b, level, target, t) -> {
                    if (t == 12) {
                        points.clear();
                        // Only as many marks as there is room for under MAX_ADDS: with 5 adds
                        // alive and phase 1 it marks min(1, 3) = 1 point, each 4–7 blocks around
                        // the target.
                        int n = Math.min(MAX_ADDS - countMinions(level), rollcallSize());
                        class_243 around = target != null ? target.method_73189() : method_73189();
                        for (int k = 0; k < n; k++) {
                            class_243 s = BossFx.around(level, this, around, 4.0, 7.0);
                            points.add(s);
                            tele(level, s, 1.2, 14, PAL);
                        }
                    }
                })
                .hit((b, level, target, i) -> rollcall(level, target)));

        // Weight 0, reached through key_cleave's combo entry; the slam waits longer than
        // lock_breaker's, with a 23-tick circle.
        out.add(BossAction.of("false_lock", 2.3, 1.45).range(0.0, 6.5).cooldown(160).weight(0).phase(1)
                .tags("melee aoe guard_break").superArmor().advance(1.2, 1.4, 0.12).telegraph(0.3, 1.45)
                .tick((b, level, target, t) -> {
                    // Descends over 29 ticks, matching the longer wind-up before the hit.
                    if (t <= 29) descend(target, 29 - t);
                    if (t == 6) {
                        spot = floor(level, at(4.0, -0.3, 0.0));
                        tele(level, spot, 4.0, 23, PAL);
                        Vfx.chargeUp(level, keyRaised(), SOUL, 13);
                    } else if (t == 19) {
                        // Sparks at the key's resting spot to sell the fake-out before the real
                        // slam.
                        class_243 key = at(0.5, -0.3, 5.0);
                        Vfx.sparks(level, key, SOUL.core(), 10, 0.3, 0.16);
                        Vfx.flare(level, key, SOUL.glow(), 1.2, 4);
                    }
                })
                .hit((b, level, target, i) -> lockSlam(level, 34.0F, 1.5, true)));

        // Leap slam onto the target; start clears spot so the tick step knows whether the leap has
        // launched.
        out.add(BossAction.of("headsmans_drop", 2.4, 1.5).range(7.0, 26.0).cooldown(200).weight(9).phase(1)
                .tags("gap_closer aoe").superArmor().telegraph(0.2, 1.5).combo("key_cleave", 0.3F)
                .utility((b, t, c) -> c.targetAirborne ? 0.4F : c.dist > 9.0 ? 1.4F : 1.0F)
                .start((b, level, target, i) -> spot = null)
                .tick((b, level, target, t) -> {
                    // Launch once the leap would take about as long as the ticks left before the hit.
                    if (spot == null && t >= 4 && t <= 16) {
                        // Ticks left until the hit, taken as 30 - t.
                        int left = 30 - t;
                        class_243 land = floor(level, target != null ? predict(target, left) : at(8.0, 0.0, 0.0));
                        class_243 dir = flatDir(land.method_1020(method_73189()));
                        double hd = land.method_1020(method_73189()).method_37267();
                        // Takes off for a body point short of the landing: hd minus 2 clamped to
                        // 0..4.2 back from the landing, so for hd 12 the body stops 4.2 short.
                        class_243 body = floor(level,
                                land.method_1020(dir.method_1021(Math.min(4.2, Math.max(0.0, hd - 2.0)))));
                        // Estimated leap ticks, 12 plus 0.6 per block to the body point, clamped
                        // 14..26; for 7.8 blocks that is round(16.68) = 17.
                        int len = class_3532.method_15340((int) Math.round(12.0
                                + body.method_1020(method_73189()).method_37267() * 0.6), 14, 26);
                        // Launches once the leap would need more ticks than remain (for len 17
                        // that is first true at t 14, left 16), or unconditionally at t 16.
                        if (len > left || t == 16) {
                            spot = land;
                            tele(level, land, 4.5, left, PAL);
                            leapTo(body, 6.0);
                        }
                    }
                })
                .hit((b, level, target, i) -> {
                    // Uses the planned landing; if no leap happened the blast lands under the
                    // boss.
                    class_243 land = spot != null ? spot : floor(level, method_73189());
                    // Radius 4.5 with falloff: base 38 at the centre down to 40% at the rim.
                    blast(level, land, 4.5, 38.0F, 1.5, true, null);
                    Vfx.heavyImpact(level, land, PAL, 1.5);
                    Vfx.groundCrack(level, land, 4.5, PAL);
                }));

        // Cage circles on up to 1 + phase players, weighted up when two or more are engaged.
        out.add(BossAction.of("penance", 2.6, 1.4).range(0.0, 28.0).cooldown(260).weight(8).phase(1)
                .tags("ranged aoe").anyTarget().telegraph(0.4, 1.4)
                .utility((b, t, c) -> c.engagedPlayers >= 2 ? 1.4F : 1.0F)
                .combo("headsmans_drop", 0.35F).combo("grasping_dark", 0.3F)
                .tick((b, level, target, t) -> { if (t == 8) planPenance(level, target); })
                .hit((b, level, target, i) -> penance(level)));

        out.add(BossAction.of("soul_pyre", 2.0, 1.0).range(0.0, 22.0).cooldown(220).weight(9).phase(1)
                .tags("ranged aoe").anyTarget().telegraph(0.3, 1.0)
                .tick((b, level, target, t) -> { if (t == 6) planPyre(level, target); })
                .hit((b, level, target, i) -> {
                    // Each planned point gets a beam from the lantern, a one-off blast of radius
                    // 2.2 and a zone lasting 100 ticks that tickZones pulses.
                    class_243 lantern = at(2.6, 1.1, 0.65);
                    for (class_243 p : points) {
                        Vfx.beam(level, lantern, p, SOUL, 0.35, 6);
                        Vfx.pillar(level, p, SOUL, 3.0, 0.9);
                        blast(level, p, 2.2, 16.0F, 0.3, false, null);
                        zones.add(new Zone(p, 2.2, field_6012 + 100));
                    }
                    points.clear();
                }));

        // First ultimate: safe ring around the boss, punishment outside it, then a push-out and
        // bolt rings.
        out.add(BossAction.of("the_long_night", 4.4, 2.0, 2.9, 3.4).range(0.0, 30.0).cooldown(900)
                .weight(5).phase(1).tags("ranged aoe ultimate").superArmor().anyTarget()
                .telegraph(0.05, 3.4)
                .utility((b, t, c) -> ultGate())
                .start((b, level, target, i) -> lastUlt = field_6012)
                .tick((b, level, target, t) -> {
                    // Rise early, hang, then settle back above the center before the final hits.
                    if (t <= 28) rise(0.09);
                    else if (t >= 70 && t <= 88) sink(nightCenter.field_1351 + 1.2, 88 - t);
                    // Pins the ring centre to the ground under the boss at tick 1; all three hits
                    // measure from this point even if the boss drifts while risen.
                    if (t == 1) {
                        nightCenter = floor(level, method_73189());
                        Vfx.chargeUp(level, chest(), SOUL, 39);
                        Vfx.ward(level, nightCenter, 5.5, SOUL, 40);
                        Vfx.runeCircle(level, nightCenter, 5.5, SOUL, 40, 0.05F, Vfx.Rune.SOLAR);
                        tele(level, nightCenter, 24.0, 39, PAL);
                    } else if (t == 30) {
                        Vfx.screen(level, method_73189(), 32.0, 0.6, 10, 656914, 0.4F);
                    } else if (t == 41) {
                        tele(level, nightCenter, 5.5, 17, PAL);
                    } else if (t == 62) {
                        Vfx.chargeUp(level, chest(), SOUL, 6);
                    }
                })
                .hit((b, level, target, i) -> longNight(level, i)));

        // Blink dash along a line; facing is locked so the telegraphed line and the blink stay
        // aligned.
        out.add(BossAction.of("phantom_passage", 1.5, 0.6, 1.1).range(4.0, 18.0).cooldown(180).weight(9)
                .phase(2).tags("mobility gap_closer melee").lockFacing().telegraph(0.1, 1.1)
                .utility((b, t, c) -> c.kitingTicks > 40 ? 1.5F : 1.0F)
                .combo("backhand_rake", 0.55F)
                .tick((b, level, target, t) -> {
                    if (t == 2) {
                        aimFrom = method_73189();
                        aimDir = target != null ? flatDir(predict(target, 10.0).method_1020(aimFrom)) : facing();
                        // Dash length is the horizontal distance plus 4, clamped 6..18: 7 blocks
                        // gives 11, 16 blocks gives 18.
                        passLen = class_3532.method_15350(ctx().hDist + 4.0, 6.0, 18.0);
                        // Turns every yaw to the dash direction so at(), facing() and the
                        // telegraph agree with aimDir.
                        float yaw = yawOf(aimDir);
                        method_36456(yaw);
                        method_5636(yaw);
                        method_5847(yaw);
                        Vfx.telegraphLine(level, floor(level, aimFrom), aimDir, passLen, 2.4, 10, PAL);
                    }
                })
                .hit((b, level, target, i) -> passage(level, i)));

        // Radial chains; utility grows by 0.3 per extra engaged player, 3 players giving 1.6.
        out.add(BossAction.of("hall_of_chains", 3.0, 1.6).range(0.0, 24.0).cooldown(320).weight(7)
                .phase(2).tags("ranged aoe").superArmor().anyTarget().telegraph(0.2, 1.6)
                .utility((b, t, c) -> 1.0F + 0.3F * Math.max(0, c.engagedPlayers - 1))
                .tick((b, level, target, t) -> { if (t == 4) planChains(level, target); })
                .hit((b, level, target, i) -> chains(level)));

        // Two long sweeps, first angled left then right, each with its own cone telegraph.
        out.add(BossAction.of("gloomwing_rend", 1.8, 0.8, 1.2).range(0.0, 8.0).cooldown(140).weight(10)
                .phase(2).tags("melee aoe").advance(0.5, 1.2, 0.12).telegraph(0.2, 1.2)
                .tick((b, level, target, t) -> {
                    if (t <= 16) descend(target, 16 - t);
                    // Cone offsets -20 and +20 match the rake yaw offsets used by hits 0 and 1.
                    if (t == 4) cone(level, -20.0F, 60.0F, 8.0, 12);
                    else if (t == 17) cone(level, 20.0F, 60.0F, 8.0, 7);
                })
                .hit((b, level, target, i) -> {
                    // Second hit pierces by zeroing field_6008 so it lands right after the first.
                    rake(level, 8.0, 60.0F, i == 0 ? -20.0F : 20.0F, 24.0F, 1.4, null, i > 0);
                    Vfx.slashArc(level, at(0.0, 0.0, 3.2), method_36454(), 20.0F, i == 0 ? 50.0F : -50.0F, 8.0,
                            PAL, 160.0F);
                    Vfx.streaks(level, at(1.5, 0.0, 1.6), facing(), PAL, 10);
                }));

        // Tether ultimate: hit 0 binds players, haul drags them during t 25–79, hit 1 yanks and
        // blasts.
        out.add(BossAction.of("life_sentence", 5.0, 1.2, 4.0).range(0.0, 24.0).cooldown(1100).weight(5)
                .phase(2).tags("aoe ultimate").superArmor().anyTarget().telegraph(0.05, 4.0)
                .utility((b, t, c) -> ultGate() * (c.engagedPlayers >= 2 ? 1.3F : 1.0F))
                .start((b, level, target, i) -> {
                    lastUlt = field_6012;
                    tethers.clear();
                })
                .tick((b, level, target, t) -> {
                    if (t == 1) {
                        Vfx.chargeUp(level, chest(), SOUL, 23);
                        class_243 f = floor(level, method_73189());
                        for (class_3222 p : engaged()) {
                            double d = flatDist(p.method_73189(), f);
                            // Lines only to players within 24 blocks, the same cap hit 0 uses;
                            // under 0.5 blocks the line direction would be unreliable.
                            if (d <= 24.0 && d > 0.5) {
                                Vfx.telegraphLine(level, f, p.method_73189().method_1020(f), d, 0.8, 23, SOUL);
                            }
                        }
                    } else if (t == 50) {
                        tele(level, floor(level, method_73189()), 6.0, 30, SOUL);
                    }
                    // Hauls on ticks 25 to 79; tethers are still empty until hit 0 fills them, in
                    // which case haul returns at once.
                    if (t >= 25 && t <= 79) haul(level, t);
                })
                .hit((b, level, target, i) -> sentence(level, i))
                .end((b, level, target, i) -> tethers.clear()));

        // Forced only, from desperation; never picked by the brain.
        out.add(BossAction.of("hollow_verdict", 6.0, 2.0, 3.0, 4.2, 5.0).range(0.0, 40.0).cooldown(20)
                .weight(0).phase(3).tags("aoe ultimate").superArmor().anyTarget()
                .when((b, t) -> false)
                .telegraph(0.05, 5.0)
                .start((b, level, target, i) -> lastUlt = field_6012)
                .tick((b, level, target, t) -> {
                    // Rises for 20 ticks, then during ticks 88–99 sinks back to 0.6 above the
                    // centre before the last hits.
                    if (t <= 20) rise(0.12);
                    else if (t >= 88 && t <= 99) sink(verdictCenter.field_1351 + 0.6, 99 - t);
                    if (t == 1) {
                        planVerdict(level);
                    } else if (t == 42) {
                        // Eight telegraph lines at verdictRot + 45k, the same spokes verdict's
                        // second hit strikes.
                        for (int k = 0; k < 8; k++) {
                            Vfx.telegraphLine(level, verdictCenter, ray(verdictRot + 45 * k), 20.0, 1.6, 18, PAL);
                        }
                    } else if (t == 86) {
                        // Circle of radius 7, the size of the closing slam in verdict's default
                        // case.
                        tele(level, verdictCenter, 7.0, 14, SOUL);
                    }
                })
                .hit((b, level, target, i) -> verdict(level, i)));
    }

    /**
     * Shared by lock_breaker and false_lock: guard breaks players near the boss, blasts the
     * planned tip, then adds per-variant extras.
     */
    private void lockSlam(class_3218 level, float base, double push, boolean feint) {
        // Reads the spot planned at tick 6; without it the tip falls back to the same 4-ahead,
        // 0.3-right point.
        class_243 tip = spot != null ? spot : floor(level, at(4.0, -0.3, 0.0));
        for (class_3222 p : engaged()) {
            // Guard break is measured from the boss within 7 blocks, wider than the 4-block blast
            // around the tip.
            if (flatDist(p.method_73189(), method_73189()) <= 7.0) {
                guardBreak(level, p, 100);
            }
        }
        blast(level, tip, 4.0, base, push, true, null);
        if (!feint) {
            // Only the real slam applies the status effect, amplifier 1 for 40 ticks, to foes on
            // the tip circle.
            for (class_1309 e : foes(level, tip, 4.0, 1.5, 3.0)) {
                e.method_37222(new class_1293(class_1294.field_5909, 40, 1), this);
            }
        }
        Vfx.heavyImpact(level, tip, PAL, feint ? 1.4 : 1.2);
        Vfx.groundCrack(level, tip, 4.5, PAL);
        Vfx.runeCircle(level, tip, 2.0, SOUL, 40, 0.06F, Vfx.Rune.GLYPH);
        if (feint) {
            // The feint adds an expanding 8-block ring of radius-based hits that reaches players
            // standing clear of the tip.
            wave(level, floor(level, method_73189()), 8.0, 10, 16.0F, 1.0, SOUL);
            Vfx.shake(level, tip, 20.0, 0.5, 8);
        }
    }

    /** Hits the nearest foe along the aimed line and pulls it toward the boss. */
    private void shackle(class_3218 level) {
        // Uses the origin and direction captured at tick 4, so a target that dodges after the
        // telegraph can step out of the 16-block line.
        class_243 a = aimFrom;
        class_243 end = a.method_1019(aimDir.method_1021(16.0));
        class_1309 best = null;
        double bestD = Double.MAX_VALUE;
        // Candidates lie within 1.3 of the segment and between 3.5 below the boss and its top; the
        // closest by flat distance to the origin wins.
        for (class_1309 e : foesOnSegment(level, a, end, 1.3, method_23318() - 3.5, method_23318() + method_17682())) {
            double d = flatDist(e.method_73189(), a);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        class_243 hand = at(2.5, 0.2, 2.25);
        // A miss still draws the chain to the line's far end so the whiff is visible.
        if (best == null) {
            Vfx.beam(level, hand, end, SOUL, 0.35, 8);
            Vfx.sparks(level, end, SOUL.core(), 8, 0.3, 0.16);
            return;
        }
        class_243 m = mid(best);
        Vfx.beam(level, hand, m, SOUL, 0.35, 8);
        Vfx.impact(level, m, SOUL, 0.8);
        if (best.method_64397(level, method_48923().method_48812(this), dmg(14.0F))) {
            // Pull is 0.16 of the offset toward the boss, capped at length 2.2: 10 blocks away
            // gives 1.6, 20 blocks would give 3.2 and is cut to 2.2.
            class_243 pull = method_73189().method_1020(best.method_73189()).method_61890().method_1021(0.16);
            if (pull.method_1033() > 2.2) {
                pull = pull.method_1029().method_1021(2.2);
            }
            // Replaces the victim's velocity with the pull plus 0.35 upward and sets field_6037 on
            // it.
            best.method_18800(pull.field_1352, 0.35, pull.field_1350);
            best.field_6037 = true;
            best.method_37222(new class_1293(class_1294.field_5909, 30, 1), this);
            if (pull.method_1027() > 0.0001) {
                Vfx.streaks(level, m, pull.method_1029(), SOUL, 10);
            }
        }
    }

    private void volley(class_3218 level, @Nullable class_1309 target, int i) {
        class_243 from = volleyHand(i);
        class_243 dir;
        if (target != null) {
            // Leads the shot by the flight time at 0.8 blocks per tick: 16 blocks away means
            // predicting 20 ticks ahead, aimed 1.1 above the predicted feet.
            double flight = from.method_1022(target.method_33571()) / 0.8;
            dir = predict(target, flight).method_1031(0.0, 1.1, 0.0).method_1020(from).method_1029();
        } else {
            dir = facing();
        }
        Vfx.flare(level, from, SOUL.glow(), 1.4, 5);
        // The main bolt homes with strength 0.03; every bolt is registered with pierce so
        // tickPiercing can clear its path.
        pierce(BossBolt.shoot(level, this, BossBolt.Style.SHADOW, from, dir.method_1021(0.8), dmg(9.0F))
                .homing(target, 0.03).effect(new class_1293(class_1294.field_5920, 60, 0)).life(80));
        // Phase 2 and later add two non-homing bolts turned ±8 degrees.
        if (phase() >= 2) {
            for (int s = -1; s <= 1; s += 2) {
                pierce(BossBolt.shoot(level, this, BossBolt.Style.SHADOW, from, rotY(dir, 8 * s).method_1021(0.8),
                        dmg(9.0F)).effect(new class_1293(class_1294.field_5920, 60, 0)).life(80));
            }
        }
        // Enraged, one more bolt at +4 degrees on even hits and -4 on odd hits, so successive
        // volleys fan differently.
        if (enraged()) {
            pierce(BossBolt.shoot(level, this, BossBolt.Style.SHADOW, from,
                    rotY(dir, i % 2 == 0 ? 4.0 : -4.0).method_1021(0.8), dmg(9.0F))
                    .effect(new class_1293(class_1294.field_5920, 60, 0)).life(80));
        }
    }

    private void pierce(BossBolt bolt) {
        piercing.add(bolt);
    }

    /** Clears invulnerability frames on foes in a tracked bolt's path so it can hit through them. */
    private void tickPiercing(class_3218 level) {
        if (piercing.isEmpty()) return;
        Iterator<BossBolt> it = piercing.iterator();
        while (it.hasNext()) {
            BossBolt bolt = it.next();
            // Drops bolts that are removed or now in another level, which keeps the list from
            // growing forever.
            if (bolt.method_31481() || bolt.method_73183() != level) {
                it.remove();
                continue;
            }
            class_243 from = bolt.method_73189();
            // Looks 1.2 ticks of travel ahead of each bolt.
            class_243 to = from.method_1019(bolt.method_18798().method_1021(1.2));
            for (class_1309 e : level.method_8390(class_1309.class,
                    new class_238(from, to).method_1014(1.0), this::foe)) {
                // Only entities whose field_6008 is above 10 are reset.
                if (e.field_6008 <= 10) continue;
                class_238 box = e.method_5829().method_1014(0.35);
                // Resets only entities whose box, grown by 0.35, contains the bolt or is crossed
                // by its look-ahead segment.
                if (!box.method_1006(from) && !box.method_992(from, to).isPresent()) continue;
                e.field_6008 = 0;
            }
        }
    }

    private void condemn(class_3218 level) {
        // Strikes the spot planned at tick 1, or 6 blocks ahead if planning found no one.
        class_243 s = spot != null ? spot : floor(level, at(6.0, 0.0, 0.0));
        Vfx.lightning(level, s.method_1031(0.0, 11.0, 0.0), s, SOUL, 3);
        Vfx.impact(level, s, SOUL, 1.0);
        // Uses the two-argument damage source built from the boss, unlike the melee source used by
        // most attacks.
        class_1282 src = method_48923().method_48815(this, this);
        for (class_1309 e : foes(level, s, 2.0, 1.5, 3.0)) {
            e.method_64397(level, src, dmg(12.0F));
            e.method_37222(new class_1293(class_1294.field_5909, 50, 2), this);
            e.method_37222(new class_1293(class_1294.field_5911, 60, 0), this);
            e.method_6021();
        }
        // Clears the victim so the next condemn starts from a fresh pick.
        condemned = null;
    }

    private void hook(class_3218 level, @Nullable class_1309 target) {
        class_243 hand = hookHand();
        // Requires a live target within 28 blocks (784 is 28 squared, the action's max range) and
        // in line of sight.
        if (target != null && target.method_5805() && !(method_5858(target) > 784.0) && method_6057(target)) {
            class_243 m = mid(target);
            Vfx.beam(level, hand, m, SOUL, 0.4, 10);
            Vfx.impact(level, m, SOUL, 0.8);
            target.method_64397(level, method_48923().method_48815(this, this), dmg(12.0F));
            if (target.method_6128()) {
                target.method_66281();
            }
            // Horizontal pull toward the boss of 0.12 of the offset, capped at 1.6, with -1.4
            // vertical to slam the victim down.
            class_243 h = method_73189().method_1020(target.method_73189()).method_61890().method_1021(0.12);
            if (h.method_1033() > 1.6) {
                h = h.method_1029().method_1021(1.6);
            }
            target.method_18800(h.field_1352, -1.4, h.field_1350);
            target.field_6037 = true;
            // Records the victim and tick so tickHook can blast them when they touch ground.
            hooked = target;
            hookStart = field_6012;
            return;
        }
        Vfx.sparks(level, hand.method_1019(facing().method_1021(2.0)), SOUL.core(), 10, 0.35, 0.16);
        Vfx.flare(level, hand, SOUL.glow(), 1.0, 4);
    }

    /**
     * Lays out the circles grasp will strike, 18 ticks of telegraph each.
     */
    private void planGrasp(class_3218 level, @Nullable class_1309 target) {
        spots.clear();
        // Main circle of radius 2.6 where the target should be in 18 ticks; with no target it sits
        // 5 blocks ahead.
        class_243 c0 = floor(level, target != null ? predict(target, 18.0) : at(5.0, 0.0, 0.0));
        spots.add(new Spot(c0, 2.6, true));
        // From phase 1, two smaller radius-2 circles 2.5–4.5 blocks around the main one.
        if (phase() >= 1) {
            for (int k = 0; k < 2; k++) {
                spots.add(new Spot(BossFx.around(level, this, c0, 2.5, 4.5), 2.0, false));
            }
        }
        int extra = 0;
        for (class_3222 p : engaged()) {
            // Up to 3 other engaged players each get their own radius-2 major circle.
            if (p != target && extra < 3) {
                spots.add(new Spot(floor(level, predict(p, 18.0)), 2.0, true));
                extra++;
            }
        }
        for (Spot s : spots) {
            tele(level, s.at(), s.r(), 18, PAL);
            Vfx.runeCircle(level, s.at(), s.r(), PAL, 18, 0.05F, Vfx.Rune.GLYPH);
        }
    }

    /**
     * Strikes each planned circle; overlapping circles hurt a foe only once.
     */
    private void grasp(class_3218 level) {
        class_1282 src = method_48923().method_48812(this);
        Set<Integer> hit = new HashSet<>();
        for (Spot s : spots) {
            for (class_1309 e : foes(level, s.at(), s.r(), 1.5, 3.0)) {
                // Entity ids are collected across all circles, so a foe standing in two circles is
                // skipped the second time.
                if (!hit.add(e.method_5628())) continue;
                // Lift and field_6037 only when the damage call returns true; the status effect
                // below is applied either way.
                if (e.method_64397(level, src, dmg(22.0F))) {
                    e.method_5762(0.0, 0.6, 0.0);
                    e.field_6037 = true;
                }
                e.method_37222(new class_1293(class_1294.field_5909, 30, 3), this);
            }
            if (s.major()) {
                Vfx.heavyImpact(level, s.at(), PAL, 0.8);
            } else {
                Vfx.impact(level, s.at().method_1031(0.0, 0.3, 0.0), PAL, 0.8);
            }
            Vfx.pillar(level, s.at(), PAL, 3.5, 0.9);
            Vfx.claw(level, s.at().method_1031(0.0, 0.5, 0.0), method_36454(), -60.0F, 2.5, PAL);
        }
        spots.clear();
    }

    /** Behind the target, else to either side, else in front of it. */
    private class_243 flankSpot(class_3218 level, @Nullable class_1309 target) {
        if (target == null) {
            return floor(level, at(4.0, 0.0, 0.0));
        }
        class_243 facing = class_243.method_1030(0.0F, target.method_36454());
        class_243 left = class_243.method_1030(0.0F, target.method_36454() - 90.0F);
        class_243[] tries = {facing.method_1021(-3.5), left.method_1021(3.5), left.method_1021(-3.5)};
        for (class_243 off : tries) {
            class_243 p = target.method_73189().method_1019(off);
            if (BossFx.safeGround(level, p, 3.0)) {
                return floor(level, p);
            }
        }
        // If none pass, lands 3.5 in front of the target.
        return floor(level, target.method_73189().method_1019(facing.method_1021(3.5)));
    }

    private void vigilFx(class_3218 level) {
        Vfx.shieldBubble(level, chest(), 2.2, PAL, 40);
        Vfx.ward(level, floor(level, method_73189()), 2.5, SOUL, 40);
    }

    /**
     * Adds per rollcall: 2 in phase 0, 3 in phase 1, 4 from phase 2.
     */
    private int rollcallSize() {
        return switch (phase()) {
            case 0 -> 2;
            case 1 -> 3;
            default -> 4;
        };
    }

    /**
     * Spawns at the points planned at tick 12, capped again by the room left now, since adds may
     * have spawned in between.
     */
    private void rollcall(class_3218 level, @Nullable class_1309 target) {
        int room = MAX_ADDS - countMinions(level);
        int n = Math.min(room, points.size());
        int p = phase();
        for (int k = 0; k < n; k++) {
            class_243 at = points.get(k);
            // Shades first; later phases swap the rest for hounds, then wraiths.
            if (p != 0 && (p >= 3 || k >= 2) && (p < 3 || k >= 3)) {
                spawnRealm(level, p >= 3 ? "shade_wraith" : "gloom_hound", at, target);
            } else {
                spawnShade(level, at, target);
            }
        }
        // Updates the cache so minions() sees the new adds before its next 20-tick recount.
        minionCount += Math.max(0, n);
        points.clear();
        // With two or more players engaged, marks a random non-target player for 100 ticks.
        if (engaged().size() >= 2) {
            List<class_3222> others = new ArrayList<>();
            for (class_3222 sp : engaged()) {
                if (sp != target) {
                    others.add(sp);
                }
            }
            if (!others.isEmpty()) {
                markTarget(others.get(method_59922().method_43048(others.size())), 100);
            }
        }
        Vfx.nova(level, chest(), SOUL, 6.0);
        Vfx.wisps(level, method_73189(), SOUL, 8);
    }

    private void planPenance(class_3218 level, @Nullable class_1309 target) {
        points.clear();
        // Circle count is min(max(1, engaged), 1 + phase): phase 1 with 3 players gives 2, the
        // target plus one other.
        int n = Math.min(Math.max(1, engaged().size()), 1 + phase());
        List<class_1309> who = new ArrayList<>();
        // A non-player target still takes a slot; with no target and no engaged players no circles
        // are planned.
        if (target != null) {
            who.add(target);
        }
        for (class_3222 p : engaged()) {
            if (p != target && who.size() < n) {
                who.add(p);
            }
        }
        for (class_1309 p : who) {
            // Each circle goes where its victim should be in 20 ticks, matching the 20-tick
            // telegraph.
            class_243 c = floor(level, predict(p, 20.0));
            points.add(c);
            tele(level, c, 2.2, 20, PAL);
            Vfx.runeCircle(level, c, 2.2, PAL, 20, 0.05F, Vfx.Rune.GLYPH);
        }
    }

    /**
     * Damages each circle and cages the survivors for 60 ticks.
     */
    private void penance(class_3218 level) {
        class_1282 src = method_48923().method_48812(this);
        for (class_243 c : points) {
            for (class_1309 e : foes(level, c, 2.2, 1.5, 3.0)) {
                e.method_64397(level, src, dmg(18.0F));
                // Cages only living foes not already in a cell, so overlapping circles cannot
                // stack cages on one foe.
                if (e.method_5805() && !imprisoned(e)) {
                    cells.add(new Cell(c, e, field_6012 + 60));
                }
            }
            // Ten vertical bars evenly spaced on the circle, drawn for 60 ticks to match the cage
            // life.
            for (int k = 0; k < 10; k++) {
                double a = k * Math.PI * 2.0 / 10.0;
                class_243 bar = c.method_1031(Math.cos(a) * 2.2, 0.0, Math.sin(a) * 2.2);
                Vfx.beam(level, bar, bar.method_1031(0.0, 3.2, 0.0), PAL, 0.18, 60);
            }
            Vfx.runeCircle(level, c, 2.2, PAL, 60, 0.02F, Vfx.Rune.GLYPH);
            Vfx.impact(level, c.method_1031(0.0, 0.4, 0.0), PAL, 0.8);
        }
        points.clear();
    }

    /**
     * Linear scan by identity; the cage list stays small.
     */
    private boolean imprisoned(class_1309 e) {
        for (Cell c : cells) {
            if (c.who == e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills points for the pyre hit: 4 points, or 6 from phase 2, around the predicted target.
     */
    private void planPyre(class_3218 level, @Nullable class_1309 target) {
        points.clear();
        // The first point is the target's predicted spot 14 ticks ahead; the rest scatter 3–6
        // blocks around it.
        class_243 c0 = floor(level, target != null ? predict(target, 14.0) : at(5.0, 0.0, 0.0));
        points.add(c0);
        int total = phase() >= 2 ? 6 : 4;
        for (int k = 1; k < total; k++) {
            points.add(BossFx.around(level, this, c0, 3.0, 6.0));
        }
        // From phase 2 up to 3 other players get a point, so 3 engaged players in phase 2 yield 6
        // + 2 = 8 points.
        if (phase() >= 2) {
            int extra = 0;
            for (class_3222 p : engaged()) {
                if (p != target && extra < 3) {
                    points.add(floor(level, predict(p, 14.0)));
                    extra++;
                }
            }
        }
        for (class_243 p : points) {
            tele(level, p, 2.2, 14, SOUL);
        }
    }

    /** Hit 0 strikes everyone outside the safe ring, hit 1 the ring itself, hit 2 fires bolt rings. */
    private void longNight(class_3218 level, int i) {
        // Uses the centre fixed at tick 1, not the boss's current position.
        class_243 c = nightCenter;
        class_1282 src = method_48923().method_48812(this);
        if (i == 0) {
            for (class_3222 p : engaged()) {
                double d = flatDist(p.method_73189(), c);
                // Only players outside the 5.5 safe ring and within 32 blocks are struck, for 52
                // base plus a guard break.
                if (d > 5.5 && d <= 32.0) {
                    guardBreak(level, p, 100);
                    p.method_64397(level, src, dmg(52.0F));
                    p.method_37222(new class_1293(class_1294.field_38092, 160, 0), this);
                    p.method_37222(new class_1293(class_1294.field_5920, 60, 0), this);
                }
            }
            Vfx.nova(level, chest(), PAL, 24.0);
            Vfx.screen(level, method_73189(), 32.0, 0.8, 14, 656914, 0.7F);
        } else if (i == 1) {
            // Inside the ring, foes up to 5 blocks above are hit for 34 and knocked outward when
            // the damage call returns true.
            for (class_1309 e : foes(level, c, 5.5, 1.5, 5.0)) {
                if (e.method_64397(level, src, dmg(34.0F))) {
                    class_243 away = flatDir(e.method_73189().method_1020(c));
                    e.method_5762(away.field_1352 * 1.8, 0.4, away.field_1350 * 1.8);
                    e.field_6037 = true;
                }
            }
            Vfx.heavyImpact(level, c, SOUL, 1.5);
        } else {
            // Phase 2 and later swap one 16-bolt ring for two 12-bolt rings, the second turned 15
            // degrees and queued 3 ticks later, and add two shades.
            boolean late = phase() >= 2;
            nightBolts(level, c, late ? 12 : 16, 0.0);
            if (late) {
                schedule(3, () -> nightBolts(level, c, 12, 15.0));
                shades(level, 2, method_5968());
            }
            Vfx.flare(level, chest(), SOUL.glow(), 3.0, 8);
            Vfx.nova(level, c.method_1031(0.0, 1.2, 0.0), PAL, 4.0);
        }
    }

    private void nightBolts(class_3218 level, class_243 c, int n, double offsetDeg) {
        // Skips firing if the boss has died, which matters for the delayed second ring.
        if (!method_5805()) return;
        for (int k = 0; k < n; k++) {
            // Even spacing: 12 bolts are 30 degrees apart, so the second ring at +15 fills the
            // gaps of the first.
            class_243 d = ray(offsetDeg + k * 360.0 / n);
            // Each bolt starts 1.6 out from the centre and 1.3 up, flying outward at 0.7 per tick
            // for 40 ticks.
            class_243 from = c.method_1019(d.method_1021(1.6)).method_1031(0.0, 1.3, 0.0);
            pierce(BossBolt.shoot(level, this, BossBolt.Style.SHADOW, from, d.method_1021(0.7), dmg(8.0F))
                    .effect(new class_1293(class_1294.field_5920, 40, 0)).life(40));
        }
    }

    /** Hit 0 blinks along the aimed line striking what it passes; hit 1 erupts the trail behind. */
    private void passage(class_3218 level, int i) {
        if (i == 0) {
            // Destination is the dash length along the captured line, lifted to 0.6 above ground
            // when ground is found there.
            class_243 dest = aimFrom.method_1019(aimDir.method_1021(passLen));
            class_243 g = BossFx.ground(level, dest.field_1352, dest.field_1351, dest.field_1350);
            if (g != null) {
                dest = new class_243(dest.field_1352, g.field_1351 + 0.6, dest.field_1350);
            }
            class_243 start = method_73189();
            passStart = start;
            // On a failed blink the end equals the start, so both this hit and hit 1 bail out on
            // the under-1-block check.
            passEnd = blinkTo(dest) ? method_73189() : start;
            double travelled = flatDist(start, passEnd);
            if (travelled < 1.0) return;
            Vfx.dashTrail(level, start.method_1031(0.0, 1.4, 0.0), passEnd.method_1031(0.0, 1.4, 0.0), PAL);
            Vfx.streaks(level, start.method_35590(passEnd, 0.5).method_1031(0.0, 1.4, 0.0), aimDir, PAL, 12);
            class_1282 src = method_48923().method_48812(this);
            // Vertical band from 3.5 below the lower end to the boss's height above the higher
            // end.
            double lo = Math.min(start.field_1351, passEnd.field_1351) - 3.5;
            double hi = Math.max(start.field_1351, passEnd.field_1351) + method_17682();
            for (class_1309 e : foesOnSegment(level, start, passEnd, 1.6, lo, hi)) {
                e.method_64397(level, src, dmg(20.0F));
                e.method_37222(new class_1293(class_1294.field_5920, 40, 1), this);
            }
            Vfx.telegraphLine(level, floor(level, start), aimDir, travelled, 2.0, 10, PAL);
            return;
        }
        // Hit 1 replays the recorded trail on the ground with a narrower 1.2 width for a second,
        // lifting strike.
        class_243 a = floor(level, passStart);
        class_243 b = floor(level, passEnd);
        if (flatDist(a, b) < 1.0) return;
        class_1282 src = method_48923().method_48812(this);
        for (class_1309 e : foesOnSegment(level, a, b, 1.2, Math.min(a.field_1351, b.field_1351) - 1.5,
                Math.max(a.field_1351, b.field_1351) + 3.0)) {
            if (e.method_64397(level, src, dmg(14.0F))) {
                e.method_5762(0.0, 0.7, 0.0);
                e.field_6037 = true;
            }
        }
        for (int k = 0; k < 3; k++) {
            // Cracks at 1/6, 1/2 and 5/6 along the trail.
            Vfx.groundCrack(level, floor(level, a.method_35590(b, (k + 0.5) / 3.0)), 1.6, PAL);
        }
        Vfx.explosion(level, a.method_35590(b, 0.5).method_1031(0.0, 0.6, 0.0), PAL, 2.0);
    }

    private void planChains(class_3218 level, @Nullable class_1309 target) {
        plan.clear();
        class_243 c = floor(level, method_73189());
        // Six spokes, or eight in phase 3.
        int n = phase() >= 3 ? 8 : 6;
        double base;
        if (target != null) {
            // Offset the spokes so the target starts just beside a line rather than on it.
            double dx = target.method_23317() - c.field_1352;
            double dz = target.method_23321() - c.field_1350;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Turns the spokes so the nearest one passes about 1.5 blocks beside the target: at 3
            // blocks off = asin(0.5), 30 degrees, and 3·sin 30° = 1.5. Closer than 1.6 blocks it
            // uses a flat 0.5 radians.
            double off = d > 1.6 ? Math.asin(Math.min(1.0, 1.5 / d)) : 0.5;
            // The sign is random, so the target can lie on either side of the nearest spoke.
            base = Math.atan2(dz, dx) + (method_59922().method_43056() ? off : -off);
        } else {
            base = method_59922().method_43058() * Math.PI * 2.0;
        }
        for (int k = 0; k < n; k++) {
            double a = base + k * Math.PI * 2.0 / n;
            class_243 dir = new class_243(Math.cos(a), 0.0, Math.sin(a));
            // Each spoke runs 18 blocks from the boss's floor point; born and until stay 0 because
            // planned spokes never expire.
            plan.add(new Line(c, c.method_1019(dir.method_1021(18.0)), 0, 0));
            Vfx.telegraphLine(level, c, dir, 18.0, 1.4, 28, PAL);
        }
    }

    /**
     * Strikes every planned spoke once, then leaves each as a lingering line.
     */
    private void chains(class_3218 level) {
        class_1282 src = method_48923().method_48812(this);
        Set<Integer> hit = new HashSet<>();
        class_243 chest = chest();
        for (Line l : plan) {
            for (class_1309 e : foesOnSegment(level, l.a(), l.b(), 0.6, l.a().field_1351 - 1.5,
                    l.a().field_1351 + 3.0)) {
                // One hit per foe across all spokes, tracked by entity id.
                if (hit.add(e.method_5628())) {
                    e.method_64397(level, src, dmg(22.0F));
                    e.method_37222(new class_1293(class_1294.field_5909, 40, 1), this);
                }
            }
            // The lingering copy lasts 100 ticks; tickLines redraws it and deals its smaller pulse
            // damage.
            lines.add(new Line(l.a(), l.b(), field_6012, field_6012 + 100));
            Vfx.beam(level, chest, l.b().method_1031(0.0, 0.4, 0.0), PAL, 0.3, 8);
            Vfx.beam(level, l.a().method_1031(0.0, 0.3, 0.0), l.b().method_1031(0.0, 0.3, 0.0), PAL, 0.25, 22);
            Vfx.sparks(level, l.b().method_1031(0.0, 0.3, 0.0), PAL.core(), 8, 0.3, 0.16);
            Vfx.groundCrack(level, l.b(), 1.5, PAL);
        }
        plan.clear();
    }

    /** Drags tethered foes toward the boss while the sentence winds up. */
    private void haul(class_3218 level, int t) {
        if (tethers.isEmpty()) return;
        class_243 chest = chest();
        Iterator<class_1309> it = tethers.values().iterator();
        while (it.hasNext()) {
            class_1309 e = it.next();
            // Drops tethers whose entity died, was removed, changed level or is over 40 blocks
            // away (1600 squared).
            if (!e.method_5805() || e.method_31481() || e.method_73183() != level || method_5858(e) > 1600.0) {
                it.remove();
                continue;
            }
            // Beam on odd ticks only, halving the particle load.
            if (t % 2 == 1) {
                Vfx.beam(level, chest, mid(e), SOUL, 0.3);
            }
            class_243 to = method_73189().method_1020(e.method_73189()).method_61890();
            double d = to.method_1033();
            // Pulls at 0.07 per tick toward the boss while more than 1.5 blocks away, so a
            // tethered player ends up hovering near but not inside it.
            if (d > 1.5) {
                drag(e, to.field_1352 / d * 0.07, to.field_1350 / d * 0.07);
            }
            // Status effect refreshed on ticks where t % 10 == 5, for 20 ticks each time.
            if (t % 10 == 5) {
                e.method_37222(new class_1293(class_1294.field_5909, 20, 0), this);
            }
        }
    }

    /** Hit 0 tethers every engaged player in range; hit 1 yanks the tethered and blasts the rest. */
    private void sentence(class_3218 level, int i) {
        class_243 chest = chest();
        if (i == 0) {
            // Rebuilds tethers from scratch so only players hit by this cast are bound.
            tethers.clear();
            class_1282 magic = method_48923().method_48815(this, this);
            for (class_3222 p : engaged()) {
                // Same 24-block reach as the tick-1 telegraph lines.
                if (flatDist(p.method_73189(), method_73189()) > 24.0) continue;
                p.method_64397(level, magic, dmg(10.0F));
                tethers.put(p.method_5667(), p);
                Vfx.beam(level, chest, mid(p), SOUL, 0.4, 6);
                Vfx.impact(level, mid(p), SOUL, 0.6);
            }
            return;
        }
        class_1282 src = method_48923().method_48812(this);
        // Iterates a copy because tethers is cleared at the end and the damage override can remove
        // entries mid-loop when a victim retaliates.
        for (class_1309 e : new ArrayList<>(tethers.values())) {
            if (!e.method_5805()) continue;
            if (e instanceof class_1657 pl) {
                guardBreak(level, pl, 100);
            }
            e.method_64397(level, src, dmg(58.0F));
            class_243 to = method_73189().method_1020(e.method_73189()).method_61890();
            // Yank of length 1.6 toward the boss; a victim at the exact centre gets no horizontal
            // push.
            class_243 v = to.method_1027() > 0.0001 ? to.method_1029().method_1021(1.6) : class_243.field_1353;
            e.method_18800(v.field_1352, 0.3, v.field_1350);
            e.field_6037 = true;
            e.method_37222(new class_1293(class_1294.field_5920, 60, 1), this);
            Vfx.beam(level, chest, mid(e), SOUL, 0.5, 6);
        }
        class_243 f = floor(level, method_73189());
        for (class_1309 e : foes(level, f, 6.0, 1.5, 6.0)) {
            // Tethered foes were already yanked, so the blast skips them; knockback only follows a
            // damage call that returns true.
            if (tethers.containsKey(e.method_5667()) || !e.method_64397(level, src, dmg(30.0F))) continue;
            class_243 away = flatDir(e.method_73189().method_1020(f));
            e.method_5762(away.field_1352 * 1.6, 0.4, away.field_1350 * 1.6);
            e.field_6037 = true;
        }
        Vfx.impactFrame(level, chest, 24.0, 10285055, 0.8F);
        Vfx.nova(level, chest, SOUL, 8.0);
        Vfx.heavyImpact(level, f, PAL, 2.0);
        tethers.clear();
    }

    private void planVerdict(class_3218 level) {
        // Fixes the centre and a random rotation 0–360 for all four verdict hits.
        verdictCenter = floor(level, method_73189());
        verdictRot = method_59922().method_43058() * 360.0;
        verdictCells.clear();
        // Four safe cells, set between the eight chain spokes.
        for (int k = 0; k < 4; k++) {
            // Cells at verdictRot + 22.5 + 90k lie halfway between spokes at 45-degree steps, each
            // 9–11 blocks from the centre.
            class_243 p = verdictCenter.method_1019(ray(verdictRot + 22.5 + 90 * k)
                    .method_1021(9.0 + method_59922().method_43058() * 2.0));
            class_243 cell = floor(level, p);
            verdictCells.add(cell);
            Vfx.ward(level, cell, 2.0, SOUL, 100);
            Vfx.runeCircle(level, cell, 2.0, SOUL, 100, 0.04F, Vfx.Rune.GLYPH);
        }
        // One 83-tick circle covering the 22-block arena of the ultimate.
        tele(level, verdictCenter, 22.0, 83, PAL);
        Vfx.chargeUp(level, chest(), SOUL, 39);
    }

    private void verdict(class_3218 level, int i) {
        class_243 c = verdictCenter;
        class_1282 src = method_48923().method_48812(this);
        switch (i) {
            case 0 -> {
                // Hit 0: ground wave out to 20 blocks over 16 steps, hitting grounded foes once
                // each.
                wave(level, c, 20.0, 16, 26.0F, 1.2, PAL);
                Vfx.nova(level, c, PAL, 6.0);
            }
            case 1 -> {
                Set<Integer> hit = new HashSet<>();
                class_243 chest = chest();
                // Hit 1: eight 20-block spokes, the ones telegraphed at tick 42; each foe is
                // damaged once even if it touches several.
                for (int k = 0; k < 8; k++) {
                    class_243 end = c.method_1019(ray(verdictRot + 45 * k).method_1021(20.0));
                    for (class_1309 e : foesOnSegment(level, c, end, 0.8, c.field_1351 - 1.5, c.field_1351 + 3.0)) {
                        if (hit.add(e.method_5628())) {
                            e.method_64397(level, src, dmg(30.0F));
                        }
                    }
                    Vfx.beam(level, chest, end.method_1031(0.0, 0.3, 0.0), PAL, 0.35, 10);
                }
            }
            case 2 -> {
                // Players standing in a safe cell are spared; everyone else is struck.
                for (class_3222 p : engaged()) {
                    // Players beyond 32 blocks are neither spared nor struck.
                    if (flatDist(p.method_73189(), c) > 32.0) continue;
                    boolean spared = false;
                    for (class_243 cell : verdictCells) {
                        // A cell counts within 2 blocks horizontally and 3 vertically of its floor
                        // point.
                        if (flatDist(p.method_73189(), cell) <= 2.0
                                && Math.abs(p.method_23318() - cell.field_1351) <= 3.0) {
                            spared = true;
                            break;
                        }
                    }
                    if (spared) {
                        Vfx.glint(level, mid(p), SOUL.core(), 1.4);
                        Vfx.auraRing(level, p.method_73189(), SOUL);
                    } else {
                        guardBreak(level, p, 100);
                        p.method_64397(level, src, dmg(66.0F));
                        p.method_37222(new class_1293(class_1294.field_5920, 100, 1), this);
                        Vfx.lightning(level, p.method_73189().method_1031(0.0, 12.0, 0.0), p.method_73189(), SOUL, 4);
                    }
                }
                Vfx.impactFrame(level, c, 32.0, 15259903, 0.9F);
                Vfx.heavyImpact(level, c, PAL, 2.5);
            }
            default -> {
                // Final hit: radius-7 slam from the centre, the size telegraphed at tick 86.
                slam(level, c, 7.0, 30.0F, 2.0);
                Vfx.nova(level, chest(), SOUL, 7.0);
            }
        }
    }

    @Override
    protected void onPhaseChange(class_3218 level, int phase) {
        // Drops lingering hazards so a new phase starts clean.
        clearHazards();
        BossFx.current(this);
        class_243 f = floor(level, method_73189());
        if (phase <= 1) {
            Vfx.chargeUp(level, chest(), SOUL, PHASE_LEAD);
            tele(level, f, 7.0, PHASE_LEAD, SOUL);
        } else if (phase == 2) {
            // Random 0–45 degree offset for the eight burst spokes; phaseBurst reads it, so the
            // damage lines match these telegraphs only when this runs first.
            burstAngle = method_59922().method_43058() * 45.0;
            for (int k = 0; k < 8; k++) {
                Vfx.telegraphLine(level, f, ray(burstAngle + 45 * k), 14.0, 1.4, PHASE_LEAD, PAL);
            }
        } else {
            Vfx.chargeUp(level, head(), VIOLET, PHASE_LEAD);
            Vfx.runeCircle(level, f, 10.0, VIOLET, 60, 0.03F, Vfx.Rune.ASTRAL);
            tele(level, f, 10.0, PHASE_LEAD, VIOLET);
        }
    }

    @Override
    protected void phaseBurst(class_3218 level, int phase) {
        // Switches to the new form at the burst.
        setForm(phase);
        BossFx.current(this);
        class_243 f = floor(level, method_73189());
        class_243 c = chest();
        if (phase <= 1) {
            Vfx.nova(level, c, SOUL, 7.0);
            blast(level, f, 7.0, 12.0F, 1.6, true, null);
            Vfx.shards(level, head(), IRON, 16, 0.5);
            Vfx.debris(level, head(), Vfx.Debris.ASH, PAL.smoke(), 12, 0.3);
            Vfx.heavyImpact(level, f, PAL, 1.2);
            // Phases 0–1 burst: falloff blast of radius 7 plus two shades, capped by MAX_ADDS.
            shades(level, 2, method_5968());
        } else if (phase == 2) {
            Vfx.shards(level, c.method_1031(0.0, 0.6, 0.0), IRON, 24, 0.6);
            Vfx.debris(level, c, Vfx.Debris.ASH, PAL.smoke(), 20, 0.4);
            class_1282 src = method_48923().method_48812(this);
            Set<Integer> hit = new HashSet<>();
            // Phase 2 strikes the same eight spokes telegraphed in onPhaseChange, each foe once,
            // pushing along the spoke.
            for (int k = 0; k < 8; k++) {
                class_243 dir = ray(burstAngle + 45 * k);
                class_243 end = f.method_1019(dir.method_1021(14.0));
                for (class_1309 e : foesOnSegment(level, f, end, 0.7, f.field_1351 - 1.5, f.field_1351 + 3.0)) {
                    if (hit.add(e.method_5628()) && e.method_64397(level, src, dmg(20.0F))) {
                        e.method_5762(dir.field_1352 * 1.2, 0.35, dir.field_1350 * 1.2);
                        e.field_6037 = true;
                    }
                }
                Vfx.beam(level, c, end.method_1031(0.0, 0.4, 0.0), PAL, 0.3, 8);
            }
            class_243 back = facing().method_1021(-1.0);
            class_243 left = left();
            Vfx.streaks(level, c, back.method_1019(left).method_1029(), PAL, 12);
            Vfx.streaks(level, c, back.method_1020(left).method_1029(), PAL, 12);
            spawnRealms(level, "gloom_hound", 2, method_5968());
        } else {
            Vfx.impactFrame(level, c, 24.0, 15259903, 0.6F);
            Vfx.nova(level, c, VIOLET, 10.0);
            slam(level, f, 10.0, 16.0F, 2.0);
            // Status effect on every engaged player regardless of distance.
            for (class_3222 p : engaged()) {
                p.method_37222(new class_1293(class_1294.field_38092, 100, 0), this);
            }
            spawnRealms(level, "shade_wraith", 2, method_5968());
            // Seeds the restless timer with 100 so the first final-phase strike comes sooner than
            // the regular 100 or 140 interval.
            restlessTimer = 100;
        }
    }

    @Override
    protected void onStagger(class_3218 level) {
        // A stagger also ends cages, tethers, lines, restless strikes, the vigil and
        // intangibility.
        clearHazards();
        Vfx.flare(level, chest(), SOUL.glow(), 1.0, 6);
        Vfx.debris(level, chest(), Vfx.Debris.ASH, PAL.smoke(), 10, 0.25);
    }

    @Override
    protected void onEnrage(class_3218 level) {
        Vfx.auraRing(level, method_73189(), PAL, 3.5);
        Vfx.wisps(level, chest(), SOUL, 8);
        shades(level, 2, method_5968());
        // Halves the remaining cooldown of each listed action: 120 left becomes 60.
        for (String a : ENRAGE_HASTE) {
            setCooldown(a, cooldownLeft(a) / 2);
        }
    }

    /** Casts the verdict now, or after the running phase clip ends. */
    @Override
    protected void desperation(class_3218 level) {
        BossAction m = currentMove();
        // During a phase clip the cast is deferred; the tick override replays the same shield and
        // force once the clip ends.
        if (m != null && m.anim().startsWith("phase_")) {
            verdictPending = true;
            return;
        }
        // Shield of 8% of the method_6063 value for 140 ticks before forcing the verdict.
        shield(method_6063() * 0.08F, 140);
        forceAction(level, "hollow_verdict");
    }

    /**
     * Leaves pyre zones, the hook and tracked bolts alone; onDeathTick clears zones and the hook
     * separately.
     */
    private void clearHazards() {
        cells.clear();
        tethers.clear();
        lines.clear();
        restless.clear();
        restlessTimer = 0;
        vigilTicks = 0;
        immuneTicks = 0;
        thornsAt.clear();
    }

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        // Damage with the bypass tag ignores the intangibility window.
        boolean bypass = source.method_48789(class_8103.field_42242);
        if (immuneTicks > 0 && !bypass) return false;
        // Thorns is decided by the ward as it stood before this hit.
        boolean thorns = vigilTicks > 0 && warded();
        boolean hit = super.method_64397(level, source, amount);
        // The rest reacts only to hits the base class accepted from a living attacker other than
        // the boss itself.
        if (hit && source.method_5529() instanceof class_1309 attacker && attacker != this) {
            // Striking the boss breaks the attacker's tether.
            if (tethers.remove(attacker.method_5667()) != null) {
                class_243 m = chest().method_35590(mid(attacker), 0.5);
                Vfx.shards(level, m, SOUL.glow(), 14, 0.45);
                Vfx.flare(level, m, SOUL.glow(), 1.6, 6);
            }
            // Thorns reach only survival or adventure players within 4.5 blocks plus half the
            // boss's width.
            if (thorns && attacker instanceof class_1657 p
                    && !p.method_68878() && !p.method_7325()
                    && flatDist(p.method_73189(), method_73189()) <= 4.5 + method_17681() * 0.5) {
                int last = thornsAt.getOrDefault(p.method_5667(), -100);
                // Per-player spacing: a player who hit at tick 200 cannot take thorns again until
                // tick 210.
                if (field_6012 - last >= 10) {
                    thornsAt.put(p.method_5667(), field_6012);
                    p.method_64397(level, method_48923().method_48815(this, this), dmg(6.0F));
                    class_243 away = flatDir(p.method_73189().method_1020(method_73189()));
                    // Pushes the attacker one block-unit away horizontally with 0.3 lift.
                    p.method_5762(away.field_1352, 0.3, away.field_1350);
                    p.field_6037 = true;
                    Vfx.sparks(level, mid(p), SOUL.core(), 8, 0.3, 0.16);
                }
            }
        }
        return hit;
    }

    @Override
    protected void method_5958(class_3218 level) {
        super.method_5958(level);
        // Skips boss logic while dead or during the intro, after the base class has ticked.
        if (!method_5805() || inIntro()) return;
        BossFx.current(this);
        // Counts down intangibility before anything else this tick.
        if (immuneTicks > 0) immuneTicks--;

        // Keep the visual form in step with the phase, except during a phase clip.
        BossAction current = currentMove();
        boolean phaseClip = current != null && current.anim().startsWith("phase_");
        if (form() != phase() && !phaseClip) {
            setForm(phase());
        }

        // Fires a deferred verdict once no phase clip is running, then refreshes current so
        // tickRestless sees the verdict and pauses.
        if (verdictPending && !phaseClip) {
            verdictPending = false;
            shield(method_6063() * 0.08F, 140);
            forceAction(level, "hollow_verdict");
            current = currentMove();
        }

        // Hazard ticks run after the form and verdict updates so they see this tick's current
        // action.
        tickCells(level);
        tickLines(level);
        tickZones(level);
        tickRestless(level, current, phaseClip);
        tickHook(level);
        tickPiercing(level);
        tickVigil(level);
        ambient(level);
        dodgeWake(level);

        // After 100 ticks without a target, drop all lingering hazards.
        if (method_5968() == null) {
            // The counter keeps rising past 100 without re-clearing until a target appears and
            // resets it.
            if (++lonely == 100) clearHazards();
        } else {
            lonely = 0;
        }
    }

    /** Pulls caged prisoners back toward the cage center, hurting them every 10 pulls. */
    private void tickCells(class_3218 level) {
        if (cells.isEmpty()) return;
        Iterator<Cell> it = cells.iterator();
        while (it.hasNext()) {
            Cell c = it.next();
            class_1309 e = c.who;
            if (field_6012 >= c.until || !e.method_5805() || e.method_31481() || e.method_73183() != level) {
                it.remove();
                // Shard burst only on a natural expiry, not when the prisoner died or left.
                if (field_6012 >= c.until) {
                    Vfx.shards(level, c.center.method_1031(0.0, 1.2, 0.0), PAL.glow(), 14, 0.45);
                }
                continue;
            }
            double d = flatDist(e.method_73189(), c.center);
            if (d > 2.2) {
                // Velocity of exactly 0.6 per tick toward the centre: the horizontal offset is
                // scaled by 0.6 / d.
                class_243 to = new class_243(c.center.field_1352 - e.method_23317(), 0.0,
                        c.center.field_1350 - e.method_23321()).method_1021(0.6 / d);
                // Vertical speed is capped at 0.1, so jumping cannot carry a prisoner over the
                // bars.
                e.method_18800(to.field_1352, Math.min(0.1, known(e).field_1351), to.field_1350);
                e.field_6037 = true;
                // Every tenth pull costs 4 base damage, so a prisoner pressing the bars for 20
                // ticks takes two hits.
                if (++c.tries % 10 == 0) {
                    e.method_64397(level, method_48923().method_48815(this, this), dmg(4.0F));
                    sound(level, c.center, "penance.hit", 2.0F);
                    Vfx.sparks(level, mid(e), PAL.core(), 8, 0.3, 0.16);
                }
            } else if (field_6012 % 10 == 0) {
                e.method_37222(new class_1293(class_1294.field_5909, 15, 0), this);
            }
        }
    }

    /** Chain lines linger: redrawn every 20 ticks, hurting players on them every 10. */
    private void tickLines(class_3218 level) {
        if (lines.isEmpty()) return;
        // Expired lines are removed first, so the redraw and damage below only see live lines.
        lines.removeIf(l -> field_6012 >= l.until());
        for (Line l : lines) {
            int age = field_6012 - l.born();
            // Redraws every 20 ticks of age with a 22-tick beam, so the line stays visible without
            // a gap.
            if (age > 0 && age % 20 == 0) {
                Vfx.beam(level, l.a().method_1031(0.0, 0.3, 0.0), l.b().method_1031(0.0, 0.3, 0.0), PAL, 0.25, 22);
            }
        }
        // Damage pulse only on ticks divisible by 10.
        if (field_6012 % 10 != 0 || lines.isEmpty()) return;
        class_1282 magic = method_48923().method_48815(this, this);
        for (class_3222 p : engaged()) {
            for (Line l : lines) {
                // A player within 2.5 vertically and 0.8 horizontally of any line takes 6 base;
                // the break stops several lines stacking on one pulse.
                if (Math.abs(p.method_23318() - l.a().field_1351) <= 2.5
                        && segDist(p.method_73189(), l.a(), l.b()) <= 0.8) {
                    p.method_64397(level, magic, dmg(6.0F));
                    p.method_37222(new class_1293(class_1294.field_5909, 20, 0), this);
                    break;
                }
            }
        }
    }

    /** Soul pyre zones: particles every 5 ticks, a damage pulse every 20. */
    private void tickZones(class_3218 level) {
        if (zones.isEmpty()) return;
        class_1282 magic = method_48923().method_48815(this, this);
        Iterator<Zone> it = zones.iterator();
        while (it.hasNext()) {
            Zone z = it.next();
            // Ticks left before expiry; zones are removed once it reaches 0.
            int left = z.until() - field_6012;
            if (left <= 0) { it.remove(); continue; }
            if (field_6012 % 5 == 0) {
                level.method_65096(class_2398.field_22246, z.at().field_1352, z.at().field_1351 + 0.3,
                        z.at().field_1350, 5, z.r() * 0.6, 0.15, z.r() * 0.6, 0.01);
            }
            // With 100 ticks of life, left runs 99 down to 1 and pulses at 90, 70, 50, 30 and 10:
            // five pulses per zone.
            if (left % 20 == 10) {
                Vfx.aura(level, z.at(), SOUL, z.r());
                for (class_1309 e : foes(level, z.at(), z.r(), 1.0, 3.0)) {
                    e.method_64397(level, magic, dmg(4.0F));
                    e.method_37222(new class_1293(class_1294.field_5920, 40, 0), this);
                }
            }
        }
    }

    /**
     * Final phase: on a timer (faster when enraged) up to three engaged players get a
     * telegraphed ground strike 30 ticks out. Paused during phase clips, staggers and
     * the verdict.
     */
    private void tickRestless(class_3218 level, @Nullable BossAction current, boolean phaseClip) {
        if (!restless.isEmpty()) {
            class_243 struck = null;
            Iterator<Strike> it = restless.iterator();
            while (it.hasNext()) {
                Strike s = it.next();
                // Detonates and removes every strike whose time has come.
                if (field_6012 >= s.when()) { it.remove(); restlessStrike(level, s.at()); struck = s.at(); }
            }
            if (struck != null) {
                // One sound per pass, however many strikes landed.
                sound(level, struck, "grasping_dark.hit", 3.0F);
            }
        }

        // Outside the final phase no new strikes are queued, but those already pending above still
        // land.
        if (phase() < 3) { restlessTimer = 0; return; }
        int interval = enraged() ? 100 : 140;
        // A zero timer is reloaded with a full interval and nothing fires this tick, so the first
        // volley waits the whole interval.
        if (restlessTimer <= 0) { restlessTimer = interval; return; }
        boolean paused = phaseClip || staggered()
                || (current != null && current.anim().equals("hollow_verdict"));
        // Paused ticks do not count down; otherwise the strike fires on the tick the timer hits 0.
        if (paused || --restlessTimer > 0) return;
        restlessTimer = interval;
        int count = 0;
        for (class_3222 p : engaged()) {
            // Caps each volley at the first three engaged players.
            if (count++ >= 3) break;
            // Each strike lands where its player should be 30 ticks on, matching the 30-tick
            // telegraph and fire time.
            class_243 s = floor(level, predict(p, 30.0));
            tele(level, s, 2.0, 30, PAL);
            restless.add(new Strike(s, field_6012 + 30));
        }
    }

    private void restlessStrike(class_3218 level, class_243 s) {
        class_1282 src = method_48923().method_48812(this);
        for (class_1309 e : foes(level, s, 2.0, 1.5, 3.0)) {
            // Lift only when the damage call returns true; the status effect is applied
            // regardless.
            if (e.method_64397(level, src, dmg(16.0F))) {
                e.method_5762(0.0, 0.5, 0.0);
                e.field_6037 = true;
            }
            e.method_37222(new class_1293(class_1294.field_5909, 40, 1), this);
        }
        Vfx.pillar(level, s, PAL, 4.0, 0.8);
        Vfx.groundCrack(level, s, 2.0, PAL);
    }

    /** When a hooked victim lands, blast them where they hit the ground. */
    private void tickHook(class_3218 level) {
        class_1309 e = hooked;
        if (e == null) return;
        // Abandons the follow-up if the victim is gone or 30 ticks pass without a landing.
        if (!e.method_5805() || e.method_31481() || e.method_73183() != level || field_6012 > hookStart + 30) {
            hooked = null;
            return;
        }
        // Ignore the first ticks so the victim has left the ground.
        if (field_6012 < hookStart + 2) return;
        // On the first grounded tick it consumes the hook so the blast fires once.
        if (e.method_24828()) {
            hooked = null;
            class_243 land = floor(level, e.method_73189());
            // Resets field_6008 so the landing blast is not blocked by the hook's own hit moments
            // earlier.
            e.field_6008 = 0;
            blast(level, land, 2.5, 20.0F, 0.8, true, null);
            e.method_37222(new class_1293(class_1294.field_5909, 40, 1), this);
            Vfx.heavyImpact(level, land, PAL, 1.0);
            sound(level, land, "headsmans_drop.hit", 3.0F);
        }
    }

    private void tickVigil(class_3218 level) {
        if (vigilTicks <= 0) return;
        // The vigil ends early once the ward is broken.
        if (!warded()) { vigilTicks = 0; return; }
        vigilTicks--;
        // Shows the slam circle 30 ticks before it lands.
        if (vigilTicks == 30) tele(level, floor(level, method_73189()), 7.0, 30, SOUL);
        if (vigilTicks == 0) {
            class_243 f = floor(level, method_73189());
            slam(level, f, 7.0, 26.0F, 1.6);
            Vfx.nova(level, chest(), SOUL, 7.0);
            thornsAt.clear();
        } else if (vigilTicks % 40 == 0) {
            vigilFx(level);
        }
    }

    /** Always-on particles, growing with the current form. */
    private void ambient(class_3218 level) {
        // Ambient cadence keyed on the tick counter field_6012; higher forms add layers on top of
        // the lower ones.
        int t = field_6012;
        if (t % 4 == 0) {
            Vfx.smoke(level, method_73189().method_1031(0.0, 0.2, 0.0), PAL.smoke(), 2, 0.6, 1.4);
        }
        if (t % 20 == 0) {
            Vfx.embers(level, method_73189().method_1031(0.0, 1.5, 0.0), PAL.glow(), 3, 0.9);
        }
        int f = form();
        if (f >= 1 && t % 10 == 0) {
            Vfx.flare(level, chest(), SOUL.glow(), 0.8, 5);
        }
        if (f >= 2 && t % 8 == 0) {
            // Alternates smoke between left and right every 8 ticks.
            Vfx.smoke(level, at(-0.4, t % 16 == 0 ? 1.3 : -1.3, 3.2), PAL.smoke(), 2, 0.4, 1.0);
        }
        if (f >= 3 && t % 6 == 0) {
            Vfx.embers(level, head(), VIOLET.glow(), 2, 0.6);
        }
    }

    /** Leaves dash trails behind a dodge, on its 5th and 8th tick. */
    private void dodgeWake(class_3218 level) {
        boolean d = dodging();
        // On the first dodging tick, records the start point and restarts the counter.
        if (d && !wasDodging) { dodgeFrom = method_73189(); dodgeWake = 0; }
        wasDodging = d;
        if (!d) return;
        // After each trail the start moves to the current position, so the second trail continues
        // from the first.
        if (++dodgeWake == 5 || dodgeWake == 8) {
            Vfx.dashTrail(level, dodgeFrom.method_1031(0.0, 1.6, 0.0), method_73189().method_1031(0.0, 1.6, 0.0), PAL);
            dodgeFrom = method_73189();
        }
    }

    @Override
    protected void onIntroTick(class_3218 level, int left) {
        BossFx.current(this);
        class_243 f = floor(level, method_73189());
        switch (left) {
            case 14 -> {
                Vfx.nova(level, chest(), PAL, 6.0);
                Vfx.runeCircle(level, at(4.4, 0.9, 3.3), 0.9, SOUL, 20, 0.1F, Vfx.Rune.GLYPH);
                Vfx.shake(level, method_73189(), 24.0, 0.35, 8);
            }
            case 44 -> Vfx.glint(level, at(1.5, -1.55, 1.8), SOUL.core(), 1.6);
            case 64 -> Vfx.wisps(level, chest(), SOUL, 8);
            case 72 -> Vfx.flare(level, head(), SOUL.core(), 2.2, 8);
            case 116 -> {
                for (int i = 0; i < 4; i++) {
                    class_243 p = f.method_1019(ray(45 + 90 * i).method_1021(3.0));
                    Vfx.beam(level, p, p.method_1031(0.0, 5.0, 0.0), SOUL, 0.3, 50);
                }
            }
            case 139 -> {
                setForm(0);
                Vfx.runeCircle(level, f, 4.0, PAL, 140, 0.03F, Vfx.Rune.GLYPH);
                Vfx.vortex(level, f, 2.5, 4.0, PAL, 60);
            }
            default -> {
                // Every 10 ticks, wisps on multiples of 40 and smoke on the rest.
                if (left > 0 && left % 10 == 0) {
                    if (left % 40 == 0) {
                        Vfx.wisps(level, f.method_1031(0.0, 0.6, 0.0), SOUL, 3, 1.4, 30);
                    } else {
                        Vfx.smoke(level, f.method_1031(0.0, 0.2, 0.0), PAL.smoke(), 6, 1.6, 1.8);
                    }
                }
            }
        }
    }

    @Override
    protected void onDeathTick(class_3218 level, int tick) {
        BossFx.current(this);
        // Settle down onto the ground during the first part of the death.
        if (tick <= 60) {
            class_243 g = BossFx.ground(level, method_23317(), method_23318(), method_23321());
            if (g != null && g.field_1351 <= method_23318() + 0.5) {
                sink(g.field_1351 + hoverHeight(), Math.max(2, 30 - tick));
            }
        }
        switch (tick) {
            case 1 -> {
                // First death tick also clears what clearHazards leaves alone: zones, the hook and
                // a pending verdict.
                clearHazards();
                zones.clear();
                hooked = null;
                verdictPending = false;
                Vfx.flare(level, head(), SOUL.core(), 2.5, 8);
            }
            case 14, 20, 26 -> {
                // Three spark points in order at ticks 14, 20 and 26.
                class_243 p = tick == 14 ? at(-0.8, 0.5, 1.4) : tick == 20 ? at(-0.8, -0.5, 1.4) : at(0.5, 0.7, 1.1);
                Vfx.sparks(level, p, SOUL.core(), 10, 0.35, 0.16);
                Vfx.shards(level, p, IRON, 8, 0.4);
            }
            case 48 -> {
                class_243 l = at(-0.35, 0.4, 0.0);
                Vfx.explosion(level, l, SOUL, 1.5);
                Vfx.debris(level, l, Vfx.Debris.ASH, SOUL.glow(), 12, 0.35);
            }
            case 60 -> {
                class_243 tip = floor(level, at(2.75, -0.85, 0.0));
                Vfx.heavyImpact(level, tip, PAL, 0.8);
                Vfx.groundCrack(level, tip, 2.0, PAL);
            }
            case 104 -> {
                class_243 c = chest();
                Vfx.wisps(level, c, SOUL, 12, 3.0, 80);
                Vfx.nova(level, c, SOUL, 5.0);
                Vfx.pillar(level, method_73189(), SOUL, 8.0, 1.2);
                Vfx.radialFlash(level, c, 24.0, 10285055, 0.5F);
            }
            default -> {
                // Smoke on ticks 80–100 where tick % 6 == 2, then every 5 ticks from 120.
                if (tick >= 80 && tick <= 100 && tick % 6 == 2 || tick >= 120 && tick % 5 == 0) {
                    Vfx.smoke(level, method_73189().method_1031(0.0, 0.4, 0.0), PAL.smoke(), 6, 1.2, 1.6);
                }
            }
        }
    }

    /** A live shade, shade wraith or gloom hound. */
    private static boolean isAdd(class_1309 e) {
        // Dead entities never count toward the add cap.
        if (!e.method_5805()) return false;
        if (e instanceof WardenShade) return true;
        return e instanceof RealmMob m
                && ("shade_wraith".equals(m.bossId()) || "gloom_hound".equals(m.bossId()));
    }

    private int countMinions(class_3218 level) {
        // Recounts adds within 32 blocks of the boss's box and stamps the tick so minions() can
        // reuse the value.
        minionCount = level.method_8390(class_1309.class,
                method_5829().method_1014(32.0), HollowWardenBoss::isAdd).size();
        minionsAt = field_6012;
        return minionCount;
    }

    /** Cached add count, recounted at most every 20 ticks. */
    private int minions() {
        // Recount only when 20 ticks have passed and the boss is in a server level; otherwise
        // returns the cache.
        if (field_6012 - minionsAt >= 20 && method_73183() instanceof class_3218 level) countMinions(level);
        return minionCount;
    }

    private void shades(class_3218 level, int n, @Nullable class_1309 target) {
        // Room left under MAX_ADDS: with 5 alive and n 2 it spawns 1; a negative room leaves the
        // loop empty and max(0, …) keeps the cache from dropping.
        int free = Math.min(n, MAX_ADDS - countMinions(level));
        for (int i = 0; i < free; i++) {
            spawnShade(level, BossFx.around(level, this, method_73189(), 3.0, 6.0), target);
        }
        minionCount += Math.max(0, free);
    }

    private void spawnRealms(class_3218 level, String id, int n, @Nullable class_1309 target) {
        int free = Math.min(n, MAX_ADDS - countMinions(level));
        for (int i = 0; i < free; i++) {
            spawnRealm(level, id, BossFx.around(level, this, method_73189(), 3.0, 7.0), target);
        }
        minionCount += Math.max(0, free);
    }

    private void spawnShade(class_3218 level, class_243 at, @Nullable class_1309 target) {
        WardenShade shade = BossEntities.WARDEN_SHADE.method_5883(level, class_3730.field_16471);
        if (shade == null) return;
        // Places the shade 0.6 above the point, facing the boss's yaw.
        shade.method_5808(at.field_1352, at.field_1351 + 0.6, at.field_1350, method_36454(), 0.0F);
        if (target != null) shade.method_5980(target);
        level.method_8649(shade);
        Vfx.pillar(level, at, PAL, 4.0, 0.9);
        Vfx.smoke(level, at.method_1031(0.0, 1.0, 0.0), PAL.smoke(), 6, 0.8, 2.0);
    }

    private void spawnRealm(class_3218 level, String id, class_243 at, @Nullable class_1309 target) {
        // Unknown ids give no type and nothing spawns.
        class_1299<RealmMob> type = RealmMobs.type(id);
        if (type == null) return;
        RealmMob mob = type.method_5883(level, class_3730.field_16471);
        if (mob == null) return;
        // Wraiths float a touch higher; hounds plant on the ground.
        double up = "shade_wraith".equals(id) ? 1.5 : 0.0;
        mob.method_5808(at.field_1352, at.field_1351 + up, at.field_1350, method_59922().method_43057() * 360.0F, 0.0F);
        if (target != null) mob.method_5980(target);
        level.method_8649(mob);
        Vfx.pillar(level, at, PAL, 3.0, 0.8);
        Vfx.smoke(level, at.method_1031(0.0, 0.8, 0.0), PAL.smoke(), 5, 0.6, 1.6);
    }

    /** Ultimates are blocked for 400 ticks after the last one. */
    private float ultGate() {
        // Open once 400 ticks have passed since lastUlt: an ultimate started at tick 1000 blocks
        // the rest until tick 1400.
        return field_6012 - lastUlt < 400 ? 0.0F : 1.0F;
    }

    /** 2 for eating or drinking, 1 for aiming-style item use, 0 otherwise. */
    private static int usingKind(class_1309 e) {
        // Not using an item gives 0 before the item action is read.
        if (!e.method_6115()) return 0;
        class_1839 u = e.method_6030().method_7976();
        if (u == class_1839.field_8950 || u == class_1839.field_8946) return 2;
        return u == class_1839.field_8953 || u == class_1839.field_8947 || u == class_1839.field_63380
                || u == class_1839.field_8951 ? 1 : 0;
    }

    private boolean anyUsing() {
        for (class_3222 p : engaged()) {
            if (usingKind(p) > 0) return true;
        }
        return false;
    }

    /** Prefers a player eating or drinking, then one aiming, then the target. */
    private @Nullable class_1309 pickCondemned(@Nullable class_1309 target) {
        class_1309 aiming = null;
        for (class_3222 p : engaged()) {
            int k = usingKind(p);
            // An eater or drinker returns at once; otherwise the first aiming player is kept.
            if (k == 2) return p;
            if (k == 1 && aiming == null) aiming = p;
        }
        return aiming != null ? aiming : target;
    }

    /** Puts the player's blocking item on cooldown. */
    private void guardBreak(class_3218 level, class_1657 p, int ticks) {
        class_1799 s = p.method_62821();
        // Nothing happens when no stack is returned.
        if (s == null) return;
        p.method_7357().method_62835(s, ticks);
        p.method_6021();
        // Effects sit 0.4 in front of the player's middle along their yaw.
        class_243 m = mid(p).method_1019(class_243.method_1030(0.0F, p.method_36454()).method_1021(0.4));
        Vfx.shards(level, m, IRON, 12, 0.45);
        Vfx.sparks(level, m, SOUL.core(), 10, 0.35, 0.16);
    }

    /** A point relative to the boss: forward, left and up. */
    private class_243 at(double fwd, double left, double up) {
        // Offsets along the flat facing and left vectors: at(4.0, -0.3, 0.0) is 4 blocks ahead and
        // 0.3 to the right at foot height.
        class_243 f = facing();
        class_243 l = left();
        return method_73189()
                .method_1031(f.field_1352 * fwd + l.field_1352 * left, up, f.field_1350 * fwd + l.field_1350 * left);
    }

    private class_243 facing() {
        // Pitch is passed as 0, so the vector is horizontal and unit length.
        return class_243.method_1030(0.0F, method_36454());
    }

    private class_243 left() {
        return class_243.method_1030(0.0F, method_36454() - 90.0F);
    }

    /**
     * Fixed body anchors in blocks from the boss's feet, used as effect and projectile origins.
     */
    private class_243 chest() { return at(0.1, 0.0, 2.7); }
    private class_243 head() { return at(0.35, 0.0, 3.6); }
    private class_243 keyRaised() { return at(1.0, -0.2, 4.6); }
    private class_243 hookHand() { return at(1.2, -0.4, 4.4); }

    private class_243 volleyHand(int i) {
        return switch (i) {
            // Hand 0 is left, 1 right, 2 centred, matching the volley hit index.
            case 0 -> at(2.2, 1.1, 2.45);
            case 1 -> at(2.3, -1.1, 2.45);
            default -> at(2.0, 0.0, 2.5);
        };
    }

    private static class_243 mid(class_1309 e) {
        return e.method_73189().method_1031(0.0, e.method_17682() * 0.5, 0.0);
    }

    private static class_243 floor(class_3218 level, class_243 p) {
        class_243 g = BossFx.ground(level, p.field_1352, p.field_1351, p.field_1350);
        // Keeps the input point when no ground is found below it.
        return g != null ? g : p;
    }

    private static class_243 ray(double deg) {
        // Degrees to a flat unit vector: 0 is +X, 90 is +Z.
        double a = Math.toRadians(deg);
        return new class_243(Math.cos(a), 0.0, Math.sin(a));
    }

    private static class_243 rotY(class_243 v, double deg) {
        // Rotates about the vertical axis by the given degrees.
        return v.method_1024((float) Math.toRadians(deg));
    }

    private class_243 flatDir(class_243 v) {
        class_243 h = new class_243(v.field_1352, 0.0, v.field_1350);
        // Horizontal part, normalized; near-zero input falls back to the boss's facing rather than
        // a zero vector.
        return h.method_1027() < 1e-06 ? facing() : h.method_1029();
    }

    private static float yawOf(class_243 dir) {
        // Flat direction to yaw: 57.2957763671875 converts radians to degrees, and (0, 0, 1) gives
        // 90 - 90 = 0.
        return (float) (class_3532.method_15349(dir.field_1350, dir.field_1352) * 57.2957763671875) - 90.0F;
    }

    private static double flatDist(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352;
        double dz = a.field_1350 - b.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Horizontal distance from p to the segment a–b. */
    private static double segDist(class_243 p, class_243 a, class_243 b) {
        // Projects p onto the flat segment and clamps to the ends: with a at the origin, b at (10,
        // 0) and p at (12, 3), s clamps to 1 and the distance is about 3.6.
        double abx = b.field_1352 - a.field_1352;
        double abz = b.field_1350 - a.field_1350;
        double len2 = abx * abx + abz * abz;
        // A segment shorter than 0.001 is treated as the point a.
        double s = len2 < 1e-06 ? 0.0
                : class_3532.method_15350(((p.field_1352 - a.field_1352) * abx + (p.field_1350 - a.field_1350) * abz)
                / len2, 0.0, 1.0);
        double dx = p.field_1352 - (a.field_1352 + abx * s);
        double dz = p.field_1350 - (a.field_1350 + abz * s);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Server-known movement for players, plain velocity otherwise. */
    private static class_243 known(class_1309 e) {
        return e instanceof class_3222 sp ? sp.method_60478() : e.method_18798();
    }

    /** Adds a pull to the entity's motion, emulating a player's own drag and gravity. */
    private static void drag(class_1309 e, double x, double z) {
        if (e instanceof class_3222 sp) {
            // Entities for which method_5765 returns true are left unpulled.
            if (sp.method_5765()) return;
            class_243 k = sp.method_60478();
            // Rebuilds the server-known motion with per-state damping and vertical handling, then
            // adds the pull, so the pull replaces the velocity without wiping the player's own
            // momentum.
            double f = sp.method_6128() ? 0.99 : sp.method_5799() ? 0.8 : sp.method_24828() ? 0.546 : 0.91;
            double y = sp.method_24828() ? -0.0784
                    : sp.method_6128() ? k.field_1351 * 0.98 : (k.field_1351 - 0.08) * 0.98;
            sp.method_18800(k.field_1352 * f + x, y, k.field_1350 * f + z);
        } else {
            // Other entities just get the pull added to their velocity.
            e.method_5762(x, 0.0, z);
        }
        e.field_6037 = true;
    }

    private void rise(double vy) {
        class_243 v = method_18798();
        method_18800(v.field_1352, vy, v.field_1350);
    }

    /** Moves vertically toward y, arriving in about ticksLeft ticks. */
    private void sink(double y, int ticksLeft) {
        class_243 v = method_18798();
        // Vertical speed is the gap over the ticks left (at least 2), clamped -0.35..0.2: 3 blocks
        // up over 6 ticks gives 0.5, clamped to 0.2.
        method_18800(v.field_1352, class_3532.method_15350((y - method_23318()) / Math.max(2, ticksLeft), -0.35, 0.2),
                v.field_1350);
    }

    private void descend(@Nullable class_1309 target, int ticksLeft) {
        if (target != null) {
            // Aims 0.3 above the target's feet; no target means no vertical change.
            sink(target.method_23318() + 0.3, ticksLeft);
        }
    }

    private static void tele(class_3218 level, class_243 c, double r, int ticks, Vfx.Palette p) {
        // Telegraphs last at least 1 tick, so a zero or negative lead still draws.
        Vfx.telegraphCircle(level, c, r, Math.max(1, ticks), p);
    }

    private void cone(class_3218 level, float yawOffset, float halfAngle, double range, int ticks) {
        // Cone from the boss's ground point along its yaw plus the offset.
        Vfx.telegraphCone(level, floor(level, method_73189()), method_36454() + yawOffset, halfAngle, range, ticks, PAL);
    }

    private static void sound(class_3218 level, class_243 at, String key, float volume) {
        // Pitch varies 0.94–1.06 so repeated sounds differ.
        BossSounds.play(level, at, "boss.hollow_warden." + key, volume,
                0.94F + level.method_8409().method_43057() * 0.12F);
    }

    /** Anything alive that isn't a boss, a shade, or a creative/spectator player. */
    private boolean foe(class_1309 e) {
        return e != this && e.method_5805() && !(e instanceof MysticalBoss) && !(e instanceof WardenShade)
                && (!(e instanceof class_1657 p) || !p.method_68878() && !p.method_7325());
    }

    /**
     * Box padded by 1 beyond the radius for the search, then a vertical band and a flat distance
     * test with half the entity's width: radius 2 and width 0.6 reach 2.3.
     */
    private List<class_1309> foes(class_3218 level, class_243 c, double r, double below, double above) {
        return level.method_8390(class_1309.class,
                new class_238(c.field_1352 - r - 1.0, c.field_1351 - below, c.field_1350 - r - 1.0,
                        c.field_1352 + r + 1.0, c.field_1351 + above, c.field_1350 + r + 1.0),
                e -> foe(e) && e.method_23318() >= c.field_1351 - below && e.method_23318() <= c.field_1351 + above
                        && flatDist(e.method_73189(), c) <= r + e.method_17681() * 0.5);
    }

    private List<class_1309> foesOnSegment(class_3218 level, class_243 a, class_243 b, double width, double yLo,
            double yHi) {
        // Box around both ends, padded by width + 1; the exact test is segment distance within
        // width plus half the entity's width.
        class_238 box = new class_238(Math.min(a.field_1352, b.field_1352) - width - 1.0, yLo,
                Math.min(a.field_1350, b.field_1350) - width - 1.0, Math.max(a.field_1352, b.field_1352) + width + 1.0,
                yHi + 0.1, Math.max(a.field_1350, b.field_1350) + width + 1.0);
        return level.method_8390(class_1309.class, box,
                e -> foe(e) && e.method_23318() >= yLo && e.method_23318() <= yHi
                        && segDist(e.method_73189(), a, b) <= width + e.method_17681() * 0.5);
    }

    /** Melee sweep: hits foes within reach and inside the cone, pushing them away. */
    private void rake(class_3218 level, double reach, float halfAngle, float yawOffset, float base, double push,
            @Nullable class_1293 fx, boolean pierce) {
        class_1282 src = method_48923().method_48812(this);
        class_243 f = class_243.method_1030(0.0F, method_36454() + yawOffset);
        // Box grown by the reach sideways and 4 vertically, then filtered to foes between 3.5
        // below the boss and its height.
        for (class_1309 e : level.method_8390(class_1309.class, method_5829().method_1009(reach, 4.0, reach), this::foe)) {
            if (e.method_23318() < method_23318() - 3.5 || e.method_23318() > method_23318() + method_17682()) continue;
            double dx = e.method_23317() - method_23317();
            double dz = e.method_23321() - method_23321();
            double d = Math.sqrt(dx * dx + dz * dz);
            // Foes within 1.2 blocks skip the angle test, and a half-angle of 180 or more skips it
            // for everyone.
            if (d > reach + e.method_17681() * 0.5 || d > 1.2 && halfAngle < 180.0F
                    && Math.toDegrees(Math.acos(class_3532.method_15350((dx * f.field_1352 + dz * f.field_1350) / d,
                    -1.0, 1.0))) > halfAngle) {
                continue;
            }
            if (pierce) {
                // Zeroing field_6008 lets this hit land even if the foe was just struck.
                e.field_6008 = 0;
            }
            if (e.method_64397(level, src, dmg(base))) {
                // Knockback runs from the boss outward; a foe at the exact centre is pushed along
                // the cone direction.
                class_243 away = d > 0.001 ? new class_243(dx / d, 0.0, dz / d) : f;
                e.method_5762(away.field_1352 * push, 0.25, away.field_1350 * push);
                e.field_6037 = true;
                Vfx.impact(level, mid(e), PAL, 0.6);
                if (fx != null) {
                    e.method_37222(new class_1293(fx), this);
                }
            }
        }
    }

    /** Area hit; with falloff, damage and push shrink toward the edge. */
    private void blast(class_3218 level, class_243 c, double r, float base, double push, boolean falloff,
            @Nullable class_1293 fx) {
        class_1282 src = method_48923().method_48812(this);
        for (class_1309 e : foes(level, c, r, 1.5, 3.5)) {
            // Falloff factor: at radius 4 and distance 2, k is 0.5, so damage is ×0.7, push ×1.0
            // and lift 0.45; at the rim damage falls to ×0.4 and push to ×0.5.
            double k = falloff ? class_3532.method_15350(1.0 - flatDist(e.method_73189(), c) / r, 0.0, 1.0) : 1.0;
            if (e.method_64397(level, src, dmg(base) * (float) (falloff ? 0.4 + 0.6 * k : 1.0))) {
                class_243 away = flatDir(e.method_73189().method_1020(c));
                double s = push * (falloff ? 0.5 + k : 1.0);
                e.method_5762(away.field_1352 * s, 0.3 + 0.3 * k, away.field_1350 * s);
                e.field_6037 = true;
            }
            // The status effect is applied whether or not the damage call returns true.
            if (fx != null) {
                e.method_37222(new class_1293(fx), this);
            }
        }
    }

    private void slam(class_3218 level, class_243 c, double r, float base, double push) {
        // Falloff blast plus a shockwave effect at the same radius.
        blast(level, c, r, base, push, true, null);
        Vfx.shockwave(level, c, PAL, r);
    }

    /** Expanding ring that hits grounded foes once as it passes them. */
    private void wave(class_3218 level, class_243 c, double maxR, int ticks, float base, double push, Vfx.Palette p) {
        // One set shared by every queued step, so each foe is hit at most once by the whole wave.
        Set<Integer> hit = new HashSet<>();
        Vfx.ring(level, c, p.glow(), maxR, (int) (ticks * 1.3));
        Vfx.flare(level, c.method_1031(0.0, 0.4, 0.0), p.core(), 2.5, 6);
        // Queues one step per tick; the radius grows linearly, 20 blocks over 16 ticks being 1.25
        // per step.
        for (int t = 1; t <= ticks; t++) {
            double r = maxR * t / ticks;
            boolean draw = t % 2 == 0;
            schedule(t, () -> {
                // Steps queued before the boss died do nothing.
                if (!method_5805()) return;
                if (draw) {
                    Vfx.ring(level, c, p.core(), r, 4);
                }
                class_1282 src = method_48923().method_48812(this);
                for (class_1309 e : foes(level, c, r + 1.0, 1.0, 2.0)) {
                    // Hits only grounded foes within 1 block of the current ring, so jumping over
                    // the ring avoids it.
                    if (Math.abs(flatDist(e.method_73189(), c) - r) < 1.0 && e.method_24828()
                            && hit.add(e.method_5628()) && e.method_64397(level, src, dmg(base))) {
                        class_243 away = flatDir(e.method_73189().method_1020(c));
                        e.method_5762(away.field_1352 * push, 0.4, away.field_1350 * push);
                        e.field_6037 = true;
                    }
                }
            });
        }
    }
}
