// Stand-in for Minecraft's util/math/random/Random (class_5819): only what the mod uses, backed by java.util.Random.
package net.minecraft;

/**
 * Backed by java.util.Random rather than the game's own generators, so a seeded sequence need not
 * match the game's.
 */
public interface class_5819 {
    static class_5819 method_43047() { return new Impl(new java.util.Random()); } // create
    static class_5819 method_43049(long seed) { return new Impl(new java.util.Random(seed)); } // create

    void method_43052(long seed); // setSeed
    int method_43054(); // nextInt
    int method_43048(int bound); // nextInt
    long method_43055(); // nextLong
    boolean method_43056(); // nextBoolean
    float method_43057(); // nextFloat
    double method_43058(); // nextDouble
    double method_43059(); // nextGaussian

    final class Impl implements class_5819 {
        private final java.util.Random random;

        Impl(java.util.Random random) {
            this.random = random;
        }

        @Override public void method_43052(long seed) { random.setSeed(seed); }
        @Override public int method_43054() { return random.nextInt(); }
        @Override public int method_43048(int bound) { return random.nextInt(bound); }
        @Override public long method_43055() { return random.nextLong(); }
        @Override public boolean method_43056() { return random.nextBoolean(); }
        @Override public float method_43057() { return random.nextFloat(); }
        @Override public double method_43058() { return random.nextDouble(); }
        @Override public double method_43059() { return random.nextGaussian(); }
    }
}
