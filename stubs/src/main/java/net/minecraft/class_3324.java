// Stand-in for Minecraft's server/PlayerManager (class_3324): the connected players (fake players are not in it).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.jspecify.annotations.Nullable;

public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();

    public List<class_3222> method_14571() { return players; } // getPlayerList

    public @Nullable class_3222 method_14602(UUID uuid) { // getPlayer
        for (class_3222 p : players) if (p.method_5667().equals(uuid)) return p;
        return null;
    }

    /** A player joins: listed here and put into its world. */
    public void connect(class_3222 player) {
        if (!players.contains(player)) players.add(player);
        player.method_51469().method_18213(player);
    }
}
