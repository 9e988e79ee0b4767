// Stand-in for Minecraft's client/option/AttackIndicator (class_4061).
package net.minecraft;

public enum class_4061 {
    field_18152, // CROSSHAIR
    field_18153 // HOTBAR
}
