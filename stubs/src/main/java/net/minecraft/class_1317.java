// Stand-in for Minecraft's entity/SpawnRestriction (class_1317): per-type spawn location, heightmap and predicate.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1317 {
    private record Entry(class_9168 location, class_2902.class_2903 heightmap, class_4306<?> predicate) {
    }

    private static final Map<class_1299<?>, Entry> RESTRICTIONS = new HashMap<>();

    public static synchronized <T extends class_1308> void method_20637(class_1299<T> type, class_9168 location,
            class_2902.class_2903 heightmap, class_1317.class_4306<T> predicate) { // register
        if (RESTRICTIONS.putIfAbsent(type, new Entry(location, heightmap, predicate)) != null)
            throw new IllegalStateException("Spawn restriction already registered for " + type);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends class_1297> boolean method_20638(class_1299<T> type, class_5425 world,
            class_3730 reason, class_2338 pos, class_5819 random) { // canSpawn
        Entry e = RESTRICTIONS.get(type);
        return e == null || ((class_4306<T>) e.predicate()).test(type, world, reason, pos, random);
    }

    @FunctionalInterface
    public static interface class_4306<T extends class_1297> { // SpawnPredicate
        boolean test(class_1299<T> type, class_5425 world, class_3730 reason, class_2338 pos, class_5819 random);
    }
}
