/*
 * Patches the world border settings type: its static default size becomes 133999968, and the
 * signed center limits in the bounds method become ±66999984, so a default-size border reaches
 * exactly the center limit on each side.
 */
package com.talmemex.mysticalterrain.mixin;

import net.minecraft.class_2784;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Widens the default world border size and the bounds allowed for the
 * border center.
 */
@Mixin(class_2784.class_5200.class)
public class WorldBorderSettingsMixin {
    @ModifyConstant(method = "<clinit>", constant = @Constant(doubleValue = 5.9999968E7D))
    private static double mysticalterrain$defaultSize(double size) {
        return 133999968.0D;
    }

    @ModifyConstant(method = "method_74150", constant = {@Constant(doubleValue = 2.9999984E7D), @Constant(doubleValue = -2.9999984E7D)})
    private static double mysticalterrain$centerBounds(double limit) {
        // copySign keeps the side, e.g. -2.9999984E7 becomes -66999984.0.
        return Math.copySign(66999984.0D, limit);
    }
}
