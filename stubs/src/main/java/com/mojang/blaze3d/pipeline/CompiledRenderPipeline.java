// Stand-in for blaze3d's CompiledRenderPipeline: no GPU; valid when the pipeline names both shaders and a vertex format.
package com.mojang.blaze3d.pipeline;

public final class CompiledRenderPipeline {
    private final RenderPipeline pipeline;

    public CompiledRenderPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public boolean isValid() {
        return pipeline.getVertexShader() != null && pipeline.getFragmentShader() != null
                && pipeline.getVertexFormat() != null;
    }
}
