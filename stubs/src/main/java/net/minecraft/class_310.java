// Stand-in for Minecraft's client/MinecraftClient (class_310): the client singleton holding world, player,
// options, HUD, particles, font, sounds, atlases, window and tick counter. execute() runs the task at once
// (there is no separate render thread); the tick progress is always 0. In a client run the host joins it to the
// server as the op player (join) and ticks it after each server tick; the local player copies the server player's
// position, age and equipment each tick (what the game's entity and inventory packets carry).
package net.minecraft;

import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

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
    private @Nullable class_3222 joined;

    private class_310() {
    }

    public static synchronized class_310 method_1551() { // getInstance
        // Made on first call here; the game builds its client once at start-up.
        if (instance == null) instance = new class_310();
        return instance;
    }

    public boolean method_1493() { // isPaused: there is no pause menu here
        return false;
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

    /**
     * Stand-in for the start (the resource load builds the particle factories) and for joining the server as
     * {@code player}: a client world of its dimension and a local player of its profile.
     */
    public void join(class_3222 player) {
        if (joined != null) { // leaves the last server first
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_634(), this);
            field_1705.method_1740().method_1801();
            field_1713.particles.clear();
        }
        field_1713.loadFactories();
        field_1687 = new class_638(player.method_73183().method_27983());
        field_1724 = new class_746(field_1687, player.method_7334());
        joined = player;
        copyPlayer();
    }

    public void method_1574() { // tick: the particles, then Fabric API's end-of-tick event
        if (joined != null) copyPlayer();
        field_1713.method_3057();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    private void copyPlayer() {
        field_1724.method_5808(joined.method_23317(), joined.method_23318(), joined.method_23321(),
            joined.method_36454(), joined.method_36455());
        field_1724.field_6012 = joined.field_6012;
        for (class_1304 slot : class_1304.values()) field_1724.method_5673(slot, joined.method_6118(slot).method_7972());
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
