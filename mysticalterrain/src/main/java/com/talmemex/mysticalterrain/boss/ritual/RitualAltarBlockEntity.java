/*
 * Drives a boss-summoning altar. Offerings, bell strikes and thrown relics feed progress through
 * offer, ringBell and acceptThrown, while the server tick advances timed incubation or polls
 * nearby fixtures for rituals that fire on world state. A completed ritual calls begin, which arms
 * the summon counter; the tick then plays the spectacle and spawns the boss, keeping its UUID.
 * While the spectacle runs or a boss is tracked, ready() refuses input, and the tick resets the
 * altar and fixtures once the boss is dead or stays missing. Progress, jar mask, timer and boss
 * UUID are saved; the summon counter is not.
 */
package com.talmemex.mysticalterrain.boss.ritual;

import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.MysticalBosses;

import java.util.UUID;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3730;
import net.minecraft.class_4844;

import org.jspecify.annotations.Nullable;

/**
 * The altar brain. It is handed the state of the world—a bell struck in order, an offering
 * placed, a thrown relic, the time of night, lit braziers or charged pillars—and when the right
 * sequence is met it runs the summoning spectacle and, when that resolves, spawns the mystical boss.
 *
 * <p>Ritual progress, the offered jars, the timer and the summoned boss are saved in the block
 * entity.</p>
 */
public class RitualAltarBlockEntity extends class_2586 {

    /** Length of the summoning spectacle in ticks. */
    private static final int SPECTACLE = 70;

    /** Ticks to incubate Grothmaw (10 s) and Mycelord (30 s). */
    private static final int HATCH = 200;
    private static final int GROW = 600;

    /**
     * Step count. For Hrimthane it is the index of the next expected bell; for Grothmaw and
     * Mycelord a value of 1 means incubation is running.
     */
    private int progress;
    /**
     * Bitmask of placed Sekhmar jars: placing jar 2 sets bit value 4.
     */
    private int jars;
    /**
     * Incubation ticks. While a boss is tracked, it instead counts consecutive 40-tick checks that
     * failed to find the boss.
     */
    private int timer;
    /** >= 0: the spectacle is running; the boss appears at {@link #SPECTACLE}. */
    private int summon = -1;
    /**
     * Non-null keeps the altar busy until the tick finds this boss dead or missing.
     */
    private @Nullable UUID boss;

    public RitualAltarBlockEntity(class_2338 pos, class_2680 state) {
        super(MysticalBosses.ALTAR_ENTITY, pos, state);
    }

    public Ritual ritual() {
        // The ritual comes from the altar's block, so each altar block variant fixes its ritual.
        return ((RitualAltarBlock) method_11010().method_26204()).ritual();
    }

    private boolean ready() {
        return summon < 0 && boss == null;
    }

    // ----- Player input --------------------------------------------------------------------

    /**
     * A player used the item on the altar; {@code jar} is the index of the jar being placed (used
     * by the Sekhmar ritual). Returns the message to show when the offering is refused,
     * {@code null} when it was accepted.
     */
    public @Nullable class_2561 offer(class_3218 level, class_1657 player, class_1799 stack, int jar) {
        if (!ready()) return class_2561.method_43471("ritual.mysticalterrain.busy");
        switch (ritual()) {
            case LIRAEL -> {
                // Only accepted at night.
                if (!level.method_23886()) {
                    return class_2561.method_43471("ritual.mysticalterrain.lirael.day");
                }
                // Each night offering adds one step; step calls begin once progress reaches the
                // ritual's step count.
                step(level, 1);
            }
            case GROTHMAW, MYCELORD -> {
                // One offering starts incubation, and the tick finishes it through incubate; a
                // second offering during incubation is refused.
                if (progress > 0) return class_2561.method_43471("ritual.mysticalterrain.busy");
                progress = 1;
                timer = 0;
                setStage(level, 1);
            }
            case ASTRAEL -> {
                // The world time modulo 24000 gives the tick within the day; only 17000 to 19000
                // inclusive passes, so 18500 is accepted and 20000 refused.
                long time = level.method_8532() % 24000L;
                if (time < 17000L || time > 19000L) {
                    return class_2561.method_43471("ritual.mysticalterrain.astrael.time");
                }
                begin(level);
            }
            case SEKHMAR -> {
                // Each jar index is accepted once; the bit stays set until a spawn or reset clears
                // jars.
                if ((jars & (1 << jar)) != 0) {
                    return class_2561.method_43471("ritual.mysticalterrain.sekhmar.placed");
                }
                jars |= 1 << jar;
                step(level, 1);
            }
            // Rituals driven by bells, fixtures or thrown relics refuse items.
            default -> {
                return class_2561.method_43471("ritual.mysticalterrain.busy");
            }
        }
        method_5431();
        return null;
    }

