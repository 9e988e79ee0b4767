// Stand-in for Minecraft's network/codec/PacketCodecs (class_9135): only what the mod uses.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public interface class_9135 {
    class_9139<ByteBuf, Integer> field_48550 = new class_9139<>() { // VAR_INT
        @Override
        public Integer decode(ByteBuf buf) {
            int value = 0;
            for (int shift = 0; ; shift += 7) {
                if (shift >= 35) throw new IllegalStateException("VarInt too big");
                byte b = buf.readByte();
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return value;
            }
        }

        @Override
        public void encode(ByteBuf buf, Integer boxed) {
            int value = boxed;
            while ((value & ~0x7F) != 0) {
                buf.writeByte(value & 0x7F | 0x80);
                value >>>= 7;
            }
            buf.writeByte(value);
        }
    };

    class_9139<ByteBuf, Integer> field_49675 = class_9139.method_56437(ByteBuf::writeInt, ByteBuf::readInt); // INTEGER
    class_9139<ByteBuf, Float> field_48552 = class_9139.method_56437(ByteBuf::writeFloat, ByteBuf::readFloat); // FLOAT
}
