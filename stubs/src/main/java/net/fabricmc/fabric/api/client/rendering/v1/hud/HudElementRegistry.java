// Stand-in for Fabric API's client/rendering/v1/hud/HudElementRegistry: HUD elements by id, in draw order.
// The vanilla layers are placeholders that draw nothing, except the boss bar layer, which draws the client's
// BossBarHud; render() draws all in order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
    private static final List<class_2960> ORDER = new ArrayList<>(List.of(VanillaHudElements.HOTBAR,
        VanillaHudElements.BOSS_BAR));
    private static final Map<class_2960, HudElement> ELEMENTS = new LinkedHashMap<>(Map.of(VanillaHudElements.BOSS_BAR,
        (context, tickCounter) -> class_310.method_1551().field_1705.method_1740().method_1796(context)));

    private HudElementRegistry() {
    }

    public static synchronized void addLast(class_2960 id, HudElement element) {
        add(ORDER.size(), id, element);
    }

    public static synchronized void attachElementAfter(class_2960 afterThis, class_2960 id, HudElement element) {
        int at = ORDER.indexOf(afterThis);
        if (at < 0) throw new IllegalArgumentException("No HUD element with id " + afterThis);
        add(at + 1, id, element);
    }

    private static void add(int index, class_2960 id, HudElement element) {
        if (ORDER.contains(id)) throw new IllegalArgumentException("HUD element " + id + " is already registered");
        ORDER.add(index, id);
        ELEMENTS.put(id, element);
    }

    /** Stand-in: draws every registered element in order. */
    public static void render(class_332 context, class_9779 tickCounter) {
        List<HudElement> elements;
        synchronized (HudElementRegistry.class) {
            elements = new ArrayList<>();
            for (class_2960 id : ORDER) {
                HudElement e = ELEMENTS.get(id);
                if (e != null) elements.add(e);
            }
        }
        for (HudElement e : elements) e.render(context, tickCounter);
    }
}
