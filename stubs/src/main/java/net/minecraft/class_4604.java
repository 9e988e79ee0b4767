// Stand-in for Minecraft's client/render/Frustum (class_4604): view-projection frustum culling of boxes, relative
// to the camera position (JOML's FrustumIntersection does the plane tests).
package net.minecraft;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class class_4604 {
    private final FrustumIntersection intersection;
    private double x;
    private double y;
    private double z;

    public class_4604(Matrix4f positionMatrix, Matrix4f projectionMatrix) {
        this.intersection = new FrustumIntersection(new Matrix4f(projectionMatrix).mul(positionMatrix));
    }

    public void method_23088(double x, double y, double z) { // setPosition
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean method_23093(class_238 box) { // isVisible
        return intersection.testAab((float) (box.field_1323 - x), (float) (box.field_1322 - y),
            (float) (box.field_1321 - z), (float) (box.field_1320 - x), (float) (box.field_1325 - y),
            (float) (box.field_1324 - z));
    }
}
