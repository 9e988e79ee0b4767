/*
 * Mycelord is a spore boss built on MysticalBoss: defineActions fills a list of BossAction entries
 * whose tick callbacks play wind-up visuals and whose hit callbacks deal damage, spawn spore
 * clouds, bolts, minions and root entities, or rot nearby ground. The burrow state ties several
 * methods together: the mycelial_network hit sets burrowed, ownCourse then takes over movement
 * each tick until it counts down to eruption, and method_64397 rejects damage for as long as
 * burrowed is positive. The cloud, rot and sacs helpers are shared by actions, phase changes and
 * the death sequence.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.talmemex.mysticalterrain.block.MysticalBlocks;
import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.List;

import net.minecraft.class_1259;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1295;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1669;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3481;
import net.minecraft.class_3532;

import org.jspecify.annotations.Nullable;

/**
 * Mycelord — a spore boss. He rots the ground into spore soil, fills the
 * area with poisonous spore clouds, summons sporelings and can burrow
 * toward his target before erupting beneath it.
 */
public class MycelordBoss extends MysticalBoss {

    /**
     * One sound set for the class, looked up by the same "mycelord" id the constructor passes to
     * the base class; each sound override reads from it.
     */
    private static final BossSounds SOUNDS = BossSounds.of("mycelord");
    /**
     * Colour palette shared by almost every Vfx call here; decay_touch is the exception and uses
     * SHADOW.
     */
    private static final Vfx.Palette P = Vfx.Palette.SPORE;

    /** Ticks left submerged as spore — invulnerable, tracking, then erupting. */
    private int burrowed;

    /**
     * The "mycelord" id passed here matches the one given to BossSounds.of, so keep the two in
     * step if it is renamed.
     */
    public MycelordBoss(class_1299<? extends class_1588> type, class_1937 level) {
        super(type, level, "mycelord", class_1259.class_1260.field_5780);
    }

