// Stand-in for Minecraft's world/gen/structure/StructureType (class_7151): the codec of a kind of structure.
package net.minecraft;

import com.mojang.serialization.MapCodec;

@FunctionalInterface
public interface class_7151<S extends class_3195> {
    MapCodec<S> codec();
}
