package com.talmemex.mysticalterrain.client.vfx;

import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.boss.vfx.VfxCastPayload;
import com.talmemex.mysticalterrain.boss.vfx.VfxOptions;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5819;

/**
 * Decodes one {@link VfxCastPayload} into the particle engine, entirely on the
 * client. A single primitive expands here into however many particles it
 * needs, with counts scaled by the client's particle density.
 */
@Environment(EnvType.CLIENT)
final class VfxCasts {
	private static final int WHITE = 0xFFFFFF;

	private final VfxCastPayload payload;
	private final class_5819 rand;
	private final int core;
	private final int glow;
	private final int smoke;
	private final int debris;
	private final float density;

	private VfxCasts(VfxCastPayload payload) {
		this.payload = payload;
		// Layout follows only the payload seed, but counts follow local density, so clients with
		// different density settings draw different random sequences.
		this.rand = class_5819.method_43049(payload.seed());
		// Colors keep the low 24 bits; any alpha is dropped.
		this.core = payload.core() & 0xFFFFFF;
		this.glow = payload.glow() & 0xFFFFFF;
		this.smoke = payload.smoke() & 0xFFFFFF;
		// Debris stays signed; a negative value means explosion and heavyImpact throw no debris.
		this.debris = payload.debris();
		this.density = VfxClient.density();
	}

	static void play(VfxCastPayload payload) {
		// Every effect reads point 0, so a payload without points is dropped.
		if (class_310.method_1551().field_1687 == null || payload.points().isEmpty()) return;
		new VfxCasts(payload).run();
	}

	private void run() {
		class_243 origin = payload.point(0);
		switch (payload.effect()) {
			// Argument slots are positional per effect; the int casts truncate toward zero.
			case SPARKS           -> sparks(origin, core, (int) arg(0), arg(1), arg(2));
			case EMBERS           -> embers(origin, core, (int) arg(0), arg(1));
			case SMOKE            -> smoke(origin, core, (int) arg(0), arg(1), arg(2));
			case SHARDS           -> shards(origin, core, (int) arg(0), arg(1));
			case DEBRIS           -> debris(origin, core, (int) arg(0), arg(1), (int) arg(2));
			case GLINT            -> glint(origin, core, size(0));
			// Power is clamped to [0.1, 4] before every part scales by it.
			case IMPACT           -> impact(origin, class_3532.method_15363(arg(0), 0.1f, 4f));
			case SHOCKWAVE        -> shockwave(origin, size(0));
			// arg 1 goes in as is, not through ticks(), so 0 or less gives the brief unheld beam.
			case BEAM             -> beam(origin, payload.point(1), size(0), (int) arg(1));
			case GATHER           -> gather(origin, size(0), (int) arg(1));
			case PILLAR           -> pillar(origin, size(0), size(1));
			case EXPLOSION        -> explosion(origin, size(0));
			case AURA             -> aura(origin, size(0));
			case TRAIL            -> {
				// A hot core riding a wide dimmer halo.
				flare(origin, glow, size(0) * 1.8, 8);
				flare(origin, core, size(0), 5);
			}
			// The swing is raised 0.9 blocks and always a 160 degree arc with no pitch or roll;
			// arg 0 sets only its yaw.
			case SWING            -> slashArc(origin.method_1031(0, 0.9, 0), arg(0), 0f, 0f, size(1), 160f);
			case TELEGRAPH_CIRCLE -> telegraphCircle(origin, size(0), ticks(1));
			case TELEGRAPH_LINE   -> telegraphLine(origin, vec(1), size(0), size(1), ticks(2));
			case TELEGRAPH_CONE   -> telegraphCone(origin, arg(0), class_3532.method_15363(arg(1), 5f, 180f), size(2), ticks(3));
			// The branch count is clamped to 0-6 before any density scaling.
			case LIGHTNING        -> lightning(origin, payload.point(1), class_3532.method_15340((int) arg(0), 0, 6), true);
			case CHAIN_LIGHTNING  -> {
				// One bolt per link, then a flare where it strikes.
				for (int i = 0; i + 1 < payload.points().size(); i++) {
					lightning(payload.point(i), payload.point(i + 1), 1, false);
					flare(payload.point(i + 1), glow, 1.6, 6);
				}
			}
			case VORTEX           -> vortex(origin, size(0), size(1), ticks(2));
			case NOVA             -> nova(origin, size(0));
			case RUNE_CIRCLE      -> runeCircle(origin, size(0), ticks(1), arg(2), class_3532.method_15340((int) arg(3), 0, 3));
			case CHARGE_UP        -> chargeUp(origin, ticks(0));
			case METEOR_TRAIL     -> meteorTrail(origin, vec(1));
			case GROUND_CRACK     -> groundCrack(origin, size(0));
			case HEAVY_IMPACT     -> heavyImpact(origin, class_3532.method_15363(arg(0), 0.2f, 4f));
			case SHIELD_BUBBLE    -> shieldBubble(origin, size(0), ticks(1));
			case WARD             -> ward(origin, size(0), ticks(1), class_3532.method_15340((int) arg(2), 0, 3));
			case DASH_TRAIL       -> dashTrail(origin, payload.point(1));
			// A size of 0 falls back to 1.2 here and to 1.6 for WISPS; wisp life is at least 10
			// ticks.
			case AURA_RING        -> auraRing(origin, size(0) > 0 ? size(0) : 1.2);
			case WISPS            -> wisps(origin, (int) arg(0), size(1) > 0 ? size(1) : 1.6, Math.max(10, ticks(2)));
			case SLASH_ARC        -> slashArc(origin, arg(0), arg(1), arg(2), size(3), arg(4));
			case CLAW             -> claw(origin, arg(0), arg(1), size(2));
			case STREAKS          -> streaks(origin, vec(1), (int) arg(0));
			// Effects not listed draw nothing.
			default               -> { }
		}
	}

	// ---- wire-value readers ------------------------------------------------

	private float arg(int slot) {
		// NaN and infinities become 0, so no clamp or cast further on sees them.
		float v = payload.arg(slot);
		return Float.isFinite(v) ? v : 0f;
	}

	/** A size argument, clamped to [0, 96]. */
	private double size(int slot) {
		return class_3532.method_15363(arg(slot), 0f, 96f);
	}

	private int ticks(int slot) {
		// Lifetimes are clamped to 2-1200 ticks.
		return class_3532.method_15340((int) arg(slot), 2, 1200);
	}

	/** {@code point[index] - point[0]}: a direction relative to the origin. */
	private class_243 vec(int index) {
		return payload.point(index).method_1020(payload.point(0));
	}

	private int n(double count, int max) {
		// Zero or negative counts spawn nothing; any positive count spawns at least one, even at
		// the lowest density.
		if (count <= 0) return 0;
		// Worked example: count 10 at density 0.5 gives 5; at density 3 it gives 30 before the
		// cap.
		return Math.min(max, Math.max(1, (int) Math.round(count * density)));
	}

	// ---- local builders ----------------------------------------------------

	private static VfxOptions.Builder of(VfxParticles.Kind kind, int color, double size, int life) {
		return VfxOptions.of(kind, color, size, life);
	}

	private static void add(VfxOptions.Builder b, class_243 at) {
		VfxClient.spawn(b.build(), at.field_1352, at.field_1351, at.field_1350, 0, 0, 0);
	}

	private static void add(VfxOptions.Builder b, class_243 at, class_243 v) {
		VfxClient.spawn(b.build(), at.field_1352, at.field_1351, at.field_1350, v.field_1352, v.field_1351, v.field_1350);
	}

