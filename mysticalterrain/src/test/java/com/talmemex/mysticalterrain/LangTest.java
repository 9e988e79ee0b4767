/*
 * Checks that every item, block and entity type registered under the mod's namespace has its key
 * in the loaded language table. It boots a server so the registries and language are filled, then
 * builds each key the way the game names it. The absent keys go into a sorted set, so one failure
 * lists them all in order.
 */
package com.talmemex.mysticalterrain;

import java.util.Set;
import java.util.TreeSet;

import net.minecraft.class_1299;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2477;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** What the player reads of the mod's registered things: each has an English name in the shipped lang file. */
class LangTest {
    @Test
    void everyRegisteredItemBlockAndEntityHasAName() {
        Fixture.boot();
        class_2477 lang = class_2477.method_10517();
        Set<String> missing = new TreeSet<>();
        for (class_1792 item : class_7923.field_41178) {
            class_2960 id = class_7923.field_41178.method_10221(item);
            // Items of class_1747 take the "block." prefix, so they share a key with their block.
            // For example, a class_1747 with id mysticalterrain:foo is checked as
            // block.mysticalterrain.foo.
            String key = (item instanceof class_1747 ? "block." : "item.") + id.method_12836() + "." + id.method_12832();
            if (id.method_12836().equals(MysticalTerrain.MOD_ID) && !lang.method_4678(key)) missing.add(key);
        }
        for (class_2248 block : class_7923.field_41175) {
            class_2960 id = class_7923.field_41175.method_10221(block);
            String key = "block." + id.method_12836() + "." + id.method_12832();
            if (id.method_12836().equals(MysticalTerrain.MOD_ID) && !lang.method_4678(key)) missing.add(key);
        }
        for (class_1299<?> type : class_7923.field_41177) {
            if (class_7923.field_41177.method_10221(type).method_12836().equals(MysticalTerrain.MOD_ID)
                    && !lang.method_4678(type.method_5882())) missing.add(type.method_5882());
        }
        assertEquals(Set.of(), missing);
    }
}
