/*
 * Holds one particle effect's color, scale, life and yaw plus its particle type, with factories
 * for a named-field codec and a positional binary codec; neither serializes the type, which the
 * caller passes in and each decoder injects.
 */
package com.talmemex.mysticalterrain.boss.vfx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record VfxOptions(class_2396<VfxOptions> type, int color, float scale, int life, float yaw) implements class_2394 {
    public static MapCodec<VfxOptions> codec(class_2396<VfxOptions> type) {
        // Yaw is optional and defaults to 0, so an input with only color, scale and life decodes
        // with yaw 0; the other three fields are required.
        return RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("color").forGetter(VfxOptions::color),
                Codec.FLOAT.fieldOf("scale").forGetter(VfxOptions::scale),
                Codec.INT.fieldOf("life").forGetter(VfxOptions::life),
                Codec.FLOAT.optionalFieldOf("yaw", 0f).forGetter(VfxOptions::yaw)
        ).apply(i, (c, s, l, y) -> new VfxOptions(type, c, s, l, y)));
    }

    public static class_9139<ByteBuf, VfxOptions> streamCodec(class_2396<VfxOptions> type) {
        // Here yaw is always written, positionally after life.
        return class_9139.method_56905(
                class_9135.field_49675, VfxOptions::color,
                class_9135.field_48552, VfxOptions::scale,
                class_9135.field_48550, VfxOptions::life,
                class_9135.field_48552, VfxOptions::yaw,
                (c, s, l, y) -> new VfxOptions(type, c, s, l, y));
    }

    @Override public class_2396<VfxOptions> method_10295() { return type; }
}
