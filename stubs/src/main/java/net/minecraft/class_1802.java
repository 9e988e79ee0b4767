// Stand-in for Minecraft's item/Items (class_1802): only what the mod uses. Registered under their vanilla ids.
package net.minecraft;

public class class_1802 {
    public static final class_1792 field_8759 = register("lapis_lazuli", new class_1792.class_1793()); // LAPIS_LAZULI
    /**
     * A plain item here; the game's mace is a MaceItem.
     */
    public static final class_1792 field_49814 = register("mace", new class_1792.class_1793() // MACE
            .method_7894(class_1814.field_8904).method_7895(500));

    private static class_1792 register(String id, class_1792.class_1793 settings) {
        class_5321<class_1792> key = class_5321.method_29179(class_7924.field_41197, class_2960.method_60656(id));
        class_1792 item = new class_1792(settings.method_63686(key));
        class_2378.method_39197(class_7923.field_41178, key, item);
        return item;
    }
}
