// Stand-in for Minecraft's entity/SpawnReason (class_3730): only the reasons the mod uses.
package net.minecraft;

public enum class_3730 {
    field_16467, field_16462, field_16471;
}
