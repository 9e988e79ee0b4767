/*
 * Adds a screen-shake rotation to the camera after each camera setup, using the offsets VfxClient
 * computes for the current partial tick. Yaw and pitch offsets are added to the camera's current
 * angles and re-applied through the rotation method, and a nonzero roll is then turned onto the
 * orientation quaternion.
 */
package com.talmemex.mysticalterrain.client.mixin;

import com.talmemex.mysticalterrain.client.vfx.VfxClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class CameraShakeMixin {
	@Shadow
	private float field_18717;

	@Shadow
	private float field_18718;

	@Shadow
	@Final
	private Quaternionf field_21518;

	@Shadow
	protected abstract void method_19325(float yaw, float pitch);

	/**
	 * TAIL placement puts the offset on top of the angles the setup call has just computed for
	 * this frame.
	 */
	@Inject(method = "method_19321", at = @At("TAIL"))
	private void mysticalterrain$shake(class_1937 level, class_1297 entity, boolean detached, boolean mirrored,
			float partial, CallbackInfo ci) {
		float[] offset = VfxClient.cameraOffset(partial);
		if (offset != null) {
			method_19325(field_18718 + offset[0], field_18717 + offset[1]);
			// Roll comes in degrees and is converted to radians, e.g. 1.5 degrees becomes about
			// 0.026 radians; it runs after the rotation call so it composes onto that result.
			if (offset.length > 2 && offset[2] != 0.0f) {
				field_21518.rotateZ(offset[2] * (float) (Math.PI / 180.0));
			}
		}
	}
}
