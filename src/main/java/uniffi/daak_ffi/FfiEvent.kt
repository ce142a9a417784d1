/*
 * Models the events delivered across the FFI boundary as a closed set of thirteen variants, each
 * wrapping exactly one payload record in a property named data. Because the class is sealed, a
 * when expression over FfiEvent can be checked for exhaustiveness, so adding a variant makes every
 * such handler fail to compile until it covers the new case. Consumers dispatch on the variant
 * type and then read data.
 */
package uniffi.daak_ffi

public sealed class FfiEvent {
    data class DevicePresence(
        val `data`: DevicePresenceEvent
    ) : FfiEvent() {
        companion object
    }
    
    data class IncompatiblePeer(
        val `data`: IncompatiblePeerEvent
    ) : FfiEvent() {
        companion object
    }
    
    data class TransferItem(
        val `data`: TransferItemEvent
    ) : FfiEvent() {
        companion object
    }
    
    data class TransferProgress(
        val `data`: ProgressEvent
    ) : FfiEvent() {
        companion object
    }
    
    data class TransferDone(
        val `data`: DoneEvent
    ) : FfiEvent() {
        companion object
    }
    
    data class TransferFailed(
        val `data`: FailedEvent
    ) : FfiEvent() {
        companion object
    }
    
    data class PairingSas(
        val `data`: PairingSasEvent
    ) : FfiEvent() {
        companion object
    }
    
    data class PairingDone(
        val `data`: PairingDoneEvent
    ) : FfiEvent() {
        companion object
    }
    
    /**
     * PairingRevoked carries the same PairingDoneEvent payload type as PairingDone, so only the
     * variant type tells a revocation apart from a completed pairing.
     */
    data class PairingRevoked(
        val `data`: PairingDoneEvent
    ) : FfiEvent() {
        companion object
    }
    
    data class InboxReceived(
        val `data`: InboxReceivedEvent
    ) : FfiEvent() {
        companion object
    }
    
    data class QueueDepth(
        val `data`: QueueDepthEvent
    ) : FfiEvent() {
        companion object
    }
    
    data class DeviceFound(
        val `data`: DeviceFoundEvent
    ) : FfiEvent() {
        companion object
    }
    
    data class DeviceState(
        val `data`: DeviceStateEvent
    ) : FfiEvent() {
        companion object
    }
    
    companion object
}
