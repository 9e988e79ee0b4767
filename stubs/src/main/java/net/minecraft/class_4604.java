// Stand-in for Minecraft's client/render/Frustum (class_4604): view-projection frustum culling of boxes, with the
// camera at the origin (JOML's FrustumIntersection does the plane tests).
package net.minecraft;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class class_4604 {
    private final FrustumIntersection intersection;

    public class_4604(Matrix4f positionMatrix, Matrix4f projectionMatrix) {
        this.intersection = new FrustumIntersection(new Matrix4f(projectionMatrix).mul(positionMatrix));
    }

    public boolean method_23093(class_238 box) { // isVisible
        return intersection.testAab((float) box.field_1323, (float) box.field_1322, (float) box.field_1321,
            (float) box.field_1320, (float) box.field_1325, (float) box.field_1324);
    }
}
