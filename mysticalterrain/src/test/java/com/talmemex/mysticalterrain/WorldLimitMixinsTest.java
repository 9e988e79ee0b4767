package com.talmemex.mysticalterrain;

import net.fabricmc.loader.impl.launch.MixinAgent;
import net.minecraft.class_2784;
import net.minecraft.class_4076;
import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The world-limit mixins of the mixin package (no test class may live there: Mixin keeps it for mixins). */
class WorldLimitMixinsTest {
    @Test
    void theWorldLimitsAreWidenedWhereTheGameKeepsThem() {
        Main host = Fixture.boot();
        // 133999968.0 below is twice 66999984, the border's full width across its radius.
        assertEquals(66999984, host.server.method_3749());
        class_2784 border = host.server.method_30002().method_8621();
        assertEquals(66999984, border.maxRadius());
        assertEquals(133999968.0, border.size());
        host.run("/worldborder set 100000000");
        host.run("/worldborder center 50000000 -50000000");
        assertEquals(1.0E8, border.size());
        assertEquals(5.0E7, border.centerX());
        assertEquals(-5.0E7, border.centerZ());
        // Section positions keep the chunk coordinates of the wide world.
        int far = 66999984 >> 4;
        long packed = class_4076.method_18685(far, -4, -far);
        assertEquals(far, class_4076.method_18686(packed));
        assertEquals(-4, class_4076.method_18689(packed));
        assertEquals(-far, class_4076.method_18690(packed));
        // A position snapped to the world, and the player's clamp each tick, keep the wide world's places.
        host.player.method_30634(5.0E7, 64, -5.0E7);
        // One tick lets the per-tick clamp run before the position is read.
        host.tick(1);
        assertEquals(5.0E7, host.player.method_23317());
        assertEquals(-5.0E7, host.player.method_23321());
        // Checked last, so a mixin error raised at any point of the run fails the test.
        assertTrue(MixinAgent.ERRORS.isEmpty(), MixinAgent.ERRORS.toString());
    }
}
