/*
 * Carries values between Kotlin and the native daak_ffi library over JNA. RustBuffer and
 * UniffiRustCallStatus mirror the C structures, and uniffiRustCall gives a native call a fresh
 * status and turns a non-zero code into an exception once the call returns. FfiConverter
 * implementations fix the byte layout: lower and lowerIntoRustBuffer fill a newly allocated
 * buffer, while lift and liftFromRustBuffer read one back and free it. Optional, sequence and
 * record converters nest by calling FfiConverterString's read, write and allocationSize on one
 * shared ByteBuffer, so each read must consume exactly what the matching write put. The two
 * uniffiCheck functions compare the library's reported values with fixed ones and throw on any
 * difference.
 */
package uniffi.daak_ffi

// The runtime half of the daak_ffi bindings: the buffer and call-status structures, the base
// converters, the call helpers and the load-time checks the generated files call.
//
// What the native library (libdaak_ffi) must meet, beside the symbols in UniffiLib:
// - ffi_daak_ffi_uniffi_contract_version() returns UNIFFI_CONTRACT_VERSION, and each
//   uniffi_daak_ffi_checksum_*() returns the value given in uniffiCheckApiChecksums.
// - RustBuffer is {int64 capacity; int64 len; uint8* data}; UniffiRustCallStatus is
//   {int8 code; RustBuffer error_buf}, code 0 success, 1 declared error (error_buf holds an
//   FfiError, or an FfiStoreError from a SecureStore callback), 2 panic (error_buf holds the
//   message as a bare UTF-8 string, or is empty).
// - ffi_daak_ffi_rustbuffer_alloc(size) gives a zeroed buffer with len = size; buffers go to the
//   side that receives them, which frees them with ffi_daak_ffi_rustbuffer_free.
// - Everything inside a buffer is big-endian. A string argument or return value is its UTF-8
//   bytes filling the whole buffer; inside a record it is an int32 byte count then the bytes.
//   Sequences are an int32 count then the items; an optional is a byte 0 (none) or 1 then the
//   value; enums and errors are an int32 tag counted from 1 then the variant's fields.
// - An engine pointer handed to a method comes from clone_daakengine and is consumed by the
//   call; free_daakengine drops one reference. Callback interfaces are handles (int64) the
//   library calls back through the vtables it was given at load time, and drops by their
//   uniffiFree entry.

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

/**
 * Must equal what ffi_daak_ffi_uniffi_contract_version returns, or uniffiCheckContractApiVersion
 * throws.
 */
internal const val UNIFFI_CONTRACT_VERSION = 26

/**
 * JNA lays the fields out in the order named here, so this list has to match the native struct
 * exactly.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    /**
     * capacity is the allocated size and len the part in use. lowerIntoRustBuffer writes through a
     * view spanning capacity, while asByteBuffer spans only len.
     */
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    /**
     * Copies the three fields, so both objects then describe the same native memory and only one
     * of them may be handed to free.
     */
    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    /**
     * A direct view onto the native bytes, not a copy, so puts through it land in the buffer
     * itself. It is big-endian to match the layout.
     */
    fun asByteBuffer(): ByteBuffer? = data?.getByteBuffer(0, len)?.also { it.order(ByteOrder.BIG_ENDIAN) }

    companion object {
        /**
         * A failed status throws inside uniffiRustCall before the null check runs. The returned
         * len already equals size, which FfiConverterString.lower relies on when it fills the
         * buffer through asByteBuffer.
         */
        internal fun alloc(size: Long = 0): RustBuffer.ByValue = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_daak_ffi_rustbuffer_alloc(size, status)
        }.also { if (it.data == null) throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)") }

        /**
         * Returns the memory to the library, so the buffer must not be read afterwards.
         * liftFromRustBuffer, FfiConverterString.lift and the failure path of lowerIntoRustBuffer
         * call it.
         */
        internal fun free(buf: RustBuffer.ByValue) = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_daak_ffi_rustbuffer_free(buf, status)
        }
    }
}

/**
 * A new status starts with code 0 and an empty error_buf, so a native call that leaves it
 * untouched reads as success.
 */
@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue
}

