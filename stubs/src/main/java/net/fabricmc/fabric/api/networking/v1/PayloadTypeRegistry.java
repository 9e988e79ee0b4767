// Stand-in for Fabric API's networking/v1/PayloadTypeRegistry: payload ids and their codecs per direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B extends ByteBuf> {
    private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>("play C2S");
    private static final PayloadTypeRegistry<class_9129> PLAY_S2C = new PayloadTypeRegistry<>("play S2C");

    private final String name;
    private final Map<class_8710.class_9154<?>, class_9139<? super B, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return PLAY_C2S;
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return PLAY_S2C;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(id, codec) != null)
            throw new IllegalArgumentException("Packet type " + id + " is already registered for " + name);
    }

    /** Stand-in check: the type has a codec in this direction. */
    public void requireRegistered(class_8710.class_9154<?> id) {
        if (!codecs.containsKey(id))
            throw new IllegalArgumentException("Payload type " + id + " is not registered for " + name);
    }

    /** Stand-in wire: the payload as the other side reads it, encoded and decoded with the codec registered for its type. */
    @SuppressWarnings("unchecked")
    public class_8710 transfer(class_8710 payload) {
        requireRegistered(payload.method_56479());
        class_9139<B, class_8710> codec = (class_9139<B, class_8710>) codecs.get(payload.method_56479());
        B buf = (B) new class_9129(Unpooled.buffer());
        codec.encode(buf, payload);
        class_8710 read = codec.decode(buf);
        if (buf.isReadable())
            throw new IllegalStateException("Payload " + payload.method_56479() + " left " + buf.readableBytes() + " bytes unread");
        return read;
    }
}
