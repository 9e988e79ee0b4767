// Stand-in for the dedicated server's start (net.minecraft.server.Main, as Fabric Loader launches it): loads the mods
// (their "main" entrypoints, and "client" ones with -Dfabric.env=client), makes the server with a flat floor in the
// overworld and the End, puts one op player at the spawn, fires the lifecycle events, then ticks 20 times a second
// (without waiting while the tick manager sprints) and runs each line typed on the console through the command tree
// as that player typed it in chat; a player who died respawns at the spawn. "stop", or the server being stopped
// otherwise, ends it.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_241;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_310;
import net.minecraft.class_3244;

public final class Main {
    /** The floor's top layer and half its width. */
    public static final int FLOOR_Y = 63;
    private static final int FLOOR_RADIUS = 96;

    public final MinecraftServer server;
    public final class_3222 player;
    private int printed;

    private Main(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
    }

    /** Loads the mods and starts a server with its op player standing at the overworld's spawn. */
    public static Main boot() {
        FabricLoaderImpl.load();
        MinecraftServer server = new MinecraftServer(true);
        for (class_3218 world : server.method_3738()) {
            for (int x = -FLOOR_RADIUS; x <= FLOOR_RADIUS; x++) {
                for (int z = -FLOOR_RADIUS; z <= FLOOR_RADIUS; z++) {
                    world.method_8501(new class_2338(x, FLOOR_Y, z), class_2246.field_10360.method_9564());
                }
            }
        }
        class_3218 overworld = server.method_30002();
        class_3222 player = new class_3222(server, overworld, new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player"));
        player.method_5808(0.5, FLOOR_Y + 1, 0.5, 0, 0);
        class_3244 handler = new class_3244(server, player);
        server.method_3760().connect(player);
        ClientPlayNetworking.connectAs(player);
        if (FabricLoaderImpl.environment() == EnvType.CLIENT) class_310.method_1551().join(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ServerPlayNetworking.getSender(player), server);
        server.start();
        return new Main(server, player);
    }

    /** The player's command source: where the player stands, at op level 4. */
    public class_2168 source() {
        return new class_2168(server, player.method_51469(), player.method_73189(),
                new class_241(player.method_36455(), player.method_36454()), 4, player.method_5477().getString(), player);
    }

    /** Runs a line as the player typed it in chat (with or without its slash). */
    public void run(String line) {
        server.method_3734().method_44252(source(), line);
    }

    /** Runs {@code n} server ticks, each followed by a client tick in a client run. A player who died respawns at the
     *  spawn after the tick, as the death screen's button asks the game to. */
    public void tick(int n) {
        boolean client = FabricLoaderImpl.environment() == EnvType.CLIENT;
        for (int i = 0; i < n; i++) {
            server.method_3748(() -> true);
            if (player.method_29504()) {
                player.revive();
                player.method_48105(server.method_30002(), 0.5, FLOOR_Y + 1, 0.5, Set.of(), 0, 0, false);
            }
            if (client) class_310.method_1551().method_1574();
        }
    }

    /** Messages the player received since the last call. */
    public List<class_2561> newMessages() {
        List<class_2561> all = player.messages();
        List<class_2561> out = List.copyOf(all.subList(Math.min(printed, all.size()), all.size()));
        printed = all.size();
        return out;
    }

    public static void main(String[] args) throws InterruptedException {
        Main host = boot();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (java.io.IOException e) {
                System.out.println("Console closed: " + e);
            }
            lines.add("stop");
        }, "Server console");
        console.setDaemon(true);
        console.start();
        System.out.println("Server started with " + FabricLoaderImpl.mods() + "; " + host.player.method_5477().getString()
                + " is at the spawn. Type commands (e.g. /mysticalterrain summon pyraxis), or stop.");
        long next = System.nanoTime();
        while (host.server.method_3806()) { // until stopped, by "stop" or by a mod (the self-test halts it)
            for (String line; (line = lines.poll()) != null; ) {
                if (line.isEmpty()) continue;
                if (line.equals("stop") || line.equals("/stop")) {
                    host.server.method_3747(false);
                    System.out.println("Server stopped.");
                    return;
                }
                host.run(line);
                for (class_2561 message : host.newMessages()) System.out.println("[Player chat] " + message.getString());
            }
            host.tick(1);
            for (class_2561 message : host.newMessages()) System.out.println("[Player chat] " + message.getString());
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0 && !host.server.method_54833().sprinting()) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        System.out.println("Server stopped.");
    }
}
