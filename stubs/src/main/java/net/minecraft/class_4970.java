// Stand-in for Minecraft's block/AbstractBlock (class_4970) with Settings (class_2251) and AbstractBlockState
// (class_4971). Plain: a block with collision is a full cube, one without has an empty shape. Settings keep the
// registry key, collision, air, replaceability and fluid; map colour, sounds, strength, luminance (there is no
// lighting), opacity, drops and piston behaviour are accepted and not kept.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

public abstract class class_4970 {
    protected final class_4970.class_2251 settings;

    public class_4970(class_4970.class_2251 settings) {
        this.settings = settings;
    }

    protected abstract MapCodec<? extends class_2248> method_53969(); // getCodec

    // The settings are not saved (as in the game, where their codec is a unit): decoding makes default settings.
    protected static <B extends class_2248> MapCodec<B> method_54094(Function<class_4970.class_2251, B> factory) { // createCodec
        return MapCodec.of((block, map) -> DataResult.success(map),
                map -> DataResult.success(factory.apply(class_4970.class_2251.method_9637())));
    }

    protected static <B extends class_2248> RecordCodecBuilder<B, class_4970.class_2251> method_54096() { // createSettingsCodec
        MapCodec<class_4970.class_2251> codec = MapCodec.of((settings, map) -> DataResult.success(map),
                map -> DataResult.success(class_4970.class_2251.method_9637()));
        return codec.forGetter(block -> block.settings);
    }

    protected class_1269 method_55765(class_1799 stack, class_2680 state, class_1937 world, class_2338 pos,
            class_1657 player, class_1268 hand, class_3965 hit) { // onUseWithItem
        return class_1269.field_52423;
    }

    public static class class_2251 { // Settings
        class_5321<class_2248> registryKey;
        boolean collidable = true;
        boolean air;
        boolean replaceable;
        class_3611 fluid;

        private class_2251() {
        }

        public static class_4970.class_2251 method_9637() { return new class_2251(); } // create

        public class_4970.class_2251 method_22488() { return this; } // nonOpaque
        public class_4970.class_2251 method_31710(class_3620 color) { return this; } // mapColor
        public class_4970.class_2251 method_42327() { return this; } // dropsNothing
        public class_4970.class_2251 method_50012(class_3619 behavior) { return this; } // pistonBehavior
        public class_4970.class_2251 method_63500(class_5321<class_2248> key) { registryKey = key; return this; } // registryKey
        public class_4970.class_2251 method_9626(class_2498 group) { return this; } // sounds
        public class_4970.class_2251 method_9631(ToIntFunction<class_2680> light) { return this; } // luminance
        public class_4970.class_2251 method_9629(float hardness, float resistance) { return this; } // strength

        // For the vanilla blocks of class_2246.
        class_2251 noCollision() { collidable = false; return this; }
        class_2251 air() { air = true; collidable = false; replaceable = true; return this; }
        class_2251 replaceable() { replaceable = true; return this; }
        class_2251 fluid(class_3611 f) { fluid = f; collidable = false; replaceable = true; return this; }
    }

    public static abstract class class_4971 extends class_2688<class_2248, class_2680> { // AbstractBlockState
        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) {
            super(block, entries);
        }

        public class_2248 method_26204() { return owner; } // getBlock
        public boolean method_27852(class_2248 block) { return owner == block; } // isOf
        public boolean method_26215() { return owner.settings.air; } // isAir
        public boolean method_45474() { return owner.settings.replaceable; } // isReplaceable

        public boolean method_26164(class_6862<class_2248> tag) { // isIn
            return class_7923.field_41175.method_47983(owner).method_40220(tag);
        }

        public class_265 method_26220(class_4538 world, class_2338 pos) { // getCollisionShape
            return owner.settings.collidable ? class_265.FULL_CUBE : class_265.EMPTY;
        }

        public class_3610 method_26227() { // getFluidState
            if (owner.settings.fluid != null) return owner.settings.fluid.still();
            if (method_28498(class_2741.field_12508) && method_11654(class_2741.field_12508)) return class_3612.field_15910.still();
            return class_3612.field_15906.still();
        }
    }
}
