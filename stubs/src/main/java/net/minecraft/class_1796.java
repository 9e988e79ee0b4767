// Stand-in for Minecraft's entity/player/ItemCooldownManager (class_1796): cooldowns by group id (an item's
// registry id), counted in ticks by update().
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1796 {
    private record Entry(int start, int end) {
    }

    private final Map<class_2960, Entry> entries = new HashMap<>();
    private int tick;

    /**
     * The game uses a stack's use-cooldown component group when present; this stub always uses the
     * item's registry id.
     */
    private static class_2960 group(class_1799 stack) {
        return class_7923.field_41178.method_10221(stack.method_7909());
    }

    public boolean method_7904(class_1799 stack) { return method_7905(stack, 0f) > 0f; } // isCoolingDown

    public float method_7905(class_1799 stack, float tickDelta) { // getCooldownProgress
        Entry e = stack.method_7960() ? null : entries.get(group(stack));
        if (e == null) return 0f;
        float left = e.end() - (tick + tickDelta);
        return Math.max(0f, Math.min(1f, left / (e.end() - e.start())));
    }

    public void method_62835(class_1799 stack, int duration) { method_7906(group(stack), duration); } // set

    public void method_7906(class_2960 group, int duration) { // set
        if (group != null && duration > 0) entries.put(group, new Entry(tick, tick + duration));
    }

    public void method_7903() { // update
        tick++;
        entries.values().removeIf(e -> e.end() <= tick);
    }
}
