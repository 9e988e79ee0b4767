// Stand-in for Minecraft's server/MinecraftServer: an overworld and an End, the player manager, command manager,
// game rules and tick manager. Plain: start() fires Fabric's "started" event, tick() runs one tick of every world
// between Fabric's start/end tick events, stop() fires "stopping"/"stopped"; nothing is saved or networked.
// Loot tables are loaded as the server is made (the game reads them from the data packs): each entity type's table,
// empty as vanilla's contents are not modelled, handed to Fabric's LootTableEvents.MODIFY as the game's load does.
package net.minecraft.server;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5321;
import net.minecraft.class_52;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import org.jspecify.annotations.Nullable;

public class MinecraftServer {
    private final class_1928 gameRules = new class_1928();
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324();
    private final class_9279 tickManager = new class_9279();
    private final Map<class_5321<class_52>, class_52> lootTables = new HashMap<>();
    private class_2170 commandManager;
    private int ticks;
    private boolean running = true;

    public MinecraftServer(boolean dedicated) {
        method_3735();
        loadLootTables();
        this.commandManager = new class_2170(dedicated ? class_2170.class_5364.DEDICATED : class_2170.class_5364.INTEGRATED);
    }

    protected void method_3735() { // loadWorld
        worlds.put(class_1937.field_25179, new class_3218(this, class_1937.field_25179));
        worlds.put(class_1937.field_25181, new class_3218(this, class_1937.field_25181));
    }

    private void loadLootTables() {
        for (net.minecraft.class_1299<?> type : class_7923.field_41177) {
            type.method_16351().ifPresent(key -> {
                class_52.class_53 builder = class_52.method_324();
                LootTableEvents.MODIFY.invoker().modifyLootTable(key, builder, LootTableSource.VANILLA, method_30002().method_30349());
                lootTables.put(key, builder.method_338());
            });
        }
    }

    /** Stand-in for getReloadableRegistries().getLootTable(key): the loaded table, or an empty one. */
    public class_52 lootTable(class_5321<class_52> key) {
        class_52 table = lootTables.get(key);
        return table != null ? table : class_52.method_324().method_338();
    }

    public void start() { ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this); }

    public void method_3748(BooleanSupplier shouldKeepTicking) { // tick
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        ticks++;
        tickManager.tick();
        for (class_3218 world : worlds.values()) {
            world.method_18765(shouldKeepTicking);
            ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(world);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void method_3747(boolean waitForShutdown) { // stop
        if (!running) return;
        running = false;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    public boolean method_3806() { return running; } // isRunning
    public int method_3780() { return ticks; } // getTicks
    public int method_3749() { return 29999984; } // getMaxWorldBorderRadius
    public @Nullable class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); } // getWorld
    public class_3218 method_30002() { return worlds.get(class_1937.field_25179); } // getOverworld
    public Collection<class_3218> method_3738() { return worlds.values(); } // getWorlds
    public class_3324 method_3760() { return playerManager; } // getPlayerManager
    public class_2170 method_3734() { return commandManager; } // getCommandManager
    public class_9279 method_54833() { return tickManager; } // getTickManager
    public class_1928 method_3767() { return gameRules; } // getGameRules

    public class_2168 method_3739() { // getCommandSource: the server console, at the overworld's origin
        return new class_2168(this, method_30002(), new class_243(0, 0, 0), new class_241(0, 0), 4, "Server", null);
    }
}
