// Stand-in for Minecraft's network/packet/CustomPayload (class_8710): only what the mod uses.
package net.minecraft;

public interface class_8710 {
    class_8710.class_9154<? extends class_8710> method_56479(); // getId

    static <B extends class_2540, T extends class_8710> class_9139<B, T> method_56484(class_9140<B, T> encoder, class_9141<B, T> decoder) { // codecOf
        return class_9139.method_56437((buf, value) -> encoder.encode(value, buf), decoder);
    }

    public static record class_9154<T extends class_8710>(class_2960 comp_2242) { // Id(id)
    }
}
