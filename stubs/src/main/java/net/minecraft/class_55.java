// Stand-in for Minecraft's loot/LootPool (class_55): only what the mod uses. A pool is its list of entries
// (one roll).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_55 {
    private final List<class_79> entries;

    private class_55(List<class_79> entries) {
        this.entries = List.copyOf(entries);
    }

    /** One roll: an entry picked at random (all weigh the same here) yields its stacks. */
    void roll(class_5819 random, java.util.function.Consumer<class_1799> out) {
        if (!entries.isEmpty()) entries.get(random.method_43048(entries.size())).generate(random, out);
    }

    public static class_55.class_56 method_347() { return new class_56(); } // builder

    public static class class_56 {
        private final List<class_79> entries = new ArrayList<>();

        public class_55.class_56 method_351(class_79.class_80<?> entry) { entries.add(entry.method_419()); return this; } // with
        public class_55 method_355() { return new class_55(entries); } // build
    }
}
