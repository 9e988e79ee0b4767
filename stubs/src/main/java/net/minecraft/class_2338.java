// Stand-in for Minecraft's util/math/BlockPos (class_2338): only what the mod uses.
// As in the game, iterate() hands out one reused Mutable; callers keep copies via toImmutable().
package net.minecraft;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Block positions pack into one long as 26 bits of x at the top, 26 of z in the middle and 12 of y
 * at the bottom, and unpack by sign-extending shifts, so (1, -1, 2) comes back whole. Box
 * iteration runs x fastest, then y, then z, counting cells in a long; add on an immutable pos with
 * a zero offset returns the same object.
 */
public class class_2338 extends class_2382 {
    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    public static class_2338 method_49637(double x, double y, double z) { // ofFloored
        return new class_2338(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
    }

    public static class_2338 method_49638(class_2374 p) { // ofFloored
        return method_49637(p.method_10216(), p.method_10214(), p.method_10215());
    }

    public static long method_10064(int x, int y, int z) { // asLong
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) y & 0xFFFL) | ((long) z & 0x3FFFFFFL) << 12;
    }

    public static class_2338 method_10092(long packed) { // fromLong
        return new class_2338((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public long method_10063() { return method_10064(method_10263(), method_10264(), method_10260()); } // asLong
    public class_2338 method_10062() { return this; } // toImmutable
    public class_2338.class_2339 method_25503() { return new class_2339(method_10263(), method_10264(), method_10260()); } // mutableCopy

    public class_2338 method_10069(int dx, int dy, int dz) { // add
        return dx == 0 && dy == 0 && dz == 0 ? this : new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }

    public class_2338 method_10084() { return method_10069(0, 1, 0); } // up
    public class_2338 method_10086(int n) { return method_10069(0, n, 0); } // up
    public class_2338 method_10074() { return method_10069(0, -1, 0); } // down
    public class_2338 method_10087(int n) { return method_10069(0, -n, 0); } // down

    public static Iterable<class_2338> method_10097(class_2338 a, class_2338 b) { // iterate
        int x0 = Math.min(a.method_10263(), b.method_10263()), x1 = Math.max(a.method_10263(), b.method_10263());
        int y0 = Math.min(a.method_10264(), b.method_10264()), y1 = Math.max(a.method_10264(), b.method_10264());
        int z0 = Math.min(a.method_10260(), b.method_10260()), z1 = Math.max(a.method_10260(), b.method_10260());
        int sx = x1 - x0 + 1, sy = y1 - y0 + 1;
        long total = (long) sx * sy * (z1 - z0 + 1);
        return () -> new Iterator<>() {
            private final class_2339 pos = new class_2339();
            private long index;

            @Override
            public boolean hasNext() { return index < total; }

            @Override
            public class_2338 next() {
                if (index >= total) throw new NoSuchElementException();
                long i = index++;
                return pos.method_10103(x0 + (int) (i % sx), y0 + (int) (i / sx % sy), z0 + (int) (i / sx / sy));
            }
        };
    }

    public static class class_2339 extends class_2338 { // Mutable
        public class_2339() {
            this(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        @Override
        public class_2338 method_10062() { return new class_2338(method_10263(), method_10264(), method_10260()); } // toImmutable

        @Override
        public class_2338 method_10069(int dx, int dy, int dz) { // add: a new immutable pos, as in the game
            return new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
        }

        public class_2338.class_2339 method_10103(int x, int y, int z) { // set
            setX(x);
            setY(y);
            setZ(z);
            return this;
        }

        public class_2338.class_2339 method_25504(class_2382 base, int dx, int dy, int dz) { // set
            return method_10103(base.method_10263() + dx, base.method_10264() + dy, base.method_10260() + dz);
        }

        public class_2338.class_2339 method_10100(int dx, int dy, int dz) { // move
            return method_10103(method_10263() + dx, method_10264() + dy, method_10260() + dz);
        }

        public class_2338.class_2339 method_10098(class_2350 dir) { // move
            return method_10100(dir.method_10148(), dir.method_10164(), dir.method_10165());
        }

        public class_2338.class_2339 method_33098(int y) { // setY
            setY(y);
            return this;
        }
    }
}
