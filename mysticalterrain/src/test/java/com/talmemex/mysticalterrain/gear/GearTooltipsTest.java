/*
 * Renders an item's tooltip as plain strings and compares them line by line with the expected
 * ability names, timings and set counts for one weapon and one armour piece. The expected text
 * includes the two-space indents and double spaces that the tooltip code emits.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.Fixture;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10712;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A weapon's and an armour piece's tooltip: their ability lines, named and timed from the shipped lang file. */
class GearTooltipsTest {
    /**
     * Builds a fresh stack of the item, collects every line through lines::add, then flattens each
     * line to its string.
     */
    private static List<String> tooltip(class_1792 item) {
        List<class_2561> lines = new ArrayList<>();
        item.method_67187(new class_1799(item), null, class_10712.field_56318, lines::add, null);
        return lines.stream().map(class_2561::getString).toList();
    }

    @Test
    void weaponAndArmourTooltipsShowTheirAbilities() {
        Fixture.boot().server.method_3747(false);
        assertEquals(List.of(
                "Use: Cinder Rush  (5s)",
                "  Empowered for 30 resonance",
                "Sneak + use: Ashen Step  (9s)",
                "  Empowered for 40 resonance",
                "Hold: Flashpoint  (14s)  (3 levels)",
                "  Empowered for 50 resonance",
                "On hit: Searing Wounds",
                "Hits build resonance"), tooltip(MysticGear.WEAPONS.get("cinderfang")));

        List<String> helmet = tooltip(MysticGear.ARMOR.get("pyraxis").get(0));
        assertEquals(List.of("Molten Armor (0/4)", "2 pieces: Forgeborn", "4 pieces: Obsidian Crust"), helmet.subList(0, 3));
        // Only the ending is matched, so whatever comes before the closing bracket may vary.
        assertTrue(helmet.get(3).endsWith("] Heart of the Volcano  (30s)"), helmet.get(3));
    }
}
