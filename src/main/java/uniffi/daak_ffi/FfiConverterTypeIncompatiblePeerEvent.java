/*
 * Encodes an IncompatiblePeerEvent as four consecutive fields: the peer device id and peer name as
 * strings, then the peer version and our version through FfiConverterUShort. write emits them in
 * that order, and read rebuilds the event by reading them back in the same order, with no tags or
 * separators. FfiConverterTypeFfiEvent calls this converter for the payload after tag 12.
 */
package uniffi.daak_ffi;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

public final class FfiConverterTypeIncompatiblePeerEvent implements FfiConverterRustBuffer<IncompatiblePeerEvent> {
   public static final FfiConverterTypeIncompatiblePeerEvent INSTANCE = new FfiConverterTypeIncompatiblePeerEvent();

   private FfiConverterTypeIncompatiblePeerEvent() {
   }

   @Override
   public long allocationSize(IncompatiblePeerEvent value) {
      Intrinsics.checkNotNullParameter(value, "value");
      // Sizes are accumulated field by field in the same order as write.
      return FfiConverterString.INSTANCE.allocationSize(value.getPeerDeviceId()) + FfiConverterString.INSTANCE.allocationSize(value.getPeerName()) + FfiConverterUShort.INSTANCE.allocationSize(value.getPeerVersion()) + FfiConverterUShort.INSTANCE.allocationSize(value.getOurVersion());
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
      Intrinsics.checkNotNullParameter(buf, "buf");
      // Java evaluates constructor arguments left to right, so the four reads consume the fields
      // in write's order. Swapping two arguments would put the peer name into the device id or mix
      // up the two versions.
      return new IncompatiblePeerEvent(FfiConverterString.INSTANCE.read(buf), FfiConverterString.INSTANCE.read(buf), FfiConverterUShort.INSTANCE.readShort(buf), FfiConverterUShort.INSTANCE.readShort(buf));
   }

   @Override
   public void write(IncompatiblePeerEvent value, ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(value, "value");
      Intrinsics.checkNotNullParameter(buf, "buf");
      FfiConverterString.INSTANCE.write(value.getPeerDeviceId(), buf);
      FfiConverterString.INSTANCE.write(value.getPeerName(), buf);
      // The versions go through writeShort and come back through readShort, so both methods must
      // keep using the short form to stay aligned.
      FfiConverterUShort.INSTANCE.writeShort(value.getPeerVersion(), buf);
      FfiConverterUShort.INSTANCE.writeShort(value.getOurVersion(), buf);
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
