// Stand-in for Minecraft's block/MapColor (class_3620): an id and an RGB colour.
package net.minecraft;

public final class class_3620 {
    public static final class_3620 field_16014 = new class_3620(24, 0x7F3FB2); // PURPLE
    public static final class_3620 field_16016 = new class_3620(5, 0xA0A0FF); // PALE_PURPLE
    public static final class_3620 field_16026 = new class_3620(23, 0x4C7F99); // CYAN
    public static final class_3620 field_16009 = new class_3620(29, 0x191919); // BLACK

    private final int id;
    private final int color;

    private class_3620(int id, int color) {
        this.id = id;
        this.color = color;
    }

    public int id() { return id; }

    public int color() { return color; }
}
