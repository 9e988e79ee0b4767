package com.talmemex.mysticalterrain.client.vfx;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.vfx.FxPayload;
import com.talmemex.mysticalterrain.boss.vfx.VfxOptions;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleFactoryRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_2396;
import net.minecraft.class_3532;

/**
 * Client side of the visual effects.
 *
 * <p>Particles: factories build {@link VfxParticle}s from each particle type.
 * Shake/flash arrive as {@link FxPayload}s; the shake is applied by nudging the
 * camera rotation in {@link #cameraOffset}, the flash is a short fading
 * full-screen hud overlay.</p>
 */
@Environment(EnvType.CLIENT)
public final class VfxClient {

    private static float shake;
    private static int shakeTicks, shakeTotal;
    private static int flashColor;
    private static float flash;
    private static float shakeYaw, shakePitch; // smoothed offsets (degrees)

    private VfxClient() {
    }

    public static void register() {
        for (Map.Entry<VfxParticles.Kind, class_2396<VfxOptions>> e : VfxParticles.TYPES.entrySet()) {
            VfxParticles.Kind kind = e.getKey();
            ParticleFactoryRegistry.getInstance().register(e.getValue(),
                    sprites -> (opts, level, x, y, z, dx, dy, dz, r) ->
                            new VfxParticle(level, x, y, z, dx, dy, dz, opts, kind, sprites));
        }

        ClientPlayNetworking.registerGlobalReceiver(FxPayload.TYPE, (payload, ctx) -> {
            // only start a new shake when it is at least as strong as what remains of the current one
            if (payload.shake() > 0 && payload.shake() >= shake * ((float) shakeTicks / Math.max(1, shakeTotal))) {
                shake = Math.min(2.0F, payload.shake());
                shakeTicks = shakeTotal = payload.shakeTicks();
            }
            if (payload.flash() > 0 && payload.flash() >= flash) {
                flash = Math.min(0.8F, payload.flash());
                flashColor = payload.flashColor();
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (shakeTicks > 0) shakeTicks--;
            flash = Math.max(0F, flash - 0.06F);
        });

        HudElementRegistry.addLast(MysticalTerrain.id("impact_flash"), (graphics, tickCounter) -> {
            if (flash > 0.01F) {
                int a = (int) (flash * 255) << 24;
                graphics.method_25294(0, 0, graphics.method_51421(), graphics.method_51443(), a | (flashColor & 0x00FFFFFF));
            }
        });
    }

    /** Yaw,pitch (degrees) the camera should be nudged by, or {@code null} for none. */
    public static float[] cameraOffset(float partial) {
        if (shakeTicks <= 0 || shake <= 0) return null;
        float decay = (shakeTicks - partial) / Math.max(1, shakeTotal);
        float mag = shake * decay;
        // Each call eases the offsets toward a fresh random target scaled by the decaying strength.
        shakeYaw = class_3532.method_16439(0.6F, shakeYaw, (RANDOM.method_43057() - 0.5F) * 2F * mag * 2.2F);
        shakePitch = class_3532.method_16439(0.6F, shakePitch, (RANDOM.method_43057() - 0.5F) * 2F * mag * 1.6F);
        return new float[]{shakeYaw, shakePitch};
    }

    private static final net.minecraft.class_5819 RANDOM = net.minecraft.class_5819.method_43047();
}
