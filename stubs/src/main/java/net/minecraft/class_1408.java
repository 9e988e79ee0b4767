// Stand-in for Minecraft's entity/ai/pathing/EntityNavigation (class_1408): walks straight at the target block
// through the mob's move control (no pathfinding, no obstacle avoidance); done within about half a block.
package net.minecraft;

public class class_1408 {
    protected final class_1308 field_6684; // entity
    private class_11 currentPath;
    private double speed;

    public class_1408(class_1308 entity, class_1937 world) {
        this.field_6684 = entity;
    }

    /**
     * The distance argument is ignored and a path is always returned, whereas the game returns
     * null when it finds no path.
     */
    public class_11 method_6349(class_1297 target, int distance) { // findPathTo
        return new class_11(target.method_24515(), true);
    }

    public boolean method_6334(class_11 path, double speed) { // startMovingAlong
        if (path == null) {
            currentPath = null;
            return false;
        }
        currentPath = path;
        this.speed = speed;
        return true;
    }

    public boolean method_6335(class_1297 target, double speed) { // startMovingTo
        return method_6334(method_6349(target, 1), speed);
    }

    public boolean method_6337(double x, double y, double z, double speed) { // startMovingTo
        return method_6334(new class_11(new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)), true), speed);
    }

    public void method_6340() { currentPath = null; } // stop
    public boolean method_6357() { return currentPath == null; } // isIdle

    public void method_6360() { // tick
        if (currentPath == null) return;
        class_2338 t = currentPath.method_48();
        double tx = t.method_10263() + 0.5, ty = t.method_10264(), tz = t.method_10260() + 0.5;
        double dx = tx - field_6684.method_23317(), dz = tz - field_6684.method_23321();
        double reach = Math.max(0.5, field_6684.method_17681() / 2.0);
        if (dx * dx + dz * dz < reach * reach && Math.abs(ty - field_6684.method_23318()) < 1.5) {
            currentPath = null;
            return;
        }
        field_6684.method_5962().method_6239(tx, ty, tz, speed);
    }
}
