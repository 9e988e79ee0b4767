// Stand-in for Minecraft's entity/attribute/EntityAttributes (class_5134): the attributes the mod uses, as
// direct entries with the game's defaults and ranges.
package net.minecraft;

/**
 * Holds each attribute as a direct, unregistered entry, so these carry no registry key and report
 * no tags, unlike the game's registered attributes.
 */
public class class_5134 {
    public static final class_6880<class_1320> field_23716 = register("max_health", 20.0, 1.0, 1024.0); // MAX_HEALTH
    public static final class_6880<class_1320> field_23717 = register("follow_range", 32.0, 0.0, 2048.0); // FOLLOW_RANGE
    public static final class_6880<class_1320> field_23718 = register("knockback_resistance", 0.0, 0.0, 1.0); // KNOCKBACK_RESISTANCE
    public static final class_6880<class_1320> field_23719 = register("movement_speed", 0.7, 0.0, 1024.0); // MOVEMENT_SPEED
    public static final class_6880<class_1320> field_23720 = register("flying_speed", 0.4, 0.0, 1024.0); // FLYING_SPEED
    public static final class_6880<class_1320> field_23721 = register("attack_damage", 2.0, 0.0, 2048.0); // ATTACK_DAMAGE
    public static final class_6880<class_1320> field_23724 = register("armor", 0.0, 0.0, 30.0); // ARMOR
    public static final class_6880<class_1320> field_23725 = register("armor_toughness", 0.0, 0.0, 20.0); // ARMOR_TOUGHNESS
    public static final class_6880<class_1320> field_45124 = register("max_absorption", 0.0, 0.0, 2048.0); // MAX_ABSORPTION
    public static final class_6880<class_1320> field_47761 = register("step_height", 0.6, 0.0, 10.0); // STEP_HEIGHT
    public static final class_6880<class_1320> field_49079 = register("safe_fall_distance", 3.0, -1024.0, 1024.0); // SAFE_FALL_DISTANCE

    private static class_6880<class_1320> register(String name, double fallback, double min, double max) {
        return class_6880.method_40223(new class_1320("attribute.name." + name, fallback, min, max));
    }
}
