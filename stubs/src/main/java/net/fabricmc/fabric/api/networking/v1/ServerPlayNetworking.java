// Stand-in for Fabric API's networking/v1/ServerPlayNetworking. In-process channel: send() encodes the payload with
// its registered codec, records it per player (sent()) and hands the decoded copy to the client receiver when the
// player is the one the local client plays as.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<class_3222, List<class_8710>> SENT = Collections.synchronizedMap(new WeakHashMap<>());

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry.playC2S().requireRegistered(type);
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
        return ClientPlayNetworking.isClientOf(player) && ClientPlayNetworking.hasReceiver(type);
    }

    public static void send(class_3222 player, class_8710 payload) {
        class_8710 received = PayloadTypeRegistry.playS2C().transfer(payload);
        SENT.computeIfAbsent(player, p -> Collections.synchronizedList(new ArrayList<>())).add(payload);
        if (ClientPlayNetworking.isClientOf(player)) ClientPlayNetworking.deliver(received);
    }

    public static PacketSender getSender(class_3222 player) {
        return payload -> send(player, payload);
    }

    /** Stand-in record: every payload sent to {@code player}, oldest first. */
    public static List<class_8710> sent(class_3222 player) {
        List<class_8710> list = SENT.get(player);
        return list == null ? List.of() : List.copyOf(list);
    }

    /** Stand-in channel end: a payload from the client of {@code player}; false when no receiver takes it. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean deliver(class_3222 player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (handler == null) return false;
        handler.receive(payload, () -> player);
        return true;
    }

    public static boolean hasReceiver(class_8710.class_9154<?> type) {
        return RECEIVERS.containsKey(type);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_3222 player();
    }
}
