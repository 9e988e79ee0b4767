/*
 * Grafts the rework onto the dragon entity class_1510. Each dragon lazily gets one DragonRework
 * and carries a synced integer, MYSTICALTERRAIN_STATE, in its tracked data. Several calls inside
 * the tick method method_6007 are wrapped so the rework can drop the phase's flight target, skip
 * the phase's server tick, and replace the entity lists passed to knockback and bite. At the end
 * of the tick, the rework ticks on the server when method_5987() is false. Death is replaced
 * outright, part damage is delegated, and crystal destruction, save and load go to the same rework
 * instance.
 */
package com.talmemex.mysticalterrain.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.talmemex.mysticalterrain.boss.dragon.DragonAccess;
import com.talmemex.mysticalterrain.boss.dragon.DragonRework;
import com.talmemex.mysticalterrain.boss.dragon.DragonReworkHolder;

import java.util.List;

import net.minecraft.class_10584;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1508;
import net.minecraft.class_1510;
import net.minecraft.class_1511;
import net.minecraft.class_1521;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1510.class)
public abstract class EnderDragonMixin extends class_1308 implements DragonReworkHolder, DragonAccess {
    /**
     * A tracked-data key registered against class_1510 with the integer serializer field_13327;
     * defineState gives it the default 0, which must happen before the state accessors read or
     * write it.
     */
    @Unique
    private static final class_2940<Integer> MYSTICALTERRAIN_STATE = class_2945.method_12791(
            class_1510.class, class_2943.field_13327);

    /**
     * Stays null until mysticalterrain$rework() first runs, so read it only through that method.
     */
    @Unique
    private DragonRework mysticalterrain$rework;

    protected EnderDragonMixin(class_1299<? extends class_1308> type, class_1937 level) {
        super(type, level);
    }

    @Shadow
    protected abstract void method_6819(class_3218 level, class_1282 source, float amount);

    // Tracked data

    @Inject(method = "method_5693", at = @At("TAIL"))
    private void mysticalterrain$defineState(class_2945.class_9222 builder, CallbackInfo ci) {
        builder.method_56912(MYSTICALTERRAIN_STATE, 0);
    }

    @Override
    public DragonRework mysticalterrain$rework() {
        // Every hook in this class goes through here, so they all share one instance per dragon,
        // created on whichever side first asks.
        if (this.mysticalterrain$rework == null) {
            this.mysticalterrain$rework = new DragonRework((class_1510) (Object) this);
        }
        return this.mysticalterrain$rework;
    }

    @Override
    public int mysticalterrain$state() {
        // Both accessors go through the entity's tracked data field_6011 with the key defined in
        // defineState, so a value set on the server reaches the client copy.
        return this.field_6011.method_12789(MYSTICALTERRAIN_STATE);
    }

    @Override
    public void mysticalterrain$setState(int state) {
        this.field_6011.method_12778(MYSTICALTERRAIN_STATE, state);
    }

    @Override
    public void mysticalterrain$reallyHurt(class_3218 level, class_1282 source, float amount) {
        // Lets callers through DragonAccess reach the shadowed protected method_6819.
        method_6819(level, source, amount);
    }

    // Flight

