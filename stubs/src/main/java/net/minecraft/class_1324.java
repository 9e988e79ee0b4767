// Stand-in for Minecraft's entity/attribute/EntityAttributeInstance (class_1324): a base value plus modifiers
// by id, combined as the game does (add, then multiply base, then multiply total; clamped).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1324 {
    private final class_6880<class_1320> type;
    private final Map<class_2960, class_1322> modifiers = new LinkedHashMap<>();
    private double baseValue;

    public class_1324(class_6880<class_1320> type, double baseValue) {
        this.type = type;
        this.baseValue = baseValue;
    }

    /**
     * Unlike the game, which on a changed base value marks the cached value dirty and calls the
     * instance's update callback, this stub only stores the number.
     */
    public void method_6192(double value) { baseValue = value; } // setBaseValue
    public boolean method_6196(class_2960 id) { return modifiers.containsKey(id); } // hasModifier
    public class_1322 method_6199(class_2960 id) { return modifiers.get(id); } // getModifier
    public boolean method_6200(class_2960 id) { return modifiers.remove(id) != null; } // removeModifier

    public void method_26835(class_1322 modifier) { // addTemporaryModifier
        if (modifiers.containsKey(modifier.comp_2447()))
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(modifier.comp_2447(), modifier);
    }

    public void method_55696(class_1322 modifier) { // updateModifier
        modifiers.put(modifier.comp_2447(), modifier);
    }

    public double method_6194() { // getValue
        double d = baseValue;
        for (class_1322 m : modifiers.values())
            if (m.comp_2450() == class_1322.class_1323.field_6328) d += m.comp_2449();
        double e = d;
        for (class_1322 m : modifiers.values())
            if (m.comp_2450() == class_1322.class_1323.field_6330) e += d * m.comp_2449();
        for (class_1322 m : modifiers.values())
            if (m.comp_2450() == class_1322.class_1323.field_6331) e *= 1.0 + m.comp_2449();
        return type.comp_349().method_6165(e);
    }
}
