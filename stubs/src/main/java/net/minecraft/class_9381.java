// Stand-in for Minecraft's particle/EntityEffectParticleEffect (class_9381): only what the mod uses.
package net.minecraft;

public class class_9381 implements class_2394 {
    private final class_2396<class_9381> type;

    private class_9381(class_2396<class_9381> type) {
        this.type = type;
    }

    public static class_9381 method_58256(class_2396<class_9381> type, int color) { return new class_9381(type); } // create

    @Override
    public class_2396<class_9381> method_10295() { return type; } // getType
}
