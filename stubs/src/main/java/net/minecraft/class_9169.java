// Stand-in for Minecraft's entity/SpawnLocationTypes (class_9169): anywhere, or on a non-air block.
package net.minecraft;

public interface class_9169 {
    class_9168 field_48742 = (world, pos, type) -> true; // UNRESTRICTED
    class_9168 field_48745 = (world, pos, type) -> !(world instanceof class_1937 w) // ON_GROUND
            || !w.method_8320(new class_2338(pos.method_10263(), pos.method_10264() - 1, pos.method_10260())).method_26215();
}
