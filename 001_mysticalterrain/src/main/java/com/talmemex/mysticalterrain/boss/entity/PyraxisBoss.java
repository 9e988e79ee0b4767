/*
 * Defines the Pyraxis boss: it registers fire-themed attack actions with the MysticalBoss base and
 * supplies its phase-change, intro, death-animation and sound hooks. Each action is a chain of
 * settings plus lambdas, where tick lambdas receive a tick counter t and hit lambdas a hit index
 * i. Two actions keep state in fields across their lambdas. The fissure stores a direction and an
 * origin at its hit, and its later ticks read them. The molten armor starts a countdown that the
 * damage override checks and method_6007 drains. The helpers front, erupt and scatterFire turn
 * positions into ground-level effects, damage and fire blocks.
 */
package com.talmemex.mysticalterrain.boss.entity;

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
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;

import org.jspecify.annotations.Nullable;

/**
 * Pyraxis, a magma boss.
 * Attacks: flame breath cone, meteor barrage, eruption fissures, a magma armor
 * that burns back, and summoned cinder imps.
 */
public class PyraxisBoss extends MysticalBoss {

    /**
     * Sound set looked up by the "pyraxis" key; the four sound overrides near the end all read
     * from it.
     */
    private static final BossSounds SOUNDS = BossSounds.of("pyraxis");

    /**
     * Flat unit direction of the current fissure; null until the fissure hit sets it, and the
     * fissure tick does nothing while it is null.
     */
    private @Nullable class_243 fissureDir;
    /**
     * Start point of the fissure, captured together with fissureDir at the hit; the tick
     * dereferences it without its own null check and relies on fissureDir being set at the same
     * moment.
     */
    private @Nullable class_243 fissureFrom;

    /**
     * Ticks left on the molten armor counter-burn: set to 160 by the armor action, drained by one
     * per method_6007 call, and the damage override only retaliates while it is above zero.
     */
    private int armored;

    public PyraxisBoss(class_1299<? extends class_1588> type, class_1937 level) {
        super(type, level, "pyraxis", class_1259.class_1260.field_5784);
    }

