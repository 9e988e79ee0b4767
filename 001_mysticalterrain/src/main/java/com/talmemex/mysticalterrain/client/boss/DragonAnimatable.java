/*
 * Picks Ender Dragon replacement animations through one GeckoLib controller that reads per-frame
 * data keys (DYING, STATE, PHASE, TURN, CLIMB) supplied by DragonGeoRenderer. animate checks dying
 * first, then maps an action state from 1 to 9 to a fixed clip. Any other state falls to byPhase,
 * which matches phase ids from class_1527 and then picks among flight loops by turn and climb
 * rates. Every clip is a static RawAnimation built once and shared by all instances, while
 * per-instance controller state lives in the cache.
 */
package com.talmemex.mysticalterrain.client.boss;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1299;
import net.minecraft.class_1527;

import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.object.PlayState;
import software.bernie.geckolib.animation.state.AnimationTest;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * GeckoLib animatable that replaces the Ender Dragon ({@link #getReplacingEntityType()}). Its
 * animation is picked from per-frame data supplied by {@link DragonGeoRenderer}, with safe defaults
 * when that data is absent.
 */
@Environment(EnvType.CLIENT)
public class DragonAnimatable implements GeoReplacedEntity {

    /**
     * Builds a clip that loops one animation with the animation.ender_dragon. prefix, e.g.
     * loop("fly") loops animation.ender_dragon.fly.
     */
    private static RawAnimation loop(String name) {
        return RawAnimation.begin().thenLoop("animation.ender_dragon." + name);
    }

    // Actions (by state) take precedence; otherwise the loop is picked by phase and banking.
    private static final RawAnimation FLY = loop("fly");
    private static final RawAnimation FLY_FAST = loop("fly_fast");
    private static final RawAnimation CLIMB = loop("climb");
    private static final RawAnimation GLIDE = loop("glide");
    private static final RawAnimation BANK_LEFT = loop("bank_left");
    private static final RawAnimation BANK_RIGHT = loop("bank_right");
    private static final RawAnimation HOVER = loop("hover");
    // ...then settles back into flight rather than freezing at the last takeoff keyframe.
    private static final RawAnimation TAKEOFF = RawAnimation.begin().thenPlay("animation.ender_dragon.takeoff").thenLoop("animation.ender_dragon.fly");
    /**
     * Plays the landing once, then holds its final pose until the controller is handed a different
     * clip.
     */
    private static final RawAnimation LAND = RawAnimation.begin().thenPlayAndHold("animation.ender_dragon.land");
    private static final RawAnimation PERCH = loop("perch");
    private static final RawAnimation SCAN = loop("perch_scan");
    private static final RawAnimation PERCH_ROAR = RawAnimation.begin().thenPlay("animation.ender_dragon.perch_roar").thenLoop("animation.ender_dragon.perch");
    private static final RawAnimation BREATH = loop("breath");
    /**
     * FIREBALL and ROAR play once and resume the fly loop, while SWEEP resumes the perch loop.
     */
    private static final RawAnimation FIREBALL = RawAnimation.begin().thenPlay("animation.ender_dragon.fireball").thenLoop("animation.ender_dragon.fly");
    private static final RawAnimation ROAR = RawAnimation.begin().thenPlay("animation.ender_dragon.roar").thenLoop("animation.ender_dragon.fly");
    private static final RawAnimation SWEEP = RawAnimation.begin().thenPlay("animation.ender_dragon.sweep").thenLoop("animation.ender_dragon.perch");
    private static final RawAnimation CHANNEL = loop("channel");
    private static final RawAnimation STUNNED = loop("stunned");
    private static final RawAnimation PLUNGE = loop("dive");
    /**
     * SLAM, SUMMON and DEATH each hold their last frame instead of looping.
     */
    private static final RawAnimation SLAM = RawAnimation.begin().thenPlayAndHold("animation.ender_dragon.slam");
    private static final RawAnimation SUMMON = RawAnimation.begin().thenPlayAndHold("animation.ender_dragon.summon");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.ender_dragon.death");

    /**
     * Created once per instance; GeckoLib keeps this animatable's controller state here, and
     * getAnimatableInstanceCache returns it.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Override public class_1299<?> getReplacingEntityType() { return class_1299.field_6116; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The single controller, named main, blends over 7 ticks when it switches clips and asks
        // animate for a clip on each update.
        controllers.add(new AnimationController<>("main", 7, this::animate));
    }

    private PlayState animate(AnimationTest<DragonAnimatable> test) {
        // Dying takes precedence over every other key; with no DYING data the default false lets
        // the state switch run.
        if (test.getDataOrDefault(DragonGeoRenderer.DYING, false))
            return test.setAndContinue(DEATH);
        // A missing STATE reads as 0, which, like any value outside 1 to 9, falls through to
        // byPhase.
        RawAnimation clip = switch (test.<Integer>getDataOrDefault(DragonGeoRenderer.STATE, 0)) {
            case 1 -> SUMMON;
            case 2 -> SWEEP;
            case 3 -> CHANNEL;
            case 4 -> CLIMB;
            case 5 -> SLAM;
            case 6 -> ROAR;
            case 7 -> STUNNED;
            case 8 -> PLUNGE;
            case 9 -> FIREBALL;
            default -> byPhase(test);
        };
        return test.setAndContinue(clip);
    }

    private static RawAnimation byPhase(AnimationTest<DragonAnimatable> test) {
        // field_7069 is not among the phases tested below, so without PHASE data the choice falls
        // through to the turn and climb rates.
        int phase = test.getDataOrDefault(DragonGeoRenderer.PHASE, class_1527.field_7069.method_6871());
        if (phase == class_1527.field_7072.method_6871()) return BREATH;
        if (phase == class_1527.field_7073.method_6871()) return PERCH_ROAR;
        if (phase == class_1527.field_7081.method_6871()) return SCAN;
        if (phase == class_1527.field_7075.method_6871()) return HOVER;
        if (phase == class_1527.field_7077.method_6871()) return TAKEOFF;
        if (phase == class_1527.field_7067.method_6871()) return LAND;
        if (phase == class_1527.field_7071.method_6871()) return GLIDE;
        if (phase == class_1527.field_7078.method_6871()) return FLY_FAST;
        // Banking follows the turn rate; climbs and glides follow the climb rate.
        float turn = test.getDataOrDefault(DragonGeoRenderer.TURN, 0f);
        float climb = test.getDataOrDefault(DragonGeoRenderer.CLIMB, 0f);
        // Both thresholds are strict and turn is tested before climb: turn 15 with climb 2 banks
        // right, turn 12 exactly with climb 2 climbs, and turn 0 with climb 0 flies.
        if (turn > 12f) return BANK_RIGHT;
        if (turn < -12f) return BANK_LEFT;
        if (climb > 1.2f) return CLIMB;
        if (climb < -1.2f) return GLIDE;
        return FLY;
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
