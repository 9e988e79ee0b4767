// Stand-in for GeckoLib's AnimationTest: what a controller's handler sees for one animation step.
package software.bernie.geckolib.animation.state;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.object.PlayState;
import software.bernie.geckolib.constant.dataticket.DataTicket;
import software.bernie.geckolib.renderer.base.GeoRenderState;

public record AnimationTest<T extends GeoAnimatable>(T animatable, @Nullable GeoRenderState renderState,
        AnimationController<T> controller, AnimatableManager<T> manager, boolean isMoving) {

    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }

    public boolean isCurrentAnimation(RawAnimation animation) {
        return animation.equals(controller.getCurrentRawAnimation());
    }

    public void setControllerSpeed(float speed) {
        controller.setAnimationSpeed(speed);
    }

    public <D> @Nullable D getData(DataTicket<D> ticket) {
        return renderState == null ? null : renderState.getGeckolibData(ticket);
    }

    public <D> D getDataOrDefault(DataTicket<D> ticket, D defaultValue) {
        D value = getData(ticket);
        return value == null ? defaultValue : value;
    }
}
