/*
 * Runs a hostile shade each server tick: it trails shadow smoke, despawns in a flare after a fixed
 * age, targets the nearest eligible player within 32 blocks, steers toward it and starts a timed
 * flurry when close. attackTicks is the only state carried between ticks: a flurry sets it, later
 * ticks count it down and land the hit midway, and no new flurry starts until it reaches zero. The
 * two GeckoLib controllers keep the looping movement animation apart from the flurry, which the
 * tick logic triggers by name.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A short-lived shade that chases the nearest player and swings at close range, animated with the
 * GeckoLib {@code hollow_warden} animations.
 */
public class WardenShade extends class_1588 implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.hollow_warden.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.hollow_warden.walk");
    private static final RawAnimation FLURRY = RawAnimation.begin().thenPlay("animation.hollow_warden.flurry");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Counts down the current flurry; zero means idle and free to start another.
     */
    private int attackTicks;

    public WardenShade(class_1299<? extends class_1588> type, class_1937 world) {
        super(type, world);
        this.method_5875(true);
        this.field_6194 = 0;
    }

    public static class_5132.class_5133 createAttributes() {
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, 30.0D)
                .method_26868(class_5134.field_23721, 6.0D)
                .method_26868(class_5134.field_23719, 0.30D)
                .method_26868(class_5134.field_23717, 40.0D);
    }

    @Override
    protected void method_5958(class_3218 w) {
        super.method_5958(w);
        // One smoke puff every fifth tick, 1 block above the entity's position.
        if (this.field_6012 % 5 == 0) Vfx.smoke(w, this.method_73189().method_1031(0, 1.0, 0), Vfx.Palette.SHADOW.smoke(), 1, 0.6, 1.8);
        // Despawns with a burst of particles once it is older than 400 ticks.
        if (this.field_6012 > 400) {
            Vfx.flare(w, this.method_73189().method_1031(0, 2, 0), Vfx.Palette.SHADOW.glow(), 3.0, 8);
            w.method_65096(class_2398.field_11237, this.method_23317(), this.method_23318() + 2, this.method_23321(), 30, 0.5, 1.5, 0.5, 0.02);
            this.method_31472();
            return;
        }
        class_1309 t = this.method_5968();
        // A new target is looked up only when none is held or the held one is not alive, so the
        // shade stays on one player instead of switching each tick.
        if (t == null || !t.method_5805()) {
            t = w.method_18460(this, 32);
            if (t instanceof class_1657 p && (p.method_68878() || p.method_7325())) t = null;
            this.method_5980(t);
        }
        if (t == null) return;
        class_243 to = t.method_73189().method_1031(0, 0.5, 0).method_1020(this.method_73189());
        // Beyond 2.5 blocks, velocity is cut to 70% and pushed 0.09 toward the target; on a
        // straight chase the speed settles near 0.09 / (1 - 0.7) = 0.3 per tick.
        if (to.method_1033() > 2.5) this.method_18799(this.method_18798().method_1021(0.7).method_1019(to.method_1029().method_1021(0.09)));
        // atan2(-x, z) turns the horizontal offset into a yaw in degrees; a target straight along
        // +z gives 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-to.field_1352, to.field_1350));
        this.method_36456(yaw); this.method_5636(yaw);
        if (attackTicks > 0) {
            attackTicks--;
            // Counting down from 32, this fires on the tenth tick of the flurry, so the hit lands
            // partway through the animation.
            if (attackTicks == 22) { BossFx.current(null); Vfx.swing(w, this.method_73189(), this.method_36454(), Vfx.Palette.SHADOW, 3.0); BossFx.melee(w, this, 4.0, 80f, 6f, 0.4); }
        } else if (to.method_1033() < 3.5) {
            attackTicks = 32;
            this.triggerAnim("action", "flurry");
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar c) {
        // Plays WALK while the velocity measure exceeds 0.002, otherwise IDLE.
        c.add(new AnimationController<>("main", 5, test ->
                test.setAndContinue(this.method_18798().method_37268() > 0.002 ? WALK : IDLE)));
        // "flurry" must match the name passed to triggerAnim in the tick logic.
        c.add(new AnimationController<>("action", 2, test -> PlayState.STOP).triggerableAnim("flurry", FLURRY));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
