// Stand-in for Minecraft's entity/ItemEntity (class_1542): a dropped stack that falls and despawns after
// 6000 ticks or when its stack is empty (no merging or pickup here).
package net.minecraft;

public class class_1542 extends class_1297 {
    private class_1799 stack = class_1799.field_8037;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) {
        super(type, world);
    }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(class_1299.field_6052, world);
        method_5814(x, y, z);
        this.stack = stack;
    }

    public class_1799 method_6983() { return stack; } // getStack

    @Override
    public void method_5773() { // tick
        if (stack.method_7960()) {
            method_31472();
            return;
        }
        super.method_5773();
        class_243 v = method_18798();
        double vy = method_5740() ? v.field_1351 : v.field_1351 - 0.04;
        method_18800(v.field_1352, vy, v.field_1350);
        move(v.field_1352, vy, v.field_1350);
        double drag = method_24828() ? 0.6 * 0.98 : 0.98;
        class_243 after = method_18798();
        method_18800(after.field_1352 * drag, after.field_1351 * 0.98, after.field_1350 * drag);
        if (field_6012 >= 6000) method_31472();
    }
}
