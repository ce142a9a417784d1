/*
 * Error handler that does not decode the error payload. lift frees the buffer so its native memory
 * is released, then returns an InternalException reporting an unexpected CALL_ERROR. INSTANCE is
 * its only instance.
 */
package uniffi.daak_ffi;

import kotlin.jvm.internal.Intrinsics;

public final class UniffiNullRustCallStatusErrorHandler implements UniffiRustCallStatusErrorHandler<InternalException> {
    public static final UniffiNullRustCallStatusErrorHandler INSTANCE = new UniffiNullRustCallStatusErrorHandler();

    private UniffiNullRustCallStatusErrorHandler() {
    }

    @Override
    public InternalException lift(RustBuffer.ByValue error_buf) {
        Intrinsics.checkNotNullParameter(error_buf, "error_buf");
        RustBuffer.Companion.free$app_release(error_buf);
        return new InternalException("Unexpected CALL_ERROR");
    }
}
