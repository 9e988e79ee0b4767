package com.talmemex.mysticalterrain.boss.vfx;

import com.talmemex.mysticalterrain.MysticalTerrain;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * The carrier for every composite skill effect: a shape (an {@link Effect} id), up to
 * {@link #MAX_POINTS} world-space anchor points, up to {@link #MAX_ARGS} scalar arguments, the
 * colours and debris of a {@link Vfx.Palette}, and a seed.
 * <p>
 * The first point is written as absolute doubles; the others as float offsets from it.
 */
public record VfxCastPayload(VfxCastPayload.Effect effect, List<class_243> points, float[] args,
                             int core, int glow, int smoke, int debris, int seed) implements class_8710 {

    /**
     * The writer sends at most this many points and the reader accepts at most this many. Extra
     * points are dropped on write.
     */
    public static final int MAX_POINTS = 32;
    public static final int MAX_ARGS = 16;

    /**
     * The composite shapes, referenced by ordinal in the packet, so their order is part of
     * the wire format.
     */
    public enum Effect {
        /**
         * New shapes go at the end, because ordinals are sent in the packet.
         */
        SPARKS, EMBERS, SMOKE, SHARDS, IMPACT, SHOCKWAVE, BEAM, GATHER, PILLAR, EXPLOSION,
        AURA, TRAIL, SWING, TELEGRAPH_CIRCLE, TELEGRAPH_LINE, TELEGRAPH_CONE,
        LIGHTNING, CHAIN_LIGHTNING, VORTEX, NOVA, RUNE_CIRCLE, CHARGE_UP,
        METEOR_TRAIL, GROUND_CRACK, HEAVY_IMPACT, SHIELD_BUBBLE, WARD, DASH_TRAIL, AURA_RING, WISPS, SLASH_ARC, CLAW,
        /** Debris of a {@link Vfx.Debris} kind. */
        DEBRIS,
        /** A sparkle at a point. */
        GLINT,
        /** Fast streaks along a direction. */
        STREAKS
    }

    public static final class_8710.class_9154<VfxCastPayload> TYPE = new class_8710.class_9154<>(MysticalTerrain.id("vfx_cast"));

    public static final class_9139<ByteBuf, VfxCastPayload> CODEC = class_9139.method_56437(VfxCastPayload::write, VfxCastPayload::read);

    /** Convenience accessor for a point, clamped to the first anchor when missing. */
    public class_243 point(int i) {
        // A missing index gives the first anchor, or the constant vector when there are no points,
        // so effects reading extra points do not throw.
        return i < points.size() ? points.get(i) : points.isEmpty() ? class_243.field_1353 : points.get(0);
    }

    public float arg(int i) {
        // A missing argument reads as 0.
        return i < args.length ? args[i] : 0f;
    }

    private static void write(ByteBuf buf, VfxCastPayload payload) {
        class_9135.field_48550.encode(buf, payload.effect.ordinal());
        int n = Math.min(MAX_POINTS, payload.points.size());
        class_9135.field_48550.encode(buf, n);
        // Anchor point is absolute; the rest are offsets from it.
        class_243 origin = n > 0 ? payload.points.get(0) : class_243.field_1353;
        for (int i = 0; i < n; i++) {
            class_243 p = payload.points.get(i);
            if (i == 0) {
                buf.writeDouble(p.field_1352);
                buf.writeDouble(p.field_1351);
                buf.writeDouble(p.field_1350);
            } else {
                buf.writeFloat((float) (p.field_1352 - origin.field_1352));
                buf.writeFloat((float) (p.field_1351 - origin.field_1351));
                buf.writeFloat((float) (p.field_1350 - origin.field_1350));
            }
        }
        int a = Math.min(MAX_ARGS, payload.args.length);
        class_9135.field_48550.encode(buf, a);
        for (int i = 0; i < a; i++) {
            buf.writeFloat(payload.args[i]);
        }
        buf.writeInt(payload.core);
        buf.writeInt(payload.glow);
        buf.writeInt(payload.smoke);
        // Only the low byte is written. readByte sign-extends, so -1 comes back as -1, and debris
        // ordinals must stay below 128.
        buf.writeByte(payload.debris);
        buf.writeInt(payload.seed);
    }

    private static VfxCastPayload read(ByteBuf buf) {
        Effect[] all = Effect.values();
        // floorMod maps any decoded id into range, so -1 becomes the last effect rather than
        // throwing.
        Effect effect = all[Math.floorMod(class_9135.field_48550.decode(buf), all.length)];
        // The same cap the writer applies.
        int n = Math.min(MAX_POINTS, class_9135.field_48550.decode(buf));
        List<class_243> points = new ArrayList<>(n);
        class_243 origin = class_243.field_1353;
        for (int i = 0; i < n; i++) {
            if (i == 0) {
                origin = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                points.add(origin);
            } else {
                // Java evaluates the three arguments left to right, so the offsets are read in the
                // order they were written.
                points.add(origin.method_1031(buf.readFloat(), buf.readFloat(), buf.readFloat()));
            }
        }
        int a = Math.min(MAX_ARGS, class_9135.field_48550.decode(buf));
        float[] args = new float[a];
        for (int i = 0; i < a; i++) {
            args[i] = buf.readFloat();
        }
        // The arguments are evaluated left to right, giving core, glow, smoke, debris and seed,
        // which matches the order in write.
        return new VfxCastPayload(effect, points, args, buf.readInt(), buf.readInt(), buf.readInt(), buf.readByte(), buf.readInt());
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
