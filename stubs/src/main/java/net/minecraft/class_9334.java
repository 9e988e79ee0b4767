// Stand-in for Minecraft's component/DataComponentTypes (class_9334): only what the mod uses.
package net.minecraft;

public class class_9334 {
    public static final class_9331<class_9285> field_49636 = register("attribute_modifiers"); // ATTRIBUTE_MODIFIERS
    public static final class_9331<class_10192> field_54196 = register("equippable"); // EQUIPPABLE
    public static final class_9331<class_10707> field_56396 = register("blocks_attacks"); // BLOCKS_ATTACKS

    /** A component type known by its id. */
    private record Type<T>(String id) implements class_9331<T> {
        @Override
        public String toString() { return "minecraft:" + id; }
    }

    private static <T> class_9331<T> register(String id) {
        return new Type<>(id);
    }
}
