// Stand-in for Minecraft's item/ToolMaterial (class_9886): only what the mod uses. Keeps the durability and
// attack damage bonus that tool settings read; the rest is accepted and not kept.
package net.minecraft;

public final class class_9886 {
    final int durability;
    final float attackDamageBonus;

    public class_9886(class_6862<class_2248> incorrectBlocksForDrops, int durability, float speed,
            float attackDamageBonus, int enchantmentValue, class_6862<class_1792> repairItems) {
        this.durability = durability;
        this.attackDamageBonus = attackDamageBonus;
    }
}
