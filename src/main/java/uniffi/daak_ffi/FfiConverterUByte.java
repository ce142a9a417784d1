/*
 * Converts single byte values between Java and the FFI layer. Typed methods such as readByte and
 * writeByte do the work; the Object overrides of FfiConverter narrow their argument with byteValue
 * and forward to them. lift returns the value unchanged and lower only boxes it, while the
 * RustBuffer paths go through FfiConverter.DefaultImpls.
 */
package uniffi.daak_ffi;

import java.nio.ByteBuffer;

/**
 * Moves one-byte values. The Object overloads cast to Number, so any other type throws
 * ClassCastException.
 */
public final class FfiConverterUByte implements FfiConverter {
    public static final FfiConverterUByte INSTANCE = new FfiConverterUByte();

    private FfiConverterUByte() {
    }

    public byte liftByte(byte value) {
        return value;
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object lift(Object value) {
        // byteValue keeps only the low eight bits, so an Integer 300 arrives as 44 with no error.
        return liftByte(((Number) value).byteValue());
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object liftFromRustBuffer(RustBuffer.ByValue rbuf) {
        return liftFromRustBufferByte(rbuf);
    }

    public byte liftFromRustBufferByte(RustBuffer.ByValue rbuf) {
        // The default returns an Object, which is narrowed here to a primitive byte.
        return ((Number) FfiConverter.DefaultImpls.liftFromRustBuffer(this, rbuf)).byteValue();
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object read(ByteBuffer buf) {
        return readByte(buf);
    }

    public byte readByte(ByteBuffer buf) {
        // Reads the byte at the buffer's position and advances it by one; BufferUnderflowException
        // if nothing remains.
        return liftByte(buf.get());
    }

    public long allocationSize(byte value) {
        // The value is ignored, since every byte takes exactly one slot, matching the single put
        // in writeByte.
        return 1L;
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public long allocationSize(Object value) {
        return allocationSize(((Number) value).byteValue());
    }

    public Byte lowerByte(byte value) {
        return Byte.valueOf(value);
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object lower(Object value) {
        return lowerByte(((Number) value).byteValue());
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public RustBuffer.ByValue lowerIntoRustBuffer(Object value) {
        return lowerIntoRustBufferByte(((Number) value).byteValue());
    }

    public RustBuffer.ByValue lowerIntoRustBufferByte(byte value) {
        return FfiConverter.DefaultImpls.lowerIntoRustBuffer(this, value);
    }

    public void writeByte(byte value, ByteBuffer buf) {
        // Throws BufferOverflowException when no space remains.
        buf.put(value);
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public void write(Object value, ByteBuffer buf) {
        writeByte(((Number) value).byteValue(), buf);
    }
}
