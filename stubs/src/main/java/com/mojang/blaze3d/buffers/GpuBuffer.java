// Stand-in for blaze3d's GpuBuffer: no GPU memory (the size asked for is not kept).
package com.mojang.blaze3d.buffers;

public class GpuBuffer {
    public GpuBuffer(long size) {
    }
}
