// Stand-in for Minecraft's entity/EntityType (class_1299): factory, spawn group, dimensions, fire immunity
// and key (and the loot table named after it), made by its Builder; plus the vanilla types the mod and these
// stand-ins use.
package net.minecraft;

public class class_1299<T extends class_1297> implements class_5575<class_1297, T> {
    /**
     * Eye height is not part of these dimensions, so every type's eye height is 0.85 of its
     * height; the game gives the player 1.62, while this stub's formula yields 1.53.
     */
    public static final class_1299<class_1657> field_6097 = vanilla("player", // PLAYER
            class_1300.<class_1657>method_5903((t, w) -> null, class_1311.field_17715).method_17687(0.6f, 1.8f));
    public static final class_1299<class_1588> field_6071 = vanilla("husk", // HUSK (a plain hostile mob here)
            class_1300.<class_1588>method_5903((t, w) -> new class_1588(t, w) { }, class_1311.field_6302)
                    .method_17687(0.6f, 1.95f));
    public static final class_1299<class_1510> field_6116 = vanilla("ender_dragon", // ENDER_DRAGON
            class_1300.<class_1510>method_5903(class_1510::new, class_1311.field_6302).method_19947().method_17687(16f, 8f));
    public static final class_1299<class_1531> field_6131 = vanilla("armor_stand", // ARMOR_STAND
            class_1300.<class_1531>method_5903(class_1531::new, class_1311.field_17715).method_17687(0.5f, 1.975f));
    public static final class_1299<class_1303> field_6044 = vanilla("experience_orb", // EXPERIENCE_ORB
            class_1300.<class_1303>method_5903(class_1303::new, class_1311.field_17715).method_17687(0.5f, 0.5f));
    public static final class_1299<class_1542> field_6052 = vanilla("item", // ITEM
            class_1300.<class_1542>method_5903(class_1542::new, class_1311.field_17715).method_17687(0.25f, 0.25f));
    public static final class_1299<class_1295> field_6083 = vanilla("area_effect_cloud", // AREA_EFFECT_CLOUD
            class_1300.<class_1295>method_5903(class_1295::new, class_1311.field_17715).method_19947().method_17687(6f, 0.5f));
    public static final class_1299<class_1511> field_6110 = vanilla("end_crystal", // END_CRYSTAL
            class_1300.<class_1511>method_5903(class_1511::new, class_1311.field_17715).method_19947().method_17687(2f, 2f));
    public static final class_1299<class_1670> field_6129 = vanilla("dragon_fireball", // DRAGON_FIREBALL
            class_1300.<class_1670>method_5903(class_1670::new, class_1311.field_17715).method_17687(1f, 1f));
    public static final class_1299<class_1669> field_6060 = vanilla("evoker_fangs", // EVOKER_FANGS
            class_1300.<class_1669>method_5903(class_1669::new, class_1311.field_17715).method_17687(0.5f, 0.8f));

    private final class_4049<T> factory;
    private final float width, height;
    private final boolean fireImmune;
    private final class_5321<class_1299<?>> key;

    private class_1299(class_1300<T> b, class_5321<class_1299<?>> key) {
        this.factory = b.factory;
        this.width = b.width;
        this.height = b.height;
        this.fireImmune = b.fireImmune;
        this.key = key;
    }

    private static <T extends class_1297> class_1299<T> vanilla(String id, class_1300<T> builder) { // registered, as in the game
        class_5321<class_1299<?>> key = class_5321.method_29179(class_7924.field_41266, class_2960.method_60656(id));
        return class_2378.method_39197(class_7923.field_41177, key, builder.method_5905(key));
    }

    public T method_5883(class_1937 world, class_3730 reason) { // create
        // The spawn reason is ignored and the factory is always called; the game first returns
        // null when the type's feature is not enabled in the world.
        return factory.create(this, world);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T method_31796(class_1297 entity) { return entity.method_5864() == this ? (T) entity : null; } // downcast

    public String method_5882() { // getTranslationKey
        class_2960 id = key == null ? null : key.method_29177();
        return id == null ? "entity.unknown" : "entity." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }
    public class_2561 method_5897() { return class_2561.method_43471(method_5882()); } // getName
    public java.util.Optional<class_5321<class_52>> method_16351() { // getLootTableKey: entities/<id>
        if (key == null) return java.util.Optional.empty();
        class_2960 id = key.method_29177();
        return java.util.Optional.of(class_5321.method_29179(class_7924.field_50079,
                class_2960.method_60654(id.method_12836() + ":entities/" + id.method_12832())));
    }
    float width() { return width; }
    public float method_17685() { return width; } // getWidth
    float height() { return height; }
    boolean isFireImmune() { return fireImmune; }

    public static class class_1300<T extends class_1297> { // Builder
        private final class_4049<T> factory;
        private float width = 0.6f, height = 1.8f;
        private boolean fireImmune;

        private class_1300(class_4049<T> factory) {
            this.factory = factory;
        }

        public static <T extends class_1297> class_1299.class_1300<T> method_5903(class_1299.class_4049<T> factory,
                class_1311 spawnGroup) { // create (spawn groups are not modelled)
            return new class_1300<>(factory);
        }

        public class_1299.class_1300<T> method_17687(float width, float height) { // dimensions
            this.width = width;
            this.height = height;
            return this;
        }

        public class_1299.class_1300<T> method_19947() { // makeFireImmune
            this.fireImmune = true;
            return this;
        }

        public class_1299.class_1300<T> method_27299(int range) { // maxTrackingRange (no tracking modelled)
            return this;
        }

        public class_1299.class_1300<T> method_27300(int interval) { // trackingTickInterval (no tracking modelled)
            return this;
        }

        public class_1299<T> method_5905(class_5321<class_1299<?>> key) { // build
            return new class_1299<>(this, key);
        }
    }

    @FunctionalInterface
    public static interface class_4049<T extends class_1297> { // EntityFactory
        T create(class_1299<T> type, class_1937 world);
    }
}
