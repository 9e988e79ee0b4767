package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.function.Consumer;

import net.minecraft.class_10712;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * One weapon, driven by its {@link WeaponKit}, with an idle pose and triggered
 * animations for its actions.
 *
 * <p>Using it while sneaking fires the kit's {@link WeaponKit#alternate() alternate}
 * action; otherwise a charge kit starts charging and fires on release, and any other
 * kit fires its {@link WeaponKit#primary() primary} action at once.
 *
 * <p>Every fire stamps its own {@linkplain GearState cooldown}, may spend resonance for
 * an empowered cast, and costs one durability. Melee hits run the kit's
 * {@link WeaponKit#passive() passive} and build resonance server-side.
 */
public class MysticWeapon extends class_1792 implements GeoItem {

    /**
     * Use duration for charge kits, in ticks. Time held is HOLD minus the remaining ticks: 72000 -
     * 71960 = 40 ticks.
     */
    private static final int HOLD = 72000;

    /** The kit this weapon runs. */
    private final WeaponKit kit;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Built on first request, then reused.
     */
    private Object renderProvider;

    public MysticWeapon(class_1792.class_1793 properties, WeaponKit kit) {
        super(properties);
        this.kit = kit;
        // Lets animations triggered on the server reach the clients.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    public WeaponKit kit() { return kit; }
    public String gearId() { return kit.id(); }

    /** Whether an action is off cooldown -- the client's view on the client, the player's state on the server. */
    private static boolean ready(class_1937 level, class_1657 player, String key) {
        // Each side checks its own copy of the cooldown, so the client can turn down a use on its
        // own.
        return level.method_8608()
                ? ClientView.cooldown.applyAsInt(key) <= 0
                : GearState.of(player).ready(key);
    }

    @Override
    public class_1269 method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);

        // Sneaking picks the alternate only when the kit has one. Otherwise it falls through to
        // the charge or the primary.
        if (player.method_21823() && kit.alternate() != null) {
            return instant(level, player, hand, stack, GearUse.Slot.ALTERNATE);
        }
        // A charge kit starts charging when its charged action is ready.
        if (kit.charge() != null && kit.active(GearUse.Slot.CHARGED) != null
                && ready(level, player, kit.key(GearUse.Slot.CHARGED))) {
            player.method_6019(hand);
            if (level instanceof class_3218 server) {
                // The server tracks the charge and triggers the charge pose for every watcher.
                long id = GeoItem.getOrAssignId(stack, server);
                // The charge is tied to this stack's animatable id, so the release stops the pose
                // on the same stack.
                GearState.of(player).beginCharge(kit.id(), id);
                triggerAnim(player, id, "main", "charge");
            }
            return class_1269.field_21466;
        }
        // A charge kit whose charged action is on cooldown lands here. If its charge reads the
        // primary, the two share a key, so the primary is on cooldown as well.
        return instant(level, player, hand, stack, GearUse.Slot.PRIMARY);
    }

    /** An action that fires the moment it is used -- the primary or the alternate. */
    private class_1269 instant(class_1937 level, class_1657 player, class_1268 hand, class_1799 stack,
            GearUse.Slot slot) {
        if (kit.active(slot) == null) return class_1269.field_5811;
        if (!ready(level, player, kit.key(slot))) return class_1269.field_5814;
        // Only the server casts. The client swings as soon as the action is ready.
        if (level instanceof class_3218 server && !fire(server, player, hand, stack, slot, 0)) {
            return class_1269.field_5814;
        }
        player.method_6104(hand);
        return class_1269.field_5812;
    }

    /** Casts the {@code slot} action at the charge level it was released at; false when it did nothing. */
    private boolean fire(class_3218 level, class_1657 player, class_1268 hand, class_1799 stack,
            GearUse.Slot slot, int charge) {
        Active active = kit.active(slot);
        if (active == null) return false;
        GearState state = GearState.of(player);
        // Empowered only with a positive cost and at least that much resonance. For example, cost
        // 50 with 60 resonance empowers and leaves 10; a cost of 0 never does.
        boolean empowered = active.cost() > 0 && state.resonance(kit.id()) >= active.cost();
        // Example: a charge reading the primary with perLevel 0.5, released at level 2, gives 2;
        // empowerScale 1.5 raises that to 3.
        float power = kit.power(slot, charge) * (empowered ? active.empowerScale() : 1f);
        Charge spec = kit.charge();
        // Zero for every cast that is not a charged one.
        int maxCharge = slot == GearUse.Slot.CHARGED && spec != null ? spec.levels() : 0;

        GearUse use = new GearUse(level, player, stack, hand, kit.arsenal(), kit, slot,
                charge, maxCharge, empowered, power);
        // The action decides whether it does anything; a cast that does nothing costs
        // no cooldown, resonance, sound, animation or durability.
        if (!active.cast().fire(use)) return false;

        // Spent only after the cast did something, and in exactly the amount checked above.
        if (empowered) {
            state.spendResonance(kit.id(), active.cost());
            GearKit.empowerFlourish(level, player, kit.arsenal().palette());
        }
        // Stamped on the slot's key. A charge that reads the primary therefore puts the primary on
        // cooldown too.
        state.cooldown(kit.key(slot), active.cooldown());
        // The action's own sound, if it has one, then the shared use sound.
        GearKit.sound(level, player, 1.3f, 0.95f + level.method_8409().method_43057() * 0.1f, kit.sounds(slot));
        triggerAnim(player, GeoItem.getOrAssignId(stack, level), "main",
                slot == GearUse.Slot.ALTERNATE ? "alt" : "use");

        // Each cast costs one durability.
        stack.method_71012(1, player, hand);
        return true;
    }

    @Override
    public int method_7881(class_1799 itemStack, class_1309 entity) {
        // Only charge kits can be held. At 20 ticks a second, HOLD lasts an hour.
        return kit.charge() != null ? HOLD : 0;
    }

    @Override
    public class_1839 method_7853(class_1799 itemStack) {
        Charge charge = kit.charge();
        return charge != null ? charge.pose() : class_1839.field_8952;
    }

    @Override
    public void method_7852(class_1937 level, class_1309 entity, class_1799 stack, int remaining) {
        Charge charge = kit.charge();
        if (charge == null || !(level instanceof class_3218 server)
                || !(entity instanceof class_1657 player)) return;

        GearState state = GearState.of(player);
        // Example: remaining 71940 means 60 ticks held.
        int held = HOLD - remaining;
        int reached = charge.level(held);
        // Max holds from the charge's top level onward.
        boolean max = reached >= charge.levels();
        Vfx.Palette pal = kit.arsenal().palette();

        // A new level plays the charge's own cue, or the default one, with a sound
        // whose pitch rises per level.
        if (reached > state.chargeLevel()) {
            // Raised before the cue plays, so each new level cues only once.
            state.chargeLevel(reached);
            if (charge.reached() != null) {
                charge.reached().reached(server, player, kit, reached, max);
            } else {
                GearKit.chargeLevel(server, player, pal, reached, max);
            }
            // Pitch rises 0.15 per level: level 1 is 0.95 and level 3 is 1.25.
            GearKit.sound(server, player, max ? 1.1f : 0.7f, 0.8f + 0.15f * reached,
                    "weapon." + kit.id() + ".charge", "weapon." + kit.id() + ".use");
        } else if (held % 4 == 0) {
            // Between levels, sparks at the tip grow with the level; at max charge a
            // flare joins them.
            class_243 tip = GearKit.tip(player);
            // One spark more than the level, so level 0 still shows one. This runs every 4 ticks.
            Vfx.sparks(server, tip, pal.glow(), 1 + reached, 0.08, 0.1);
            // Every 12 ticks is also a multiple of 4, so the flare always appears together with
            // sparks.
            if (max && held % 12 == 0) Vfx.flare(server, tip, pal.core(), 1.2, 5);
        }
    }

    @Override
    public boolean method_7840(class_1799 stack, class_1937 level, class_1309 entity, int remaining) {
        Charge charge = kit.charge();
        if (charge == null || !(entity instanceof class_1657 player)) return false;

        // Uses the same HOLD minus remaining count as the tick handler.
        int reached = charge.level(HOLD - remaining);
        // Released before the first level, the primary fires instead.
        GearUse.Slot slot = reached > 0 ? GearUse.Slot.CHARGED : GearUse.Slot.PRIMARY;
        class_1268 hand = player.method_6058();
        if (level instanceof class_3218 server) {
            GearState state = GearState.of(player);
            // The pose stops and the charge ends even when the cast below does not fire.
            stopTriggeredAnim(player, GeoItem.getOrAssignId(stack, server), "main", "charge");
            state.endCharge();
            // Reads the server's cooldown state directly.
            if (kit.active(slot) != null && state.ready(kit.key(slot))
                    && fire(server, player, hand, stack, slot, reached)) {
                player.method_6104(hand);
                return true;
            }
            return false;
        }
        // The client doesn't cast, but swings when the action is ready.
        if (kit.active(slot) != null && ready(level, player, kit.key(slot))) {
            player.method_6104(hand);
        }
        return false;
    }

    @Override
    public void method_7873(class_1799 stack, class_1309 target, class_1309 attacker) {
        super.method_7873(stack, target, attacker);
        // The passive and resonance run only on the server.
        if (!(attacker.method_73183() instanceof class_3218 level)) return;
        kit.passive().hit(level, attacker, target, stack);
        // Melee hits build resonance on kits that spend it.
        if (attacker instanceof class_1657 player && kit.usesResonance()) {
            // Non-player attackers run the passive but gain no resonance.
            GearState.of(player).addResonance(kit.id(), kit.resonancePerHit());
        }
    }

    @Override
    public void method_67187(class_1799 itemStack, class_1792.class_9635 context,
            class_10712 display, Consumer<class_2561> tip, class_1836 flag) {
        GearTooltips.weapon(kit, tip);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Example: kit "blade" gives animation.blade.idle, .use, .alt and .charge.
        String anim = "animation." + kit.id() + ".";
        // The looping idle pose.
        controllers.add(new AnimationController<>("idle", 0, test ->
                test.setAndContinue(RawAnimation.begin().thenLoop(anim + "idle"))));
        // Poses triggered by the weapon's actions; the charge loops until it is stopped
        // on release.
        controllers.add(new AnimationController<>("main", 0, test -> PlayState.STOP)
                .triggerableAnim("use", RawAnimation.begin().thenPlay(anim + "use"))
                .triggerableAnim("alt", RawAnimation.begin().thenPlay(anim + "alt"))
                .triggerableAnim("charge", RawAnimation.begin().thenLoop(anim + "charge")));
    }

    public Object getRenderProvider() {
        if (renderProvider == null) {
            renderProvider = GeoRenderHooks.weapons.apply(this);
        }
        return renderProvider;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
