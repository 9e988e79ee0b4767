// Stand-in for Minecraft's entity/boss/dragon/EnderDragonSpawnState (class_2876): only what the mod uses.
// Each stage of a dragon respawn lasts a fixed number of ticks; END makes the dragon.
package net.minecraft;

public enum class_2876 {
    field_13097(100), // START
    field_13094(100), // PREPARING_TO_SUMMON_PILLARS
    field_13095(400), // SUMMONING_PILLARS
    field_13098(100), // SUMMONING_DRAGON
    field_13099(0); // END

    private final int ticks;

    class_2876(int ticks) { this.ticks = ticks; }

    /** How long this stage lasts. */
    public int ticks() { return ticks; }

    /** The stage after this one. */
    public class_2876 next() { return values()[Math.min(ordinal() + 1, values().length - 1)]; }
}
