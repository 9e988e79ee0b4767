/*
 * Exercises the ender dragon the ritual summons: its own moves, the aegis its crystals hold, its
 * health-based phases, its death and the boss-state packets sent to the player, then the strafe
 * that spits a fan of orbs from phase one. Both tests use DragonRitualTest's helpers to reach the
 * End and raise a dragon, then read the rework through the holder the dragon is cast to. Time
 * passes only through host ticks, so each wait is bounded and fails with its label once the bound
 * runs out.
 */
package com.talmemex.mysticalterrain.boss.dragon;

import com.talmemex.mysticalterrain.Fixture;
import com.talmemex.mysticalterrain.boss.net.BossStatePayload;
import com.talmemex.mysticalterrain.mixin.EndDragonFightAccessor;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.launch.MixinAgent;
import net.minecraft.class_1282;
import net.minecraft.class_1295;
import net.minecraft.class_1303;
import net.minecraft.class_1510;
import net.minecraft.class_1511;
import net.minecraft.class_1527;
import net.minecraft.class_1670;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DragonReworkTest {
    @Test
    void castsItsMovesAndFightsThroughItsPhasesToItsDeath() {
        Main host = Fixture.boot();
        class_3218 end = DragonRitualTest.toTheEnd(host);
        class_1510 dragon = DragonRitualTest.ritualDragon(host, end);
        DragonRework rework = ((DragonReworkHolder) dragon).mysticalterrain$rework();
        assertEquals(DragonRework.MAX_HEALTH, dragon.method_6063());

        // It picks a move of its own and steers through it.
        Fixture.tickUntil(host, 600, "a move of its own", () -> {
            DragonMove m = DragonMove.byState(rework.stateForTest());
            // byState gives null for states that are no move, and ROAR is excluded, so the wait
            // ends on a move the dragon chose itself.
            return m != null && m.pickable() && m != DragonMove.ROAR;
        });
        DragonMove picked = DragonMove.byState(rework.stateForTest());
        assertTrue(rework.steering());
        // Once the dragon steers into the move, this waits until its state leaves it, and the move
        // is kept for the bar check at the end.
        Fixture.tickUntil(host, 400, picked + " over", () -> DragonMove.byState(rework.stateForTest()) != picked);

        // The crystals' aegis soaks the first blow; while they stand, it holds at 70%.
        assertEquals(DragonRework.MAX_HEALTH, hit(host, end, dragon));
        float held = 0;
        // Six more 150-point blows must not take it below 0.70 × MAX_HEALTH while the crystals
        // stand, and the fight stays in phase 0.
        for (int i = 0; i < 6; i++) held = hit(host, end, dragon);
        assertEquals(0.70f * DragonRework.MAX_HEALTH, held, 0.01f);
        assertEquals(0, rework.fightPhase());

        // Without crystals it enters phase 1, then phases 2 and 3 at 40% and 15%, then dies.
        class_1282 byPlayer = host.player.method_48923().method_48802(host.player);
        // One point of damage from the player to every crystal; five ticks later the fight must be
        // in phase 1.
        for (class_1511 crystal : DragonRitualTest.crystals(end)) crystal.method_64397(end, byPlayer, 1.0f);
        host.tick(5);
        assertEquals(1, rework.fightPhase());
        Map<Integer, Float> entered = new TreeMap<>();
        // Up to 80 blows, stopping once the dragon is dying. After any blow that changes the
        // phase, the health fraction left by that blow is stored under the new phase.
        for (int i = 0; i < 80 && !dragon.method_29504(); i++) {
            int phase = rework.fightPhase();
            float after = hit(host, end, dragon) / dragon.method_6063();
            if (rework.fightPhase() != phase) entered.put(rework.fightPhase(), after);
        }
        // TreeMap keeps its keys sorted, so the key list reads [2, 3] only if both phases were
        // entered and no other.
        assertEquals(List.of(2, 3), List.copyOf(entered.keySet()));
        // The fraction left by the blow that changed the phase must lie within 0.005 of each
        // threshold.
        assertEquals(0.40f, entered.get(2), 0.005f);
        assertEquals(0.15f, entered.get(3), 0.005f);

        // Removal, not just the dying state, must come within 220 ticks.
        Fixture.tickUntil(host, 220, "the dragon's death", dragon::method_31481);
        assertEquals(DragonRework.NORMAL, rework.stateForTest(), "dying, it drops its move");
        assertTrue(((EndDragonFightAccessor) end.method_29198()).mysticalterrain$dragonKilled());
        // At least one class_1303 entity must lie within 64 blocks across of the origin once the
        // dragon is gone.
        assertFalse(end.method_8390(class_1303.class, new class_238(-64, 0, -64, 64, 256, 64), e -> true).isEmpty());
        // Only the BossStatePayloads among everything sent to the player, in the order they were
        // sent.
        List<BossStatePayload> bar = ServerPlayNetworking.sent(host.player).stream()
                .filter(p -> p instanceof BossStatePayload).map(p -> (BossStatePayload) p).toList();
        // Some payload along the way must have carried the anim of the move picked earlier.
        assertTrue(bar.stream().anyMatch(p -> p.cast().equals(picked.anim)), "the bar showed " + picked.anim);
        // The last payload describes the dead dragon: health 0 in phase 3.
        assertEquals(0.0f, bar.get(bar.size() - 1).health());
        assertEquals(3, bar.get(bar.size() - 1).phase());
        assertTrue(MixinAgent.ERRORS.isEmpty(), MixinAgent.ERRORS.toString());
    }

    @Test
    void fromPhaseOneAStrafeSpitsAFanOfOrbsThatBurstInItsOwnStyle() {
        Main host = Fixture.boot();
        class_3218 end = DragonRitualTest.toTheEnd(host);
        class_1510 dragon = DragonRitualTest.ritualDragon(host, end);
        DragonRework rework = ((DragonReworkHolder) dragon).mysticalterrain$rework();
        class_1282 byPlayer = host.player.method_48923().method_48802(host.player);
        for (class_1511 crystal : DragonRitualTest.crystals(end)) crystal.method_64397(end, byPlayer, 1.0f);
        // First waits for the phase 1 clip to start, then for the state to return to NORMAL, so
        // the forced strafe below is not swallowed by that clip.
        Fixture.tickUntil(host, 300, "phase 1 begun", () -> rework.stateForTest() == DragonRework.PHASE_1);
        Fixture.tickUntil(host, 100, "phase 1 clip over", () -> rework.stateForTest() == DragonRework.NORMAL);

        // As the holding pattern sends it: strafe the player.
        dragon.method_6831().method_6863(class_1527.field_7076);
        dragon.method_6831().method_6865(class_1527.field_7076).method_6862(host.player);
        // The strafe must reach FIREBALL within 15 ticks.
        Fixture.tickUntil(host, 15, "the spit", () -> rework.stateForTest() == DragonRework.FIREBALL);
        // The list is taken once, right after the spit, so the wait below checks these three orbs
        // and no later ones.
        List<class_1670> orbs = end.method_8390(class_1670.class, dragon.method_5829().method_1014(32), e -> true);
        assertEquals(3, orbs.size(), "one orb and two fanned beside it");
        Fixture.tickUntil(host, 200, "the orbs landed", () -> orbs.stream().allMatch(class_1670::method_31481));
        // At least one class_1295 entity is left inside the 256-block box once the orbs are gone.
        assertFalse(end.method_8390(class_1295.class, new class_238(-128, 0, -128, 128, 256, 128), e -> true).isEmpty());
        assertTrue(end.recorded().stream().anyMatch(r -> r.contains("boss.ender_dragon.fireball.hit")));
        // A hit sound is recorded, while no entry begins with "world event 2006".
        assertTrue(end.recorded().stream().noneMatch(r -> r.startsWith("world event 2006")));
    }

    /** The player's blow of 150 to the dragon's head; the health it left, then 20 ticks for the dragon to act. */
    static float hit(Main host, class_3218 end, class_1510 dragon) {
        // The blow lands on the field_7017 part of the dragon, not on the dragon itself.
        dragon.field_7017.method_64397(end, host.player.method_48923().method_48802(host.player), 150.0f);
        // Health is read before the 20 ticks, so the value leaves out anything the dragon does
        // during them.
        float after = dragon.method_6032();
        host.tick(20);
        return after;
    }
}