/**
 * The status is created per call and checked only after callback returns. The callback's value is
 * therefore computed first, then dropped in favour of an exception on a non-zero code. Being
 * inline, the callback body compiles into the caller.
 */
internal inline fun <U, E : Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    val status = UniffiRustCallStatus()
    val returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

/**
 * For functions with no declared error: code 1 goes to the shared
 * UniffiNullRustCallStatusErrorHandler instance, and other non-zero codes are handled as in
 * uniffiRustCallWithError.
 */
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler.INSTANCE, callback)

/**
 * Code 0 returns and code 1 throws what errorHandler lifts from error_buf. Code 2 lifts the
 * message only when len is above 0, which also frees error_buf. Any other code, for example 3,
 * throws InternalException("Unknown rust call status: 3").
 */
internal fun <E : Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    when (status.code.toInt()) {
        0 -> return
        1 -> throw errorHandler.lift(status.error_buf)
        // A panic's message, when the library gives one, is a bare string.
        2 -> throw if (status.error_buf.len > 0) InternalException(FfiConverterString.lift(status.error_buf)) else InternalException("Rust panic")
        else -> throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/**
 * The system property uniffi.component.<componentName>.libraryOverride wins when set; otherwise
 * the result is daak_ffi, whatever componentName is passed.
 */
internal fun findLibraryName(componentName: String): String =
    System.getProperty("uniffi.component.$componentName.libraryOverride") ?: "daak_ffi"

/**
 * Compares the library's reported version with 26 and throws on any difference. Function
 * signatures are checked separately by uniffiCheckApiChecksums.
 */
internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    if (lib.ffi_daak_ffi_uniffi_contract_version() != UNIFFI_CONTRACT_VERSION) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Expected values are Ints because some exceed Short.MAX_VALUE. toShort keeps the low 16 bits, so
 * 63065 compares equal to a returned Short of -2471.
 */
private fun uniffiCheckChecksum(checksum: Short, expected: Int) {
    if (checksum != expected.toShort()) throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
}

/**
 * Forty checks: one for each of the 34 DaakEngineInterface methods, SecureStore's get, set and
 * delete, EventSink's onEvent and the two constructors. They run in order and the first mismatch
 * throws, so the later checksum functions are not called.
 */
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_accept_pairing(), 14858)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_arm_code_pairing(), 24276)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_arm_host_pairing(), 63065)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_background_wake(), 24601)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_cancel(), 8280)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_cancel_code_pairing(), 12657)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_code_pairing_status(), 46191)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_confirm_pairing(), 2870)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_delete_quarantined(), 5583)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_export_debug_bundle(), 8969)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_ffi_event_json(), 16217)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_get_item_text(), 53168)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_list_devices(), 65479)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_list_inbox(), 33185)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_list_quarantine_reports(), 13724)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_list_thread(), 26261)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_list_transfers(), 42066)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_local_port(), 1986)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_offer_pairing(), 30090)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_pair_with(), 31943)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_pair_with_code(), 29697)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_pairing_bundle(), 25591)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_quarantine_report(), 32440)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_replace_inbox_paths(), 37561)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_retry(), 12599)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_retry_item(), 58809)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_revoke_pairing(), 54430)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_self_profile(), 26391)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_send_files(), 5870)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_send_text(), 31792)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_set_display_name(), 15348)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_set_presence(), 49744)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_shutdown(), 1311)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_daakengine_start(), 45952)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_securestore_delete(), 17483)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_securestore_get(), 34091)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_securestore_set(), 26717)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_method_eventsink_on_event(), 31086)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_constructor_daakengine_new(), 59118)
    uniffiCheckChecksum(lib.uniffi_daak_ffi_checksum_constructor_daakengine_new_with_store(), 59714)
}

/**
 * Each call probes again. Only ClassNotFoundException picks UniffiJnaCleaner, so any other failure
 * while loading the class propagates.
 */
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // java.lang.ref.Cleaner is there from Java 9 and Android 13; older hosts use JNA's.
        Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        UniffiJnaCleaner()
    }

interface Disposable {
    fun destroy()
}

