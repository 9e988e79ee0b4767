// Stand-in for GeckoLib's GeoArmorRenderer: keeps model and layers; draws nothing.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10034;
import net.minecraft.class_1792;
import net.minecraft.class_1799;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.base.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoArmorRenderer<T extends class_1792 & GeoItem, R extends class_10034 & GeoRenderState>
        implements GeoRenderer<T, class_1799, R> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T, class_1799, R>> renderLayers = new ArrayList<>();

    public GeoArmorRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public List<GeoRenderLayer<T, class_1799, R>> getRenderLayers() {
        return renderLayers;
    }

    public GeoArmorRenderer<T, R> withRenderLayer(GeoRenderLayer<T, class_1799, R> layer) {
        renderLayers.add(layer);
        return this;
    }
}