    @Override
    protected void defineActions(List<BossAction> out) {
        // The seven actions from defineExtra go into the list ahead of the five defined below.
        defineExtra(out);
        out.add(BossAction.of("swipe", 1.4, 0.6)
                .range(0, 5.5).cooldown(30).weight(16)
                .hit((b, level, target, i) -> {
                    // The cone call uses the same 5.5 reach and 75.0F angle as the melee strike,
                    // so the area struck is also set burning.
                    BossFx.melee(level, b, 5.5, 75.0F, 12.0F, 1.4);
                    BossFx.cone(level, b, 5.5, 75.0F, e -> e.method_5639(3.0F));
                    burstAtFront(level, 2.5, class_2398.field_11240, 30);
                }));

        out.add(BossAction.of("slam", 2.0, 0.9)
                .range(0, 6).cooldown(100).weight(10)
                .tick((b, level, target, t) -> {
                    // Charge-up particles on even ticks from 6 to 16, which is six gathers, placed
                    // 1.2 above the boss's height.
                    if (t >= 6 && t <= 16 && t % 2 == 0) {
                        Vfx.gather(level, b.method_73189().method_1031(0, b.method_17682() + 1.2, 0), Vfx.Palette.FIRE, 3.5, 10);
                    }
                })
                .hit((b, level, target, i) -> {
                    // Impact point 2.2 ahead, snapped to the ground by front when possible, so the
                    // explosion, shockwave and both rings share one centre.
                    class_243 at = front(2.2);
                    Vfx.explosion(level, at.method_1031(0, 0.5, 0), Vfx.Palette.FIRE, 2.6);
                    BossFx.shockwave(level, b, at, 6.5, 15.0F, 1.7);
                    BossFx.ring(level, at, 3.0, 24, class_2398.field_11239, 1);
                    BossFx.ring(level, at, 5.0, 32, class_2398.field_11240, 2);
                    // Up to six fires within 4; scatterFire skips spots that fail its air checks,
                    // so fewer may appear.
                    scatterFire(level, at, 4.0, 6);
                }));

        out.add(BossAction.of("meteor", 3.0, 1.0, 1.4, 1.8, 2.2, 2.6)
                .range(0, 32).cooldown(200).weight(9).anyTarget()
                .hit((b, level, target, i) -> {
                    // With no target, the barrage centres on the boss itself.
                    class_243 around = target != null ? target.method_73189() : b.method_73189();
                    // The first hit (i == 0) lands within 1.5 of the centre and later hits spread
                    // out to 5.0, so the opening meteor is the tightest.
                    class_243 at = BossFx.around(level, b, around, 0, i == 0 ? 1.5 : 5.0);
                    // Each meteor starts 22 above its landing spot with a random x and z offset
                    // between -3 and 3 (a draw of 0.25 gives 0.25 * 6 - 3 = -1.5) and moves with
                    // velocity (0, -1.1, 0).
                    BossBolt.shoot(level, b, BossBolt.Style.METEOR,
                                    at.method_1031((b.method_59922().method_43058() * 6) - 3, 22, (b.method_59922().method_43058() * 6) - 3),
                                    new class_243(0, -1.1, 0), 11.0F)
                            .aoe(2.8).fire().life(60);
                })
                .tick((b, level, target, t) -> {
                    // Head-level flame bursts fire on every third tick after tick 8, and fire
                    // pillars on every sixth tick after tick 12.
                    if (t > 8 && t % 3 == 0) {
                        BossFx.burst(level, b.method_73189().method_1031(0, b.method_17682() + 1.5, 0),
                                class_2398.field_11240, 12, 0.6, 0.12);
                    }
                    if (t > 12 && t % 6 == 0) {
                        Vfx.pillar(level, b.method_73189().method_1031(0, b.method_17682(), 0), Vfx.Palette.FIRE, 8.0, 0.8);
                    }
                }));

        out.add(BossAction.of("fissure", 2.2, 1.0)
                .range(3.5, 20).cooldown(150).weight(10).phase(1).lockFacing()
                .start((b, level, target, i) -> fissureDir = null)
                .hit((b, level, target, i) -> {
                    // Aims at the target if there is one, otherwise along the boss's yaw.
                    class_243 dir = target != null
                            ? target.method_73189().method_1020(b.method_73189())
                            : class_243.method_1030(0.0F, b.method_36454());
                    // Zeroing the vertical part before normalizing keeps the line flat, so a
                    // target above or below neither tilts nor shortens the steps.
                    fissureDir = new class_243(dir.field_1352, 0, dir.field_1350).method_1029();
                    fissureFrom = b.method_73189();
                })
                .tick((b, level, target, t) -> {
                    // Eruptions run for 14 ticks starting at t = 20, one per tick; step k lands
                    // 2.0 + 1.5k out, so k = 0 is at 2.0 and k = 13 at 21.5.
                    int k = t - 20;
                    if (fissureDir == null || k < 0 || k >= 14) return;
                    class_243 p = fissureFrom.method_1019(fissureDir.method_1021(2.0 + k * 1.5));
                    // Each step is moved onto the ground surface; a step with no ground found
                    // (null) is skipped.
                    class_243 g = BossFx.ground(level, p.field_1352, p.field_1351, p.field_1350);
                    if (g != null) erupt(level, g);
                }));

        out.add(BossAction.of("eruption", 3.5, 1.6)
                .range(0, 12).cooldown(280).weight(12).phase(2).anyTarget()
                .hit((b, level, target, i) -> {
                    BossFx.shockwave(level, b, b.method_73189(), 11.0, 17.0F, 2.4);
                    Vfx.explosion(level, b.method_73189().method_1031(0, 2, 0), Vfx.Palette.FIRE, 5.5);
                    Vfx.pillar(level, b.method_73189(), Vfx.Palette.FIRE, 18.0, 2.2);
                    // Every victim within 11 of the boss is set burning at 6.0, on top of the
                    // shockwave damage.
                    for (class_1309 e : BossFx.victims(level, b, b.method_73189(), 11.0))
                        e.method_5639(6.0F);
                    BossFx.burst(level, b.method_73189().method_1031(0, 2, 0), class_2398.field_11240, 200, 2.5, 0.35);
                    BossFx.burst(level, b.method_73189().method_1031(0, 2, 0), class_2398.field_11239, 60, 2.0, 0.5);
                    scatterFire(level, b.method_73189(), 10.0, 14);
                })
                .tick((b, level, target, t) -> {
                    // During the first 32 ticks the marker ring shrinks by 0.15 per tick: radius
                    // 6.0 at t = 0, 3.0 at t = 20, 1.35 at t = 31.
                    if (t < 32) {
                        BossFx.ring(level, b.method_73189().method_1031(0, 1, 0), 6.0 - t * 0.15, 12, class_2398.field_27783, 1);
                        if (t % 2 == 0) {
                            // The gather radius shrinks the same way from 7, reaching 2.5 at t =
                            // 30, the last even tick in the window.
                            Vfx.gather(level, b.method_73189().method_1031(0, b.method_17682() * 0.55, 0), Vfx.Palette.FIRE, 7 - t * 0.15, 14);
                        }
                        if (t % 8 == 0) {
                            Vfx.ring(level, b.method_73189(), Vfx.Palette.FIRE.glow(), 7 - t * 0.15, 8);
                        }
                    }
                }));
    }

