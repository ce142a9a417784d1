/*
 * Generic hook whose lift turns an error RustBuffer into a value of type E.
 */
package uniffi.daak_ffi;

public interface UniffiRustCallStatusErrorHandler<E> {
    E lift(RustBuffer.ByValue error_buf);
}
