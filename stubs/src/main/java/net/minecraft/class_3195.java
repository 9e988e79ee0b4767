// Stand-in for Minecraft's world/gen/structure/Structure (class_3195): a structure finds where it starts in a chunk
// (a position and the pieces it adds), with its Context (class_7149), StructurePosition (class_7150) and Config
// (class_7302). Plain: the config (biomes, spawn overrides, step, terrain adaptation) carries nothing, as no biomes
// or structure sets are loaded; a context holds only the parts the mod reads.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;

public abstract class class_3195 {
    protected final class_7302 field_38429; // config

    protected class_3195(class_7302 config) {
        this.field_38429 = config;
    }

    public static <S extends class_3195> RecordCodecBuilder<S, class_7302> method_42697(RecordCodecBuilder.Instance<S> instance) { // configCodecBuilder
        return class_7302.field_38430.forGetter(structure -> structure.field_38429);
    }

    public abstract Optional<class_7150> method_38676(class_7149 context); // getStructurePosition

    public abstract class_7151<?> method_41618(); // getType

    public record class_7302() { // Config
        public static final MapCodec<class_7302> field_38430 = MapCodec.of((config, map) -> DataResult.success(map),
                map -> DataResult.success(new class_7302())); // CODEC
    }

    public record class_7149(class_5455 comp_561, class_2794 comp_562, class_7138 comp_564, class_2919 comp_566,
            class_1923 comp_568, class_5539 comp_569) { // Context: registryManager, chunkGenerator, noiseConfig, random, chunkPos, world
    }

    public static final class class_7150 { // StructurePosition
        private final class_2338 position;
        private final Consumer<class_6626> generator;

        public class_7150(class_2338 position, Consumer<class_6626> generator) {
            this.position = position;
            this.generator = generator;
        }

        public class_2338 comp_571() { return position; } // position

        public class_6626 method_41619() { // generate
            class_6626 pieces = new class_6626();
            generator.accept(pieces);
            return pieces;
        }
    }
}
