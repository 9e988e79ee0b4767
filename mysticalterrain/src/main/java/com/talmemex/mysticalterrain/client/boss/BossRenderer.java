package com.talmemex.mysticalterrain.client.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.MysticalBoss;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10042;
import net.minecraft.class_238;
import net.minecraft.class_4608;
import net.minecraft.class_5617;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

/** GeckoLib renderer for a {@link MysticalBoss} with a glow layer; {@code geoId} names its model resources. */
@Environment(EnvType.CLIENT)
public class BossRenderer<T extends MysticalBoss> extends GeoEntityRenderer<T, class_10042> {
    public BossRenderer(class_5617.class_5618 context, String geoId, float shadowRadius) {
        super(context, new DefaultedEntityGeoModel<T>(MysticalTerrain.id(geoId)));
        withRenderLayer(new AutoGlowingGeoLayer(this));
        this.field_4673 = shadowRadius;
    }

    protected float getDeathMaxRotation(GeoRenderState state) {return 0;}  // no death roll: the death clip poses the corpse

    @Override
    public int getPackedOverlay(T animatable, @Nullable Void relatedObject, float u, float whiteOverlayProgress) {
        // Non-boss entities keep the default overlay.
        if (!animatable.isBoss()) return super.getPackedOverlay(animatable, relatedObject, u, whiteOverlayProgress);
        // bosses keep the given u and only use the hurt tint for v

        return class_4608.method_23625(class_4608.method_23210(u), class_4608.method_23212(animatable.field_6235 > 0));
    }

    /** Widen the culling box by the boss's render reach so the model doesn't get culled too early. */
    @Override
    protected class_238 method_62358(T entity) {
        double r = entity.renderReach();
        // A reach of zero or less keeps the default box. Otherwise it grows by r sideways and r/2
        // vertically; a reach of 8 gives (8, 4, 8).
        return r <= 0 ? super.method_62358(entity) : entity.method_5829().method_1009(r, r * 0.5, r);
    }
}
