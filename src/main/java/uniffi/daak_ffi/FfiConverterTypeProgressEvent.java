/*
 * Converts ProgressEvent records to and from the flat byte layout of a RustBuffer: a string
 * transfer id followed by two eight-byte counts, bytes done and bytes total. read and write must
 * visit the fields in the same order, and allocationSize must sum the same field sizes. lift and
 * lower go through the shared defaults in FfiConverterRustBuffer.DefaultImpls.
 */
package uniffi.daak_ffi;

import java.nio.ByteBuffer;

public final class FfiConverterTypeProgressEvent implements FfiConverterRustBuffer<ProgressEvent> {
    public static final FfiConverterTypeProgressEvent INSTANCE = new FfiConverterTypeProgressEvent();

    private FfiConverterTypeProgressEvent() {
    }

    @Override
    public ProgressEvent read(ByteBuffer buf) {
        // Java evaluates constructor arguments left to right, so the buffer is consumed as id,
        // then bytes done, then bytes total; swapping arguments would misread the stream.
        return new ProgressEvent(FfiConverterString.INSTANCE.read(buf), FfiConverterULong.INSTANCE.readLong(buf), FfiConverterULong.INSTANCE.readLong(buf));
    }

    @Override
    public long allocationSize(ProgressEvent value) {
        // Both counts add a fixed 8 bytes each, so the total is the id's size plus 16.
        return ((FfiConverterString.INSTANCE.allocationSize(value.getTransferId()) + FfiConverterULong.INSTANCE.allocationSize(value.getBytesDone())) + FfiConverterULong.INSTANCE.allocationSize(value.getBytesTotal()));
    }

    @Override
    public ProgressEvent liftFromRustBuffer(RustBuffer.ByValue value) {
        return FfiConverterRustBuffer.DefaultImpls.liftFromRustBuffer(this, value);
    }

    @Override
    public RustBuffer.ByValue lowerIntoRustBuffer(ProgressEvent event) {
        return FfiConverterRustBuffer.DefaultImpls.lowerIntoRustBuffer(this, event);
    }

    @Override
    public void write(ProgressEvent value, ByteBuffer buf) {
        // Order must mirror read exactly.
        FfiConverterString.INSTANCE.write(value.getTransferId(), buf);
        FfiConverterULong.INSTANCE.writeLong(value.getBytesDone(), buf);
        FfiConverterULong.INSTANCE.writeLong(value.getBytesTotal(), buf);
    }

    @Override
    public ProgressEvent lift(RustBuffer.ByValue value) {
        return FfiConverterRustBuffer.DefaultImpls.lift(this, value);
    }

    @Override
    public RustBuffer.ByValue lower(ProgressEvent event) {
        return FfiConverterRustBuffer.DefaultImpls.lower(this, event);
    }
}
