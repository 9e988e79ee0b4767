// Stand-in for Minecraft's util/math/Vec3i (class_2382): only what the mod uses.
package net.minecraft;

/**
 * Positions compare by y, then z, then x, by plain int subtraction; squared distances are computed
 * in doubles from the integer corner, not the cell centre.
 */
public class class_2382 implements Comparable<class_2382> {
    private int x;
    private int y;
    private int z;

    public class_2382(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_10263() { return x; } // getX
    public int method_10264() { return y; } // getY
    public int method_10260() { return z; } // getZ
    protected class_2382 setX(int x) { this.x = x; return this; }
    protected class_2382 setY(int y) { this.y = y; return this; }
    protected class_2382 setZ(int z) { this.z = z; return this; }

    public double method_10262(class_2382 v) { // getSquaredDistance
        return squaredDistance(v.x, v.y, v.z);
    }

    public double method_19770(class_2374 p) { // getSquaredDistance
        return squaredDistance(p.method_10216(), p.method_10214(), p.method_10215());
    }

    private double squaredDistance(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public String method_23854() { return x + ", " + y + ", " + z; } // toShortString

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2382 v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public int compareTo(class_2382 v) {
        if (y != v.y) return y - v.y;
        return z == v.z ? x - v.x : z - v.z;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
