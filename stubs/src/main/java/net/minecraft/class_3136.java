// Stand-in for Minecraft's world/gen/feature/EndSpikeFeatureConfig (class_3136): only what the mod uses.
// Whether the crystals are invulnerable and where their beams point.
package net.minecraft;

public class class_3136 implements class_3037 {
    private final boolean crystalInvulnerable;
    private final class_2338 crystalBeamTarget;

    public class_3136(boolean crystalInvulnerable, class_2338 crystalBeamTarget) {
        this.crystalInvulnerable = crystalInvulnerable;
        this.crystalBeamTarget = crystalBeamTarget;
    }

    public boolean method_13962() { return crystalInvulnerable; } // isCrystalInvulnerable
    public class_2338 method_13961() { return crystalBeamTarget; } // getPos
}
