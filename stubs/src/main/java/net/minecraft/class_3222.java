// Stand-in for Minecraft's server/network/ServerPlayerEntity (class_3222): only what the mod uses. Its interaction
// manager and game mode, and its death told in chat.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final class_3225 field_13974; // interactionManager

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.field_13974 = new class_3225(this);
    }

    @Override
    public void method_6078(class_1282 source) { // onDeath: the death is told in every player's chat
        super.method_6078(source);
        // Minecraft takes the text from the damage tracker and obeys the showDeathMessages rule;
        // this stub always sends one of three fixed texts.
        class_1297 killer = source.method_5529() != null ? source.method_5529() : source.method_5526();
        class_2561 message = killer != null
                ? class_2561.method_48322("death.attack.mob", "%s was slain by %s", method_5476(), killer.method_5476())
                : method_6065() != null
                ? class_2561.method_48322("death.attack.generic.player", "%s died because of %s", method_5476(), method_6065().method_5476())
                : class_2561.method_48322("death.attack.generic", "%s died", method_5476());
        for (class_3222 player : method_51469().method_8503().method_3760().method_14571()) player.method_7353(message, false);
    }

    public class_3218 method_51469() { return (class_3218) method_73183(); } // getServerWorld
    @Override
    public boolean method_68878() { return field_13974.method_14257() == class_1934.field_9220; } // ? isCreative
    @Override
    public boolean method_7325() { return field_13974.method_14257() == class_1934.field_9219; } // isSpectator
}
