// Stand-in for Minecraft's client/option/SimpleOption (class_7172): a key and a value.
package net.minecraft;

public final class class_7172<T> {
    private final String key;
    private final T value;

    public class_7172(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public T method_41753() { // getValue
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
