// Stand-in for Minecraft's client/util/math/MatrixStack (class_4587): nothing draws or reads the pose here, so
// translate and multiply keep no matrices.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4587 {
    public void method_46416(float x, float y, float z) { // translate
    }

    public void method_22907(Quaternionf rotation) { // multiply
    }
}
