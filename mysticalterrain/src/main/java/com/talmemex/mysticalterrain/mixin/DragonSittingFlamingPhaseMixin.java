/*
 * Reworks the particles of phase class_1523. Its flame cloud uses DragonFx.POOL. Its method_6853
 * is cancelled and replaced by a schedule driven by the shadowed counter field_7053, which this
 * hook advances by one on each call before choosing between a breath burst, a breath stream, or
 * nothing.
 */
package com.talmemex.mysticalterrain.mixin;

import com.talmemex.mysticalterrain.boss.dragon.DragonFx;

import net.minecraft.class_1510;
import net.minecraft.class_1514;
import net.minecraft.class_1523;
import net.minecraft.class_2394;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1523.class)
public abstract class DragonSittingFlamingPhaseMixin extends class_1514 {
    @Shadow
    private int field_7053;

    protected DragonSittingFlamingPhaseMixin(class_1510 dragon) {
        super(dragon);
    }

    /** The flame cloud uses the mono pool particle. */
    @ModifyArg(method = "method_6855", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_1295;method_5608(Lnet/minecraft/class_2394;)V"),
            require = 0)
    private class_2394 mysticalterrain$monoFlame(class_2394 original) {
        return DragonFx.POOL;
    }

    /**
     * Replaces the vanilla breath particles: short bursts during the first ticks,
     * then a breath stream every third tick.
     */
    @Inject(method = "method_6853", at = @At("HEAD"), cancellable = true)
    private void mysticalterrain$monoBreath(CallbackInfo ci) {
        ci.cancel();
        // Incremented before the checks, so the first call tests the value 1.
        this.field_7053++;
        // After the increment, 2, 4, 6 and 8 each give a burst, and only 2 is flagged; 1, 3, 5, 7,
        // 9 and 10 give nothing; every multiple of 3 from 12 to 198 gives a stream; 200 and above
        // give nothing.
        if (this.field_7053 % 2 == 0 && this.field_7053 < 10) {
            DragonFx.breathBurst(this.field_7036, this.field_7053 == 2);
        } else if (this.field_7053 > 10 && this.field_7053 < 200 && this.field_7053 % 3 == 0) {
            DragonFx.breathStream(this.field_7036);
        }
    }
}
