// Stand-in for Minecraft's entity/boss/dragon/EnderDragonEntity (class_1510): only what the mod uses.
// 200 health, a phase manager, eight body parts placed around it each tick, a frame tracker, the fight it
// belongs to and the end crystal that heals it. Flight is the plainest: while its phase has a path target it
// turns to face it and flies straight at it (0.8 blocks a tick, no collision); with no target it stays put.
// It knocks back entities at its wings and bites those at its head; dead, it counts 200 ticks, tells the
// fight and is removed.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1510 extends class_1308 implements class_1569 {
    private static final double SPEED = 0.8;

    public final class_9871 field_52493 = new class_9871(); // frameTracker
    public final class_1508 field_7017; // head
    private final class_1508 neck;
    private final class_1508 body;
    private final class_1508 tail1;
    private final class_1508 tail2;
    private final class_1508 tail3;
    private final class_1508 rightWing;
    private final class_1508 leftWing;
    public class_1511 field_7024; // connectedCrystal
    public int field_7031; // ticksSinceDeath
    private final class_1526 phaseManager;
    private class_2881 fight;
    private class_2338 fightOrigin = new class_2338(0, 0, 0);
    private float damageDuringSitting;

    public class_1510(class_1299<? extends class_1510> type, class_1937 world) {
        super(type, world);
        this.field_7017 = new class_1508(this, "head", 1.0F, 1.0F);
        this.neck = new class_1508(this, "neck", 3.0F, 3.0F);
        this.body = new class_1508(this, "body", 5.0F, 3.0F);
        this.tail1 = new class_1508(this, "tail", 2.0F, 2.0F);
        this.tail2 = new class_1508(this, "tail", 2.0F, 2.0F);
        this.tail3 = new class_1508(this, "tail", 2.0F, 2.0F);
        this.rightWing = new class_1508(this, "wing", 4.0F, 2.0F);
        this.leftWing = new class_1508(this, "wing", 4.0F, 2.0F);
        class_1324 maxHealth = method_5996(class_5134.field_23716);
        if (maxHealth != null) maxHealth.method_6192(200.0);
        method_6033(method_6063());
        this.field_5960 = true;
        this.phaseManager = new class_1526(this);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) { // initDataTracker
        // The game also registers the tracked phase type here.
        super.method_5693(builder);
    }

    public class_1526 method_6831() { return phaseManager; } // getPhaseManager
    public class_2881 method_6829() { return fight; } // getFight
    public void setFight(class_2881 fight) { this.fight = fight; }
    public class_2338 method_51854() { return fightOrigin; } // getFightOrigin
    public void setFightOrigin(class_2338 origin) { this.fightOrigin = origin; }

    // -- movement --------------------------------------------------------------------------------
    @Override
    public void method_6007() { // tickMovement
        if (method_29504()) { // dead: only the game's explosion puffs, and no early return (the method ends where the game's does)
            float f = (field_5974.method_43057() - 0.5F) * 8.0F;
            float g = (field_5974.method_43057() - 0.5F) * 4.0F;
            float h = (field_5974.method_43057() - 0.5F) * 8.0F;
            method_73183().method_8406(class_2398.field_11236, method_23317() + f, method_23318() + 2.0 + g, method_23321() + h, 0.0, 0.0, 0.0);
        } else if (method_73183() instanceof class_3218 world) {
            field_52493.tick(method_23318(), method_36454());
            if (fight == null) {
                class_2881 worldFight = world.method_29198();
                if (worldFight != null && method_5667().equals(worldFight.getDragonUuid())) fight = worldFight;
            }
            class_1521 phase = phaseManager.method_6864();
            phase.method_6855(world);
            if (phaseManager.method_6864() != phase) {
                phase = phaseManager.method_6864();
                phase.method_6855(world);
            }
            class_243 target = phase.method_6851();
            if (target != null) flyTowards(target);
            movePartsAround();
            tickWithEndCrystals(world);
            if (field_6235 == 0) {
                // The game also shifts both wing boxes down 2 blocks.
                method_6825(world, livingNear(world, leftWing.method_5829().method_1009(4.0, 2.0, 4.0)));
                method_6825(world, livingNear(world, rightWing.method_5829().method_1009(4.0, 2.0, 4.0)));
                method_6827(world, livingNear(world, field_7017.method_5829().method_1014(1.0)));
                method_6827(world, livingNear(world, neck.method_5829().method_1014(1.0)));
            }
            if (fight != null) fight.method_12532(this);
        } else {
            field_52493.tick(method_23318(), method_36454());
            phaseManager.method_6864().method_6853();
            movePartsAround();
        }
    }

    private void flyTowards(class_243 target) {
        class_243 d = target.method_1020(method_73189());
        double dist = d.method_1033();
        if (dist < 1.0e-4) {
            method_18800(0, 0, 0);
            return;
        }
        class_243 step = d.method_1021(Math.min(1.0, SPEED / dist));
        method_18799(step);
        method_5814(method_23317() + step.field_1352, method_23318() + step.field_1351, method_23321() + step.field_1350);
        if (Math.abs(d.field_1352) > 1.0e-5 || Math.abs(d.field_1350) > 1.0e-5) {
            method_36456(class_3532.method_15393(180.0F - (float) Math.toDegrees(Math.atan2(d.field_1352, d.field_1350))));
        }
    }

    /** Head and neck ahead, body at the centre, tail behind, wings to the sides. */
    private void movePartsAround() {
        double yaw = Math.toRadians(method_36454());
        double fx = Math.sin(yaw), fz = -Math.cos(yaw);
        movePart(field_7017, fx * 6.5, 1.0, fz * 6.5);
        movePart(neck, fx * 5.5, 0.5, fz * 5.5);
        movePart(body, -fx * 0.5, 0.0, -fz * 0.5);
        movePart(tail1, -fx * 3.0, 0.5, -fz * 3.0);
        movePart(tail2, -fx * 5.0, 0.5, -fz * 5.0);
        movePart(tail3, -fx * 7.0, 0.5, -fz * 7.0);
        movePart(rightWing, -fz * 4.5, 2.0, fx * 4.5);
        movePart(leftWing, fz * 4.5, 2.0, -fx * 4.5);
    }

    private void movePart(class_1508 part, double dx, double dy, double dz) {
        part.field_6014 = part.method_23317();
        part.field_6036 = part.method_23318();
        part.field_5969 = part.method_23321();
        part.method_5814(method_23317() + dx, method_23318() + dy, method_23321() + dz);
    }

    private List<class_1297> livingNear(class_3218 world, class_238 box) {
        List<class_1297> out = new ArrayList<>();
        for (Object o : world.method_8390(class_1309.class, box, e -> e != this)) {
            if (o instanceof class_1309 living && living.method_5805() && !living.method_7325()
                    && !(living instanceof class_1657 p && p.method_68878())) {
                out.add(living);
            }
        }
        return out;
    }

    private void tickWithEndCrystals(class_3218 world) {
        if (field_7024 != null) {
            if (field_7024.method_31481()) {
                field_7024 = null;
            } else if (field_6012 % 10 == 0 && method_6032() < method_6063()) {
                method_6033(method_6032() + 1.0F);
            }
        }
        if (method_59922().method_43048(10) == 0) {
            class_1511 nearest = null;
            double best = Double.MAX_VALUE;
            for (class_1511 crystal : world.method_8390(class_1511.class, method_5829().method_1014(32.0), e -> true)) {
                double sq = crystal.method_5858(this);
                if (sq < best) {
                    best = sq;
                    nearest = crystal;
                }
            }
            field_7024 = nearest;
        }
    }

    /** Pushes the entities away from the body's centre and up. */
    private void method_6825(class_3218 world, List<class_1297> entities) { // launchLivingEntities
        double cx = (body.method_5829().field_1323 + body.method_5829().field_1320) / 2.0;
        double cz = (body.method_5829().field_1321 + body.method_5829().field_1324) / 2.0;
        for (class_1297 entity : entities) {
            if (entity instanceof class_1309 living) {
                double dx = entity.method_23317() - cx;
                double dz = entity.method_23321() - cz;
                double sq = Math.max(dx * dx + dz * dz, 0.1);
                entity.method_5762(dx / sq * 4.0, 0.2, dz / sq * 4.0);
                if (!phaseManager.method_6864().method_6848() && living.method_6117() < entity.field_6012 - 2) {
                    // The game also runs enchantment post-damage effects after each hit, here and
                    // in the bite.
                    living.method_64397(world, method_48923().method_48812(this), 5.0F);
                }
            }
        }
    }

    /** Bites: 10 damage to each. */
    private void method_6827(class_3218 world, List<class_1297> entities) { // damageLivingEntities
        for (class_1297 entity : entities) {
            if (entity instanceof class_1309) entity.method_64397(world, method_48923().method_48812(this), 10.0F);
        }
    }

    // -- damage ----------------------------------------------------------------------------------
    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) { // damage
        return method_6816(world, body, source, amount);
    }

    /**
     * Damage through a part: none while dying; the phase may change it; parts other than the head take a
     * quarter (plus up to 1). Only players or sources without a living attacker hurt the dragon; killed in
     * flight it is held at 1 health and starts dying; hurt by a quarter of its health while perched, it takes off.
     */
    public boolean method_6816(class_3218 world, class_1508 part, class_1282 source, float amount) { // damagePart
        class_1521 phase = phaseManager.method_6864();
        if (phase.method_6849() == class_1527.field_7068) return false;
        amount = phase.method_6852(source, amount);
        if (part != field_7017) amount = amount / 4.0F + Math.min(amount, 1.0F);
        if (amount < 0.01F) return false;
        class_1297 attacker = source.method_5529();
        // The game lets hits through by the always-hurts-ender-dragons damage type tag, not by the
        // attacker being non-living.
        if (attacker instanceof class_1657 || !(attacker instanceof class_1309)) {
            float before = method_6032();
            method_6819(world, source, amount);
            if (method_29504() && !phaseManager.method_6864().method_6848()) {
                method_6033(1.0F);
                phaseManager.method_6863(class_1527.field_7068);
            }
            if (phaseManager.method_6864().method_6848()) {
                damageDuringSitting += before - method_6032();
                if (damageDuringSitting > 0.25F * method_6063()) {
                    damageDuringSitting = 0.0F;
                    phaseManager.method_6863(class_1527.field_7077);
                }
            }
        }
        return true;
    }

    protected void method_6819(class_3218 world, class_1282 source, float amount) { // parentDamage
        super.method_64397(world, source, amount);
    }

    /** The healing crystal blew up: the dragon takes 10 at the head. */
    public void method_6828(class_3218 world, class_1511 crystal, class_2338 pos, class_1282 source) { // crystalDestroyed
        // The game uses an explosion source from the crystal here and also tells the current
        // phase.
        if (crystal == field_7024) {
            method_6816(world, field_7017, source, 10.0F);
            field_7024 = null;
        }
    }

    // -- death -----------------------------------------------------------------------------------
    @Override
    protected void method_6108() { // updatePostDeath
        // Unlike the game, the dying dragon neither rises nor drops experience.
        field_7031++;
        if (method_73183() instanceof class_3218 && field_7031 == 200) {
            if (fight != null) fight.method_12528(this);
            method_5650(class_1297.class_5529.field_26998);
        }
    }

    // -- persistence (nothing of the dragon's own is saved here) ---------------------------------
    @Override
    protected void method_5652(class_11372 view) { super.method_5652(view); } // writeCustomData
    /**
     * The game saves the phase and death ticks above and restores the phase here.
     */
    @Override
    protected void method_5749(class_11368 view) { super.method_5749(view); } // readCustomData
}
