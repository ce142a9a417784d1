/*
 * Mutable record pairing a device id string with an online flag.
 */
package uniffi.daak_ffi

data class DeviceStateEvent(
    var `deviceId`: kotlin.String,
    var `online`: kotlin.Boolean
) {
    companion object
}
