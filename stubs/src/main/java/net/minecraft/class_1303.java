// Stand-in for Minecraft's entity/ExperienceOrbEntity (class_1303): spawn() splits an amount into orbs of the
// game's sizes (an orb does not keep its value here). Orbs fall and age out (no merging, no pickup here).
package net.minecraft;

public class class_1303 extends class_1297 {
    private static final int[] SIZES = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3, 1};

    public class_1303(class_1299<? extends class_1303> type, class_1937 world) {
        super(type, world);
    }

    public class_1303(class_1937 world, double x, double y, double z, int value) {
        this(class_1299.field_6044, world);
        method_5814(x, y, z);
    }

    public static void method_31493(class_3218 world, class_243 pos, int amount) { // spawn
        while (amount > 0) {
            int size = 1;
            for (int s : SIZES) {
                if (amount >= s) {
                    size = s;
                    break;
                }
            }
            amount -= size;
            world.method_8649(new class_1303(world, pos.field_1352, pos.field_1351, pos.field_1350, size));
        }
    }

    @Override
    public void method_5773() { // tick
        super.method_5773();
        class_243 v = method_18798();
        move(v.field_1352, v.field_1351 - 0.03, v.field_1350);
        class_243 after = method_18798();
        method_18800(after.field_1352 * 0.98, (after.field_1351 - 0.03) * 0.98, after.field_1350 * 0.98);
        if (field_6012 >= 6000) method_31472();
    }
}