    /** A bell rung with the altar in range. */
    public void ringBell(class_3218 level, int bell) {
        if (!ready() || ritual() != Ritual.HRIMTHANE) return;
        // Bells must be struck in order 0, 1, 2 and so on, because progress holds the expected
        // index. Pitch rises per bell, so bell 2 gives 1.0. A wrong bell plays a different sound
        // and restarts the sequence from 0.
        if (bell == progress) {
            level.method_8396(null, field_11867, class_3417.field_43154, class_3419.field_15245,
                    2.0f, 0.6f + bell * 0.2f);
            step(level, 1);
        } else {
            level.method_8396(null, field_11867, class_3417.field_15081, class_3419.field_15245, 1.5f, 0.6f);
            progress = 0;
            setStage(level, 0);
        }
        method_5431();
    }

    /** A thrown relic reached the altar; starts the summoning if the altar is idle. */
    public boolean acceptThrown(class_3218 level) {
        if (!ready()) return false;
        begin(level);
        return true;
    }

    private void step(class_3218 level, int by) {
        progress += by;
        setStage(level, progress);
        BossFx.burst(level, class_243.method_24953(field_11867).method_1031(0, 0.8, 0), ritual().particle(), 20, 0.3, 0.05);
        if (progress >= ritual().steps()) begin(level);
    }

    private void setStage(class_1937 level, int stage) {
        class_2680 state = method_11010();
        // STAGE only spans 0 to 6, so 8 lit braziers still show 6.
        int s = Math.max(0, Math.min(6, stage));
        // Writing only on change avoids a block update on every 20-tick fixture poll.
        if (state.method_11654(RitualAltarBlock.STAGE) != s) {
            level.method_8652(field_11867, state.method_11657(RitualAltarBlock.STAGE, s), 3);
        }
    }

    // ----- Triggered rituals ---------------------------------------------------------------

    public static void serverTick(class_1937 level, class_2338 pos, class_2680 state, RitualAltarBlockEntity altar) {
        // Only server levels advance the ritual.
        if (level instanceof class_3218 server) altar.tick(server);
    }

    private void tick(class_3218 level) {
        // The spectacle returns early, so no other progress runs while it plays.
        if (summon >= 0) {
            tickSpectacle(level);
            return;
        }
        if (boss != null) {
            // A dead boss, or one missing from a loaded chunk, resets the altar.
            if (level.method_75260() % 40L == 0L) {
                class_1297 e = level.method_66347(boss);
                // A living boss clears the miss counter, and a dead one resets the altar at once.
                // A missing boss counts a miss only while the altar position is loaded, and the
                // fourth consecutive miss resets the altar, 160 ticks after the first.
                if (e != null && e.method_5805()) {
                    timer = 0;
                } else if (e != null || level.method_8477(field_11867)) {
                    if (e != null || ++timer > 3) reset(level); // ~8 s grace while missing
                }
            }
            return;
        }
        switch (ritual()) {
            case GROTHMAW -> incubate(level, HATCH, class_3417.field_15109);
            case MYCELORD -> incubate(level, GROW, class_3417.field_28604);
            case HOLLOW_WARDEN -> {
                // Fixtures are scanned every 20 ticks, because count walks a 25 by 11 by 25 block
                // region.
                if (level.method_75260() % 20L != 0L) return;
                int lit = RitualFixtures.count(level, field_11867, MysticalBosses.GLOOM_BRAZIER,
                        GloomBrazierBlock.LIT);
                setStage(level, lit);
                // The day number modulo 8 must be 4. For example, time 100000 is day 4, which
                // passes.
                boolean newMoon = level.method_8532() / 24000L % 8 == 4;
                // This fires only once, because begin sets summon and the next tick goes to the
                // spectacle.
                if (lit >= 6 && level.method_23886() && newMoon) begin(level);
            }
            case ARCHON -> {
                if (level.method_75260() % 20L != 0L) return;
                int charged = RitualFixtures.count(level, field_11867, MysticalBosses.RUNE_PILLAR,
                        RunePillarBlock.CHARGED);
                setStage(level, charged);
                if (charged >= 5) begin(level);
            }
            default -> {
            }
        }
    }

    private void incubate(class_3218 level, int time, class_3414 sound) {
        // Incubation waits until an offering has set progress to 1.
        if (progress <= 0) return;
        timer++;
        // The stage climbs from 1 to 5 over the incubation. With HATCH, timer 50 gives 1 + 200/200
        // = 2, and timer 200 gives 5, after which begin sets it to 6.
        int stage = 1 + timer * 4 / time;
        setStage(level, stage);
        if (timer % 40 == 0) {
            level.method_8396(null, field_11867, sound, class_3419.field_15245, 1.5f, 0.6f);
            BossFx.burst(level, class_243.method_24953(field_11867).method_1031(0, 1.0, 0), ritual().particle(), 10, 0.4, 0.05);
        }
        if (timer >= time) begin(level);
    }

