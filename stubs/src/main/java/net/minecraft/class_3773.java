// Stand-in for Minecraft's structure/StructurePieceType (class_3773): loads a piece from its saved form.
package net.minecraft;

@FunctionalInterface
public interface class_3773 {
    class_3443 load(class_6625 context, class_2487 nbt);
}
