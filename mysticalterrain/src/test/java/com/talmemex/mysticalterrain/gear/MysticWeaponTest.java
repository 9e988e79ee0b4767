package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.Fixture;

import net.minecraft.class_1268;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1588;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_5134;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Resonance: melee hits run the passive and build it, it fades once idle, and a cast the meter can pay spends it. */
class MysticWeaponTest {
    private static final String STAFF = "endseer_staff";

    private Main host;

    @Test
    void meleeHitsBuildResonanceWhichFadesWhenIdleAndPaysForAnEmpoweredCast() {
        host = Fixture.boot();
        class_3222 player = host.player;
        class_1799 staff = new class_1799(MysticGear.WEAPONS.get(STAFF));
        player.method_6122(class_1268.field_5808, staff);
        class_1588 mob = class_1299.field_6071.method_5883(player.method_51469(), class_3730.field_16462);
        mob.method_5996(class_5134.field_23716).method_6192(500);
        mob.method_6033(500);
        mob.method_5808(0.5, 64, 2.5, 180, 0);
        player.method_51469().method_8649(mob);
        host.tick(1);
        GearState state = GearState.of(player);
        // Starting from zero makes the sums below exact: 0 + 10 + 8 = 18.
        state.setResonance(STAFF, 0);
        Active orbs = MysticGear.WEAPONS.get(STAFF).kit().primary();

        // The first hit marks the mob (the passive: glowing, +10) and each hit adds the staff's 8.
        player.method_7324(mob);
        assertTrue(mob.method_6059(class_1294.field_5912), "passive mark");
        assertEquals(18, state.resonance(STAFF));
        host.tick(11);
        // The second hit earns only the staff's 8, so 18 + 8 = 26; the mark's 10 is paid once.
        player.method_7324(mob);
        assertEquals(26, state.resonance(STAFF));

        // Idle for 10 s it holds; then it falls one point every half second.
        host.tick(200);
        assertEquals(26, state.resonance(STAFF));
        // Thirty ticks past the hold are three half-second drops: 26 - 3 = 23.
        host.tick(30);
        assertEquals(23, state.resonance(STAFF));

        // 23 cannot pay the orbs' 30: a plain cast. After one more hit it can: the cast is empowered and spends 30.
        click(host, staff);
        // A plain cast still starts the primary's full cooldown but leaves resonance untouched.
        assertEquals(orbs.cooldown(), state.remaining(STAFF + ".primary"));
        assertEquals(23, state.resonance(STAFF));
        // Cleared so that the first cast's cooldown does not refuse the second cast.
        state.clearCooldowns();
        host.tick(11);
        player.method_7324(mob);
        // The amount after this hit is read, not fixed; the test asserts only that it covers the
        // cost.
        float before = state.resonance(STAFF);
        assertTrue(before >= orbs.cost(), "resonance " + before);
        click(host, staff);
        assertEquals(before - orbs.cost(), state.resonance(STAFF));
    }

    /** A use, released a tick later. */
    private static void click(Main host, class_1799 stack) {
        host.player.field_13974.method_14256(host.player, host.player.method_51469(), stack, class_1268.field_5808);
        host.tick(1);
        host.player.method_6075();
    }
}
