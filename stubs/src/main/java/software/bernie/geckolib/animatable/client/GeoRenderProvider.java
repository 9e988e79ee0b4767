// Stand-in for GeckoLib's GeoRenderProvider: only what the mod uses.
package software.bernie.geckolib.animatable.client;

import net.minecraft.class_1304;
import net.minecraft.class_1799;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public interface GeoRenderProvider {
    default @Nullable GeoItemRenderer<?> getGeoItemRenderer() {
        return null;
    }

    default @Nullable GeoArmorRenderer<?, ?> getGeoArmorRenderer(class_1799 stack, class_1304 slot) {
        return null;
    }
}
