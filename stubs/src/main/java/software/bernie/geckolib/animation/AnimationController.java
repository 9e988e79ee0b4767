// Stand-in for GeckoLib's AnimationController: keeps its current and triggered animation. Nothing steps the
// controllers here, so the state handler is not run and speed, transition and play time are not kept. No
// keyframes are read, so clip lengths are unknown: a triggered animation stays until stopped or replaced.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.object.PlayState;
import software.bernie.geckolib.animation.state.AnimationTest;

public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationTest<A> test);
    }

    private final String name;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    private @Nullable String triggeredName;
    private @Nullable RawAnimation currentRawAnimation;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public AnimationController<T> additiveAnimations() {
        return this;
    }

    public void setTransitionTicks(int ticks) {
    }

    public void setAnimationSpeed(double speed) {
    }

    public @Nullable RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    /** Switches to an animation; the same animation keeps running. */
    public void setAnimation(RawAnimation animation) {
        currentRawAnimation = animation;
    }

    /** Would restart the current animation from its start; no play time is kept here. */
    public void reset() {
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) return false;
        triggeredName = animName;
        currentRawAnimation = animation;
        return true;
    }

    /** Stops the triggered animation when it is the named one, or whichever it is when the name is null. */
    public void stopTriggeredAnimation(@Nullable String animName) {
        if (triggeredName != null && (animName == null || animName.equals(triggeredName))) {
            triggeredName = null;
            currentRawAnimation = null;
        }
    }
}
