// Stand-in for Minecraft's client/texture/SpriteAtlasTexture (class_1059): no sprites are stitched here, so every
// id gets the missing sprite.
package net.minecraft;

public class class_1059 extends class_1044 {
    private final class_2960 id;
    private final class_1058 missing = new class_1058(class_2960.method_60656("missingno"), 0, 1, 0, 1);

    public class_1059(class_2960 id) {
        this.id = id;
    }

    public class_1058 method_4608(class_2960 id) { // getSprite
        return missing;
    }

    public class_1058 method_73023() { // missing sprite
        return missing;
    }

    @Override
    public String toString() {
        return "Atlas{" + id + "}";
    }
}
