/*
 * Mutable record carrying only a transfer id string; equality compares it alone.
 */
package uniffi.daak_ffi

data class DoneEvent(
    var `transferId`: kotlin.String
) {
    companion object
}
