// Stand-in for Minecraft's item/Item (class_1792): only what the mod uses. Settings keep max damage, components,
// the registry key and a spawn egg's entity type; the rest (max count, rarity, fireproof, enchantability, repair
// tag, translation key prefix) is accepted and not kept.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class class_1792 implements class_1935 {
    final int maxDamage;
    final Map<class_9331<?>, Object> components;
    final class_5321<class_1792> registryKey;
    final class_1299<?> spawnEggType;

    public class_1792(class_1792.class_1793 settings) {
        this.maxDamage = settings.maxDamage;
        this.components = new LinkedHashMap<>(settings.components);
        this.registryKey = settings.registryKey;
        this.spawnEggType = settings.spawnEggType;
    }

    @Override
    public class_1792 method_8389() { return this; } // asItem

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
        int maxDamage;
        final Map<class_9331<?>, Object> components = new LinkedHashMap<>();
        class_5321<class_1792> registryKey;
        class_1299<?> spawnEggType;

        public class_1792.class_1793 method_24359() { return this; } // fireproof
        public class_1792.class_1793 method_57348(class_9285 modifiers) { return method_57349(class_9334.field_49636, modifiers); } // attributeModifiers
        public <T> class_1792.class_1793 method_57349(class_9331<T> type, T value) { components.put(type, value); return this; } // component
        public class_1792.class_1793 method_61647(class_6862<class_1792> tag) { return this; } // repairable
        public class_1792.class_1793 method_61649(int value) { return this; } // enchantable
        public class_1792.class_1793 method_63685() { return this; } // useBlockPrefixedTranslationKey
        public class_1792.class_1793 method_63686(class_5321<class_1792> key) { registryKey = key; return this; } // registryKey
        public class_1792.class_1793 method_7889(int count) { return this; } // maxCount
        public class_1792.class_1793 method_7894(class_1814 value) { return this; } // rarity
        public class_1792.class_1793 method_7895(int damage) { maxDamage = damage; return this; } // maxDamage
        public class_1792.class_1793 method_67190(class_9886 material, float attackDamage, float attackSpeed) { return tool(material, attackDamage); } // axe
        public class_1792.class_1793 method_66333(class_9886 material, float attackDamage, float attackSpeed) { return tool(material, attackDamage); } // sword
        public class_1792.class_1793 method_72499(class_1299<?> type) { spawnEggType = type; return this; } // spawnEgg

        // Durability from the material, and the main-hand attack damage (the base damage of 1 is the
        // player's own, so the modifier adds damage + bonus).
        private class_1792.class_1793 tool(class_9886 material, float attackDamage) {
            method_7895(material.durability);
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
