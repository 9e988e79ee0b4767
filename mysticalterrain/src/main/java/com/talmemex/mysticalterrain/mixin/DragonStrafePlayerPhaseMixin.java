/*
 * Wraps the entity spawn (class_3218.method_8649) made by the strafe phase's method_6855. Each
 * spawn first calls the dragon rework's onFireball, whatever the entity is. When the entity is an
 * orb, it is moved to the dragon's mouth from DragonPose. If the shadowed target field_7062 is
 * set, the orb is also re-aimed from the mouth toward the target's mid-height. The original spawn
 * then runs with the adjusted entity.
 */
package com.talmemex.mysticalterrain.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.talmemex.mysticalterrain.boss.dragon.DragonPose;
import com.talmemex.mysticalterrain.boss.dragon.DragonReworkHolder;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1512;
import net.minecraft.class_1525;
import net.minecraft.class_1670;
import net.minecraft.class_243;
import net.minecraft.class_3218;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_1525.class)
public abstract class DragonStrafePlayerPhaseMixin extends class_1512 {
    @Shadow
    private @Nullable class_1309 field_7062;

    protected DragonStrafePlayerPhaseMixin(class_1510 dragon) {
        super(dragon);
    }

    @WrapOperation(method = "method_6855", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_3218;method_8649(Lnet/minecraft/class_1297;)Z"))
    private boolean mysticalterrain$spit(class_3218 level, class_1297 entity,
            Operation<Boolean> original) {
        ((DragonReworkHolder) field_7036).mysticalterrain$rework().onFireball();
        if (entity instanceof class_1670 orb) {
            // Spit from the jaws, toward the aim point, at its own speed.
            class_243 mouth = DragonPose.mouth(field_7036, 1.0f);
            orb.method_5808(mouth.field_1352, mouth.field_1351, mouth.field_1350, 0, 0);
            // With no target, the orb keeps the position change but also the velocity it was
            // created with.
            if (field_7062 != null) {
                // The aim point is the target's position raised by half of method_17682(), minus
                // the mouth; if that value is 1.8 and the target stands at y 64, the offset points
                // at y 64.9.
                class_243 aim = field_7062.method_73189()
                        .method_1031(0, field_7062.method_17682() * 0.5, 0).method_1020(mouth);
                // A near-zero offset is skipped, leaving the velocity as it was; otherwise its
                // direction is scaled by the orb's own field_51893, so the orb keeps its speed and
                // only changes heading.
                if (aim.method_1027() > 1.0e-4) {
                    orb.method_18799(aim.method_1029().method_1021(orb.field_51893));
                }
            }
        }
        // The original spawn runs for orbs and every other entity alike, and its result is
        // returned unchanged.
        return original.call(level, entity);
    }
}
