// Stand-in for Minecraft's entity/boss/dragon/EnderDragonFrameTracker (class_9871): only what the mod uses.
// A ring of the dragon's last 64 (y, yaw) frames.
package net.minecraft;

import java.util.Arrays;

public class class_9871 {
    private final class_9872[] frames = new class_9872[64];
    private int frameIndex = -1;

    public class_9871() {
        Arrays.fill(frames, new class_9872(0.0, 0.0F));
    }

    /** Records this tick's frame (the first one fills the whole ring). */
    public void tick(double y, float yaw) {
        class_9872 frame = new class_9872(y, yaw);
        if (frameIndex < 0) Arrays.fill(frames, frame);
        if (++frameIndex == frames.length) frameIndex = 0;
        frames[frameIndex] = frame;
    }

    public class_9871.class_9872 method_61484(int age) { // getFrame
        return frames[Math.floorMod(Math.max(frameIndex, 0) - age, frames.length)];
    }

    public class_9871.class_9872 method_61485(int age, float tickDelta) { // getLerpedFrame
        class_9872 now = method_61484(age);
        class_9872 before = method_61484(age + 1);
        return new class_9872(before.comp_2916() + (now.comp_2916() - before.comp_2916()) * tickDelta,
                before.comp_2917() + class_3532.method_15393(now.comp_2917() - before.comp_2917()) * tickDelta);
    }

    public static record class_9872(double comp_2916, float comp_2917) { // Frame(y, yRot)
    }
}
