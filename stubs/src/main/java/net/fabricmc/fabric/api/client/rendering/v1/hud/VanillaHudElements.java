// Stand-in for Fabric API's client/rendering/v1/hud/VanillaHudElements: ids of vanilla HUD layers.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.class_2960;

public final class VanillaHudElements {
    private VanillaHudElements() {
    }

    public static final class_2960 HOTBAR = class_2960.method_60656("hotbar");
    public static final class_2960 BOSS_BAR = class_2960.method_60656("boss_bar");
}
