// Stand-in for Minecraft's item/Item (class_1792): only what the mod uses. Settings keep max count/damage,
// rarity, components and the registry key; the translation key is made from the key's id.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class class_1792 implements class_1935 {
    final int maxCount;
    final int maxDamage;
    final class_1814 rarity;
    final boolean fireproof;
    final int enchantability;
    final class_6862<class_1792> repairTag;
    final Map<class_9331<?>, Object> components;
    final class_5321<class_1792> registryKey;
    final class_1299<?> spawnEggType;
    private final String translationKey;

    public class_1792(class_1792.class_1793 settings) {
        this.maxCount = settings.maxCount;
        this.maxDamage = settings.maxDamage;
        this.rarity = settings.rarity;
        this.fireproof = settings.fireproof;
        this.enchantability = settings.enchantability;
        this.repairTag = settings.repairTag;
        this.components = new LinkedHashMap<>(settings.components);
        this.registryKey = settings.registryKey;
        this.spawnEggType = settings.spawnEggType;
        if (settings.registryKey == null) {
            this.translationKey = null;
        } else {
            class_2960 id = settings.registryKey.method_29177();
            String prefix = settings.blockPrefixed ? "block." : "item.";
            this.translationKey = prefix + id.method_12836() + "." + id.method_12832().replace('/', '.');
        }
    }

    @Override
    public class_1792 method_8389() { return this; } // asItem

    public String method_7876() { return translationKey; } // getTranslationKey

    public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) { return class_1269.field_5811; } // use
    public boolean method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) { return false; } // onStoppedUsing
    public void method_7852(class_1937 world, class_1309 user, class_1799 stack, int remainingUseTicks) { } // usageTick
    public class_1839 method_7853(class_1799 stack) { return class_1839.field_8952; } // getUseAction
    public void method_7873(class_1799 stack, class_1309 target, class_1309 attacker) { } // postHit
    public int method_7881(class_1799 stack, class_1309 user) { return 0; } // getMaxUseTime
    public void method_67187(class_1799 stack, class_1792.class_9635 context, class_10712 display,
            Consumer<class_2561> textConsumer, class_1836 type) { } // appendTooltip

    @Override
    public String toString() {
        return registryKey == null ? "item" : registryKey.method_29177().toString();
    }

    public static class class_1793 {
        int maxCount = 64;
        int maxDamage;
        class_1814 rarity = class_1814.field_8906;
        boolean fireproof;
        int enchantability;
        class_6862<class_1792> repairTag;
        final Map<class_9331<?>, Object> components = new LinkedHashMap<>();
        class_5321<class_1792> registryKey;
        boolean blockPrefixed;
        class_1299<?> spawnEggType;

        public class_1792.class_1793 method_24359() { fireproof = true; return this; } // fireproof
        public class_1792.class_1793 method_57348(class_9285 modifiers) { return method_57349(class_9334.field_49636, modifiers); } // attributeModifiers
        public <T> class_1792.class_1793 method_57349(class_9331<T> type, T value) { components.put(type, value); return this; } // component
        public class_1792.class_1793 method_61647(class_6862<class_1792> tag) { repairTag = tag; return this; } // repairable
        public class_1792.class_1793 method_61649(int value) { enchantability = value; return this; } // enchantable
        public class_1792.class_1793 method_63685() { blockPrefixed = true; return this; } // useBlockPrefixedTranslationKey
        public class_1792.class_1793 method_63686(class_5321<class_1792> key) { registryKey = key; return this; } // registryKey
        public class_1792.class_1793 method_7889(int count) { maxCount = count; return this; } // maxCount
        public class_1792.class_1793 method_7894(class_1814 value) { rarity = value; return this; } // rarity
        public class_1792.class_1793 method_7895(int damage) { maxDamage = damage; maxCount = 1; return this; } // maxDamage
        public class_1792.class_1793 method_67190(class_9886 material, float attackDamage, float attackSpeed) { return tool(material, attackDamage); } // axe
        public class_1792.class_1793 method_66333(class_9886 material, float attackDamage, float attackSpeed) { return tool(material, attackDamage); } // sword
        public class_1792.class_1793 method_72499(class_1299<?> type) { spawnEggType = type; return this; } // spawnEgg

        // Durability, repair tag and enchantability from the material, and the main-hand attack damage
        // (the base damage of 1 is the player's own, so the modifier adds damage + bonus).
        private class_1792.class_1793 tool(class_9886 material, float attackDamage) {
            method_7895(material.durability);
            method_61647(material.repairItems);
            method_61649(material.enchantmentValue);
            return method_57348(class_9285.method_57480()
                    .method_57487(class_5134.field_23721, new class_1322(field_8006,
                            attackDamage + material.attackDamageBonus, class_1322.class_1323.field_6328), class_9274.field_49217)
                    .method_57486());
        }
    }

    public static final class_2960 field_8006 = class_2960.method_60656("base_attack_damage"); // BASE_ATTACK_DAMAGE_MODIFIER_ID

    public static interface class_9635 {
    }
}
