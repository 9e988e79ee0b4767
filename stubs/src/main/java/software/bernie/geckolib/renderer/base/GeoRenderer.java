// Stand-in for GeckoLib's GeoRenderer: the overridable hooks the mod uses. Nothing is drawn.
package software.bernie.geckolib.renderer.base;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4608;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public interface GeoRenderer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    GeoModel<T> getGeoModel();

    default void addRenderData(T animatable, @Nullable O relatedObject, R renderState, float partialTick) {
    }

    /**
     * Always null in this stub, unlike GeckoLib, whose default asks the model for a render type
     * for the texture.
     */
    default @Nullable class_1921 getRenderType(R renderState, class_2960 texture) {
        return null;
    }

    default int getRenderColor(T animatable, @Nullable O relatedObject, float partialTick) {
        return 0xFFFFFFFF;
    }

    /** No overlay: u 0, v 10. */
    default int getPackedOverlay(T animatable, @Nullable O relatedObject, float u, float whiteOverlayProgress) {
        return class_4608.method_23625(0, 10);
    }

    default void adjustModelBonesForRender(RenderPassInfo<R> renderPassInfo, BoneSnapshots snapshots) {
    }
}
