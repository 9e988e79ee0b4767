// Stand-in for Minecraft's util/math/BlockBox (class_3341): only what the mod uses.
package net.minecraft;

public class class_3341 {
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    public class_3341(int x1, int y1, int z1, int x2, int y2, int z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public int method_35415() { return minX; } // getMinX
    public int method_35416() { return minY; } // getMinY
    public int method_35417() { return minZ; } // getMinZ
    public int method_35418() { return maxX; } // getMaxX
    public int method_35419() { return maxY; } // getMaxY
    public int method_35420() { return maxZ; } // getMaxZ

    public boolean method_14662(class_2382 p) { // contains
        return p.method_10263() >= minX && p.method_10263() <= maxX && p.method_10264() >= minY
            && p.method_10264() <= maxY && p.method_10260() >= minZ && p.method_10260() <= maxZ;
    }
}
