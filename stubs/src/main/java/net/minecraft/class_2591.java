// Stand-in for Minecraft's block/entity/BlockEntityType (class_2591): makes block entities for its blocks.
package net.minecraft;

import java.util.Set;
import org.jspecify.annotations.Nullable;

public final class class_2591<T extends class_2586> {
    private final class_2591.class_5559<? extends T> factory;
    private final Set<class_2248> blocks;

    public class_2591(class_2591.class_5559<? extends T> factory, Set<class_2248> blocks) {
        this.factory = factory;
        this.blocks = Set.copyOf(blocks);
    }

    public boolean method_20526(class_2680 state) { return blocks.contains(state.method_26204()); } // supports

    public @Nullable T method_11032(class_2338 pos, class_2680 state) { // instantiate
        return method_20526(state) ? factory.create(pos, state) : null;
    }

    @FunctionalInterface
    public interface class_5559<T extends class_2586> { // BlockEntityFactory
        T create(class_2338 pos, class_2680 state);
    }
}
