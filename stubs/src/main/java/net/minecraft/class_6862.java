// Stand-in for Minecraft's registry/tag/TagKey (class_6862): a (registry, id) pair naming a tag; the registry
// answers which entries are in it.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_6862<T> {
    private static final Map<String, class_6862<?>> INTERNED = new ConcurrentHashMap<>();
    private final class_5321<? extends class_2378<T>> registry;
    private final class_2960 id;

    private class_6862(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        this.registry = registry;
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) { // of
        return (class_6862<T>) INTERNED.computeIfAbsent(registry.method_29177() + "#" + id, k -> new class_6862<>(registry, id));
    }

    @Override
    public String toString() { return "TagKey[" + registry.method_29177() + " / " + id + "]"; }
}
