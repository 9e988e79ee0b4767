// Stand-in for Minecraft's client/texture/TextureManager (class_1060): textures by id; an unknown id gets a blank
// texture (the game would load it from the resource packs).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public class_1044 method_4619(class_2960 id) { // getTexture
        return textures.computeIfAbsent(id, k -> new class_1044() { });
    }
}
