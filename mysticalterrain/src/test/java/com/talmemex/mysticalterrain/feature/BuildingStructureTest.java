/*
 * Registers three shrine configurations that differ only in anchor, then drives the building
 * structure type directly. The structure decodes a configuration name and is asked for a start in
 * a chosen chunk. One test saves the single piece, reloads it through the registered piece type
 * and places it. The other test raises ground differently per chunk so that each anchor lands at
 * its own height, and checks that an unknown name starts nothing.
 */
package com.talmemex.mysticalterrain.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.Fixture;
import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.building.BuildingKind;
import com.talmemex.mysticalterrain.building.Part;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2919;
import net.minecraft.class_2975;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_4651;
import net.minecraft.class_5138;
import net.minecraft.class_5819;
import net.minecraft.class_5862;
import net.minecraft.class_6016;
import net.minecraft.class_6625;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BuildingStructureTest {
    /**
     * The world is taken from the booted server. The configurations go into its registries, and
     * both tests build in it.
     */
    private static class_3218 world;

    @BeforeAll
    static void boot() {
        world = Fixture.boot().server.method_30002();
        register("surface", BuildingConfiguration.Anchor.SURFACE);
        register("seabed", BuildingConfiguration.Anchor.SEABED);
        register("floor", BuildingConfiguration.Anchor.FLOOR);
    }

    /** A cobblestone shrine of size 3 with the given anchor (elevation 68), registered in the world's registries. */
    private static void register(String name, BuildingConfiguration.Anchor anchor) {
        // Only the anchor varies between the three configurations. The kind, size 3, the
        // cobblestone WALL part and elevation 68 are the same in each.
        BuildingConfiguration config = new BuildingConfiguration(BuildingKind.SHRINE, class_6016.method_34998(3),
                class_6016.method_34998(1), class_5862.method_33908(0.0F), Map.of(Part.WALL, class_4651.method_38432(class_2246.field_10445)),
                Optional.empty(), Optional.empty(), List.of(), anchor, class_6016.method_34998(68));
        BuildingFeature feature = (BuildingFeature) class_7923.field_41144.method_17966(MysticalTerrain.id("building")).orElseThrow();
        class_2378.method_10230(world.method_30349().method_30530(class_7924.field_41239), MysticalTerrain.id(name),
                new class_2975<>(feature, config));
    }

    /** The start of the structure type registered at start, decoded to name {@code building}, in chunk (chunkX, 0). */
    private static Optional<class_3195.class_7150> start(String building, int chunkX) {
        // The structure comes from decoding a map through the codec rather than from a registry
        // entry, so any configuration name can be tried, including one that was never registered.
        class_3195 structure = class_7923.field_41147.method_17966(MysticalTerrain.id("building")).orElseThrow()
                .codec().decode(Map.<String, Object>of("building", "mysticalterrain:" + building)).getOrThrow();
        // The random source is seeded with chunkX, so the start for a given chunk is repeatable.
        return structure.method_38676(new class_3195.class_7149(world.method_30349(), world.method_14178().method_12129(),
                world.method_14178().method_41248(), new class_2919(class_5819.method_43049(chunkX)), new class_1923(chunkX, 0), world));
    }

    @Test
    void startsOneBuildingPieceThatSurvivesSaveAndLoadAndBuilds() {
        List<class_3443> pieces = start("surface", 0).orElseThrow().method_41619().pieces();
        assertEquals(1, pieces.size());
        BuildingPiece piece = assertInstanceOf(BuildingPiece.class, pieces.get(0));

        class_6625 context = new class_6625(world.method_30349());
        class_2487 tag = piece.method_14946(context);
        class_3443 loaded = class_7923.field_41146.method_17966(MysticalTerrain.id("building")).orElseThrow().load(context, tag);
        // Saving the reloaded piece must give back the same tag, which shows that every saved
        // field is read back.
        assertEquals(tag, loaded.method_14946(context));

        // The loaded piece finds its configuration again and builds the shrine on the floor at the chunk's centre.
        loaded.method_14931(world, new class_5138(), world.method_14178().method_12129(), class_5819.method_43049(0),
                new class_3341(0, world.method_31607(), 0, 15, world.method_31600(), 15), new class_1923(0, 0), new class_2338(8, 64, 8));
        // The shrine starts at the chunk centre (8, 64, 8) and reaches (11, 65, 11), three blocks
        // out in x and z and one layer up.
        assertEquals(class_2246.field_10445, world.method_8320(new class_2338(8, 64, 8)).method_26204());
        assertEquals(class_2246.field_10445, world.method_8320(new class_2338(11, 65, 11)).method_26204());
    }

    @Test
    void anchorsPickTheirGroundAndAnUnknownFeatureStartsNothing() {
        // A two-block column at y 64 and 65 in chunk 2, since x 40 lies in blocks 32 to 47.
        for (int y = 64; y <= 65; y++) {
            world.method_8652(new class_2338(40, y, 8), class_2246.field_10382.method_9564(), 3);
        }
        // A single block at y 70 in chunk 3, since x 56 lies in blocks 48 to 63.
        world.method_8652(new class_2338(56, 70, 8), class_2246.field_10445.method_9564(), 3);

        // The surface anchor sits on top of the column at 66 and the seabed anchor at its bottom
        // at 64. The floor anchor in chunk 3 stays at 64 rather than rising to the block at 70.
        assertEquals(66, start("surface", 2).orElseThrow().comp_571().method_10264());
        assertEquals(64, start("seabed", 2).orElseThrow().comp_571().method_10264());
        assertEquals(64, start("floor", 3).orElseThrow().comp_571().method_10264());
        // A name with no registered configuration gives an empty start, not an exception.
        assertTrue(start("missing", 0).isEmpty());
    }
}
