/*
 * Weapon item that pairs a right-click Ability and an OnHit effect, both supplied at construction,
 * with a per-stack cooldown, a tooltip and GeckoLib animations. Using the item checks the cooldown
 * and fires the ability on the server side only. If the ability succeeds, the use applies the
 * cooldown, plays an optional sound, damages the stack by one and triggers the "use" animation.
 * The hit override forwards to OnHit only when the attacker's level is server-side. The id string
 * builds the translation keys, the sound event name and the animation names.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.boss.BossSounds;

import java.util.function.Consumer;

import net.minecraft.class_10712;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Animated weapon with a right-click ability on cooldown and an on-hit effect. */
public class MysticWeapon extends class_1792 implements GeoItem {

    @FunctionalInterface
    public interface Ability {
        /** @return true if the ability fired; the cooldown is then applied. */
        boolean fire(class_3218 level, class_1657 player, class_1799 stack);
    }

    @FunctionalInterface
    public interface OnHit {
        /**
         * Runs after the parent's hit handling and only on the server.
         */
        void hit(class_3218 level, class_1309 attacker, class_1309 target, class_1799 stack);
    }

    private final String id;
    private final Ability ability;
    private final int cooldown;
    private final OnHit onHit;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private Object renderProvider;

    public MysticWeapon(class_1792.class_1793 properties, String id, Ability ability, int cooldown, OnHit onHit) {
        super(properties);
        this.id = id;
        this.ability = ability;
        this.cooldown = cooldown;
        this.onHit = onHit;
        // Registered in the constructor so that the server-side triggerAnim call in the use
        // handler can reach this animatable.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    @Override
    public class_1269 method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        // A stack on cooldown returns at once, without firing the ability or swinging the hand.
        if (player.method_7357().method_7904(stack)) {
            return class_1269.field_5814;
        }
        // On the client this block is skipped, but the hand still swings and the use still reports
        // field_5812.
        if (level instanceof class_3218 server) {
            // A false result leaves the cooldown, durability and animation untouched.
            if (!ability.fire(server, player, stack)) {
                return class_1269.field_5814;
            }
            // The cooldown is applied only after a successful fire, e.g. 120 ticks for voidreaver.
            player.method_7357().method_62835(stack, cooldown);
            // The event name comes from the id, e.g. "weapon.voidreaver.use"; a null lookup skips
            // only the sound. The pitch varies between 0.95 and 1.05.
            class_3414 use = BossSounds.event("weapon." + id + ".use");
            if (use != null) {
                server.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                    use, class_3419.field_15248, 1.3f, 0.95f + server.method_8409().method_43057() * 0.1f);
            }
            // One point of durability is charged to the main-hand or off-hand slot, matching the
            // hand used.
            stack.method_7970(1, player, hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
            // Plays the triggerable "use" clip on the "main" controller for this stack's
            // animatable id.
            this.triggerAnim(player, GeoItem.getOrAssignId(stack, server), "main", "use");
        }
        player.method_6104(hand);
        return class_1269.field_5812;
    }

    @Override
    public void method_7873(class_1799 stack, class_1309 target, class_1309 attacker) {
        super.method_7873(stack, target, attacker);
        if (attacker.method_73183() instanceof class_3218 level) {
            onHit.hit(level, attacker, target, stack);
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
        out.accept(class_2561.method_43471("item.mysticalterrain." + this.id + ".ability")
            .method_27692(class_124.field_1065));
        String hit = "item.mysticalterrain." + this.id + ".on_hit";
        // The on-hit line is added only when its translation key exists, so weapons without one
        // show no blank line.
        if (class_2477.method_10517().method_4678(hit)) {
            out.accept(class_2561.method_43471(hit).method_27692(class_124.field_1080));
        }
        // Ticks are divided by 20 and shown to one decimal, so 30 becomes "1.5" and 120 becomes
        // "6.0".
        out.accept(class_2561.method_43469("tooltip.mysticalterrain.cooldown",
            String.format("%.1f", this.cooldown / 20.0)).method_27692(class_124.field_1063));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("idle", 0, test ->
            test.setAndContinue(RawAnimation.begin().thenLoop("animation." + this.id + ".idle"))));
        // This controller returns STOP on its own, so it plays only when the use handler triggers
        // "use".
        controllers.add(new AnimationController<>("main", 0, test -> PlayState.STOP)
            .triggerableAnim("use", RawAnimation.begin().thenPlay("animation." + this.id + ".use")));
    }

    @Override
    public Object getRenderProvider() {
        // Built on first call from GeoRenderHooks.weapons and cached for later calls.
        if ( this.renderProvider == null ) {
            this.renderProvider = GeoRenderHooks.weapons.apply(this);
        }
        return this.renderProvider;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    public String gearId() {
        return this.id;
    }
}
