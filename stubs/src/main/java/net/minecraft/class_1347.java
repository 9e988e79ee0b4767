// Stand-in for Minecraft's entity/ai/goal/SwimGoal (class_1347): in water or lava the mob bobs up.
package net.minecraft;

public class class_1347 extends class_1352 {
    private final class_1308 mob;

    public class_1347(class_1308 mob) {
        this.mob = mob;
    }

    @Override
    public boolean method_6264() { return mob.method_5799() || mob.method_5771(); } // canStart

    @Override
    public void method_6268() { // tick
        if (mob.method_59922().method_43057() < 0.8f) mob.method_5762(0, 0.04, 0);
    }
}
