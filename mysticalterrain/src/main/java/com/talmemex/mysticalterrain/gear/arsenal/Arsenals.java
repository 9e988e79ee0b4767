/*
 * Builds each arsenal once in the static initializer, then indexes it by boss name and each of its
 * weapons by id, both in maps that keep insertion order. add calls build before reading boss and
 * weaponKits, because a kit's weapon list stays empty until its declarations run. Lookups for an
 * unknown boss or weapon id return null.
 */
package com.talmemex.mysticalterrain.gear.arsenal;

import com.talmemex.mysticalterrain.gear.WeaponKit;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Every boss, in registration order, and every weapon by id. A weapon id may only be
 * declared once across all arsenals.
 */
public final class Arsenals {
    private static final Map<String, Arsenal> BY_BOSS = new LinkedHashMap<>();
    private static final Map<String, WeaponKit> WEAPONS = new LinkedHashMap<>();

    static {
        // The order of these calls is the order that all() returns.
        add(new EnderDragonArsenal());
        add(new PyraxisArsenal());
        add(new HrimthaneArsenal());
        add(new LiraelArsenal());
        add(new GrothmawArsenal());
        add(new HollowWardenArsenal());
        add(new BogrotArsenal());
        add(new SekhmarArsenal());
        add(new MycelordArsenal());
        add(new ArchonArsenal());
        add(new AstraelArsenal());
    }

    private Arsenals() {
    }

    private static void add(Arsenal arsenal) {
        arsenal.build();
        BY_BOSS.put(arsenal.boss(), arsenal);
        for (var weapon : arsenal.weaponKits()) {
            // put hands back the earlier kit when an id repeats, so a second declaration fails
            // here; thrown from the static initializer, it surfaces as ExceptionInInitializerError
            // on first use of Arsenals.
            if (WEAPONS.put(weapon.id(), weapon) != null) {
                throw new IllegalStateException("Weapon " + weapon.id() + " is declared twice");
            }
        }
    }

    public static Collection<Arsenal> all() {
        return Collections.unmodifiableCollection(BY_BOSS.values());
    }

    public static @Nullable Arsenal of(String boss) {
        return BY_BOSS.get(boss);
    }

    public static @Nullable WeaponKit weapon(String id) {
        return WEAPONS.get(id);
    }
}
