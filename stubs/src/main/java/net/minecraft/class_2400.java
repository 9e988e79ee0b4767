// Stand-in for Minecraft's particle/SimpleParticleType (class_2400): only what the mod uses. A type
// without parameters is its own effect.
package net.minecraft;

public class class_2400 extends class_2396<class_2400> implements class_2394 {
    protected class_2400(boolean alwaysSpawn) {
        super(alwaysSpawn);
    }

    @Override
    public class_2400 method_10295() { return this; } // getType
}
