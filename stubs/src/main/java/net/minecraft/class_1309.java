// Stand-in for Minecraft's entity/LivingEntity (class_1309): only what the mod uses. Health and absorption,
// attributes copied from the type's defaults (class_5135), status effects that count down (their gameplay is not
// simulated, but for absorption's, which the mod reads back: 4 hearts' cap per level while it lasts, given when it
// is applied, and it ends when they are used up), damage (invulnerability, hurt cooldown, absorption; no armour maths), death
// (onDeath, death ticks, loot-table and XP drops), equipment (its stacks' attribute modifiers applied as it changes,
// as sendEquipmentChanges does), item use, hand swinging, and the Fabric damage/death events.
// Movement: gravity, the plainest collision (see class_1297.move) and ground/air drag.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

public abstract class class_1309 extends class_1297 {
    private final Map<class_6880<class_1320>, class_1324> attributes;
    private final Map<class_6880<class_1291>, class_1293> effects = new LinkedHashMap<>();
    private final EnumMap<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final EnumMap<class_1304, class_1799> appliedEquipment = new EnumMap<>(class_1304.class);
    private float health;
    private float absorption;
    private float lastDamageTaken;
    private boolean dead;
    private boolean gliding;
    private class_1309 attacker;
    private int lastAttackedTime;
    private class_1268 activeHand = class_1268.field_5808;
    private class_1799 activeItemStack = class_1799.field_8037;
    private int itemUseTimeLeft;
    private float headYaw;
    public int field_6213; // deathTime
    public int field_6235; // hurtTime
    public int field_6254; // maxHurtTime
    public int field_6238; // playerHitTimer
    public boolean field_6252; // handSwinging
    public int field_6279; // handSwingTicks
    public float field_6283; // bodyYaw
    public float field_6212; // sidewaysSpeed
    public float field_6250; // forwardSpeed
    private float movementSpeed;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
        class_5132 defaults = class_5135.method_26873(type);
        if (defaults == null) defaults = method_26827().method_26866();
        this.attributes = defaults.createInstances();
        this.health = method_6063();
    }

    public static class_5132.class_5133 method_26827() { // createLivingAttributes
        return class_5132.method_26861().method_26867(class_5134.field_23716).method_26867(class_5134.field_23718)
                .method_26867(class_5134.field_23719).method_26867(class_5134.field_23724)
                .method_26867(class_5134.field_23725).method_26867(class_5134.field_45124)
                .method_26867(class_5134.field_47761).method_26867(class_5134.field_49079);
    }

    // -- attributes ------------------------------------------------------------------------------
    public class_1324 method_5996(class_6880<class_1320> attribute) { return attributes.get(attribute); } // getAttributeInstance
    public double method_45325(class_6880<class_1320> attribute) { // getAttributeValue
        class_1324 inst = attributes.get(attribute);
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute.comp_349().method_26830());
        return inst.method_6194();
    }

    // -- health ----------------------------------------------------------------------------------
    public float method_6032() { return health; } // getHealth
    public void method_6033(float health) { this.health = Math.max(0f, Math.min(method_6063(), health)); } // setHealth
    public float method_6063() { return (float) method_45325(class_5134.field_23716); } // getMaxHealth
    public void method_6025(float amount) { // heal
        if (method_6032() > 0f) method_6033(method_6032() + amount);
    }
    public boolean method_29504() { return method_6032() <= 0f; } // isDead
    @Override
    public boolean method_5805() { return !method_31481() && method_6032() > 0f; } // isAlive
    public float method_6067() { return absorption; } // getAbsorptionAmount
    public void method_6073(float amount) { // setAbsorptionAmount
        class_1324 max = method_5996(class_5134.field_45124);
        double cap = max == null ? 0 : max.method_6194();
        absorption = (float) Math.max(0, Math.min(cap, amount));
    }

    // -- status effects --------------------------------------------------------------------------
    public Collection<class_1293> method_6026() { return effects.values(); } // getStatusEffects
    public boolean method_6059(class_6880<class_1291> effect) { return effects.containsKey(effect); } // hasStatusEffect
    public class_1293 method_6112(class_6880<class_1291> effect) { return effects.get(effect); } // getStatusEffect
    public boolean method_6092(class_1293 effect) { return method_37222(effect, null); } // addStatusEffect
    public boolean method_37222(class_1293 effect, class_1297 source) { // addStatusEffect
        class_1293 old = effects.get(effect.method_5579());
        if (old == null) {
            effects.put(effect.method_5579(), new class_1293(effect));
            if (effect.method_5579() == class_1294.field_5898) {
                absorptionCap();
                method_6073(Math.max(method_6067(), 4 * (1 + effect.method_5578())));
            }
            return true;
        }
        boolean upgraded = old.upgrade(effect);
        if (upgraded) absorptionCap();
        return upgraded;
    }
    public boolean method_6016(class_6880<class_1291> effect) { // removeStatusEffect
        boolean removed = effects.remove(effect) != null;
        absorptionCap();
        return removed;
    }
    public boolean method_6012() { // clearStatusEffects
        boolean any = !effects.isEmpty();
        effects.clear();
        absorptionCap();
        return any;
    }

    private void tickStatusEffects() {
        for (class_6880<class_1291> key : new ArrayList<>(effects.keySet())) {
            if (!effects.get(key).tickDown() || key == class_1294.field_5898 && method_6067() <= 0f) method_6016(key);
        }
    }

    /** The absorption effect's max absorption modifier, 4 per level while it lasts. */
    private void absorptionCap() {
        class_1324 max = method_5996(class_5134.field_45124);
        if (max == null) return;
        class_1293 effect = effects.get(class_1294.field_5898);
        if (effect != null) max.method_55696(new class_1322(ABSORPTION, 4 * (1 + effect.method_5578()), class_1322.class_1323.field_6328));
        else if (max.method_6196(ABSORPTION)) max.method_6200(ABSORPTION);
        else return;
        method_6073(method_6067());
    }

    private static final class_2960 ABSORPTION = class_2960.method_60656("effect.absorption");

    // -- damage and death ------------------------------------------------------------------------
    @Override
    public boolean method_5863() { return !method_31481(); } // canHit

    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) { // damage
        if (method_5679(world, source) || method_29504()) return false;
        if (source.method_48789(class_8103.field_42246) && method_6059(class_1294.field_5918)) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        // Unlike the game, there is no shield blocking or knockback here: the game stops an attack
        // with a raised shield and pushes the entity away from the attacker.
        float before = method_6032() + method_6067();
        boolean fresh;
        if (field_6008 > 10) {
            if (amount <= lastDamageTaken) return false;
            method_6074(world, source, amount - lastDamageTaken);
            lastDamageTaken = amount;
            fresh = false;
        } else {
            lastDamageTaken = amount;
            field_6008 = 20;
            method_6074(world, source, amount);
            field_6254 = 10;
            field_6235 = field_6254;
            fresh = true;
        }
        class_1297 by = source.method_5529();
        if (by instanceof class_1309 living) {
            attacker = living;
            lastAttackedTime = field_6012;
        }
        if (by instanceof class_1657) field_6238 = 100;
        // The game first tries a death protector such as a totem of undying before it dies, and
        // plays the death sound at this point; this stub goes straight to the death event and
        // plays the sound in onDeath.
        if (method_29504()) {
            if (!ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) return false;
            method_6078(source);
        } else {
            float taken = before - (method_6032() + method_6067());
            // The blocked flag is always false because this stub never blocks with a shield,
            // whereas the game passes true when a shield took the hit.
            ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, taken, false);
            if (fresh) {
                class_3414 hurt = method_6011(source);
                if (hurt != null) method_5783(hurt, 1f, 1f);
            }
        }
        return true;
    }

    protected void method_6074(class_3218 world, class_1282 source, float amount) { // applyDamage
        if (method_5679(world, source)) return;
        float left = Math.max(amount - method_6067(), 0f);
        method_6073(method_6067() - (amount - left));
        if (left != 0f) method_6033(method_6032() - left);
    }

    public void method_6078(class_1282 source) { // onDeath
        if (method_31481() || dead) return;
        dead = true;
        if (method_73183() instanceof class_3218 world) {
            method_16080(world, source);
            world.method_8421(this, (byte) 3);
        }
        class_3414 sound = method_6002();
        if (sound != null) method_5783(sound, 1f, 1f);
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    /** Stand-in of the new entity the game's respawn makes: alive again at full health, with no effects, absorption or fire. */
    public void revive() {
        dead = false;
        field_6213 = 0;
        attacker = null;
        method_6012();
        method_6073(0f);
        method_5646();
        method_6033(method_6063());
    }

    /** Drops on death: its type's loot table (no equipment drops here); XP orbs when a player hit it lately. */
    protected void method_16080(class_3218 world, class_1282 source) { // drop
        method_5864().method_16351().ifPresent(key -> {
            for (class_1799 stack : world.method_8503().lootTable(key).generate(field_5974))
                world.method_8649(new class_1542(world, method_23317(), method_23318(), method_23321(), stack));
        });
        int xp = getXpToDrop();
        if (xp > 0 && field_6238 > 0) class_1303.method_31493(world, method_73189(), xp);
    }

    int getXpToDrop() { return 0; }

    protected void method_6108() { // updatePostDeath
        field_6213++;
        if (field_6213 >= 20 && !method_73183().method_8608() && !method_31481()) {
            method_73183().method_8421(this, (byte) 60);
            method_5650(class_1297.class_5529.field_26998);
        }
    }

    public class_1309 method_6065() { return attacker; } // getAttacker
    public int method_6117() { return lastAttackedTime; } // getLastAttackedTime
    protected class_3414 method_6011(class_1282 source) { return null; } // getHurtSound
    protected class_3414 method_6002() { return null; } // getDeathSound

    // -- equipment and hands ---------------------------------------------------------------------
    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); } // getEquippedStack
    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); } // equipStack
    public class_1799 method_6047() { return method_6118(class_1304.field_6173); } // getMainHandStack
    public class_1799 method_6079() { return method_6118(class_1304.field_6171); } // getOffHandStack
    public class_1799 method_5998(class_1268 hand) { // getStackInHand (the main hand is the only one here)
        return method_6118(class_1304.field_6173);
    }
    public void method_6122(class_1268 hand, class_1799 stack) { // setStackInHand (the main hand is the only one here)
        method_5673(class_1304.field_6173, stack);
    }
    /**
     * This stub always returns the same arm, whereas the game's players and mobs report their own
     * handedness.
     */
    public class_1306 method_6068() { return class_1306.field_6183; } // getMainArm

    /**
     * The hand argument is ignored here; the game remembers which hand swings and, on the server,
     * sends the swing animation to watching clients.
     */
    public void method_6104(class_1268 hand) { // swingHand
        if (!field_6252 || field_6279 >= 3 || field_6279 < 0) {
            field_6279 = -1;
            field_6252 = true;
        }
    }

    /** A changed slot's old stack's attribute modifiers come off and the new stack's go on. */
    private void sendEquipmentChanges() {
        for (class_1304 slot : class_1304.values()) {
            class_1799 old = appliedEquipment.getOrDefault(slot, class_1799.field_8037), now = method_6118(slot);
            if (old == now) continue;
            old.method_57354(slot, (attribute, modifier) -> {
                class_1324 instance = method_5996(attribute);
                if (instance != null) instance.method_6200(modifier.comp_2447());
            });
            now.method_57354(slot, (attribute, modifier) -> {
                class_1324 instance = method_5996(attribute);
                if (instance != null) instance.method_55696(modifier);
            });
            appliedEquipment.put(slot, now);
        }
    }

    // -- item use --------------------------------------------------------------------------------
    public void method_6019(class_1268 hand) { // setCurrentHand
        class_1799 stack = method_5998(hand);
        if (stack.method_7960() || method_6115()) return;
        activeItemStack = stack;
        itemUseTimeLeft = stack.method_7935(this);
        activeHand = hand;
    }
    public boolean method_6115() { return !activeItemStack.method_7960(); } // isUsingItem
    public class_1799 method_6030() { return activeItemStack; } // getActiveItem
    public class_1268 method_6058() { return activeHand; } // getActiveHand
    public int method_6048() { // getItemUseTime
        return method_6115() ? activeItemStack.method_7935(this) - itemUseTimeLeft : 0;
    }
    public void method_6075() { // stopUsingItem
        if (method_6115()) activeItemStack.method_7909().method_7840(activeItemStack, method_73183(), this, itemUseTimeLeft);
        method_6021();
    }
    public void method_6021() { // clearActiveItem
        activeItemStack = class_1799.field_8037;
        itemUseTimeLeft = 0;
    }
    public class_1799 method_62821() { // getBlockingItem
        if (method_6115() && activeItemStack.method_7976() == class_1839.field_8949 && method_6048() >= 5)
            return activeItemStack;
        return null;
    }
    public boolean method_6039() { return method_62821() != null; } // isBlocking

    private void tickActiveItemStack() {
        if (!method_6115()) return;
        if (method_5998(activeHand) != activeItemStack) {
            method_6021();
            return;
        }
        activeItemStack.method_7909().method_7852(method_73183(), this, activeItemStack, itemUseTimeLeft);
        // When the use time runs out, the stack is only cleared. Unlike the game, the item's
        // finish-using step, such as eating or drinking, never runs.
        if (--itemUseTimeLeft <= 0) method_6021();
    }

    // -- sight, posture --------------------------------------------------------------------------
    /** Line of sight: the world's block raycast from eye to eye. */
    public boolean method_6057(class_1297 e) { // canSee
        if (e.method_73183() != method_73183()) return false;
        class_243 from = method_33571(), to = e.method_33571();
        if (from.method_1025(to) > 128 * 128) return false;
        class_239 hit = method_73183().method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, this));
        return hit == null || hit.method_17783() == class_239.class_240.field_1333;
    }
    /** Ladders and vines are not modelled. */
    public boolean method_6101() { return false; } // isClimbing
    public boolean method_6128() { return gliding; } // isGliding
    public void method_66281() { gliding = false; } // ? stopGliding

    @Override
    public void method_5636(float bodyYaw) { field_6283 = bodyYaw; } // setBodyYaw
    @Override
    public void method_5847(float headYaw) { this.headYaw = headYaw; } // setHeadYaw
    @Override
    public float method_5791() { return headYaw; } // getHeadYaw

    // -- ticking ---------------------------------------------------------------------------------
    @Override
    public void method_5773() { // tick
        super.method_5773();
        tickActiveItemStack();
        if (!method_73183().method_8608()) sendEquipmentChanges();
        method_6007();
        if (field_6252) {
            if (++field_6279 >= 6) {
                field_6279 = 0;
                field_6252 = false;
            }
        } else {
            field_6279 = 0;
        }
    }

    @Override
    public void method_5670() { // baseTick
        // Unlike the game's base tick, this one applies no air, drowning or suffocation damage.
        super.method_5670();
        if (field_6235 > 0) field_6235--;
        if (field_6008 > 0) field_6008--;
        if (field_6238 > 0) field_6238--;
        if (method_29504()) method_6108();
        tickStatusEffects();
    }

    public void method_6125(float speed) { movementSpeed = speed; } // setMovementSpeed
    /**
     * This sets a fixed 0.42 upward speed and only when on the ground. The game's jump reads the
     * jump-strength attribute and block and Jump Boost factors, keeps a faster upward speed, adds
     * a sprint boost and leaves the ground check to its callers.
     */
    public void method_6043() { // jump
        if (method_24828()) method_18800(method_18798().field_1352, 0.42, method_18798().field_1350);
    }

    /** AI (server side), then the walk input (as the game: ground or air acceleration along the yaw),
     *  gravity, the move and drag. */
    public void method_6007() { // tickMovement
        if (!method_73183().method_8608() && !method_29504()) method_6023();
        field_6212 *= 0.98f;
        field_6250 *= 0.98f;
        class_243 v = method_18798();
        double vx = v.field_1352, vy = v.field_1351, vz = v.field_1350;
        double len = Math.sqrt(field_6212 * field_6212 + field_6250 * field_6250);
        if (len > 1.0e-7) {
            double accel = method_24828() ? movementSpeed : 0.02; // the game's factor is 1 on a normal block
            double scale = accel / Math.max(1.0, len);
            double side = field_6212 * scale, fwd = field_6250 * scale;
            double sin = Math.sin(Math.toRadians(method_36454())), cos = Math.cos(Math.toRadians(method_36454()));
            vx += side * cos - fwd * sin;
            vz += fwd * cos + side * sin;
        }
        if (!method_5740()) vy -= 0.08;
        method_18800(vx, vy, vz);
        move(vx, vy, vz);
        if (vy < 0 && !method_24828()) field_6017 -= vy;
        double drag = method_24828() ? 0.546 : 0.91;
        class_243 after = method_18798();
        method_18800(after.field_1352 * drag, after.field_1351 * 0.98, after.field_1350 * drag);
    }

    @Override
    public float method_49476() { return (float) method_45325(class_5134.field_47761); } // getStepHeight

    protected void method_6023() { } // tickNewAi
}
