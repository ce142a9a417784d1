/*
 * Implements UniffiCleaner on top of JNA's shared cleaner from Cleaner.getCleaner(). register
 * rejects null arguments and has JNA run cleanUpTask for value. It then wraps the JNA handle in a
 * UniffiJnaCleanable, so callers only deal with UniffiCleaner types.
 */
package uniffi.daak_ffi;

import kotlin.jvm.internal.Intrinsics;

import com.sun.jna.internal.Cleaner;

final class UniffiJnaCleaner implements UniffiCleaner {
    private final Cleaner cleaner;

    public UniffiJnaCleaner() {
        this.cleaner = Cleaner.getCleaner();
    }

    @Override
    public UniffiCleaner.Cleanable register(Object value, Runnable cleanUpTask) {
        Intrinsics.checkNotNullParameter(value, "value");
        Intrinsics.checkNotNullParameter(cleanUpTask, "cleanUpTask");
        Cleaner.Cleanable cleanable = this.cleaner.register(value, cleanUpTask);
        Intrinsics.checkNotNullExpressionValue(cleanable, "register(...)");
        return new UniffiJnaCleanable(cleanable);
    }
}
