// Stand-in for Minecraft's client/particle/ParticleTextureSheet (class_3999): a named particle group key.
package net.minecraft;

public record class_3999(String name) {
    public static final class_3999 field_62622 = new class_3999("SINGLE_QUADS");
}
