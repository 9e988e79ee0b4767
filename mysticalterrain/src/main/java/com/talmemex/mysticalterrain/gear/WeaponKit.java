package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3218;

import org.jspecify.annotations.Nullable;

/**
 * One weapon's build: its base stats and the {@link Active actions} behind each
 * {@link GearUse.Slot slot}, set up with chained calls.
 *
 * <p>An arsenal's {@linkplain Arsenal#weaponKits() weapon kits} each become one weapon;
 * {@linkplain #axe()} makes it an axe rather than a sword.
 *
 * <ul>
 *   <li>{@link #primary} -- a plain use.</li>
 *   <li>{@link #alternate} -- a use while sneaking.</li>
 *   <li>{@link #charge} -- hold to charge, fired on release. Optional.</li>
 *   <li>{@link #passive} -- every melee hit.</li>
 * </ul>
 *
 * A charge either reads the primary action, scaled by how long it was held, or names
 * an action of its own.
 *
 * <p>Each action has a {@link Active#cooldown() cooldown} of its own. An action with a
 * {@code cost} spends that much resonance, when available, for an empowered cast.
 */
public final class WeaponKit {

    /** The arsenal this weapon belongs to. */
    private final Arsenal arsenal;
    private final String id;
    private final float damage;
    private final float speed;
    /** Built as an axe rather than a sword. */
    private boolean axe;

    private @Nullable Active primary;
    private @Nullable Active alternate;
    private @Nullable Charge charge;
    /**
     * Defaults to NONE, so passive() is never null unless passive(null) was called.
     */
    private OnHit passive = NONE;

    /** Resonance earned per melee hit, when the kit uses resonance. */
    private float resonancePerHit = 10;

    public WeaponKit(Arsenal arsenal, String id, float damage, float speed) {
        this.arsenal = arsenal;
        this.id = id;
        this.damage = damage;
        this.speed = speed;
    }

    /**
     * Each setter returns this for chaining. Calling one twice keeps the last value.
     */
    public WeaponKit axe() { this.axe = true; return this; }

    public WeaponKit primary(int cooldown, Active.Cast action) { return primary(Active.of(cooldown, action)); }
    public WeaponKit primary(Active action) { this.primary = action; return this; }

    public WeaponKit alternate(int cooldown, Active.Cast action) { return alternate(Active.of(cooldown, action)); }
    public WeaponKit alternate(Active action) { this.alternate = action; return this; }

    public WeaponKit charge(Charge charge) { this.charge = charge; return this; }
    public WeaponKit passive(OnHit passive) { this.passive = passive; return this; }
    public WeaponKit resonancePerHit(float resonancePerHit) { this.resonancePerHit = resonancePerHit; return this; }

    public Arsenal arsenal() { return arsenal; }
    public String id() { return id; }
    public float damage() { return damage; }
    public float speed() { return speed; }
    public boolean isAxe() { return axe; }
    public @Nullable Active primary() { return primary; }
    public @Nullable Active alternate() { return alternate; }
    public @Nullable Charge charge() { return charge; }
    public OnHit passive() { return passive; }
    public float resonancePerHit() { return resonancePerHit; }

    /** Whether the charge names an action of its own, rather than reading the primary. */
    public boolean chargeIsSeparate() { return charge != null && charge.active() != null; }

    /** The action behind a slot, or {@code null} when the weapon takes no such input. */
    public @Nullable Active active(GearUse.Slot slot) {
        return switch (slot) {
            case PRIMARY -> primary;
            case ALTERNATE -> alternate;
            // CHARGED falls back to the primary when there is no charge at all, as well as when
            // the charge has no action of its own. SET never has a weapon action.
            case CHARGED -> chargeIsSeparate() ? charge.active() : primary;
            case SET -> null;
        };
    }

    /**
     * The cooldown key of a slot. A charge that reads the primary shares the primary's
     * key, and so its cooldown.
     */
    public String key(GearUse.Slot slot) {
        // The key is the kit id, a dot, then the slot's key. PRIMARY and a CHARGED that reads it
        // produce the same string.
        return id + "." + (slot == GearUse.Slot.CHARGED && !chargeIsSeparate() ? GearUse.Slot.PRIMARY : slot).key();
    }

    /**
     * The magnitude of a cast at charge level {@code charge}: {@code 1}, except for a
     * charge that reads the primary, which adds {@link Charge#perLevel()} per level.
     */
    public float power(GearUse.Slot slot, int charge) {
        // Example: perLevel 0.25 at level 4 gives 2.0; level 0 gives 1.
        return slot == GearUse.Slot.CHARGED && this.charge != null && !chargeIsSeparate()
                ? 1 + this.charge.perLevel() * charge
                : 1;
    }

    /** Whether any of this weapon's actions costs resonance. */
    public boolean usesResonance() {
        // A charge that reads the primary is covered by the primary's own cost.
        return (primary != null && primary.cost() > 0) || (alternate != null && alternate.cost() > 0)
                || (chargeIsSeparate() && charge.active().cost() > 0);
    }

    /**
     * The sounds a cast plays: the primary plays only the use sound, every other slot
     * plays its own sound followed by the use sound.
     */
    public String[] sounds(GearUse.Slot slot) {
        String use = "weapon." + id + ".use";
        return slot == GearUse.Slot.PRIMARY ? new String[]{use}
                : new String[]{"weapon." + id + "." + slot.sound(), use};
    }

    /** Runs server-side on every melee hit of the owner. */
    @FunctionalInterface
    public interface OnHit {
        void hit(class_3218 level, class_1309 owner, class_1309 target, class_1799 stack);
    }

    /** A passive that does nothing. */
    public static final OnHit NONE = (level, owner, target, stack) -> {};
}
