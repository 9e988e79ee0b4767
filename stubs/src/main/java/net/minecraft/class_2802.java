// Stand-in for Minecraft's world/chunk/ChunkManager (class_2802): only what the mod uses.
package net.minecraft;

public abstract class class_2802 {
}
