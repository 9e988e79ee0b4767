/*
 * Defines a block with a boolean charged state. Using the charging item on an uncharged pillar
 * consumes one item and sets it; charged pillars emit falling particles on display ticks. The
 * altar counts charged pillars and clears them on reset.
 */
package com.talmemex.mysticalterrain.boss.ritual;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

/**
 * An Archon rune pillar. Using the charging item on it charges it; the Archon altar begins its
 * summoning once five pillars around it are charged, and resets them afterwards.
 */
public class RunePillarBlock extends class_2248 {

    public static final MapCodec<RunePillarBlock> CODEC = method_54094(RunePillarBlock::new);
    public static final class_2746 CHARGED = class_2746.method_11825("charged");

    public RunePillarBlock(class_4970.class_2251 properties) {
        super(properties);
        // Pillars start uncharged.
        method_9590(field_10647.method_11664().method_11657(CHARGED, false));
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(CHARGED);
    }

    /** The charging item used on an uncharged pillar is consumed and charges it. */
    @Override
    protected class_1269 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_1268 hand, class_3965 hit) {
        // Any other item, or an already charged pillar, returns the other result and leaves the
        // state untouched.
        if (stack.method_31574(class_1802.field_8759) && !state.method_11654(CHARGED)) {
            // The state change, item use and sound happen only when the level is not client-side;
            // both sides return the same result.
            if (!level.method_8608()) {
                level.method_8652(pos, state.method_11657(CHARGED, true), 3);
                stack.method_57008(1, player);
                level.method_8396(null, pos, class_3417.field_23116, class_3419.field_15245, 1.0f, 1.3f);
            }
            return class_1269.field_5812;
        }
        return class_1269.field_52423;
    }

    @Override
    public void method_9496(class_2680 state, class_1937 level, class_2338 pos, class_5819 random) {
        // The particle spawns 1.6 above the block centre, with a random horizontal velocity
        // between -1 and 1 and a downward velocity of 1.2.
        if (state.method_11654(CHARGED)) {
            level.method_8406(class_2398.field_11215,
                    pos.method_10263() + 0.5, pos.method_10264() + 1.6, pos.method_10260() + 0.5,
                    (random.method_43058() - 0.5) * 2.0, -1.2, (random.method_43058() - 0.5) * 2.0);
        }
    }
}
