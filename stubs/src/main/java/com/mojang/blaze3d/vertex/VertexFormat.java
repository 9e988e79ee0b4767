// Stand-in for blaze3d's VertexFormat with its draw mode (class_5596) and index type; no vertex elements.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    /** Draw mode (DrawMode). Only the mode the mod uses. */
    public enum class_5596 {
        field_27382(4, 6); // QUADS: 6 indices per 4 vertices

        public final int vertexCount;
        public final int indexCount;

        class_5596(int vertexCount, int indexCount) {
            this.vertexCount = vertexCount;
            this.indexCount = indexCount;
        }
    }

    public enum IndexType {
        SHORT(2),
        INT(4);

        public final int bytes;

        IndexType(int bytes) {
            this.bytes = bytes;
        }
    }
}
