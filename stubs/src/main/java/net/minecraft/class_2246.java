// Stand-in for Minecraft's block/Blocks (class_2246): the vanilla blocks the mod names, registered under ids.
// names.tsv has no names for these fields; each id is read from how the mod uses the field. Where the use only
// narrows it down (the sandstone family of Sekhmar's "on sand" check), the id follows the order of that list and is
// marked "uncertain".
package net.minecraft;

import com.mojang.serialization.MapCodec;
import java.util.function.Function;

public class class_2246 {
    public static final class_2248 field_10124 = register("air", class_4970.class_2251.method_9637().air()); // air: emptied cells
    public static final class_2248 field_10382 = register("water", class_4970.class_2251.method_9637()
            .fluid(class_3612.field_15910)); // water: flooded buildings, frozen by Hrimthane
    public static final class_2248 field_10164 = register("lava", class_4970.class_2251.method_9637()
            .fluid(class_3612.field_15908).method_9631(s -> 15)); // lava: LAVA building part
    public static final class_2248 field_10034 = register("chest", class_2281::new,
            class_4970.class_2251.method_9637().method_9629(2.5F, 2.5F)); // chest: building loot chests (FACING, WATERLOGGED)
    public static final class_2248 field_10260 = register("spawner", SpawnerBlock::new,
            class_4970.class_2251.method_9637().method_9629(5.0F, 5.0F).method_22488()); // spawner: building spawners
    public static final class_2248 field_10036 = register("fire", class_4970.class_2251.method_9637()
            .noCollision().replaceable().method_9631(s -> 15)); // fire: flame trails, lightning strikes
    public static final class_2248 field_9987 = register("bedrock", class_4970.class_2251.method_9637()
            .method_9629(-1.0F, 3600000.0F)); // bedrock: under a rebuilt end crystal
    public static final class_2248 field_22423 = register("crying_obsidian", class_4970.class_2251.method_9637()
            .method_9629(50.0F, 1200.0F).method_9631(s -> 10)); // crying_obsidian: centre of a void pedestal's base
    public static final class_2248 field_10540 = register("obsidian", class_4970.class_2251.method_9637()
            .method_9629(50.0F, 1200.0F)); // obsidian: rest of the pedestal base
    public static final class_2248 field_10110 = register("frosted_ice", class_4970.class_2251.method_9637()
            .method_9629(0.5F, 0.5F).method_9626(class_2498.field_11537)); // frosted_ice: still water frozen under a player
    public static final class_2248 field_10225 = register("packed_ice", class_4970.class_2251.method_9637()
            .method_9629(0.5F, 0.5F).method_9626(class_2498.field_11537)); // packed_ice: Hrimthane burrow debris
    public static final class_2248 field_10384 = register("blue_ice", class_4970.class_2251.method_9637()
            .method_9629(2.8F, 2.8F).method_9626(class_2498.field_11537)); // blue_ice: frost shards
    public static final class_2248 field_10491 = register("snow_block", class_4970.class_2251.method_9637()
            .method_9629(0.2F, 0.2F)); // snow_block: snow bursts
    public static final class_2248 field_10102 = register("sand", class_4970.class_2251.method_9637()
            .method_9629(0.5F, 0.5F)); // sand: curtain of sand
    public static final class_2248 field_10445 = register("cobblestone", class_4970.class_2251.method_9637()
            .method_9629(2.0F, 6.0F)); // cobblestone: rock chunks when the ground is not rock
    public static final class_2248 field_10360 = register("smooth_stone", class_4970.class_2251.method_9637()
            .method_9629(2.0F, 6.0F)); // smooth_stone: self-test arena floor
    public static final class_2248 field_10195 = register("turtle_egg", class_4970.class_2251.method_9637()
            .method_9629(0.5F, 0.5F).method_22488()); // turtle_egg: Grothmaw's eggs cracking
    public static final class_2248 field_37576 = register("mud", class_4970.class_2251.method_9637()
            .method_9629(0.5F, 0.5F)); // mud: Bogrot's MUD particles
    public static final class_2248 field_37546 = register("mangrove_roots", class_4970.class_2251.method_9637()
            .method_9629(0.7F, 0.7F).method_22488()); // mangrove_roots: "root particles" (uncertain: muddy roots?)

    // Sekhmar's sandstone family, in the order of its list: plain row, then red row (ids uncertain).
    public static final class_2248 field_9979 = stone("sandstone");
    public static final class_2248 field_10361 = stone("chiseled_sandstone");
    public static final class_2248 field_10292 = stone("cut_sandstone");
    public static final class_2248 field_10467 = stone("smooth_sandstone");
    public static final class_2248 field_10142 = stone("sandstone_stairs");
    public static final class_2248 field_10007 = stone("sandstone_slab");
    public static final class_2248 field_10630 = stone("sandstone_wall");
    public static final class_2248 field_18890 = stone("smooth_sandstone_stairs");
    public static final class_2248 field_10549 = stone("smooth_sandstone_slab");
    public static final class_2248 field_10262 = stone("cut_sandstone_slab");
    public static final class_2248 field_10344 = stone("red_sandstone");
    public static final class_2248 field_10518 = stone("chiseled_red_sandstone");
    public static final class_2248 field_10117 = stone("cut_red_sandstone");
    public static final class_2248 field_10483 = stone("smooth_red_sandstone");
    public static final class_2248 field_10420 = stone("red_sandstone_stairs");
    public static final class_2248 field_10624 = stone("red_sandstone_slab");
    public static final class_2248 field_10413 = stone("red_sandstone_wall");
    public static final class_2248 field_18891 = stone("smooth_red_sandstone_stairs");
    public static final class_2248 field_10039 = stone("smooth_red_sandstone_slab");
    public static final class_2248 field_10283 = stone("cut_red_sandstone_slab");

    private static class_2248 stone(String id) {
        return register(id, class_4970.class_2251.method_9637().method_9629(0.8F, 0.8F));
    }

    private static class_2248 register(String id, class_4970.class_2251 settings) {
        return register(id, class_2248::new, settings);
    }

    private static class_2248 register(String id, Function<class_4970.class_2251, class_2248> factory, class_4970.class_2251 settings) {
        class_5321<class_2248> key = class_5321.method_29179(class_7924.field_41254, class_2960.method_60656(id));
        return class_2378.method_39197(class_7923.field_41175, key, factory.apply(settings.method_63500(key)));
    }

    /** The spawner block: its block entity is a class_2636. */
    private static final class SpawnerBlock extends class_2237 {
        SpawnerBlock(class_4970.class_2251 settings) {
            super(settings);
        }

        @Override
        protected MapCodec<? extends class_2237> method_53969() { return method_54094(SpawnerBlock::new); }

        @Override
        public class_2586 method_10123(class_2338 pos, class_2680 state) { return new class_2636(pos, state); }
    }
}
