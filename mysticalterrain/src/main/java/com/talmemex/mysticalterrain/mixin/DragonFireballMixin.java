/*
 * Changes the orb projectile class_1670 in five ways. It cannot hit a dragon part owned by its own
 * owner. Its trail particle and lingering-pool particle come from DragonFx. Its pool lasts twice
 * as long once the owning dragon's rework reports fight phase 2 or later. On the server, level
 * event 2006 becomes DragonFx.orbBurst. The three hooks on method_7488 use require = 0, so a
 * target call that does not match is skipped instead of failing the load.
 */
package com.talmemex.mysticalterrain.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.talmemex.mysticalterrain.boss.dragon.DragonFx;
import com.talmemex.mysticalterrain.boss.dragon.DragonReworkHolder;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1508;
import net.minecraft.class_1510;
import net.minecraft.class_1668;
import net.minecraft.class_1670;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1670.class)
public abstract class DragonFireballMixin extends class_1668 {
    protected DragonFireballMixin(class_1299<? extends class_1668> type, class_1937 level) {
        super(type, level);
    }

    @Override
    protected boolean method_26958(class_1297 entity) {
        // A part whose field_7007 is the same entity that method_24921 returns, which longerPools
        // also reads as the dragon, is never hittable, so the orb passes through the dragon that
        // spat it.
        if (entity instanceof class_1508 part && part.field_7007 == method_24921()) return false;
        return super.method_26958(entity);
    }

    @Inject(method = "method_7467", at = @At("HEAD"), cancellable = true)
    private void mysticalterrain$monoTrail(CallbackInfoReturnable<class_2394> cir) {
        // Setting the return value at HEAD cancels the original, so the vanilla particle is never
        // built and the trail is always DragonFx.orbTrail().
        cir.setReturnValue(DragonFx.orbTrail());
    }

    /** The pool left by the orb uses the mono pool particle. */
    @ModifyArg(method = "method_7488", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_1295;method_5608(Lnet/minecraft/class_2394;)V"),
            require = 0)
    private class_2394 mysticalterrain$monoPool(class_2394 original) {
        return DragonFx.POOL;
    }

    /** Pools last twice as long once the fight reaches phase 2. */
    @ModifyArg(method = "method_7488", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_1295;method_5604(I)V"), require = 0)
    private int mysticalterrain$longerPools(int duration) {
        // A vanilla duration of 600 becomes 1200 when the owner is a dragon in phase 2 or later;
        // any other owner, including none, since instanceof is false for null, keeps the original.
        if (method_24921() instanceof class_1510 dragon
                && ((DragonReworkHolder) dragon).mysticalterrain$rework().fightPhase() >= 2) {
            return duration * 2;
        }
        return duration;
    }

    @WrapOperation(method = "method_7488", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_1937;method_20290(ILnet/minecraft/class_2338;I)V"),
            require = 0)
    private void mysticalterrain$monoBurst(class_1937 level, int event, class_2338 pos, int data,
            Operation<Void> original) {
        // Only event 2006 on a server level is taken over; the burst is placed at the point built
        // from pos, raised by 0.3, and data == 1 is passed on as a flag. Every other event, and
        // 2006 on the client, goes through to the original call.
        if (event == 2006 && level instanceof class_3218 server) {
            DragonFx.orbBurst(server, class_243.method_24955(pos).method_1031(0, 0.3, 0), data == 1);
        } else {
            original.call(level, event, pos, data);
        }
    }
}
