// Stand-in for GeckoLib's GeoRenderLayer: a layer for a renderer (not kept); draws nothing.
package software.bernie.geckolib.renderer.layer;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.base.GeoRenderer;

public abstract class GeoRenderLayer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    /**
     * GeckoLib keeps this renderer.
     */
    public GeoRenderLayer(GeoRenderer<T, O, R> renderer) {
    }
}
