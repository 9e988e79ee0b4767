/*
 * Both tests share one setup. The player wears every bogrot piece beside a 100-point mob, the
 * player's value is set to 10, and the mob lands a 3-point hit that raises the shroud. One test
 * waits for the shroud to run out and checks that it struck the mob; the other kills the wearer
 * while the shroud is up and checks that the mob was untouched.
 */
package com.talmemex.mysticalterrain.gear.arsenal;

import com.talmemex.mysticalterrain.Fixture;
import com.talmemex.mysticalterrain.gear.GearState;
import com.talmemex.mysticalterrain.gear.MysticArmor;
import com.talmemex.mysticalterrain.gear.MysticGear;

import net.minecraft.class_1299;
import net.minecraft.class_1588;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_5134;
import net.minecraft.server.Main;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Mireroot set's Mire Shroud: raised by a hit below 40% health, it whips out when it runs out, and ends quietly
 *  with its wearer's death. (Its weapons and its active, Embrace of the Mire, are in ArsenalGearTest.) */
class BogrotArsenalTest {
    private Main host;
    private class_3222 player;
    private class_1588 mob;

    @BeforeEach
    void wearTheSetNextToAMob() {
        host = Fixture.boot();
        player = host.player;
        for (MysticArmor piece : MysticGear.ARMOR.get("bogrot")) player.method_5673(piece.slot(), new class_1799(piece));
        mob = class_1299.field_6071.method_5883(player.method_51469(), class_3730.field_16462);
        mob.method_5996(class_5134.field_23716).method_6192(100);
        mob.method_6033(100);
        mob.method_5808(0.5, 64, 2.5, 180, 0);
        player.method_51469().method_8649(mob);
        host.tick(1);
        // The value 10 is set before the hit so that the hit raises the shroud, which both tests
        // then expect at 8.
        player.method_6033(10f);
        player.method_64397(player.method_51469(), mob.method_48923().method_48812(mob), 3f);
    }

    /**
     * Reads the player's class_5134.field_45124 attribute. The shroud shows up here as 8 when
     * raised and 0 when ended, so the tests use it as the shroud's on/off signal.
     */
    private double maxAbsorption() {
        return player.method_45325(class_5134.field_45124);
    }

    @Test
    void theShroudRisesBelowFortyPercentAndWhipsWhenItRunsOut() {
        // Both method_6067 and the attribute read 8 right after setup, so the raising hit left the
        // new shroud whole.
        assertEquals(8f, player.method_6067());
        assertEquals(8, maxAbsorption());
        float before = mob.method_6032();
        // The mob's value is captured first so the whip can be measured; the shroud then gets up
        // to 170 ticks to run out.
        Fixture.tickUntil(host, 170, "the shroud ends", () -> maxAbsorption() == 0);
        assertEquals(0f, player.method_6067());
        assertTrue(mob.method_6032() < before, "the whip hits the mob");
    }

    @Test
    void aDyingWearersShroudEndsQuietly() {
        float before = mob.method_6032();
        player.field_6008 = 0;
        // The 100-point hit comes from the player's own method_48831 source, not from the mob. Any
        // change to the mob could therefore only come from the shroud.
        player.method_64397(player.method_51469(), player.method_48923().method_48831(), 100f);
        assertFalse(player.method_5805());
        assertEquals(0, maxAbsorption());
        assertEquals(0f, player.method_6067());
        // The mob still holds its pre-death value: dying with the shroud up must not whip it.
        assertEquals(before, mob.method_6032());
    }
}
