// Stand-in for Minecraft's util/math/Box (class_238): only what the mod uses.
package net.minecraft;

import java.util.Optional;

/**
 * Corners are sorted on construction, so min never exceeds max. contains is half-open, leaving a
 * point on a max face outside; intersects needs positive overlap on all three axes. The raycast
 * tests, on each axis the segment moves along, only the face it approaches, keeps the smallest
 * fraction t below 1 whose crossing lies within the other two extents (1e-7 slack), and returns
 * from plus t times the segment; a start strictly inside the box therefore gets empty.
 */
public class class_238 {
    public final double field_1323; // minX
    public final double field_1322; // minY
    public final double field_1321; // minZ
    public final double field_1320; // maxX
    public final double field_1325; // maxY
    public final double field_1324; // maxZ

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    public class_238(class_243 a, class_243 b) {
        this(a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350);
    }

    public class_243 method_1005() { // getCenter
        return new class_243((field_1323 + field_1320) / 2, (field_1322 + field_1325) / 2, (field_1321 + field_1324) / 2);
    }

    public boolean method_1006(class_243 p) { // contains
        return p.field_1352 >= field_1323 && p.field_1352 < field_1320 && p.field_1351 >= field_1322
            && p.field_1351 < field_1325 && p.field_1350 >= field_1321 && p.field_1350 < field_1324;
    }

    public boolean method_994(class_238 o) { // intersects
        return field_1323 < o.field_1320 && field_1320 > o.field_1323 && field_1322 < o.field_1325
            && field_1325 > o.field_1322 && field_1321 < o.field_1324 && field_1324 > o.field_1321;
    }

    public class_238 method_1009(double x, double y, double z) { // expand
        return new class_238(field_1323 - x, field_1322 - y, field_1321 - z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    public class_238 method_1014(double d) { return method_1009(d, d, d); } // expand
    public class_238 method_1011(double d) { return method_1014(-d); } // contract

    public class_238 method_1012(double x, double y, double z) { // stretch
        return new class_238(x < 0 ? field_1323 + x : field_1323, y < 0 ? field_1322 + y : field_1322, z < 0 ? field_1321 + z : field_1321,
            x > 0 ? field_1320 + x : field_1320, y > 0 ? field_1325 + y : field_1325, z > 0 ? field_1324 + z : field_1324);
    }

    public class_238 method_18804(class_243 v) { return method_1012(v.field_1352, v.field_1351, v.field_1350); } // stretch

    public class_238 method_989(double x, double y, double z) { // offset
        return new class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    public class_238 method_997(class_243 v) { return method_989(v.field_1352, v.field_1351, v.field_1350); } // offset

    public class_238 method_991(class_238 o) { // union
        return new class_238(Math.min(field_1323, o.field_1323), Math.min(field_1322, o.field_1322), Math.min(field_1321, o.field_1321),
            Math.max(field_1320, o.field_1320), Math.max(field_1325, o.field_1325), Math.max(field_1324, o.field_1324));
    }

    public double method_49271(class_243 p) { // squaredMagnitude: squared distance from the box to p
        double dx = Math.max(Math.max(field_1323 - p.field_1352, p.field_1352 - field_1320), 0.0);
        double dy = Math.max(Math.max(field_1322 - p.field_1351, p.field_1351 - field_1325), 0.0);
        double dz = Math.max(Math.max(field_1321 - p.field_1350, p.field_1350 - field_1324), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    // raycast: first point where the segment from->to enters the box through a face it faces.
    public Optional<class_243> method_992(class_243 from, class_243 to) {
        double[] dir = {to.field_1352 - from.field_1352, to.field_1351 - from.field_1351, to.field_1350 - from.field_1350};
        double[] start = {from.field_1352, from.field_1351, from.field_1350};
        double[] min = {field_1323, field_1322, field_1321};
        double[] max = {field_1320, field_1325, field_1324};
        double best = 1.0;
        boolean hit = false;
        for (int a = 0; a < 3; a++) {
            if (Math.abs(dir[a]) < 1.0E-7) continue;
            double face = dir[a] > 0 ? min[a] : max[a];
            double t = (face - start[a]) / dir[a];
            if (t <= -1.0E-7 || t >= best) continue;
            boolean inside = true;
            for (int b = 0; b < 3 && inside; b++) {
                if (b == a) continue;
                double v = start[b] + t * dir[b];
                inside = v > min[b] - 1.0E-7 && v < max[b] + 1.0E-7;
            }
            if (inside) {
                best = t;
                hit = true;
            }
        }
        if (!hit) return Optional.empty();
        return Optional.of(from.method_1031(dir[0] * best, dir[1] * best, dir[2] * best));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_238 b && b.field_1323 == field_1323 && b.field_1322 == field_1322 && b.field_1321 == field_1321
            && b.field_1320 == field_1320 && b.field_1325 == field_1325 && b.field_1324 == field_1324;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[] {field_1323, field_1322, field_1321, field_1320, field_1325, field_1324});
    }

    @Override
    public String toString() {
        return "AABB[" + field_1323 + ", " + field_1322 + ", " + field_1321 + "] -> [" + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
    }
}
