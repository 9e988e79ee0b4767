// Stand-in for Minecraft's entity/attribute/DefaultAttributeRegistry (class_5135): entity type -> default
// attributes: the vanilla types used here, and the mod's types as registered with Fabric's
// FabricDefaultAttributeRegistry (which the game's registry would hold).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;

public class class_5135 {
    private static final Map<class_1299<?>, class_5132> DEFAULTS = new HashMap<>();

    static {
        register(class_1299.field_6097, class_1657.method_7318().method_26866());
        register(class_1299.field_6071, class_1588.method_26918().method_26868(class_5134.field_23717, 35.0)
                .method_26868(class_5134.field_23719, 0.23).method_26868(class_5134.field_23721, 3.0)
                .method_26868(class_5134.field_23724, 2.0).method_26866());
        register(class_1299.field_6116, class_1308.method_26828().method_26868(class_5134.field_23716, 200.0)
                .method_26866());
        register(class_1299.field_6131, class_1309.method_26827().method_26866());
    }

    public static class_5132 method_26873(class_1299<? extends class_1309> type) { // get
        class_5132.class_5133 modded = FabricDefaultAttributeRegistry.get(type);
        return modded != null ? modded.method_26866() : DEFAULTS.get(type);
    }

    private static void register(class_1299<? extends class_1309> type, class_5132 container) {
        DEFAULTS.put(type, container);
    }
}
