package com.talmemex.mysticalterrain.feature;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.talmemex.mysticalterrain.building.BuildingParams;

import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_2975;
import net.minecraft.class_3195;
import net.minecraft.class_4966;
import net.minecraft.class_5321;
import net.minecraft.class_7151;
import net.minecraft.class_7924;

/**
 * A structure of one building: the {@link BuildingConfiguration} of a configured building feature,
 * named by key, is sampled into params and placed as one {@link BuildingPiece} at the chunk's centre
 * on the ground its {@link BuildingConfiguration.Anchor} names: the surface, the sea bed, or the
 * first floor at or below its elevation.
 */
public class BuildingStructure extends class_3195 {
    /**
     * Saved as the common structure settings plus the configured-feature key under "building".
     */
    public static final MapCodec<BuildingStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            method_42697(instance),
            class_5321.method_39154(class_7924.field_41239).fieldOf("building").forGetter(structure -> structure.building)
    ).apply(instance, BuildingStructure::new));
    public static final class_7151<BuildingStructure> TYPE = () -> CODEC;

    private final class_5321<class_2975<?, ?>> building;

    public BuildingStructure(class_7302 config, class_5321<class_2975<?, ?>> building) {
        super(config);
        this.building = building;
    }

    @Override
    public Optional<class_7150> method_38676(class_7149 context) {
        BuildingConfiguration config = context.comp_561().method_30530(class_7924.field_41239)
                .method_31189(this.building)
                .map(class_2975::comp_333)
                .filter(BuildingConfiguration.class::isInstance)
                .map(BuildingConfiguration.class::cast)
                .orElse(null);
        // An unregistered key, or one that does not hold a BuildingConfiguration, yields no
        // structure start.
        if (config == null) {
            return Optional.empty();
        }
        BuildingParams params = config.sample(context.comp_566());
        int x = context.comp_568().method_33940();
        int z = context.comp_568().method_33942();
        int y = switch (config.anchor()) {
            case SURFACE -> context.comp_562().method_18028(x, z, class_2902.class_2903.field_13194, context.comp_569(), context.comp_564());
            case SEABED -> context.comp_562().method_18028(x, z, class_2902.class_2903.field_13195, context.comp_569(), context.comp_564());
            // For FLOOR, the elevation is drawn from the same random source that sampled the
            // params.
            case FLOOR -> floor(context, x, z, config.elevation().method_35008(context.comp_566()));
        };
        // floor() returns the world's bottom when it finds no ground, so a base at or below the
        // bottom means no start is made.
        if (y <= context.comp_569().method_31607()) {
            return Optional.empty();
        }
        class_2338 base = new class_2338(x, y, z);
        return Optional.of(new class_7150(base, pieces -> pieces.method_35462(new BuildingPiece(this.building, config, base, params))));
    }

    /** The first air block standing on a non-air one at or below {@code elevation}; the world's bottom when none. */
    private static int floor(class_7149 context, int x, int z, int elevation) {
        class_4966 column = context.comp_562().method_26261(x, z, context.comp_569(), context.comp_564());
        // The scan starts at the elevation capped to the top and stops just above the bottom, so y
        // - 1 always stays in range.
        for (int y = Math.min(elevation, context.comp_569().method_31600()); y > context.comp_569().method_31607(); y--) {
            if (column.method_32892(y).method_26215() && !column.method_32892(y - 1).method_26215()) {
                return y;
            }
        }
        return context.comp_569().method_31607();
    }

    @Override
    public class_7151<?> method_41618() {
        return TYPE;
    }
}
