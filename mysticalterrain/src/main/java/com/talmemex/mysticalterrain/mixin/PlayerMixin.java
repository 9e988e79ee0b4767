/*
 * Replaces both signed 2.9999999E7 constants in the player tick method with ±66999999, and each
 * bound keeps its sign.
 */
package com.talmemex.mysticalterrain.mixin;

import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Widens the bounds players are clamped to on each tick.
 */
@Mixin(class_1657.class)
public class PlayerMixin {
    @ModifyConstant(method = "method_5773", constant = {@Constant(doubleValue = 2.9999999E7D), @Constant(doubleValue = -2.9999999E7D)})
    private double mysticalterrain$clampBounds(double limit) {
        // For example, -2.9999999E7 yields -66999999.0 and 2.9999999E7 yields 66999999.0.
        return Math.copySign(66999999.0D, limit);
    }
}
