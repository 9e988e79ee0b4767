// Stand-in for blaze3d's GpuTextureView: a handle only, no GPU.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
}
