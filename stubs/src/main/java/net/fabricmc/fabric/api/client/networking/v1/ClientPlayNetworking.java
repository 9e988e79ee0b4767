// Stand-in for Fabric API's client/networking/v1/ClientPlayNetworking. In-process channel: the local client
// plays as the server player set by connectAs(); send() encodes the payload with its registered codec, records it
// (sent()) and hands the decoded copy to the server receiver with that player.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import org.jspecify.annotations.Nullable;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final List<class_8710> SENT = Collections.synchronizedList(new ArrayList<>());
    private static volatile @Nullable class_3222 connection;

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry.playS2C().requireRegistered(type);
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        return connection != null && ServerPlayNetworking.hasReceiver(type);
    }

    public static void send(class_8710 payload) {
        class_3222 player = connection;
        if (player == null) throw new IllegalStateException("Cannot send packets when not in game!");
        class_8710 received = PayloadTypeRegistry.playC2S().transfer(payload);
        SENT.add(payload);
        ServerPlayNetworking.deliver(player, received);
    }

    /** Stand-in record: every payload the client sent, oldest first. */
    public static List<class_8710> sent() {
        return List.copyOf(SENT);
    }

    /** Stand-in link: the server player the local client plays as (null: not in game). */
    public static void connectAs(@Nullable class_3222 player) {
        connection = player;
    }

    public static boolean isClientOf(class_3222 player) {
        return player != null && player == connection;
    }

    public static boolean hasReceiver(class_8710.class_9154<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /** Stand-in channel end: a payload from the server; false when no receiver takes it. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean deliver(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (handler == null) return false;
        handler.receive(payload, class_310::method_1551);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
