package com.talmemex.mysticalterrain.boss.vfx;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5819;

/**
 * Boss particle combinators. Every effect is spawned from the server out of a few primitive
 * particle kinds (ring, flare, spark, ember, smoke, slash, shard).
 */
public final class Vfx {
    /** A full per-element color story: hot core, main flare, smoke/ember tail. */
    public record Palette(int core, int glow, int smoke) {
        public static final Palette FIRE = new Palette(0xFFE08A, 0xFF5A14, 0x3A2620);
        public static final Palette FROST = new Palette(0xF2FCFF, 0x7FD4FF, 0xB8D8E8);
        public static final Palette FAE = new Palette(0xFFF0FA, 0xFF7AD6, 0x9ED68A);
        public static final Palette PRIMAL = new Palette(0xFFF2B0, 0xE0A040, 0x6E5A40);
        public static final Palette SHADOW = new Palette(0xE8D8FF, 0x8A4CFF, 0x1C1428);
        public static final Palette MIRE = new Palette(0xE6FFB0, 0x7CD040, 0x3A4A2A);
        public static final Palette SAND = new Palette(0xFFF4C8, 0xFFB43A, 0xC8A870);
        public static final Palette SPORE = new Palette(0xD8FFF6, 0x40E8C8, 0x5A4A50);
        public static final Palette ARCANE = new Palette(0xE8FCFF, 0x40C8FF, 0x2A3A60);
        public static final Palette STAR = new Palette(0xFFFFFF, 0xFFD870, 0x3A3470);
        public static final Palette VOID = new Palette(0xFFD8FF, 0xB040FF, 0x160A22);
        public static final Palette MONO = new Palette(0xFFFFFF, 0xD8DCE8, 0x0A0A0C);
    }

    private Vfx() {}

    private static void spawn(class_3218 w, VfxParticles.Kind kind, class_243 at, int color,
                               float scale, int life, float yaw, int count, double spread, class_243 vel, double speed) {
        VfxOptions o = new VfxOptions(VfxParticles.type(kind), color, scale, life, yaw);
        if (count == 0) w.method_14199(o, true, true, at.field_1352, at.field_1351, at.field_1350, 0, vel.field_1352, vel.field_1351, vel.field_1350, speed);
        else w.method_14199(o, true, true, at.field_1352, at.field_1351, at.field_1350, count, spread, spread * 0.5, spread, speed);
    }

    // --- primitives ---

    /** Flat ring at {@code at}, just above the ground. */
    public static void ring(class_3218 w, class_243 at, int color, double radius, int life) {
        spawn(w, VfxParticles.Kind.RING, at.method_1031(0, 0.08, 0), color, (float) (radius * 2), life, 0, 0, 0, class_243.field_1353, 0);
    }

    /** A single flare of the given size and color. */
    public static void flare(class_3218 w, class_243 at, int color, double size, int life) {
        spawn(w, VfxParticles.Kind.FLARE, at, color, (float) size, life, 0, 0, 0, class_243.field_1353, 0);
    }

    /** Hot radial sparks — an upward-biased burst. */
    public static void sparks(class_3218 w, class_243 at, int color, int count, double speed, double size) {
        class_5819 r = w.method_8409();
        for (int i = 0; i < count; i++) {
            class_243 d = new class_243(r.method_43059(), Math.abs(r.method_43059()) * 0.9 + 0.2, r.method_43059())
                    .method_1029().method_1021(speed * (0.5 + r.method_43058()));
            spawn(w, VfxParticles.Kind.SPARK, at, color, (float) (size * (0.6 + r.method_43058() * 0.6)),
                    10 + r.method_43048(12), 0, 0, 0, d, 1);
        }
    }

    /** Rising embers in a volume around a point. */
    public static void embers(class_3218 w, class_243 at, int color, int count, double spread) {
        class_5819 r = w.method_8409();
        for (int i = 0; i < count; i++) {
            class_243 p = at.method_1031(r.method_43059() * spread, r.method_43058() * spread, r.method_43059() * spread);
            spawn(w, VfxParticles.Kind.EMBER, p, color, 0.12f + r.method_43057() * 0.12f, 30 + r.method_43048(30),
                    0, 0, 0, new class_243(r.method_43059() * 0.01, 0.02 + r.method_43058() * 0.03, r.method_43059() * 0.01), 1);
        }
    }

