/*
 * Tracks what one boss perceives, recomputed by update once per tick. Damage reaches it through
 * recordDamage and path results through notePath. update then prunes and sums the damage window,
 * counts engaged players in melee reach and scans for a player-owned projectile on course to hit
 * the body. With a target it refreshes the distance, velocity, stance, swing and reachability
 * fields; without one it clears them. Velocity smoothing, swing detection and the kiting and
 * unreachable counters compare against values kept from the previous call, so they need one update
 * per tick. reset wipes that memory and describe formats the fields as text.
 */
package com.talmemex.mysticalterrain.boss.ai;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1839;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

import org.jspecify.annotations.Nullable;

/**
 * Per-boss, per-tick situational awareness. Owns the temporal memory (recent
 * damage, time-since-hit) and the target kinematics that conditions consume, so
 * each component only has to read fields rather than re-derive the battlefield.
 */
public final class BossContext {

	/**
	 * One recorded hit, stamped with the tick it landed on; update drops entries more than 100
	 * ticks old.
	 */
	private record Hurt(int tick, float amount) {}

	private final ArrayDeque<Hurt> hurts = new ArrayDeque<>();
	/**
	 * Starts far in the past, so ticksSinceHurt reads large before any hit is recorded.
	 */
	private int lastHurtTick = -100000;

	public @Nullable class_1309 target;
	public double dist = Double.MAX_VALUE;
	public double hDist = Double.MAX_VALUE;
	public double heightDiff;
	public class_243 targetVelocity = class_243.field_1353;

	public boolean targetBlocking, targetAiming, targetFlying, targetAirborne, targetHealing, targetUnreachable;
	public int kitingTicks;
	/**
	 * 100000 acts as a "never" value; update only increments this while it is below 100000.
	 */
	public int ticksSinceHitTarget = 100000;
	public int ticksSinceHurt = 100000;
	public float recentDamage;
	public int engagedPlayers;
	public int surroundCount;
	public float targetHealth = 1.0f;
	public boolean targetBehind;
	public boolean incomingProjectile;
	public int projectileId = -1;
	public @Nullable class_243 projectilePos;
	public @Nullable class_243 projectileVelocity;
	public boolean targetSwingStarted;
	public int unreachableTicks;

	/**
	 * Previous-tick snapshot of the target, used to detect a target change, derive velocity and
	 * spot a new swing.
	 */
	private @Nullable UUID lastTarget;
	private @Nullable class_243 lastPos;
	private boolean lastSwinging;
	private int lastSwingTime;
	private boolean pathBad;

	/**
	 * Appends in arrival order; the pruning loop in update stops at the first recent entry, so it
	 * relies on ticks not decreasing from front to back.
	 */
	public void recordDamage(int tick, float amount) {
		hurts.addLast(new Hurt(tick, amount));
		lastHurtTick = tick;
	}

	/** Records whether the last attempt to find a path to the target succeeded. */
	public void notePath(boolean reachable) {
		// Stays in effect until the next notePath, reset or target change, and only grounded
		// bosses read it.
		this.pathBad = !reachable;
	}

	/**
	 * Clearing lastTarget makes the next update treat any target as new; lastHurtTick is kept, so
	 * ticksSinceHurt keeps counting from the last hit.
	 */
	public void reset() {
		hurts.clear();
		lastTarget = null;
		kitingTicks = 0;
		unreachableTicks = 0;
		targetUnreachable = false;
		pathBad = false;
		clearTarget();
	}

