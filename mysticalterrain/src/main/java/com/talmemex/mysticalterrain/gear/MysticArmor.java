package com.talmemex.mysticalterrain.gear;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_10712;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * One armor piece of a boss set, animated through GeckoLib. The tooltip shows how many
 * pieces of its set the viewing player wears.
 */
public class MysticArmor extends class_1792 implements GeoItem {

    /**
     * Body order: helmet, chestplate, leggings, boots, the same order MysticGear builds pieces in.
     * wearsFullSet compares a count against this array's length, so a full set is four pieces.
     */
    private static final class_1304[] SLOTS = {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166
    };

    /** The boss set this piece belongs to. */
    private final String set;
    /** The armor model, which also names the piece's animations. */
    private final String model;
    private final class_1304 slot;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private Object renderProvider;

    public MysticArmor(class_1792.class_1793 properties, String set, String model, class_1304 slot) {
        super(properties);
        this.set = set;
        this.model = model;
        this.slot = slot;
    }

    public String model() { return model; }
    public String set() { return set; }
    public class_1304 slot() { return slot; }

    /** Pieces worn of each set, keyed by set. */
    public static Map<String, Integer> worn(class_1657 player) {
        // Keys keep SLOTS order, so the helmet's set comes first. A slot holding anything other
        // than a MysticArmor adds nothing, and wearing none gives an empty map.
        Map<String, Integer> counts = new LinkedHashMap<>(2);
        for (class_1304 slot : SLOTS) {
            if (player.method_6118(slot).method_7909() instanceof MysticArmor armor) {
                counts.merge(armor.set, 1, Integer::sum);
            }
        }
        return counts;
    }

    /** Pieces worn of one set. */
    public static int pieces(class_1657 player, String set) {
        int count = 0;
        for (class_1304 slot : SLOTS) {
            if (player.method_6118(slot).method_7909() instanceof MysticArmor armor
                    && armor.set.equals(set)) {
                count++;
            }
        }
        return count;
    }

    /** Whether the player wears all four pieces of one set. */
    public static boolean wearsFullSet(class_1657 player, String set) {
        // A set name that no worn piece carries counts 0 and gives false.
        return pieces(player, set) == SLOTS.length;
    }

    /**
     * The set the player wears in full, or {@code null}. Read off the chestplate, which
     * names the set to check.
     */
    public static @Nullable String fullSet(class_1657 player) {
        // Any full set must include the chestplate, so checking the chestplate's set alone is
        // enough. With no MysticArmor chestplate the result is null.
        if (player.method_6118(class_1304.field_6174).method_7909() instanceof MysticArmor chest
                && wearsFullSet(player, chest.set)) {
            return chest.set;
        }
        return null;
    }

    @Override
    public void method_67187(class_1799 itemStack, class_1792.class_9635 context, class_10712 display,
            Consumer<class_2561> tip, class_1836 flag) {
        // With no viewer the tooltip shows zero pieces.
        class_1657 viewer = ClientView.player.get();
        int pieces = viewer == null ? 0 : pieces(viewer, set);
        GearTooltips.armor(set, pieces, tip);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The loop name is built from the model. For example, model "storm_armor" plays
        // "animation.storm_armor.idle".
        controllers.add(new AnimationController<>("idle", 0, test ->
                test.setAndContinue(RawAnimation.begin().thenLoop("animation." + model + ".idle"))));
    }

    public Object getRenderProvider() {
        // Built on first request, then reused for every later call.
        if (renderProvider == null) {
            renderProvider = GeoRenderHooks.armor.apply(this);
        }
        return renderProvider;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
