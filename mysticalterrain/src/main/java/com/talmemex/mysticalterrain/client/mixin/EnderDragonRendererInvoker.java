/*
 * Gives other code a static call into the dragon renderer's ray drawing, with the given pose
 * stack, progress, collector and render type.
 */
package com.talmemex.mysticalterrain.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_895;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// Exposes the dragon renderer's ray drawing.
@Environment(EnvType.CLIENT)
@Mixin(class_895.class)
public interface EnderDragonRendererInvoker {
	@Invoker("method_61158")
	static void mysticalterrain$submitRays(
		class_4587 poseStack, float progress, class_11659 collector, class_1921 renderType
	) {
		// Mixin supplies the real body at runtime; reaching this line means the invoker wasn't
		// applied.
		throw new AssertionError();
	}
}