	/** Refresh all awareness fields. */
	public void update(class_1308 mob, class_3218 level, @Nullable class_1309 target, List<class_3222> engaged, double preferredRange, boolean flight) {
		int now = mob.field_6012;

		// Sliding window of recent damage, expressed as a fraction of max health.
		while (!hurts.isEmpty() && now - hurts.peekFirst().tick() > 100) {
			hurts.pollFirst();
		}
		float sum = 0f;
		for (Hurt h : hurts) sum += h.amount();
		// The floor of 1 guards against a zero divisor. 30 damage against a divisor of 300 gives
		// 0.1.
		recentDamage = sum / Math.max(1f, mob.method_6063());
		ticksSinceHurt = now - lastHurtTick;

		engagedPlayers = engaged.size();
		int surround = 0;
		// Reach grows with the mob's width: a width of 2 gives 4.5 + 1 = 5.5. Squared distances
		// avoid a square root, and the vertical gap must be under 4.
		double melee = 4.5 + mob.method_17681() * 0.5;
		for (class_3222 p : engaged) {
			double dx = p.method_23317() - mob.method_23317();
			double dz = p.method_23321() - mob.method_23321();
			if (dx * dx + dz * dz <= melee * melee && Math.abs(p.method_23318() - mob.method_23318()) < 4.0) {
				surround++;
			}
		}
		surroundCount = surround;
		// Projectiles are scanned before the target check, so they stay current even when there is
		// no target.
		scanProjectiles(mob, level);

		this.target = target;
		if (target == null) {
			clearTarget();
			return;
		}

		// Target changed: reset kinematics.
		if (lastTarget == null || !lastTarget.equals(target.method_5667()) || lastPos == null) {
			lastTarget = target.method_5667();
			lastPos = target.method_73189();
			targetVelocity = class_243.field_1353;
			lastSwinging = target.field_6252;
			lastSwingTime = target.field_6279;
			kitingTicks = 0;
			unreachableTicks = 0;
			pathBad = false;
			ticksSinceHitTarget = 100000;
		}
		class_243 pos = target.method_73189();
		class_243 step = pos.method_1020(lastPos);
		// A single teleport would otherwise skew the smoothed velocity for several ticks.
		if (step.method_1027() > 4.0) step = class_243.field_1353; // teleport-scale jump, not real velocity
		// Half-weight moving average: from zero, a steady step of 0.2 gives 0.1, 0.15, 0.175,
		// approaching 0.2.
		targetVelocity = targetVelocity.method_1021(0.5).method_1019(step.method_1021(0.5)); // smoothed per-tick delta
		lastPos = pos;

		dist = Math.sqrt(mob.method_5858(target));
		double dx = target.method_23317() - mob.method_23317();
		double dz = target.method_23321() - mob.method_23321();
		hDist = Math.sqrt(dx * dx + dz * dz);
		heightDiff = target.method_23318() - mob.method_23318();

		targetBlocking = target.method_6039();
		class_1839 use = target.method_6115() ? target.method_6030().method_7976() : class_1839.field_8952;
		targetAiming = use == class_1839.field_8953 || use == class_1839.field_8947 || use == class_1839.field_63380 || use == class_1839.field_8951;
		targetHealing = use == class_1839.field_8950 || use == class_1839.field_8946;
		targetFlying = target.method_6128();
		targetAirborne = !target.method_24828() && !target.method_5799() && heightAboveGround(level, target) > 2.5;

		// Counts consecutive ticks beyond the threshold: a preferred range of 6 gives 15, and any
		// range up to 4 gives 10.
		kitingTicks = dist > Math.max(10.0, preferredRange * 2.5) ? kitingTicks + 1 : 0;
		// When the mob is the target's recorded attacker, the value is recomputed from the
		// target's own tick counters. Otherwise it ages by one per tick up to the sentinel.
		if (target.method_6065() == mob) {
			ticksSinceHitTarget = target.field_6012 - target.method_6117();
		} else if (ticksSinceHitTarget < 100000) {
			ticksSinceHitTarget++;
		}
		targetHealth = target.method_6032() / Math.max(1f, target.method_6063());

		// Skips the angle test when the target is almost directly overhead, where dividing by
		// hDist is unstable.
		if (hDist > 0.01) {
			class_243 facing = class_243.method_1030(0, mob.method_36454());
			double dot = facing.field_1352 * dx + facing.field_1350 * dz;
			// dot / hDist is the cosine between facing and the direction to the target, clamped
			// for acos. More than 110 degrees off facing counts as behind.
			targetBehind = Math.toDegrees(Math.acos(class_3532.method_15350(dot / hDist, -1, 1))) > 110;
		} else {
			targetBehind = false;
		}
		boolean swung = target.field_6252;
		// A swing starts when the flag rises, or when the swing counter drops below last tick's
		// value while the flag stays set.
		targetSwingStarted = swung && (!lastSwinging || target.field_6279 < lastSwingTime);
		lastSwinging = swung;
		lastSwingTime = target.field_6279;

		// Pathing escape hatch. Flyers count as blocked when they collide horizontally while out of
		// range; grounded bosses report navigation failure or a target on an unreachable height.
		boolean unreachable = flight
			? mob.field_5976 && hDist > preferredRange + 4.0
			: (pathBad && dist > 3.5) || (heightDiff > 4.0 && targetVelocity.field_1351 > -0.05);
		// Any tick that is not unreachable resets the count, so only an unbroken run of more than
		// 40 ticks sets targetUnreachable.
		unreachableTicks = unreachable ? unreachableTicks + 1 : 0;
		targetUnreachable = unreachableTicks > 40;
	}

