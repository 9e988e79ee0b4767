// Stand-in for Minecraft's util/Uuids (class_4844): only what the mod uses.
// The UUID codec uses the UUID's string form instead of the game's int array.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.UUID;

public final class class_4844 {
    public static final Codec<UUID> field_25122 = Codec.STRING.comapFlatMap(s -> { // INT_STREAM_CODEC
        try {
            return DataResult.success(UUID.fromString(s));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Invalid UUID " + s + ": " + e.getMessage());
        }
    }, UUID::toString);

    private class_4844() {
    }
}
