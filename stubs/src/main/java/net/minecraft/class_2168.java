// Stand-in for Minecraft's server/command/ServerCommandSource (class_2168): who runs a command, where, and with
// what permission level. Feedback and errors are sent to the player's chat when a player runs it (printed to
// System.out otherwise).
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import org.jspecify.annotations.Nullable;

public class class_2168 implements class_2172 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_243 position;
    private final class_241 rotation;
    private final int level;
    private final String name;
    private final @Nullable class_1297 entity;
    private final boolean silent;

    public class_2168(MinecraftServer server, class_3218 world, class_243 position, class_241 rotation, int level,
            String name, @Nullable class_1297 entity) {
        this(server, world, position, rotation, level, name, entity, false);
    }

    private class_2168(MinecraftServer server, class_3218 world, class_243 position, class_241 rotation, int level,
            String name, @Nullable class_1297 entity, boolean silent) {
        this.server = server;
        this.world = world;
        this.position = position;
        this.rotation = rotation;
        this.level = level;
        this.name = name;
        this.entity = entity;
        this.silent = silent;
    }

    public MinecraftServer method_9211() { return server; } // getServer
    public class_3218 method_9225() { return world; } // getWorld
    public class_243 method_9222() { return position; } // getPosition
    public class_241 method_9210() { return rotation; } // getRotation
    public boolean method_9259(int level) { return this.level >= level; } // hasPermissionLevel

    public class_3222 method_9207() throws CommandSyntaxException { // getPlayerOrThrow
        if (entity instanceof class_3222 player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public class_2168 method_9227(class_3218 world) { // withWorld
        return new class_2168(server, world, position, rotation, level, name, entity, silent);
    }

    public class_2168 method_9217() { // withSilent
        return new class_2168(server, world, position, rotation, level, name, entity, true);
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) { // sendFeedback
        if (silent) return;
        tell(feedback.get(), "");
    }

    public void method_9213(class_2561 message) { // sendError
        if (silent) return;
        tell(message, "ERROR: ");
    }

    /** A player source's replies go to that player's chat, as in the game; others' to System.out. */
    private void tell(class_2561 text, String prefix) {
        if (entity instanceof class_1657 player) player.method_7353(text, false);
        else System.out.println("[" + name + "] " + prefix + text.getString());
    }
}
