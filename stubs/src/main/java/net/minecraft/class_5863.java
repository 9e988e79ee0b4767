// Stand-in for Minecraft's util/math/floatprovider/FloatProvider (class_5863): only what the mod uses.
// The codec reads a plain float (a constant provider); the game's typed forms are not supported.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public abstract class class_5863 {
    public static Codec<class_5863> method_33916(float min, float max) { // createValidatedCodec
        return Codec.FLOAT.comapFlatMap(v -> v >= min && v <= max
                ? DataResult.success(class_5862.method_33908(v))
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"),
            p -> ((class_5862) p).value);
    }

    public abstract float method_33920(class_5819 random); // get
}
