package com.talmemex.mysticalterrain.boss.dragon;

import net.minecraft.class_1510;
import net.minecraft.class_1521;
import net.minecraft.class_1527;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3532;
import net.minecraft.class_9871;

/**
 * Rebuilds the dragon's drawn body pose (body, neck, head and tail angles) from its flight
 * history, and from it the point inside the open mouth ({@link #mouth}).
 * <p>
 * The angles come from {@link #bends}; {@link #world} carries a dragon-local point through
 * them. The jaw point is chosen per attitude ({@link #jaw}), the ground probe per state
 * ({@link #low}). All angles are in degrees.
 */
public final class DragonPose {
	/** Neck segment samples, base-to-head. */
	public static final int NECK = 5;
	/** Tail segment samples, base-to-tip. */
	public static final int TAIL = 12;
	/**
	 * Layout: body 0–2, neck yaw 3–7, neck pitch 8–12, head yaw 13, head pitch 14, tail yaw 15–26,
	 * tail pitch 27–38, SIZE 39.
	 */
	public static final int BODY_YAW = 0;
	public static final int BODY_PITCH = 1;
	public static final int BODY_ROLL = 2;
	public static final int NECK_YAW = 3;
	public static final int NECK_PITCH = NECK_YAW + NECK;
	public static final int HEAD_YAW = NECK_PITCH + NECK;
	public static final int HEAD_PITCH = HEAD_YAW + 1;
	public static final int TAIL_YAW = HEAD_PITCH + 1;
	public static final int TAIL_PITCH = TAIL_YAW + TAIL;
	public static final int SIZE = TAIL_PITCH + TAIL;

	/** Pitch limits for the body and for each neck or tail segment. */
	private static final float MAX_BODY_PITCH = 45.0F;
	private static final float MAX_SEGMENT_PITCH = 50.0F;
	/** One model pixel in blocks, and the neck segment and head lengths, in blocks. */
	private static final double PX = 0.05625;
	/**
	 * SEGMENT is 12 × PX = 0.675, and HEAD_AHEAD is 78 × PX = 4.3875.
	 */
	private static final double SEGMENT = 0.675;
	private static final double HEAD_AHEAD = 4.3875;

	/** Minimum height of the probe point over the floor. */
	private static final double CLEARANCE = 0.6;

	/** Jaw offsets (dragon-local ahead, up, right), one per attitude. */
	private static final double[] JAW_FLY = {5.16, 1.74, 0.0};
	private static final double[] JAW_SPIT = {5.17, 2.40, 0.0};
	private static final double[] JAW_STRAFE = {4.30, -0.50, 0.0};
	private static final double[] JAW_HOVER = {4.87, 2.27, 0.0};
	private static final double[] JAW_LAND = {4.70, 3.40, 0.0};
	private static final double[] JAW_PERCH = {4.75, 2.10, 0.0};
	private static final double[] JAW_GROUNDED = {5.05, 0.90, 1.0};

	/** Ground probe points (dragon-local ahead, up), per state. */
	private static final double[] LOW_FLY = {5.00, 0.90};
	private static final double[] LOW_STRAFE = {4.25, -0.60};
	private static final double[] LOW_RAKE = {4.20, -1.15};
	private static final double[] LOW_CINEMATIC = {3.00, -1.50};

	private DragonPose() {
	}

	private static int state(class_1510 dragon) {
		// Only the low byte of the stored state selects the attitude.
		return ((DragonReworkHolder) dragon).mysticalterrain$state() & 0xFF;
	}

	/** States in which the body and neck are held without pitch. */
	public static boolean clipAttitude(int state) {
		return switch (state) {
			case DragonRework.SLAM, DragonRework.STUNNED, DragonRework.PLUNGE, DragonRework.TALON_RAPTURE,
					DragonRework.SHATTERDIVE, DragonRework.POUNCE, DragonRework.CRASH, DragonRework.STAGGER,
					DragonRework.RECOVER -> true;
			default -> false;
		};
	}

