// Stand-in for Minecraft's client/render/command/OrderedRenderCommandQueue (class_11659): only named by the mod.
package net.minecraft;

public interface class_11659 {
}
