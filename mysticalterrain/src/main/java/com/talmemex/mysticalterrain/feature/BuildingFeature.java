/*
 * Samples a building from its configuration, builds its blueprint and places it around the feature
 * origin in a single step. Placement is refused when the plan reaches too far or the block below
 * the origin is air. Otherwise the write box spans the origin's chunk, widened by LOCAL_REACH on
 * each horizontal side, and the world's full height.
 */
package com.talmemex.mysticalterrain.feature;

import com.mojang.serialization.Codec;
import com.talmemex.mysticalterrain.building.Blueprint;
import com.talmemex.mysticalterrain.building.BuildingBuilder;
import com.talmemex.mysticalterrain.building.BuildingParams;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_3031;
import net.minecraft.class_3341;
import net.minecraft.class_5281;
import net.minecraft.class_5821;

/**
 * Places a building from its configuration on non-air ground. Plans reaching farther than
 * {@link #LOCAL_REACH} are rejected, and blocks are only written within that margin around the
 * origin's chunk.
 */
public class BuildingFeature extends class_3031<BuildingConfiguration> {
    private static final int LOCAL_REACH = 16;

    public BuildingFeature(Codec<BuildingConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean method_13151(class_5821<BuildingConfiguration> context) {
        class_5281 level = context.method_33652();
        BuildingConfiguration config = context.method_33656();
        BuildingParams params = config.sample(context.method_33654());
        Blueprint plan = BuildingBuilder.build(params);
        class_2338 origin = context.method_33655();

        // The blueprint is built before this check, so a rejected attempt still consumes a sample
        // from the context random.
        if (plan.reach() > LOCAL_REACH || level.method_8320(origin.method_10074()).method_26215()) {
            return false;
        }

        class_1923 chunk = new class_1923(origin);
        // Example: for a chunk covering x 0 to 15, the box runs from x −16 to 31, and likewise on
        // z.
        class_3341 box = new class_3341(
                chunk.method_8326() - LOCAL_REACH, level.method_31607(), chunk.method_8328() - LOCAL_REACH,
                chunk.method_8327() + LOCAL_REACH, level.method_31600(), chunk.method_8329() + LOCAL_REACH
        );
        BuildingPlacer.place(level, config, plan, origin, params.seed(), box);
        return true;
    }
}
