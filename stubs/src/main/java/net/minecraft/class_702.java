// Stand-in for Minecraft's client/particle/ParticleManager (class_702): keeps the added particles and ticks them,
// dropping dead ones.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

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
}
