// Stand-in for Minecraft's client/render/RenderTickCounter (class_9779): only what the mod uses.
package net.minecraft;

public interface class_9779 {
    float method_60637(boolean ignoreFreeze); // getTickProgress
}