/**
 * lift and lower convert a whole value to or from its FFI form. read, write and allocationSize
 * work at the current position of a shared ByteBuffer, so converters can nest. allocationSize may
 * overestimate but must not be less than what write puts, since the buffer is sized from it.
 */
interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType

    fun lower(value: KotlinType): FfiType

    fun read(buf: ByteBuffer): KotlinType

    fun allocationSize(value: KotlinType): Long

    fun write(value: KotlinType, buf: ByteBuffer)

    /**
     * Example: a one-item List<String> holding "ab" reserves 4 + (4 + 2 × 3) = 14 bytes, write
     * puts 4 + 4 + 2 = 10, and len becomes 10. If write throws, such as BufferOverflowException
     * when too little was reserved, the buffer is freed before rethrowing, so no partial buffer
     * escapes.
     */
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also { it.order(ByteOrder.BIG_ENDIAN) }
            write(value, bbuf)
            // allocationSize may be more than was written; the buffer's len is what write used.
            rbuf.writeField("len", bbuf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            RustBuffer.free(rbuf)
            throw e
        }
    }

    /**
     * Reads one value from the start of the len-byte view and requires nothing to be left over. A
     * layout disagreement, such as a 12-byte buffer whose read consumes 10, therefore throws. The
     * finally block frees the buffer on success, underflow and leftovers alike.
     */
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val byteBuf = rbuf.asByteBuffer()!!
        try {
            val item = read(byteBuf)
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            RustBuffer.free(rbuf)
        }
    }
}

/**
 * Lets a buffer-borne type supply only read, write and allocationSize. lift and lower then come
 * from the buffer helpers, including the leftover check and the free.
 */
interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)

    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}

/**
 * Not a FfiConverterRustBuffer: its standalone lift and lower use the bare-bytes form instead of
 * the count-prefixed one that read and write use, and lift does no leftover check.
 */
object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    // A string on its own fills the whole buffer; no length comes before it.
    override fun lift(value: RustBuffer.ByValue): String {
        // The bytes are copied out before the finally block frees the buffer, since the view
        // points into that memory. Decoding through toString replaces malformed UTF-8 rather than
        // throwing.
        try {
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(byteArr)
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    /**
     * Example: 00 00 00 02 68 69 reads as "hi" and leaves the position after those six bytes,
     * where the next field starts.
     */
    override fun read(buf: ByteBuffer): String {
        val byteArr = ByteArray(buf.getInt())
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    /**
     * A fresh encoder is made per call, as CharsetEncoder keeps state. With REPORT, a lone
     * surrogate throws CharacterCodingException instead of being replaced. The result's limit is
     * the encoded byte count.
     */
    private fun toUtf8(value: String): ByteBuffer =
        Charsets.UTF_8.newEncoder().run {
            onMalformedInput(CodingErrorAction.REPORT)
            encode(CharBuffer.wrap(value))
        }

    /**
     * Allocates exactly the encoded length and copies the bytes through the direct view. Because
     * alloc set len to that length, the buffer already covers the whole string with no count in
     * front.
     */
    override fun lower(value: String): RustBuffer.ByValue {
        val byteBuf = toUtf8(value)
        val rbuf = RustBuffer.alloc(byteBuf.limit().toLong())
        rbuf.asByteBuffer()!!.put(byteBuf)
        return rbuf
    }

    // The count, then at most three bytes of UTF-8 for each UTF-16 unit.
    override fun allocationSize(value: String): Long = 4L + value.length * 3L

    /**
     * The count comes from the encoded bytes, not value.length. "é" is one UTF-16 unit but writes
     * 4 + 2 bytes, which fits inside the 4 + 3 that allocationSize reserved.
     */
    override fun write(value: String, buf: ByteBuffer) {
        val byteBuf = toUtf8(value)
        buf.putInt(byteBuf.limit())
        buf.put(byteBuf)
    }
}

/**
 * A flag byte comes first: 0 for null, or 1 followed by a count-prefixed string. read treats any
 * non-zero flag as present. Sizes: null needs 1 byte, and "ab" reserves 1 + 4 + 6 = 11.
 */
object FfiConverterOptionalString : FfiConverterRustBuffer<String?> {
    override fun read(buf: ByteBuffer): String? = if (buf.get().toInt() == 0) null else FfiConverterString.read(buf)

    override fun allocationSize(value: String?): Long = if (value == null) 1L else 1L + FfiConverterString.allocationSize(value)

    override fun write(value: String?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterString.write(value, buf)
        }
    }
}

/**
 * An int32 count, then each string with its own prefix. Example: ["a", "bc"] reserves 4 + 7 + 10 =
 * 21 bytes but writes 4 + 5 + 6 = 15.
 */
object FfiConverterSequenceString : FfiConverterRustBuffer<List<String>> {
    /**
     * List(n) runs the lambda in index order, so strings come off the shared buffer in sequence. A
     * negative count throws.
     */
    override fun read(buf: ByteBuffer): List<String> = List(buf.getInt()) { FfiConverterString.read(buf) }

    override fun allocationSize(value: List<String>): Long = 4L + value.sumOf { FfiConverterString.allocationSize(it) }

    override fun write(value: List<String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterString.write(it, buf) }
    }
}

