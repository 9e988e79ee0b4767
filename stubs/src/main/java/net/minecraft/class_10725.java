// Stand-in for Minecraft's client/texture/AtlasIds (class_10725): only what the mod uses.
package net.minecraft;

public class class_10725 {
    public static final class_2960 field_56385 = class_2960.method_60656("gui"); // GUI atlas
}
