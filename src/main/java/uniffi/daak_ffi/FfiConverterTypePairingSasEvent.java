package uniffi.daak_ffi;

import intrinsics.ParamChecks;

import java.nio.ByteBuffer;

import runtime.Sizes;

/**
 * Field order is peerDeviceId then sas, both strings. read, write and allocationSize must agree on
 * it.
 */
public final class FfiConverterTypePairingSasEvent implements FfiConverterRustBuffer<PairingSasEvent> {
   public static final FfiConverterTypePairingSasEvent INSTANCE = new FfiConverterTypePairingSasEvent();

   private FfiConverterTypePairingSasEvent() {
   }

   @Override
   public long allocationSize_I7RO_PI(PairingSasEvent value) {
      ParamChecks.checkParameter(value, "value");
      return Sizes.padded(FfiConverterString.INSTANCE.allocationSize_I7RO_PI(value.getPeerDeviceId()) + FfiConverterString.INSTANCE.allocationSize_I7RO_PI(value.getSas()));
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
      ParamChecks.checkParameter(buf, "buf");
      // Arguments are evaluated left to right, so the first read yields the peer device ID and the
      // second the SAS. A swap would go unnoticed because both fields are strings.
      return new PairingSasEvent(FfiConverterString.INSTANCE.read(buf), FfiConverterString.INSTANCE.read(buf));
   }

   @Override
   public void write(PairingSasEvent value, ByteBuffer buf) {
      ParamChecks.checkParameter(value, "value");
      ParamChecks.checkParameter(buf, "buf");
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