	/**
	 * The body pose at {@code partialTick}, indexed by the constants above. Unless the body is
	 * held level, downward pitches are eased where it would dip into the ground.
	 */
	public static float[] pose(class_1510 dragon, float partialTick) {
		class_1521 phase = dragon.method_6831().method_6864();
		class_1527<?> type = phase.method_6849();
		int state = state(dragon);
		boolean dying = dragon.method_29504();
		// A flat pose skips the ground guard entirely, since it has no downward pitch to ease.
		boolean flat = phase.method_6848() || clipAttitude(state);
		boolean landing = type == class_1527.field_7067 || type == class_1527.field_7077;
		// While dying the partial tick is forced to 0, so samples are not interpolated between
		// ticks.
		float[] out = bends(dragon.field_52493, dying ? 0.0F : partialTick, flat, landing);
		if (!flat) {
			guard(dragon, out, dragon.method_30950(partialTick), low(state, dying));
		}
		return out;
	}

	/** World position of the point inside the open mouth. */
	public static class_243 mouth(class_1510 dragon, float partialTick) {
		// Recomputes the full pose, ground probes included, on every call.
		float[] out = pose(dragon, partialTick);
		double[] jaw = jaw(dragon, state(dragon));
		return world(out, dragon.method_30950(partialTick), jaw[0], jaw[1], jaw[2], 1.0F);
	}

	private static double[] jaw(class_1510 dragon, int state) {
		class_1527<?> phase = dragon.method_6831().method_6864().method_6849();
		return switch (state) {
			case DragonRework.STUNNED, DragonRework.CRASH, DragonRework.STAGGER, DragonRework.RECOVER -> JAW_GROUNDED;
			case DragonRework.FIREBALL -> JAW_SPIT;
			case DragonRework.STRAFE_BREATH -> JAW_STRAFE;
			default -> phase == class_1527.field_7067 || phase == class_1527.field_7077 ? JAW_LAND
							: phase == class_1527.field_7075 ? JAW_HOVER
											: phase == class_1527.field_7081 || phase == class_1527.field_7073
															|| phase == class_1527.field_7072 ? JAW_PERCH : JAW_FLY;
		};
	}

	private static double[] low(int state, boolean dying) {
		if (dying) {
			return LOW_CINEMATIC;
		}
		return switch (state) {
			case DragonRework.STRAFE_BREATH -> LOW_STRAFE;
			case DragonRework.RAKE_DIVE -> LOW_RAKE;
			case DragonRework.SUMMONING, DragonRework.OBLIVION_NOVA, DragonRework.PHASE_1, DragonRework.PHASE_2,
					DragonRework.PHASE_3 -> LOW_CINEMATIC;
			default -> LOW_FLY;
		};
	}

	/** Body, neck, head and tail angles from the flight history samples. */
	private static float[] bends(class_9871 history, float pt, boolean flat, boolean landing) {
		float[] out = new float[SIZE];
		class_9871.class_9872 head = history.method_61485(5, pt);
		class_9871.class_9872 neckEnd = history.method_61485(6, pt);
		class_9871.class_9872 tail = history.method_61485(10, pt);

		out[BODY_YAW] = history.method_61485(7, pt).comp_2917();
		// Body pitch is 10° per block of height between history samples 5 and 10, clamped to ±45;
		// for example, 3 blocks gives 30°.
		out[BODY_PITCH] = flat ? 0.0F : class_3532.method_15363((float) (head.comp_2916() - tail.comp_2916()) * 10.0F, -MAX_BODY_PITCH, MAX_BODY_PITCH);
		out[BODY_ROLL] = -class_3532.method_15393(head.comp_2917() - tail.comp_2917()) * 1.5F;

		for (int n = 0; n < NECK; n++) {
			class_9871.class_9872 s = history.method_61485(5 - n, pt);
			out[NECK_YAW + n] = class_3532.method_15393(s.comp_2917() - neckEnd.comp_2917()) * 1.5F;
			// Landing zeroes only the neck pitch; body and tail pitch are kept.
			out[NECK_PITCH + n] = flat || landing ? 0.0F
					: class_3532.method_15363((float) (s.comp_2916() - neckEnd.comp_2916()) * 1.5F * 5.0F, -MAX_SEGMENT_PITCH, MAX_SEGMENT_PITCH);
		}

		out[HEAD_YAW] = class_3532.method_15393(history.method_61485(0, pt).comp_2917() - neckEnd.comp_2917());
		out[HEAD_PITCH] = 0.0F;

		class_9871.class_9872 tailStart = history.method_61485(11, pt);
		for (int q = 0; q < TAIL; q++) {
			class_9871.class_9872 s = history.method_61485(12 + q, pt);
			out[TAIL_YAW + q] = class_3532.method_15393(s.comp_2917() - tailStart.comp_2917()) * 1.5F;
			// Tail pitch is 7.5° per block of height relative to sample 11, clamped to ±50.
			out[TAIL_PITCH + q] = flat ? 0.0F
					: class_3532.method_15363((float) (s.comp_2916() - tailStart.comp_2916()) * 1.5F * 5.0F, -MAX_SEGMENT_PITCH, MAX_SEGMENT_PITCH);
		}
		return out;
	}

