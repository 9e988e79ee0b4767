package com.talmemex.mysticalterrain.gear;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.jspecify.annotations.Nullable;

/**
 * Per-player gear state: cooldowns, per-weapon resonance, and a transient charge
 * marker. Kept server-side and synced to the client through {@link GearSyncPayload}.
 */
public final class GearState {
    private static final int DECAY_DELAY = 200;   // resonance stops decaying this long after a gain
    private static final int DECAY_EVERY = 10;
    public static final int MAX_RESONANCE = 100;

    /**
     * Keyed by player UUID and shared across all players. Entries stay until forget or clear
     * removes them.
     */
    private static final Map<UUID, GearState> ALL = new HashMap<>();
    /**
     * Cooldowns store absolute expiry ticks against this clock. It must be advanced through
     * time(int), and clear() resets it together with ALL so no stored expiry outlives the clock.
     */
    private static int now; // current tick, set through time(int)

    /** cooldown key -> { expiry tick, total duration } */
    private final Map<String, int[]> cooldowns = new HashMap<>();
    private final Map<String, Float> resonance = new HashMap<>();
    private int lastGain;
    private boolean dirty;
    private @Nullable String charging;
    private long chargeId;
    private int chargeLevel;

    private GearState() {
    }

    public static GearState of(class_1657 player) {
        // Creates state on first access; peek never creates.
        return ALL.computeIfAbsent(player.method_5667(), id -> new GearState());
    }

    static @Nullable GearState peek(class_1657 player) {
        return ALL.get(player.method_5667());
    }

    static void forget(class_1657 player) {
        ALL.remove(player.method_5667());
    }

    static void clear() {
        ALL.clear();
        now = 0;
    }

    static void time(int tick) {
        now = tick;
    }

    public static int now() {
        return now;
    }

    /** Remaining cooldown ticks on {@code key}. */
    public int remaining(String key) {
        int[] cd = cooldowns.get(key);
        // Expiry 1200 at now 1150 gives 50. Past expiry, the result clamps to 0.
        return cd == null ? 0 : Math.max(0, cd[0] - now);
    }

    public boolean ready(String key) {
        return remaining(key) <= 0;
    }

    /** Start a cooldown and mark the state for syncing. */
    public void cooldown(String key, int ticks) {
        // Non-positive ticks are ignored and leave any running cooldown unchanged.
        if (ticks > 0) {
            // The total duration is kept so snapshot() can send both the remaining and the full
            // length.
            cooldowns.put(key, new int[]{now + ticks, ticks});
            dirty = true;
        }
    }

    public void clearCooldowns() {
        cooldowns.clear();
        dirty = true;
    }

    public float resonance(String weapon) {
        return resonance.getOrDefault(weapon, 0F);
    }

    public void setResonance(String weapon, float value) {
        float v = Math.max(0F, Math.min(MAX_RESONANCE, value));
        float old = resonance(weapon);
        // Only a gain restarts the decay delay; spending or decay does not.
        if (v > old) lastGain = now;
        resonance.put(weapon, v);
        // For example, 41.7 to 42.2 marks dirty, while 42.2 to 42.9 does not.
        if ((int) old != (int) v) dirty = true;  // sync only when the whole number changes
    }

    public void addResonance(String weapon, float amount) {
        setResonance(weapon, resonance(weapon) + amount);
    }

    /** Pay {@code amount} for an empowered cast; false if the meter can't afford it. */
    public boolean spendResonance(String weapon, float amount) {
        if (resonance(weapon) < amount) return false;
        setResonance(weapon, resonance(weapon) - amount);
        // Forced, so every successful spend syncs even if the whole number did not change.
        dirty = true;
        return true;
    }

    /**
     * Mark {@code weapon} as charging, with the id of its charge animation.
     */
    void beginCharge(String weapon, long animId) {
        // A new charge always restarts at level 0.
        this.charging = weapon;
        this.chargeId = animId;
        this.chargeLevel = 0;
    }

    void endCharge() {
        this.charging = null;
        this.chargeLevel = 0;
    }

    @Nullable String charging() {
        return charging;
    }

    /** The level the charge has reached. */
    int chargeLevel() {
        return chargeLevel;
    }

    void chargeLevel(int level) {
        this.chargeLevel = level;
    }

    /** Per-tick upkeep -- charge cancelling, resonance decay, cooldown pruning, and sync. */
    void tick(class_3222 player) {
        // The charge is cancelled when the player stops using an item, holds a non-mystic item, or
        // switches to a different mystic weapon.
        if (charging != null && (!player.method_6115()
                || !(player.method_6030().method_7909() instanceof MysticWeapon w)
                || !w.gearId().equals(charging))) {
            // the charging weapon is no longer in use: stop its charge animation
            MysticWeapon weapon = MysticGear.WEAPONS.get(charging);
            if (weapon != null) weapon.stopTriggeredAnim(player, chargeId, "main", "charge");
            endCharge();
        }
        // Decay starts only 200+ ticks after the last gain and then removes 1 point every 10th
        // tick. A full 100 meter empties 1000 ticks after the delay.
        if (!resonance.isEmpty() && now - lastGain > DECAY_DELAY && now % DECAY_EVERY == 0) {
            Iterator<Map.Entry<String, Float>> it = resonance.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Float> e = it.next();
                float v = e.getValue() - 1F;
                // Entries that reach 0 are removed, so the map holds only positive values and
                // resonance() falls back to 0.
                if (v <= 0F) it.remove();
                else e.setValue(v);
                dirty = true;  // fall one whole number at a time
            }
        }
        // A cooldown is pruned 40 ticks after it expires. remaining() already reads 0 from expiry
        // onward.
        cooldowns.values().removeIf(cd -> cd[0] <= now - 40);
        if (dirty) {
            dirty = false;
            // dirty is cleared even when the client cannot receive the payload, so nothing is
            // resent until the next change.
            if (ServerPlayNetworking.canSend(player, GearSyncPayload.TYPE))
                ServerPlayNetworking.send(player, snapshot());
        }
    }

    void markDirty() {
        dirty = true;
    }

    GearSyncPayload snapshot() {
        List<GearSyncPayload.Cooldown> cds = new ArrayList<>();
        cooldowns.forEach((key, cd) -> {
            // Only unexpired cooldowns are sent, with relative remaining ticks, so the client
            // needs no server tick.
            if (cd[0] > now) cds.add(new GearSyncPayload.Cooldown(key, cd[0] - now, cd[1]));
        });
        // The resonance map is copied, so later changes do not alter the payload.
        return new GearSyncPayload(cds, new HashMap<>(resonance));
    }
}
