// Stand-in for Minecraft's world/gen/StructureAccessor (class_5138): only what the mod uses.
package net.minecraft;

public class class_5138 {
}
