// Stand-in for Minecraft's client/util/Window (class_1041): only the GUI scale the mod reads.
package net.minecraft;

public final class class_1041 {
    public int method_4495() { // getScaleFactor
        return 2;
    }
}
