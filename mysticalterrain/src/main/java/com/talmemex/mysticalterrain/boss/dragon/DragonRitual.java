package com.talmemex.mysticalterrain.boss.dragon;

import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBosses;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.mixin.EndDragonFightAccessor;
import com.talmemex.mysticalterrain.mixin.EndDragonFightInvoker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1510;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2881;
import net.minecraft.class_2902;
import net.minecraft.class_3033;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3310;
import net.minecraft.class_3419;

import org.jspecify.annotations.Nullable;

/**
 * The server side of the summoning ritual: four void pedestals stand on the points of a cross
 * around the End's portal. Once each holds an eye, a channelled sequence summons a new dragon
 * and then rebuilds the crystals missing from the spikes one by one.
 */
public final class DragonRitual {
	/**
	 * One column 9 blocks from the portal along each horizontal axis.
	 */
	private static final int[][] OFFSETS = {{9, 0}, {-9, 0}, {0, 9}, {0, -9}};

	private static boolean allowSpawn;

	/**
	 * -1 means no ritual is running; otherwise this counts ticks since the ritual began.
	 */
	private static int ticks = -1;
	private static @Nullable class_243 focus;
	private static final List<class_3310.class_3181> REBUILD = new ArrayList<>();

	private static final int RISE_AT = 80;
	private static final int DONE_AT = 260;
	private static final int DARK_UNTIL = 70;
	private static final int REBUILD_FROM = 100;
	private static final int REBUILD_EVERY = 12;

	private DragonRitual() {
	}

	/** True only while the ritual itself creates the new dragon. */
	public static boolean allowsSpawn() {
		return allowSpawn;
	}

	public static void setAllowSpawn(boolean allow) {
		allowSpawn = allow;
	}

	public static void tick(class_3218 level) {
		class_2881 fight = level.method_29198();
		if (fight == null) {
			return;
		}
		// Every 100 ticks, while no ritual runs, put back any missing pedestals.
		if (level.method_75260() % 100L == 0L && ticks < 0) {
			placePedestals(level, fight);
		}

		if (ticks >= 0) {
			tickSummon(level, fight);
		}
	}

	/** A ritual may start only in a fight with no ritual running and no dragon alive. */
	public static boolean canBegin(class_3218 level) {
		return level.method_29198() != null && ticks < 0 && level.method_18776().isEmpty();
	}

	/**
	 * Called when an eye is placed: begins the ritual once all four pedestals hold an eye,
	 * otherwise tells nearby players how many are filled.
	 */
	public static void onEyePlaced(class_3218 level, class_1657 player) {
		class_2881 fight = level.method_29198();
		if (fight == null) {
			return;
		}
		List<class_2338> pedestals = pedestals(level, fight);
		long filled = pedestals.stream()
				.filter((pos) -> level.method_8320(pos).method_11654(VoidPedestalBlock.EYE)).count();
		// Exactly four pedestals must exist and all must hold an eye.
		if (pedestals.size() == 4 && filled == 4) {
			begin(level, fight);
		} else {
			// Eyes still missing: show how far the ritual has come instead of staying silent.
			for (class_3222 p : level.method_18766(
					(candidate) -> candidate.method_5858(player) < 4096.0)) {
				p.method_7353(class_2561.method_43469(
						"message.mysticalterrain.void_stirs", filled, 4), true);
			}
		}
	}

	private static class_2338 portal(class_3218 level, class_2881 fight) {
		class_2338 portal = ((EndDragonFightAccessor) fight).mysticalterrain$portalLocation();
		if (portal == null) {
			portal = level.method_8598(class_2902.class_2903.field_13203,
					class_3033.method_51862(((EndDragonFightAccessor) fight).mysticalterrain$origin()));
		}
		return portal;
	}

	/** The pedestals of {@code fight}, at most one per point of the cross. */
	public static List<class_2338> pedestals(class_3218 level, class_2881 fight) {
		class_2338 portal = portal(level, fight);
		List<class_2338> out = new ArrayList<>();
		for (int[] o : OFFSETS) {
			class_2338 found = findInColumn(level, portal.method_10069(o[0], 0, o[1]));
			if (found != null) {
				out.add(found);
			}
		}
		return out;
	}

	/**
	 * The lowest pedestal from 8 blocks below to 12 blocks above {@code around}, else
	 * {@code null}.
	 */
	private static @Nullable class_2338 findInColumn(class_3218 level, class_2338 around) {
		// The scan runs upward, so the first match is the lowest pedestal.
		for (int dy = -8; dy <= 12; dy++) {
			class_2338 p = around.method_10086(dy);
			if (level.method_8320(p).method_27852(MysticalBosses.VOID_PEDESTAL)) {
				return p;
			}
		}
		return null;
	}

