// Stand-in for Minecraft's server/network/ServerPlayerInteractionManager (class_3225): game mode and item use.
package net.minecraft;

public class class_3225 {
    protected final class_3222 field_14008; // player
    private class_1934 gameMode = class_1934.field_9215;

    public class_3225(class_3222 player) {
        this.field_14008 = player;
    }

    public class_1934 method_14257() { return gameMode; } // getGameMode
    public boolean method_30118(class_1934 mode) { // changeGameMode
        if (mode == gameMode) return false;
        gameMode = mode;
        field_14008.method_31549().field_7477 = mode == class_1934.field_9220;
        field_14008.method_31549().field_7480 = mode == class_1934.field_9220 || mode == class_1934.field_9219;
        return true;
    }

    public class_1269 method_14256(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand) { // interactItem
        if (gameMode == class_1934.field_9219 || stack.method_7960()) return class_1269.field_5811;
        if (player.method_7357().method_7904(stack)) return class_1269.field_5811;
        return stack.method_7909().method_7836(world, player, hand);
    }
}
