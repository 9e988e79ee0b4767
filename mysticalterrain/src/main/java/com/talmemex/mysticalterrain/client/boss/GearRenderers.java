/*
 * Lets the weapon and armor hooks build GeckoLib renderers on demand. install() puts a factory on
 * each hook. Given an item, a factory returns a new provider whose renderer field stays null until
 * its first getter call, then keeps that one renderer. Weapons take their model id from gearId()
 * and armor from model().
 */
package com.talmemex.mysticalterrain.client.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.gear.GeoRenderHooks;
import com.talmemex.mysticalterrain.gear.MysticArmor;
import com.talmemex.mysticalterrain.gear.MysticWeapon;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10034;
import net.minecraft.class_1304;
import net.minecraft.class_1799;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.model.DefaultedGeoModel;
import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

/**
 * Installs the GeckoLib renderers for mystic weapons and armor; each renderer is created lazily
 * on first use and carries a glow layer.
 */
@Environment(EnvType.CLIENT)
public final class GearRenderers {
    private GearRenderers() {}

    /** An armor renderer for the given model, using the "armor" subtype. */
    private static <R extends class_10034 & GeoRenderState> GeoArmorRenderer<MysticArmor, R> armorRenderer(String model) {
        // The anonymous subclass overrides subtype() so this model's resources are resolved under
        // the "armor" subtype rather than the default one.
        GeoArmorRenderer<MysticArmor, R> renderer = new GeoArmorRenderer<>(new DefaultedGeoModel<>(MysticalTerrain.id(model)) {
            @Override
            protected String subtype() {
                return "armor";
            }
        });
        renderer.withRenderLayer(new AutoGlowingGeoLayer<>(renderer));
        return renderer;
    }

    public static void install() {
        // Every factory call makes a fresh provider, so a renderer is shared only by callers
        // holding the same provider.
        GeoRenderHooks.weapons = item -> new GeoRenderProvider() {
            private GeoItemRenderer<MysticWeapon> renderer;

            @Override
            public GeoItemRenderer<?> getGeoItemRenderer() {
                if (renderer == null) {
                    // The cast runs here, on first render, so an item that is not a MysticWeapon
                    // fails now rather than when the provider is made.
                    renderer = new GeoItemRenderer<>(new DefaultedItemGeoModel<>(MysticalTerrain.id(((MysticWeapon) item).gearId())));
                    renderer.withRenderLayer(new AutoGlowingGeoLayer<>(renderer));
                }
                return renderer;
            }
        };

        GeoRenderHooks.armor = item -> new GeoRenderProvider() {
            private GeoArmorRenderer<MysticArmor, ?> renderer;

            @Override
            public @Nullable GeoArmorRenderer<?, ?> getGeoArmorRenderer(class_1799 stack, class_1304 slot) {
                // Stack and slot are ignored: one renderer serves every slot for this item.
                if (renderer == null) renderer = armorRenderer(((MysticArmor) item).model());
                return renderer;
            }
        };
    }
}
