/*
 * Expands each quad request into four rotated corner vertices and draws the collected layers in a
 * chosen order. method_74321 normalises the quaternion into rot and calls vertex four times. Each
 * call rotates a corner offset through the scratch vector pos and writes position, texture
 * coordinates, colour and light. Because both fields are reused, quad calls must not interleave.
 * method_74324 sorts layers by VfxLayers.order, binds the shared buffers once and draws each
 * matching layer.
 */
package com.talmemex.mysticalterrain.client.vfx;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_11944;
import net.minecraft.class_11977;
import net.minecraft.class_3940;
import net.minecraft.class_4588;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One frame's VFX quads. Its layers are drawn in the order given by {@link VfxLayers#order}
 * instead of insertion order whenever any layer asks for a non-zero order.
 */
@Environment(EnvType.CLIENT)
final class VfxRenderState extends class_11944 {
    private final Quaternionf rot = new Quaternionf();
    private final Vector3f pos = new Vector3f();

    @Override
    protected void method_74321(
            class_4588 out, float x, float y, float z, float lx, float ly, float lz, float w, float size,
            float u0, float u1, float v0, float v1, int color, int light
    ) {
        // Rotate with the normalised quaternion; its squared length widens the quad horizontally.
        float n = lx * lx + ly * ly + lz * lz + w * w;
        // The floor keeps the divisor above zero: an all-zero quaternion gives s = 1.0e-4 instead
        // of a division by zero.
        float s = (float) Math.sqrt(Math.max(1.0e-8F, n));
        rot.set(lx / s, ly / s, lz / s, w / s);

        // Example: (0,0,0,1) gives n = 1 and a square quad; (0,0,0,2) gives the same rotation but
        // n = 4, so the half-width is 4 × size against a half-height of size.
        float sx = size * n;
        vertex(out, x, y, z, sx, -size, u1, v1, color, light);
        vertex(out, x, y, z, sx, size, u1, v0, color, light);
        vertex(out, x, y, z, -sx, size, u0, v0, color, light);
        vertex(out, x, y, z, -sx, -size, u0, v1, color, light);
    }

    private void vertex(
            class_4588 out, float x, float y, float z,
            float lx, float ly, float u, float v, int color, int light
    ) {
        // The corner offset lies in the local XY plane and is rotated before being moved to the
        // quad centre.
        pos.set(lx, ly, 0.0F).rotate(rot).add(x, y, z);
        out.method_22912(pos.x(), pos.y(), pos.z())
                .method_22913(u, v).method_39415(color).method_60803(light);
    }

    /**
     * When every layer has order zero the inherited insertion-order draw is used unchanged;
     * otherwise the layers are drawn here, sorted by {@link VfxLayers#order}.
     */
    @Override
    public void method_74324(
            class_11944.class_12041 buffers, class_11977.class_12051 cache,
            RenderPass pass, class_1060 textures, boolean translucent
    ) {
        List<Map.Entry<class_3940.class_11941, class_11944.class_12042>> rows =
                new ArrayList<>(buffers.comp_4899().entrySet());
        if (rows.stream().allMatch(e -> VfxLayers.order(e.getKey()) == 0)) {
            super.method_74324(buffers, cache, pass, textures, translucent);
            return;
        }
        // List.sort is stable, so layers with equal order keep the map's iteration order, and
        // negative orders draw before zero.
        rows.sort(Comparator.comparingInt(e -> VfxLayers.order(e.getKey())));

        var indices = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
        pass.setVertexBuffer(0, cache.method_74834());
        pass.setIndexBuffer(indices.method_68274(buffers.comp_4897()), indices.method_31924());
        pass.setUniform("DynamicTransforms", buffers.comp_4898());

        for (var e : rows) {
            // Only layers whose comp_4894 flag equals translucent are drawn, so the opaque and
            // translucent calls each take their own share of one sorted list.
            if (translucent != e.getKey().comp_4894()) continue;
            pass.setPipeline(e.getKey().comp_4896());
            class_1044 texture = textures.method_4619(e.getKey().comp_4895());
            pass.bindTexture("Sampler0", texture.method_71659(), texture.method_75484());
            // comp_4900 is passed as the base vertex and comp_4901 as the index count, starting at
            // index 0 with one instance.
            pass.drawIndexed(e.getValue().comp_4900(), 0, e.getValue().comp_4901(), 1);
        }
    }
}
