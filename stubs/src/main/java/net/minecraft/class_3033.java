// Stand-in for Minecraft's world/gen/feature/EndPortalFeature (class_3033): only what the mod uses. Plain
// portal: a bedrock pillar of 4 on a 7x7 bedrock floor; no portal blocks (the block set has none), so an
// open and a closed portal look the same.
package net.minecraft;

public class class_3033 extends class_3031<class_3111> {
    public class_3033(boolean open) {
        super(class_3111.field_24893);
    }

    /** The exit portal's column for a fight origin (the feature's own origin is 0, 0, 0). */
    public static class_2338 method_51862(class_2338 origin) { // offsetOrigin
        return origin.method_10069(0, 0, 0);
    }

    @Override
    public boolean method_13151(class_5821<class_3111> context) { // generate
        class_5281 world = context.method_33652();
        class_2338 origin = context.method_33655();
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                method_13153(world, origin.method_10069(x, -1, z), class_2246.field_9987.method_9564());
            }
        }
        for (int dy = 0; dy < 4; dy++) method_13153(world, origin.method_10086(dy), class_2246.field_9987.method_9564());
        return true;
    }
}
