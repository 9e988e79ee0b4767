/*
 * Feature configuration pairing a radius provider with a block state provider, serialized under
 * the keys radius and state_provider.
 */
package com.talmemex.mysticalterrain.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.class_3037;
import net.minecraft.class_4651;
import net.minecraft.class_6017;

/** A boulder: its radius range and the blocks it is made of. */
public record BoulderConfiguration(class_6017 radius, class_4651 stateProvider) implements class_3037 {

    /**
     * The radius codec rejects any provider whose values can leave 1..16, so every sampled radius
     * stays in that range.
     */
    public static final Codec<BoulderConfiguration> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            class_6017.method_35004(1, 16).fieldOf("radius").forGetter(BoulderConfiguration::radius),
            class_4651.field_24937.fieldOf("state_provider").forGetter(BoulderConfiguration::stateProvider)
    ).apply(instance, BoulderConfiguration::new));
}
