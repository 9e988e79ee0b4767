package com.talmemex.mysticalterrain.client.boss;

import com.talmemex.mysticalterrain.boss.net.BossStatePayload;
import com.talmemex.mysticalterrain.client.boss.bar.BarAnim;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;

/**
 * Client-side store of the boss bar animations, fed by received {@link BossStatePayload}s and cleared on
 * disconnect.
 */
@Environment(EnvType.CLIENT)
public final class BossBarState {
    /** Per-boss animation + the latest payload it is animating toward. */
    private static final Map<UUID, BarAnim> BARS = new HashMap<>();

    private static int ticks;

    private BossBarState() {}

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(BossStatePayload.TYPE,
            (payload, context) -> bar(payload.bar()).accept(payload, now()));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!client.method_1493()) ticks++;
        });
        // client.execute queues the clear as a client task instead of running it inside the
        // disconnect callback.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(BossBarState::clear));
    }

    /** Monotonic client tick count (stops while paused) plus the partial tick. */
    public static float now() {
        // Whole ticks plus the fraction of the current tick, e.g. 120 ticks and 0.25 give 120.25.
        return ticks + class_310.method_1551().method_61966().method_60637(true);
    }

    /** The bar animation for a boss, created on first sighting. Callers feed it and read it. */
    public static BarAnim bar(UUID id) {
        BarAnim anim = BARS.get(id);
        if (anim == null) {
            anim = new BarAnim();
            BARS.put(id, anim);
        }
        return anim;
    }

    /** The known boss ids (snapshot — {@link #forget} may be called during iteration). */
    public static Set<UUID> ids() {
        // A copy, so a caller can forget() ids while looping; iterating the live key view while
        // removing would throw ConcurrentModificationException.
        return Set.copyOf(BARS.keySet());
    }

    public static @Nullable BossStatePayload state(UUID id) {
        BarAnim anim = BARS.get(id);
        return anim != null ? anim.state : null;
    }

    /**
     * Drop the bosses absent from {@code live}; the map is only touched when it holds an id that
     * {@code live} lacks.
     */
    public static void retain(Set<UUID> live) {
        // A map larger than live must hold an id live lacks; otherwise containsAll decides. With
        // BARS {a,b} and live {a,b,c}, nothing changes.
        if (!BARS.isEmpty() && (BARS.size() > live.size() || !live.containsAll(BARS.keySet()))) BARS.keySet().retainAll(live);
    }

    public static void forget(UUID id) {
        BARS.remove(id);
    }

    public static void clear() {BARS.clear();}
}
