// Stand-in for Minecraft's world/HeightLimitView (class_5539): the height range of a world.
package net.minecraft;

public interface class_5539 {
    int method_31607(); // getBottomY

    int method_31600(); // getTopYInclusive
}
