/*
 * Renders any MysticalBoss subtype with GeckoLib, using a defaulted entity model found from a mod
 * id built from modelName, an auto-glowing layer, and a shadow size given per instance.
 */
package com.talmemex.mysticalterrain.client.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.MysticalBoss;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10042;
import net.minecraft.class_5617;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

/** Generic GeckoLib boss renderer. */
@Environment(EnvType.CLIENT)
public class BossRenderer<T extends MysticalBoss> extends GeoEntityRenderer<T, class_10042> {
    public BossRenderer(class_5617.class_5618 context, String modelName, float shadowRadius) {
        // The model id comes from MysticalTerrain.id(modelName), so one renderer class can serve
        // each boss whose GeckoLib assets share that name.
        super(context, new DefaultedEntityGeoModel<>(MysticalTerrain.id(modelName)));
        withRenderLayer(new AutoGlowingGeoLayer<>(this));   // glow maps stay emissive
        // shadowRadius is written into the inherited field_4673 only after the super call has run.
        this.field_4673 = shadowRadius;
    }

    @Override
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 0.0f; // no death tumble
    }
}
