package com.talmemex.mysticalterrain.client.vfx;

import com.talmemex.mysticalterrain.MysticalTerrain;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11938;
import net.minecraft.class_11942;
import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_702;

/**
 * Renders all visible effect particles into one shared render state.
 */
@Environment(EnvType.CLIENT)
final class VfxParticleGroup extends class_11938<VfxParticle> {
	/**
	 * A single state is reused across calls. Every visible particle writes into it and it is
	 * returned every frame.
	 */
	private final VfxRenderState state = new VfxRenderState();
	private boolean warned;

	VfxParticleGroup(class_702 engine) {
		super(engine);
	}

	@Override
	public class_11942 method_74276(class_4604 frustum, class_4184 camera, float partial) {
		for (VfxParticle p : field_62620) {
			if (p.visible(frustum)) {
				try {
					// Only RuntimeException is caught, so Errors still propagate.
					p.method_3074(state, camera, partial);
				} catch (RuntimeException e) {
					// One bad particle is removed instead of breaking the whole group.
					p.method_3085();
					// Only the first failure of this group is logged, so a repeating fault does
					// not flood the log.
					if (!warned) {
						warned = true;
						MysticalTerrain.LOGGER.warn("Dropped a broken effect particle", e);
					}
				}
			}
		}
		return state;
	}
}
