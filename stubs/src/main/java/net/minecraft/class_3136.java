// Stand-in for Minecraft's world/gen/feature/EndSpikeFeatureConfig (class_3136): only what the mod uses.
// Whether the crystals are invulnerable and where their beams point.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public class class_3136 implements class_3037 {
    public static final Codec<class_3136> field_24911 = Codec.of( // CODEC (the settings are not written)
            c -> DataResult.error(() -> "end spike config codec not modelled"),
            o -> DataResult.error(() -> "end spike config codec not modelled"));

    private final boolean crystalInvulnerable;
    private final class_2338 crystalBeamTarget;

    public class_3136(boolean crystalInvulnerable, class_2338 crystalBeamTarget) {
        this.crystalInvulnerable = crystalInvulnerable;
        this.crystalBeamTarget = crystalBeamTarget;
    }

    public boolean method_13962() { return crystalInvulnerable; } // isCrystalInvulnerable
    public class_2338 method_13961() { return crystalBeamTarget; } // getPos
}
