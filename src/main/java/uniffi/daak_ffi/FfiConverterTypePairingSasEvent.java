/*
 * Encodes a PairingSasEvent as two strings in a row, the peer device id and then the sas, both
 * through FfiConverterString. allocationSize adds the two string sizes and nothing else, since no
 * tags or separators are written. FfiConverterTypeFfiEvent uses this converter for the payload
 * that follows tag 4.
 */
package uniffi.daak_ffi;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

public final class FfiConverterTypePairingSasEvent implements FfiConverterRustBuffer<PairingSasEvent> {
   public static final FfiConverterTypePairingSasEvent INSTANCE = new FfiConverterTypePairingSasEvent();

   private FfiConverterTypePairingSasEvent() {
   }

   @Override
   public long allocationSize(PairingSasEvent value) {
      Intrinsics.checkNotNullParameter(value, "value");
      return (FfiConverterString.INSTANCE.allocationSize(value.getPeerDeviceId()) + FfiConverterString.INSTANCE.allocationSize(value.getSas()));
   }

   @Override
   public PairingSasEvent liftFromRustBuffer(RustBuffer.ByValue rbuf) {
      return FfiConverterRustBuffer.DefaultImpls.liftFromRustBuffer(this, rbuf);
   }

   @Override
   public RustBuffer.ByValue lowerIntoRustBuffer(PairingSasEvent value) {
      return FfiConverterRustBuffer.DefaultImpls.lowerIntoRustBuffer(this, value);
   }

   @Override
   public PairingSasEvent read(ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(buf, "buf");
      // Java evaluates the two arguments left to right, so the first string read becomes the peer
      // device id and the second the sas, matching write's order. Reversing either side would swap
      // the two fields without any error.
      return new PairingSasEvent(FfiConverterString.INSTANCE.read(buf), FfiConverterString.INSTANCE.read(buf));
   }

   @Override
   public void write(PairingSasEvent value, ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(value, "value");
      Intrinsics.checkNotNullParameter(buf, "buf");
      FfiConverterString.INSTANCE.write(value.getPeerDeviceId(), buf);
      FfiConverterString.INSTANCE.write(value.getSas(), buf);
   }

   @Override
   public PairingSasEvent lift(RustBuffer.ByValue value) {
      return FfiConverterRustBuffer.DefaultImpls.lift(this, value);
   }

   @Override
   public RustBuffer.ByValue lower(PairingSasEvent value) {
      return FfiConverterRustBuffer.DefaultImpls.lower(this, value);
   }
}
