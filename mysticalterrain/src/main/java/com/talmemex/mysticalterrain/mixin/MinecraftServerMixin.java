package com.talmemex.mysticalterrain.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Raises the server's maximum world size to match the enlarged world.
 */
@Mixin(MinecraftServer.class)
public class MinecraftServerMixin {
    @ModifyConstant(method = "method_3749", constant = @Constant(intValue = 29999984))
    private int mysticalterrain$maxWorldSize(int size) {
        // This keeps the same gap of 16 below 67,000,000 that 29999984 has below 30,000,000.
        return 66999984;
    }
}
