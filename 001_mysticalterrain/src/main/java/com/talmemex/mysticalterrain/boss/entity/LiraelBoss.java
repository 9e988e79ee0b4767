/*
 * Defines a hovering boss on top of MysticalBoss, with its moves built as BossAction entries in
 * defineActions and defineExtra. Most entries set a range, cooldown, weight and sometimes a phase
 * gate, plus a tick callback for wind-up visuals and a hit callback that fires bolts, lays zones,
 * summons sprites or moves her. The blink moves share the blinking counter. blink_out hides her
 * and sets it, ownCourse counts it down and holds back normal movement, then places her near the
 * target and forces blink_in. Meanwhile the damage override turns hits away until the counter
 * reaches zero. The other overrides tune hovering, add ambient, intro, death and phase-change
 * particles, and pick sounds from the lirael set.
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
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1669;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;

import org.jspecify.annotations.Nullable;

/**
 * Lirael, queen of the fae. She hovers above the ground, fires fans of thorn bolts,
 * blinks around her target, plants thorn fangs and calls thorn sprites to her side.
 */
public class LiraelBoss extends MysticalBoss {

    /**
     * Roar, ambient, hurt and death sounds all come from this one set, keyed by the same "lirael"
     * string that the constructor passes up.
     */
    private static final BossSounds SOUNDS = BossSounds.of("lirael");

    /** Ticks left while she is hidden and invulnerable between blinks. */
    private int blinking;

    /**
     * Short alias for the shared fae palette, used by nearly every effect below for its core and
     * glow colours.
     */
    private static final Vfx.Palette FAE = Vfx.Palette.FAE;
    /**
     * Second palette, used only by the moonbeam column and the final death pillar.
     */
    private static final Vfx.Palette MOON = new Vfx.Palette(0xFFFFFF, 0xB8CCFF, 0x6070A0);

    /**
     * The type, level, name and boss-bar value are all handed to MysticalBoss unchanged; this
     * class adds no setup of its own.
     */
    public LiraelBoss(class_1299<? extends class_1588> type, class_1937 level) {
        super(type, level, "lirael", class_1259.class_1260.field_5788);
    }

    /** Point in front of her where the bolt charge gathers. */
    private class_243 tip() {
        // Starts from her base position, steps 0.6 forward along her current yaw and 0.4 to the
        // side along yaw plus 90 degrees, then rises 2.9. Because yaw is read on every call, the
        // gathering point turns as she turns.
        return method_73189().method_1019(class_243.method_1030(0.0F, method_36454()).method_1021(0.6))
                .method_1019(class_243.method_1030(0.0F, method_36454() + 90.0F).method_1021(-0.4))
                .method_1031(0.0, 2.9, 0.0);
    }

    /**
     * Fixed point 3.9 above her base, used as the origin for sprite, thorn, crown, moonbeam and
     * decree effects.
     */
    private class_243 crown() {
        return method_73189().method_1031(0.0, 3.9, 0.0);
    }

