/*
 * Converts QueueDepthEvent records to and from RustBuffer bytes: a string device id followed by
 * one eight-byte queued count. read, write and allocationSize must agree on these two fields and
 * their order. The lift and lower entry points go through FfiConverterRustBuffer.DefaultImpls.
 */
package uniffi.daak_ffi;

import java.nio.ByteBuffer;

public final class FfiConverterTypeQueueDepthEvent implements FfiConverterRustBuffer<QueueDepthEvent> {
    public static final FfiConverterTypeQueueDepthEvent INSTANCE = new FfiConverterTypeQueueDepthEvent();

    private FfiConverterTypeQueueDepthEvent() {
    }

    @Override
    public QueueDepthEvent read(ByteBuffer buf) {
        // Arguments are evaluated left to right, so the string is read before the count, matching
        // write.
        return new QueueDepthEvent(FfiConverterString.INSTANCE.read(buf), FfiConverterULong.INSTANCE.readLong(buf));
    }

    @Override
    public long allocationSize(QueueDepthEvent value) {
        // The count always adds 8 bytes, so the total is the id's size plus 8.
        return (FfiConverterString.INSTANCE.allocationSize(value.getDeviceId()) + FfiConverterULong.INSTANCE.allocationSize(value.getQueued()));
    }

    @Override
    public QueueDepthEvent liftFromRustBuffer(RustBuffer.ByValue value) {
        return FfiConverterRustBuffer.DefaultImpls.liftFromRustBuffer(this, value);
    }

    @Override
    public RustBuffer.ByValue lowerIntoRustBuffer(QueueDepthEvent event) {
        return FfiConverterRustBuffer.DefaultImpls.lowerIntoRustBuffer(this, event);
    }

    @Override
    public void write(QueueDepthEvent value, ByteBuffer buf) {
        FfiConverterString.INSTANCE.write(value.getDeviceId(), buf);
        FfiConverterULong.INSTANCE.writeLong(value.getQueued(), buf);
    }

    @Override
    public QueueDepthEvent lift(RustBuffer.ByValue value) {
        return FfiConverterRustBuffer.DefaultImpls.lift(this, value);
    }

    @Override
    public RustBuffer.ByValue lower(QueueDepthEvent event) {
        return FfiConverterRustBuffer.DefaultImpls.lower(this, event);
    }
}
