// Stand-in for Minecraft's client/render/entity/EntityRendererFactory (class_5617): makes an entity's renderer from
// the Context, which the renderers take (it carries nothing here).
package net.minecraft;

@FunctionalInterface
public interface class_5617<T extends class_1297> {
    class_897<T, ?> method_32166(class_5618 context); // create

    class class_5618 { // Context
    }
}
