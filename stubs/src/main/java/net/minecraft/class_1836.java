// Stand-in for Minecraft's item/tooltip/TooltipType (class_1836): only what the mod uses.
package net.minecraft;

public interface class_1836 {
}
