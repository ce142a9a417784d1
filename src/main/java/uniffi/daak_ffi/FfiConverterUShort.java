/*
 * Converts two-byte short values between Java and the FFI layer. Typed methods such as readShort
 * and writeShort do the work; each Object override narrows its argument with shortValue and
 * forwards to them. lift returns the value unchanged and lower only boxes it, while the RustBuffer
 * paths go through FfiConverter.DefaultImpls.
 */
package uniffi.daak_ffi;

import java.nio.ByteBuffer;

/**
 * Moves two-byte values. The Object overloads cast to Number, so any other type throws
 * ClassCastException.
 */
public final class FfiConverterUShort implements FfiConverter {
    public static final FfiConverterUShort INSTANCE = new FfiConverterUShort();

    private FfiConverterUShort() {
    }

    public short liftShort(short value) {
        return value;
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object lift(Object value) {
        // shortValue keeps the low 16 bits, so Integer 65535 becomes -1 and 70000 becomes 4464.
        return liftShort(((Number) value).shortValue());
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object liftFromRustBuffer(RustBuffer.ByValue rbuf) {
        return liftFromRustBufferShort(rbuf);
    }

    public short liftFromRustBufferShort(RustBuffer.ByValue rbuf) {
        // The default returns an Object, narrowed here to a primitive short.
        return ((Number) FfiConverter.DefaultImpls.liftFromRustBuffer(this, rbuf)).shortValue();
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object read(ByteBuffer buf) {
        return readShort(buf);
    }

    public short readShort(ByteBuffer buf) {
        // getShort reads two bytes in the buffer's byte order, big-endian unless changed, and
        // advances the position by 2.
        return liftShort(buf.getShort());
    }

    public long allocationSize(short value) {
        // Fixed at 2 regardless of value, matching the single putShort in writeShort.
        return 2L;
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public long allocationSize(Object value) {
        return allocationSize(((Number) value).shortValue());
    }

    public Short lowerShort(short value) {
        return Short.valueOf(value);
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object lower(Object value) {
        return lowerShort(((Number) value).shortValue());
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public RustBuffer.ByValue lowerIntoRustBuffer(Object value) {
        return lowerIntoRustBufferShort(((Number) value).shortValue());
    }

    public RustBuffer.ByValue lowerIntoRustBufferShort(short value) {
        return FfiConverter.DefaultImpls.lowerIntoRustBuffer(this, value);
    }

    public void writeShort(short value, ByteBuffer buf) {
        // Throws BufferOverflowException if fewer than two bytes remain.
        buf.putShort(value);
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public void write(Object value, ByteBuffer buf) {
        writeShort(((Number) value).shortValue(), buf);
    }
}
