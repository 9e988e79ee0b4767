// Stand-in for Minecraft's entity/ProjectileDeflection (class_9109): what a hit entity does to a projectile.
package net.minecraft;

@FunctionalInterface
public interface class_9109 {
    class_9109 field_48347 = (projectile, hitEntity, random) -> { }; // NONE
    class_9109 field_48348 = (projectile, hitEntity, random) -> { // SIMPLE: bounce back, turned about
        float turn = 170f + random.method_43057() * 20f;
        projectile.method_18799(projectile.method_18798().method_1021(-0.5));
        projectile.method_36456(projectile.method_36454() + turn);
        projectile.field_6037 = true;
    };

    void deflect(class_1676 projectile, class_1297 hitEntity, class_5819 random);
}
