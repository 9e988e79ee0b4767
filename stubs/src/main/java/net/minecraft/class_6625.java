// Stand-in for Minecraft's structure/StructureContext (class_6625): only what the mod uses.
package net.minecraft;

public record class_6625(class_5455 comp_134) { // registryManager
}
