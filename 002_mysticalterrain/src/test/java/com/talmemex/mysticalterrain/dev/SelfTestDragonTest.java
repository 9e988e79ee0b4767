package com.talmemex.mysticalterrain.dev;

import com.talmemex.mysticalterrain.Fixture;
import com.talmemex.mysticalterrain.boss.dragon.DragonMove;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SelfTestDragonTest {
    @Test
    void theDragonPartPassesEveryStepToItsSummary() {
        Main host = Fixture.boot();
        host.run("/mysticalterrain selftest dragon");
        List<String> said = new ArrayList<>();
        Fixture.tickUntil(host, 8000, "the self-test's summary", () -> {
            host.newMessages().stream().map(class_2561::getString).forEach(said::add);
            return said.stream().anyMatch(s -> s.startsWith("SELFTEST:"));
        });
        // Summoned, three phase transitions, each move of each phase, and the death.
        int steps = 5;
        for (int phase = 0; phase < 4; phase++) {
            for (DragonMove m : DragonMove.values()) if (m.pickable() && m.available(phase)) steps++;
        }
        assertEquals("SELFTEST: " + steps + " moves ok, 0 failures (details in the server log)", said.get(said.size() - 1));
    }
}
