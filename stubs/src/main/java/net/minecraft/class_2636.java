// Stand-in for Minecraft's block/entity/MobSpawnerBlockEntity (class_2636): takes the entity type to spawn but
// does not keep it. Plain: it does not spawn anything by itself.
package net.minecraft;

import java.util.Set;

public class class_2636 extends class_2586 {
    static final class_2591<class_2636> TYPE = class_2378.method_10230(class_7923.field_41181,
            class_2960.method_60656("mob_spawner"), new class_2591<>(class_2636::new, Set.of(class_2246.field_10260)));

    public class_2636(class_2338 pos, class_2680 state) {
        super(TYPE, pos, state);
    }

    public void method_46408(class_1299<?> type, class_5819 random) { // setEntityType
        method_5431();
    }
}
