// Stand-in for Minecraft's util/Hand (class_1268): only what the mod uses.
package net.minecraft;

public enum class_1268 {
    field_5808; // MAIN_HAND
}
