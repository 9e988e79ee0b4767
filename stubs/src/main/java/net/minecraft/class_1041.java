// Stand-in for Minecraft's client/util/Window (class_1041): only the GUI scale the mod reads.
package net.minecraft;

public final class class_1041 {
    private int scaleFactor = 2;

    public int method_4495() { // getScaleFactor
        return scaleFactor;
    }

    /** Stand-in: sets the GUI scale (the options screen does this in the game). */
    public void setScaleFactor(int scaleFactor) {
        this.scaleFactor = Math.max(1, scaleFactor);
    }
}
