// Stand-in for Minecraft's particle feature renderer (class_11977): only its buffer cache, which has no GPU buffer.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;

public class class_11977 {
    public static class class_12051 { // buffer cache
        public GpuBuffer method_74834() { // vertex buffer
            return null;
        }
    }
}
