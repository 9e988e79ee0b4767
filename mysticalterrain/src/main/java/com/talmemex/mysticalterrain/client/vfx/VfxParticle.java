package com.talmemex.mysticalterrain.client.vfx;

import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.boss.vfx.VfxOptions;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11944;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_3940;
import net.minecraft.class_3999;
import net.minecraft.class_4002;
import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_638;
import net.minecraft.class_9848;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One VFX particle. Extends the engine particle so movement, gravity and lifetime are the
 * vanilla ones; {@link #method_3074} draws a camera-facing or oriented textured quad tinted by
 * the spawn's color, scaled and faded by {@link VfxOptions#curve()}/{@link VfxOptions#fade()}.
 */
@Environment(EnvType.CLIENT)
public class VfxParticle extends class_3940 {

    /**
     * Render group for every VFX particle. method_74274 returns it, so all of them go through the
     * group registered in VfxClient.
     */
    public static final class_3999 GROUP = new class_3999("mysticalterrain:vfx");

    // ---- curve / fade selectors -------------------------------------------------------------
    private static final int LEGACY = 8, K_FLARE = 8, K_SLASH = 9, K_SMOKE = 10, K_GLINT = 11,
            K_OPEN = 12;
    private static final int F_RING = 8, F_FLARE = 9, F_SPARK = 10, F_EMBER = 11, F_SMOKE = 12,
            F_SHARD = 13, F_GLINT = 14, F_SHOCK = 15, F_SCORCH = 16;

    private final VfxParticles.Kind kind;
    private final class_4002 sprites;

    private final int mode, curve, fade, delay, life, variant;
    private final boolean additive, soft, mirror, lie, flutter;
    // Shard billboard tumble (radians/tick + the current live/lagged angle). 0 for every other look;
    // only the shard branch in method_3074 reads it.
    private final float tumble;
    /**
     * turn holds the live angle and oTurn the previous tick's, for interpolation in method_3074.
     */
    private float turn, oTurn;
    private final float half, yawDeg, pitchDeg, planeRoll, spin, curl, stretch, phase;
    private final float r0, g0, b0, r1, g1, b1;
    private final boolean shift;
    /** The beam/bolt offset to the far end ({@code sx,sy,sz}); only meaningful when {@code mode==6}. */
    private final double sx, sy, sz;
    /** Scratch quaternion for the orientation written on the render thread; never stored. */
    private final Quaternionf q = new Quaternionf();

    public VfxParticle(class_638 level, double x, double y, double z, double dx, double dy,
            double dz, VfxOptions o, VfxParticles.Kind kind, class_4002 sprites) {
        super(level, x, y, z, sprites.method_74304());
        this.kind = kind;
        this.sprites = sprites;
        // AUTO, CURVE_KIND and FADE_KIND are resolved to the kind's defaults here, once.
        this.mode = o.mode() == VfxOptions.AUTO ? autoMode(kind) : o.mode();
        this.curve = o.curve() == VfxOptions.CURVE_KIND ? kindCurve(kind) : o.curve();
        this.fade  = o.fade() == VfxOptions.FADE_KIND ? kindFade(kind) : o.fade();
        this.delay = Math.max(0, o.delay());
        // life is at least 2 ticks, and the delay counts toward the engine lifetime. A delay of 5
        // with a life of 20 gives 25 ticks in total.
        this.life = Math.max(2, o.life());
        this.field_3847 = delay + life;
        // Half-size is floored at 0.005, so a zero or negative scale still gives a drawable quad.
        this.half = Math.max(0.005F, o.scale() * 0.5F);
        this.field_17867 = half;
        this.yawDeg = o.yaw();
        this.pitchDeg = o.pitch();
        this.phase = this.field_3840.method_43057() * (float) (Math.PI * 2.0);
        // Shard colours are always lifted, so a dark tint stays visible.
        int c = kind == VfxParticles.Kind.SHARD ? lift(o.color()) : o.color();
        this.r0 = ((c >> 16) & 0xFF) / 255F;
        this.g0 = ((c >> 8) & 0xFF) / 255F;
        this.b0 = (c & 0xFF) / 255F;
        // A negative color2 means no colour shift, and the end colour then equals the start.
        this.shift = o.color2() >= 0;
        int c2 = shift ? (kind == VfxParticles.Kind.SHARD ? lift(o.color2()) : o.color2()) : c;
        this.r1 = ((c2 >> 16) & 0xFF) / 255F;
        this.g1 = ((c2 >> 8) & 0xFF) / 255F;
        this.b1 = (c2 & 0xFF) / 255F;
        this.method_74305(r0, g0, b0);

        // Integrated velocity, or -- for beam/bolt -- the offset to the far end. A beam does not
        // move; its streak is drawn from the anchor along sx/sy/sz instead.
        if (mode == VfxOptions.SPAN) {
            // For SPAN the velocity arguments become the fixed offset, and the particle does not
            // move.
            this.sx = dx; this.sy = dy; this.sz = dz;
            this.field_3850 = 0;
            this.field_3869 = 0;
            this.field_3852 = 0;
        } else {
            this.sz = 0; this.sy = 0; this.sx = 0;
            this.field_3852 = dx;
            this.field_3869 = dy;
            this.field_3850 = dz;
        }
        // World collision only where flagged, or by default for shards and sparks; never for beams.
        // NaN gravity/drag picks the kind's own default.
        this.field_3862 = mode != VfxOptions.SPAN
                && (o.has(VfxOptions.COLLIDE)
                    || (o.mode() == VfxOptions.AUTO
                        && (kind == VfxParticles.Kind.SHARD || kind == VfxParticles.Kind.SPARK)));
        this.field_3844 = Float.isNaN(o.gravity()) ? switch (kind) {
            case SPARK -> 0.55F; case SHARD -> 1.10F; case SMOKE -> -0.02F;
            case EMBER -> -0.04F; case DEBRIS -> 0.35F; default -> 0.0F;
        } : o.gravity();
        this.field_28786 = Float.isNaN(o.drag()) ? switch (kind) {
            case SPARK -> 0.90F; case SHARD -> 0.96F; case SMOKE, EMBER -> 0.94F;
            case DEBRIS -> 0.93F; default -> 1.0F;
        } : o.drag();
        // Free billboard spin so shards read as flying chips, not frozen cards.
        float s = o.spin();
        // 0 means the kind's default, so an explicit zero spin cannot be requested for shards,
        // smoke or debris.
        if (s == 0.0F) {
            s = switch (kind) {
                case SHARD -> (this.field_3840.method_43057() - 0.5F) * 0.8F;
                case SMOKE -> (this.field_3840.method_43057() - 0.5F) * 0.05F;
                case DEBRIS -> (this.field_3840.method_43057() - 0.5F) * 0.3F;
                default -> 0.0F;
            };
        }
        this.spin = s;
        this.curl = o.curl();
        this.stretch = o.stretch();
        this.mirror = o.has(VfxOptions.MIRROR);
        this.lie = o.has(VfxOptions.LIE);
        // roll is given in degrees. NaN means random for FACE and FLAT, and 0 for the other modes.
        float startRoll = o.roll();
        if (mode == VfxOptions.PLANE) {
            this.planeRoll = Float.isNaN(startRoll) ? 0F : startRoll;
            this.field_62637 = 0.0F; // roll rides the plane basis, not the quad angle
        } else {
            this.planeRoll = 0.0F;
            boolean anyAngle = mode == VfxOptions.FACE || mode == VfxOptions.FLAT;
            this.field_62637 = Float.isNaN(startRoll)
                    ? (anyAngle ? this.field_3840.method_43057() * (float) (Math.PI * 2.0) : 0F)
                    : startRoll * ((float) Math.PI / 180F);
        }
        // Previous starts equal to current, so the first frame does not interpolate from zero.
        this.field_62638 = this.field_62637;
        this.additive = kind.glow && VfxLayers.additiveUsable();
        this.soft = (kind == VfxParticles.Kind.SMOKE || kind == VfxParticles.Kind.SCORCH)
                && VfxLayers.softUsable();
        // Shard tumble is 0.18 plus a random share of 0.30 radians per tick, with a random sign.
        this.tumble = kind == VfxParticles.Kind.SHARD
                ? (0.18F + this.field_3840.method_43057() * 0.30F) * (this.field_3840.method_43056() ? 1 : -1)
                : 0.0F;
        this.turn = this.oTurn = this.field_3840.method_43057() * (float) (Math.PI * 2.0);
        // A requested variant is capped at the last one, and a negative one is picked at random.
        int v = o.variant() >= 0
                ? Math.min(o.variant(), kind.variants - 1)
                : this.field_3840.method_43048(kind.variants);
        // Smoke drives its frame by age, never by variant.
        this.variant = kind == VfxParticles.Kind.SMOKE ? 0 : v;
        // Side-sway for the light flakes; a falling bone stays a hard tumble, not a flutter.
        this.flutter = kind == VfxParticles.Kind.DEBRIS
                && this.variant != Vfx.Debris.BONE.ordinal();

        // Which sprite this kind samples: smoke by age, a glowing kind that is not drawn additive
        // from the second half of its strip, the rest by variant.
        if (kind == VfxParticles.Kind.SMOKE) {
            this.method_74307(sprites.method_18138(0, life));
        } else {
            // Glow kinds hold twice their variants in the strip. With 3 variants, variant 1 drawn
            // without the additive layer uses index 4 of 6, passed as (4, 5).
            int count = kind.glow ? kind.variants * 2 : kind.variants;
            int idx = kind.glow && !additive ? variant + kind.variants : variant;
            this.method_74307(count <= 1 ? sprites.method_74304() : sprites.method_18138(idx, count - 1));
        }
    }

    /**
     * Raise a dark colour so its brightest channel reaches {@link #LIFT}, preserving hue and
     * only ever gaining brightness -- a brighter tint passes through untouched.
     */
    private static final int LIFT = 107;

    /**
     * Example: 0x203040 has a brightest channel of 64, so 43 is added to each channel, giving
     * 0x4B5B6B. The result never carries bits above the low 24.
     */
    private static int lift(int c) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        int add = LIFT - Math.max(r, Math.max(g, b));
        if (add <= 0) return c & 0xFFFFFF;
        return ((r + add) << 16) | ((g + add) << 8) | (b + add);
    }

    /** The default orientation for a look the caller left on auto. */
    private static int autoMode(VfxParticles.Kind kind) {
        return switch (kind) {
            case RING, SHOCK, RUNE, CRACK, SCORCH, TELEGRAPH -> VfxOptions.FLAT;
            // 8 is the slash look, drawn by case 8 in method_3074. Both places must keep the same
            // value.
            case SLASH -> 8;
            case BEAM, BOLT -> VfxOptions.SPAN;
            default -> VfxOptions.FACE;
        };
    }

    private static int kindCurve(VfxParticles.Kind kind) {
        return switch (kind) {
            case SPARK -> VfxOptions.SHRINK;
            case SMOKE -> K_SMOKE;
            case RING, SHOCK -> VfxOptions.EXPAND;
            case RUNE, CRACK, HEX -> K_OPEN;
            case SLASH -> K_SLASH;
            case FLARE -> K_FLARE;
            case GLINT -> K_GLINT;
            case WISP -> VfxOptions.PULSE;
            default -> VfxOptions.CONST;
        };
    }

    private static int kindFade(VfxParticles.Kind kind) {
        return switch (kind) {
            case SPARK -> F_SPARK;
            case SHARD -> F_SHARD;
            case SMOKE -> F_SMOKE;
            case EMBER -> F_EMBER;
            // Landing decals hold, then vanish.
            case DEBRIS, CRACK -> VfxOptions.FADE_LATE;
            case RING -> F_RING;
            case SHOCK -> F_SHOCK;
            case RUNE, WISP, HEX -> VfxOptions.FADE_IN_OUT;
            case SCORCH -> F_SCORCH;
            case TELEGRAPH -> VfxOptions.FADE_HOLD;
            case SLASH, BEAM -> VfxOptions.FADE_OUT;
            case BOLT -> VfxOptions.FADE_FLICKER;
            case FLARE -> F_FLARE;
            case GLINT -> F_GLINT;
            default -> VfxOptions.FADE_OUT;
        };
    }

    // ---- per-tick ---------------------------------------------------------------------------

    @Override
    public void method_3070() {
        // While delayed, the tick counter advances and the previous values are pinned to the
        // current ones, so nothing drifts when the particle appears. No physics runs, and
        // visible() and method_3074 skip it until then.
        if (this.field_3866 < this.delay) {
            this.field_3866++;
            this.field_3858 = this.field_3874;
            this.field_3838 = this.field_3854;
            this.field_3856 = this.field_3871;
            this.field_62638 = this.field_62637;
            this.oTurn = this.turn;
            return;
        }
        // Curl = rotate the horizontal velocity about +Y each tick, so the path arcs sideways.
        if (this.curl != 0.0F) {
            // Turning by curl radians each tick keeps the horizontal speed unchanged; only the
            // direction turns.
            float c = class_3532.method_15362(this.curl);
            float s = class_3532.method_15374(this.curl);
            double nx = this.field_3852 * c - this.field_3850 * s;
            this.field_3850 = this.field_3852 * s + this.field_3850 * c;
            this.field_3852 = nx;
        }
        // Soft side-sway BEFORE the integrator so it carries the drift forward; skipped once
        // grounded so a resting flake lies still.
        if (this.flutter && !this.field_3845) {
            float w = 0.0040F;
            // Adds at most 0.004 per tick on each axis. phase keeps separate flakes out of step.
            this.field_3852 += w * class_3532.method_15374(this.field_3866 * 0.25F + this.phase);
            this.field_3850 += w * class_3532.method_15362(this.field_3866 * 0.21F + this.phase);
        }
        // Snapshot the previous roll and tumble for the render-side interpolation.
        this.field_62638 = this.field_62637;
        this.oTurn = this.turn;
        super.method_3070();
        // A grounded shard stops spinning and tumbling.
        if (!(this.kind == VfxParticles.Kind.SHARD && this.field_3845)) {
            this.field_62637 += this.spin;
            this.turn += this.tumble;
        }
        // Rock an airborne flake a little around its spin.
        if (this.flutter && !this.field_3845) {
            this.field_62637 += 0.06F * class_3532.method_15374(this.field_3866 * 0.30F + this.phase);
        }
        // A smoke puff steps through its frames along its life.
        if (this.kind == VfxParticles.Kind.SMOKE && !this.field_3843) {
            // The frame index is the ticks since the delay ended, capped at life.
            this.method_74307(this.sprites.method_18138(Math.min(this.field_3866 - this.delay, this.life),
                    this.life));
        }
    }

    /** Size multiplier for the selected curve at life fraction {@code t} ({@code time} in ticks). */
    private float size(float t, float time) {
        return switch (curve) {
            // GROW starts at 0.2 and EXPAND at 0.15; both reach 1.0 at t = 1.
            case VfxOptions.GROW -> 0.2F + 0.8F * (1 - (1 - t) * (1 - t));
            case VfxOptions.SHRINK -> 1.0F - t;
            case VfxOptions.PULSE -> 1.0F + 0.12F * class_3532.method_15374(time * 0.45F + phase);
            // POP rises to 1.15 by t = 0.12, then settles to 1.0 by t = 0.32.
            case VfxOptions.POP -> t < 0.12F ? 1.15F * t / 0.12F : 1.15F - 0.15F * Math.min(1F, (t - 0.12F) / 0.20F);
            case VfxOptions.EXPAND -> 0.15F + 0.85F * (1 - (1 - t) * (1 - t) * (1 - t));
            case VfxOptions.LINEAR -> t;
            case K_FLARE -> 0.55F + 0.45F * Math.min(1F, t / 0.15F);
            case K_SLASH -> 0.70F + 0.30F * (1 - (1 - t) * (1 - t));
            case K_SMOKE -> 0.7F + 0.8F * t;
            // This is zero at t = 0, peaks near t = 0.45, and is zero from about t = 0.91 on.
            case K_GLINT -> (float) Math.pow(Math.max(0.0F, class_3532.method_15374((float) Math.PI * Math.min(1F, t * 1.1F))), 0.7);
            // Opens from 0.6 to 1.0 over the first tenth of life, then holds.
            case K_OPEN -> t < 0.10F ? 0.6F + 0.4F * (1 - (1 - t / 0.10F) * (1 - t / 0.10F)) : 1.0F;
            default -> 1.0F;
        };
    }

    /** Brightness multiplier for the selected fade at life fraction {@code t} ({@code time} in ticks). */
    private float bright(float t, float time) {
        return switch (fade) {
            case VfxOptions.FADE_OUT -> 1.0F - t;
            // Holds full brightness until t = 0.7, then falls linearly to 0.
            case VfxOptions.FADE_LATE -> t < 0.7F ? 1.0F : (1 - t) / 0.3F;
            // Ramps in over the first 12% of life and out over the last 30%.
            case VfxOptions.FADE_IN_OUT -> Math.min(1F, t / 0.12F) * Math.min(1F, (1F - t) / 0.30F);
            // The flicker term stays between 0.1 and 1.0 before the falloff factor is applied.
            case VfxOptions.FADE_FLICKER -> (0.55F + 0.45F * class_3532.method_15374(time * 2.3F + phase)
                    * class_3532.method_15362(time * 0.9F)) * class_3532.method_15355(1F - t);
            case VfxOptions.FADE_HOLD -> Math.min(1F, t / 0.10F);
            case F_RING -> (1F - t) * (1F - t);
            case F_FLARE -> t < 0.15F ? 1.0F : (1F - t) / 0.85F;
            case F_SPARK -> 1.0F - t * t;
            // Full until about t = 1/3, then falls. half * 80 puts particles of different sizes
            // out of step.
            case F_EMBER -> Math.min(1F, (1F - t) * 1.5F)
                    * (0.65F + 0.35F * class_3532.method_15374(time * 0.9F + half * 80F));
            // Peaks at about 0.46 at t = 1/6 and never exceeds 0.55.
            case F_SMOKE -> 0.55F * (1F - t) * Math.min(1F, t * 6F);
            case F_SHARD -> t > 0.8F ? (1F - t) / 0.2F : 1.0F;
            case F_GLINT -> 1.0F - t * t * t;
            case F_SHOCK -> (float) Math.pow(1F - t, 1.5);
            case F_SCORCH -> 0.85F * (t < 0.6F ? 1.0F : (1F - t) / 0.4F);
            default -> 1.0F;
        };
    }

    // ---- render -----------------------------------------------------------------------------

    /**
     * Frustum test against the quad's actual footprint: a beam's whole length, and a
     * velocity-stretched streak's extra reach.
     */
    boolean visible(class_4604 frustum) {
        if (this.field_3866 < this.delay) return false;
        // Padding on the bounds: a half of 0.5 gives a 0.9 radius.
        double r = this.half * 1.3 + 0.25;
        if (mode == VfxOptions.SPAN) {
            return frustum.method_23093(new class_238(
                    field_3874, field_3854, field_3871,
                    field_3874 + sx, field_3854 + sy, field_3871 + sz).method_1014(r));
        }
        // A velocity-stretched quad (mode 5) grows with |v|, so the bounds must grow with it or a
        // long streak pops out at the edge of the view.
        if (mode == VfxOptions.STREAK) r += Math.sqrt(field_3852 * field_3852
                + field_3869 * field_3869 + field_3850 * field_3850) * this.stretch;
        return frustum.method_23093(new class_238(
                field_3874 - r, field_3854 - r, field_3871 - r,
                field_3874 + r, field_3854 + r, field_3871 + r));
    }

    public void method_3074(class_11944 state, class_4184 camera, float partial) {
        if (this.field_3866 < this.delay) return;
        float time = (this.field_3866 - this.delay) + partial; // ticks into its active life
        float t = class_3532.method_15363(time / this.life, 0.0F, 1.0F);
        // Clamp every fade: some curves overshoot 1 or dip below 0.
        float b = class_3532.method_15363(this.bright(t, time), 0.0F, 1.0F);
        if (b <= 0.004F) return;

        class_243 cam = camera.method_71156();
        // Positions are relative to the camera. quad() and alongAxis() rely on the camera sitting
        // at the origin.
        float px = (float) (class_3532.method_16436(partial, this.field_3858, this.field_3874) - cam.field_1352);
        float py = (float) (class_3532.method_16436(partial, this.field_3838, this.field_3854) - cam.field_1351);
        float pz = (float) (class_3532.method_16436(partial, this.field_3856, this.field_3871) - cam.field_1350);

        float c = this.size(t, time);
        float size = this.half * c;
        // Smoke fades out near the camera; shards and debris shrink instead so a flake never
        // covers the view.
        if (kind == VfxParticles.Kind.SMOKE || kind == VfxParticles.Kind.SHARD || kind == VfxParticles.Kind.DEBRIS) {
            float dist = class_3532.method_15355(px * px + py * py + pz * pz);
            if (kind == VfxParticles.Kind.SMOKE) {
                // Smoke is invisible within 0.3 blocks and reaches full strength at 1.1 + size.
                // With a size of 0.5, that is 1.6 blocks.
                b *= class_3532.method_15363((dist - 0.3F) / (0.8F + size), 0.0F, 1.0F);
                if (b <= 0.004F) return;
            } else {
                if (dist < 0.3F) return; // never let a shard blot out the screen
                // Half-size is capped at 7% of the distance, so at 2 blocks it is at most 0.14.
                size = Math.min(size, dist * 0.07F);
            }
        }
        float r = r0, g = g0, bl = b0;
        if (shift) {
            // The colour shift completes at 60% of life.
            float k = Math.min(1F, t / 0.6F);
            r = class_3532.method_16439(k, r0, r1);
            g = class_3532.method_16439(k, g0, g1);
            bl = class_3532.method_16439(k, b0, b1);
        }
        int color;
        if (!kind.glow) {
            // Solid matter: the fade goes into alpha.
            color = class_9848.method_61318(b, r, g, bl);
        } else if (additive) {
            // Additive: the fade darkens the colour itself.
            color = class_9848.method_61318(1F, r * b, g * b, bl * b);
        } else {
            // Glow without the additive layer: keep the hue at full strength, renormalised by its
            // brightest channel, and put the fade and that channel's level into alpha.
            float m = Math.max(r, Math.max(g, bl));
            if (m < 0.004F) return;
            // Example: (0.5, 0.25, 0) becomes (1, 0.5, 0) with an alpha of 0.5 times b.
            color = class_9848.method_61318(b * Math.min(1F, m), r / m, g / m, bl / m);
        }
        int light = this.method_3068(partial);

        // Roll eased between the previous and live tick so a spinning quad doesn't step per tick.
        float ang = class_3532.method_16439(partial, this.field_62638, this.field_62637);

        // Shards billboard with a tumble: the quad's height follows cos(turn), clamped above zero,
        // and the texture flips vertically while the back is showing.
        if (kind == VfxParticles.Kind.SHARD && mode == VfxOptions.FACE) {
            // Height never drops below a quarter of the width, so an edge-on shard stays visible.
            // A negative cosine means the back is showing, so the texture flips.
            float across = class_3532.method_15362(class_3532.method_16439(partial, this.oTurn, this.turn));
            q.set(camera.method_23767());
            if (ang != 0.0F) q.rotateZ(ang);
            this.quad(state, q, px, py, pz, size, size * Math.max(0.25F, Math.abs(across)), color, light, false, across < 0.0F);
            return;
        }

        switch (mode) {
            case VfxOptions.FLAT -> { // ground decals: flat on the floor, turned by yaw and roll
                q.rotationY((float) Math.PI - yawDeg * (float) (Math.PI / 180) - ang)
                        .rotateX(-((float) Math.PI / 2F));
                this.quad(state, q, px, py, pz, size, size, color, light, true);
            }
            case VfxOptions.FACING -> { // faces along the yaw/pitch direction
                facing(q, yawDeg, pitchDeg);
                if (ang != 0.0F) q.rotateZ(ang);
                this.quad(state, q, px, py, pz, size, size, color, light, true);
            }
            case VfxOptions.PLANE -> { // a set plane, turned by its own roll
                plane(q, yawDeg, pitchDeg, planeRoll);
                if (ang != 0.0F) q.rotateZ(ang);
                this.quad(state, q, px, py, pz, size, size, color, light, true);
            }
            case VfxOptions.STREAK -> { // elongated along its own motion
                float speed = (float) Math.sqrt(field_3852 * field_3852 + field_3869 * field_3869
                        + field_3850 * field_3850);
                // Near-zero speed gives no direction, so this falls back to a camera-facing quad
                // instead of dividing by it.
                if (speed < 1.0e-3F) { faceCamera(state, camera, px, py, pz, size, ang, color, light); return; }
                Vector3f axis = new Vector3f((float) field_3852, (float) field_3869, (float) field_3850)
                        .div(speed);
                // Example: size 0.1, speed 0.5 and stretch 2 give halfLen 0.6 and back 0.5. The
                // centre then sits 0.5 behind the particle and the front end 0.1 ahead of it.
                float halfLen = size + speed * stretch * 0.5F;
                // The head stays at the particle; the extra length trails behind it.
                float back = halfLen - size;
                float cx = px - axis.x * back, cy = py - axis.y * back, cz = pz - axis.z * back;
                alongAxis(q, axis, cx, cy, cz);
                quad(state, q, cx, cy, cz, halfLen, size, color, light, false);
            }
            case VfxOptions.SPAN -> { // a streak from the anchor along sx/sy/sz
                float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
                // Width uses half, not the curved size; the size curve drives only the length.
                if (len < 1.0e-3F) { faceCamera(state, camera, px, py, pz, half, ang, color, light); return; }
                Vector3f axis = new Vector3f((float) sx, (float) sy, (float) sz).div(len);
                float halfLen = len * c * 0.5F; // c = the size curve
                // The centre is placed half the length out, so the streak starts at the anchor.
                float cx = px + axis.x * halfLen, cy = py + axis.y * halfLen, cz = pz + axis.z * halfLen;
                if (lie && lying(q, axis)) {
                    quad(state, q, cx, cy, cz, halfLen, half, color, light, true);
                } else {
                    alongAxis(q, axis, cx, cy, cz);
                    quad(state, q, cx, cy, cz, halfLen, half, color, light, false);
                }
            }
            case VfxOptions.UPRIGHT -> { // upright billboard: only the camera's yaw
                Quaternionf cr = camera.method_23767();
                // With no yaw component left (looking straight up or down) use the full rotation.
                if (cr.y * cr.y + cr.w * cr.w < 1.0e-6F) {
                    q.set(cr);
                } else {
                    // Keeping only the y and w components leaves a rotation about Y alone.
                    q.set(0.0F, cr.y, 0.0F, cr.w).normalize();
                }
                if (ang != 0.0F) q.rotateZ(ang);
                this.quad(state, q, px, py, pz, size, size, color, light, false);
            }
            case 8 -> { // slash: turned by yaw, tilted back from upright
                q.rotationY(-yawDeg * (float) (Math.PI / 180)).rotateX(-1.2207963F);
                this.quad(state, q, px, py, pz, size, size, color, light, true);
            }
            default -> this.faceCamera(state, camera, px, py, pz, size, ang, color, light);
        }
    }

    /** Camera-facing quad with an in-plane roll, at a camera-relative point. */
    private void faceCamera(class_11944 state, class_4184 camera, float x, float y, float z,
            float size, float ang, int color, int light) {
        q.set(camera.method_23767());
        if (ang != 0.0F) q.rotateZ(ang);
        this.quad(state, q, x, y, z, size, size, color, light, false);
    }

    /** Emit one quad centred at {@code (x,y,z)}, oriented by the unit quaternion {@code q}, of
     *  half-extent {@code halfLen} along its local +X and {@code halfWid} along its local +Y. For a
     *  camera-facing particle pass halfLen==halfWid. */
    private void quad(class_11944 state, Quaternionf q, float x, float y, float z,
            float halfLen, float halfWid, int color, int light, boolean twoSided) {
        this.quad(state, q, x, y, z, halfLen, halfWid, color, light, twoSided, false);
    }

    private void quad(class_11944 state, Quaternionf q, float x, float y, float z,
            float halfLen, float halfWid, int color, int light, boolean twoSided, boolean flipV) {
        // Degenerate extents draw nothing, and halfWid must be positive for the ratio below.
        if (halfLen <= 0.0001F || halfWid <= 0.0001F) return;
        boolean flipU = mirror;
        // A two-sided plane seen from behind is turned to face the camera, mirroring the texture
        // so it still reads the same way. Additive and soft layers skip this.
        if (twoSided && !additive && !soft) {
            Vector3f n = q.transform(new Vector3f(0, 0, 1));
            // (-x, -y, -z) points toward the camera. This mutates q, so every caller must set q
            // fresh before each quad.
            if (n.x * -x + n.y * -y + n.z * -z < 0) {
                q.rotateY((float) Math.PI);
                flipU = !flipU;
            }
        }
        // The length/width ratio is carried in the quaternion's scale.
        float k = (float) Math.sqrt(halfLen / halfWid);
        float u0 = method_18133();
        float u1 = method_18134();
        if (flipU) {
            float tmp = u0;
            u0 = u1;
            u1 = tmp;
        }
        float v0 = flipV ? method_18136() : method_18135();
        float v1 = flipV ? method_18135() : method_18136();
        state.method_74323(method_74255(), x, y, z, q.x * k, q.y * k, q.z * k, q.w * k,
                halfWid, u0, u1, v0, v1, color, light);
    }

    /** Orient a streak along {@code axis}, turning its flat side toward the camera. */
    private static void alongAxis(Quaternionf q, Vector3f axis, float cx, float cy, float cz) {
        Vector3f toCam = new Vector3f(-cx, -cy, -cz);
        Vector3f y = new Vector3f(toCam).cross(axis);
        // Uses world Y unless |axis.y| is at least 0.9 (within about 26 degrees of vertical), in
        // which case it uses world X.
        if (y.lengthSquared() < 1.0e-6F) {
            // The camera looks straight along the streak; pick the width from a world axis instead.
            y.set(Math.abs(axis.y) < 0.90F ? 0F : 1F, Math.abs(axis.y) < 0.90F ? 1F : 0F, 0F)
                    .cross(axis);
        }
        y.normalize();
        Vector3f z = new Vector3f(axis).cross(y);
        basis(q, axis, y, z);
    }

    /** Lay a streak flat with its face up; returns false when the axis is (near) vertical. */
    private static boolean lying(Quaternionf q, Vector3f axis) {
        // World up with its component along the axis removed.
        Vector3f n = new Vector3f(-axis.x * axis.y, 1 - axis.y * axis.y, -axis.z * axis.y);
        // A vertical axis leaves nothing of world up, and the caller then falls back to alongAxis.
        if (n.lengthSquared() < 1.0e-4F) return false;
        n.normalize();
        Vector3f y = new Vector3f(n).cross(axis);
        basis(q, axis, y, n);
        return true;
    }

    /** Turn the quad's normal along a yaw/pitch direction, keeping it upright where possible. */
    private static void facing(Quaternionf q, float yawDeg, float pitchDeg) {
        float yr = yawDeg * (float) (Math.PI / 180);
        float pr = pitchDeg * (float) (Math.PI / 180);
        float cp = class_3532.method_15362(pr);
        // Yaw 0 and pitch 0 give +Z, yaw 90 gives -X, and pitch 90 gives -Y.
        Vector3f n = new Vector3f(-class_3532.method_15374(yr) * cp,
                -class_3532.method_15374(pr),
                class_3532.method_15362(yr) * cp);
        // World up projected onto the plane; looking straight up or down, use the yaw direction.
        Vector3f y = new Vector3f(-n.x * n.y, 1 - n.y * n.y, -n.z * n.y);
        if (y.lengthSquared() < 1.0e-4F) y.set(-class_3532.method_15374(yr), 0F,
                class_3532.method_15362(yr));
        y.normalize();
        Vector3f x = new Vector3f(y).cross(n);
        basis(q, x, y, n);
    }

    /** A plane whose +Y follows the yaw/pitch direction, turned by {@code rollDeg}. */
    private static void plane(Quaternionf q, float yawDeg, float pitchDeg, float rollDeg) {
        float yr = yawDeg * (float) (Math.PI / 180);
        float pr = pitchDeg * (float) (Math.PI / 180);
        float cp = class_3532.method_15362(pr);
        Vector3f f = new Vector3f(-class_3532.method_15374(yr) * cp,
                -class_3532.method_15374(pr),
                class_3532.method_15362(yr) * cp);
        // right is perpendicular to f at any pitch, so up and n come out at unit length without
        // renormalising.
        Vector3f right = new Vector3f(-class_3532.method_15362(yr), 0F,
                -class_3532.method_15374(yr));
        Vector3f up = new Vector3f(right).cross(f);
        float rr = rollDeg * (float) (Math.PI / 180);
        Vector3f x = right.mul(class_3532.method_15362(rr))
                .add(up.mul(class_3532.method_15374(rr))).normalize();
        Vector3f n = new Vector3f(x).cross(f);
        basis(q, x, f, n);
    }

    /** Store an orthonormal basis (the matrix columns) as a quaternion. */
    private static void basis(Quaternionf q, Vector3f x, Vector3f y, Vector3f z) {
        // The three vectors must be unit length and mutually perpendicular; every caller builds
        // them that way.
        q.setFromNormalized(new Matrix3f(x, y, z));
    }

    public class_3999 method_74274() {
        return GROUP;
    }

    protected class_3940.class_11941 method_74255() {
        if (additive) return VfxLayers.additive();
        return soft ? VfxLayers.soft() : class_3940.class_11941.field_62641;
    }

    @Override
    protected int method_3068(float partial) {
        // Glowing kinds are drawn at full brightness.
        return kind.glow ? 15728880 : super.method_3068(partial);
    }
}
