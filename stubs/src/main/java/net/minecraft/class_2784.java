// Stand-in for Minecraft's world/border/WorldBorder (class_2784) with its Properties (class_5200): a square
// border with a center and size (no growing, damage or warnings). The literal limits are where the mod's mixins
// change them.
package net.minecraft;

public class class_2784 {
    private final int maxRadius;
    private double centerX;
    private double centerZ;
    private double size;

    public class_2784(class_2784.class_5200 properties) {
        this.maxRadius = 29999984;
        this.size = 5.9999968E7D;
        method_75885(properties);
    }

    public void method_75885(class_2784.class_5200 properties) { // ? load
        setCenter(properties.centerX, properties.centerZ);
        method_11969(properties.size);
    }

    public int maxRadius() { return maxRadius; }
    public double size() { return size; }
    public double centerX() { return centerX; }
    public double centerZ() { return centerZ; }
    public void method_11969(double size) { this.size = size; } // setSize

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public static class class_5200 { // Properties
        public static final class_5200 DEFAULT = new class_5200(0.0D, 0.0D, 5.9999968E7D);
        final double centerX;
        final double centerZ;
        final double size;

        public class_5200(double centerX, double centerZ, double size) {
            this.centerX = method_74150(centerX);
            this.centerZ = method_74150(centerZ);
            this.size = size;
        }

        static double method_74150(double center) { // ? clamps a center coordinate
            return Math.max(-2.9999984E7D, Math.min(2.9999984E7D, center));
        }
    }
}
