/*
 * Block of the dragon ritual holding one boolean, EYE, which starts false. On the server, using it
 * with an Eye of the Void sets the flag, spends one eye, plays a sound and tells DragonRitual, but
 * only when DragonRitual.canBegin allows it.
 */
package com.talmemex.mysticalterrain.boss.dragon;

import com.mojang.serialization.MapCodec;
import com.talmemex.mysticalterrain.boss.MysticalBosses;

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
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

/**
 * A void pedestal of the dragon ritual. An Eye of the Void used on an empty pedestal is consumed
 * and set into it, while a ritual may begin; {@link DragonRitual} counts the eyes.
 */
public class VoidPedestalBlock extends class_2248 {

    public static final MapCodec<VoidPedestalBlock> CODEC = method_54094(VoidPedestalBlock::new);
    public static final class_2746 EYE = class_2746.method_11825("eye");

    public VoidPedestalBlock(class_4970.class_2251 properties) {
        super(properties);
        // Every new pedestal starts empty; EYE must be added in method_9515 below, or this
        // setValue would fail.
        method_9590(field_10647.method_11664().method_11657(EYE, false));
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(EYE);
    }

    @Override
    protected class_1269 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_1268 hand, class_3965 hit) {
        // Any other item, or a pedestal that already holds an eye, leaves both the stack and the
        // block as they are.
        if (!stack.method_31574(MysticalBosses.EYE_OF_THE_VOID) || state.method_11654(EYE)) {
            return class_1269.field_52423;
        }
        if (level instanceof class_3218 server) {
            if (!DragonRitual.canBegin(server)) {
                return class_1269.field_5814;
            }
            // The eye is set before DragonRitual.onEyePlaced runs, so the pedestal already reads
            // as filled when the ritual is told; a refused canBegin returns earlier and the eye
            // stays in hand.
            level.method_8652(pos, state.method_11657(EYE, true), 3);
            stack.method_57008(1, player);
            level.method_8396(null, pos, class_3417.field_15081, class_3419.field_15245, 1.0f, 0.6f);
            DragonRitual.onEyePlaced(server, player);
        }
        return class_1269.field_5812;
    }
}
