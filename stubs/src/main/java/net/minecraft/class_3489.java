// Stand-in for Minecraft's registry/tag/ItemTags (class_3489): the item tag the mod reads. Its members are put
// in by whoever registers the vanilla items (none of the vanilla axes are stood in for here).
package net.minecraft;

public final class class_3489 {
    public static final class_6862<class_1792> field_42612 = class_6862.method_40092(class_7924.field_41197,
            class_2960.method_60656("axes")); // AXES

    private class_3489() {
    }
}
