// Stand-in for Minecraft's client/util/math/MatrixStack (class_4587): a stack of position/normal matrices.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4587.class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new class_4587.class_4665(new Matrix4f(), new Matrix3f()));
    }

    public void method_46416(float x, float y, float z) { // translate
        stack.peek().positionMatrix.translate(x, y, z);
    }

    public void method_22905(float x, float y, float z) { // scale
        class_4587.class_4665 e = stack.peek();
        e.positionMatrix.scale(x, y, z);
        if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
            if (x < 0.0F || y < 0.0F || z < 0.0F) e.normalMatrix.scale(Math.signum(x), Math.signum(y), Math.signum(z));
        } else {
            e.normalMatrix.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    public void method_22907(Quaternionf rotation) { // multiply
        class_4587.class_4665 e = stack.peek();
        e.positionMatrix.rotate(rotation);
        e.normalMatrix.rotate(rotation);
    }

    public void method_22903() { // push
        class_4587.class_4665 e = stack.peek();
        stack.push(new class_4587.class_4665(new Matrix4f(e.positionMatrix), new Matrix3f(e.normalMatrix)));
    }

    public void method_22909() { // pop
        if (stack.size() == 1) throw new IllegalStateException("Pose stack underflow");
        stack.pop();
    }

    public class_4587.class_4665 method_23760() { // peek
        return stack.peek();
    }

    public static final class class_4665 { // Entry
        final Matrix4f positionMatrix;
        final Matrix3f normalMatrix;

        class_4665(Matrix4f positionMatrix, Matrix3f normalMatrix) {
            this.positionMatrix = positionMatrix;
            this.normalMatrix = normalMatrix;
        }

        public Matrix4f method_23761() { // getPositionMatrix
            return positionMatrix;
        }

        public Matrix3f method_23762() { // getNormalMatrix
            return normalMatrix;
        }
    }
}
