package com.talmemex.mysticalterrain.client.boss;

import com.talmemex.mysticalterrain.Fixture;
import com.talmemex.mysticalterrain.boss.entity.PyraxisBoss;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_332;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server's boss state reaches the client's bar store and the HUD draws it as the styled bar. */
class BossBarStateTest {
    /** The texts the HUD draws this frame, as the game draws its HUD layers. */
    private static List<String> hud() {
        class_332 context = new class_332(480, 270);
        HudElementRegistry.render(context, partial -> 0f);
        // distinct() counts a text drawn more than once in a frame only once, so the checks below
        // test presence, not how many times it appears.
        return context.drawn.stream().filter(d -> d.text() != null).map(class_332.Drawn::text).distinct().toList();
    }

    @Test
    void summonedBossIsDrawnAsStyledBarWithNameHealthAndPhase() {
        Main host = Fixture.boot();
        host.run("/mysticalterrain summon pyraxis");
        PyraxisBoss boss = Fixture.near(host, PyraxisBoss.class, 32).get(0);
        host.run("/mysticalterrain skipintro");
        host.tick(30);

        // The bar shows health multiplied by the boss's hpScale, rounded, with grouping commas
        // from Locale.ROOT. For example, 1500 of 2000 at scale 10 reads "15,000 / 20,000".
        float scale = boss.bossState().hpScale();
        String health = String.format(Locale.ROOT, "%,d / %,d",
            Math.round(boss.method_6032() * scale), Math.round(boss.method_6063() * scale));
        List<String> texts = hud();
        assertTrue(texts.containsAll(List.of("Pyraxis", "Lv. 60", health)), texts::toString);
        // Before any phase command, the bar draws no phase label at all.
        assertTrue(texts.stream().noneMatch(t -> t.startsWith("PHASE")), texts::toString);

        // The phase argument counts from zero here: phase 1 is labelled "PHASE II".
        host.run("/mysticalterrain phase 1");
        host.tick(2);
        assertTrue(hud().contains("PHASE II"), () -> hud().toString());

        host.player.method_5808(90.5, 64, 0.5, 0, 0); // out of the bar's 64-block reach
        host.tick(10);
        // Leaving reach must empty the client's bar store as well as the drawn HUD.
        assertTrue(hud().isEmpty(), () -> hud().toString());
        assertTrue(BossBarState.ids().isEmpty());
    }
}
