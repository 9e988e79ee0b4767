// Stand-in for Fabric API's object/builder/v1/entity/FabricDefaultAttributeRegistry: default attributes
// (the container builder) per living entity type; get() is the lookup a new living entity uses.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_5132;
import org.jspecify.annotations.Nullable;

public final class FabricDefaultAttributeRegistry {
    private static final Map<class_1299<?>, class_5132.class_5133> DEFAULTS = new ConcurrentHashMap<>();

    private FabricDefaultAttributeRegistry() {
    }

    public static void register(class_1299<? extends class_1309> type, class_5132.class_5133 builder) {
        DEFAULTS.put(type, builder);
    }

    /** Stand-in lookup: the attributes registered for {@code type}, or null. */
    public static class_5132.@Nullable class_5133 get(class_1299<?> type) {
        return DEFAULTS.get(type);
    }
}
