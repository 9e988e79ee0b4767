// Stand-in for a plain Minecraft entity renderer (class_953, as the mod names it) for entities seen only through
// the particles they spawn: draws nothing.
package net.minecraft;

public class class_953<T extends class_1297> extends class_897<T, class_10017> {
    public class_953(class_5617.class_5618 context) {
        super(context);
    }
}
