package com.talmemex.mysticalterrain.tree;

/** Deterministic hash noise for procedural placement: the same seed and cell always give the same value. */
public final class Noise {
    private Noise() {}

    /** A well-mixed 64-bit hash of a seed and a cell. */
    public static long hash(long seed, int x, int y, int z) {
        long h = seed ^ 0x9E3779B97F4A7C15L;
        h = mix(h + x * 0x632BE59BD9B4E019L);
        h = mix(h + y * 0x85157AF5L);
        h = mix(h + z * 0xC2B2AE3D27D4EB4FL);
        return h;
    }

    /** A value in [0, 1) for a seed and a cell. */
    public static double unit(long seed, int x, int y, int z) {
        // Keeps the top 53 bits, as many as a double holds exactly, and scales by 2^-53, so even
        // an all-ones hash maps to (2^53 - 1) / 2^53, which is below 1.
        return (hash(seed, x, y, z) >>> 11) * 0x1.0p-53;
    }

    /** Smooth value noise in [-1, 1]: trilinear blend of the cell corners' values. */
    public static double smooth(long seed, double x, double y, double z) {
        // Floor rather than a cast, so -0.5 falls in cell -1 and not in cell 0.
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double fx = fade(x - x0), fy = fade(y - y0), fz = fade(z - z0);
        double v = 0;
        for (int i = 0; i < 8; i++) {
            int dx = i & 1, dy = (i >> 1) & 1, dz = (i >> 2) & 1;
            double w = (dx == 1 ? fx : 1 - fx) * (dy == 1 ? fy : 1 - fy) * (dz == 1 ? fz : 1 - fz);
            v += w * unit(seed, x0 + dx, y0 + dy, z0 + dz);
        }
        // The eight weights sum to 1, so v stays in [0, 1) before this shift.
        return v * 2 - 1;
    }

    private static double fade(double t) {
        // Gives 0 at 0 and 1 at 1 with zero slope at both ends, so the blend has no creases at
        // cell borders.
        return t * t * (3 - 2 * t);
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