    /**
     * Extra abilities are added to the list before the base five, so they come first in the list
     * order.
     */
    @Override
    protected void defineActions(List<BossAction> out) {
        // defineExtra appends straight into the same list; the base actions are added after it.
        defineExtra(out);
        out.add(BossAction.of("slam", 1.6, 0.8).range(0, 6).cooldown(36).weight(16)
                .tick((b, level, target, t) -> {
                    // Odd ticks from 5 to 13 give five gather pulses at 80% of body height before
                    // the slam lands.
                    if (t >= 5 && t <= 14 && t % 2 == 1)
                        Vfx.gather(level, b.method_73189().method_1031(0, b.method_17682() * 0.8, 0), P, 3, 8);
                })
                .hit((b, level, target, i) -> {
                    // The impact point is 2.5 blocks ahead along the current yaw, so the slam hits
                    // in front of the boss, not under it.
                    class_243 at = b.method_73189().method_1019(class_243.method_1030(0, b.method_36454()).method_1021(2.5));
                    Vfx.explosion(level, at.method_1031(0, 0.4, 0), P, 2.2);
                    Vfx.smoke(level, at, P.smoke(), 8, 1.8, 2.2);
                    BossFx.shockwave(level, b, at, 6, 14, 1.5);
                    level.method_65096(class_2398.field_28803, at.field_1352, at.field_1351 + 0.5, at.field_1350, 40, 2, 0.5, 2, 0.05);
                }));
        // anyTarget lets this fire without a specific victim, since the cloud is centred on the
        // boss itself.
        out.add(BossAction.of("spores", 2.0, 1.0).range(0, 14).cooldown(150).weight(12).anyTarget()
                .tick((b, level, target, t) -> {
                    // Even ticks 4 to 18 give eight gather pulses above the head; embers follow on
                    // ticks 21, 24, 27, 30 and 33.
                    if (t >= 4 && t <= 18 && t % 2 == 0)
                        Vfx.gather(level, b.method_73189().method_1031(0, b.method_17682() + 0.5, 0), P, 4.5, 10);
                    if (t > 20 && t < 34 && t % 3 == 0)
                        Vfx.embers(level, b.method_73189().method_1031(0, b.method_17682(), 0), P.core(), 10, 3.5);
                })
                .hit((b, level, target, i) -> {
                    // A radius 6.5 cloud lasting 160 ticks, matching the 6.5 ring drawn on the
                    // next line.
                    cloud(level, b.method_73189(), 6.5f, 160);
                    Vfx.ring(level, b.method_73189(), P.glow(), 6.5, 18);
                    Vfx.flare(level, b.method_73189().method_1031(0, b.method_17682(), 0), P.glow(), 6, 10);
                    Vfx.smoke(level, b.method_73189().method_1031(0, 2, 0), P.smoke(), 16, 4, 3);
                    Vfx.shake(level, b.method_73189(), 24, 0.35, 10);
                    level.method_65096(class_2398.field_22249, b.method_23317(), b.method_23318() + 5.5, b.method_23321(), 200, 4, 1.5, 4, 0.05);
                }));
        out.add(BossAction.of("sporelings", 2.5, 1.4).range(0, 30).cooldown(380).weight(7).anyTarget()
                .tick((b, level, target, t) -> {
                    // Flares at the back sacs on ticks 12 to 27 in steps of three, growing with t:
                    // at t=12 the size is 1.5+0.72=2.22, at t=27 it is 3.12.
                    if (t >= 10 && t <= 27 && t % 3 == 0)
                        Vfx.flare(level, sacs(), P.glow(), 1.5 + t * 0.06, 6);
                })
                .hit((b, level, target, i) -> {
                    Vfx.explosion(level, sacs(), P, 1.6);
                    // Minion count scales with phase(), so the count is three plus the current
                    // phase value.
                    BossFx.summonMinions(level, b, RealmMobs.type("sporeling"),
                            3 + phase(), 4, null, m -> {});
                }));
        // phase(1) keeps this out of the pool until the boss reaches phase 1.
        out.add(BossAction.of("spread", 2.2, 1.1).range(0, 22).cooldown(260).weight(10).phase(1).anyTarget()
                .tick((b, level, target, t) -> {
                    if (t >= 8 && t <= 21 && t % 3 == 0)
                        Vfx.gather(level, b.method_73189().method_1031(0, 1, 0), P, 3, 8);
                })
                .hit((b, level, target, i) -> {
                    // Converts ground within seven blocks before the cloud and rings, so the soil
                    // change and the visuals share one centre.
                    rot(level, 7);
                    Vfx.shockwave(level, b.method_73189(), P, 7);
                    for (int k = 1; k <= 3; k++) {       // successive blast rings
                        final int ring = k;
                        // The rings read method_73189() when the delay fires, so they follow the
                        // boss if it moves; delays 4, 8 and 12 give radii 3.5, 6 and 8.5.
                        schedule(k * 4, () -> Vfx.ring(level, method_73189(), P.glow(), 2.5 * ring + 1, 14));
                    }
                    Vfx.embers(level, b.method_73189(), P.core(), 30, 6);
                    cloud(level, b.method_73189(), 8f, 200);
                }));
        // A phase 2 action whose wind-up converges: the gather radius 8-t*0.2 shrinks from 8 at
        // t=0 to 2 at t=30.
        out.add(BossAction.of("burst", 3.0, 1.6).range(0, 14).cooldown(320).weight(12).phase(2).anyTarget()
                .tick((b, level, target, t) -> {
                    if (t < 31 && t % 2 == 0)
                        Vfx.gather(level, b.method_73189().method_1031(0, b.method_17682() * 0.8, 0), P, 8 - t * 0.2, 14);
                    if (t < 31 && t % 8 == 0)
                        Vfx.ring(level, b.method_73189(), P.glow(), 8 - t * 0.2, 9);
                })
                .hit((b, level, target, i) -> {
                    BossFx.shockwave(level, b, b.method_73189(), 9, 15, 2);
                    Vfx.explosion(level, b.method_73189().method_1031(0, b.method_17682() * 0.7, 0), P, 5);
                    Vfx.pillar(level, b.method_73189(), P, 14, 2);
                    // The angle step of pi/8 over sixteen bolts covers one full circle.
                    for (int k = 0; k < 16; k++) {   // ring of arcing spore bolts
                        double a = k * Math.PI / 8;
                        // Horizontal speed 0.55 and upward 0.6 launch each bolt outward and up so
                        // gravity 0.04 arcs it back down.
                        class_243 v = new class_243(Math.cos(a) * 0.55, 0.6, Math.sin(a) * 0.55);
                        BossBolt.shoot(level, b, BossBolt.Style.SPORE,
                                b.method_73189().method_1031(0, 5, 0), v, 8)
                                .gravity(0.04).aoe(2.2).effect(new class_1293(class_1294.field_5899, 80, 1))
                                .life(100);
                    }
                    level.method_65096(class_2398.field_28803, b.method_23317(), b.method_23318() + 5, b.method_23321(),
                            300, 3, 2, 3, 0.1);
                }));
    }

