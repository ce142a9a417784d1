package uniffi.daak_ffi;

import java.nio.ByteBuffer;

import s3.u_2;

/**
 * Moves two-byte values. The Object overloads cast to u_2, so any other type throws
 * ClassCastException.
 */
public final class FfiConverterUShort implements FfiConverter {
    public static final FfiConverterUShort INSTANCE = new FfiConverterUShort();

    private FfiConverterUShort() {
    }

    public short liftShort(short value) {
        return u_2.b(value);
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object lift(Object value) {
        // Narrows the input with shortValue, so an out-of-range Number is truncated rather than
        // rejected.
        return u_2.a(liftShort(((Number) value).shortValue()));
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object liftFromRustBuffer(RustBuffer.ByValue byValue) {
        return u_2.a(liftFromRustBufferShort(byValue));
    }

    public short liftFromRustBufferShort(RustBuffer.ByValue byValue) {
        return FfiConverter.DefaultImpls.liftFromRustBuffer(this, byValue).f();
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object read(ByteBuffer byteBuffer) {
        return u_2.a(readShort(byteBuffer));
    }

    public short readShort(ByteBuffer buf) {
        // Consumes 2 bytes in the buffer's byte order. Fewer than 2 remaining throws
        // BufferUnderflowException.
        return liftShort(buf.getShort());
    }

    public long allocationSize(short value) {
        // Always 2 bytes on the wire, whatever the value.
        return 2L;
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public long allocationSize(Object value) {
        return allocationSize(((u_2) value).f());
    }

    public Short lowerShort(short value) {
        return Short.valueOf(value);
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public Object lower(Object value) {
        return lowerShort(((u_2) value).f());
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public RustBuffer.ByValue lowerIntoRustBuffer(Object value) {
        return lowerIntoRustBufferShort(((u_2) value).f());
    }

    public RustBuffer.ByValue lowerIntoRustBufferShort(short value) {
        return FfiConverter.DefaultImpls.lowerIntoRustBuffer(this, u_2.a(value));
    }

    public void writeShort(short value, ByteBuffer buf) {
        // Advances the position by 2. Fewer than 2 bytes of space throws BufferOverflowException.
        buf.putShort(value);
    }

    @Override // uniffi.daak_ffi.FfiConverter
    public void write(Object value, ByteBuffer byteBuffer) {
        writeShort(((u_2) value).f(), byteBuffer);
    }
}
