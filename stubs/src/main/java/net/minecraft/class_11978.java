// Stand-in for Minecraft's particle/PowerParticleEffect (class_11978): only what the mod uses. A particle
// effect of a type, as dragon breath is (its power is not kept).
package net.minecraft;

public class class_11978 implements class_2394 {
    private final class_2396<class_11978> type;

    private class_11978(class_2396<class_11978> type) {
        this.type = type;
    }

    public static class_11978 method_74410(class_2396<class_11978> type, float power) { return new class_11978(type); } // create

    @Override
    public class_2396<class_11978> method_10295() { return type; } // getType
}
