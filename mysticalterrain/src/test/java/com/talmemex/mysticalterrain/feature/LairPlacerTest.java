/*
 * Builds each ritual's lair with the lair command in a freshly booted game and scans the blocks
 * around the origin. Each lair must hold exactly one altar of its ritual. The three rituals built
 * with fixtures must have exactly as many fixtures as the ritual has steps, and using each fixture
 * in turn with one item must start the summoning. A second test checks two lair shapes for gaps
 * along a pyramid side and a roof ridge.
 */
package com.talmemex.mysticalterrain.feature;

import com.talmemex.mysticalterrain.Fixture;
import com.talmemex.mysticalterrain.boss.MysticalBosses;
import com.talmemex.mysticalterrain.boss.ritual.FrostBellBlock;
import com.talmemex.mysticalterrain.boss.ritual.Ritual;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LairPlacerTest {
    /** Each lair holds its ritual's altar, and the fixtures it builds complete that ritual. */
    @ParameterizedTest
    @EnumSource(Ritual.class)
    void lairHoldsItsAltarAndWorkingFixtures(Ritual ritual) {
        Main host = Fixture.boot();
        class_3218 world = host.player.method_51469();
        // 4 * 24000 + 18000 is day four, counting from zero, at 18000 ticks into that day.
        world.method_29199(4 * 24000L + 18000L); // a new-moon midnight
        host.run("/mysticalterrain lair " + ritual.id());
        List<class_2338> altars = new ArrayList<>();
        List<class_2338> fixtures = new ArrayList<>();
        // The scan covers x and z from -24 to 24 and y from 56 to 80 around the origin.
        for (class_2338 p : class_2338.method_10097(new class_2338(-24, 56, -24), new class_2338(24, 80, 24))) {
            class_2680 s = world.method_8320(p);
            if (s.method_27852(MysticalBosses.ALTARS.get(ritual))) altars.add(p.method_10062());
            if (s.method_27852(MysticalBosses.FROST_BELL) || s.method_27852(MysticalBosses.GLOOM_BRAZIER)
                    || s.method_27852(MysticalBosses.RUNE_PILLAR)) fixtures.add(p.method_10062());
        }
        assertEquals(1, altars.size(), "altars");
        boolean fixtureRitual = ritual == Ritual.HRIMTHANE || ritual == Ritual.HOLLOW_WARDEN || ritual == Ritual.ARCHON;
        assertEquals(fixtureRitual ? ritual.steps() : 0, fixtures.size(), "fixtures");
        if (!fixtureRitual) return;
        // Frost bells are ordered by their NUMBER property and every other fixture sorts as 0, so
        // the bells are used in ascending number. List.sort is stable, so ties keep their scan
        // order.
        fixtures.sort(Comparator.comparingInt(p -> world.method_8320(p).method_27852(MysticalBosses.FROST_BELL)
                ? world.method_8320(p).method_11654(FrostBellBlock.NUMBER) : 0));
        // Drains older messages so that only replies after the fixtures are used get searched.
        host.newMessages();
        for (class_2338 p : fixtures) Fixture.useOn(host, p, new class_1799(class_1802.field_8759));
        host.tick(20);
        assertTrue(host.newMessages().stream().map(class_2561::getString)
                .anyMatch(m -> m.equals("The ritual begins: " + ritual.boss().method_5897().getString() + " awakens")), "summoning began");
    }

    /** Sekhmar's pyramid keeps a wall round its chamber on every layer, and the hollow warden's cathedral its roof ridge. */
    @Test
    void pyramidSidesAndCathedralRidgeAreWhole() {
        int base = Main.FLOOR_Y + 1; // the lair stands where the player does
        Main host = Fixture.boot();
        class_3218 world = host.player.method_51469();
        host.run("/mysticalterrain lair sekhmar");
        for (int y = 0; y < 17; y++) {
            // The side steps one block inward per layer, from x 17 at layer 0 to x 1 at layer 16.
            assertFalse(world.method_8320(new class_2338(17 - y, base + y, 0)).method_26215(), "pyramid side at layer " + y);
        }
        // A second boot gives the cathedral a fresh world instead of building it over the pyramid.
        host = Fixture.boot();
        world = host.player.method_51469();
        host.run("/mysticalterrain lair hollow_warden");
        for (int x = -1; x <= 1; x++) {
            assertFalse(world.method_8320(new class_2338(x, base + 22, 0)).method_26215(), "cathedral ridge at x = " + x);
        }
    }
}
