// Stand-in for Minecraft's registry/SimpleRegistry: the map-backed registry behind class_2378 (not a name the mod
// uses). Every registry made is also listed by key, which is how class_5455 finds registries. A registry with a
// default id (blocks, items, entity types: a DefaultedRegistry in the game) gives that id for unregistered values.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

final class SimpleRegistry<T> implements class_2378<T> {
    static final Map<class_5321<?>, SimpleRegistry<?>> ALL = new ConcurrentHashMap<>();

    private final class_5321<? extends class_2378<T>> key;
    private final class_2960 defaultId;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();

    SimpleRegistry(class_5321<? extends class_2378<T>> key) {
        this(key, null);
    }

    SimpleRegistry(class_5321<? extends class_2378<T>> key, String defaultId) {
        this.key = key;
        this.defaultId = defaultId == null ? null : class_2960.method_60656(defaultId);
        ALL.put(key, this);
    }

    /** The registry with this key, made empty when nothing registered it (dynamic registries: no data packs). */
    @SuppressWarnings("unchecked")
    static synchronized <E> class_2378<E> of(class_5321<? extends class_2378<? extends E>> key) {
        SimpleRegistry<?> registry = ALL.get(key);
        return (class_2378<E>) (registry != null ? registry : new SimpleRegistry<>((class_5321<class_2378<E>>) key));
    }

    synchronized class_6880.class_6883<T> add(class_5321<T> entryKey, T value) {
        class_2960 id = entryKey.method_29177();
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        class_6880.class_6883<T> ref = new class_6880.class_6883<>(entryKey, value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    /** Puts registered values into a tag (what data packs do in the game). */
    @SafeVarargs
    final void tag(class_6862<T> tag, T... values) {
        for (T v : values) {
            class_6880.class_6883<T> ref = byValue.get(v);
            if (ref == null) throw new IllegalStateException("Tagging an unregistered value: " + v);
            ref.tags.add(tag);
        }
    }

    @Override
    public class_5321<? extends class_2378<T>> method_30517() { return key; }

    @Override
    public synchronized class_2960 method_10221(T value) {
        class_6880.class_6883<T> ref = byValue.get(value);
        return ref == null ? defaultId : ref.method_40237().method_29177();
    }

    @Override
    public synchronized Optional<T> method_17966(class_2960 id) {
        return Optional.ofNullable(byId.get(id)).map(class_6880.class_6883::comp_349);
    }

    @Override
    public Optional<T> method_31189(class_5321<T> entryKey) {
        return method_17966(entryKey.method_29177());
    }

    @Override
    public synchronized class_6880<T> method_47983(T value) {
        class_6880.class_6883<T> ref = byValue.get(value);
        return ref != null ? ref : class_6880.method_40223(value);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return byId.values().stream().map(class_6880.class_6883::comp_349).toList().iterator();
    }

    @Override
    public String toString() { return "Registry[" + key.method_29177() + "]"; }
}
