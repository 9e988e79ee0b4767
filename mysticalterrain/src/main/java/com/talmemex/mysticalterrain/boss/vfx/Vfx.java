package com.talmemex.mysticalterrain.boss.vfx;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

import org.jspecify.annotations.Nullable;

/**
 * Server-side helpers for sending skill VFX to the players near a cast. Composite effects go
 * out as a single {@link VfxCastPayload} each; they are parameterised by a {@link Palette},
 * which can also carry a {@link Debris} substance.
 */
public final class Vfx {

    /** The substance a debris effect is made of. */
    public enum Debris {
        /**
         * These ordinals go on the wire, both in a palette's debris byte and as a DEBRIS argument,
         * so new kinds belong at the end.
         */
        FEATHER, PETAL, LEAF, SNOW, ASH, BONE;
    }

    /** The glyph sets a rune effect can draw. */
    public enum Rune {
        /**
         * Ordinals are sent as a cast argument, so the order must not change and new sets go at
         * the end.
         */
        ARCANE, SOLAR, ASTRAL, GLYPH;
    }

    /**
     * Compared against the squared distance in cast, so 128 blocks becomes 16384 and no square
     * root is needed.
     */
    private static final double CAST_RANGE = 128.0;

    /**
     * A colour triple - a bright core, a glow and a dark smoke tone - plus the ordinal of the
     * {@link Debris} substance this style carries, or {@code -1} for none.
     */
    public record Palette(int core, int glow, int smoke, int debris) {

        /**
         * A palette built this way carries no debris, which is stored as -1.
         */
        public Palette(int core, int glow, int smoke) {
            this(core, glow, smoke, -1);
        }

        private Palette(int core, int glow, int smoke, Debris debris) {
            this(core, glow, smoke, debris.ordinal());
        }

        /** This palette with the given substance carried (or none, with {@link #debrisKind()} {@code null}). */
        public Palette withDebris(@Nullable Debris kind) {
            return new Palette(core, glow, smoke, kind == null ? -1 : kind.ordinal());
        }

        /** The carried substance, or {@code null} if none is given. */
        public @Nullable Debris debrisKind() {
            // Any value outside the enum's ordinals, not only -1, reads as no debris, so a stray
            // value does not throw.
            return debris >= 0 && debris < Debris.values().length ? Debris.values()[debris] : null;
        }

        /** The glyph set ({@link Rune}) matching this palette's element. */
        public Rune rune() {
            // Record equals compares all four components, so a copy with different debris, such as
            // FIRE.withDebris(null), no longer matches and falls through to GLYPH.
            if (equals(ARCANE) || equals(FAE) || equals(SPORE)) {
                return Rune.ARCANE;
            }
            if (equals(FIRE) || equals(SAND) || equals(HOLY) || equals(STAR)) {
                return Rune.SOLAR;
            }
            if (equals(SHADOW) || equals(VOID) || equals(MONO) || equals(BLOOD)) {
                return Rune.ASTRAL;
            }
            return Rune.GLYPH;
        }

        /** Looks a palette up by name, case-insensitively; unknown names give {@link #VOID}. */
        public static Palette byName(String name) {
            // Locale.ROOT keeps the upper-casing the same whatever the default locale is. A null
            // name throws here.
            switch (name.toUpperCase(Locale.ROOT)) {
                case "FIRE":
                    return FIRE;
                case "FROST":
                    return FROST;
                case "FAE":
                    return FAE;
                case "PRIMAL":
                    return PRIMAL;
                case "SHADOW":
                    return SHADOW;
                case "MIRE":
                    return MIRE;
                case "SAND":
                    return SAND;
                case "SPORE":
                    return SPORE;
                case "ARCANE":
                    return ARCANE;
                case "STAR":
                    return STAR;
                case "MONO":
                    return MONO;
                case "BLOOD":
                    return BLOOD;
                case "HOLY":
                    return HOLY;
                case "TOXIC":
                    return TOXIC;
                case "STORM":
                    return STORM;
                // An unknown name falls back to VOID rather than failing.
                default:
                    return VOID;
            }
        }

