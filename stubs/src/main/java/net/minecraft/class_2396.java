// Stand-in for Minecraft's particle/ParticleType (class_2396): only what the mod uses.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public abstract class class_2396<T extends class_2394> {
    private final boolean alwaysSpawn;

    protected class_2396(boolean alwaysSpawn) {
        this.alwaysSpawn = alwaysSpawn;
    }

    public boolean method_10299() { return alwaysSpawn; } // shouldAlwaysSpawn
    public abstract MapCodec<T> method_29138(); // getCodec
    public abstract class_9139<? super class_9129, T> method_56179(); // getPacketCodec
}
