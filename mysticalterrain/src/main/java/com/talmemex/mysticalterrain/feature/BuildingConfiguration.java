package com.talmemex.mysticalterrain.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.talmemex.mysticalterrain.building.BuildingKind;
import com.talmemex.mysticalterrain.building.BuildingParams;
import com.talmemex.mysticalterrain.building.Part;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1299;
import net.minecraft.class_3037;
import net.minecraft.class_4651;
import net.minecraft.class_52;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_5862;
import net.minecraft.class_5863;
import net.minecraft.class_6016;
import net.minecraft.class_6017;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * A generated building: the ranges a {@link BuildingParams} is sampled from, the {@link #materials()}
 * palette, optional {@link #loot()} and {@link #treasure()} tables, the entity types for spawners,
 * the {@link #anchor} and an elevation range.
 */
public record BuildingConfiguration(
        BuildingKind kind,
        class_6017 size,
        class_6017 floors,
        class_5863 decay,
        Map<Part, class_4651> materials,
        Optional<class_5321<class_52>> loot,
        Optional<class_5321<class_52>> treasure,
        List<class_1299<?>> spawners,
        Anchor anchor,
        class_6017 elevation
) implements class_3037 {

    /** Where a building is placed; a SEABED building is filled with water instead of air. */
    public enum Anchor {
        /**
         * Names are written lowercase by named(), so renaming a constant changes what data must
         * say.
         */
        SURFACE, SEABED, FLOOR
    }

    /**
     * Only kind, size and materials are required. Bounds: size 1–48, floors 1–8 (default 2), decay
     * 0–1 (default 0), elevation -64–320 (default 100).
     */
    public static final Codec<BuildingConfiguration> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            named(BuildingKind.class).fieldOf("kind").forGetter(BuildingConfiguration::kind),
            class_6017.method_35004(1, 48).fieldOf("size").forGetter(BuildingConfiguration::size),
            class_6017.method_35004(1, 8).optionalFieldOf("floors", class_6016.method_34998(2)).forGetter(BuildingConfiguration::floors),
            class_5863.method_33916(0.0F, 1.0F).optionalFieldOf("decay", class_5862.method_33908(0.0F)).forGetter(BuildingConfiguration::decay),
            Codec.unboundedMap(named(Part.class), class_4651.field_24937).fieldOf("materials").forGetter(BuildingConfiguration::materials),
            class_5321.method_39154(class_7924.field_50079).optionalFieldOf("loot").forGetter(BuildingConfiguration::loot),
            class_5321.method_39154(class_7924.field_50079).optionalFieldOf("treasure").forGetter(BuildingConfiguration::treasure),
            class_7923.field_41177.method_39673().listOf().optionalFieldOf("spawners", List.of()).forGetter(BuildingConfiguration::spawners),
            named(Anchor.class).optionalFieldOf("anchor", Anchor.SURFACE).forGetter(BuildingConfiguration::anchor),
            class_6017.method_35004(-64, 320).optionalFieldOf("elevation", class_6016.method_34998(100)).forGetter(BuildingConfiguration::elevation)
    ).apply(instance, BuildingConfiguration::new));

    /**
     * Decoding ignores case and encoding always writes lowercase. Locale.ROOT keeps the case
     * mapping independent of the system locale. An unknown name becomes a DataResult error, not an
     * exception.
     */
    private static <E extends Enum<E>> Codec<E> named(Class<E> type) {
        return Codec.STRING.comapFlatMap(name -> {
            try {
                return DataResult.success(Enum.valueOf(type, name.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                return DataResult.error(() -> "Unknown " + type.getSimpleName() + ": " + name);
            }
        }, value -> value.name().toLowerCase(Locale.ROOT));
    }

    /** Draw one concrete building from these ranges. */
    public BuildingParams sample(class_5819 random) {
        // Draw order is size, floors, decay, then one more value; reordering changes the building
        // a given seed yields.
        return new BuildingParams(
                kind,
                this.size.method_35008(random),
                this.floors.method_35008(random),
                this.decay.method_33920(random),
                random.method_43055()
        );
    }

    /**
     * The material for a part, falling back along simple lines: foundation/trim follow the walls,
     * the floor follows the foundation, the roof follows trim, the path follows the floor, and the
     * roof stair and slab follow the plain stair and slab. Returns null when no fallback is defined
     * (the part is then omitted).
     */
    public class_4651 material(Part part) {
        // An explicit entry always wins over any fallback.
        class_4651 direct = this.materials.get(part);
        if (direct != null) {
            return direct;
        }

        return switch (part) {
            // FOUNDATION and TRIM read WALL directly, which ends every chain. With only WALL
            // given, PATH → FLOOR → FOUNDATION → WALL, and ROOF → TRIM → WALL. A fallback that
            // loops back would recurse forever.
            case FOUNDATION, TRIM -> this.materials.get(Part.WALL);
            case FLOOR -> material(Part.FOUNDATION);
            case ROOF -> material(Part.TRIM);
            case PATH -> material(Part.FLOOR);
            // Roof stairs and slab take only an explicit STAIRS or SLAB entry, with no further
            // fallback.
            case ROOF_STAIRS -> this.materials.get(Part.STAIRS);
            case ROOF_SLAB -> this.materials.get(Part.SLAB);
            default -> null;
        };
    }
}
