// Stand-in for Minecraft's registry/RegistryKey (class_5321): a (registry id, value id) pair, interned so
// equal keys are the same object.
package net.minecraft;

import com.mojang.serialization.Codec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Interns each key by the text of both ids, so equal ids give the same object.
 */
public final class class_5321<T> {
    private static final class_2960 ROOT = class_2960.method_60656("root");
    private static final Map<String, class_5321<?>> INTERNED = new ConcurrentHashMap<>();
    private final class_2960 registry;
    private final class_2960 value;

    private class_5321(class_2960 registry, class_2960 value) {
        this.registry = registry;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    private static <T> class_5321<T> of(class_2960 registry, class_2960 value) {
        return (class_5321<T>) INTERNED.computeIfAbsent(registry + " / " + value, k -> new class_5321<>(registry, value));
    }

    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 value) { // of
        return of(registry.value, value);
    }

    public static <T> class_5321<class_2378<T>> method_29180(class_2960 registry) { // ofRegistry
        return of(ROOT, registry);
    }

    public static <T> Codec<class_5321<T>> method_39154(class_5321<? extends class_2378<T>> registry) { // createCodec
        return Codec.STRING.xmap(s -> method_29179(registry, class_2960.method_60654(s)), k -> k.value.toString());
    }

    public class_2960 method_29177() { return value; } // getValue

    @Override
    public String toString() { return "ResourceKey[" + registry + " / " + value + "]"; }
}
