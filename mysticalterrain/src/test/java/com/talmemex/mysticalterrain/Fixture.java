package com.talmemex.mysticalterrain;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import net.minecraft.server.Main;

import static org.junit.jupiter.api.Assertions.fail;

/** Shared test setup: the program's start (the stand-in host loading the mod) and ways to wait on it. */
public final class Fixture {
    private Fixture() {}

    /**
     * Static, so it outlives a single test and the next boot can stop it.
     */
    private static Main last;

    /** A fresh server with the mod loaded and its op player at the spawn, as the start makes it. The one booted
     *  before is stopped first (as a game starts only after the last one stopped), so the mod's per-server state,
     *  such as a player's gear cooldowns, does not leak from one test into the next. */
    public static Main boot() {
        if (last != null) last.server.method_3747(false);
        return last = Main.boot();
    }

    /** Ticks until the condition holds, failing after {@code max} ticks; returns the ticks taken. */
    public static int tickUntil(Main host, int max, String what, BooleanSupplier condition) {
        // Checks before each tick, so a condition that already holds returns 0 without ticking.
        for (int t = 0; t < max; t++) {
            if (condition.getAsBoolean()) return t;
            host.tick(1);
        }
        // One last check after the final tick, so a condition met on tick max still passes.
        if (condition.getAsBoolean()) return max;
        // fail throws, and its generic return type only lets this line compile.
        return fail("not within " + max + " ticks: " + what);
    }

    /** The player uses {@code stack} (put in the main hand) on the top of the block at {@code pos}, as a right click does. */
    public static class_1269 useOn(Main host, class_2338 pos, class_1799 stack) {
        host.player.method_6122(class_1268.field_5808, stack);
        return host.player.field_13974.method_14262(host.player, host.player.method_51469(), stack, class_1268.field_5808,
                new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false));
    }

    /** Entities of a class within {@code radius} of the player. */
    public static <T extends class_1297> List<T> near(Main host, Class<T> type, double radius) {
        class_3218 world = host.player.method_51469();
        class_238 box = host.player.method_5829().method_1014(radius);
        // e -> true keeps every entity of the type that the lookup finds in the box.
        return world.method_8390(type, box, e -> true);
    }
}
