/*
 * Injects an empty handler at the head of MinecraftServer's method_3735; since its body does
 * nothing, the server's behaviour is unchanged.
 */
package com.talmemex.mysticalterrain.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public class ExampleMixin {
    @Inject(
            at = @At("HEAD"),
            method = "method_3735"
    )
    private void init(CallbackInfo info) {
        // This code is injected into the start of MinecraftServer.loadLevel()V
    }
}
