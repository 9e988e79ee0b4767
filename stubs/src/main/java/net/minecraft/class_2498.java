// Stand-in for Minecraft's sound/BlockSoundGroup (class_2498): volume and pitch of a block's sounds (the sounds
// themselves are not modelled).
package net.minecraft;

public class class_2498 {
    public static final class_2498 field_11544 = new class_2498("stone", 1.0F, 1.0F); // STONE
    public static final class_2498 field_11537 = new class_2498("glass", 1.0F, 1.0F); // GLASS
    public static final class_2498 field_17734 = new class_2498("lantern", 1.0F, 1.0F); // LANTERN
    public static final class_2498 field_29034 = new class_2498("deepslate_bricks", 1.0F, 1.0F); // DEEPSLATE_BRICKS

    private final String name;
    private final float volume;
    private final float pitch;

    private class_2498(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }

    @Override
    public String toString() { return "BlockSoundGroup{" + name + "}"; }
}
