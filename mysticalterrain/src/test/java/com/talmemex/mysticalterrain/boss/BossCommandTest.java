/*
 * Drives the mod's command through the op player and compares the chat replies word for word.
 * Every test boots a fresh server, so bosses and cooldowns do not carry over between tests. The
 * tests cover summoning with intros, probes that need a near boss, phase and cast control,
 * completion suggestions, and firing gear slots with their cooldowns and refusals.
 */
package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.Fixture;
import com.talmemex.mysticalterrain.gear.GearState;
import com.talmemex.mysticalterrain.gear.GearUse;
import com.talmemex.mysticalterrain.gear.MysticArmor;
import com.talmemex.mysticalterrain.gear.MysticGear;
import com.talmemex.mysticalterrain.gear.MysticWeapon;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenals;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@code /mysticalterrain} run as the op player types it on the stand-in server. */
class BossCommandTest {
    private Main host;

    @BeforeEach
    void boot() {
        host = Fixture.boot();
    }

    /** The replies the player got to one command line. */
    private List<String> run(String line) {
        // The first call drains replies from earlier ticks and commands, so the second returns
        // only this line's replies.
        host.newMessages();
        host.run(line);
        return host.newMessages().stream().map(class_2561::getString).toList();
    }

    /**
     * Summons a boss, skips its entrance, and waits up to 5 ticks for the intro to end so phase
     * and cast are accepted. It takes the first boss found within 16 blocks as the new one.
     */
    private MysticalBoss summonPastIntro(String id) {
        run("/mysticalterrain summon " + id);
        MysticalBoss boss = Fixture.near(host, MysticalBoss.class, 16).get(0);
        assertEquals(List.of(id + ": entrance skipped"), run("/mysticalterrain skipintro"));
        Fixture.tickUntil(host, 5, "entrance over", () -> !boss.inIntro());
        return boss;
    }

    @Test
    void lairNamesAnUnknownBoss() {
        assertEquals(List.of("No such boss lair: nobody"), run("/mysticalterrain lair nobody"));
    }

    @Test
    void summonPutsEachBoss8BlocksInFrontPlayingItsIntro() {
        for (String id : BossEntities.BOSSES.keySet()) {
            // Yaw 90 faces -x, so 8 blocks in front of x=0.5 is x=-7.5 at the same z; the boss
            // turns to yaw 270 to face the player.
            host.player.method_5808(0.5, Main.FLOOR_Y + 1, 0.5, 90, 0); // facing -x
            assertEquals(List.of("Summoned " + id), run("/mysticalterrain summon " + id));
            List<MysticalBoss> bosses = Fixture.near(host, MysticalBoss.class, 16);
            assertEquals(1, bosses.size());
            MysticalBoss boss = bosses.get(0);
            assertEquals(id, boss.bossId());
            assertEquals(-7.5, boss.method_23317(), 1e-6);
            assertEquals(0.5, boss.method_23321(), 1e-6);
            assertEquals(270.0, boss.method_36454(), 1e-3);
            assertTrue(boss.inIntro());
            Fixture.tickUntil(host, boss.introTicks() + 2, id + " intro", () -> !boss.inIntro());
            assertEquals(boss.method_6063(), boss.method_6032(), 1e-3, "the intro brings it to full health");
            // The boss is removed and a tick runs, so the next id's lookup within 16 blocks finds
            // exactly one boss.
            boss.method_31472();
            host.tick(1);
        }
        assertEquals(List.of("No such boss: nobody"), run("/mysticalterrain summon nobody"));
        assertTrue(Fixture.near(host, MysticalBoss.class, 32).isEmpty());
    }

    @Test
    void probesWithNoBossNearSaySo() {
        for (String probe : List.of("debug", "skipintro", "phase 1", "cast roar"))
            assertEquals(List.of("No boss within 64 blocks"), run("/mysticalterrain " + probe));
    }

    @Test
    void debugReportsTheNearestBoss() {
        run("/mysticalterrain summon pyraxis");
        List<String> lines = run("/mysticalterrain debug");
        assertTrue(lines.size() > 3, lines.toString());
        assertTrue(lines.get(0).startsWith("pyraxis v2="), lines.get(0));
    }

    @Test
    void skipIntroEndsTheEntrance() {
        run("/mysticalterrain summon pyraxis");
        MysticalBoss boss = Fixture.near(host, MysticalBoss.class, 16).get(0);
        // During the intro, phase and cast are both refused with a pointer to skipintro. Only
        // after the skip and one tick does the boss leave its entrance; a second skip is then
        // refused.
        assertEquals(List.of("pyraxis is still in its entrance (/mysticalterrain skipintro)"), run("/mysticalterrain phase 1"));
        assertEquals(List.of("pyraxis is still in its entrance (/mysticalterrain skipintro)"), run("/mysticalterrain cast cinder_jab"));
        assertEquals(List.of("pyraxis: entrance skipped"), run("/mysticalterrain skipintro"));
        host.tick(1);
        assertFalse(boss.inIntro());
        assertEquals(List.of("pyraxis is not in its entrance"), run("/mysticalterrain skipintro"));
    }

