// Stand-in for Minecraft's storage/ReadView (class_11368, "ValueInput"): only what the mod uses.
// Typed reads from saved data (nothing loads here, so there is no implementation).
package net.minecraft;

import com.mojang.serialization.Codec;
import java.util.Optional;

public interface class_11368 {
    boolean method_71433(String key, boolean fallback); // getBoolean
    int method_71424(String key, int fallback); // getInt
    float method_71423(String key, float fallback); // getFloat
    long method_71425(String key, long fallback); // getLong
    <T> Optional<T> method_71426(String key, Codec<T> codec); // read
}
