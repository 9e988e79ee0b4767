// Stand-in for blaze3d's GpuSampler: a handle only, no GPU.
package com.mojang.blaze3d.textures;

public class GpuSampler {
}
