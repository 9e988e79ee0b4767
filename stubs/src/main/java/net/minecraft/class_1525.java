// Stand-in for Minecraft's entity/boss/dragon/phase/StrafePlayerPhase (class_1525): only what the mod uses.
// Flies toward the target; once within 64 blocks and after 5 ticks it spits one dragon fireball at it and
// goes back to the holding pattern.
package net.minecraft;

public class class_1525 extends class_1512 {
    private int seenTargetTimes;
    private class_243 pathTarget;
    private class_1309 field_7062; // target

    public class_1525(class_1510 dragon) {
        super(dragon);
    }

    @Override
    public void method_6855(class_3218 world) { // serverTick
        if (field_7062 == null || !field_7062.method_5805()) {
            field_7036.method_6831().method_6863(class_1527.field_7069);
            return;
        }
        class_243 at = field_7062.method_73189();
        pathTarget = new class_243(at.field_1352, at.field_1351 + 20.0, at.field_1350);
        if (field_7036.method_5858(field_7062) < 64.0 * 64.0 && ++seenTargetTimes >= 5) {
            class_243 head = field_7036.field_7017.method_73189();
            class_243 dir = field_7062.method_73189().method_1020(head).method_1029();
            class_1670 fireball = new class_1670(world, field_7036, dir);
            fireball.method_5808(head.field_1352, head.field_1351, head.field_1350, 0.0F, 0.0F);
            world.method_8649(fireball);
            seenTargetTimes = 0;
            field_7036.method_6831().method_6863(class_1527.field_7069);
        }
    }

    @Override
    public void method_6856() { // beginPhase
        seenTargetTimes = 0;
        pathTarget = null;
        field_7062 = null;
    }

    public void method_6862(class_1309 target) { // setTargetEntity
        field_7062 = target;
        seenTargetTimes = 0;
    }

    @Override public class_243 method_6851() { return pathTarget; } // getPathTarget
    @Override public class_1527<class_1525> method_6849() { return class_1527.field_7076; } // getType
}
