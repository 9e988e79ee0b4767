// Stand-in for Minecraft's component/ComponentType (class_9331): only what the mod uses. A key for a
// typed value in an item's or stack's component map.
package net.minecraft;

public interface class_9331<T> {
}
