/*
 * Represents store errors from the native side; the companion handler lifts an error buffer
 * through FfiConverterTypeFfiStoreError.
 */
package uniffi.daak_ffi

sealed class FfiStoreException: Exception() {
        class Store(
            val reason: String
        ) : FfiStoreException() {
            /**
             * The superclass is built without a message, so this getter supplies one, formatted as
             * reason= followed by reason.
             */
            override val message
                get() = "reason=${ reason }"
        }
        

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<FfiStoreException> {
        override fun lift(error_buf: RustBuffer.ByValue): FfiStoreException = FfiConverterTypeFfiStoreError.INSTANCE.lift(error_buf)
    }
}