/**
 * One byte per element follows the count, so three elements reserve 7 bytes. toByte and toUByte
 * keep the bit pattern, so 255u travels as -1 and reads back as 255u.
 */
object FfiConverterSequenceUByte : FfiConverterRustBuffer<List<UByte>> {
    override fun read(buf: ByteBuffer): List<UByte> = List(buf.getInt()) { FfiConverterUByte.INSTANCE.readByte(buf).toUByte() }

    override fun allocationSize(value: List<UByte>): Long = 4L + value.size

    override fun write(value: List<UByte>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterUByte.INSTANCE.writeByte(it.toByte(), buf) }
    }
}

/** Hands a callback object to the library as a handle it calls back with. */
abstract class FfiConverterCallbackInterface<CallbackInterface : Any> {
    /**
     * Each converter object owns its own map, so handles for different callback interfaces are
     * issued separately.
     */
    internal val handleMap = UniffiHandleMap<CallbackInterface>()

    /**
     * Only this Long crosses to the library, which calls back with it instead of with the object.
     */
    fun lower(value: CallbackInterface): Long = handleMap.insert(value)
}

interface EventSink {
    fun onEvent(event: FfiEvent)
}

object FfiConverterTypeEventSink : FfiConverterCallbackInterface<EventSink>()

/**
 * Only the lifting direction exists here: each call wraps the given pointer in a new DaakEngine.
 */
object FfiConverterTypeDaakEngine {
    fun lift(value: Pointer): DaakEngine = DaakEngine(value)
}

/**
 * Each method has a matching checksum in uniffiCheckApiChecksums. Of the 34 methods, 18 return a
 * String, 15 return nothing and localPort returns a UShort.
 */
interface DaakEngineInterface {
    fun acceptPairing(): String
    fun armCodePairing(): String
    fun armHostPairing()
    fun backgroundWake()
    fun cancel(transferId: String)
    fun cancelCodePairing()
    fun codePairingStatus(): String
    fun confirmPairing(deviceId: String)
    fun deleteQuarantined(transferId: String, itemId: UInt)
    fun exportDebugBundle(): String
    fun ffiEventJson(ev: FfiEvent): String
    fun getItemText(transferId: String, itemId: UInt): String
    fun listDevices(): String
    fun listInbox(): String
    fun listQuarantineReports(): String
    fun listThread(peerId: String, limit: UInt, before: String): String
    fun listTransfers(filterJson: String): String
    fun localPort(): UShort
    fun offerPairing(bundleCbor: List<UByte>)
    fun pairWith(addr: String, bundleCbor: List<UByte>): String
    fun pairWithCode(addr: String, code: String): String
    fun pairingBundle(): String
    fun quarantineReport(transferId: String, itemId: UInt): String
    fun replaceInboxPaths(payloadId: String, paths: List<String>)
    fun retry(transferId: String)
    fun retryItem(transferId: String, itemId: UInt)
    fun revokePairing(deviceId: String)
    fun selfProfile(): String
    fun sendFiles(peerId: String, paths: List<String>): String
    fun sendText(peerId: String, text: String): String
    fun setDisplayName(name: String)
    fun setPresence(state: String)
    fun shutdown()
    fun start(dataDir: String, displayName: String, port: UShort)
}

