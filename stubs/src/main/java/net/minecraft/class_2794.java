// Stand-in for Minecraft's world/gen/chunk/ChunkGenerator (class_2794): only what the mod uses.
package net.minecraft;

public abstract class class_2794 {
}
