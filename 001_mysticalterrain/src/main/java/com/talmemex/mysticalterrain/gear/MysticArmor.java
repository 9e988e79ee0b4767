/*
 * Armor item that carries a set id and a model basename, lets static helpers check whether a
 * player wears four pieces of one set, and runs that set's bonus from the chest piece.
 * wearsFullSet compares the four equipment slots against one set id, and fullSet takes its
 * candidate id from the chest slot before confirming it through wearsFullSet. The tick override is
 * the only caller here of SetBonuses.tick, and it passes the set id stored at construction. The
 * model basename names the looping GeckoLib idle clip, and the render provider is built on first
 * request and then reused.
 */
package com.talmemex.mysticalterrain.gear;

import java.util.function.Consumer;

import net.minecraft.class_10712;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_3218;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Armor piece with a GeckoLib-animated model that grants a bonus when the full set is worn. */
public class MysticArmor extends class_1792 implements GeoItem {

    private final String set;   // boss id ("hollow_warden")
    private final String model; // animation/model json basename ("hollow_shroud")
    /**
     * The slot this piece was registered for; the tick override checks it so that helmets,
     * leggings and boots never start the bonus.
     */
    private final class_1304 slot;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Null until getRenderProvider first runs, then holds the object that GeoRenderHooks.armor
     * built for this item.
     */
    private Object renderProvider;

    public MysticArmor(class_1792.class_1793 properties, String set, String model, class_1304 slot) {
        super(properties);
        this.set = set;
        this.model = model;
        this.slot = slot;
    }

    public String model() {
        return model;
    }

    public String set() {
        return set;
    }

    /** True when every slot currently holds a piece of this same set. */
    public static boolean wearsFullSet(class_1657 player, String set) {
        // The four slots are checked in turn, and the first empty slot, non-MysticArmor item or
        // piece with a different set id returns false, so true means all four match.
        for (class_1304 armorSlot : new class_1304[] {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
            if (!(player.method_6118(armorSlot).method_7909() instanceof MysticArmor armor)
                || !armor.set.equals(set)) {
                return false;
            }
        }
        return true;
    }

    /** The worn set's id when a full set is equipped, else null. */
    public static @Nullable String fullSet(class_1657 player) {
        // The chest piece supplies the candidate set id; if that slot holds no MysticArmor the
        // method returns null without looking at the other slots.
        if (player.method_6118(class_1304.field_6174).method_7909() instanceof MysticArmor chest
            && wearsFullSet(player, chest.set)
        ) {
            return chest.set;
        }
        return null;
    }

    @Override
    public void method_7888(
        class_1799 stack,
        class_3218 level,
        class_1297 entity,
        @Nullable class_1304 slot
    ) {
        // Run only on the chestplate (always present when a full set is worn) so the bonus ticks once per player.
        if (slot == class_1304.field_6174 && this.slot == class_1304.field_6174
            && entity instanceof class_1657 player && wearsFullSet(player, this.set)
        ) {
            SetBonuses.tick(level, player, this.set);
        }
    }

    @Override
    public void method_67187(
        class_1799 stack,
        class_1792.class_9635 context,
        class_10712 display,
        Consumer<class_2561> out,
        class_1836 flag
    ) {
        out.accept(class_2561.method_43471("tooltip.mysticalterrain.set_bonus")
            .method_27692(class_124.field_1065));
        // The translation key comes from the set id, so set "hollow_warden" reads
        // "armor.mysticalterrain.hollow_warden.bonus".
        out.accept(class_2561.method_43471("armor.mysticalterrain." + this.set + ".bonus")
            .method_27692(class_124.field_1080));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The clip name comes from the model basename, e.g. "hollow_shroud" gives
        // "animation.hollow_shroud.idle", and it loops for as long as the controller runs.
        controllers.add(new AnimationController<>("idle", 0, test ->
            test.setAndContinue(RawAnimation.begin().thenLoop("animation." + this.model + ".idle"))));
    }

    @Override
    public Object getRenderProvider() {
        // The provider is built once and cached, so later calls return the same object.
        if ( this.renderProvider == null ) {
            this.renderProvider = GeoRenderHooks.armor.apply(this);
        }
        return this.renderProvider;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
