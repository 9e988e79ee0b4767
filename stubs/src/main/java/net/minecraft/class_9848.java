// Stand-in for Minecraft's util/math/ColorHelper (class_9848): only what the mod uses.
package net.minecraft;

public class class_9848 {
    public static int method_61324(int a, int r, int g, int b) { return (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255; } // getArgb
    public static int method_61327(int argb) { return argb >> 16 & 255; } // getRed
    private static int alpha(int argb) { return argb >>> 24; }
    private static int green(int argb) { return argb >> 8 & 255; }
    private static int blue(int argb) { return argb & 255; }
    private static int channel(float v) { return class_3532.method_15357(v * 255.0F); }
    private static int withAlpha(int a, int rgb) { return a << 24 | rgb & 0xFFFFFF; }

    public static int method_71346(float a, int rgb) { return withAlpha(channel(a), rgb); } // withAlpha
    public static int method_61317(float a) { return withAlpha(channel(a), 0xFFFFFF); } // getWhite

    public static int method_61318(float a, float r, float g, float b) { // fromFloats
        return method_61324(channel(a), channel(r), channel(g), channel(b));
    }

    public static int method_61319(float delta, int from, int to) { // lerp
        return method_61324(lerp(delta, alpha(from), alpha(to)), lerp(delta, method_61327(from), method_61327(to)),
            lerp(delta, green(from), green(to)), lerp(delta, blue(from), blue(to)));
    }

    private static int lerp(float delta, int a, int b) { return a + class_3532.method_15357(delta * (b - a)); }

    public static int method_61321(int argb, float scale) { // scaleRgb
        return method_61324(alpha(argb), class_3532.method_15340((int) (method_61327(argb) * scale), 0, 255),
            class_3532.method_15340((int) (green(argb) * scale), 0, 255), class_3532.method_15340((int) (blue(argb) * scale), 0, 255));
    }

    public static int method_61333(int argb) { // grayscale
        int v = (int) (method_61327(argb) * 0.3F + green(argb) * 0.59F + blue(argb) * 0.11F);
        return method_61324(alpha(argb), v, v, v);
    }
}
