// Stand-in for Minecraft's world/biome/Biome (class_1959): only what the mod uses.
package net.minecraft;

public final class class_1959 {
}
