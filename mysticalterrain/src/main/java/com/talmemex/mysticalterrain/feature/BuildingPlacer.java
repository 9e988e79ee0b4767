/*
 * Writes a blueprint into the world, clipped to a given box. place creates one placer per call and
 * walks every plan cell through the visitor. It then adds chests and then spawners, so those
 * overwrite whatever the cell pass left at their spots. All three steps share one random and one
 * mutable position, and each random draw is preceded by a reseed from the building seed and the
 * absolute position. Results therefore do not depend on visit order or on which chunk does the
 * writing.
 */
package com.talmemex.mysticalterrain.feature;

import com.talmemex.mysticalterrain.boss.ritual.FrostBellBlock;
import com.talmemex.mysticalterrain.building.Blueprint;
import com.talmemex.mysticalterrain.building.Part;
import com.talmemex.mysticalterrain.tree.Noise;

import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_2246;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2636;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2754;
import net.minecraft.class_2760;
import net.minecraft.class_2771;
import net.minecraft.class_3341;
import net.minecraft.class_3481;
import net.minecraft.class_4651;
import net.minecraft.class_4778;
import net.minecraft.class_52;
import net.minecraft.class_5281;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_8934;

/**
 * Writes one blueprint into the world within a bounding box: each cell's material is drawn from the
 * configuration with a position-seeded random and shaped from its part, its facing and its neighbours
 * in the plan; chests and spawners are placed afterwards.
 */
final class BuildingPlacer implements Blueprint.Visitor {
    /**
     * Side properties in the south, west, north, east order of DX and DZ, so index i is the side
     * toward offset (DX[i], DZ[i]).
     */
    private static final class_2746[] SIDES = {
            class_2741.field_12540, class_2741.field_12527, class_2741.field_12489, class_2741.field_12487
    };
    /**
     * Wall-side properties in that same order.
     */
    private static final List<class_2754<class_4778>> WALL_SIDES =
            List.of(class_2741.field_22176, class_2741.field_22177, class_2741.field_22175, class_2741.field_22174);
    /** Horizontal deltas (south, west, north, east) matching {@link #SIDES}. */
    private static final int[] DX = {0, -1, 0, 1};
    private static final int[] DZ = {1, 0, -1, 0};

    private final class_5281 level;
    private final BuildingConfiguration config;
    private final Blueprint plan;
    private final class_2338 base;
    private final long seed;
    private final class_3341 box;
    private final boolean flooded;
    /**
     * Never drawn from unseeded: every use is preceded by a reseed from a position hash.
     */
    private final class_5819 random = class_5819.method_43047();
    /**
     * Shared scratch position, overwritten by each cell, chest and spawner call.
     */
    private final class_2338.class_2339 pos = new class_2338.class_2339();

    private BuildingPlacer(class_5281 level, BuildingConfiguration config, Blueprint plan, class_2338 base, long seed, class_3341 box) {
        this.level = level;
        this.config = config;
        this.plan = plan;
        this.base = base;
        this.seed = seed;
        this.box = box;
        this.flooded = config.anchor() == BuildingConfiguration.Anchor.SEABED;
    }

    static void place(class_5281 level, BuildingConfiguration config, Blueprint plan, class_2338 base, long seed, class_3341 box) {
        BuildingPlacer placer = new BuildingPlacer(level, config, plan, base, seed, box);
        plan.forEach(placer);
        // Chest entries hold x, y, z, facing and a treasure flag where 1 marks treasure; spawner
        // entries hold only x, y, z.
        for (int[] c : plan.chests()) {
            placer.chest(c[0], c[1], c[2], c[3], c[4] == 1);
        }
        for (int[] s : plan.spawners()) {
            placer.spawner(s[0], s[1], s[2]);
        }
    }

    @Override
    public void cell(int x, int y, int z, Part part, int facing, boolean top) {
        this.pos.method_10103(this.base.method_10263() + x, this.base.method_10264() + y, this.base.method_10260() + z);
        // Only cells inside the box and within the world's height are written.
        if (!this.box.method_14662(this.pos) || this.level.method_31606(this.pos)) {
            return;
        }

        class_2680 current = this.level.method_8320(this.pos);
        // Blocks in this tag survive every part, air and liquids included.
        if (current.method_26164(class_3481.field_33757)) {
            return;
        }

        if (part == Part.AIR) {
            // Skipping an unchanged cell avoids a needless block update when the spot already
            // holds the right empty block.
            class_2680 empty = this.flooded ? class_2246.field_10382.method_9564() : class_2246.field_10124.method_9564();
            if (!current.equals(empty)) {
                this.level.method_8652(this.pos, empty, 2);
            }
            return;
        }
        if (part == Part.WATER) {
            // Unlike air, water and lava are written even if the same block is already there.
            this.level.method_8652(this.pos, class_2246.field_10382.method_9564(), 2);
            return;
        }
        if (part == Part.LAVA) {
            this.level.method_8652(this.pos, class_2246.field_10164.method_9564(), 2);
            return;
        }
        // Plants and cobwebs only go into air or replaceable blocks.
        if ((part == Part.PLANT || part == Part.COBWEB) && !current.method_26215() && !current.method_45474()) {
            return;
        }

        class_4651 provider = this.config.material(part);
        // Example: with only WALL configured, STAIRS has no fallback of its own, so it takes ROOF,
        // which follows TRIM and then WALL; ROOF_STAIRS tries STAIRS first and lands on the same
        // wall material.
        if (provider == null && (part == Part.STAIRS || part == Part.ROOF_STAIRS)) {
            provider = this.config.material(Part.ROOF);
        }
        if (provider == null) {
            return; // no material for this part: leave the cell as it is
        }

        // Reseeding from the building seed and absolute position makes the drawn state the same
        // whichever chunk writes this cell.
        this.random.method_43052(Noise.hash(this.seed, this.pos.method_10263(), this.pos.method_10264(), this.pos.method_10260()));
        class_2680 state = provider.method_23455(this.random, this.pos);
        // A provider that yields air leaves the cell untouched.
        if (state.method_26215()) {
            return;
        }
        // Flag 2 sends the change to clients without neighbour updates; the state is shaped from
        // the plan, not from the blocks already in the world.
        this.level.method_8652(this.pos, shape(state, x, y, z, part, facing, top), 2);
    }

