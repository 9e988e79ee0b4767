// Stand-in for Minecraft's item/equipment/EquipmentAssetKeys (class_10191): only what the mod uses. The
// equipment asset registry is not modelled, so its entries are plain Objects.
package net.minecraft;

public class class_10191 {
    public static final class_5321<class_2378<Object>> field_55214 = class_5321.method_29180(class_2960.method_60656("equipment_asset")); // REGISTRY_KEY
}
