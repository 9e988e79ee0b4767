/*
 * Runs a desert boss with a table of timed attacks and a set of arena hazards that tick on the
 * server every tick. defineActions registers every move. Each move's length and hit times are
 * given in seconds, and its tick callback counts ticks, so a telegraph started at one tick usually
 * lasts exactly until the next listed hit. Spots picked during a telegraph reach the hit callback
 * through shared fields such as strikeAt, pounceLand, lanes, waveA and shade, and end callbacks
 * clear them again. method_5958 hands each live, post-intro tick to tickSekhmar. That method moves
 * hazardLevel toward phase() and advances pits, meteors, scorches, the ankh countdown, minion
 * scans, vents, shafts and the veil. The phase, stagger, death and damage hooks reset or bend that
 * shared state.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_3532;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.manager.AnimatableManager;

/**
 * Sekhmar, a sand-and-sun pharaoh boss. Her arena hazards are quicksand pits, soul vents,
 * circling solar shafts and, in the last phase, a sand veil; her final move is the eclipse.
 */
public class SekhmarBoss extends MysticalBoss {
    /**
     * Sound set looked up under the same key the constructor passes as the boss id; the roar,
     * ambient, hurt and death overrides near the end all read from it.
     */
    private static final BossSounds SOUNDS = BossSounds.of("sekhmar");

    /**
     * P is the default palette for most effects; SUN, SOUL and ECLIPSE below tint the solar
     * attacks, the curse and vent effects, and the eclipse respectively, each with its own debris
     * kind.
     */
    private static final Vfx.Palette P = Vfx.Palette.SAND;
    private static final Vfx.Palette SUN = new Vfx.Palette(0xFFFFF0, 0xFFC840, 0xC8A870).withDebris(Vfx.Debris.FEATHER);
    private static final Vfx.Palette SOUL = new Vfx.Palette(0xE0FFFF, 0x40D8F0, 0x1A2A3A).withDebris(Vfx.Debris.ASH);
    private static final Vfx.Palette ECLIPSE = new Vfx.Palette(0xFFF0C0, 0xFF7A1A, 0x0C0806).withDebris(Vfx.Debris.ASH);
    /**
     * Gold tint shared by the flail sparks, the phase-1 shard burst, guard-break glints and the
     * death shards.
     */
    private static final int GOLD = 0xE8B640;
    private static final int SAND_COLOR = 0xD8B878;
    /**
     * Particle option passed to BossFx.wave for the sandquake rings of colossus_stomp and
     * wrath_of_ra.
     */
    private static final net.minecraft.class_2390 DUST =
        new net.minecraft.class_2390(0xE2C27E, 1.6f);

    /**
     * Boolean entry in the entity's data tracker, registered for this class; method_5693 defines
     * it as false, the eclipse start sets it true, its end sets it false, and the "aspect"
     * animation controller reads it to choose the eclipse loop.
     */
    private static final net.minecraft.class_2940<Boolean> ECLIPSED =
        net.minecraft.class_2945.method_12791(SekhmarBoss.class, net.minecraft.class_2943.field_13323);

    /** Vent offsets around the arena anchor. */
    private static final int[][] VENTS = { { 10, 0 }, { 0, 10 }, { -10, 0 }, { 0, -10 } };

    public static final float WIDTH = 2.4f;
    public static final float HEIGHT = 4.0f;
    public static final boolean FIRE_IMMUNE = false;

    /**
     * Static attribute builder; all four numbers go straight to MysticalBoss.bossAttributes.
     */
    public static net.minecraft.class_5132.class_5133 attributes() {
        return MysticalBoss.bossAttributes(1000.0, 16.0, 0.22, 14.0);
    }

    public SekhmarBoss(net.minecraft.class_1299<? extends net.minecraft.class_1588> type,
                       net.minecraft.class_1937 level) {
        super(type, level, "sekhmar", net.minecraft.class_1259.class_1260.field_5782);
    }

    @Override protected boolean v2() { return true; }
    @Override public float defense() { return 0.40f; }
    @Override public int bossLevel() { return 68; }
    /**
     * Three thresholds; registerControllers clamps phase() to 0..3, and the moves test phase()
     * against 1, 2 and 3.
     */
    @Override protected float[] phaseThresholds() { return new float[] { 0.75f, 0.50f, 0.25f }; }
    /**
     * Poise cap scales with method_6063: 14 percent of it, so 140 when it returns 1000.
     */
    @Override public float poiseMax() { return method_6063() * 0.14f; }
    /**
     * 7200 ticks, which is six minutes at twenty ticks per second.
     */
    @Override public int enrageTicks() { return 20 * 360; }
    @Override protected double runSpeed() { return 1.7; }
    /**
     * Keeps 4.0 blocks in phases 0 and 1, backs off to 5.0 in phase 2, and closes to 4.5 in phase
     * 3.
     */
    @Override protected double preferredDistance() { return phase() == 2 ? 5.0 : phase() == 3 ? 4.5 : 4.0; }
    @Override protected boolean canDodge() { return true; }
    @Override protected boolean preferBlink() { return true; }
    /**
     * Tied to the burrow; method_64397 also turns away most damage while burrowed, so both checks
     * have to change together.
     */
    @Override protected boolean immune() { return burrowed; }
    @Override public int introTicks() { return 140; }
    @Override public int deathTicks() { return 160; }

    // shared state
    private boolean feint;                    // verdict swing vs verdict delay
    /**
     * Set by tomb_burrow's first hit and cleared by its second hit, by its end callback, by every
     * phase change and on death, so she can never stay burrowed once the move is interrupted.
     */
    private boolean burrowed;
    /**
     * Surface point of the burrow, fixed right after the blink so the rumble effects and the
     * emerging strike share one spot.
     */
    private net.minecraft.class_243 burrowAt;
    private net.minecraft.class_243 pounceDir;
    private net.minecraft.class_243 pounceLand;
    /**
     * Starts at a constant instead of null because the pounce's dash trail reads it at tick 21
     * without a check, even when no landing point was chosen.
     */
    private net.minecraft.class_243 pounceFrom = net.minecraft.class_243.field_1353;
    private double pounceSpeed;
    private net.minecraft.class_243 strikeAt;  // point exchanged between telegraph and hit
    /**
     * Victims chosen during a telegraph; the hit reuses them only while they are still alive and
     * in range, otherwise it falls back to the current target.
     */
    private net.minecraft.class_1309 curseVictim;
    private net.minecraft.class_1309 spitVictim;
    /**
     * Sunbeam sweep: beamCenter is the aimed yaw, and beamYaw0 and beamYaw1 lie 55 degrees on
     * either side of it, in an order picked at random at the start of each cast.
     */
    private float beamCenter;
    private float beamYaw0, beamYaw1, beamPitch;
    /**
     * -1 means no damage window has started; sunbeam() empties beamHit whenever the window index
     * changes, so each entity can be burned once per window.
     */
    private int beamWindow = -1;
    private final Set<Integer> beamHit = new HashSet<>();
    /**
     * Origin and directions of the obelisk lanes, fixed at the telegraph and read by the hit.
     */
    private net.minecraft.class_243 laneFrom;
    private final List<net.minecraft.class_243> lanes = new ArrayList<>();
    /**
     * Spots of the first and second solar pillar volleys, filled at tick 10 of solar_pillars.
     */
    private final List<net.minecraft.class_243> waveA = new ArrayList<>();
    private final List<net.minecraft.class_243> waveB = new ArrayList<>();

    /**
     * Shade patches for wrath_of_ra; empty outside that move, so inShade() is false at any other
     * time.
     */
    private net.minecraft.class_243[] shade = new net.minecraft.class_243[0];
    /**
     * Eclipse beam layout: a random start angle from 0 to 90 degrees and a turning direction of +1
     * or -1.
     */
    private float eclipseOffset;
    private int eclipseSign = 1;
    /**
     * Latches true the first tick the eclipse shield is gone; it halves the final blast and lets
     * the end callback stagger her.
     */
    private boolean eclipseWardBroken;

    /**
     * A quicksand pit: its fixed centre and its age in ticks; tickPits removes it at 160.
     */
    private static final class Pit {
        final net.minecraft.class_243 c;
        int age;
        Pit(net.minecraft.class_243 c) { this.c = c; }
    }

    private final List<Pit> pits = new ArrayList<>();

    /**
     * Angle in radians around anchor(); tickShafts advances it every tick, even during the grace
     * period.
     */
    private static final class Shaft {
        double angle;
        Shaft(double angle) { this.angle = angle; }
    }

    /**
     * Meteor keeps its start and landing points, the tick it lands on and its flight length in
     * ticks; Scorch keeps its point and the tick it was made.
     */
    private record Meteor(net.minecraft.class_243 from, net.minecraft.class_243 to, int land, int life) {}
    private record Scorch(net.minecraft.class_243 at, int born) {}

    /** Shafts of light that circle the arena. */
    private final List<Shaft> shafts = new ArrayList<>();

    /** Meteors in flight, and the scorch marks they leave where they land. */
    private final List<Meteor> meteors = new ArrayList<>();
    /**
     * Burning marks left by landed meteors, each lasting 80 ticks.
     */
    private final List<Scorch> scorches = new ArrayList<>();

    /** Tomb guardians close enough to empower her. */
    private final List<RealmMob> oath = new ArrayList<>();

    /** Hazard stage the arena currently runs at; catches up with the phase once a transition ends. */
    private int hazardLevel = -1;

    /**
     * Counts down once per fighting tick from hazard stage 1 on; a vent telegraph fires when it
     * reaches zero.
     */
    private int ventTimer;
    /**
     * Counts up each fighting tick at hazard stage 3; phaseBurst(3) resets it, which sets the
     * veil's vortex and reinforcement schedule.
     */
    private int veilTimer;
    /**
     * Ticks after a shaft layout change during which the shafts keep turning but do not strike; it
     * matches the 30-tick telegraph.
     */
    private int shaftGrace;
    /**
     * Set to 60 ticks by a stagger; while above zero the shafts turn but deal no damage.
     */
    private int shaftPause;
    /**
     * Countdown of the ankh ward; it mirrors the 200-tick shield and pays out a heal only if the
     * shield lasts until zero.
     */
    private int ankhTicks;
    /**
     * Grows by 5 every fifth tick while the sun disc cannot see the target and drops to 0 once it
     * can; utilities compare it against 40 and 60.
     */
    private int losBlockedTicks;
    /** Ticks during which the oath buff is suppressed after her eclipse ward breaks. */
    private int extinguished;

    /**
     * Cached minion counts: scanMinions rebuilds them every 20 ticks, and summon or the veil raise
     * them in between, so the move utilities need no world query.
     */
    private int scarabCount;
    private int guardianCount;

    /** Where the fight started; used as the anchor when she has no home. */
    private net.minecraft.class_243 fightOrigin;

    /**
     * Horizontal facing built from yaw alone with zero pitch, so every offset built on it stays
     * level.
     */
    private net.minecraft.class_243 look() {
        return net.minecraft.class_243.method_1030(0f, method_36454());
    }

    /**
     * Point dist blocks along her facing from her feet and up blocks higher; a negative dist lands
     * behind her, as sunDisc does.
     */
    private net.minecraft.class_243 front(double dist, double up) {
        return method_73189().method_1019(look().method_1021(dist)).method_1031(0, up, 0);
    }

    /**
     * Sideways offset a quarter turn from her yaw; a negative distance or a subtraction gives the
     * other side.
     */
    private net.minecraft.class_243 right(double dist) {
        return net.minecraft.class_243.method_1030(0f, method_36454() + 90f).method_1021(dist);
    }

    // Where the weapons and regalia actually are.
    private net.minecraft.class_243 crookTip() { return front(1.1, 3.9).method_1019(right(1.0)); }
    /**
     * All regalia points are measured from her feet and turn with her yaw; flailTip subtracts
     * right() and so sits on the opposite side from crookTip.
     */
    private net.minecraft.class_243 crookBlade() { return front(1.8, 3.1).method_1019(right(0.8)); }
    private net.minecraft.class_243 flailTip() { return front(0.9, 3.8).method_1020(right(1.0)); }
    private net.minecraft.class_243 uraeusPos() { return front(1.3, 4.35); }
    private net.minecraft.class_243 sunDisc() { return front(-0.3, 4.8); }
    private net.minecraft.class_243 chest() { return front(0.9, 3.0); }
    private net.minecraft.class_243 eyes() { return front(0.9, 4.1); }

    /** Center of the arena hazards. */
    private net.minecraft.class_243 anchor() {
        // Prefers the home block, then fightOrigin (set the first tick she has a target and no
        // home), then her current position, which moves with her.
        net.minecraft.class_2338 home = home();
        if (home != null) return net.minecraft.class_243.method_24955(home);
        return fightOrigin != null ? fightOrigin : method_73189();
    }

    @Override
    protected void defineActions(List<BossAction> out) {
        // Each helper appends to the same list in turn; the lists share move ids, which combo
        // entries use to reach moves registered in other helpers.
        defineMelee(out);
        defineMobility(out);
        defineRanged(out);
        defineSummons(out);
        defineUltimates(out);
    }

