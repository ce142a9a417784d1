/*
 * Converts four-byte int values between Java and the FFI layer. Typed methods such as readInt and
 * writeInt do the work; each Object override narrows its argument with intValue and forwards to
 * them. lift returns the value unchanged and lower only boxes it, while the RustBuffer paths go
 * through FfiConverter.DefaultImpls.
 */
package uniffi.daak_ffi;

import java.nio.ByteBuffer;

/**
 * Moves four-byte values. The Object overloads cast to Number, so any other type throws
 * ClassCastException.
 */
public final class FfiConverterUInt implements FfiConverter {
    public static final FfiConverterUInt INSTANCE = new FfiConverterUInt();

    private FfiConverterUInt() {
    }

    public int liftInt(int value) {
        return value;
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object lift(Object value) {
        // intValue wraps values out of int range, so a Long 3000000000 arrives as -1294967296.
        return liftInt(((Number) value).intValue());
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object liftFromRustBuffer(RustBuffer.ByValue rbuf) {
        return liftFromRustBufferInt(rbuf);
    }

    public int liftFromRustBufferInt(RustBuffer.ByValue rbuf) {
        // The default returns an Object, narrowed here to a primitive int.
        return ((Number) FfiConverter.DefaultImpls.liftFromRustBuffer(this, rbuf)).intValue();
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object read(ByteBuffer buf) {
        return readInt(buf);
    }

    public int readInt(ByteBuffer buf) {
        // getInt reads four bytes in the buffer's byte order, big-endian unless changed, and
        // advances the position by 4.
        return liftInt(buf.getInt());
    }

    public long allocationSize(int value) {
        // Fixed at 4 regardless of value, matching the single putInt in writeInt.
        return 4L;
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public long allocationSize(Object value) {
        return allocationSize(((Number) value).intValue());
    }

    public Integer lowerInt(int value) {
        return Integer.valueOf(value);
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object lower(Object value) {
        return lowerInt(((Number) value).intValue());
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public RustBuffer.ByValue lowerIntoRustBuffer(Object value) {
        return lowerIntoRustBufferInt(((Number) value).intValue());
    }

    public RustBuffer.ByValue lowerIntoRustBufferInt(int value) {
        return FfiConverter.DefaultImpls.lowerIntoRustBuffer(this, value);
    }

    public void writeInt(int value, ByteBuffer buf) {
        // Throws BufferOverflowException if fewer than four bytes remain.
        buf.putInt(value);
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public void write(Object value, ByteBuffer buf) {
        writeInt(((Number) value).intValue(), buf);
    }
}
