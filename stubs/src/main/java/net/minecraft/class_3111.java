// Stand-in for Minecraft's world/gen/feature/DefaultFeatureConfig (class_3111): only what the mod uses.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Map;

public class class_3111 implements class_3037 {
    public static final class_3111 field_13603 = new class_3111(); // INSTANCE
    public static final Codec<class_3111> field_24893 = Codec.of(c -> DataResult.success(Map.of()), // CODEC
            o -> DataResult.success(field_13603));
}
