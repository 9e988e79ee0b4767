// Stand-in for Minecraft's entity/projectile/ExplosiveProjectileEntity (class_1668): flies straight, speeding up
// by accelerationPower with 0.95 drag, and collides through ProjectileUtil.
package net.minecraft;

public abstract class class_1668 extends class_1676 {
    public double field_51893 = 0.1; // accelerationPower

    protected class_1668(class_1299<? extends class_1668> type, class_1937 world) {
        super(type, world);
    }

    protected class_2394 method_7467() { return class_2398.field_11251; } // getParticleType

    @Override
    public void method_5773() { // tick
        super.method_5773();
        if (method_73183().method_8608()) return;
        class_239 hit = class_1675.method_49997(this, this::method_26958);
        if (hit.method_17783() != class_239.class_240.field_1333) method_59860(hit);
        if (method_31481()) return;
        class_243 v = method_18798();
        method_5814(method_23317() + v.field_1352, method_23318() + v.field_1351, method_23321() + v.field_1350);
        // Drag is always 0.95 here; the game's explosive projectiles slow by 0.8 in water instead.
        method_18799(v.method_1019(v.method_1029().method_1021(field_51893)).method_1021(0.95));
    }
}
