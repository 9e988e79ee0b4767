/*
 * Cancels the landing phase's method_6853 at its head, so none of its original body runs, and
 * draws DragonFx.breathTrail for the dragon in the inherited field_7036 instead.
 */
package com.talmemex.mysticalterrain.mixin;

import com.talmemex.mysticalterrain.boss.dragon.DragonFx;

import net.minecraft.class_1510;
import net.minecraft.class_1512;
import net.minecraft.class_1518;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the landing phase's breath particles with the mono breath trail. */
@Mixin(class_1518.class)
public abstract class DragonLandingPhaseMixin extends class_1512 {
    /**
     * Mixin merges this class's members into class_1518 and never runs this constructor; it exists
     * only so the class compiles against class_1512.
     */
    protected DragonLandingPhaseMixin(class_1510 dragon) {
        super(dragon);
    }

    @Inject(method = "method_6853", at = @At("HEAD"), cancellable = true)
    private void mysticalterrain$monoBreath(CallbackInfo ci) {
        ci.cancel();
        DragonFx.breathTrail(field_7036);
    }
}
