/*
 * Converts FfiException values to and from the byte form used across the native boundary, marking
 * each variant with a four-byte integer tag. read takes the tag and then a string message to build
 * Engine or Protocol. write and allocationSize deal with the tag alone, so a lowered value always
 * takes exactly 4 bytes. The lift and lower methods, including the RustBuffer ones, pass this
 * converter to FfiConverterRustBuffer.DefaultImpls.
 */
package uniffi.daak_ffi;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

import kotlin.NoWhenBranchMatchedException;

public final class FfiConverterTypeFfiError implements FfiConverterRustBuffer<FfiException> {
   /**
    * Single shared instance; the private constructor keeps every caller on it.
    */
   public static final FfiConverterTypeFfiError INSTANCE = new FfiConverterTypeFfiError();

   private FfiConverterTypeFfiError() {
   }

   @Override
   public long allocationSize(FfiException value) {
      Intrinsics.checkNotNullParameter(value, "value");
      // Fixed at 4 because write emits only the int tag, whichever variant is given.
      return 4L;
   }

   @Override
   public FfiException liftFromRustBuffer(RustBuffer.ByValue rbuf) {
      return FfiConverterRustBuffer.DefaultImpls.liftFromRustBuffer(this, rbuf);
   }

   @Override
   public RustBuffer.ByValue lowerIntoRustBuffer(FfiException value) {
      return FfiConverterRustBuffer.DefaultImpls.lowerIntoRustBuffer(this, value);
   }

   @Override
   public FfiException read(ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(buf, "buf");
      // Tag 1 means Engine and 2 means Protocol; any other value, including 0, throws before the
      // message string is read.
      switch (buf.getInt()) {
         case 1:
            return new FfiException.Engine(FfiConverterString.INSTANCE.read(buf));
         case 2:
            return new FfiException.Protocol(FfiConverterString.INSTANCE.read(buf));
         default:
            throw new RuntimeException("invalid error enum value, something is very wrong!!");
      }
   }

   @Override
   public void write(FfiException value, ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(value, "value");
      Intrinsics.checkNotNullParameter(buf, "buf");
      // Only the variant tag is written; the message is not serialized.
      if (value instanceof FfiException.Engine) {
         buf.putInt(1);
      } else if (value instanceof FfiException.Protocol) {
         buf.putInt(2);
      } else {
         throw new NoWhenBranchMatchedException();
      }
   }

   @Override
   public FfiException lift(RustBuffer.ByValue value) {
      return FfiConverterRustBuffer.DefaultImpls.lift(this, value);
   }

   @Override
   public RustBuffer.ByValue lower(FfiException value) {
      return FfiConverterRustBuffer.DefaultImpls.lower(this, value);
   }
}