	private static void flare(class_243 at, int color, double size, int life) {
		add(of(VfxParticles.Kind.FLARE, color, size, life), at);
	}

	/** Scales a color by {@code keep} on every channel. */
	private static int dim(int color, float keep) {
		int r = class_3532.method_15340((int) (((color >> 16) & 0xFF) * keep), 0, 255);
		int g = class_3532.method_15340((int) (((color >> 8) & 0xFF) * keep), 0, 255);
		int b = class_3532.method_15340((int) ((color & 0xFF) * keep), 0, 255);
		return (r << 16) | (g << 8) | b;
	}

	/** A horizontal unit vector facing {@code yawDeg} degrees. */
	private static class_243 forward(float yawDeg) {
		float yaw = yawDeg * 0.017453292f;
		// Worked example: yaw 0 faces +Z (0, 0, 1), yaw 90 faces -X.
		return new class_243(-class_3532.method_15374(yaw), 0, class_3532.method_15362(yaw));
	}

	private class_243 unit() {
		// Three Gaussian components, normalized, give a direction with no axis bias; a near-zero
		// vector falls back to straight up.
		class_243 v = new class_243(rand.method_43059(), rand.method_43059(), rand.method_43059());
		return v.method_1027() < 1.0e-6 ? new class_243(0, 1, 0) : v.method_1029();
	}

	private class_243 perp(class_243 d) {
		// A near-zero d is treated as straight up.
		class_243 dn = d.method_1027() < 1.0e-8 ? new class_243(0, 1, 0) : d.method_1029();
		for (int i = 0; i < 4; i++) {
			class_243 u = unit();
			// Removes the d component from a random unit vector, leaving one at right angles;
			// near-parallel picks are retried.
			class_243 q = u.method_1020(dn.method_1021(u.method_1026(dn)));
			if (q.method_1027() > 1.0e-4) return q.method_1029();
		}
		// After four misses it crosses with +Y, or with +X when d is close to vertical, as
		// crossing nearly parallel vectors gives almost zero.
		return Math.abs(dn.field_1351) < 0.9 ? dn.method_1036(new class_243(0, 1, 0)).method_1029()
			: dn.method_1036(new class_243(1, 0, 0)).method_1029();
	}

	/** A random int in [0, n), or 0 when {@code n} is not positive. */
	private int bound(int n) {
		// The guard is needed because method_43048 takes only a positive bound.
		return n <= 0 ? 0 : rand.method_43048(n);
	}

	/** The color for the debris material ({@link Vfx.Debris}), or smoke when out of range. */
	private int debrisColor() {
		Vfx.Debris[] all = Vfx.Debris.values();
		// Negative or too-large indexes fall back to the smoke color.
		if (debris < 0 || debris >= all.length) return smoke;
		return switch (all[debris]) {
			case ASH -> smoke;
			case BONE -> 0xE6DCC8;
			case PETAL, LEAF -> glow;
			case FEATHER, SNOW -> core;
		};
	}

	private static void screen(class_243 at, double radius, double shake, int ticks, int color, float flash, int style) {
		VfxClient.screenAt(at, radius, shake, ticks, color, flash, style);
	}

	// ---- primitives --------------------------------------------------------

	private void sparks(class_243 at, int color, int count, double speed, double size) {
		int m = n(count, 40);
		for (int i = 0; i < m; i++) {
			// The vertical part is |g| * 0.9 + 0.2, never below 0.2 before normalizing, so sparks
			// always start upward.
			class_243 d = new class_243(rand.method_43059(), Math.abs(rand.method_43059()) * 0.9 + 0.2, rand.method_43059())
				.method_1029().method_1021(speed * (0.5 + rand.method_43058()));
			add(of(VfxParticles.Kind.BEAM, color, size * (0.8 + rand.method_43058() * 0.5), 10 + rand.method_43048(12))
				.variant(1).streak(2.4f).gravity(0.55f).drag(0.90f).collide().curve(VfxOptions.SHRINK), at, d);
		}
	}

	private void embers(class_243 at, int color, int count, double spread) {
		int m = n(count, 40);
		for (int i = 0; i < m; i++) {
			// Horizontal spread is Gaussian, but height only ever rises above at, within [0,
			// spread).
			class_243 q = at.method_1031(rand.method_43059() * spread, rand.method_43058() * spread, rand.method_43059() * spread);
			add(of(VfxParticles.Kind.EMBER, color, 0.12 + rand.method_43058() * 0.12, 30 + rand.method_43048(30))
				.curl((rand.method_43057() - 0.5f) * 0.1f), q,
				new class_243(rand.method_43059() * 0.01, 0.02 + rand.method_43058() * 0.03, rand.method_43059() * 0.01));
		}
	}

	private void smoke(class_243 at, int color, int count, double spread, double size) {
		int m = n(count, 24);
		for (int i = 0; i < m; i++) {
			// Height spread is half the horizontal and only upward.
			class_243 q = at.method_1031(rand.method_43059() * spread, rand.method_43058() * spread * 0.5, rand.method_43059() * spread);
			add(of(VfxParticles.Kind.SMOKE, color, size * (0.7 + rand.method_43058() * 0.6), 30 + rand.method_43048(25)), q,
				new class_243(rand.method_43059() * 0.02, 0.02 + rand.method_43058() * 0.02, rand.method_43059() * 0.02));
		}
	}

	private void shards(class_243 at, int color, int count, double speed) {
		int m = n(count, 30);
		for (int i = 0; i < m; i++) {
			// A y part of 0.6-1.6 keeps shards leaving above the horizontal.
			class_243 d = new class_243(rand.method_43059(), 0.6 + rand.method_43058(), rand.method_43059()).method_1029()
				.method_1021(speed * (0.6 + rand.method_43058() * 0.8));
			add(of(VfxParticles.Kind.SHARD, color, 0.18 + rand.method_43058() * 0.20, 25 + rand.method_43048(20)).collide(), at, d);
		}
	}

	/**
	 * A handful of chunks of the given {@link Vfx.Debris} material thrown
	 * upward. Everything but bone is light: it falls slowly and drifts,
	 * while bone drops hard.
	 */
	private void debris(class_243 at, int color, int count, double speed, int variant) {
		// Out-of-range variants clamp to the first or last material.
		int kind = class_3532.method_15340(variant, 0, Vfx.Debris.values().length - 1);
		boolean light = kind != Vfx.Debris.BONE.ordinal();
		int m = n(count, 30);
		for (int i = 0; i < m; i++) {
			class_243 d = new class_243(rand.method_43059(), 0.8 + rand.method_43058(), rand.method_43059()).method_1029()
				.method_1021(speed * (0.5 + rand.method_43058()));
			// Light materials are a little larger, fall at 0.12 gravity and drag more; bone falls
			// at full gravity.
			add(of(VfxParticles.Kind.DEBRIS, color, (light ? 0.32 : 0.26) * (0.7 + rand.method_43058() * 0.6), 40 + rand.method_43048(30))
				.variant(kind).gravity(light ? 0.12f : 1.0f).drag(light ? 0.9f : 0.96f)
				.collide().spin((rand.method_43057() - 0.5f) * 0.3f), at, d);
		}
	}

	/**
	 * A bright pop on a struck surface — two crossed glints of different sizes
	 * rolled to independent angles so they never line up into one flat plus,
	 * fading fast enough to read as a blink.
	 */
	private void glint(class_243 at, int color, double size) {
		add(of(VfxParticles.Kind.GLINT, color, size, 8).variant(0).roll(rand.method_43057() * 90f).spin(0.05f), at);
		add(of(VfxParticles.Kind.GLINT, color, size * 0.6, 6).variant(1).roll(45f + rand.method_43057() * 20f), at);
	}

