// Stand-in for Minecraft's server/command/WorldBorderCommand (class_3158): "worldborder set <distance>" and
// "worldborder center <x> <z>" on the overworld's border. The literal limits are where the mod's mixin changes them.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Registers only the set and center branches of worldborder, while the game's command also has
 * add, get, damage and warning.
 */
public class class_3158 {
    public static void method_13858(CommandDispatcher<class_2168> dispatcher) { // register
        double max = 5.9999968E7D, min = -5.9999968E7D;
        dispatcher.register(class_2170.method_9247("worldborder").requires(class_2170.method_71774(class_2170.field_31839))
                .then(class_2170.method_9247("set")
                        .then(class_2170.method_9244("distance", StringArgumentType.word())
                                .executes(ctx -> {
                                    // The distance is taken as a word and parsed by hand, whereas
                                    // the game reads it with a ranged double argument.
                                    double d = number(ctx, "distance");
                                    if (d < min || d > max) throw new CommandSyntaxException("Distance must be between " + min + " and " + max);
                                    return method_13854(ctx.getSource(), d, 0L);
                                })))
                .then(class_2170.method_9247("center")
                        .then(class_2170.method_9244("x", StringArgumentType.word())
                                .then(class_2170.method_9244("z", StringArgumentType.word())
                                        .executes(ctx -> method_13869(ctx.getSource(),
                                                new class_241((float) number(ctx, "x"), (float) number(ctx, "z"))))))));
    }

    private static double number(CommandContext<class_2168> ctx, String name) throws CommandSyntaxException {
        String s = StringArgumentType.getString(ctx, name);
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected a number: " + s);
        }
    }

    /**
     * The time argument is ignored and the size is set at once, and an unchanged size is not
     * rejected, unlike the game, which grows or shrinks the border over the given time and fails
     * when nothing changes.
     */
    public static int method_13854(class_2168 source, double distance, long time) throws CommandSyntaxException { // executeSet
        class_2784 border = source.method_9211().method_30002().method_8621();
        if (distance > 5.9999968E7D) throw new CommandSyntaxException("The world border cannot be bigger than 5.9999968E7 blocks wide");
        if (distance < 1.0D) throw new CommandSyntaxException("The world border cannot be smaller than 1 block wide");
        border.method_11969(distance);
        source.method_9226(() -> class_2561.method_43470("Set the world border to " + distance + " block(s) wide"), true);
        return (int) distance;
    }

    public static int method_13869(class_2168 source, class_241 pos) throws CommandSyntaxException { // executeCenter
        if (Math.abs(pos.field_1343) > 2.9999984E7D || Math.abs(pos.field_1342) > 2.9999984E7D) {
            throw new CommandSyntaxException("The world border center is out of bounds");
        }
        source.method_9211().method_30002().method_8621().setCenter(pos.field_1343, pos.field_1342);
        source.method_9226(() -> class_2561.method_43470("Set the center of the world border to " + pos.field_1343 + ", " + pos.field_1342), true);
        return 0;
    }
}
