/*
 * Serializes FfiEvent, a family of thirteen event variants, as a four-byte tag from 1 to 13
 * followed by the payload from the matching per-event converter. allocationSize, read and write
 * walk the same variant order. A tag number, its variant and its payload converter must therefore
 * change together in all three places. PairingDone and PairingRevoked both carry a
 * PairingDoneEvent and differ only by their tags, 5 and 6. The lift and lower entry points hand
 * this converter to FfiConverterRustBuffer.DefaultImpls.
 */
package uniffi.daak_ffi;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

import kotlin.NoWhenBranchMatchedException;

public final class FfiConverterTypeFfiEvent implements FfiConverterRustBuffer<FfiEvent> {
   /**
    * Shared singleton; the private constructor prevents further instances.
    */
   public static final FfiConverterTypeFfiEvent INSTANCE = new FfiConverterTypeFfiEvent();

   private FfiConverterTypeFfiEvent() {
   }

   @Override
   public long allocationSize(FfiEvent value) {
      // A null value fails this check before any size is computed.
      Intrinsics.checkNotNullParameter(value, "value");
      // Each branch adds 4 bytes for the tag to the payload size. For example, a 20-byte payload
      // gives 24.
      if (value instanceof FfiEvent.DeviceFound) {
         return (FfiConverterTypeDeviceFoundEvent.INSTANCE.allocationSize(((FfiEvent.DeviceFound)value).getData()) + 4L);
      } else if (value instanceof FfiEvent.DeviceState) {
         return (FfiConverterTypeDeviceStateEvent.INSTANCE.allocationSize(((FfiEvent.DeviceState)value).getData()) + 4L);
      } else if (value instanceof FfiEvent.DevicePresence) {
         return (FfiConverterTypeDevicePresenceEvent.INSTANCE.allocationSize(((FfiEvent.DevicePresence)value).getData()) + 4L);
      } else if (value instanceof FfiEvent.PairingSas) {
         return (FfiConverterTypePairingSasEvent.INSTANCE.allocationSize(((FfiEvent.PairingSas)value).getData()) + 4L);
      } else if (value instanceof FfiEvent.PairingDone) {
         return (FfiConverterTypePairingDoneEvent.INSTANCE.allocationSize(((FfiEvent.PairingDone)value).getData()) + 4L);
      } else if (value instanceof FfiEvent.PairingRevoked) {
         // Reuses the PairingDoneEvent size because PairingRevoked wraps the same payload type;
         // only its tag differs.
         return (FfiConverterTypePairingDoneEvent.INSTANCE.allocationSize(((FfiEvent.PairingRevoked)value).getData()) + 4L);
      } else if (value instanceof FfiEvent.TransferProgress) {
         return (FfiConverterTypeProgressEvent.INSTANCE.allocationSize(((FfiEvent.TransferProgress)value).getData()) + 4L);
      } else if (value instanceof FfiEvent.TransferItem) {
         return (FfiConverterTypeTransferItemEvent.INSTANCE.allocationSize(((FfiEvent.TransferItem)value).getData()) + 4L);
      } else if (value instanceof FfiEvent.TransferDone) {
         return (FfiConverterTypeDoneEvent.INSTANCE.allocationSize(((FfiEvent.TransferDone)value).getData()) + 4L);
      } else if (value instanceof FfiEvent.TransferFailed) {
         return (FfiConverterTypeFailedEvent.INSTANCE.allocationSize(((FfiEvent.TransferFailed)value).getData()) + 4L);
      } else if (value instanceof FfiEvent.InboxReceived) {
         return (FfiConverterTypeInboxReceivedEvent.INSTANCE.allocationSize(((FfiEvent.InboxReceived)value).getData()) + 4L);
      } else if (value instanceof FfiEvent.IncompatiblePeer) {
         return (FfiConverterTypeIncompatiblePeerEvent.INSTANCE.allocationSize(((FfiEvent.IncompatiblePeer)value).getData()) + 4L);
      } else if (value instanceof FfiEvent.QueueDepth) {
         return (FfiConverterTypeQueueDepthEvent.INSTANCE.allocationSize(((FfiEvent.QueueDepth)value).getData()) + 4L);
      } else {
         // Reached only for a non-null FfiEvent subclass not listed above, so a variant added
         // without a branch here fails as soon as it is sized.
         throw new NoWhenBranchMatchedException();
      }
   }

   @Override
   public FfiEvent liftFromRustBuffer(RustBuffer.ByValue rbuf) {
      // liftFromRustBuffer and the other entry points hand this converter to
      // FfiConverterRustBuffer.DefaultImpls, so read, write and allocationSize hold all of this
      // type's own encoding logic.
      return FfiConverterRustBuffer.DefaultImpls.liftFromRustBuffer(this, rbuf);
   }

   @Override
   public RustBuffer.ByValue lowerIntoRustBuffer(FfiEvent value) {
      return FfiConverterRustBuffer.DefaultImpls.lowerIntoRustBuffer(this, value);
   }

