// Stand-in for Minecraft's client/particle/BillboardParticle (class_3940): a textured quad particle with sprite,
// size, roll and color; extract adds one camera-facing quad to the frame's render state.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import org.joml.Quaternionf;

public abstract class class_3940 extends class_703 {
    protected float field_17867; // scale (half size)
    protected float field_62637; // roll
    protected float field_62638; // previous roll
    protected class_1058 sprite;
    protected float red = 1.0F;
    protected float green = 1.0F;
    protected float blue = 1.0F;
    protected float alpha = 1.0F;

    protected class_3940(class_638 world, double x, double y, double z, class_1058 sprite) {
        super(world, x, y, z);
        this.sprite = sprite;
        this.field_17867 = 0.1F * (this.field_3840.method_43057() * 0.5F + 0.5F) * 2.0F;
    }

    protected void method_74307(class_1058 sprite) { // setSprite
        this.sprite = sprite;
    }

    public void method_74305(float red, float green, float blue) { // setColor
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    protected float method_18133() { return sprite.minU; } // getMinU
    protected float method_18134() { return sprite.maxU; } // getMaxU
    protected float method_18135() { return sprite.minV; } // getMinV
    protected float method_18136() { return sprite.maxV; } // getMaxV

    protected abstract class_3940.class_11941 method_74255(); // layer

    @Override
    public class_3999 method_74274() { // group
        return class_3999.field_62622;
    }

    public void method_3074(class_11944 state, class_4184 camera, float tickDelta) { // extract
        Quaternionf q = new Quaternionf(camera.method_23767());
        if (this.field_62637 != 0.0F) {
            q.rotateZ(this.field_62638 + (this.field_62637 - this.field_62638) * tickDelta);
        }
        class_243 cam = camera.method_71156();
        float x = (float) (this.field_3858 + (this.field_3874 - this.field_3858) * tickDelta - cam.field_1352);
        float y = (float) (this.field_3838 + (this.field_3854 - this.field_3838) * tickDelta - cam.field_1351);
        float z = (float) (this.field_3856 + (this.field_3871 - this.field_3856) * tickDelta - cam.field_1350);
        int color = Math.round(alpha * 255) << 24 | Math.round(red * 255) << 16 | Math.round(green * 255) << 8
            | Math.round(blue * 255);
        state.method_74323(method_74255(), x, y, z, q.x, q.y, q.z, q.w, this.field_17867, method_18133(),
            method_18134(), method_18135(), method_18136(), color, method_3068(tickDelta));
    }

    public record class_11941(boolean comp_4894, class_2960 comp_4895, RenderPipeline comp_4896) { // Layer
        // translucent, texture atlas, pipeline
        public static final class_3940.class_11941 field_62641 = new class_3940.class_11941(true,
            class_2960.method_60656("textures/atlas/particles.png"), class_10799.field_56871); // TRANSLUCENT
    }
}
