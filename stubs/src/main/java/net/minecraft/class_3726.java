// Stand-in for Minecraft's block/ShapeContext (class_3726): only what the mod uses.
package net.minecraft;

public interface class_3726 {
    static class_3726 method_16194() { return Absent.INSTANCE; } // absent

    enum Absent implements class_3726 {
        INSTANCE
    }
}
