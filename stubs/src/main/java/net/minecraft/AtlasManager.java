// Stand-in for Minecraft's client atlas manager (returned by MinecraftClient.method_72703; the mod never names
// the class, so this stand-in has a plain name). Holds the atlases by id; the GUI atlas always exists.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class AtlasManager {
    private final Map<class_2960, class_1059> atlases = new HashMap<>();

    public AtlasManager() {
        atlases.put(class_10725.field_56385, new class_1059(class_10725.field_56385));
    }

    public class_1059 method_73025(class_2960 id) { // getAtlasOrThrow
        class_1059 atlas = atlases.get(id);
        if (atlas == null) throw new IllegalArgumentException("Unknown atlas " + id);
        return atlas;
    }
}
