package com.talmemex.mysticalterrain.gear;

import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.class_1657;

import org.jspecify.annotations.Nullable;

/**
 * Client-only state views. Common code stores no client state; client code
 * replaces these defaults.
 */
public final class ClientView {
    /**
     * Until client code assigns these, every cooldown reads 0 and the player is null. Callers must
     * handle the null.
     */
    public static ToIntFunction<String> cooldown = key -> 0;
    public static Supplier<@Nullable class_1657> player = () -> null;

    private ClientView() {
    }
}
