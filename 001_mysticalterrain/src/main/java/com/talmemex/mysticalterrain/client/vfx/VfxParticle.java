package com.talmemex.mysticalterrain.client.vfx;

import com.talmemex.mysticalterrain.boss.vfx.VfxOptions;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11944;
import net.minecraft.class_3532;
import net.minecraft.class_3940;
import net.minecraft.class_4002;
import net.minecraft.class_4184;
import net.minecraft.class_638;

import org.joml.Quaternionf;

/**
 * One particle of a {@link VfxParticles.Kind}. Glowing kinds use the {@link VfxLayers}
 * additive layer when it is usable; {@code SMOKE} and {@code SHARD} stay on the
 * translucent layer. See {@link #glows()}.
 */
@Environment(EnvType.CLIENT)
public class VfxParticle extends class_3940 {

    private final VfxParticles.Kind kind;
    private final class_4002 sprites;
    private final float baseSize;
    private final float yawDeg;
    private final float spin;
    private final float baseR, baseG, baseB; // full-bright tint, re-applied each frame for fading
    private final boolean additive;          // mode picked once from Iris + glows()

    public VfxParticle(class_638 level, double x, double y, double z, double dx, double dy, double dz,
                       VfxOptions o, VfxParticles.Kind kind, class_4002 sprites) {
        super(level, x, y, z, dx, dy, dz, sprites.method_74304());
        this.kind = kind;
        this.sprites = sprites;
        this.field_3852 = dx;
        this.field_3869 = dy;
        this.field_3850 = dz;
        this.field_3847 = Math.max(2, o.life());
        this.baseSize = o.scale();
        this.yawDeg = o.yaw();
        this.field_17867 = o.scale() * 0.5F;

        int rgb = o.color();
        this.baseR = ((rgb >> 16) & 0xFF) / 255F;
        this.baseG = ((rgb >> 8) & 0xFF) / 255F;
        this.baseB = (rgb & 0xFF) / 255F;
        method_74305(baseR, baseG, baseB);

        this.field_3862 = kind == VfxParticles.Kind.SHARD || kind == VfxParticles.Kind.SPARK; // collide with blocks
        this.field_3844 = switch (kind) {
            case SPARK -> 0.55F;
            case SHARD -> 1.1F;
            case SMOKE -> -0.02F;
            case EMBER -> -0.04F;
            default -> 0.0F;
        };
        this.field_28786 = switch (kind) {
            case SPARK -> 0.90F;
            case SHARD -> 0.96F;
            case SMOKE, EMBER -> 0.94F;
            default -> 1.0F;
        };
        this.spin = kind == VfxParticles.Kind.SHARD ? (field_3840.method_43057() - 0.5F) * 0.8F
                : kind == VfxParticles.Kind.SMOKE ? (field_3840.method_43057() - 0.5F) * 0.05F : 0.0F;
        this.field_62637 = this.field_62638 = field_3840.method_43057() * (float) (Math.PI * 2);
        // Additive glow chosen once: only need it for glowing kinds, and only when Iris isn't
        // active. Otherwise every particle stays on the vanilla translucent path.
        this.additive = glows() && VfxLayers.additiveUsable();

        if (glows()) {
            // The sprite set holds the additive variants first, then the translucent ones;
            // FLARE has two variants of each, the other glowing kinds one.
            int variants = kind == VfxParticles.Kind.FLARE ? 2 : 1;
            int idx = field_3840.method_43048(variants) + (additive ? 0 : variants);
            method_74307(sprites.method_18138(idx, variants * 2 - 1));
        } else {
            method_74306(sprites);
        }
    }

    @Override
    public void method_3070() {
        super.method_3070();
        field_62638 = field_62637;
        field_62637 += spin;
        float t = field_3866 / (float) field_3847; // 0 -> 1

        switch (kind) {
            case SPARK -> {
                field_17867 = baseSize * 0.5F * (1F - t);
                fade(1F - t * t);
            }
            case SHARD -> {
                fade(t > 0.8F ? (1F - t) / 0.2F : 1F); // hold, then drop in the last 20%
            }
            case SMOKE -> {
                field_17867 = baseSize * 0.5F * (0.7F + 0.8F * t);
                fade(0.55F * (1F - t) * Math.min(1F, t * 6F));
            }
            case EMBER -> {
                float flicker = 0.65F + 0.35F * class_3532.method_15374(field_3866 * 0.9F + baseSize * 40F);
                fade(Math.min(1F, (1F - t) * 1.5F) * flicker);
            }
            case RING -> {
                // expands quickly from a small band, then fades
                float e = 1F - (1F - t) * (1F - t) * (1F - t);
                field_17867 = baseSize * 0.5F * (0.15F + 0.85F * e);
                fade((1F - t) * (1F - t));
            }
            case FLARE -> {
                // quick burst, then a steady fade
                float pop = t < 0.15F ? t / 0.15F : 1F;
                field_17867 = baseSize * 0.5F * (0.55F + 0.45F * pop);
                fade(t < 0.15F ? 1F : (1F - t) / 0.85F);
            }
            case SLASH -> {
                // a swipe-arc that grows slightly and fades
                float e = 1F - (1F - t) * (1F - t);
                field_17867 = baseSize * 0.5F * (0.7F + 0.3F * e);
                fade(1F - t);
            }
        }
        if (!glows()) method_74306(sprites);
    }

    /**
     * On the additive (glow) layer fade by scaling the tint with alpha kept at 1;
     * otherwise fade the alpha for a soft-translucency fade.
     */
    private void fade(float a) {
        a = Math.max(0F, Math.min(1F, a));
        if (additive) {
            method_74305(baseR * a, baseG * a, baseB * a);
            method_74308(1F);
        } else {
            method_74308(a);
        }
    }

    /** Kinds drawn as glowing, full-bright sprites. */
    private boolean glows() {
        return kind != VfxParticles.Kind.SMOKE && kind != VfxParticles.Kind.SHARD;
    }

    @Override
    public void method_3074(class_11944 queue, class_4184 camera, float tickProgress) {
        if (kind == VfxParticles.Kind.RING) {
            Quaternionf q = new Quaternionf().rotationX((float) (-Math.PI / 2)); // lie flat
            method_60373(queue, camera, q, tickProgress);
        } else if (kind == VfxParticles.Kind.SLASH) {
            // turn to the given yaw and tilt back
            Quaternionf q = new Quaternionf()
                    .rotationY((float) Math.toRadians(-yawDeg))
                    .rotateX(-1.2207963F);
            method_60373(queue, camera, q, tickProgress);
        } else {
            super.method_3074(queue, camera, tickProgress);
        }
    }

    @Override
    protected class_3940.class_11941 method_74255() {
        return additive ? VfxLayers.additive() : class_3940.class_11941.field_62641;
    }

    @Override
    protected int method_3068(float tickProgress) {
        // Glowing kinds render full-bright; smoke and shards use normal lighting.
        return kind == VfxParticles.Kind.SMOKE || kind == VfxParticles.Kind.SHARD
                ? super.method_3068(tickProgress) : (15 << 20) | (15 << 4);
    }
}
