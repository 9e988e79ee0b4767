// Stand-in for Minecraft's client/render/Camera (class_4184): position, yaw/pitch and rotation quaternion.
// update() follows the entity's eyes; third person backs off 4 blocks without clipping against blocks.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    private class_243 pos = new class_243(0.0, 0.0, 0.0);
    private float field_18717; // pitch
    private float field_18718; // yaw
    private final Quaternionf field_21518 = new Quaternionf(); // rotation

    public void method_19321(class_1937 area, class_1297 focused, boolean thirdPerson, boolean inverseView,
            float tickDelta) { // update
        method_19325(focused.method_36454(), focused.method_36455());
        class_243 at = focused.method_30950(tickDelta);
        pos = new class_243(at.field_1352, at.field_1351 + (focused.method_23320() - focused.method_23318()),
            at.field_1350);
        if (thirdPerson) {
            if (inverseView) method_19325(field_18718 + 180.0F, -field_18717);
            Vector3f back = new Vector3f(0.0F, 0.0F, 4.0F).rotate(field_21518);
            pos = new class_243(pos.field_1352 + back.x, pos.field_1351 + back.y, pos.field_1350 + back.z);
        }
    }

    protected void method_19325(float yaw, float pitch) { // setRotation
        this.field_18717 = pitch;
        this.field_18718 = yaw;
        this.field_21518.rotationYXZ((float) Math.PI - yaw * (float) (Math.PI / 180.0),
            -pitch * (float) (Math.PI / 180.0), 0.0F);
    }

    public Quaternionf method_23767() { // getRotation
        return field_21518;
    }

    public class_243 method_71156() { // getCameraPos
        return pos;
    }
}
