// Stand-in for Minecraft's util/math/Vec2f (class_241): only what the mod uses.
package net.minecraft;

public class class_241 {
    public final float field_1343; // x
    public final float field_1342; // y

    public class_241(float x, float y) {
        this.field_1343 = x;
        this.field_1342 = y;
    }
}