        /**
         * The fourth argument uses the private enum constructor, which stores the debris ordinal.
         */
        public static final Palette FIRE = new Palette(0xFFE08A, 0xFF5A14, 0x3A2620, Debris.ASH);
        public static final Palette FROST = new Palette(0xF2FCFF, 0x7FD4FF, 0xB8D8E8, Debris.SNOW);
        public static final Palette FAE = new Palette(0xFFF0FA, 0xFF7AD6, 0x9ED68A, Debris.PETAL);
        public static final Palette PRIMAL = new Palette(0xFFF2B0, 0xE0A040, 0x6E5A40, Debris.BONE);
        public static final Palette SHADOW = new Palette(0xE8D8FF, 0x8A4CFF, 0x1C1428, Debris.ASH);
        public static final Palette MIRE = new Palette(0xE6FFB0, 0x7CD040, 0x3A4A2A, Debris.LEAF);
        /**
         * SAND and the others without a Debris argument carry none (-1).
         */
        public static final Palette SAND = new Palette(0xFFF4C8, 0xFFB43A, 0xC8A870);
        public static final Palette SPORE = new Palette(0xD8FFF6, 0x40E8C8, 0x5A4A50);
        public static final Palette ARCANE = new Palette(0xE8FCFF, 0x40C8FF, 0x2A3A60);
        public static final Palette STAR = new Palette(0xFFFFFF, 0xFFD870, 0x3A3470);
        public static final Palette VOID = new Palette(0xFFD8FF, 0xB040FF, 0x160A22);
        public static final Palette MONO = new Palette(0xFFFFFF, 0xD8DCE8, 0x0A0A0C);
        public static final Palette BLOOD = new Palette(0xFFD6D6, 0xE0203A, 0x2A0A0E, Debris.BONE);
        public static final Palette HOLY = new Palette(0xFFFFF4, 0xFFE38A, 0xE8DCC0, Debris.FEATHER);
        public static final Palette TOXIC = new Palette(0xF4FFC8, 0x8CF03A, 0x2E3818, Debris.LEAF);
        public static final Palette STORM = new Palette(0xF6FAFF, 0x7FAEFF, 0x2C3448);
    }

    private Vfx() {
    }

    // ----- direct, unbatched emitters -----

    private static void spawn(class_3218 level, VfxParticles.Kind kind, class_243 at, int color, float scale, int life, float yaw, int count, double spread, class_243 velocity, double speed) {
        VfxOptions options = new VfxOptions(VfxParticles.type(kind), color, scale, life, yaw);
        // With a count of zero, the three offset slots carry the velocity, scaled by speed.
        // Otherwise they are a spread box with half the horizontal spread vertically.
        if (count == 0) {
            level.method_14199(options, true, true, at.field_1352, at.field_1351, at.field_1350, 0, velocity.field_1352, velocity.field_1351, velocity.field_1350, speed);
        } else {
            level.method_14199(options, true, true, at.field_1352, at.field_1351, at.field_1350, count, spread, spread * 0.5, spread, speed);
        }
    }

    // ----- batched cast sender -----

