// Stand-in for Minecraft's block/piston/PistonBehavior (class_3619): only what the mod uses.
package net.minecraft;

public enum class_3619 {
    field_15972; // BLOCK
}
