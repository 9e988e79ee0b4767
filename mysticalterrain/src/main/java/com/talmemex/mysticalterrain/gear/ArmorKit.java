package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_3218;

import org.jspecify.annotations.Nullable;

/**
 * The builder for an arsenal's armor set -- per-piece passive numbers, piece-count
 * rewards, an active ability, and optional combat guards -- the armor counterpart to
 * {@link com.talmemex.mysticalterrain.gear.WeaponKit}.
 */
public final class ArmorKit {
    private final Arsenal arsenal;
    private double knockback = 0.10;
    private double toughness = 3.5;
    /**
     * A null reward means no reward; tick(...) skips it and hasTwoPiece()/hasFourPiece() report
     * false.
     */
    private @Nullable Tick twoPiece, fourPiece;
    private @Nullable Hurt hurt;
    private @Nullable Guard damage, death;
    private @Nullable Active active;
    /**
     * Stored clamped to 1-4 by activePieces(int).
     */
    private int activePieces = 4;

    public ArmorKit(Arsenal arsenal) {
        this.arsenal = arsenal;
    }

    /** Per-piece knockback resistance. */
    public ArmorKit knockback(double perPiece) {
        this.knockback = perPiece;
        return this;
    }

    /** Per-piece armor toughness. */
    public ArmorKit toughness(double perPiece) {
        this.toughness = perPiece;
        return this;
    }

    /** Reward while 2+ pieces are worn. */
    public ArmorKit twoPiece(Tick tick) {
        this.twoPiece = tick;
        return this;
    }

    /** Reward while 4 pieces are worn. */
    public ArmorKit fourPiece(Tick tick) {
        this.fourPiece = tick;
        return this;
    }

    /** Hook run when the wearer is hurt. */
    public ArmorKit onHurt(Hurt hurt) {
        this.hurt = hurt;
        return this;
    }

    /** Optional guard before damage applies; return false to cancel it. */
    public ArmorKit allowDamage(Guard guard) {
        this.damage = guard;
        return this;
    }

    /** Optional guard before death applies; return false to cancel it. */
    public ArmorKit allowDeath(Guard guard) {
        this.death = guard;
        return this;
    }

    /** The active ability granted by this set, on a {@code cooldown}. */
    public ArmorKit active(int cooldown, Active.Cast cast) {
        return active(Active.of(cooldown, cast));
    }

    /** The active ability granted by this set. */
    public ArmorKit active(Active active) {
        this.active = active;
        return this;
    }

    /** How many pieces must be worn to use the active (1-4); default 4. */
    public ArmorKit activePieces(int pieces) {
        // For example 0 becomes 1 and 6 becomes 4.
        this.activePieces = Math.max(1, Math.min(4, pieces));
        return this;
    }

    /** The arsenal this set belongs to. */
    public Arsenal arsenal() {
        return arsenal;
    }

    public double knockback() { return knockback; }

    public double toughness() { return toughness; }

    public boolean hasTwoPiece() { return twoPiece != null; }

    public boolean hasFourPiece() { return fourPiece != null; }

    public @Nullable Active active() { return active; }

    public int activePieces() { return activePieces; }

    public String key() {
        // Built from the arsenal's boss alone, so kits whose arsenals report the same boss get the
        // same key.
        return "set." + arsenal.boss();
    }

    /**
     * The sound keys for the set's ability: the armor's ability sound first, then the
     * first weapon's use sound (empty if the arsenal has no weapons).
     */
    public String[] sounds() {
        // The array always has two entries. GearKit.sound tries them in order and plays the first
        // that resolves, so the weapon sound only plays when the armor ability sound does not
        // exist.
        String first = arsenal.weaponKits().isEmpty()
                ? "" : "weapon." + arsenal.weaponKits().get(0).id() + ".use";
        return new String[]{"armor." + arsenal.armorModel() + ".ability", first};
    }

    /** Run the 2/4-piece passives. */
    void tick(class_3218 level, class_1657 player, int worn) {
        // The checks are independent. With 4 pieces worn both rewards run, two-piece first, and
        // each gets the actual worn count.
        if (worn >= 2 && twoPiece != null) twoPiece.tick(level, player, worn);
        if (worn >= 4 && fourPiece != null) fourPiece.tick(level, player, worn);
    }

    void hurt(class_3218 level, class_1657 player, @Nullable class_1309 attacker,
              class_1282 source, float amount, int worn) {
        // Without a hook this is a no-op.
        if (hurt != null) hurt.hurt(level, player, attacker, source, amount, worn);
    }

    boolean allowDamage(class_3218 level, class_1657 player, class_1282 source, float amount, int worn) {
        // With no guard set, damage is always allowed.
        return damage == null || damage.allow(level, player, source, amount, worn);
    }

    boolean allowDeath(class_3218 level, class_1657 player, class_1282 source, float amount, int worn) {
        // With no guard set, death is always allowed.
        return death == null || death.allow(level, player, source, amount, worn);
    }

    @FunctionalInterface
    public interface Tick {
        void tick(class_3218 level, class_1657 player, int worn);
    }

    @FunctionalInterface
    public interface Hurt {
        void hurt(class_3218 level, class_1657 player, @Nullable class_1309 attacker, class_1282 source, float amount, int worn);
    }

    @FunctionalInterface
    public interface Guard {
        boolean allow(class_3218 level, class_1657 player, class_1282 source, float amount, int worn);
    }
}
