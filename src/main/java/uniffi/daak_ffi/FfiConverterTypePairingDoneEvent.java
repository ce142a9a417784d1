/*
 * Encodes a PairingDoneEvent as its device id string alone, through FfiConverterString, so its
 * allocation size is the string's size. FfiConverterTypeFfiEvent uses INSTANCE for both
 * PairingDone (tag 5) and PairingRevoked (tag 6), so any change to this layout affects both event
 * kinds.
 */
package uniffi.daak_ffi;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

public final class FfiConverterTypePairingDoneEvent implements FfiConverterRustBuffer<PairingDoneEvent> {
   public static final FfiConverterTypePairingDoneEvent INSTANCE = new FfiConverterTypePairingDoneEvent();

   private FfiConverterTypePairingDoneEvent() {
   }

   @Override
   public long allocationSize(PairingDoneEvent value) {
      Intrinsics.checkNotNullParameter(value, "value");
      return FfiConverterString.INSTANCE.allocationSize(value.getDeviceId());
   }

   @Override
   public PairingDoneEvent liftFromRustBuffer(RustBuffer.ByValue rbuf) {
      return FfiConverterRustBuffer.DefaultImpls.liftFromRustBuffer(this, rbuf);
   }

   @Override
   public RustBuffer.ByValue lowerIntoRustBuffer(PairingDoneEvent value) {
      return FfiConverterRustBuffer.DefaultImpls.lowerIntoRustBuffer(this, value);
   }

   @Override
   public PairingDoneEvent read(ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(buf, "buf");
      // Reads from buf's current position and consumes no tag here, since FfiConverterTypeFfiEvent
      // has already read the event tag.
      return new PairingDoneEvent(FfiConverterString.INSTANCE.read(buf));
   }

   @Override
   public void write(PairingDoneEvent value, ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(value, "value");
      Intrinsics.checkNotNullParameter(buf, "buf");
      FfiConverterString.INSTANCE.write(value.getDeviceId(), buf);
   }

   @Override
   public PairingDoneEvent lift(RustBuffer.ByValue value) {
      return FfiConverterRustBuffer.DefaultImpls.lift(this, value);
   }

   @Override
   public RustBuffer.ByValue lower(PairingDoneEvent value) {
      return FfiConverterRustBuffer.DefaultImpls.lower(this, value);
   }
}
