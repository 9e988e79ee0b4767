// Stand-in for GeckoLib's GeoEntityRenderer: keeps model, layers and scale; draws nothing.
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

public class GeoEntityRenderer<T extends class_1297 & GeoAnimatable, R extends class_10017 & GeoRenderState>
        extends class_897<T, R> implements GeoRenderer<T, Void, R> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T, Void, R>> renderLayers = new ArrayList<>();
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;

    public GeoEntityRenderer(class_5617.class_5618 context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public List<GeoRenderLayer<T, Void, R>> getRenderLayers() {
        return renderLayers;
    }

    public GeoEntityRenderer<T, R> withRenderLayer(GeoRenderLayer<T, Void, R> layer) {
        renderLayers.add(layer);
        return this;
    }

    public GeoEntityRenderer<T, R> withScale(float scale) {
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
