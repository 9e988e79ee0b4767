package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_3218;

import org.jspecify.annotations.Nullable;

/*
 * Everything an ability may touch: the level, the player, the gear in use,
 * how the ability was reached, and its charge and empowerment.
 */
public final class GearUse {

    /** How an ability was reached. */
    public enum Slot {
        /**
         * Each key matches the label GearTooltips uses for the same ability.
         */
        PRIMARY("primary", "use"),
        ALTERNATE("alternate", "alt"),
        CHARGED("charge", "release"),
        /** The armor set's active ability. Cast without a hand. */
        SET("set", "active");

        private final String key;
        private final String sound;

        Slot(String key, String sound) {
            this.key = key;
            this.sound = sound;
        }

        public String key() {
            return key;
        }

        public String sound() {
            return sound;
        }
    }

    private final class_3218 level;
    private final class_1657 player;
    private final class_1799 stack;
    private final @Nullable class_1268 hand;
    private final Arsenal arsenal;
    private final @Nullable WeaponKit weapon;
    private final Slot slot;
    private final int charge;
    private final int maxCharge;
    private final boolean empowered;
    private final float power;

    /**
     * power multiplies damage in strike, magic and bolt and values passed to scaled. enemies and
     * resonate ignore it.
     */
    GearUse(class_3218 level, class_1657 player, class_1799 stack,
        @Nullable class_1268 hand, Arsenal arsenal, @Nullable WeaponKit weapon, Slot slot,
        int charge, int maxCharge, boolean empowered, float power) {
        this.level = level;
        this.player = player;
        this.stack = stack;
        this.hand = hand;
        this.arsenal = arsenal;
        this.weapon = weapon;
        this.slot = slot;
        this.charge = charge;
        this.maxCharge = maxCharge;
        this.empowered = empowered;
        this.power = power;
    }

    public class_3218 level() {
        return level;
    }

    public class_1657 player() {
        return player;
    }

    public class_1799 stack() {
        return stack;
    }

    /** The hand in use. Null when no hand is involved. */
    public @Nullable class_1268 hand() {
        return hand;
    }

    public Arsenal arsenal() {
        return arsenal;
    }

    public @Nullable WeaponKit weapon() {
        return weapon;
    }

    public Slot slot() {
        return slot;
    }

    /** This Arsenal's palette. */
    public Vfx.Palette palette() {
        return arsenal.palette();
    }

    /** Ticks the ability has been held. Zero outside a Charge action. */
    public int charge() {
        return charge;
    }

    /** The charge's target. Zero outside a Charge action. */
    public int maxCharge() {
        return maxCharge;
    }

    /** Whether the charge reached its target. */
    public boolean fullyCharged() {
        // A maxCharge of zero never counts as full, even though charge >= 0 would hold.
        return maxCharge > 0 && charge >= maxCharge;
    }

    /** Whether this ability is empowered. */
    public boolean empowered() {
        return empowered;
    }

    /** The multiplier applied to damage and scaled values. */
    public float power() {
        return power;
    }

    /** Returns {@code base} scaled by the power. */
    public float scaled(float base) {
        // For example, base 4 with power 1.5 gives 6.
        return base * power;
    }

    public GearState state() {
        // Looked up from the player on each call rather than held by this object.
        return GearState.of(player);
    }

    /** Melee damage, scaled by the power. */
    public void strike(class_1309 victim, float damage) {
        // Damage is scaled here, so callers pass base values. Running them through scaled first
        // would apply power twice.
        GearKit.strike(level, player, victim, damage * power);
    }

    /** Magic damage, scaled by the power. */
    public void magic(class_1309 victim, float damage) {
        GearKit.magic(level, player, victim, damage * power);
    }

    public BossBolt bolt(BossBolt.Style style, double speed, float damage) {
        return GearKit.bolt(level, player, style, speed, damage * power);
    }

    public List<class_1309> enemies(class_243 at, double radius) {
        return GearKit.enemies(level, player, at, radius);
    }

    /** Builds resonance for this use's weapon, if there is one. */
    public void resonate(float amount) {
        // With no weapon the call does nothing.
        if (weapon != null) {
            state().addResonance(weapon.id(), amount);
        }
    }
}
