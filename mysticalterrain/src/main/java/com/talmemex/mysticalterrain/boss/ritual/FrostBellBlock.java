/*
 * Bell block whose NUMBER property, 0 to 3 and 0 by default, says which bell it is. Used on the
 * server with any item, it plays a chime whose pitch rises with the number. It then passes the
 * number to a Hrimthane altar that RitualFixtures.findAltar finds within RitualFixtures.REACH, if
 * there is one.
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
import net.minecraft.class_2758;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

/**
 * One of the four frost bells of the Hrimthane ritual. Ringing it tells the Hrimthane altar near it
 * which bell ({@link #NUMBER}) was struck; the altar wants them in order.
 */
public class FrostBellBlock extends class_2248 {

    public static final MapCodec<FrostBellBlock> CODEC = method_54094(FrostBellBlock::new);
    public static final class_2758 NUMBER = class_2758.method_11867("number", 0, 3);

    public FrostBellBlock(class_4970.class_2251 properties) {
        super(properties);
        method_9590(field_10647.method_11664().method_11657(NUMBER, 0));
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(NUMBER);
    }

    @Override
    protected class_1269 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_1268 hand, class_3965 hit) {
        if (level instanceof class_3218 server) {
            int bell = state.method_11654(NUMBER);
            // Pitch is 0.8 plus 0.2 per bell: bell 0 rings at 0.8 and bell 3 at 1.4, so each of
            // the four bells sounds distinct.
            level.method_8396(null, pos, class_3417.field_43154, class_3419.field_15245, 1.0f, 0.8f + bell * 0.2f);
            RitualAltarBlockEntity altar = RitualFixtures.findAltar(server, pos, Ritual.HRIMTHANE, RitualFixtures.REACH);
            // With no altar in reach the bell still rings and still reports success, but nothing
            // is counted.
            if (altar != null) altar.ringBell(server, bell);
        }
        // Success is returned on both sides and whatever stack is held.
        return class_1269.field_5812;
    }
}
