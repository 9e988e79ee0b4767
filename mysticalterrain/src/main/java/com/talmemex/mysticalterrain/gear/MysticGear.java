package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.MysticalBosses;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenals;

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

import org.jspecify.annotations.Nullable;

/**
 * The register of every weapon and armor piece, built from {@link Arsenal}s.
 *
 * <p>Registers:
 * <ul>
 *   <li>the Ender Dragon essence, added to the dragon's loot;</li>
 *   <li>one weapon per weapon kit of each arsenal, as an axe or a sword;</li>
 *   <li>four armor pieces per arsenal;</li>
 *   <li>a repair tag per boss.</li>
 * </ul>
 *
 * Each armor piece carries its set's {@linkplain ArmorKit toughness and knockback
 * resistance} as attribute modifiers.
 */
public final class MysticGear {

    /**
     * Holds only static registrations and is never instantiated.
     */
    private MysticGear() {}

    /** Essence dropped by the Ender Dragon. */
    public static final class_1792 VOID_ESSENCE = register("ender_dragon_essence", new class_1792.class_1793()
        .method_7894(class_1814.field_8904)
        .method_24359());

    /** Every weapon, keyed by kit id, in register order. */
    public static final Map<String, MysticWeapon> WEAPONS = new LinkedHashMap<>();
    /**
     * Every piece keyed by boss, in body order (helmet, chestplate, leggings, boots).
     */
    public static final Map<String, List<MysticArmor>> ARMOR = new LinkedHashMap<>();

    /**
     * The armor model of {@code boss}'s arsenal, or {@code null} when it has none.
     */
    public static @Nullable String armorModel(String boss) {
        // Null when Arsenals knows no arsenal for this boss.
        Arsenal arsenal = Arsenals.of(boss);
        return arsenal == null ? null : arsenal.armorModel();
    }

    /** The armor model stripped of its {@code _armor} suffix -- the item id prefix. */
    public static String prefix(String armorModel) {
        // Example: "storm_armor" gives "storm", so the pieces become storm_helmet through
        // storm_boots. A model without the suffix is used unchanged.
        return armorModel.endsWith("_armor") ? armorModel.substring(0, armorModel.length() - "_armor".length())
                : armorModel;
    }

    private static class_1792 register(String path, class_1792.class_1793 props) {
        // The same key goes into the properties and the registry, so the item and its entry share
        // one id.
        class_5321<class_1792> key = class_5321.method_29179(class_7924.field_41197, MysticalTerrain.id(path));
        class_1792 item = class_2378.method_39197(class_7923.field_41178, key, new class_1792(props.method_63686(key)));
        MysticalBosses.addToTab(item);
        return item;
    }

    /** The item tag that repairs one boss's gear. */
    private static class_6862<class_1792> repairs(String boss) {
        // One tag per boss, under repairs/. That boss's weapons and armor all repair from it.
        return class_6862.method_40092(class_7924.field_41197, MysticalTerrain.id("repairs/" + boss));
    }

    public static void register() {
        GearSystem.init();

        // Weapons: one per weapon kit of each arsenal, as an axe or a sword.
        for (Arsenal arsenal : Arsenals.all()) {
            for (WeaponKit kit : arsenal.weaponKits()) {
                // Every kit gets the same material numbers. Only the repair tag differs, by boss.
                class_9886 material = new class_9886(class_3481.field_49925, 2400,
                        9f, 0f, 18, repairs(arsenal.boss()));

                // Kit ids must be unique across all arsenals, because each is both the item's
                // registry id and its WEAPONS key.
                class_5321<class_1792> key = class_5321.method_29179(class_7924.field_41197, MysticalTerrain.id(kit.id()));
                class_1792.class_1793 props = new class_1792.class_1793()
                        .method_63686(key)
                        .method_7894(class_1814.field_8904)
                        .method_24359();
                // Axes and swords take their own tool properties.
                props = kit.isAxe()
                        ? props.method_67190(material, kit.damage(), kit.speed())
                        : props.method_66333(material, kit.damage(), kit.speed());

                MysticWeapon weapon = class_2378.method_39197(class_7923.field_41178, key, new MysticWeapon(props, kit));
                WEAPONS.put(kit.id(), weapon);
                MysticalBosses.addToTab(weapon);
            }
        }

        // Armor: four pieces per arsenal.
        class_1304[] slots = {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166};
        // These four arrays are read with one index, so they must keep the same length and body
        // order. MysticArmor.SLOTS relies on that order too.
        String[] pieces = {"helmet", "chestplate", "leggings", "boots"};
        int[] defense = {3, 8, 6, 3};
        int[] durability = {481, 592, 555, 518};

        for (Arsenal arsenal : Arsenals.all()) {
            String boss = arsenal.boss();
            String model = arsenal.armorModel();
            ArmorKit set = arsenal.armorKit();
            List<MysticArmor> suit = new ArrayList<>();
            for (int i = 0; i < pieces.length; i++) {
                // Two arsenals whose models share a prefix would produce the same item ids.
                String id = prefix(model) + "_" + pieces[i];
                class_5321<class_1792> key = class_5321.method_29179(class_7924.field_41197, MysticalTerrain.id(id));
                class_9274 group = class_9274.method_59524(slots[i]);
                // The modifier id depends only on the piece. Every set's piece for a given slot
                // shares this id.
                class_2960 mod = MysticalTerrain.id("armor." + pieces[i]);

                // Protection, plus the set's shared toughness and knockback resistance,
                // carried as attribute modifiers.
                class_9285 attributes = class_9285.method_57480()
                        .method_57487(class_5134.field_23724, new class_1322(mod, defense[i], class_1322.class_1323.field_6328), group)
                        .method_57487(class_5134.field_23725, new class_1322(mod, set.toughness(), class_1322.class_1323.field_6328), group)
                        .method_57487(class_5134.field_23718, new class_1322(mod, set.knockback(), class_1322.class_1323.field_6328), group)
                        .method_57486();

                // The equippable asset key is the armor model id, so all four pieces of a set
                // share one model.
                class_1792.class_1793 props = new class_1792.class_1793()
                        .method_63686(key)
                        .method_7894(class_1814.field_8904)
                        .method_24359()
                        .method_7895(durability[i])
                        .method_61647(repairs(boss))
                        .method_61649(18)
                        .method_57348(attributes)
                        .method_57349(class_9334.field_54196, class_10192.method_64202(slots[i])
                                .method_64205(class_3417.field_21866)
                                .method_64204(class_5321.method_29179(class_10191.field_55214, MysticalTerrain.id(model)))
                                .method_64203());

                MysticArmor piece = class_2378.method_39197(class_7923.field_41178, key,
                        new MysticArmor(props, boss, model, slots[i]));
                suit.add(piece);
                MysticalBosses.addToTab(piece);
            }
            // A second arsenal with the same boss replaces the earlier list in ARMOR.
            ARMOR.put(boss, suit);
        }

        // The Ender Dragon drops 8 to 12 essence.
        LootTableEvents.MODIFY.register((key, tableBuilder, source, registries) -> {
            // Only the ender_dragon entity table gets the extra pool. Every other table passes
            // through unchanged.
            if (key.method_29177().equals(class_2960.method_60656("entities/ender_dragon"))) {
                // The essence goes in a new pool, so the pools already in the table stay.
                tableBuilder.method_336(class_55.method_347()
                        .method_351(class_77.method_411(VOID_ESSENCE)
                                .method_438(class_141.method_621(class_5662.method_32462(8f, 12f)))));
            }
        });
    }
}
