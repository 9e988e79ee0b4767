// Stand-in for Minecraft's storage/WriteView (class_11372, "ValueOutput"): only what the mod uses.
// MapView keeps the written values in a map and reads them back (codec values are stored as-is, not encoded).
package net.minecraft;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import org.jspecify.annotations.Nullable;

public interface class_11372 {
    void method_71472(String key, boolean value); // putBoolean
    void method_71465(String key, int value); // putInt
    void method_71464(String key, float value); // putFloat
    void method_71466(String key, long value); // putLong
    <T> void method_71468(String key, Codec<T> codec, @Nullable T value); // putNullable

    final class MapView implements class_11372, class_11368 {
        private final Map<String, Object> values;

        public MapView() {
            this(new LinkedHashMap<>());
        }

        public MapView(Map<String, Object> values) {
            this.values = values;
        }

        public Map<String, Object> values() { return values; }

        @Override public void method_71472(String key, boolean value) { values.put(key, value); }
        @Override public void method_71465(String key, int value) { values.put(key, value); }
        @Override public void method_71464(String key, float value) { values.put(key, value); }
        @Override public void method_71466(String key, long value) { values.put(key, value); }

        @Override
        public <T> void method_71468(String key, Codec<T> codec, @Nullable T value) {
            if (value != null) values.put(key, value);
        }

        @Override
        public boolean method_71433(String key, boolean fallback) { return values.get(key) instanceof Boolean b ? b : fallback; }

        @Override
        public int method_71424(String key, int fallback) { return values.get(key) instanceof Number n ? n.intValue() : fallback; }

        @Override
        public float method_71423(String key, float fallback) { return values.get(key) instanceof Number n ? n.floatValue() : fallback; }

        @Override
        public long method_71425(String key, long fallback) { return values.get(key) instanceof Number n ? n.longValue() : fallback; }

        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<T> method_71426(String key, Codec<T> codec) { return Optional.ofNullable((T) values.get(key)); }
    }
}
