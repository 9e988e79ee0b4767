// Stand-in for Minecraft's client/particle/ParticleFactory (class_707): makes a particle from its options.
package net.minecraft;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface class_707<T extends class_2394> {
    @Nullable class_703 method_3090(T parameters, class_638 world, double x, double y, double z,
            double velocityX, double velocityY, double velocityZ, class_5819 random); // createParticle
}
