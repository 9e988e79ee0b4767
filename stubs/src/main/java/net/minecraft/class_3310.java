// Stand-in for Minecraft's world/gen/feature/EndSpikeFeature (class_3310): only what the mod uses. The ten
// spikes stand on a ring of radius 42 around the origin; spike i has radius 2 + i/3 and height 76 + 3i
// (the game shuffles these by the world seed; here they are in order), spikes 1 and 2 are caged. Generating
// builds each as an obsidian cylinder (no cages) with bedrock and an end crystal on top.
package net.minecraft;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;

public class class_3310 extends class_3031<class_3136> {
    private static final List<class_3181> SPIKES = makeSpikes();

    private static List<class_3181> makeSpikes() {
        List<class_3181> spikes = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            double angle = 2.0 * (-Math.PI + Math.PI / 10.0 * i);
            int x = (int) Math.floor(42.0 * Math.cos(angle));
            int z = (int) Math.floor(42.0 * Math.sin(angle));
            spikes.add(new class_3181(x, z, 2 + i / 3, 76 + i * 3, i == 1 || i == 2));
        }
        return List.copyOf(spikes);
    }

    public class_3310(Codec<class_3136> codec) {
        super(codec);
    }

    @Override
    public boolean method_13151(class_5821<class_3136> context) { // generate
        class_5281 world = context.method_33652();
        class_3136 config = context.method_33656();
        for (class_3181 spike : SPIKES) {
            int r = spike.method_13963();
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (x * x + z * z > r * r + 1) continue;
                    for (int y = 0; y < spike.method_13964(); y++) {
                        method_13153(world, new class_2338(spike.method_13966() + x, y, spike.method_13967() + z),
                                class_2246.field_10540.method_9564());
                    }
                }
            }
            class_2338 top = new class_2338(spike.method_13966(), spike.method_13964(), spike.method_13967());
            method_13153(world, top, class_2246.field_9987.method_9564());
            if (world instanceof class_1937 level) {
                class_1511 crystal = new class_1511(level, top.method_10263() + 0.5, top.method_10264() + 1, top.method_10260() + 0.5);
                crystal.method_5684(config.method_13962());
                crystal.method_6837(config.method_13961());
                level.method_8649(crystal);
            }
        }
        return true;
    }

    public static List<class_3310.class_3181> method_14506(class_5281 world) { return SPIKES; } // getSpikes

    public static class class_3181 { // Spike
        private final int centerX;
        private final int centerZ;
        private final int radius;
        private final int height;
        private final class_238 boundingBox;

        public class_3181(int centerX, int centerZ, int radius, int height, boolean guarded) {
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.radius = radius;
            this.height = height;
            this.boundingBox = new class_238(centerX - radius, -2032, centerZ - radius,
                    centerX + radius, 2031, centerZ + radius);
        }

        public int method_13966() { return centerX; } // getCenterX
        public int method_13967() { return centerZ; } // getCenterZ
        public int method_13963() { return radius; } // getRadius
        public int method_13964() { return height; } // getHeight
        public class_238 method_13968() { return boundingBox; } // getBoundingBox
    }
}
