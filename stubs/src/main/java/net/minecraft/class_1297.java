// Stand-in for Minecraft's entity/Entity (class_1297): only what the mod uses. Holds type, world, id, UUID,
// position, velocity, rotation, bounding box, age, fire/freeze ticks, flags and tracked data. Movement is the
// plainest: move() tries the whole step, then axis by axis, against the world's isSpaceEmpty (no shapes,
// no fluids pushing); the world calls tick() once per tick, and tick() advances age.
package net.minecraft;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
    private static final AtomicInteger CURRENT_ID = new AtomicInteger();

    private final class_1299<?> type;
    private class_1937 world;
    private int id = CURRENT_ID.incrementAndGet();
    private UUID uuid;
    private double x, y, z;
    public double field_6014; // prevX
    public double field_6036; // prevY
    public double field_5969; // prevZ
    private class_243 velocity = new class_243(0, 0, 0);
    private float yaw, pitch;
    private class_238 box;
    private boolean onGround;
    private class_1297.class_5529 removalReason;
    private int fireTicks;
    private int frozenTicks;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean invisible;
    private boolean sneaking;
    private class_2561 customName;
    public boolean field_5960; // noClip
    public final class_5819 field_5974; // random
    public boolean field_5976; // horizontalCollision
    public int field_6008; // timeUntilRegen
    public final class_2945 field_6011; // dataTracker
    public int field_6012; // age
    public double field_6017; // fallDistance
    public boolean field_6037; // velocityModified

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        this.field_5974 = class_5819.method_43047();
        this.uuid = UUID.randomUUID();
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        method_5693(builder);
        this.field_6011 = builder.method_56914();
        method_5814(0, 0, 0);
    }

    // -- data, identity --------------------------------------------------------------------------
    protected void method_5693(class_2945.class_9222 builder) { } // initDataTracker
    public class_1299<?> method_5864() { return type; } // getType
    public int method_5628() { return id; } // getId
    public UUID method_5667() { return uuid; } // getUuid
    public void method_5826(UUID uuid) { this.uuid = uuid; } // setUuid
    public class_1937 method_73183() { return world; } // ? getEntityWorld
    public class_5819 method_59922() { return field_5974; } // getRandom
    public class_8109 method_48923() { return world.method_48963(); } // getDamageSources

    // -- names -----------------------------------------------------------------------------------
    public class_2561 method_5477() { // getName
        return customName != null ? customName : type.method_5897();
    }
    public class_2561 method_5476() { return method_5477(); } // getDisplayName
    public boolean method_16914() { return customName != null; } // hasCustomName
    public void method_5665(class_2561 name) { this.customName = name; } // setCustomName

    // -- position --------------------------------------------------------------------------------
    public double method_23317() { return x; } // getX
    public double method_23318() { return y; } // getY
    public double method_23321() { return z; } // getZ
    public class_243 method_73189() { return new class_243(x, y, z); } // ? getEntityPos
    public double method_23320() { return y + method_5751(); } // getEyeY
    public class_243 method_33571() { return new class_243(x, method_23320(), z); } // getEyePos
    public float method_5751() { return type.height() * 0.85f; } // getStandingEyeHeight
    public int method_31477() { return (int) Math.floor(x); } // getBlockX
    public int method_31478() { return (int) Math.floor(y); } // getBlockY
    public int method_31479() { return (int) Math.floor(z); } // getBlockZ
    public class_2338 method_24515() { return new class_2338(method_31477(), method_31478(), method_31479()); } // getBlockPos
    public class_243 method_30950(float delta) { // getLerpedPos
        return new class_243(field_6014 + (x - field_6014) * delta, field_6036 + (y - field_6036) * delta,
                field_5969 + (z - field_5969) * delta);
    }

    public void method_5814(double x, double y, double z) { // setPosition
        this.x = x;
        this.y = y;
        this.z = z;
        float w = method_17681() / 2f;
        this.box = new class_238(x - w, y, z - w, x + w, y + method_17682(), z + w);
    }
    public void method_30634(double x, double y, double z) { // updatePosition: x and z snapped into the world
        method_5814(class_3532.method_15350(x, -3.0E7, 3.0E7), y, class_3532.method_15350(z, -3.0E7, 3.0E7));
    }
    public void method_5808(double x, double y, double z, float yaw, float pitch) { // refreshPositionAndAngles
        method_5814(x, y, z);
        this.field_6014 = x;
        this.field_6036 = y;
        this.field_5969 = z;
        method_36456(yaw);
        method_36457(pitch);
    }
    public void method_5859(double x, double y, double z) { // requestTeleport
        method_5808(x, y, z, yaw, pitch);
    }
    /**
     * The position flags and camera reset are ignored, so every coordinate and angle is taken as
     * absolute, whereas the game treats flagged ones as relative; a world change also keeps this
     * same object, where the game makes a copy in the new world for entities other than players.
     */
    public boolean method_48105(class_3218 world, double x, double y, double z, Set<class_2709> flags,
            float yaw, float pitch, boolean resetCamera) { // teleport
        if (world != this.world) {
            this.world = world;
            world.method_8649(this);
        }
        method_5808(x, y, z, yaw, pitch);
        method_18799(new class_243(0, 0, 0));
        return true;
    }

    public float method_17681() { return type.width(); } // getWidth
    public float method_17682() { return type.height(); } // getHeight
    public class_238 method_5829() { return box; } // getBoundingBox

    public double method_5707(class_243 v) { // squaredDistanceTo
        double dx = x - v.field_1352, dy = y - v.field_1351, dz = z - v.field_1350;
        return dx * dx + dy * dy + dz * dz;
    }
    public double method_5858(class_1297 e) { return method_5707(e.method_73189()); } // squaredDistanceTo
    public float method_5739(class_1297 e) { return (float) Math.sqrt(method_5858(e)); } // distanceTo

    // -- rotation --------------------------------------------------------------------------------
    public float method_36454() { return yaw; } // getYaw
    public float method_36455() { return pitch; } // getPitch
    public void method_36456(float yaw) { this.yaw = yaw; } // setYaw
    public void method_36457(float pitch) { this.pitch = pitch; } // setPitch
    public void method_64578(float yaw, boolean relativeYaw, float pitch, boolean relativePitch) { // rotate
        method_36456((relativeYaw ? this.yaw + yaw : yaw) % 360f);
        method_36457(Math.max(-90f, Math.min(90f, relativePitch ? this.pitch + pitch : pitch)));
        method_5847(this.yaw);
    }
    public void method_5636(float bodyYaw) { } // setBodyYaw
    public void method_5847(float headYaw) { } // setHeadYaw
    public float method_5791() { return yaw; } // getHeadYaw
    public class_243 method_5720() { return method_5828(1f); } // getRotationVector
    /**
     * The delta is ignored and the current pitch and yaw are used, whereas the game interpolates
     * between the last and current rotation by it.
     */
    public class_243 method_5828(float delta) { // getRotationVec
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        double c = Math.cos(p);
        return new class_243(Math.sin(w) * c, -Math.sin(p), Math.cos(w) * c);
    }
    public void method_5702(class_2183.class_2184 anchor, class_243 target) { // lookAt
        class_243 from = anchor.method_9302(this);
        double dx = target.field_1352 - from.field_1352, dy = target.field_1351 - from.field_1351;
        double dz = target.field_1350 - from.field_1350;
        double h = Math.sqrt(dx * dx + dz * dz);
        method_36457((float) -Math.toDegrees(Math.atan2(dy, h)));
        method_36456((float) Math.toDegrees(Math.atan2(dz, dx)) - 90f);
        method_5847(yaw);
    }

    // -- velocity and motion ---------------------------------------------------------------------
    public class_243 method_18798() { return velocity; } // getVelocity
    public void method_18799(class_243 v) { this.velocity = v; } // setVelocity
    public void method_18800(double vx, double vy, double vz) { method_18799(new class_243(vx, vy, vz)); } // setVelocity
    public void method_5762(double dx, double dy, double dz) { // addVelocity
        method_18800(velocity.field_1352 + dx, velocity.field_1351 + dy, velocity.field_1350 + dz);
        field_6037 = true;
    }
    public class_243 method_60478() { return velocity; } // getMovement
    public boolean method_24828() { return onGround; } // isOnGround
    public boolean method_5740() { return noGravity; } // hasNoGravity
    public void method_5875(boolean noGravity) { this.noGravity = noGravity; } // setNoGravity

    /** Moves by (dx, dy, dz): whole step if free, else axis by axis (y, x, z) with a step-up when walking into
     *  a ledge; a blocked axis stops that part of the velocity. Sets onGround and horizontalCollision. */
    void move(double dx, double dy, double dz) {
        if (field_5960 || world.method_8587(this, box.method_989(dx, dy, dz))) {
            method_5814(x + dx, y + dy, z + dz);
            onGround = false;
            field_5976 = false;
            return;
        }
        boolean wasOnGround = onGround;
        // A blocked axis does not move at all, where the game moves up to contact, so an entity
        // can stop short of a floor or wall by as much as that step.
        boolean yFree = world.method_8587(this, box.method_989(0, dy, 0));
        if (yFree) method_5814(x, y + dy, z);
        boolean xFree = world.method_8587(this, box.method_989(dx, 0, 0));
        if (xFree) method_5814(x + dx, y, z);
        boolean zFree = world.method_8587(this, box.method_989(0, 0, dz));
        if (zFree) method_5814(x, y, z + dz);
        double step = method_49476();
        if ((!xFree || !zFree) && wasOnGround && step > 0) {
            double sx = xFree ? 0 : dx, sz = zFree ? 0 : dz;
            if (world.method_8587(this, box.method_989(sx, step, sz))) {
                method_5814(x + sx, y + step, z + sz);
                xFree = zFree = true;
            }
        }
        onGround = !yFree && dy < 0;
        field_5976 = !xFree || !zFree;
        method_18800(xFree ? velocity.field_1352 : 0, yFree ? velocity.field_1351 : 0, zFree ? velocity.field_1350 : 0);
        // Fall distance is only reset here, never built up, and fall damage is never dealt; the
        // game adds each downward step to it and calls the fall-damage handler on landing.
        if (onGround) {
            field_6017 = 0;
            method_38785();
        }
    }

    public float method_49476() { return 0f; } // getStepHeight
    public class_10584 method_66233() { return null; } // ? getInterpolator (only some entities have one)
    public void method_38785() { } // onLanding
    public boolean method_5747(double fallDistance, float damagePerDistance, class_1282 source) { return false; } // handleFallDamage

    // -- ticking ---------------------------------------------------------------------------------
    public void method_5773() { // tick
        method_5670();
    }

    /**
     * Water never puts the fire out and lava never starts one here; the game's base tick checks
     * both.
     */
    public void method_5670() { // baseTick
        field_6014 = x;
        field_6036 = y;
        field_5969 = z;
        field_6012++;
        if (fireTicks > 0) {
            if (type.isFireImmune()) {
                fireTicks = Math.max(0, fireTicks - 4);
            } else {
                if (fireTicks % 20 == 0 && world instanceof class_3218 sw)
                    method_64397(sw, method_48923().method_48813(), 1f);
                fireTicks--;
            }
        }
    }

    // -- fire, freezing, flags -------------------------------------------------------------------
    public int method_20802() { return fireTicks; } // getFireTicks
    public void method_5639(float seconds) { fireTicks = Math.max(fireTicks, Math.round(seconds * 20f)); } // setOnFireFor
    public void method_5646() { fireTicks = 0; } // extinguish
    public int method_32312() { return frozenTicks; } // getFrozenTicks
    public void method_32317(int ticks) { this.frozenTicks = ticks; } // setFrozenTicks
    public int method_32315() { return 140; } // getMinFreezeDamageTicks
    public boolean method_32316() { return true; } // canFreeze
    public boolean method_5767() { return invisible; } // isInvisible
    public void method_5648(boolean invisible) { this.invisible = invisible; } // setInvisible
    public boolean method_5715() { return sneaking; } // isSneaking
    public void method_5660(boolean sneaking) { this.sneaking = sneaking; } // setSneaking
    public boolean method_5624() { return false; } // isSprinting (nothing sets sprinting here)
    public void method_5684(boolean invulnerable) { this.invulnerable = invulnerable; } // setInvulnerable
    public boolean method_7325() { return false; } // isSpectator
    /** No fluid simulation here: water and lava are read from the block at the entity's feet. */
    public boolean method_5799() { return fluidAtFeet(class_2246.field_10382); } // isTouchingWater
    public boolean method_5771() { return fluidAtFeet(class_2246.field_10164); } // isInLava
    private boolean fluidAtFeet(class_2248 block) {
        class_2680 state = world.method_8320(method_24515());
        return state != null && state.method_26204() == block;
    }

    // -- vehicles (no riding in the stand-in) ----------------------------------------------------
    public boolean method_5765() { return false; } // hasVehicle
    public void method_5848() { } // stopRiding
    protected boolean method_5860(class_1297 vehicle) { return !sneaking; } // canStartRiding

    // -- damage and combat -----------------------------------------------------------------------
    public boolean method_64397(class_3218 world, class_1282 source, float amount) { return false; } // damage
    public boolean method_5679(class_3218 world, class_1282 source) { // isInvulnerableTo
        // The game also counts a removed entity as invulnerable and lets damage from a
        // creative-mode player through; neither check is made here.
        return invulnerable && !source.method_48789(class_8103.field_42242);
    }
    public boolean method_5863() { return false; } // canHit
    public class_9109 method_56071(class_1676 projectile) { return class_9109.field_48347; } // getProjectileDeflection

    // -- removal ---------------------------------------------------------------------------------
    public boolean method_5805() { return !method_31481(); } // isAlive
    public boolean method_31481() { return removalReason != null; } // isRemoved
    public void method_5650(class_1297.class_5529 reason) { removalReason = reason; } // remove
    public void method_31472() { method_5650(class_1297.class_5529.field_26999); } // discard
    public boolean method_31746() { return removalReason == null || removalReason.shouldSave; } // shouldSave
    public void method_5982() { } // checkDespawn
    public void method_5742(class_3222 player) { } // onStoppedTrackingBy

    // -- persistence (the world's save format is not modelled; subclasses add their fields) ------
    public void method_5651(class_11368 view) { // readData: a saved position is bounded to the world
        class_243 pos = view.method_71426("Pos", class_243.field_38277).orElse(class_243.field_1353);
        method_5814(class_3532.method_15350(pos.field_1352, -30000512.0, 30000512.0), pos.field_1351,
                class_3532.method_15350(pos.field_1350, -30000512.0, 30000512.0));
        // Only the position comes back before the custom data; the game also restores velocity,
        // rotation, UUID, fire ticks and the flags it saved.
        method_5749(view);
    }
    protected void method_5749(class_11368 view) { } // readCustomData
    protected void method_5652(class_11372 view) { } // writeCustomData

    // -- sound and events (recorded by the world) ------------------------------------------------
    public void method_5783(class_3414 sound, float volume, float pitch) { // playSound
        world.method_43128(null, x, y, z, sound, method_5634(), volume, pitch);
    }
    public class_3419 method_5634() { return class_3419.field_15254; } // getSoundCategory
    protected void method_5712(class_2338 pos, class_2680 state) { } // playStepSound
    public void method_32876(class_6880<class_5712> event) { } // emitGameEvent

    public static enum class_5529 { // RemovalReason
        field_26998(false), // KILLED
        field_26999(false); // DISCARDED

        final boolean shouldSave;

        class_5529(boolean shouldSave) {
            this.shouldSave = shouldSave;
        }
    }
}
