/*
 * Checks the client side of one booted game in two ways. First, every boss and realm mob type, the
 * warden shade, the entity type expected to get DragonGeoRenderer, and the boss bolt must get a
 * renderer from their registered factories, and each GeckoLib renderer must resolve the model path
 * that MysticalTerrain.id gives for the expected name. Second, the mixed-in sound manager must
 * swap the dragon sounds and pass other sounds through unchanged.
 */
package com.talmemex.mysticalterrain.client;

import com.talmemex.mysticalterrain.Fixture;
import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.BossEntities;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.client.boss.BossRenderer;
import com.talmemex.mysticalterrain.client.boss.DragonGeoRenderer;
import com.talmemex.mysticalterrain.client.boss.WardenShadeRenderer;
import com.talmemex.mysticalterrain.gear.MysticArmor;
import com.talmemex.mysticalterrain.gear.MysticGear;
import com.talmemex.mysticalterrain.gear.MysticWeapon;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.loader.impl.launch.MixinAgent;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_5617;
import net.minecraft.class_5819;
import net.minecraft.class_897;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.model.DefaultedGeoModel;
import software.bernie.geckolib.renderer.base.GeoRenderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A client run starts the client entrypoint (renderers for every entity and gear item) and applies the client mixins. */
class MysticalTerrainClientTest {
    @BeforeAll
    static void boot() {
        Fixture.boot();
    }

    /** What the game's renderer reload does with a registered factory. */
    private static <E extends class_1297> class_897<E, ?> renderer(class_1299<E> type) {
        class_5617<E> factory = EntityRendererRegistry.get(type);
        // A type with no registered factory fails here with its name, instead of throwing a
        // NullPointerException on the next line.
        assertNotNull(factory, "no renderer for " + type.method_5882());
        return factory.method_32166(new class_5617.class_5618());
    }

    private static Object model(GeoRenderer<?, ?, ?> renderer) {
        // The cast assumes every renderer checked here uses a DefaultedGeoModel, so a different
        // model class fails with a ClassCastException rather than an assertion message.
        return ((DefaultedGeoModel<?>) renderer.getGeoModel()).getAssetSubpath();
    }

    @Test
    void everyEntityAndGearPieceGetsItsRenderer() {
        assertTrue(MixinAgent.ERRORS.isEmpty(), () -> "mixin errors: " + MixinAgent.ERRORS);
        // The boss map is copied before the realm mobs are added, so BossEntities.BOSSES is left
        // unchanged and ids keep their insertion order. A realm mob id equal to a boss id would
        // replace that boss's entry, and the boss would then go unchecked.
        Map<String, class_1299<?>> models = new LinkedHashMap<>(BossEntities.BOSSES);
        models.putAll(RealmMobs.TYPES);
        models.forEach((id, type) -> assertEquals(MysticalTerrain.id(id),
            model(assertInstanceOf(BossRenderer.class, renderer(type))), id));
        // The warden shade is checked separately because it expects WardenShadeRenderer and the
        // hollow_warden model, not a BossRenderer with its own id.
        assertEquals(MysticalTerrain.id("hollow_warden"),
            model(assertInstanceOf(WardenShadeRenderer.class, renderer(BossEntities.WARDEN_SHADE))));
        assertEquals(MysticalTerrain.id("ender_dragon"),
            model(assertInstanceOf(DragonGeoRenderer.class, renderer(class_1299.field_6116))));
        assertNotNull(renderer(BossEntities.BOSS_BOLT));

        // Only the first weapon in the map's iteration order is checked, as a sample of the item
        // render provider path.
        MysticWeapon weapon = MysticGear.WEAPONS.values().iterator().next();
        assertEquals(MysticalTerrain.id(weapon.gearId()),
            model(((GeoRenderProvider) weapon.getRenderProvider()).getGeoItemRenderer()));
        MysticArmor helmet = MysticGear.ARMOR.get("pyraxis").get(0);
        assertEquals(MysticalTerrain.id(helmet.model()), model(((GeoRenderProvider) helmet.getRenderProvider())
            .getGeoArmorRenderer(new class_1799(helmet), helmet.slot())));
    }

    private static class_1113 sound(String path) {
        return new class_1109(class_2960.method_60656(path), class_3419.field_15251, 1f, 1f, class_5819.method_43047(),
            false, 0, class_1113.class_1114.field_5476, 0, 64, 0, false);
    }

    /** DragonSoundMixin: the sound manager plays the mod's dragon voice in place of the vanilla one. */
    @Test
    void dragonSoundsAreSwappedAndOthersKept() {
        class_1144 sounds = class_310.method_1551().method_1483();
        sounds.played.clear();
        sounds.method_4873(sound("entity.ender_dragon.growl"));
        // The flap goes through the delayed play call with a delay of 5, so the swap is checked on
        // both play paths.
        sounds.method_4872(sound("entity.ender_dragon.flap"), 5);
        sounds.method_4873(sound("entity.zombie.ambient"));
        // The growl must become the mod's roar and the flap the mod's flap, while the zombie sound
        // keeps its own id.
        assertEquals(List.of(MysticalTerrain.id("boss.ender_dragon.roar"), MysticalTerrain.id("boss.ender_dragon.flap"),
            class_2960.method_60656("entity.zombie.ambient")), sounds.played.stream().map(class_1113::method_4775).toList());
        assertEquals(class_3419.field_15251, sounds.played.get(0).method_4774());
    }
}
