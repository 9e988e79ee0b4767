// Stand-in for Minecraft's entity/decoration/EndCrystalEntity (class_1511): only what the mod uses. Counts its
// age, and when hurt (not by the dragon) is removed and reported to the world's dragon fight; the explosion it
// makes in the game is left out, and the beam target and base are not kept (the game only draws them).
package net.minecraft;

public class class_1511 extends class_1297 {
    public int field_7034; // endCrystalAge

    public class_1511(class_1299<? extends class_1511> type, class_1937 world) {
        super(type, world);
        this.field_7034 = field_5974.method_43048(100000);
    }

    public class_1511(class_1937 world, double x, double y, double z) {
        this(class_1299.field_6110, world);
        method_5814(x, y, z);
    }

    @Override
    public void method_5773() { // tick
        super.method_5773();
        field_7034++;
    }

    @Override public boolean method_5863() { return true; } // canHit

    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) { // damage
        if (method_5679(world, source) || source.method_5529() instanceof class_1510) return false;
        if (!method_31481()) {
            method_5650(class_1297.class_5529.field_26998);
            class_2881 fight = world.method_29198();
            if (fight != null) fight.method_12526(this, source);
        }
        return true;
    }

    public void method_6837(class_2338 target) { } // setBeamTarget
    public void method_6839(boolean show) { } // setShowBottom
}
