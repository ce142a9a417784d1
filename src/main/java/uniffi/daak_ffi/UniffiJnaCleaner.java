package uniffi.daak_ffi;

import I3.l_2;

import com.sun.jna.internal.Cleaner;

/**
 * UniffiCleaner backed by the shared JNA Cleaner, which runs each task once its value becomes
 * unreachable.
 */
final class UniffiJnaCleaner implements UniffiCleaner {
    private final Cleaner cleaner;

    public UniffiJnaCleaner() {
        this.cleaner = Cleaner.getCleaner();
    }

    @Override
    public UniffiCleaner.Cleanable register(Object value, Runnable cleanUpTask) {
        l_2.f(value, "value");
        l_2.f(cleanUpTask, "cleanUpTask");
        // The task must not hold a reference to value, or value never becomes unreachable and the
        // task never runs.
        Cleaner.Cleanable register = this.cleaner.register(value, cleanUpTask);
        l_2.e(register, "register(...)");
        return new UniffiJnaCleanable(register);
    }
}
