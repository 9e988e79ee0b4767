/*
 * Runs each boss through a whole fight on one server booted once for the class: intro, fight until
 * a hit lands, first phase change and death sequence. It also checks the reset after the player
 * leaves, which players get the boss state, and two specific moves. summon() clears the field and
 * resets the player before every fight, since earlier tests leave entities and blocks behind.
 * fight() ticks while healing the player and counting hits, and beat() hits the boss until a
 * condition holds.
 */
package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.Fixture;
import com.talmemex.mysticalterrain.boss.net.BossStatePayload;
import com.talmemex.mysticalterrain.boss.vfx.VfxCastPayload;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5134;
import net.minecraft.server.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.*;

/** The boss fights, summoned by the command as the player would, next to the player on the stand-in world. */
class BossFightTest {
    private static Main host;
    private static class_3218 world;

    @BeforeAll
    static void boot() {
        host = Fixture.boot();
        world = host.player.method_51469();
        host.player.method_5996(class_5134.field_23716).method_6192(1000); // sturdy enough to watch a fight
    }

    /** An empty field (no blocks left around the spawn), the player healed at the spawn in survival; then
     *  summons the boss. */
    private static MysticalBoss summon(String id) {
        // Every entity but the player within 200 blocks is removed, and a 7x7 box four blocks high
        // above the floor is cleared, so leftovers such as frozen prison ice cannot change the
        // next fight.
        for (class_1297 e : Fixture.near(host, class_1297.class, 200)) if (e != host.player) e.method_31472();
        for (class_2338 p : class_2338.method_10097(new class_2338(-3, Main.FLOOR_Y + 1, -3), new class_2338(3, Main.FLOOR_Y + 4, 3)))
            world.method_8501(p, class_2246.field_10124.method_9564());
        // Survival undoes the spectator mode set by leaveAndCheck, so the boss can take the player
        // as its target again.
        host.player.field_13974.method_30118(class_1934.field_9215);
        host.player.method_5808(0.5, Main.FLOOR_Y + 1, 0.5, 0, 0);
        host.player.method_18799(class_243.field_1353);
        host.player.method_6012();
        host.player.method_5646();
        host.player.method_6033(host.player.method_6063());
        host.tick(1);
        host.run("/mysticalterrain summon " + id);
        List<MysticalBoss> found = Fixture.near(host, MysticalBoss.class, 12).stream()
                .filter(b -> b.method_5864() == BossEntities.BOSSES.get(id)).toList();
        assertEquals(1, found.size(), id + " summoned");
        return found.get(0);
    }

    private static class_1282 playerHit() {
        return world.method_48963().method_48802(host.player);
    }

    /** Ticks the fight, healing the player back each tick; returns the boss's hits landed on the player. */
    private static int fight(MysticalBoss boss, int ticks, Set<String> moves) {
        int hits = 0;
        for (int t = 0; t < ticks; t++) {
            // A hit is counted when method_6117 changed during the tick and the boss is
            // method_6065. Healing right after keeps the player alive however long the fight runs.
            int last = host.player.method_6117();
            host.tick(1);
            if (boss.busy()) moves.add(boss.currentAction());
            if (host.player.method_6117() != last && host.player.method_6065() == boss) hits++;
            host.player.method_6033(host.player.method_6063());
            // Past 40 blocks from the spawn (squared distance over 1600), the player is put back
            // so later checks find the boss nearby.
            if (host.player.method_5707(new class_243(0.5, Main.FLOOR_Y + 1, 0.5)) > 40 * 40) host.player.method_5859(0.5, Main.FLOOR_Y + 1, 0.5);
        }
        return hits;
    }

    /** Hits the boss as the player each tick until the condition holds. */
    private static void beat(MysticalBoss boss, float amount, int max, String what, java.util.function.BooleanSupplier done) {
        // The boss is hit only while the condition is false, and the condition is tested again
        // afterwards, so no hit goes past the goal. At 8% of max per hit, a full boss falls below
        // a 0.5 threshold on the seventh hit that lands.
        Fixture.tickUntil(host, max, what, () -> {
            if (!done.getAsBoolean()) boss.method_64397(world, playerHit(), amount);
            host.player.method_6033(host.player.method_6063());
            return done.getAsBoolean();
        });
    }

