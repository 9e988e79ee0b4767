/*
 * Lets a dragon's rework react to each fireball this phase spawns. Just before the phase's
 * method_6855 hands an entity to the level's method_8649, the mixin reaches the rework through the
 * dragon the phase belongs to and calls onFireball.
 */
package com.talmemex.mysticalterrain.mixin;

import com.talmemex.mysticalterrain.boss.dragon.DragonRework;
import com.talmemex.mysticalterrain.boss.dragon.DragonReworkHolder;

import net.minecraft.class_1510;
import net.minecraft.class_1512;
import net.minecraft.class_1525;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies the dragon rework whenever the strafe phase spawns its fireball. */
@Mixin(class_1525.class)
public abstract class DragonStrafePlayerPhaseMixin extends class_1512 {
    protected DragonStrafePlayerPhaseMixin(class_1510 dragon) {
        super(dragon);
    }

    @Inject(method = "method_6855", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_3218;method_8649(Lnet/minecraft/class_1297;)Z"))
    private void mysticalterrain$spit(class_3218 level,
                                      CallbackInfo ci) {
        // field_7036 holds the dragon given to the phase constructor. The cast holds because
        // EnderDragonMixin makes class_1510 a DragonReworkHolder, and that getter creates the
        // rework on first use.
        DragonRework rework = ((DragonReworkHolder) this.field_7036).mysticalterrain$rework();
        rework.onFireball();
    }
}