    /** Creates a lingering spore cloud entity at the position. */
    private void cloud(class_3218 level, class_243 at, float radius, int duration) {
        // Each call builds a new cloud owned by this boss; callers pick radius and duration, while
        // the two effects are fixed.
        class_1295 c = new class_1295(level, at.field_1352, at.field_1351, at.field_1350);
        c.method_5607(this);
        c.method_5603(radius);
        c.method_5604(duration);
        // The value is -radius/duration*0.4, e.g. 6.5 and 160 give -0.01625, which summed over 160
        // ticks comes to 40% of the starting radius.
        c.method_5596(-radius / duration * 0.4f);
        c.method_5595(10);
        c.method_5610(new class_1293(class_1294.field_5899, 80, 1));
        c.method_5610(new class_1293(class_1294.field_5916, 120, 0));
        // Nothing exists in the world until this spawn call, so every setting above has to come
        // before it.
        level.method_8649(c);
    }

    /** Worldrot: nearby dirt with air above turns to spore soil / mycelium. */
    private void rot(class_3218 level, int radius) {
        // The box spans from two blocks below to one above the boss's block and reaches radius
        // blocks sideways; with radius 7 that is 15x4x15 = 900 positions.
        class_2338 c = method_24515();
        for (class_2338 p : class_2338.method_10097(
                c.method_10069(-radius, -2, -radius), c.method_10069(radius, 1, radius))) {
            // Cuts the box down to a sphere by squared distance, avoiding a square root.
            if (p.method_10262(c) > radius * radius) continue;
            // A one-in-three random roll skips a block, leaving patchy rather than solid rot.
            if (method_59922().method_43048(3) == 0) continue;
            // Only blocks carrying the tag are converted, and only when the block above passes
            // method_26215, so buried blocks stay untouched.
            if (level.method_8320(p).method_26164(class_3481.field_29822)
                    && level.method_8320(p.method_10084()).method_26215()) {
                // A random boolean picks one of the two replacement blocks for each converted
                // position.
                level.method_8501(p, method_59922().method_43056() ? class_2246.field_10402.method_9564()
                        : MysticalBlocks.SPORE_SOIL.method_9564());
                level.method_65096(class_2398.field_11219, p.method_10263() + 0.5, p.method_10264() + 1.1,
                        p.method_10260() + 0.5, 3, 0.3, 0.1, 0.3, 0.0);
            }
        }
    }

    /**
     * A point 1.2 blocks behind the boss (the yaw vector scaled by -1.2) at half its height, used
     * by sporelings and the death sequence.
     */
    private class_243 sacs() {
        return method_73189().method_1019(class_243.method_1030(0, method_36454()).method_1021(-1.2))
                .method_1031(0, method_17682() * 0.5, 0);
    }

    @Override
    protected double preferredDistance() {
        // Distance the base class can use when positioning the boss against its target.
        return 4.5;
    }

    @Override
    protected float[] phaseThresholds() {
        // Two values in descending order, giving the phase steps that actions gate on through
        // .phase(1) and .phase(2).
        return new float[]{0.6f, 0.3f};
    }

    @Override
    protected void onPhaseChange(class_3218 level, int phase) {
        // Each phase change drops a smaller, shorter cloud (radius 5, 100 ticks) than the combat
        // actions use.
        cloud(level, method_73189(), 5f, 100); // Spore cloud
        Vfx.aura(level, method_73189(), P, 6);
        Vfx.smoke(level, method_73189().method_1031(0, 2, 0), P.smoke(), 14, 3, 2.5);
    }

