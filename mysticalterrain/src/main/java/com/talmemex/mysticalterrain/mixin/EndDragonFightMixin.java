/*
 * Gates dragon creation on DragonRitual. method_12523 returns null at its head unless the ritual
 * allows spawning. The allow flag is set true at the start of method_12521 and false before it
 * returns, so creation requested during that call goes through. After each method_12538 call, the
 * fight's boss bar is hidden whenever field_13116 is null.
 */
package com.talmemex.mysticalterrain.mixin;

import com.talmemex.mysticalterrain.boss.dragon.DragonRitual;

import java.util.UUID;

import net.minecraft.class_1510;
import net.minecraft.class_2876;
import net.minecraft.class_2881;
import net.minecraft.class_3213;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2881.class)
public abstract class EndDragonFightMixin {
    @Shadow
    private @Nullable UUID field_13116;

    @Shadow
    @Final
    private class_3213 field_13119;

    /** No dragon spawns unless the ritual allows it. */
    @Inject(method = "method_12523", at = @At("HEAD"), cancellable = true)
    private void mysticalterrain$waitForRitual(CallbackInfoReturnable<class_1510> cir) {
        if (!DragonRitual.allowsSpawn()) {
            // Setting a return value cancels the original body, so every caller of method_12523
            // must cope with a null dragon.
            cir.setReturnValue(null);
        }
    }

    /** Spawning is allowed only while the crystal respawn stage runs. */
    @Inject(method = "method_12521", at = @At("HEAD"))
    private void mysticalterrain$crystalRespawnStart(class_2876 stage, CallbackInfo ci) {
        DragonRitual.setAllowSpawn(true);
    }

    @Inject(method = "method_12521", at = @At("RETURN"))
    private void mysticalterrain$crystalRespawnEnd(class_2876 stage, CallbackInfo ci) {
        // At RETURN this runs before each normal return of method_12521, so the window closes on
        // every path that returns normally.
        DragonRitual.setAllowSpawn(false);
    }

    /** Hides the boss bar while no dragon is tracked. */
    @Inject(method = "method_12538", at = @At("TAIL"))
    private void mysticalterrain$hideEmptyBar(CallbackInfo ci) {
        // Checked at the end of each method_12538 call, so the bar is set hidden again on every
        // call while field_13116 stays null.
        if (this.field_13116 == null) this.field_13119.method_14091(false);
    }
}
