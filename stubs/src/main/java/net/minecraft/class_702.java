// Stand-in for Minecraft's client/particle/ParticleManager (class_702): keeps the added particles and ticks them,
// dropping dead ones. loadFactories() is its resource load: each particle type's registered factory is built with
// its sprites (one plain sprite per type, named by the type's id); particles reach it only through addParticle.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.particle.v1.FabricSpriteProvider;
import net.fabricmc.fabric.api.client.particle.v1.ParticleFactoryRegistry;

public class class_702 {
    /** Stand-in: the live particles, in the order added. */
    public final List<class_703> particles = new ArrayList<>();

    public void method_3058(class_703 particle) { // addParticle
        particles.add(particle);
    }

    public void method_3057() { // tick
        for (class_703 p : List.copyOf(particles)) p.method_3070();
        particles.removeIf(p -> p.field_3843);
    }

    /** Stand-in for the resource load: builds the factories registered for the particle types. */
    public void loadFactories() {
        for (class_2396<?> type : class_7923.field_41180) {
            class_1058 sprite = new class_1058(class_7923.field_41180.method_10221(type), 0, 1, 0, 1);
            FabricSpriteProvider sprites = new FabricSpriteProvider() {
                @Override
                public class_1058 method_18138(int age, int maxAge) {
                    return sprite;
                }

                @Override
                public class_1058 method_74304() {
                    return sprite;
                }
            };
            ParticleFactoryRegistry.getInstance().create(type, sprites);
        }
    }
}