// Event records the FfiEvent variants carry, and their converters (fields in the order given).

data class PairingSasEvent(var peerDeviceId: String, var sas: String)

data class PairingDoneEvent(var deviceId: String)

data class ProgressEvent(var transferId: String, var bytesDone: Long, var bytesTotal: Long)

data class TransferItemEvent(var transferId: String, var itemIndex: Int, var state: String, var destPath: String)

data class IncompatiblePeerEvent(var peerDeviceId: String, var peerName: String, var peerVersion: Short, var ourVersion: Short)

data class QueueDepthEvent(var deviceId: String, var queued: Long)

/**
 * Any non-zero byte reads as true, while writeBoolean only ever puts 0 or 1.
 */
private fun readBoolean(buf: ByteBuffer) = buf.get().toInt() != 0

private fun writeBoolean(value: Boolean, buf: ByteBuffer) {
    buf.put(if (value) 1 else 0)
}

/**
 * Kotlin evaluates constructor arguments left to right, so the reads run deviceId, name, addr,
 * online, the same order write uses. Example: "d1", "A", "x:1", true reserves 10 + 7 + 13 + 1 = 31
 * bytes and writes 6 + 5 + 7 + 1 = 19.
 */
object FfiConverterTypeDeviceFoundEvent : FfiConverterRustBuffer<DeviceFoundEvent> {
    override fun read(buf: ByteBuffer) =
        DeviceFoundEvent(FfiConverterString.read(buf), FfiConverterString.read(buf), FfiConverterString.read(buf), readBoolean(buf))

    override fun allocationSize(value: DeviceFoundEvent) =
        FfiConverterString.allocationSize(value.deviceId) + FfiConverterString.allocationSize(value.name) + FfiConverterString.allocationSize(value.addr) + 1L

    override fun write(value: DeviceFoundEvent, buf: ByteBuffer) {
        FfiConverterString.write(value.deviceId, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterString.write(value.addr, buf)
        writeBoolean(value.online, buf)
    }
}

/**
 * Example: "d1" with online true writes 00 00 00 02, the two UTF-8 bytes, then 01, seven bytes in
 * all.
 */
object FfiConverterTypeDeviceStateEvent : FfiConverterRustBuffer<DeviceStateEvent> {
    override fun read(buf: ByteBuffer) = DeviceStateEvent(FfiConverterString.read(buf), readBoolean(buf))

    override fun allocationSize(value: DeviceStateEvent) = FfiConverterString.allocationSize(value.deviceId) + 1L

    override fun write(value: DeviceStateEvent, buf: ByteBuffer) {
        FfiConverterString.write(value.deviceId, buf)
        writeBoolean(value.online, buf)
    }
}

/**
 * Two count-prefixed strings, deviceId first. Only each prefix marks where a field ends, so read
 * and write must keep this order.
 */
object FfiConverterTypeDevicePresenceEvent : FfiConverterRustBuffer<DevicePresenceEvent> {
    override fun read(buf: ByteBuffer) = DevicePresenceEvent(FfiConverterString.read(buf), FfiConverterString.read(buf))

    override fun allocationSize(value: DevicePresenceEvent) =
        FfiConverterString.allocationSize(value.deviceId) + FfiConverterString.allocationSize(value.presence)

    override fun write(value: DevicePresenceEvent, buf: ByteBuffer) {
        FfiConverterString.write(value.deviceId, buf)
        FfiConverterString.write(value.presence, buf)
    }
}

/**
 * A single count-prefixed string, so the record's bytes equal a bare FfiConverterString.write of
 * transferId.
 */
object FfiConverterTypeDoneEvent : FfiConverterRustBuffer<DoneEvent> {
    override fun read(buf: ByteBuffer) = DoneEvent(FfiConverterString.read(buf))

    override fun allocationSize(value: DoneEvent) = FfiConverterString.allocationSize(value.transferId)