	/**
	 * The small sibling of {@link #explosion}: a hit rather than a blast.
	 * Flares and a glint at the contact point, a flat shock and ring on the
	 * ground, sparks and a little dust. Hits of power 0.8 and up also shake
	 * the camera.
	 */
	private void impact(class_243 at, double power) {
		class_243 c = at.method_1031(0, 0.4, 0);
		flare(c, core, 1.6 * power, 6);
		flare(c, glow, 3.2 * power, 10);
		add(of(VfxParticles.Kind.GLINT, core, 2.4 * power, 7).variant(0).roll(rand.method_43057() * 90f), c);

		// The ring spreads flat along the surface.
		class_243 g = at.method_1031(0, 0.08, 0);
		add(of(VfxParticles.Kind.SHOCK, glow, 4.4 * power, 11).variant(0), g);
		add(of(VfxParticles.Kind.RING, core, 2.4 * power, 7), g);

		// Counts truncate: at power 0.2 this asks for 2 sparks and (int) 0.8 = 0 smoke, so no
		// smoke appears.
		sparks(c, core, (int) (10 * power), 0.45 * power, 0.22);
		smoke(at, smoke, (int) (4 * power), 0.8 * power, 1.4 * power);

		// Heavy hits get a shake; everything else stays on the particles.
		if (power >= 0.8) screen(at, 18 + 8 * power, Math.min(1.5, 0.35 * power), (int) (8 + 4 * power), 0, 0f, 0);
	}

	/**
	 * A flat wave spreading over the ground: a shock and a ring, a pop at the
	 * centre, dust pushed out from the rim and flying shards. Radii of 2 and
	 * up also crack the ground.
	 */
	private void shockwave(class_243 at, double radius) {
		class_243 g = at.method_1031(0, 0.08, 0);
		// The bright propagating wave — flat, over bare ground.
		add(of(VfxParticles.Kind.SHOCK, glow, radius * 2.0, 14).variant(0), g);
		// The glowing edge riding it.
		add(of(VfxParticles.Kind.RING, core, radius * 1.2, 10), g);
		// A pop at the centre.
		flare(at.method_1031(0, 0.3, 0), core, radius * 0.6, 6);
		// Big impacts split the ground.
		if (radius >= 2.0) add(of(VfxParticles.Kind.CRACK, dim(glow, 0.8f), radius * 1.1, 40).flat(), at.method_1031(0, 0.03, 0));
		// Dust pushed out from the rim.
		int m = n(radius * 4.0, 24);
		// Puffs are evenly spaced on the rim: radius 3 at density 1 gives 12, one every 30
		// degrees, pushed outward at 0.12.
		for (int i = 0; i < m; i++) {
			double a = i * Math.PI * 2 / m;
			class_243 rim = at.method_1031(Math.cos(a) * radius * 0.4, 0.2, Math.sin(a) * radius * 0.4);
			add(of(VfxParticles.Kind.SMOKE, smoke, 1.0 + rand.method_43058(), 24), rim,
				new class_243(Math.cos(a) * 0.12, 0.03, Math.sin(a) * 0.12));
		}
		// At most 20 shards are requested before density scaling.
		shards(at, smoke, (int) Math.min(20, radius * 2.0), 0.5);
		// Shake grows by 0.18 per block of radius up to 1.4, reached near radius 7.8.
		screen(at, radius * 4.0, Math.min(1.4, 0.18 * radius), 12, 0, 0f, 0);
	}

	/**
	 * A beam from {@code from} to {@code to}: a core line under a wider dimmed
	 * glow, with flares at both ends and sparks where it lands. A positive
	 * {@code life} holds the beam for that many ticks.
	 */
	private void beam(class_243 from, class_243 to, double width, int life) {
		class_243 d = to.method_1020(from);
		// A life of 0 or less gives a 3-4 tick beam that only fades out; a positive life holds
		// both beam layers and the strike flare.
		boolean held = life > 0;
		int fade = held ? VfxOptions.FADE_IN_OUT : VfxOptions.FADE_OUT;
		// Both beam layers span the whole from-to vector, so their length follows the two points.
		add(of(VfxParticles.Kind.BEAM, core, width, held ? life : 3).variant(0).span().fade(fade), from, d);
		add(of(VfxParticles.Kind.BEAM, dim(glow, 0.75f), width * 2.6, held ? life : 4).variant(2).span().fade(fade), from, d);
		// A held beam's strike point glows for as long as the beam.
		add(of(VfxParticles.Kind.FLARE, core, width * 3.0, held ? life : 6).fade(held ? VfxOptions.FADE_IN_OUT : VfxOptions.FADE_KIND), to);
		flare(from, glow, width * 2.2, 5);
		sparks(to, glow, 3, 0.25, 0.18);
	}

	/**
	 * Motes collapsing toward {@code at} from a ring of {@code radius}.
	 */
	private void gather(class_243 at, double radius, int count) {
		int m = n(count, 24);
		for (int i = 0; i < m; i++) {
			double a = rand.method_43058() * Math.PI * 2;
			double h = (rand.method_43058() - 0.3) * radius;
			class_243 from = at.method_1031(Math.cos(a) * radius, h, Math.sin(a) * radius);
			// Velocity is the whole offset divided by life, with no drag or gravity, so each mote
			// reaches at exactly as it dies.
			int life = 10 + rand.method_43048(4);
			add(of(VfxParticles.Kind.BEAM, rand.method_43056() ? core : glow, 0.16, life)
				.variant(1).streak(2.5f).drag(1.0f).gravity(0f).fade(VfxOptions.FADE_IN_OUT), from, at.method_1020(from).method_1021(1.0 / life));
		}
		flare(at, glow, radius * 0.5, 5);
	}

	/**
	 * A vertical column of light with a flaring base and capital — the shape
	 * {@code height} and {@code width} describe, anchored at {@code at}.
	 */
	private void pillar(class_243 at, double height, double width) {
		class_243 up = new class_243(0, height, 0);
		add(of(VfxParticles.Kind.BEAM, core, width, 9).variant(0).span().curve(VfxOptions.EXPAND).fade(VfxOptions.FADE_IN_OUT), at, up);
		add(of(VfxParticles.Kind.BEAM, glow, width * 2.4, 12).variant(2).span().curve(VfxOptions.EXPAND).fade(VfxOptions.FADE_IN_OUT), at, up);
		flare(at.method_1031(0, 0.3, 0), glow, width * 2.6, 10);
		flare(at.method_1019(up), core, width * 1.4, 8);
		// The flaring base: a bright disc kicking out along the floor.
		add(of(VfxParticles.Kind.SHOCK, glow, width * 3.6, 12).variant(1), at.method_1031(0, 0.08, 0));
		embers(at.method_1031(0, height * 0.3, 0), core, 10, width);
	}

