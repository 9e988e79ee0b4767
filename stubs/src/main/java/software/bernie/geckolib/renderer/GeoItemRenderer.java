// Stand-in for GeckoLib's GeoItemRenderer: keeps the model (layers are not kept); draws nothing.
package software.bernie.geckolib.renderer;

import net.minecraft.class_1792;
import net.minecraft.class_1799;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.base.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoItemRenderer<T extends class_1792 & GeoItem> implements GeoRenderer<T, class_1799, GeoRenderState> {
    protected final GeoModel<T> model;

    public GeoItemRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    /**
     * Drops the layer; GeckoLib adds it to the renderer.
     */
    public GeoItemRenderer<T> withRenderLayer(GeoRenderLayer<T, class_1799, GeoRenderState> layer) {
        return this;
    }
}
