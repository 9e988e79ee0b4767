// Stand-in for Minecraft's client/render/entity/EntityRendererFactory (class_5617): only its Context, which the
// renderers take (it carries nothing here).
package net.minecraft;

public interface class_5617<T extends class_1297> {
    class class_5618 { // Context
    }
}
