/*
 * Stores a sparse 3-D layout as a hash map from packed coordinates to a packed int holding the
 * part, its facing and a top flag, plus separate lists of chest and spawner positions. Builders in
 * the package write cells with set, remove, chest and spawner, then call finish to compute the
 * bounding box. Readers then use the bounds getters, reach, forEach and the two position lists.
 * The bounds stay all zero until finish runs, and also stay zero if there are no cells.
 */
package com.talmemex.mysticalterrain.building;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A sparse grid of parts, stored as one packed {@code int} per non-empty cell, together with the
 * chest and spawner positions recorded while it was written.
 */
public final class Blueprint {

    /**
     * Facing values 0 to 3, kept in two bits of each cell value.
     */
    public static final int SOUTH = 0, WEST = 1, NORTH = 2, EAST = 3;

    private final Map<Long, Integer> cells = new HashMap<>();
    /** Chest positions as {x,y,z,facing,treasure}. */
    private final List<int[]> chests = new ArrayList<>();
    /** Spawner positions as {x,y,z}. */
    private final List<int[]> spawners = new ArrayList<>();
    private final int[] bounds = {0, 0, 0, 0, 0, 0};

    private static long key(int x, int y, int z) {
        // Each coordinate is offset by 1024 into an 11-bit field: x sits above bit 22, y in bits
        // 11 to 21 and z in bits 0 to 10, so the origin packs as 1024<<22 | 1024<<11 | 1024.
        return ((long) (x + 1024) << 22) | ((long) (y + 1024) << 11) | (long) (z + 1024);
    }

    void set(int x, int y, int z, Part part, int facing, boolean top) {
        // Bits 0 to 4 hold the part ordinal, bits 5 and 6 the facing, and bit 7 the top flag;
        // writing an occupied cell replaces it, so the last write wins.
        cells.put(key(x, y, z), part.ordinal() | (facing << 5) | (top ? 128 : 0));
    }

    void remove(int x, int y, int z) {
        cells.remove(key(x, y, z));
    }

    public Part get(int x, int y, int z) {
        Integer v = cells.get(key(x, y, z));
        return v == null ? null : Part.of(v & 31);
    }

    void chest(int x, int y, int z, int facing, boolean treasure) {
        set(x, y, z, Part.AIR, 0, false); // the chest sits in a carved pocket
        chests.add(new int[]{x, y, z, facing, treasure ? 1 : 0});
    }

    void spawner(int x, int y, int z) {
        set(x, y, z, Part.AIR, 0, false);
        spawners.add(new int[]{x, y, z});
    }

    public List<int[]> chests() {
        return chests;
    }

    public List<int[]> spawners() {
        return spawners;
    }

    Blueprint finish() {
        // Min starts at MAX_VALUE and max at MIN_VALUE so the first cell sets both; with no cells
        // the test below fails and the bounds keep their zeros.
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (long k : cells.keySet()) {
            int x = (int) (k >> 22) - 1024;
            int y = (int) ((k >> 11) & 2047) - 1024;
            int z = (int) (k & 2047) - 1024;
            b[0] = Math.min(b[0], x);
            b[1] = Math.min(b[1], y);
            b[2] = Math.min(b[2], z);
            b[3] = Math.max(b[3], x);
            b[4] = Math.max(b[4], y);
            b[5] = Math.max(b[5], z);
        }
        if (b[0] <= b[3]) {
            System.arraycopy(b, 0, bounds, 0, 6);
        }
        return this;
    }

    public int minX() {
        return bounds[0];
    }

    public int minY() {
        return bounds[1];
    }

    public int minZ() {
        return bounds[2];
    }

    public int maxX() {
        return bounds[3];
    }

    public int maxY() {
        return bounds[4];
    }

    public int maxZ() {
        return bounds[5];
    }

    /** Widest horizontal distance from the origin. */
    public int reach() {
        // For x from -5 to 3 and z from -2 to 7 this gives max(5, 3, 2, 7) = 7.
        return Math.max(Math.max(-bounds[0], bounds[3]), Math.max(-bounds[2], bounds[5]));
    }

    public void forEach(Visitor visitor) {
        // Unpacks keys and values the same way set packed them; visiting order follows the hash
        // map and is unspecified.
        cells.forEach((k, v) -> visitor.cell(
                (int) (k >> 22) - 1024, (int) ((k >> 11) & 2047) - 1024,
                (int) (k & 2047) - 1024, Part.of(v & 31), (v >> 5) & 3, (v & 128) != 0));
    }

    @FunctionalInterface
    public interface Visitor {
        void cell(int x, int y, int z, Part part, int facing, boolean top);
    }
}