    /**
     * Returns the point dist ahead along the yaw with pitch 0, moved to the ground when on a
     * class_3218 level where ground is found; otherwise it returns the raw point, so callers never
     * receive null.
     */
    private class_243 front(double dist) {
        class_243 f = class_243.method_1030(0.0F, method_36454()).method_1021(dist);
        class_243 p = this.method_73189().method_1019(f);
        var level = this.method_73183();
        class_243 g = level instanceof class_3218 sl ? BossFx.ground(sl, p.field_1352, p.field_1351, p.field_1350) : null;
        return g != null ? g : p;
    }

    private void burstAtFront(class_3218 level, double dist, class_2394 particle, int count) {
        // Particles sit 1.5 above the front point, with a spread of 1.2 horizontally and 0.6
        // vertically.
        class_243 p = front(dist).method_1031(0, 1.5, 0);
        level.method_65096(particle, p.field_1352, p.field_1351, p.field_1350, count, 1.2, 0.6, 1.2, 0.05);
    }

    /**
     * One fissure eruption: visuals, then 10 damage, burning and an upward push for each victim
     * within 1.8, and possibly a fire block at the spot.
     */
    private void erupt(class_3218 level, class_243 at) {
        Vfx.pillar(level, at, Vfx.Palette.FIRE, 3.5, 0.8);
        Vfx.impact(level, at, Vfx.Palette.FIRE, 0.6);
        level.method_65096(class_2398.field_11239, at.field_1352, at.field_1351 + 0.2, at.field_1350, 6, 0.3, 0.1, 0.3, 0.1);
        level.method_65096(class_2398.field_11240, at.field_1352, at.field_1351 + 0.5, at.field_1350, 20, 0.3, 1.2, 0.3, 0.05);
        level.method_65096(class_2398.field_11237, at.field_1352, at.field_1351 + 1.0, at.field_1350, 6, 0.3, 0.6, 0.3, 0.02);
        // Built once per eruption and shared by all victims, attributing the damage to the boss.
        class_1282 source = this.method_48923().method_48812(this);
        for (class_1309 e : BossFx.victims(level, this, at, 1.8)) {
            e.method_64397(level, source, 10.0F);
            e.method_5639(4.0F);
            e.method_5762(0, 0.7, 0);
            e.field_6037 = true;
        }
        var p = class_2338.method_49638(at);
        // The air check comes first, so the one-in-three roll is drawn only for an air position.
        if (level.method_8320(p).method_26215() && this.method_59922().method_43048(3) == 0) {
            level.method_8501(p, class_2246.field_10036.method_9564());
        }
    }

    /**
     * Tries count random spots between 1.0 and radius from center; a spot gets fire only if it is
     * air with a non-air block below, so fire rests on a surface, and failed spots are not
     * retried.
     */
    private void scatterFire(class_3218 level, class_243 center, double radius, int count) {
        for (int i = 0; i < count; i++) {
            class_243 at = BossFx.around(level, this, center, 1.0, radius);
            var p = class_2338.method_49638(at);
            if (level.method_8320(p).method_26215() && !level.method_8320(p.method_10074()).method_26215()) {
                level.method_8501(p, class_2246.field_10036.method_9564());
            }
        }
    }

