// Stand-in for Minecraft's particle/DustParticleEffect (class_2390): only what the mod uses.
package net.minecraft;

public class class_2390 implements class_2394 {
    /**
     * Colour and scale are dropped here; the game's effect keeps both.
     */
    public class_2390(int color, float scale) {
    }

    @Override
    public class_2396<class_2390> method_10295() { return class_2398.field_11212; } // getType
}
