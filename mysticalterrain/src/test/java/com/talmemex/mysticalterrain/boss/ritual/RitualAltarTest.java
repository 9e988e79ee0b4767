/*
 * Runs every ritual altar from setup to summon and checks the rules that gate them: offerings
 * refused outside their time, triggers that need their whole condition, bells rung in order, and
 * altars freed after their boss dies or is removed. Each test gets a fresh host and world from the
 * BeforeEach method. The small helpers place blocks at set offsets around ALTAR and act as the
 * player through Fixture.useOn, reading only the messages new since the last read.
 */
package com.talmemex.mysticalterrain.boss.ritual;

import com.talmemex.mysticalterrain.Fixture;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.MysticalBosses;

import java.util.List;

import net.fabricmc.loader.impl.launch.MixinAgent;
import net.minecraft.class_1269;
import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RitualAltarTest {
    static final class_2338 ALTAR = new class_2338(4, 64, 4);
    /** 18000 (midnight, in Astrael's hour) of day 4, a new moon. */
    static final long NEW_MOON_MIDNIGHT = 4 * 24000L + 18000L;

    Main host;
    class_3218 world;

    /**
     * Runs before each test, so no altar, time or message carries over between tests.
     */
    @BeforeEach
    void boot() {
        host = Fixture.boot();
        world = host.player.method_51469();
    }

    @ParameterizedTest
    @EnumSource(Ritual.class)
    void eachRitualSummonsItsBossWhenItsConditionIsMet(Ritual ritual) {
        altar(ALTAR, ritual);
        int hatch = 0; // incubation before the spectacle
        int wait = 0; // ticks a triggered ritual may take to notice its condition
        switch (ritual) {
            // Pyraxis and Bogrot drop their relic as an item over a pool of their block, three
            // east of the altar.
            case PYRAXIS -> { wait = 10; drop(pool(class_2246.field_10164), MysticalBosses.CINDER_HEART); }
            case BOGROT -> { wait = 10; drop(pool(class_2246.field_10382), MysticalBosses.DROWNED_IDOL); }
            case HRIMTHANE -> {
                // Bells are numbered to match their fixtures, then rung in order 0 to 3 with an
                // empty hand.
                for (int i = 0; i < 4; i++) bell(i, i);
                for (int i = 0; i < 4; i++) use(fixture(i), class_1799.field_8037);
            }
            case LIRAEL -> {
                world.method_29199(13000);
                // Each of the three vials at time 13000 must be accepted.
                for (int i = 0; i < 3; i++) assertEquals(class_1269.field_5812, offer(ALTAR, MysticalBosses.STARLIGHT_VIAL));
            }
            case ASTRAEL -> { world.method_29199(18000); offer(ALTAR, MysticalBosses.STARLIGHT_VIAL); }
            case GROTHMAW -> { hatch = 200; offer(ALTAR, MysticalBosses.PRIMAL_EGG); }
            case MYCELORD -> { hatch = 600; offer(ALTAR, MysticalBosses.SPORE_HEART); }
            case SEKHMAR -> { for (class_1792 jar : MysticalBosses.CANOPIC_JARS) offer(ALTAR, jar); }
            case HOLLOW_WARDEN -> {
                wait = 20;
                world.method_29199(NEW_MOON_MIDNIGHT);
                // All six braziers at new-moon midnight, each used with an empty hand.
                for (int i = 0; i < 6; i++) use(place(fixture(i), MysticalBosses.GLOOM_BRAZIER), class_1799.field_8037);
            }
            case ARCHON -> {
                wait = 20;
                // Five rune pillars, each used with a class_1802.field_8759 item.
                for (int i = 0; i < 5; i++) use(place(fixture(i), MysticalBosses.RUNE_PILLAR), new class_1799(class_1802.field_8759));
            }
        }
        // Grothmaw, for example, gets 200 + 70 + 0 = 270 ticks. The summon must not come before
        // tick 270 − 0 = 270 − wait, that is hatch + 70, so the spectacle lasts at least 70 ticks.
        int t = Fixture.tickUntil(host, hatch + 70 + wait, ritual + " summoned", () -> !bosses().isEmpty());
        assertTrue(t >= hatch + 70, "summoned after " + t);
        assertTrue(messages().contains("The ritual begins: " + ritual.boss().method_5897().getString() + " awakens"));
        MysticalBoss boss = bosses().get(0);
        assertEquals(ritual.boss(), boss.method_5864());
        // The boss stands on the block above the altar and keeps the altar as its home.
        assertEquals(ALTAR.method_10084(), boss.method_24515());
        assertTrue(boss.inIntro());
        assertEquals(ALTAR, boss.home());
        // No recorded mixin error may mention ItemEntity, the kind of entity the dropped relics
        // are.
        assertTrue(MixinAgent.ERRORS.stream().noneMatch(e -> e.toString().contains("ItemEntity")), MixinAgent.ERRORS.toString());
    }

    @Test
    void offeringsAreRefusedOutsideTheirConditionWithTheirMessage() {
        world.method_29199(6000); // noon
        // Each altar sits two blocks east of the last, so the rules are checked side by side
        // without clashing.
        assertRefused(altar(ALTAR, Ritual.LIRAEL), MysticalBosses.STARLIGHT_VIAL, "Starlight only answers at night");
        world.method_29199(20000); // night, past Astrael's hour
        assertRefused(altar(ALTAR.method_10069(2, 0, 0), Ritual.ASTRAEL), MysticalBosses.STARLIGHT_VIAL,
                "The stars only answer near midnight");
        class_2338 sekhmar = altar(ALTAR.method_10069(4, 0, 0), Ritual.SEKHMAR);
        offer(sekhmar, MysticalBosses.CANOPIC_JARS[2]);
        assertRefused(sekhmar, MysticalBosses.CANOPIC_JARS[2], "That jar is already in place");
        class_2338 grothmaw = altar(ALTAR.method_10069(6, 0, 0), Ritual.GROTHMAW);
        offer(grothmaw, MysticalBosses.PRIMAL_EGG);
        assertRefused(grothmaw, MysticalBosses.PRIMAL_EGG, "The altar is already at work");
        // Another ritual's offering is not taken at all.
        class_1799 egg = new class_1799(MysticalBosses.PRIMAL_EGG);
        // An egg on the Sekhmar altar gives PASS with the stack untouched and no message, unlike
        // the refusals above, which each send one.
        assertEquals(class_1269.field_5811, use(ALTAR.method_10069(4, 0, 0), egg));
        assertEquals(1, egg.method_7947());
        assertEquals(List.of(), messages());
    }

    @Test
    void triggeredRitualsWaitForTheirWholeCondition() {
        altar(ALTAR, Ritual.HOLLOW_WARDEN);
        for (int i = 0; i < 6; i++) use(place(fixture(i), MysticalBosses.GLOOM_BRAZIER), class_1799.field_8037);
        // Time 18000 on day 0 is a full-moon midnight and 4 × 24000 + 6000 is new-moon noon;
        // neither sets off the braziers, but new-moon midnight does.
        world.method_29199(18000); // night, full moon
        host.tick(40);
        world.method_29199(4 * 24000L + 6000L); // new moon, noon
        host.tick(40);
        assertEquals(List.of(), messages());
        world.method_29199(NEW_MOON_MIDNIGHT);
        host.tick(40);
        assertEquals(List.of("The ritual begins: Hollow Warden awakens"), messages());

        class_2338 archon = altar(ALTAR.method_10069(0, 0, -20), Ritual.ARCHON);
        // Only four pillars at their own offsets, one short of the five the summon used.
        for (int i = 0; i < 4; i++) {
            use(place(archon.method_10069(-3 + i * 2, 0, -4), MysticalBosses.RUNE_PILLAR), new class_1799(class_1802.field_8759));
        }
        // Relics off their fluid stay where they are.
        altar(ALTAR.method_10069(20, 0, 0), Ritual.PYRAXIS);
        // The heart lies on bare ground and the idol on Pyraxis's pool block, not Bogrot's. Both
        // must keep their one item, and no ritual may begin.
        class_1542 heart = drop(ALTAR.method_10069(22, 0, 0), MysticalBosses.CINDER_HEART);
        altar(ALTAR.method_10069(20, 0, 20), Ritual.BOGROT);
        class_1542 idol = drop(place(ALTAR.method_10069(22, 0, 20), class_2246.field_10164), MysticalBosses.DROWNED_IDOL);
        host.tick(40);
        assertEquals(List.of(), messages());
        assertEquals(1, heart.method_6983().method_7947());
        assertEquals(1, idol.method_6983().method_7947());
    }

    @Test
    void bellsMustBeRungInOrder() {
        altar(ALTAR, Ritual.HRIMTHANE);
        // Ringing fixture 3 then fixture 2 rings bells 0 and 1, so the stage is 2. Fixture 0 is
        // bell 3 out of turn and resets the stage to 0, and bell 1 alone cannot start it again.
        for (int i = 0; i < 4; i++) bell(i, 3 - i); // fixture(i) holds bell 3 - i
        use(fixture(3), class_1799.field_8037);
        use(fixture(2), class_1799.field_8037);
        assertEquals(2, stage(ALTAR));
        use(fixture(0), class_1799.field_8037); // bell 3 out of turn
        assertEquals(0, stage(ALTAR));
        use(fixture(2), class_1799.field_8037); // bell 1 cannot start the sequence
        assertEquals(0, stage(ALTAR));
        // Fixtures 3 down to 0 ring bells 0 to 3 in order, which starts the ritual.
        for (int i = 3; i >= 0; i--) use(fixture(i), class_1799.field_8037);
        assertEquals(List.of("The ritual begins: Hrimthane awakens"), messages());
    }

    @Test
    void altarResetsWhenItsBossDiesOrIsLost() {
        altar(ALTAR, Ritual.ARCHON);
        for (int i = 0; i < 5; i++) use(place(fixture(i), MysticalBosses.RUNE_PILLAR), new class_1799(class_1802.field_8759));
        Fixture.tickUntil(host, 90, "archon summoned", () -> !bosses().isEmpty());
        host.tick(60); // the charged pillars wait for the boss
        assertEquals(1, bosses().size());
        // All five pillars around the altar stay charged while the boss lives.
        assertEquals(5, RitualFixtures.count(world, ALTAR, MysticalBosses.RUNE_PILLAR, RunePillarBlock.CHARGED));
        // Setting the boss's health to 0 kills it, and the pillars must all discharge within 40
        // ticks.
        bosses().get(0).method_6033(0f);
        Fixture.tickUntil(host, 40, "pillars discharged",
                () -> RitualFixtures.count(world, ALTAR, MysticalBosses.RUNE_PILLAR, RunePillarBlock.CHARGED) == 0);

        class_2338 astrael = altar(ALTAR.method_10069(0, 0, -20), Ritual.ASTRAEL);
        world.method_29199(18000);
        offer(astrael, MysticalBosses.STARLIGHT_VIAL);
        Fixture.tickUntil(host, 70, "astrael summoned", () -> bosses().stream().anyMatch(b -> astrael.equals(b.home())));
        messages();
        // Bosses removed without dying still leave the altar busy 100 ticks later, so the offer is
        // refused.
        bosses().forEach(MysticalBoss::method_31472); // gone without dying
        host.tick(100);
        assertRefused(astrael, MysticalBosses.STARLIGHT_VIAL, "The altar is already at work");
        // Each poll offers a fresh vial until one is accepted, so the altar must free itself
        // within 100 more ticks.
        Fixture.tickUntil(host, 100, "altar free again",
                () -> offer(astrael, MysticalBosses.STARLIGHT_VIAL) == class_1269.field_5812);
    }

    void assertRefused(class_2338 altar, class_1792 item, String message) {
        // Drains earlier messages so that only the refusal message is compared.
        messages();
        class_1799 stack = new class_1799(item);
        assertEquals(class_1269.field_5811, use(altar, stack));
        assertEquals(1, stack.method_7947());
        assertEquals(List.of(message), messages());
    }

    class_2338 altar(class_2338 pos, Ritual ritual) {
        return place(pos, MysticalBosses.ALTARS.get(ritual));
    }

    class_2338 place(class_2338 pos, class_2248 block) {
        world.method_8501(pos, block.method_9564());
        return pos;
    }

    class_2338 fixture(int i) {
        // Fixture i sits at x −1 + 2i, z 8: i = 0 gives x −1 and i = 5 gives x 9, in a row four
        // blocks south of the altar.
        return ALTAR.method_10069(-5 + i * 2, 0, 4);
    }

    void bell(int i, int number) {
        world.method_8501(fixture(i), MysticalBosses.FROST_BELL.method_9564().method_11657(FrostBellBlock.NUMBER, number));
    }

    class_2338 pool(class_2248 fluid) {
        // The pool goes three east of the altar, at (7, 64, 4).
        return place(ALTAR.method_10069(3, 0, 0), fluid);
    }

    class_1542 drop(class_2338 at, class_1792 relic) {
        // The item starts at the block's center, 1.5 above its base, so it falls onto the block.
        class_1542 item = new class_1542(world, at.method_10263() + 0.5, at.method_10264() + 1.5, at.method_10260() + 0.5, new class_1799(relic));
        world.method_8649(item);
        return item;
    }

    class_1269 offer(class_2338 altar, class_1792 item) {
        return use(altar, new class_1799(item));
    }

    class_1269 use(class_2338 pos, class_1799 stack) {
        return Fixture.useOn(host, pos, stack);
    }

    int stage(class_2338 altar) {
        // Reads the altar's STAGE property, which counts the bells rung so far in the correct
        // order.
        return world.method_8320(altar).method_11654(RitualAltarBlock.STAGE);
    }

    List<String> messages() {
        return host.newMessages().stream().map(class_2561::getString).toList();
    }

    List<MysticalBoss> bosses() {
        // Bosses within 40 blocks, as Fixture.near finds them.
        return Fixture.near(host, MysticalBoss.class, 40);
    }
}
