// Stand-in for Minecraft's entity/data/TrackedDataHandler (class_2941): only the copy step (no network codec).
package net.minecraft;

public interface class_2941<T> {
    default T method_12714(T value) { return value; } // copy
}
