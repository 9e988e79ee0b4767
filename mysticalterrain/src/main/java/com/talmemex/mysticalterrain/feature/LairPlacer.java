/*
 * Builds the lair for a boss id at a given spot. place() finds the Ritual, picks its BuildingKind
 * from LAIRS and builds a blueprint through BuildingBuilder with a random seed. It then hands the
 * blueprint to BuildingPlacer with the configuration from config(), which supplies wall and floor
 * blocks, the ritual's altar, an optional fixture block and a chest loot table key.
 */
package com.talmemex.mysticalterrain.feature;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.MysticalBosses;
import com.talmemex.mysticalterrain.boss.ritual.Ritual;
import com.talmemex.mysticalterrain.building.Blueprint;
import com.talmemex.mysticalterrain.building.BuildingBuilder;
import com.talmemex.mysticalterrain.building.BuildingKind;
import com.talmemex.mysticalterrain.building.BuildingParams;
import com.talmemex.mysticalterrain.building.Part;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_4651;
import net.minecraft.class_5321;
import net.minecraft.class_5862;
import net.minecraft.class_6016;
import net.minecraft.class_7924;

/**
 * Builds a boss's lair in place (for {@code /mysticalterrain lair}): the lair set-piece of its
 * ritual, with that ritual's altar at the centre, its fixtures (frost bells, gloom braziers, rune
 * pillars) and treasure chests.
 */
public final class LairPlacer {
    /** The lair of each ritual, in {@link Ritual} order. */
    private static final BuildingKind[] LAIRS = {
            BuildingKind.LAIR_FORGE, BuildingKind.LAIR_GLACIER, BuildingKind.LAIR_PALACE, BuildingKind.LAIR_NEST,
            BuildingKind.LAIR_CATHEDRAL, BuildingKind.LAIR_SHRINE, BuildingKind.LAIR_PYRAMID,
            BuildingKind.LAIR_SPORECAP, BuildingKind.LAIR_OBSERVATORY, BuildingKind.LAIR_SPIRE
    };

    private LairPlacer() {}

    /** Builds the lair of {@code bossId} centred on {@code at}; false when there is no such lair. */
    public static boolean place(class_3218 level, String bossId, class_2338 at) {
        Ritual ritual;
        try {
            // Matching ignores case, so "Hrimthane" becomes HRIMTHANE; an unknown id makes valueOf
            // throw, which becomes a false result rather than an error.
            ritual = Ritual.valueOf(bossId.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return false;
        }
        // LAIRS is read by ordinal, so its ten entries must follow the declaration order of
        // Ritual. For example, HRIMTHANE at ordinal 1 gets LAIR_GLACIER, and reordering either
        // list would pair the wrong lair.
        BuildingKind kind = LAIRS[ritual.ordinal()];
        // The 16, 1 and 0.0 here match the constant providers in config(), and the seed comes from
        // the level's random source, so repeated placements differ.
        BuildingParams params = new BuildingParams(kind, 16, 1, 0.0, level.method_8409().method_43055());
        Blueprint plan = BuildingBuilder.build(params);
        int r = plan.reach();
        // The bounding box spans the full world height and reach blocks either way in x and z:
        // with reach 20 at x 100, it runs from 80 to 120.
        class_3341 box = new class_3341(at.method_10263() - r, level.method_31607(), at.method_10260() - r,
                at.method_10263() + r, level.method_31600(), at.method_10260() + r);
        BuildingPlacer.place(level, config(ritual, kind), plan, at, params.seed(), box);
        return true;
    }

    private static BuildingConfiguration config(Ritual ritual, BuildingKind kind) {
        Map<Part, class_4651> materials = new EnumMap<>(Part.class);
        class_2248[] palette = switch (ritual) {
            case PYRAXIS -> new class_2248[] {class_2246.field_10540, class_2246.field_22423};
            case HRIMTHANE -> new class_2248[] {class_2246.field_10225, class_2246.field_10384};
            case SEKHMAR -> new class_2248[] {class_2246.field_9979, class_2246.field_10102};
            // Every ritual without its own case gets the same default wall and floor pair.
            default -> new class_2248[] {class_2246.field_10445, class_2246.field_10540};
        };
        materials.put(Part.WALL, class_4651.method_38432(palette[0]));
        materials.put(Part.FLOOR, class_4651.method_38432(palette[1]));
        materials.put(Part.ALTAR, class_4651.method_38432(MysticalBosses.ALTARS.get(ritual)));
        class_2248 fixture = switch (ritual) {
            case HRIMTHANE -> MysticalBosses.FROST_BELL;
            case HOLLOW_WARDEN -> MysticalBosses.GLOOM_BRAZIER;
            case ARCHON -> MysticalBosses.RUNE_PILLAR;
            default -> null;
        };
        // Only Hrimthane, Hollow Warden and Archon have a fixture; the others leave Part.FIXTURE
        // out of the map rather than storing null.
        if (fixture != null) materials.put(Part.FIXTURE, class_4651.method_38432(fixture));
        // The chest loot key follows the ritual id, for example
        // mysticalterrain:chests/pyraxis_lair.
        return new BuildingConfiguration(kind, class_6016.method_34998(16), class_6016.method_34998(1),
                class_5862.method_33908(0.0F), materials, Optional.empty(),
                Optional.of(class_5321.method_29179(class_7924.field_50079, MysticalTerrain.id("chests/" + ritual.id() + "_lair"))),
                List.of(), BuildingConfiguration.Anchor.SURFACE, class_6016.method_34998(100));
    }
}
