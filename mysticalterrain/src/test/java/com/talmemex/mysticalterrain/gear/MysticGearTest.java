/*
 * Draws one entity type's loot table twenty times with a single random source. Each draw must give
 * exactly one stack of VOID_ESSENCE whose method_7947 lies in 8..12. One draw of the
 * class_1299.field_6071 table must then give nothing.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.Fixture;

import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_5819;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The loot tables the server loads: the Ender Dragon's, and only it, yields 8 to 12 ender dragon essence. */
class MysticGearTest {
    @Test
    void theDragonsLootHoldsEightToTwelveEssence() {
        Main host = Fixture.boot();
        class_5819 random = class_5819.method_43047();
        for (int i = 0; i < 20; i++) {
            List<class_1799> drops = host.server.lootTable(class_1299.field_6116.method_16351().orElseThrow()).generate(random);
            assertEquals(1, drops.size());
            assertTrue(drops.get(0).method_31574(MysticGear.VOID_ESSENCE));
            assertTrue(drops.get(0).method_7947() >= 8 && drops.get(0).method_7947() <= 12, drops.toString());
        }
        // An empty list: this type's table yields no drops at all.
        assertEquals(List.of(), host.server.lootTable(class_1299.field_6071.method_16351().orElseThrow()).generate(random));
    }
}
