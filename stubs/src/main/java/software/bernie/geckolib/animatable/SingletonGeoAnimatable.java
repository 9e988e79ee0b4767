// Stand-in for GeckoLib's SingletonGeoAnimatable: one animatable shared by many instances, each with
// its own manager keyed by id. Triggers run on that manager directly (no network sync).
package software.bernie.geckolib.animatable;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.class_1297;

import org.jspecify.annotations.Nullable;

public interface SingletonGeoAnimatable extends GeoAnimatable {
    /** Animatables registered for synced triggers. */
    Set<GeoAnimatable> SYNCED = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    static void registerSyncedAnimatable(GeoAnimatable animatable) {
        SYNCED.add(animatable);
    }

    default void triggerAnim(@Nullable class_1297 relatedEntity, long instanceId, @Nullable String controllerName,
            String animName) {
        getAnimatableInstanceCache().getManagerForId(instanceId).tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnim(@Nullable class_1297 relatedEntity, long instanceId,
            @Nullable String controllerName, @Nullable String animName) {
        getAnimatableInstanceCache().getManagerForId(instanceId).stopTriggeredAnimation(controllerName, animName);
    }
}