    @Override
    protected void method_5958(class_3218 level) {
        // Base logic runs first; from phase 2 on, while alive, flame particles appear every 3
        // ticks and embers every 9, and since 9 is a multiple of 3 those ticks also pass the outer
        // check.
        super.method_5958(level);
        if (phase() >= 2 && this.field_6012 % 3 == 0 && this.method_5805()) {
            level.method_65096(class_2398.field_11240, this.method_23317(), this.method_23318() + this.method_17682() * 0.6, this.method_23321(), 6, 0.8, 1.2, 0.8, 0.02);
            if (this.field_6012 % 9 == 0) {
                Vfx.embers(level, this.method_73189().method_1031(0, this.method_17682() * 0.5, 0), Vfx.Palette.FIRE.core(), 6, 1.4);
            }
        }
    }

    @Override
    protected void onPhaseChange(class_3218 level, int phase) {
        // Summons 2 + phase cinder imps within 6, so phase 1 gives 3 and phase 2 gives 4; the
        // consumer does nothing to each minion.
        BossFx.summonMinions(level, this, RealmMobs.type("cinder_imp"), 2 + phase, 6.0, null, m -> {});
        BossFx.burst(level, this.method_73189().method_1031(0, 2.5, 0), class_2398.field_11240, 120, 1.5, 0.25);
        scatterFire(level, this.method_73189(), 7.0, 10);
    }

    @Override
    protected void onIntroTick(class_3218 level, int left) {
        // Low smoke and flame particles on each value of left divisible by 3; the ring and embers
        // only on multiples of 20.
        if (left % 3 == 0) {
            level.method_65096(class_2398.field_11239, this.method_23317(), this.method_23318() + 0.5, this.method_23321(), 6, 1.5, 0.2, 1.5, 0.1);
            level.method_65096(class_2398.field_11237, this.method_23317(), this.method_23318() + 1.0, this.method_23321(), 4, 1.2, 1.0, 1.2, 0.02);
        }
        if (left % 20 == 0) {
            Vfx.ring(level, this.method_73189(), Vfx.Palette.FIRE.glow(), 5.0, 18);
            Vfx.embers(level, this.method_73189().method_1031(0, 1, 0), Vfx.Palette.FIRE.core(), 14, 2.0);
        }
    }

    @Override
    protected void onDeathTick(class_3218 level, int tick) {
        // With deathTicks at 100, cracks appear every 5 ticks while tick < 80, at random points
        // across the body width and up to 80% of its height.
        if (tick % 5 == 0 && tick < deathTicks() - 20) {
            class_243 crack = this.method_73189().method_1031(
                    (method_59922().method_43058() - 0.5) * method_17681(),
                    method_59922().method_43058() * method_17682() * 0.8,
                    (method_59922().method_43058() - 0.5) * method_17681());
            Vfx.flare(level, crack, Vfx.Palette.FIRE.core(), 1.2, 6);
            Vfx.sparks(level, crack, Vfx.Palette.FIRE.glow(), 6, 0.25, 0.2);
        }
        if (tick % 4 == 0) {
            level.method_65096(class_2398.field_11239, this.method_23317(), this.method_23318() + 2, this.method_23321(), 4, 1.0, 1.5, 1.0, 0.1);
            level.method_65096(class_2398.field_11237, this.method_23317(), this.method_23318() + 2, this.method_23321(), 6, 1.0, 1.5, 1.0, 0.03);
        }
        // Fires once, at tick 98 when deathTicks is 100, two ticks before the end.
        if (tick == deathTicks() - 2) {
            BossFx.burst(level, this.method_73189().method_1031(0, 1, 0), class_2398.field_11239, 60, 1.5, 0.4);
        }
    }

    @Override
    protected float[] phaseThresholds() {
        return new float[]{0.66f, 0.33f};
    }

    @Override
    public int introTicks() {
        // The intro and the death animation both last 100; the death-tick checks above scale with
        // deathTicks.
        return 100;
    }

    @Override
    public int deathTicks() {
        return 100;
    }

    @Override
    protected class_3414 roarSound() {
        return SOUNDS.roar();
    }

