// Stand-in for Minecraft's entity/SpawnGroup (class_1311): only the groups the mod uses.
package net.minecraft;

public enum class_1311 {
    field_6302, // MONSTER
    field_17715; // MISC
}
