/*
 * Registers the mod's gear: an Ender Dragon drop item, one weapon per TABLE row and one four-piece
 * armor set per SETS entry, then installs set bonuses and a loot hook. VOID_ESSENCE is registered
 * through the private helper when the class initializes, while weapons and armor are only created
 * once the public register() runs. WEAPONS and ARMOR stay empty until then and fill in TABLE and
 * SETS order because both are linked maps. Every weapon and armor piece takes its repair key from
 * its boss through repairs, and every item is passed to MysticalBosses.addToTab.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.MysticalBosses;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.class_10191;
import net.minecraft.class_10192;
import net.minecraft.class_1304;
import net.minecraft.class_1322;
import net.minecraft.class_141;
import net.minecraft.class_1792;
import net.minecraft.class_1814;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import net.minecraft.class_3481;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_55;
import net.minecraft.class_5662;
import net.minecraft.class_6862;
import net.minecraft.class_77;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9274;
import net.minecraft.class_9285;
import net.minecraft.class_9334;
import net.minecraft.class_9886;

/** 33 weapons + 11 animated, set-bonus armor sets. */
public final class MysticGear {
    /** Dropped by the Ender Dragon. */
    public static final class_1792 VOID_ESSENCE = register(
        "ender_dragon_essence",
        new class_1792.class_1793().method_7894(class_1814.field_8904).method_24359()
    );

    /**
     * Keyed by weapon id and filled only by register(), in the same order as the rows of TABLE.
     */
    public static final Map<String, MysticWeapon> WEAPONS = new LinkedHashMap<>();
    /**
     * Keyed by boss id; each list holds the four pieces in helmet, chestplate, leggings, boots
     * order, following the names array in register().
     */
    public static final Map<String, List<MysticArmor>> ARMOR = new LinkedHashMap<>();

    /** weapon id, boss, axe?, attackDamage, attackSpeed, cooldownTicks, ability, onHit */
    private record W(
        String id,
        String boss,
        boolean axe,
        float damage,
        float speed,
        int cooldown,
        MysticWeapon.Ability ability,
        MysticWeapon.OnHit onHit
    ) {}

    /**
     * 33 rows, three for each of the 11 bosses in SETS. Cooldowns are in ticks, so
     * nova_greatsword's 300 shows as 15.0 seconds in the MysticWeapon tooltip. Only
     * rimebreaker_axe and fossil_greataxe set axe to true.
     */
    private static final List<W> TABLE = List.of(
        new W("voidreaver", "ender_dragon", false, 11f, -3.0f, 120, WeaponAbilities::voidRend, WeaponAbilities::voidBurst),
        new W("wyrmspine_glaive", "ender_dragon", false, 9f, -2.8f, 100, WeaponAbilities::draconicLunge, WeaponAbilities::launch),
        new W("endseer_staff", "ender_dragon", false, 4f, -2.4f, 30, WeaponAbilities::voidOrbs, WeaponAbilities::none),
        new W("emberlord_maul", "pyraxis", false, 12f, -3.2f, 160, WeaponAbilities::meteorSlam, WeaponAbilities::ignite),
        new W("cinderfang", "pyraxis", false, 6f, -1.6f, 80, WeaponAbilities::flameDash, WeaponAbilities::scorch),
        new W("magmaheart_staff", "pyraxis", false, 4f, -2.4f, 40, WeaponAbilities::fireballVolley, WeaponAbilities::none),
        new W("rimebreaker_axe", "hrimthane", true, 11f, -3.1f, 140, WeaponAbilities::frostNova, WeaponAbilities::chill),
        new W("glacial_lance", "hrimthane", false, 9f, -2.8f, 60, WeaponAbilities::iceLance, WeaponAbilities::chill),
        new W("icicle_repeater", "hrimthane", false, 3f, -2.4f, 30, WeaponAbilities::icicleFan, WeaponAbilities::none),
        new W("thornqueen_scepter", "lirael", false, 4f, -2.4f, 40, WeaponAbilities::thornVolley, WeaponAbilities::none),
        new W("briar_rapier", "lirael", false, 7f, -2.0f, 100, WeaponAbilities::faeStep, WeaponAbilities::poison),
        new W("petalstorm_fan", "lirael", false, 6f, -2.0f, 60, WeaponAbilities::petalGale, WeaponAbilities::none),
        new W("tyrants_fang", "grothmaw", false, 13f, -3.3f, 160, WeaponAbilities::primalStomp, WeaponAbilities::knockFlying),
        new W("raptor_talons", "grothmaw", false, 7f, -1.6f, 60, WeaponAbilities::pounce, WeaponAbilities::rend),
        new W("fossil_greataxe", "grothmaw", true, 12f, -3.1f, 120, WeaponAbilities::whirlwind, WeaponAbilities::none),
        new W("soulreaper_scythe", "hollow_warden", false, 10f, -2.9f, 100, WeaponAbilities::reap, WeaponAbilities::lifesteal),
        new W("shadowstep_dagger", "hollow_warden", false, 6f, -1.6f, 90, WeaponAbilities::shadowstep, WeaponAbilities::blind),
        new W("lantern_of_souls", "hollow_warden", false, 4f, -2.4f, 120, WeaponAbilities::soulfire, WeaponAbilities::none),
        new W("hags_crook", "bogrot", false, 5f, -2.6f, 60, WeaponAbilities::rootSnare, WeaponAbilities::none),
        new W("leechblade", "bogrot", false, 8f, -2.4f, 120, WeaponAbilities::bloodDrain, WeaponAbilities::lifesteal),
        new W("bogspitter", "bogrot", false, 3f, -2.4f, 30, WeaponAbilities::toxicGlob, WeaponAbilities::none),
        new W("pharaohs_khopesh", "sekhmar", false, 9f, -2.4f, 90, WeaponAbilities::sandSlash, WeaponAbilities::wither),
        new W("crook_of_sekhmar", "sekhmar", false, 5f, -2.6f, 70, WeaponAbilities::solarBeam, WeaponAbilities::none),
        new W("scarab_flail", "sekhmar", false, 10f, -2.9f, 90, WeaponAbilities::scarabWhirl, WeaponAbilities::none),
        new W("sporeblade", "mycelord", false, 8f, -2.4f, 120, WeaponAbilities::sporeBurst, WeaponAbilities::poison),
        new W("mycelial_maul", "mycelord", false, 12f, -3.2f, 100, WeaponAbilities::rootEruption, WeaponAbilities::none),
        new W("sporecaster", "mycelord", false, 3f, -2.4f, 50, WeaponAbilities::mushroomBombs, WeaponAbilities::none),
        new W("runeblade", "archon", false, 9f, -2.4f, 40, WeaponAbilities::runeMissiles, WeaponAbilities::arcane),
        new W("archon_focus", "archon", false, 4f, -2.4f, 60, WeaponAbilities::arcaneBeam, WeaponAbilities::none),
        new W("sigil_hammer", "archon", false, 11f, -3.1f, 120, WeaponAbilities::gravitySigil, WeaponAbilities::none),
        new W("starspear", "astrael", false, 9f, -2.8f, 60, WeaponAbilities::meteorLance, WeaponAbilities::none),
        new W("halo_chakram", "astrael", false, 7f, -2.0f, 40, WeaponAbilities::haloBlades, WeaponAbilities::none),
        new W("nova_greatsword", "astrael", false, 12f, -3.0f, 300, WeaponAbilities::supernova, WeaponAbilities::glow)
    );

