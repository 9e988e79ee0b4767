// Stand-in for Fabric API's biome/v1/BiomeModifications: keeps the added spawn entries; spawnsFor() picks
// those whose selector accepts a biome.
package net.fabricmc.fabric.api.biome.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.class_1299;
import net.minecraft.class_1311;

public final class BiomeModifications {
    private static final List<Spawn> SPAWNS = new ArrayList<>();

    private BiomeModifications() {
    }

    public static synchronized void addSpawn(Predicate<BiomeSelectionContext> biomeSelector, class_1311 spawnGroup,
            class_1299<?> entityType, int weight, int minGroupSize, int maxGroupSize) {
        if (weight < 0 || minGroupSize < 1 || maxGroupSize < minGroupSize)
            throw new IllegalArgumentException("Bad spawn entry for " + entityType);
        SPAWNS.add(new Spawn(biomeSelector, spawnGroup, entityType, weight, minGroupSize, maxGroupSize));
    }

    /** Stand-in lookup: the added spawns that apply to the biome in {@code context}. */
    public static synchronized List<Spawn> spawnsFor(BiomeSelectionContext context) {
        List<Spawn> out = new ArrayList<>();
        for (Spawn s : SPAWNS) if (s.selector().test(context)) out.add(s);
        return out;
    }

    public record Spawn(Predicate<BiomeSelectionContext> selector, class_1311 group, class_1299<?> type,
            int weight, int minGroupSize, int maxGroupSize) {
    }
}
