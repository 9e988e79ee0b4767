// Stand-in for GeckoLib's DefaultedGeoModel: a model named by one id, with its resources under a subtype folder.
package software.bernie.geckolib.model;

import net.minecraft.class_2960;

import software.bernie.geckolib.animatable.GeoAnimatable;

public abstract class DefaultedGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    protected final class_2960 assetSubpath;

    public DefaultedGeoModel(class_2960 assetSubpath) {
        this.assetSubpath = assetSubpath;
    }

    public class_2960 getAssetSubpath() {
        return assetSubpath;
    }

    /** Resource folder of this kind of model, e.g. "entity" or "item". */
    protected abstract String subtype();
}
