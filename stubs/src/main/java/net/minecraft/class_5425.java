// Stand-in for Minecraft's world/ServerWorldAccess (class_5425): only what the mod uses.
package net.minecraft;

public interface class_5425 extends class_4538 {
}
