// Stand-in for Minecraft's client/texture/AbstractTexture (class_1044): no GPU, so it has no view or sampler.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class class_1044 {
    public GpuTextureView method_71659() { // getTextureView
        return null;
    }

    public GpuSampler method_75484() { // getSampler
        return null;
    }
}
