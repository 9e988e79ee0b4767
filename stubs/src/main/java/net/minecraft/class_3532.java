// Stand-in for Minecraft's util/math/MathHelper (class_3532): only what the mod uses.
// sin/cos use java.lang.Math instead of the game's lookup table.
package net.minecraft;

public class class_3532 {
    public static float method_15374(float v) { return (float) Math.sin(v); } // sin
    public static float method_15362(float v) { return (float) Math.cos(v); } // cos
    public static float method_15355(float v) { return (float) Math.sqrt(v); } // sqrt
    public static double method_15349(double y, double x) { return Math.atan2(y, x); } // atan2
    public static double method_39241(double a, double b) { return Math.sqrt(a * a + b * b); } // hypot
    public static int method_15357(double v) { return (int) Math.floor(v); } // floor
    public static int method_15384(double v) { return (int) Math.ceil(v); } // ceil
    public static int method_15340(int v, int min, int max) { return Math.min(Math.max(v, min), max); } // clamp
    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); } // clamp
    public static double method_15350(double v, double min, double max) { return v < min ? min : Math.min(v, max); } // clamp
    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); } // lerp
    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); } // lerp

    public static float method_15393(float degrees) { // wrapDegrees
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    public static float method_15388(float from, float to, float step) { // stepUnwrappedAngleTowards
        float target = from + method_15393(to - from);
        step = Math.abs(step);
        return from < target ? method_15363(from + step, from, target) : method_15363(from - step, target, from);
    }
}
