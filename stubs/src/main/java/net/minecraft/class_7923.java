// Stand-in for Minecraft's registry/Registries (class_7923): the static registries the mod registers into or
// reads. The vanilla blocks of class_2246 are registered when this class loads.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_3031<?>> field_41144 = new SimpleRegistry<>(class_7924.key("worldgen/feature")); // FEATURE
    public static final class_2378<class_3773> field_41146 = new SimpleRegistry<>(class_7924.key("worldgen/structure_piece")); // STRUCTURE_PIECE
    public static final class_2378<class_7151<?>> field_41147 = new SimpleRegistry<>(class_7924.key("worldgen/structure_type")); // STRUCTURE_TYPE
    public static final class_2378<class_3414> field_41172 = new SimpleRegistry<>(class_7924.key("sound_event")); // SOUND_EVENT
    public static final class_2378<class_1291> field_41174 = new SimpleRegistry<>(class_7924.key("mob_effect")); // STATUS_EFFECT
    public static final class_2378<class_2248> field_41175 = new SimpleRegistry<>(class_7924.field_41254, "air"); // BLOCK
    public static final class_2378<class_1299<?>> field_41177 = new SimpleRegistry<>(class_7924.field_41266, "pig"); // ENTITY_TYPE
    public static final class_2378<class_1792> field_41178 = new SimpleRegistry<>(class_7924.field_41197, "air"); // ITEM
    public static final class_2378<class_2396<?>> field_41180 = new SimpleRegistry<>(class_7924.key("particle_type")); // PARTICLE_TYPE
    public static final class_2378<class_2591<?>> field_41181 = new SimpleRegistry<>(class_7924.key("block_entity_type")); // BLOCK_ENTITY_TYPE
    public static final class_2378<class_1761> field_44687 = new SimpleRegistry<>(class_7924.key("item_group")); // ITEM_GROUP

    static {
        Object blocks = class_2246.field_10124; // the vanilla blocks register themselves when class_2246 loads
    }

    private class_7923() {
    }
}
