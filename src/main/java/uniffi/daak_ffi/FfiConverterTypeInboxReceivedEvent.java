/*
 * Encodes an InboxReceivedEvent as nothing but its payloadJson string, written and read through
 * FfiConverterString. No tag or other field surrounds it, so allocationSize equals the string's
 * own size. FfiConverterTypeFfiEvent uses INSTANCE for the payload that follows tag 11.
 */
package uniffi.daak_ffi;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

public final class FfiConverterTypeInboxReceivedEvent implements FfiConverterRustBuffer<InboxReceivedEvent> {
   public static final FfiConverterTypeInboxReceivedEvent INSTANCE = new FfiConverterTypeInboxReceivedEvent();

   private FfiConverterTypeInboxReceivedEvent() {
   }

   @Override
   public long allocationSize(InboxReceivedEvent value) {
      Intrinsics.checkNotNullParameter(value, "value");
      return FfiConverterString.INSTANCE.allocationSize(value.getPayloadJson());
   }

   @Override
   public InboxReceivedEvent liftFromRustBuffer(RustBuffer.ByValue rbuf) {
      return FfiConverterRustBuffer.DefaultImpls.liftFromRustBuffer(this, rbuf);
   }

   @Override
   public RustBuffer.ByValue lowerIntoRustBuffer(InboxReceivedEvent value) {
      return FfiConverterRustBuffer.DefaultImpls.lowerIntoRustBuffer(this, value);
   }

   @Override
   public InboxReceivedEvent read(ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(buf, "buf");
      // Reads the string at buf's current position. The caller must already have consumed any tag
      // in front of it, as FfiConverterTypeFfiEvent.read does.
      return new InboxReceivedEvent(FfiConverterString.INSTANCE.read(buf));
   }

   @Override
   public void write(InboxReceivedEvent value, ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(value, "value");
      Intrinsics.checkNotNullParameter(buf, "buf");
      // Nothing else is written, so read must stay a single string read for the two sides to
      // match.
      FfiConverterString.INSTANCE.write(value.getPayloadJson(), buf);
   }

   @Override
   public InboxReceivedEvent lift(RustBuffer.ByValue value) {
      return FfiConverterRustBuffer.DefaultImpls.lift(this, value);
   }

   @Override
   public RustBuffer.ByValue lower(InboxReceivedEvent value) {
      return FfiConverterRustBuffer.DefaultImpls.lower(this, value);
   }
}
