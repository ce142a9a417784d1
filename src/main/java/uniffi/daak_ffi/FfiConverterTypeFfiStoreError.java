package uniffi.daak_ffi;

import intrinsics.ParamChecks;

import java.nio.ByteBuffer;

import runtime.Sizes;
import runtime.UnmatchedBranchException;

/**
 * Converts FfiStoreException. Its only variant, Store, is encoded as tag 1 followed by its reason
 * string.
 */
public final class FfiConverterTypeFfiStoreError implements FfiConverterRustBuffer<FfiStoreException> {
   public static final FfiConverterTypeFfiStoreError INSTANCE = new FfiConverterTypeFfiStoreError();

   private FfiConverterTypeFfiStoreError() {
   }

   @Override
   public long allocationSize_I7RO_PI(FfiStoreException value) {
      ParamChecks.checkParameter(value, "value");
      if (value instanceof FfiStoreException.Store) {
         // Adds 4 bytes for the tag to the string size of the reason.
         return Sizes.padded(FfiConverterString.INSTANCE.allocationSize_I7RO_PI(((FfiStoreException.Store)value).getReason()) + 4L);
      } else {
         throw new UnmatchedBranchException();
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
      ParamChecks.checkParameter(buf, "buf");
      // Only tag 1 is accepted. Any other value throws rather than returning an exception object.
      switch (buf.getInt()) {
         case 1:
            return new FfiStoreException.Store(FfiConverterString.INSTANCE.read(buf));
         default:
            throw new RuntimeException("invalid error enum value, something is very wrong!!");
      }
   }

   @Override
   public void write(FfiStoreException value, ByteBuffer buf) {
      ParamChecks.checkParameter(value, "value");
      ParamChecks.checkParameter(buf, "buf");
      if (value instanceof FfiStoreException.Store) {
         buf.putInt(1);
         // The reason is written after the tag, in the order read expects.
         FfiConverterString.INSTANCE.write(((FfiStoreException.Store)value).getReason(), buf);
         return;
      } else {
         throw new UnmatchedBranchException();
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
