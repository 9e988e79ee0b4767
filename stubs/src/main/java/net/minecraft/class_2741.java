// Stand-in for Minecraft's state/property/Properties (class_2741): the shared block-state properties the mod sets.
package net.minecraft;

public final class class_2741 {
    public static final class_2754<class_2350> field_12481 = class_2754.of("facing", class_2350.class,
            d -> d != class_2350.field_11036 && d != class_2350.field_11033); // HORIZONTAL_FACING
    public static final class_2754<class_2771> field_12485 = class_2754.of("type", class_2771.class, t -> true); // SLAB_TYPE
    public static final class_2746 field_12487 = class_2746.method_11825("east"); // EAST
    public static final class_2746 field_12489 = class_2746.method_11825("north"); // NORTH
    public static final class_2746 field_12508 = class_2746.method_11825("waterlogged"); // WATERLOGGED
    public static final class_2746 field_12514 = class_2746.method_11825("persistent"); // PERSISTENT
    public static final class_2754<class_2760> field_12518 = class_2754.of("half", class_2760.class, h -> true); // BLOCK_HALF
    public static final class_2746 field_12527 = class_2746.method_11825("west"); // WEST
    public static final class_2746 field_12540 = class_2746.method_11825("south"); // SOUTH
    public static final class_2746 field_12548 = class_2746.method_11825("lit"); // LIT
    public static final class_2746 field_16561 = class_2746.method_11825("hanging"); // HANGING
    public static final class_2754<class_4778> field_22174 = class_2754.of("east", class_4778.class, s -> true); // EAST_WALL_SHAPE
    public static final class_2754<class_4778> field_22175 = class_2754.of("north", class_4778.class, s -> true); // NORTH_WALL_SHAPE
    public static final class_2754<class_4778> field_22176 = class_2754.of("south", class_4778.class, s -> true); // SOUTH_WALL_SHAPE
    public static final class_2754<class_4778> field_22177 = class_2754.of("west", class_4778.class, s -> true); // WEST_WALL_SHAPE

    private class_2741() {
    }
}
