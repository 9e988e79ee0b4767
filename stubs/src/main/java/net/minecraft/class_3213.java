// Stand-in for Minecraft's entity/boss/ServerBossBar (class_3213): a boss bar with the set of players who see
// it and a visible flag. No packets: in a client run, while the local client's player sees the bar, the client's
// BossBarHud holds a copy of it with the same uuid, name and percent (what the game's boss bar packets do).
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public class class_3213 extends class_1259 {
    private final Set<class_3222> players = new LinkedHashSet<>();
    private boolean visible = true;

    public class_3213(class_2561 name, class_1259.class_1260 color, class_1259.class_1261 style) {
        super(UUID.randomUUID(), name, color, style);
    }

    public void method_14088(class_3222 player) { players.add(player); toClient(); } // addPlayer
    public void method_14089(class_3222 player) { players.remove(player); toClient(); } // removePlayer
    public void method_14094() { players.clear(); toClient(); } // clearPlayers
    public Collection<class_3222> method_14092() { return Collections.unmodifiableCollection(players); } // getPlayers
    public void method_14091(boolean visible) { this.visible = visible; toClient(); } // setVisible
    @Override
    public void method_5413(class_2561 name) { super.method_5413(name); toClient(); } // setName
    @Override
    public void method_5408(float percent) { super.method_5408(percent); toClient(); } // setPercent

    private void toClient() {
        if (FabricLoaderImpl.environment() != EnvType.CLIENT) return;
        Map<UUID, class_345> bars = class_310.method_1551().field_1705.method_1740().field_2060;
        if (!visible || players.stream().noneMatch(ClientPlayNetworking::isClientOf)) {
            bars.remove(method_5407());
            return;
        }
        class_345 bar = bars.computeIfAbsent(method_5407(), id -> new class_345(id, field_5774, field_5773, field_5778,
                field_5779, field_5776, field_5775, field_5777));
        bar.method_5413(field_5774);
        bar.method_5408(field_5773);
    }
}
