// Stand-in for Minecraft's entity/ai/control/MoveControl (class_1335): move-to (turn toward the spot, walk,
// hop up when it is higher) and strafe, by setting the mob's movement speed and forward/sideways input.
package net.minecraft;

public class class_1335 {
    private enum State { WAIT, MOVE_TO, STRAFE }

    protected final class_1308 field_6371; // entity
    protected double field_6370, field_6369, field_6367; // targetX, targetY, targetZ
    protected double field_6372; // speed
    protected float field_6368, field_6373; // forwardMovement, sidewaysMovement
    private State state = State.WAIT;

    public class_1335(class_1308 entity) {
        this.field_6371 = entity;
    }

    public void method_6239(double x, double y, double z, double speed) { // moveTo
        field_6370 = x;
        field_6369 = y;
        field_6367 = z;
        field_6372 = speed;
        state = State.MOVE_TO;
    }

    public void method_6243(float forward, float sideways) { // strafeTo
        state = State.STRAFE;
        field_6368 = forward;
        field_6373 = sideways;
        field_6372 = 0.25;
    }

    public void method_6240() { // tick
        class_1308 e = field_6371;
        double attr = e.method_45325(class_5134.field_23719);
        if (state == State.STRAFE) {
            e.method_6125((float) (field_6372 * attr));
            e.method_5930(field_6368);
            e.method_5938(field_6373);
            state = State.WAIT;
        } else if (state == State.MOVE_TO) {
            state = State.WAIT;
            double dx = field_6370 - e.method_23317(), dy = field_6369 - e.method_23318(), dz = field_6367 - e.method_23321();
            if (dx * dx + dy * dy + dz * dz < 2.5e-7) {
                e.method_5930(0f);
                return;
            }
            float want = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
            e.method_36456(turn(e.method_36454(), want, 90f));
            e.method_6125((float) (field_6372 * attr));
            // The game instead activates the jump control and switches to a jumping state that
            // keeps setting the movement speed until the mob is on the ground; this stub jumps at
            // once.
            if (dy > e.method_49476() && dx * dx + dz * dz < Math.max(1.0f, e.method_17681())) e.method_6043();
        } else {
            e.method_5930(0f);
        }
    }

    static float turn(float from, float to, float max) {
        float d = ((to - from) % 360f + 540f) % 360f - 180f;
        return from + Math.max(-max, Math.min(max, d));
    }
}
