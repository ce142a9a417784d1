/*
 * Adapts a JNA Cleaner.Cleanable to the UniffiCleaner.Cleanable interface. It rejects a null
 * delegate and forwards clean() to it.
 */
package uniffi.daak_ffi;

import kotlin.jvm.internal.Intrinsics;

import com.sun.jna.internal.Cleaner;

final class UniffiJnaCleanable implements UniffiCleaner.Cleanable {
    private final Cleaner.Cleanable cleanable;

    public UniffiJnaCleanable(Cleaner.Cleanable cleanable) {
        Intrinsics.checkNotNullParameter(cleanable, "cleanable");
        this.cleanable = cleanable;
    }

    @Override
    public void clean() {
        this.cleanable.clean();
    }
}
