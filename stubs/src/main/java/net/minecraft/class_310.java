// Stand-in for Minecraft's client/MinecraftClient (class_310): the client singleton holding world, player,
// options, HUD, particles, font, sounds, atlases, window and tick counter. execute() runs the task at once
// (there is no separate render thread); the tick progress is always 0.
package net.minecraft;

import java.util.concurrent.Executor;

import org.jspecify.annotations.Nullable;

public class class_310 implements Executor {
    private static class_310 instance;

    public @Nullable class_638 field_1687; // world
    public final class_315 field_1690 = new class_315(); // options
    public final class_329 field_1705 = new class_329(this); // inGameHud
    public final class_702 field_1713 = new class_702(); // particleManager
    public @Nullable class_746 field_1724; // player
    public final class_327 field_1772 = new class_327(); // textRenderer
    private final class_1144 soundManager = new class_1144();
    private final AtlasManager atlasManager = new AtlasManager();
    private final class_1041 window = new class_1041();
    private final class_9779 renderTickCounter = ignoreFreeze -> 0.0F;
    private boolean paused;

    private class_310() {
    }

    public static synchronized class_310 method_1551() { // getInstance
        if (instance == null) instance = new class_310();
        return instance;
    }

    public boolean method_1493() { // isPaused
        return paused;
    }

    /** Stand-in: pauses or resumes the game (the pause menu does this in the game). */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public class_1041 method_22683() { // getWindow
        return window;
    }

    public class_9779 method_61966() { // getRenderTickCounter
        return renderTickCounter;
    }

    public AtlasManager method_72703() { // getAtlasManager
        return atlasManager;
    }

    public class_1144 method_1483() { // getSoundManager
        return soundManager;
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
