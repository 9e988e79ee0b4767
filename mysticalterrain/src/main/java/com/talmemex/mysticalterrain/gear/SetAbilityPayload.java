/*
 * Defines an empty network message for the full-set ability: a shared instance, its type id, and a
 * codec built around that one instance, so the message carries no fields.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.MysticalTerrain;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * An empty payload for the full-set ability; it carries no data.
 */
public record SetAbilityPayload() implements class_8710 {

    public static final SetAbilityPayload INSTANCE = new SetAbilityPayload();

    public static final class_8710.class_9154<SetAbilityPayload> TYPE = new class_8710.class_9154<>(MysticalTerrain.id("gear_set_ability"));

    /**
     * INSTANCE must be declared above this line, because static fields initialize in textual order
     * and moving it below would hand the codec a null.
     */
    public static final class_9139<ByteBuf, SetAbilityPayload> CODEC = class_9139.method_56431(INSTANCE);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
