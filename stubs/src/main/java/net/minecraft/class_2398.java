// Stand-in for Minecraft's particle/ParticleTypes (class_2398): only what the mod uses. Each type is
// registered under its vanilla id.
package net.minecraft;

/**
 * Creates and registers each type when the class loads. The four parameterized types share one
 * subclass built from a single boolean, while the game builds each of them with codecs for its
 * options.
 */
public class class_2398 {
    public static final class_2400 field_11203 = register("poof", new class_2400(false)); // POOF
    public static final class_2400 field_38002 = register("sculk_soul", new class_2400(false)); // SCULK_SOUL
    public static final class_2400 field_18304 = register("falling_lava", new class_2400(false)); // FALLING_LAVA
    public static final class_2400 field_11214 = register("portal", new class_2400(false)); // PORTAL
    public static final class_2400 field_11251 = register("smoke", new class_2400(false)); // SMOKE
    public static final class_2400 field_23190 = register("reverse_portal", new class_2400(false)); // REVERSE_PORTAL
    public static final class_2400 field_11236 = register("explosion", new class_2400(false)); // EXPLOSION
    public static final class_2400 field_20536 = register("landing_honey", new class_2400(false)); // LANDING_HONEY
    public static final class_2400 field_23956 = register("white_ash", new class_2400(false)); // WHITE_ASH
    public static final class_2400 field_11240 = register("flame", new class_2400(false)); // FLAME
    public static final class_2400 field_28803 = register("spore_blossom_air", new class_2400(false)); // SPORE_BLOSSOM_AIR
    public static final class_2400 field_11209 = register("damage_indicator", new class_2400(false)); // DAMAGE_INDICATOR
    public static final class_2400 field_11202 = register("splash", new class_2400(false)); // SPLASH
    public static final class_2400 field_11215 = register("enchant", new class_2400(false)); // ENCHANT
    public static final class_2400 field_11241 = register("bubble_pop", new class_2400(false)); // BUBBLE_POP
    public static final class_2400 field_11220 = register("totem_of_undying", new class_2400(false)); // TOTEM_OF_UNDYING
    public static final class_2400 field_11219 = register("mycelium", new class_2400(false)); // MYCELIUM
    public static final class_2400 field_11207 = register("end_rod", new class_2400(false)); // END_ROD
    public static final class_2400 field_22249 = register("warped_spore", new class_2400(false)); // WARPED_SPORE
    public static final class_2400 field_11227 = register("sweep_attack", new class_2400(false)); // SWEEP_ATTACK
    public static final class_2400 field_11211 = register("happy_villager", new class_2400(false)); // HAPPY_VILLAGER
    public static final class_2400 field_11208 = register("enchanted_hit", new class_2400(false)); // ENCHANTED_HIT
    public static final class_2400 field_29642 = register("wax_on", new class_2400(false)); // WAX_ON
    public static final class_2400 field_11239 = register("lava", new class_2400(false)); // LAVA
    public static final class_2400 field_11234 = register("sneeze", new class_2400(false)); // SNEEZE
    public static final class_2400 field_28013 = register("snowflake", new class_2400(false)); // SNOWFLAKE
    public static final class_2400 field_11204 = register("cloud", new class_2400(false)); // CLOUD
    public static final class_2400 field_43379 = register("cherry_leaves", new class_2400(false)); // CHERRY_LEAVES
    public static final class_2400 field_11237 = register("large_smoke", new class_2400(false)); // LARGE_SMOKE
    public static final class_2400 field_11230 = register("item_snowball", new class_2400(false)); // ITEM_SNOWBALL
    public static final class_2400 field_11248 = register("firework", new class_2400(false)); // FIREWORK
    public static final class_2400 field_22246 = register("soul_fire_flame", new class_2400(false)); // SOUL_FIRE_FLAME
    public static final class_2400 field_11233 = register("squid_ink", new class_2400(false)); // SQUID_INK
    public static final class_2400 field_23114 = register("soul", new class_2400(false)); // SOUL
    public static final class_2400 field_11205 = register("crit", new class_2400(false)); // CRIT
    public static final class_2396<class_2388> field_11217 = register("block", new Parameterized<>()); // BLOCK
    public static final class_2396<class_2390> field_11212 = register("dust", new Parameterized<>()); // DUST
    public static final class_2396<class_9381> field_11226 = register("entity_effect", new Parameterized<>()); // ENTITY_EFFECT
    public static final class_2396<class_11978> field_11216 = register("dragon_breath", new Parameterized<>()); // DRAGON_BREATH

    private static final class Parameterized<T extends class_2394> extends class_2396<T> {
        Parameterized() { super(false); }
    }

    private static <T extends class_2396<?>> T register(String name, T type) {
        class_2378.method_10230(class_7923.field_41180, class_2960.method_60656(name), type);
        return type;
    }
}
