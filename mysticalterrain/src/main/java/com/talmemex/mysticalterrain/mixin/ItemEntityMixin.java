package com.talmemex.mysticalterrain.mixin;

import com.talmemex.mysticalterrain.boss.ritual.RitualFixtures;

import net.minecraft.class_1542;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the ritual offering logic at the end of every item entity tick.
 */
@Mixin(class_1542.class)
public abstract class ItemEntityMixin {
    @Inject(method = "method_5773", at = @At("TAIL"))
    private void mysticalterrain$offering(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a subtype at compile
        // time. At runtime this is the item entity.
        RitualFixtures.itemTick((class_1542) (Object) this);
    }
}
