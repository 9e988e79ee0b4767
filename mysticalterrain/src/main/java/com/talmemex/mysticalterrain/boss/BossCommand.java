/*
 * Builds the /mysticalterrain command tree through the Fabric command registration callback and
 * runs each branch. The lair and summon branches look up a boss id in BossEntities.BOSSES. The
 * debug, skipintro, phase and cast probes find the closest live boss with nearest, then call that
 * boss's debug methods. The gear fire and selftest branches hand their work to SelfTest. Each
 * handler returns 1 when it acts and 0 when it refuses, and it sends the source a message in every
 * case except when summon fails to create the mob.
 */
package com.talmemex.mysticalterrain.boss;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.talmemex.mysticalterrain.dev.SelfTest;
import com.talmemex.mysticalterrain.feature.LairPlacer;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1299;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;

import org.jspecify.annotations.Nullable;

/**
 * {@code /mysticalterrain}: lair building, summoning, and the dev probes for
 * live debugging (debug / skipintro / phase / cast / gear fire / selftest). The
 * boss probes act on the boss nearest the command source.
 */
public final class BossCommand {
	private BossCommand() {}

	/**
	 * Suggests the keys of BossEntities.BOSSES, so any boss registered through BossEntities.boss
	 * appears here without further changes.
	 */
	private static final SuggestionProvider<class_2168> BOSSES =
			(ctx, builder) -> class_2172.method_9265(BossEntities.BOSSES.keySet(), builder);

	/** The move ids of whatever boss is nearest the issuing source. */
	private static final SuggestionProvider<class_2168> MOVES = (ctx, builder) -> {
		// The boss is looked up again each time suggestions are requested, so the list follows
		// whichever boss is closest at that moment. When no boss is in range the suggestion list
		// is empty rather than null.
		MysticalBoss boss = nearest(ctx.getSource());
		List<String> moves = boss == null ? List.of() : boss.debugMoves();
		return class_2172.method_9265(moves, builder);
	};

	/** The fixed weapon slot names for {@code gear fire}. */
	private static final SuggestionProvider<class_2168> SLOTS =
			(ctx, builder) -> class_2172.method_9265(List.of("primary", "alt", "charge", "set"), builder);

	/** The self-test part names. */
	private static final SuggestionProvider<class_2168> PARTS =
			(ctx, builder) -> class_2172.method_9265(List.of("all", "bosses", "gear", "dragon"), builder);

