/*
 * Brazier block with a LIT flag that starts false. Used while unlit, with any item, it sets LIT on
 * the server and plays a low sound. A lit brazier declines further use, and nothing here turns it
 * off.
 */
package com.talmemex.mysticalterrain.boss.ritual;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

/**
 * A gloom brazier of the Hollow Warden ritual. A player lights it; the altar counts the lit ones
 * and unlights them all when it resets.
 */
public class GloomBrazierBlock extends class_2248 {

    public static final MapCodec<GloomBrazierBlock> CODEC = method_54094(GloomBrazierBlock::new);
    public static final class_2746 LIT = class_2746.method_11825("lit");

    public GloomBrazierBlock(class_4970.class_2251 properties) {
        super(properties);
        method_9590(field_10647.method_11664().method_11657(LIT, false));
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(LIT);
    }

    @Override
    protected class_1269 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_1268 hand, class_3965 hit) {
        // The lit check runs on both sides, so the client also declines a second lighting instead
        // of predicting success.
        if (state.method_11654(LIT)) {
            return class_1269.field_52423;
        }
        // Only the server changes the state; flag 3 sends the new state to clients and updates
        // neighbours, which is how players see the lit look.
        if (!level.method_8608()) {
            level.method_8652(pos, state.method_11657(LIT, true), 3);
            level.method_8396(null, pos, class_3417.field_15081, class_3419.field_15245, 1.0f, 0.5f);
        }
        return class_1269.field_5812;
    }
}
