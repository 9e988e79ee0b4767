// Stand-in for Minecraft's particle/SimpleParticleType (class_2400): only what the mod uses. A type
// without parameters is its own effect, and its codecs write nothing.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

public class class_2400 extends class_2396<class_2400> implements class_2394 {
    private final MapCodec<class_2400> codec = MapCodec.of((v, prefix) -> DataResult.success(prefix), m -> DataResult.success(this));
    private final class_9139<class_9129, class_2400> packetCodec = class_9139.method_56431(this);

    protected class_2400(boolean alwaysSpawn) {
        super(alwaysSpawn);
    }

    @Override
    public class_2400 method_10295() { return this; } // getType
    @Override
    public MapCodec<class_2400> method_29138() { return codec; } // getCodec
    @Override
    public class_9139<? super class_9129, class_2400> method_56179() { return packetCodec; } // getPacketCodec
}
