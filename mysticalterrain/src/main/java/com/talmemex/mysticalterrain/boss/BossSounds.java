/*
 * Gives each boss listed in BOSSES a set of four sounds (roar, ambient, hurt, death) and registers
 * extra event sounds named one per line in a bundled text file. register() fills both maps once,
 * then of(), event() and play() only read them. Each id is looked up in the sound registry first
 * and registered only if absent. An id named both as a boss sound and in the text file therefore
 * resolves to one shared entry.
 */
package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

import org.jspecify.annotations.Nullable;

/** Per-boss sound sets, registered as {@code mysticalterrain:boss.<id>.<roar|ambient|hurt|death>}. */
public record BossSounds(class_3414 roar, class_3414 ambient, class_3414 hurt, class_3414 death) {

    /**
     * Boss ids in a fixed order; MysticalBosses also walks this array to create one essence per
     * boss.
     */
    public static final String[] BOSSES = {
            "pyraxis", "hrimthane", "lirael", "grothmaw", "hollow_warden",
            "bogrot", "sekhmar", "mycelord", "archon", "astrael"
    };

    /**
     * Empty until register() runs, so of() throws for every id before then.
     */
    private static final Map<String, BossSounds> ALL = new HashMap<>();
    /** Event sounds keyed by their path. */
    private static final Map<String, class_3414> EVENTS = new HashMap<>();

    static void register() {
        for (String id : BOSSES) {
            ALL.put(id, new BossSounds(
                    sound(id, "roar"), sound(id, "ambient"), sound(id, "hurt"), sound(id, "death")));
        }
        // Event sounds are declared by path in one file and registered here
        try (var in = BossSounds.class.getResourceAsStream("/mysticalterrain_sounds.txt")) {
            if (in != null) {
                // Splitting on "\n" and trimming also strips a trailing "\r", so files with
                // Windows line endings give the same keys; blank lines are skipped.
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    String key = line.trim();
                    if (key.isEmpty()) continue;
                    class_2960 id = MysticalTerrain.id(key);
                    // Reuse an already registered sound with this id, and register a new one only
                    // when none exists.
                    class_3414 e = class_7923.field_41172.method_17966(id)
                            .orElseGet(() -> class_2378.method_10230(class_7923.field_41172, id,
                                    class_3414.method_47908(id)));
                    EVENTS.put(key, e);
                }
            }
        } catch (IOException e) {
            // A read failure stops startup, while a missing file (null stream) just leaves EVENTS
            // empty.
            throw new IllegalStateException("Could not read mysticalterrain_sounds.txt", e);
        }
    }

    /** A registered event sound, or {@code null} if unknown. */
    public static @Nullable class_3414 event(String key) {
        return EVENTS.get(key);
    }

    /** Plays a registered event sound; no-op if unknown. */
    public static void play(class_3218 level, class_243 at, String key, float volume, float pitch) {
        class_3414 e = EVENTS.get(key);
        // The sound plays at the exact x, y, z of the vector with no source entity.
        if (e != null) level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, e,
                class_3419.field_15251, volume, pitch);
    }

    public static BossSounds of(String id) {
        BossSounds s = ALL.get(id);
        // Fails loudly on an unknown id or before register() has run, instead of handing back
        // null.
        if (s == null) throw new IllegalStateException("Boss sounds for " + id + " were not registered");
        return s;
    }

    private static class_3414 sound(String boss, String kind) {
        class_2960 id = MysticalTerrain.id("boss." + boss + "." + kind);
        return class_7923.field_41172.method_17966(id).orElseGet(() -> class_2378.method_10230(
                class_7923.field_41172, id, class_3414.method_47908(id)));
    }
}