   @Override
   public FfiEvent read(ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(buf, "buf");
      // The leading int selects the variant, and that variant's converter then reads its payload
      // from the same buffer, moving the position past it.
      switch (buf.getInt()) {
         case 1:
            // Tag 1 is DeviceFound; its payload starts right after the tag, with no length prefix
            // between them.
            return new FfiEvent.DeviceFound(FfiConverterTypeDeviceFoundEvent.INSTANCE.read(buf));
         case 2:
            return new FfiEvent.DeviceState(FfiConverterTypeDeviceStateEvent.INSTANCE.read(buf));
         case 3:
            return new FfiEvent.DevicePresence(FfiConverterTypeDevicePresenceEvent.INSTANCE.read(buf));
         case 4:
            return new FfiEvent.PairingSas(FfiConverterTypePairingSasEvent.INSTANCE.read(buf));
         case 5:
            return new FfiEvent.PairingDone(FfiConverterTypePairingDoneEvent.INSTANCE.read(buf));
         case 6:
            // Tag 6 is decoded by the PairingDoneEvent converter, just like tag 5, and the result
            // is wrapped as PairingRevoked.
            return new FfiEvent.PairingRevoked(FfiConverterTypePairingDoneEvent.INSTANCE.read(buf));
         case 7:
            return new FfiEvent.TransferProgress(FfiConverterTypeProgressEvent.INSTANCE.read(buf));
         case 8:
            return new FfiEvent.TransferItem(FfiConverterTypeTransferItemEvent.INSTANCE.read(buf));
         case 9:
            return new FfiEvent.TransferDone(FfiConverterTypeDoneEvent.INSTANCE.read(buf));
         case 10:
            return new FfiEvent.TransferFailed(FfiConverterTypeFailedEvent.INSTANCE.read(buf));
         case 11:
            return new FfiEvent.InboxReceived(FfiConverterTypeInboxReceivedEvent.INSTANCE.read(buf));
         case 12:
            return new FfiEvent.IncompatiblePeer(FfiConverterTypeIncompatiblePeerEvent.INSTANCE.read(buf));
         case 13:
            return new FfiEvent.QueueDepth(FfiConverterTypeQueueDepthEvent.INSTANCE.read(buf));
         default:
            // An unknown tag, for example 0 or 14, throws and leaves the rest of the buffer
            // unread.
            throw new RuntimeException("invalid enum value, something is very wrong!!");
      }
   }

   @Override
   public void write(FfiEvent value, ByteBuffer buf) {
      Intrinsics.checkNotNullParameter(value, "value");
      Intrinsics.checkNotNullParameter(buf, "buf");
      // The tag has to go before the payload because read takes the int first to choose the
      // converter.
      if (value instanceof FfiEvent.DeviceFound) {
         buf.putInt(1);
         FfiConverterTypeDeviceFoundEvent.INSTANCE.write(((FfiEvent.DeviceFound)value).getData(), buf);
      } else if (value instanceof FfiEvent.DeviceState) {
         buf.putInt(2);
         FfiConverterTypeDeviceStateEvent.INSTANCE.write(((FfiEvent.DeviceState)value).getData(), buf);
      } else if (value instanceof FfiEvent.DevicePresence) {
         buf.putInt(3);
         FfiConverterTypeDevicePresenceEvent.INSTANCE.write(((FfiEvent.DevicePresence)value).getData(), buf);
      } else if (value instanceof FfiEvent.PairingSas) {
         buf.putInt(4);
         FfiConverterTypePairingSasEvent.INSTANCE.write(((FfiEvent.PairingSas)value).getData(), buf);
      } else if (value instanceof FfiEvent.PairingDone) {
         buf.putInt(5);
         FfiConverterTypePairingDoneEvent.INSTANCE.write(((FfiEvent.PairingDone)value).getData(), buf);
      } else if (value instanceof FfiEvent.PairingRevoked) {
         buf.putInt(6);
         // Writes a PairingDoneEvent payload after tag 6, mirroring how read handles tag 6.
         FfiConverterTypePairingDoneEvent.INSTANCE.write(((FfiEvent.PairingRevoked)value).getData(), buf);
      } else if (value instanceof FfiEvent.TransferProgress) {
         buf.putInt(7);
         FfiConverterTypeProgressEvent.INSTANCE.write(((FfiEvent.TransferProgress)value).getData(), buf);
      } else if (value instanceof FfiEvent.TransferItem) {
         buf.putInt(8);
         FfiConverterTypeTransferItemEvent.INSTANCE.write(((FfiEvent.TransferItem)value).getData(), buf);
      } else if (value instanceof FfiEvent.TransferDone) {
         buf.putInt(9);
         FfiConverterTypeDoneEvent.INSTANCE.write(((FfiEvent.TransferDone)value).getData(), buf);
      } else if (value instanceof FfiEvent.TransferFailed) {
         buf.putInt(10);
         FfiConverterTypeFailedEvent.INSTANCE.write(((FfiEvent.TransferFailed)value).getData(), buf);
      } else if (value instanceof FfiEvent.InboxReceived) {
         buf.putInt(11);
         FfiConverterTypeInboxReceivedEvent.INSTANCE.write(((FfiEvent.InboxReceived)value).getData(), buf);
      } else if (value instanceof FfiEvent.IncompatiblePeer) {
         buf.putInt(12);
         FfiConverterTypeIncompatiblePeerEvent.INSTANCE.write(((FfiEvent.IncompatiblePeer)value).getData(), buf);
      } else if (value instanceof FfiEvent.QueueDepth) {
         buf.putInt(13);
         // Tag 13 is the highest in use. A new variant needs the next free number here and in
         // read, plus a branch in allocationSize.
         FfiConverterTypeQueueDepthEvent.INSTANCE.write(((FfiEvent.QueueDepth)value).getData(), buf);
      } else {
         // Same unmatched-subclass case as in allocationSize; no tag and no payload reach buf.
         throw new NoWhenBranchMatchedException();
      }
   }

   @Override
   public FfiEvent lift(RustBuffer.ByValue value) {
      return FfiConverterRustBuffer.DefaultImpls.lift(this, value);
   }

   @Override
   public RustBuffer.ByValue lower(FfiEvent value) {
      return FfiConverterRustBuffer.DefaultImpls.lower(this, value);
   }
}