    override fun write(value: DoneEvent, buf: ByteBuffer) = FfiConverterString.write(value.transferId, buf)
}

object FfiConverterTypeFailedEvent : FfiConverterRustBuffer<FailedEvent> {
    override fun read(buf: ByteBuffer) = FailedEvent(FfiConverterString.read(buf), FfiConverterString.read(buf))

    override fun allocationSize(value: FailedEvent) =
        FfiConverterString.allocationSize(value.transferId) + FfiConverterString.allocationSize(value.error)

    override fun write(value: FailedEvent, buf: ByteBuffer) {
        FfiConverterString.write(value.transferId, buf)
        FfiConverterString.write(value.error, buf)
    }
}

// The callback tables the library keeps a pointer to (see the uniffiCallbackInterface* files).

@Structure.FieldOrder("onEvent", "uniffiFree")
open class UniffiVTableCallbackInterfaceEventSink(
    @JvmField var onEvent: UniffiCallbackInterfaceEventSinkMethod0? = null,
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * The by-value form takes the same two entries and keeps the parent's fields, so the layout
     * stays onEvent then uniffiFree.
     */
    class UniffiByValue(onEvent: UniffiCallbackInterfaceEventSinkMethod0? = null, uniffiFree: UniffiCallbackInterfaceFree? = null) :
        UniffiVTableCallbackInterfaceEventSink(onEvent, uniffiFree), Structure.ByValue
}

/**
 * The library reads the table by position, so the order get, set, delete, uniffiFree decides which
 * Kotlin function each native slot calls.
 */
@Structure.FieldOrder("get", "set", "delete", "uniffiFree")
open class UniffiVTableCallbackInterfaceSecureStore(
    @JvmField var get: UniffiCallbackInterfaceSecureStoreMethod0? = null,
    @JvmField var set: UniffiCallbackInterfaceSecureStoreMethod1? = null,
    @JvmField var delete: UniffiCallbackInterfaceSecureStoreMethod2? = null,
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    class UniffiByValue(
        get: UniffiCallbackInterfaceSecureStoreMethod0? = null,
        set: UniffiCallbackInterfaceSecureStoreMethod1? = null,
        delete: UniffiCallbackInterfaceSecureStoreMethod2? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceSecureStore(get, set, delete, uniffiFree), Structure.ByValue
}

// Results handed to the UniffiForeignFutureComplete* callbacks: the value, then the call status.

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructU8(@JvmField var returnValue: Byte = 0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    /**
     * u8 and i8 both use Byte, because JNA passes values by size. A u8 of 200 arrives as -56 and
     * has to be reinterpreted by whoever reads returnValue.
     */
    class UniffiByValue : UniffiForeignFutureStructU8(), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructI8(@JvmField var returnValue: Byte = 0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructI8(), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructU16(@JvmField var returnValue: Short = 0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructU16(), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructI16(@JvmField var returnValue: Short = 0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructI16(), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructU32(@JvmField var returnValue: Int = 0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    /**
     * Likewise a u32 sits in an Int, so 4000000000 arrives as -294967296.
     */
    class UniffiByValue : UniffiForeignFutureStructU32(), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructI32(@JvmField var returnValue: Int = 0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructI32(), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructU64(@JvmField var returnValue: Long = 0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructU64(), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructI64(@JvmField var returnValue: Long = 0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructI64(), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructF32(@JvmField var returnValue: Float = 0.0f, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructF32(), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructF64(@JvmField var returnValue: Double = 0.0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructF64(), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructPointer(@JvmField var returnValue: Pointer? = null, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructPointer(), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructRustBuffer(@JvmField var returnValue: RustBuffer.ByValue = RustBuffer.ByValue(), @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    /**
     * The whole RustBuffer is embedded inline before callStatus, not referenced by pointer.
     */
    class UniffiByValue : UniffiForeignFutureStructRustBuffer(), Structure.ByValue
}

@Structure.FieldOrder("callStatus")
open class UniffiForeignFutureStructVoid(@JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    /**
     * No returnValue field: a future with no result reports only its status.
     */
    class UniffiByValue : UniffiForeignFutureStructVoid(), Structure.ByValue
}
