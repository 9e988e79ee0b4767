// Stand-in for Minecraft's entity/boss/dragon/phase/LandingPhase (class_1518): only what the mod uses.
// Flies down onto the exit portal and perches there (scanning; flaming runs start afresh).
package net.minecraft;

public class class_1518 extends class_1512 {
    private class_243 target;

    public class_1518(class_1510 dragon) {
        super(dragon);
    }

    @Override
    public void method_6853() { } // clientTick (breath particles are rendering only)

    @Override
    public void method_6855(class_3218 world) { // serverTick
        if (target == null) {
            target = class_243.method_24955(world.method_8598(class_2902.class_2903.field_13203,
                    class_3033.method_51862(field_7036.method_51854())));
        }
        if (field_7036.method_73189().method_1025(target) < 1.0) {
            field_7036.method_6831().method_6865(class_1527.field_7072).method_6857();
            field_7036.method_6831().method_6863(class_1527.field_7081);
        }
    }

    @Override public void method_6856() { target = null; } // beginPhase
    @Override public class_243 method_6851() { return target; } // getPathTarget
    @Override public class_1527<class_1518> method_6849() { return class_1527.field_7067; } // getType
}
