/*
 * Runs a hovering boss through a table of 24 BossAction moves, each built from builder calls whose
 * start, tick, hit and end callbacks share per-cast stash fields on the entity. Between moves,
 * method_5958 reads the arena once (five nodes around the home anchor), forces a pending collapse,
 * advances the lattice and prison hazards, refreshes the linked-eye count, and runs phase-gated
 * sentry beams and gravity pulses. Delayed effects go through later(), which stamps the current
 * epoch. Phase changes, staggers, death and 100 ticks without a target bump the epoch, so old
 * tasks, lattices and prisons lapse. Geometry helpers at the end turn boss-relative offsets,
 * ground probes and shape tests into the victim lists every move damages.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.MysticalBosses;
import com.talmemex.mysticalterrain.boss.RealmMob;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.ai.BossContext;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1259;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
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
import net.minecraft.class_3730;
import net.minecraft.class_3959;
import net.minecraft.class_5132;
import net.minecraft.class_6880;
import net.minecraft.class_9109;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.object.PlayState;

/**
 * The Rune Archon: a hovering arcane construct that fights from a ring of
 * five rune pillars around its home, with spells at range and a runeblade
 * from phase 2 on.
 */
public class ArchonBoss extends MysticalBoss {

    // --- sounds -----------------------------------------------------

    private static final BossSounds SOUNDS = BossSounds.of("archon");

    // --- look and feel ----------------------------------------------

    private static final Vfx.Palette P = Vfx.Palette.ARCANE;
    /**
     * Plain white, used where the palette colours are not wanted: the fracture shards and the eye
     * flares at intro tick 118 and death tick 108.
     */
    private static final int WHITE = 0xFFFFFF;

    /** Clear ring when finding a spawn spot for a summon. */
    private static final double EYE_CLEAR = 4.0;
    /**
     * Clearance for rune golems, whose spots are picked near the target; eyes, picked around the
     * boss, use EYE_CLEAR instead. clearSpot and playerNear measure both horizontally, and only
     * against players within four blocks of height.
     */
    private static final double GOLEM_CLEAR = 2.0;

    // --- animations -------------------------------------------------

    private static final RawAnimation[] FORMS = new RawAnimation[4];
    /**
     * One looping animation per form, indexed by form(), which clamps the phase to 0..3 so FORMS
     * is never read out of bounds; SPIN loops on its own controller.
     */
    private static final RawAnimation SPIN;

    static {
        // Builds form_0 to form_3; the loop bound has to match the array size and the clamp in
        // form().
        for (int i = 0; i < 4; i++) {
            FORMS[i] = RawAnimation.begin().thenLoop("animation.archon.form_" + i);
        }
        SPIN = RawAnimation.begin().thenLoop("animation.archon.spin");
    }

    public static final float WIDTH = 2.2f;
    public static final float HEIGHT = 5.0f;
    public static final boolean FIRE_IMMUNE = false;

    /**
     * Home anchor of the arena, null until ensureArena first runs; that null check makes the
     * pillar scan happen once per entity. method_5652 does not write it, so after loading it
     * starts null and the arena is read again.
     */
    private @Nullable class_243 anchorAt;

    /** A lattice vertex: where it stands, where its beam fires from. */
    private record Node(class_243 ground, class_243 top, boolean real) {}
    /** The live lattice, recorded at the strike that raised the walls. */
    private record Lattice(class_243 center, List<class_243> ground, int start, int epoch, boolean outer,
            boolean rotate) {}

    /** A live rune cage. */
    private static final class Prison {
        /**
         * Cage centre on the ground; leaving is judged by horizontal distance from it.
         */
        final class_243 at;
        /**
         * Victims fixed at the moment the cage closes; anyone who walks in later is never checked.
         */
        final List<class_1309> caught;
        /**
         * method_5628 values of prisoners who already left and were punished, so each pays the
         * escape penalty at most once and is skipped when the cage ends.
         */
        final Set<Integer> broken = new HashSet<>();
        /**
         * Absolute tick (field_6012 plus the cage duration) at which tickPrisons resolves the
         * cage.
         */
        final int end;
        /**
         * Epoch at creation; tickPrisons discards the cage once the boss's epoch moves on.
         */
        final int epoch;
        Prison(class_243 at, List<class_1309> caught, int end, int epoch) {
            this.at = at; this.caught = caught; this.end = end; this.epoch = epoch;
        }
    }

    /**
     * The five arena nodes in angular order around the anchor. ensureArena always adds exactly
     * five, real pillars or virtual points, so (k + 1) % 5 walks the outer ring and (k + 2) % 5
     * draws the star.
     */
    private final List<Node> pillars = new ArrayList<>();

    // --- live state -------------------------------------------------

    /** Bumped on phase change, stagger, death and long solitude; voids
     *  scheduled tasks of the old state. */
    private int epoch;
    /** Consecutive ticks with no target. */
    private int lonely;
    /** Ticks until the next sentry beam volley. */
    private int sentryTimer = 128;
    /** Ticks until the next gravity pulse (phase 3). */
    private int pulseTimer = 200;
    /** Arcane eyes alive at last count; each reduces damage taken by 6%. */
    private int linkedEyes;
    /** Cached live-construct scan (20-tick refresh). */
    private int constructs;
    /**
     * Starts far in the past so the first constructsNear() call rescans instead of returning the
     * zero default; call_constructs sets it back to -1000 after spawning for the same reason.
     */
    private int constructsAt = -1000;
    /** Highest phase already acknowledged. */
    private int phaseSeen;
    /** Animation form currently shown, and the form wanted next. */
    private int formShown = -1;
    /**
     * form() records here the form it wants, and in formAt the tick it may appear; the wanted form
     * replaces formShown only after 28 ticks of waiting.
     */
    private int formWant = -1;
    private int formAt;

    // Per-cast stash.
    private @Nullable class_243 slamAt;
    /**
     * Heart-beam direction, updated on each active tick by the sweep and nulled by the move's end
     * callback and on death.
     */
    private @Nullable class_243 beamDir;
    /**
     * Last beam end point; each hit damages along heart-to-beamEnd as it stands at that instant,
     * so after tick 62 it stays where the sweep left it.
     */
    private class_243 beamEnd = class_243.field_1353;
    /**
     * Flanker end points for phase 3 heart beams; start nulls both so a hit never uses rays from
     * an earlier cast.
     */
    private final class_243[] sideEnds = new class_243[2];
    private class_243 lanceFrom = class_243.field_1353;
    /**
     * Lance end fixed at start and cleared after the hit; while it is null the hit does nothing.
     */
    private @Nullable class_243 lanceEnd;
    private @Nullable class_243 wellAt;
    /**
     * Well radius chosen at start (4, or 5 from phase 2); tick and hit both read it, so the pull
     * and the slam use the same size.
     */
    private double wellR = 4.0;
    /**
     * Blink destination from planStep, read by the hit and cleared in end; stepAmbush tells the
     * hit whether to add the arrival blast.
     */
    private @Nullable class_243 stepDest;
    private boolean stepAmbush;
    /**
     * Cage centre from start; the hit stops when it is null and clears it afterwards.
     */
    private @Nullable class_243 cageAt;
    /**
     * Charge direction, made horizontal and unit length at tick 7 through flat().
     */
    private class_243 driveDir = class_243.field_1353;
    private class_243 driveAim = class_243.field_1353;
    private class_243 drivePrev = class_243.field_1353;
    /**
     * Horizontal distance the charge covers over its seven moving ticks.
     */
    private double driveTravel;
    /**
     * Latched once a collision is seen; the remaining moving ticks only damp vertical speed.
     */
    private boolean driveStopped;
    /**
     * method_5628 values already struck this charge, so each creature is hit at most once however
     * many ticks it stays in range.
     */
    private final Set<Integer> driveHit = new HashSet<>();
    private class_243 prismFrom = class_243.field_1353;
    private final List<class_243> prismEnds = new ArrayList<>();
    /**
     * Fan aim and spacing saved at tick 8, so the phase 2 second volley can be laid out relative
     * to the first fan.
     */
    private float prismYaw, prismPitch, prismStep;
    private int prismCount;
    /**
     * Nodes chosen at start; tick 6 telegraphs from them and the hit builds the Lattice from them.
     */
    private List<Node> latticeNodes = List.of();
    private @Nullable Lattice lattice;
    /**
     * Tick until which a lattice counts as live; the lattice move scores 0 before it, and phase
     * change, stagger, death and solitude set it back to 0.
     */
    private int latticeUntil;
    /**
     * Active rune cages, resolved and removed by tickPrisons.
     */
    private final List<Prison> prisons = new ArrayList<>();

    /**
     * Start point and direction of the rend line, shared with false_edge, which lays out its feint
     * telegraph with the same two fields.
     */
    private class_243 rendG0 = class_243.field_1353;
    private class_243 rendDir = class_243.field_1353;
    /**
     * Thrust direction, set when false_edge re-aims at tick 14.
     */
    private class_243 thrustDir = class_243.field_1353;
    private class_243 overloadAt = class_243.field_1353;
    /**
     * Impact point per monolith, slot k for hit k; null means not yet placed this cast.
     */
    private final class_243[] monoliths = new class_243[4];
    private class_243 sigilC = class_243.field_1353;
    /**
     * Nodes for the last sigil wave, chosen when the move starts; creatures near them are spared.
     */
    private List<Node> sigilNodes = List.of();
    private final List<class_243> golemSpots = new ArrayList<>();
    private final List<class_243> eyeSpots = new ArrayList<>();
    private class_243 collapseC = class_243.field_1353;
    /**
     * Health when the collapse starts; the tick callback measures damage taken against it.
     */
    private float collapseStart;

    /**
     * Set by desperation() and by loading; method_5958 turns it into a forced collapse once the
     * boss is free to act.
     */
    private boolean collapsePending;
    /**
     * Set once by fracture(); blocks a second fracture and goes hand in hand with noUltimates.
     */
    private boolean fractured;
    /**
     * The utilities of arcane_overload and sigil_of_unmaking return 0 while this is true;
     * method_5749 rebuilds it from fractured.
     */
    private boolean noUltimates;

    // --- construction -----------------------------------------------

    public static class_5132.class_5133 attributes() {
        return MysticalBoss.bossAttributes(960.0, 12.0, 0.25, 8.0);
    }

    public ArchonBoss(class_1299<? extends class_1588> type, class_1937 level) {
        super(type, level, "archon", class_1259.class_1260.field_5780);
    }

    @Override protected boolean v2() { return true; }
    @Override public float defense() { return 0.42f; }
    @Override public int bossLevel() { return 72; }
    /**
     * Poise cap scales with max health: 16% of method_6063().
     */
    @Override public float poiseMax() { return method_6063() * 0.16f; }
    @Override protected double runSpeed() { return 1.45; }
    @Override protected boolean canDodge() { return true; }
    @Override protected boolean preferBlink() { return true; }
    @Override protected boolean hovers() { return true; }
    @Override protected double hoverHeight() { return 1.5; }
    @Override protected double preferredDistance() { return 9.0; }
    @Override public int introTicks() { return 140; }
    @Override public int deathTicks() { return 160; }

    @Override
    protected float[] phaseThresholds() {
        // Three descending thresholds; the moves gate on phases 0 to 3, and form() clamps to the
        // same range.
        return new float[] { 0.75f, 0.50f, 0.25f };
    }

    @Override
    protected class_3414 roarSound() { return SOUNDS.roar(); }

