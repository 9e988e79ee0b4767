// Stand-in for Minecraft's loot/provider/number/LootNumberProvider (class_5658): only what the mod uses.
package net.minecraft;

public interface class_5658 {
    /** A number drawn with {@code random} (the game draws it with a loot context). */
    float nextFloat(class_5819 random);
}
