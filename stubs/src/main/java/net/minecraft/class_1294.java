// Stand-in for Minecraft's entity/effect/StatusEffects (class_1294): the effects the mod uses, registered
// in the status effect registry.
package net.minecraft;

public class class_1294 {
    public static final class_6880<class_1291> field_5904 = register("speed", class_4081.field_18271); // SPEED
    public static final class_6880<class_1291> field_5909 = register("slowness", class_4081.field_18272); // SLOWNESS
    public static final class_6880<class_1291> field_5910 = register("strength", class_4081.field_18271); // STRENGTH
    public static final class_6880<class_1291> field_5921 = register("instant_damage", class_4081.field_18272); // INSTANT_DAMAGE
    public static final class_6880<class_1291> field_5913 = register("jump_boost", class_4081.field_18271); // JUMP_BOOST
    public static final class_6880<class_1291> field_5916 = register("nausea", class_4081.field_18272); // NAUSEA
    public static final class_6880<class_1291> field_5924 = register("regeneration", class_4081.field_18271); // REGENERATION
    public static final class_6880<class_1291> field_5907 = register("resistance", class_4081.field_18271); // RESISTANCE
    public static final class_6880<class_1291> field_5918 = register("fire_resistance", class_4081.field_18271); // FIRE_RESISTANCE
    public static final class_6880<class_1291> field_5923 = register("water_breathing", class_4081.field_18271); // WATER_BREATHING
    public static final class_6880<class_1291> field_5905 = register("invisibility", class_4081.field_18271); // INVISIBILITY
    public static final class_6880<class_1291> field_5919 = register("blindness", class_4081.field_18272); // BLINDNESS
    public static final class_6880<class_1291> field_5925 = register("night_vision", class_4081.field_18271); // NIGHT_VISION
    public static final class_6880<class_1291> field_5903 = register("hunger", class_4081.field_18272); // HUNGER
    public static final class_6880<class_1291> field_5911 = register("weakness", class_4081.field_18272); // WEAKNESS
    public static final class_6880<class_1291> field_5899 = register("poison", class_4081.field_18272); // POISON
    public static final class_6880<class_1291> field_5920 = register("wither", class_4081.field_18272); // WITHER
    public static final class_6880<class_1291> field_5898 = register("absorption", class_4081.field_18271); // ABSORPTION
    public static final class_6880<class_1291> field_5912 = register("glowing", class_4081.field_18273); // GLOWING
    public static final class_6880<class_1291> field_5902 = register("levitation", class_4081.field_18272); // LEVITATION
    public static final class_6880<class_1291> field_5906 = register("slow_falling", class_4081.field_18271); // SLOW_FALLING
    public static final class_6880<class_1291> field_38092 = register("darkness", class_4081.field_18272); // DARKNESS

    private static class_6880<class_1291> register(String id, class_4081 category) {
        // Each effect is built from its category alone; the game's effects also carry a colour,
        // and several (speed, slowness, strength and others) add attribute modifiers, none of
        // which this stub adds.
        return class_2378.method_47985(class_7923.field_41174, class_2960.method_60656(id), new class_1291(category));
    }
}
