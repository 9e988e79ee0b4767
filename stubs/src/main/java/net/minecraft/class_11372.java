// Stand-in for Minecraft's storage/WriteView (class_11372, "ValueOutput"): only what the mod uses (nothing saves
// here, so there is no implementation).
package net.minecraft;

import com.mojang.serialization.Codec;
import org.jspecify.annotations.Nullable;

public interface class_11372 {
    void method_71472(String key, boolean value); // putBoolean
    void method_71465(String key, int value); // putInt
    void method_71464(String key, float value); // putFloat
    void method_71466(String key, long value); // putLong
    <T> void method_71468(String key, Codec<T> codec, @Nullable T value); // putNullable
}
