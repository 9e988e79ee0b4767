// Stand-in for Minecraft's entity/ai/control/LookControl (class_1333): turns the mob's head (and pitch) toward
// a spot for a couple of ticks, else eases the head back to the body.
package net.minecraft;

public class class_1333 {
    protected final class_1308 field_6359; // entity
    protected float field_6364, field_6363; // maxYawChange, maxPitchChange
    protected int field_6360; // lookAtTimer
    protected double field_6362, field_6361, field_6357; // x, y, z

    public class_1333(class_1308 entity) {
        this.field_6359 = entity;
    }

    public void method_6226(class_1297 e, float maxYawChange, float maxPitchChange) { // lookAt
        method_6230(e.method_23317(), e.method_23320(), e.method_23321(), maxYawChange, maxPitchChange);
    }

    public void method_6230(double x, double y, double z, float maxYawChange, float maxPitchChange) { // lookAt
        field_6362 = x;
        field_6361 = y;
        field_6357 = z;
        field_6364 = maxYawChange;
        field_6363 = maxPitchChange;
        field_6360 = 2;
    }

    public void method_6231() { // tick
        class_1308 e = field_6359;
        if (field_6360 > 0) {
            field_6360--;
            double dx = field_6362 - e.method_23317(), dy = field_6361 - e.method_23320(), dz = field_6357 - e.method_23321();
            float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            e.method_5847(class_1335.turn(e.method_5791(), yaw, field_6364));
            e.method_36457(class_1335.turn(e.method_36455(), pitch, field_6363));
        } else {
            e.method_5847(class_1335.turn(e.method_5791(), e.field_6283, 10f));
        }
    }
}
