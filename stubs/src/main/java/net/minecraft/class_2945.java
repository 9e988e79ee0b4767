// Stand-in for Minecraft's entity/data/DataTracker (class_2945): stores one value per TrackedData id, the set
// of ids fixed by the Builder that initDataTracker fills. Ids are handed out per entity class as in the game.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2945 {
    private static final Map<Class<?>, Integer> CLASS_TO_LAST_ID = new HashMap<>();
    private final Map<Integer, Object> values;

    private class_2945(Map<Integer, Object> values) {
        this.values = values;
    }

    public static <T> class_2940<T> method_12791(Class<?> entityClass, class_2941<T> handler) { // registerData
        synchronized (CLASS_TO_LAST_ID) {
            int id = 0;
            if (CLASS_TO_LAST_ID.containsKey(entityClass)) {
                id = CLASS_TO_LAST_ID.get(entityClass) + 1;
            } else {
                for (Class<?> c = entityClass.getSuperclass(); c != null; c = c.getSuperclass()) {
                    if (CLASS_TO_LAST_ID.containsKey(c)) {
                        id = CLASS_TO_LAST_ID.get(c) + 1;
                        break;
                    }
                }
            }
            // No upper bound is placed on the id here, while the game's registerData throws once
            // an id passes its fixed maximum.
            CLASS_TO_LAST_ID.put(entityClass, id);
            return new class_2940<>(id, handler);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> data) { // get
        if (!values.containsKey(data.method_12713()))
            throw new IllegalArgumentException("Tracked data " + data.method_12713() + " was not registered");
        return (T) values.get(data.method_12713());
    }

    /**
     * Unlike the game, this set does not check whether the value changed, sets no dirty flag and
     * does not call the entity's onTrackedDataSet.
     */
    public <T> void method_12778(class_2940<T> data, T value) { // set
        if (!values.containsKey(data.method_12713()))
            throw new IllegalArgumentException("Tracked data " + data.method_12713() + " was not registered");
        values.put(data.method_12713(), data.method_12712().method_12714(value));
    }

    public static class class_9222 { // Builder
        private final Object entity;
        private final Map<Integer, Object> values = new HashMap<>();

        public class_9222(Object entity) {
            this.entity = entity;
        }

        public <T> class_9222 method_56912(class_2940<T> data, T value) { // add
            if (values.containsKey(data.method_12713()))
                throw new IllegalArgumentException("Duplicate tracked data id " + data.method_12713() + " for "
                        + entity.getClass().getName());
            values.put(data.method_12713(), value);
            return this;
        }

        /**
         * The game's build throws when an id registered for the entity's class was never added;
         * here such ids are simply absent, and get and set reject them.
         */
        public class_2945 method_56914() { // build
            return new class_2945(new HashMap<>(values));
        }
    }
}
