// Stand-in for Minecraft's world/gen/stateprovider/BlockStateProvider (class_4651): gives a state for a position.
// Plain: the only kind is the simple one (always the same state), written in its codec as the block's id.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public abstract class class_4651 {
    public static final Codec<class_4651> field_24937 = Codec.STRING.comapFlatMap(s -> class_7923.field_41175
            .method_17966(class_2960.method_60654(s)).map(b -> DataResult.success(method_38432(b)))
            .orElseGet(() -> DataResult.error(() -> "Unknown block: " + s)),
            p -> String.valueOf(class_7923.field_41175.method_10221(((Simple) p).state.method_26204()))); // TYPE_CODEC

    public abstract class_2680 method_23455(class_5819 random, class_2338 pos); // get

    public static class_4651 method_38432(class_2248 block) { return method_38433(block.method_9564()); } // of

    public static class_4651 method_38433(class_2680 state) { return new Simple(state); } // of

    private static final class Simple extends class_4651 {
        private final class_2680 state;

        Simple(class_2680 state) {
            this.state = state;
        }

        @Override
        public class_2680 method_23455(class_5819 random, class_2338 pos) { return state; }
    }
}
