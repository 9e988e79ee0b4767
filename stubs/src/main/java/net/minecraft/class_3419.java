// Stand-in for Minecraft's sound/SoundCategory (class_3419): only what the mod uses.
package net.minecraft;

public enum class_3419 {
    field_15245, // BLOCKS
    field_15251, // HOSTILE
    field_15254, // NEUTRAL
    field_15248; // PLAYERS
}
