// Stand-in for blaze3d's RenderPipeline: an immutable description of a draw setup, built by its Builder (cull,
// blend and depth write are accepted and not kept).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_10149;
import net.minecraft.class_2960;

import org.jspecify.annotations.Nullable;

/**
 * Keeps what its Builder was given except cull, blend and depth write; unlike blaze3d's
 * RenderPipeline, it has no getter for the location or for those three settings, so only toString
 * shows the location.
 */
public final class RenderPipeline {
    public record UniformDescription(String name, UniformType type, @Nullable TextureFormat textureFormat) {}

    private final class_2960 location;
    private final class_2960 vertexShader;
    private final class_2960 fragmentShader;
    private final class_10149 shaderDefines;
    private final List<String> samplers;
    private final List<UniformDescription> uniforms;
    private final DepthTestFunction depthTestFunction;
    private final VertexFormat vertexFormat;
    private final VertexFormat.class_5596 vertexFormatMode;

    private RenderPipeline(Builder b) {
        location = b.location;
        vertexShader = b.vertexShader;
        fragmentShader = b.fragmentShader;
        shaderDefines = new class_10149(Map.copyOf(b.defines), Set.copyOf(b.flags));
        samplers = List.copyOf(b.samplers);
        uniforms = List.copyOf(b.uniforms);
        depthTestFunction = b.depthTestFunction;
        vertexFormat = b.vertexFormat;
        vertexFormatMode = b.vertexFormatMode;
    }

    public static Builder builder() {
        return new Builder();
    }

    public class_2960 getVertexShader() { return vertexShader; }
    public class_2960 getFragmentShader() { return fragmentShader; }
    public class_10149 getShaderDefines() { return shaderDefines; }
    public List<String> getSamplers() { return samplers; }
    public List<UniformDescription> getUniforms() { return uniforms; }
    public DepthTestFunction getDepthTestFunction() { return depthTestFunction; }
    public VertexFormat getVertexFormat() { return vertexFormat; }
    public VertexFormat.class_5596 getVertexFormatMode() { return vertexFormatMode; }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    public static final class Builder {
        private class_2960 location;
        private class_2960 vertexShader;
        private class_2960 fragmentShader;
        private final Map<String, String> defines = new LinkedHashMap<>();
        private final Set<String> flags = new LinkedHashSet<>();
        private final List<String> samplers = new ArrayList<>();
        private final List<UniformDescription> uniforms = new ArrayList<>();
        private DepthTestFunction depthTestFunction = DepthTestFunction.LEQUAL_DEPTH_TEST;
        private VertexFormat vertexFormat;
        private VertexFormat.class_5596 vertexFormatMode;

        private Builder() {}

        public Builder withLocation(class_2960 location) { this.location = location; return this; }
        public Builder withVertexShader(class_2960 shader) { this.vertexShader = shader; return this; }
        public Builder withFragmentShader(class_2960 shader) { this.fragmentShader = shader; return this; }
        public Builder withShaderDefine(String flag) { flags.add(flag); return this; }
        public Builder withShaderDefine(String name, int value) { defines.put(name, String.valueOf(value)); return this; }
        public Builder withShaderDefine(String name, float value) { defines.put(name, String.valueOf(value)); return this; }
        public Builder withSampler(String sampler) { samplers.add(sampler); return this; }

        public Builder withUniform(String name, UniformType type) {
            uniforms.add(new UniformDescription(name, type, null));
            return this;
        }

        public Builder withUniform(String name, UniformType type, TextureFormat format) {
            uniforms.add(new UniformDescription(name, type, format));
            return this;
        }

        public Builder withDepthTestFunction(DepthTestFunction function) { this.depthTestFunction = function; return this; }
        public Builder withCull(boolean cull) { return this; }
        public Builder withBlend(BlendFunction blend) { return this; }
        public Builder withDepthWrite(boolean writeDepth) { return this; }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.class_5596 mode) {
            this.vertexFormat = format;
            this.vertexFormatMode = mode;
            return this;
        }

        /**
         * blaze3d's build also throws when the vertex format or its mode is missing; here both may
         * stay null.
         */
        public RenderPipeline build() {
            // Only the location is required here; missing shaders make the pipeline fail to compile instead.
            if (location == null) throw new IllegalStateException("Missing location");
            return new RenderPipeline(this);
        }
    }
}
