/*
 * Each custom layer is built lazily on first request by copying the base pipeline's vertex shader,
 * format, depth test, samplers, uniforms and defines, then adding the mod's fragment shader and
 * blend and precompiling. A failed build is logged and latched, after which the getter keeps
 * returning the fallback layer. The usable checks combine that latch, an optional Iris query and,
 * for additive, a system property.
 */
package com.talmemex.mysticalterrain.client.vfx;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.talmemex.mysticalterrain.MysticalTerrain;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_3940;

/**
 * The render layers behind the additive and soft particle looks, with the
 * translucent layer as fallback when a layer can't be built or a shader pack
 * is active.
 */
@Environment(EnvType.CLIENT)
public final class VfxLayers {
	/**
	 * Both layers stay null until their first successful build; the failed flags stop any retry
	 * after one failed attempt.
	 */
	private static class_3940.class_11941 additive;
	private static class_3940.class_11941 soft;
	private static boolean additiveFailed;
	private static boolean softFailed;

	/**
	 * The reflective lookup runs once, guarded by irisChecked; afterwards a null irisApi means
	 * Iris is absent or the lookup threw, and only the handle is cached, not the in-use answer.
	 */
	private static Method shaderPackInUse;
	private static Object irisApi;
	private static boolean irisChecked;

	private VfxLayers() {
	}

	// Looks up the Iris API once, by reflection, so Iris stays optional.
	private static boolean shaderPack() {
		if (!irisChecked) {
			irisChecked = true;
			try {
				Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
				irisApi = api.getMethod("getInstance").invoke(null);
				shaderPackInUse = api.getMethod("isShaderPackInUse");
			} catch (Throwable ignored) {
				irisApi = null;
			}
		}
		if (irisApi == null) {
			return false;
		}
		try {
			return (boolean) shaderPackInUse.invoke(irisApi);
		} catch (Throwable e) {
			// If the query fails, assume a shader pack is in use.
			return true;
		}
	}

	public static boolean additiveUsable() {
		// Checks run left to right, so an earlier failure, the mysticalterrain.vfx.soft system
		// property or an active shader pack each return false before additive() ever tries to
		// build the layer.
		return !additiveFailed && !Boolean.getBoolean("mysticalterrain.vfx.soft")
			&& !shaderPack() && additive() != class_3940.class_11941.field_62641;
	}

	public static boolean softUsable() {
		return !softFailed && !shaderPack() && soft() != class_3940.class_11941.field_62641;
	}

	public static class_3940.class_11941 additive() {
		if (additive == null && !additiveFailed) {
			try {
				additive = layer("vfx_additive", BlendFunction.ADDITIVE);
			} catch (Throwable e) {
				MysticalTerrain.LOGGER.warn("Additive boss effects unavailable, using translucent", e);
				additiveFailed = true;
			}
		}
		return additiveFailed ? class_3940.class_11941.field_62641 : additive;
	}

	public static class_3940.class_11941 soft() {
		if (soft == null && !softFailed) {
			try {
				soft = layer("vfx_soft", BlendFunction.TRANSLUCENT);
			} catch (Throwable e) {
				MysticalTerrain.LOGGER.warn("Soft boss smoke unavailable, using translucent", e);
				softFailed = true;
			}
		}
		return softFailed ? class_3940.class_11941.field_62641 : soft;
	}

	// Sort key for the layers: additive 2, soft 1, anything else 0.
	static int order(class_3940.class_11941 layer) {
		// The cached fields are compared instead of the getters, so a layer that is unbuilt or
		// failed ranks 0 and never triggers a build here.
		if (additive != null && additive.equals(layer)) {
			return 2;
		}
		if (soft != null && soft.equals(layer)) {
			return 1;
		}
		return 0;
	}

	private static class_3940.class_11941 layer(String name, BlendFunction blend) {
		RenderPipeline base = class_10799.field_56871;
		RenderPipeline.Builder b = RenderPipeline.builder()
			.withLocation(MysticalTerrain.id("pipeline/" + name))
			.withVertexShader(base.getVertexShader())
			.withFragmentShader(MysticalTerrain.id("core/" + name))
			.withVertexFormat(base.getVertexFormat(), base.getVertexFormatMode())
			.withDepthTestFunction(base.getDepthTestFunction())
			.withCull(false)
			.withBlend(blend)
			.withDepthWrite(false);
		// Samplers and uniforms are copied so the custom fragment shader gets the same inputs the
		// base pipeline declares.
		for (String s : base.getSamplers()) {
			b.withSampler(s);
		}
		for (RenderPipeline.UniformDescription u : base.getUniforms()) {
			if (u.textureFormat() != null) {
				b.withUniform(u.name(), u.type(), u.textureFormat());
			} else {
				b.withUniform(u.name(), u.type());
			}
		}
		// Value defines arrive as strings and are re-added as an int when they parse, else as a
		// float, e.g. "2" becomes 2 and "0.5" becomes 0.5f; a value that is neither throws
		// NumberFormatException out of layer, which the getter treats as a failed build.
		base.getShaderDefines().comp_3103().forEach((k, v) -> {
			try {
				b.withShaderDefine(k, Integer.parseInt(v));
			} catch (NumberFormatException ex) {
				b.withShaderDefine(k, Float.parseFloat(v));
			}
		});
		base.getShaderDefines().comp_3104().forEach(b::withShaderDefine);
		RenderPipeline pipeline = b.build();
		// Fail here so the caller falls back to the translucent layer.
		if (!RenderSystem.getDevice().precompilePipeline(pipeline).isValid()) {
			throw new IllegalStateException("the " + name + " shader didn't compile");
		}
		return new class_3940.class_11941(
			true,
			class_3940.class_11941.field_62641.comp_4895(),
			pipeline
		);
	}
}
