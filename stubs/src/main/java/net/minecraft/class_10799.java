// Stand-in for Minecraft's client/gl/RenderPipelines (class_10799): only the pipelines the mod uses, described
// like the game's (shaders, samplers, uniforms, blend, quads).
package net.minecraft;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;

public class class_10799 {
    public static final RenderPipeline field_56871 = pipeline("translucent_particle", "core/particle",
        "Sampler0", "Sampler2"); // TRANSLUCENT_PARTICLE
    public static final RenderPipeline field_56883 = pipeline("gui_textured", "core/position_tex_color",
        "Sampler0"); // GUI_TEXTURED

    /**
     * Both pipelines get an empty vertex format here, unlike the game's particle and
     * position-texture-color formats.
     */
    private static RenderPipeline pipeline(String name, String shader, String... samplers) {
        RenderPipeline.Builder b = RenderPipeline.builder()
            .withLocation(class_2960.method_60656("pipeline/" + name))
            .withVertexShader(class_2960.method_60656(shader))
            .withFragmentShader(class_2960.method_60656(shader))
            .withVertexFormat(new VertexFormat(), VertexFormat.class_5596.field_27382)
            .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .withBlend(BlendFunction.TRANSLUCENT);
        for (String s : samplers) b.withSampler(s);
        return b.build();
    }
}