    /**
     * In BossAction.of the first number is the move length and the rest are hit times, in seconds;
     * the tick callbacks' at counts ticks, so 0.45 s is tick 9.
     */
    private void defineMelee(List<BossAction> out) {
        // Two raking claw swipes. Her bread and butter up close.
        out.add(BossAction.of("sphinx_rake", 1.3, 0.45, 0.85)
            .range(0, 5.0).cooldown(50).weight(14).tags("melee")
            .telegraph(0.15, 0.85)
            .advance(0.15, 0.45, 0.22)
            .combo("crook_reap", 0.35f)
            .combo("flail_lash", 0.20f)
            .utility((b, t, c) -> c.dist < 4.5 ? 1.3f : 1.0f)
            .tick((b, l, t, at) -> {
                // Each 6-tick telegraph ends on its hit: 3+6 = 9 (0.45 s) and 11+6 = 17 (0.85 s);
                // the ±15 yaw offsets match the two swipes in the hit callback.
                if (at == 3) Vfx.telegraphCone(l, method_73189(), method_36454() + 15, 40, 5.0, 6, P);
                else if (at == 11) Vfx.telegraphCone(l, method_73189(), method_36454() - 15, 40, 5.0, 6, P);
            })
            .hit((b, l, t, i) -> {
                // Index 0 cuts 15 degrees to one side and index 1 to the other, with a 45 degree
                // half angle, reach 5 and push 0.6.
                List<net.minecraft.class_1309> hit =
                    cleave(l, 5.0, 45, i == 0 ? 15 : -15, 16f, 0.6);
                Vfx.claw(l, front(1.3, 1.3), method_36454() + (i == 0 ? 20 : -20), 15f, 4.2, P);
                Vfx.sparks(l, front(2.5, 0.5), P.glow(), 10, 0.35, 0.18);
                // Only the second swipe applies the 40-tick effect, and only to entities cleave()
                // actually damaged.
                if (i == 1) for (net.minecraft.class_1309 e : hit)
                    e.method_37222(new net.minecraft.class_1293(net.minecraft.class_1294.field_5909, 40, 0), this);
            }));

        // Wide arc that pulls far targets in.
        out.add(BossAction.of("crook_reap", 1.5, 0.80).range(0, 6.5).cooldown(90).weight(12)
            .tags("melee").telegraph(0.30, 0.80).advance(0.30, 0.60, 0.15)
            .combo("flail_lash", 0.40f).combo("sphinx_rake", 0.20f)
            .utility((b, t, c) -> c.dist > 3.5 ? 1.6f : 0.9f)
            .tick((b, l, t, at) -> {
                // A single 10-tick cone from tick 6 ends on the 0.80 s hit (tick 16); its 110
                // degree width and 6.5 reach match inCone below.
                if (at == 6) Vfx.telegraphCone(l, method_73189(), method_36454(), 110, 6.5, 10, P);
            })
            .hit((b, l, t, i) -> {
                // Pull target sits 2 blocks ahead at her foot height; damaged entities more than 3
                // blocks away are dragged toward it.
                net.minecraft.class_243 pull = front(2.0, 0.0);
                for (net.minecraft.class_1309 e : inCone(l, method_73189(), method_36454(), 110, 6.5, 4.5)) {
                    // Entities whose damage did not land are skipped entirely: neither pulled nor
                    // pushed.
                    if (!hurt(l, e, 20f, false, true)) continue;
                    net.minecraft.class_243 to = pull.method_1020(e.method_73189());
                    // Far targets not already at the pull point get their velocity replaced, 1.1
                    // horizontally toward the point plus 0.25 up; near ones are shoved away from
                    // her instead.
                    if (hDist(e.method_73189()) > 3.0 && to.method_37268() > 0.25) {
                        net.minecraft.class_243 d = flat(to).method_1021(1.1);
                        e.method_18800(d.field_1352, 0.25, d.field_1350);
                        // Set after every direct velocity change in this class, the same way
                        // shove() does.
                        e.field_6037 = true;
                        Vfx.streaks(l, e.method_73189().method_1031(0, 1, 0), flat(to).method_1021(3), P, 6);
                    } else shove(e, flat(e.method_73189().method_1020(method_73189())), 0.5, 0.25);
                }
                Vfx.slashArc(l, chest(), method_36454(), 5f, 0, 6.0, P, 220);
                Vfx.debris(l, front(3.0, 0.4), Vfx.Debris.ASH, SAND_COLOR, 14, 0.35);
            }));

        // Hit times 0.60, 0.85 and 1.10 s are ticks 12, 17 and 22; the telegraph at tick 4 lasts 8
        // ticks and those at 12 and 17 last 5, each ending on a hit.
        out.add(BossAction.of("flail_lash", 1.7, 0.60, 0.85, 1.10)
            .range(0, 5.5).cooldown(80).weight(12).tags("melee")
            .telegraph(0.20, 1.10).advance(0.40, 1.10, 0.10)
            .combo("sphinx_rake", 0.15f)
            .utility((b, t, c) -> c.targetBlocking ? 0.6f : 1.0f)
            .tick((b, l, t, at) -> {
                if (at == 4) Vfx.telegraphCone(l, method_73189(), method_36454(), 35, 5.5, 8, P);
                else if (at == 12 || at == 17)
                    Vfx.telegraphCone(l, method_73189(), method_36454(), 35, 5.5, 5, P);
            })
            .hit((b, l, t, i) -> {
                // Every lash uses the same narrow cleave; only the slash roll changes, giving 45,
                // -45 and 90 for hits 0, 1 and 2.
                List<net.minecraft.class_1309> hit = cleave(l, 5.5, 35, 0, 14f, 0.30);
                float roll = i == 0 ? 45 : i == 1 ? -45 : 90;
                Vfx.slashArc(l, chest(), method_36454(), 10, roll, 5.5, P, 150);
                Vfx.sparks(l, front(3.0, 1.0), GOLD, 8, 0.4, 0.16);
                // The third lash alone adds two 60-tick effects to the entities it damaged and
                // cracks the ground 3.5 blocks ahead.
                if (i == 2) {
                    for (net.minecraft.class_1309 e : hit) {
                        e.method_37222(new net.minecraft.class_1293(net.minecraft.class_1294.field_5909, 60, 1), this);
                        e.method_37222(new net.minecraft.class_1293(net.minecraft.class_1294.field_5911, 60, 0), this);
                    }
                    Vfx.groundCrack(l, groundAt(l, front(3.5, 0)), 1.6, P);
                }
            }));

        // Two-hit combo that can roll into a verdict.
        out.add(BossAction.of("regalia_combo", 1.4, 0.45, 0.90).phase(1)
            .range(0, 6.5).cooldown(150).weight(12).tags("melee")
            .telegraph(0.10, 0.90).advance(0.20, 0.45, 0.25)
            .combo("verdict_swift", 0.80f).combo("verdict_delayed", 0.80f)
            .utility((b, t, c) -> c.targetBlocking ? 1.8f : 1.0f)
            .tick((b, l, t, at) -> {
                // The line telegraph from tick 2 lasts 7 ticks to the 0.45 s thrust; at tick 10
                // strikeAt is fixed 3 blocks ahead and circled for 8 ticks to the 0.90 s slam, so
                // the slam hits where it was shown.
                if (at == 2) Vfx.telegraphLine(l, groundAt(l, front(1.0, 0)), look(), 6.5, 1.4, 7, P);
                else if (at == 10) {
                    strikeAt = groundAt(l, front(3.0, 0));
                    Vfx.telegraphCircle(l, strikeAt, 2.5, 8, P);
                }
            })
            .hit((b, l, t, i) -> {
                // Hit 0 is a thrust down a 6.5-block line, 0.9 wide on each side; hit 1 slams the
                // stored circle of radius 2.5.
                if (i == 0) {
                    net.minecraft.class_243 f = look();
                    for (net.minecraft.class_1309 e : inLine(l, front(0.8, 0), f, 6.5, 0.9, 3.0)) {
                        if (hurt(l, e, 18f, false, true)) shove(e, f, 0.5, 0.2);
                    }
                    Vfx.slashArc(l, chest(), method_36454(), 0, 0, 6.5, P, 50);
                    Vfx.streaks(l, chest(), f.method_1021(6), P, 8);
                } else {
                    // Recomputes the spot when strikeAt is null, for example when the tick that
                    // sets it was skipped.
                    net.minecraft.class_243 at = strikeAt != null ? strikeAt : groundAt(l, front(3.0, 0));
                    BossFx.slam(l, this, at, 2.5, 20f, 0.8);
                    Vfx.heavyImpact(l, at, P, 0.7);
                }
            })
            .end((b, l, t, i) -> { strikeAt = null; feint = i == -1 && field_5974
                .method_43057() < 0.35f + 0.10f * phase(); }));

        // Quick verdict slam, led toward the target.
        out.add(BossAction.of("verdict_swift", 1.1, 0.40).phase(1)
            .range(0, 7.5).cooldown(20).weight(0).tags("melee aoe guard_break").superArmor()
            .telegraph(0.05, 0.40).advance(0.05, 0.35, 0.25)
            .when((b, t) -> !feint)
            .tick((b, l, t, at) -> {
                // strikeAt is taken at tick 1 by lead() and the 7-tick circle ends on the 0.40 s
                // hit (tick 8).
                if (at == 1) {
                    strikeAt = lead(l, t, 3.2, 1.75);
                    Vfx.telegraphCircle(l, strikeAt, 3.5, 7, P);
                }
            })
            .hit((b, l, t, i) -> {
                net.minecraft.class_243 at = strikeAt != null ? strikeAt : groundAt(l, front(3.2, 0));
                // Push 1.20 with up 0.0 gives each victim a lift of 0.3 from verdict().
                verdict(l, at, 3.5, 30f, 1.20, 0.0);
                Vfx.heavyImpact(l, at, P, 1.2);
                Vfx.groundCrack(l, at, 3.5, P);
                Vfx.slashArc(l, chest(), method_36454(), 0, 90, 4.0, SUN, 120);
            })
            .end((b, l, t, i) -> strikeAt = null));
        // The delayed verdict: a 19-tick circle from tick 1 ends on its single 1.00 s hit (tick
        // 20).
        out.add(BossAction.of("verdict_delayed", 1.7, 1.00).phase(1)
            .range(0, 7.5).cooldown(20).weight(0).tags("melee aoe guard_break").superArmor()
            .telegraph(0.05, 1.00).advance(0.75, 0.95, 0.30)
            .when((b, t) -> feint)
            .tick((b, l, t, at) -> {
                if (at == 1) {
                    strikeAt = lead(l, t, 3.8, 1.5);
                    Vfx.telegraphCircle(l, strikeAt, 4.0, 19, P);
                } else if (at >= 5 && at <= 16 && (at - 5) % 3 == 0) {
                    Vfx.gather(l, crookTip(), SUN, 1.6, 6);
                    Vfx.smoke(l, crookTip().method_1031(0, -0.6, 0), P.smoke(), 3, 0.3, 0.8);
                }
            })
            .hit((b, l, t, i) -> {
                net.minecraft.class_243 at = strikeAt != null ? strikeAt : groundAt(l, front(3.8, 0));
                // Low push 0.40 with up 0.6 gives a lift of 0.42; BossFx.launch then acts on the
                // same circle.
                verdict(l, at, 4.0, 34f, 0.40, 0.6);
                BossFx.launch(l, this, at, 4.0, 0.6);
                Vfx.heavyImpact(l, at, P, 1.5);
                Vfx.groundCrack(l, at, 4.2, P);
            })
            .end((b, l, t, i) -> strikeAt = null));

        // Tail sweep behind her without turning, used when someone stands at her back.
        out.add(BossAction.of("tail_scourge", 1.2, 0.50).range(0, 6.5).cooldown(70).weight(10)
            .tags("melee behind").lockFacing().telegraph(0.05, 0.50)
            .when((b, t) -> ctx().targetBehind || anyoneBehind(6.0))
            .tick((b, l, t, at) -> {
                // The cone aims at yaw + 180, so the sweep covers her back; the 9-tick telegraph
                // from tick 1 ends on the 0.50 s hit. The when() guard allows the move only when
                // the context reports the target behind her or anyoneBehind(6.0) finds someone.
                if (at == 1) Vfx.telegraphCone(l, method_73189(), method_36454() + 180, 80, 6.0, 9, P);
            })
            .hit((b, l, t, i) -> {
                // Same cone as the telegraph: 80 degree half angle, 6 blocks, 4 high. Only
                // entities it damaged are shoved hard outward, and from phase 2 also get
                // method_5639(3.0f).
                for (net.minecraft.class_1309 e : inCone(l, method_73189(), method_36454() + 180, 80, 6.0, 4.0)) {
                    if (hurt(l, e, 22f, false, true)) {
                        shove(e, flat(e.method_73189().method_1020(method_73189())), 1.6, 0.4);
                        if (phase() >= 2) e.method_5639(3.0f);
                    }
                }
                net.minecraft.class_243 f = look();
                // Subtracting the facing places the slash 1.5 blocks and the streaks 2 blocks
                // behind her, with the streaks pointing backward.
                Vfx.slashArc(l, method_73189().method_1031(0, 1.2, 0).method_1020(f.method_1021(1.5)),
                    method_36454() + 180, 0, 0, 5.5, P, 160);
                Vfx.streaks(l, method_73189().method_1031(0, 0.8, 0).method_1020(f.method_1021(2.0)),
                    f.method_1021(-4.0), P, 10);
            }));

        // Finisher: raises the crook, slams, and from phase 2 a sandquake rolls out from the impact.
        out.add(BossAction.of("colossus_stomp", 2.2, 1.30).range(0, 6.0).cooldown(170).weight(9)
            .tags("melee aoe guard_break").superArmor()
            .telegraph(0.40, 1.30).combo("obelisk_fissure", 0.25f)
            .utility((b, t, c) -> (c.surroundCount >= 2 ? 1.8f : 1.0f)
                * (c.targetBlocking ? 1.5f : 1.0f))
            .tick((b, l, t, at) -> {
                // strikeAt is fixed at tick 8 and the 18-tick circle ends on the 1.30 s slam (tick
                // 26); the charge-up runs over her raised crook for the same span.
                if (at == 8) {
                    strikeAt = groundAt(l, front(2.2, 0));
                    Vfx.telegraphCircle(l, strikeAt, 5.5, 18, P);
                    Vfx.chargeUp(l, front(1.5, 4.5), P, 18);
                }
            })
            .hit((b, l, t, i) -> {
                net.minecraft.class_243 at = strikeAt != null ? strikeAt : groundAt(l, front(2.2, 0));
                // Guards inside the slam circle are broken before the slam itself is applied to
                // the same radius.
                for (net.minecraft.class_1309 e : column(l, at, 5.5, 4.0)) guardBreak(l, e);
                BossFx.slam(l, this, at, 5.5, 38f, 1.4);
                BossFx.launch(l, this, at, 5.5, 0.5);
                Vfx.heavyImpact(l, at, P, 1.4);
                Vfx.groundCrack(l, at, 5.5, P);
                // From phase 2 a ring rolls out to radius 9 from the impact, on top of the slam
                // and launch.
                if (phase() >= 2) BossFx.wave(l, this, at, 9.0, 10, 12f, DUST, 1.0, true);
            })
            .end((b, l, t, i) -> strikeAt = null));
    }

