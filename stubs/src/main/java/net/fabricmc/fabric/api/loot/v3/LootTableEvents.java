// Stand-in for Fabric API's loot/v3/LootTableEvents: MODIFY lets mods add to a table's builder.
package net.fabricmc.fabric.api.loot.v3;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_52;
import net.minecraft.class_5321;
import net.minecraft.class_7225;

public final class LootTableEvents {
    private LootTableEvents() {
    }

    public static final Event<Modify> MODIFY = EventFactory.createArrayBacked(Modify.class, listeners -> (key, tableBuilder, source, registries) -> {
        for (Modify l : listeners) l.modifyLootTable(key, tableBuilder, source, registries);
    });

    @FunctionalInterface
    public interface Modify {
        void modifyLootTable(class_5321<class_52> key, class_52.class_53 tableBuilder, LootTableSource source, class_7225.class_7874 registries);
    }
}
