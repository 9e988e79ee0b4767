// Stand-in for Minecraft's entity/SpawnLocation (class_9168): whether a position suits a type.
package net.minecraft;

@FunctionalInterface
public interface class_9168 {
    boolean isSpawnPositionOk(class_4538 world, class_2338 pos, class_1299<?> type);
}