    protected class_3414 method_5994() { return SOUNDS.ambient(); }
    protected class_3414 method_6011(class_1282 source) { return SOUNDS.hurt(); }
    protected class_3414 method_6002() { return SOUNDS.death(); }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        // The form controller calls form() on each evaluation, so the 28-tick hold in form() also
        // decides when the looping form animation changes.
        controllers.add(new AnimationController<>("form", 6,
                test -> test.setAndContinue(FORMS[form()])));
        controllers.add(new AnimationController<>("spin", 0, test -> {
            // Stops during the intro and whenever method_29504() is true, the same gate
            // method_5958 checks before running its systems.
            if (method_29504() || inIntro()) return PlayState.STOP;
            // Spin faster while moving.
            test.setControllerSpeed(method_18798().method_37268() > 0.002 ? 2.0F : 1.0F);
            return test.setAndContinue(SPIN);
        }));
    }

    /**
     * Form shown for the current phase. Outside the intro a new form is
     * only adopted once it has been wanted for 28 ticks.
     */
    private int form() {
        // Phases outside 0..3 are clamped so the value is always a valid FORMS index. Example: the
        // phase goes from 1 to 2 at tick 500; formWant becomes 2 and formAt 528, and formShown
        // stays 1 until tick 528.
        int want = class_3532.method_15340(phase(), 0, 3);
        // The first call, and every call during the intro, adopts the wanted form at once with no
        // hold.
        if (formShown < 0 || inIntro()) {
            formShown = want;
        } else if (want != formShown) {
            // The hold restarts only when a different form is wanted; repeated calls for the same
            // pending form keep the original formAt.
            if (want != formWant) {
                formWant = want;
                formAt = field_6012 + 28;
            }
            if (field_6012 >= formAt) formShown = want;
        }
        return formShown;
    }

    // --- the move set -----------------------------------------------

    @Override
    protected void defineActions(List<BossAction> out) {
        // Registers all 24 moves; each BossAction carries its own phase, maxPhase, range, cooldown
        // and utility, so the gating lives in the builders below.
        out.add(runeJab());
        out.add(gauntletCrush());
        out.add(repulsionPulse());
        out.add(runeMissiles());
        out.add(heartBeam());
        out.add(sigilField());
        out.add(phaseStep());
        out.add(runicAegis());
        out.add(prismLance());
        out.add(gravityWell());
        out.add(manaBurn());
        out.add(callConstructs());
        out.add(prismSplit());
        out.add(runePrison());
        out.add(cometDrive());
        out.add(pentagramLattice());
        out.add(runebladeCleave());
        out.add(runebladeRend());
        out.add(falseEdge());
        out.add(runebladeWhirl());
        out.add(arcaneOverload());
        out.add(monolithRain());
        out.add(sigilOfUnmaking());
        out.add(heartcoreCollapse());
    }

    // ---- phase 0 -------------------------------------------------------

    private BossAction runeJab() {
        // Two strikes (i = 0 and 1), available only up to phase 1 through maxPhase. Utility rises
        // to 1.5 when the target is within 4 blocks, and a follow-up into gauntlet_crush is
        // offered.
        return BossAction.of("rune_jab", 1.3, 0.4, 0.75)
                .range(0.0, 5.5).cooldown(50).maxPhase(1).weight(12)
                .tags("melee")
                .telegraph(0.0, 0.75)
                .advance(0.10, 0.35, 0.25)
                .combo("gauntlet_crush", 0.30f)
                .utility((b, t, c) -> c.dist < 4.0 ? 1.5f : 1.0f)
                .start((b, level, t, i) -> Vfx.telegraphCone(level,
                        floor(level, method_73189()), method_36454(),
                        45f, 5.5, 8, P))
                .tick((b, level, t, tick) -> {
                    // For the first 15 ticks, vertical speed steers toward 0.5 above the target's
                    // height (see descend), bringing the hovering body down to strike height.
                    if (tick <= 15) descend(t, 0.5);
                    // A wider 55-degree cone at tick 8 previews the second strike, which reaches
                    // 55 degrees against the first strike's 40.
                    if (tick == 8) Vfx.telegraphCone(level,
                            floor(level, method_73189()), method_36454(),
                            55f, 5.5, 7, P);
                })
                .hit((b, level, t, i) -> {
                    float yaw = method_36454();
                    // First strike: 16 physical in a 5-block, 40-degree arc with a light shove.
                    // Second: 18 in 5.5 blocks and 55 degrees, a stronger shove and field_5909 for
                    // 20 ticks. Shove and effects apply only when phys reports that the damage
                    // landed.
                    if (i == 0) {
                        Vfx.slashArc(level, local(-0.6, 1.8, 0.4), yaw, 0f, -30f, 4.5, P, -100f);
                        for (class_1309 e : inArc(level, 5.0, 40f, yaw)) {
                            if (phys(level, e, 16f)) {
                                shoveFrom(e, method_73189(), 0.6, 0.2);
                                hitFx(level, e, 0.6);
                            }
                        }
                    } else {
                        Vfx.slashArc(level, local(0.6, 1.8, 0.4), yaw, 0f, 30f, 5.0, P, 120f);
                        for (class_1309 e : inArc(level, 5.5, 55f, yaw)) {
                            if (phys(level, e, 18f)) {
                                shoveFrom(e, method_73189(), 1.1, 0.25);
                                afflict(e, class_1294.field_5909, 20, 0);
                                hitFx(level, e, 0.7);
                            }
                        }
                    }
                });
    }

    private BossAction gauntletCrush() {
        // A single guard-breaking slam under super armor; utility rises to 1.3 when two or more
        // players surround the boss.
        return BossAction.of("gauntlet_crush", 1.9, 1.05)
                .range(0.0, 6.0).cooldown(140).weight(9)
                .tags("melee aoe guard_break")
                .superArmor()
                .lockFacing().telegraph(0.35, 1.05)
                .advance(0.35, 0.9, 0.18)
                .utility((b, t, c) -> c.surroundCount >= 2 ? 1.3f : 1.0f)
                .start((b, level, t, i) -> {
                    // Clearing slamAt keeps a point from an earlier cast out of this one; if tick
                    // 7 has not set it yet, the hit falls back to 1.9 blocks ahead.
                    if (t != null) faceTarget(t, 180f);
                    slamAt = null;
                })
                .tick((b, level, t, tick) -> {
                    if (tick <= 21) descend(t, 0.5);
                    // Tick 7 fixes the impact point 4.2 blocks ahead on the ground and marks its
                    // 3.8 radius; the hit uses this stored point.
                    if (tick == 7) {
                        class_243 at = floor(level, method_73189().method_1019(
                                facing().method_1021(4.2)));
                        slamAt = at;
                        Vfx.telegraphCircle(level, at, 3.8, 14, P);
                        Vfx.runeCircle(level, at, 3.8, P, 14, 0.06f, Vfx.Rune.GLYPH);
                    }
                })
                .hit((b, level, t, i) -> {
                    class_243 at = slamAt != null ? slamAt
                            : floor(level, method_73189()
                                    .method_1019(facing().method_1021(1.9)));
                    for (class_1309 e : inCircle(level, at, 3.8)) {
                        // guardBreak applies to everyone in the circle whether or not the 32
                        // physical damage lands; only the shove depends on phys.
                        guardBreak(level, e, 100);
                        if (phys(level, e, 32f)) shoveFrom(e, at, 1.4, 0.6);
                    }
                    Vfx.heavyImpact(level, at, P, 1.2);
                    Vfx.groundCrack(level, at, 4.2, P);
                    // From phase 2 the slam also sends a BossFx wave out to 8 blocks.
                    if (phase() >= 2)
                        BossFx.wave(level, this, at, 8.0, 10, 12f,
                                class_2398.field_11215, 1.0, true);
                });
    }

    private BossAction repulsionPulse() {
        // Punishes creatures behind or hugging the boss; utility jumps to 3.0 when two or more
        // players surround it.
        return BossAction.of("repulsion_pulse", 1.2, 0.5)
                .range(0.0, 7.0).cooldown(120).weight(8)
                .tags("melee aoe behind")
                .lockFacing().telegraph(0.0, 0.5)
                .utility((b, t, c) -> c.surroundCount >= 2 ? 3.0f : 1.0f)
                .start((b, level, t, i) -> {
                    // The telegraph matches the hit test: an 80-degree cone aimed at yaw + 180 out
                    // to 7 blocks, plus a 2.5-block point-blank circle.
                    class_243 g = floor(level, method_73189());
                    Vfx.telegraphCone(level, g, method_36454() + 180f,
                            80f, 7.0, 10, P);
                    Vfx.telegraphCircle(level, g, 2.5, 10, P);
                })
                .tick((b, level, t, tick) -> {
                    if (tick <= 10) descend(t, 0.5);
                })
                .hit((b, level, t, i) -> {
                    class_243 g = floor(level, method_73189());
                    class_243 f = facing();
                    for (class_1309 e : inCircle(level, g, 7.0)) {
                        // Hits anyone behind the boss, or anyone within point-blank range.
                        class_243 to = new class_243(e.method_23317() - method_23317(), 0.0,
                                e.method_23321() - method_23321());
                        double d = to.method_1033();
                        // behind compares the horizontal offset with facing. A creature straight
                        // behind gives a cosine of -1, which is 180 degrees, so it counts; one at
                        // the side is 90 degrees and is hit only within 2.5 blocks plus half its
                        // method_17681(). The d > 0.001 guard avoids dividing by zero; a creature
                        // at the exact boss position then counts as point-blank.
                        boolean behind = d > 0.001
                                && Math.toDegrees(Math.acos(class_3532.method_15350(
                                        to.method_1026(f) / d, -1.0, 1.0))) > 100.0;
                        if (!behind && d > 2.5 + e.method_17681() * 0.5) continue;
                        magic(level, e, 14f);
                        shoveFrom(e, method_73189(), 2.0, 0.5);
                        afflict(e, class_1294.field_5909, 40, 1);
                    }
                    Vfx.nova(level, local(0, 2.5, -0.6), P, 3.0);
                    Vfx.streaks(level, heart(), f.method_1021(-1.0),
                            P, 12);
                    Vfx.shockwave(level, g, P, 7.0);
                });
    }

    private BossAction runeMissiles() {
        // Three bursts (i = 0, 1, 2) from alternating shoulders; range 5 to 32, with utility 1.3
        // beyond 10 blocks.
        return BossAction.of("rune_missiles", 1.6, 0.5, 0.8, 1.1)
                .range(5.0, 32.0).cooldown(60).weight(12)
                .tags("ranged")
                .telegraph(0.3, 1.1)
                .utility((b, t, c) -> c.dist > 10.0 ? 1.3f : 1.0f)
                .tick((b, level, t, tick) -> {
                    // Charges the shoulder about to fire: ticks 3 and 15 on the left (-1.45), tick
                    // 9 on the right.
                    if (tick == 3 || tick == 9 || tick == 15)
                        Vfx.gather(level, local((tick == 9 ? 1 : -1) * 1.45, 3.4, 0),
                                P, 1.4, 6);
                })
                .hit((b, level, t, i) -> {
                    if (t == null || !t.method_5805()) return;
                    // side is +1 only for the middle burst, so the bursts go left, right, left.
                    int side = i == 1 ? 1 : -1;
                    class_243 from = local(0.95 * side, 3.05, 2.1);
                    double dist = from.method_1022(t.method_73189());
                    // Lead time is distance divided by the bolt speed of 0.75 per tick: at 15
                    // blocks the bolts aim at predict(t, 20.0), raised to 60% of the target's
                    // height.
                    class_243 aim = predict(t, dist / 0.75)
                            .method_1031(0.0, t.method_17682() * 0.6, 0.0);
                    class_243 dir = aim.method_1020(from).method_1029();
                    // One bolt in phase 0, two from phase 1, plus one when enraged, so 1 to 3 per
                    // burst.
                    int n = (phase() >= 1 ? 2 : 1)
                            + (enraged() ? 1 : 0);
                    for (int k = 0; k < n; k++) {
                        // off spreads evenly from -7 to 7: n = 2 gives -7 and 7, n = 3 gives -7,
                        // 0, 7. n = 1 takes the 0 branch, which also avoids dividing by n - 1 = 0.
                        float off = n == 1 ? 0 : -7f + 14f * k / (n - 1);
                        BossBolt.shoot(level, this, BossBolt.Style.RUNE, from,
                                dir.method_1024(off * 0.017453292F).method_1021(0.75),
                                        dmg(9f)).homing(t, 0.04).life(90);
                    }
                    Vfx.flare(level, from, P.glow(), 1.8, 6);
                    Vfx.sparks(level, from, P.core(), 8, 0.25, 0.18);
                    // Phase 3, third burst: a five-wide fan from the heart.
                    if (phase() >= 3 && i == 2) {
                        // The extra fan keeps the same aim point but starts at the heart: five
                        // non-homing bolts at -20, -10, 0, 10 and 20, weaker (7) and shorter-lived
                        // (60) than the main bolts.
                        class_243 h = heart();
                        class_243 d0 = aim.method_1020(h).method_1029();
                        for (int k = 0; k < 5; k++) {
                            BossBolt.shoot(level, this, BossBolt.Style.RUNE, h,
                                    d0.method_1024((-20 + 10 * k) * 0.017453292F)
                                            .method_1021(0.7), dmg(7f)).life(60);
                        }
                        Vfx.flare(level, h, P.core(), 2.6, 6);
                    }
                });
    }

    /** A tracking beam from the heart; from phase 3 two flanking rays
     *  open outward from it. */
    private BossAction heartBeam() {
        // Damage is dealt along whatever line the sweep holds at each hit instant. Utility is 0
        // under 6 blocks and 2.0 when the target has kited for more than 40 ticks.
        return BossAction.of("heart_beam", 3.4, 1.0, 1.4, 1.8, 2.2, 2.6, 3.0)
                .range(6.0, 26.0).cooldown(220).weight(9)
                .tags("ranged")
                .telegraph(0.0, 1.0)
                .utility((b, t, c) -> c.dist < 6.0 ? 0.0f :
                        c.kitingTicks > 40 ? 2.0f : 1.0f)
                .start((b, level, t, i) -> {
                    // Without a target the beam aims 10 blocks ahead and 2 down from the heart, so
                    // it still sweeps the ground in front.
                    class_243 h = heart();
                    class_243 aim = t != null
                            ? predict(t, 20.0).method_1031(0.0, t.method_5751(), 0.0)
                            : h.method_1019(facing().method_1021(10.0)).method_1031(0.0, -2.0, 0.0);
                    beamDir = aim.method_1020(h).method_1029();
                    beamEnd = h;
                    sideEnds[0] = null; sideEnds[1] = null;
                    Vfx.chargeUp(level, h, P, 20);
                    Vfx.telegraphLine(level, floor(level, h), flat(beamDir), 24.0, 1.6, 20, P);
                })
                .tick((b, level, t, tick) -> {
                    class_243 h = heart();
                    // Ticks 0 to 19 are charge-up only: the direction is not updated and no beam
                    // is drawn.
                    if (tick < 20) {
                        if (tick % 2 == 0) Vfx.gather(level, h, P, 3.5, 8);
                        return;
                    }
                    // After tick 62 beamDir and beamEnd stop changing, so any later hit uses the
                    // last swept line.
                    if (tick > 62) return;
                    // Tracking sweep toward the target's eyes.
                    class_243 dir = beamDir != null ? beamDir : facing();
                    if (t != null && t.method_5805()) {
                        class_243 want = t.method_33571().method_1020(h).method_1029();
                        // Pull toward the target's eyes per tick: 0.10, 0.13 from phase 2, plus
                        // 0.03 when enraged; a larger k follows a strafing target more closely.
                        double k = (phase() >= 2 ? 0.13 : 0.10) + (enraged() ? 0.03 : 0.0);
                        dir = dir.method_35590(want, k).method_1029();
                    }
                    beamDir = dir;
                    // rayEnd stops the beam at the first block, so cover cuts the damage line
                    // short.
                    beamEnd = rayEnd(level, h, dir, 26.0);
                    Vfx.beam(level, h, beamEnd, P, 0.7);
                    if (tick % 3 == 0) Vfx.impact(level, beamEnd, P, 0.4);
                    if (tick % 8 == 0) Vfx.groundCrack(level, beamEnd, 1.2, P);
                    if (tick == 20) {
                        Vfx.flash(level, h, 28.0, P.glow(), 0.18f);
                        Vfx.flare(level, h, P.core(), 4.0, 8);
                    }
                    // Phase 3: two flankers opening from 20 to 60 degrees.
                    if (phase() >= 3) {
                        // prog runs from 0 at tick 20 to 1 at tick 62, opening each flanker from
                        // 20 to 60 degrees; at tick 41 prog is 0.5 and the angle 40.
                        double prog = class_3532.method_15350((tick - 20) / 42.0, 0.0, 1.0);
                        float ang = (float) ((20.0 + 40.0 * prog) * 0.01745329238474369);
                        for (int s = 0; s < 2; s++) {
                            sideEnds[s] = rayEnd(level, h,
                                    dir.method_1024(s == 0 ? ang : -ang), 26.0);
                            if (tick % 2 == 0) Vfx.beam(level, h, sideEnds[s], P, 0.5, 3);
                        }
                    }
                })
                .hit((b, level, t, i) -> {
                    class_243 h = heart();
                    // Main beam: 1.2 half-width, 9 magic and field_5909 for 20 ticks; from phase 3
                    // the flankers add 0.5-wide lines dealing 7.
                    for (class_1309 e : onLine(level, h, beamEnd, 1.2)) {
                        magic(level, e, 9f);
                        afflict(e, class_1294.field_5909, 20, 0);
                    }
                    if (phase() >= 3) for (class_243 end : sideEnds) if (end != null)
                        for (class_1309 e : onLine(level, h, end, 0.5)) magic(level, e, 7f);
                })
                .end((b, level, t, i) -> beamDir = null);
    }

    private BossAction sigilField() {
        // One hit that seeds delayed sigils, usable against any target up to 28 blocks. Utility is
        // 1.5 against a nearly still target, otherwise 1.3 with two or more engaged players.
        return BossAction.of("sigil_field", 2.6, 1.0)
                .range(0.0, 28.0).cooldown(200).weight(10)
                .anyTarget()
                .tags("ranged aoe")
                .telegraph(0.3, 1.0)
                .utility((b, t, c) -> c.targetVelocity.method_37267() < 0.05 ? 1.5f
                        : c.engagedPlayers >= 2 ? 1.3f : 1.0f)
                .tick((b, level, t, tick) -> {
                    // Six flares, on even ticks 6 to 16, circle 1.2 blocks around the heart as the
                    // charge.
                    if (tick >= 6 && tick <= 16 && tick % 2 == 0) {
                        double a = tick * 0.9;
                        Vfx.flare(level, heart().method_1031(Math.cos(a) * 1.2, 2.6,
                                Math.sin(a) * 1.2), P.glow(), 1.2, 10);
                    }
                })
                .hit((b, level, t, i) -> {
                    // The central sigil sits on the ground under predict(t, 30.0), or under the
                    // boss with no target.
                    class_243 center = floor(level, t != null
                            ? predict(t, 30.0) : method_73189());
                    List<class_243> pts = new ArrayList<>();
                    pts.add(center);
                    int p = phase();
                    // Extra sigils around the centre number 3 + 2 × phase, so counting the centre
                    // there are 4 in phase 0, 6 in phase 1, 8 in phase 2 and 10 in phase 3.
                    for (int k = 0; k < 3 + 2 * p; k++)
                        pts.add(BossFx.around(level, this, center, 2.5, 7.0));
                    if (p >= 2) {
                        int others = 0;
                        // From phase 2, up to three other engaged players each get a sigil at
                        // their predicted spot plus phase-many around them. Example in phase 3
                        // with two others: 10 + 2 × (1 + 3) = 18 sigils.
                        for (class_3222 pl : engaged()) {
                            if (pl == t || others >= 3) continue;
                            others++;
                            pts.add(floor(level, predict(pl, 30.0)));
                            for (int k = 0; k < p; k++)
                                pts.add(BossFx.around(level, this, pl.method_73189(), 1.5, 4.5));
                        }
                    }
                    // From phase 2 every other sigil detonates 12 ticks later.
                    List<class_243> early = new ArrayList<>();
                    List<class_243> late = new ArrayList<>();
                    for (int k = 0; k < pts.size(); k++) {
                        class_243 at = pts.get(k);
                        // From phase 2, odd-indexed sigils wait 42 ticks instead of 30, so the
                        // field detonates in two waves 12 ticks apart.
                        int delay = 30 + (p >= 2 && k % 2 == 1 ? 12 : 0);
                        Vfx.telegraphCircle(level, at, 2.6, delay, P);
                        Vfx.runeCircle(level, at, 2.6, P, delay, 0.06f, Vfx.Rune.ARCANE);
                        // Each detonation runs through later(), so a phase change, stagger or
                        // death before it cancels it; it deals 16 magic and lifts victims by 0.7.
                        later(delay, () -> {
                            Vfx.pillar(level, at, P, 6.0, 1.0);
                            Vfx.impact(level, at, P, 1.0);
                            for (class_1309 e : inCircle(level, at, 2.6)) {
                                magic(level, e, 16f);
                                e.method_5762(0.0, 0.7, 0.0);
                                e.field_6037 = true;
                            }
                            if (p >= 2) Vfx.groundCrack(level, at, 2.2, P);
                        });
                        // Only phase 2+ sigils leave scars; they are split by detonation time so
                        // each group's scars start as it explodes.
                        if (p >= 2) (delay > 30 ? late : early).add(at);
                    }
                    // Scars last 100 ticks, dealing 3 magic and field_5909 every 20 ticks to
                    // creatures within 2.2 of a spot.
                    if (!early.isEmpty())
                        later(30, () -> scars(level, early, 2.2, 100, 3f,
                                class_1294.field_5909, 30, 0));
                    if (!late.isEmpty())
                        later(42, () -> scars(level, late, 2.2, 100, 3f,
                                class_1294.field_5909, 30, 0));
                });
    }

    /** Blink: away when crowded or pressed, otherwise in front of (or
     *  from phase 1 behind) the target. */
    private BossAction phaseStep() {
        // A blink whose purpose planStep chooses: escape when crowded, pressed or without a
        // target, otherwise an ambush beside the target. It can chain into rune_jab,
        // runeblade_cleave or prism_lance.
        return BossAction.of("phase_step", 1.0, 0.45)
                .range(0.0, 40.0).cooldown(150).weight(7)
                .anyTarget()
                .tags("mobility gap_closer")
                .combo("rune_jab", 0.35f).combo("runeblade_cleave", 0.40f)
                .combo("prism_lance", 0.25f)
                .utility((b, t, c) -> {
                    // Escape cases score 3.0; long kiting, distance beyond 14 or an unreachable
                    // target score 2.5; otherwise the blink scores only 0.4.
                    if (c.surroundCount >= 2) return 3.0f;
                    if (c.dist < 3.5 && c.ticksSinceHurt < 20) return 3.0f;
                    if (c.kitingTicks > 60 || c.dist > 14.0
                            || c.targetUnreachable) return 2.5f;
                    return 0.4f;
                })
                .start((b, level, t, i) -> planStep(level, t))
                .hit((b, level, t, i) -> {
                    class_243 dest = stepDest;
                    if (dest == null) return;
                    class_243 was = heart();
                    // If blinkTo fails, the hit stops without the trail or ambush blast; end still
                    // clears stepDest.
                    if (!blinkTo(dest)) return;
                    if (t != null) faceTarget(t, 180f);
                    Vfx.dashTrail(level, was, heart(), P);
                    Vfx.lightning(level, was, heart(), P, 2);
                    // Only an ambush arrival hurts: 10 magic and a small shove within 2 blocks of
                    // the landing point.
                    if (stepAmbush) {
                        class_243 g = floor(level, method_73189());
                        for (class_1309 e : inCircle(level, g, 2.0)) {
                            magic(level, e, 10f);
                            shoveFrom(e, method_73189(), 0.8, 0.3);
                        }
                        Vfx.nova(level, heart(), P, 2.5);
                    }
                })
                .end((b, level, t, i) -> {
                    stepDest = null;
                    // From phase 2 the cooldown is reset to 110 ticks, or 77 when enraged, since
                    // cd scales by 0.7.
                    if (phase() >= 2) setCooldown("phase_step", cd(110));
                });
    }

    private void planStep(class_3218 level, @Nullable class_1309 t) {
        // escape uses the same crowding and point-blank tests as the utility, plus the case of no
        // target.
        BossContext c = ctx();
        boolean escape = t == null || c.surroundCount >= 2
                || c.dist < 3.5 && c.ticksSinceHurt < 20;
        class_243 dest;
        if (escape) {
            // Escape candidates spread around the anchor, or around the target once it is more
            // than 16 blocks from home (anchorOrTarget).
            class_243 base = t == null ? anchor(level) : anchorOrTarget(level, t);
            // Best of six candidates: the one farthest from every engaged player.
            class_243 best = null;
            double bestScore = -1.0;
            // Score is the squared distance to the nearest engaged player. With none engaged,
            // every score is MAX_VALUE and the first candidate is kept, because later ones must
            // score strictly higher.
            for (int k = 0; k < 6; k++) {
                class_243 at = BossFx.around(level, this, base, 8.0, 12.0);
                double near = Double.MAX_VALUE;
                for (class_3222 p : engaged()) near = Math.min(near, p.method_73189().method_1025(at));
                if (best == null || near > bestScore) { best = at; bestScore = near; }
            }
            // Candidates are ground points, so the hover height is added.
            dest = best.method_1031(0.0, hoverHeight(), 0.0);
        } else {
            class_243 tp = t.method_73189();
            // Default ambush spot: 4 blocks from the target, on the side the boss is coming from.
            dest = tp.method_1019(flat(method_73189().method_1020(tp)).method_1021(4.0));
            // From phase 1: behind the target, when the ground there is safe.
            if (phase() >= 1) {
                // Behind is measured from the target's own yaw, so it lies 2.8 blocks behind where
                // the target faces; it is used only when BossFx.safeGround accepts it.
                class_243 behind = tp.method_1020(flat(class_243.method_1030(
                        0.0F, t.method_36454())).method_1021(2.8));
                if (BossFx.safeGround(level, behind, 3.0)) dest = behind;
            }
            // Ambush destinations sit 0.8 above the chosen ground spot.
            dest = dest.method_1031(0.0, 0.8, 0.0);
        }
        stepAmbush = !escape;
        stepDest = dest;
        // Telegraphs sit on the ground beneath the destination, marking the landing point for 9 to
        // 12 ticks.
        class_243 g = floor(level, dest);
        Vfx.telegraphCircle(level, g, 1.8, 9, P);
        Vfx.runeCircle(level, g, 1.6, P, 12, 0.10f, Vfx.Rune.ARCANE);
        Vfx.gather(level, heart(), P, 3.0, 10);
    }

    private BossAction runicAegis() {
        // Utility is 0 while any shield remains, so shields never stack; 2.0 when the target is
        // aiming.
        return BossAction.of("runic_aegis", 1.8, 0.7)
                .range(0.0, 48.0).cooldown(600).weight(5)
                .anyTarget()
                .tags("defensive")
                .telegraph(0.0, 0.7)
                .utility((b, t, c) -> shield() > 0.0f ? 0.0f
                        : c.targetAiming ? 2.0f : 1.0f)
                .hit((b, level, t, i) -> {
                    // Shield equals max health times 0.10 + 0.03 per phase: 10% in phase 0 up to
                    // 19% in phase 3, lasting 200 ticks.
                    shield(method_6063() * (0.10f + 0.03f * phase()), 200);
                    class_243 g = floor(level, method_73189());
                    Vfx.shieldBubble(level, local(0, 2.5, 0), 3.4, P, 36);
                    Vfx.ward(level, g, 3.0, P, 40);
                    Vfx.runeCircle(level, g, 3.2, P, 40, 0.04f, Vfx.Rune.GLYPH);
                })
                .end((b, level, t, i) -> {
                    // From phase 2 the cooldown drops to 480 ticks, 336 when enraged.
                    if (phase() >= 2) setCooldown("runic_aegis", cd(480));
                });
    }

    /** Fast lance that punishes anyone using an item (shield, bow, food). */
    private BossAction prismLance() {
        // The line is fixed at start from predict(t, 12.0); the hit fires along the stored line,
        // so stepping off it during the wind-up dodges the lance.
        return BossAction.of("prism_lance", 1.2, 0.6)
                .range(5.0, 40.0).cooldown(90).weight(6)
                .tags("ranged punish")
                .lockFacing().telegraph(0.0, 0.6)
                .utility((b, t, c) -> c.targetAiming ? 1.5f
                        : c.dist > 14.0 ? 1.2f : 1.0f)
                .start((b, level, t, i) -> {
                    if (t != null) faceTarget(t, 180f);
                    class_243 h = heart();
                    class_243 aim = t != null
                            ? predict(t, 12.0).method_1031(0.0, t.method_17682() * 0.6, 0.0)
                            : h.method_1019(facing().method_1021(20.0)).method_1031(0.0, -3.0, 0.0);
                    class_243 dir = aim.method_1020(h).method_1029();
                    lanceFrom = h;
                    lanceEnd = rayEnd(level, h, dir, 40.0);
                    // At least 2 blocks, so the telegraph stays visible when a wall stands right
                    // in front.
                    double len = Math.max(2.0, hd(h, lanceEnd));
                    Vfx.telegraphLine(level, floor(level, h), flat(dir), len, 1.2, 12, P);
                    Vfx.beam(level, h, lanceEnd, P, 0.12, 12);
                })
                .hit((b, level, t, i) -> {
                    class_243 end = lanceEnd;
                    if (end == null) return;
                    class_243 from = lanceFrom;
                    for (class_1309 e : onLine(level, from, end, 1.0)) {
                        // A creature using an item has the use stopped with method_6021 and takes
                        // 24 instead of 18.
                        boolean using = e.method_6115();
                        if (using) {
                            e.method_6021();
                            Vfx.shards(level, e.method_33571(), P.core(), 10, 0.4);
                        }
                        magic(level, e, using ? 24f : 18f);
                    }
                    Vfx.beam(level, from, end, P, 0.9, 5);
                    Vfx.lightning(level, from, end, P, 3);
                    Vfx.impact(level, end, P, 1.0);
                    Vfx.glint(level, end, P.core(), 1.6);
                    // With lanceEnd cleared, any further hit call does nothing until the next
                    // start.
                    lanceEnd = null;
                });
    }

    /** The answer to flyers and kiters: drag, then drop. */
    private BossAction gravityWell() {
        // Scores 2.0 when the target's method_6128() is true, 1.5 when it is unreachable, 1.0 when
        // flying or airborne, and 0.6 otherwise.
        return BossAction.of("gravity_well", 2.2, 1.2)
                .range(0.0, 30.0).cooldown(180).weight(5)
                .tags("ranged anti_air")
                .telegraph(0.0, 1.2)
                .utility((b, t, c) -> t != null && t.method_6128() ? 2.0f
                        : c.targetUnreachable ? 1.5f
                        : c.targetFlying || c.targetAirborne ? 1.0f : 0.6f)
                .start((b, level, t, i) -> {
                    // Radius 4, or 5 from phase 2; the centre is the ground under predict(t,
                    // 24.0).
                    double r = phase() >= 2 ? 5.0 : 4.0;
                    class_243 at = floor(level, t != null
                            ? predict(t, 24.0) : method_73189());
                    wellR = r; wellAt = at;
                    Vfx.telegraphCircle(level, at, r, 24, P);
                    Vfx.vortex(level, at, r, 14.0, P, 24);
                    Vfx.runeCircle(level, at, r, P, 24, -0.08f, Vfx.Rune.GLYPH);
                })
                .tick((b, level, t, tick) -> {
                    class_243 at = wellAt;
                    // The pull runs only on ticks 12 to 23, over a radius two blocks wider than
                    // the blast and up to 16 blocks high, so flyers are caught too.
                    if (at == null || tick < 12 || tick > 23) return;
                    for (class_1309 e : inCircle(level, at, wellR + 2.0, 1.0, 16.0)) {
                        class_243 to = new class_243(at.field_1352 - e.method_23317(), 0.0,
                                at.field_1350 - e.method_23321());
                        double d = to.method_1033();
                        // Each tick adds 0.12 horizontally toward the centre and 0.08 downward;
                        // within 0.3 of the centre no horizontal pull is added, which avoids
                        // dividing by a near-zero distance.
                        class_243 pull = d > 0.3 ? to.method_1021(0.12 / d) : class_243.field_1353;
                        e.method_5762(pull.field_1352, -0.08, pull.field_1350);
                        e.field_6037 = true;
                    }
                })
                .hit((b, level, t, i) -> {
                    class_243 at = wellAt;
                    if (at == null) return;
                    double r = wellR;
                    for (class_1309 e : inCircle(level, at, r, 1.0, 16.0)) {
                        // Airborne victims are slammed down.
                        if (!e.method_24828()) {
                            e.method_66281();
                            e.method_18800(0.0, -2.4, 0.0);
                            e.field_6037 = true;
                        }
                        magic(level, e, 16f);
                        afflict(e, class_1294.field_5909, 60, 1);
                    }
                    Vfx.nova(level, at, P, r);
                    Vfx.pillar(level, at, P, 12.0, 1.4);
                    Vfx.shake(level, at, 20.0, 0.5, 8);
                    // Phase 2+ leaves one scar a block smaller than the well for 80 ticks, dealing
                    // no damage (dps 0) and applying field_5909 at amplifier 2.
                    if (phase() >= 2)
                        scars(level, List.of(at), r - 1.0, 80, 0f,
                                class_1294.field_5909, 30, 2);
                    wellAt = null;
                });
    }

    // ---- phase 1 -------------------------------------------------------

    /** Strips beneficial effects and punishes eating or drinking. */
    private BossAction manaBurn() {
        // One hit that reaches every victim within 20 blocks of the heart that it can see.
        return BossAction.of("mana_burn", 2.0, 1.0)
                .phase(1).range(0.0, 22.0).cooldown(360).weight(5)
                .anyTarget()
                .tags("aoe punish")
                .telegraph(0.0, 1.0)
                .utility((b, t, c) -> {
                    // With two or more buffs the score is 1 + 0.4 per buff, capped at 3: 2 buffs
                    // give 1.8, 5 give 3.0. No buffs and no healing give 0.3.
                    int n = t == null ? 0 : buffs(t);
                    if (n >= 2) return Math.min(3.0f, 1.0f + 0.4f * n);
                    return n == 0 && !c.targetHealing ? 0.3f : 1.0f;
                })
                .start((b, level, t, i) -> {
                    Vfx.chargeUp(level, heart(), P, 20);
                    Vfx.runeCircle(level, floor(level, method_73189()),
                            20.0, P, 20, 0.05f, Vfx.Rune.GLYPH);
                })
                .tick((b, level, t, tick) -> {
                    if (tick >= 4 && tick < 20 && tick % 3 == 0)
                        Vfx.flare(level, heart(), P.glow(), 2.0 + tick * 0.15, 5);
                })
                .hit((b, level, t, i) -> {
                    class_243 h = heart();
                    int shown = 0;
                    // Only victims with a clear line from the heart are affected, so walls give
                    // full cover.
                    for (class_1309 e : BossFx.victims(level, this, h, 20.0)) {
                        if (!los(level, h, e.method_33571())) continue;
                        int stripped = 0;
                        // The effect list is copied before removal so method_6016 does not change
                        // the collection being iterated. The test is the one buffs() counts, so
                        // the utility scores exactly what this strips.
                        for (class_1293 inst : new ArrayList<>(e.method_6026())) {
                            if (inst.method_5579().comp_349().method_5573()
                                    && !inst.method_5591()) {
                                e.method_6016(inst.method_5579());
                                stripped++;
                            }
                        }
                        // Damage is 6 plus 5 per stripped effect, capped at +20: none stripped
                        // gives 6, two give 16, four or more give 26. Eating or drinking adds 8
                        // and stops the use.
                        float base = 6 + Math.min(20, 5 * stripped);
                        if (eatingOrDrinking(e)) {
                            base += 8.0f;
                            e.method_6021();
                        }
                        magic(level, e, base);
                        afflict(e, class_1294.field_5903, 160, 1);
                        // Lightning is drawn to the first eight victims only; damage still reaches
                        // all of them.
                        if (shown++ < 8)
                            Vfx.lightning(level, h, e.method_33571(), P, 2);
                    }
                    Vfx.explosion(level, h, P, 2.2);
                    Vfx.nova(level, h, P, 6.0);
                });
    }

    private BossAction callConstructs() {
        return BossAction.of("call_constructs", 2.4, 1.4)
                .phase(1).range(0.0, 48.0).cooldown(700).weight(6)
                .anyTarget()
                .tags("summon")
                .telegraph(0.0, 1.4)
                .utility((b, t, c) -> {
                    // constructsNear counts every live RealmMob in a 24-block box, not only this
                    // boss's summons; at 5 or more the move scores 0, and with none it scores 1.5.
                    int n = constructsNear();
                    if (n >= 5) return 0.0f;
                    return n == 0 ? 1.5f : 1.0f;
                })
                .start((b, level, t, i) -> {
                    golemSpots.clear();
                    eyeSpots.clear();
                    class_243 near = t != null ? t.method_73189() : method_73189();
                    // Golems: one, or two from phase 2, placed near the target. Eyes: 1 + phase
                    // around the boss, so four in phase 3.
                    for (int k = 0; k < (phase() >= 2 ? 2 : 1); k++)
                        golemSpots.add(clearSpot(level, near, 2.0, 5.0, GOLEM_CLEAR));
                    for (int k = 0; k < 1 + phase(); k++)
                        eyeSpots.add(clearSpot(level, method_73189(),
                                3.0, 7.0, EYE_CLEAR));
                    for (class_243 p : golemSpots) {
                        Vfx.runeCircle(level, p, 1.5, P, 28, 0.10f, Vfx.Rune.GLYPH);
                        Vfx.telegraphCircle(level, p, 1.2, 28, P);
                    }
                    for (class_243 p : eyeSpots) {
                        Vfx.runeCircle(level, p, 1.5, P, 28, 0.10f, Vfx.Rune.GLYPH);
                        Vfx.telegraphCircle(level, p, 1.2, 28, P);
                    }
                })
                .hit((b, level, t, i) -> {
                    // Spots are re-checked at the hit, since players may have moved onto them: a
                    // golem moves to another spot 2 to 4 blocks from its own, an eye to a new spot
                    // around the boss. Eyes spawn 1.5 higher.
                    for (class_243 p : golemSpots)
                        spawnConstruct(level, "rune_golem", playerNear(level, p, GOLEM_CLEAR)
                                ? clearSpot(level, p, 2.0, 4.0, GOLEM_CLEAR) : p, 0.0, t);
                    for (class_243 p : eyeSpots)
                        spawnConstruct(level, "arcane_eye", playerNear(level, p, EYE_CLEAR)
                                ? clearSpot(level, method_73189(),
                                    3.0, 7.0, EYE_CLEAR) : p, 1.5, t);
                    golemSpots.clear();
                    eyeSpots.clear();
                    // Forces the next constructsNear() to rescan, so the new summons count at
                    // once.
                    constructsAt = -1000;
                });
    }

    private BossAction prismSplit() {
        // A fan of beams fixed at tick 8; from phase 2 a second, offset fan follows 10 ticks after
        // the hit.
        return BossAction.of("prism_split", 2.4, 1.2)
                .phase(1).range(5.0, 28.0).cooldown(200).weight(9)
                .tags("ranged aoe")
                .superArmor().telegraph(0.4, 1.2)
                .utility((b, t, c) -> c.engagedPlayers >= 2 ? 1.3f : 1.0f)
                .start((b, level, t, i) -> prismEnds.clear())
                .tick((b, level, t, tick) -> {
                    if (tick == 8) {
                        class_243 h = heart();
                        prismFrom = h;
                        class_243 aim = t != null
                                ? predict(t, 16.0).method_1031(0.0, t.method_17682() * 0.6, 0.0)
                                : h.method_1019(facing().method_1021(12.0)).method_1031(0.0, -3.0, 0.0);
                        class_243 to = aim.method_1020(h);
                        prismYaw = yawOf(to);
                        prismPitch = pitchOf(to);
                        // Phase 3 fires five beams 18 degrees apart; earlier phases fire three
                        // beams 22 apart.
                        prismCount = phase() >= 3 ? 5 : 3;
                        prismStep = phase() >= 3 ? 18f : 22f;
                        prismEnds.clear();
                        for (int k = 0; k < prismCount; k++) {
                            // Offsets are centred on the aim: three beams at -22, 0, 22, or five
                            // at -36, -18, 0, 18, 36.
                            float yaw = prismYaw + (k - (prismCount - 1) / 2f) * prismStep;
                            class_243 dir = class_243.method_1030(prismPitch, yaw);
                            class_243 end = rayEnd(level, h, dir, 24.0);
                            prismEnds.add(end);
                            Vfx.telegraphLine(level, floor(level, h), flat(dir),
                                    Math.min(24.0, hd(h, end) + 1.0), 1.4, 16, P);
                        }
                    }
                    if (tick >= 8 && tick <= 22 && tick % 2 == 0)
                        Vfx.gather(level, heart(), P, 3.0, 10);
                })
                .hit((b, level, t, i) -> {
                    class_243 h = prismFrom;
                    fireBeams(level, h, prismEnds, 16f);
                    // From phase 2: a second volley aimed between the first beams.
                    if (phase() >= 2 && prismCount > 0) {
                        List<class_243> ends = new ArrayList<>();
                        // The second fan has one more beam, shifted by half a step: after three
                        // beams it fires at -33, -11, 11, 33, between and just outside the first.
                        // It keeps the first fan's origin h even if the boss has moved.
                        for (int k = 0; k <= prismCount; k++) {
                            float yaw = prismYaw + (k - prismCount / 2f) * prismStep;
                            class_243 dir = class_243.method_1030(prismPitch, yaw);
                            class_243 end = rayEnd(level, h, dir, 24.0);
                            ends.add(end);
                            Vfx.telegraphLine(level, floor(level, h), flat(dir),
                                    Math.min(24.0, hd(h, end) + 1.0), 1.4, 10, P);
                        }
                        // Runs through later(), so an epoch change cancels it; it deals 14 instead
                        // of 16.
                        later(10, () -> fireBeams(level, h, ends, 14f));
                    }
                });
    }

    private void fireBeams(class_3218 level, class_243 from, List<class_243> ends, float base) {
        // A creature crossed by several beams of one fan is damaged once, keyed by method_5628;
        // each call starts a fresh set, so the second fan can hit it again.
        Set<Integer> hit = new HashSet<>();
        for (class_243 end : ends) {
            for (class_1309 e : onLine(level, from, end, 1.2))
                if (hit.add(e.method_5628())) magic(level, e, base);
            Vfx.beam(level, from, end, P, 0.8, 8);
            Vfx.impact(level, end, P, 0.8);
            Vfx.groundCrack(level, end, 1.5, P);
        }
        Vfx.flare(level, from, P.core(), 4.0, 8);
    }

    /** A rune cage: leaving it early is punished, staying to the end costs less. */
    private BossAction runePrison() {
        return BossAction.of("rune_prison", 2.0, 1.0)
                .phase(1).range(4.0, 24.0).cooldown(280).weight(7)
                .tags("ranged")
                .telegraph(0.0, 1.0)
                .combo("prism_lance", 0.3f).combo("heart_beam", 0.2f)
                .utility((b, t, c) -> c.kitingTicks > 60 ? 2.5f
                        : c.targetAiming ? 1.5f : 1.0f)
                .start((b, level, t, i) -> {
                    // The cage closes on the ground under predict(t, 20.0).
                    class_243 at = floor(level, t != null
                            ? predict(t, 20.0) : method_73189());
                    cageAt = at;
                    Vfx.telegraphCircle(level, at, 3.2, 20, P);
                    Vfx.runeCircle(level, at, 3.2, P, 20, 0.10f, Vfx.Rune.GLYPH);
                })
                .hit((b, level, t, i) -> {
                    class_243 at = cageAt;
                    if (at == null) return;
                    int dur = phase() >= 3 ? 90 : 70;
                    // Prisoners are exactly those inside 3.2 blocks at the hit; dur is 70 ticks,
                    // 90 in phase 3, and they carry field_5909 for all of it.
                    List<class_1309> caught = inCircle(level, at, 3.2);
                    Vfx.ward(level, at, 3.2, P, dur);
                    for (int k = 0; k < 6; k++) {
                        double a = k * Math.PI / 3.0;
                        Vfx.pillar(level, floor(level, at.method_1031(Math.cos(a) * 3.2, 0.5,
                                Math.sin(a) * 3.2)), P, 3.5, 0.5);
                    }
                    for (class_1309 e : caught)
                        afflict(e, class_1294.field_5909, dur, 1);
                    Vfx.flare(level, at.method_1031(0.0, 1.2, 0.0), P.core(), 3.5, 8);
                    // An empty cage is not tracked; only its closing burst is scheduled, through
                    // later().
                    if (!caught.isEmpty())
                        prisons.add(new Prison(at, caught, field_6012 + dur, epoch));
                    else
                        later(dur, () -> Vfx.nova(level, at, P, 3.2));
                    cageAt = null;
                });
    }

    /** A flying charge toward a point fixed at tick 7; victims on the
     *  path are shoved sideways. */
    private BossAction cometDrive() {
        // Usable from phase 1 at 7 to 22 blocks; it can chain into gauntlet_crush or
        // runeblade_whirl, and scores only 0.3 against an unreachable target.
        return BossAction.of("comet_drive", 1.8, 0.85)
                .phase(1).range(7.0, 22.0).cooldown(180).weight(8)
                .tags("melee gap_closer")
                .superArmor().lockFacing().telegraph(0.35, 0.85)
                .combo("gauntlet_crush", 0.3f).combo("runeblade_whirl", 0.3f)
                .utility((b, t, c) -> c.targetUnreachable ? 0.3f : 1.0f)
                .start((b, level, t, i) -> {
                    // driveAim defaults to 8 blocks ahead, so the charge has a goal even with no
                    // target at tick 7.
                    if (t != null) faceTarget(t, 180f);
                    driveHit.clear();
                    driveStopped = false;
                    driveDir = facing();
                    driveAim = method_73189().method_1019(facing().method_1021(8.0));
                    driveTravel = 0.0;
                    Vfx.gather(level, heart(), P, 3.0, 12);
                })
                .tick((b, level, t, tick) -> {
                    if (tick < 10) descend(t, 0.5);
                    // Tick 7 locks the goal: travel is the horizontal distance minus 1.5, clamped
                    // to 0..20. Example: a goal 12 blocks away gives 10.5.
                    if (tick == 7) {
                        class_243 aim = t != null ? predict(t, 10.0)
                                : method_73189().method_1019(facing().method_1021(8.0));
                        driveAim = aim;
                        driveDir = flat(aim.method_1020(method_73189()));
                        face(aim);
                        driveTravel = class_3532.method_15350(hd(method_73189(), aim) - 1.5, 0.0, 20.0);
                        Vfx.telegraphLine(level, floor(level, method_73189()), driveDir,
                                driveTravel + 3.0, 2.6, 10, P);
                    }
                    // Movement happens only on ticks 10 to 16, seven ticks, so sp = travel / 7
                    // covers the distance: 10.5 / 7 = 1.5 per tick.
                    if (tick < 10 || tick > 16) return;
                    if (tick == 10) {
                        drivePrev = heart();
                    }
                    // Hitting a wall ends the charge.
                    if (driveStopped || (tick > 10 && field_5976)) {
                        driveStopped = true;
                        method_18800(0.0, method_18798().field_1351 * 0.5, 0.0);
                        return;
                    }
                    double sp = driveTravel / 7.0;
                    // Vertical speed steers toward 0.5 above the goal's height, 0.3 of the gap per
                    // tick, capped at ±0.6.
                    double vy = class_3532.method_15350((driveAim.field_1351 + 0.5 - method_23318()) * 0.3,
                            -0.6, 0.6);
                    class_243 v = new class_243(driveDir.field_1352 * sp, vy, driveDir.field_1350 * sp);
                    method_18799(v);
                    class_243 h = heart();
                    if (tick > 10) Vfx.dashTrail(level, drivePrev, h, P);
                    Vfx.meteorTrail(level, h, v, P);
                    drivePrev = h;
                    // side is driveDir turned a quarter-turn horizontally; the sign of s tells
                    // which side of the path a victim stands on, and it is pushed 1.2 further that
                    // way. A victim is struck only if phys lands.
                    class_243 side = new class_243(-driveDir.field_1350, 0.0, driveDir.field_1352);
                    for (class_1309 e : inCircle(level, method_73189(),
                            1.8 + method_17681() * 0.5, 3.0, 5.0)) {
                        if (!driveHit.add(e.method_5628())) continue;
                        if (!phys(level, e, 20f)) continue;
                        double s = (e.method_23317() - method_23317()) * side.field_1352
                                + (e.method_23321() - method_23321()) * side.field_1350;
                        class_243 push = side.method_1021(s >= 0.0 ? 1.2 : -1.2);
                        e.method_5762(push.field_1352, 0.35, push.field_1350);
                        e.field_6037 = true;
                        hitFx(level, e, 0.7);
                    }
                })
                .hit((b, level, t, i) -> {
                    // The hit ends the charge: horizontal speed zeroed, vertical cut to 30%, and
                    // the slam lands 2.4 ahead.
                    method_18800(0.0, method_18798().field_1351 * 0.3, 0.0);
                    class_243 g = floor(level, method_73189().method_1019(facing().method_1021(2.4)));
                    for (class_1309 e : inCircle(level, g, 3.5))
                        if (phys(level, e, 26f))
                            shoveFrom(e, g, 1.3, 0.5);
                    Vfx.heavyImpact(level, g, P, 1.0);
                    Vfx.groundCrack(level, g, 3.5, P);
                    Vfx.shockwave(level, g, P, 3.5);
                })
                .end((b, level, t, i) -> {
                    // An end call with i == -2 zeroes the velocity outright, so the charge speed
                    // does not carry on.
                    if (i == -2) method_18799(class_243.field_1353);
                });
    }

    /** Raises damaging walls between the lattice nodes (a pentagram);
     *  from phase 2 the outer ring too, from phase 3 the star rotates. */
    private BossAction pentagramLattice() {
        // Utility is 0 while a lattice is live, so a new one never overlaps the old.
        return BossAction.of("pentagram_lattice", 2.6, 1.3)
                .phase(1).range(0.0, 48.0).cooldown(500).weight(7)
                .anyTarget()
                .tags("ranged aoe")
                .superArmor().telegraph(0.3, 1.3)
                .utility((b, t, c) -> latticeUntil > field_6012 ? 0.0f : 1.0f)
                .start((b, level, t, i) -> {
                    // Nodes are the arena pillars or, for a target more than 16 blocks from the
                    // anchor, a pentagon around it.
                    latticeNodes = latticePoints(level, t);
                    for (Node n : latticeNodes) {
                        Vfx.chargeUp(level, n.top(), P, 26);
                        Vfx.runeCircle(level, n.ground(), 1.5, P, 106, 0.08f, Vfx.Rune.GLYPH);
                    }
                })
                .tick((b, level, t, tick) -> {
                    if (tick == 6) for (int k = 0; k < latticeNodes.size(); k++) {
                        class_243 a = latticeNodes.get(k).ground();
                        // Telegraphs the star edges, each node joined to the one two steps on.
                        class_243 c = latticeNodes.get((k + 2) % latticeNodes.size()).ground();
                        Vfx.telegraphLine(level, a, c.method_1020(a), hd(a, c), 1.4, 20, P);
                    }
                })
                .hit((b, level, t, i) -> {
                    List<Node> nodes = latticeNodes;
                    // Fewer than three nodes cannot form edges, so the hit does nothing.
                    if (nodes.size() < 3) return;
                    List<class_243> ground = new ArrayList<>();
                    List<class_243> chain = new ArrayList<>();
                    double cx = 0.0, cz = 0.0, cy = 0.0;
                    for (Node n : nodes) {
                        ground.add(n.ground());
                        chain.add(n.top());
                        cx += n.ground().field_1352; cy += n.ground().field_1351; cz += n.ground().field_1350;
                    }
                    // The centre is the mean of the ground points and serves as the pivot in
                    // latticeAt.
                    class_243 center = new class_243(cx / nodes.size(), cy / nodes.size(), cz / nodes.size());
                    boolean outer = phase() >= 2;
                    boolean rotate = phase() >= 3;
                    // The Lattice is copied and stamped with tick and epoch; tickLattice owns it
                    // from here, dropping it after 80 ticks or on an epoch change.
                    Lattice l = new Lattice(center, List.copyOf(ground), field_6012, epoch, outer, rotate);
                    lattice = l;
                    latticeUntil = field_6012 + 80;
                    int s = ground.size();
                    // A static star is drawn once for its full 80 ticks; a rotating one is redrawn
                    // by tickLattice instead.
                    if (!rotate) for (int k = 0; k < s; k++)
                        Vfx.beam(level, ground.get(k).method_1031(0.0, 1.0, 0.0),
                                ground.get((k + 2) % s).method_1031(0.0, 1.0, 0.0), P, 0.6, 80);
                    if (outer) {
                        // The outer ring goes live at age 20, so its telegraph uses positions at
                        // age 20 and lasts 20 ticks.
                        List<class_243> at = latticeAt(l, 20);
                        for (int k = 0; k < s; k++) {
                            class_243 a = at.get(k), c = at.get((k + 1) % s);
                            Vfx.telegraphLine(level, a, c.method_1020(a), hd(a, c), 1.4, 20, P);
                        }
                    }
                    chain.add(heart());
                    Vfx.chainLightning(level, chain, P);
                });
    }

    // ---- phase 2: the runeblade ----------------------------------------

    private BossAction runebladeCleave() {
        // Phase 2 sweep: 26 physical plus 6 magic in a 6-block, 100-degree arc, with follow-ups
        // into runeblade_rend or false_edge.
        return BossAction.of("runeblade_cleave", 1.5, 0.7)
                .phase(2).range(0.0, 6.0).cooldown(70).weight(12)
                .tags("melee aoe")
                .telegraph(0.0, 0.7).combo("runeblade_rend", 0.35f)
                .combo("false_edge", 0.25f)
                .start((b, level, t, i) -> Vfx.telegraphCone(level,
                        floor(level, method_73189()), method_36454(),
                        100f, 6.0, 14, P))
                .tick((b, level, t, tick) -> { if (tick <= 14) descend(t, 0.5); })
                .hit((b, level, t, i) -> {
                    float yaw = method_36454();
                    // The shove direction is method_1030(0, yaw - 90), a quarter-turn from facing,
                    // at strength 1.3 with 0.3 lift.
                    class_243 left = class_243.method_1030(
                            0.0F, yaw - 90.0F);
                    for (class_1309 e : inArc(level, 6.0, 100f, yaw)) {
                        physMagic(level, e, 26f, 6f);
                        e.method_5762(left.field_1352 * 1.3, 0.3, left.field_1350 * 1.3);
                        e.field_6037 = true;
                        hitFx(level, e, 0.8);
                    }
                    Vfx.slashArc(level, local(0, 2.0, 0), yaw, 5f, 0f, 6.0, P, 200f);
                    Vfx.glint(level, local(-2.1, 0.5, 5.8), P.core(), 1.4);
                });
    }

    /** Guard-breaking chop followed by a line of erupting pillars. */
    private BossAction runebladeRend() {
        // Two hits along the one line fixed at start; the line does not follow the boss if it
        // moves.
        return BossAction.of("runeblade_rend", 1.9, 0.65, 1.2)
                .phase(2).range(0.0, 8.0).cooldown(140).weight(9)
                .tags("melee guard_break")
                .superArmor().lockFacing().telegraph(0.0, 1.2)
                .combo("runeblade_whirl", 0.20f)
                .start((b, level, t, i) -> {
                    if (t != null) faceTarget(t, 180f);
                    rendDir = facing();
                    rendG0 = floor(level, method_73189());
                    Vfx.telegraphLine(level, rendG0, rendDir, 8.0, 2.2, 13, P);
                })
                .tick((b, level, t, tick) -> { if (tick <= 24) descend(t, 0.5); })
                .hit((b, level, t, i) -> {
                    class_243 g0 = rendG0, dir = rendDir;
                    // i = 0: guard-breaking chop along the first 8 blocks, 1.1 half-width, 30
                    // physical; those it lands on get vertical speed -0.6 with their horizontal
                    // speed kept. A line from 5 to 15 blocks is telegraphed for the eruption.
                    if (i == 0) {
                        for (class_1309 e : onStrip(level, g0,
                                g0.method_1019(dir.method_1021(8.0)), 1.1, 1.0, 3.5)) {
                            guardBreak(level, e, 100);
                            if (phys(level, e, 30f)) {
                                class_243 v = e.method_18798();
                                e.method_18800(v.field_1352, -0.6, v.field_1350);
                                e.field_6037 = true;
                                hitFx(level, e, 0.9);
                            }
                        }
                        Vfx.slashArc(level, local(0, 3.0, 0.5), method_36454(), 0f, 90f, 7.0, P, 160f);
                        class_243 chop = floor(level, g0.method_1019(dir.method_1021(5.0)));
                        Vfx.heavyImpact(level, chop, P, 1.2);
                        Vfx.groundCrack(level, chop, 2.5, P);
                        Vfx.telegraphLine(level, chop, dir, 10.0, 2.0, 11, P);
                    } else {
                        // i = 1: eruption from 5 to 15 blocks along the same line, 16 magic and a
                        // 0.9 lift; pillars rise at 5, 7, ..., 15, with cracks at 9 and 13.
                        class_243 a = g0.method_1019(dir.method_1021(5.0));
                        for (class_1309 e : onStrip(level, a,
                                g0.method_1019(dir.method_1021(15.0)), 1.0, 1.0, 3.5)) {
                            magic(level, e, 16f);
                            e.method_5762(0.0, 0.9, 0.0);
                            e.field_6037 = true;
                        }
                        for (int s = 5; s <= 15; s += 2) {
                            class_243 p = floor(level, g0.method_1019(dir.method_1021(s))
                                    .method_1031(0.0, 1.0, 0.0));
                            Vfx.pillar(level, p, P, 4.0, 0.8);
                            if (s == 9 || s == 13)
                                Vfx.groundCrack(level, p, 2.0, P);
                        }
                    }
                });
    }

    /** Feints along one line, then re-aims the thrust; victims bleed
     *  for three seconds. */
    private BossAction falseEdge() {
        // Scores 0.5 against a blocking target; the opening telegraph is the same as
        // runeblade_rend's.
        return BossAction.of("false_edge", 1.9, 1.3)
                .phase(2).range(0.0, 8.0).cooldown(160).weight(6)
                .tags("melee gap_closer")
                .superArmor().lockFacing().telegraph(0.7, 1.3)
                .advance(1.0, 1.3, 0.5)
                .utility((b, t, c) -> c.targetBlocking ? 0.5f : 1.0f)
                .start((b, level, t, i) -> {
                    if (t != null) faceTarget(t, 180f);
                    // Shares rendDir and rendG0 with runeblade_rend, which only the rend hit
                    // reads.
                    rendDir = facing();
                    rendG0 = floor(level, method_73189());
                    Vfx.telegraphLine(level, rendG0, rendDir, 8.0, 2.2, 13, P);
                })
                .tick((b, level, t, tick) -> {
                    if (tick <= 26) descend(t, 0.5);
                    // Tick 13 marks the feint line with smoke at 1, 3, 5 and 7 blocks; tick 14
                    // re-aims at predict(t, 12.0) and telegraphs the real 12-block thrust.
                    if (tick == 13) for (int s = 1; s <= 7; s += 2) {
                        class_243 p = rendG0.method_1019(rendDir.method_1021(s)).method_1031(0.0, 0.3, 0.0);
                        Vfx.smoke(level, p, P.smoke(), 3, 0.5, 0.8);
                        Vfx.sparks(level, p, P.glow(), 3, 0.12, 0.12);
                    }
                    if (tick == 14) {
                        class_243 aim = t != null ? predict(t, 12.0)
                                : method_73189().method_1019(facing().method_1021(6.0));
                        face(aim);
                        thrustDir = facing();
                        Vfx.telegraphLine(level, floor(level, method_73189()),
                                thrustDir, 12.0, 1.6, 12, P);
                    }
                })
                .hit((b, level, t, i) -> {
                    class_243 g = floor(level, method_73189());
                    class_243 dir = thrustDir;
                    // Thrust strip: 9 blocks long, 0.8 half-width, 28 physical. Every creature in
                    // it also gets three 3-damage ticks at 20, 40 and 60 through later(), each
                    // only if it is still alive, whether or not the physical hit landed.
                    for (class_1309 e : onStrip(level, g,
                            g.method_1019(dir.method_1021(9.0)), 0.8, 1.0, 3.5)) {
                        if (phys(level, e, 28f)) hitFx(level, e, 0.9);
                        for (int k = 1; k <= 3; k++) later(20 * k, () -> {
                            if (e.method_5805()) {
                                magic(level, e, 3f);
                                Vfx.sparks(level, e.method_73189().method_1031(0.0, e.method_17682() * 0.6, 0.0),
                                        P.glow(), 5, 0.15, 0.12);
                            }
                        });
                    }
                    Vfx.streaks(level, local(0, 2.0, 1.0), dir, P, 12);
                    Vfx.slashArc(level, local(0, 2.0, 0), method_36454(),
                            0f, 0f, 7.0, P, 60f);
                    Vfx.impact(level, method_73189().method_1019(dir.method_1021(7.0))
                            .method_1031(0.0, 1.6, 0.0), P, 0.9);
                });
    }

    private BossAction runebladeWhirl() {
        // Two spins under super armor; utility 2.0 when two or more players surround the boss.
        return BossAction.of("runeblade_whirl", 1.8, 0.7, 1.2)
                .phase(2).range(0.0, 7.5).cooldown(160).weight(7)
                .tags("melee aoe behind")
                .superArmor().telegraph(0.0, 1.2)
                .utility((b, t, c) -> c.surroundCount >= 2 ? 2.0f : 1.0f)
                .start((b, level, t, i) -> Vfx.telegraphCircle(level,
                        floor(level, method_73189()), 6.5, 14, P))
                .tick((b, level, t, tick) -> {
                    if (tick <= 24) descend(t, 0.5);
                    if (tick == 14) Vfx.telegraphCircle(level,
                            floor(level, method_73189()), 7.5, 10, P);
                })
                .hit((b, level, t, i) -> {
                    float yaw = method_36454();
                    if (i == 0) {
                        // First spin: 22 physical within 6.5 blocks, shove and effects only when
                        // phys lands.
                        for (class_1309 e : inCircle(level, method_73189(), 6.5, 3.0, 5.0)) {
                            if (phys(level, e, 22f)) {
                                shoveFrom(e, method_73189(), 1.0, 0.3);
                                hitFx(level, e, 0.7);
                            }
                        }
                        Vfx.slashArc(level, local(0, 2.2, 0), yaw, 0f, 0f, 6.5, P, -360f);
                    } else {
                        // Second spin: 7.5 blocks, 24 physical plus 8 magic, with a 1.5 shove for
                        // everyone in range.
                        for (class_1309 e : inCircle(level, method_73189(), 7.5, 3.0, 5.0)) {
                            physMagic(level, e, 24f, 8f);
                            shoveFrom(e, method_73189(), 1.5, 0.4);
                            hitFx(level, e, 0.9);
                        }
                        Vfx.slashArc(level, local(0, 2.4, 0), yaw, 0f, 15f, 7.5, P, -360f);
                        Vfx.shockwave(level, floor(level, method_73189()), P, 7.5);
                    }
                });
    }

    /** Large blast around the boss; blocked by line of sight. */
    private BossAction arcaneOverload() {
        // Scores 0 once fractured, 1.3 with two or more engaged players.
        return BossAction.of("arcane_overload", 4.0, 2.6)
                .phase(2).range(0.0, 18.0).cooldown(700).weight(6)
                .anyTarget()
                .tags("aoe ultimate")
                .superArmor().telegraph(0.0, 2.6)
                .utility((b, t, c) -> noUltimates ? 0.0f
                        : c.engagedPlayers >= 2 ? 1.3f : 1.0f)
                .start((b, level, t, i) -> {
                    class_243 g = floor(level, method_73189());
                    // The centre is fixed at start; the hit uses it even if the boss has moved.
                    overloadAt = g;
                    Vfx.telegraphCircle(level, g, 13.0, 52, P);
                    Vfx.runeCircle(level, g, 13.0, P, 52, 0.05f, Vfx.Rune.ARCANE);
                    Vfx.chargeUp(level, heart(), P, 52);
                    Vfx.vortex(level, g, 3.0, 5.0, P, 52);
                    // Wards just outside each real pillar mark the cover spots.
                    for (Node n : latticePoints(level, t)) if (n.real()) {
                        class_243 away = flat(n.ground().method_1020(g));
                        Vfx.ward(level, floor(level, n.ground().method_1019(away.method_1021(1.5))
                                .method_1031(0.0, 1.0, 0.0)), 1.2, P, 52);
                    }
                })
                .tick((b, level, t, tick) -> {
                    if (tick >= 50) return;
                    class_243 h = heart();
                    if (tick % 2 == 0) {
                        // The gather radius shrinks from 8 at tick 0 to about 2.1 at tick 48;
                        // every other tick, engaged players within 16 are pulled 0.06 toward the
                        // heart.
                        Vfx.gather(level, h, P, 8.0 - tick * 0.12, 12);
                        drawIn(h, 16.0, 0.06);
                    }
                    if (tick % 10 == 0) {
                        // Random direction for a decorative bolt 3 to 6 blocks out; a near-zero
                        // vector is replaced by +x so normalising never fails.
                        class_243 d = new class_243(method_59922().method_43058() - 0.5,
                                method_59922().method_43058() - 0.5,
                                method_59922().method_43058() - 0.5);
                        if (d.method_1027() < 0.001) d = new class_243(1.0, 0.0, 0.0);
                        Vfx.lightning(level, h, h.method_1019(d.method_1029()
                                .method_1021(3.0 + method_59922().method_43058() * 3.0)), P, 1);
                    }
                })
                .hit((b, level, t, i) -> {
                    class_243 g = overloadAt;
                    class_243 h = heart();
                    boolean last = phase() >= 3;
                    for (class_1309 e : inCircle(level, g, 13.0)) {
                        // Cover check from the heart to 60% of the victim's height; blocked
                        // victims get only a glint.
                        if (!los(level, h, e.method_73189().method_1031(0.0, e.method_17682() * 0.6, 0.0))) {
                            Vfx.glint(level, e.method_33571(), P.core(), 0.8);
                            continue;
                        }
                        // 40 damage, 44 in phase 3; the ring of bolts also grows from 12 to 16 in
                        // phase 3.
                        magic(level, e, last ? 44f : 40f);
                        shoveFrom(e, h, 2.2, 0.5);
                        afflict(e, class_1294.field_5909, 60, 1);
                    }
                    int n = last ? 16 : 12;
                    for (int k = 0; k < n; k++) {
                        double a = k * Math.PI * 2.0 / n;
                        // Even-indexed bolts drop 0.05 per tick and odd ones 0.15, splitting the
                        // ring into shallow and steep paths.
                        double dy = k % 2 == 0 ? -0.05 : -0.15;
                        BossBolt.shoot(level, this, BossBolt.Style.RUNE, h,
                                new class_243(Math.cos(a) * 0.6, dy, Math.sin(a) * 0.6),
                                dmg(8f)).life(40);
                    }
                    Vfx.impactFrame(level, h, 40.0, P.glow(), 0.8f);
                    Vfx.nova(level, h, P, 13.0);
                    Vfx.heavyImpact(level, g, P, 2.2);
                    Vfx.pillar(level, g, P, 22.0, 2.4);
                });
    }

    // ---- phase 3 -------------------------------------------------------

    /** Four falling monoliths; odd ones target other engaged players. */
    private BossAction monolithRain() {
        // Four hits; hit k lands at tick 20 + 8k, so 20, 28, 36, 44, which are 1.0, 1.4, 1.8 and
        // 2.2 at 20 ticks apiece.
        return BossAction.of("monolith_rain", 2.8, 1.0, 1.4, 1.8, 2.2)
                .phase(3).range(0.0, 32.0).cooldown(260).weight(9)
                .anyTarget()
                .tags("ranged aoe anti_air")
                .telegraph(0.2, 2.2)
                .utility((b, t, c) -> c.kitingTicks > 60 ? 1.5f : 1.0f)
                .start((b, level, t, i) -> {
                    for (int k = 0; k < 4; k++) monoliths[k] = null;
                })
                .tick((b, level, t, tick) -> {
                    for (int k = 0; k < 4; k++) {
                        int hit = 20 + 8 * k;
                        // Each spot is picked 16 ticks before its impact (ticks 4, 12, 20, 28) and
                        // telegraphed for those 16 ticks.
                        if (tick == hit - 16) {
                            class_1309 v = monolithVictim(k, t);
                            class_243 p = floor(level, v != null
                                    ? predict(v, 16.0) : method_73189());
                            monoliths[k] = p;
                            Vfx.telegraphCircle(level, p, 3.0, 16, P);
                            Vfx.runeCircle(level, p, 3.0, P, 16, 0.12f, Vfx.Rune.GLYPH);
                        }
                        class_243 p = monoliths[k];
                        // The falling trail starts 16 above at hit - 8 and drops 2 per tick: 8
                        // above at hit - 4, at ground level at the hit.
                        if (p != null && tick >= hit - 8 && tick <= hit)
                            Vfx.meteorTrail(level, p.method_1031(0.0, 16.0 * (hit - tick) / 8.0, 0.0),
                                    new class_243(0.0, -2.0, 0.0), P);
                    }
                })
                .hit((b, level, t, i) -> {
                    // A null slot means the spot was never placed this cast, so that impact is
                    // skipped.
                    class_243 p = monoliths[i];
                    if (p == null) return;
                    for (class_1309 e : inCircle(level, p, 3.0, 1.0, 14.0)) {
                        // Everyone in range takes 34 physical. Those more than 3 above the impact
                        // get method_66281() and a -2.0 vertical velocity; those lower are shoved
                        // 1.2 outward.
                        boolean high = e.method_23318() > p.field_1351 + 3.0;
                        phys(level, e, 34f);
                        if (high) {
                            e.method_66281();
                            class_243 v = e.method_18798();
                            e.method_18800(v.field_1352, -2.0, v.field_1350);
                            e.field_6037 = true;
                        } else {
                            shoveFrom(e, p, 1.2, 0.4);
                        }
                    }
                    Vfx.heavyImpact(level, p, P, 1.2);
                    Vfx.groundCrack(level, p, 3.0, P);
                    Vfx.pillar(level, p, P, 5.0, 1.0);
                    Vfx.shards(level, p.method_1031(0.0, 1.0, 0.0), P.core(), 12, 0.5);
                });
    }

    private @Nullable class_1309 monolithVictim(int k, @Nullable class_1309 target) {
        List<class_3222> e = engaged();
        // Odd monoliths (k = 1, 3) pick a random other engaged player when at least two are
        // engaged; even ones, or a lone player, go to the target. If no engaged player differs
        // from the target, others is empty and the target is used.
        if (k % 2 == 1 && e.size() >= 2) {
            List<class_3222> others = new ArrayList<>();
            for (class_3222 p : e) if (p != target) others.add(p);
            if (!others.isEmpty()) return others.get(method_59922().method_43048(others.size()));
        }
        return target;
    }

    /** Four alternating waves: inner circle, outer ring, inner circle,
     *  then everything except the spots at the lattice nodes. */
    private BossAction sigilOfUnmaking() {
        // Four waves under super armor, scoring 0 once fractured; telegraphs at ticks 36, 52 and
        // 68 preview the shape of the next wave.
        return BossAction.of("sigil_of_unmaking", 5.0, 1.8, 2.6, 3.4, 4.2)
                .phase(3).range(0.0, 48.0).cooldown(900).weight(7)
                .anyTarget()
                .tags("aoe ultimate")
                .superArmor().telegraph(0.0, 4.2)
                .utility((b, t, c) -> noUltimates ? 0.0f : 1.0f)
                .start((b, level, t, i) -> {
                    // arenaCenter keeps the sigil on the anchor unless the target is beyond 20
                    // blocks, in which case it centres under the boss.
                    class_243 c = arenaCenter(level, t);
                    sigilC = c;
                    // nodesAround gives the real pillars only when the centre is within 3 of the
                    // anchor, else a virtual pentagon; those nodes are where the last wave spares
                    // creatures.
                    sigilNodes = nodesAround(level, c);
                    Vfx.telegraphCircle(level, c, 6.0, 36, P);
                    Vfx.runeCircle(level, c, 12.0, P, 36, 0.03f, Vfx.Rune.GLYPH);
                })
                .tick((b, level, t, tick) -> {
                    class_243 c = sigilC;
                    // At tick 2 the boss blinks above the centre, at hover height plus 2.
                    if (tick == 2) blinkTo(c.method_1031(0.0, hoverHeight() + 2.0, 0.0));
                    if (tick == 36) {
                        Vfx.telegraphCircle(level, c, 15.0, 16, P);
                        Vfx.ward(level, c, 6.0, P, 16);
                    }
                    if (tick == 52) Vfx.telegraphCircle(level, c, 7.0, 16, P);
                    if (tick == 68) {
                        Vfx.telegraphCircle(level, c, 15.0, 16, P);
                        for (Node n : sigilNodes)
                            Vfx.ward(level, n.ground(), 2.2, P, 16);
                    }
                })
                .hit((b, level, t, i) -> {
                    class_243 c = sigilC;
                    switch (i) {
                        case 0 -> {
                            // Wave 0: 30 magic and field_5909 within 6 blocks.
                            for (class_1309 e : inCircle(level, c, 6.0, 1.0, 4.0)) {
                                magic(level, e, 30f);
                                afflict(e, class_1294.field_5909, 40, 1);
                            }
                            Vfx.nova(level, c, P, 6.0);
                        }
                        case 1 -> {
                            // Wave 1 hits only the ring from 6 to 15 blocks, sparing the inner
                            // circle.
                            for (class_1309 e : inCircle(level, c, 15.0, 1.0, 4.0))
                                if (hd(e.method_73189(), c) > 6.0)
                                    magic(level, e, 30f);
                            Vfx.shockwave(level, c, P, 15.0);
                            for (int k = 0; k < 8; k++) {
                                double a = k * Math.PI / 4.0;
                                Vfx.pillar(level, floor(level, c.method_1031(Math.cos(a) * 11.0, 1.0,
                                        Math.sin(a) * 11.0)), P, 5.0, 1.0);
                            }
                        }
                        case 2 -> {
                            // Wave 2: the inner circle again, widened to 7.
                            for (class_1309 e : inCircle(level, c, 7.0, 1.0, 4.0))
                                magic(level, e, 30f);
                            Vfx.nova(level, c, P, 7.0);
                        }
                        default -> {
                            for (class_1309 e : inCircle(level, c, 15.0, 1.0, 4.0)) {
                                // Final wave: everyone within 15 takes 40 and a shove unless
                                // within 2.2 blocks of a node.
                                boolean safe = false;
                                for (Node n : sigilNodes)
                                    if (hd(e.method_73189(), n.ground()) <= 2.2) {
                                        safe = true;
                                        break;
                                    }
                                if (!safe) {
                                    magic(level, e, 40f);
                                    shoveFrom(e, c, 1.5, 0.4);
                                }
                            }
                            Vfx.impactFrame(level, heart(), 48.0,
                                    P.core(), 0.9f);
                            Vfx.heavyImpact(level, c, P, 2.5);
                            Vfx.nova(level, c, P, 15.0);
                        }
                    }
                });
    }

    /** Desperation move, only ever forced. Enough damage during the
     *  channel fractures the core and cancels it. */
    private BossAction heartcoreCollapse() {
        // Weight 0 and a utility that always returns 0; method_5958 starts it with forceAction
        // once desperation() has flagged it.
        return BossAction.of("heartcore_collapse", 6.0, 4.6)
                .phase(3).range(0.0, 64.0).cooldown(20).weight(0)
                .anyTarget()
                .tags("aoe ultimate")
                .telegraph(0.0, 4.6)
                .utility((b, t, c) -> 0.0f)
                .start((b, level, t, i) -> {
                    // Health recorded at start; the fracture test measures damage against it.
                    collapseStart = method_6032();
                    // The boss blinks to 2 above the arena centre.
                    class_243 c = arenaCenter(level, t);
                    collapseC = c;
                    blinkTo(c.method_1031(0.0, 2.0, 0.0));
                    Vfx.telegraphCircle(level, c, 16.0, 92, P);
                    Vfx.vortex(level, c, 14.0, 8.0, P, 92);
                    Vfx.runeCircle(level, c, 15.0, P, 92, -0.08f, Vfx.Rune.ARCANE);
                    Vfx.chargeUp(level, heart(), P, 92);
                    Vfx.chainLightning(level, chainPoints(level), P);
                })
                .tick((b, level, t, tick) -> {
                    // Nothing happens after tick 88. Before that, engaged players within 20 are
                    // pulled 0.09 every other tick, and every 6 ticks lightning strikes a random
                    // node top.
                    if (tick > 88) return;
                    class_243 h = heart();
                    if (tick % 2 == 0) drawIn(h, 20.0, 0.09);
                    if (tick % 6 == 0) {
                        List<Node> nodes = latticePoints(level, t);
                        if (!nodes.isEmpty()) Vfx.lightning(level, h, nodes
                                        .get(method_59922().method_43048(nodes.size())).top(), P, 2);
                    }
                    // Losing 3% of max health during the channel fractures the core.
                    if (tick >= 20 && !fractured && collapseStart - method_6032()
                            >= method_6063() * 0.03f) fracture(level, true);
                })
                .hit((b, level, t, i) -> {
                    class_243 h = heart();
                    // 48 magic, a 3.0 shove and field_5911 for 200 ticks to every victim within 16
                    // of the heart.
                    for (class_1309 e : BossFx.victims(level, this, h, 16.0)) {
                        magic(level, e, 48f);
                        shoveFrom(e, h, 3.0, 0.6);
                        afflict(e, class_1294.field_5911, 200, 0);
                    }
                    Vfx.impactFrame(level, h, 64.0, P.core(), 1.0f);
                    Vfx.nova(level, h, P, 16.0);
                    Vfx.heavyImpact(level, collapseC, P, 3.0);
                    Vfx.explosion(level, h, P, 4.0);
                })
                .end((b, level, t, i) -> {
                    // An i == -2 end while the boss is alive and unfractured also fractures it,
                    // without a cancel, so the ultimates are disabled on that path too.
                    if (i == -2 && !fractured && method_5805()) fracture(level, false);
                });
    }

    /** One-time core fracture: disables ultimates for the rest of the
     *  fight and grants a temporary buff. */
    private void fracture(class_3218 level, boolean cancel) {
        // Only the first call has any effect.
        if (fractured) return;
        fractured = true;
        noUltimates = true;
        // With cancel set, the running move is cancelled only if it is the collapse, matched by
        // its anim name.
        if (cancel) {
            BossAction m = currentMove();
            if (m != null && "heartcore_collapse".equals(m.anim()))
                cancelMove(level, 30);
        }
        BossFx.staggerBurst(level, this);
        BossFx.wardShatter(level, this);
        class_243 h = heart();
        // Burst: 14 magic and a shove within 8 blocks of the heart.
        for (class_1309 e : BossFx.victims(level, this, h, 8.0)) {
            magic(level, e, 14f);
            shoveFrom(e, h, 1.0, 0.4);
        }
        Vfx.nova(level, h, P, 8.0);
        Vfx.shards(level, h, WHITE, 20, 0.6);
        buff(160, 1.5f, 1.0f);
    }

    // --- tick-time systems ----------------------------------------------

    @Override
    protected void method_5958(class_3218 level) {
        // ensureArena runs first, so the pillars are ready for the moves, hazards and effects of
        // this tick.
        ensureArena(level);
        super.method_5958(level);
        // Nothing below runs during the intro or while method_29504() is true.
        if (method_29504() || inIntro()) return;
        BossFx.current(this);

        class_1309 target = method_5968();
        if (target == null) {
            // After 100 ticks without a target, drop the lattice and prisons.
            if (++lonely == 100) {
                // Runs only when lonely reaches exactly 100, so one long stretch without a target
                // bumps the epoch once; a new target resets the count.
                epoch++;
                latticeUntil = 0;
                lattice = null;
                prisons.clear();
            }
        } else {
            lonely = 0;
        }

        // The pending collapse waits until the boss is neither staggered nor invulnerable.
        if (collapsePending && !staggered() && !invulnerableNow()) {
            // Never interrupt a running ultimate.
            BossAction m = currentMove();
            // collapsePending is cleared only when the collapse is actually forced, so it survives
            // the waiting ticks.
            if (m == null || !m.has(BossAction.Tag.ULTIMATE)) {
                collapsePending = false;
                forceAction(level, "heartcore_collapse");
            }
        }

        // Lattice and prisons advance every tick; tether runs every 20 ticks and refreshes
        // linkedEyes, so the damage reduction can lag up to 20 ticks behind eyes spawning or
        // dying.
        tickLattice(level);
        tickPrisons(level);
        if (field_6012 % 20 == 0) tether(level);
        // While warded, a ring every 10 ticks, alternating between a bubble and a flare.
        if (warded() && field_6012 % 10 == 0) {
            Vfx.ring(level, floor(level, method_73189()), P.glow(), 3.0, 12);
            if (field_6012 % 20 == 0)
                Vfx.shieldBubble(level, local(0, 2.5, 0), 3.4, P, 22);
            else Vfx.flare(level, heart(), P.glow(), 3.2, 10);
        }

        ambient(level);
        // Sentries and pulses run only while the boss has a target.
        if (target != null) hazards(level, target);
    }

    private void hazards(class_3218 level, class_1309 target) {
        int p = phase();
        boolean free = !invulnerableNow();
        if (p >= 1) {
            // The sentry timer counts down from phase 1 on, and only on ticks with a target.
            if (sentryTimer > 0) sentryTimer--;
            // If the boss is invulnerable when the timer reaches zero, it stays at zero and fires
            // on the first free tick.
            if (sentryTimer <= 0 && free) {
                // Interval is 240, 180 or 140 ticks for phases 1, 2, 3; enraged multiplies by 0.6,
                // giving 144, 108 or 84. The sentry count is the phase capped at 3.
                int interval = p == 1 ? 240 : p == 2 ? 180 : 140;
                sentryTimer = enraged() ? Math.round(interval * 0.6f) : interval;
                sentries(level, target, Math.min(3, p));
            }
        }
        if (p >= 3) {
            if (pulseTimer > 0) pulseTimer--;
            BossAction m = currentMove();
            // The pulse also waits out a running ultimate; its timer resets to 200 only when it
            // fires.
            if (pulseTimer <= 0 && free
                    && (m == null || !m.has(BossAction.Tag.ULTIMATE))) {
                pulseTimer = 200;
                gravityPulse(level);
            }
        }
    }

    /** The nearest lattice nodes (at least 4 blocks from the target)
     *  fire delayed beams at it. */
    private void sentries(class_3218 level, class_1309 target, int count) {
        // Nodes closer than 4 blocks to the target are skipped; the rest are sorted nearest first
        // and the first count of them fire.
        List<Node> nodes = new ArrayList<>();
        for (Node n : latticePoints(level, target))
            if (hd(n.ground(), target.method_73189()) >= 4.0) nodes.add(n);
        nodes.sort(Comparator.comparingDouble(n1 ->
                hd(n1.ground(), target.method_73189())));
        for (int k = 0; k < Math.min(count, nodes.size()); k++) {
            Node n = nodes.get(k);
            class_243 top = n.top();
            // The aim is fixed now at predict(target, 30.0) raised by 1; the beam fires 30 ticks
            // later along this line, reaching 6 past the aim point, so moving off the line dodges
            // it.
            class_243 aim = predict(target, 30.0).method_1031(0.0, 1.0, 0.0);
            class_243 dir = aim.method_1020(top);
            // A zero vector has no direction, so that node is skipped.
            if (dir.method_1027() < 0.001) continue;
            Vfx.chargeUp(level, top, P, 30);
            Vfx.telegraphLine(level, n.ground(), flat(dir), dir.method_37267() + 6.0, 1.2, 30, P);
            class_243 nd = dir.method_1029();
            double len = dir.method_1033() + 6.0;
            later(30, () -> {
                class_243 end = rayEnd(level, top, nd, len);
                for (class_1309 e : onLine(level, top, end, 1.0)) {
                    magic(level, e, 12f);
                    afflict(e, class_1294.field_5909, 20, 0);
                }
                Vfx.beam(level, top, end, P, 0.6, 6);
                Vfx.lightning(level, top, end, P, 2);
                Vfx.impact(level, end, P, 0.8);
                BossSounds.play(level, top,
                        "boss.archon.prism_lance.hit", 2.0f, 1.15f);
            });
        }
    }

    private void gravityPulse(class_3218 level) {
        Vfx.gather(level, heart(), P, 14.0, 20);
        Vfx.runeCircle(level, floor(level, method_73189()),
                14.0, P, 20, -0.10f, Vfx.Rune.GLYPH);
        // The pull comes 20 ticks after the warning, centred on the ground under the boss at that
        // moment; it runs through later(), so an epoch change cancels it.
        later(20, () -> {
            BossFx.current(this);
            BossFx.pull(level, this, floor(level, method_73189()), 14.0, 0.7);
        });
    }

    /** Counts arcane eyes within 16 blocks and draws tethers from up to four. */
    private void tether(class_3218 level) {
        // Eyes are live RealmMobs with bossId arcane_eye within 16 blocks (squared distance at
        // most 256); all count toward linkedEyes, but tethers are drawn from at most four.
        List<RealmMob> eyes = level.method_8390(RealmMob.class, method_5829()
                .method_1014(16.0), m -> m.method_5805()
                && "arcane_eye".equals(m.bossId()) && m.method_5858(this) <= 256.0);
        linkedEyes = eyes.size();
        class_243 h = heart();
        for (int k = 0; k < Math.min(4, eyes.size()); k++) {
            RealmMob m = eyes.get(k);
            Vfx.beam(level, m.method_73189().method_1031(0.0, m.method_17682() * 0.5, 0.0),
                    h, P, 0.2, 16);
        }
    }

    private int constructsNear() {
        // Rescans at most once every 20 ticks; between scans the cached count is returned.
        if (field_6012 - constructsAt >= 20) {
            constructsAt = field_6012;
            constructs = method_73183().method_8390(RealmMob.class,
                    method_5829().method_1014(24.0), class_1309::method_5805).size();
        }
        return constructs;
    }

    private void ambient(class_3218 level) {
        // Visuals only, layered by phase on fixed tick cadences; the phase 3 lightning picks a
        // random side each time.
        int p = phase();
        int t = field_6012;
        if (p >= 1 && t % 20 == 0) Vfx.flare(level, heart(), P.glow(), 1.6, 8);
        if (p >= 2) {
            if (t % 20 == 10) Vfx.glint(level, local(0, 4.5, -0.44), P.core(), 1.0);
            if (t % 10 == 0) Vfx.sparks(level, local(2.16, 1.6, -0.37), P.glow(), 3, 0.08, 0.12);
        }
        if (p >= 3) {
            if (t % 10 == 5)
                Vfx.lightning(level, heart(), local(method_59922().method_43056() ? 1.22 : -1.22, 3.2, 0), P, 0);
            if (t % 10 == 0) Vfx.embers(level, heart(), P.glow(), 3, 1.2);
            if (t % 60 == 0) Vfx.runeCircle(level, floor(level, method_73189()),
                    3.0, P, 60, 0.03f, Vfx.Rune.GLYPH);
        }
    }

    // --- the lattice ----------------------------------------------------

    private void tickLattice(class_3218 level) {
        Lattice l = lattice;
        if (l == null) return;
        int age = field_6012 - l.start();
        // Dropped on an epoch change or past age 80; latticeUntil is left as it is.
        if (l.epoch() != epoch || age > 80) {
            lattice = null;
            return;
        }
        int s = l.ground().size();
        // Outer edges do damage only from age 20, matching their telegraph.
        boolean outerLive = l.outer() && age >= 20;
        // The rotating star is redrawn every 5 ticks.
        if (l.rotate() && age % 5 == 0) {
            List<class_243> pts = latticeAt(l, age);
            // Beams last 6 ticks and are redrawn every 5, so the rotating star shows without gaps.
            for (int k = 0; k < s; k++) {
                Vfx.beam(level, pts.get(k).method_1031(0.0, 1.0, 0.0),
                        pts.get((k + 2) % s).method_1031(0.0, 1.0, 0.0), P, 0.6, 6);
                if (outerLive)
                    Vfx.beam(level, pts.get(k).method_1031(0.0, 1.0, 0.0),
                            pts.get((k + 1) % s).method_1031(0.0, 1.0, 0.0), P, 0.45, 6);
            }
        } else if (!l.rotate() && l.outer() && age == 20) {
            List<class_243> pts = l.ground();
            for (int k = 0; k < s; k++)
                Vfx.beam(level, pts.get(k).method_1031(0.0, 1.0, 0.0),
                        pts.get((k + 1) % s).method_1031(0.0, 1.0, 0.0), P, 0.45, 60);
        }
        // Damage pulses at ages 10, 20, ..., 80, eight in all.
        if (age <= 0 || age % 10 != 0) return;
        // Every 10 ticks, anything standing on a live edge is hurt.
        List<class_243> pts = latticeAt(l, age);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (class_243 v : pts) {
            minX = Math.min(minX, v.field_1352); minY = Math.min(minY, v.field_1351); minZ = Math.min(minZ, v.field_1350);
            maxX = Math.max(maxX, v.field_1352); maxY = Math.max(maxY, v.field_1351); maxZ = Math.max(maxZ, v.field_1350);
        }
        // One query box around all current points, padded 2 sideways, 1 below and 3 above, in
        // place of one query per edge.
        class_238 box = new class_238(minX - 2.0, minY - 1.0, minZ - 2.0, maxX + 2.0, maxY + 3.0, maxZ + 2.0);
        for (class_1309 e : level.method_8390(class_1309.class, box, this::victim)) {
            boolean hit = false;
            // The loop stops at the first matching edge, so a creature on several edges is hurt
            // once per pulse: 8 magic and field_5909.
            for (int k = 0; k < s && !hit; k++) {
                hit = onEdge(e, pts.get(k), pts.get((k + 2) % s))
                        || outerLive && onEdge(e, pts.get(k), pts.get((k + 1) % s));
            }
            if (hit) {
                magic(level, e, 8f);
                afflict(e, class_1294.field_5909, 20, 0);
                Vfx.sparks(level, e.method_73189().method_1031(0.0, 1.0, 0.0), P.core(), 6, 0.2, 0.14);
            }
        }
    }

    private static boolean onEdge(class_1309 e, class_243 a, class_243 b) {
        // Vertical band from 0.5 below the lower endpoint to 2.5 above the higher, then horizontal
        // distance to the segment at most 1.2.
        double lo = Math.min(a.field_1351, b.field_1351), hi = Math.max(a.field_1351, b.field_1351);
        if (e.method_23318() < lo - 0.5 || e.method_23318() > hi + 2.5)
            return false;
        return segDistH(e.method_23317(), e.method_23321(), a, b) <= 1.2;
    }

    /** Lattice points at a given age; the rotating star turns 36 degrees
     *  over 80 ticks. */
    private static List<class_243> latticeAt(Lattice l, int age) {
        if (!l.rotate()) return l.ground();
        // The angle grows linearly with age clamped to 0..80: age 40 gives 18 degrees, age 80 or
        // later 36. Points turn horizontally about the centre and keep their own heights.
        float ang = 36.0F * class_3532.method_15340(age, 0, 80) / 80.0F * 0.017453292F;
        List<class_243> out = new ArrayList<>(l.ground().size());
        for (class_243 g : l.ground()) {
            class_243 off = new class_243(g.field_1352 - l.center().field_1352, 0.0,
                    g.field_1350 - l.center().field_1350).method_1024(ang);
            out.add(new class_243(l.center().field_1352 + off.field_1352, g.field_1351,
                    l.center().field_1350 + off.field_1350));
        }
        return out;
    }

    /** Prisoners who leave the cage are punished once; those still inside
     *  when it ends take a smaller hit. */
    private void tickPrisons(class_3218 level) {
        if (prisons.isEmpty()) return;
        Iterator<Prison> it = prisons.iterator();
        while (it.hasNext()) {
            Prison p = it.next();
            // Cages from an older epoch are discarded with no end damage.
            if (p.epoch != epoch) { it.remove(); continue; }
            // At the end, live prisoners who never broke out and stand within 3.3 take 6 and
            // field_5902 for 10 ticks; then the cage is removed.
            if (field_6012 >= p.end) {
                for (class_1309 e : p.caught)
                    if (e.method_5805() && !p.broken.contains(e.method_5628())
                            && hd(e.method_73189(), p.at) <= 3.3) {
                        magic(level, e, 6f);
                        afflict(e, class_1294.field_5902, 10, 0);
                    }
                Vfx.nova(level, p.at, P, 3.2);
                it.remove();
                continue;
            }
            // Escape checks run every 4 ticks, counted back from the end tick.
            if ((p.end - field_6012) % 4 != 0) continue;
            for (class_1309 e : p.caught) {
                if (!e.method_5805() || p.broken.contains(e.method_5628())) continue;
                // Leaving means more than 3.3 blocks horizontally, 0.1 beyond the 3.2 cage; the
                // escapee takes 14 and field_5909 at amplifier 3 for 60 ticks, and is marked
                // broken.
                if (hd(e.method_73189(), p.at) > 3.3) {
                    p.broken.add(e.method_5628());
                    magic(level, e, 14f);
                    afflict(e, class_1294.field_5909, 60, 3);
                    Vfx.explosion(level, e.method_73189().method_1031(0.0, 1.0, 0.0), P, 1.4);
                }
            }
        }
    }

    @Override
    protected void onPhaseChange(class_3218 level, int phase) {
        // The epoch bump voids pending later() tasks and every prison; the lattice is cleared and
        // the sentry timer restarts at 128.
        epoch++;
        latticeUntil = 0;
        lattice = null;
        sentryTimer = 128;
        // Each newly reached phase sets its cooldowns exactly once.
        for (int p = phaseSeen + 1; p <= phase; p++) switch (p) {
            case 1 -> {
                setCooldown("call_constructs", 200);
                setCooldown("pentagram_lattice", 240);
            }
            case 2 -> setCooldown("arcane_overload", 400);
            case 3 -> {
                setCooldown("sigil_of_unmaking", 160);
                setCooldown("monolith_rain", 60);
                pulseTimer = 200;
            }
            default -> {}
        }
        // max keeps phaseSeen from falling if a lower phase is reported.
        phaseSeen = Math.max(phaseSeen, phase);
    }

    @Override
    protected void phaseBurst(class_3218 level, int phase) {
        class_243 g = floor(level, method_73189());
        class_243 h = heart();
        BossFx.slam(level, this, g, 7.0, 6f, 1.6);
        BossFx.knockback(level, this, g, 9.0, 1.2);
        Vfx.shake(level, method_73189(), 40.0, 1.0, 18);
        // Summons by phase: two eyes at phase 1 or below; two eyes and a golem at 2; three eyes
        // and a golem at 3.
        if (phase <= 1) {
            Vfx.shards(level, h, P.core(), 30, 0.7);
            Vfx.nova(level, h, P, 7.0);
            Vfx.runeCircle(level, g, 8.0, P, 60, 0.04f, Vfx.Rune.GLYPH);
            Vfx.chainLightning(level, chainPoints(level), P);
            summon(level, "arcane_eye", 2);
        } else if (phase == 2) {
            Vfx.radialFlash(level, h, 40.0, P.glow(), 0.5f);
            Vfx.slashArc(level, local(0, 2.2, 0), method_36454(),
                    0f, 0f, 6.0, P, -360f);
            Vfx.glint(level, eyePos().method_1031(0.0, 1.0, 0.0), P.core(), 2.5);
            summon(level, "arcane_eye", 2);
            summon(level, "rune_golem", 1);
        } else {
            Vfx.impactFrame(level, h, 48.0, P.glow(), 0.9f);
            Vfx.heavyImpact(level, g, P, 2.0);
            Vfx.nova(level, g, P, 9.0);
            Vfx.chainLightning(level, chainPoints(level), P);
            summon(level, "arcane_eye", 3);
            summon(level, "rune_golem", 1);
        }
    }

    private void summon(class_3218 level, String kind, int count) {
        // Each spawn gets its own clearSpot 2 to 6 blocks from the boss with its kind's clearance;
        // eyes are lifted 1.5, and each summon is handed the boss's current method_5968() value.
        boolean eye = "arcane_eye".equals(kind);
        double clear = eye ? EYE_CLEAR : GOLEM_CLEAR;
        for (int k = 0; k < count; k++)
            spawnConstruct(level, kind, clearSpot(level, method_73189(),
                    2.0, 6.0, clear), eye ? 1.5 : 0.0, method_5968());
    }

    /** A random spot around <i>center</i> at least <i>clear</i> blocks from
     *  any player; after eight tries, the one farthest from players. */
    private class_243 clearSpot(class_3218 level, class_243 center, double minR, double maxR, double clear) {
        // If every try is too close, the farthest of the eight wins. Example with clear 4: tries
        // at 1.0, 3.5 and 2.0 blocks from players never reach 4, so the 3.5 spot is returned. best
        // starts as center, but the first try always replaces it, since any distance exceeds -1.
        class_243 best = center;
        double bestD = -1.0;
        for (int k = 0; k < 8; k++) {
            class_243 p = BossFx.around(level, this, center, minR, maxR);
            double d = nearestPlayer(level, p);
            // The first try far enough from all players is returned at once.
            if (d >= clear) return p;
            if (d > bestD) { bestD = d; best = p; }
        }
        return best;
    }

    private static boolean playerNear(class_3218 level, class_243 p, double clear) {
        return nearestPlayer(level, p) < clear;
    }

    private static double nearestPlayer(class_3218 level, class_243 p) {
        double best = Double.MAX_VALUE;
        for (class_1657 pl : level.method_18456()) {
            // Skips players whose method_7325() is true and any 4 or more blocks higher or lower;
            // with none left the result is MAX_VALUE, which every clearance accepts.
            if (pl.method_7325() || Math.abs(pl.method_23318() - p.field_1351) >= 4.0) continue;
            best = Math.min(best, hd(pl.method_73189(), p));
        }
        return best;
    }

    @Override
    protected void onStagger(class_3218 level) {
        // The epoch bump cancels later() tasks and voids prisons, and the lattice is cleared;
        // unlike onPhaseChange, the sentry timer keeps its count.
        epoch++;
        latticeUntil = 0;
        lattice = null;
        class_243 h = heart();
        for (int k = 0; k < 3; k++)
            Vfx.lightning(level, h, BossFx.around(level, this, method_73189(), 2.0, 4.0), P, 2);
        Vfx.shards(level, h, P.core(), 20, 0.6);
    }

    @Override
    protected void onEnrage(class_3218 level) {
        Vfx.auraRing(level, floor(level, method_73189()), P, 4.0);
        List<class_243> tops = new ArrayList<>();
        // Lightning chains through the tops of the current lattice nodes.
        for (Node n : latticePoints(level, method_5968())) tops.add(n.top());
        Vfx.chainLightning(level, tops, P);
        Vfx.radialFlash(level, heart(), 40.0, P.glow(), 0.5f);
    }

    @Override
    protected void desperation(class_3218 level) {
        // Only sets the flag; method_5958 forces the collapse when the boss is free to act.
        collapsePending = true;
    }

    // --- cross-cutting overrides ----------------------------------------

    /** Each linked arcane eye (up to three) reduces damage taken by 6%. */
    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        // Damage scales by 6% less per eye up to three: one eye 0.94, two 0.88, three or more
        // 0.82. Applies only while alive; linkedEyes is the 20-tick tether count.
        if (linkedEyes > 0 && method_5805())
            amount *= 1.0f - 0.06f * Math.min(3, linkedEyes);
        return super.method_64397(level, source, amount);
    }

    /** Projectiles are deflected while warded. */
    @Override
    public class_9109 method_56071(class_1676 projectile) {
        // While warded, every projectile gets field_48348; the glint and sparks are drawn only
        // when method_73183() is a class_3218.
        if (warded() && method_5805()) {
            if (method_73183() instanceof class_3218 level) {
                Vfx.glint(level, projectile.method_73189(), P.core(), 1.2);
                Vfx.sparks(level, projectile.method_73189(), P.glow(), 6, 0.25, 0.14);
            }
            return class_9109.field_48348;
        }
        return super.method_56071(projectile);
    }

    @Override
    public void method_6078(class_1282 source) {
        super.method_6078(source);
        // After super, the epoch bump voids later() tasks; lattice, prisons, beam and eye count
        // reset, and a pending collapse is dropped.
        epoch++;
        lattice = null;
        latticeUntil = 0;
        prisons.clear();
        beamDir = null;
        linkedEyes = 0;
        collapsePending = false;
    }

    /** A collapse that is pending or running is saved as pending, so it
     *  is not lost across unloads. */
    @Override
    protected void method_5652(class_11372 output) {
        super.method_5652(output);
        BossAction m = currentMove();
        // A collapse still running at save time, unless fractured, is written as pending, so
        // loading forces it again from the start.
        boolean collapsing = m != null
                && "heartcore_collapse".equals(m.anim()) && !fractured;
        output.method_71472("ArchonCollapse", collapsePending || collapsing);
        output.method_71472("ArchonFractured", fractured);
    }

    @Override
    protected void method_5749(class_11368 input) {
        super.method_5749(input);
        collapsePending = input.method_71433("ArchonCollapse", false);
        fractured = input.method_71433("ArchonFractured", false);
        // noUltimates is not saved; it is rebuilt from fractured. phaseSeen takes the loaded phase
        // so onPhaseChange does not set cooldowns again for phases already reached.
        noUltimates = fractured;
        phaseSeen = phase();
    }

    // --- the opening and the ending -------------------------------------

    @Override
    protected void onIntroTick(class_3218 level, int ticksLeft) {
        // t counts up from 0 as ticksLeft falls.
        int t = introTicks() - ticksLeft;
        class_243 floor = groundBelow(level, method_73189(), 6);
        // Standing on the anchor: use the anchor's height as the floor.
        class_243 a = anchorAt;
        // Within 3 blocks of the anchor and not below it, the anchor's height is used as the
        // floor, so the boss settles relative to the home block rather than whatever lies under
        // it.
        if (a != null && hd(a, method_73189()) < 3.0
                && a.field_1351 <= method_23318() + 0.5)
            floor = new class_243(method_23317(), a.field_1351, method_23321());

        // Settle to hover height during the first 40 ticks.
        if (floor != null && t < 40)
            method_18800(0.0, class_3532.method_15350((floor.field_1351 + 2.1 - method_23318()) * 0.2,
                    -0.12, 0.12), 0.0);

        // Effects fall back to the boss position when no floor was found within 6 blocks.
        class_243 g = floor != null ? floor : method_73189();
        // The rune circle is drawn at tick 1 for 139 ticks, the rest of the 140-tick intro.
        if (t == 1)
            Vfx.runeCircle(level, anchor(level), 6.0, P, 139, 0.02f, Vfx.Rune.GLYPH);
        // Pillar-to-heart beams at ticks 2, 6, ..., 30, each lasting 5 ticks.
        if (t >= 2 && t <= 30 && t % 4 == 2) {
            class_243 h = heart();
            for (Node n : pillars) Vfx.beam(level, n.top(), h, P, 0.35, 5);
        }
        // A fixed schedule of one-off effects between ticks 40 and 130.
        switch (t) {
            case 40 -> Vfx.impact(level, local(0, 1.8, 0), P, 0.8);
            case 60 -> {
                Vfx.heavyImpact(level, g, P, 0.8);
                Vfx.shake(level, method_73189(), 20.0, 0.4, 8);
            }
            case 64 -> {
                Vfx.flare(level, local(-1.2, 3.2, 0), P.glow(), 1.6, 8);
                Vfx.shards(level, local(-1.2, 3.2, 0), P.core(), 8, 0.35);
            }
            case 70 -> {
                Vfx.flare(level, local(1.2, 3.2, 0), P.glow(), 1.6, 8);
                Vfx.shards(level, local(1.2, 3.2, 0), P.core(), 8, 0.35);
            }
            case 86 -> { Vfx.flare(level, palm(-1), P.glow(), 1.4, 8); Vfx.flare(level, palm(1), P.glow(), 1.4, 8); }
            case 100 -> {
                Vfx.glint(level, eyePos(), P.core(), 1.5);
                Vfx.ring(level, eyePos(), P.glow(), 1.2, 10);
            }
            case 104 -> { Vfx.nova(level, heart(), P, 6.0); Vfx.radialFlash(level, heart(), 32.0, P.glow(), 0.5f); }
            case 118 -> {
                Vfx.flare(level, eyePos(), WHITE, 2.2, 8);
                Vfx.shake(level, method_73189(), 32.0, 0.6, 14);
                Vfx.runeCircle(level, g, 9.0, P, 22, 0.08f, Vfx.Rune.ARCANE);
            }
            case 130 -> Vfx.auraRing(level, g, P, 4.0);
            default -> {}
        }
    }

    @Override
    protected void onDeathTick(class_3218 level, int tick) {
        // For the first 60 ticks the body settles toward 2.4 above the ground found within 8
        // blocks, with vertical speed 0.2 of the gap capped at ±0.2.
        class_243 below = groundBelow(level, method_73189(), 8);
        if (below != null && tick <= 60)
            method_18800(0.0, class_3532.method_15350((below.field_1351 + 2.4 - method_23318()) * 0.2,
                    -0.2, 0.2), 0.0);
        class_243 g = below != null ? below : method_73189();
        class_243 h = heart();
        if (tick <= 12 && (tick == 1 || tick % 6 == 0))
            Vfx.lightning(level, h, floor(level, g.method_1031(method_59922().method_43059() * 2.5, 0.5,
                    method_59922().method_43059() * 2.5)), P, 2);
        if (tick == 24) { Vfx.impact(level, g, P, 0.8); Vfx.shockwave(level, g, P, 3.0); }
        if (tick == 26 || tick == 30) {
            Vfx.impact(level, g.method_1031(method_59922().method_43059(), 0.0,
                    method_59922().method_43059()), P, 0.6);
        }
        if (tick >= 28 && tick <= 40 && tick % 4 == 0) {
            double a = tick * 0.9;
            Vfx.impact(level, g.method_1031(Math.cos(a) * 1.2, 0.0, Math.sin(a) * 1.2), P, 0.5);
        }
        // The ground stab at tick 46 appears only from phase 2.
        if (tick == 46 && phase() >= 2) {
            class_243 stab = floor(level, local(2.1, 0.5, 0));
            Vfx.heavyImpact(level, stab, P, 0.6);
            Vfx.groundCrack(level, stab, 1.5, P);
        }
        if (tick == 56 || tick == 62) Vfx.impact(level, floor(level, palm(tick == 56 ? -1 : 1)), P, 0.6);
        if (tick == 76 || tick == 82) {
            class_243 s = local(tick == 76 ? -1.22 : 1.22, 2.0, 0);
            Vfx.impact(level, floor(level, s), P, 0.7);
            Vfx.shards(level, s, P.core(), 8, 0.35);
        }
        if (tick == 108) { Vfx.flare(level, eyePos(), WHITE, 1.2, 6); Vfx.smoke(level, eyePos(), P.smoke(), 6, 0.4, 1.0); }
        if (tick == 112) Vfx.chargeUp(level, h, P, 24);
        // Lightning every 4 ticks between 112 and 136, leading into the burst at 136.
        if (tick > 112 && tick < 136 && tick % 4 == 0)
            Vfx.lightning(level, h, floor(level, g.method_1031(method_59922().method_43059() * 2.0, 0.5,
                    method_59922().method_43059() * 2.0)), P, 2);
        if (tick == 136) {
            Vfx.impactFrame(level, h, 40.0, P.core(), 0.8f);
            Vfx.nova(level, h, P, 10.0);
            Vfx.explosion(level, h, P, 3.5);
            Vfx.chainLightning(level, chainPoints(level), P);
        }
        if (tick == 148) {
            Vfx.heavyImpact(level, g, P, 1.0);
            Vfx.groundCrack(level, g, 4.0, P);
            Vfx.smoke(level, g.method_1031(0.0, 0.5, 0.0), P.smoke(), 10, 1.5, 1.4);
        }
        if (tick == 150) Vfx.runeCircle(level, g, 4.0, P, 20, -0.02f, Vfx.Rune.GLYPH);
    }

    // --- arena reading --------------------------------------------------

    /** Finds the rune pillars around the home once. The five pillars
     *  closest to a 9-block ring become the lattice nodes; with fewer,
     *  the missing ones are virtual points on a pentagon. */
    private void ensureArena(class_3218 level) {
        // Runs once: a non-null anchorAt means the arena has been read.
        if (anchorAt != null) return;
        class_2338 home = home();
        // Without a home, the base is the ground under the boss's current position.
        class_243 base = home != null ? class_243.method_24955(home) : floor(level, method_73189());
        anchorAt = base;
        class_2338 c = home != null ? home : class_2338.method_49638(base);
        // One pillar per column (the topmost block), 4 to 14 blocks out.
        Map<Long, class_2338> columns = new HashMap<>();
        // Scans a 25 by 11 by 25 box: 12 blocks each way horizontally, 4 down and 6 up.
        for (class_2338 p : class_2338.method_10097(c.method_10069(-12, -4, -12), c.method_10069(12, 6, 12))) {
            if (!level.method_8320(p).method_27852(MysticalBosses.RUNE_PILLAR)) continue;
            double d = hd(class_243.method_24955(p), base);
            // Pillars count only when 4 to 14 blocks out horizontally.
            if (d < 4.0 || d > 14.0) continue;
            // The key ignores height, so a stacked pillar yields one entry, its topmost block.
            long key = class_2338.method_10064(p.method_10263(), 0, p.method_10260());
            class_2338 had = columns.get(key);
            if (had == null || p.method_10264() > had.method_10264())
                columns.put(key, p.method_10062());
        }
        List<class_2338> found = new ArrayList<>(columns.values());
        // Sorted by distance from the 9-block ring: pillars at 8, 12 and 9.5 blocks are off by 1,
        // 3 and 0.5, giving the order 9.5, 8, 12.
        found.sort(Comparator.comparingDouble(p1 ->
                Math.abs(hd(class_243.method_24955(p1), base) - 9.0)));
        pillars.clear();
        if (found.size() >= 5) {
            // The five best are re-sorted by angle around the base so neighbouring entries are
            // neighbouring pillars; the ring and star edges rely on this order.
            List<class_2338> five = new ArrayList<>(found.subList(0, 5));
            five.sort(Comparator.comparingDouble(p1 -> Math.atan2(p1.method_10260() + 0.5 - base.field_1350,
                    p1.method_10263() + 0.5 - base.field_1352)));
            for (class_2338 p : five) pillars.add(realNode(level, p, base));
        } else {
            // With fewer than five, a regular pentagon of radius 9 starts at the best pillar's
            // angle, or at -π/2 when none was found.
            double a0 = found.isEmpty() ? -Math.PI / 2
                    : Math.atan2(found.get(0).method_10260() + 0.5 - base.field_1350,
                                 found.get(0).method_10263() + 0.5 - base.field_1352);
            for (int k = 0; k < 5; k++) {
                double a = a0 + k * Math.PI * 2.0 / 5.0;
                class_243 v = new class_243(base.field_1352 + Math.cos(a) * 9.0, base.field_1351,
                        base.field_1350 + Math.sin(a) * 9.0);
                class_2338 near = null;
                // A pillar within 3 blocks of a vertex takes its place, the last match winning if
                // several qualify; a vertex with none becomes a virtual node.
                for (class_2338 p : found)
                    if (hd(class_243.method_24955(p), v) < 3.0) near = p;
                pillars.add(near != null ? realNode(level, near, base) : virtualNode(level, v));
            }
        }
    }

    private Node realNode(class_3218 level, class_2338 p, class_243 base) {
        class_2338 q = p;
        // Climbs at most three blocks while the block above fails method_26215(); the beam top is
        // built from the block above that, raised 0.5.
        for (int i = 0; i < 3 && !level.method_8320(q.method_10084()).method_26215(); i++)
            q = q.method_10084();
        class_243 top = class_243.method_24955(q.method_10084()).method_1031(0.0, 0.5, 0.0);
        // Ground height sampled 1.4 blocks from the pillar toward the anchor.
        double px = p.method_10263() + 0.5;
        double pz = p.method_10260() + 0.5;
        class_243 toward = flat(new class_243(base.field_1352 - px, 0.0, base.field_1350 - pz));
        class_243 g = groundBelow(level, new class_243(px + toward.field_1352 * 1.4,
                p.method_10264() + 0.5, pz + toward.field_1350 * 1.4), 8);
        // If no ground is found within 8 blocks, the base's height is used for the node.
        return new Node(new class_243(px,
                g != null ? g.field_1351 : base.field_1351, pz), top, true);
    }

    private Node virtualNode(class_3218 level, class_243 at) {
        // Virtual nodes are marked real = false, with the top 2.5 above the ground found under the
        // point.
        class_243 g = floor(level, at.method_1031(0.0, 1.0, 0.0));
        return new Node(g, g.method_1031(0.0, 2.5, 0.0), false);
    }

    /** The arena anchor, or the boss's own position if none is known. */
    private class_243 anchor(class_3218 level) {
        ensureArena(level);
        return anchorAt != null ? anchorAt : method_73189();
    }

    private class_243 anchorOrTarget(class_3218 level, class_1309 t) {
        class_243 a = anchor(level);
        // 16 blocks is the same home radius latticePoints uses.
        return hd(t.method_73189(), a) <= 16.0 ? a : t.method_73189();
    }

    /** The arena pillars, or a virtual pentagon around a target more than
     *  16 blocks from the anchor. */
    private List<Node> latticePoints(class_3218 level, @Nullable class_1309 target) {
        class_243 a = anchor(level);
        if (target == null || hd(target.method_73189(), a) <= 16.0) return pillars;
        return pentagon(level, floor(level, target.method_73189()));
    }

    /** The real pillars when <i>c</i> is the anchor, else a virtual pentagon. */
    private List<Node> nodesAround(class_3218 level, class_243 c) {
        return hd(c, anchor(level)) < 3.0 ? pillars : pentagon(level, c);
    }

    /** The anchor, unless the target is more than 20 blocks from it. */
    private class_243 arenaCenter(class_3218 level, @Nullable class_1309 t) {
        class_243 a = anchor(level);
        return t == null || hd(t.method_73189(), a) <= 20.0 ? a : floor(level, method_73189());
    }

    private List<Node> pentagon(class_3218 level, class_243 c) {
        List<Node> out = new ArrayList<>(5);
        for (int k = 0; k < 5; k++) {
            // First vertex at angle -π/2, then one every fifth of a turn, 9 blocks from c at c's
            // height before floor() adjusts it.
            double a = k * Math.PI * 2.0 / 5.0 - Math.PI / 2;
            out.add(virtualNode(level, new class_243(c.field_1352 + Math.cos(a) * 9.0, c.field_1351,
                    c.field_1350 + Math.sin(a) * 9.0)));
        }
        return out;
    }

    private List<class_243> chainPoints(class_3218 level) {
        // Heart first, then each node top: the order chainLightning draws.
        List<class_243> out = new ArrayList<>();
        out.add(heart());
        for (Node n : latticePoints(level, method_5968())) out.add(n.top());
        return out;
    }

    // --- local frame ----------------------------------------------------

    /** Point (right, up above feet, forward) in world coordinates under
     *  the current yaw. */
    private class_243 local(double right, double up, double fwd) {
        // At yaw 0, sin is 0 and cos 1, so local(1, 2, 3) is (x - 1, y + 2, z + 3): forward is +z
        // and right is -x, and other yaws turn both.
        double y = method_36454() * 0.017453292F;
        double sin = Math.sin(y), cos = Math.cos(y);
        return new class_243(method_23317() - sin * fwd - cos * right, method_23318() + up,
                method_23321() + cos * fwd - sin * right);
    }

    /**
     * Fixed body points in the local frame; beams and bolts that come from the heart start 2.75 up
     * and 0.49 forward, and palm(-1), palm(1) sit 1.63 to either side.
     */
    private class_243 heart() { return local(0.0, 2.75, 0.49); }
    private class_243 eyePos() { return local(0.0, 3.9, 0.4); }
    private class_243 palm(int side) { return local(1.63 * side, 2.1, 0.12); }

    /** Unit forward, horizontal. */
    private class_243 facing() { return class_243.method_1030(0.0F, method_36454()); }

    private class_243 flat(class_243 v) {
        class_243 h = new class_243(v.field_1352, 0.0, v.field_1350);
        // A vertical or zero vector has no horizontal direction, so facing() stands in and callers
        // always receive a unit vector.
        return h.method_1027() < 1e-6 ? facing() : h.method_1029();
    }

    private static float yawOf(class_243 d) {
        return (float) (class_3532.method_15349(d.field_1350, d.field_1352) * 57.2957763671875) - 90.0F;
    }

    private static float pitchOf(class_243 d) {
        return (float) (-class_3532.method_15349(d.field_1351,
                Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350)) * 57.2957763671875);
    }

    private void face(class_243 at) {
        // A point closer than 0.05 horizontally gives no usable direction and is ignored;
        // otherwise the same yaw goes through three setters.
        if (hd(at, method_73189()) < 0.05) return;
        float yaw = yawOf(at.method_1020(method_73189()));
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
    }

    // --- shared math ----------------------------------------------------

    private static double hd(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352, dz = a.field_1350 - b.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Enraged cooldowns are 70%, rounded: 110 becomes 77, 480 becomes 336.
     */
    private int cd(int ticks) { return enraged() ? Math.round(ticks * 0.7f) : ticks; }

    private class_243 floor(class_3218 level, class_243 at) {
        // Searches 24 blocks down; if nothing is found the point is returned unchanged.
        class_243 g = groundBelow(level, at, 24);
        return g != null ? g : at;
    }

    /** Top of the first collision shape or fluid at or below <i>at</i>,
     *  searching at most <i>depth</i> blocks down. */
    private @Nullable class_243 groundBelow(class_3218 level, class_243 at, int depth) {
        // The scan starts in the block containing y + 0.6 and walks down one block per step,
        // checking depth + 1 blocks.
        class_2338.class_2339 p = class_2338.method_49637(at.field_1352, at.field_1351 + 0.6,
                at.field_1350).method_25503();
        for (int i = 0; i <= depth; i++) {
            class_2680 s = level.method_8320(p);
            class_265 shape = s.method_26220(level, p);
            // Stops at the first block with a collision shape or a non-empty fluid. A fluid with
            // no shape counts as a full block (top 1.0); otherwise the top is the shape's
            // method_1105 extent on field_11052, capped at 1.
            if (!shape.method_1110() || !s.method_26227().method_15769()) {
                double top = shape.method_1110() ? 1.0
                        : Math.min(1.0, shape.method_1105(class_2350.class_2351.field_11052));
                return new class_243(at.field_1352, p.method_10264() + top, at.field_1350);
            }
            p.method_10100(0, -1, 0);
        }
        return null;
    }

    private class_243 rayEnd(class_3218 level, class_243 from, class_243 dir, double len) {
        // Returns where the ray meets the first block, or the far end of the ray when nothing is
        // in the way.
        return level.method_17742(new class_3959(from, from.method_1019(dir.method_1021(len)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this)).method_17784();
    }

    private boolean los(class_3218 level, class_243 from, class_243 to) {
        // True only when the ray's result type is field_1333; mana_burn and arcane_overload skip
        // victims for which it is false.
        return level.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, this)).method_17783() == class_239.class_240.field_1333;
    }

    private void descend(@Nullable class_1309 t, double above) {
        if (t == null) return;
        class_243 v = method_18798();
        // Only vertical speed changes: 0.25 of the gap to the target's height plus above, capped
        // at ±0.3. Example: a boss 3 blocks above the target with above 0.5 gives -0.625, clamped
        // to -0.3.
        method_18800(v.field_1352, class_3532.method_15350((t.method_23318() + above - method_23318()) * 0.25,
                -0.3, 0.3), v.field_1350);
    }

    private boolean victim(class_1309 e) {
        // Every hit query filters through this: not the boss itself, alive, not any MysticalBoss,
        // and for players neither method_68878() nor method_7325().
        return e != this && e.method_5805()
                && !(e instanceof MysticalBoss)
                && (!(e instanceof class_1657 p) || !p.method_68878() && !p.method_7325());
    }

    /**
     * Default height band: 1 below to 3.5 above the centre.
     */
    private List<class_1309> inCircle(class_3218 level, class_243 c, double r) { return inCircle(level, c, r, 1.0, 3.5); }

    private List<class_1309> inCircle(class_3218 level, class_243 c, double r, double below, double above) {
        class_238 box = new class_238(c.field_1352 - r - 1.0, c.field_1351 - below, c.field_1350 - r - 1.0,
                c.field_1352 + r + 1.0, c.field_1351 + above + 0.01, c.field_1350 + r + 1.0);
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : level.method_8390(class_1309.class, box, this::victim)) {
            // The radius widens by half the creature's method_17681(), so its edge, not only its
            // centre, has to be inside; height is tested at the feet.
            double rr = r + e.method_17681() * 0.5;
            double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
            if (dx * dx + dz * dz <= rr * rr && e.method_23318() >= c.field_1351 - below
                    && e.method_23318() <= c.field_1351 + above) out.add(e);
        }
        return out;
    }

    private List<class_1309> inArc(class_3218 level, double range, float halfAngle, float yaw) {
        class_243 f = class_243.method_1030(0.0F, yaw);
        class_238 box = new class_238(method_23317() - range - 1.0, method_23318() - 3.0,
                method_23321() - range - 1.0, method_23317() + range + 1.0,
                method_23318() + 5.0, method_23321() + range + 1.0);
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : level.method_8390(class_1309.class, box, this::victim)) {
            // Height band from 3 below to 5 above the boss's feet; reach widens by half the
            // victim's method_17681().
            if (e.method_23318() < method_23318() - 3.0 || e.method_23318() > method_23318() + 5.0) continue;
            double dx = e.method_23317() - method_23317(), dz = e.method_23321() - method_23321();
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > range + e.method_17681() * 0.5) continue;
            // Anyone touching the boss is hit regardless of angle.
            if (!(d < method_17681() * 0.5 + 0.6)
                    && Math.toDegrees(Math.acos(class_3532.method_15350((dx * f.field_1352 + dz * f.field_1350) / d,
                    -1.0, 1.0))) > halfAngle) continue;
            out.add(e);
        }
        return out;
    }

    private List<class_1309> onLine(class_3218 level, class_243 from, class_243 to, double halfWidth) {
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : level.method_8390(class_1309.class, new class_238(from, to)
                .method_1014(halfWidth + 1.5), this::victim)) {
            // Distance is measured in 3D from the creature's mid-height point to the segment, with
            // 0.3 of slack over the half-width.
            class_243 c = e.method_73189().method_1031(0.0, e.method_17682() * 0.5, 0.0);
            if (segDist(c, from, to) <= halfWidth + 0.3) out.add(e);
        }
        return out;
    }

    /** Horizontal strip from <i>a</i> to <i>b</i> with its own height band. */
    private List<class_1309> onStrip(class_3218 level, class_243 a, class_243 b, double halfWidth,
                                       double below, double above) {
        // The height band runs from below under the lower endpoint to above over the higher one;
        // the horizontal test has 0.3 of slack.
        double lo = Math.min(a.field_1351, b.field_1351) - below, hi = Math.max(a.field_1351, b.field_1351) + above;
        class_238 slab = new class_238(Math.min(a.field_1352, b.field_1352) - halfWidth - 1.0, lo,
                Math.min(a.field_1350, b.field_1350) - halfWidth - 1.0,
                Math.max(a.field_1352, b.field_1352) + halfWidth + 1.0,
                hi + 0.01, Math.max(a.field_1350, b.field_1350) + halfWidth + 1.0);
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : level.method_8390(class_1309.class, slab, this::victim))
            if (e.method_23318() >= lo && e.method_23318() <= hi
                    && segDistH(e.method_23317(), e.method_23321(), a, b) <= halfWidth + 0.3)
                out.add(e);
        return out;
    }

    private static double segDist(class_243 p, class_243 a, class_243 b) {
        class_243 ab = b.method_1020(a);
        double len2 = ab.method_1027();
        // t is the projection of p onto ab clamped to the segment; a zero-length segment uses t =
        // 0, the distance to a. Example: a = (0,0,0), b = (10,0,0) and p = (4,3,0) give t = 0.4
        // and distance 3; p = (12,0,0) clamps to b, distance 2.
        double t = len2 < 1e-6 ? 0.0 : class_3532.method_15350(p.method_1020(a).method_1026(ab) / len2, 0.0, 1.0);
        return p.method_1022(a.method_1019(ab.method_1021(t)));
    }

    /** Horizontal distance from (px, pz) to segment ab. */
    private static double segDistH(double px, double pz, class_243 a, class_243 b) {
        double abx = b.field_1352 - a.field_1352, abz = b.field_1350 - a.field_1350;
        double len2 = abx * abx + abz * abz;
        // Same projection and clamp as segDist, on x and z only.
        double t = len2 < 1e-6 ? 0.0
                : class_3532.method_15350(((px - a.field_1352) * abx + (pz - a.field_1350) * abz) / len2, 0.0, 1.0);
        double dx = px - (a.field_1352 + abx * t), dz = pz - (a.field_1350 + abz * t);
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean magic(class_3218 level, class_1309 e, float base) {
        // Damage passes through dmg(base), so every figure in the moves is scaled the same way;
        // the result is what method_64397 returns, which phys callers use to gate shoves and
        // effects.
        return e.method_64397(level, method_48923().method_48815(this, this), dmg(base));
    }

    private boolean phys(class_3218 level, class_1309 e, float base) {
        return e.method_64397(level, method_48923().method_48812(this), dmg(base));
    }

    /** Physical then magic damage in the same tick; the hurt timer is
     *  reset so the second hit is not swallowed. */
    private void physMagic(class_3218 level, class_1309 e, float physBase, float magicBase) {
        phys(level, e, physBase);
        e.field_6008 = 0;
        magic(level, e, magicBase);
    }

    private void afflict(class_1309 e, class_6880<class_1291> effect, int ticks, int amplifier) {
        // The boss is passed along as the effect's source.
        e.method_37222(new class_1293(effect, ticks, amplifier), this);
    }

    private static void shoveFrom(class_1309 e, class_243 from, double horizontal, double up) {
        class_243 away = new class_243(e.method_23317() - from.field_1352, 0.0, e.method_23321() - from.field_1350);
        // A creature at the exact point gets +x as its direction, so normalising never divides by
        // zero.
        away = away.method_1027() < 1e-4 ? new class_243(1.0, 0.0, 0.0) : away.method_1029();
        e.method_5762(away.field_1352 * horizontal, up, away.field_1350 * horizontal);
        e.field_6037 = true;
    }

    private static void hitFx(class_3218 level, class_1309 e, double power) {
        Vfx.impact(level, e.method_73189().method_1031(0.0, e.method_17682() * 0.55, 0.0), P, power);
    }

    /** Break a guard: the item goes on cooldown and its use stops. */
    private void guardBreak(class_3218 level, class_1309 e, int ticks) {
        class_1799 s = e.method_62821();
        // Acts only when method_62821() returns a stack: players also get that item put on
        // cooldown, and everyone has the use stopped.
        if (s != null) {
            if (e instanceof class_1657 p) p.method_7357().method_62835(s, ticks);
            e.method_6021();
            Vfx.shards(level, e.method_33571(), P.core(), 10, 0.4);
        }
    }

    /** Pulls engaged players horizontally toward <i>to</i>. */
    private void drawIn(class_243 to, double radius, double strength) {
        for (class_3222 p : engaged()) {
            double d = hd(p.method_73189(), to);
            // Players beyond radius or within 1 block are skipped; the pull is horizontal,
            // strength per call toward the point.
            if (d > radius || d < 1.0) continue;
            p.method_5762((to.field_1352 - p.method_23317()) / d * strength, 0.0,
                    (to.field_1350 - p.method_23321()) / d * strength);
            p.field_6037 = true;
        }
    }

    private static int buffs(class_1309 e) {
        int n = 0;
        // Counts the same effects that mana_burn strips.
        for (class_1293 inst : e.method_6026())
            if (inst.method_5579().comp_349().method_5573() && !inst.method_5591()) n++;
        return n;
    }

    private static boolean eatingOrDrinking(class_1309 e) {
        if (!e.method_6115()) return false;
        class_1839 use = e.method_6030().method_7976();
        // True only for an active use whose use action is field_8950 or field_8946.
        return use == class_1839.field_8950
                || use == class_1839.field_8946;
    }

    private void spawnConstruct(class_3218 level, String kind, class_243 at, double lift,
                                @Nullable class_1309 target) {
        class_1299<RealmMob> type = RealmMobs.type(kind);
        // An unknown kind or a failed creation spawns nothing and draws no effect.
        if (type == null) return;
        RealmMob m = type.method_5883(level, class_3730.field_16471);
        if (m == null) return;
        m.method_5808(at.field_1352, at.field_1351 + lift, at.field_1350,
                method_59922().method_43057() * 360.0F, 0.0F);
        if (target != null) m.method_5980(target);
        level.method_8649(m);
        Vfx.pillar(level, at, P, 3.0, 0.8);
        Vfx.impact(level, at, P, 0.8);
    }

    /** Lingering ground marks that damage and/or afflict every 20 ticks. */
    private void scars(class_3218 level, List<class_243> spots, double r, int duration, float dps,
                       @Nullable class_6880<class_1291> effect, int effectTicks, int amplifier) {
        // Nothing is scheduled for an empty spot list or a non-positive radius.
        if (spots.isEmpty() || r <= 0.0) return;
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (class_243 s : spots) {
            Vfx.runeCircle(level, s, r, P, duration, 0.02f, Vfx.Rune.GLYPH);
            minX = Math.min(minX, s.field_1352); minY = Math.min(minY, s.field_1351); minZ = Math.min(minZ, s.field_1350);
            maxX = Math.max(maxX, s.field_1352); maxY = Math.max(maxY, s.field_1351); maxZ = Math.max(maxZ, s.field_1350);
        }
        // One scan box covering every spot.
        class_238 box = new class_238(minX - r - 1.0, minY - 1.0, minZ - r - 1.0,
                maxX + r + 1.0, maxY + 2.5, maxZ + r + 1.0);
        // One later() task per 20 ticks up to duration: 100 gives five pulses at 20, 40, 60, 80
        // and 100, each epoch-gated. The box is computed once, so the spots stay where they were
        // placed.
        for (int t = 20; t <= duration; t += 20)
            later(t, () -> {
                for (class_1309 e : level.method_8390(class_1309.class, box, this::victim))
                    for (class_243 s : spots)
                        if (hd(e.method_73189(), s) <= r && e.method_23318() >= s.field_1351 - 1.0
                                && e.method_23318() <= s.field_1351 + 2.5) {
                            if (dps > 0.0f) magic(level, e, dps);
                            if (effect != null) afflict(e, effect, effectTicks, amplifier);
                            // break stops at the first matching spot, so overlapping scars hurt a
                            // creature once per pulse.
                            break;
                        }
            });
    }

    /** Schedules a task that is dropped if the epoch changes or the boss dies. */
    private void later(int delay, Runnable task) {
        int e = epoch;
        schedule(delay, () -> {
            // The epoch is captured when scheduling; the task runs only if it still matches and
            // the boss is alive. Example: a sigil scheduled in epoch 3 is skipped once a phase
            // change has made it 4.
            if (e == epoch && method_5805()) task.run();
        });
    }
}
