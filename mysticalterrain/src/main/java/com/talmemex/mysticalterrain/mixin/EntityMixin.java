/*
 * Swaps two pairs of signed double constants in class_1297 for larger ones, keeping each
 * constant's sign.
 */
package com.talmemex.mysticalterrain.mixin;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Widens the entity position bounds from 3.0E7 to 6.7E7, both when snapping a position
 * and when loading one.
 */
@Mixin(class_1297.class)
public class EntityMixin {
    @ModifyConstant(
            method = "method_30634(DDD)V",
            constant = {
            @Constant(doubleValue = 30000000.0d),
            @Constant(doubleValue = -30000000.0d)
    }
    )
    private double mysticalterrain$snapBounds(double limit) {
        // copySign keeps the matched constant's sign, so 30000000.0 becomes 67000000.0 and
        // -30000000.0 becomes -67000000.0, letting one handler serve both constants.
        return Math.copySign(67000000.0d, limit);
    }

    @ModifyConstant(method = "method_5651",
            constant = {
            @org.spongepowered.asm.mixin.injection.Constant(doubleValue = 30000512.0d),
            @org.spongepowered.asm.mixin.injection.Constant(doubleValue = -30000512.0d)
    })
    private double mysticalterrain$loadBounds(double limit) {
        // The load bounds stay 512 beyond the snap bounds, as the replaced constants do: ±30000512
        // becomes ±67000512.
        return Math.copySign(67000512.0d, limit);
    }
}