    /**
     * Maps boss id to armor model basename. The keys also serve as the set id given to each
     * MysticArmor and as the keys of ARMOR.
     */
    private static final Map<String, String> SETS = new LinkedHashMap<>();

    static {
        SETS.put("ender_dragon", "void_dragon_armor");
        SETS.put("pyraxis", "molten_armor");
        SETS.put("hrimthane", "wyrmscale_armor");
        SETS.put("lirael", "thorn_regalia");
        SETS.put("grothmaw", "tyrant_hide_armor");
        SETS.put("hollow_warden", "hollow_shroud");
        SETS.put("bogrot", "mireroot_armor");
        SETS.put("sekhmar", "pharaoh_regalia");
        SETS.put("mycelord", "mycelium_carapace");
        SETS.put("archon", "runeplate_armor");
        SETS.put("astrael", "celestial_aegis");
    }

    private MysticGear() {}

    /**
     * Returns null for a boss id that has no entry in SETS.
     */
    public static String armorModel(String boss) {
        return SETS.get(boss);
    }

    /** animation/model json prefix from a model basename ("molten_armor" → "molten"). */
    public static String prefix(String armorModel) {
        // A basename without the suffix is returned as is, so "void_dragon_armor" becomes
        // "void_dragon" but "thorn_regalia" is unchanged.
        return armorModel.endsWith("_armor") ? armorModel.substring(0, armorModel.length() - "_armor".length()) : armorModel;
    }

    /**
     * The same key goes into the properties and into the registry call, so the item's own key and
     * its registered name agree.
     */
    private static class_1792 register(String name, class_1792.class_1793 props) {
        class_5321<class_1792> key = class_5321.method_29179(class_7924.field_41197, MysticalTerrain.id(name));
        class_1792 item = class_2378.method_39197(
            class_7923.field_41178, key, new class_1792(props.method_63686(key))
        );
        MysticalBosses.addToTab(item);
        return item;
    }

    private static class_6862<class_1792> repairs(String boss) {
        // Builds a per-boss "repairs/<boss>" key under the mod namespace, so all gear from one
        // boss shares one repair key.
        return class_6862.method_40092(class_7924.field_41197, MysticalTerrain.id("repairs/" + boss));
    }

