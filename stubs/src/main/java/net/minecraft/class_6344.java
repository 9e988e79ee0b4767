// Stand-in for Minecraft's render/entity/EmptyEntityRenderer (class_6344): the renderer that draws nothing, for
// markers and area effect clouds (and the mod's bolts, seen only through the particles they spawn).
package net.minecraft;

public class class_6344<T extends class_1297> extends class_897<T, class_10017> {
    public class_6344(class_5617.class_5618 context) {
        super(context);
    }
}
