/*
 * Checks the twenty realm mob kinds against their registry entries and kind table, then summons a
 * boss through a phase change to watch its minions fight and die. Each test boots a fresh host
 * through Fixture and works in the player's world. Mobs are built straight from their types in the
 * first test and called in by a boss in the second. The second test relies on ticking in order, so
 * the boss has finished its intro before it takes damage.
 */
package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.Fixture;
import com.talmemex.mysticalterrain.MysticalTerrain;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.minecraft.class_1299;
import net.minecraft.class_1317;
import net.minecraft.class_1826;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RealmMobsTest {
    @Test
    void eachKindIsRegisteredWithItsAttributesSpawnRulesAndEgg() {
        Main host = Fixture.boot();
        class_3218 world = host.player.method_51469();
        // Twenty entries means two kinds for each of ten bosses, so adding a kind without its pair
        // breaks this count.
        assertEquals(20, RealmMobs.TYPES.size(), "two kinds for each of the ten bosses");
        for (Map.Entry<String, class_1299<RealmMob>> e : RealmMobs.TYPES.entrySet()) {
            String id = e.getKey();
            class_1299<RealmMob> type = e.getValue();
            RealmMobs.Kind kind = RealmMobs.kind(id);
            // The registry entry under the mod id for this key must be the very instance TYPES
            // holds, not an equal copy.
            assertSame(type, class_7923.field_41177.method_17966(MysticalTerrain.id(id)).orElseThrow());
            RealmMob mob = type.method_5883(world, class_3730.field_16471);
            // Health, damage and armor are read from the built mob and compared with the kind
            // table, so a kind whose attributes are not applied on creation fails here.
            assertEquals(kind.health(), mob.method_6063(), id);
            assertEquals(kind.damage(), mob.method_45325(class_5134.field_23721), id);
            assertEquals(kind.armor(), mob.method_45325(class_5134.field_23724), id);
            assertEquals(id, mob.bossId());
            assertFalse(mob.isBoss());
            // The same placement check passes one block above the floor and fails eight blocks up,
            // so the kind's spawn rule needs the ground beneath it.
            assertTrue(class_1317.method_20638(type, world, class_3730.field_16471,
                    new class_2338(0, Main.FLOOR_Y + 1, 0), world.method_8409()), id + " spawns on the floor");
            assertFalse(class_1317.method_20638(type, world, class_3730.field_16471,
                    new class_2338(0, Main.FLOOR_Y + 8, 0), world.method_8409()), id + " not in mid-air");
            // The egg's id is the mob id plus "_spawn_egg", and the cast to class_1826 must give
            // back this same type.
            var egg = class_7923.field_41178.method_17966(MysticalTerrain.id(id + "_spawn_egg")).orElseThrow();
            assertSame(type, ((class_1826) egg).entityType(), id + " egg");
        }
        // natural spawns: in the biomes that hold the boss's lair, its two kinds
        class_6862<?> lair = class_6862.method_40092(class_7924.field_41236,
                MysticalTerrain.id("has_structure/building/lair/pyraxis"));
        // The predicate matches only the pyraxis lair tag, and the result must be exactly
        // cinder_imp and magma_brute, so an extra or a missing kind under that tag fails.
        Set<class_1299<?>> spawns = BiomeModifications.spawnsFor(tag -> tag == lair).stream()
                .map(BiomeModifications.Spawn::type).collect(Collectors.toSet());
        assertEquals(Set.of(RealmMobs.type("cinder_imp"), RealmMobs.type("magma_brute")), spawns);
    }

    @Test
    void summonedByTheirBossTheyFightAndDie() {
        Main host = Fixture.boot();
        class_3218 world = host.player.method_51469();
        // A base of 1000 lets the player outlast the wisps' blows during the long waits below.
        host.player.method_5996(class_5134.field_23716).method_6192(1000);
        host.run("/mysticalterrain summon hrimthane");
        // Takes the first boss Fixture finds within 12 blocks; the summon command must have placed
        // it that close.
        MysticalBoss boss = Fixture.near(host, MysticalBoss.class, 12).get(0);
        // One tick past the intro, so the blows below land on a boss that is already fighting.
        host.tick(boss.introTicks() + 1);
        // its first phase change calls three frost wisps
        Fixture.tickUntil(host, 100, "phase 1", () -> {
            // Each polled tick deals a tenth of the boss's maximum health from the player, until
            // its phase reaches 1 or 100 ticks run out.
            boss.method_64397(world, world.method_48963().method_48802(host.player), boss.method_6063() * 0.1f);
            return boss.phase() >= 1;
        });
        List<RealmMob> wisps = Fixture.near(host, RealmMob.class, 30);
        // Exactly three realm mobs within 30 blocks, so any other realm mob nearby would break
        // this count.
        assertEquals(3, wisps.size());
        assertTrue(wisps.stream().allMatch(m -> m.bossId().equals("frost_wisp")));
        boss.method_5977(true); // the boss stands aside while its minions fight
        Fixture.tickUntil(host, 400, "a wisp hurts the player", () -> {
            // Refilling the player to its maximum each tick keeps the wisps from killing it, and
            // polling stops once a realm mob is its last attacker.
            host.player.method_6033(host.player.method_6063());
            return host.player.method_6065() instanceof RealmMob;
        });
        assertSame(host.player, wisps.get(0).method_5968());

        // a realm mob dies after its kind's death time, and leaves no boss bar behind
        RealmMob wisp = wisps.get(0);
        // A 1000-point blow kills the wisp at once: it is dying right away but stays in the world
        // for deathTicks ticks, and the checks below pin removal to exactly that tick.
        wisp.method_64397(world, world.method_48963().method_48802(host.player), 1000f);
        assertTrue(wisp.method_29504());
        host.tick(RealmMobs.kind("frost_wisp").deathTicks() - 1);
        assertFalse(wisp.method_31481());
        host.tick(1);
        assertTrue(wisp.method_31481());
        // Once removed, the wisp's bar holds no players.
        assertTrue(wisp.bar.method_14092().isEmpty());
    }
}
