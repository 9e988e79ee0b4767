// Stand-in for Minecraft's util/Formatting (class_124): only what the mod uses.
package net.minecraft;

public enum class_124 {
    field_1062, // DARK_AQUA
    field_1065, // GOLD
    field_1080, // GRAY
    field_1063, // DARK_GRAY
    field_1054; // YELLOW
}
