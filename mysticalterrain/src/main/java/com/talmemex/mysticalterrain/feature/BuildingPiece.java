/*
 * Holds one building as a structure piece whose bounding box is derived from its blueprint. The
 * package-private constructor builds the plan eagerly so it can compute that box. The tag
 * constructor restores key, base and params, looks the configuration up by key and leaves the plan
 * null. method_14943 writes exactly the fields the tag constructor reads back. method_14931 builds
 * the plan on first use and hands it to BuildingPlacer, clipped to the box it is given.
 */
package com.talmemex.mysticalterrain.feature;

import com.talmemex.mysticalterrain.building.Blueprint;
import com.talmemex.mysticalterrain.building.BuildingBuilder;
import com.talmemex.mysticalterrain.building.BuildingKind;
import com.talmemex.mysticalterrain.building.BuildingParams;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2794;
import net.minecraft.class_2960;
import net.minecraft.class_2975;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3773;
import net.minecraft.class_5138;
import net.minecraft.class_5281;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_6625;
import net.minecraft.class_7924;

/**
 * A structure piece for one building. It is saved as its configured-feature key, base position and
 * params; the blueprint is rebuilt from the params when needed and placed through {@link BuildingPlacer}.
 */
public class BuildingPiece extends class_3443 {
    public static final class_3773 TYPE = BuildingPiece::new;
    private static final int GEN_DEPTH = 0;

    private final class_5321<class_2975<?, ?>> key;
    private final BuildingConfiguration config;
    private final class_2338 base;
    private final BuildingParams params;
    /**
     * Null after loading from a tag; volatile so a plan built during one placement call is visible
     * to later calls on other threads.
     */
    private volatile Blueprint plan;

    BuildingPiece(class_5321<class_2975<?, ?>> key, BuildingConfiguration config, class_2338 base, BuildingParams params) {
        this(key, config, base, params, BuildingBuilder.build(params));
    }

    private BuildingPiece(class_5321<class_2975<?, ?>> key, BuildingConfiguration config, class_2338 base, BuildingParams params, Blueprint plan) {
        // The lowest Y is clamped to the base unless the whole plan lies below it: minY −3 with
        // maxY 8 gives base+0, minY 2 gives base+2, and minY −5 with maxY −1 gives base−1.
        super(TYPE, GEN_DEPTH, new class_3341(
                base.method_10263() + plan.minX(), base.method_10264() + Math.min(Math.max(plan.minY(), 0), plan.maxY()),
                base.method_10260() + plan.minZ(), base.method_10263() + plan.maxX(), base.method_10264() + plan.maxY(),
                base.method_10260() + plan.maxZ()
        ));
        this.key = key;
        this.config = config;
        this.base = base;
        this.params = params;
        this.plan = plan;
    }

    public BuildingPiece(class_6625 context, class_2487 tag) {
        super(TYPE, tag);
        this.key = class_5321.method_29179(class_7924.field_41239, class_2960.method_60654(tag.method_68564("building", "")));
        // Null when the key is absent from the registry or names a configuration of another type;
        // such a piece then places nothing.
        this.config = context.comp_134().method_30530(class_7924.field_41239)
                .method_31189(this.key)
                .map(class_2975::comp_333)
                .filter(BuildingConfiguration.class::isInstance)
                .map(BuildingConfiguration.class::cast)
                .orElse(null);
        this.base = new class_2338(tag.method_68083("x", 0), tag.method_68083("y", 0), tag.method_68083("z", 0));
        // Kinds are saved as upper-case enum names, and an unrecognised one falls back to SHRINE
        // rather than failing the load.
        BuildingKind kind;
        try {
            kind = BuildingKind.valueOf(tag.method_68564("kind", "SHRINE"));
        } catch (IllegalArgumentException e) {
            kind = BuildingKind.SHRINE;
        }
        // Absent values fall back to size 4, two floors, no decay and seed 0.
        this.params = new BuildingParams(
                kind,
                tag.method_68083("size", 4),
                tag.method_68083("floors", 2),
                tag.method_68563("decay", 0.0),
                tag.method_68080("seed", 0L)
        );
    }

    /**
     * Only the key, base and params are stored. A reloaded piece matches its first placement only
     * if BuildingBuilder yields the same plan for the same params.
     */
    @Override
    protected void method_14943(class_6625 context, class_2487 tag) {
        tag.method_10582("building", this.key.method_29177().toString());
        tag.method_10569("x", this.base.method_10263());
        tag.method_10569("y", this.base.method_10264());
        tag.method_10569("z", this.base.method_10260());
        tag.method_10582("kind", this.params.kind().name());
        tag.method_10569("size", this.params.size());
        tag.method_10569("floors", this.params.floors());
        tag.method_10549("decay", this.params.decay());
        tag.method_10544("seed", this.params.seed());
    }

    @Override
    public void method_14931(
            class_5281 level, class_5138 structures, class_2794 generator, class_5819 random,
            class_3341 box, class_1923 chunk, class_2338 pivot
    ) {
        if (this.config == null) {
            return;
        }
        // Built once per loaded piece and reused for every later chunk the piece touches.
        if (this.plan == null) {
            this.plan = BuildingBuilder.build(this.params);
        }
        // The box limits writes to the area of the current call, so a building spread over several
        // chunks is written piece by piece.
        BuildingPlacer.place(level, this.config, this.plan, this.base, this.params.seed(), box);
    }
}
