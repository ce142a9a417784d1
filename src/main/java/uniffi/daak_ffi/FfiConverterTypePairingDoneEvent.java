package uniffi.daak_ffi;

import intrinsics.ParamChecks;

import java.nio.ByteBuffer;

/**
 * Converts PairingDoneEvent as its deviceId string alone. FfiEvent also uses this converter for
 * PairingRevoked, so a change here alters both variants.
 */
public final class FfiConverterTypePairingDoneEvent implements FfiConverterRustBuffer<PairingDoneEvent> {
   public static final FfiConverterTypePairingDoneEvent INSTANCE = new FfiConverterTypePairingDoneEvent();

   private FfiConverterTypePairingDoneEvent() {
   }

   @Override
   public long allocationSize_I7RO_PI(PairingDoneEvent value) {
      ParamChecks.checkParameter(value, "value");
      // No tag is added. The size is exactly that of the device ID string.
      return FfiConverterString.INSTANCE.allocationSize_I7RO_PI(value.getDeviceId());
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
      ParamChecks.checkParameter(buf, "buf");
      return new PairingDoneEvent(FfiConverterString.INSTANCE.read(buf));
   }

   @Override
   public void write(PairingDoneEvent value, ByteBuffer buf) {
      ParamChecks.checkParameter(value, "value");
      ParamChecks.checkParameter(buf, "buf");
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
