/*
 * Maps long handles to objects so that code outside the JVM can refer to Java objects by number.
 * insert stores a non-null object under the next counter value. get and remove look a handle up,
 * and both raise InternalException for a handle that is absent or already removed; get raises it
 * without a throws clause. A concurrent map and an atomic counter let threads insert and look up
 * without extra locking.
 */
package uniffi.daak_ffi;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class UniffiHandleMap<T> {
    private final ConcurrentHashMap<Long, T> map = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong(0L);

    public final T get(long handle) {
        T obj = this.map.get(handle);
        if (obj == null) {
            throw sneakyThrow(new InternalException("UniffiHandleMap.get: Invalid handle"));
        }
        return obj;
    }

    public final int getSize() {
        return this.map.size();
    }

    public final long insert(T obj) {
        Intrinsics.checkNotNullParameter(obj, "obj");
        // getAndAdd returns the value before the increment, so the first handle is 0, the next is
        // 1, and a removed handle is not handed out again by this counter.
        long handle = this.counter.getAndAdd(1L);
        this.map.put(handle, obj);
        return handle;
    }

    public final T remove(long handle) throws InternalException {
        T obj = this.map.remove(handle);
        if (obj != null) {
            return obj;
        }
        throw new InternalException("UniffiHandleMap: Invalid handle");
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
