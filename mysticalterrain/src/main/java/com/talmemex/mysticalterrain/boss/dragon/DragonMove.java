package com.talmemex.mysticalterrain.boss.dragon;

import org.jspecify.annotations.Nullable;

// The dragon's move roster and its per-phase tuning, as data rather than a
// script.
public enum DragonMove {
    FIREBALL("fireball", 9, Where.VANILLA, 20, -1, -1, 0, off(), 4),
    STRAFE_BREATH("strafe_breath", 10, Where.AIR, 60, 0, 16, 10, cd(30, 22, 16, 16),
            16, 24, 32, 40, 48),
    RAKE_DIVE("rake_dive", 11, Where.AIR, 40, 4, 20, 12, cd(16, 12, 9, 9), 20),
    ROAR("roar", 6, Where.AIR, 48, 0, 12, 4, cd(20, 15, 12, 12), 12),

    TALON_RAPTURE("talon_rapture", 12, Where.AIR, 80, 2, 20, 8,
            cd(-1, 35, 28, 22), 20, 64),
    WING_WARD("wing_ward", 13, Where.HOVER, 50, 0, 8, 3, cd(30, 30, 25, 20), 8),
    VOID_BEAM("void_beam", 14, Where.HOVER, 70, 0, 30, 8, cd(-1, 24, 18, 14),
            30, 38, 46, 54, 62),
    GRAVITY_WELL("gravity_well", 15, Where.HOVER, 80, 10, 32, 2, cd(-1, 30, 24, 20),
            32, 44, 56, 68),
    METEOR_RAIN("meteor_rain", 16, Where.HOVER, 100, 0, 30, 6, cd(-1, 45, 36, 30),
            30, 40, 50, 60, 70, 80),
    CRYSTAL_RECALL("crystal_recall", 3, Where.HOVER, 140, 0, 140, 5,
            cd(-1, 60, 50, -1)),

    SHATTERDIVE("shatterdive", 17, Where.HOVER, 50, 0, 50, 6,
            cd(-1, -1, 60, 40), 48),
    DIVE("dive", 8, Where.CHAIN, 80, 0, 80, 0, off()),
    SLAM("slam", 5, Where.CHAIN, 40, -1, -1, 0, off(), 2),

    OBLIVION_NOVA("oblivion_nova", 18, Where.HOVER, 120, 10, 96, 8,
            cd(-1, -1, -1, 50), 96),

    // vanilla perch states; locked in every phase, so never picked
    BREATH("breath", 0, Where.VANILLA, 200, 0, 10, 0, off(), 10),
    PERCH_ROAR("perch_roar", 0, Where.VANILLA, 40, 0, 15, 0, off(), 15),

    // perch offense, pick-able
    BREATH_SWEEP("breath_sweep", 2, Where.PERCH, 60, 0, 16, 10, cd(24, 18, 14, 12),
            16, 24, 32, 40, 48),
    TAIL_SWEEP("tail_sweep", 19, Where.PERCH, 44, 0, 21, 2, cd(14, 11, 9, 8), 21),
    RENDING_BITE("rending_bite", 20, Where.PERCH, 32, 2, 21, 14, cd(8, 6, 5, 4),
            10, 21),
    VOID_FISSURE("void_fissure", 21, Where.PERCH, 40, 14, 28, 8, cd(-1, 16, 12, 10),
            14, 28),
    WING_STORM("wing_storm", 22, Where.PERCH, 52, 0, 18, 7, cd(-1, 22, 16, 14),
            18, 30, 42),
    POUNCE("pounce", 23, Where.PERCH, 44, 6, 22, 8, cd(-1, -1, 20, 15), 22);

    // Where a move is allowed to start.
    public enum Where {
        AIR, HOVER, PERCH, CHAIN, VANILLA
    }

    public final String anim;       // session animation / attack id (bare name)
    public final int state;         // synced state id; 0 for the vanilla perch states
    public final Where where;
    public final int length;        // ticks the animation runs
    public final int teleFrom, teleTo;
    private final int weight;       // base pick weight
    private final int[] cooldown;   // seconds per phase 0..3; -1 = locked
    private final int[] hits;       // payloads, as ticks after start

    DragonMove(String anim, int state, Where where, int length, int teleFrom,
               int teleTo, int weight, int[] cooldown, int... hits) {
        this.anim = anim;
        this.state = state;
        this.where = where;
        this.length = length;
        this.teleFrom = teleFrom;
        this.teleTo = teleTo;
        this.weight = weight;
        this.cooldown = cooldown;
        this.hits = hits;
    }

    // Seconds, indexed by clamp(phase, 0, 3). -1 locks the move for that phase.
    private static int[] cd(int one, int two, int three, int four) {
        return new int[]{one, two, three, four};
    }

    private static int[] off() {
        return new int[]{-1, -1, -1, -1};
    }

    public boolean available(int phase) {
        // Out-of-range phases fall back to the end slots: phase 7 reads index 3 and phase -1 reads
        // index 0.
        return this.cooldown[Math.max(0, Math.min(3, phase))] >= 0;
    }

    public int cooldownTicks(int phase) {
        int s = this.cooldown[Math.max(0, Math.min(3, phase))];
        // Converts seconds to ticks at 20 per second. For example, STRAFE_BREATH in phase 0 has 30
        // s, which gives 600 ticks. A locked move stays -1 instead of becoming -20.
        return s < 0 ? -1 : s * 20;
    }

    /**
     * For METEOR_RAIN the stored weight is ignored: phase 1 or lower gives 6, phase 2 gives 8, and
     * phase 3 or higher gives 10.
     */
    public int weight(int phase) {
        // Meteor Rain gets picked more often in later phases.
        if (this == METEOR_RAIN) return phase >= 3 ? 10 : phase == 2 ? 8 : 6;
        return this.weight;
    }

    // True on the tick a move's payload lands.
    public boolean hitAt(int tick) {
        // A move with no hits, such as DIVE or CRYSTAL_RECALL, never returns true here.
        for (int h : this.hits) if (h == tick) return true;
        return false;
    }

    public boolean telegraphing(int tick) {
        // The window includes teleFrom but not teleTo, and a negative teleFrom means there is no
        // telegraph. GRAVITY_WELL telegraphs on ticks 10 to 31 and lands its first hit at 32.
        return this.teleFrom >= 0 && tick >= this.teleFrom && tick < this.teleTo;
    }

    // Moves you may not cancel out of with a hit.
    public boolean superArmor() {
        return switch (this) {
            case METEOR_RAIN, SHATTERDIVE, DIVE, SLAM, OBLIVION_NOVA -> true;
            default -> false;
        };
    }

    /**
     * CHAIN and VANILLA moves are never chosen by this check.
     */
    public boolean pickable() {
        return this.where == Where.AIR || this.where == Where.HOVER
                || this.where == Where.PERCH;
    }

    public static @Nullable DragonMove byAnim(String anim) {
        for (DragonMove m : ALL) if (m.anim.equals(anim)) return m;
        return null;
    }

    public static @Nullable DragonMove byState(int state) {
        // BREATH and PERCH_ROAR both use state 0, so 0 cannot name a single move. Without this
        // check the scan would return BREATH.
        if (state == 0) return null;
        for (DragonMove m : ALL) if (m.state == state) return m;
        return null;
    }

    /**
     * Cached once because values() returns a new array on every call. The enum constants already
     * exist when this runs.
     */
    private static final DragonMove[] ALL = values();
}
