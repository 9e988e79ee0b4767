package com.talmemex.mysticalterrain.client.gear;

import com.talmemex.mysticalterrain.gear.GearSyncPayload;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Client mirror of the server's gear state. Every {@link GearSyncPayload} carries the ticks
 * remaining per cooldown, and we count down our own ticks from that snapshot.
 */
@Environment(EnvType.CLIENT)
public final class GearClientState {

    /** Ticks the HUD flashes a slot once its cooldown ends. */
    static final int FLASH = 8;

    private static final Map<String, long[]> COOLDOWNS = new HashMap<>();
    private static final Map<String, Float> RESONANCE = new HashMap<>();
    /**
     * Client clock; each cooldown stores its end tick on it, and clear() leaves it running.
     */
    private static long ticks;

    private GearClientState() {}

    /**
     * Counts only while field_1687 is set and method_1493 is false; cooldowns freeze whenever it
     * stops.
     */
    static void tick(class_310 client) {
        if (client.field_1687 != null && !client.method_1493()) {
            ticks++;
        }
    }

    static void apply(GearSyncPayload payload) {
        // Cooldowns missing from this sync are treated as finished.
        for (long[] cd : COOLDOWNS.values()) {
            // Only ends still in the future are pulled to now, which starts their flash; keys in
            // the payload are overwritten just below.
            cd[0] = Math.min(cd[0], ticks);
        }
        for (GearSyncPayload.Cooldown cd : payload.cooldowns()) {
            // Slot 0 is the end tick, slot 1 the total; a total of at least 1 keeps fraction from
            // dividing by zero.
            COOLDOWNS.put(cd.key(), new long[] {ticks + cd.remaining(), Math.max(1, cd.total())});
        }
        RESONANCE.clear();
        RESONANCE.putAll(payload.resonance());
    }

    static void clear() {
        COOLDOWNS.clear();
        RESONANCE.clear();
    }

    /** Ticks left, 0 when ready. */
    public static int remaining(String key) {
        long[] cd = COOLDOWNS.get(key);
        return cd == null ? 0 : (int) Math.max(0, cd[0] - ticks);
    }

    /** Remaining share of the cooldown, 0-1; partial = render-frame tick fraction. */
    public static float fraction(String key, float partial) {
        long[] cd = COOLDOWNS.get(key);
        if (cd == null) {
            return 0f;
        }
        // Worked example: 30 of 60 ticks left at partial 0.5 gives 29.5 / 60 ≈ 0.49.
        float left = cd[0] - ticks - partial;
        return left <= 0f ? 0f : Math.min(1f, left / cd[1]);
    }

    /** Blink when a cooldown ends: 1 at the moment, fading to 0 over {@link #FLASH} ticks. */
    public static float flash(String key, float partial) {
        long[] cd = COOLDOWNS.get(key);
        if (cd == null) {
            return 0f;
        }
        // Worked example: 2 ticks past the end, flash is 1 - 2/8 = 0.75.
        float since = ticks + partial - cd[0];
        return since < 0 || since > FLASH ? 0f : 1f - since / FLASH;
    }

    /** Last-known resonance for a kit id, 0-100; 0 until the first sync. */
    public static float resonance(String weapon) {
        return RESONANCE.getOrDefault(weapon, 0f);
    }
}
