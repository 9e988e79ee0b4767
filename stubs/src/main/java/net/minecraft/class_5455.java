// Stand-in for Minecraft's registry/DynamicRegistryManager (class_5455): looks registries up by key. Static
// registries are those of class_7923; a dynamic one (biomes, configured features) is empty until something
// registers into it, as no data packs are loaded.
package net.minecraft;

public interface class_5455 extends class_7225.class_7874 {
    default <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) { // getOrThrow
        return SimpleRegistry.of(key);
    }
}