	private void explosion(class_243 at, double radius) {
		// Three flares of growing size and life: white 4 ticks, core 8, glow 14.
		flare(at, WHITE, radius * 1.2, 4);
		flare(at, core, radius * 2.2, 8);
		flare(at, glow, radius * 3.4, 14);
		// The blast's own crossed starburst, rolled at random.
		add(of(VfxParticles.Kind.GLINT, core, radius * 3.0, 8).variant(1).roll(rand.method_43057() * 90f), at);
		// The ground shock.
		add(of(VfxParticles.Kind.SHOCK, glow, radius * 3.2, 16).variant(0), at.method_1031(0, 0.08, 0));
		// A camera-facing shock shell.
		add(of(VfxParticles.Kind.SHOCK, dim(glow, 0.8f), radius * 2.6, 10).variant(1).face().roll(0f), at);
		// A ring on the ground.
		add(of(VfxParticles.Kind.RING, core, radius * 2.0, 10), at.method_1031(0, 0.08, 0));
		// Counts scale with radius and truncate: radius 0.5 asks for 5 sparks, 2 smoke and 1
		// shard.
		sparks(at, core, (int) (radius * 10), 0.60 * radius, 0.25);
		smoke(at, smoke, (int) (radius * 5), radius, radius * 1.3);
		shards(at, smoke, (int) (radius * 3), 0.60);
		// Debris of the material the cast named.
		if (debris >= 0) debris(at, debrisColor(), (int) (radius * 2), 0.5, debris);
		// The blast knocks the camera as well as the air.
		screen(at, radius * 6.0, Math.min(1.6, 0.30 * radius), 14, glow, (float) Math.min(0.45, 0.08 * radius), 1);
	}

	/** A ring at the feet with rising embers. */
	private void aura(class_243 at, double radius) {
		add(of(VfxParticles.Kind.RING, glow, radius * 2.0, 20), at.method_1031(0, 0.08, 0));
		embers(at, core, (int) (radius * 3), radius * 0.6);
	}

	// ---- telegraphs — hostile attacks say where they will land ------------

	/**
	 * A ground zone striking after {@code delay} ticks: a filled disc, a
	 * dimmer pulsing copy over it, and a ring at the moment of impact.
	 *
	 * <p>The disc is sized so the texture's own soft rim lands on
	 * {@code radius}.
	 */
	private void telegraphCircle(class_243 at, double radius, int delay) {
		// Worked example: radius 2 gives size 4 / 0.955 ≈ 4.19.
		double size = radius * 2.0 / 0.955;
		class_243 g = at.method_1031(0, 0.06, 0);
		// Both disc layers live exactly delay ticks, and the ring is held back by delay, so it
		// appears as they end.
		add(of(VfxParticles.Kind.TELEGRAPH, glow, size, delay).variant(0).flat().spin(0.01f).fade(VfxOptions.FADE_HOLD), g);
		add(of(VfxParticles.Kind.TELEGRAPH, dim(glow, 0.7f), size, delay)
			.variant(1).flat().curve(VfxOptions.LINEAR).fade(VfxOptions.FADE_HOLD), g.method_1031(0, 0.01, 0));
		add(of(VfxParticles.Kind.RING, core, radius * 2.2, 7).flat().delay(delay), g);
	}

	/**
	 * A strike band lying on the ground from {@code from} along the horizontal
	 * part of {@code dir}, with a bright bar once the delay runs out.
	 */
	private void telegraphLine(class_243 from, class_243 dir, double length, double width, int delay) {
		// Only the horizontal part of dir counts; a vertical or zero dir falls back to +Z.
		class_243 flat = new class_243(dir.field_1352, 0, dir.field_1350);
		// The band is at least 0.5 blocks long.
		class_243 d = flat.method_1027() < 1.0e-6 ? new class_243(0, 0, 1).method_1021(Math.max(0.5, length))
			: flat.method_1029().method_1021(Math.max(0.5, length));
		class_243 g = from.method_1031(0, 0.06, 0);
		// The strike band itself.
		add(of(VfxParticles.Kind.TELEGRAPH, glow, width / 0.88, delay).variant(2).lie().fade(VfxOptions.FADE_HOLD), g, d);
		add(of(VfxParticles.Kind.BEAM, dim(glow, 0.6f), width * 0.8, delay).variant(0).lie().curve(VfxOptions.LINEAR).fade(VfxOptions.FADE_HOLD), g.method_1031(0, 0.01, 0), d);
		// The strike itself as a brief bright bar.
		add(of(VfxParticles.Kind.BEAM, core, width * 0.5, 6).variant(0).lie().delay(delay), g, d);
	}

	/**
	 * A cone of {@code range} centred on {@code yaw} with half-angle
	 * {@code degrees}: a fan of wedges on the ground, each with a dimmer
	 * pulsing copy, and edge lines on the flanks unless the cone is nearly a
	 * full circle.
	 */
	private void telegraphCone(class_243 origin, float yaw, float degrees, double range, int delay) {
		// Wedges of at most 30°, between 1 and 12 of them.
		int wedges = class_3532.method_15340((int) Math.ceil(2f * degrees / 30f - 0.01), 1, 12);
		// Worked example: degrees 45 gives ceil(3 - 0.01) = 3 wedges of 30; the -0.01 keeps an
		// exact multiple from adding a wedge.
		float step = 2f * degrees / wedges;
		// Size so the texture's own rim lands on the reach.
		double size = range * 2.0 / 0.955;
		class_243 g = origin.method_1031(0, 0.06, 0);
		for (int i = 0; i < wedges; i++) {
			// Each wedge sits at its own centre angle, covering yaw - degrees to yaw + degrees.
			float a = yaw - degrees + step * (i + 0.5f);
			add(of(VfxParticles.Kind.TELEGRAPH, glow, size, delay).variant(3).flat(a).fade(VfxOptions.FADE_HOLD), g);
			add(of(VfxParticles.Kind.TELEGRAPH, dim(glow, 0.55f), size, delay)
				.variant(3).flat(a).curve(VfxOptions.LINEAR).fade(VfxOptions.FADE_HOLD), g.method_1031(0, 0.01, 0));
		}
		// Flank edges: a line from the origin to the far arc on each side.
		if (degrees < 175f) {
			for (int s = -1; s <= 1; s += 2) {
				class_243 edge = forward(yaw + s * degrees).method_1021(range);
				add(of(VfxParticles.Kind.TELEGRAPH, glow, 0.30, delay).variant(2).lie().fade(VfxOptions.FADE_HOLD), g, edge);
			}
		}
	}

	// ---- strikes ----------------------------------------------------------

	/**
	 * The jagged midpoint path a bolt of {@code amp} scatter (a fraction of
	 * the span) runs between {@code from} and {@code to}.
	 */
	private List<class_243> jag(class_243 from, class_243 to, int depth, double amp) {
		// Each level doubles the segments: depth d gives 2^d segments and 2^d + 1 points; the two
		// ends never move.
		List<class_243> pts = new ArrayList<>(List.of(from, to));
		// Scatter starts at amp times the span and drops to 55% per level, so finer kinks are
		// smaller.
		double a = from.method_1022(to) * amp;
		for (int d = 0; d < depth; d++) {
			List<class_243> next = new ArrayList<>();
			for (int i = 0; i + 1 < pts.size(); i++) {
				class_243 start = pts.get(i);
				class_243 end = pts.get(i + 1);
				next.add(start);
				// Each midpoint moves sideways, at right angles to its own segment, by a Gaussian
				// amount.
				next.add(start.method_1019(end).method_1021(0.5)
					.method_1019(perp(end.method_1020(start)).method_1021(rand.method_43059() * a)));
			}
			next.add(pts.get(pts.size() - 1));
			pts = next;
			a *= 0.55;
		}
		return pts;
	}

