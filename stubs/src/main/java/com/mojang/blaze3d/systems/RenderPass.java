// Stand-in for blaze3d's RenderPass: draws nothing; records the bound state and each draw call.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RenderPass {
    public record Draw(RenderPipeline pipeline, int baseVertex, int firstIndex, int indexCount, int instanceCount) {}

    private RenderPipeline pipeline;
    private final Map<Integer, GpuBuffer> vertexBuffers = new HashMap<>();
    private GpuBuffer indexBuffer;
    private VertexFormat.IndexType indexType;
    private final Map<String, Object> uniforms = new HashMap<>();
    private final Map<String, GpuTextureView> textures = new HashMap<>();
    private final List<Draw> draws = new ArrayList<>();

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
        vertexBuffers.put(slot, buffer);
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) {
        indexBuffer = buffer;
        indexType = type;
    }

    public void setUniform(String name, GpuBuffer buffer) {
        uniforms.put(name, buffer);
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        uniforms.put(name, slice);
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
        textures.put(name, texture);
    }

    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
        draws.add(new Draw(pipeline, baseVertex, firstIndex, indexCount, instanceCount));
    }

    public List<Draw> getDraws() {
        return draws;
    }
}
