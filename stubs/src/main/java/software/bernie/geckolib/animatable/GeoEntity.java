// Stand-in for GeckoLib's GeoEntity: triggers run on this entity's manager directly (no network sync).
package software.bernie.geckolib.animatable;

import net.minecraft.class_1297;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.manager.AnimatableManager;

public interface GeoEntity extends GeoAnimatable {
    private AnimatableManager<GeoAnimatable> manager() {
        return getAnimatableInstanceCache().getManagerForId(((class_1297) this).method_5628());
    }

    default void triggerAnim(@Nullable String controllerName, String animName) {
        manager().tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnim(@Nullable String controllerName, @Nullable String animName) {
        manager().stopTriggeredAnimation(controllerName, animName);
    }
}
