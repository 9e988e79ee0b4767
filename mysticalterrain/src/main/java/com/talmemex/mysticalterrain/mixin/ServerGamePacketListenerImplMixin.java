package com.talmemex.mysticalterrain.mixin;

import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Move packets are clamped to the player bounds of the enlarged world. */
@Mixin(class_3244.class)
public class ServerGamePacketListenerImplMixin {
    @ModifyConstant(method = "method_34882", constant = {@Constant(doubleValue = 3.0E7D), @Constant(doubleValue = -3.0E7D)})
    private static double mysticalterrain$moveBounds(double limit) {
        // copySign returns -67000000 for the lower bound. This is slightly wider than the 66999999
        // tick clamp in PlayerMixin.
        return Math.copySign(67000000.0D, limit);
    }
}
