// Stand-in for Minecraft's client/render/entity/state/EntityRenderState (class_10017): only what the mod uses.
// GeckoLib mixes GeoRenderState into it in the real game; here it is implemented directly.
package net.minecraft;

import software.bernie.geckolib.renderer.base.GeoRenderState;

public class class_10017 implements GeoRenderState {
    public int field_61820 = class_765.method_23687(15, 15); // light
}
