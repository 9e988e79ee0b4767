/*
 * Rewrites the worldborder command's limits: each signed 5.9999968E7 in the listed methods and
 * static initializer becomes ±133999968, and the center constant 2.9999984E7 becomes 66999984.
 */
package com.talmemex.mysticalterrain.mixin;

import net.minecraft.class_3158;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(class_3158.class)
public class WorldBorderCommandMixin {
    // the worldborder command accepts the enlarged size and center limits
    @ModifyConstant(method = {"method_13858", "method_13854", "<clinit>"}, constant = {@Constant(doubleValue = 5.9999968E7D), @Constant(doubleValue = -5.9999968E7D)})
    private static double mysticalterrain$maxSize(double size) {
        // Sign is kept, so -5.9999968E7 maps to -133999968.0; the new size is twice the new center
        // limit, 2 × 66999984.
        return Math.copySign(133999968.0D, size);
    }

    @ModifyConstant(method = {"method_13869", "<clinit>"}, constant = @Constant(doubleValue = 2.9999984E7D))
    private static double mysticalterrain$maxCenter(double center) {
        // Same center limit the world border settings patch uses.
        return 66999984.0D;
    }
}
