// Stand-in for Minecraft's command/CommandRegistryAccess (class_7157): only a type here.
package net.minecraft;

public interface class_7157 {
}
