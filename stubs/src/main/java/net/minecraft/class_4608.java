// Stand-in for Minecraft's client/render/OverlayTexture (class_4608): packed overlay math.
package net.minecraft;

public class class_4608 {
    public static int method_23210(float whiteOverlayProgress) { // getU
        return (int) (whiteOverlayProgress * 15.0F);
    }

    public static int method_23212(boolean hurt) { // getV
        return hurt ? 3 : 10;
    }

    public static int method_23625(int u, int v) { // packUv
        return u | v << 16;
    }
}
