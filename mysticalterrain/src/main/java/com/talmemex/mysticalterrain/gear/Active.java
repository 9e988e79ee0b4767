package com.talmemex.mysticalterrain.gear;

/**
 * An active ability: a {@link Cast} on a cooldown, optionally empowered by
 * spending resonance.
 *
 * <p>The {@link Cast} reports whether it fired.
 *
 * @param cooldown cooldown length in ticks
 * @param cast     the effect
 * @param cost     resonance spent when empowered, 0-100
 * @param scale    effect multiplier when empowered
 */
public final class Active {
    private final int cooldown;
    private final Cast cast;
    /**
     * Stays 0 until empowered(...) is called; scale starts at 1.5, the same default the
     * one-argument empowered(...) uses.
     */
    private int cost;
    private float scale = 1.5F;

    private Active(int cooldown, Cast cast) {
        this.cooldown = cooldown;
        this.cast = cast;
    }

    /** A cast with a {@code cooldown} in ticks. */
    public static Active of(int cooldown, Cast cast) {
        return new Active(cooldown, cast);
    }

    /**
     * Make this cast spend {@code cost} resonance (clamped to 0-100); when spent, the effect runs at
     * {@code scale}.
     */
    public Active empowered(int cost, float scale) {
        // Clamped to the same ceiling as GearState.MAX_RESONANCE; for example 150 becomes 100 and
        // -5 becomes 0. Scale is stored unclamped.
        this.cost = Math.max(0, Math.min(100, cost));
        this.scale = scale;
        // Mutates and returns this same instance, so a later call replaces both cost and scale.
        return this;
    }

    /** {@link #empowered(int, float)} at a 1.5x scale. */
    public Active empowered(int cost) {
        return empowered(cost, 1.5F);
    }

    public int cooldown() { return cooldown; }

    public Cast cast() { return cast; }

    public int cost() { return cost; }

    public float empowerScale() { return scale; }

    @FunctionalInterface
    public interface Cast {
        /** The effect: returns {@code true} if it fired, {@code false} if it declined. */
        boolean fire(GearUse use);
    }
}
