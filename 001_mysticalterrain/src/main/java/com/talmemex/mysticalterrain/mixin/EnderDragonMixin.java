/*
 * Attaches a DragonRework to the dragon entity and routes its hooks through it. Each dragon
 * creates one rework lazily and gets an extra integer entry in its entity data for the rework's
 * state. Each movement tick, server-side and unless method_5987 is true, ends with a rework tick.
 * While the rework reports steering, the phase's fly target is withheld on the server. Damage is
 * screened by blocksDamage and then reported for players. The vanilla death routine is cancelled
 * in favour of customDeath, and the rework's data rides along with the entity's save and load.
 */
package com.talmemex.mysticalterrain.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.talmemex.mysticalterrain.boss.dragon.DragonRework;
import com.talmemex.mysticalterrain.boss.dragon.DragonReworkHolder;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1508;
import net.minecraft.class_1510;
import net.minecraft.class_1521;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1510.class)
public abstract class EnderDragonMixin extends class_1308 implements DragonReworkHolder {

    /**
     * The key is shared by every dragon. Its default of 0 is supplied in
     * mysticalterrain$defineState, and all reads and writes go through field_6011 with this key.
     */
    @Unique
    private static final class_2940<Integer> MYSTICALTERRAIN_STATE =
            class_2945.method_12791(class_1510.class, class_2943.field_13327);

    /**
     * Stays null until the first call to mysticalterrain$rework. Every hook below, and the phase
     * mixin, reaches it only through that getter.
     */
    @Unique
    private DragonRework mysticalterrain$rework;

    protected EnderDragonMixin(class_1299<? extends class_1308> type, class_1937 level) {
        super(type, level);
    }

    @Inject(method = "method_5693", at = @At("TAIL"))
    private void mysticalterrain$defineState(class_2945.class_9222 builder, CallbackInfo ci) {
        builder.method_56912(MYSTICALTERRAIN_STATE, 0);
    }

    @Override
    public DragonRework mysticalterrain$rework() {
        // Whichever caller arrives first creates the instance, and later calls reuse it, so all
        // hooks on one dragon share the same rework.
        if (this.mysticalterrain$rework == null) {
            this.mysticalterrain$rework = new DragonRework((class_1510) (Object) this);
        }
        return this.mysticalterrain$rework;
    }

    @Override
    public int mysticalterrain$state() {
        // The state lives in the entity data rather than on the rework object, so both sides read
        // it through the same key.
        return this.field_6011.method_12789(MYSTICALTERRAIN_STATE);
    }

    @Override
    public void mysticalterrain$setState(int state) {
        this.field_6011.method_12778(MYSTICALTERRAIN_STATE, state);
    }

    /**
     * While the rework is steering, the phase's fly target is hidden on the
     * server so vanilla movement does not steer the dragon.
     */
    @WrapOperation(method = "method_6007", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_1521;method_6851()Lnet/minecraft/class_243;"))
    private class_243 mysticalterrain$holdCourse(class_1521 phase, Operation<class_243> original) {
        // A true method_8608 means a client level, so only the server withholds the target. On the
        // client, or when steering() is false, the original position is passed through.
        if (!this.method_73183().method_8608() && this.mysticalterrain$rework().steering()) {
            return null;
        }
        return original.call(phase);
    }

    /** The dying choreography replaces the vanilla death animation entirely. */
    @Inject(method = "method_6108", at = @At("HEAD"), cancellable = true)
    private void mysticalterrain$customDeath(CallbackInfo ci) {
        // The cancel comes before the side check, so the vanilla body is skipped on client and
        // server alike.
        ci.cancel();
        if (this.method_73183() instanceof class_3218 server) {
            this.mysticalterrain$rework().customDeath(server);
        } else {
            // Client side only advances the death counter.
            ((class_1510) (Object) this).field_7031++;
        }
    }

    /** Suppresses the vanilla particles of the movement tick while the dragon is dead. */
    @WrapOperation(method = "method_6007", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_1937;method_8406(Lnet/minecraft/class_2394;DDDDDD)V"),
            require = 0)
    private void mysticalterrain$noVanillaDeathParticles(class_1937 level,
                                                         class_2394 particle,
                                                         double x, double y, double z,
                                                         double dx, double dy, double dz,
                                                         Operation<Void> original) {
        // The gate drops every particle spawned through this call in method_6007 while
        // method_29504 is true, not only death particles. require = 0 lets the mixin apply even if
        // no such call is found.
        if (!this.method_29504()) {
            original.call(level, particle, x, y, z, dx, dy, dz);
        }
    }

    @Inject(method = "method_6007", at = @At("TAIL"))
    private void mysticalterrain$tickRework(CallbackInfo ci) {
        // This runs after the vanilla movement tick, on the server only. When method_5987 is true,
        // the rework is not ticked at all.
        if (!(this.method_73183() instanceof class_3218 server) || this.method_5987()) {
            return;
        }
        this.mysticalterrain$rework().tick(server);
    }

    @Inject(method = "method_6816(Lnet/minecraft/class_3218;Lnet/minecraft/class_1508;Lnet/minecraft/class_1282;F)Z",
            at = @At("HEAD"), cancellable = true)
    private void mysticalterrain$hurt(class_3218 level, class_1508 part, class_1282 source,
                                      float amount, CallbackInfoReturnable<Boolean> cir) {
        // Returning false at the head skips both the vanilla damage code and the onDamaged report
        // below.
        if (this.mysticalterrain$rework().blocksDamage(source)) {
            cir.setReturnValue(false);
            return;
        }
        // Only sources whose method_5529 entity is a player are reported, with the amount as
        // passed in. Other sources go on to vanilla handling without notifying the rework.
        if (source.method_5529() instanceof class_1657 player) {
            this.mysticalterrain$rework().onDamaged(player, amount);
        }
    }

    @Inject(method = "method_5652", at = @At("TAIL"))
    private void mysticalterrain$save(class_11372 output, CallbackInfo ci) {
        // Rework data is written after the vanilla fields, into the same output.
        this.mysticalterrain$rework().save(output);
    }

    @Inject(method = "method_5749", at = @At("TAIL"))
    private void mysticalterrain$load(class_11368 input, CallbackInfo ci) {
        // Loading also goes through the lazy getter, so a freshly loaded dragon gets its rework
        // created here if no earlier hook made it.
        this.mysticalterrain$rework().load(input);
    }
}