    private void defineMobility(List<BossAction> out) {
        // The utility drops to 0.2 against flying targets, since the pounce stays on the ground,
        // and rises to 1.5 once the target has kited for over 40 ticks.
        out.add(BossAction.of("sphinx_pounce", 1.7, 1.10).range(6, 20).cooldown(120).weight(10)
            .tags("gap_closer melee").lockFacing().telegraph(0.20, 1.10)
            .combo("sphinx_rake", 0.30f).combo("crook_reap", 0.25f)
            .utility((b, t, c) -> c.targetFlying ? 0.2f : c.kitingTicks > 40 ? 1.5f : 1.0f)
            .tick((b, l, t, at) -> {
                // Keeps turning toward the target through ticks 0 to 9, then lockFacing and face()
                // hold the committed direction.
                if (at < 10 && t != null) faceTarget(t, 14f);
                // Tick 4 fixes the landing spot at the target's position predicted 18 ticks ahead,
                // dropped to the floor under it.
                if (at == 4) {
                    net.minecraft.class_243 land = t != null ? groundUnder(l, predict(t, 18)) : groundAt(l, front(8, 0));
                    // Caps the leap at 15.95 horizontal blocks: a spot 20 away is moved back along
                    // the same line to 15.95 and dropped again from one block above the higher of
                    // her height and the old spot's.
                    double reach = 15.95;
                    if (hDist(land) > reach) {
                        net.minecraft.class_243 at2 = method_73189().method_1019(
                            flat(land.method_1020(method_73189())).method_1021(reach));
                        land = groundUnder(l, new net.minecraft.class_243(at2.field_1352,
                            Math.max(method_23318(), land.field_1351) + 1, at2.field_1350));
                    }
                    pounceLand = land;
                    // The line telegraph covers distance minus 1.5, clamped to 1..12: a 15-block
                    // leap shows 12 blocks and a 2-block one shows 1.
                    double len = Math.max(1.0, Math.min(hDist(land) - 1.5, 12.0));
                    Vfx.telegraphLine(l, method_73189(), flat(land.method_1020(method_73189())), len, 2.6, 18, P);
                    Vfx.telegraphCircle(l, land, 3.8, 18, P);
                } else if (at == 10 && pounceLand != null) {
                    // Tick 10 launches: start point, direction and speed are stored and she turns
                    // to face the landing spot.
                    pounceFrom = method_73189();
                    pounceDir = flat(pounceLand.method_1020(method_73189()));
                    // Speed is (distance - 2.2) / 11 clamped to 0.35..1.25: 13.2 blocks gives 1.0
                    // and 5 blocks gives 0.25, raised to 0.35.
                    pounceSpeed = class_3532.method_15350((hDist(pounceLand) - 2.2) / 11.0, 0.35, 1.25);
                    face(yawTo(pounceLand));
                }
                // For ticks 10 to 21 the horizontal velocity is overwritten each tick while the
                // vertical part is kept, so gravity still works.
                if (at >= 10 && at <= 21 && pounceDir != null) {
                    method_18800(pounceDir.field_1352 * pounceSpeed, method_18798().field_1351,
                        pounceDir.field_1350 * pounceSpeed);
                }
                // Tick 21 is the last dash tick; the trail joins the start point to where she
                // ended, just before the 1.10 s hit on tick 22.
                if (at == 21) Vfx.dashTrail(l, pounceFrom.method_1031(0, 1.5, 0),
                    method_73189().method_1031(0, 1.5, 0), P);
            })
            .hit((b, l, t, i) -> {
                // The landing slam centres 1.5 blocks ahead of where she stopped, not on the
                // telegraphed spot.
                BossFx.slam(l, this, method_73189().method_1019(look().method_1021(1.5)), 3.8, 26f, 1.0);
                Vfx.heavyImpact(l, method_73189(), P, 1.1);
                Vfx.claw(l, front(1.5, 1.2), method_36454(), 20f, 3.5, P);
            })
            .end((b, l, t, i) -> { pounceDir = null; pounceLand = null; }));

        // Burrows under the sand, untargetable, and surfaces at the target's predicted spot.
        // Strongly favoured while the target can't be reached or seen.
        out.add(BossAction.of("tomb_burrow", 2.2, 0.60, 1.50).phase(1)
            .range(5, 32).cooldown(280).weight(8).tags("mobility gap_closer")
            .superArmor().telegraph(0.60, 1.50)
            .combo("crook_reap", 0.45f).combo("tail_scourge", 0.30f)
            .utility((b, t, c) -> (c.targetUnreachable || losBlockedTicks > 60) ? 3.0f
                : c.kitingTicks > 60 ? 1.5f : c.dist < 9 ? 0.3f : 1.0f)
            .start((b, l, t, i) -> {
                // The utility rises to 3.0 when the target is unreachable or hidden for over 60
                // ticks, and drops to 0.3 within 9 blocks. start plays the dig-in effects once at
                // her starting position.
                Vfx.vortex(l, method_73189(), 2.5, 3.0, P, 14);
                Vfx.groundCrack(l, method_73189(), 3.0, P);
            })
            .tick((b, l, t, at) -> {
                // Between the dive at 0.60 s (tick 12) and the surfacing at 1.50 s (tick 30),
                // every third tick from 13 (13, 16, ..., 28) puffs sand and shakes the ground at
                // the surface point.
                if (burrowed && burrowAt != null && at > 12 && at < 30 && at % 3 == 1) {
                    Vfx.debris(l, burrowAt.method_1031(0, 0.2, 0), Vfx.Debris.ASH, SAND_COLOR, 8, 0.3);
                    Vfx.smoke(l, burrowAt, P.smoke(), 4, 1.4, 1.2);
                    Vfx.shake(l, burrowAt, 8, 0.3, 3);
                }
            })
            .hit((b, l, t, i) -> {
                // Hit 0 sets burrowed first, then blinks her to the floor under the target's
                // position predicted 18 ticks ahead; without a target she stays put. burrowAt is
                // read after the blink.
                if (i == 0) {
                    burrowed = true;
                    net.minecraft.class_243 to = t != null
                        ? groundUnder(l, predict(t, 18)) : method_73189();
                    blinkTo(to);
                    burrowAt = method_73189();
                    Vfx.telegraphCircle(l, burrowAt, 3.0, 18, P);
                } else {
                    // Hit 1 clears burrowed before dealing damage; the column reaches 7 blocks up
                    // and adds an upward 1.1 to each entity it damaged.
                    burrowed = false;
                    net.minecraft.class_243 at = burrowAt != null ? burrowAt : method_73189();
                    for (net.minecraft.class_1309 e : column(l, at, 3.0, 7.0)) {
                        if (!hurt(l, e, 30f, false, true)) continue;
                        e.method_5762(0, 1.1, 0);
                        e.field_6037 = true;
                    }
                    Vfx.pillar(l, at, P, 7, 1.6);
                    Vfx.heavyImpact(l, at, P, 1.2);
                }
            })
            .end((b, l, t, i) -> { burrowed = false; burrowAt = null; }));

        // Wing gust: blows grounded targets back and slams airborne ones down.
        out.add(BossAction.of("wing_buffet", 1.4, 0.65).phase(2).range(0, 9.0).cooldown(160).weight(9)
            .tags("aoe anti_air").telegraph(0.20, 0.65)
            .combo("sandspear_volley", 0.45f).combo("sphinx_pounce", 0.30f)
            .utility((b, t, c) -> (c.surroundCount >= 2 ? 1.8f : 1.0f)
                * (c.dist < 3.5 ? 1.4f : 1.0f))
            .tick((b, l, t, at) -> {
                // The 9-tick cone from tick 4 ends on the 0.65 s hit (tick 13); it is 60 degrees
                // wide to each side and 9 long, like the hit.
                if (at == 4) Vfx.telegraphCone(l, method_73189(), method_36454(), 60, 9.0, 9, P);
            })
            .hit((b, l, t, i) -> {
                net.minecraft.class_243 f = look();
                for (net.minecraft.class_1309 e : inCone(l, method_73189(), method_36454(), 60, 9.0, 6.0)) {
                    // Airborne means method_24828 is false and the entity is more than 1.5 blocks
                    // above ground; a short hop stays grounded.
                    boolean air = !e.method_24828()
                        && BossContext.heightAboveGround(l, e) > 1.5;
                    // Damage is tried first, but the knock applies either way; only the effect on
                    // airborne targets waits for the damage to land.
                    boolean landed = hurt(l, e, 14f, false, true);
                    net.minecraft.class_243 away = flat(e.method_73189().method_1020(method_73189()));
                    if (air) { // slammed down
                        // Airborne targets get their velocity replaced with a strong downward
                        // pull; grounded ones get 2.0 of outward push added instead.
                        e.method_18800(away.field_1352 * 0.4, -1.2, away.field_1350 * 0.4);
                        if (landed) e.method_37222(new net.minecraft.class_1293(
                            net.minecraft.class_1294.field_5909, 20, 1), this);
                    } else e.method_5762(away.field_1352 * 2.0, 0.3, away.field_1350 * 2.0);
                    e.field_6037 = true;
                    // Every entity in the cone gets this 40-tick effect whether or not damage
                    // landed.
                    e.method_37222(new net.minecraft.class_1293(net.minecraft.class_1294.field_5919, 40, 0), this);
                }
                Vfx.streaks(l, chest().method_1019(right(2)), f.method_1021(6), P, 16);
                Vfx.streaks(l, chest().method_1019(right(-2)), f.method_1021(6), P, 16);
                Vfx.smoke(l, front(4, 1), P.smoke(), 14, 3.0, 2.2);
                Vfx.debris(l, front(2.0, 2.5), Vfx.Debris.FEATHER, 0xF0C660, 14, 0.40);
            }));
    }

    /**
     * Registers ranged moves; lead times below are given in ticks and equal the distance divided
     * by each projectile's speed.
     */
    private void defineRanged(List<BossAction> out) {
        // Three sandspears; from phase 2 each one is a pair.
        out.add(BossAction.of("sandspear_volley", 1.5, 0.55, 0.80, 1.05).range(5, 32)
            .cooldown(90).weight(10).tags("ranged").telegraph(0.10, 1.05)
            .utility((b, t, c) -> c.kitingTicks > 40 ? 1.6f : c.dist > 12 ? 1.3f : 1.0f)
            .tick((b, l, t, at) -> {
                // The 9-tick charge from tick 2 ends on the first volley at 0.55 s (tick 11).
                if (at == 2) Vfx.chargeUp(l, flailTip(), P, 9);
            })
            .hit((b, l, t, i) -> {
                // With no target no spear is thrown, but the hit still counts as spent.
                if (t == null) return;
                net.minecraft.class_243 from = flailTip();
                double dist = from.method_1022(t.method_73189());
                // Aims at the target's position predicted distance / 1.3 ticks ahead, which
                // matches the 1.30 speed set in sandspear(): 13 blocks away gives a 10-tick lead.
                // It then rises to 60 percent of the target's height.
                net.minecraft.class_243 aim = predict(t, dist / 1.3).method_1031(0, t.method_17682() * 0.6, 0);
                // side is the flat aim direction turned a quarter turn (1.5707964 rad), giving the
                // sideways axis for spreading spears.
                net.minecraft.class_243 side = flat(aim.method_1020(from)).method_1024(1.5707964f);
                // Volley 0 flies straight at the aim, volley 1 goes 2.2 blocks to one side and
                // volley 2 goes 2.2 blocks to the other.
                net.minecraft.class_243 a = i == 0 ? aim
                    : aim.method_1019(side.method_1021(i == 1 ? 2.2 : -2.2));
                // From phase 2 each volley splits 1.1 blocks to each side of its point; volley 1
                // then lands at 1.1 and 3.3.
                if (phase() >= 2) {
                    sandspear(l, from, a.method_1019(side.method_1021(1.1)));
                    sandspear(l, from, a.method_1019(side.method_1021(-1.1)));
                } else sandspear(l, from, a);
                Vfx.flare(l, from, P.glow(), 1.6, 6);
            }));

        // Curses whoever is using an item; from phase 1 it chains to players near the victim.
        out.add(BossAction.of("soul_curse", 1.6, 0.90).range(0, 26).cooldown(180).weight(8)
            .tags("ranged punish").telegraph(0.30, 0.90)
            .utility((b, t, c) -> losBlockedTicks > 40 ? 0.3f
                : c.targetHealing || c.targetAiming ? 1.5f : 1.0f)
            .tick((b, l, t, at) -> {
                // At tick 6 a victim is picked (whoever punishTarget finds using an item) and
                // marked for 12 ticks, up to the 0.90 s hit on tick 18.
                if (at == 6) {
                    net.minecraft.class_1309 v = punishTarget(t, 26);
                    curseVictim = v;
                    if (v != null) {
                        Vfx.runeCircle(l, groundAt(l, v.method_73189()), 1.6, SOUL, 12, 0.08f, Vfx.Rune.GLYPH);
                        BossFx.markTarget(l, this, v, 12);
                    }
                    Vfx.gather(l, crookTip(), SOUL, 1.8, 8);
                }
            })
            .hit((b, l, t, i) -> {
                // Falls back to the current target when the marked victim died or is more than 30
                // blocks away; curse() does nothing more if the ray is blocked.
                net.minecraft.class_1309 v = alive(curseVictim, 30) ? curseVictim : t;
                curseVictim = null;
                if (v != null) curse(l, v);
            })
            .end((b, l, t, i) -> curseVictim = null));

        // Utility is five times higher while the target is healing or aiming than otherwise.
        out.add(BossAction.of("uraeus_spit", 0.9, 0.40).range(4, 28).cooldown(100).weight(5)
            .tags("ranged punish").telegraph(0.05, 0.40)
            .utility((b, t, c) -> c.targetHealing || c.targetAiming ? 2.5f : 0.5f)
            .tick((b, l, t, at) -> {
                // At tick 1 the victim is chosen and a 7-tick line is drawn toward them, at least
                // 2 blocks long, ending on the 0.40 s hit.
                if (at == 1) {
                    net.minecraft.class_1309 v = punishTarget(t, 28);
                    spitVictim = v;
                    Vfx.glint(l, uraeusPos(), 0xFF7A40, 1.2);
                    if (v != null) {
                        Vfx.telegraphLine(l, method_73189(), flat(v.method_73189().method_1020(method_73189())),
                            Math.max(2, hDist(v.method_73189())), 0.80, 7, SUN);
                    }
                }
            })
            .hit((b, l, t, i) -> {
                // Same fallback as the curse, with a wider 32-block range.
                net.minecraft.class_1309 v = alive(spitVictim, 32) ? spitVictim : t;
                spitVictim = null;
                if (v == null) return;
                net.minecraft.class_243 from = uraeusPos();
                double dist = from.method_1022(v.method_33571());
                // Lead time is distance / 2.4 ticks, matching the 2.4 speed scaled into vel below.
                net.minecraft.class_243 aim = predict(v, dist / 2.4).method_1031(0, v.method_17682() * 0.6, 0);
                net.minecraft.class_243 vel = aim.method_1020(from).method_1029().method_1021(2.4);
                spit(l, from, vel);
                // The extra two spits, turned 0.14 rad to each side, fire only if the victim is
                // still using an item at the moment of the hit.
                if (usingItem(v)) {
                    spit(l, from, vel.method_1024(0.14f));
                    spit(l, from, vel.method_1024(-0.14f));
                }
                Vfx.flare(l, from, SUN.glow(), 1.2, 5);
            })
            .end((b, l, t, i) -> spitVictim = null));

        // Ground denial. Three telegraphed lines of obelisks, five from phase 2.
        out.add(BossAction.of("obelisk_fissure", 1.8, 0.90).range(3, 22).cooldown(130).weight(10)
            .tags("ranged aoe").telegraph(0.30, 0.90)
            .utility((b, t, c) -> (c.kitingTicks > 40 || losBlockedTicks > 40) ? 1.5f : 1.0f)
            .tick((b, l, t, at) -> {
                // Lanes are fixed at tick 6 and telegraphed for 12 ticks to the 0.90 s hit (tick
                // 18).
                if (at == 6) {
                    // Base direction points at the target's position predicted 12 ticks ahead,
                    // flattened; without a target she uses her facing.
                    net.minecraft.class_243 base = t != null
                        ? flat(predict(t, 12).method_1020(method_73189())) : look();
                    // Angles are in degrees and turned to radians by 0.017453292; phase 2 adds two
                    // outer lanes at ±28.
                    float[] fan = phase() >= 2
                        ? new float[] { -28, -14, 0, 14, 28 } : new float[] { -14, 0, 14 };
                    // lanes is emptied and refilled on each cast; the hit reads the layout from
                    // the most recent telegraph.
                    laneFrom = groundAt(l, front(2.0, 0));
                    lanes.clear();
                    for (float a : fan) {
                        net.minecraft.class_243 d = base.method_1024(a * 0.017453292f);
                        lanes.add(d);
                        Vfx.telegraphLine(l, laneFrom, d, 16, 1.6, 12, P);
                    }
                }
            })
            .hit((b, l, t, i) -> {
                net.minecraft.class_243 o = laneFrom != null ? laneFrom : method_73189();
                // One set for the whole cast, so an entity standing where lanes meet or across
                // several segments is damaged only once.
                Set<Integer> hit = new HashSet<>();
                // Iterates a snapshot of the lanes; the scheduled tasks capture only their own
                // spot, not the list.
                for (net.minecraft.class_243 d : List.copyOf(lanes)) {
                    for (int k = 0; k < 10; k++) {
                        // Segments sit at 0.8 + 1.6k blocks out, from 0.8 to 15.2 for k = 0..9,
                        // all at the origin's height; obelisk() drops each to the floor.
                        net.minecraft.class_243 p = o.method_1019(d.method_1021(0.8 + k * 1.6));
                        net.minecraft.class_243 spot = new net.minecraft.class_243(p.field_1352, o.field_1351, p.field_1350);
                        boolean sound = k == 5;
                        // Segment 0 erupts at once and segment k after 2k ticks, so a lane runs
                        // out over 18 ticks; only segment 5 plays the sound, one per lane.
                        if (k == 0) obelisk(l, spot, hit, sound);
                        else schedule(k * 2, () -> obelisk(l, spot, hit, sound));
                    }
                }
            }));

        // Opens a quicksand pit at the target's predicted position.
        out.add(BossAction.of("quicksand_maw", 1.9, 1.00).phase(1).range(0, 24).cooldown(240)
            .weight(8).tags("ranged aoe").telegraph(0.40, 1.00)
            .utility((b, t, c) -> pits.size() >= maxPits() ? 0f
                : c.kitingTicks > 40 ? 1.4f : 1.0f)
            .tick((b, l, t, at) -> {
                // The pit spot is fixed at tick 8 and circled for 12 ticks to the 1.00 s hit (tick
                // 20); the utility is 0 while the cap is already reached.
                if (at == 8) {
                    strikeAt = t != null ? groundUnder(l, predict(t, 12)) : groundAt(l, front(5, 0));
                    Vfx.telegraphCircle(l, strikeAt, 3.5, 12, P);
                }
            })
            .hit((b, l, t, i) -> {
                net.minecraft.class_243 c = strikeAt != null ? strikeAt : groundAt(l, front(5, 0));
                while (pits.size() >= maxPits()) pits.remove(0);
                pits.add(new Pit(c));
                // The vortex lasts 160 ticks, the same as the pit lifetime in tickPits.
                Vfx.vortex(l, c, 3.5, 1.2, P, 160);
                Vfx.groundCrack(l, c, 3.5, P);
                Vfx.shockwave(l, c, P, 3.5);
            })
            .end((b, l, t, i) -> strikeAt = null));

        // A sunbeam from the crook that sweeps across the target's side of the arena.
        out.add(BossAction.of("ra_sunbeam", 3.4, 1.30, 1.60, 1.90, 2.20, 2.50)
            .phase(2).range(4, 26).cooldown(260).weight(8).tags("ranged")
            .superArmor().lockFacing().telegraph(0.45, 2.50)
            .utility((b, t, c) -> (c.dist > 8 ? 1.5f : 0.8f)
                * (c.surroundCount >= 2 ? 1.3f : 1.0f))
            .start((b, l, t, at) -> {
                // Random sign chooses which way the beam sweeps; the centre aims at the target's
                // position predicted 10 ticks ahead. With centre 90 and sign 1 the sweep runs from
                // 35 to 145.
                float sign = field_5974.method_43056() ? 1f : -1f;
                beamCenter = t != null ? yawTo(predict(t, 10)) : method_36454();
                beamYaw0 = beamCenter - 55f * sign;
                beamYaw1 = beamCenter + 55f * sign;
                beamPitch = 0;
                beamWindow = -1;
                beamHit.clear();
            })
            .tick((b, l, t, at) -> {
                // The 17-tick cone and charge from tick 9 end at tick 26, the first hit time of
                // 1.30 s.
                if (at == 9) {
                    Vfx.telegraphCone(l, method_73189(), beamCenter, 55, 24.0, 17, SUN);
                    Vfx.chargeUp(l, sunDisc(), SUN, 17);
                }
                // Ticks 9 to 25 turn her toward the sweep start by at most 9 per tick, which
                // lockFacing would otherwise block.
                if (at >= 9 && at <= 25)
                    face(class_3532.method_15388(method_36454(), beamYaw0, 9f));
                // Tick 26 snaps to the start yaw and fixes one pitch for the whole sweep, aimed
                // from the blade at 60 percent of the target's height and clamped to ±15.
                if (at == 26) {
                    face(beamYaw0);
                    beamPitch = t != null ? class_3532.method_15363(pitchTo(crookBlade(),
                        t.method_73189().method_1031(0, t.method_17682() * 0.6, 0)), -15f, 15f) : 0;
                }
                // The beam runs ticks 26 to 50; the listed hit times 1.30 to 2.50 s are ticks 26,
                // 32, 38, 44 and 50, the same as the damage windows in sunbeam().
                if (at >= 26 && at <= 50) sunbeam(l, at);
            })
            .end((b, l, t, i) -> { beamWindow = -1; beamHit.clear(); }));

        // Telegraphed columns of sunlight. Phase 2 adds a second volley aimed at other players.
        out.add(BossAction.of("solar_pillars", 2.2, 1.30, 1.80).phase(1).range(0, 32)
            .cooldown(220).weight(9).tags("ranged aoe anti_air").telegraph(0.50, 1.80)
            .utility((b, t, c) -> c.targetUnreachable ? 2.0f : 1.0f)
            .tick((b, l, t, at) -> {
                // All layout work happens on tick 10; every other tick returns at once.
                if (at != 10) return;
                waveA.clear();
                waveB.clear();
                net.minecraft.class_243 a = t != null
                    ? groundUnder(l, predict(t, 16)) : groundAt(l, front(6, 0));
                // The first volley is the predicted spot plus three random spots 1.5 to 5 blocks
                // around it; its 16-tick telegraph ends on the 1.30 s hit (tick 26).
                waveA.add(a);
                for (int k = 0; k < 3; k++) waveA.add(near(l, a, 1.5, 5.0));
                for (net.minecraft.class_243 p : waveA) Vfx.telegraphCircle(l, p, 1.8, 16, SUN);
                // From phase 2 up to three other engaged players within 32 blocks (1024 is 32
                // squared) get a spot predicted 26 ticks ahead; random spots 3 to 7 blocks from
                // the target fill it up to three. Its 26-tick telegraph ends on the 1.80 s hit
                // (tick 36).
                if (phase() >= 2) {
                    for (net.minecraft.class_3222 p : engaged()) {
                        if (p == t || waveB.size() >= 3 || p.method_5858(this) >= 1024.0) continue;
                        waveB.add(groundUnder(l, predict(p, 26)));
                    }
                    net.minecraft.class_243 c = t != null ? t.method_73189() : method_73189();
                    while (waveB.size() < 3) waveB.add(near(l, c, 3.0, 7.0));
                    for (net.minecraft.class_243 p : waveB) Vfx.telegraphCircle(l, p, 1.8, 26, SUN);
                }
            })
            .hit((b, l, t, i) -> {
                // Below phase 2 waveB stays empty, so the second hit only flares the flail.
                if (i == 1 && waveB.isEmpty()) {
                    Vfx.flare(l, flailTip(), SUN.glow(), 1.6, 6);
                    return;
                }
                for (net.minecraft.class_243 p : List.copyOf(i == 0 ? waveA : waveB)) sunColumn(l, p);
            }));
    }

