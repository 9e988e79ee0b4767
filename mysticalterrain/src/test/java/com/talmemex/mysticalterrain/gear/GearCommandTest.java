/*
 * Runs /mysticgear reset and /mysticgear resonance as the booted player holding the magmaheart
 * staff, and compares both the chat replies and the GearState each command changes. Each test
 * boots anew, so cooldowns and resonance start fresh.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.Fixture;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@code /mysticgear} (registered by GearSystem) run as the op player types it on the stand-in server. */
class GearCommandTest {
    private Main host;
    private MysticWeapon staff;

    @BeforeEach
    void boot() {
        host = Fixture.boot();
        staff = MysticGear.WEAPONS.get("magmaheart_staff");
        host.player.method_6122(class_1268.field_5808, new class_1799(staff));
    }

    private List<String> run(String line) {
        // Drains earlier messages so the returned list holds only this command's replies.
        host.newMessages();
        host.run(line);
        return host.newMessages().stream().map(class_2561::getString).toList();
    }

    @Test
    void resetClearsTheCooldowns() {
        // Fires the primary so that its cooldown key is not ready before the reset.
        run("/mysticalterrain gear fire primary");
        String key = staff.kit().key(GearUse.Slot.PRIMARY);
        assertFalse(GearState.of(host.player).ready(key));
        assertEquals(List.of("Gear cooldowns reset"), run("/mysticgear reset"));
        assertTrue(GearState.of(host.player).ready(key));
    }

    @Test
    void resonanceSetsTheHeldWeaponsResonanceWithin0To100() {
        assertEquals(List.of("Resonance of the held weapon set to 60"), run("/mysticgear resonance 60"));
        assertEquals(60f, GearState.of(host.player).resonance(staff.gearId()));
        List<String> refused = run("/mysticgear resonance 101");
        // 101 is outside the argument's 0 to 100 bound, so it is refused before the command runs
        // and the earlier value of 60 stays.
        assertTrue(refused.get(0).startsWith("Integer must not be more than 100, found 101"), refused.toString());
        assertEquals(60f, GearState.of(host.player).resonance(staff.gearId()));
    }
}
