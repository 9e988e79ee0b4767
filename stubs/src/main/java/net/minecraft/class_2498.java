// Stand-in for Minecraft's sound/BlockSoundGroup (class_2498): a block's sound group by name (its sounds, volume
// and pitch are not modelled).
package net.minecraft;

public class class_2498 {
    public static final class_2498 field_11544 = new class_2498("stone"); // STONE
    public static final class_2498 field_11537 = new class_2498("glass"); // GLASS
    public static final class_2498 field_17734 = new class_2498("lantern"); // LANTERN
    public static final class_2498 field_29034 = new class_2498("deepslate_bricks"); // DEEPSLATE_BRICKS

    private final String name;

    private class_2498(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "BlockSoundGroup{" + name + "}"; }
}
