/*
 * A network payload that carries a player's gear cooldowns and per-weapon resonance values, with
 * CODEC pairing write and read. The layout on the wire is the cooldown count, then key, remaining
 * and total for each cooldown, then the resonance count, then a weapon key and float for each.
 * read rebuilds the record in exactly that order, so a field added to write needs a matching read
 * at the same position. GearSystem registers TYPE with CODEC for server-to-client play traffic.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.MysticalTerrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record GearSyncPayload(List<Cooldown> cooldowns, Map<String, Float> resonance) implements class_8710 {

    public static final class_8710.class_9154<GearSyncPayload> TYPE =
        new class_8710.class_9154<>(MysticalTerrain.id("gear_sync"));

    public static final class_9139<class_2540, GearSyncPayload> CODEC =
        class_8710.method_56484(GearSyncPayload::write, GearSyncPayload::read);

    public record Cooldown(String key, int remaining, int total) {
    }

    private void write(class_2540 buf) {
        buf.method_10804(cooldowns.size());
        for (Cooldown cd : cooldowns) {
            buf.method_10814(cd.key());
            buf.method_10804(cd.remaining());
            buf.method_10804(cd.total());
        }
        // The map is written in its own iteration order, and read refills a HashMap, so entry
        // order means nothing to the receiver.
        buf.method_10804(resonance.size());
        resonance.forEach((weapon, value) -> {
            buf.method_10814(weapon);
            buf.method_52941(value);
        });
    }

    private static GearSyncPayload read(class_2540 buf) {
        int n = buf.method_10816();
        List<Cooldown> cds = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates constructor arguments left to right, so the key, remaining and total
            // are read in the order write put them.
            cds.add(new Cooldown(buf.method_19772(), buf.method_10816(), buf.method_10816()));
        }
        int m = buf.method_10816();
        Map<String, Float> res = new HashMap<>();
        for (int i = 0; i < m; i++) {
            res.put(buf.method_19772(), buf.readFloat());
        }
        return new GearSyncPayload(cds, res);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
