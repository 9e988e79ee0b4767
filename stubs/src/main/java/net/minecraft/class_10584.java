// Stand-in for Minecraft's entity position interpolator (class_10584): eases its entity toward a target
// position and rotation over a number of steps, one step per tick().
package net.minecraft;

public class class_10584 {
    private final class_1297 entity;
    private double x, y, z;
    private float yaw, pitch;
    private int steps;

    public class_10584(class_1297 entity) {
        this.entity = entity;
    }

    /** Sets where the entity should be after {@code steps} ticks. */
    public void setTarget(double x, double y, double z, float yaw, float pitch, int steps) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.steps = steps;
    }

    public void method_66271() { // ? tick
        if (steps <= 0) return;
        double f = 1.0 / steps;
        entity.method_5814(entity.method_23317() + (x - entity.method_23317()) * f,
                entity.method_23318() + (y - entity.method_23318()) * f,
                entity.method_23321() + (z - entity.method_23321()) * f);
        entity.method_36456(entity.method_36454() + class_1335.turn(0f, yaw - entity.method_36454(), 360f) * (float) f);
        entity.method_36457(entity.method_36455() + (pitch - entity.method_36455()) * (float) f);
        steps--;
    }
}
