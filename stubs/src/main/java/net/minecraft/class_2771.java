// Stand-in for Minecraft's block/enums/SlabType (class_2771): only what the mod uses.
package net.minecraft;

public enum class_2771 {
    field_12679, // TOP
    field_12681; // BOTTOM
}
