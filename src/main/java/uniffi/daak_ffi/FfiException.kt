/*
 * Native errors surface as one of two exception subclasses; the companion handler turns a
 * serialized error buffer into one through FfiConverterTypeFfiError.
 */
package uniffi.daak_ffi

sealed class FfiException(message: String): Exception(message) {
        class Engine(message: String) : FfiException(message)
        class Protocol(message: String) : FfiException(message)
        

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<FfiException> {
        override fun lift(error_buf: RustBuffer.ByValue): FfiException = FfiConverterTypeFfiError.INSTANCE.lift(error_buf)
    }
}
