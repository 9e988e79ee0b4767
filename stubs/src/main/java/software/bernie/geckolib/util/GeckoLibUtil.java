// Stand-in for GeckoLib's GeckoLibUtil: only what the mod uses.
package software.bernie.geckolib.util;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {}

    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        // GeckoLib picks a singleton or a per-instance cache class here, while this stub passes
        // that choice as a flag.
        return new AnimatableInstanceCache(animatable, animatable instanceof SingletonGeoAnimatable);
    }
}
