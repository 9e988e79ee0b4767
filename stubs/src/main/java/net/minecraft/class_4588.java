// Stand-in for Minecraft's client/render/VertexConsumer (class_4588): only what the mod uses.
package net.minecraft;

public interface class_4588 {
    class_4588 method_22912(float x, float y, float z); // vertex

    class_4588 method_22913(float u, float v); // texture

    class_4588 method_39415(int argb); // color

    class_4588 method_60803(int light); // light
}
