// Stand-in for Minecraft's util/TypeFilter (class_5575): only what the mod uses.
package net.minecraft;

import org.jspecify.annotations.Nullable;

public interface class_5575<B, T extends B> {
    @Nullable T method_31796(B obj); // downcast
}