    @Test
    void phaseMovesTheBossToThatPhase() {
        MysticalBoss boss = summonPastIntro("pyraxis");
        // The count of thresholds is the highest phase, e.g. three thresholds give phases 0-3. A
        // request for 9 reports that range and leaves the boss in the last phase.
        int last = boss.bossState().thresholds().size();
        assertEquals(List.of("pyraxis: phase 2"), run("/mysticalterrain phase 2"));
        assertEquals(2, boss.phase());
        assertEquals(List.of("pyraxis: phase 0"), run("/mysticalterrain phase 0"));
        assertEquals(0, boss.phase());
        assertEquals(List.of("pyraxis has phases 0-" + last + "; it is in phase " + last), run("/mysticalterrain phase 9"));
        assertEquals(last, boss.phase());
    }

    @Test
    void castStartsTheMoveSuggestedForTheNearestBoss() throws Exception {
        MysticalBoss boss = summonPastIntro("hrimthane");
        var dispatcher = host.server.method_3734().method_9235();
        // Completion is asked for the text after "cast " with the host's source. The suggestions,
        // sorted, must equal the boss's sorted debug moves.
        List<String> suggested = dispatcher.getCompletionSuggestions(dispatcher.parse("mysticalterrain cast ", host.source()))
                .get().getList().stream().map(s -> s.getText()).toList();
        assertEquals(boss.debugMoves().stream().sorted().toList(), suggested.stream().sorted().toList());
        // The first debug action's anim serves as the move. The reply names phase 0, where the
        // boss stands after its intro.
        String move = boss.debugActions().get(0).anim();
        assertEquals(List.of("hrimthane casts " + move + " (phase 0)"), run("/mysticalterrain cast " + move));
        assertEquals(move, boss.currentMove().anim());
        List<String> refused = run("/mysticalterrain cast nomove");
        assertTrue(refused.get(0).startsWith("hrimthane has no move nomove (" + move + ", "), refused.toString());
    }

    @Test
    void gearFireFiresTheHeldWeaponsSlotsAndTheWornSet() {
        MysticWeapon staff = MysticGear.WEAPONS.get("magmaheart_staff");
        host.player.method_6122(class_1268.field_5808, new class_1799(staff));
        GearState state = GearState.of(host.player);
        assertEquals(List.of("magmaheart_staff primary fired"), run("/mysticalterrain gear fire primary"));
        // Each fire also leaves the slot's cooldown key not ready, which shows the slot really
        // fired and did not just reply.
        assertFalse(state.ready(staff.kit().key(GearUse.Slot.PRIMARY)));
        assertEquals(List.of("magmaheart_staff alternate fired"), run("/mysticalterrain gear fire alt"));
        assertFalse(state.ready(staff.kit().key(GearUse.Slot.ALTERNATE)));
        // Charge gives no reply at first. Its release message counts the ticks the test ran,
        // maxTicks + 2; e.g. maxTicks 40 gives "after 42 ticks".
        assertEquals(List.of(), run("/mysticalterrain gear fire charge"));
        host.tick(staff.kit().charge().maxTicks() + 2);
        List<String> charged = host.newMessages().stream().map(class_2561::getString).toList();
        assertEquals(List.of("magmaheart_staff charge released after " + (staff.kit().charge().maxTicks() + 2) + " ticks"), charged);
        assertFalse(state.ready(staff.kit().key(GearUse.Slot.CHARGED)));

        // Wearing every pyraxis piece enables the set slot; its cooldown key comes from the
        // pyraxis arsenal's armour kit.
        for (MysticArmor piece : MysticGear.ARMOR.get("pyraxis")) host.player.method_5673(piece.slot(), new class_1799(piece));
        assertEquals(List.of("set.pyraxis ability fired"), run("/mysticalterrain gear fire set"));
        assertFalse(state.ready(Arsenals.of("pyraxis").armorKit().key()));
    }

    @Test
    void aPlayerTheBossKillsIsToldAndFightsOnFromTheSpawn() {
        summonPastIntro("pyraxis");
        // Up to 1200 ticks are allowed for the boss to kill the player, detected by the death
        // message. The player must then be back at the spawn block above the floor at full
        // method_6063, and a staff given afterwards must fire.
        Fixture.tickUntil(host, 1200, "the player's death", () -> host.newMessages().stream()
                .anyMatch(m -> m.getString().equals("Player was slain by Pyraxis")));
        assertEquals(host.player.method_6063(), host.player.method_6032());
        assertEquals(new class_2338(0, Main.FLOOR_Y + 1, 0), host.player.method_24515());
        run("/give @s mysticalterrain:magmaheart_staff");
        assertEquals(List.of("magmaheart_staff primary fired"), run("/mysticalterrain gear fire primary"));
    }

    @Test
    void gearFireSaysWhyNothingFired() {
        // With nothing held or worn, both slots say why they did not fire. With the staff held, an
        // unknown slot lists the four accepted names, and a second primary fire right after the
        // first reports its cooldown.
        assertEquals(List.of("Not holding a Mystical Terrain weapon"), run("/mysticalterrain gear fire primary"));
        assertEquals(List.of("No armour set with an ability is worn"), run("/mysticalterrain gear fire set"));
        host.player.method_6122(class_1268.field_5808, new class_1799(MysticGear.WEAPONS.get("magmaheart_staff")));
        assertEquals(List.of("Unknown slot bogus (primary, alt, charge, set)"), run("/mysticalterrain gear fire bogus"));
        run("/mysticalterrain gear fire primary");
        List<String> again = run("/mysticalterrain gear fire primary");
        assertTrue(again.get(0).startsWith("magmaheart_staff primary is on cooldown ("), again.toString());
    }
}
