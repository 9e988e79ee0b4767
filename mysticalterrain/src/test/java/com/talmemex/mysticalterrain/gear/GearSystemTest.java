/*
 * Checks armour set bonuses on a booted fixture. Each test dresses the player in part or all of a
 * boss's set, runs ticks so that timed bonuses can apply, then lands hits and compares the
 * wearer's and the mob's values with what the set promises. host and player are reassigned before
 * every test.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.Fixture;

import java.util.List;

import net.minecraft.class_1294;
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

/** A worn set's piece bonuses tick, and its damage, after-damage and death hooks apply to its wearer. */
class GearSystemTest {
    private Main host;
    private class_3222 player;

    @BeforeEach
    void boot() {
        host = Fixture.boot();
        player = host.player;
        host.tick(1);
    }

    /**
     * Fills all four of the set's slots in list order: an index below pieces gets a new stack of
     * that piece and the rest get class_1799.field_8037. So wear("pyraxis", 1) after
     * wear("pyraxis", 2) leaves only the first piece on, and pieces above 4 acts as 4.
     */
    private void wear(String boss, int pieces) {
        List<MysticArmor> suit = MysticGear.ARMOR.get(boss);
        for (int i = 0; i < 4; i++) {
            player.method_5673(suit.get(i).slot(), i < pieces ? new class_1799(suit.get(i)) : class_1799.field_8037);
        }
    }

    /**
     * Each call builds a new class_1299.field_6071 mob from the fixed values 0.5, 64, 1.5, 180, 0
     * and adds it to the player's world.
     */
    private class_1588 mobNextToPlayer() {
        class_1588 mob = class_1299.field_6071.method_5883(player.method_51469(), class_3730.field_16462);
        mob.method_5808(0.5, 64, 1.5, 180, 0);
        player.method_51469().method_8649(mob);
        return mob;
    }

    @Test
    void moltenPiecesGuardAgainstFireAndTheCrustBurnsAttackers() {
        // Two pieces: fire resistance kept up, and fire damage cancelled even without it; one piece cancels nothing.
        wear("pyraxis", 2);
        host.tick(20);
        assertTrue(player.method_6059(class_1294.field_5918), "fire resistance");
        player.method_6016(class_1294.field_5918);
        // The effect has just been removed, yet the 4-point call still returns false, so the
        // cancel comes from the two pieces themselves.
        assertFalse(player.method_64397(player.method_51469(), player.method_48923().method_48813(), 4f));
        wear("pyraxis", 1);
        assertTrue(player.method_64397(player.method_51469(), player.method_48923().method_48813(), 4f));
        player.method_6033(20f);

        // Four pieces: the obsidian crust grows (8 absorption); a mob hitting the wearer is burned back.
        wear("pyraxis", 4);
        host.tick(20);
        assertEquals(8f, player.method_6067());
        class_1588 mob = mobNextToPlayer();
        player.field_6008 = 0;
        player.method_64397(player.method_51469(), mob.method_48923().method_48812(mob), 3f);
        // 8 minus the 3-point hit leaves 5: the crust took the whole hit.
        assertEquals(5f, player.method_6067());
        assertTrue(mob.method_6032() < mob.method_6063(), "attacker burned");
    }

    @Test
    void fourThornPiecesRefuseAKillingBlowAndBloomBack() {
        wear("lirael", 4);
        host.tick(1);
        class_1588 mob = mobNextToPlayer();
        mob.method_5996(class_5134.field_23716).method_6192(100);
        mob.method_6033(100);
        player.method_64397(player.method_51469(), mob.method_48923().method_48812(mob), 100f);
        assertTrue(player.method_5805());
        assertEquals(1f, player.method_6032());
        // Waits up to 40 ticks, under the label "bloom back", until method_6032 reaches 40% of
        // method_6063.
        Fixture.tickUntil(host, 40, "bloom back", () -> player.method_6032() >= 0.4f * player.method_6063());
        assertTrue(mob.method_6032() < 100, "the bloom hits the attacker");

        // Once per cooldown: the next killing blow lands.
        player.field_6008 = 0;
        // This second killing blow comes inside the cooldown the first one started, so the wearer
        // now dies.
        player.method_64397(player.method_51469(), mob.method_48923().method_48812(mob), 100f);
        assertFalse(player.method_5805());
    }
}
