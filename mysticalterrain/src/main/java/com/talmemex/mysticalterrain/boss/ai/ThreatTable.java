package com.talmemex.mysticalterrain.boss.ai;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.jspecify.annotations.Nullable;

/**
 * Damage-weighted aggro. Accumulates threat from hits and proximity, decays each
 * tick, and picks the focus target with hysteresis so retargeting only happens
 * when another player clearly leads.
 */
public final class ThreatTable {

	/**
	 * Per tick; after 200 ticks about 0.548 of the value remains.
	 */
	private static final float DECAY = 0.997f;

	private final Map<UUID, Float> threat = new HashMap<>();

	/** Credit threat to a player. */
	public void add(class_1297 player, float amount) {
		// Zero or negative amounts are ignored.
		if (amount > 0) threat.merge(player.method_5667(), amount, Float::sum);
	}

	public float get(class_1297 player) {
		return threat.getOrDefault(player.method_5667(), 0f);
	}

	public void clear() {
		threat.clear();
	}

	public Map<UUID, Float> view() {
		// Read-only, but backed by the live map, so it reflects later changes.
		return Collections.unmodifiableMap(threat);
	}

	/** Decay all entries and give small passive threat by proximity (keeps the nearest engaged even before the first hit lands). */
	public void tick(class_1309 mob, List<class_3222> engaged) {
		threat.replaceAll((id, v) -> v * DECAY);
		// Entries under 0.05 are dropped so departed players do not linger.
		threat.values().removeIf(v -> v < 0.05f);

		for (class_3222 p : engaged) {
			// Passive gain peaks at 0.08 per tick when d ≤ 0; at d=3 it is 0.05.
			double d = p.method_5739(mob) - mob.method_17681() * 0.5;
			if (d < 8) {
				threat.merge(p.method_5667(), (float) (8 - Math.max(0, d)) * 0.01f, Float::sum);
			}
		}
	}

	/**
	 * The player the boss should be focusing. When nobody has built meaningful threat
	 * yet, keeps the current target if still engaged, else the nearest player.
	 */
	public @Nullable class_3222 pick(List<class_3222> engaged, @Nullable class_1309 current, class_1309 mob) {
		class_3222 best = null;
		float bestThreat = 0;
		for (class_3222 p : engaged) {
			float t = get(p);
			// Takes the first engaged player even at zero threat; ties keep the earlier one.
			if (best == null || t > bestThreat) {
				best = p;
				bestThreat = t;
			}
		}
		if (best == null) return null;
		if (bestThreat < 0.5f) {
			// No meaningful threat built — keep the current target if engaged, else the nearest.
			class_3222 nearest = null;
			double nd = Double.MAX_VALUE;
			for (class_3222 p : engaged) {
				double d = p.method_5858(mob);
				if (d < nd) {
					nd = d;
					nearest = p;
				}
			}
			return current instanceof class_3222 cp && engaged.contains(cp) ? cp : nearest;
		}
		// Hysteresis: only swap off the current target if someone clearly out-threats them.
		if (current instanceof class_3222 cp && engaged.contains(cp) && cp != best) {
			// With current at 10, a challenger needs more than 14.5 to take over.
			if (get(cp) * 1.15f + 3f >= bestThreat) return cp;
		}
		return best;
	}
}
