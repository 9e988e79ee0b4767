// Stand-in for Minecraft's particle group render state (class_11942): only named by the mod.
package net.minecraft;

public interface class_11942 {
}
