// Stand-in for Minecraft's entity/projectile/DragonFireballEntity (class_1670): only what the mod uses. On
// impact it leaves a dragon breath cloud (radius 3 growing to 7 over 600 ticks, instant damage) and goes.
package net.minecraft;


public class class_1670 extends class_1668 {
    public class_1670(class_1299<? extends class_1670> type, class_1937 world) {
        super(type, world);
    }

    public class_1670(class_1937 world, class_1309 owner, class_243 velocity) {
        this(class_1299.field_6129, world);
        method_7432(owner);
        method_5808(owner.method_23317(), owner.method_23318(), owner.method_23321(), owner.method_36454(), owner.method_36455());
        method_18799(velocity.method_1029().method_1021(field_51893));
    }

    @Override
    protected void method_7488(class_239 hit) { // onCollision
        super.method_7488(hit);
        if (hit instanceof class_3966 entityHit && entityHit.method_17782() == method_24921()) return;
        if (!(method_73183() instanceof class_3218 world)) return;
        class_1295 cloud = new class_1295(world, method_23317(), method_23318(), method_23321());
        if (method_24921() instanceof class_1309 owner) cloud.method_5607(owner);
        cloud.method_5608(class_11978.method_74410(class_2398.field_11216, 1.0F));
        cloud.method_5603(3.0F);
        cloud.method_5604(600);
        cloud.method_5596((7.0F - 3.0F) / 600.0F);
        cloud.method_5610(new class_1293(class_1294.field_5921, 1, 1));
        for (class_1309 living : world.method_8390(class_1309.class, method_5829().method_1009(4.0, 2.0, 4.0), e -> true)) {
            if (method_5858(living) < 16.0) {
                cloud.method_5814(living.method_23317(), living.method_23318(), living.method_23321());
                break;
            }
        }
        method_73183().method_20290(2006, method_24515(), 1); // through the World, as the game calls it
        world.method_8649(cloud);
        method_31472();
    }

    @Override
    protected class_2394 method_7467() { // getParticleType
        return class_11978.method_74410(class_2398.field_11216, 1.0F);
    }
}
