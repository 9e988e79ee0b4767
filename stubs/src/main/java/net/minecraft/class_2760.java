// Stand-in for Minecraft's block/enums/BlockHalf (class_2760): only what the mod uses.
package net.minecraft;

public enum class_2760 {
    field_12619, // TOP
    field_12617; // BOTTOM
}
