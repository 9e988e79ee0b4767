// Stand-in for Minecraft's registry/entry/RegistryEntry (class_6880): a holder of a value; a Reference is a
// registered entry with its key and the tags it is in.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public interface class_6880<T> {
    T comp_349(); // value

    default boolean method_40220(class_6862<T> tag) { return false; } // isIn

    static <T> class_6880<T> method_40223(T value) { return () -> value; } // of (a direct, unregistered entry)

    final class class_6883<T> implements class_6880<T> { // Reference
        private final class_5321<T> key;
        private final T value;
        final Set<class_6862<T>> tags = new HashSet<>();

        class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T comp_349() { return value; }

        public class_5321<T> method_40237() { return key; } // registryKey

        @Override
        public boolean method_40220(class_6862<T> tag) { return tags.contains(tag); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
