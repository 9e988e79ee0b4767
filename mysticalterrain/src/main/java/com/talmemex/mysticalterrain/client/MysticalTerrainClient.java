package com.talmemex.mysticalterrain.client;

import com.talmemex.mysticalterrain.boss.BossEntities;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.client.boss.BossBarState;
import com.talmemex.mysticalterrain.client.boss.BossRenderer;
import com.talmemex.mysticalterrain.client.boss.DragonGeoRenderer;
import com.talmemex.mysticalterrain.client.boss.GearRenderers;
import com.talmemex.mysticalterrain.client.boss.WardenShadeRenderer;
import com.talmemex.mysticalterrain.client.gear.GearClient;
import com.talmemex.mysticalterrain.client.vfx.VfxClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.class_1299;
import net.minecraft.class_6344;

/**
 * Client start: gear renderers and HUD, the boss bar state, the VFX, and the entity renderers; each boss and
 * realm mob is drawn from the GeckoLib model named by its id, with a shadow half its width.
 */
@Environment(EnvType.CLIENT)
public final class MysticalTerrainClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        GearRenderers.install();
        GearClient.init();
        BossBarState.init();
        VfxClient.register();

        // Every boss and realm mob shares BossRenderer, with its map key passed as the model id.
        BossEntities.BOSSES.forEach((id, type) -> boss(type, id));
        RealmMobs.TYPES.forEach((id, type) -> boss(type, id));
        EntityRendererRegistry.register(BossEntities.WARDEN_SHADE, WardenShadeRenderer::new);
        // Replaces the renderer for this entity type with DragonGeoRenderer.
        EntityRendererRegistry.register(class_1299.field_6116, DragonGeoRenderer::new);
        EntityRendererRegistry.register(BossEntities.BOSS_BOLT, class_6344::new); // seen through its particles
    }

    private static void boss(class_1299<? extends MysticalBoss> type, String id) {
        // The last argument is half the entity type's width, used as the shadow size.
        EntityRendererRegistry.register(type, context -> new BossRenderer<>(context, id, type.method_17685() * 0.5F));
    }
}
