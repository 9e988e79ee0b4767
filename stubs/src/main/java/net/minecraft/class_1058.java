// Stand-in for Minecraft's client/texture/Sprite (class_1058): an id and its UV rectangle on an atlas.
package net.minecraft;

public class class_1058 {
    final class_2960 id;
    final float minU;
    final float maxU;
    final float minV;
    final float maxV;

    public class_1058(class_2960 id, float minU, float maxU, float minV, float maxV) {
        this.id = id;
        this.minU = minU;
        this.maxU = maxU;
        this.minV = minV;
        this.maxV = maxV;
    }

    @Override
    public String toString() {
        return "Sprite{" + id + "}";
    }
}