    /**
     * Both defineExtra and this method append to the same list, so the list ends with the seven
     * extra moves first and then these six.
     */
    @Override
    protected void defineActions(List<BossAction> out) {
        defineExtra(out);

        // Thorn bolts fanned in a cone; more bolts in later phases.
        out.add(BossAction.of("bolt", 1.2, 0.5).range(0.0, 26.0).cooldown(26).weight(16)
                .tick((b, level, target, t) -> {
                    // Wind-up particles on ticks 2, 4, 6 and 8 only; odd ticks and later ticks
                    // stay quiet.
                    if (t >= 2 && t <= 8 && t % 2 == 0) {
                        Vfx.gather(level, tip(), FAE, 1.4, 6);
                    }
                })
                .hit((b, level, target, i) -> {
                    if (target == null) return;
                    // Bolts leave from 2.6 above her base rather than from tip(), so the launch
                    // point sits lower than the gathered charge.
                    class_243 from = b.method_73189().method_1031(0.0, 2.6, 0.0);
                    Vfx.flare(level, from, FAE.core(), 1.6, 5);
                    Vfx.flare(level, from, FAE.glow(), 3.0, 8);
                    Vfx.sparks(level, from, FAE.glow(), 8, 0.3, 0.2);
                    class_243 aim = target.method_33571().method_1020(from).method_1029();
                    // Fan size grows with phase. With phase() 0 she fires 3 bolts, and each higher
                    // phase adds one.
                    int count = 3 + phase();
                    for (int k = 0; k < count; k++) {
                        // Centres the fan on the aim line. With count 3 the offsets are -9, 0 and
                        // 9 degrees; with count 4 they are -13.5, -4.5, 4.5 and 13.5.
                        float spread = (k - (count - 1) / 2.0F) * 9.0F;
                        // The constant converts degrees to radians before the aim vector is
                        // turned, and the result is scaled to speed 0.8. Every bolt then homes on
                        // the same target with strength 0.035.
                        class_243 v = aim.method_1024(spread * 0.017453292F).method_1021(0.8);
                        BossBolt.shoot(level, b, BossBolt.Style.THORN, from, v, 7.0F)
                                .homing(target, 0.035)
                                .effect(new class_1293(class_1294.field_5899, 60, 0));
                    }
                }));

        // Fairy charm: marks and slows the target and pulls them toward her.
        out.add(BossAction.of("charm", 2.0, 1.0).range(4.0, 22.0).cooldown(220).weight(8)
                .tick((b, level, target, t) -> {
                    // Gathers at a point 1.2 ahead of her along her yaw and 2.4 up, on even ticks
                    // from 6 to 18.
                    if (t >= 6 && t <= 19 && t % 2 == 0) {
                        Vfx.gather(level, b.method_73189()
                                .method_1019(class_243.method_1030(0.0F, b.method_36454()).method_1021(1.2))
                                .method_1031(0.0, 2.4, 0.0), FAE, 1.8, 8);
                    }
                })
                .hit((b, level, target, i) -> {
                    if (target == null) return;
                    Vfx.flare(level, target.method_33571(), FAE.glow(), 2.4, 10);
                    Vfx.embers(level, target.method_73189().method_1031(0.0, 1.0, 0.0), FAE.core(), 12, 0.8);
                    // Both effects name her as their source, so the charm's marks are tied to her.
                    target.method_37222(new class_1293(class_1294.field_5916, 140, 0), b);
                    target.method_37222(new class_1293(class_1294.field_5909, 80, 1), b);
                    // Direction runs from the target toward her, normalised and scaled to 1.4.
                    // Only the horizontal parts are used in the next line, with a fixed 0.4 upward
                    // kick. For example, a target 10 blocks due east of her gets pushed 1.4 west.
                    class_243 pull = b.method_73189().method_1020(target.method_73189()).method_1029().method_1021(1.4);
                    target.method_5762(pull.field_1352, 0.4, pull.field_1350);
                    // The same flag is set after every velocity change in this class, here and in
                    // queens_decree.
                    target.field_6037 = true;
                    BossFx.line(level, b.method_73189().method_1031(0.0, 2.4, 0.0), target.method_33571(),
                            class_2398.field_11201, 1.2);
                }));

        // Thorn sprites flit to her side.
        out.add(BossAction.of("sprites", 2.2, 1.2).range(0.0, 30.0).cooldown(420).weight(7)
                .anyTarget()
                .tick((b, level, target, t) -> {
                    // Ten gather pulses on even ticks 4 to 22. The flare grows with t, from 0.64
                    // at t=4 to 1.72 at t=22.
                    if (t >= 4 && t < 24 && t % 2 == 0) {
                        Vfx.gather(level, crown(), FAE, 3.0, 10);
                        Vfx.flare(level, crown(), FAE.core(), 0.4 + t * 0.06, 4);
                    }
                })
                .hit((b, level, target, i) -> {
                    Vfx.explosion(level, crown(), FAE, 1.8);
                    Vfx.embers(level, crown(), FAE.core(), 30, 2.5);
                    // Summons 2 + phase() sprites, one more than the bolt count's base minus one.
                    // The empty consumer means the summoned mobs get no extra setup.
                    BossFx.summonMinions(level, b, RealmMobs.type("thorn_sprite"), 2 + phase(), 4.0,
                            null, m -> { });
                }));

        // She vanishes, leaving petals behind…
        out.add(BossAction.of("blink_out", 1.0, 0.8).range(0.0, 30.0).cooldown(240).weight(8)
                .tick((b, level, target, t) -> {
                    // The gather radius shrinks by 0.1 per tick, from 2.6 at t=0 to 1.2 at t=14,
                    // so the petals draw inward before she vanishes.
                    if (t < 16 && t % 2 == 0) {
                        Vfx.gather(level, b.method_73189().method_1031(0.0, 1.7, 0.0), FAE, 2.6 - t * 0.1, 10);
                    }
                })
                .hit((b, level, target, i) -> {
                    Vfx.flare(level, b.method_73189().method_1031(0.0, 1.7, 0.0), 0xFFFFFF, 2.0, 4);
                    Vfx.flare(level, b.method_73189().method_1031(0.0, 1.7, 0.0), FAE.glow(), 4.0, 10);
                    Vfx.ring(level, b.method_73189(), FAE.glow(), 3.0, 12);
                    Vfx.smoke(level, b.method_73189().method_1031(0.0, 1.5, 0.0), 0xFFB8E0, 8, 1.0, 1.2);
                    BossFx.burst(level, b.method_73189().method_1031(0.0, 1.7, 0.0),
                            class_2398.field_43379, 80, 1.0, 0.1);
                    // Hides her here; only blink_in's hit calls method_5648(false) to undo it.
                    method_5648(true);
                    // ownCourse decrements this on each call and triggers the reappearance when it
                    // reaches zero.
                    blinking = 12; // invulnerable while she repositions
                }));

        // …and reappears near her target.
        out.add(BossAction.of("blink_in", 1.0, 0.1)
                .when((b, t) -> false)
                .anyTarget()
                .hit((b, level, target, i) -> {
                    // The blink_in entry's when always returns false, so it is never chosen
                    // normally; ownCourse starts it through forceAction once the counter reaches
                    // zero.
                    method_5648(false);
                    BossFx.burst(level, b.method_73189().method_1031(0.0, 1.7, 0.0),
                            class_2398.field_43379, 60, 1.0, 0.1);
                    Vfx.flare(level, b.method_73189().method_1031(0.0, 1.7, 0.0), FAE.glow(), 3.6, 10);
                    Vfx.ring(level, b.method_73189().method_1031(0.0, -1.4, 0.0), FAE.glow(), 2.6, 14);
                    Vfx.embers(level, b.method_73189().method_1031(0.0, 1.5, 0.0), FAE.core(), 16, 1.0);
                }));

        // Rising thorn fangs in rings around her.
        out.add(BossAction.of("thorns", 2.0, 0.9).range(0.0, 11.0).cooldown(150).weight(12)
                .phase(1).anyTarget()
                .tick((b, level, target, t) -> {
                    if (t >= 6 && t < 18 && t % 2 == 0) {
                        Vfx.gather(level, crown().method_1031(0.0, 0.8, 0.0), FAE, 2.5, 8);
                    }
                })
                .hit((b, level, target, i) -> {
                    // Three rings with staggered delays of 0, 4 and 8, so the fangs rise outward
                    // in waves. The outer ring is added only from phase 2 upward.
                    fangRing(level, 2.5, 8, 0);
                    fangRing(level, 4.5, 14, 4);
                    // This third ring of 20 fangs at radius 6.5 is what makes the move reach
                    // further in phase 2.
                    if (phase() >= 2) fangRing(level, 6.5, 20, 8);
                    class_243 ground = b.method_73189().method_1031(0.0, -1.5, 0.0);
                    Vfx.impact(level, ground, FAE, 1.2);
                    Vfx.ring(level, ground, FAE.glow(), 2.5, 10);
                    // The ground rings are scheduled with the same 4 and 8 tick delays as the fang
                    // rings, so each visual ring lines up with its wave.
                    b.schedule(4, () -> Vfx.ring(level, ground, FAE.glow(), 4.5, 12));
                    if (phase() >= 2) b.schedule(8,
                            () -> Vfx.ring(level, ground, FAE.core(), 6.5, 14));
                }));
    }

