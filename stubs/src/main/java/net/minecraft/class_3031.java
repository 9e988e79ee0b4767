// Stand-in for Minecraft's world/gen/feature/Feature (class_3031): generates from a context (its config codec
// is not kept).
package net.minecraft;

import com.mojang.serialization.Codec;

public abstract class class_3031<FC extends class_3037> {
    public class_3031(Codec<FC> configCodec) {
    }

    public abstract boolean method_13151(class_5821<FC> context); // generate

    protected void method_13153(class_5281 world, class_2338 pos, class_2680 state) { // setBlockState
        world.method_8652(pos, state, 3);
    }
}
