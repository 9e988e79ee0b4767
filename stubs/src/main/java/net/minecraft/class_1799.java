// Stand-in for Minecraft's item/ItemStack (class_1799): only what the mod uses. Holds an item, a count,
// a damage value and a component map (starting as a copy of the item's components).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((Void) null); // EMPTY

    private final class_1792 item;
    private int count;
    private int damage;
    private final Map<class_9331<?>, Object> components;

    private class_1799(Void unused) {
        this.item = null;
        this.count = 0;
        this.components = new LinkedHashMap<>();
    }

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item.method_8389();
        this.count = count;
        this.components = new LinkedHashMap<>(this.item.components);
    }

    public boolean method_7960() { // isEmpty
        return this == field_8037 || item == null || count <= 0;
    }

    public class_1792 method_7909() { return method_7960() ? null : item; } // getItem
    public int method_7947() { return method_7960() ? 0 : count; } // getCount
    public void method_7939(int count) { this.count = count; } // setCount
    public void method_7934(int amount) { count -= amount; } // decrement
    public boolean method_31574(class_1792 other) { return !method_7960() && item == other; } // isOf

    public boolean method_31573(class_6862<class_1792> tag) { // isIn
        return !method_7960() && class_7923.field_41178.method_47983(item).method_40220(tag);
    }

    public class_1799 method_7972() { // copy
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.damage = damage;
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    /** Takes {@code amount} unless {@code user} is a creative-mode player. */
    public void method_57008(int amount, class_1309 user) { // decrementUnlessCreative
        if (!(user instanceof class_1657 player && player.method_68878())) method_7934(amount);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<? extends T> type) { return (T) components.get(type); } // get
    public boolean method_57826(class_9331<?> type) { return components.containsKey(type); } // contains

    public int method_7919() { return damage; } // getDamage
    public int method_7936() { return method_7960() ? 0 : item.maxDamage; } // getMaxDamage

    /** Wears the stack by {@code amount} (not for creative players); it breaks at its max damage. */
    public void method_71012(int amount, class_1309 user, class_1268 hand) { // damage
        if (method_7960() || method_7936() <= 0 || amount <= 0) return;
        if (user instanceof class_1657 player && player.method_68878()) return;
        damage += amount;
        if (damage >= method_7936()) {
            method_7934(1);
            damage = 0;
        }
    }

    /** Hands every attribute modifier of this stack active in {@code slot} to {@code consumer}. */
    public void method_57354(class_1304 slot, BiConsumer<class_6880<class_1320>, class_1322> consumer) { // applyAttributeModifiers
        class_9285 modifiers = method_58694(class_9334.field_49636);
        if (modifiers != null) modifiers.method_57482(slot, consumer);
    }

    public class_1839 method_7976() { return method_7960() ? class_1839.field_8952 : item.method_7853(this); } // getUseAction
    public int method_7935(class_1309 user) { return method_7960() ? 0 : item.method_7881(this, user); } // getMaxUseTime

    public void method_7949(class_1937 world, class_1309 user, int remainingUseTicks) { // usageTick
        if (!method_7960()) item.method_7852(world, user, this, remainingUseTicks);
    }

    public void method_7930(class_1937 world, class_1309 user, int remainingUseTicks) { // onStoppedUsing
        if (!method_7960()) item.method_7840(this, world, user, remainingUseTicks);
    }

    @Override
    public String toString() {
        return method_7947() + " " + (item == null ? "air" : item);
    }
}
