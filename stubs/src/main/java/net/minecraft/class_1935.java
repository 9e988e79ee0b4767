// Stand-in for Minecraft's item/ItemConvertible (class_1935): only what the mod uses.
package net.minecraft;

public interface class_1935 {
    class_1792 method_8389(); // asItem
}
