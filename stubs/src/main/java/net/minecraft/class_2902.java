// Stand-in for Minecraft's world/Heightmap (class_2902): the heightmap types the mod asks for. The world answers
// them by scanning the column (no stored heightmaps).
package net.minecraft;

public class class_2902 {
    public static enum class_2903 { // Type
        field_13203, // MOTION_BLOCKING_NO_LEAVES (no leaves here, so as MOTION_BLOCKING)
        field_13197, // MOTION_BLOCKING
        field_13194, // WORLD_SURFACE_WG
        field_13195; // OCEAN_FLOOR_WG

        /** Whether a state counts as the surface: it blocks movement or holds a fluid (WORLD_SURFACE_WG: any
         *  non-air block; OCEAN_FLOOR_WG: a block with collision, so not a fluid). */
        boolean blocks(class_2680 state) {
            if (this == field_13194) return !state.method_26204().settings.air;
            if (this == field_13195) return !state.method_26204().settings.air && state.method_26204().settings.collidable;
            return !state.method_26204().settings.air
                    && (state.method_26204().settings.collidable || !state.method_26227().method_15769());
        }
    }
}
