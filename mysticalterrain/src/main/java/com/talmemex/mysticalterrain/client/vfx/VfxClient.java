package com.talmemex.mysticalterrain.client.vfx;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.vfx.FxPayload;
import com.talmemex.mysticalterrain.boss.vfx.VfxCastPayload;
import com.talmemex.mysticalterrain.boss.vfx.VfxOptions;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleFactoryRegistry;
import net.fabricmc.fabric.api.client.particle.v1.ParticleRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_10799;
import net.minecraft.class_2396;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3999;
import net.minecraft.class_4002;
import net.minecraft.class_5819;
import net.minecraft.class_9848;

import org.jspecify.annotations.Nullable;

/**
 * Client state behind the boss VFX: particle sprite routing, the impact-screen
 * effect (flash / shake / vignette), and its HUD overlay.
 */
@Environment(EnvType.CLIENT)
public final class VfxClient {
	/**
	 * Overlay textures are drawn stretched to the screen size; they are sampled as 256x256 images.
	 */
	private static final class_2960 VIGNETTE = MysticalTerrain.id("textures/gui/vfx/vignette.png");
	private static final class_2960 LINES = MysticalTerrain.id("textures/gui/vfx/impact_lines.png");
	/**
	 * Length of the crack frame in ticks. drawScreen divides by it, so it must stay above zero.
	 */
	private static final int FRAME_TICKS = 4;

	/**
	 * Filled in when the engine hands each kind its sprite set. Until then spawn() returns null
	 * for that kind.
	 */
	private static final Map<VfxParticles.Kind, class_4002> SPRITES =
		new EnumMap<>(VfxParticles.Kind.class);

	// Impact-screen state, decayed once per client tick.
	private static float shake;
	private static int shakeTicks;
	private static int shakeTotal;
	private static int flashColor;
	private static float flash;
	private static int flashStyle;
	private static int frameTicks;

	// Eased shake angles (degrees).
	private static float shakeYaw;
	private static float shakePitch;
	private static float shakeRoll;

	private static final class_5819 RANDOM = class_5819.method_43047();

	private VfxClient() {
	}

