// Stand-in for Minecraft's loot/LootTable (class_52): only what the mod uses. A table is its list of pools;
// generate() rolls each pool once (the game draws with a loot context; conditions are not modelled).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_52 {
    private final List<class_55> pools;

    private class_52(List<class_55> pools) {
        this.pools = List.copyOf(pools);
    }

    /** Stand-in for generateLoot: the stacks one roll of each pool yields. */
    public List<class_1799> generate(class_5819 random) {
        List<class_1799> out = new ArrayList<>();
        for (class_55 pool : pools) pool.roll(random, out::add);
        return out;
    }

    public static class_52.class_53 method_324() { return new class_53(); } // builder

    public static class class_53 {
        private final List<class_55> pools = new ArrayList<>();

        public class_52.class_53 method_336(class_55.class_56 pool) { pools.add(pool.method_355()); return this; } // pool
        public class_52 method_338() { return new class_52(pools); } // build
    }
}
