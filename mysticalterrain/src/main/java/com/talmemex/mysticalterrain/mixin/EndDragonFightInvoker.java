/*
 * Lets code that casts a class_2881 fight object to this interface call its method_12535.
 */
package com.talmemex.mysticalterrain.mixin;

import net.minecraft.class_2881;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_2881.class)
public interface EndDragonFightInvoker {
    @Invoker("method_12535")
    void mysticalterrain$updateCrystalCount();
}
