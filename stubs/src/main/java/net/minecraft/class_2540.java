// Stand-in for Minecraft's network/PacketByteBuf (class_2540): only what the mod uses.
// Like the game's class, it wraps a parent ByteBuf and forwards every ByteBuf call to it.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import java.nio.charset.StandardCharsets;

public class class_2540 extends ByteBuf {
    private final ByteBuf parent;

    public class_2540(ByteBuf parent) {
        this.parent = parent;
    }

    public class_2540 method_10804(int value) { // writeVarInt
        class_9135.field_48550.encode(this, value);
        return this;
    }

    public int method_10816() { return class_9135.field_48550.decode(this); } // readVarInt

    /**
     * The game's writeString also rejects a string of more than 32767 characters before it counts
     * bytes; here only the UTF-8 byte count is checked. For example, 40000 ASCII characters encode
     * to 40000 bytes, under the 98301-byte cap, so they are written here but refused by the game.
     */
    public class_2540 method_10814(String s) { // writeString
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // This throws IllegalArgumentException, where the game throws netty's EncoderException, so
        // code that catches EncoderException will not see this failure.
        if (bytes.length > 32767 * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + 32767 * 3 + ")");
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String method_19772() { // readString
        int n = method_10816();
        // These length faults throw IllegalStateException, where the game throws netty's
        // DecoderException for a negative length, a length over the cap, or too few readable
        // bytes.
        if (n < 0 || n > 32767 * 3 || n > readableBytes()) throw new IllegalStateException("Bad string length " + n);
        // The game also rejects a decoded string of more than 32767 characters; this stub returns
        // it. A 40000-byte ASCII payload passes the byte checks and is returned here as 40000
        // characters, but the game refuses it.
        String s = toString(readerIndex(), n, StandardCharsets.UTF_8);
        skipBytes(n);
        return s;
    }

    public class_2540 method_52941(float value) { // writeFloat
        parent.writeFloat(value);
        return this;
    }

    private ByteBuf wrap(ByteBuf result) {
        return result == parent ? this : result;
    }

    @Override public ByteBufAllocator alloc() { return parent.alloc(); }
    @Override public byte[] array() { return parent.array(); }
    @Override public int arrayOffset() { return parent.arrayOffset(); }
    @Override public ByteBuf asReadOnly() { return wrap(parent.asReadOnly()); }
    @Override public int bytesBefore(byte a0) { return parent.bytesBefore(a0); }
    @Override public int bytesBefore(int a0, byte a1) { return parent.bytesBefore(a0, a1); }
    @Override public int bytesBefore(int a0, int a1, byte a2) { return parent.bytesBefore(a0, a1, a2); }
    @Override public int capacity() { return parent.capacity(); }
    @Override public ByteBuf capacity(int a0) { return wrap(parent.capacity(a0)); }
    @Override public ByteBuf clear() { return wrap(parent.clear()); }
    @Override public int compareTo(ByteBuf a0) { return parent.compareTo(a0); }
    @Override public ByteBuf copy() { return wrap(parent.copy()); }
    @Override public ByteBuf copy(int a0, int a1) { return wrap(parent.copy(a0, a1)); }
    @Override public ByteBuf discardReadBytes() { return wrap(parent.discardReadBytes()); }
    @Override public ByteBuf discardSomeReadBytes() { return wrap(parent.discardSomeReadBytes()); }
    @Override public ByteBuf duplicate() { return wrap(parent.duplicate()); }
    @Override public int ensureWritable(int a0, boolean a1) { return parent.ensureWritable(a0, a1); }
    @Override public ByteBuf ensureWritable(int a0) { return wrap(parent.ensureWritable(a0)); }
    @Override public boolean equals(Object a0) { return parent.equals(a0); }
    @Override public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) { return parent.forEachByte(a0, a1, a2); }
    @Override public int forEachByte(io.netty.util.ByteProcessor a0) { return parent.forEachByte(a0); }
    @Override public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) { return parent.forEachByteDesc(a0, a1, a2); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor a0) { return parent.forEachByteDesc(a0); }
    @Override public boolean getBoolean(int a0) { return parent.getBoolean(a0); }
    @Override public byte getByte(int a0) { return parent.getByte(a0); }
    @Override public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { return wrap(parent.getBytes(a0, a1, a2, a3)); }
    @Override public ByteBuf getBytes(int a0, byte[] a1) { return wrap(parent.getBytes(a0, a1)); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) { return wrap(parent.getBytes(a0, a1, a2, a3)); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2) { return wrap(parent.getBytes(a0, a1, a2)); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1) { return wrap(parent.getBytes(a0, a1)); }
    @Override public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException { return wrap(parent.getBytes(a0, a1, a2)); }
    @Override public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) { return wrap(parent.getBytes(a0, a1)); }
    @Override public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return parent.getBytes(a0, a1, a2, a3); }
    @Override public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException { return parent.getBytes(a0, a1, a2); }
    @Override public char getChar(int a0) { return parent.getChar(a0); }
    @Override public CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) { return parent.getCharSequence(a0, a1, a2); }
    @Override public double getDouble(int a0) { return parent.getDouble(a0); }
    @Override public float getFloat(int a0) { return parent.getFloat(a0); }
    @Override public int getInt(int a0) { return parent.getInt(a0); }
    @Override public int getIntLE(int a0) { return parent.getIntLE(a0); }
    @Override public long getLong(int a0) { return parent.getLong(a0); }
    @Override public long getLongLE(int a0) { return parent.getLongLE(a0); }
    @Override public int getMedium(int a0) { return parent.getMedium(a0); }
    @Override public int getMediumLE(int a0) { return parent.getMediumLE(a0); }
    @Override public short getShort(int a0) { return parent.getShort(a0); }
    @Override public short getShortLE(int a0) { return parent.getShortLE(a0); }
    @Override public short getUnsignedByte(int a0) { return parent.getUnsignedByte(a0); }
    @Override public long getUnsignedInt(int a0) { return parent.getUnsignedInt(a0); }
    @Override public long getUnsignedIntLE(int a0) { return parent.getUnsignedIntLE(a0); }
    @Override public int getUnsignedMedium(int a0) { return parent.getUnsignedMedium(a0); }
    @Override public int getUnsignedMediumLE(int a0) { return parent.getUnsignedMediumLE(a0); }
    @Override public int getUnsignedShort(int a0) { return parent.getUnsignedShort(a0); }
    @Override public int getUnsignedShortLE(int a0) { return parent.getUnsignedShortLE(a0); }
    @Override public boolean hasArray() { return parent.hasArray(); }
    @Override public boolean hasMemoryAddress() { return parent.hasMemoryAddress(); }
    @Override public int hashCode() { return parent.hashCode(); }
    @Override public int indexOf(int a0, int a1, byte a2) { return parent.indexOf(a0, a1, a2); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) { return parent.internalNioBuffer(a0, a1); }
    @Override public boolean isDirect() { return parent.isDirect(); }
    @Override public boolean isReadOnly() { return parent.isReadOnly(); }
    @Override public boolean isReadable() { return parent.isReadable(); }
    @Override public boolean isReadable(int a0) { return parent.isReadable(a0); }
    @Override public boolean isWritable() { return parent.isWritable(); }
    @Override public boolean isWritable(int a0) { return parent.isWritable(a0); }
    @Override public ByteBuf markReaderIndex() { return wrap(parent.markReaderIndex()); }
    @Override public ByteBuf markWriterIndex() { return wrap(parent.markWriterIndex()); }
    @Override public int maxCapacity() { return parent.maxCapacity(); }
    @Override public int maxWritableBytes() { return parent.maxWritableBytes(); }
    @Override public long memoryAddress() { return parent.memoryAddress(); }
    @Override public java.nio.ByteBuffer nioBuffer() { return parent.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int a0, int a1) { return parent.nioBuffer(a0, a1); }
    @Override public int nioBufferCount() { return parent.nioBufferCount(); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return parent.nioBuffers(); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) { return parent.nioBuffers(a0, a1); }
    @Override public java.nio.ByteOrder order() { return parent.order(); }
    @Override public ByteBuf order(java.nio.ByteOrder a0) { return wrap(parent.order(a0)); }
    @Override public boolean readBoolean() { return parent.readBoolean(); }
    @Override public byte readByte() { return parent.readByte(); }
    @Override public ByteBuf readBytes(byte[] a0, int a1, int a2) { return wrap(parent.readBytes(a0, a1, a2)); }
    @Override public ByteBuf readBytes(byte[] a0) { return wrap(parent.readBytes(a0)); }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1, int a2) { return wrap(parent.readBytes(a0, a1, a2)); }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1) { return wrap(parent.readBytes(a0, a1)); }
    @Override public ByteBuf readBytes(ByteBuf a0) { return wrap(parent.readBytes(a0)); }
    @Override public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException { return wrap(parent.readBytes(a0, a1)); }
    @Override public ByteBuf readBytes(java.nio.ByteBuffer a0) { return wrap(parent.readBytes(a0)); }
    @Override public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return parent.readBytes(a0, a1, a2); }
    @Override public ByteBuf readBytes(int a0) { return wrap(parent.readBytes(a0)); }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException { return parent.readBytes(a0, a1); }
    @Override public char readChar() { return parent.readChar(); }
    @Override public CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) { return parent.readCharSequence(a0, a1); }
    @Override public double readDouble() { return parent.readDouble(); }
    @Override public float readFloat() { return parent.readFloat(); }
    @Override public int readInt() { return parent.readInt(); }
    @Override public int readIntLE() { return parent.readIntLE(); }
    @Override public long readLong() { return parent.readLong(); }
    @Override public long readLongLE() { return parent.readLongLE(); }
    @Override public int readMedium() { return parent.readMedium(); }
    @Override public int readMediumLE() { return parent.readMediumLE(); }
    @Override public ByteBuf readRetainedSlice(int a0) { return wrap(parent.readRetainedSlice(a0)); }
    @Override public short readShort() { return parent.readShort(); }
    @Override public short readShortLE() { return parent.readShortLE(); }
    @Override public ByteBuf readSlice(int a0) { return wrap(parent.readSlice(a0)); }
    @Override public short readUnsignedByte() { return parent.readUnsignedByte(); }
    @Override public long readUnsignedInt() { return parent.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return parent.readUnsignedIntLE(); }
    @Override public int readUnsignedMedium() { return parent.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return parent.readUnsignedMediumLE(); }
    @Override public int readUnsignedShort() { return parent.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return parent.readUnsignedShortLE(); }
    @Override public int readableBytes() { return parent.readableBytes(); }
    @Override public int readerIndex() { return parent.readerIndex(); }
    @Override public ByteBuf readerIndex(int a0) { return wrap(parent.readerIndex(a0)); }
    @Override public int refCnt() { return parent.refCnt(); }
    @Override public boolean release() { return parent.release(); }
    @Override public boolean release(int a0) { return parent.release(a0); }
    @Override public ByteBuf resetReaderIndex() { return wrap(parent.resetReaderIndex()); }
    @Override public ByteBuf resetWriterIndex() { return wrap(parent.resetWriterIndex()); }
    @Override public ByteBuf retain() { return wrap(parent.retain()); }
    @Override public ByteBuf retain(int a0) { return wrap(parent.retain(a0)); }
    @Override public ByteBuf retainedDuplicate() { return wrap(parent.retainedDuplicate()); }
    @Override public ByteBuf retainedSlice() { return wrap(parent.retainedSlice()); }
    @Override public ByteBuf retainedSlice(int a0, int a1) { return wrap(parent.retainedSlice(a0, a1)); }
    @Override public ByteBuf setBoolean(int a0, boolean a1) { return wrap(parent.setBoolean(a0, a1)); }
    @Override public ByteBuf setByte(int a0, int a1) { return wrap(parent.setByte(a0, a1)); }
    @Override public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { return wrap(parent.setBytes(a0, a1, a2, a3)); }
    @Override public ByteBuf setBytes(int a0, byte[] a1) { return wrap(parent.setBytes(a0, a1)); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) { return wrap(parent.setBytes(a0, a1, a2, a3)); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2) { return wrap(parent.setBytes(a0, a1, a2)); }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1) { return wrap(parent.setBytes(a0, a1)); }
    @Override public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException { return parent.setBytes(a0, a1, a2); }
    @Override public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) { return wrap(parent.setBytes(a0, a1)); }
    @Override public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return parent.setBytes(a0, a1, a2, a3); }
    @Override public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException { return parent.setBytes(a0, a1, a2); }
    @Override public ByteBuf setChar(int a0, int a1) { return wrap(parent.setChar(a0, a1)); }
    @Override public int setCharSequence(int a0, CharSequence a1, java.nio.charset.Charset a2) { return parent.setCharSequence(a0, a1, a2); }
    @Override public ByteBuf setDouble(int a0, double a1) { return wrap(parent.setDouble(a0, a1)); }
    @Override public ByteBuf setFloat(int a0, float a1) { return wrap(parent.setFloat(a0, a1)); }
    @Override public ByteBuf setIndex(int a0, int a1) { return wrap(parent.setIndex(a0, a1)); }
    @Override public ByteBuf setInt(int a0, int a1) { return wrap(parent.setInt(a0, a1)); }
    @Override public ByteBuf setIntLE(int a0, int a1) { return wrap(parent.setIntLE(a0, a1)); }
    @Override public ByteBuf setLong(int a0, long a1) { return wrap(parent.setLong(a0, a1)); }
    @Override public ByteBuf setLongLE(int a0, long a1) { return wrap(parent.setLongLE(a0, a1)); }
    @Override public ByteBuf setMedium(int a0, int a1) { return wrap(parent.setMedium(a0, a1)); }
    @Override public ByteBuf setMediumLE(int a0, int a1) { return wrap(parent.setMediumLE(a0, a1)); }
    @Override public ByteBuf setShort(int a0, int a1) { return wrap(parent.setShort(a0, a1)); }
    @Override public ByteBuf setShortLE(int a0, int a1) { return wrap(parent.setShortLE(a0, a1)); }
    @Override public ByteBuf setZero(int a0, int a1) { return wrap(parent.setZero(a0, a1)); }
    @Override public ByteBuf skipBytes(int a0) { return wrap(parent.skipBytes(a0)); }
    @Override public ByteBuf slice() { return wrap(parent.slice()); }
    @Override public ByteBuf slice(int a0, int a1) { return wrap(parent.slice(a0, a1)); }
    @Override public String toString() { return parent.toString(); }
    @Override public String toString(java.nio.charset.Charset a0) { return parent.toString(a0); }
    @Override public String toString(int a0, int a1, java.nio.charset.Charset a2) { return parent.toString(a0, a1, a2); }
    @Override public ByteBuf touch() { return wrap(parent.touch()); }
    @Override public ByteBuf touch(Object a0) { return wrap(parent.touch(a0)); }
    @Override public ByteBuf unwrap() { return wrap(parent.unwrap()); }
    @Override public int writableBytes() { return parent.writableBytes(); }
    @Override public ByteBuf writeBoolean(boolean a0) { return wrap(parent.writeBoolean(a0)); }
    @Override public ByteBuf writeByte(int a0) { return wrap(parent.writeByte(a0)); }
    @Override public ByteBuf writeBytes(byte[] a0, int a1, int a2) { return wrap(parent.writeBytes(a0, a1, a2)); }
    @Override public ByteBuf writeBytes(byte[] a0) { return wrap(parent.writeBytes(a0)); }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) { return wrap(parent.writeBytes(a0, a1, a2)); }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1) { return wrap(parent.writeBytes(a0, a1)); }
    @Override public ByteBuf writeBytes(ByteBuf a0) { return wrap(parent.writeBytes(a0)); }
    @Override public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException { return parent.writeBytes(a0, a1); }
    @Override public ByteBuf writeBytes(java.nio.ByteBuffer a0) { return wrap(parent.writeBytes(a0)); }
    @Override public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return parent.writeBytes(a0, a1, a2); }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException { return parent.writeBytes(a0, a1); }
    @Override public ByteBuf writeChar(int a0) { return wrap(parent.writeChar(a0)); }
    @Override public int writeCharSequence(CharSequence a0, java.nio.charset.Charset a1) { return parent.writeCharSequence(a0, a1); }
    @Override public ByteBuf writeDouble(double a0) { return wrap(parent.writeDouble(a0)); }
    @Override public ByteBuf writeFloat(float a0) { return wrap(parent.writeFloat(a0)); }
    @Override public ByteBuf writeInt(int a0) { return wrap(parent.writeInt(a0)); }
    @Override public ByteBuf writeIntLE(int a0) { return wrap(parent.writeIntLE(a0)); }
    @Override public ByteBuf writeLong(long a0) { return wrap(parent.writeLong(a0)); }
    @Override public ByteBuf writeLongLE(long a0) { return wrap(parent.writeLongLE(a0)); }
    @Override public ByteBuf writeMedium(int a0) { return wrap(parent.writeMedium(a0)); }
    @Override public ByteBuf writeMediumLE(int a0) { return wrap(parent.writeMediumLE(a0)); }
    @Override public ByteBuf writeShort(int a0) { return wrap(parent.writeShort(a0)); }
    @Override public ByteBuf writeShortLE(int a0) { return wrap(parent.writeShortLE(a0)); }
    @Override public ByteBuf writeZero(int a0) { return wrap(parent.writeZero(a0)); }
    @Override public int writerIndex() { return parent.writerIndex(); }
    @Override public ByteBuf writerIndex(int a0) { return wrap(parent.writerIndex(a0)); }
}
