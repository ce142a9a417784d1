/*
 * Mutable record pairing a device id string with a presence string.
 */
package uniffi.daak_ffi

data class DevicePresenceEvent(
    var `deviceId`: kotlin.String,
    var `presence`: kotlin.String
) {
    companion object
}
