// Stand-in for Minecraft's registry/RegistryKeys (class_7924): keys of the registries the mod names.
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_2378<class_1792>> field_41197 = key("item"); // ITEM
    public static final class_5321<class_2378<class_1959>> field_41236 = key("worldgen/biome"); // BIOME
    public static final class_5321<class_2378<class_2975<?, ?>>> field_41239 = key("worldgen/configured_feature"); // CONFIGURED_FEATURE
    public static final class_5321<class_2378<class_2248>> field_41254 = key("block"); // BLOCK
    public static final class_5321<class_2378<class_1299<?>>> field_41266 = key("entity_type"); // ENTITY_TYPE
    public static final class_5321<class_2378<class_8110>> field_42534 = key("damage_type"); // DAMAGE_TYPE
    public static final class_5321<class_2378<class_52>> field_50079 = key("loot_table"); // LOOT_TABLE

    private class_7924() {
    }

    static <T> class_5321<class_2378<T>> key(String id) {
        return class_5321.method_29180(class_2960.method_60656(id));
    }
}
