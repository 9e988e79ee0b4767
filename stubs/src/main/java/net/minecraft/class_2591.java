// Stand-in for Minecraft's block/entity/BlockEntityType (class_2591): a registry entry only. Blocks make their
// block entities themselves here, so neither the factory nor the block set is kept.
package net.minecraft;

import java.util.Set;

public final class class_2591<T extends class_2586> {
    public class_2591(class_2591.class_5559<? extends T> factory, Set<class_2248> blocks) {
    }

    @FunctionalInterface
    public interface class_5559<T extends class_2586> { // BlockEntityFactory
        T create(class_2338 pos, class_2680 state);
    }
}