    /** Rolling smoke cloud that drifts up. */
    public static void smoke(class_3218 w, class_243 at, int color, int count, double spread, double size) {
        class_5819 r = w.method_8409();
        for (int i = 0; i < count; i++) {
            class_243 p = at.method_1031(r.method_43059() * spread, r.method_43058() * spread * 0.5, r.method_43059() * spread);
            spawn(w, VfxParticles.Kind.SMOKE, p, color, (float) (size * (0.7 + r.method_43058() * 0.6)),
                    30 + r.method_43048(25), 0, 0, 0, new class_243(r.method_43059() * 0.02, 0.02 + r.method_43058() * 0.02, r.method_43059() * 0.02), 1);
        }
    }

    /** A slash arc swung about the Y axis around {@code yaw}. */
    public static void slash(class_3218 w, class_243 at, float yaw, int color, double size) {
        spawn(w, VfxParticles.Kind.SLASH, at, color, (float) size, 7, yaw, 0, 0, class_243.field_1353, 0);
    }

    /** Shards bursting outward and upward. */
    public static void shards(class_3218 w, class_243 at, int color, int count, double speed) {
        class_5819 r = w.method_8409();
        for (int i = 0; i < count; i++) {
            class_243 d = new class_243(r.method_43059(), 0.6 + r.method_43058(), r.method_43059()).method_1029()
                    .method_1021(speed * (0.6 + r.method_43058() * 0.8));
            spawn(w, VfxParticles.Kind.SHARD, at, color, 0.18f + r.method_43057() * 0.2f, 25 + r.method_43048(20),
                    r.method_43057() * 360f, 0, 0, d, 1);
        }
    }

    // --- composites ---

    /** An impact — flares + rings + sparks + smoke, and a screen shake for strong hits. */
    public static void impact(class_3218 w, class_243 at, Palette p, double power) {
        flare(w, at.method_1031(0, 0.4, 0), p.core(), 1.6 * power, 6);
        flare(w, at.method_1031(0, 0.4, 0), p.glow(), 3.2 * power, 10);
        ring(w, at, p.glow(), 2.2 * power, 10);
        ring(w, at, p.core(), 1.2 * power, 7);
        sparks(w, at.method_1031(0, 0.3, 0), p.core(), (int) (10 * power), 0.45 * power, 0.22);
        smoke(w, at, p.smoke(), (int) (4 * power), 0.8 * power, 1.4 * power);
        if (power >= 0.8) shake(w, at, 18 + 8 * power, Math.min(1.5, 0.35 * power), (int) (8 + 4 * power));
    }