    /**
     * Runs in this order: weapons, then armor, then SetBonuses.register once every set is in
     * ARMOR, and finally the loot hook.
     */
    public static void register() {
        // --- Weapons ---
        for (W w : TABLE) {
            // Every weapon gets its own material with the same numbers; only the repair key
            // changes with the row's boss.
            class_9886 material = new class_9886(class_3481.field_49925, 2400, 9f, 0f, 18, repairs(w.boss()));
            class_5321<class_1792> key = class_5321.method_29179(class_7924.field_41197, MysticalTerrain.id(w.id()));
            class_1792.class_1793 props = new class_1792.class_1793()
                .method_63686(key)
                .method_7894(class_1814.field_8904)
                .method_24359();
            // Axe rows go through method_67190 and all others through method_66333, both with the
            // row's damage and speed, e.g. rimebreaker_axe passes 11 and -3.1.
            props = w.axe() ? props.method_67190(material, w.damage(), w.speed())
                : props.method_66333(material, w.damage(), w.speed());
            // The row's ability, cooldown and on-hit function are passed to the MysticWeapon
            // constructor unchanged.
            MysticWeapon weapon = class_2378.method_39197(
                class_7923.field_41178, key, new MysticWeapon(props, w.id(), w.ability(), w.cooldown(), w.onHit())
            );
            WEAPONS.put(w.id(), weapon);
            MysticalBosses.addToTab(weapon);
        }

        // --- Armor sets (prot: 3/8/6/3, toughness 3.5, enchantability 18) ---
        class_1304[] slots = {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166};
        String[] names = {"helmet", "chestplate", "leggings", "boots"};
        // These arrays run parallel to slots, so index 1 is the chestplate with defense 8 and
        // durability 592.
        int[] defense = {3, 8, 6, 3};
        int[] durability = {481, 592, 555, 518};

        for (var set : SETS.entrySet()) {
            String boss = set.getKey();
            String model = set.getValue();
            List<MysticArmor> pieces = new ArrayList<>();

            for (int i = 0; i < 4; i++) {
                // The item id uses the shortened prefix, e.g. model "molten_armor" at index 0
                // gives "molten_helmet".
                String id = prefix(model) + "_" + names[i];
                class_5321<class_1792> key = class_5321.method_29179(class_7924.field_41197, MysticalTerrain.id(id));
                class_9274 group = class_9274.method_59524(slots[i]);
                // The modifier id depends only on the slot name, so pieces of different sets in
                // the same slot share one id.
                class_2960 mod = MysticalTerrain.id("armor." + names[i]);
                // Only the grothmaw set gets 0.25 here; every other set gets 0.1.
                double knockback = boss.equals("grothmaw") ? 0.25 : 0.1;
                // Three modifiers share the id and the slot group: the slot's defense value, a
                // flat 3.5 and the knockback figure. For example, the grothmaw chestplate gets 8,
                // 3.5 and 0.25.
                class_9285 attributes = class_9285.method_57480()
                    .method_57487(class_5134.field_23724,
                        new class_1322(mod, defense[i], class_1322.class_1323.field_6328), group)
                    .method_57487(class_5134.field_23725,
                        new class_1322(mod, 3.5, class_1322.class_1323.field_6328), group)
                    .method_57487(class_5134.field_23718,
                        new class_1322(mod, knockback, class_1322.class_1323.field_6328), group)
                    .method_57486();
                // The component built for slots[i] takes its asset key from the full model
                // basename, e.g. "molten_armor", while the item id above uses only the prefix.
                class_1792.class_1793 props = new class_1792.class_1793()
                    .method_63686(key)
                    .method_7894(class_1814.field_8904)
                    .method_24359()
                    .method_7895(durability[i])
                    .method_61647(repairs(boss))
                    .method_61649(18)
                    .method_57348(attributes)
                    .method_57349(class_9334.field_54196,
                        class_10192.method_64202(slots[i])
                            .method_64205(class_3417.field_21866)
                            .method_64204(class_5321.method_29179(class_10191.field_55214, MysticalTerrain.id(model)))
                            .method_64203());
                // The boss id becomes the piece's set id, and the model basename later names its
                // idle animation.
                MysticArmor piece = class_2378.method_39197(
                    class_7923.field_41178, key, new MysticArmor(props, boss, model, slots[i])
                );
                pieces.add(piece);
                MysticalBosses.addToTab(piece);
            }

            // The list is stored only after all four pieces are registered.
            ARMOR.put(boss, pieces);
        }

        SetBonuses.register();

        LootTableEvents.MODIFY.register((key, table, source, registries) -> {
            // Only the table with the id entities/ender_dragon is changed; every other table
            // passes through untouched.
            if (key.method_29177().equals(class_2960.method_60656("entities/ender_dragon"))) {
                // Adds a separate pool that drops VOID_ESSENCE with a count between 8 and 12.
                table.method_336(class_55.method_347()
                    .method_351(class_77.method_411(VOID_ESSENCE)
                        .method_438(class_141.method_621(class_5662.method_32462(8f, 12f)))));
            }
        });
    }
}