	/**
	 * A forked bolt from {@code from} to {@code to}, drawn as straight
	 * segments along a jagged path: a core bolt and a wide glow per leg, plus
	 * thinner forks.
	 *
	 * @param branches the maximum fork count (scaled by density when {@code full})
	 * @param full     finer subdivision on long spans, flares, a glint and
	 *                 sparks at the ends; otherwise at most one fork
	 */
	private void lightning(class_243 from, class_243 to, int branches, boolean full) {
		double len = from.method_1022(to);
		// Bolts under 0.1 blocks draw nothing, not even end flares.
		if (len < 0.1) return;
		// Subdivisions scale with the span; the small bolt stays coarse.
		int depth = !full ? 2 : len < 4 ? 2 : len < 12 ? 3 : 4;
		List<class_243> path = jag(from, to, depth, 0.18);
		// The bolt body — one segment per leg, with a wide glow around it.
		for (int i = 0; i + 1 < path.size(); i++) {
			class_243 a = path.get(i);
			class_243 d = path.get(i + 1).method_1020(a);
			add(of(VfxParticles.Kind.BOLT, core, 0.8, 7).span().fade(VfxOptions.FADE_FLICKER), a, d);
			add(of(VfxParticles.Kind.BEAM, glow, 2.4, 8).variant(0).span().fade(VfxOptions.FADE_FLICKER), a, d);
		}
		// Forks branch off at random inner points of the path.
		int forks = full ? n(branches, 6) : Math.min(branches, 1);
		for (int k = 0; k < forks && path.size() > 2; k++) {
			// Forks start at an inner point, index 1 to size - 2, so i + 1 always exists.
			int i = 1 + rand.method_43048(path.size() - 2);
			class_243 s = path.get(i);
			// The fork leans 0.9 of a unit sideways from its leg before normalizing.
			class_243 dir = path.get(i + 1).method_1020(s).method_1029()
				.method_1019(perp(path.get(i + 1).method_1020(s)).method_1021(0.9)).method_1029();
			// Fork length is 12.5-37.5% of the whole span.
			List<class_243> fork = jag(s, s.method_1019(dir.method_1021(len * 0.25 * (0.5 + rand.method_43058()))), 2, 0.25);
			for (int j = 0; j + 1 < fork.size(); j++) {
				class_243 a = fork.get(j);
				add(of(VfxParticles.Kind.BOLT, core, 0.5, 5).span().fade(VfxOptions.FADE_FLICKER), a, fork.get(j + 1).method_1020(a));
			}
		}
		if (full) {
			flare(from, glow, 1.4, 5);
			flare(to, core, 2.2, 6);
			// The impact pop at the struck point.
			add(of(VfxParticles.Kind.GLINT, core, 2.6, 5).variant(0).roll(rand.method_43057() * 90f), to);
			sparks(to, core, 6, 0.3, 0.2);
		}
	}

	// ---- whirls / blasts / auras / casts -----------------------------------

	/**
	 * A whirlwind held at {@code center}: streaks and smoke spiralling upward
	 * within {@code radius} and {@code height}, spawned over {@code life}
	 * ticks, over a spinning floor ring and a shock skirt.
	 */
	private void vortex(class_243 center, double radius, double height, int life) {
		// Particles spawn wider the higher they start and orbit as they climb.
		int m = n(30.0, 36);
		float w = 0.22f;
		for (int i = 0; i < m; i++) {
			// Spawns spread over life - 24 ticks, so the last starts with about 24 left; lives of
			// 24 or less spawn everything at once.
			int delay = (int) ((float) i / m * Math.max(0, life - 24));
			// Each particle lives at least 8 ticks and otherwise no longer than what is left of
			// life.
			int pl = Math.max(8, Math.min(life - delay, 22 + rand.method_43048(10)));
			double h = rand.method_43058() * height * 0.6;
			// Radius grows with start height plus jitter, from 0.35 up to at most 1.1 of radius.
			double rad = radius * Math.min(1.1, 0.35 + 0.65 * (h / Math.max(0.1, height) + 0.4 * rand.method_43058()));
			double a = rand.method_43058() * Math.PI * 2;
			class_243 pos = center.method_1031(Math.cos(a) * rad, h, Math.sin(a) * rad);
			// Horizontal speed is tangent with size rad * w, matching the curl, and vertical speed
			// covers 80% of the remaining height over the particle's life.
			class_243 v = new class_243(-Math.sin(a) * rad * w, (height - h) / pl * 0.8, Math.cos(a) * rad * w);
			// Every fourth particle is smoke; the rest are streaks.
			if (i % 4 == 3) {
				add(of(VfxParticles.Kind.SMOKE, smoke, 1.0 + rand.method_43058() * 0.8, pl)
					.curl(w).drag(1.0f).gravity(0f).delay(delay), pos, v);
			} else {
				int color = rand.method_43057() < 0.35f ? core : glow;
				add(of(VfxParticles.Kind.BEAM, color, 0.14 + rand.method_43058() * 0.08, pl)
					.variant(1).streak(3.0f).curl(w).drag(1.0f).gravity(0f).fade(VfxOptions.FADE_IN_OUT).delay(delay), pos, v);
			}
		}
		// A spinning ring on the floor under a shock skirt.
		class_243 g = center.method_1031(0, 0.08, 0);
		add(of(VfxParticles.Kind.RING, glow, radius * 2.0, life).flat().spin(0.12f).curve(VfxOptions.CONST).fade(VfxOptions.FADE_IN_OUT), g);
		add(of(VfxParticles.Kind.SHOCK, dim(glow, 0.7f), radius * 2.2, Math.min(life, 20)).variant(1), g);
	}

	/**
	 * A burst at {@code center}: a white blink with core and glow flares, a
	 * camera-facing shock shell and a flat one, a glint, streaks flying out
	 * in all directions, and a screen flash.
	 */
	private void nova(class_243 center, double radius) {
		flare(center, WHITE, radius * 0.8, 5);
		flare(center, core, radius * 1.6, 9);
		flare(center, glow, radius * 2.6, 14);
		add(of(VfxParticles.Kind.SHOCK, glow, radius * 2.0, 12).variant(0).face().roll(0f).curve(VfxOptions.EXPAND), center);
		add(of(VfxParticles.Kind.SHOCK, dim(glow, 0.8f), radius * 2.2, 14).variant(1).flat(), center);
		add(of(VfxParticles.Kind.GLINT, core, radius * 1.5, 8).variant(1).roll(rand.method_43057() * 45f), center);
		// Streaks thrown outward in all directions.
		int m = n(20.0, 24);
		for (int i = 0; i < m; i++) {
			// Streaks leave in random directions at radius / 7 per tick.
			add(of(VfxParticles.Kind.BEAM, rand.method_43056() ? core : glow, 0.20, 10)
				.variant(1).streak(3.0f).drag(0.88f).gravity(0f).curve(VfxOptions.SHRINK), center, unit().method_1021(radius / 7.0));
		}
		screen(center, radius * 3.0, 0.4, 8, glow, 0.25f, 1);
	}

	/**
	 * A held rune circle lying at {@code center}: an outer rune turning at
	 * {@code spin}, a smaller inner rune counter-turning faster, a ring on
	 * the rim, and motes rising from the edge.
	 */
	private void runeCircle(class_243 center, double radius, int life, float spin, int rune) {
		class_243 g = center.method_1031(0, 0.05, 0);
		add(of(VfxParticles.Kind.RUNE, glow, radius * 2.0, life).variant(rune).flat().spin(spin), g);
		// The inner rune uses the variant two steps on, modulo 4, and turns the other way 1.6
		// times as fast.
		add(of(VfxParticles.Kind.RUNE, dim(core, 0.55f), radius * 1.1, life)
			.variant((rune + 2) % 4).flat().spin(-spin * 1.6f), g.method_1031(0, 0.01, 0));
		add(of(VfxParticles.Kind.RING, glow, radius * 2.25, life).flat().curve(VfxOptions.CONST).fade(VfxOptions.FADE_IN_OUT), g);
		// Motes rising from the edge.
		int m = n(6.0, 10);
		for (int i = 0; i < m; i++) {
			double a = rand.method_43058() * Math.PI * 2;
			// Motes start at a random delay in [0, life - 20); a life of 20 or less starts them
			// all at once.
			add(of(VfxParticles.Kind.GLINT, core, 0.3, 20 + rand.method_43048(10)).variant(0).delay(bound(life - 20)),
				g.method_1031(Math.cos(a) * radius, 0.1, Math.sin(a) * radius), new class_243(0, 0.04, 0));
		}
	}

