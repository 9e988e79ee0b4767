// Stand-in for Fabric API's client/particle/v1/ParticleFactoryRegistry: pending particle factories per type;
// create() is what the particle manager does on resource load (hands over the sprites, gets the factory).
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_707;
import org.jspecify.annotations.Nullable;

public final class ParticleFactoryRegistry {
    private static final ParticleFactoryRegistry INSTANCE = new ParticleFactoryRegistry();

    private final Map<class_2396<?>, PendingParticleFactory<?>> factories = new ConcurrentHashMap<>();

    private ParticleFactoryRegistry() {
    }

    public static ParticleFactoryRegistry getInstance() {
        return INSTANCE;
    }

    public <T extends class_2394> void register(class_2396<T> type, PendingParticleFactory<T> constructor) {
        factories.put(type, constructor);
    }

    /** Stand-in: builds the factory registered for {@code type} with {@code sprites}, or null if none. */
    @SuppressWarnings("unchecked")
    public <T extends class_2394> @Nullable class_707<T> create(class_2396<T> type, FabricSpriteProvider sprites) {
        PendingParticleFactory<T> pending = (PendingParticleFactory<T>) factories.get(type);
        return pending == null ? null : pending.create(sprites);
    }

    @FunctionalInterface
    public interface PendingParticleFactory<T extends class_2394> {
        class_707<T> create(FabricSpriteProvider provider);
    }
}