    @ParameterizedTest
    @ValueSource(strings = {"pyraxis", "hrimthane", "lirael", "grothmaw", "hollow_warden", "bogrot", "sekhmar",
            "mycelord", "archon", "astrael"})
    void bossRisesFightsChangesPhaseAndDies(String id) {
        MysticalBoss boss = summon(id);
        float max = boss.method_6063();

        // the intro: health climbs while no hit lands
        assertTrue(boss.inIntro());
        float rising = boss.method_6032();
        assertFalse(boss.method_64397(world, playerHit(), 50f), "invulnerable in the intro");
        host.tick(20);
        assertTrue(boss.method_6032() > rising, "health climbs in the intro");
        Fixture.tickUntil(host, boss.introTicks() + 2, "intro ends", () -> !boss.inIntro());
        assertEquals(max, boss.method_6032());

        // the fight: it targets the player and casts moves that hurt
        Set<String> moves = new LinkedHashSet<>();
        int hits = 0;
        // Up to 8 rounds of 100 ticks, stopping after the first round with a hit, so a slow boss
        // gets up to 800 ticks.
        for (int round = 0; round < 8 && hits == 0; round++) hits += fight(boss, 100, moves);
        assertSame(host.player, boss.method_5968(), "targets the player");
        assertFalse(moves.isEmpty(), "casts moves");
        assertTrue(hits > 0, id + " hurt the player with " + moves);

        // brought below its first threshold, it changes phase with a phase move
        float first = boss.bossState().thresholds().get(0);
        // Each hit deals 8% of max health. The move that starts the phase must begin with "phase"
        // and leave the boss invulnerable while it plays.
        beat(boss, max * 0.08f, 200, "phase 1", () -> boss.phase() >= 1);
        assertTrue(boss.method_6032() <= max * first);
        assertTrue(boss.currentAction().startsWith("phase"), "phase move: " + boss.currentAction());
        assertTrue(boss.invulnerableNow());

        // killed, it plays its death sequence, then drops its experience and is removed
        beat(boss, max, 200, "death", boss::method_29504);
        // The packet count before the death sequence marks where its own packets start in the sent
        // list.
        int sent = ServerPlayNetworking.sent(host.player).size();
        // Two ticks before deathTicks, the boss must still exist and have sent an effect payload.
        // Within 4 more ticks it is removed, and experience lies within 4 blocks of its box.
        host.tick(boss.deathTicks() - 2);
        assertFalse(boss.method_31481(), "kept for the death sequence");
        assertTrue(ServerPlayNetworking.sent(host.player).subList(sent, ServerPlayNetworking.sent(host.player).size())
                .stream().anyMatch(p -> p instanceof VfxCastPayload), "death effects sent");
        Fixture.tickUntil(host, 4, "removed", boss::method_31481);
        assertFalse(world.method_8390(class_1303.class, boss.method_5829().method_1014(4), e -> true).isEmpty(),
                "experience dropped");
    }

    @Test
    void leftAloneFor30sTheFightResetsAndTheBossHeals() {
        // a v2 boss: enraged 90 s into its last phase, then the player leaves
        MysticalBoss pyraxis = summon("pyraxis");
        host.tick(pyraxis.introTicks() + 1);
        // Repeated 8% hits take the v2 boss through its phases to the last one, within 400 ticks.
        beat(pyraxis, pyraxis.method_6063() * 0.08f, 400, "last phase", pyraxis::isLastPhase);
        // 90 s of the last phase with a target (ticks where the target is lost do not count)
        for (int round = 0; round < 30 && !pyraxis.enraged(); round++) fight(pyraxis, 100, new LinkedHashSet<>());
        assertTrue(pyraxis.enraged(), "enraged after 90 s in the last phase");
        assertFalse(pyraxis.threat().view().isEmpty());
        leaveAndCheck(pyraxis);
        assertFalse(pyraxis.enraged(), "enrage reset");
        assertTrue(pyraxis.threat().view().isEmpty(), "threat reset");

        // a classic boss heals the same way
        MysticalBoss hrimthane = summon("hrimthane");
        host.tick(hrimthane.introTicks() + 1);
        beat(hrimthane, hrimthane.method_6063() * 0.2f, 100, "hurt", () -> hrimthane.method_6032() < hrimthane.method_6063() * 0.9f);
        leaveAndCheck(hrimthane);
    }

