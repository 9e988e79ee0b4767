// Stand-in for Minecraft's block/ChestBlock (class_2281): a facing, waterloggable block whose block entity takes
// the loot table it is to be filled from but keeps nothing (no items, no inventory screen).
package net.minecraft;

import com.mojang.serialization.MapCodec;
import java.util.Set;

public class class_2281 extends class_2237 {
    public static final class_2754<class_2350> field_10768 = class_2741.field_12481; // FACING
    public static final class_2746 field_10772 = class_2741.field_12508; // WATERLOGGED

    public class_2281(class_4970.class_2251 settings) {
        super(settings);
        method_9590(field_10647.method_11664().method_11657(field_10768, class_2350.field_11043).method_11657(field_10772, false));
    }

    @Override
    protected MapCodec<? extends class_2281> method_53969() { return method_54094(class_2281::new); }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // The game's chest also has a chest-type property (single, left or right half), which
        // states here lack.
        builder.method_11667(field_10768, field_10772);
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) { return new Entity(pos, state); }

    /** The chest's block entity: a loot table set on it only marks it dirty. */
    public static final class Entity extends class_2586 implements class_8934 {
        static final class_2591<Entity> TYPE = class_2378.method_10230(class_7923.field_41181,
                class_2960.method_60656("chest"), new class_2591<>(Entity::new, Set.of(class_2246.field_10034)));

        Entity(class_2338 pos, class_2680 state) {
            super(TYPE, pos, state);
        }

        @Override
        public void setLootTable(class_5321<class_52> table, long seed) {
            method_5431();
        }
    }
}
