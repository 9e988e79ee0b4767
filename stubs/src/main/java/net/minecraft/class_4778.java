// Stand-in for Minecraft's block/enums/WallShape (class_4778): only what the mod uses.
package net.minecraft;

public enum class_4778 {
    field_22178, // NONE
    field_22179; // LOW
}
