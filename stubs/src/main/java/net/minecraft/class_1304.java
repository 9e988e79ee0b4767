// Stand-in for Minecraft's entity/EquipmentSlot (class_1304): only the slots the mod and LivingEntity use.
package net.minecraft;

public enum class_1304 {
    field_6173, // MAINHAND
    field_6171, // OFFHAND
    field_6166, // FEET
    field_6172, // LEGS
    field_6174, // CHEST
    field_6169; // HEAD
}