	private void clearTarget() {
		target = null;
		dist = Double.MAX_VALUE;
		hDist = Double.MAX_VALUE;
		heightDiff = 0;
		targetVelocity = class_243.field_1353;
		targetBlocking = targetAiming = targetFlying = targetAirborne = targetHealing = false;
		targetUnreachable = false;
		targetBehind = false;
		targetSwingStarted = false;
		targetHealth = 1f;
		kitingTicks = 0;
		unreachableTicks = 0;
	}

	private void scanProjectiles(class_1308 mob, class_3218 level) {
		incomingProjectile = false;
		projectilePos = null;
		projectileVelocity = null;
		// Only the first qualifying projectile is reported. Projectiles already inside the
		// inflated body, nearly still, or whose straight 20-tick path misses the body are skipped.
		class_238 body = mob.method_5829().method_1014(0.8);
		for (class_1676 projectile : level.method_8390(class_1676.class,
				mob.method_5829().method_1014(8), e -> e.method_5805() && e.method_24921() instanceof class_1657)) {
			class_243 vel = projectile.method_18798();
			if (vel.method_1027() < 0.04) continue;
			class_243 from = projectile.method_73189();
			if (body.method_1006(from) || body.method_992(from, from.method_1019(vel.method_1021(20))).isEmpty()) continue;
			incomingProjectile = true;
			projectileId = projectile.method_5628();
			projectilePos = from;
			projectileVelocity = vel;
			return;
		}
	}

	/** Distance from the entity's feet down to the first block with collision or fluid, capped at 8 (0 if grounded). */
	public static double heightAboveGround(class_3218 level, class_1309 e) {
		// Walks down at most 8 blocks. With feet at 70.0 and the first collision block at y=66,
		// the result is 70 - 67 = 3.
		class_2338.class_2339 p = e.method_24515().method_25503();
		for (int i = 0; i < 8; i++) {
			class_2680 state = level.method_8320(p);
			if (!state.method_26220(level, p).method_1110() || !state.method_26227().method_15769()) {
				return e.method_23318() - (p.method_10264() + 1);
			}
			p.method_10100(0, -1, 0);
		}
		return 8;
	}

	/** Compact text snapshot of the current context. */
	public List<String> describe() {
		List<String> out = new ArrayList<>();
		// Distances still at Double.MAX_VALUE, meaning no target, print as -1.
		out.add(String.format("dist=%.1f h=%.1f dy=%.1f vel=%.2f,%.2f,%.2f kiting=%d sinceHit=%d sinceHurt=%d recentDmg=%.3f",
			dist == Double.MAX_VALUE ? -1 : dist, hDist == Double.MAX_VALUE ? -1 : hDist, heightDiff,
			targetVelocity.field_1352, targetVelocity.field_1351, targetVelocity.field_1350, kitingTicks, ticksSinceHitTarget, ticksSinceHurt, recentDamage));
		out.add(String.format("blocking=%s aiming=%s flying=%s airborne=%s healing=%s unreachable=%s(%d) behind=%s swing=%s projectile=%s",
			targetBlocking, targetAiming, targetFlying, targetAirborne, targetHealing, targetUnreachable, unreachableTicks, targetBehind, targetSwingStarted, incomingProjectile));
		out.add(String.format("engaged=%d surround=%d targetHp=%.2f", engagedPlayers, surroundCount, targetHealth));
		return out;
	}
}
