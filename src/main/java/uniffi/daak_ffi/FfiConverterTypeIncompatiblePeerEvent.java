package uniffi.daak_ffi;

import intrinsics.ParamChecks;

import java.nio.ByteBuffer;

import runtime.Sizes;

/**
 * Field order in the buffer is peerDeviceId, peerName, peerVersion, ourVersion. allocationSize,
 * read and write must all follow this order.
 */
public final class FfiConverterTypeIncompatiblePeerEvent implements FfiConverterRustBuffer<IncompatiblePeerEvent> {
   public static final FfiConverterTypeIncompatiblePeerEvent INSTANCE = new FfiConverterTypeIncompatiblePeerEvent();

   private FfiConverterTypeIncompatiblePeerEvent() {
   }

   @Override
   public long allocationSize_I7RO_PI(IncompatiblePeerEvent value) {
      ParamChecks.checkParameter(value, "value");
      // Sizes are accumulated field by field in the same order as write. Each running total is
      // padded.
      long sizeForFields0 = Sizes.padded(FfiConverterString.INSTANCE.allocationSize_I7RO_PI(value.getPeerDeviceId()) + FfiConverterString.INSTANCE.allocationSize_I7RO_PI(value.getPeerName()));
      long sizeForFields1 = Sizes.padded(sizeForFields0 + FfiConverterUShort.INSTANCE.allocationSize_AGRhNks(value.getPeerVersion_Mh2AYeg()));
      return Sizes.padded(sizeForFields1 + FfiConverterUShort.INSTANCE.allocationSize_AGRhNks(value.getOurVersion_Mh2AYeg()));
   }

   @Override
   public IncompatiblePeerEvent liftFromRustBuffer(RustBuffer.ByValue rbuf) {
      return FfiConverterRustBuffer.DefaultImpls.liftFromRustBuffer(this, rbuf);
   }

   @Override
   public RustBuffer.ByValue lowerIntoRustBuffer(IncompatiblePeerEvent value) {
      return FfiConverterRustBuffer.DefaultImpls.lowerIntoRustBuffer(this, value);
   }

   @Override
   public IncompatiblePeerEvent read(ByteBuffer buf) {
      ParamChecks.checkParameter(buf, "buf");
      // Java evaluates arguments left to right, so the four reads consume fields in the order
      // write produced them. Swapping two arguments of the same type would silently exchange their
      // values.
      return new IncompatiblePeerEvent(FfiConverterString.INSTANCE.read(buf), FfiConverterString.INSTANCE.read(buf), FfiConverterUShort.INSTANCE.read_BwKQO78(buf), FfiConverterUShort.INSTANCE.read_BwKQO78(buf), null);
   }

   @Override
   public void write(IncompatiblePeerEvent value, ByteBuffer buf) {
      ParamChecks.checkParameter(value, "value");
      ParamChecks.checkParameter(buf, "buf");
      FfiConverterString.INSTANCE.write(value.getPeerDeviceId(), buf);
      FfiConverterString.INSTANCE.write(value.getPeerName(), buf);
      // The peer version goes before ours. Both are unsigned shorts, so a swap cannot be detected
      // when reading.
      FfiConverterUShort.INSTANCE.write_vckuEUM(value.getPeerVersion_Mh2AYeg(), buf);
      FfiConverterUShort.INSTANCE.write_vckuEUM(value.getOurVersion_Mh2AYeg(), buf);
   }

   @Override
   public IncompatiblePeerEvent lift(RustBuffer.ByValue value) {
      return FfiConverterRustBuffer.DefaultImpls.lift(this, value);
   }

   @Override
   public RustBuffer.ByValue lower(IncompatiblePeerEvent value) {
      return FfiConverterRustBuffer.DefaultImpls.lower(this, value);
   }
}
