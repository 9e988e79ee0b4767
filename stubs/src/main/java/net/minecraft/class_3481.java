// Stand-in for Minecraft's registry/tag/BlockTags (class_3481): the block tags the mod reads, filled with the
// vanilla members among the blocks of class_2246 (no data packs).
package net.minecraft;

public final class class_3481 {
    public static final class_6862<class_2248> field_15466 = of("sand"); // SAND
    public static final class_6862<class_2248> field_21952 = of("fire"); // FIRE
    public static final class_6862<class_2248> field_33757 = of("features_cannot_replace"); // FEATURES_CANNOT_REPLACE
    public static final class_6862<class_2248> field_49925 = of("incorrect_for_netherite_tool"); // INCORRECT_FOR_NETHERITE_TOOL

    static {
        SimpleRegistry<class_2248> blocks = (SimpleRegistry<class_2248>) class_7923.field_41175;
        blocks.tag(field_15466, class_2246.field_10102);
        blocks.tag(field_21952, class_2246.field_10036);
        blocks.tag(field_33757, class_2246.field_9987, class_2246.field_10260, class_2246.field_10034);
    }

    private class_3481() {
    }

    private static class_6862<class_2248> of(String id) {
        return class_6862.method_40092(class_7924.field_41254, class_2960.method_60656(id));
    }
}
