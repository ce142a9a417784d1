/*
 * Encodes FfiStoreException, which has the single variant Store, as the four-byte tag 1 followed
 * by the reason string. allocationSize, read and write each handle only that variant and reject
 * anything else. Adding a variant therefore means adding a tag and a branch in all three. The lift
 * and lower methods pass this converter to FfiConverterRustBuffer.DefaultImpls.
 */
package uniffi.daak_ffi;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

import kotlin.NoWhenBranchMatchedException;

public final class FfiConverterTypeFfiStoreError implements FfiConverterRustBuffer<FfiStoreException> {
   public static final FfiConverterTypeFfiStoreError INSTANCE = new FfiConverterTypeFfiStoreError();

   private FfiConverterTypeFfiStoreError() {
   }

   @Override
   public long allocationSize(FfiStoreException value) {
      Intrinsics.checkNotNullParameter(value, "value");
      if (value instanceof FfiStoreException.Store) {
         // The size is the reason string's encoded size plus 4 for the tag; if the string
         // converter reports 10 bytes, the result is 14.
         return (FfiConverterString.INSTANCE.allocationSize(((FfiStoreException.Store)value).getReason()) + 4L);
      } else {
         throw new NoWhenBranchMatchedException();
      }
   }

   @Override
   public FfiStoreException liftFromRustBuffer(RustBuffer.ByValue rbuf) {
      return FfiConverterRustBuffer.DefaultImpls.liftFromRustBuffer(this, rbuf);
   }

   @Override
   public RustBuffer.ByValue lowerIntoRustBuffer(FfiStoreException value) {
      return FfiConverterRustBuffer.DefaultImpls.lowerIntoRustBuffer(this, value);
   }

   @Override
   public FfiStoreException read(ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(buf, "buf");
      // Only tag 1 is accepted; any other value throws without reading the reason.
      switch (buf.getInt()) {
         case 1:
            return new FfiStoreException.Store(FfiConverterString.INSTANCE.read(buf));
         default:
            throw new RuntimeException("invalid error enum value, something is very wrong!!");
      }
   }

   @Override
   public void write(FfiStoreException value, ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(value, "value");
      Intrinsics.checkNotNullParameter(buf, "buf");
      if (value instanceof FfiStoreException.Store) {
         // The tag goes first and the reason second, the order in which read consumes them.
         buf.putInt(1);
         FfiConverterString.INSTANCE.write(((FfiStoreException.Store)value).getReason(), buf);
      } else {
         throw new NoWhenBranchMatchedException();
      }
   }

   @Override
   public FfiStoreException lift(RustBuffer.ByValue value) {
      return FfiConverterRustBuffer.DefaultImpls.lift(this, value);
   }

   @Override
   public RustBuffer.ByValue lower(FfiStoreException value) {
      return FfiConverterRustBuffer.DefaultImpls.lower(this, value);
   }
}
