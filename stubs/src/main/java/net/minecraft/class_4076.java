// Stand-in for Minecraft's util/math/ChunkSectionPos (class_4076): only what the mod uses (the mod overwrites these).
package net.minecraft;

public class class_4076 extends class_2382 {
    public class_4076(int x, int y, int z) {
        super(x, y, z);
    }

    public static long method_18685(int x, int y, int z) { // asLong
        return ((long) x & 4194303L) << 42 | ((long) y & 1048575L) | ((long) z & 4194303L) << 20;
    }

    public static int method_18686(long packed) { return (int) (packed >> 42); } // unpackX
    public static int method_18689(long packed) { return (int) (packed << 44 >> 44); } // unpackY
    public static int method_18690(long packed) { return (int) (packed << 22 >> 42); } // unpackZ
    public static long method_18693(long packed) { return packed & -1048576L; } // withZeroY
}