    /** Ground rings with outward-drifting smoke, shards and a screen shake. */
    public static void shockwave(class_3218 w, class_243 at, Palette p, double radius) {
        ring(w, at, p.glow(), radius, 14);
        ring(w, at, p.core(), radius * 0.6, 10);
        flare(w, at.method_1031(0, 0.3, 0), p.core(), radius * 0.6, 6);
        class_5819 r = w.method_8409();
        int n = (int) (radius * 5);
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            class_243 e = at.method_1031(Math.cos(a) * radius * 0.8, 0.2, Math.sin(a) * radius * 0.8);
            spawn(w, VfxParticles.Kind.SMOKE, e, p.smoke(), (float) (1 + r.method_43058()), 24, 0, 0, 0,
                    new class_243(Math.cos(a) * 0.08, 0.03, Math.sin(a) * 0.08), 1);
        }
        shards(w, at, p.smoke(), (int) (radius * 2), 0.5);
        shake(w, at, radius * 4, Math.min(1.4, 0.18 * radius), 12);
    }

    /** A laser between two points. */
    public static void beam(class_3218 w, class_243 from, class_243 to, Palette p, double width) {
        class_243 d = to.method_1020(from);
        double len = d.method_1033();
        int n = Math.max(2, (int) (len * 1.6));
        for (int i = 0; i <= n; i++) {
            class_243 at = from.method_1019(d.method_1021((double) i / n));
            flare(w, at, p.core(), width, 4);
            if ((i & 1) == 0) flare(w, at, p.glow(), width * 2.4, 6);
        }
        flare(w, to, p.core(), width * 3, 6);
        sparks(w, to, p.glow(), 4, 0.25, 0.18);
    }

    /** Charge-up: particles move inward and converge on a point. */
    public static void gather(class_3218 w, class_243 at, Palette p, double radius, int count) {
        class_5819 r = w.method_8409();
        for (int i = 0; i < count; i++) {
            double a = r.method_43058() * Math.PI * 2;
            double h = (r.method_43058() - 0.3) * radius;
            class_243 from = at.method_1031(Math.cos(a) * radius, h, Math.sin(a) * radius);
            // velocity points from the spawn point toward the center.
            class_243 v = at.method_1020(from).method_1021(0.09);
            spawn(w, VfxParticles.Kind.SPARK, from, r.method_43056() ? p.core() : p.glow(), 0.2f, 12, 0, 0, 0, v, 1);
        }
        flare(w, at, p.glow(), radius * 0.5, 5);
    }

    /** A rising pillar of light. */
    public static void pillar(class_3218 w, class_243 at, Palette p, double height, double width) {
        int n = Math.max(3, (int) (height * 1.5));
        for (int i = 0; i < n; i++) {
            class_243 y = at.method_1031(0, height * i / n, 0);
            flare(w, y, p.core(), width, 6 + (i % 3));
            flare(w, y, p.glow(), width * 2.2, 10);
        }
        ring(w, at, p.glow(), width * 1.8, 12);
        embers(w, at.method_1031(0, height * 0.3, 0), p.core(), 10, width);
    }

    /** A full explosion: white pop + colored bloom + rings + sparks + smoke + shards + screen shake and flash. */
    public static void explosion(class_3218 w, class_243 at, Palette p, double radius) {
        flare(w, at, 0xFFFFFF, radius * 1.2, 4);
        flare(w, at, p.core(), radius * 2.2, 8);
        flare(w, at, p.glow(), radius * 3.4, 14);
        ring(w, at, p.glow(), radius * 1.6, 16);
        ring(w, at, p.core(), radius * 1.0, 10);
        sparks(w, at, p.core(), (int) (radius * 10), 0.6 * radius, 0.25);
        smoke(w, at, p.smoke(), (int) (radius * 5), radius, radius * 1.3);
        shards(w, at, p.smoke(), (int) (radius * 3), 0.6);
        screen(w, at, radius * 6, Math.min(1.6, 0.3 * radius), 14, p.glow(), (float) Math.min(0.45, 0.08 * radius));
    }

    /** A ring with embers around a point. */
    public static void aura(class_3218 w, class_243 at, Palette p, double radius) {
        ring(w, at, p.glow(), radius, 20);
        embers(w, at, p.core(), (int) (radius * 3), radius * 0.6);
    }

    /** Telegraph rings on the ground before an attack lands (lets the player read + dodge). */
    public static void warn(class_3218 w, class_243 at, Palette p, double radius, int ticks) {
        ring(w, at, p.glow(), radius, Math.max(6, ticks));
        ring(w, at, p.core(), radius * 0.35, Math.max(6, ticks));
    }

    /** A bright point for projectiles. */
    public static void trail(class_3218 w, class_243 at, Palette p, double size) {
        flare(w, at, p.glow(), size * 1.8, 8);
        flare(w, at, p.core(), size, 5);
    }

    /** Melee swing slash in front of {@code origin} facing {@code yaw}. */
    public static void swing(class_3218 w, class_243 origin, float yaw, Palette p, double reach) {
        class_243 fwd = class_243.method_1030(0f, yaw);
        class_243 at = origin.method_1019(fwd.method_1021(reach * 0.55)).method_1031(0, 0.9, 0);
        slash(w, at, yaw, p.glow(), reach * 1.6);
        slash(w, at.method_1031(0, 0.05, 0), yaw, p.core(), reach * 1.1);
    }

    // --- screen effects (sent per player) ---

    /** Camera shake that fades with distance from {@code at}. */
    public static void shake(class_3218 w, class_243 at, double radius, double strength, int ticks) {
        screen(w, at, radius, strength, ticks, 0, 0f);
    }

    /** Colored screen flash that fades with distance from {@code at}. */
    public static void flash(class_3218 w, class_243 at, double radius, int color, float strength) {
        screen(w, at, radius, 0, 0, color, strength);
    }

    /** One packet carrying both shake and flash, with per-player falloff applied. */
    public static void screen(class_3218 w, class_243 at, double radius, double strength, int ticks, int flashColor, float flash) {
        for (class_3222 sp : w.method_18456()) {
            double d = sp.method_73189().method_1022(at);
            if (d > radius) continue;
            float falloff = (float) class_3532.method_15350(1.0 - d / radius, 0.15, 1.0);
            ServerPlayNetworking.send(sp,
                    new FxPayload((float) strength * falloff, ticks, flashColor, flash * falloff));
        }
    }
}
