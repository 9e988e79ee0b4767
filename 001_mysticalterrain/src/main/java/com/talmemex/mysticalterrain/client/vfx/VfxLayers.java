package com.talmemex.mysticalterrain.client.vfx;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.talmemex.mysticalterrain.MysticalTerrain;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_3940;

/**
 * Render layers for the boss VFX that need to *glow*: additive blend,
 * depth test but no depth write — so brightness stacks instead of filling as flat tiles.
 *
 * <p>Built by cloning a vanilla pipeline with ADDITIVE blend (keeping its vertex
 * format, shaders, samplers and uniforms). If that fails to build we fall back to
 * vanilla's soft translucent layer, so the effects always render. Force the soft look
 * with {@code -Dmysticalterrain.vfx.soft=true}.</p>
 */
@Environment(EnvType.CLIENT)
public final class VfxLayers {

    private static class_3940.class_11941 additive;
    private static boolean failed;

    // Iris detection (reflective so there is no hard dependency). While a shader pack is in
    // use we drop back to soft translucency.
    private static Method shaderPackInUse;
    private static Object irisApi;
    private static boolean irisChecked;

    private VfxLayers() {
    }

    /** True when glowing additive boss effects are usable: not disabled, and no Iris shader pack live. */
    public static boolean additiveUsable() {
        if (failed || Boolean.getBoolean("mysticalterrain.vfx.soft")) return false;
        if (!irisChecked) {
            irisChecked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                shaderPackInUse = api.getMethod("isShaderPackInUse");
            } catch (Throwable ignored) { // Iris absent (or API moved) — plain vanilla, full glow
                irisApi = null;
            }
        }
        if (irisApi != null) {
            try {
                return !(boolean) shaderPackInUse.invoke(irisApi);
            } catch (Throwable t) {
                return false; // assume a shader pack is in use, stay safe
            }
        }
        return true;
    }

    /** The additive particle layer; falls back to vanilla soft translucency on any build failure. */
    public static class_3940.class_11941 additive() {
        if (additive == null && !failed) {
            try {
                RenderPipeline base = class_10799.field_56871;
                RenderPipeline.Builder b = RenderPipeline.builder()
                        .withLocation(MysticalTerrain.id("pipeline/vfx_additive"))
                        .withVertexShader(base.getVertexShader())
                        .withFragmentShader(base.getFragmentShader())
                        .withVertexFormat(base.getVertexFormat(), base.getVertexFormatMode())
                        .withDepthTestFunction(base.getDepthTestFunction())
                        .withCull(false)
                        .withBlend(BlendFunction.ADDITIVE)
                        .withDepthWrite(false);
                for (String sampler : base.getSamplers()) {
                    b.withSampler(sampler);
                }
                for (RenderPipeline.UniformDescription u : base.getUniforms()) {
                    if (u.textureFormat() != null) {
                        b.withUniform(u.name(), u.type(), u.textureFormat());
                    } else {
                        b.withUniform(u.name(), u.type());
                    }
                }
                base.getShaderDefines().comp_3103().forEach((name, value) -> {
                    try {
                        b.withShaderDefine(name, Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        b.withShaderDefine(name, Float.parseFloat(value));
                    }
                });
                base.getShaderDefines().comp_3104().forEach(b::withShaderDefine);

                class_3940.class_11941 soft = class_3940.class_11941.field_62641;
                additive = new class_3940.class_11941(true, soft.comp_4895(), b.build());
            } catch (Throwable t) {
                MysticalTerrain.LOGGER.warn("Additive boss effects unavailable, using translucent", t);
                failed = true;
            }
        }
        return failed ? class_3940.class_11941.field_62641 : additive;
    }
}
