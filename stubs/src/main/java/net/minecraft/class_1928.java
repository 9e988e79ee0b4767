// Stand-in for Minecraft's world/GameRules (class_1928): the rule keys the mod sets. Nothing here reads a rule,
// so set values are not kept.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_1928 {
    public static final class_1928.class_4313<Boolean> field_19390 = new class_4313<>("doMobSpawning", true); // DO_MOB_SPAWNING

    public <T> void method_76186(class_4313<T> rule, T value, MinecraftServer server) { } // ? setValue

    public static final class class_4313<T> { // Key
        private final String name;

        class_4313(String name, T defaultValue) {
            this.name = name;
        }

        @Override
        public String toString() { return name; }
    }
}