	/**
	 * The tree is built inside the callback, so it is rebuilt on every registration event rather
	 * than once. The integer argument limits phase to 0..9 before the handler runs. The selftest
	 * argument is a greedy string, so it takes the rest of the line, spaces included, and a bare
	 * selftest runs with "all".
	 */
	static void register() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> dispatcher.register(
				class_2170.method_9247("mysticalterrain").requires(class_2170.method_71774(class_2170.field_31839))
						.then(class_2170.method_9247("lair")
								.then(class_2170.method_9244("boss", StringArgumentType.word()).suggests(BOSSES)
										.executes(BossCommand::lair)))
						.then(class_2170.method_9247("summon")
								.then(class_2170.method_9244("boss", StringArgumentType.word()).suggests(BOSSES)
										.executes(BossCommand::summon)))
						// Dev probes: live debugging of the nearest boss.
						.then(class_2170.method_9247("debug").executes(BossCommand::debug))
						.then(class_2170.method_9247("skipintro").executes(BossCommand::skipIntro))
						.then(class_2170.method_9247("phase")
								.then(class_2170.method_9244("phase", IntegerArgumentType.integer(0, 9)).executes(BossCommand::phase)))
						.then(class_2170.method_9247("cast")
								.then(class_2170.method_9244("move", StringArgumentType.word()).suggests(MOVES).executes(BossCommand::cast)))
						// Dev: fire the player's gear in the named slot.
						.then(class_2170.method_9247("gear")
								.then(class_2170.method_9247("fire")
										.then(class_2170.method_9244("slot", StringArgumentType.word()).suggests(SLOTS).executes(BossCommand::fireGear))))
						// Dev: the self-tests; results go to the server log.
						.then(class_2170.method_9247("selftest").executes(ctx -> selfTest(ctx, "all"))
								.then(class_2170.method_9244("parts", StringArgumentType.greedyString()).suggests(PARTS)
										.executes(ctx -> selfTest(ctx, StringArgumentType.getString(ctx, "parts")))))
		));
	}

	private static int lair(CommandContext<class_2168> ctx) {
		String boss = StringArgumentType.getString(ctx, "boss");
		// The lair is anchored at the block position taken from the source's position.
		class_2338 at = class_2338.method_49638(ctx.getSource().method_9222());
		// The containsKey check short-circuits, so LairPlacer.place only ever receives a
		// registered boss id. An unknown id and a failed placement both produce the same message
		// and a result of 0.
		if (!BossEntities.BOSSES.containsKey(boss) || !LairPlacer.place(ctx.getSource().method_9225(), boss, at)) {
			ctx.getSource().method_9213(class_2561.method_43470("No such boss lair: " + boss));
			return 0;
		}
		ctx.getSource().method_9226(() -> class_2561.method_43470("Built the lair of " + boss + " at " + at.method_23854()), true);
		return 1;
	}

	private static int summon(CommandContext<class_2168> ctx) {
		String boss = StringArgumentType.getString(ctx, "boss");
		class_1299<? extends MysticalBoss> type = BossEntities.BOSSES.get(boss);
		if (type == null) {
			ctx.getSource().method_9213(class_2561.method_43470("No such boss: " + boss));
			return 0;
		}
		// Summon 8 blocks out in front of the source, facing back towards it.
		class_3218 level = ctx.getSource().method_9225();
		// If the entity type returns null, the command returns 0 without sending any message.
		MysticalBoss mob = type.method_5883(level, class_3730.field_16462);
		if (mob == null) {
			return 0;
		}
		class_243 pos = ctx.getSource().method_9222().method_1031(
				ctx.getSource().method_9210().field_1342 == 0.0F ? 0.0 : 0.0, 0.0, 0.0);
		// Only the x and z of this 8-block vector are added to the source position, so the boss
		// keeps the source's height. Adding 180 to the yaw turns it around: a source at yaw 90
		// yields a boss at yaw 270.
		class_243 look = class_243.method_1030(0.0F, ctx.getSource().method_9210().field_1342).method_1021(8.0);
		mob.method_5808(pos.field_1352 + look.field_1352, pos.field_1351, pos.field_1350 + look.field_1350,
				ctx.getSource().method_9210().field_1342 + 180.0F, 0.0F);
		// The boss plays its entrance at the spot it was summoned.
		mob.beginIntro(class_2338.method_49638(mob.method_73189()));
		// Position and intro are both set before the mob is added to the level, so it enters the
		// world already placed and playing its entrance.
		level.method_8649(mob);
		ctx.getSource().method_9226(() -> class_2561.method_43470("Summoned " + boss), true);
		return 1;
	}

	/** The live boss nearest the commanding source, or null when there is none within reach. */
	private static @Nullable MysticalBoss nearest(net.minecraft.class_2168 source) {
		// The search covers a zero-size box at the source grown by 64 on every axis, which is a
		// cube rather than a sphere. Only entities passing isBoss() and method_5805 are kept.
		class_243 at = source.method_9222();
		MysticalBoss nearest = null;
		double best = Double.MAX_VALUE;
		for (MysticalBoss b : source.method_9225().method_8390(MysticalBoss.class,
				new class_238(at, at).method_1014(64.0), e -> e.isBoss() && e.method_5805())) {
			double d = b.method_5707(at);
			// The comparison is strict, so when two bosses tie, the one returned first by the
			// level query wins.
			if (d < best) {
				best = d;
				nearest = b;
			}
		}
		return nearest;
	}

	/** {@link #nearest} for the debug commands: feedback and null on failure. */
	private static @Nullable MysticalBoss nearestOrFail(net.minecraft.class_2168 source) {
		// Wraps nearest with the shared "no boss" message, so each probe only needs to return 0
		// when this gives null.
		MysticalBoss boss = nearest(source);
		if (boss == null) {
			source.method_9213(class_2561.method_43470("No boss within 64 blocks"));
		}
		return boss;
	}

	private static int debug(CommandContext<class_2168> ctx) {
		class_2168 source = ctx.getSource();
		MysticalBoss nearest = nearestOrFail(source);
		if (nearest == null) {
			return 0;
		}
		// Each debug line is sent as its own message, and these messages are not broadcast to
		// other operators.
		for (String line : nearest.debugLines()) {
			source.method_9226(() -> class_2561.method_43470(line), false);
		}
		return 1;
	}

	private static int skipIntro(CommandContext<class_2168> ctx) {
		MysticalBoss boss = nearestOrFail(ctx.getSource());
		if (boss == null) {
			return 0;
		}
		// The entrance skip only runs for a boss that is in its intro; any other boss gets a
		// refusal and a result of 0.
		if (!boss.inIntro()) {
			ctx.getSource().method_9213(class_2561.method_43470(boss.bossId() + " is not in its entrance"));
			return 0;
		}
		boss.debugSkipIntro();
		ctx.getSource().method_9226(() -> class_2561.method_43470(boss.bossId() + ": entrance skipped"), true);
		return 1;
	}

	private static int phase(CommandContext<class_2168> ctx) {
		int want = IntegerArgumentType.getInteger(ctx, "phase");
		MysticalBoss boss = nearestOrFail(ctx.getSource());
		if (boss == null) {
			return 0;
		}
		// Phase changes are refused during the entrance, and the message points the user to
		// skipintro.
		if (boss.inIntro()) {
			ctx.getSource().method_9213(
					class_2561.method_43470(boss.bossId() + " is still in its entrance (/mysticalterrain skipintro)"));
			return 0;
		}
		// debugSetPhase returns the phase actually in effect, so a difference from the requested
		// value means the request was refused. With three thresholds the message reads "phases
		// 0-3", naming the valid range.
		int now = boss.debugSetPhase(want);
		if (now != want) {
			ctx.getSource().method_9213(class_2561.method_43470(boss.bossId()
					+ " has phases 0-" + boss.bossState().thresholds().size() + "; it is in phase " + now));
			return 0;
		}
		ctx.getSource().method_9226(() -> class_2561.method_43470(boss.bossId() + ": phase " + now), true);
		return 1;
	}

	private static int cast(CommandContext<class_2168> ctx) {
		String move = StringArgumentType.getString(ctx, "move");
		MysticalBoss boss = nearestOrFail(ctx.getSource());
		if (boss == null) {
			return 0;
		}
		if (boss.inIntro()) {
			ctx.getSource().method_9213(
					class_2561.method_43470(boss.bossId() + " is still in its entrance (/mysticalterrain skipintro)"));
			return 0;
		}
		// A false result from debugCast lists every move id from debugMoves, so the user can retry
		// with a valid id.
		if (!boss.debugCast(move)) {
			ctx.getSource().method_9213(class_2561.method_43470(
					boss.bossId() + " has no move " + move + " (" + String.join(", ", boss.debugMoves()) + ")"));
			return 0;
		}
		ctx.getSource().method_9226(() -> class_2561.method_43470(
				boss.bossId() + " casts " + move + " (phase " + boss.phase() + ")"), true);
		return 1;
	}

	/** {@code /mysticalterrain gear fire <slot>} — fire the player's gear in that slot. */
	private static int fireGear(CommandContext<class_2168> ctx) throws CommandSyntaxException {
		class_2168 source = ctx.getSource();
		// The method declares CommandSyntaxException so that this player lookup can abort the
		// command before SelfTest runs.
		class_3222 player = source.method_9207();
		String slot = StringArgumentType.getString(ctx, "slot");
		// The result is delivered through a callback, which picks the message path from fired().
		// The command itself always returns 1, whatever the outcome.
		SelfTest.fireGear(player, slot, fired -> {
			if (fired.fired()) {
				source.method_9226(() -> class_2561.method_43470(fired.message()), false);
			} else {
				source.method_9213(class_2561.method_43470(fired.message()));
			}
		});
		return 1;
	}

	/** {@code /mysticalterrain selftest [parts]} — the dev self-tests; results to the log. */
	private static int selfTest(CommandContext<class_2168> ctx, String parts) {
		class_2168 source = ctx.getSource();
		// The boss filter comes from the system property mysticalterrain.selftest.bosses and
		// defaults to an empty string. A false return means a run is already in progress, and the
		// new request is rejected.
		if (!SelfTest.start(source.method_9211(), parts,
				System.getProperty("mysticalterrain.selftest.bosses", ""), false, source)) {
			source.method_9213(class_2561.method_43470("A self-test is already running"));
			return 0;
		}
		source.method_9226(() -> class_2561.method_43470("Self-test started (" + parts
				+ "); progress and the summary go to the server log"), true);
		return 1;
	}
}
