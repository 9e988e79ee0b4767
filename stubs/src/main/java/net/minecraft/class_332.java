// Stand-in for Minecraft's client/gui/DrawContext (class_332): draws nothing, records every fill, text and
// texture in `drawn` with the pose (2D matrix stack) in effect. Text with zero alpha is skipped, as in the game.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

public class class_332 {
    /**
     * Stand-in: one recorded draw. kind is "fill", "text", "texture" (by id) or "sprite"; the rectangle is in
     * untransformed GUI pixels (apply {@code pose} for screen space); text and texture/sprite are set as they apply.
     */
    public record Drawn(String kind, int x1, int y1, int x2, int y2, int color, @Nullable String text,
            boolean shadow, @Nullable Object texture, Matrix3x2f pose, int @Nullable [] scissor) {
    }

    /** Stand-in: everything drawn so far, in order. */
    public final List<Drawn> drawn = new ArrayList<>();

    private final int width;
    private final int height;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();

    /** Stand-in: a context for a GUI of the given scaled size. */
    public class_332(int scaledWidth, int scaledHeight) {
        this.width = scaledWidth;
        this.height = scaledHeight;
    }

    private void record(String kind, int x1, int y1, int x2, int y2, int color, @Nullable String text, boolean shadow,
            @Nullable Object texture) {
        drawn.add(new Drawn(kind, x1, y1, x2, y2, color, text, shadow, texture, new Matrix3x2f(matrices),
            scissors.peek()));
    }

    public int method_51421() { // getScaledWindowWidth
        return width;
    }

    public int method_51443() { // getScaledWindowHeight
        return height;
    }

    public Matrix3x2fStack method_51448() { // getMatrices
        return matrices;
    }

    public void method_71048() { // nextStratum: layering only matters on the GPU
    }

    public void method_44379(int x1, int y1, int x2, int y2) { // enableScissor
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    public void method_44380() { // disableScissor
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) { // fill
        record("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, null, false,
            null);
    }

    public void method_73198(int x, int y, int width, int height, int color) { // outline
        method_25294(x, y, x + width, y + 1, color);
        method_25294(x, y + height - 1, x + width, y + height, color);
        method_25294(x, y + 1, x + 1, y + height - 1, color);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) { // drawText
        if ((color >>> 24) == 0) return;
        record("text", x, y, x + font.method_1727(text), y + font.field_2000, color, text, shadow, null);
    }

    public void method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) { // drawText
        method_51433(font, text.getString(), x, y, color, shadow);
    }

    public void method_27535(class_327 font, class_2561 text, int x, int y, int color) { // drawTextWithShadow
        method_51433(font, text.getString(), x, y, color, true);
    }

    public void method_25293(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width,
            int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) { // drawTexture
        record("texture", x, y, x + width, y + height, color, null, false, texture);
    }

    public void method_52710(RenderPipeline pipeline, class_1058 sprite, int x, int y, int width, int height,
            int color) { // drawSpriteStretched
        record("sprite", x, y, x + width, y + height, color, null, false, sprite);
    }
}
