package com.talmemex.mysticalterrain.mixin;

import net.minecraft.class_2784;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Raises the world border's absolute maximum and initial size for the
 * enlarged world.
 */
@Mixin(class_2784.class)
public class WorldBorderMixin {
    @ModifyConstant(method = "<init>(Lnet/minecraft/class_2784$class_5200;)V", constant = @Constant(intValue = 29999984))
    private int mysticalterrain$absoluteMaxSize(int maxSize) {
        // This is the same value as the server's maximum world size, so the border and server
        // limits agree.
        return 66999984;
    }

    @ModifyConstant(method = "<init>(Lnet/minecraft/class_2784$class_5200;)V", constant = @Constant(doubleValue = 5.9999968E7D))
    private double mysticalterrain$initialSize(double size) {
        // This is twice 66999984 and equals the default size set in WorldBorderSettingsMixin.
        return 133999968.0D;
    }

    // a world saved with the old 6e7 default loads with the new border
    @ModifyArg(method = "method_75885", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2784;method_11969(D)V"))
    private double mysticalterrain$upgradeSavedSize(double size) {
        // Only a size exactly equal to the old default is raised. Any other saved size, even a
        // close one, passes through unchanged.
        return size == 5.9999968E7D ? 133999968.0D : size;
    }
}
