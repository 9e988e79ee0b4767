// Stand-in for Minecraft's util/math/Direction (class_2350): only what the mod uses.
package net.minecraft;

public enum class_2350 {
    field_11033(0, -1, 0), // DOWN
    field_11036(0, 1, 0), // UP
    field_11043(0, 0, -1), // NORTH
    field_11035(0, 0, 1), // SOUTH
    field_11039(-1, 0, 0), // WEST
    field_11034(1, 0, 0); // EAST

    private static final class_2350[] HORIZONTAL = {field_11035, field_11039, field_11043, field_11034};
    private final int dx;
    private final int dy;
    private final int dz;

    class_2350(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public static class_2350 method_10139(int index) { return HORIZONTAL[Math.floorMod(index, 4)]; } // fromHorizontal
    public int method_10148() { return dx; } // getOffsetX
    public int method_10164() { return dy; } // getOffsetY
    public int method_10165() { return dz; } // getOffsetZ

    public static enum class_2351 { // Axis
        field_11048, // X
        field_11052, // Y
        field_11051; // Z
    }
}
