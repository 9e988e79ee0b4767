// Stand-in for Minecraft's util/Arm (class_1306): only what the mod uses.
package net.minecraft;

public enum class_1306 {
    field_6183; // RIGHT
}