	/** The build-up before a blast: converging motes, swelling flares and circling wisps. */
	private void chargeUp(class_243 at, int ticks) {
		// Motes converging on the point, spread over the charge.
		int m = n(20.0, 24);
		for (int i = 0; i < m; i++) {
			// Worked example: 40 ticks and 20 motes space the starts 1.6 ticks apart; charges
			// under 8 ticks start them all at 0.
			int delay = Math.max(0, (int) ((float) (i * (ticks - 8)) / m));
			class_243 from = at.method_1019(unit().method_1021(1.3 + rand.method_43058() * 1.2));
			// Each mote lives 8 ticks and moves an eighth of its offset per tick, so it reaches at
			// as it dies.
			add(of(VfxParticles.Kind.BEAM, (i % 2 == 0) ? core : glow, 0.12, 8)
				.variant(1).streak(2.5f).drag(1.0f).gravity(0f).fade(VfxOptions.FADE_IN_OUT).delay(delay), from, at.method_1020(from).method_1021(0.125));
		}
		// The point swelling to its pop.
		add(of(VfxParticles.Kind.FLARE, glow, 2.0, ticks).curve(VfxOptions.GROW).fade(VfxOptions.FADE_HOLD), at);
		add(of(VfxParticles.Kind.FLARE, core, 1.0, ticks).curve(VfxOptions.GROW).fade(VfxOptions.FADE_HOLD), at);
		// Three wisp trails circling the point.
		for (int k = 0; k < 3; k++) {
			double a = Math.PI * 2 * k / 3;
			double rad = 1.1;
			float w = 0.3f;
			class_243 pos = at.method_1031(Math.cos(a) * rad, (rand.method_43058() - 0.5) * 0.4, Math.sin(a) * rad);
			class_243 v = new class_243(-Math.sin(a) * rad * w, 0, Math.cos(a) * rad * w);
			for (int t = 0; t < 3; t++) {
				// Three puffs per trail share start and speed, delayed 0, 2 and 4 ticks, shrinking
				// and dimming, so they read as one trail.
				add(of(VfxParticles.Kind.WISP, dim(glow, 1.0f - t * 0.3f), 0.4 * (1.0 - t * 0.25), ticks)
					.variant(0).curl(w).drag(0.97f).gravity(0f).fade(VfxOptions.FADE_IN_OUT).delay(t * 2), pos, v);
			}
		}
		// A flash and shock shell once the charge completes.
		add(of(VfxParticles.Kind.FLARE, core, 2.8, 6).delay(ticks), at);
		// The flash and shell wait ticks, so they pop as the swelling flares end.
		add(of(VfxParticles.Kind.SHOCK, glow, 3.2, 8).variant(1).face().roll(0f).delay(ticks), at);
	}

	/**
	 * The streak behind a mid-flight meteor: a hot core trailing into smoke
	 * and shed embers, oriented along {@code v} so it reads as motion, not a
	 * puff.
	 */
	private void meteorTrail(class_243 at, class_243 v) {
		// A standing meteor gets only a flare, as a streak needs a direction.
		if (v.method_1027() < 1.0e-6) {
			flare(at, glow, 1.8, 6);
			return;
		}
		add(of(VfxParticles.Kind.BEAM, dim(glow, 0.8f), 1.3, 6).variant(1).streak(3.5f).drag(0.6f).gravity(0f), at, v);
		add(of(VfxParticles.Kind.BEAM, core, 0.55, 4).variant(1).streak(3.0f).drag(0.6f).gravity(0f), at, v);
		flare(at, glow, 2.0, 3);
		int m = n(2.0, 3);
		for (int i = 0; i < m; i++) {
			// Smoke starts half a step behind at.
			add(of(VfxParticles.Kind.SMOKE, smoke, 1.2 + rand.method_43058() * 0.8, 28 + rand.method_43048(10)),
				at.method_1020(v.method_1021(0.5)).method_1031(rand.method_43059() * 0.2, rand.method_43059() * 0.2, rand.method_43059() * 0.2),
				new class_243(rand.method_43059() * 0.02, 0.03, rand.method_43059() * 0.02));
		}
		int m2 = n(2.0, 3);
		for (int i = 0; i < m2; i++) {
			// Embers drift back at a tenth of v.
			add(of(VfxParticles.Kind.EMBER, core, 0.15, 20 + rand.method_43048(10)), at,
				v.method_1021(-0.1).method_1031(rand.method_43059() * 0.03, rand.method_43059() * 0.03, rand.method_43059() * 0.03));
		}
	}

	/**
	 * A ground-split — a charred disc with a glowing fissure network — at
	 * {@code at}: the decals ride just above the floor, the cracks dying
	 * sooner than the scorch.
	 */
	private void groundCrack(class_243 at, double radius) {
		class_243 g = at.method_1031(0, 0.04, 0);
		// Decals stack 0.01 apart so they don't z-fight, and die in order: scorch 90, glow crack
		// 60, core crack 26.
		add(of(VfxParticles.Kind.SCORCH, dim(smoke, 0.7f), radius * 2.3, 90).flat(), g);
		add(of(VfxParticles.Kind.CRACK, glow, radius * 2.0, 60).flat(), g.method_1031(0, 0.01, 0));
		add(of(VfxParticles.Kind.CRACK, core, radius * 1.1, 26).flat().fade(VfxOptions.FADE_OUT), g.method_1031(0, 0.02, 0));
		int m = n(6.0, 10);
		for (int i = 0; i < m; i++) {
			double a = rand.method_43058() * Math.PI * 2;
			// The square root spreads embers evenly over the disc area instead of bunching them at
			// the centre.
			double d = Math.sqrt(rand.method_43058()) * radius * 0.8;
			add(of(VfxParticles.Kind.EMBER, core, 0.14, 30 + rand.method_43048(20)),
				g.method_1031(Math.cos(a) * d, 0.05, Math.sin(a) * d), new class_243(0, 0.03, 0));
		}
		smoke(g, smoke, 4, radius * 0.5, 1.2);
	}

