// Stand-in for Minecraft's client/render/LightmapTextureManager (class_765): packed light math.
package net.minecraft;

public class class_765 {
    public static int method_23687(int block, int sky) { // pack
        return block << 4 | sky << 20;
    }

    public static int method_24186(int light) { // getBlockLightCoordinates
        return (light & 0xFFFF) >> 4;
    }

    public static int method_24187(int light) { // getSkyLightCoordinates
        return light >> 20 & 0xFFFF;
    }
}
