// Stand-in for Minecraft's registry/Registry (class_2378): ids, keys and entries of registered values, with tag
// membership. The one implementation is the plain map-backed SimpleRegistry below.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Optional;

public interface class_2378<T> extends Iterable<T> {
    class_5321<? extends class_2378<T>> method_30517(); // getKey

    class_2960 method_10221(T value); // getId (when not registered: null, or the default id of a defaulted registry)

    Optional<T> method_17966(class_2960 id); // getOptionalValue

    Optional<T> method_31189(class_5321<T> key); // getOptionalValue

    class_6880<T> method_47983(T value); // getEntry (a direct entry when not registered)

    default Codec<T> method_39673() { // getCodec: values by id
        return Codec.STRING.comapFlatMap(s -> {
            class_2960 id = class_2960.method_60654(s);
            return method_17966(id).map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + method_30517() + ": " + id));
        }, v -> String.valueOf(method_10221(v)));
    }

    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) { // register
        return method_39197(registry, class_5321.method_29179(registry.method_30517(), id), entry);
    }

    static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T entry) { // register
        ((SimpleRegistry<V>) registry).add(key, entry);
        return entry;
    }

    static <T> class_6880.class_6883<T> method_47985(class_2378<T> registry, class_2960 id, T entry) { // registerReference
        return ((SimpleRegistry<T>) registry).add(class_5321.method_29179(registry.method_30517(), id), entry);
    }
}
