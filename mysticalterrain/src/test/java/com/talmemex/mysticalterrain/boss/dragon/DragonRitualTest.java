/*
 * Checks the four-pedestal ritual that is the only way the Ender Dragon appears: progress messages
 * as eyes are set, a summoned dragon that rises to full health with every crystal back, and a
 * fight that makes no dragon of its own. The static helpers are shared with DragonReworkTest.
 * ritualDragon calls pedestals first, which waits until the ritual has placed all four before any
 * eye is used.
 */
package com.talmemex.mysticalterrain.boss.dragon;

import com.talmemex.mysticalterrain.Fixture;
import com.talmemex.mysticalterrain.boss.MysticalBosses;
import com.talmemex.mysticalterrain.mixin.EndDragonFightAccessor;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.impl.launch.MixinAgent;
import net.minecraft.class_1269;
import net.minecraft.class_1268;
import net.minecraft.class_1294;
import net.minecraft.class_1510;
import net.minecraft.class_1511;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2881;
import net.minecraft.class_3218;
import net.minecraft.class_3310;
import net.minecraft.class_3965;
import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DragonRitualTest {
    @Test
    void fourEyesBeginTheRitualAndSummonItsDragon() {
        Main host = Fixture.boot();
        class_3218 end = toTheEnd(host);
        class_2881 fight = end.method_29198();
        List<class_2338> pedestals = pedestals(host, end);
        for (int i = 0; i < 3; i++) {
            // Each of the first three eyes is accepted, and texts yields exactly one new message
            // counting it.
            assertEquals(class_1269.field_5812, use(host, end, pedestals.get(i)));
            assertEquals(List.of("The void stirs: " + (i + 1) + "/4 eyes placed"), texts(host));
        }
        // No dragon exists after three eyes.
        assertTrue(end.method_18776().isEmpty());
        assertEquals(class_1269.field_5812, use(host, end, pedestals.get(3)));
        assertEquals(List.of("The ritual begins: the Ender Dragon awakens"), texts(host));
        assertTrue(host.player.method_6059(class_1294.field_38092), "the opening darkens the players");

        Fixture.tickUntil(host, 100, "the summoned dragon", () -> !end.method_18776().isEmpty());
        class_1510 dragon = end.method_18776().get(0);
        DragonRework rework = ((DragonReworkHolder) dragon).mysticalterrain$rework();
        // While rising, the dragon is summoning, and the fight already holds its UUID.
        assertTrue(rework.summoning());
        assertEquals(dragon.method_5667(), fight.getDragonUuid());
        Fixture.tickUntil(host, 200, "the dragon risen", () -> !rework.summoning());
        assertEquals(DragonRework.MAX_HEALTH, dragon.method_6032());
        // No spike is left empty, and the crystal count equals the count of
        // class_3310.method_14506 for this world.
        assertTrue(DragonFx.emptySpikes(end).isEmpty(), "every spike has its crystal back");
        assertEquals(class_3310.method_14506(end).size(), crystals(end).size());
        // After the dragon rises, the eyes still have to leave the pedestals within 100 ticks.
        Fixture.tickUntil(host, 100, "the eyes spent", () -> eyesSpent(end));
        assertTrue(MixinAgent.ERRORS.isEmpty(), MixinAgent.ERRORS.toString());
    }

    @Test
    void theDragonComesOnlyFromTheRitual() {
        Main host = Fixture.boot();
        class_3218 end = toTheEnd(host);
        class_2881 fight = end.method_29198();
        EndDragonFightAccessor access = (EndDragonFightAccessor) fight;
        // 60 ticks give the fight time to look for a dragon; none may appear.
        host.tick(60);
        assertTrue(end.method_18776().isEmpty(), "the fight found no dragon, yet made none");
        // The accessor's call to create a new dragon must give null.
        assertNull(access.mysticalterrain$createNewDragon());

        class_1510 first = ritualDragon(host, end);
        // A living dragon keeps the pedestals from taking eyes.
        class_1799 eye = new class_1799(MysticalBosses.EYE_OF_THE_VOID);
        class_2338 pedestal = pedestals(host, end).get(0);
        // With a dragon alive the eye is refused: the stack keeps its one item and the pedestal
        // shows no eye.
        use(host, end, pedestal, eye);
        assertEquals(1, eye.method_7947());
        assertFalse(end.method_8320(pedestal).method_11654(VoidPedestalBlock.EYE));

        host.run("/execute in minecraft:the_end run kill @e[type=minecraft:ender_dragon]");
        // After the kill command, removal may take up to 260 ticks, and then the fight counts the
        // dragon as killed.
        Fixture.tickUntil(host, 260, "the dragon gone", first::method_31481);
        assertTrue(access.mysticalterrain$dragonKilled());
        // The next ritual resets the finished fight.
        class_1510 second = ritualDragon(host, end);
        assertNotSame(first, second);
        assertFalse(access.mysticalterrain$dragonKilled());
        assertEquals(second.method_5667(), fight.getDragonUuid());
    }

    /** Puts the player (unhurt by the fight) by the End's portal. */
    static class_3218 toTheEnd(Main host) {
        class_3218 end = host.server.method_3847(class_1937.field_25181);
        // Places the player at x 0.5, y 64, z 20.5 in the End with an empty set of relative flags.
        host.player.method_48105(end, 0.5, 64, 20.5, Set.of(), 0, 0, false);
        host.player.method_5684(true);
        return end;
    }

    /** The four pedestals, once the ritual has placed them. */
    static List<class_2338> pedestals(Main host, class_3218 end) {
        // Polls up to 200 ticks until DragonRitual reports four pedestals, then fetches the list
        // again to return it.
        Fixture.tickUntil(host, 200, "four pedestals", () -> DragonRitual.pedestals(end, end.method_29198()).size() == 4);
        return DragonRitual.pedestals(end, end.method_29198());
    }

    /** The player uses an Eye of the Void on the block. */
    static class_1269 use(Main host, class_3218 end, class_2338 pos) {
        return use(host, end, pos, new class_1799(MysticalBosses.EYE_OF_THE_VOID));
    }

    static class_1269 use(Main host, class_3218 end, class_2338 pos, class_1799 stack) {
        // The stack is put in the main hand first, and the use then aims at the block's center on
        // its top face.
        host.player.method_6122(class_1268.field_5808, stack);
        return host.player.field_13974.method_14262(host.player, end, stack, class_1268.field_5808,
                new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false));
    }

    /** Four eyes set, then the dragon of that ritual once it has risen and the ritual is over. */
    static class_1510 ritualDragon(Main host, class_3218 end) {
        // Every pedestal must accept its eye; a refusal fails here, before any waiting.
        for (class_2338 p : pedestals(host, end)) assertEquals(class_1269.field_5812, use(host, end, p));
        Fixture.tickUntil(host, 100, "the summoned dragon", () -> !end.method_18776().isEmpty());
        class_1510 dragon = end.method_18776().get(0);
        // Waits until the eyes are spent, then drains the messages so callers start with none
        // pending.
        Fixture.tickUntil(host, 300, "the ritual over", () -> eyesSpent(end));
        host.newMessages();
        return dragon;
    }

    private static boolean eyesSpent(class_3218 end) {
        // True when no pedestal still shows an eye; an empty pedestal list also gives true.
        return DragonRitual.pedestals(end, end.method_29198()).stream()
                .noneMatch(p -> end.method_8320(p).method_11654(VoidPedestalBlock.EYE));
    }

    static List<class_1511> crystals(class_3218 end) {
        // Every end crystal in a 256 × 256 block area from y 0 to y 256, with no filter.
        return end.method_8390(class_1511.class, new class_238(-128, 0, -128, 128, 256, 128), e -> true);
    }

    private static List<String> texts(Main host) {
        return host.newMessages().stream().map(class_2561::getString).toList();
    }
}
