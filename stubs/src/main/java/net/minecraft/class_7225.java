// Stand-in for Minecraft's registry/RegistryWrapper (class_7225): only what the mod uses.
package net.minecraft;

public interface class_7225 {
    public static interface class_7874 { // WrapperLookup
    }
}