	public static void register() {
		for (Map.Entry<VfxParticles.Kind, class_2396<VfxOptions>> e : VfxParticles.TYPES.entrySet()) {
			VfxParticles.Kind kind = e.getKey();
			ParticleFactoryRegistry.getInstance().register(e.getValue(), sprites -> {
				SPRITES.put(kind, sprites);
				// A null from the factory drops the particle, which is how allow() thins the dense
				// kinds.
				return (options, level, x, y, z, dx, dy, dz, random) -> allow(kind, random)
					? new VfxParticle(level, x, y, z, dx, dy, dz, options, kind, sprites)
					: null;
			});
		}
		ParticleRendererRegistry.register(VfxParticle.GROUP, VfxParticleGroup::new);
		ParticleRendererRegistry.registerOrdering(class_3999.field_62622, VfxParticle.GROUP);

		ClientPlayNetworking.registerGlobalReceiver(FxPayload.TYPE,
			(payload, context) -> apply(payload));
		ClientPlayNetworking.registerGlobalReceiver(VfxCastPayload.TYPE,
			(payload, context) -> VfxCasts.play(payload));

		// At the 0.8 cap a flash lasts about 14 ticks, or about 7 for IMPACT_FRAME. Both counters
		// stop at zero, which drawScreen and cameraOffset treat as off.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (shakeTicks > 0) {
				shakeTicks--;
			}
			if (frameTicks > 0) {
				frameTicks--;
			}
			// Heavy-style flashes fade twice as fast.
			flash = Math.max(0.0f, flash - (flashStyle == FxPayload.IMPACT_FRAME ? 0.12f : 0.06f));
		});

		HudElementRegistry.addLast(MysticalTerrain.id("impact_flash"),
			(graphics, tickCounter) -> drawScreen(graphics));
	}

	// Dense particle kinds are thinned out according to the particles setting.
	private static boolean allow(VfxParticles.Kind kind, class_5819 random) {
		// Only these five kinds are thinned. Every other kind always spawns.
		if (kind != VfxParticles.Kind.SPARK && kind != VfxParticles.Kind.EMBER
			&& kind != VfxParticles.Kind.SMOKE && kind != VfxParticles.Kind.SHARD
			&& kind != VfxParticles.Kind.DEBRIS) {
			return true;
		}
		return random.method_43057() < density();
	}

	// Fraction of dense particles kept for the vanilla particles setting.
	public static float density() {
		// Keeps all, half or a fifth of the dense kinds across the three settings.
		return switch (class_310.method_1551().field_1690.method_42475().method_41753()) {
			case field_18197 -> 1.0f;
			case field_18198 -> 0.5f;
			case field_18199 -> 0.2f;
		};
	}

	public static @Nullable VfxParticle spawn(VfxOptions o, double x, double y, double z,
			double dx, double dy, double dz) {
		class_310 mc = class_310.method_1551();
		VfxParticles.Kind kind = VfxParticles.kind(o.method_10295());
		class_4002 sprites = kind == null ? null : SPRITES.get(kind);
		// Null until a world exists and the kind's sprites have arrived. Callers must handle a
		// null return.
		if (mc.field_1687 == null || sprites == null) {
			return null;
		}
		VfxParticle p = new VfxParticle(mc.field_1687, x, y, z, dx, dy, dz, o, kind, sprites);
		mc.field_1713.method_3058(p);
		return p;
	}

	// A new impact only replaces the current one if it is at least as strong
	// as what remains of it.
	public static void apply(FxPayload payload) {
		// Compares against what is left. A shake of 1.0 with 5 of 10 ticks left counts as 0.5, so
		// 0.6 replaces it and 0.4 does not. The max(1, ...) stops shakeTotal 0 from giving 0/0 =
		// NaN, which would make the test false and block the first shake.
		if (payload.shake() > 0 && payload.shake()
			>= shake * ((float) shakeTicks / Math.max(1, shakeTotal))) {
			// Strength is capped at 2.0, and the duration is kept to at least one tick.
			shake = Math.min(2.0f, payload.shake());
			shakeTicks = shakeTotal = Math.max(1, payload.shakeTicks());
		}
		// Colour and style change only along with a stronger flash. A weaker one leaves the
		// current flash as it is.
		if (payload.flash() > 0 && payload.flash() >= flash) {
			flash = Math.min(0.8f, payload.flash());
			flashColor = payload.flashColor();
			flashStyle = payload.style();
			if (payload.style() == FxPayload.IMPACT_FRAME) {
				frameTicks = FRAME_TICKS;
			}
		}
	}

	/**
	 * Scales a screen jolt down with distance (full at point-blank, damped to a
	 * floor at the radius's edge) and applies it locally.
	 */
	public static void screenAt(class_243 at, double radius, double strength,
			int ticks, int color, float flash, int style) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null || radius <= 0) {
			return;
		}
		double d = mc.field_1724.method_73189().method_1022(at);
		if (d > radius) {
			return;
		}
		// Falloff is 1.0 at zero distance and 0.5 at half the radius, with a floor of 0.15 at the
		// edge.
		float k = (float) class_3532.method_15350(1.0 - d / radius, 0.15, 1.0);
		apply(new FxPayload((float) strength * k, ticks, color, flash * k, style));
	}

	// Full-screen flash in the payload's color, plus the crack frame for heavy impacts.
	private static void drawScreen(class_332 graphics) {
		int w = graphics.method_51421();
		int h = graphics.method_51443();
		// The alpha bits are dropped, because opacity comes from flash instead.
		int rgb = flashColor & 0xffffff;

		if (flash > 0.01f) {
			switch (flashStyle) {
				case FxPayload.RADIAL -> { // tinted vignette plus a light wash
					graphics.method_25293(class_10799.field_56883, VIGNETTE, 0, 0,
						0.0f, 0.0f, w, h, 256, 256, 256, 256,
						class_9848.method_71346(Math.min(1.0f, flash * 1.6f), rgb));
					graphics.method_25294(0, 0, w, h,
						class_9848.method_71346(flash * 0.25f, rgb));
				}
				case FxPayload.IMPACT_FRAME -> // heavy: a strong wash
					graphics.method_25294(0, 0, w, h,
						class_9848.method_71346(flash * 0.7f, rgb));
				default -> // normal: a plain tint
					graphics.method_25294(0, 0, w, h,
						class_9848.method_71346(flash, rgb));
			}
		}
		if (frameTicks > 0) {
			// The crack: a dark vignette and impact lines that grow outward as they fade.
			float k = frameTicks / (float) FRAME_TICKS;
			float grow = 1.0f + 0.3f * (1.0f - k);
			int cw = (int) (w * grow);
			int ch = (int) (h * grow);
			graphics.method_25293(class_10799.field_56883, VIGNETTE, 0, 0,
				0.0f, 0.0f, w, h, 256, 256, 256, 256,
				class_9848.method_71346(0.85f * k, 0));
			graphics.method_25293(class_10799.field_56883, LINES,
				(w - cw) / 2, (h - ch) / 2, 0.0f, 0.0f, cw, ch, 256, 256, 256, 256,
				class_9848.method_71346(Math.min(1.0f, 1.2f * k), 0xffffff));
		}
	}

	/**
	 * Camera rotation offset (degrees) for this frame as {yaw, pitch, roll},
	 * or null when there is no shake.
	 */
	public static float[] cameraOffset(float partial) {
		if (shakeTicks <= 0 || shake <= 0.0f) {
			return null;
		}
		// Subtracting partial lets the amplitude fall smoothly within a tick. With shake 1.0, 4 of
		// 8 ticks left and partial 0.5, k is 0.4375.
		float k = shake * (shakeTicks - partial) / Math.max(1, shakeTotal);
		// Ease each angle toward a fresh random target scaled by the remaining strength.
		shakeYaw = class_3532.method_16439(0.6f, shakeYaw, (RANDOM.method_43057() - 0.5f) * 2.0f * k * 2.2f);
		// Pitch and roll targets are narrower than yaw, at 1.6 and 1.2 against 2.2 times k.
		shakePitch = class_3532.method_16439(0.6f, shakePitch, (RANDOM.method_43057() - 0.5f) * 2.0f * k * 1.6f);
		shakeRoll = class_3532.method_16439(0.5f, shakeRoll, (RANDOM.method_43057() - 0.5f) * 2.0f * k * 1.2f);
		return new float[] {shakeYaw, shakePitch, shakeRoll};
	}
}
