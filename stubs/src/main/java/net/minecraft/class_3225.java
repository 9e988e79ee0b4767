// Stand-in for Minecraft's server/network/ServerPlayerInteractionManager (class_3225): game mode, item use and use on a block.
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

    /** The block's onUseWithItem, unless a sneaking player holds something; the block's own onUse and the item's
     *  useOnBlock that the game tries next are not modelled (PASS). */
    public class_1269 method_14262(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hit) { // interactBlock
        if (gameMode == class_1934.field_9219) return class_1269.field_5811;
        boolean holding = !player.method_6047().method_7960() || !player.method_6079().method_7960();
        if (!(player.method_21823() && holding)) {
            class_2338 pos = hit.method_17777();
            class_2680 state = world.method_8320(pos);
            class_1269 result = state.method_26204().method_55765(player.method_5998(hand), state, world, pos, player, hand, hit);
            if (result == class_1269.field_5812 || result == class_1269.field_21466) return result;
        }
        return class_1269.field_5811;
    }
}
