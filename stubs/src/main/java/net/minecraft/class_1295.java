// Stand-in for Minecraft's entity/AreaEffectCloudEntity (class_1295): a lingering cloud with radius, growth,
// wait time, duration, owner and effects (its particle is not kept); every 5 ticks it applies its effects to
// living entities inside it (each at most once a second). Instant damage hits at once; other effects are added
// as instances.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the game, where every instant effect (instant health too) takes hold at once, this stub
 * treats only instant damage that way and adds instant health as a timed instance like any other
 * effect.
 */
public class class_1295 extends class_1297 {
    private final List<class_1293> effects = new ArrayList<>();
    private final Map<class_1297, Integer> affected = new HashMap<>();
    private float radius = 3f;
    private float radiusGrowth;
    private int waitTime = 20;
    private int duration = 600;
    private float potionDurationScale = 1f;
    private class_1309 owner;

    public class_1295(class_1299<? extends class_1295> type, class_1937 world) {
        super(type, world);
        method_5875(true);
    }

    public class_1295(class_1937 world, double x, double y, double z) {
        this(class_1299.field_6083, world);
        method_5814(x, y, z);
    }

    public void method_5603(float radius) { this.radius = radius; } // setRadius
    public void method_5596(float growth) { this.radiusGrowth = growth; } // setRadiusGrowth
    public void method_5595(int ticks) { this.waitTime = ticks; } // setWaitTime
    public void method_5604(int ticks) { this.duration = ticks; } // setDuration
    public void method_66232(float scale) { this.potionDurationScale = scale; } // ? setPotionDurationScale
    public void method_5607(class_1309 owner) { this.owner = owner; } // setOwner
    public void method_5608(class_2394 particle) { } // setParticleType
    public void method_5610(class_1293 effect) { effects.add(effect); } // addEffect

    @Override
    public void method_5773() { // tick
        super.method_5773();
        if (!(method_73183() instanceof class_3218 world)) return;
        if (field_6012 >= waitTime + duration) {
            method_31472();
            return;
        }
        if (field_6012 < waitTime) return;
        radius += radiusGrowth;
        if (radius < 0.5f) {
            method_31472();
            return;
        }
        if (field_6012 % 5 != 0) return;
        affected.values().removeIf(until -> field_6012 >= until);
        double r2 = (double) radius * radius;
        for (class_1309 e : world.method_8390(class_1309.class, method_5829().method_1009(radius, 0, radius), e -> true)) {
            if (affected.containsKey(e) || !e.method_5805()) continue;
            double dx = e.method_23317() - method_23317(), dz = e.method_23321() - method_23321();
            if (dx * dx + dz * dz > r2) continue;
            affected.put(e, field_6012 + 20);
            for (class_1293 fx : effects) {
                if (fx.method_5579() == class_1294.field_5921) {
                    e.method_64397(world, method_48923().method_48815(this, owner), (float) (6 << fx.method_5578()));
                } else {
                    int ticks = Math.max(1, (int) (fx.method_5584() * potionDurationScale));
                    e.method_37222(new class_1293(fx.method_5579(), ticks, fx.method_5578(), fx.method_5591(),
                            fx.method_5581(), true), this);
                }
            }
        }
    }
}