    /** Set facing, half and the other properties the state has, and join its sides to solid neighbours. */
    private class_2680 shape(class_2680 state, int x, int y, int z, Part part, int facing, boolean top) {
        // facing is read as a horizontal direction index and also feeds the NUMBER property below.
        class_2350 dir = class_2350.method_10139(facing);
        // Each property is set only if the drawn state has it, so one shaping pass fits whatever
        // block a provider returns.
        if (state.method_28498(class_2741.field_12481)) {
            state = state.method_11657(class_2741.field_12481, dir);
        }
        if (state.method_28498(class_2741.field_12518)) {
            state = state.method_11657(class_2741.field_12518, top ? class_2760.field_12619 : class_2760.field_12617);
        }
        if (state.method_28498(class_2741.field_12485)) {
            state = state.method_11657(class_2741.field_12485, top ? class_2771.field_12679 : class_2771.field_12681);
        }
        if (state.method_28498(class_2741.field_12508)) {
            state = state.method_11657(class_2741.field_12508, this.flooded);
        }
        if (state.method_28498(class_2741.field_16561)) { // hanging only for hanging lights
            state = state.method_11657(class_2741.field_16561, part == Part.HANGING_LIGHT);
        }
        if (state.method_28498(class_2741.field_12548)) { // lit only for light parts
            state = state.method_11657(class_2741.field_12548, part == Part.LIGHT || part == Part.HANGING_LIGHT);
        }
        // facing doubles as the bell number, so it must be a value that property accepts for any
        // block carrying it.
        if (state.method_28498(FrostBellBlock.NUMBER)) {
            state = state.method_11657(FrostBellBlock.NUMBER, facing);
        }
        if (state.method_28498(class_2741.field_12514)) {
            state = state.method_11657(class_2741.field_12514, true);
        }
        for (int i = 0; i < 4; i++) {
            // Neighbours come from the plan at the same height, not from the world; a position
            // outside the plan gives null and counts as not joined.
            Part next = this.plan.get(x + DX[i], y, z + DZ[i]);
            boolean join = next != null && next.solid();
            if (state.method_28498(SIDES[i])) {
                state = state.method_11657(SIDES[i], join);
            }
            if (state.method_28498(WALL_SIDES.get(i))) {
                // Example: a solid plan cell to the east (i = 3) sets the east side true and the
                // east wall side to field_22179; an air or missing neighbour gives false and
                // field_22178.
                state = state.method_11657(WALL_SIDES.get(i), join ? class_4778.field_22179 : class_4778.field_22178);
            }
        }
        return state;
    }

    private void chest(int x, int y, int z, int facing, boolean treasure) {
        // A treasure chest uses the treasure table, else the loot table; a plain chest uses only
        // loot. With neither table, no chest is placed.
        class_5321<class_52> table = (treasure ? this.config.treasure() : this.config.loot())
                .or(this.config::loot)
                .orElse(null);
        this.pos.method_10103(this.base.method_10263() + x, this.base.method_10264() + y, this.base.method_10260() + z);
        if (table == null || !this.box.method_14662(this.pos)) {
            return;
        }
        class_2680 chest = class_2246.field_10034.method_9564()
                .method_11657(class_2281.field_10768, class_2350.method_10139(facing))
                .method_11657(class_2281.field_10772, this.flooded);
        this.level.method_8652(this.pos, chest, 2);
        // Offsets 6 and 7 give chests and spawners random streams distinct from the cell draw at
        // the same position.
        this.random.method_43052(Noise.hash(this.seed + 6, this.pos.method_10263(), this.pos.method_10264(), this.pos.method_10260()));
        class_8934.method_54868(this.level, this.random, this.pos, table);
    }

    /**
     * Place a spawner whose entity type is picked from the configuration with a position-seeded random.
     */
    private void spawner(int x, int y, int z) {
        this.pos.method_10103(this.base.method_10263() + x, this.base.method_10264() + y, this.base.method_10260() + z);
        // No spawner is placed when the list is empty, which also keeps the bounded draw below
        // from ever getting a bound of zero.
        if (this.config.spawners().isEmpty() || !this.box.method_14662(this.pos)) {
            return;
        }
        this.random.method_43052(Noise.hash(this.seed + 7, this.pos.method_10263(), this.pos.method_10264(), this.pos.method_10260()));
        // Each listed entry has an equal chance, so a type listed twice is picked twice as often.
        class_1299<?> type = this.config.spawners().get(this.random.method_43048(this.config.spawners().size()));
        this.level.method_8652(this.pos, class_2246.field_10260.method_9564(), 2);
        // The type is applied only when the block entity at the spot is a spawner.
        if (this.level.method_8321(this.pos) instanceof class_2636 spawner) {
            spawner.method_46408(type, this.random);
        }
    }
}
