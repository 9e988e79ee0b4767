package com.talmemex.mysticalterrain.gear.arsenal;

import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.gear.ArmorKit;
import com.talmemex.mysticalterrain.gear.WeaponKit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A boss and its whole loadout: the weapons it declares, its palette, and its armour set.
 *
 * <p>One Arsenal per boss, registered in {@link Arsenals}. Building an Arsenal only
 * declares data.
 */
public abstract class Arsenal {
    private final String boss;
    private final String armorModel;
    private final Vfx.Palette palette;
    private final List<WeaponKit> weapons = new ArrayList<>();
    private final ArmorKit armor;

    /**
     * The armour kit is built here, before the subclass constructor body runs, and it keeps a
     * reference to this Arsenal.
     */
    protected Arsenal(String boss, String armorModel, Vfx.Palette palette) {
        this.boss = boss;
        this.armorModel = armorModel;
        this.palette = palette;
        this.armor = new ArmorKit(this);
    }

    /** Declare the boss weapons. Use {@link #weapon} for each one. */
    protected abstract void weapons();

    /** Declare the armour set on the given kit. */
    protected abstract void armor(ArmorKit armor);

    // Registration

    /** Declare one boss weapon. */
    protected final WeaponKit weapon(String id, float damage, float speed) {
        // Weapons keep their declaration order. A repeated id is not rejected here; it is rejected
        // when Arsenals registers this Arsenal.
        var kit = new WeaponKit(this, id, damage, speed);
        weapons.add(kit);
        return kit;
    }

    /** Runs the subclass declarations. */
    final void build() {
        // Each call appends the declared weapons again, so build must run only once per Arsenal;
        // Arsenals.add is that call.
        weapons();
        armor(armor);
    }

    // What else reads it

    public String boss() {
        return boss;
    }

    public String armorModel() {
        return armorModel;
    }

    public Vfx.Palette palette() {
        return palette;
    }

    /**
     * A read-only view of the live list, not a copy.
     */
    public List<WeaponKit> weaponKits() {
        return Collections.unmodifiableList(weapons);
    }

    public ArmorKit armorKit() {
        return armor;
    }
}
