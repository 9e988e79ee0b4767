// Stand-in for Minecraft's world/gen/chunk/ChunkGenerator (class_2794): only what the mod uses. Plain: the host's
// terrain is built straight into its worlds, not from noise, so heights and columns are read from the world view
// asked about (a view that holds no blocks is all air).
package net.minecraft;

public abstract class class_2794 {
    public int method_18028(int x, int z, class_2902.class_2903 heightmap, class_5539 world, class_7138 noiseConfig) { // getHeightOnGround
        return world instanceof class_4538 view ? view.method_8624(heightmap, x, z) : world.method_31607();
    }

    public class_4966 method_26261(int x, int z, class_5539 world, class_7138 noiseConfig) { // getColumnSample
        class_2680[] states = new class_2680[world.method_31600() - world.method_31607() + 1];
        for (int i = 0; i < states.length; i++) {
            states[i] = world instanceof class_4538 view ? view.method_8320(new class_2338(x, world.method_31607() + i, z))
                    : class_2246.field_10124.method_9564();
        }
        return new class_4966(world.method_31607(), states);
    }
}
