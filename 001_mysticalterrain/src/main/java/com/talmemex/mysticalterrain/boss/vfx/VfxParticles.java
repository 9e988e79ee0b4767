package com.talmemex.mysticalterrain.boss.vfx;

import com.talmemex.mysticalterrain.MysticalTerrain;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.class_2378;
import net.minecraft.class_2396;
import net.minecraft.class_7923;

/**
 * The particle types the FX layer rides on — one complex particle type per {@link Kind}, each
 * registered with always-spawn enabled. Also registers the screen-effect payload.
 */
public final class VfxParticles {
    public enum Kind { RING, FLARE, SPARK, EMBER, SMOKE, SLASH, SHARD }

    /**
     * LinkedHashMap keeps entries in Kind declaration order. The map stays empty until register()
     * runs.
     */
    public static final Map<Kind, class_2396<VfxOptions>> TYPES = new LinkedHashMap<>();

    private VfxParticles() {}

    public static void register() {
        for (Kind k : Kind.values()) {
            class_2396<VfxOptions> type = FabricParticleTypes.complex(true, VfxOptions::codec, VfxOptions::streamCodec);
            // The id is "vfx_" plus the lowercased kind name, e.g. SHARD becomes vfx_shard.
            // Locale.ROOT keeps ids the same under any default locale.
            TYPES.put(k, class_2378.method_10230(class_7923.field_41180, MysticalTerrain.id("vfx_" + k.name().toLowerCase(Locale.ROOT)), type));
        }
        PayloadTypeRegistry.playS2C().register(FxPayload.TYPE, FxPayload.CODEC);
    }

    /**
     * Returns null for every kind until register() has run.
     */
    public static class_2396<VfxOptions> type(Kind kind) { return TYPES.get(kind); }
}
