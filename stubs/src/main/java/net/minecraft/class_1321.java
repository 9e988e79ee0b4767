// Stand-in for Minecraft's entity/passive/TameableEntity (class_1321): nothing sets an owner here, so it is never
// tamed and owned by no one.
package net.minecraft;

public abstract class class_1321 extends class_1314 {
    protected class_1321(class_1299<? extends class_1321> type, class_1937 world) {
        super(type, world);
    }

    public boolean method_6181() { return false; } // isTamed
    public boolean method_6171(class_1309 entity) { return false; } // isOwner
}
