// Stand-in for Minecraft's server/network/ServerPlayerEntity (class_3222): only what the mod uses. Its interaction
// manager and game mode.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final class_3225 field_13974; // interactionManager

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.field_13974 = new class_3225(this);
    }

    public class_3218 method_51469() { return (class_3218) method_73183(); } // getServerWorld
    @Override
    public boolean method_68878() { return field_13974.method_14257() == class_1934.field_9220; } // ? isCreative
    @Override
    public boolean method_7325() { return field_13974.method_14257() == class_1934.field_9219; } // isSpectator
}
