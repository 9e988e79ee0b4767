// Stand-in for Minecraft's world/Heightmap (class_2902): the heightmap types the mod asks for. The world answers
// them by scanning the column (no stored heightmaps).
package net.minecraft;

public class class_2902 {
    public static enum class_2903 { // Type
        field_13203, // MOTION_BLOCKING_NO_LEAVES (no leaves here, so as MOTION_BLOCKING)
        field_13197; // MOTION_BLOCKING

        /** Whether a state counts as the surface: it blocks movement or holds a fluid. */
        boolean blocks(class_2680 state) {
            return !state.method_26204().settings.air
                    && (state.method_26204().settings.collidable || !state.method_26227().method_15769());
        }
    }
}
