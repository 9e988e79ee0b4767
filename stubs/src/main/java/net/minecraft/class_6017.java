// Stand-in for Minecraft's util/math/intprovider/IntProvider (class_6017): only what the mod uses.
// The codec reads a plain int (a constant provider); the game's typed forms are not supported.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public abstract class class_6017 {
    public static Codec<class_6017> method_35004(int min, int max) { // createValidatingCodec
        return Codec.INT.comapFlatMap(v -> v >= min && v <= max
                ? DataResult.success(class_6016.method_34998(v))
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"),
            p -> ((class_6016) p).value);
    }

    public abstract int method_35008(class_5819 random); // get
}
