// Stand-in for Fabric API's client/particle/v1/ParticleRendererRegistry: particle group factories per
// texture sheet and the draw order of sheets.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import net.minecraft.class_11938;
import net.minecraft.class_3999;
import net.minecraft.class_702;

public final class ParticleRendererRegistry {
    private static final Map<class_3999, Function<class_702, ? extends class_11938<?>>> FACTORIES = new ConcurrentHashMap<>();
    private static final List<class_3999> ORDER = new ArrayList<>();

    private ParticleRendererRegistry() {
    }

    public static void register(class_3999 textureSheet, Function<class_702, ? extends class_11938<?>> factory) {
        if (FACTORIES.putIfAbsent(textureSheet, factory) != null)
            throw new IllegalArgumentException("A particle renderer is already registered for " + textureSheet);
    }

    /** {@code second} is drawn after {@code first}. */
    public static synchronized void registerOrdering(class_3999 first, class_3999 second) {
        if (!ORDER.contains(first)) ORDER.add(first);
        ORDER.remove(second);
        ORDER.add(ORDER.indexOf(first) + 1, second);
    }
}
