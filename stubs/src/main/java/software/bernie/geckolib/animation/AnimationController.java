// Stand-in for GeckoLib's AnimationController: picks its animation through its state handler each step and
// keeps the bookkeeping (current animation, triggered animation, speed, transition, time). No keyframes are
// read, so clip lengths are unknown: a triggered animation stays until stopped or replaced.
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
    private final AnimationStateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    private int transitionTicks;
    private double animationSpeed = 1;
    private boolean additive;
    private @Nullable String triggeredName;
    private @Nullable RawAnimation currentRawAnimation;
    private double animationTime;
    private boolean stopped = true;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.stateHandler = stateHandler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public AnimationController<T> additiveAnimations() {
        additive = true;
        return this;
    }

    public boolean isAdditive() {
        return additive;
    }

    public void setTransitionTicks(int ticks) {
        transitionTicks = ticks;
    }

    public int getTransitionTicks() {
        return transitionTicks;
    }

    public void setAnimationSpeed(double speed) {
        animationSpeed = speed;
    }

    public double getAnimationSpeed() {
        return animationSpeed;
    }

    public @Nullable RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    public @Nullable String getTriggeredAnimation() {
        return triggeredName;
    }

    public double getAnimationTime() {
        return animationTime;
    }

    /** Switches to an animation; the same animation keeps running. */
    public void setAnimation(RawAnimation animation) {
        if (!animation.equals(currentRawAnimation)) {
            currentRawAnimation = animation;
            animationTime = 0;
        }
        stopped = false;
    }

    /** Restarts the current animation from its start. */
    public void reset() {
        animationTime = 0;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) return false;
        triggeredName = animName;
        currentRawAnimation = animation;
        animationTime = 0;
        stopped = false;
        return true;
    }

    /** Stops the triggered animation when it is the named one, or whichever it is when the name is null. */
    public void stopTriggeredAnimation(@Nullable String animName) {
        if (triggeredName != null && (animName == null || animName.equals(triggeredName))) {
            triggeredName = null;
            currentRawAnimation = null;
            stopped = true;
        }
    }

    /** One step: a triggered animation wins over the handler; STOP from the handler clears the animation. */
    public PlayState process(AnimationTest<T> test) {
        if (triggeredName == null) {
            if (stateHandler.handle(test) == PlayState.STOP) {
                currentRawAnimation = null;
                stopped = true;
                return PlayState.STOP;
            }
        }
        if (!stopped) animationTime += animationSpeed;
        return stopped ? PlayState.STOP : PlayState.CONTINUE;
    }
}