	private static void placePedestals(class_3218 level, class_2881 fight) {
		class_2338 portal = portal(level, fight);
		for (int[] o : OFFSETS) {
			class_2338 column = portal.method_10069(o[0], 0, o[1]);
			if (!level.method_8477(column) || findInColumn(level, column) != null) {
				continue;
			}
			// Only on ground near the portal's height: replace the solid blocks under the
			// pedestal with a 3x3 base, then set the pedestal on top.
			class_2338 top = level.method_8598(class_2902.class_2903.field_13203, column);
			// The ground must be more than 8 above the world's minimum height and within 10 blocks
			// of the portal's height.
			if (top.method_10264() > level.method_31607() + 8
					&& Math.abs(top.method_10264() - portal.method_10264()) <= 10) {
				for (int dx = -1; dx <= 1; dx++) {
					for (int dz = -1; dz <= 1; dz++) {
						class_2338 b = top.method_10069(dx, -1, dz);
						// Air under the pedestal is left as it is; only solid blocks are replaced.
						if (level.method_8320(b).method_26215()) {
							continue;
						}
						level.method_8501(b, dx == 0 && dz == 0
								? class_2246.field_22423.method_9564()
								: class_2246.field_10540.method_9564());
					}
				}
				level.method_8501(top, MysticalBosses.VOID_PEDESTAL.method_9564());
			}
		}
	}

