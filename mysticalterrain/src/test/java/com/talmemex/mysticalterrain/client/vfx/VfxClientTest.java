/*
 * Plays server-side VFX calls on the client and checks what can be seen. An impact within cast
 * range adds only VfxParticle entries, and these must empty out within 200 ticks. A screen jolt
 * must rotate the camera and draw a full-screen fill in its colour until it runs out. The camera
 * helper rebuilds the rotation from the client's world and player on each call, so comparing two
 * results shows whether a shake is applied.
 */
package com.talmemex.mysticalterrain.client.vfx;

import com.talmemex.mysticalterrain.Fixture;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.server.Main;
import org.joml.Quaternionf;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server's VFX casts and screen jolts, played on the client. */
class VfxClientTest {
    private static Main host;
    private static final class_310 CLIENT = class_310.method_1551();

    @BeforeAll
    static void boot() {
        host = Fixture.boot();
    }

    @Test
    void castNearThePlayerTurnsIntoParticlesThatFade() {
        CLIENT.field_1713.particles.clear();
        Vfx.impact(host.player.method_51469(), new class_243(300, 64, 0), Vfx.Palette.FIRE, 1.0); // beyond cast range
        assertTrue(CLIENT.field_1713.particles.isEmpty());

        Vfx.impact(host.player.method_51469(), new class_243(3, 64, 0), Vfx.Palette.FIRE, 1.0);
        assertFalse(CLIENT.field_1713.particles.isEmpty());
        assertTrue(CLIENT.field_1713.particles.stream().allMatch(p -> p instanceof VfxParticle));
        Fixture.tickUntil(host, 200, "the particles fade", CLIENT.field_1713.particles::isEmpty);
    }

    /** The camera as the game sets it up each frame, following the local player. */
    private static Quaternionf camera() {
        class_4184 camera = new class_4184();
        camera.method_19321(CLIENT.field_1687, CLIENT.field_1724, false, false, 0f);
        return new Quaternionf(camera.method_23767());
    }

    private static boolean flashDrawn() {
        class_332 context = new class_332(480, 270);
        HudElementRegistry.render(context, partial -> 0f);
        // A flash is a fill that covers the whole 480 by 270 context and whose colour, with alpha
        // ignored, is the 0xFF2000 passed to Vfx.screen below.
        return context.drawn.stream().anyMatch(d -> d.kind().equals("fill") && d.x2() == 480 && d.y2() == 270
            && (d.color() & 0xFFFFFF) == 0xFF2000);
    }

    @Test
    void screenJoltShakesTheCameraAndFlashesUntilItRunsOut() {
        Quaternionf still = camera();
        Vfx.screen(host.player.method_51469(), host.player.method_73189(), 16, 1.0, 10, 0xFF2000, 0.5f);
        assertNotEquals(still, camera());
        assertTrue(flashDrawn());

        // After 12 ticks the camera must match the rotation taken before the jolt, and the flash
        // must be gone.
        host.tick(12);
        assertEquals(still, camera());
        assertFalse(flashDrawn());
    }
}
