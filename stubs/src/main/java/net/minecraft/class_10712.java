// Stand-in for Minecraft's component/type/TooltipDisplayComponent (class_10712): only what the mod uses.
package net.minecraft;

public final class class_10712 {
    public static final class_10712 field_56318 = new class_10712(); // DEFAULT
}