    @Override
    public int introTicks() {
        return 120;
    }

    @Override
    protected void onIntroTick(class_3218 level, int left) {
        // left counts down through the 120 intro ticks; rings and embers pulse every 20 of them.
        if (left % 20 == 0) {
            Vfx.ring(level, method_73189(), P.glow(), 4, 18);
            Vfx.embers(level, method_73189().method_1031(0, 1, 0), P.core(), 12, 2.5);
        }
        // A single large flare when 30 ticks remain, marking the end of the intro.
        if (left == 30) Vfx.flare(level, method_73189().method_1031(0, method_17682(), 0), P.glow(), 7, 14);
        // Spore particles every third tick keep a steady haze throughout the intro.
        if (left % 3 == 0) {
            level.method_65096(class_2398.field_11219, method_23317(), method_23318() + 0.5, method_23321(), 20, 2, 0.3, 2, 0.02);
            level.method_65096(class_2398.field_28803, method_23317(), method_23318() + 2, method_23321(),
                    6, 2, 2, 2, 0.02);
        }
    }

    @Override
    public int deathTicks() {
        return 120;
    }

    /**
     * tick counts upward through the 120 death ticks; embers every 8 ticks stop before 100.
     */
    @Override
    protected void onDeathTick(class_3218 level, int tick) {
        if (tick % 8 == 0 && tick < 100)
            Vfx.embers(level, method_73189().method_1031(0, method_17682() * 0.6, 0), P.core(), 6, 2);
        // Gather at tick 50 pulls particles into the sacs ten ticks before the burst at 60.
        if (tick == 50) Vfx.gather(level, sacs(), P, 4, 20);
        if (tick == 60) {
            Vfx.explosion(level, method_73189().method_1031(0, method_17682() * 0.7, 0), P, 4);
            // The death cloud (radius 7, 160 ticks) is spawned like any other, so it can outlast
            // the 120-tick death sequence.
            cloud(level, method_73189(), 7f, 160);
            level.method_65096(class_2398.field_28803, method_23317(), method_23318() + 4, method_23321(),
                    400, 4, 3, 4, 0.1);
        }
        // Ambient particles every fifth tick cover the whole death sequence, including after the
        // burst.
        if (tick % 5 == 0)
            level.method_65096(class_2398.field_11219, method_23317(), method_23318() + 3, method_23321(), 10, 1.5, 2, 1.5, 0.02);
    }

    // ── sounds ──────────────────────────────────────────────────────────────
    @Override
    protected class_3414 method_5994() {
        // Each sound override returns from the shared SOUNDS set, so all of them resolve under the
        // mycelord id.
        return SOUNDS.ambient();
    }

    @Override
    protected class_3414 method_6011(class_1282 source) {
        return SOUNDS.hurt();
    }

    @Override
    protected class_3414 method_6002() {
        return SOUNDS.death();
    }

    @Override
    protected class_3414 roarSound() {
        return SOUNDS.roar();
    }

