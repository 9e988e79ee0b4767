// Stand-in for Minecraft's world/GameRules (class_1928): rule values by key, starting at their defaults.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class class_1928 {
    public static final class_1928.class_4313<Boolean> field_19390 = new class_4313<>("doMobSpawning", true); // DO_MOB_SPAWNING

    private final Map<class_4313<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(class_4313<T> rule) { return (T) values.getOrDefault(rule, rule.defaultValue); }

    public <T> void method_76186(class_4313<T> rule, T value, MinecraftServer server) { values.put(rule, value); } // ? setValue

    public static final class class_4313<T> { // Key
        private final String name;
        private final T defaultValue;

        class_4313(String name, T defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() { return name; }
    }
}
