// Stand-in for GeckoLib's GeoReplacedEntityRenderer: renders entity E through animatable T; keeps model, layers
// and scale; draws nothing.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_897;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.base.GeoRenderer;
import software.bernie.geckolib.renderer.base.RenderPassInfo;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoReplacedEntityRenderer<T extends GeoAnimatable, E extends class_1297, R extends class_10017 & GeoRenderState>
        extends class_897<E, R> implements GeoRenderer<T, E, R> {
    protected final GeoModel<T> model;
    protected final T animatable;
    protected final List<GeoRenderLayer<T, E, R>> renderLayers = new ArrayList<>();
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;

    public GeoReplacedEntityRenderer(class_5617.class_5618 context, GeoModel<T> model, T animatable) {
        super(context);
        this.model = model;
        this.animatable = animatable;
    }

    public T getAnimatable() {
        return animatable;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public List<GeoRenderLayer<T, E, R>> getRenderLayers() {
        return renderLayers;
    }

    public GeoReplacedEntityRenderer<T, E, R> withRenderLayer(GeoRenderLayer<T, E, R> layer) {
        renderLayers.add(layer);
        return this;
    }

    public GeoReplacedEntityRenderer<T, E, R> withScale(float scale) {
        scaleWidth = scale;
        scaleHeight = scale;
        return this;
    }

    protected void applyRotations(RenderPassInfo<R> renderPassInfo, class_4587 poseStack, float nativeScale) {
    }

    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 90;
    }
}
