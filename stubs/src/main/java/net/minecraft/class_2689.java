// Stand-in for Minecraft's state/StateManager (class_2689): builds every combination of the owner's property
// values as a state; the first is the default.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_2689<O, S extends class_2688<O, S>> {
    private final List<S> states;

    private class_2689(O owner, List<class_2769<?>> properties, Factory<O, S> factory) {
        List<Map<class_2769<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (class_2769<?> p : properties) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.values()) {
                    Map<class_2769<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        Map<Map<class_2769<?>, Comparable<?>>, S> table = new HashMap<>();
        List<S> all = new ArrayList<>();
        for (Map<class_2769<?>, Comparable<?>> c : combos) {
            S state = factory.create(owner, Collections.unmodifiableMap(c));
            table.put(c, state);
            all.add(state);
        }
        for (S s : all) s.table = table;
        this.states = List.copyOf(all);
    }

    public S method_11664() { return states.get(0); } // getDefaultState

    public interface Factory<O, S> {
        S create(O owner, Map<class_2769<?>, Comparable<?>> entries);
    }

    public static class class_2690<O, S extends class_2688<O, S>> { // Builder
        private final O owner;
        private final Map<String, class_2769<?>> properties = new LinkedHashMap<>();

        public class_2690(O owner) {
            this.owner = owner;
        }

        public class_2689.class_2690<O, S> method_11667(class_2769<?>... added) { // add
            for (class_2769<?> p : added) {
                if (properties.containsKey(p.name())) throw new IllegalArgumentException(owner + " has duplicate property: " + p.name());
                properties.put(p.name(), p);
            }
            return this;
        }

        /**
         * Unlike the game, this build accepts any property name and properties with fewer than two
         * values, and it keeps properties in the order they were added, where the game sorts them
         * by name.
         */
        public class_2689<O, S> build(Factory<O, S> factory) {
            return new class_2689<>(owner, List.copyOf(properties.values()), factory);
        }
    }
}
