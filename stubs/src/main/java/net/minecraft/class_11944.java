// Stand-in for Minecraft's quad particle render state (class_11944): the quads added each frame are not kept, as
// nothing fills buffers here; method_74321 writes one quad's vertices (what the game does when it fills them).
// No GPU.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;

import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_11944 implements class_11942 {
    public void method_74323(class_3940.class_11941 layer, float x, float y, float z, float rx, float ry, float rz,
            float rw, float size, float u0, float u1, float v0, float v1, int color, int light) { // add
    }

    protected void method_74321(class_4588 out, float x, float y, float z, float rx, float ry, float rz, float rw,
            float size, float u0, float u1, float v0, float v1, int color, int light) { // renderRotatedQuad
        Quaternionf q = new Quaternionf(rx, ry, rz, rw);
        vertex(out, q, x, y, z, 1.0F, -1.0F, size, u1, v1, color, light);
        vertex(out, q, x, y, z, 1.0F, 1.0F, size, u1, v0, color, light);
        vertex(out, q, x, y, z, -1.0F, 1.0F, size, u0, v0, color, light);
        vertex(out, q, x, y, z, -1.0F, -1.0F, size, u0, v1, color, light);
    }

    private static void vertex(class_4588 out, Quaternionf q, float x, float y, float z, float dx, float dy,
            float size, float u, float v, int color, int light) {
        Vector3f p = new Vector3f(dx, dy, 0.0F).rotate(q).mul(size).add(x, y, z);
        out.method_22912(p.x(), p.y(), p.z()).method_22913(u, v).method_39415(color).method_60803(light);
    }

    public void method_74324(class_11944.class_12041 buffers, class_11977.class_12051 cache, RenderPass pass,
            class_1060 textures, boolean translucent) { // render: GPU work, nothing to do here
    }

    public record class_12041(int comp_4897, GpuBufferSlice comp_4898,
            Map<class_3940.class_11941, class_11944.class_12042> comp_4899) { // prepared buffers: index count, transforms, layers
    }

    public record class_12042(int comp_4900, int comp_4901) { // prepared layer: vertex offset, index count
    }
}
