// Stand-in for Minecraft's server/command/CommandManager (class_2170): the server's Brigadier dispatcher. Made
// with the vanilla worldborder command (and execute/summon/kill/damage, see server/VanillaCommands), then the mods' commands (Fabric's CommandRegistrationCallback, fired here
// as Fabric does; no registry access is passed).
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public class class_2170 {
    public static final int field_31839 = 2; // ? GAMEMASTERS (permission level)

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170(class_2170.class_5364 environment) {
        class_3158.method_13858(dispatcher);
        net.minecraft.server.VanillaCommands.register(dispatcher);
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, environment);
    }

    public CommandDispatcher<class_2168> method_9235() { return dispatcher; } // getDispatcher

    public static LiteralArgumentBuilder<class_2168> method_9247(String name) { // literal
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) { // argument
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<class_2168> method_71774(int level) { // ? requirePermissionLevel
        return source -> source.method_9259(level);
    }

    /** Runs a command line (a leading slash is dropped); a failure is sent to the source as an error. */
    public void method_44252(class_2168 source, String command) { // executeWithPrefix
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            // Only the message is sent; the game also shows the command text up to the error
            // position.
            source.method_9213(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            source.method_9213(class_2561.method_43470("Command failed: " + e));
        }
    }

    public static enum class_5364 { // RegistrationEnvironment
        DEDICATED, INTEGRATED
    }
}
