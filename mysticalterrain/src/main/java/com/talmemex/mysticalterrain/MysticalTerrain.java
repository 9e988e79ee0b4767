/*
 * Common start-up of the mod. onInitialize first registers the boss content through
 * MysticalBosses, then the self-test hook, then the BossStatePayload type with its codec for
 * server-to-client sending. It then registers the building and boulder features, the building
 * piece type and the building structure type under ids made by id(). The one logger here is shared
 * by the rest of the mod.
 */
package com.talmemex.mysticalterrain;

import com.talmemex.mysticalterrain.boss.MysticalBosses;
import com.talmemex.mysticalterrain.boss.net.BossStatePayload;
import com.talmemex.mysticalterrain.dev.SelfTest;
import com.talmemex.mysticalterrain.feature.BoulderConfiguration;
import com.talmemex.mysticalterrain.feature.BoulderFeature;
import com.talmemex.mysticalterrain.feature.BuildingConfiguration;
import com.talmemex.mysticalterrain.feature.BuildingFeature;
import com.talmemex.mysticalterrain.feature.BuildingPiece;
import com.talmemex.mysticalterrain.feature.BuildingStructure;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's common entrypoint: registers the bosses (with their particles, sounds, entities, realm
 * mobs, gear and command), the self-test hook, the boss bar payload and the world-gen types.
 */
public class MysticalTerrain implements ModInitializer {
    public static final String MOD_ID = "mysticalterrain";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Prefixes the mod namespace to a path, so id("building") parses "mysticalterrain:building".
     */
    public static class_2960 id(String path) {
        return class_2960.method_60654(MOD_ID + ":" + path);
    }

    @Override
    public void onInitialize() {
        MysticalBosses.register();
        SelfTest.register();
        PayloadTypeRegistry.playS2C().register(BossStatePayload.TYPE, BossStatePayload.CODEC);

        // The id "building" is used again below for the piece type and the structure type. That
        // works because each goes into a different registry, while the two features here need
        // distinct ids.
        class_2378.method_10230(class_7923.field_41144, id("building"), new BuildingFeature(BuildingConfiguration.CODEC));
        class_2378.method_10230(class_7923.field_41144, id("boulder"), new BoulderFeature(BoulderConfiguration.CODEC));
        class_2378.method_10230(class_7923.field_41146, id("building"), BuildingPiece.TYPE);
        class_2378.method_10230(class_7923.field_41147, id("building"), BuildingStructure.TYPE);
        LOGGER.info("{} initialized", MOD_ID);
    }
}
