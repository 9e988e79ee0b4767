/*
 * Boots a server through Fixture, puts a mob into the player's world, fires
 * WeaponAbilities.sporeBurst with the player as caster, runs 40 ticks, then expects the effect on
 * the mob but not on the player.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.Fixture;

import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1588;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The deeds weapons perform. */
class WeaponAbilitiesTest {
    @Test
    void sporeBurstPoisonsFoesAroundTheCasterButNotTheCasterStandingInIt() {
        Main host = Fixture.boot();
        class_3222 player = host.player;
        class_1588 mob = class_1299.field_6071.method_5883(player.method_51469(), class_3730.field_16462);
        mob.method_5808(0.5, Main.FLOOR_Y + 1, 3.5, 180, 0);
        player.method_51469().method_8649(mob);

        // The empty item stack stands as the weapon, so the burst must work without weapon data.
        WeaponAbilities.sporeBurst(player.method_51469(), player, class_1799.field_8037);
        // Assertions wait until these 40 ticks run, giving the burst time to apply.
        host.tick(40);
        assertTrue(mob.method_6059(class_1294.field_5899), "foe poisoned");
        // Checks the same effect id as the mob's check.
        assertFalse(player.method_6059(class_1294.field_5899), "caster poisoned");
    }
}
