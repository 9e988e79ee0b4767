// Stand-in for Minecraft's particle/ParticleType (class_2396): only what the mod uses (a registry entry; the
// always-spawn flag and codecs are not kept).
package net.minecraft;

public abstract class class_2396<T extends class_2394> {
    protected class_2396(boolean alwaysSpawn) {
    }
}
