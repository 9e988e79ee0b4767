// Stand-in for Minecraft's entity/effect/StatusEffect (class_1291): its category only (effects here only count
// down; their per-tick gameplay is not simulated).
package net.minecraft;

public class class_1291 {
    private final class_4081 category;

    protected class_1291(class_4081 category) {
        this.category = category;
    }

    public class_4081 method_18792() { return category; } // getCategory
    public boolean method_5573() { return category == class_4081.field_18271; } // isBeneficial
}
