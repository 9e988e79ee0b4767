// Stand-in for Minecraft's block/MapColor (class_3620): only the colours the mod names (no maps are drawn here,
// so neither id nor RGB value is kept).
package net.minecraft;

public final class class_3620 {
    public static final class_3620 field_16014 = new class_3620(); // PURPLE
    public static final class_3620 field_16016 = new class_3620(); // PALE_PURPLE
    public static final class_3620 field_16026 = new class_3620(); // CYAN
    public static final class_3620 field_16009 = new class_3620(); // BLACK

    private class_3620() {
    }
}