	/**
	 * A ground impact heavier than a strike: bigger flares, a wide dust
	 * skirt, a ground crack, and a camera shake. {@code power} scales every
	 * part.
	 */
	private void heavyImpact(class_243 at, double power) {
		class_243 c = at.method_1031(0, 0.5, 0);
		flare(c, WHITE, 1.4 * power, 4);
		flare(c, core, 2.4 * power, 7);
		flare(c, glow, 4.6 * power, 12);
		add(of(VfxParticles.Kind.GLINT, core, 3.4 * power, 7).variant(0).roll(rand.method_43057() * 90f), c);
		// The impact wave: a big flat shock over a smaller one.
		class_243 g = at.method_1031(0, 0.08, 0);
		add(of(VfxParticles.Kind.SHOCK, glow, 6.4 * power, 15).variant(0), g);
		add(of(VfxParticles.Kind.SHOCK, core, 3.6 * power, 9).variant(1), g.method_1031(0, 0.01, 0));
		// The crack radius is 1.7 per unit of power, with its own embers and smoke.
		groundCrack(at, 1.7 * power);
		// Debris of the material the cast named.
		if (debris >= 0) {
			debris(c, debrisColor(), (int) (6 * power), 0.45 + 0.1 * power, debris);
		}
		shards(at.method_1031(0, 0.3, 0), smoke, (int) (4 * power), 0.55);
		// A skirt of rising dust around the point.
		int m = n(6.0 * power, 14);
		// Dust puffs are evenly spaced round a circle of radius 0.6 * power.
		for (int i = 0; i < m; i++) {
			double a = i * Math.PI * 2 / m;
			add(of(VfxParticles.Kind.SMOKE, smoke, 1.2 * power * (0.8 + rand.method_43058() * 0.4), 30),
				at.method_1031(Math.cos(a) * 0.6 * power, 0.25, Math.sin(a) * 0.6 * power),
				new class_243(Math.cos(a) * 0.14, 0.02, Math.sin(a) * 0.14));
		}
		sparks(c, core, (int) (10 * power), 0.5 * power, 0.24);
		// Camera shake, plus a flash on stronger hits.
		screen(at, 20.0 + 10.0 * power, Math.min(2.0, 0.5 * power), (int) (10 + 4 * power), 0, 0f, 0);
		// Worked example: power 2 shakes 1.0 and adds a style 2 flash of 0.28; powers from 1 to
		// below 1.5 get a fixed 0.15 style 1 flash; below 1 only the shake.
		if (power >= 1.5) {
			screen(at, 10.0 + 5.0 * power, 0.0, 0, glow, (float) Math.min(0.4, 0.14 * power), 2);
		} else if (power >= 1.0) {
			screen(at, 12.0 + 6.0 * power, 0.0, 0, glow, 0.15f, 1);
		}
	}

	/**
	 * A shield bubble of {@code radius} around {@code center}: a
	 * camera-facing rim ring, a soft inner glow, and a hull of hex panels laid
	 * out in rows of fixed elevation, each facing outward from the centre.
	 */
	private void shieldBubble(class_243 center, double radius, int life) {
		// The rim always faces the eye; sized so its edge lands on the radius.
		add(of(VfxParticles.Kind.RING, glow, radius * 2.0 / 0.86, life).face().roll(0f).curve(VfxOptions.CONST).fade(VfxOptions.FADE_IN_OUT), center);
		flare(center, dim(glow, 0.5f), radius * 1.6, 8);
		// Rows of {elevation in degrees, panel count}; odd rows are offset
		// half a cell so panels stagger.
		int[][] rows = {{-15, 8}, {20, 8}, {52, 5}, {85, 1}};
		// k counts panels across all rows and moves only when density is under 0.5; then every
		// second panel is skipped, so 22 become 11.
		int k = 0;
		for (int row = 0; row < rows.length; row++) {
			int count = rows[row][1];
			for (int j = 0; j < count; j++) {
				// Low density sheds alternate panels.
				if (density < 0.5f && k++ % 2 == 1) continue;
				// Odd rows shift half a cell: row 1, with 8 panels, starts at 22.5 degrees.
				float az = (j + 0.5f * (row % 2)) * 360f / count;
				float pitch = -rows[row][0];
				class_243 dir = class_243.method_1030(pitch, az);
				// Each row starts 2 ticks later and lives 2 ticks less, so all rows end together;
				// life never drops below 4.
				add(of(VfxParticles.Kind.HEX, dim(glow, 0.8f), radius * 0.85, Math.max(4, life - row * 2))
					.variant(0).facing(az, pitch).roll(0f).curve(VfxOptions.POP).fade(VfxOptions.FADE_IN_OUT).delay(row * 2),
					center.method_1019(dir.method_1021(radius)));
			}
		}
	}

	/**
	 * A ward at {@code center}: a rune disc on the floor, a ring around it,
	 * upright hex sigils on the rim, and a faint column rising from it.
	 */
	private void ward(class_243 center, double radius, int life, int rune) {
		class_243 g = center.method_1031(0, 0.05, 0);
		add(of(VfxParticles.Kind.RUNE, glow, radius * 2.0, life).variant(rune).flat().spin(0.02f), g);
		add(of(VfxParticles.Kind.RING, glow, radius * 2.2, life).flat().curve(VfxOptions.CONST).fade(VfxOptions.FADE_IN_OUT), g);
		// Eight upright sigils on the rim, each a tick apart.
		for (int j = 0; j < 8; j++) {
			float az = j * 45f;
			// Sigils stand on the rim, raised 0.45 of the radius plus 0.3.
			class_243 pos = center.method_1019(forward(az).method_1021(radius)).method_1031(0, radius * 0.45 + 0.3, 0);
			// Sigil j waits j ticks and lives j less, so all end together.
			add(of(VfxParticles.Kind.HEX, dim(glow, 0.65f), radius * 0.8, Math.max(4, life - j))
				.variant(0).facing(az, 0f).roll(0f).curve(VfxOptions.POP).fade(VfxOptions.FADE_IN_OUT).delay(j), pos);
		}
		// A faint column rising from the disc.
		add(of(VfxParticles.Kind.BEAM, dim(glow, 0.3f), radius * 1.9, life).variant(0).span().fade(VfxOptions.FADE_IN_OUT),
			g, new class_243(0, radius * 1.3, 0));
	}

	/**
	 * A dash's wake: a double ribbon (a core inside a coloured trail) over the
	 * segment, quick motes hugging it, and fading flares along it.
	 */
	private void dashTrail(class_243 from, class_243 to) {
		class_243 d = to.method_1020(from);
		double len = d.method_1033();
		// Spans under 0.05 blocks draw nothing.
		if (len < 0.05) return;
		// The streak laid over the span.
		add(of(VfxParticles.Kind.BEAM, glow, 1.1, 9).variant(1).span(), from, d);
		add(of(VfxParticles.Kind.BEAM, core, 0.35, 6).variant(1).span(), from, d);
		// Motes flowing along the path.
		int m = n(6.0, 8);
		for (int i = 0; i < m; i++) {
			// Motes start within the first 30% of the span, 0.3-0.9 blocks to one side.
			class_243 s = from.method_1019(d.method_1021(rand.method_43058() * 0.3)).method_1019(perp(d).method_1021(0.3 + rand.method_43058() * 0.6));
			add(of(VfxParticles.Kind.BEAM, rand.method_43056() ? core : glow, 0.08, 5 + rand.method_43048(3))
				.variant(1).span().delay(rand.method_43048(2)), s, d.method_1021(0.5 + rand.method_43058() * 0.4));
		}
		// Three fading flares along the span.
		for (int k = 1; k <= 3; k++) {
			// Flares at a quarter, half and three quarters, dimmed to 0.65, 0.5 and 0.35, living
			// 6, 8 and 10 ticks.
			flare(from.method_1019(d.method_1021(k / 4.0)), dim(glow, 0.8f - k * 0.15f), 1.5, 4 + k * 2);
		}
	}

	/**
	 * A brief ring brightening at the feet over a quick shock. Like
	 * {@link #aura} but briefer and brighter.
	 */
	private void auraRing(class_243 at, double radius) {
		class_243 g = at.method_1031(0, 0.06, 0);
		add(of(VfxParticles.Kind.RING, glow, radius * 2.0, 24).flat().curve(VfxOptions.CONST).spin(0.08f).fade(VfxOptions.FADE_IN_OUT), g);
		add(of(VfxParticles.Kind.SHOCK, dim(glow, 0.6f), radius * 2.4, 16).variant(1), g);
		// A faint column rising off the ring.
		add(of(VfxParticles.Kind.BEAM, dim(glow, 0.3f), radius * 1.8, 20).variant(0).span().fade(VfxOptions.FADE_IN_OUT),
			g, new class_243(0, 2.2, 0));
		// Motes rising from the ring.
		int m = n(8.0, 10);
		for (int i = 0; i < m; i++) {
			double a = rand.method_43058() * Math.PI * 2;
			add(of(VfxParticles.Kind.GLINT, core, 0.3, 18 + rand.method_43048(10)).variant(0).spin(0.1f).delay(rand.method_43048(6)),
				g.method_1031(Math.cos(a) * radius, 0.1, Math.sin(a) * radius), new class_243(0, 0.05, 0));
		}
	}