    /**
     * Places count fangs evenly on a circle around her current position; any spot where
     * BossFx.ground finds no ground is skipped.
     */
    private void fangRing(class_3218 level, double radius, int count, int delay) {
        for (int k = 0; k < count; k++) {
            // The step is a full turn divided by count: 8 fangs are 45 degrees apart and 14 are
            // about 25.7 degrees apart.
            double a = k * Math.PI * 2.0 / count;
            class_243 at = BossFx.ground(level, method_23317() + Math.cos(a) * radius, method_23318(),
                    method_23321() + Math.sin(a) * radius);
            if (at != null) {
                // The angle in radians is passed as the float argument, together with the delay,
                // and the boss herself is the final argument.
                level.method_8649(new class_1669(level, at.field_1352, at.field_1351, at.field_1350, (float) a, delay,
                        this));
            }
        }
    }

    /**
     * Returning true here replaces the normal course for that call; returning false lets
     * MysticalBoss move her as usual.
     */
    @Override
    protected boolean ownCourse(class_3218 level, @Nullable class_1309 target) {
        // With the counter at zero or below, nothing is taken over, so this costs nothing outside
        // a blink.
        if (blinking <= 0) return false;
        blinking--;
        // This branch runs once, on the call that brings the counter from 1 to 0. After blink_out
        // sets it to 12, that is the twelfth call.
        if (blinking == 0) {
            // Reappear near the target.
            class_243 center = target != null ? target.method_73189() : method_73189();
            class_243 at = BossFx.around(level, this, center, 6.0, 10.0);
            // hoverHeight() is added to the found spot's height, so she reappears at her hover
            // level (1.6 above it).
            method_5859(at.field_1352, at.field_1351 + hoverHeight(), at.field_1350);
            forceAction(level, "blink_in");
        }
        return true; // hidden: no normal movement while blinking
    }

    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        // While the counter is positive, any hit returns false without reaching the parent. From
        // the call that reaches zero onward she can be hurt, even before blink_in's hit runs.
        return blinking > 0 ? false : super.method_64397(level, source, amount);
    }

    // ---- flying shell ----

    @Override
    protected boolean hovers() {
        // Together with preferredDistance and hoverHeight, these values tune MysticalBoss's flying
        // movement: she keeps about 8 blocks away at a hover of 1.6.
        return true;
    }

    @Override
    protected double preferredDistance() {
        return 8.0;
    }

    @Override
    protected double hoverHeight() {
        return 1.6;
    }

    @Override
    protected void method_5958(class_3218 level) {
        // The parent tick runs first; the pollen below is only extra decoration layered on top.
        super.method_5958(level);
        // Pollen drifts around her everywhere she hovers.
        if (field_6012 % 6 == 0 && method_5805() && !method_5767()) {
            // Fires every 6 ticks of field_6012, and only while method_5805 is true and
            // method_5767 is false.
            level.method_65096(class_2398.field_43379, method_23317(), method_23318() + 0.3, method_23321(),
                    2, 0.4, 0.2, 0.4, 0.01);
        }
        // Embers every 14 ticks under the same two conditions, so both effects stop when either
        // check fails.
        if (field_6012 % 14 == 0 && method_5805() && !method_5767()) {
            Vfx.embers(level, method_73189().method_1031(0.0, 1.2, 0.0), FAE.core(), 3, 0.6);
        }
    }

    /**
     * Runs on each phase change with a fixed two sprites, unlike the sprites move, whose count
     * depends on phase.
     */
    @Override
    protected void onPhaseChange(class_3218 level, int phase) {
        BossFx.burst(level, method_73189().method_1031(0.0, 2.0, 0.0), class_2398.field_43379,
                150, 2.5, 0.15);
        Vfx.aura(level, method_73189().method_1031(0.0, -1.5, 0.0), FAE, 8.0);
        Vfx.embers(level, method_73189().method_1031(0.0, 2.0, 0.0), FAE.core(), 40, 3.0);
        // She calls her court: two thorn sprites join the fight.
        BossFx.summonMinions(level, this, RealmMobs.type("thorn_sprite"), 2, 4.0, null, m -> { });
    }

    @Override
    protected void onIntroTick(class_3218 level, int left) {
        // Pollen and a second particle every 3 ticks of the countdown, a ring and embers every 20,
        // and a single large gather when exactly 30 ticks are left.
        if (left % 3 == 0) {
            level.method_65096(class_2398.field_43379, method_23317(), method_23318() + 1.0, method_23321(),
                    10, 1.5, 1.2, 1.5, 0.02);
            level.method_65096(class_2398.field_11207, method_23317(), method_23318() + 2.0, method_23321(),
                    2, 1.0, 1.0, 1.0, 0.02);
        }
        if (left % 20 == 0) {
            Vfx.ring(level, method_73189().method_1031(0.0, -1.4, 0.0), FAE.glow(), 4.0, 20);
            Vfx.embers(level, method_73189().method_1031(0.0, 1.0, 0.0), FAE.core(), 16, 1.6);
        }
        if (left == 30) Vfx.gather(level, method_73189().method_1031(0.0, 2.0, 0.0), FAE, 4.0, 30);
    }

    @Override
    protected void onDeathTick(class_3218 level, int tick) {
        // Her pollen pours out as she falls.
        if (tick % 3 == 0) {
            level.method_65096(class_2398.field_43379, method_23317(), method_23318() + 1.5, method_23321(),
                    8, 0.8, 1.0, 0.8, 0.05);
        }
        // Embers and flares every 10 ticks, but only before the last 20 ticks. If deathTicks()
        // were 60, they would come at ticks 0, 10, 20 and 30.
        if (tick % 10 == 0 && tick < deathTicks() - 20) {
            Vfx.embers(level, method_73189().method_1031(0.0, 1.5, 0.0), FAE.core(), 8, 1.0);
            Vfx.flare(level, method_73189().method_1031(0.0, 2.2, 0.0), FAE.glow(), 1.6, 8);
        }
        // A one-time finale two ticks before the end, combining the moon pillar, smoke and a large
        // burst.
        if (tick == deathTicks() - 2) {
            Vfx.pillar(level, method_73189().method_1031(0.0, 1.0, 0.0), MOON, 16.0, 1.2);
            Vfx.smoke(level, method_73189().method_1031(0.0, 1.5, 0.0), 0xFFB8E0, 16, 1.6, 1.4);
            BossFx.burst(level, method_73189().method_1031(0.0, 1.5, 0.0), class_2398.field_43379,
                    200, 1.5, 0.2);
        }
    }

    @Override
    protected float[] phaseThresholds() {
        // Two entries, read by MysticalBoss to decide when phase() changes and onPhaseChange
        // fires.
        return new float[] { 0.66F, 0.33F };
    }

    @Override
    protected class_3414 roarSound() {
        return SOUNDS.roar();
    }

    protected class_3414 method_5994() {
        return SOUNDS.ambient();
    }

    protected class_3414 method_6011(class_1282 source) {
        return SOUNDS.hurt();
    }

    protected class_3414 method_6002() {
        return SOUNDS.death();
    }

    /** Additional forest moves. */
    private void defineExtra(List<BossAction> out) {
        // 1. Petal storm: a spinning ring of thorn bolts.
        out.add(BossAction.of("petal_storm", 2.5, 0.8, 1.2, 1.6, 2.0)
                .range(0.0, 24.0).cooldown(160).weight(11).anyTarget()
                .tick((b, level, target, t) -> {
                    // Five gather pulses, on ticks 0, 3, 6, 9 and 12.
                    if (t < 14 && t % 3 == 0) {
                        Vfx.gather(level, b.method_73189().method_1031(0.0, 2.2, 0.0), FAE, 3.0, 10);
                    }
                })
                .hit((b, level, target, i) -> {
                    // The origin is fixed for this hit. Bolts start 2.2 above her and fly outward
                    // with a slight downward drift of 0.05.
                    class_243 from = b.method_73189().method_1031(0.0, 2.2, 0.0);
                    Vfx.ring(level, from, FAE.glow(), 3.5, 10);
                    Vfx.flare(level, from, FAE.core(), 2.0, 6);
                    Vfx.smoke(level, from, 0xFFB8E0, 3, 1.2, 1.0);
                    for (int k = 0; k < 8; k++) {
                        // Eight bolts 45 degrees apart. Each hit index i turns the whole ring by
                        // 0.35 radians, so i=0 starts at 0 and i=2 at 0.7, filling the gaps
                        // between earlier volleys.
                        double a = k * Math.PI / 4.0 + i * 0.35;
                        BossBolt.shoot(level, b, BossBolt.Style.THORN, from,
                                new class_243(Math.cos(a) * 0.55, -0.05, Math.sin(a) * 0.55),
                                b.dmg(5.0F))
                                .life(70);
                    }
                }));

        // 2. Vine snare: roots claim a spot; anyone caught is slowed.
        out.add(BossAction.of("vine_snare", 1.8, 0.9).range(0.0, 18.0).cooldown(160).weight(10)
                .hit((b, level, target, i) -> {
                    if (target == null) return;
                    // The zone is placed at the target's position when the move hits, not where
                    // the target goes afterwards. Its strength-5 effect lasts only 30 ticks, so it
                    // has to be renewed to hold.
                    BossFx.zone(level, b, target.method_73189(), 2.6, 70,
                            new class_2388(class_2398.field_11217, class_2246.field_28681.method_9564()),
                            2.0F, new class_1293(class_1294.field_5909, 30, 5));
                    Vfx.swing(level, b.method_73189().method_1031(0.0, -1.2, 0.0), b.method_36454(), FAE, 4.0);
                    Vfx.impact(level, target.method_73189(),
                            new Vfx.Palette(0xE6FFB0, 0x6ED050, 0x3A5A2A), 1.0);
                    Vfx.shards(level, target.method_73189(), 0x5AA040, 10, 0.4);
                }));

        // 3. Fae dance: she darts to a random spot beside the target and strikes.
        out.add(BossAction.of("fae_dance", 2.4, 0.6, 1.2, 1.8).range(0.0, 14.0).cooldown(180)
                .weight(10)
                .hit((b, level, target, i) -> {
                    if (target == null) return;
                    // Random angle from her own random source, giving a point 2.5 blocks from the
                    // target in any direction.
                    double a = b.method_59922().method_43058() * Math.PI * 2.0;
                    class_243 at = BossFx.ground(level, target.method_23317() + Math.cos(a) * 2.5,
                            target.method_23318(), target.method_23321() + Math.sin(a) * 2.5);
                    // If no ground is found there she stays put, but the melee strike below still
                    // fires from where she is.
                    if (at != null) {
                        BossFx.burst(level, b.method_73189().method_1031(0.0, 1.5, 0.0),
                                class_2398.field_43379, 30, 0.6, 0.05);
                        class_243 was = b.method_73189().method_1031(0.0, 1.5, 0.0);
                        // She lands 0.5 above the found ground. The line then turns her fully
                        // (360) to face the target, so the melee arc points at it.
                        b.method_5859(at.field_1352, at.field_1351 + 0.5, at.field_1350);
                        b.faceTarget(target, 360.0F);
                        Vfx.beam(level, was, b.method_73189().method_1031(0.0, 1.5, 0.0), FAE, 0.4);
                        Vfx.flare(level, b.method_73189().method_1031(0.0, 1.5, 0.0), FAE.glow(), 2.6, 8);
                    }
                    // The arc is 3.8 long and 90 degrees wide, centred on her facing.
                    BossFx.melee(level, b, 3.8, 90.0F, b.dmg(8.0F), 0.8);
                }));

        // 4. Moonbeam: a marked column of pale light.
        out.add(BossAction.of("moonbeam", 3.0, 1.0, 1.5, 2.0, 2.5).range(0.0, 28.0).cooldown(200)
                .weight(10)
                .tick((b, level, target, t) -> {
                    if (t >= 8 && t < 56 && t % 4 == 0) {
                        Vfx.flare(level, crown(), MOON.core(), 1.2, 6);
                        Vfx.flare(level, crown(), MOON.glow(), 2.6, 8);
                    }
                })
                .hit((b, level, target, i) -> {
                    if (target == null) return;
                    Vfx.pillar(level, crown(), MOON, 8.0, 0.6);
                    // Drops the target's position to the ground so the column starts from the
                    // floor.
                    class_243 at = BossFx.ground(level, target.method_23317(), target.method_23318(),
                            target.method_23321());
                    // Uses the ground point if one was found, otherwise the target's own position.
                    // The lambda runs at p once the telegraph ends, and deals the damage there.
                    BossFx.telegraph(level, b, at != null ? at : target.method_73189(), 2.0, 14,
                            class_2398.field_11207, p -> {
                                BossFx.pillar(level, p, 14.0, class_2398.field_11207, 2);
                                Vfx.pillar(level, p, MOON, 16.0, 1.4);
                                Vfx.impact(level, p, MOON, 1.0);
                                BossFx.hurt(level, b, p, 2.0, 10.0F,
                                        new class_1293(class_1294.field_5912, 100, 0));
                            });
                }));

        // 5. Pollen haze: a lingering cloud around her while she slowly mends.
        out.add(BossAction.of("pollen_haze", 2.0, 1.0).range(0.0, 12.0).cooldown(260).weight(8)
                .anyTarget()
                .hit((b, level, target, i) -> {
                    // Lays a 7-radius zone centred on her own position, with 0 damage, so it only
                    // applies its effect.
                    BossFx.zone(level, b, b.method_73189(), 7.0, 100, class_2398.field_28803,
                            0.0F, new class_1293(class_1294.field_5916, 100, 0));
                    Vfx.smoke(level, b.method_73189().method_1031(0.0, 1.0, 0.0), 0xFFE890, 22, 4.5, 2.4);
                    Vfx.embers(level, b.method_73189().method_1031(0.0, 1.0, 0.0), 0xFFF0A0, 30, 4.0);
                    Vfx.ring(level, b.method_73189().method_1031(0.0, -1.4, 0.0), 0xFFE070, 7.0, 18);
                    BossFx.effect(level, b, b.method_73189(), 8.0,
                            new class_1293(class_1294.field_5911, 120, 0));
                    // Schedules five steps, at ticks 0, 20, 40, 60 and 80, which together span the
                    // 100-tick zone.
                    for (int t = 0; t < 100; t += 20) {
                        b.schedule(t, () -> {
                            // Each step passes 1% of method_6063 to method_6025. Across the five
                            // steps that adds up to 5%.
                            b.method_6025(b.method_6063() * 0.01F);
                            Vfx.embers(level, b.method_73189().method_1031(0.0, 1.5, 0.0), 0x9CFF9C, 8, 0.8);
                        });
                    }
                }));

        // 6. Thorn crown: a ring of homing thorn shards over her head.
        out.add(BossAction.of("thorn_crown", 2.2, 1.1).range(0.0, 26.0).cooldown(220).weight(10)
                .phase(1)
                .tick((b, level, target, t) -> {
                    if (t >= 4 && t < 21 && t % 2 == 0) {
                        Vfx.gather(level, crown(), FAE, 2.4, 8);
                    }
                })
                .hit((b, level, target, i) -> {
                    Vfx.flare(level, crown(), 0xFFFFFF, 1.6, 4);
                    Vfx.ring(level, b.method_73189().method_1031(0.0, 3.2, 0.0), FAE.glow(), 2.5, 10);
                    Vfx.sparks(level, crown(), FAE.glow(), 16, 0.4, 0.22);
                    // Ten shards at 36-degree steps (π/5 radians), forming a full circle.
                    for (int k = 0; k < 10; k++) {
                        double a = k * Math.PI / 5.0;
                        // Each shard starts 2 blocks out from her centre at height 3.2, then
                        // drifts outward by 0.15 and upward by 0.25 before homing at 0.06.
                        class_243 from = b.method_73189().method_1031(
                                Math.cos(a) * 2.0, 3.2, Math.sin(a) * 2.0);
                        BossBolt.shoot(level, b, BossBolt.Style.THORN, from,
                                new class_243(Math.cos(a) * 0.15, 0.25, Math.sin(a) * 0.15),
                                b.dmg(6.0F))
                                .homing(target, 0.06)
                                .effect(new class_1293(class_1294.field_5899, 60, 0))
                                .life(120);
                    }
                }));

        // 7. Queen's decree: everyone nearby is lifted, then slammed down.
        out.add(BossAction.of("queens_decree", 3.0, 1.5).range(0.0, 20.0).cooldown(340).weight(9)
                .phase(2).anyTarget()
                .tick((b, level, target, t) -> {
                    if (t >= 4 && t < 28 && t % 2 == 0) {
                        Vfx.gather(level, crown().method_1031(0.0, 1.5, 0.0), FAE, 4.5, 14);
                        Vfx.flare(level, crown().method_1031(0.0, 1.5, 0.0), FAE.core(), 0.5 + t * 0.07, 4);
                    }
                })
                .hit((b, level, target, i) -> {
                    // The list is taken once when the move hits, and the same entities are reused
                    // by the scheduled slam.
                    List<class_1309> subjects = BossFx.victims(level, b, b.method_73189(), 20.0);
                    for (class_1309 e : subjects) {
                        // The effect lasts 24 ticks, ending just before the slam 26 ticks later;
                        // the slam also removes it explicitly.
                        e.method_37222(new class_1293(class_1294.field_5902, 24, 2), b);
                        Vfx.pillar(level, e.method_73189(), FAE, 3.0, 0.8);
                    }
                    Vfx.explosion(level, b.method_73189().method_1031(0.0, -0.5, 0.0), FAE, 3.5);
                    Vfx.screen(level, b.method_73189(), 28.0, 0.6, 12, 0xFFD0F0, 0.35F);
                    // Twenty-six ticks later, each stored entity is knocked straight down at -2.2
                    // and takes the move's damage.
                    b.schedule(26, () -> {
                        for (class_1309 e : subjects) {
                            Vfx.impact(level, e.method_73189(), FAE, 1.2);
                            e.method_6016(class_1294.field_5902);
                            // Sideways motion is cleared along with the effect, so each entity
                            // drops straight down.
                            e.method_18800(0.0, -2.2, 0.0);
                            e.field_6037 = true;
                            e.method_64397(level, b.method_48923().method_48815(b, b), b.dmg(8.0F));
                        }
                    });
                }));
    }
}
