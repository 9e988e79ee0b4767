/*
 * Carries one screen-effect message (shake strength and ticks, flash color and strength) under the
 * "fx" id, serialized by a fixed-order codec.
 */
package com.talmemex.mysticalterrain.boss.vfx;

import com.talmemex.mysticalterrain.MysticalTerrain;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** Server -> client screen effect: camera shake burst and/or a colored flash, falloff pre-applied. */
public record FxPayload(float shake, int shakeTicks, int flashColor, float flash) implements class_8710 {
    public static final class_8710.class_9154<FxPayload> TYPE = new class_8710.class_9154<>(MysticalTerrain.id("fx"));
    /**
     * The four pairs are encoded and decoded strictly in this order and then passed to the
     * canonical constructor, so reordering them changes the wire layout for both sides.
     */
    public static final class_9139<ByteBuf, FxPayload> CODEC = class_9139.method_56905(
            class_9135.field_48552, FxPayload::shake,
            class_9135.field_48550, FxPayload::shakeTicks,
            class_9135.field_49675, FxPayload::flashColor,
            class_9135.field_48552, FxPayload::flash,
            FxPayload::new);

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
