/*
 * Draws the shade from the hollow warden's model resources at 0.85 scale, with a render type built
 * from the texture and one constant color.
 */
package com.talmemex.mysticalterrain.client.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.entity.WardenShade;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10042;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_5617;
import net.minecraft.class_9848;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders the {@link WardenShade} with the hollow warden model, scaled down and drawn with a
 * fixed tint.
 */
@Environment(EnvType.CLIENT)
public class WardenShadeRenderer extends GeoEntityRenderer<WardenShade, class_10042> {
    public WardenShadeRenderer(class_5617.class_5618 context) {
        super(context, new DefaultedEntityGeoModel<>(MysticalTerrain.id("hollow_warden")));
        withScale(0.85f);
    }

    @Override
    public @Nullable class_1921 getRenderType(class_10042 state, class_2960 texture) {
        // The render type depends only on the texture, not on the render state.
        return class_12249.method_76000(texture);
    }

    @Override
    public int getRenderColor(WardenShade animatable, @Nullable Void relatedObject, float partialTick) {
        // Returns the same constant color whatever the shade or partial tick, so every shade gets
        // an identical tint.
        return class_9848.method_61324(140, 70, 60, 110);
    }
}
