package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.boss.ai.BossContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_3218;

import org.jspecify.annotations.Nullable;

/**
 * A single attack for a {@link MysticalBoss}. Each move declares
 *
 * <ul>
 *   <li>its animation and length ({@code anim} is the animation name; {@code length} is in ticks);
 *   <li>when it may be chosen: an engagement {@link #range}, a {@link #cooldown} and a phase window;
 *   <li>its strike ticks ({@code hits});
 *   <li>the hooks that run during it ({@link #start}, {@link #hit}, {@link #tick}, {@link #end}).
 * </ul>
 *
 * <p>Built fluently: {@code BossAction.of(anim, seconds, strikeSeconds…).range(...).cooldown(...).hit(...)}.
 */
public final class BossAction {

    /** Fired on a declared {@code hits} strike tick (also used for the start and end hooks). */
    @FunctionalInterface public interface Hit {
        void hit(MysticalBoss boss, class_3218 level, @Nullable class_1309 target, int tick);
    }

    /** Fired every server tick of the move (continuous effects). */
    @FunctionalInterface public interface Tick {
        void tick(MysticalBoss boss, class_3218 level, @Nullable class_1309 target, int tick);
    }

    /** Extra guard for starting the move, alongside {@link #range}/{@link #cooldown}. */
    @FunctionalInterface public interface Condition {
        boolean test(MysticalBoss boss, @Nullable class_1309 target);
    }

    /** Utility-AI score for this move in the current situation. */
    @FunctionalInterface public interface Utility {
        float score(MysticalBoss boss, @Nullable class_1309 target, BossContext ctx);
    }

    /** Situation labels the combat brain matches against. */
    public enum Tag {
        MELEE, RANGED, AOE, GAP_CLOSER, ANTI_AIR, GUARD_BREAK, PUNISH, DEFENSIVE, SUMMON, ULTIMATE, MOBILITY,
        BEHIND
    }

    // --- identity & timing ---
    /** Animation name to play. */
    final String anim;
    /** Length in server ticks. */
    final int length;
    /** Strike ticks ({@code hit} fires on each). */
    final int[] hits;

    // --- selection ---
    /** Engagement-range bounds (blocks to the target) within which this move may be chosen. */
    double minRange = 0, maxRange = 5;
    /** Per-move cooldown in ticks. */
    int cooldown = 100;
    /** Phase window {@code [minPhase, maxPhase]} in which this move is available. */
    int minPhase = 0, maxPhase = Integer.MAX_VALUE;
    /** Relative selection weight among eligible moves (higher = picked more often). */
    int weight = 10;
    /** Whether the boss turns to face the target while this move plays. */
    boolean track = true;
    /** Whether this move needs a living target to cast at. */
    boolean needsTarget = true;
    /** Whether this move has super armor. */
    boolean superArmor;
    /** Situation tags (see {@link Tag}). */
    final Set<Tag> tags = EnumSet.noneOf(Tag.class);
    /** Combo followers ({@code combo(next, chance)}). */
    final List<Combo> combos = new ArrayList<>();
    public record Combo(String anim, float chance) {}
    /** Optional utility-AI score; see {@link Utility}. */
    @Nullable Utility utility;
    /** True when the boss turns to face the target during the move. */
    public boolean tracks() { return track; }


    // --- hooks (any may be null) ---
    /** Movement windows: (from tick, to tick, speed in blocks per tick). */
    final List<Advance> advances = new ArrayList<>();
    public record Advance(int from, int to, double speed) {}

    /** Every server tick of the move. */
    @Nullable Tick onTick;
    /** Fired once on each declared {@code hits} strike tick. */
    @Nullable Hit onHit;
    /** Fired once as the move starts. */
    @Nullable Hit onStart;

    /** Optional start guard; see {@link Condition}. */
    @Nullable Condition condition;

    /** Optional end-of-move hook. */
    @Nullable Hit onEnd;

    /**
     * The constructor is private, so moves are created only through of().
     */
    private BossAction(String anim, double seconds, double... hitSeconds) {
        this.anim = anim;
        // Seconds become server ticks at 20 per second, rounded to nearest, so 1.25 s gives 25
        // ticks and 0.33 s gives 7 (6.6 rounded).
        this.length = (int) Math.round(seconds * 20);
        this.hits = new int[hitSeconds.length];
        // Strike times use the same rounding, in the order given; they are neither sorted nor
        // checked against the length, and an empty list means no strike ticks.
        for (int i = 0; i < hitSeconds.length; i++) hits[i] = (int) Math.round(hitSeconds[i] * 20);
    }

    /** Create a move: animation name, total length (seconds), and the strike time(s) (seconds; may be empty). */
    public static BossAction of(String anim, double seconds, double... hitSeconds) {
        return new BossAction(anim, seconds, hitSeconds);
    }

