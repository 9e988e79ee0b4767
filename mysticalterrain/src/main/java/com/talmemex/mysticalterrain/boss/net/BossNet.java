package com.talmemex.mysticalterrain.boss.net;

import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3213;
import net.minecraft.class_3222;

import org.jspecify.annotations.Nullable;

/** Sends boss bar states to the players who see the bar. */
public final class BossNet {
    /** Ticks between resends of an unchanged state, so late joiners and lost packets catch up. */
    static final int RESEND_INTERVAL = 20;

    private BossNet() {}

    /** Per-boss sync: remembers what was sent last and sends again on change or on the interval. */
    public static class Sync {
        private @Nullable BossStatePayload last;
        private @Nullable UUID lastMarked;
        private int lastSent = Integer.MIN_VALUE;

        public Sync() {}

        public void tick(int age, class_3213 bar, BossStatePayload state, @Nullable UUID marked) {
            // The last state starts null, so the first tick always sends. A change of marked
            // target alone also counts as a change.
            boolean changed = !state.equals(last) || !Objects.equals(marked, lastMarked);
            // An unchanged state is still resent once RESEND_INTERVAL ticks have passed since the
            // last send.
            if (!changed && age - lastSent < RESEND_INTERVAL) return;
            last = state;
            lastMarked = marked;
            lastSent = age;
            // Built once per send and shared by the one matching player, not rebuilt per player.
            BossStatePayload markedState = state.withFlags(state.flags() | BossStatePayload.MARKED);
            for (class_3222 player : bar.method_14092()) {
                // Matched by UUID, so only the marked target gets the MARKED bit. Everyone else
                // gets the state as passed in.
                boolean isMarked = marked != null && marked.equals(player.method_5667());
                ServerPlayNetworking.send(player, isMarked ? markedState : state);
            }
        }
    }
}