	/**
	 * A downward chain may dip the probe point into the ground. Probe at full pitch, then at
	 * three quarters, half and a quarter of every downward pitch, and keep the first scale at
	 * which the point clears the floor by {@link #CLEARANCE} (or the floor lies more than a
	 * block above the dragon). Upward pitches are untouched.
	 */
	private static void guard(class_1510 dragon, float[] out, class_243 pos, double[] low) {
		if (!droops(out)) {
			return;
		}
		// The scales tried are 1, 0.75, 0.5 and 0.25. Only body and neck pitch are scaled, because
		// only they move the probe point.
		for (int i = 4; i > 0; i--) {
			float s = i / 4.0F;
			class_243 p = world(out, pos, low[0], low[1], 0.0, s);
			int ground = dragon.method_73183().method_8624(class_2902.class_2903.field_13197,
					class_3532.method_15357(p.field_1352), class_3532.method_15357(p.field_1350));
			// A floor more than a block above the dragon is treated as clear rather than forcing
			// the pose level.
			if (ground > pos.field_1351 + 1.0 || p.field_1351 >= ground + CLEARANCE) {
				droop(out, s);
				return;
			}
		}
		// No tested scale clears the floor: hold the downward pitches level.
		droop(out, 0.0F);
	}

	private static boolean droops(float[] out) {
		if (out[BODY_PITCH] < 0.0F) {
			return true;
		}
		for (int n = 0; n < NECK; n++) {
			if (out[NECK_PITCH + n] < 0.0F) {
				return true;
			}
		}
		return false;
	}

	private static void droop(float[] out, float s) {
		out[BODY_PITCH] = nose(out[BODY_PITCH], s);
		for (int n = 0; n < NECK; n++) {
			out[NECK_PITCH + n] = nose(out[NECK_PITCH + n], s);
		}
	}

	private static float nose(float pitch, float s) {
		return pitch < 0.0F ? pitch * s : pitch;
	}

	/**
	 * World position of a dragon-local point: {@code ahead} (positive forward), {@code up} and
	 * {@code right} are carried through the neck segment bends and the head yaw, then the body
	 * pitch, then the body yaw about {@code pos}. Downward pitches are scaled by {@code s}.
	 */
	private static class_243 world(
			float[] out, class_243 pos,
			double ahead, double up, double right,
			float s) {
		double a = ahead;
		double u = up;
		double r = right;
		for (int n = 0; n < NECK; n++) {
			double p = Math.toRadians(nose(out[NECK_PITCH + n], s));
			double y = Math.toRadians(out[NECK_YAW + n]);
			// Each segment swaps its straight length for its bent projection, so with no bend the
			// point stays at `ahead`.
			a += SEGMENT * (Math.cos(p) * Math.cos(y) - 1);
			u += SEGMENT * Math.sin(p);
			r += SEGMENT * Math.cos(p) * Math.sin(y);
		}
		double h = Math.toRadians(out[HEAD_YAW]);
		// Head yaw swings only the part of the point beyond HEAD_AHEAD; for example, JAW_FLY turns
		// on a lever of 5.16 − 4.3875 = 0.7725.
		double d = ahead - HEAD_AHEAD;
		a += d * (Math.cos(h) - 1);
		r += d * Math.sin(h);
		double b = Math.toRadians(nose(out[BODY_PITCH], s));
		// This rotates in the ahead–up plane by the body pitch. `right` is not pitched.
		double fa = a * Math.cos(b) - u * Math.sin(b);
		double fu = a * Math.sin(b) + u * Math.cos(b);
		class_243 f = DragonFx.forward(out[BODY_YAW]);
		class_243 rt = DragonFx.right(out[BODY_YAW]);
		return pos.method_1031(f.field_1352 * fa + rt.field_1352 * r, fu, f.field_1350 * fa + rt.field_1350 * r);
	}
}
