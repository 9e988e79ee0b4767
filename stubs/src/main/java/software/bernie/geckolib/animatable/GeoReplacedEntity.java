// Stand-in for GeckoLib's GeoReplacedEntity: only what the mod uses.
package software.bernie.geckolib.animatable;

import net.minecraft.class_1299;

public interface GeoReplacedEntity extends SingletonGeoAnimatable {
    class_1299<?> getReplacingEntityType();
}