    private static void cast(class_3218 level, VfxCastPayload.Effect effect, Palette p, List<class_243> points, float... args) {
        // An empty point list sends nothing, and it also keeps the points.get(0) below from
        // failing.
        if (points.isEmpty()) {
            return;
        }
        // The seed comes from the level's random and is shared by every receiver of this packet,
        // so they all get the same value. The points are copied, so later changes to the caller's
        // list are not seen.
        VfxCastPayload payload = new VfxCastPayload(effect, List.copyOf(points), args, p.core(), p.glow(), p.smoke(),
                p.debris(), level.method_8409().method_43054());
        // Range is judged from the first point only, so a long beam whose far end is near a player
        // is still dropped if its start is out of range.
        class_243 at = points.get(0);
        for (class_3222 player : level.method_18456()) {
            // Players exactly at CAST_RANGE are included.
            if (player.method_73189().method_1025(at) <= CAST_RANGE * CAST_RANGE) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    private static void cast(class_3218 level, VfxCastPayload.Effect effect, Palette p, class_243 at, float... args) {
        cast(level, effect, p, List.of(at), args);
    }

    /** A palette of one colour, for the effects that take a single tint rather than a style. */
    private static Palette mono(int color) {
        // All three tones are the same colour, and there is no debris.
        return new Palette(color, color, color);
    }

    // ----- simple direct particles -----

    public static void ring(class_3218 level, class_243 at, int color, double radius, int life) {
        // The particle scale is a diameter, so radius 1.5 gives scale 3. The small lift keeps the
        // ring just above the given height.
        spawn(level, VfxParticles.Kind.RING, at.method_1031(0, 0.08, 0), color, (float) (radius * 2), life, 0, 0, 0, class_243.field_1353, 0);
    }

    public static void flare(class_3218 level, class_243 at, int color, double size, int life) {
        spawn(level, VfxParticles.Kind.FLARE, at, color, (float) size, life, 0, 0, 0, class_243.field_1353, 0);
    }

    public static void sparks(class_3218 level, class_243 at, int color, int count, double speed, double size) {
        // count is an int and becomes a float argument through the float varargs.
        cast(level, VfxCastPayload.Effect.SPARKS, mono(color), at, count, (float) speed, (float) size);
    }

    public static void embers(class_3218 level, class_243 at, int color, int count, double spread) {
        cast(level, VfxCastPayload.Effect.EMBERS, mono(color), at, count, (float) spread);
    }

    public static void smoke(class_3218 level, class_243 at, int color, int count, double spread, double size) {
        cast(level, VfxCastPayload.Effect.SMOKE, mono(color), at, count, (float) spread, (float) size);
    }

    public static void slash(class_3218 level, class_243 at, float yaw, int color, double size) {
        spawn(level, VfxParticles.Kind.SLASH, at, color, (float) size, 7, yaw, 0, 0, class_243.field_1353, 0);
    }

    /** Shards bursting from a point. */
    public static void shards(class_3218 level, class_243 at, int color, int count, double speed) {
        cast(level, VfxCastPayload.Effect.SHARDS, mono(color), at, count, (float) speed);
    }

    /** Debris of the given {@link Debris substance} around a point. */
    public static void debris(class_3218 level, class_243 at, Debris kind, int color, int count, double speed) {
        // The substance travels as a float argument holding its ordinal, not in the palette's
        // debris byte.
        cast(level, VfxCastPayload.Effect.DEBRIS, mono(color), at, count, (float) speed, kind.ordinal());
    }

    /** A sparkle at a point. */
    public static void glint(class_3218 level, class_243 at, int color, double size) {
        cast(level, VfxCastPayload.Effect.GLINT, mono(color), at, (float) size);
    }

    /** Sends raw particle options directly. */
    public static void emit(class_3218 level, VfxOptions o, class_243 at, class_243 velocity) {
        // A count of zero makes the velocity the direction of a single particle.
        level.method_14199(o, true, true, at.field_1352, at.field_1351, at.field_1350, 0, velocity.field_1352, velocity.field_1351, velocity.field_1350, 1.0);
    }

    public static void emit(class_3218 level, VfxOptions o, class_243 at, int count, double spread, double speed) {
        // The count is kept at 1 or more, so this overload never falls into the velocity mode of a
        // zero count.
        level.method_14199(o, true, true, at.field_1352, at.field_1351, at.field_1350, Math.max(1, count), spread, spread * 0.5, spread, speed);
    }

    // ----- composite, batched effects -----

    public static void impact(class_3218 level, class_243 at, Palette p, double power) {
        cast(level, VfxCastPayload.Effect.IMPACT, p, at, (float) power);
    }

    public static void shockwave(class_3218 level, class_243 at, Palette p, double radius) {
        cast(level, VfxCastPayload.Effect.SHOCKWAVE, p, at, (float) radius);
    }

    public static void beam(class_3218 level, class_243 from, class_243 to, Palette p, double width) {
        // The 0 life argument sets this beam apart from the lingering overload below.
        cast(level, VfxCastPayload.Effect.BEAM, p, List.of(from, to), (float) width, 0f);
    }

    /** A beam that lingers for {@code life} ticks. */
    public static void beam(class_3218 level, class_243 from, class_243 to, Palette p, double width, int life) {
        cast(level, VfxCastPayload.Effect.BEAM, p, List.of(from, to), (float) width, life);
    }

    public static void gather(class_3218 level, class_243 at, Palette p, double radius, int count) {
        cast(level, VfxCastPayload.Effect.GATHER, p, at, (float) radius, count);
    }

    public static void pillar(class_3218 level, class_243 at, Palette p, double height, double width) {
        cast(level, VfxCastPayload.Effect.PILLAR, p, at, (float) height, (float) width);
    }

    public static void explosion(class_3218 level, class_243 at, Palette p, double radius) {
        cast(level, VfxCastPayload.Effect.EXPLOSION, p, at, (float) radius);
    }

    public static void aura(class_3218 level, class_243 at, Palette p, double radius) {
        cast(level, VfxCastPayload.Effect.AURA, p, at, (float) radius);
    }

    /** A floor warning, sent as a telegraph circle lasting at least 6 ticks. */
    public static void warn(class_3218 level, class_243 at, Palette p, double radius, int ticks) {
        // This raises the floor to 6 ticks; telegraphCircle's own floor of 2 then never applies.
        telegraphCircle(level, at, radius, Math.max(6, ticks), p);
    }

    public static void trail(class_3218 level, class_243 at, Palette p, double size) {
        cast(level, VfxCastPayload.Effect.TRAIL, p, at, (float) size);
    }

    public static void swing(class_3218 level, class_243 origin, float yaw, Palette p, double reach) {
        cast(level, VfxCastPayload.Effect.SWING, p, origin, yaw, (float) reach);
    }

    // ----- telegraphs (ground / path warnings) -----

    /** A floor warning circle at {@code center}. */
    public static void telegraphCircle(class_3218 level, class_243 center, double radius, int ticks, Palette p) {
        cast(level, VfxCastPayload.Effect.TELEGRAPH_CIRCLE, p, center, (float) radius, Math.max(2, ticks));
    }

    /** A warning strip from {@code from} along {@code dir} (warns a dash / linear AOE). */
    public static void telegraphLine(class_3218 level, class_243 from, class_243 dir, double length, double width, int ticks, Palette p) {
        // The second point is from plus dir, whatever dir's length. The length is sent separately
        // as an argument.
        cast(level, VfxCastPayload.Effect.TELEGRAPH_LINE, p, List.of(from, from.method_1019(dir)), (float) length, (float) width, Math.max(2, ticks));
    }

    /** A cone of {@code halfAngle} degrees about {@code yaw} (warns a breath / frontal). */
    public static void telegraphCone(class_3218 level, class_243 origin, float yaw, float halfAngle, double range, int ticks, Palette p) {
        // The half-angle is held between 5 and 180 degrees, so at most the cone covers a full
        // circle.
        cast(level, VfxCastPayload.Effect.TELEGRAPH_CONE, p, origin, yaw, class_3532.method_15363(halfAngle, 5f, 180f), (float) range, Math.max(2, ticks));
    }

    // ----- more shapes -----

    public static void lightning(class_3218 level, class_243 from, class_243 to, Palette p, int branches) {
        // The branch count is held between 0 and 6.
        cast(level, VfxCastPayload.Effect.LIGHTNING, p, List.of(from, to), class_3532.method_15340(branches, 0, 6));
    }

    public static void chainLightning(class_3218 level, List<class_243> points, Palette p) {
        // Chains with fewer than two points are dropped without a packet.
        if (points.size() < 2) {
            return;
        }
        // Only the first 8 links are sent. The sub-list view is copied in cast.
        cast(level, VfxCastPayload.Effect.CHAIN_LIGHTNING, p, points.size() > 8 ? points.subList(0, 8) : points);
    }

    public static void vortex(class_3218 level, class_243 center, double radius, double height, Palette p, int ticks) {
        // Vortices last at least 10 ticks.
        cast(level, VfxCastPayload.Effect.VORTEX, p, center, (float) radius, (float) height, Math.max(10, ticks));
    }

    public static void nova(class_3218 level, class_243 center, Palette p, double radius) {
        cast(level, VfxCastPayload.Effect.NOVA, p, center, (float) radius);
    }

    /** A rune circle on the ground; the glyph set defaults to the palette's element. */
    public static void runeCircle(class_3218 level, class_243 center, double radius, Palette p, int life, float spin) {
        runeCircle(level, center, radius, p, life, spin, p.rune());
    }

    /** A rune circle drawn with the given glyph set. */
    public static void runeCircle(class_3218 level, class_243 center, double radius, Palette p, int life, float spin, Rune rune) {
        // The glyph set goes as its ordinal, after the radius, life and spin arguments.
        cast(level, VfxCastPayload.Effect.RUNE_CIRCLE, p, center, (float) radius, Math.max(4, life), spin, rune.ordinal());
    }

    public static void chargeUp(class_3218 level, class_243 at, Palette p, int ticks) {
        cast(level, VfxCastPayload.Effect.CHARGE_UP, p, at, Math.max(6, ticks));
    }

    public static void meteorTrail(class_3218 level, class_243 at, class_243 velocity, Palette p) {
        // The second point is one velocity step ahead, so it gives the trail's direction and
        // length.
        cast(level, VfxCastPayload.Effect.METEOR_TRAIL, p, List.of(at, at.method_1019(velocity)));
    }

    public static void groundCrack(class_3218 level, class_243 center, double radius, Palette p) {
        cast(level, VfxCastPayload.Effect.GROUND_CRACK, p, center, (float) radius);
    }

    /** A heavier impact burst. */
    public static void heavyImpact(class_3218 level, class_243 at, Palette p, double power) {
        cast(level, VfxCastPayload.Effect.HEAVY_IMPACT, p, at, (float) power);
    }

    /** A sphere of force around a body. */
    public static void shieldBubble(class_3218 level, class_243 at, double radius, Palette p, int life) {
        cast(level, VfxCastPayload.Effect.SHIELD_BUBBLE, p, at, (float) radius, Math.max(4, life));
    }

    /** A warding ring around a body, drawn with the palette's glyph set. */
    public static void ward(class_3218 level, class_243 at, double radius, Palette p, int life) {
        // The glyph set comes from rune(), so a palette copied with different debris draws GLYPH.
        cast(level, VfxCastPayload.Effect.WARD, p, at, (float) radius, Math.max(4, life), p.rune().ordinal());
    }

    /** A trail across a segment (dash / feint). */
    public static void dashTrail(class_3218 level, class_243 from, class_243 to, Palette p) {
        cast(level, VfxCastPayload.Effect.DASH_TRAIL, p, List.of(from, to));
    }

    /** An aura ring around a focal point, with the default radius. */
    public static void auraRing(class_3218 level, class_243 at, Palette p) {
        cast(level, VfxCastPayload.Effect.AURA_RING, p, at, 1.2f);
    }

    /** An aura ring of the given radius. */
    public static void auraRing(class_3218 level, class_243 at, Palette p, double radius) {
        cast(level, VfxCastPayload.Effect.AURA_RING, p, at, (float) radius);
    }

    /** Motes gathered around a caster, with the default radius and life. */
    public static void wisps(class_3218 level, class_243 center, Palette p, int count) {
        // These defaults are radius 1.6 and life 50. The count is held between 1 and 12, the same
        // as in the full overload.
        cast(level, VfxCastPayload.Effect.WISPS, p, center, class_3532.method_15340(count, 1, 12), 1.6f, 50f);
    }

    /** Motes gathered around a caster: 1 to 12 of them, living at least 10 ticks. */
    public static void wisps(class_3218 level, class_243 center, Palette p, int count, double radius, int life) {
        cast(level, VfxCastPayload.Effect.WISPS, p, center, class_3532.method_15340(count, 1, 12), (float) radius, Math.max(10, life));
    }

    public static void slashArc(class_3218 level, class_243 origin, float yaw, float pitch, double reach, Palette p, float arcDegrees) {
        // Roll defaults to 0.
        slashArc(level, origin, yaw, pitch, 0, reach, p, arcDegrees);
    }

    /** A weapon arc with yaw, pitch and roll all free. */
    public static void slashArc(class_3218 level, class_243 origin, float yaw, float pitch, float roll, double reach, Palette p, float arcDegrees) {
        cast(level, VfxCastPayload.Effect.SLASH_ARC, p, origin, yaw, pitch, roll, (float) reach, arcDegrees);
    }

    /** A claw rake. */
    public static void claw(class_3218 level, class_243 origin, float yaw, float pitch, double reach, Palette p) {
        cast(level, VfxCastPayload.Effect.CLAW, p, origin, yaw, pitch, (float) reach);
    }

    /** Fast streaks from {@code at} along {@code dir} (volleys, assaults). */
    public static void streaks(class_3218 level, class_243 at, class_243 dir, Palette p, int count) {
        // Between 1 and 16 streaks are sent. The second point is at plus dir.
        cast(level, VfxCastPayload.Effect.STREAKS, p, List.of(at, at.method_1019(dir)), class_3532.method_15340(count, 1, 16));
    }

    // ----- camera feedback (shake + flash), server-driven, distance-faded -----

    /** A pure screen jolt (no flash). */
    public static void shake(class_3218 level, class_243 at, double radius, double strength, int ticks) {
        // The flash colour is 0 and its strength 0f.
        screen(level, at, radius, strength, ticks, 0, 0f);
    }

    /** A screen flash (no shake). */
    public static void flash(class_3218 level, class_243 at, double radius, int color, float strength) {
        screen(level, at, radius, 0, 0, color, strength);
    }

    /** A radial screen flash (no shake). */
    public static void radialFlash(class_3218 level, class_243 at, double radius, int color, float strength) {
        screen(level, at, radius, 0, 0, color, strength, FxPayload.RADIAL);
    }

    /** An impact-frame flash together with an 8-tick shake of the same strength. */
    public static void impactFrame(class_3218 level, class_243 at, double radius, int color, float strength) {
        // The shake uses the flash strength, and both fade by the same falloff.
        screen(level, at, radius, strength, 8, color, strength, FxPayload.IMPACT_FRAME);
    }

    /** A combined jolt + flash, for finishers and area blasts. */
    public static void screen(class_3218 level, class_243 at, double radius, double strength, int ticks, int flashColor, float flash) {
        screen(level, at, radius, strength, ticks, flashColor, flash, FxPayload.FLAT);
    }

    /** Sends the shake and flash to players within {@code radius}, faded by distance. */
    public static void screen(class_3218 level, class_243 at, double radius, double strength, int ticks, int flashColor, float flash, int style) {
        for (class_3222 player : level.method_18456()) {
            // Unlike cast, this uses the true distance, because the falloff needs it.
            double dist = player.method_73189().method_1022(at);
            // Players exactly at radius are still included.
            if (dist > radius) {
                continue;
            }
            // Strength drops linearly but never below 15%. With radius 20, a player 10 away gets
            // 0.5, and one 19 away gets 0.15 instead of 0.05. Ticks and colour are not faded.
            float falloff = (float) class_3532.method_15350(1.0 - dist / radius, 0.15, 1.0);
            ServerPlayNetworking.send(player,
                    new FxPayload((float) strength * falloff, ticks, flashColor, flash * falloff, style));
        }
    }
}
