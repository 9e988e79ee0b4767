// Stand-in for Minecraft's client/texture/SpriteAtlasTexture (class_1059): a map of sprites with a missing sprite
// for unknown ids. Sprites are added by hand (no resource stitching).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1059 extends class_1044 {
    private final class_2960 id;
    private final Map<class_2960, class_1058> sprites = new HashMap<>();
    private final class_1058 missing = new class_1058(class_2960.method_60656("missingno"), 0, 1, 0, 1);

    public class_1059(class_2960 id) {
        this.id = id;
    }

    public class_1058 method_4608(class_2960 id) { // getSprite
        return sprites.getOrDefault(id, missing);
    }

    public class_1058 method_73023() { // missing sprite
        return missing;
    }

    /** Stand-in for stitching: adds a sprite covering the whole atlas. */
    public class_1058 addSprite(class_2960 spriteId) {
        return sprites.computeIfAbsent(spriteId, k -> new class_1058(k, 0, 1, 0, 1));
    }

    @Override
    public String toString() {
        return "Atlas{" + id + "}";
    }
}