    private void defineSummons(List<BossAction> out) {
        // Calls up a swarm of scarabs, up to ten at a time.
        out.add(BossAction.of("scarab_tide", 2.0, 1.10).range(0, 32).cooldown(380)
            .weight(6).tags("summon").anyTarget()
            .utility((b, t, c) -> scarabCount >= 10 ? 0f : 1.0f)
            .tick((b, l, t, at) -> {
                // Gathering pulses on ticks 4, 7, 10, 13 and 16.
                if (at >= 4 && at <= 16 && at % 3 == 1)
                    Vfx.gather(l, flailTip(), P, 2.2, 7);
                // The 10-tick circle from tick 12 ends on the 1.10 s hit (tick 22).
                if (at == 12) {
                    strikeAt = groundAt(l, front(1.5, 0));
                    Vfx.telegraphCircle(l, strikeAt, 3.0, 10, P);
                }
            })
            .hit((b, l, t, i) -> {
                net.minecraft.class_243 at = strikeAt != null ? strikeAt : groundAt(l, front(1.5, 0));
                Vfx.shockwave(l, at, P, 4.5);
                Vfx.groundCrack(l, at, 3.0, P);
                BossFx.slam(l, this, at, 3.0, 4f, 0.6);
                // Asks for 4 + 2 × phase scarabs, capped by the live count: in phase 2 with 5
                // alive that is min(8, 5) = 5. A count of 10 or more gives n ≤ 0, and summon()
                // then does nothing.
                summon(l, "scarab", Math.min(4 + 2 * phase(), 10 - count(l, "scarab")), 6.0);
            })
            .end((b, l, t, i) -> strikeAt = null));

        // Utility reads the cached guardianCount, which can lag the world by up to 20 ticks.
        out.add(BossAction.of("tomb_legion", 2.6, 1.50).phase(1).range(0, 32).cooldown(640)
            .weight(6).tags("summon").anyTarget().superArmor()
            .utility((b, t, c) -> guardianCount >= 3 ? 0f : 1.0f)
            .tick((b, l, t, at) -> {
                if (at == 6) Vfx.runeCircle(l, method_73189(), 7.0, P, 24, 0.04f, Vfx.Rune.GLYPH);
            })
            .hit((b, l, t, i) -> {
                // Calls 2 guardians, or 3 in phase 3, but never more than would bring the nearby
                // count past 3.
                summon(l, "tomb_guardian", Math.min(phase() >= 3 ? 3 : 2, 3 - count(l, "tomb_guardian")), 7.0);
                Vfx.heavyImpact(l, groundAt(l, front(2.0, 0)), P, 0.9);
            }));

        // Ankh ward: a timed shield that pulses damage and heals her if it holds to the end.
        out.add(BossAction.of("ankh_ward", 1.8, 0.90).range(0, 40).cooldown(600)
            .weight(6).tags("defensive").anyTarget()
            .utility((b, t, c) -> shield() > 0 ? 0f
                : method_6032() / method_6063() < 0.9f ? 1.2f : 0.5f)
            .tick((b, l, t, at) -> {
                // Rune circle at tick 2 ahead of the 0.90 s hit; the utility is 0 while any shield
                // is up, and higher below 90 percent health.
                if (at == 2) Vfx.runeCircle(l, method_73189(), 3.5, SUN, 20, 0.05f, Vfx.Rune.SOLAR);
            })
            .hit((b, l, t, i) -> {
                // Shield worth 12 percent of method_6063 (16 percent in phase 3) for 200 ticks;
                // ankhTicks starts the same 200-tick countdown that tickAnkh checks against the
                // shield.
                shield(method_6063() * (phase() >= 3 ? 0.16f : 0.12f), 200);
                Vfx.ward(l, method_73189(), 3.2, SUN, 200);
                ankhTicks = 200;
            }));
    }

    private void defineUltimates(List<BossAction> out) {
        // Solar burst over a wide area; only the shade patches or cover protect.
        out.add(BossAction.of("wrath_of_ra", 4.6, 2.60, 3.40).phase(2).range(0, 40)
            .cooldown(1000).weight(6).tags("aoe ultimate").anyTarget().superArmor()
            .telegraph(0.40, 2.60)
            .utility((b, t, c) -> c.engagedPlayers >= 2 ? 1.4f : 1.0f)
            .tick((b, l, t, at) -> {
                // At tick 8 the charge, circle and shade wards last 44 ticks, ending on the 2.60 s
                // burst (tick 52); the shade spots are chosen now and kept until the end callback.
                if (at == 8) {
                    Vfx.chargeUp(l, sunDisc(), SUN, 44);
                    Vfx.runeCircle(l, method_73189(), 14.0, SUN, 60, 0.03f, Vfx.Rune.SOLAR);
                    Vfx.telegraphCircle(l, method_73189(), 14.0, 44, SUN);
                    shade = shadePoints(l);
                    for (net.minecraft.class_243 s : shade) Vfx.ward(l, s, 2.2, SOUL, 44);
                }
            })
            .hit((b, l, t, i) -> {
                net.minecraft.class_243 at = method_73189();
                // Hit index 1 (3.40 s) is only the outward wave; index 0 is the burst itself.
                if (i == 1) { BossFx.wave(l, this, at, 16.0, 14, 22f, DUST, 1.2, true); return; }
                Vfx.nova(l, at, SUN, 14.0);
                Vfx.impactFrame(l, at, 32.0, 0xFFF4C0, 0.8f);
                Vfx.heavyImpact(l, at, SUN, 2.5);
                net.minecraft.class_243 sun = sunDisc();
                // Targets inside the 14-block, 6-high column are spared if they stand in a shade
                // patch or the sun disc has no line of sight to their eyes.
                for (net.minecraft.class_1309 e : column(l, at, 14.0, 6.0)) {
                    if (inShade(e) || !sees(l, sun, e)) {
                        Vfx.glint(l, e.method_33571(), SOUL.glow(), 0.8);
                        continue; // shaded, or behind cover: saved
                    }
                    if (hurt(l, e, 55f, false, true)) e.method_5639(6.0f);
                }
            })
            .end((b, l, t, i) -> shade = new net.minecraft.class_243[0]));

        // Meteors of sunfire falling in waves on the engaged players.
        out.add(BossAction.of("sunfall", 5.0, 1.50, 2.00, 2.50, 3.00, 3.50, 4.00)
            .phase(3).range(0, 40).cooldown(720).weight(7).tags("ranged aoe ultimate")
            .anyTarget().superArmor().telegraph(0.50, 4.00)
            .tick((b, l, t, at) -> {
                // Waves start on ticks 14, 24, ..., 64, six in all; each meteor lands 16 ticks
                // later, on ticks 30 to 80, which are the hit times 1.50 to 4.00 s whose callback
                // only flares the crook.
                if (at >= 14 && at <= 64 && (at - 14) % 10 == 0) {
                    // Up to four engaged players each get a meteor, aimed where they are going to be.
                    List<net.minecraft.class_243> pts = new ArrayList<>();
                    for (net.minecraft.class_3222 p : engaged()) {
                        // 1600 is 40 squared; players past the fourth or farther than 40 blocks
                        // get no meteor of their own.
                        if (pts.size() >= 4 || p.method_5858(this) >= 1600.0) continue;
                        pts.add(groundUnder(l, predict(p, 16)));
                    }
                    // Only when no engaged player qualified does the current target receive the
                    // aimed meteor.
                    if (pts.isEmpty() && t != null) pts.add(groundUnder(l, predict(t, 16)));
                    pts.add(near(l, method_73189(), 4.0, 12.0)); // plus one at random around her
                    for (net.minecraft.class_243 pt : pts) {
                        Vfx.telegraphCircle(l, pt, 2.6, 16, SUN);
                        // The meteor starts 2 blocks sideways at a random angle and 0.6 below the
                        // ceiling found within 14 blocks, but never less than 2 above the landing
                        // spot.
                        double h = ceilingAbove(l, pt, 14);
                        double a = field_5974.method_43058() * Math.PI * 2;
                        meteors.add(new Meteor(
                            pt.method_1031(Math.cos(a) * 2.0, Math.max(2, h - 0.6), Math.sin(a) * 2.0),
                            pt, field_6012 + 16, 16));
                    }
                }
            })
            .hit((b, l, t, i) -> Vfx.flare(l, crookTip(), SUN.glow(), 1.6, 5)));

        // Eclipse: four rotating beams, then a blast that spares only those right beside her.
        out.add(BossAction.of("eclipse", 8.0, 2.00, 3.00, 4.00, 5.00, 6.80)
            .phase(3).range(0, 60).cooldown(99999).weight(0)
            .tags("aoe ultimate").anyTarget().superArmor().lockFacing().telegraph(5.20, 6.80)
            .start((b, l, t, at) -> {
                // The flag goes up first so the animation controller switches to the eclipse look;
                // the 15 percent shield for 160 ticks is the ward whose loss eclipseTick detects.
                field_6011.method_12778(ECLIPSED, true);
                shield(method_6063() * 0.15f, 160);
                eclipseWardBroken = false;
                eclipseOffset = field_5974.method_43057() * 90f;
                eclipseSign = field_5974.method_43056() ? 1 : -1;
                for (net.minecraft.class_3222 p : engaged())
                    p.method_37222(new net.minecraft.class_1293(net.minecraft.class_1294.field_38092, 200, 0), this);
                Vfx.radialFlash(l, method_73189(), 40, 0x1A0C04, 0.6f);
                Vfx.runeCircle(l, method_73189(), 18.0, ECLIPSE, 160, -0.03f, Vfx.Rune.SOLAR);
            })
            .tick((b, l, t, at) -> eclipseTick(l, at))
            .hit((b, l, t, i) -> {
                net.minecraft.class_243 c = method_73189();
                // Hits 0 to 3 (2, 3, 4 and 5 s) are flashes only; hit 4 at 6.80 s, tick 136, is
                // the blast.
                if (i < 4) {
                    Vfx.flash(l, c, 24, 0xFF7A1A, 0.25f);
                    Vfx.shake(l, c, 24, 0.4, 6);
                    return;
                }
                Vfx.nova(l, c, ECLIPSE, 18.0);
                Vfx.impactFrame(l, c, 40, 0xFFF0C0, 1.0f);
                Vfx.heavyImpact(l, c, ECLIPSE, 3.0);
                float base = eclipseWardBroken ? 35f : 70f; // breaking the ward halves the blast
                // Column of radius 18 and height 8; anyone within 3.5 blocks horizontally is
                // skipped, and everyone else is shoved outward even if the damage did not land.
                for (net.minecraft.class_1309 e : column(l, c, 18.0, 8.0)) {
                    if (hDist(e.method_73189()) <= 3.5) continue; // those right beside her are spared
                    if (hurt(l, e, base, false, true)) e.method_5639(8.0f);
                    shove(e, flat(e.method_73189().method_1020(c)), 1.8, 0.5);
                }
            })
            .end((b, l, t, i) -> {
                // The flag is cleared on every end path; the stagger, oath suppression and buff
                // follow only when end receives -1 after the ward broke.
                field_6011.method_12778(ECLIPSED, false);
                if (i == -1 && eclipseWardBroken) {
                    // 100 ticks during which oathbound() returns early, so the guardians grant
                    // nothing.
                    extinguished = 100;
                    buff(100, 1.5f, 1.0f);
                    BossFx.staggerBurst(l, this);
                }
            }));
    }

