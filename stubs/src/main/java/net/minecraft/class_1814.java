// Stand-in for Minecraft's util/Rarity (class_1814): only what the mod uses.
package net.minecraft;

public enum class_1814 {
    field_8903, // RARE
    field_8904; // EPIC
}
