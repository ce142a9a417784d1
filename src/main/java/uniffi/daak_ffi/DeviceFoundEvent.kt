/*
 * Mutable record of a device's id, name, address string and online flag; equality and copy use all
 * four.
 */
package uniffi.daak_ffi

data class DeviceFoundEvent(
    var `deviceId`: kotlin.String,
    var `name`: kotlin.String,
    var `addr`: kotlin.String,
    var `online`: kotlin.Boolean
) {
    companion object
}