    /** Cone cleave; returns the entities it damaged. */
    private List<net.minecraft.class_1309> cleave(net.minecraft.class_3218 l, double reach, float halfAngle,
                                                  float yawOffset, float base, double push) {
        // Uses the entities in the cone at yaw + yawOffset, 4.5 blocks high; lift grows with push,
        // e.g. push 0.6 gives 0.25 + 0.09 = 0.34.
        List<net.minecraft.class_1309> out = new ArrayList<>();
        for (net.minecraft.class_1309 e : inCone(l, method_73189(), method_36454() + yawOffset, halfAngle, reach, 4.5)) {
            if (hurt(l, e, base, false, true)) {
                shove(e, flat(e.method_73189().method_1020(method_73189())), push, 0.25 + push * 0.15);
                Vfx.impact(l, e.method_73189().method_1031(0, e.method_17682() * 0.5, 0), P, 0.7);
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Every entity in the circle has its guard broken, even if the damage then fails; lift is 0.3
     * + up × 0.2.
     */
    private void verdict(net.minecraft.class_3218 l, net.minecraft.class_243 at, double radius, float base,
                         double push, double up) {
        for (net.minecraft.class_1309 e : column(l, at, radius, 4.0)) {
            guardBreak(l, e);
            if (hurt(l, e, base, false, true)) {
                shove(e, flat(e.method_73189().method_1020(at)), push, 0.3 + up * 0.2);
            }
        }
    }

    /**
     * Aims reach blocks plus an advance toward the target: the gap beyond touching distance (both
     * half widths plus 0.6), clamped to 0..maxAdvance. With reach 3.2, max 1.75, her width 2.4, a
     * 0.6-wide target 5 away: 5 - 2.1 = 2.9, clamped to 1.75, so 4.95 blocks out.
     */
    private net.minecraft.class_243 lead(net.minecraft.class_3218 l, net.minecraft.@Nullable class_1309 t,
                                         double reach, double maxAdvance) {
        net.minecraft.class_243 dir = look();
        double adv = maxAdvance;
        if (t != null) {
            dir = flat(t.method_73189().method_1020(method_73189()));
            adv = class_3532.method_15350(hDist(t.method_73189())
                - (method_17681() * 0.5 + t.method_17681() * 0.5 + 0.6), 0.0, maxAdvance);
        }
        // Without a target the point lies reach + maxAdvance along her facing; in both cases it is
        // dropped to the floor.
        return groundAt(l, method_73189().method_1019(dir.method_1021(reach + adv)));
    }

    private void sandspear(net.minecraft.class_3218 l, net.minecraft.class_243 from, net.minecraft.class_243 aim) {
        // Direction scaled to 1.30, the speed that the lead time in sandspear_volley assumes;
        // damage goes through dmg() and the bolt carries a 40-tick effect.
        BossBolt.shoot(l, this, BossBolt.Style.SAND,
                from, aim.method_1020(from).method_1029().method_1021(1.30), dmg(12f))
            .aoe(1.2).effect(new net.minecraft.class_1293(net.minecraft.class_1294.field_5909, 40, 0));
    }

    private void spit(net.minecraft.class_3218 l, net.minecraft.class_243 from, net.minecraft.class_243 v) {
        // Unlike sandspear, the velocity comes in already scaled by the caller.
        BossBolt.shoot(l, this, BossBolt.Style.STAR,
                from, v, dmg(14f))
            .aoe(0.8).effect(new net.minecraft.class_1293(net.minecraft.class_1294.field_5899, 80, 1));
    }

    private void curse(net.minecraft.class_3218 l, net.minecraft.class_1309 v) {
        net.minecraft.class_243 from = crookTip();
        net.minecraft.class_243 eye = v.method_33571();
        // Ray from the crook tip to the victim's eyes against block shapes; any block hit ends the
        // curse at that point with no damage and no chain.
        net.minecraft.class_3965 r = l.method_17742(new net.minecraft.class_3959(from, eye,
            net.minecraft.class_3959.class_3960.field_17558, net.minecraft.class_3959.class_242.field_1348, this));
        if (r.method_17783() != net.minecraft.class_239.class_240.field_1333) {
            Vfx.beam(l, from, r.method_17784(), SOUL, 0.6, 6);
            Vfx.impact(l, r.method_17784(), SOUL, 0.6);
            return;
        }
        Vfx.beam(l, from, eye, SOUL, 0.6, 6);
        Vfx.flare(l, eye, SOUL.glow(), 2.8, 10);
        float base = 16f;
        // A victim using an item has that use stopped and takes 8 more damage, 24 instead of 16.
        if (v.method_6115()) {
            v.method_6021();
            base += 8f;
        }
        // Magic, piercing damage; the two lasting effects apply only if it landed.
        if (hurt(l, v, base, true, true)) {
            v.method_37222(new net.minecraft.class_1293(net.minecraft.class_1294.field_5920, 100, 1), this);
            v.method_37222(new net.minecraft.class_1293(net.minecraft.class_1294.field_5911, 120, 0), this);
        }
        // The chain starts only from phase 1; before that a single victim is cursed.
        if (phase() < 1) return;

        // Chain: the curse reaches players within 8 blocks of the first victim.
        List<net.minecraft.class_243> points = new ArrayList<>();
        points.add(from);
        points.add(eye);
        for (net.minecraft.class_3222 p : engaged()) {
            // points already holds the crook tip and the first victim, so the cap of 4 lets at
            // most two players be chained.
            if (points.size() >= 4) break;
            // Chained players must be within 8 blocks (squared 64) of the first victim and visible
            // from the victim's eyes.
            if (p == v || p.method_5858(v) > 8 * 8 || !sees(l, eye, p)) continue;
            points.add(p.method_33571());
            if (hurt(l, p, 10f, true, true)) p.method_37222(
                new net.minecraft.class_1293(net.minecraft.class_1294.field_5920, 60, 0), this);
        }
        // Chain lightning is drawn only if at least one player was chained.
        if (points.size() > 2) Vfx.chainLightning(l, points, SOUL);
    }

    private void obelisk(net.minecraft.class_3218 l, net.minecraft.class_243 p, Set<Integer> hit, boolean sound) {
        // Searches for a floor from 2 blocks above the spot down through 6 blocks; with none, the
        // segment does nothing.
        net.minecraft.class_243 g = floorBelow(l, p.method_1031(0, 2, 0), 5);
        if (g == null) return;
        Vfx.pillar(l, g, P, 2.5, 0.8);
        Vfx.shards(l, g, P.core(), 5, 0.45);
        if (sound)
            BossSounds.play(l, g, "boss.sekhmar.obelisk_fissure.hit", 1.2f, 1.1f);
        for (net.minecraft.class_1309 e : column(l, g, 1.1, 3.0)) {
            // The shared set returns false for ids already seen, so repeat contacts in the same
            // cast are skipped.
            if (!hit.add(e.method_5628())) continue;
            if (hurt(l, e, 18f, false, true)) {
                e.method_5762(0, 0.7, 0);
                e.field_6037 = true;
            }
        }
    }

    private void sunbeam(net.minecraft.class_3218 l, int at) {
        // Linear sweep over ticks 26 to 50: at tick 38, (38-26)/24 = 0.5 gives the centre yaw.
        float yaw = class_3532.method_16439((at - 26) / 24f, beamYaw0, beamYaw1);
        face(yaw);
        net.minecraft.class_243 from = crookBlade();
        net.minecraft.class_243 dir = net.minecraft.class_243.method_1030(beamPitch, yaw);
        // The beam stops at the first block within 24 blocks, so walls shorten it and shield
        // anyone behind them.
        net.minecraft.class_243 end = clipEnd(l, from, from.method_1019(dir.method_1021(24.0)));
        Vfx.beam(l, from, end, SUN, 0.8);
        // Ground cracks every fourth tick (26, 30, ..., 50), just short of the beam's end point.
        if ((at - 26) % 4 == 0) {
            net.minecraft.class_243 g = floorBelow(l, end.method_1020(dir.method_1021(0.4)), 6);
            if (g != null) Vfx.groundCrack(l, g, 1.2, SUN);
        }
        // Window index (at-26)/6 capped at 4: ticks 26-31 are 0, 32-37 are 1, ..., 44-49 are 3 and
        // tick 50 is 4, so a target can be burned at most five times.
        int window = Math.min(4, (at - 26) / 6);
        if (window != beamWindow) {
            beamWindow = window;
            beamHit.clear();
        }
        for (net.minecraft.class_1309 e : l.method_8390(net.minecraft.class_1309.class,
            new net.minecraft.class_238(from, end).method_1014(2.5),
            x -> foe(x) && touches(x, from, end, 1.0, 2.2))) {
            // Besides the once-per-window rule, the blade must see the target's eyes, so a low
            // wall blocks damage even inside the capsule.
            if (beamHit.contains(e.method_5628()) || !sees(l, from, e)) continue;
            beamHit.add(e.method_5628());
            if (hurt(l, e, 16f, false, true)) e.method_5639(4.0f);
        }
    }

    private void sunColumn(net.minecraft.class_3218 l, net.minecraft.class_243 p) {
        // The column runs up to the ceiling, at most 14 blocks, and its damage column uses the
        // same height.
        double h = ceilingAbove(l, p, 14);
        Vfx.beam(l, p.method_1031(0, h, 0), p, SUN, 1.8, 10);
        Vfx.pillar(l, p, SUN, h, 1.8);
        Vfx.heavyImpact(l, p, SUN, 0.6);
        for (net.minecraft.class_1309 e : column(l, p, 1.8, h))
            if (hurt(l, e, 26f, false, true)) e.method_5639(5.0f);
    }

    private net.minecraft.class_243[] shadePoints(net.minecraft.class_3218 l) {
        List<net.minecraft.class_243> out = new ArrayList<>();
        // Three directions 120 degrees apart, rotated by a random offset, one shade patch per
        // direction.
        double off = field_5974.method_43058() * Math.PI * 2;
        for (int k = 0; k < 3; k++) {
            double a = off + k * Math.PI * 2 / 3;
            // Tries radius 10, 9, 8, then 7 and keeps the first floor within 3 blocks of her
            // height with two free blocks on it; a direction with no such spot gets no patch, so
            // there can be fewer than three.
            for (double r = 10; r >= 7; r -= 1) {
                net.minecraft.class_243 g = floorBelow(l, new net.minecraft.class_243(
                    method_23317() + Math.cos(a) * r, method_23318() + 1.5,
                    method_23321() + Math.sin(a) * r), 5);
                if (g != null && Math.abs(g.field_1351 - method_23318()) < 3 && open(l, g)) {
                    out.add(g);
                    break;
                }
            }
        }
        return out.toArray(new net.minecraft.class_243[0]);
    }

    private boolean inShade(net.minecraft.class_1309 e) {
        // Only horizontal distance counts: within 2.2 blocks of any patch centre protects at any
        // height inside the blast column.
        for (net.minecraft.class_243 s : shade) {
            double dx = e.method_23317() - s.field_1352;
            double dz = e.method_23321() - s.field_1350;
            if (dx * dx + dz * dz <= 2.2 * 2.2) return true;
        }
        return false;
    }

    private void eclipseTick(net.minecraft.class_3218 l, int at) {
        // Checked every eclipse tick; the first tick with no shield left breaks the ward once, and
        // it stays broken for the rest of the move.
        if (!eclipseWardBroken && shield() <= 0) {
            eclipseWardBroken = true;
            Vfx.nova(l, chest(), SUN, 4.0);
        }
        net.minecraft.class_243 c = method_73189();
        // The four line telegraphs at tick 16 last 24 ticks, up to tick 40 when the beams start
        // turning.
        if (at == 16)
            for (int k = 0; k < 4; k++) Vfx.telegraphLine(l, c,
                net.minecraft.class_243.method_1030(0, eclipseOffset + k * 90), 20.0, 1.6, 24, ECLIPSE);
        if (at >= 40 && at <= 100) {
            // The beams turn 90 degrees over ticks 40 to 100; with four beams 90 apart they pass
            // over every direction once. At tick 70 the offset has moved 45 degrees in
            // eclipseSign's direction.
            float angle = eclipseOffset + eclipseSign * 90f * (at - 40) / 60f;
            net.minecraft.class_243 from = c.method_1031(0, 1, 0);
            net.minecraft.class_243[] ends = new net.minecraft.class_243[4];
            for (int k = 0; k < 4; k++) {
                ends[k] = clipEnd(l, from, from.method_1019(
                    net.minecraft.class_243.method_1030(0, angle + k * 90).method_1021(20.0)));
                Vfx.beam(l, from, ends[k], ECLIPSE, 1.0);
            }
            // Damage checks run on ticks 40, 45, ..., 100, 13 in all; beam visuals still draw
            // every tick.
            if ((at - 40) % 5 == 0) {
                for (net.minecraft.class_1309 e : column(l, c, 20.5, 3.5)) {
                    for (net.minecraft.class_243 end : ends) {
                        if (!touches(e, from, end, 1.3, 2.5)) continue;
                        if (hurt(l, e, 12f, true, true))
                            e.method_37222(new net.minecraft.class_1293(net.minecraft.class_1294.field_5920, 40, 0), this);
                        // break stops at the first beam touching the entity, so one check costs at
                        // most one hit.
                        break;
                    }
                }
            }
        }
        // The 36-tick charge and circle from tick 100 end at tick 136, the 6.80 s blast; the ward
        // marks the 3.5-block safe zone.
        if (at == 100) {
            Vfx.chargeUp(l, sunDisc(), ECLIPSE, 36);
            Vfx.telegraphCircle(l, c, 18.0, 36, ECLIPSE);
            Vfx.ward(l, c, 3.5, SOUL, 36);
        }
    }

    private int maxPits() {
        return phase() >= 3 ? 3 : 2;
    }

    // ---- minion helpers ----

    private void summon(net.minecraft.class_3218 l, String kind, int n, double radius) {
        // Does nothing for an unknown kind or when n ≤ 0, which happens when the capped count is
        // already full.
        net.minecraft.class_1299<RealmMob> type = RealmMobs.type(kind);
        if (n <= 0 || type == null) return;
        BossFx.summonMinions(l, this, type, n, radius, null,
            m -> Vfx.groundCrack(l, m.method_73189(), 1.6, P));
        // Raises the cached count by the number requested; the next scanMinions replaces it with
        // the counted value. Any kind other than "scarab" counts as a guardian.
        if (kind.equals("scarab")) scarabCount += n; else guardianCount += n;
    }

    private void spawnAt(net.minecraft.class_3218 l, String kind, net.minecraft.class_243 at) {
        // Spawns one mob at an exact point with a random yaw; used by the veil, which picks its
        // spots itself.
        net.minecraft.class_1299<RealmMob> type = RealmMobs.type(kind);
        if (type == null) return;
        RealmMob mob = type.method_5883(l, net.minecraft.class_3730.field_16471);
        if (mob == null) return;
        mob.method_5808(at.field_1352, at.field_1351, at.field_1350,
            field_5974.method_43057() * 360f, 0);
        // New mobs inherit her current target, when she has one.
        if (method_5968() != null) mob.method_5980(method_5968());
        l.method_8649(mob);
        Vfx.pillar(l, at, P, 2.5, 0.7);
        Vfx.smoke(l, at, P.smoke(), 6, 0.6, 1.0);
    }

    // ---- standing world effects ----

    @Override
    protected void method_5958(net.minecraft.class_3218 l) {
        // The base tick always runs; the hazards pause during the intro and once method_5805 is
        // false.
        super.method_5958(l);
        if (inIntro() || !method_5805()) return;
        tickSekhmar(l);
    }

    private void tickSekhmar(net.minecraft.class_3218 l) {
        BossFx.current(this);
        net.minecraft.class_1309 t = method_5968();
        boolean fighting = t != null;
        // fightOrigin is set only once, the first tick with a target and no home, and then stays
        // the arena centre.
        if (fighting && home() == null && fightOrigin == null) fightOrigin = method_73189();

        // Hazards do not step up while a phase transition move is still playing.
        BossAction move = currentMove();
        // A move counts as a phase transition when its anim name starts with "phase_".
        boolean transition = move != null && move.anim().startsWith("phase_");
        // Snaps to phase() when unset, when above it, or when below it outside a transition.
        // During a "phase_" move after a 1→2 change it stays at 1 until phaseBurst sets it or the
        // move ends.
        if (hazardLevel < 0 || hazardLevel > phase() || hazardLevel < phase() && !transition)
            hazardLevel = phase();
        // Suppression timers count down every tick, whether or not she has a target.
        if (shaftPause > 0) shaftPause--;
        if (extinguished > 0) extinguished--;

        // Pits, meteors, scorches and the ankh keep running without a target so they finish
        // cleanly; vents, shafts and veil below run only while fighting.
        tickPits(l);
        tickMeteors(l);
        tickScorches(l);
        tickAnkh(l);
        // scanMinions rebuilds the oath list before oathbound reads it, both every 20 ticks.
        if (field_6012 % 20 == 0) {
            scanMinions(l);
            oathbound(l);
        }
        if (fighting) {
            tickVents(l);
            tickShafts(l);
            tickVeil(l);
        }

        // Ambient embers for each hazard stage reached.
        if (hazardLevel >= 1 && field_6012 % 20 == 0) Vfx.embers(l, eyes(), SOUL.glow(), 2, 0.4);
        // Ambient embers add up per stage: stage 1 shows the eye embers, stage 2 adds the sun disc
        // and stage 3 adds the chest.
        if (hazardLevel >= 2 && field_6012 % 12 == 0) Vfx.embers(l, sunDisc(), SUN.glow(), 3, 0.9);
        if (hazardLevel >= 3 && field_6012 % 10 == 0) Vfx.embers(l, chest(), SUN.core(), 4, 1.6);

        // Track how long the target has been out of her line of sight; used by the move utilities.
        if (field_6012 % 5 == 0)
            losBlockedTicks = t != null && !sees(l, sunDisc(), t) ? losBlockedTicks + 5 : 0;
    }

    // --- gimmick: quicksand pits ---

    private void tickPits(net.minecraft.class_3218 l) {
        // An explicit iterator lets expired pits be removed during the pass.
        for (java.util.Iterator<Pit> it = pits.iterator(); it.hasNext(); ) {
            Pit p = it.next();
            p.age++;
            // A pit lives 160 ticks, eight seconds, unless a stagger or the cap removes it
            // earlier.
            if (p.age >= 20 * 8) { // they close on their own
                Vfx.smoke(l, p.c, P.smoke(), 8, 2.2, 1.4);
                it.remove();
                continue;
            }
            // Pulse ticks, every 20 ticks of a pit's age, deal the damage and play the ring and
            // smoke.
            boolean pulse = p.age % 20 == 0;
            for (net.minecraft.class_1309 e : column(l, p.c, 3.5, 3.0)) {
                double dx = p.c.field_1352 - e.method_23317();
                double dz = p.c.field_1350 - e.method_23321();
                double d = Math.sqrt(dx * dx + dz * dz);
                // Every fourth tick anyone farther than 0.3 from the centre is nudged 0.24 toward
                // it; inside 0.3 the pull stops, which also keeps d away from zero.
                if (p.age % 4 == 0 && d > 0.3) {
                    e.method_5762(dx / d * 0.24, 0, dz / d * 0.24);
                    e.field_6037 = true;
                }
                // A short 12-tick effect is refreshed every 5 ticks, so it lasts only while the
                // entity stays in the pit.
                if (p.age % 5 == 0) e.method_37222(
                    new net.minecraft.class_1293(net.minecraft.class_1294.field_5909, 12, 2), this);
                if (pulse) {
                    // The inner ring is 1.2 blocks plus half the entity's width; there a pulse
                    // deals 14 and a strong 20-tick effect, while farther out it deals 3.
                    if (d <= 1.2 + e.method_17681() * 0.5) {
                        hurt(l, e, 14f, true, false);
                        e.method_37222(new net.minecraft.class_1293(net.minecraft.class_1294.field_5909, 20, 4), this);
                    } else hurt(l, e, 3f, true, false); // lighter damage away from the centre
                }
            }
            if (pulse) {
                Vfx.ring(l, p.c, P.glow(), 3.5, 12);
                Vfx.smoke(l, p.c, P.smoke(), 4, 2.0, 1.2);
            }
        }
    }

    // --- gimmick: sunfall meteors ---

    private void tickMeteors(net.minecraft.class_3218 l) {
        // Landed meteors are collected and handled after the pass, so landMeteor never changes the
        // list being iterated.
        java.util.Iterator<Meteor> it = meteors.iterator();
        List<Meteor> landed = new ArrayList<>();
        while (it.hasNext()) {
            Meteor m = it.next();
            if (field_6012 >= m.land()) {
                it.remove();
                landed.add(m);
                continue;
            }
            // Flight progress from 0 to 1: with a life of 16 and 4 ticks to go, s = 1 - 4/16 =
            // 0.75, placing the trail three quarters of the way down.
            double s = 1.0 - (double) (m.land() - field_6012) / m.life();
            net.minecraft.class_243 vel = m.to().method_1020(m.from()).method_1021(1.0 / m.life());
            Vfx.meteorTrail(l, m.from().method_35590(m.to(), class_3532.method_15350(s, 0, 1)), vel, SUN);
        }
        for (Meteor m : landed) landMeteor(l, m);
    }

    private void landMeteor(net.minecraft.class_3218 l, Meteor m) {
        // Impact column of radius 2.6 and height 4; only entities damaged by the 34 get the extra
        // effect and the 0.4 upward kick.
        net.minecraft.class_243 at = m.to();
        Vfx.heavyImpact(l, at, SUN, 1.3);
        Vfx.groundCrack(l, at, 2.0, SUN);
        for (net.minecraft.class_1309 e : column(l, at, 2.6, 4.0)) {
            if (!hurt(l, e, 34f, false, true)) continue;
            e.method_5639(5.0f);
            e.method_5762(0, 0.4, 0);
            e.field_6037 = true;
        }
        // Each landing leaves a scorch that burns for the next 80 ticks.
        scorches.add(new Scorch(at, field_6012));
    }

    private void tickScorches(net.minecraft.class_3218 l) {
        java.util.Iterator<Scorch> it = scorches.iterator();
        while (it.hasNext()) {
            Scorch s = it.next();
            // Age comes from the world tick counter, so no per-scorch counter is needed.
            int age = field_6012 - s.born();
            // Scorches last 80 ticks: embers at ages 5, 15, ..., 75 and 4 damage at ages 10, 30,
            // 50 and 70.
            if (age >= 20 * 4) {
                it.remove();
                continue;
            }
            if (age % 10 == 5) Vfx.embers(l, s.at().method_1031(0, 0.2, 0), SUN.glow(), 3, 1.2);
            if (age % 20 == 10) for (net.minecraft.class_1309 e : column(l, s.at(), 2.0, 2.5))
                hurt(l, e, 4f, true, false);
        }
    }

    // --- gimmick: ankh ward upkeep ---

    private void tickAnkh(net.minecraft.class_3218 l) {
        // Idle unless a ward is running.
        if (ankhTicks <= 0) return;
        if (shield() <= 0) { // ward broken early: no heal at the end
            ankhTicks = 0;
            return;
        }
        ankhTicks--;
        // Damage pulses at 160, 120, 80 and 40 ticks remaining, four in all; zero is left out
        // because that tick pays the heal instead.
        if (ankhTicks > 0 && ankhTicks % 40 == 0) {
            Vfx.nova(l, method_73189(), SUN, 5.0);
            BossFx.slam(l, this, method_73189(), 5.0, 8f, 0.8);
        }
        // Reaching zero with the shield intact heals 4 percent of method_6063, e.g. 40 when it
        // returns 1000.
        if (ankhTicks == 0) {
            method_6025(method_6063() * 0.04f);
            Vfx.auraRing(l, method_73189(), SUN, 2.5);
        }
    }

    // --- minion upkeep ---

    private void scanMinions(net.minecraft.class_3218 l) {
        net.minecraft.class_1299<RealmMob> scarab = RealmMobs.type("scarab");
        net.minecraft.class_1299<RealmMob> guardian = RealmMobs.type("tomb_guardian");
        int s = 0, g = 0;
        oath.clear();
        // Counts living RealmMobs in her box grown by 32 blocks; guardians within 12 blocks
        // (squared 144) also join the oath list.
        for (RealmMob mob : l.method_8390(RealmMob.class,
            method_5829().method_1014(32.0), net.minecraft.class_1309::method_5805)) {
            if (mob.method_5864() == scarab) {
                s++;
                continue;
            }
            if (mob.method_5864() == guardian) {
                g++;
                if (mob.method_5858(this) <= 12.0 * 12.0) oath.add(mob);
            }
        }
        // Cached counts are replaced with what was counted, correcting any over-count from summon
        // or the veil.
        scarabCount = s;
        guardianCount = g;
    }

    private void oathbound(net.minecraft.class_3218 l) {
        // Drops oath members that died since the scan.
        oath.removeIf(g -> !g.method_5805());
        // Nearby guardians empower her unless the oath is suppressed.
        if (oath.isEmpty() || extinguished > 0) return;
        // Renewed every 20 ticks while at least one guardian stays within 12 blocks, and each
        // linked guardian gets a tether beam to her chest.
        buff(25, 0.8f, 1.0f);
        for (RealmMob g : oath) Vfx.beam(l, g.method_33571(), chest(), P, 0.25, 20);
    }

    // --- gimmick: soul vents ---

    private void tickVents(net.minecraft.class_3218 l) {
        // Pre-decrement: the vent telegraph fires on the tick the timer reaches zero, from hazard
        // stage 1 on.
        if (hazardLevel < 1 || --ventTimer > 0) return;
        // Interval 160 ticks at stage 1, 120 at stage 2 and 100 at stage 3, halved when enraged,
        // e.g. 50 at stage 3 enraged.
        int interval = hazardLevel >= 3 ? 100 : hazardLevel == 2 ? 120 : 160;
        ventTimer = enraged() ? interval / 2 : interval;
        net.minecraft.class_243[] vs = vents(l);
        // A random vent comes first; at stage 3 a second one erupts too.
        int first = field_5974.method_43048(4);
        int n = hazardLevel >= 3 ? 2 : 1;
        for (int k = 0; k < n; k++) {
            // Adding 2 modulo 4 picks the opposite offset: first = 3 with k = 1 gives index 1, so
            // (0, 10) opposite (0, -10).
            net.minecraft.class_243 v = vs[(first + k * 2) % 4]; // a second vent is the opposite one
            // A vent with no floor found is skipped.
            if (v == null) continue;
            Vfx.telegraphCircle(l, v, 2.5, 20, SOUL);
            // The burst fires 20 ticks after the 20-tick telegraph starts, exactly as it ends.
            schedule(20, () -> ventBurst(l, v));
        }
    }

    private void ventBurst(net.minecraft.class_3218 l, net.minecraft.class_243 v) {
        // Six-block pillar; the column damage covers 2.5 blocks of radius and 4 of height,
        // piercing, with a 60-tick effect on a hit.
        Vfx.pillar(l, v, SOUL, 6, 1.6);
        BossSounds.play(l, v, "boss.sekhmar.soul_curse.hit", 2f, 0.8f);
        for (net.minecraft.class_1309 e : column(l, v, 2.5, 4.0))
            if (hurt(l, e, 16f, true, true)) e.method_37222(
                new net.minecraft.class_1293(net.minecraft.class_1294.field_5920, 60, 0), this);
    }

    /** The four floor vents around the anchor, snapped to the actual floor under each. */
    private net.minecraft.class_243[] vents(net.minecraft.class_1937 l) {
        // Vents sit 10 blocks from the anchor along the four axes and move with it, so they follow
        // her when she has neither home nor fightOrigin.
        net.minecraft.class_243 a = anchor();
        net.minecraft.class_243[] out = new net.minecraft.class_243[4];
        for (int k = 0; k < 4; k++) {
            double x = a.field_1352 + VENTS[k][0];
            double z = a.field_1350 + VENTS[k][1];
            // Tests the block just under anchor height; when it has a collision shape the vent
            // stays at anchor height, otherwise a downward search from 2 blocks up runs 7 blocks
            // and may return null.
            net.minecraft.class_2338 floor = net.minecraft.class_2338.method_49637(x, a.field_1351 - 0.5, z);
            out[k] = !l.method_8320(floor).method_26220(l, floor).method_1110()
                ? new net.minecraft.class_243(x, a.field_1351, z)
                // No floor at anchor height: search downward from just above it.
                : floorBelow(l, new net.minecraft.class_243(x, a.field_1351 + 2.0, z), 6);
        }
        return out;
    }

    // --- gimmick: solar shafts ---

    private void tickShafts(net.minecraft.class_3218 l) {
        // No shafts below stage 2, then 2, or 3 at stage 3, with one more when enraged: stage 3
        // enraged wants 4.
        int want = hazardLevel < 2 ? 0 : (hazardLevel >= 3 ? 3 : 2) + (enraged() ? 1 : 0);
        // Any change in the wanted count rebuilds all shafts, evenly spaced from a new random
        // offset, and telegraphs them for 30 ticks.
        if (want != shafts.size()) {
            // Stage change: everyone finds out where the light is before it arrives.
            shafts.clear();
            double off = field_5974.method_43058() * Math.PI * 2;
            for (int k = 0; k < want; k++) shafts.add(new Shaft(off + k * Math.PI * 2 / want));
            // Matches the 30-tick telegraph so the first strike cannot come before players have
            // seen it.
            shaftGrace = 30;
            for (Shaft s : shafts) {
                net.minecraft.class_243 p = shaftPoint(l, s);
                if (p != null) Vfx.telegraphCircle(l, p, 1.6, 30, SUN);
            }
        }
        if (shafts.isEmpty()) return;
        // Radians per tick: at 0.020 a full lap takes about 314 ticks, at 0.012 about 524.
        double speed = hazardLevel >= 3 ? 0.020 : 0.012;
        for (Shaft s : shafts) s.angle += speed;
        if (shaftGrace > 0) {
            shaftGrace--;
            return;
        }
        // Strikes every 10 ticks, and only when no stagger pause is running.
        if (shaftPause > 0 || field_6012 % 10 != 0) return;
        for (Shaft s : shafts) {
            net.minecraft.class_243 p = shaftPoint(l, s);
            if (p == null) continue;
            double h = ceilingAbove(l, p, 14);
            Vfx.beam(l, p.method_1031(0, h, 0), p, SUN, 1.4, 12);
            Vfx.ring(l, p, SUN.glow(), 1.6, 10);
            // Shaft damage does not clear the damage cooldown that attacks reset through hurt's
            // pierce flag.
            for (net.minecraft.class_1309 e : column(l, p, 1.6, h))
                if (hurt(l, e, 6f, false, false)) e.method_5639(3.0f);
        }
    }

    /** Where a shaft stands now, snapped to floor. Null when there is no floor near the anchor's level. */
    private net.minecraft.@Nullable class_243 shaftPoint(net.minecraft.class_1937 l, Shaft s) {
        net.minecraft.class_243 a = anchor();
        // At stage 3 the radius swings between 5 and 9 as |sin(1.5 × angle)| moves; otherwise it
        // stays at 7.
        double r = hazardLevel >= 3 ? 5.0 + 4.0 * Math.abs(Math.sin(s.angle * 1.5)) : 7.0;
        net.minecraft.class_243 g = floorBelow(l, new net.minecraft.class_243(
            a.field_1352 + Math.cos(s.angle) * r, a.field_1351 + 1.5,
            a.field_1350 + Math.sin(s.angle) * r), 5);
        // Returns null when the floor found is 3 or more blocks off the anchor's height, so no
        // shaft strikes on terrain far below or above.
        return g != null && Math.abs(g.field_1351 - a.field_1351) < 3 ? g : null;
    }

    // --- gimmick: sand veil ---

    private void tickVeil(net.minecraft.class_3218 l) {
        // The veil exists only at hazard stage 3.
        if (hazardLevel < 3) return;
        veilTimer++;
        // A 200-tick vortex starts on veilTimer 1, 201, 401 and so on, so the visual is renewed as
        // each one ends.
        if (veilTimer % 200 == 1) Vfx.vortex(l, anchor(), 14.0, 8.0, P, 200);
        if (veilTimer % 20 == 0) for (net.minecraft.class_3222 p : engaged()) {
            // Every 20 ticks players within 12 blocks are left alone; farther players get a
            // 50-tick effect, 2 damage and a 0.3 pull toward her.
            if (p.method_5858(this) <= 12.0 * 12.0) continue;
            p.method_37222(new net.minecraft.class_1293(net.minecraft.class_1294.field_5919, 50, 0), this);
            hurt(l, p, 2f, true, false);
            net.minecraft.class_243 to = flat(method_73189().method_1020(p.method_73189()));
            p.method_5762(to.field_1352 * 0.3, 0.05, to.field_1350 * 0.3);
            p.field_6037 = true;
            Vfx.streaks(l, p.method_73189().method_1031(0, 1, 0), to.method_1021(3.0), P, 5);
        }
        // Reinforcements, while the veil lasts.
        if (veilTimer % 400 == 200 && scarabCount < 10) {
            // Reinforcements come on veilTimer 200, 600, 1000 and so on, two scarabs 9 to 11
            // blocks from the anchor, and only while the cached count is below 10.
            net.minecraft.class_243 a = anchor();
            for (int k = 0; k < 2; k++) spawnAt(l, "scarab", near(l, a, 9.0, 11.0));
            scarabCount += 2;
        }
    }

    // ---- hooks ----

    @Override
    protected void onPhaseChange(net.minecraft.class_3218 level, int phase) {
        BossFx.current(this);
        // A phase change always ends a burrow, so she cannot stay immune across it.
        burrowed = false;
        if (phase == 1) {
            schedule(10, () -> Vfx.shards(level, front(1.1, 4.2), GOLD, 14, 0.35));
            Vfx.chargeUp(level, eyes(), SOUL, 28);
        } else if (phase == 2) {
            Vfx.chargeUp(level, sunDisc(), SUN, 28);
            Vfx.runeCircle(level, method_73189(), 8.0, SUN, 60, 0.05f, Vfx.Rune.SOLAR);
            // Delays wrath_of_ra by 200 so it cannot fire right after entering phase 2.
            setCooldown("wrath_of_ra", 200);
        } else {
            // Seven ember bursts, 4 ticks apart, over ticks 0 to 24, at random heights along her
            // body.
            for (int k = 0; k < 7; k++) schedule(k * 4,
                () -> Vfx.embers(level, method_73189().method_1031(0, 1 + field_5974
                    .method_43058() * 2.8, 0), SUN.glow(), 6, 1.4));
            // Holds sunfall back for 160 on entering phase 3.
            setCooldown("sunfall", 160);
        }
    }

    @Override
    protected void phaseBurst(net.minecraft.class_3218 level, int phase) {
        BossFx.current(this);
        net.minecraft.class_243 at = method_73189();
        // Sets the hazard stage directly, ending the hold that tickSekhmar keeps during a
        // transition.
        hazardLevel = phase;
        if (phase == 1) {
            Vfx.nova(level, at, SOUL, 9.0);
            Vfx.heavyImpact(level, at, SOUL, 1.2);
            // Victims are collected before the slam so the 60-tick effect reaches the same 8-block
            // circle.
            List<net.minecraft.class_1309> hit = BossFx.victims(level, this, at, 8.0);
            BossFx.slam(level, this, at, 8.0, 10f, 1.6);
            for (net.minecraft.class_1309 e : hit) e.method_37222(
                new net.minecraft.class_1293(net.minecraft.class_1294.field_5920, 60, 0), this);
            // Phase 1 adds up to four scarabs without going past 10 live ones, and starts the vent
            // timer at 60 ticks.
            summon(level, "scarab", Math.min(4, 10 - count(level, "scarab")), 6.0);
            ventTimer = 60;
        } else if (phase == 2) {
            Vfx.nova(level, at, SUN, 11.0);
            Vfx.pillar(level, at, SUN, ceilingAbove(level, at, 14), 2.4);
            Vfx.heavyImpact(level, at, SUN, 1.6);
            List<net.minecraft.class_1309> hit = BossFx.victims(level, this, at, 10.0);
            BossFx.slam(level, this, at, 10.0, 14f, 1.8);
            // Phase 2 slams a 10-block circle, and everyone in it also gets method_5639(4.0f).
            for (net.minecraft.class_1309 e : hit) e.method_5639(4.0f);
        } else {
            Vfx.nova(level, at, SUN, 13.0);
            Vfx.impactFrame(level, at, 36, 0xFFE8A0, 0.9f);
            Vfx.heavyImpact(level, at, SUN, 2.2);
            BossFx.slam(level, this, at, 12.0, 18f, 2.0);
            // Phase 3 gives a 10 percent shield for 300 ticks, up to two guardians, and restarts
            // the veil schedule at 0.
            shield(method_6063() * 0.10f, 300);
            summon(level, "tomb_guardian", Math.min(2, 3 - count(level, "tomb_guardian")), 7.0);
            veilTimer = 0;
        }
    }

    @Override
    protected void onStagger(net.minecraft.class_3218 level) {
        // Staggering closes her pits and pauses the shafts.
        for (Pit p : pits) Vfx.smoke(level, p.c, P.smoke(), 10, 2.5, 1.6);
        // Stagger removes every pit at once, with smoke at each.
        pits.clear();
        // 60 ticks, three seconds, during which the shafts deal no damage.
        shaftPause = 20 * 3;
        Vfx.flash(level, method_73189(), 16, 0x3A2A10, 0.2f);
    }

    @Override
    protected void onEnrage(net.minecraft.class_3218 level) {
        Vfx.nova(level, method_73189(), SUN, 12.0);
    }

    @Override
    protected void desperation(net.minecraft.class_3218 level) {
        // Let a running phase transition finish before the eclipse starts.
        BossAction move = currentMove();
        // During a "phase_" move the eclipse waits for its remaining ticks plus 2, at least 2: a
        // 60-tick move at tick 50 waits 12.
        if (move != null && move.anim().startsWith("phase_"))
            schedule(Math.max(2, move.length() - actionTick() + 2), () -> {
                // Checks she is still alive when the delayed call runs, since she may have died in
                // between.
                if (method_5805()) forceAction(level, "eclipse");
            });
        else forceAction(level, "eclipse");
    }

    @Override
    protected void onIntroTick(net.minecraft.class_3218 level, int left) {
        // Elapsed intro ticks, counted up from the remaining count; events fire at 1, 30, 64, 84
        // and 112 of the 140.
        int e = introTicks() - left;
        net.minecraft.class_243 at = method_73189();
        if (e == 1) {
            Vfx.vortex(level, at, 4.0, 5.0, P, 70);
            Vfx.groundCrack(level, at, 5.0, P);
            Vfx.runeCircle(level, at, 6.0, P, 140, 0.02f, Vfx.Rune.GLYPH);
        }
        // Smoke rises 0.03 blocks per tick during the first 70 ticks, reaching about 2.3 blocks
        // up.
        if (e < 70 && e % 4 == 0)
            Vfx.smoke(level, at.method_1031(0, 0.3 + e * 0.03, 0), P.smoke(), 5, 1.8, 1.6);
        if (e == 30)
            for (net.minecraft.class_243 v : vents(level)) if (v != null) Vfx.pillar(level, v, SOUL, 4, 0.8);
        if (e == 64) {
            Vfx.shockwave(level, at, P, 5.0);
            BossFx.knockback(level, this, at, 6.0, 1.0);
        }
        if (e == 84) Vfx.flare(level, eyes(), SOUL.glow(), 1.4, 20);
        if (e == 112) {
            Vfx.pillar(level, at, SUN, ceilingAbove(level, at, 14), 2.0);
            Vfx.radialFlash(level, at, 40, 0xFFF4C0, 0.5f);
            Vfx.nova(level, at, P, 8.0);
        }
    }

    @Override
    protected void onDeathTick(net.minecraft.class_3218 level, int tick) {
        net.minecraft.class_243 at = method_73189();
        // Wisps at the head every 8 ticks up to tick 40, then single beats at 36, 44, 60 and 84.
        if (tick <= 40 && tick % 8 == 0) Vfx.wisps(level, front(0.9, 4.0), SOUL, 3);
        if (tick == 36) Vfx.heavyImpact(level, groundAt(level, front(1.5, 0)), P, 0.8);
        if (tick == 44) Vfx.shards(level, crookTip(), GOLD, 10, 0.3);
        // A last shaft of sunlight rising from her head.
        if (tick == 60) {
            net.minecraft.class_243 from = front(0.5, 4.2);
            Vfx.beam(level, from, from.method_1031(0, ceilingAbove(level, from, 14), 0), SUN, 0.6, 24);
        }
        if (tick == 84) Vfx.nova(level, at, ECLIPSE, 6.0);
        if (tick >= 100 && tick <= 150 && tick % 4 == 0) {
            // Smoke and ash sink from 4.2 blocks at tick 100 to the ground at tick 150: tick 125
            // puts them at 2.1.
            net.minecraft.class_243 p = at.method_1031(0, 4.2 * (1.0 - (tick - 100) / 50.0), 0);
            Vfx.smoke(level, p, P.smoke(), 5, 1.2, 1.6);
            Vfx.debris(level, p, Vfx.Debris.ASH, SAND_COLOR, 8, 0.2);
        }
        if (tick == 150) {
            Vfx.explosion(level, at.method_1031(0, 1, 0), P, 2.5);
            Vfx.wisps(level, at.method_1031(0, 1.5, 0), SOUL, 12, 3.0, 60);
            for (net.minecraft.class_243 v : vents(level)) if (v != null) Vfx.pillar(level, v, SOUL, 5, 0.9);
        }
    }

    @Override
    public boolean method_64397(net.minecraft.class_3218 l, net.minecraft.class_1282 source, float amount) {
        // While burrowed, any source outside the tag checked here is refused with false before the
        // base class handles it.
        if (burrowed && !source.method_48789(net.minecraft.class_8103.field_42242)) return false;
        return super.method_64397(l, source, amount);
    }

    @Override
    public void method_6078(net.minecraft.class_1282 source) {
        // Clears every hazard list and the ankh countdown before the base death handling, so no
        // pit, shaft, meteor, scorch or heal outlives her.
        burrowed = false;
        pits.clear();
        shafts.clear();
        meteors.clear();
        scorches.clear();
        oath.clear();
        ankhTicks = 0;
        super.method_6078(source);
    }

    // ---- sounds and presence ----

    @Override protected net.minecraft.class_3414 roarSound() { return SOUNDS.roar(); }
    @Override protected net.minecraft.class_3414 method_5994() { return SOUNDS.ambient(); }
    @Override protected net.minecraft.class_3414 method_6011(net.minecraft.class_1282 s) { return SOUNDS.hurt(); }
    @Override protected net.minecraft.class_3414 method_6002() { return SOUNDS.death(); }
    @Override protected void method_5693(net.minecraft.class_2945.class_9222 builder) {
        // Registers the eclipse flag with false as its default, after the base class's entries.
        super.method_5693(builder);
        builder.method_56912(ECLIPSED, false);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        // One looping aspect per phase, plus one for the eclipse.
        software.bernie.geckolib.animation.RawAnimation[] looks = {
            loopAnim("aspect_0"), loopAnim("aspect_1"), loopAnim("aspect_2"), loopAnim("aspect_3"),
            loopAnim("aspect_eclipse") };
        // Transitions take 28 ticks, except during her first 20 ticks, where they are 0 so the
        // first look appears without blending.
        controllers.add(new software.bernie.geckolib.animation.AnimationController<>("aspect", 28,
            test -> {
                test.controller().setTransitionTicks(field_6012 < 20 ? 0 : 28);
                // The eclipse flag overrides the phase: index 4 while it is set, otherwise phase()
                // clamped to 0..3.
                return test.setAndContinue(looks[field_6011.method_12789(ECLIPSED) ? 4
                    : class_3532.method_15340(phase(), 0, 3)]);
            }));
    }

    // ---- targeting and geometry ----

    private boolean foe(net.minecraft.class_1309 e) {
        // Every hit test uses this filter: it leaves out herself, dead entities, any MysticalBoss,
        // and players for whom method_68878 or method_7325 is true.
        return e != this && e.method_5805() && !(e instanceof MysticalBoss)
            && !(e instanceof net.minecraft.class_1657 p && (p.method_68878() || p.method_7325()));
    }

    private boolean alive(net.minecraft.@Nullable class_1309 e, double range) {
        // Compares squared distance, so range is in blocks: 30 accepts anything within 900
        // squared.
        return e != null && e.method_5805() && e.method_5858(this) <= range * range;
    }

    private boolean hurt(net.minecraft.class_3218 l, net.minecraft.class_1309 e, float base,
                         boolean magic, boolean pierce) {
        if (pierce) e.field_6008 = 0; // ignore invulnerability frames
        // magic picks the method_48815 source with her as both arguments, otherwise method_48812;
        // the amount goes through dmg(), and the result tells callers whether damage landed.
        net.minecraft.class_1282 src = magic
            ? method_48923().method_48815(this, this) : method_48923().method_48812(this);
        return e.method_64397(l, src, dmg(base));
    }

    private static void shove(net.minecraft.class_1309 e, net.minecraft.class_243 dir, double push, double up) {
        // Adds to the current velocity rather than replacing it, unlike the pounce and the wing
        // buffet's slam-down.
        e.method_5762(dir.field_1352 * push, up, dir.field_1350 * push);
        e.field_6037 = true;
    }

    /** Breaks a guard: players get the blocking item put on cooldown, and the item use stops. */
    private void guardBreak(net.minecraft.class_3218 l, net.minecraft.class_1309 e) {
        // A null item skips the whole break, so no cooldown and no stop of item use.
        net.minecraft.class_1799 s = e.method_62821();
        if (s == null) return;
        if (e instanceof net.minecraft.class_1657 p)
            p.method_7357().method_62835(s, 100);
        e.method_6021();
        net.minecraft.class_243 at = e.method_73189().method_1031(0, e.method_17682() * 0.6, 0);
        Vfx.shards(l, at, 0xFFFFFF, 10, 0.35);
        Vfx.glint(l, at, GOLD, 1.2);
    }

    private static boolean usingItem(net.minecraft.class_1309 e) {
        // Using an item counts only when the active item lacks the component tested here.
        return e.method_6115()
            && !e.method_6030().method_57826(net.minecraft.class_9334.field_56396);
    }

    private net.minecraft.@Nullable class_1309 punishTarget(net.minecraft.@Nullable class_1309 t, double range) {
        // Prefers the current target if it is using an item, then the first engaged player in
        // range who is, then the target itself, which may be null.
        if (t != null && usingItem(t)) return t;
        for (net.minecraft.class_3222 p : engaged())
            if (usingItem(p) && p.method_5858(this) <= range * range) return p;
        return t;
    }

    private boolean anyoneBehind(double range) {
        // The same 80 degree rear cone, 4 high, as tail_scourge.
        return !inCone(method_73183(), method_73189(),
            method_36454() + 180, 80, range, 4.0).isEmpty();
    }

    private int count(net.minecraft.class_3218 l, String kind) {
        // Queries the world directly for live mobs of the kind in the 32-block box, unlike the
        // cached counts, so summons are capped against the true number.
        net.minecraft.class_1299<RealmMob> type = RealmMobs.type(kind);
        return type == null ? 0 : l.method_18023(type,
            method_5829().method_1014(32.0), net.minecraft.class_1309::method_5805).size();
    }

    private net.minecraft.class_243 flat(net.minecraft.class_243 v) {
        net.minecraft.class_243 h = new net.minecraft.class_243(v.field_1352, 0, v.field_1350);
        // Returns the horizontal part made unit length; when it is practically zero (a point
        // straight above or below) it falls back to her facing instead of dividing by zero.
        return h.method_1027() < 1.0E-6 ? look() : h.method_1029();
    }

    /**
     * Horizontal distance from her feet; height is ignored.
     */
    private double hDist(net.minecraft.class_243 p) {
        double dx = p.field_1352 - method_23317();
        double dz = p.field_1350 - method_23321();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private float yawTo(net.minecraft.class_243 p) {
        // atan2 of dz and dx in degrees minus 90: a point due +z gives 0, one due +x gives -90.
        return (float) (class_3532.method_15349(p.field_1350 - method_23321(),
            p.field_1352 - method_23317()) * 57.2957763671875) - 90f;
    }

    private static float pitchTo(net.minecraft.class_243 from, net.minecraft.class_243 to) {
        net.minecraft.class_243 d = to.method_1020(from);
        // Negated so a target above gives a negative pitch: rising 1 over a horizontal run of 1
        // yields -45.
        return (float) -(class_3532.method_15349(d.field_1351, d.method_37267()) * 57.2957763671875);
    }

    private void face(float yaw) {
        // Writes the same yaw through all three setters so body, head and facing agree within the
        // tick.
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
    }

    /** Scans downward for the first standable block: the floor a point hovers over. */
    private static net.minecraft.@Nullable class_243 floorBelow(net.minecraft.class_1937 l,
                                                                net.minecraft.class_243 p, int drop) {
        // Starts at the block containing y + 0.5 and checks drop + 1 blocks down for an empty
        // block resting on one with a shape; the result keeps x and z and takes that empty block's
        // y.
        net.minecraft.class_2338.class_2339 m = net.minecraft.class_2338.method_49637(
            p.field_1352, p.field_1351 + 0.5, p.field_1350).method_25503();
        for (int i = 0; i <= drop; i++) {
            net.minecraft.class_2338 below = m.method_10074();
            if (l.method_8320(m).method_26220(l, m).method_1110()
                && !l.method_8320(below).method_26220(l, below).method_1110())
                return new net.minecraft.class_243(p.field_1352, m.method_10264(), p.field_1350);
            m.method_10100(0, -1, 0);
        }
        return null;
    }

    /** The same point, dropped to whatever floor is under it. Staying put on a miss. */
    private static net.minecraft.class_243 groundAt(net.minecraft.class_1937 l, net.minecraft.class_243 p) {
        // Searches 13 blocks down; on a miss the point stays as given, possibly in the air.
        net.minecraft.class_243 g = floorBelow(l, p, 12);
        return g != null ? g : p;
    }

    /** A point snapped to the floor under it, searching from no higher than 4 blocks above her. Stays put on a miss. */
    private net.minecraft.class_243 groundUnder(net.minecraft.class_1937 l, net.minecraft.class_243 p) {
        // Starts no higher than 4 above her, so a target flying 20 blocks up gets a spot on the
        // floor under them near her level; if that finds nothing, it searches again from the point
        // itself.
        net.minecraft.class_243 g = floorBelow(l,
            new net.minecraft.class_243(p.field_1352, Math.min(p.field_1351, method_23318() + 4), p.field_1350), 14);
        if (g == null) g = floorBelow(l, p, 14);
        return g != null ? g : p;
    }

    /** A point at a distance band from {@code center}, snapped to floor near the center's level. */
    private net.minecraft.class_243 near(net.minecraft.class_1937 l, net.minecraft.class_243 center,
                                         double minR, double maxR) {
        // Up to eight random spots in the ring, each needing a floor within 3 blocks of the
        // centre's height; if all fail, the centre dropped to the floor is returned.
        for (int i = 0; i < 8; i++) {
            double a = field_5974.method_43058() * Math.PI * 2;
            double r = minR + field_5974.method_43058() * (maxR - minR);
            net.minecraft.class_243 g = floorBelow(l, new net.minecraft.class_243(
                center.field_1352 + Math.cos(a) * r, center.field_1351 + 1.5,
                center.field_1350 + Math.sin(a) * r), 5);
            if (g != null && Math.abs(g.field_1351 - center.field_1351) < 3) return g;
        }
        return groundAt(l, center);
    }

    private static boolean open(net.minecraft.class_1937 l, net.minecraft.class_243 at) {
        // Both the block at the point and the one above it must have no collision shape, leaving
        // two free blocks of headroom.
        net.minecraft.class_2338 p = net.minecraft.class_2338.method_49637(at.field_1352, at.field_1351 + 0.1, at.field_1350);
        return l.method_8320(p).method_26220(l, p).method_1110()
            && l.method_8320(p.method_10084()).method_26220(l, p.method_10084()).method_1110();
    }

    private static double ceilingAbove(net.minecraft.class_1937 l, net.minecraft.class_243 p, int max) {
        // Scans up from the point's block for the first shape and returns the gap, at least 1:
        // from y 64.0 to a block at 70 gives 6. With none within max blocks, max itself is
        // returned.
        net.minecraft.class_2338.class_2339 m = net.minecraft.class_2338.method_49637(
            p.field_1352, p.field_1351 + 0.1, p.field_1350).method_25503();
        for (int i = 0; i < max; i++) {
            if (!l.method_8320(m).method_26220(l, m).method_1110())
                return Math.max(1.0, m.method_10264() - p.field_1351);
            m.method_10100(0, 1, 0);
        }
        return max;
    }

    private boolean sees(net.minecraft.class_1937 l, net.minecraft.class_243 from, net.minecraft.class_1309 e) {
        // True only if a block ray from the given point to the entity's eyes reaches it without
        // hitting any block.
        return l.method_17742(new net.minecraft.class_3959(from, e.method_33571(),
            net.minecraft.class_3959.class_3960.field_17558,
            net.minecraft.class_3959.class_242.field_1348, this)).method_17783()
            == net.minecraft.class_239.class_240.field_1333;
    }

    private net.minecraft.class_243 clipEnd(net.minecraft.class_1937 l, net.minecraft.class_243 from,
                                            net.minecraft.class_243 to) {
        // The end point is cut back to the first block hit, or kept when the ray reaches it.
        net.minecraft.class_3965 r = l.method_17742(new net.minecraft.class_3959(from, to,
            net.minecraft.class_3959.class_3960.field_17558,
            net.minecraft.class_3959.class_242.field_1348, this));
        return r.method_17783() == net.minecraft.class_239.class_240.field_1333 ? to : r.method_17784();
    }

    private List<net.minecraft.class_1309> column(net.minecraft.class_1937 l, net.minecraft.class_243 base,
                                                  double r, double h) {
        // A square box narrows the world query, then the filter keeps only entities whose centre
        // lies within r plus half their width horizontally.
        net.minecraft.class_238 box = new net.minecraft.class_238(base.field_1352 - r, base.field_1351 - 0.5,
            base.field_1350 - r, base.field_1352 + r, base.field_1351 + h, base.field_1350 + r);
        return l.method_8390(net.minecraft.class_1309.class, box, e -> {
            if (!foe(e)) return false;
            double dx = e.method_23317() - base.field_1352;
            double dz = e.method_23321() - base.field_1350;
            double rr = r + e.method_17681() * 0.5;
            return dx * dx + dz * dz <= rr * rr;
        });
    }

    private List<net.minecraft.class_1309> inLine(net.minecraft.class_1937 l, net.minecraft.class_243 from,
                                                  net.minecraft.class_243 dir, double len, double halfWidth, double h) {
        net.minecraft.class_243 d = flat(dir);
        net.minecraft.class_243 to = from.method_1019(d.method_1021(len));
        // The box spans the line's ends and is widened by halfWidth + 1 so entities overlapping
        // the edges are still queried.
        net.minecraft.class_238 box = new net.minecraft.class_238(
            Math.min(from.field_1352, to.field_1352), from.field_1351 - 1.0,
            Math.min(from.field_1350, to.field_1350), Math.max(from.field_1352, to.field_1352),
            from.field_1351 + h, Math.max(from.field_1350, to.field_1350)).method_1009(halfWidth + 1, 0, halfWidth + 1);
        return l.method_8390(net.minecraft.class_1309.class, box, e -> {
            if (!foe(e)) return false;
            double rx = e.method_23317() - from.field_1352;
            double rz = e.method_23321() - from.field_1350;
            // along is the dot product with the flat direction and perp the absolute cross
            // product; the line starts 0.5 behind its origin and stretches by half the entity's
            // width at the far end and sides.
            double along = rx * d.field_1352 + rz * d.field_1350;
            double perp = Math.abs(rx * d.field_1350 - rz * d.field_1352);
            return along >= -0.5 && along <= len + e.method_17681() * 0.5
                && perp <= halfWidth + e.method_17681() * 0.5;
        });
    }

    private List<net.minecraft.class_1309> inCone(net.minecraft.class_1937 l, net.minecraft.class_243 origin,
                                                  float yaw, float halfAngle, double range, double height) {
        net.minecraft.class_243 f = net.minecraft.class_243.method_1030(0f, yaw);
        // Searches a square one block wider than the range, from 1.5 below origin to height above
        // it.
        net.minecraft.class_238 box = new net.minecraft.class_238(origin.field_1352 - range - 1,
            origin.field_1351 - 1.5, origin.field_1350 - range - 1,
            origin.field_1352 + range + 1, origin.field_1351 + height, origin.field_1350 + range + 1);
        return l.method_8390(net.minecraft.class_1309.class, box, e -> {
            if (!foe(e)) return false;
            double dx = e.method_23317() - origin.field_1352;
            double dz = e.method_23321() - origin.field_1350;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > range + e.method_17681() * 0.5) return false;
            // Anything within 1.5 blocks counts no matter the angle, so a target inside her body
            // is never missed.
            if (d < 1.5) return true;
            double cos = (dx * f.field_1352 + dz * f.field_1350) / d;
            // Clamped before acos so rounding cannot push the cosine out of range and return NaN.
            return Math.toDegrees(Math.acos(class_3532.method_15350(cos, -1.0, 1.0))) <= halfAngle;
        });
    }

    /** Does this entity touch the capsule along from->to? */
    private static boolean touches(net.minecraft.class_1309 e, net.minecraft.class_243 from,
                                   net.minecraft.class_243 to, double radius, double vertical) {
        // Measures from the entity's mid-height to the nearest point on the segment.
        net.minecraft.class_243 d = to.method_1020(from);
        double len2 = d.method_1027();
        net.minecraft.class_243 c = e.method_73189().method_1031(0, e.method_17682() * 0.5, 0);
        // The projection is clamped to 0..1, and a near-zero segment falls back to its start.
        double s = len2 < 1.0E-6 ? 0 : class_3532.method_15350(c.method_1020(from).method_1026(d) / len2, 0.0, 1.0);
        net.minecraft.class_243 q = from.method_1019(d.method_1021(s));
        double dx = c.field_1352 - q.field_1352;
        double dz = c.field_1350 - q.field_1350;
        double r = radius + e.method_17681() * 0.5;
        // The horizontal gap must be within radius plus half the entity's width, and the height
        // gap within vertical.
        return dx * dx + dz * dz <= r * r && Math.abs(c.field_1351 - q.field_1351) <= vertical;
    }
}
