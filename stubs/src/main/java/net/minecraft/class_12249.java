// Stand-in for Minecraft's render layer factories (class_12249): only what the mod uses.
package net.minecraft;

public class class_12249 {
    public static class_1921 method_76000(class_2960 texture) { // translucent entity layer for a texture
        return new class_1921("entity_translucent", texture);
    }
}
