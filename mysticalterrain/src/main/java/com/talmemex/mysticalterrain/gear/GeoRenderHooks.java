package com.talmemex.mysticalterrain.gear;

import java.util.function.Function;

import net.minecraft.class_1792;

/*
 * Renderer lookups for gear items, meant to be replaced on the client.
 *
 * Both default to returning no renderer, so shared item code can ask even
 * where no client is present.
 */
public final class GeoRenderHooks {

    /**
     * Public and reassignable so client setup can install real lookups. A null result means no
     * renderer.
     */
    public static Function<class_1792, Object> weapons = item -> null;
    public static Function<class_1792, Object> armor = item -> null;

    private GeoRenderHooks() {
    }
}