    /**
     * Both bounds are stored as given and measured in blocks; the default range is 0 to 5.
     */
    public BossAction range(double min, double max) { this.minRange = min; this.maxRange = max; return this; }
    /**
     * Unlike the other builders, this takes ticks rather than seconds, so 100 ticks is 5 s.
     */
    public BossAction cooldown(int ticks) { this.cooldown = ticks; return this; }
    /** Available only from phase {@code p} on (default 0). */
    public BossAction phase(int p) { this.minPhase = p; return this; }
    /** Available only up to phase {@code p} (default unbounded). */
    public BossAction maxPhase(int p) { this.maxPhase = p; return this; }
    public BossAction weight(int w) { this.weight = w; return this; }
    /** Don't turn to face the target during the move. */
    public BossAction lockFacing() { this.track = false; return this; }
    /** Allow casting this move without a living target. */
    public BossAction anyTarget() { this.needsTarget = false; return this; }
    /** Gate the start on a custom condition, alongside {@link #range}/{@link #cooldown}. */
    public BossAction when(Condition c) { this.condition = c; return this; }
    /**
     * Each hook setter replaces any earlier hook of its kind; a move keeps only one hit, tick,
     * start and end hook.
     */
    public BossAction hit(Hit h) { this.onHit = h; return this; }
    public BossAction tick(Tick t) { this.onTick = t; return this; }
    public BossAction start(Hit s) { this.onStart = s; return this; }
    /** Situation tags for the combat brain ({@link Tag}). */
    public BossAction tags(Tag... t) { Collections.addAll(tags, t); return this; }
    /** Situation tags given as space-separated names. */
    public BossAction tags(String space) {
        // An unknown tag name throws instead of being ignored.
        for (String s : space.trim().split("\\s+")) if (!s.isEmpty()) tags.add(Tag.valueOf(s.toUpperCase(Locale.ROOT)));
        // A blank string adds no tags, because splitting it leaves only an empty token, which the
        // isEmpty check skips.
        return this;
    }
    /** Add a combo follower: {@code nextAnim} with probability {@code chance}. */
    public BossAction combo(String nextAnim, float chance) { combos.add(new Combo(nextAnim, chance)); return this; }
    /** Give this move super armor. */
    public BossAction superArmor() { this.superArmor = true; return this; }
    /** Set this move's utility-AI score (see {@link Utility}). */
    public BossAction utility(Utility u) { this.utility = u; return this; }
    public BossAction end(Hit e) { this.onEnd = e; return this; }
    /** Movement window (seconds) at up to {@code speed} blocks per tick. */
    public BossAction advance(double fromSec, double toSec, double speed) {
        // The window ends are rounded to ticks like the move length, while speed is stored per
        // tick unchanged.
        advances.add(new Advance((int) Math.round(fromSec * 20), (int) Math.round(toSec * 20), speed));
        return this;
    }

    // --- telegraph (warning window before damage) ---
    int telegraphFrom = -1, telegraphTo = -1;

    /** Declare a telegraph window (seconds from the move's start). */
    public BossAction telegraph(double fromSec, double toSec) {
        this.telegraphFrom = (int) Math.round(fromSec * 20);
        this.telegraphTo = (int) Math.round(toSec * 20);
        return this;
    }
    public int telegraphFrom() { return telegraphFrom; }
    public int telegraphTo() { return telegraphTo; }
    /**
     * The window is inclusive at both ends, and -1 marks that no telegraph was declared. For
     * example, telegraph(0.5, 1.0) covers ticks 10 through 20; if the end comes before the start,
     * no tick matches.
     */
    public boolean telegraphing(int tick) { return telegraphFrom >= 0 && tick >= telegraphFrom && tick <= telegraphTo; }

    // --- accessors ---
    public String anim() { return anim; }
    public int length() { return length; }
    /**
     * A copy is returned so callers cannot change the strike ticks this move holds.
     */
    public int[] hits() { return hits.clone(); }
    public double minRange() { return minRange; }
    public double maxRange() { return maxRange; }
    public int cooldown() { return cooldown; }
    public int minPhase() { return minPhase; }
    public int maxPhase() { return maxPhase; }
    public int weight() { return weight; }
    public boolean needsTarget() { return needsTarget; }
    public boolean isSuperArmor() { return superArmor; }
    /**
     * Returns a read-only view rather than a snapshot, so tags added later by the builder still
     * show through it.
     */
    public Set<Tag> tagSet() { return Collections.unmodifiableSet(tags); }
    public boolean has(Tag t) { return tags.contains(t); }
    public List<Combo> combos() { return Collections.unmodifiableList(combos); }
    public List<Advance> advances() { return Collections.unmodifiableList(advances); }
}