    /** The player turns spectator: nothing changes for 30 s, then the boss heals. */
    private static void leaveAndCheck(MysticalBoss boss) {
        host.player.field_13974.method_30118(class_1934.field_9219);
        float left = boss.method_6032();
        // 590 ticks of spectating (30 s less 10) must leave health and, for a v2 boss, the enrage
        // unchanged. 30 more ticks, 620 in all, must bring healing, so the reset falls between
        // those two points.
        host.tick(20 * 30 - 10);
        assertTrue(boss.enraged() || !boss.isV2(), "still as it was before 30 s");
        assertEquals(left, boss.method_6032(), "no healing before 30 s");
        host.tick(30);
        assertTrue(boss.method_6032() > left, "heals after 30 s alone");
    }

    @Test
    void bossStateReachesOnlyPlayersNearIt() {
        MysticalBoss boss = summon("lirael");
        host.tick(20);
        List<BossStatePayload> states = states();
        assertFalse(states.isEmpty(), "state sent to the near player");
        BossStatePayload last = states.get(states.size() - 1);
        assertEquals("lirael", last.boss());
        assertEquals(boss.method_6063(), last.maxHealth());
        assertTrue(last.health() > 0 && (last.flags() & 2) != 0, "rising and invulnerable in the intro");

        // Moved 80 blocks along x, the player gets 20 ticks to drop out of range; the following 60
        // ticks must add no state payload.
        host.player.method_5859(80.5, Main.FLOOR_Y + 1, 0.5);
        host.tick(20);
        int sent = states().size();
        host.tick(60);
        assertEquals(sent, states().size(), "nothing sent to a player 80 blocks away");
    }

    private static List<BossStatePayload> states() {
        return ServerPlayNetworking.sent(host.player).stream()
                .filter(p -> p instanceof BossStatePayload).map(p -> (BossStatePayload) p).toList();
    }

    @Test
    void astraelsRadianceBlindsAndSlowsThePlayer() {
        MysticalBoss astrael = summon("astrael");
        host.tick(astrael.introTicks() + 1);
        assertTrue(astrael.debugCast("radiance"));
        // The effects may come later than the cast, so blinding is awaited for up to 60 ticks and
        // the slow is checked once it appears.
        Fixture.tickUntil(host, 60, "blinded", () -> host.player.method_6059(class_1294.field_5919));
        assertTrue(host.player.method_6059(class_1294.field_5909), "slowed");
    }

    @Test
    void iceOfTheFrozenPrisonMeltsAfterItsTime() {
        MysticalBoss hrimthane = summon("hrimthane");
        host.tick(hrimthane.introTicks() + 1);
        assertTrue(hrimthane.debugCast("frozen_prison"));
        class_2338 beside = host.player.method_24515().method_10069(1, 1, 0);
        class_2338 floor = host.player.method_24515().method_10074();
        // The shell fills only the empty space beside the player at head height, not the floor
        // block below. It must stand 79 more ticks after it appears and be gone on the 80th, while
        // the floor keeps its block.
        Fixture.tickUntil(host, 60, "ice shell", () -> world.method_8320(beside).method_27852(class_2246.field_10225));
        assertTrue(world.method_8320(floor).method_27852(class_2246.field_10360), "only air is filled");
        host.tick(79);
        assertTrue(world.method_8320(beside).method_27852(class_2246.field_10225));
        host.tick(1);
        assertTrue(world.method_8320(beside).method_26215(), "melted");
        assertTrue(world.method_8320(floor).method_27852(class_2246.field_10360));
    }
}
