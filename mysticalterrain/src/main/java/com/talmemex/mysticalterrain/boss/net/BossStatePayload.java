package com.talmemex.mysticalterrain.boss.net;

import com.talmemex.mysticalterrain.MysticalTerrain;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Server-to-client state of one boss bar: what the styled bar draws beyond vanilla's name and
 * progress. {@code flags}: 1 enraged, 2 invulnerable, 4 buffed, 8 marked (this player is the
 * boss's marked target), 0x10 telegraphing its current cast.
 */
public record BossStatePayload(UUID bar, String boss, int level, float hpScale, float health, float maxHealth,
                               int phase, List<Float> thresholds, float shield, float shieldMax, float poise,
                               boolean staggered, String cast, int castTick, int castLength, int flags)
        implements class_8710 {

    /** Flag bit set only in the copy sent to the boss's marked target. */
    public static final int MARKED = 8;

    public static final class_8710.class_9154<BossStatePayload> TYPE =
        new class_8710.class_9154<>(MysticalTerrain.id("boss_state"));

    public static final class_9139<class_2540, BossStatePayload> CODEC =
        class_8710.method_56484(BossStatePayload::write, BossStatePayload::read);

    /** The phase thresholds as a list (remaining-HP fractions, highest first). */
    public static List<Float> thresholds(float... values) {
        List<Float> out = new ArrayList<>(values.length);
        for (float v : values) out.add(v);
        // Returns an unmodifiable list in argument order. For example, thresholds(0.66f, 0.33f)
        // gives [0.66, 0.33].
        return List.copyOf(out);
    }

    /** This state with other flags, for one receiver. */
    public BossStatePayload withFlags(int flags) {
        // Record equality includes flags, so this copy never equals the original when the flags
        // differ.
        return new BossStatePayload(bar, boss, level, hpScale, health, maxHealth, phase, thresholds,
            shield, shieldMax, poise, staggered, cast, castTick, castLength, flags);
    }

    /**
     * The field order here must match read exactly. Any field added or moved must change in both
     * places.
     */
    private void write(class_2540 buf) {
        buf.writeLong(bar.getMostSignificantBits());
        buf.writeLong(bar.getLeastSignificantBits());
        buf.method_10814(boss);
        buf.method_10804(level);
        buf.method_52941(hpScale);
        buf.method_52941(health);
        buf.method_52941(maxHealth);
        buf.method_10804(phase);
        // Thresholds go out as a count followed by that many floats. An empty list writes only the
        // count 0.
        buf.method_10804(thresholds.size());
        for (float t : thresholds) buf.method_52941(t);
        buf.method_52941(shield);
        buf.method_52941(shieldMax);
        buf.method_52941(poise);
        buf.writeBoolean(staggered);
        buf.method_10814(cast);
        buf.method_10804(castTick);
        buf.method_10804(castLength);
        buf.method_10804(flags);
    }

    private static BossStatePayload read(class_2540 buf) {
        // Java evaluates the two reads left to right, so the most significant bits come first, as
        // in write.
        UUID bar = new UUID(buf.readLong(), buf.readLong());
        String boss = buf.method_19772();
        int level = buf.method_10816();
        float hpScale = buf.readFloat();
        float health = buf.readFloat();
        float maxHealth = buf.readFloat();
        int phase = buf.method_10816();
        int n = buf.method_10816();
        List<Float> thresholds = new ArrayList<>(n);
        for (int i = 0; i < n; i++) thresholds.add(buf.readFloat());
        // The inline reads rely on Java's left-to-right argument evaluation. That keeps them in
        // write order: shield, shieldMax, poise, staggered, cast, castTick, castLength, flags.
        return new BossStatePayload(bar, boss, level, hpScale, health, maxHealth, phase, List.copyOf(thresholds),
            buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.method_19772(),
            buf.method_10816(), buf.method_10816(), buf.method_10816());
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
