/*
 * Exercises the boss bolt. A bolt passes through another boss and hurts the player with its effect
 * and fire, blaming its owner. A burst hurts around where it lands, a homing bolt turns back onto
 * its target, and a bolt with nothing to hit is removed when its life ends. One boss, spawned
 * once, owns every bolt. Each test heals the player first so the damage checks start from full.
 */
package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.Fixture;

import net.minecraft.class_1294;
import net.minecraft.class_1293;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.server.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BossBoltTest {
    private static Main host;
    private static class_3218 world;
    private static MysticalBoss owner;

    @BeforeAll
    static void boot() {
        host = Fixture.boot();
        world = host.player.method_51469();
        owner = BossEntities.HOLLOW_WARDEN.method_5883(world, class_3730.field_16462);
        owner.method_5808(0.5, Main.FLOOR_Y + 1, 12.5, 0, 0);
        world.method_8649(owner);
        owner.method_5977(true); // it only lends its name to the bolts
    }

    /**
     * Restores health to method_6063 and clears what the previous shot left on the player, so each
     * expected loss is measured from a clean start.
     */
    private static void heal() {
        host.player.method_6033(host.player.method_6063());
        host.player.method_6012();
        host.player.method_5646();
        host.player.field_6008 = 0;
    }

    @Test
    void boltFliesPastBossesAndHitsThePlayerWithItsEffectAndFire() {
        heal();
        // a second boss stands in the line of fire: boss bolts pass through bosses
        MysticalBoss inTheWay = BossEntities.GROTHMAW.method_5883(world, class_3730.field_16462);
        inTheWay.method_5808(0.5, Main.FLOOR_Y + 1, 6.5, 0, 0);
        inTheWay.method_5977(true);
        world.method_8649(inTheWay);
        // Fired from z=11 at -0.8 per tick toward the player near z=0.5, the bolt meets the boss
        // at z=6.5 first. Its 7 points must land on the player alone.
        BossBolt bolt = BossBolt.shoot(world, owner, BossBolt.Style.SHADOW, new class_243(0.5, Main.FLOOR_Y + 2, 11),
                new class_243(0, 0, -0.8), 7f).effect(new class_1293(class_1294.field_5909, 60, 1)).fire();
        Fixture.tickUntil(host, 40, "bolt lands", bolt::method_31481);
        assertEquals(inTheWay.method_6063(), inTheWay.method_6032(), "passed through the boss");
        assertEquals(host.player.method_6063() - 7f, host.player.method_6032(), 0.01f);
        assertSame(owner, host.player.method_6065(), "the owner is blamed");
        assertTrue(host.player.method_6059(class_1294.field_5909));
        assertTrue(host.player.method_20802() > 0, "set on fire");
        inTheWay.method_31472();
    }

    @Test
    void burstBoltHurtsAroundWhereItLandsAndHomingTurnsItToTheTarget() {
        heal();
        // fired straight down 2 blocks beside the player, it bursts on the floor
        BossBolt burst = BossBolt.shoot(world, owner, BossBolt.Style.METEOR, new class_243(2.5, Main.FLOOR_Y + 4, 0.5),
                new class_243(0, -0.6, 0), 5f).aoe(3);
        Fixture.tickUntil(host, 40, "burst", burst::method_31481);
        assertEquals(host.player.method_6063() - 5f, host.player.method_6032(), 0.01f);

        heal();
        // fired away from the player, a homing bolt comes round and hits
        BossBolt homing = BossBolt.shoot(world, owner, BossBolt.Style.SAND, new class_243(0.5, Main.FLOOR_Y + 2, 5.5),
                new class_243(0.6, 0, 0), 4f).homing(host.player, 0.3);
        // Launched along +x at 0.6, away from the player, the bolt only reaches them through the
        // homing pull of 0.3; it gets 60 ticks to come round.
        Fixture.tickUntil(host, 60, "homing hit", homing::method_31481);
        assertTrue(host.player.method_6032() < host.player.method_6063(), "the homing bolt hit");

        // one with nothing to hit ends with its life
        BossBolt stray = BossBolt.shoot(world, owner, BossBolt.Style.STAR, new class_243(0.5, Main.FLOOR_Y + 10, 0.5),
                new class_243(0, 0.2, 0), 4f).life(10);
        // With a life of 10, the bolt must still exist after 9 ticks and be gone after the 10th,
        // which pins its end to that tick.
        host.tick(9);
        assertFalse(stray.method_31481());
        host.tick(1);
        assertTrue(stray.method_31481(), "gone at the end of its life");
    }
}
