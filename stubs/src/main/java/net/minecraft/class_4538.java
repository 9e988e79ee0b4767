// Stand-in for Minecraft's world/WorldView (class_4538), with what the game has in BlockView, HeightLimitView and
// CollisionView: reading blocks, height limits, column tops, raycasts and free space. Plain: the raycast steps
// along the segment cell by cell and every block with collision is a full cube; isSpaceEmpty looks at blocks only.
package net.minecraft;

import org.jspecify.annotations.Nullable;

public interface class_4538 extends class_5539 {
    class_2680 method_8320(class_2338 pos); // getBlockState

    default class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); } // getFluidState

    @Nullable class_2586 method_8321(class_2338 pos); // getBlockEntity

    boolean method_8608(); // isClient

    int method_31607(); // getBottomY

    int method_31600(); // getTopYInclusive

    default boolean method_31606(class_2338 pos) { // isOutOfHeightLimit
        return pos.method_10264() < method_31607() || pos.method_10264() > method_31600();
    }

    default int method_8624(class_2902.class_2903 type, int x, int z) { // getTopY: one above the top surface block
        // This scans the column from the top down on every call, while the game reads the chunk's
        // stored heightmap for the same answer.
        for (int y = method_31600(); y >= method_31607(); y--) {
            if (type.blocks(method_8320(new class_2338(x, y, z)))) return y + 1;
        }
        return method_31607();
    }

    default class_2338 method_8598(class_2902.class_2903 type, class_2338 pos) { // getTopPosition
        return new class_2338(pos.method_10263(), method_8624(type, pos.method_10263(), pos.method_10260()), pos.method_10260());
    }

    default boolean method_8587(@Nullable class_1297 entity, class_238 box) { // isSpaceEmpty
        int x0 = (int) Math.floor(box.field_1323), x1 = (int) Math.ceil(box.field_1320) - 1;
        int y0 = (int) Math.floor(box.field_1322), y1 = (int) Math.ceil(box.field_1325) - 1;
        int z0 = (int) Math.floor(box.field_1321), z1 = (int) Math.ceil(box.field_1324) - 1;
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            class_2338 pos = new class_2338(x, y, z);
            if (!method_8320(pos).method_26220(this, pos).method_1110()) return false;
        }
        return true;
    }

    default class_3965 method_17742(class_3959 context) { // raycast
        class_243 start = context.method_17750(), end = context.method_17747();
        double dx = end.field_1352 - start.field_1352, dy = end.field_1351 - start.field_1351, dz = end.field_1350 - start.field_1350;
        int x = (int) Math.floor(start.field_1352), y = (int) Math.floor(start.field_1351), z = (int) Math.floor(start.field_1350);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - start.field_1352 : start.field_1352 - x) * tdx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - start.field_1351 : start.field_1351 - y) * tdy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - start.field_1350 : start.field_1350 - z) * tdz;
        class_2350 side = facing(-dx, -dy, -dz);
        double t = 0;
        while (t <= 1.0) {
            class_2338 pos = new class_2338(x, y, z);
            if (!method_8320(pos).method_26220(this, pos).method_1110()) {
                return new class_3965(new class_243(start.field_1352 + dx * t, start.field_1351 + dy * t, start.field_1350 + dz * t),
                        side, pos, t == 0);
            }
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += tdx;
                x += sx;
                side = sx > 0 ? class_2350.field_11039 : class_2350.field_11034;
            } else if (ty <= tz) {
                t = ty;
                ty += tdy;
                y += sy;
                side = sy > 0 ? class_2350.field_11033 : class_2350.field_11036;
            } else {
                t = tz;
                tz += tdz;
                z += sz;
                side = sz > 0 ? class_2350.field_11043 : class_2350.field_11035;
            }
        }
        return class_3965.method_17778(end, facing(-dx, -dy, -dz), class_2338.method_49638(end));
    }

    /** The direction nearest to a vector. */
    private static class_2350 facing(double x, double y, double z) {
        // Ties go to x, then y; the game's Direction.getFacing takes the first direction in its
        // own order with the largest dot product, so diagonal or zero vectors can give another
        // side.
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? class_2350.field_11034 : class_2350.field_11039;
        if (ay >= az) return y >= 0 ? class_2350.field_11036 : class_2350.field_11033;
        return z >= 0 ? class_2350.field_11035 : class_2350.field_11043;
    }
}
