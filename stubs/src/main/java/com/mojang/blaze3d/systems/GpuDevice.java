// Stand-in for blaze3d's GpuDevice: no GPU; records the pipelines it was asked to compile.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.IdentityHashMap;
import java.util.Map;

public class GpuDevice {
    private final Map<RenderPipeline, CompiledRenderPipeline> compiled = new IdentityHashMap<>();

    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return compiled.computeIfAbsent(pipeline, CompiledRenderPipeline::new);
    }
}
