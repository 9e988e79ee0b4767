// Stand-in for Minecraft's world/gen/feature/util/FeatureContext (class_5821): what a feature generates with.
package net.minecraft;

import java.util.Optional;

/**
 * Keeps world, random, origin and config; unlike the game's context, it drops the feature and
 * generator arguments.
 */
public class class_5821<FC extends class_3037> {
    private final class_5281 world;
    private final class_5819 random;
    private final class_2338 origin;
    private final FC config;

    public class_5821(Optional<class_2975<?, ?>> feature, class_5281 world, class_2794 generator, class_5819 random,
            class_2338 origin, FC config) {
        this.world = world;
        this.random = random;
        this.origin = origin;
        this.config = config;
    }

    public class_5281 method_33652() { return world; } // getWorld
    public class_5819 method_33654() { return random; } // getRandom
    public class_2338 method_33655() { return origin; } // getOrigin
    public FC method_33656() { return config; } // getConfig
}
