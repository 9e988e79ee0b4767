// Stand-in for Minecraft's entity/ai/goal/Goal (class_1352).
package net.minecraft;

public abstract class class_1352 {
    public abstract boolean method_6264(); // canStart
    public boolean method_6266() { return method_6264(); } // shouldContinue
    public void method_6269() { } // start
    public void method_6270() { } // stop
    public void method_6268() { } // tick
}
