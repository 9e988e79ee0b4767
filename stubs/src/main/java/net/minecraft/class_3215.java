// Stand-in for Minecraft's server/world/ServerChunkManager (class_3215): keeps the forced chunks. Plain: the
// whole world is in memory, so every chunk counts as loaded.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_3215 extends class_2802 {
    private final Set<Long> forced = new HashSet<>();
    private final class_2794 generator = new class_2794() {};
    private final class_7138 noiseConfig = new class_7138();

    public class_2794 method_12129() { return generator; } // getChunkGenerator
    public class_7138 method_41248() { return noiseConfig; } // getNoiseConfig

    /**
     * Always true in this stub; Minecraft answers only for chunks actually loaded.
     */
    public boolean method_12123(int x, int z) { return true; } // isChunkLoaded

    /** Returns whether the chunk's forced state changed. */
    public boolean method_12124(class_1923 pos, boolean force) { // ? setChunkForced
        long key = (pos.field_9181 & 0xFFFFFFFFL) | (pos.field_9180 & 0xFFFFFFFFL) << 32;
        return force ? forced.add(key) : forced.remove(key);
    }
}