    @Override
    protected class_3414 method_5994() {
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

    /**
     * Adds seven more actions; their damage amounts pass through b.dmg, and several are gated by
     * phase(1) or scale with phase().
     */
    private void defineExtra(List<BossAction> out) {
        // --- flame breath: a sweeping cone of fire ---
        out.add(BossAction.of("flame_breath", 2.5, 0.8, 1.2, 1.6, 2.0)
                .range(2, 11).cooldown(140).weight(11)
                .tick((b, level, target, t) -> {
                    // Breath visuals run on ticks 14 to 42, with sway sin(t * 0.2) * 14 added to
                    // the yaw; at t = 14 that is about 4.7, and the window covers just under one
                    // full sway.
                    if (t >= 14 && t <= 42) {
                        float sway = (float) Math.sin(t * 0.2) * 14f;
                        // The mouth sits 1.4 ahead and 4.1 up, and the stream is pitched 24
                        // downward.
                        class_243 mouth = b.method_73189().method_1019(class_243.method_1030(0.0F, b.method_36454()).method_1021(1.4)).method_1031(0, 4.1, 0);
                        class_243 dir = class_243.method_1030(24.0F, b.method_36454() + sway);
                        // Six puffs at steps of 1.7 (from 1.7 out to 10.2), with spread 0.15k
                        // growing to 0.9, so the stream widens with distance.
                        for (int k = 1; k <= 6; k++) {
                            class_243 p = mouth.method_1019(dir.method_1021(k * 1.7));
                            level.method_65096(class_2398.field_11240, p.field_1352, p.field_1351, p.field_1350, 5, 0.15 * k, 0.15 * k, 0.15 * k, 0.02);
                        }
                        if (t % 3 == 0) {
                            class_243 end = mouth.method_1019(dir.method_1021(10));
                            level.method_65096(class_2398.field_11239, end.field_1352, end.field_1351, end.field_1350, 2, 0.8, 0.3, 0.8, 0);
                        }
                    }
                })
                .hit((b, level, target, i) -> BossFx.cone(level, b, 11.0, 30.0F, e -> {
                    e.method_64397(level, b.method_48923().method_48812(b), b.dmg(5.0F));
                    e.method_5639(5.0F);
                })));

        // --- magma combo: cleave then stomp ---
        out.add(BossAction.of("magma_combo", 1.8, 0.45, 0.9, 1.4)
                .range(0, 5.5).cooldown(90).weight(12)
                .hit((b, level, target, i) -> {
                    // Hit indices 0 and 1 are melee cleaves; any later index is a stomp shockwave
                    // at the ground point 2.4 ahead, and every hit gets the front particles.
                    if (i < 2) {
                        BossFx.melee(level, b, 5.5, 70.0F, b.dmg(9.0F), 0.8);
                    } else {
                        class_243 at = front(2.4);
                        BossFx.shockwave(level, b, at, 4.5, b.dmg(15.0F), 1.8);
                        BossFx.burst(level, at, class_2398.field_11239, 20, 1.2, 0.2);
                    }
                    burstAtFront(level, 2.2, class_2398.field_11240, 20);
                }));

        // --- lava geysers around the target ---
        out.add(BossAction.of("lava_geyser", 2.4, 1.2)
                .range(0, 22).cooldown(200).weight(10).anyTarget()
                .hit((b, level, target, i) -> {
                    class_243 center = target != null ? target.method_73189() : b.method_73189();
                    // Strike count is 4 + phase(), so later phases raise more geysers; each strike
                    // hurts, ignites and launches victims within 1.9 of its point.
                    BossFx.strikesAround(level, b, center, 4 + phase(), 7.0, 1.8, 18, class_2398.field_11240, at -> {
                        BossFx.pillar(level, at, 7.0, class_2398.field_11240, 3);
                        BossFx.burst(level, at.method_1031(0, 1, 0), class_2398.field_11239, 14, 0.5, 0.3);
                        BossFx.hurt(level, b, at, 1.9, 12.0F, null);
                        for (class_1309 e : BossFx.victims(level, b, at, 1.9)) e.method_5639(4.0F);
                        BossFx.launch(level, b, at, 1.9, 1.1);
                    });
                }));

        // --- magma armor: burns attackers ---
        out.add(BossAction.of("molten_armor", 2.0, 1.0)
                .range(0, 40).cooldown(460).weight(7).anyTarget()
                .hit((b, level, target, i) -> {
                    // The armor countdown is set to the same 160 passed as buff's first argument.
                    buff(160, 0.5f, 1.0f);
                    armored = 160;
                    BossFx.burst(level, b.method_73189().method_1031(0, 2.5, 0), class_2398.field_11239, 40, 1.2, 0.3);
                }));

        // --- ember rain: arcing magma shards ---
        out.add(BossAction.of("ember_rain", 3.0, 1.0, 1.5, 2.0, 2.5)
                .range(0, 30).cooldown(220).weight(9).anyTarget()
                .hit((b, level, target, i) -> {
                    // Five shards per hit fly out 4.5 above the boss on a random heading, with
                    // horizontal speed between 0.35 and 0.8 and upward speed between 0.9 and 1.2;
                    // gravity 0.06 bends them into arcs.
                    for (int k = 0; k < 5; k++) {
                        double a = b.method_59922().method_43058() * Math.PI * 2;
                        double speed = 0.35 + b.method_59922().method_43058() * 0.45;
                        class_243 v = new class_243(Math.cos(a) * speed, 0.9 + b.method_59922().method_43058() * 0.3, Math.sin(a) * speed);
                        BossBolt.shoot(level, b, BossBolt.Style.METEOR, b.method_73189().method_1031(0, 4.5, 0), v, b.dmg(6.0F))
                                .gravity(0.06).aoe(1.7).fire().life(120);
                    }
                }));

        // --- hellfire ring: two expanding fire waves ---
        out.add(BossAction.of("hellfire_ring", 2.6, 1.3)
                .range(0, 14).cooldown(240).weight(10).phase(1).anyTarget()
                .hit((b, level, target, i) -> {
                    BossFx.wave(level, b, b.method_73189(), 16.0, 30, 13.0F, class_2398.field_11240, 1.0, true);
                    // The delayed lambda reads b.method_73189() only when it runs, so the second
                    // wave centres on where the boss stands after the delay of 14.
                    b.schedule(14, () -> BossFx.wave(level, b, b.method_73189(), 16.0, 30, 13.0F, class_2398.field_22246, 1.0, true));
                }));

        // --- quake march: walks forward, stomping shockwaves ---
        out.add(BossAction.of("quake_march", 2.8, 1.0, 1.6, 2.2)
                .range(0, 12).cooldown(200).weight(10).phase(1).lockFacing()
                .tick((b, level, target, t) -> {
                    // Between ticks 13 and 45, horizontal velocity is set each tick to 0.14 along
                    // the yaw, keeping the current vertical velocity.
                    if (t > 12 && t < 46) {
                        class_243 f = class_243.method_1030(0.0F, b.method_36454()).method_1021(0.14);
                        b.method_18800(f.field_1352, b.method_18798().field_1351, f.field_1350);
                    }
                })
                .hit((b, level, target, i) -> {
                    class_243 at = front(2.0);
                    // The shockwave radius grows with the hit index: 4.5, 5.5 and 6.5 for i = 0, 1
                    // and 2. The debris particles take the block under the impact point.
                    BossFx.shockwave(level, b, at, 4.5 + i, b.dmg(11.0F), 1.3);
                    level.method_65096(new class_2388(class_2398.field_11217,
                            level.method_8320(class_2338.method_49638(at).method_10074())), at.field_1352, at.field_1351 + 0.3, at.field_1350, 50, 2, 0.2, 2, 0.2);
                }));
    }

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        // Retaliation happens only when super reports the damage applied, the armor countdown is
        // running, and the source's attacker is a living entity within 8 blocks (squared distance
        // under 64).
        boolean hurt = super.method_64397(level, source, amount);
        if (hurt && armored > 0 && source.method_5529() instanceof class_1309 attacker
                && attacker.method_5858(this) < 64) {
            attacker.method_5639(4.0F);
            // The attacker is set burning and takes 3.0 damage from a source attributed to this
            // boss.
            attacker.method_64397(level, this.method_48923().method_48818(this), 3.0F);
            level.method_65096(class_2398.field_11239, attacker.method_23317(), attacker.method_23318() + 1, attacker.method_23321(), 6, 0.3, 0.5, 0.3, 0.1);
        }
        return hurt;
    }

    @Override
    public void method_6007() {
        super.method_6007();
        // The countdown drains here; particles show whenever the remaining count is a multiple of
        // 4, which is 40 times over a 160 countdown (159 down to 0).
        if (armored > 0) {
            armored--;
            if (armored % 4 == 0 && this.method_73183() instanceof class_3218 level) {
                level.method_65096(class_2398.field_11239, this.method_23317(), this.method_23318() + 2.5, this.method_23321(), 2, 0.9, 1.2, 0.9, 0);
            }
        }
    }
}
