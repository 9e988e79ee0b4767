// Stand-in for the vanilla commands the mod runs as text (its self-test): ExecuteCommand's "execute in <dimension>
// run <command>", SummonCommand's "summon <type> <x> <y> <z>", KillCommand and DamageCommand's
// "damage <targets> <amount> <type>", and GiveCommand's "give <player> <item> [count]" for the console's player, whose
// inventory here is only its hands and armour: the stack goes to the armour slot it is worn in when that is empty
// (as using it would), else into the main hand. Plain: targets are only "@e" with type= and limit= filters, coordinates only
// plain numbers, and each command takes the rest of its line as one argument and splits it itself.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_10192;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_238;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8111;
import net.minecraft.class_9334;

public final class VanillaCommands {
    private VanillaCommands() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("execute").requires(class_2170.method_71774(class_2170.field_31839))
                .then(class_2170.method_9244("args", StringArgumentType.greedyString()).executes(VanillaCommands::execute)));
        dispatcher.register(class_2170.method_9247("summon").requires(class_2170.method_71774(class_2170.field_31839))
                .then(class_2170.method_9244("args", StringArgumentType.greedyString()).executes(VanillaCommands::summon)));
        dispatcher.register(class_2170.method_9247("kill").requires(class_2170.method_71774(class_2170.field_31839))
                .then(class_2170.method_9244("args", StringArgumentType.greedyString()).executes(VanillaCommands::kill)));
        dispatcher.register(class_2170.method_9247("give").requires(class_2170.method_71774(class_2170.field_31839))
                .then(class_2170.method_9244("args", StringArgumentType.greedyString()).executes(VanillaCommands::give)));
        dispatcher.register(class_2170.method_9247("damage").requires(class_2170.method_71774(class_2170.field_31839))
                .then(class_2170.method_9244("args", StringArgumentType.greedyString()).executes(VanillaCommands::damage)));
    }

    private static String[] args(CommandContext<class_2168> ctx, int min) throws CommandSyntaxException {
        String[] a = StringArgumentType.getString(ctx, "args").trim().split("\\s+", min);
        if (a.length < min) throw new CommandSyntaxException("Incorrect argument for command");
        return a;
    }

    /** execute in <dimension> run <command> */
    private static int execute(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        String[] a = args(ctx, 4);
        if (!a[0].equals("in") || !a[2].equals("run")) throw new CommandSyntaxException("Only 'execute in <dimension> run <command>' is here");
        class_2960 id = class_2960.method_60654(a[1]);
        for (class_3218 world : ctx.getSource().method_9211().method_3738()) {
            if (world.method_27983().method_29177().equals(id)) {
                return ctx.getSource().method_9211().method_3734().method_9235().execute(a[3], ctx.getSource().method_9227(world));
            }
        }
        throw new CommandSyntaxException("Unknown dimension: " + a[1]);
    }

    /** summon <type> <x> <y> <z> */
    private static int summon(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        String[] a = args(ctx, 4);
        class_1299<?> type = class_7923.field_41177.method_17966(class_2960.method_60654(a[0]))
                .orElseThrow(() -> new CommandSyntaxException("Unknown entity type: " + a[0]));
        class_3218 world = ctx.getSource().method_9225();
        class_1297 entity = type.method_5883(world, class_3730.field_16462);
        if (entity == null) throw new CommandSyntaxException("Unable to summon entity");
        try {
            // The three coordinates are required here, where vanilla summon falls back to the
            // source's position when they are left out; tokens after z are dropped rather than
            // read as NBT.
            entity.method_5808(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3].split("\\s+")[0]), 0, 0);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected a number");
        }
        if (!world.method_8649(entity)) throw new CommandSyntaxException("Unable to summon entity");
        ctx.getSource().method_9226(() -> class_2561.method_43470("Summoned new " + a[0]), true);
        return 1;
    }

    /** kill <targets>: living targets take generic_kill damage, anything else is hurt by it and removed. */
    private static int kill(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3218 world = ctx.getSource().method_9225();
        class_1282 source = world.method_48963().method_48796(class_8111.field_44869, null);
        // A target is required here, while vanilla kill with no argument kills the command source.
        List<class_1297> targets = targets(ctx.getSource(), args(ctx, 1)[0]);
        for (class_1297 e : targets) {
            e.method_64397(world, source, Float.MAX_VALUE);
            if (!(e instanceof class_1309)) e.method_5650(class_1297.class_5529.field_26998);
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470("Killed " + targets.size() + " entities"), true);
        return targets.size();
    }

    /** damage <targets> <amount> <damage type> */
    private static int damage(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        String[] a = args(ctx, 3);
        class_3218 world = ctx.getSource().method_9225();
        float amount;
        try {
            amount = Float.parseFloat(a[1]);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected a number: " + a[1]);
        }
        class_1282 source = world.method_48963().method_48796(
                class_5321.method_29179(class_7924.field_42534, class_2960.method_60654(a[2].split("\\s+")[0])), null);
        List<class_1297> targets = targets(ctx.getSource(), a[0]);
        // Vanilla rejects at parse time a selector that could match more than one entity, such as
        // @e without limit=1; here only the actual count is checked, so a single match passes.
        if (targets.size() != 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        if (!targets.get(0).method_64397(world, source, amount)) throw new CommandSyntaxException("Target is either invulnerable or the damage was blocked");
        ctx.getSource().method_9226(() -> class_2561.method_43470("Applied " + amount + " damage"), true);
        return 1;
    }

    /** give <@s|@p|player name> <item> [count] */
    private static int give(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        String[] a = args(ctx, 2);
        String[] rest = a[1].split("\\s+");
        class_3222 player = ctx.getSource().method_9207();
        if (!a[0].equals("@s") && !a[0].equals("@p") && !a[0].equals(player.method_5477().getString())) {
            throw new CommandSyntaxException("No player was found");
        }
        class_2960 id = class_2960.method_60654(rest[0]);
        int count;
        try {
            // No range is checked here, while vanilla give requires a count of at least 1.
            count = rest.length > 1 ? Integer.parseInt(rest[1]) : 1;
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected a number: " + rest[1]);
        }
        class_1799 stack = new class_1799(class_7923.field_41178.method_17966(id)
                .orElseThrow(() -> new CommandSyntaxException("Unknown item '" + rest[0] + "'")), count);
        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        if (equippable != null && player.method_6118(equippable.slot()).method_7960()) player.method_5673(equippable.slot(), stack);
        else player.method_6122(class_1268.field_5808, stack);
        ctx.getSource().method_9226(() -> class_2561.method_43470("Gave " + count + " [" + id + "] to " + player.method_5477().getString()), true);
        return 1;
    }

    /** "@e", "@e[type=<id>]", "@e[type=<id>,limit=<n>]" in the source's world. */
    private static List<class_1297> targets(class_2168 source, String selector) throws CommandSyntaxException {
        if (!selector.startsWith("@e")) throw new CommandSyntaxException("Only @e selectors are here: " + selector);
        class_2960 type = null;
        int limit = Integer.MAX_VALUE;
        String filters = selector.substring(2);
        if (!filters.isEmpty()) {
            if (!filters.startsWith("[") || !filters.endsWith("]")) throw new CommandSyntaxException("Bad selector: " + selector);
            for (String f : filters.substring(1, filters.length() - 1).split(",")) {
                String[] kv = f.split("=", 2);
                // The value is taken as a plain id here; vanilla also reads ! for negation and #
                // for an entity type tag.
                if (kv.length == 2 && kv[0].equals("type")) type = class_2960.method_60654(kv[1]);
                else if (kv.length == 2 && kv[0].equals("limit")) limit = Integer.parseInt(kv[1]);
                else throw new CommandSyntaxException("Unknown option '" + f + "'");
            }
        }
        List<class_1297> out = new ArrayList<>();
        // Vanilla @e without position options searches every loaded world; only the source's world
        // is searched here.
        for (class_1297 e : source.method_9225().method_8333(null, new class_238(-3.0E7, -4096, -3.0E7, 3.0E7, 4096, 3.0E7), e -> true)) {
            if (out.size() >= limit) break;
            if (!e.method_31481() && (type == null || type.equals(class_7923.field_41177.method_10221(e.method_5864())))) out.add(e);
        }
        if (out.isEmpty()) throw new CommandSyntaxException("No entity was found");
        return out;
    }
}
