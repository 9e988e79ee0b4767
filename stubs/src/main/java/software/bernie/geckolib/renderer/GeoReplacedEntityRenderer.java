// Stand-in for GeckoLib's GeoReplacedEntityRenderer: renders entity E through animatable T; keeps the model
// (animatable, layers and scale are not kept); draws nothing.
package software.bernie.geckolib.renderer;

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

    public GeoReplacedEntityRenderer(class_5617.class_5618 context, GeoModel<T> model, T animatable) {
        super(context);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    public GeoReplacedEntityRenderer<T, E, R> withRenderLayer(GeoRenderLayer<T, E, R> layer) {
        return this;
    }

    public GeoReplacedEntityRenderer<T, E, R> withScale(float scale) {
        return this;
    }

    /**
     * Empty in this stub, so the pose stack is never rotated, unlike GeckoLib, whose version turns
     * the model to the entity's facing.
     */
    protected void applyRotations(RenderPassInfo<R> renderPassInfo, class_4587 poseStack, float nativeScale) {
    }

    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 90;
    }
}
