// Stand-in for Minecraft's client/gui/hud/ClientBossBar (class_345): a boss bar as the client knows it.
package net.minecraft;

import java.util.UUID;

public class class_345 extends class_1259 {
    public class_345(UUID uuid, class_2561 name, float percent, class_1259.class_1260 color,
            class_1259.class_1261 style, boolean darkenSky, boolean dragonMusic, boolean thickenFog) {
        super(uuid, name, color, style);
        method_5408(percent);
        method_5406(darkenSky);
        method_5410(dragonMusic);
        method_5411(thickenFog);
    }
}
