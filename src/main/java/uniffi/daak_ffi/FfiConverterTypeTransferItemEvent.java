/*
 * Converts TransferItemEvent records to and from RustBuffer bytes in a fixed order: transfer id
 * string, four-byte item index, state string, then destination path string. read builds the record
 * from that sequence, write emits it, and allocationSize adds the same four field sizes. lift and
 * lower go through FfiConverterRustBuffer.DefaultImpls.
 */
package uniffi.daak_ffi;

import java.nio.ByteBuffer;

public final class FfiConverterTypeTransferItemEvent implements FfiConverterRustBuffer<TransferItemEvent> {
    public static final FfiConverterTypeTransferItemEvent INSTANCE = new FfiConverterTypeTransferItemEvent();

    private FfiConverterTypeTransferItemEvent() {
    }

    @Override
    public TransferItemEvent read(ByteBuffer buf) {
        // Constructor arguments are evaluated left to right, so the two trailing strings are read
        // as state, then path; reordering them would swap the fields silently.
        return new TransferItemEvent(FfiConverterString.INSTANCE.read(buf), FfiConverterUInt.INSTANCE.readInt(buf), FfiConverterString.INSTANCE.read(buf), FfiConverterString.INSTANCE.read(buf));
    }

    @Override
    public long allocationSize(TransferItemEvent value) {
        // Only the item index has a fixed size, 4 bytes; the three strings each add their own
        // size, so three empty strings still cost whatever FfiConverterString reports for empty.
        return (((FfiConverterString.INSTANCE.allocationSize(value.getTransferId()) + FfiConverterUInt.INSTANCE.allocationSize(value.getItemIndex())) + FfiConverterString.INSTANCE.allocationSize(value.getState())) + FfiConverterString.INSTANCE.allocationSize(value.getDestPath()));
    }

    @Override
    public TransferItemEvent liftFromRustBuffer(RustBuffer.ByValue value) {
        return FfiConverterRustBuffer.DefaultImpls.liftFromRustBuffer(this, value);
    }

    @Override
    public RustBuffer.ByValue lowerIntoRustBuffer(TransferItemEvent event) {
        return FfiConverterRustBuffer.DefaultImpls.lowerIntoRustBuffer(this, event);
    }

    @Override
    public void write(TransferItemEvent value, ByteBuffer buf) {
        // Must stay in the same order as read.
        FfiConverterString.INSTANCE.write(value.getTransferId(), buf);
        FfiConverterUInt.INSTANCE.writeInt(value.getItemIndex(), buf);
        FfiConverterString.INSTANCE.write(value.getState(), buf);
        FfiConverterString.INSTANCE.write(value.getDestPath(), buf);
    }

    @Override
    public TransferItemEvent lift(RustBuffer.ByValue value) {
        return FfiConverterRustBuffer.DefaultImpls.lift(this, value);
    }

    @Override
    public RustBuffer.ByValue lower(TransferItemEvent event) {
        return FfiConverterRustBuffer.DefaultImpls.lower(this, event);
    }
}
