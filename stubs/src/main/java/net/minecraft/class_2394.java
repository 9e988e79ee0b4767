// Stand-in for Minecraft's particle/ParticleEffect (class_2394): only what the mod uses.
package net.minecraft;

public interface class_2394 {
    class_2396<?> method_10295(); // getType
}
