// Stand-in for Minecraft's util/shape/VoxelShape (class_265): only what the mod uses.
// A shape is one box or empty (no multi-box shapes).
package net.minecraft;

import org.jspecify.annotations.Nullable;

public class class_265 {
    public static final class_265 EMPTY = new class_265(null);
    public static final class_265 FULL_CUBE = new class_265(new class_238(0, 0, 0, 1, 1, 1));
    private final @Nullable class_238 box;

    public class_265(@Nullable class_238 box) {
        this.box = box;
    }

    public boolean method_1110() { return box == null; } // isEmpty

    public double method_1105(class_2350.class_2351 axis) { // getMax
        if (box == null) return Double.NEGATIVE_INFINITY;
        return switch (axis) {
            case field_11048 -> box.field_1320;
            case field_11052 -> box.field_1325;
            case field_11051 -> box.field_1324;
        };
    }
}
