package com.talmemex.mysticalterrain.boss.vfx;

import com.talmemex.mysticalterrain.MysticalTerrain;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Server-to-client camera feedback (screen shake + flash), delivered only to players near
 * the cast. The shake is computed on the server with distance falloff, so the packet carries
 * an already-final strength.
 */
public record FxPayload(float shake, int shakeTicks, int flashColor, float flash, int style) implements class_8710 {

    /** Plain flash. */
    public static final int FLAT = 0;
    /** Radial flash. */
    public static final int RADIAL = 1;
    /** Impact-frame flash. */
    public static final int IMPACT_FRAME = 2;

    /**
     * The shake sent here has already been scaled by distance on the server, so receivers use the
     * value as it arrives.
     */
    public static final class_8710.class_9154<FxPayload> TYPE = new class_8710.class_9154<>(MysticalTerrain.id("fx"));
    /**
     * The field pairs are written and read in this order, so reordering them changes the wire
     * format on both sides at once.
     */
    public static final class_9139<ByteBuf, FxPayload> CODEC = class_9139.method_56906(
            class_9135.field_48552, FxPayload::shake,
            class_9135.field_48550, FxPayload::shakeTicks,
            class_9135.field_49675, FxPayload::flashColor,
            class_9135.field_48552, FxPayload::flash,
            class_9135.field_48550, FxPayload::style,
            FxPayload::new);

    /** Convenience for a plain (flat) flash. */
    public FxPayload(float shake, int shakeTicks, int flashColor, float flash) {
        // Callers that predate the style field get a plain flash.
        this(shake, shakeTicks, flashColor, flash, FLAT);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
