/*
 * Mutable record pairing a transfer id string with an error string.
 */
package uniffi.daak_ffi

data class FailedEvent(
    var `transferId`: kotlin.String, 
    var `error`: kotlin.String
) {
    companion object
}
