// Stand-in for Minecraft's entity/boss/dragon/phase/ChargingPlayerPhase (class_1513): only what the mod uses.
// Flies at the target point and goes back to the holding pattern when there or after 200 ticks.
package net.minecraft;

public class class_1513 extends class_1512 {
    private class_243 pathTarget;
    private int chargingTicks;

    public class_1513(class_1510 dragon) {
        super(dragon);
    }

    @Override
    public void method_6855(class_3218 world) { // serverTick
        if (pathTarget == null || ++chargingTicks > 200
                || field_7036.method_73189().method_1025(pathTarget) < 100.0) {
            field_7036.method_6831().method_6863(class_1527.field_7069);
        }
    }

    @Override public void method_6856() { pathTarget = null; chargingTicks = 0; } // beginPhase
    public void method_6840(class_243 target) { pathTarget = target; } // setPathTarget
    @Override public class_243 method_6851() { return pathTarget; } // getPathTarget
    @Override public class_1527<class_1513> method_6849() { return class_1527.field_7078; } // getType
}
