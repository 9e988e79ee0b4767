// Stand-in for Minecraft's inventory/LootableInventory (class_8934): a container that is filled from a loot
// table when first opened; here the block entity is only handed the table and seed.
package net.minecraft;

public interface class_8934 {
    void setLootTable(class_5321<class_52> table, long seed);

    static void method_54868(class_4538 world, class_5819 random, class_2338 pos, class_5321<class_52> table) { // setLootTable
        if (world.method_8321(pos) instanceof class_8934 inventory) {
            inventory.setLootTable(table, random.method_43055());
        }
    }
}
