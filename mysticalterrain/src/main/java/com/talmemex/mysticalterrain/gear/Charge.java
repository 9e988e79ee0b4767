package com.talmemex.mysticalterrain.gear;

import net.minecraft.class_1657;
import net.minecraft.class_1839;
import net.minecraft.class_3218;

import org.jspecify.annotations.Nullable;

/**
 * A weapon's hold-to-charge behavior: a number of levels, each reached after
 * {@code ticksPerLevel} held ticks, a per-level bonus, a pose held while charging,
 * an optional cast, and an optional callback run on each level reached.
 */
public final class Charge {
    private final int levels;
    private final int ticksPerLevel;
    private float perLevel = 0.4F;
    private @Nullable Active active;
    /**
     * Pose used when pose(...) is never called.
     */
    private class_1839 pose = class_1839.field_63380;
    private @Nullable Reached reached;

    private Charge(int levels, int ticksPerLevel) {
        // Both are kept at least 1, so level(float) never divides by zero and maxTicks() is at
        // least 1.
        this.levels = Math.max(1, levels);
        this.ticksPerLevel = Math.max(1, ticksPerLevel);
    }

    /**
     * A charge of {@code levels} levels, each held {@code ticksPerLevel} ticks (both at least 1).
     */
    public static Charge of(int levels, int ticksPerLevel) {
        return new Charge(levels, ticksPerLevel);
    }

    /** The bonus each level adds. */
    public Charge perLevel(float bonus) {
        this.perLevel = bonus;
        return this;
    }

    /** Give the charge a cast with a cooldown of {@code cooldown} ticks. */
    public Charge cast(int cooldown, Active.Cast cast) {
        return cast(Active.of(cooldown, cast));
    }

    /** The cast tied to this charge. */
    public Charge cast(Active active) {
        this.active = active;
        return this;
    }

    /** The use pose held while charging. */
    public Charge pose(class_1839 pose) {
        this.pose = pose;
        return this;
    }

    /**
     * A callback run as the charge reaches each level: it gets the level and whether it
     * is the max.
     */
    public Charge onLevel(Reached reached) {
        this.reached = reached;
        return this;
    }

    public int levels() { return levels; }

    public int ticksPerLevel() { return ticksPerLevel; }

    public float perLevel() { return perLevel; }

    public @Nullable Active active() { return active; }

    public class_1839 pose() { return pose; }

    public @Nullable Reached reached() { return reached; }

    /** The level reached by holding {@code held} ticks, capped at {@link #levels()}. */
    public int level(float held) {
        // The cast truncates. With 3 levels of 10 ticks, holding 9 gives 0, 25 gives 2, and 40 is
        // capped at 3. maxTicks() would be 30.
        return Math.min(levels, (int) (held / ticksPerLevel));
    }

    /** Held ticks for a full charge. */
    public int maxTicks() { return levels * ticksPerLevel; }

    @FunctionalInterface
    public interface Reached {
        void reached(class_3218 level, class_1657 player, WeaponKit weapon, int chargeLevel, boolean max);
    }
}