    // ── extra abilities ─────────────────────────────────────────────────────
    private void defineExtra(List<BossAction> out) {
        // Range 4 to 22 keeps this lobbed attack away from melee distance.
        out.add(BossAction.of("mushroom_bomb", 2.0, 1.0).range(4, 22).cooldown(110).weight(11)
                .tick((b, level, target, t) -> {
                    // A single flare and spark burst at t=10 signals the throw.
                    if (t == 10) {
                        Vfx.flare(level, b.method_73189().method_1031(0, b.method_17682(), 0), P.glow(), 2.5, 8);
                        Vfx.sparks(level, b.method_73189().method_1031(0, b.method_17682(), 0), P.core(), 10, 0.2, 0.2);
                    }
                })
                .hit((b, level, target, i) -> {
                    // The throw needs the target's position, so with no target nothing is thrown.
                    if (target == null) return;
                    // All three shrooms launch from six blocks above the boss.
                    class_243 from = b.method_73189().method_1031(0, 6, 0);
                    Vfx.flare(level, from, P.glow(), 3, 8);
                    Vfx.smoke(level, from, P.smoke(), 5, 0.8, 1.2);
                    for (int k = 0; k < 3; k++) { // the first shroom lands closest to the target
                        // The first aim point spreads by 0.5, the other two by 3.0, so one shroom
                        // lands near the target and two scatter.
                        class_243 aim = BossFx.around(level, b, target.method_73189(),
                                0, k == 0 ? 0.5 : 3.0);
                        class_243 d = aim.method_1020(from);
                        double g = 0.05;
                        int flight = 20;
                        BossBolt.shoot(level, b, BossBolt.Style.SPORE, from,
                                new class_243(d.field_1352 / flight, d.field_1351 / flight + 0.5 * g * flight, d.field_1350 / flight),
                                b.dmg(9))
                                .gravity(g).aoe(2.5)
                                .effect(new class_1293(class_1294.field_5899, 80, 1))
                                .life(flight * 3);
                    }
                }));

        // Roots
        out.add(BossAction.of("root_eruption", 2.2, 1.1).range(3, 20).cooldown(150).weight(10)
                .hit((b, level, target, i) -> {
                    // With no target the line follows the boss's facing instead.
                    class_243 d = target != null
                            ? target.method_73189().method_1020(b.method_73189())
                            : class_243.method_1030(0, b.method_36454());
                    // The Y part is dropped before normalising, so the roots run flat along the
                    // ground.
                    class_243 dir = new class_243(d.field_1352, 0, d.field_1350).method_1029();
                    float yaw = (float) class_3532.method_15349(dir.field_1350, dir.field_1352);
                    // Fourteen steps times two sides give 28 root points, from 3 to 3+13*1.2 =
                    // 18.6 blocks out.
                    for (int k = 0; k < 14; k++) {
                        for (int side = -1; side <= 1; side += 2) {
                            // The direction is rotated by pi/2 to get a perpendicular, and side
                            // times 0.9 puts each pair 1.8 blocks apart.
                            class_243 p = b.method_73189().method_1019(dir.method_1021(3 + k * 1.2))
                                    .method_1019(dir.method_1024(1.5707964F).method_1021(side * 0.9));
                            class_243 at = BossFx.ground(level, p.field_1352, p.field_1351, p.field_1350);
                            // Points where ground finds no surface are skipped, so the line can
                            // break over gaps.
                            if (at == null) continue;
                            // k is passed to each spawned entity, so its value grows step by step
                            // along the line.
                            level.method_8649(new class_1669(level,
                                    at.field_1352, at.field_1351, at.field_1350, yaw, k, b));
                            // Impact visuals run on one side only, delayed k+1 ticks so they sweep
                            // outward along the line.
                            if (side == 1) {
                                final class_243 fx = at;
                                schedule(k + 1, () -> {
                                    Vfx.impact(level, fx, P, 0.5);
                                    Vfx.shards(level, fx, P.smoke(), 4, 0.35);
                                });
                            }
                        }
                    }
                }));

        // Bloom
        out.add(BossAction.of("fungal_bloom", 2.4, 1.2).range(0, 30).cooldown(300).weight(8).anyTarget()
                .tick((b, level, target, t) -> {
                    if (t >= 6 && t <= 22 && t % 3 == 0)
                        Vfx.gather(level, b.method_73189().method_1031(0, b.method_17682(), 0), P, 5, 10);
                })
                .hit((b, level, target, i) -> {
                    // Five zones, each at an independent random spot from BossFx.around with
                    // arguments 4 and 12.
                    for (int k = 0; k < 5; k++) {
                        class_243 at = BossFx.around(level, b, b.method_73189(), 4, 12);
                        BossFx.zone(level, b, at, 2.4, 220, class_2398.field_22249, 1.5f,
                                new class_1293(class_1294.field_5899, 60, 0));
                        Vfx.explosion(level, at.method_1031(0, 0.5, 0), P, 1.1);
                        BossFx.pillar(level, at, 3, class_2398.field_28803, 2);
                    }
                }));

        // Decay
        out.add(BossAction.of("decay_touch", 1.6, 0.7).range(0, 6).cooldown(60).weight(12)
                .tick((b, level, target, t) -> {
                    if (t >= 4 && t <= 12 && t % 2 == 0) {
                        // The hand sits 50 degrees off the facing yaw, 2.2 blocks out and 3.5 up,
                        // where the decay gathers on even ticks 4 to 12.
                        class_243 hand = b.method_73189()
                                .method_1019(class_243.method_1030(0, b.method_36454() - 50).method_1021(2.2))
                                .method_1031(0, 3.5, 0);
                        Vfx.gather(level, hand, Vfx.Palette.SHADOW, 1.5, 6);
                    }
                })
                .hit((b, level, target, i) -> {
                    Vfx.swing(level, b.method_73189(), b.method_36454(), Vfx.Palette.SHADOW, 6);
                    Vfx.smoke(level, b.method_73189().method_1019(class_243.method_1030(0, b.method_36454()).method_1021(4)),
                            0x1A1420, 8, 1.5, 1.6);
                    // Melee and cone take the same 6 and 60 arguments, so the effect reaches the
                    // area the damage does; change them together.
                    BossFx.melee(level, b, 6, 60, b.dmg(12), 0.6);
                    BossFx.cone(level, b, 6, 60, e -> e.method_37222(
                            new class_1293(class_1294.field_5920, 100, 1), b));
                }));

        // Vortex
        out.add(BossAction.of("spore_vortex", 3.0, 1.0, 1.5, 2.0, 2.5).range(0, 16).cooldown(240).weight(9)
                .anyTarget()
                .tick((b, level, target, t) -> {
                    // Rings from t=16 to 56 every 5 ticks shrink by 16-(t-16)*0.2, from 16 down to
                    // 8.
                    if (t >= 16 && t <= 56 && t % 5 == 0)
                        Vfx.ring(level, b.method_73189(), P.glow(), 16 - (t - 16) * 0.2, 10);
                    if (t >= 16 && t <= 56) {
                        // The pull runs on every tick from 16 to 56, 41 ticks in total.
                        BossFx.pull(level, b, b.method_73189(), 16, 0.12);
                        double a = t * 0.4;
                        // Four spiral arms at radii 3, 6, 9 and 12, rising one block per arm and
                        // turning 0.4 radians each tick.
                        for (int k = 0; k < 4; k++) {
                            double r = 3 + k * 3;
                            level.method_65096(class_2398.field_28803,
                                    b.method_23317() + Math.cos(a + k) * r, b.method_23318() + 1 + k,
                                    b.method_23321() + Math.sin(a + k) * r, 4, 0.5, 0.5, 0.5, 0.01);
                        }
                    }
                })
                .hit((b, level, target, i) -> {
                    BossFx.effect(level, b, b.method_73189(), 16, new class_1293(class_1294.field_5899, 60, 1));
                    // Shockwave size 4+i grows with each successive hit.
                    Vfx.shockwave(level, b.method_73189(), P, 4 + i);
                    Vfx.embers(level, b.method_73189().method_1031(0, 2, 0), P.core(), 16, 5);
                }));

        // Burrow ability
        out.add(BossAction.of("mycelial_network", 2.0, 1.0).range(8, 30).cooldown(300).weight(8).phase(1)
                .hit((b, level, target, i) -> {
                    // Set true here and back to false at eruption in ownCourse; the two calls
                    // bracket the burrow.
                    method_5648(true);
                    // Thirty ticks of burrow; ownCourse counts this down and method_64397 rejects
                    // damage until it reaches zero.
                    burrowed = 30;
                    BossFx.burst(level, b.method_73189(), class_2398.field_11219, 80, 2, 0.1);
                    Vfx.explosion(level, b.method_73189().method_1031(0, 0.5, 0), P, 1.6);
                }));

        out.add(BossAction.of("rot_nova", 3.5, 2.0).range(0, 14).cooldown(380).weight(11).phase(2).anyTarget()
                .tick((b, level, target, t) -> {
                    // Gather radius 9-t*0.15 closes from 8.1 at t=6 to 3.3 at t=38, while flares
                    // from t=20 grow from 5 to 6.6.
                    if (t >= 6 && t < 40 && t % 2 == 0)
                        Vfx.gather(level, b.method_73189().method_1031(0, b.method_17682() * 0.6, 0), P,
                                9 - t * 0.15, 16);
                    if (t >= 20 && t < 40 && t % 4 == 0)
                        Vfx.flare(level, b.method_73189().method_1031(0, b.method_17682() * 0.6, 0), P.glow(),
                                3 + t * 0.1, 6);
                })
                .hit((b, level, target, i) -> {
                    Vfx.explosion(level, b.method_73189().method_1031(0, b.method_17682() * 0.6, 0), P, 6.5);
                    Vfx.pillar(level, b.method_73189(), P, 20, 2.6);
                    for (int k = 1; k <= 3; k++) { // successive blast rings
                        final int ring = k;
                        // Rings at delays 3, 6 and 9 with radii 6, 10 and 14, centred wherever the
                        // boss is when each fires.
                        schedule(k * 3, () -> Vfx.ring(level, method_73189(), P.glow(), 4 * ring + 2, 16));
                    }
                    BossFx.shockwave(level, b, b.method_73189(), 12, b.dmg(18), 2.2);
                    cloud(level, b.method_73189(), 8f, 160);
                    // Twenty bolts with an angle step of pi/10 cover one full circle.
                    for (int k = 0; k < 20; k++) {  // decaying spore ring
                        double a = k * Math.PI / 10;
                        BossBolt.shoot(level, b, BossBolt.Style.SPORE,
                                b.method_73189().method_1031(0, 5, 0),
                                new class_243(Math.cos(a) * 0.6, 0.45, Math.sin(a) * 0.6), b.dmg(8))
                                .gravity(0.04).aoe(2.0)
                                .effect(new class_1293(class_1294.field_5920, 60, 0))
                                .life(100);
                    }
                }));
    }