	private static void begin(class_3218 level, class_2881 fight) {
		// ticks is -1 while idle. tickSummon increments before acting, so its first run sees 1.
		ticks = 0;
		REBUILD.clear();
		class_243 at = class_243.method_24955(portal(level, fight)).method_1031(0, 24, 0);
		focus = at;
		level.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
				MysticalBosses.RITUAL_ACTIVATE, class_3419.field_15251, 10.0F, 0.7F);
		Vfx.explosion(level, at, DragonFx.V, 3.0);
		Vfx.screen(level, at, 160.0, 0.6, 20, DragonFx.V.glow(), 0.35F);
		// Every player within 180 blocks of the focus is darkened for the opening.
		for (class_3222 player : level.method_18766((p) -> p.method_5707(at) < 180.0 * 180.0)) {
			// Darkness lasts DARK_UNTIL ticks, ending with the pillar flash at tick 70.
			player.method_6092(new class_1293(
					class_1294.field_38092, DARK_UNTIL, 0, false, false));
			player.method_7353(
					class_2561.method_43471("message.mysticalterrain.dragon_ritual"), true);
		}
	}

	private static void tickSummon(class_3218 level, class_2881 fight) {
		ticks++;
		// Falls back to the same point begin uses, 24 blocks above the portal.
		class_243 at = focus != null ? focus : class_243.method_24955(portal(level, fight)).method_1031(0, 24, 0);
		List<class_2338> pedestals = pedestals(level, fight);

		class_1510 dragon = level.method_18776().isEmpty() ? null : level.method_18776().get(0);
		// After RISE_AT the streams aim 2 blocks above a living dragon instead of at the focus.
		class_243 to = dragon != null && ticks > RISE_AT
				? dragon.method_73189().method_1031(0, 2, 0) : at;

		// Channelling: motes stream from every pedestal toward the focus, or the risen dragon.
		if (ticks % 2 == 0) {
			for (class_2338 p : pedestals) {
				class_243 from = class_243.method_24955(p).method_1031(0, 1.1, 0);
				class_243 d = to.method_1020(from);
				double len = d.method_1033();
				// On these even ticks the start offset cycles 0, 0.375, 0.75, 1.125 every 8 ticks,
				// so the motes seem to travel along the line.
				for (double s = (ticks % 8 / 8.0) * 1.5; s < len; s += 1.5) {
					class_243 q = from.method_1019(d.method_1021(s / len));
					level.method_65096(class_2398.field_11207, q.field_1352, q.field_1351, q.field_1350, 1, 0.02, 0.02, 0.02, 0);
				}
				if (ticks % 6 == 0) {
					Vfx.beam(level, from, to, DragonFx.V, 0.45);
					Vfx.flare(level, from, DragonFx.V.glow(), 2.0, 8);
				}
			}
		}

		// The gather: growing pulses of particles, smoke and sound at the focus.
		if (ticks < RISE_AT) {
			// The radius grows from 1.0 at tick 0 to 4.95 at tick 79.
			double r = 1.0 + ticks / 20.0;
			if (ticks % 4 == 0) {
				level.method_65096(class_2398.field_11207, at.field_1352, at.field_1351, at.field_1350,
						12, r, r, r, 0.08);
				Vfx.smoke(level, at, DragonFx.V.smoke(), 6, r, 2.0);
			}
			if (ticks % 3 == 0) {
				Vfx.gather(level, at, DragonFx.V, 4.0 + r, 14);
				Vfx.flare(level, at, DragonFx.V.core(), 1.0 + ticks / 30.0, 6);
			}
			if (ticks % 20 == 0) {
				// The ring sits 24 blocks below the focus, at portal height.
				Vfx.ring(level, at.method_1031(0, -24, 0), DragonFx.V.glow(), 18.0, 24);
				BossSounds.play(level, at,
						"boss.ender_dragon.channel.start", 6.0F, 0.5F + ticks / 160.0F);
			}
		}

		// Pillars, lightning and a flash at every pedestal.
		if (ticks == DARK_UNTIL) {
			for (class_2338 p : pedestals) {
				class_243 base = class_243.method_24955(p).method_1031(0, 1, 0);
				Vfx.pillar(level, class_243.method_24955(p), DragonFx.V, 30.0, 1.6);
				Vfx.lightning(level, base.method_1031(0, 40, 0), base, DragonFx.V, 4);
				Vfx.flash(level, base, 64.0, DragonFx.WHITE, 0.3F);
			}
		}

		// The summon: a finished fight is reset, the new dragon spawned and the boss bar hidden.
		if (ticks == RISE_AT) {
			EndDragonFightAccessor access = (EndDragonFightAccessor) fight;
			// A finished fight has its exit portal and killed flag reset before the new dragon is
			// created.
			if (access.mysticalterrain$dragonKilled()) {
				access.mysticalterrain$spawnExitPortal(false);
				access.mysticalterrain$setDragonKilled(false);
			}
			// The flag is true only for the duration of this call, so allowsSpawn reports true
			// only while the ritual creates the dragon.
			allowSpawn = true;
			class_1510 spawned = access.mysticalterrain$createNewDragon();
			allowSpawn = false;
			if (spawned != null) {
				((DragonReworkHolder) spawned).mysticalterrain$rework()
						.beginSummon(class_243.method_24955(portal(level, fight)).method_1031(0, 28, 0));
				level.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
						MysticalBosses.DRAGON_SUMMON, class_3419.field_15251, 12.0F, 1.0F);
				Vfx.explosion(level, at, DragonFx.V, 6.0);
				Vfx.screen(level, at, 160.0, 1.4, 30, DragonFx.V.glow(), 0.55F);
			}
			// The boss bar is hidden right after the summon and again when the ritual ends.
			access.mysticalterrain$dragonEvent().method_5406(false);
			// Every spike now missing its crystal gets it back, one by one.
			REBUILD.clear();
			REBUILD.addAll(DragonFx.emptySpikes(level));
		}
		tickRebuild(level, fight, pedestals);
		// Ending resets to idle and clears every pedestal's eye, so another ritual needs four new
		// eyes.
		if (ticks >= DONE_AT) {
			ticks = -1;
			REBUILD.clear();
			((EndDragonFightAccessor) fight).mysticalterrain$dragonEvent().method_5406(false);
			for (class_2338 p : pedestals) {
				class_2680 state = level.method_8320(p);
				level.method_8652(p, state.method_11657(VoidPedestalBlock.EYE, false), 3);
				class_243 top = class_243.method_24955(p).method_1031(0, 1, 0);
				level.method_65096(class_2398.field_11207, top.field_1352, top.field_1351, top.field_1350, 20, 0.3, 0.3, 0.3, 0.1);
				Vfx.smoke(level, top, DragonFx.V.smoke(), 6, 0.4, 1.2);
				Vfx.impact(level, top, DragonFx.V, 0.8);
			}
		}
	}

	private static void tickRebuild(class_3218 level, class_2881 fight, List<class_2338> pedestals) {
		// Nothing happens before tick 88, when the first spike's build-up window opens.
		if (REBUILD.isEmpty() || ticks < REBUILD_FROM - REBUILD_EVERY) {
			return;
		}
		boolean rebuilt = false;
		for (int i = 0; i < REBUILD.size(); i++) {
			class_3310.class_3181 spike = REBUILD.get(i);
			if (spike == null) {
				continue;
			}
			// Entry i comes due at 100 + 12·i, so index 0 at tick 100 and index 2 at tick 124.
			// With DONE_AT at 260, entries up to index 13 (due 256) come due before the ritual
			// ends.
			int due = REBUILD_FROM + i * REBUILD_EVERY;
			class_243 top = DragonFx.spikeTop(spike).method_1031(0, 1, 0);
			// Build-up: gather motes and a beam from a pedestal into the column, every 3rd tick.
			if (ticks >= due - REBUILD_EVERY && ticks < due && ticks % 3 == 0 && !pedestals.isEmpty()) {
				// Beams rotate across the pedestals by index. The emptiness check keeps the modulo
				// from dividing by zero.
				class_243 from = class_243.method_24955(pedestals.get(i % pedestals.size())).method_1031(0, 1.1, 0);
				Vfx.beam(level, from, top, DragonFx.V, 0.35, 4);
				Vfx.gather(level, top, DragonFx.V, 3.0, 8);
			}
			if (ticks == due) {
				// The spike is checked again at its due tick because it may have regained a
				// crystal since the list was taken at RISE_AT.
				if (DragonFx.emptySpikes(level).contains(spike)) {
					DragonFx.rebuildCrystal(level, spike);
					rebuilt = true;
				}
				// The entry is nulled rather than removed so later indices, and so their due
				// times, do not shift.
				REBUILD.set(i, null);
			}
		}
		// The fight's crystal count is refreshed at most once per tick, and only if a crystal was
		// actually placed.
		if (rebuilt) {
			((EndDragonFightInvoker) fight).mysticalterrain$updateCrystalCount();
		}
	}
}
