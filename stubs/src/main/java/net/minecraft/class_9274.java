// Stand-in for Minecraft's component/type/AttributeModifierSlot (class_9274): only what the mod uses.
package net.minecraft;

public enum class_9274 {
    field_49216, // ANY
    field_49217, // MAINHAND
    field_49220, // FEET
    field_49221, // LEGS
    field_49222, // CHEST
    field_49223; // HEAD

    public static class_9274 method_59524(class_1304 slot) { // forEquipmentSlot
        if (slot == class_1304.field_6173) return field_49217;
        if (slot == class_1304.field_6166) return field_49220;
        if (slot == class_1304.field_6172) return field_49221;
        if (slot == class_1304.field_6174) return field_49222;
        if (slot == class_1304.field_6169) return field_49223;
        return field_49216;
    }

    public boolean method_57286(class_1304 slot) { // matches
        return this == field_49216 || method_59524(slot) == this;
    }
}
