// Stand-in for blaze3d's RenderPass: draws nothing and keeps nothing of what is bound.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * Every method is empty, so nothing is bound or drawn, unlike blaze3d's pass, which draws.
 */
public class RenderPass {
    public void setPipeline(RenderPipeline pipeline) {
    }

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) {
    }

    public void setUniform(String name, GpuBufferSlice slice) {
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
    }

    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
    }
}
