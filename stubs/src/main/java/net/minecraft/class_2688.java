// Stand-in for Minecraft's state/State (class_2688): an owner with one value per property. States are made all
// at once by the StateManager, so with() returns the one existing state for the new values.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class class_2688<O, S> {
    protected final O owner;
    private final Map<class_2769<?>, Comparable<?>> entries;
    Map<Map<class_2769<?>, Comparable<?>>, S> table; // every state of the owner, by its values

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> entries) {
        this.owner = owner;
        this.entries = entries;
    }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) { // get
        Comparable<?> value = entries.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.type().cast(value);
    }

    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) { // with
        Comparable<?> old = entries.get(property);
        if (old == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.values().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(entries);
        changed.put(property, value);
        return table.get(changed);
    }

    public boolean method_28498(class_2769<?> property) { return entries.containsKey(property); } // contains

    @Override
    public String toString() {
        if (entries.isEmpty()) return String.valueOf(owner);
        return owner + entries.entrySet().stream().map(e -> e.getKey().name() + "=" + e.getValue())
                .collect(Collectors.joining(",", "[", "]"));
    }
}
