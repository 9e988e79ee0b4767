// Stand-in for GeckoLib's GeoEntityRenderer: keeps the model (layers and scale are not kept); draws nothing.
package software.bernie.geckolib.renderer;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_5617;
import net.minecraft.class_897;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.base.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends class_1297 & GeoAnimatable, R extends class_10017 & GeoRenderState>
        extends class_897<T, R> implements GeoRenderer<T, Void, R> {
    protected final GeoModel<T> model;

    public GeoEntityRenderer(class_5617.class_5618 context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    public GeoEntityRenderer<T, R> withRenderLayer(GeoRenderLayer<T, Void, R> layer) {
        return this;
    }

    /**
     * Ignores the scale, unlike GeckoLib, which resizes the drawn model by it.
     */
    public GeoEntityRenderer<T, R> withScale(float scale) {
        return this;
    }

    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 90;
    }
}