    @Override
    protected boolean ownCourse(class_3218 level, @Nullable class_1309 target) {
        // Returning false hands movement back to the base class whenever the boss is not burrowed.
        if (burrowed <= 0) return false;
        // Decrementing first means that from 30 the moving branch runs at values 29 to 7 (23
        // ticks), then 6 to 1 pause, and 0 erupts.
        burrowed--;
        method_5942().method_6340();
        // Tracking stops above six, so the last six ticks hold still and the eruption spot is
        // fixed before it lands.
        if (target != null && burrowed > 6) { // Move
            class_243 to = target.method_73189().method_1020(method_73189());
            class_243 step = new class_243(to.field_1352, 0, to.field_1350);
            // Horizontal steps are capped at 0.9 blocks, at most about 20.7 blocks over the 23
            // tracking ticks.
            if (step.method_1033() > 0.9) step = step.method_1029().method_1021(0.9);
            class_243 at = BossFx.ground(level, method_23317() + step.field_1352, method_23318(), method_23321() + step.field_1350);
            // Where no ground is found the boss stays put that tick rather than moving.
            if (at != null) method_5814(at.field_1352, at.field_1351, at.field_1350);
            level.method_65096(class_2398.field_11219, method_23317(), method_23318() + 0.2, method_23321(),
                    12, 0.8, 0.1, 0.8, 0.05);
            // Ring and shard marks every third tick leave a visible trail of the underground path.
            if (burrowed % 3 == 0) {
                Vfx.ring(level, method_73189(), P.glow(), 1.6, 12);
                Vfx.shards(level, method_73189(), P.smoke(), 3, 0.25);
            }
        }
        if (burrowed == 0) { // Erupt
            method_5648(false);
            Vfx.explosion(level, method_73189().method_1031(0, 1, 0), P, 2.8);
            Vfx.pillar(level, method_73189(), P, 10, 1.6);
            BossFx.shockwave(level, this, method_73189(), 5, dmg(12), 1.4);
            BossFx.launch(level, this, method_73189(), 5, 0.9);
            // Eruption chains into slam at once, so the boss strikes where it surfaced.
            forceAction(level, "slam");
        }
        // True tells the base class this tick's movement is handled, for every tick of the burrow.
        return true;
    }

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        // While burrowed, damage is refused outright and the base class never sees it.
        if (burrowed > 0) return false;
        return super.method_64397(level, source, amount);
    }
}
