// Stand-in for Minecraft's entity/boss/dragon/phase/SittingFlamingPhase (class_1523): only what the mod uses.
// Breathes for 200 ticks (a dragon breath cloud at tick 10), then scans again, or takes off after four runs.
package net.minecraft;

public class class_1523 extends class_1514 {
    private int field_7053; // ticks
    private int timesRun;
    private class_1295 dragonBreathEntity;

    public class_1523(class_1510 dragon) {
        super(dragon);
    }

    @Override
    public void method_6853() { // clientTick
        field_7053++;
    }

    @Override
    public void method_6855(class_3218 world) { // serverTick
        field_7053++;
        if (field_7053 >= 200) {
            if (timesRun >= 4) {
                field_7036.method_6831().method_6863(class_1527.field_7077);
            } else {
                field_7036.method_6831().method_6863(class_1527.field_7081);
            }
        } else if (field_7053 == 10) {
            class_243 head = field_7036.field_7017.method_73189();
            // The game's cloud also carries instant damage and sits on the ground 2.5 blocks
            // beyond the head.
            dragonBreathEntity = new class_1295(world, head.field_1352, field_7036.method_23318(), head.field_1350);
            dragonBreathEntity.method_5607(field_7036);
            dragonBreathEntity.method_5603(5.0F);
            dragonBreathEntity.method_5604(200);
            dragonBreathEntity.method_5608(class_11978.method_74410(class_2398.field_11216, 1.0F));
            world.method_8649(dragonBreathEntity);
        }
    }

    @Override
    public void method_6856() { // beginPhase
        field_7053 = 0;
        timesRun++;
    }

    @Override
    public void method_6854() { // endPhase
        if (dragonBreathEntity != null) {
            dragonBreathEntity.method_31472();
            dragonBreathEntity = null;
        }
    }

    /** Landing starts a fresh series of flaming runs. */
    public void method_6857() { timesRun = 0; } // reset

    @Override public class_1527<class_1523> method_6849() { return class_1527.field_7072; } // getType
}
