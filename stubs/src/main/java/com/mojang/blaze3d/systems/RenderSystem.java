// Stand-in for blaze3d's RenderSystem: no GPU; one recording device and per-mode sequential index buffers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.EnumMap;
import java.util.Map;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Map<VertexFormat.class_5596, ShapeIndexBuffer> SEQUENTIAL = new EnumMap<>(VertexFormat.class_5596.class);

    private RenderSystem() {}

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static synchronized ShapeIndexBuffer getSequentialBuffer(VertexFormat.class_5596 mode) {
        return SEQUENTIAL.computeIfAbsent(mode, ShapeIndexBuffer::new);
    }

    /** Index buffer for a draw mode, grown to the largest index count asked for. */
    public static final class ShapeIndexBuffer {
        private final VertexFormat.class_5596 mode;
        private GpuBuffer buffer = new GpuBuffer(0);
        private int indexCount;

        ShapeIndexBuffer(VertexFormat.class_5596 mode) {
            this.mode = mode;
        }

        public GpuBuffer method_68274(int requiredSize) { // getIndexBuffer
            if (requiredSize > indexCount) {
                indexCount = requiredSize;
                // Only the size changes and no index data is written, whereas blaze3d's
                // ShapeIndexBuffer fills its buffer with the draw mode's index pattern.
                buffer = new GpuBuffer((long) indexCount * method_31924().bytes);
            }
            return buffer;
        }

        public VertexFormat.IndexType method_31924() { // getIndexType
            int vertices = indexCount / mode.indexCount * mode.vertexCount;
            return vertices > 0xFFFF ? VertexFormat.IndexType.INT : VertexFormat.IndexType.SHORT;
        }
    }
}
