// Stand-in for Minecraft's client/gui/hud/BossBarHud (class_337): the client's boss bars, drawn in the vanilla
// layout (name above, 182 px bar below); the bar sprites are drawn as plain fills (dark track, white progress).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_337 {
    private final class_310 field_2058; // client
    /** Public in this stand-in so a test can add bars (the game adds them from boss bar packets). */
    public final Map<UUID, class_345> field_2060 = new LinkedHashMap<>(); // bossBars

    public class_337(class_310 client) {
        this.field_2058 = client;
    }

    public void method_1796(class_332 context) { // render
        if (field_2060.isEmpty()) return;
        int width = context.method_51421();
        int y = 12;
        for (class_345 bar : field_2060.values()) {
            method_1799(context, width / 2 - 91, y, bar);
            class_2561 name = bar.method_5414();
            int nameWidth = field_2058.field_1772.method_27525(name);
            context.method_27535(field_2058.field_1772, name, width / 2 - nameWidth / 2, y - field_2058.field_1772.field_2000, -1);
            y += 10 + field_2058.field_1772.field_2000;
            if (y >= context.method_51443() / 3) break;
        }
    }

    private void method_1799(class_332 context, int x, int y, class_1259 bar) { // renderBossBar
        context.method_25294(x, y, x + 182, y + 5, 0xFF2A2A2A);
        int progress = (int) (Math.max(0.0F, Math.min(1.0F, bar.method_5412())) * 182.0F);
        if (progress > 0) context.method_25294(x, y, x + progress, y + 5, 0xFFFFFFFF);
    }

    public void method_1801() { // clear
        field_2060.clear();
    }
}
