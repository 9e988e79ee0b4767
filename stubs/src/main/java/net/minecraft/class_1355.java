// Stand-in for Minecraft's entity/ai/goal/GoalSelector (class_1355): goals by priority; each tick stops goals
// that may not continue, starts goals that can start, and ticks the running ones (no control-flag conflicts).
package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class class_1355 {
    private static final class Entry {
        final int priority;
        final class_1352 goal;
        boolean running;

        Entry(int priority, class_1352 goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    private final List<Entry> goals = new ArrayList<>();

    public void method_6277(int priority, class_1352 goal) { // add
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(e -> e.priority));
    }

    /**
     * One pass stops, starts and ticks each goal, while the game uses separate passes.
     */
    public void method_19048() { // tick
        for (Entry e : goals) {
            if (e.running && !e.goal.method_6266()) {
                e.goal.method_6270();
                e.running = false;
            } else if (!e.running && e.goal.method_6264()) {
                e.goal.method_6269();
                e.running = true;
            }
            if (e.running) e.goal.method_6268();
        }
    }
}