    // ----- The spectacle and the summoning -------------------------------------------------

    private void begin(class_3218 level) {
        // A summon value of 0 arms the spectacle; progress is left as it is until spawnBoss clears
        // it.
        summon = 0;
        setStage(level, 6);
        class_243 c = class_243.method_24953(field_11867);
        level.method_43128(null, c.field_1352, c.field_1351, c.field_1350, MysticalBosses.RITUAL_ACTIVATE,
                class_3419.field_15251, 6.0f, 0.9f);
        // Players within 64 blocks (a squared distance of 4096) get the ritual's begin message
        // with the overlay flag set.
        for (class_3222 p : level.method_18766(candidate -> candidate.method_5707(c) < 64 * 64.0)) {
            p.method_7353(
                    class_2561.method_43471("ritual.mysticalterrain." + ritual().id() + ".begin"), true);
        }
        method_5431();
    }

    private void tickSpectacle(class_3218 level) {
        summon++;
        class_243 c = class_243.method_24953(field_11867).method_1031(0, 0.6, 0);
        // rise goes from 0 to 1 across the spectacle.
        double rise = summon / (double) SPECTACLE;
        for (int k = 0; k < 3; k++) {
            // Three particle streams, 120 degrees apart, turn 0.3 rad per tick, shrinking from
            // radius 4 to 0.5 while climbing 6 blocks. At tick 35, r is 2.25 and the height is 3.
            double a = summon * 0.3 + k * Math.PI * 2 / 3;
            double r = 3.5 * (1 - rise) + 0.5;
            level.method_65096(ritual().particle(),
                    c.field_1352 + Math.cos(a) * r, c.field_1351 + rise * 6.0, c.field_1350 + Math.sin(a) * r,
                    3, 0.05, 0.05, 0.05, 0.01);
        }
        level.method_65096(ritual().accent(), c.field_1352, c.field_1351 + 1.0, c.field_1350, 2, 0.2, rise * 3.0, 0.2, 0.02);
        // A sound plays every 20 ticks, with pitch rising from 0.5 to 1.5.
        if (summon % 20 == 0) {
            level.method_43128(null, c.field_1352, c.field_1351, c.field_1350, class_3417.field_14891, class_3419.field_15251,
                    3.0f, 0.5f + (float) rise);
        }
        if (summon >= SPECTACLE) spawnBoss(level);
    }

    private void spawnBoss(class_3218 level) {
        // summon is cleared first, so neither path below re-enters the spectacle.
        summon = -1;
        MysticalBoss boss = ritual().boss().method_5883(level, class_3730.field_16467);
        // If the entity cannot be created, a reset clears the ritual state and the fixtures.
        if (boss == null) {
            reset(level);
            return;
        }
        // The boss is placed centred on the block above the altar, facing a random yaw.
        class_2338 at = field_11867.method_10084();
        boss.method_5808(at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5,
                level.method_8409().method_43057() * 360.0f, 0.0f);
        boss.beginIntro(field_11867);
        level.method_8649(boss);
        this.boss = boss.method_5667();
        // Ritual state is cleared for the next attempt, while the stored UUID keeps the altar
        // busy. The fixtures stay set until reset.
        progress = 0;
        jars = 0;
        timer = 0;
        BossFx.burst(level, class_243.method_24953(at), class_2398.field_11236, 4, 1.5, 0.0);
        setStage(level, 0);
        method_5431();
    }

    /** Clears the altar and resets every fixture around it. */
    private void reset(class_3218 level) {
        boss = null;
        progress = 0;
        jars = 0;
        timer = 0;
        setStage(level, 0);
        RitualFixtures.resetAll(level, field_11867);
        method_5431();
    }

    // ----- Persistence ---------------------------------------------------------------------

    @Override
    protected void method_11007(class_11372 output) {
        super.method_11007(output);
        output.method_71465("Progress", progress);
        output.method_71465("Jars", jars);
        output.method_71465("Timer", timer);
        // The Boss key is written only while a boss is tracked; on reading, an absent key gives
        // null.
        if (boss != null) output.method_71468("Boss", class_4844.field_25122, boss);
    }

    @Override
    protected void method_11014(class_11368 input) {
        super.method_11014(input);
        // Missing keys default to 0.
        progress = input.method_71424("Progress", 0);
        jars = input.method_71424("Jars", 0);
        timer = input.method_71424("Timer", 0);
        boss = input.method_71426("Boss", class_4844.field_25122).orElse(null);
    }
}
