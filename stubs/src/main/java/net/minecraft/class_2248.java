// Stand-in for Minecraft's block/Block (class_2248): its settings, states (built from appendProperties) and
// default state. The id comes from the block registry.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public class class_2248 extends class_4970 {
    protected final class_2689<class_2248, class_2680> field_10647; // stateManager
    private class_2680 defaultState;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        if (settings.registryKey == null) throw new NullPointerException("Block id not set");
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        method_9515(builder);
        this.field_10647 = builder.build(class_2680::new);
        this.defaultState = field_10647.method_11664();
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() { return method_54094(class_2248::new); } // getCodec

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { } // appendProperties

    public final class_2680 method_9564() { return defaultState; } // getDefaultState

    protected final void method_9590(class_2680 state) { this.defaultState = state; } // setDefaultState

    public void method_9496(class_2680 state, class_1937 world, class_2338 pos, class_5819 random) { } // randomDisplayTick

    @Override
    public String toString() { return "Block{" + settings.registryKey.method_29177() + "}"; }
}
