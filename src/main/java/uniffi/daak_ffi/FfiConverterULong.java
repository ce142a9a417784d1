/*
 * Converts eight-byte long values between Java and the FFI layer. Typed methods such as readLong
 * and writeLong do the work; each Object override narrows its argument with longValue and forwards
 * to them. lift returns the value unchanged and lower only boxes it, while the RustBuffer paths go
 * through FfiConverter.DefaultImpls.
 */
package uniffi.daak_ffi;

import java.nio.ByteBuffer;

/**
 * Moves eight-byte values. The Object overloads cast to Number, so any other type throws
 * ClassCastException.
 */
public final class FfiConverterULong implements FfiConverter {
    public static final FfiConverterULong INSTANCE = new FfiConverterULong();

    private FfiConverterULong() {
    }

    public long liftLong(long value) {
        return value;
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object lift(Object value) {
        // longValue drops any fraction, so a Double 2.9 arrives as 2.
        return liftLong(((Number) value).longValue());
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object liftFromRustBuffer(RustBuffer.ByValue rbuf) {
        return liftFromRustBufferLong(rbuf);
    }

    public long liftFromRustBufferLong(RustBuffer.ByValue rbuf) {
        // The default returns an Object, narrowed here to a primitive long.
        return ((Number) FfiConverter.DefaultImpls.liftFromRustBuffer(this, rbuf)).longValue();
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object read(ByteBuffer buf) {
        return readLong(buf);
    }

    public long readLong(ByteBuffer buf) {
        // getLong reads eight bytes in the buffer's byte order, big-endian unless changed, and
        // advances the position by 8.
        return liftLong(buf.getLong());
    }

    public long allocationSize(long value) {
        // Fixed at 8 regardless of value, matching the single putLong in writeLong.
        return 8L;
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public long allocationSize(Object value) {
        return allocationSize(((Number) value).longValue());
    }

    public Long lowerLong(long value) {
        return Long.valueOf(value);
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object lower(Object value) {
        return lowerLong(((Number) value).longValue());
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public RustBuffer.ByValue lowerIntoRustBuffer(Object value) {
        return lowerIntoRustBufferLong(((Number) value).longValue());
    }

    public RustBuffer.ByValue lowerIntoRustBufferLong(long value) {
        return FfiConverter.DefaultImpls.lowerIntoRustBuffer(this, value);
    }

    public void writeLong(long value, ByteBuffer buf) {
        // Throws BufferOverflowException if fewer than eight bytes remain.
        buf.putLong(value);
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public void write(Object value, ByteBuffer buf) {
        writeLong(((Number) value).longValue(), buf);
    }
}