    /** On the server, while the rework steers, the phase's flight target is dropped. */
    @WrapOperation(method = "method_6007", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_1521;method_6851()Lnet/minecraft/class_243;"))
    private class_243 mysticalterrain$holdCourse(class_1521 phase, Operation<class_243> original) {
        // method_8608() true means the client, so the client always keeps the original target; on
        // the server, while steering() is true, the tick receives null instead of the phase's
        // target.
        if (!this.method_73183().method_8608() && this.mysticalterrain$rework().steering()) {
            return null;
        }
        return original.call(phase);
    }

    /** Skips the phase's server tick while the rework holds the phase. */
    @WrapOperation(method = "method_6007", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_1521;method_6855(Lnet/minecraft/class_3218;)V"))
    private void mysticalterrain$holdPhase(class_1521 phase, class_3218 level,
            Operation<Void> original) {
        // While holdsPhase() is true, the phase's method_6855 is not called at all for that tick.
        if (!this.mysticalterrain$rework().holdsPhase()) {
            original.call(phase, level);
        }
    }

    @WrapOperation(method = "method_6007", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_1510;method_6825(Lnet/minecraft/class_3218;Ljava/util/List;)V"))
    private void mysticalterrain$spareKnockBack(class_1510 self, class_3218 level,
            List<class_1297> hit, Operation<Void> original) {
        // The list returned by spare replaces the hit list before the original knockback runs; the
        // bite wrap below does the same for its list.
        original.call(self, level, this.mysticalterrain$rework().spare(hit));
    }

    @WrapOperation(method = "method_6007", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_1510;method_6827(Lnet/minecraft/class_3218;Ljava/util/List;)V"))
    private void mysticalterrain$spareBite(class_1510 self, class_3218 level,
            List<class_1297> hit, Operation<Void> original) {
        original.call(self, level, this.mysticalterrain$rework().spare(hit));
    }

    // Death and the tick seam

    @Inject(method = "method_6108", at = @At("HEAD"), cancellable = true)
    private void mysticalterrain$customDeath(CallbackInfo ci) {
        // Cancelling at HEAD replaces the whole method on both sides; the server hands each call
        // to rework.customDeath.
        ci.cancel();
        if (this.method_73183() instanceof class_3218 server) {
            this.mysticalterrain$rework().customDeath(server);
        } else {
            // Client side only advances the death timer and the interpolation.
            ((class_1510) (Object) this).field_7031++;
            var interpolation = this.method_66233();
            if (interpolation != null) interpolation.method_66271();
        }
    }

    @WrapOperation(method = "method_6007", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_1937;method_8406(Lnet/minecraft/class_2394;DDDDDD)V"),
            require = 0)
    private void mysticalterrain$noVanillaDeathParticles(class_1937 level, class_2394 p,
            double x, double y, double z, double dx, double dy, double dz, Operation<Void> original) {
        // While method_29504() is true, every method_8406 call in method_6007 is dropped, not only
        // death ones; while it is false they all run unchanged.
        if (!((class_1510) (Object) this).method_29504()) {
            original.call(level, p, x, y, z, dx, dy, dz);
        }
    }

    /** On the client, a living dragon without AI still runs its interpolation. */
    @Inject(method = "method_6007", at = @At("HEAD"))
    private void mysticalterrain$followNoAi(CallbackInfo ci) {
        // Needs a client level, method_5987() true and method_29504() false; tickRework below
        // covers the server and requires method_5987() to be false.
        if (this.method_73183().method_8608() && this.method_5987() && !this.method_29504()) {
            var interpolation = this.method_66233();
            if (interpolation != null) interpolation.method_66271();
        }
    }

    @Inject(method = "method_6007", at = @At("TAIL"))
    private void mysticalterrain$tickRework(CallbackInfo ci) {
        // Runs after the whole vanilla tick, so the rework acts on what that tick produced; it is
        // skipped on the client and whenever method_5987() is true.
        if (this.method_73183() instanceof class_3218 server && !this.method_5987()) {
            this.mysticalterrain$rework().tick(server);
        }
    }

    // Parts, crystals, and persistence

    @Inject(method = "method_6816(Lnet/minecraft/class_3218;Lnet/minecraft/class_1508;"
            + "Lnet/minecraft/class_1282;F)Z", at = @At("HEAD"), cancellable = true)
    private void mysticalterrain$hurt(class_3218 level, class_1508 part, class_1282 source,
            float amount, CallbackInfoReturnable<Boolean> cir) {
        // The rework's result becomes the method's return value, and the original part-damage code
        // never runs.
        cir.setReturnValue(this.mysticalterrain$rework().hurt(level, part, source, amount));
    }

    @Inject(method = "method_6828", at = @At("HEAD"))
    private void mysticalterrain$crystalDestroyed(class_3218 level, class_1511 crystal,
            class_2338 pos, class_1282 source, CallbackInfo ci) {
        // At HEAD the rework hears of the crystal before the original body runs; pos is not passed
        // on.
        this.mysticalterrain$rework().onCrystalDestroyed(level, crystal, source);
    }

    @Inject(method = "method_5652", at = @At("TAIL"))
    private void mysticalterrain$save(class_11372 output, CallbackInfo ci) {
        // Save and load both run at TAIL, after the vanilla data is written or read; calling
        // mysticalterrain$rework() creates the instance if this dragon has not used it yet.
        this.mysticalterrain$rework().save(output);
    }

    @Inject(method = "method_5749", at = @At("TAIL"))
    private void mysticalterrain$load(class_11368 input, CallbackInfo ci) {
        // Loading fills the same lazily created instance that every later hook reads, so restored
        // state carries into the next tick.
        this.mysticalterrain$rework().load(input);
    }
}
