/*
 * Spawns a warden shade the way the Hollow Warden makes one, then checks that it closes in on the
 * player, strikes, and fades once it has lived past 400 ticks.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.talmemex.mysticalterrain.Fixture;
import com.talmemex.mysticalterrain.boss.BossEntities;

import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_5134;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WardenShadeTest {
    @Test
    void shadeChasesTheNearestPlayerSwingsAndFadesAfter400Ticks() {
        Main host = Fixture.boot();
        // A base of 1000 plus a full refill lets the player take the shade's blows while the later
        // check sees health fall below 1000.
        host.player.method_5996(class_5134.field_23716).method_6192(1000);
        host.player.method_6033(1000);
        class_3218 world = host.player.method_51469();
        // made as the Hollow Warden makes its shades
        WardenShade shade = BossEntities.WARDEN_SHADE.method_5883(world, class_3730.field_16471);
        // Placed at x 10.5, just above the floor, before being added to the world.
        shade.method_5808(10.5, Main.FLOOR_Y + 1.6, 0.5, 0, 0);
        world.method_8649(shade);
        assertEquals(30, shade.method_6063());

        // Polls up to 200 ticks until the shade is the player's last attacker; it must then be
        // targeting the player from within 4.5 blocks.
        Fixture.tickUntil(host, 200, "the shade strikes the player",
                () -> host.player.method_6065() == shade);
        assertSame(host.player, shade.method_5968());
        assertTrue(shade.method_5739(host.player) < 4.5, "closed in to swing");
        assertTrue(host.player.method_6032() < 1000);

        host.player.method_5859(40.5, Main.FLOOR_Y + 1, 0.5); // out of its reach, so it lives out its time
        // The bound is 402 minus the shade's age so far, so the fade must come within two ticks of
        // its 400th tick, and its age must then be past 400.
        Fixture.tickUntil(host, 402 - shade.field_6012, "fades", shade::method_31481);
        assertTrue(shade.field_6012 > 400);
    }
}
