// Stand-in for blaze3d's GpuBuffer: no GPU memory, only its size.
package com.mojang.blaze3d.buffers;

public class GpuBuffer {
    private final long size;

    public GpuBuffer(long size) {
        this.size = size;
    }

    public long size() {
        return size;
    }
}
