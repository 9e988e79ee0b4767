// Stand-in for Minecraft's entity/mob/HostileEntity (class_1588): only what the mod uses. No light engine here,
// so canSpawnInDark only asks for a non-air block underfoot.
package net.minecraft;

public abstract class class_1588 extends class_1314 implements class_1569 {
    protected class_1588(class_1299<? extends class_1588> type, class_1937 world) {
        super(type, world);
        this.field_6194 = 5;
    }

    public static class_5132.class_5133 method_26918() { // createHostileAttributes
        return class_1308.method_26828().method_26867(class_5134.field_23721);
    }

    public static boolean method_20680(class_1299<? extends class_1588> type, class_5425 world, class_3730 reason,
            class_2338 pos, class_5819 random) { // canSpawnInDark
        return !(world instanceof class_1937 w)
                || !w.method_8320(new class_2338(pos.method_10263(), pos.method_10264() - 1, pos.method_10260())).method_26215();
    }

    @Override
    public class_3419 method_5634() { return class_3419.field_15251; } // getSoundCategory
}