	/**
	 * Wisps orbiting {@code center}. Each starts with a tangent velocity and a
	 * {@code curl} that bends it around the vertical axis, so it circles
	 * rather than drifting off; the sign of the curl picks the direction.
	 */
	private void wisps(class_243 center, int count, double radius, int life) {
		int m = n(count, 12);
		for (int i = 0; i < m; i++) {
			// Starts are evenly spaced round the circle, with up to 0.5 rad of jitter.
			double a = Math.PI * 2 * i / m + rand.method_43058() * 0.5;
			double rad = radius * (0.6 + 0.4 * rand.method_43058());
			// Curl is 0.08-0.14 with a random sign; the tangent speed uses the same w so the orbit
			// stays round.
			float w = (rand.method_43056() ? 1 : -1) * (0.08f + rand.method_43057() * 0.06f);
			class_243 pos = center.method_1031(Math.cos(a) * rad, (rand.method_43058() - 0.5) * 1.2, Math.sin(a) * rad);
			class_243 v = new class_243(-Math.sin(a) * rad * w, (rand.method_43058() - 0.5) * 0.02, Math.cos(a) * rad * w);
			int pl = life + rand.method_43048(20);
			// Each wisp is three staggered, shrinking, dimming puffs.
			double size = 0.55 + rand.method_43058() * 0.25;
			for (int t = 0; t < 3; t++) {
				add(of(VfxParticles.Kind.WISP, dim(glow, 1.0f - t * 0.3f), size * (1.0 - t * 0.25), pl)
					.variant(0).curl(w).drag(1.0f).gravity(0f).delay(t * 2), pos, v);
			}
		}
	}

	// ---- slashes, claws and streaks ----------------------------------------

	/**
	 * A blade arc of {@code arc} degrees (negative mirrors it) and
	 * {@code reach}, laid in the plane given by yaw, pitch and roll, with a
	 * few motes thrown off its tip.
	 */
	private void slashArc(class_243 o, float yaw, float pitch, float roll, double reach, float arc) {
		// Reaches of 0.05 or less draw nothing, not even motes.
		if (reach <= 0.05) return;
		boolean mirror = arc < 0;
		float span = Math.abs(arc);
		int variant;
		float rim;
		// Up to 140 degrees uses variant 1; up to 230, variant 2 for reach 3.5 and up, else 0;
		// wider arcs variant 3.
		if (span <= 140f) {
			variant = 1;
			rim = 0.8f;
		} else if (span <= 230f) {
			variant = reach >= 3.5 ? 2 : 0;
			rim = reach >= 3.5 ? 0.76f : 0.74f;
		} else {
			variant = 3;
			rim = 0.82f;
		}
		// Size so the texture's rim lands on the reach.
		double size = reach * 2.0 / rim;
		// A slight follow-through spin.
		float follow = (mirror ? -1 : 1) * 0.06f;
		// Worked example: reach 2 on a 160 degree arc uses rim 0.74, so size is 2 * 2 / 0.74 ≈
		// 5.41.
		add(of(VfxParticles.Kind.SLASH, glow, size, 7).variant(variant).plane(yaw, pitch, roll)
			.mirror(mirror).spin(follow), o);
		add(of(VfxParticles.Kind.SLASH, core, size * 0.97, 5).variant(variant).plane(yaw, pitch, roll)
			.mirror(mirror).spin(follow), o);

		// Motes thrown off the tip along the local travel line.
		class_243 f = class_243.method_1030(pitch, yaw);
		float yr = yaw * 0.017453292f;
		// right is horizontal, from yaw alone; side turns it about f by roll.
		class_243 right = new class_243(-class_3532.method_15362(yr), 0, -class_3532.method_15374(yr));
		class_243 up = right.method_1036(f);
		double rr = Math.toRadians(roll);
		class_243 side = right.method_1021(Math.cos(rr)).method_1019(up.method_1021(Math.sin(rr)));
		// The tip lies on the side the arc sweeps toward, which flips when mirrored.
		double h = Math.toRadians(Math.min(span, 300f) / 2f);
		double sign = mirror ? 1.0 : -1.0;
		class_243 tipDir = f.method_1021(Math.cos(h)).method_1019(side.method_1021(sign * Math.sin(h)));
		// tangent is tipDir turned 90 degrees within the arc plane, toward the sweep.
		class_243 tangent = f.method_1021(-Math.sin(h)).method_1019(side.method_1021(sign * Math.cos(h)));
		class_243 tip = o.method_1019(tipDir.method_1021(reach));
		int m = n(4.0, 6);
		for (int i = 0; i < m; i++) {
			class_243 v = tangent.method_1021(0.3 + rand.method_43058() * 0.15).method_1019(tipDir.method_1021(0.08))
				.method_1031(rand.method_43059() * 0.04, rand.method_43059() * 0.04, rand.method_43059() * 0.04);
			add(of(VfxParticles.Kind.BEAM, core, 0.16, 7 + rand.method_43048(4)).variant(1)
				.streak(2.4f).gravity(0.4f).drag(0.88f).curve(VfxOptions.SHRINK), tip, v);
		}
	}

	/**
	 * A claw swipe: a slash mark randomly rolled to one side, plus sparks at
	 * the tip.
	 */
	private void claw(class_243 o, float yaw, float pitch, double reach) {
		boolean mirror = rand.method_43056();
		float roll = mirror ? 50f : -50f;
		// The claw uses a fixed rim of 0.86 and a roll of ±50 degrees picked at random.
		double size = reach * 2.0 / 0.86;
		float follow = (mirror ? -1 : 1) * 0.05f;
		add(of(VfxParticles.Kind.SLASH, glow, size, 7).variant(4).plane(yaw, pitch, roll)
			.mirror(mirror).spin(follow), o);
		add(of(VfxParticles.Kind.SLASH, core, size * 0.97, 5).variant(4).plane(yaw, pitch, roll)
			.mirror(mirror).spin(follow), o);
		class_243 tip = o.method_1019(class_243.method_1030(pitch, yaw).method_1021(reach));
		sparks(tip, core, 4, 0.25, 0.18);
	}

	/**
	 * Thin streaks laid along {@code dir} around {@code at}, offset sideways
	 * from it.
	 */
	private void streaks(class_243 at, class_243 dir, int count) {
		// A zero dir falls back to +Z.
		class_243 dn = dir.method_1027() < 1.0e-6 ? new class_243(0, 0, 1) : dir.method_1029();
		int m = n(count, 16);
		for (int i = 0; i < m; i++) {
			double len = 1.5 + rand.method_43058() * 2.5;
			// Each streak is centred on at along dn, shifted up to ±1, and offset 0.3-1.5 to the
			// side.
			class_243 s = at.method_1019(perp(dn).method_1021(0.3 + rand.method_43058() * 1.2))
				.method_1019(dn.method_1021((rand.method_43058() - 0.5) * 2.0 - len * 0.5));
			add(of(VfxParticles.Kind.BEAM, rand.method_43056() ? core : glow, 0.06 + rand.method_43058() * 0.06,
				4 + rand.method_43048(3)).variant(1).span().delay(rand.method_43048(2)), s, dn.method_1021(len));
		}
	}
}
