/*
 * Routes native calls for a string key-value store to a SecureStore. The static vtable holds the
 * get, set, delete and uniffiFree handlers, and register hands it to the library. Each handler
 * finds the store by handle in the converter's handle map and lifts the string arguments from
 * their buffers. It then calls the store and, for get only, lowers the result into the out buffer.
 * Failures are recorded in the call status, and uniffiFree removes the handle, so a freed handle
 * no longer maps to its store.
 */
package uniffi.daak_ffi;

import com.sun.jna.Pointer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class uniffiCallbackInterfaceSecureStore {
    public static final uniffiCallbackInterfaceSecureStore INSTANCE = new uniffiCallbackInterfaceSecureStore();

    /**
     * The entries follow the constructor's order, which matches the Method0, Method1 and Method2
     * interfaces implemented by get, set and delete.
     */
    private static UniffiVTableCallbackInterfaceSecureStore.UniffiByValue vtable = new UniffiVTableCallbackInterfaceSecureStore.UniffiByValue(
        get.INSTANCE,
        set.INSTANCE,
        delete.INSTANCE,
        uniffiFree.INSTANCE
    );

    public final void register$app_release(UniffiLib lib) {
        lib.uniffi_daak_ffi_fn_init_callback_vtable_securestore(vtable);
    }

    private uniffiCallbackInterfaceSecureStore() {
    }

    public final UniffiVTableCallbackInterfaceSecureStore.UniffiByValue getVtable$app_release() {
        return vtable;
    }

    /**
     * Reassigning the field affects only a later register call, because the vtable object already
     * passed to the library is not itself modified.
     */
    public final void setVtable$app_release(UniffiVTableCallbackInterfaceSecureStore.UniffiByValue vtable) {
        uniffiCallbackInterfaceSecureStore.vtable = vtable;
    }

    public static final class delete implements UniffiCallbackInterfaceSecureStoreMethod2 {

        public static final delete INSTANCE = new delete();

        private delete() {
        }

        /**
         * The key buffer is lifted to a string before the store is called, and nothing is written
         * back, so the caller receives only the status.
         */
        private static final Unit deleteKey(SecureStore store, RustBuffer.ByValue key) {
            store.delete(FfiConverterString.INSTANCE.lift(key));
            return Unit.INSTANCE;
        }

        private static final Unit ignoreResult(Unit result) {
            return Unit.INSTANCE;
        }

        @Override
        public void callback(long handle, RustBuffer.ByValue key, Pointer uniffiOutReturn, UniffiRustCallStatus uniffiCallStatus) {
            SecureStore store = FfiConverterTypeSecureStore.INSTANCE.getHandleMap$app_release().get(handle);
            Function0<Unit> makeCall = () -> deleteKey(store, key);
            Function1<Unit, Unit> writeReturn = result -> ignoreResult(result);
            try {
                // The call and the return step share one try, so an Exception from the store or
                // from writing the result ends up in the status rather than leaving the callback.
                writeReturn.invoke(makeCall.invoke());
            } catch (Exception e) {
                // Store errors are passed on as declared errors, anything else as unexpected
                if (e instanceof FfiStoreException) {
                    uniffiCallStatus.code = 1;
                    // A declared error is lowered with its own converter, while unexpected errors
                    // carry only the exception's toString text.
                    uniffiCallStatus.error_buf = FfiConverterTypeFfiStoreError.INSTANCE.lower((FfiStoreException) e);
                } else {
                    uniffiCallStatus.code = 2;
                    uniffiCallStatus.error_buf = FfiConverterString.INSTANCE.lower(e.toString());
                }
            }
        }
    }

    public static final class get implements UniffiCallbackInterfaceSecureStoreMethod0 {

        public static final get INSTANCE = new get();


        private get() {
        }

        private static final String readValue(SecureStore store, RustBuffer.ByValue key) {
            return store.get(FfiConverterString.INSTANCE.lift(key));
        }

        private static final Unit writeResult(RustBuffer buffer, String result) {
            // The result passes through the optional-string converter and is set into the caller's
            // out buffer, whereas set and delete ignore their out pointer.
            buffer.setValue$app_release(FfiConverterOptionalString.INSTANCE.lower(result));
            return Unit.INSTANCE;
        }

        @Override
        public void callback(long handle, RustBuffer.ByValue key, RustBuffer uniffiOutReturn, UniffiRustCallStatus uniffiCallStatus) {
            final SecureStore store = FfiConverterTypeSecureStore.INSTANCE.getHandleMap$app_release().get(handle);
            Function0<String> makeCall = () -> readValue(store, key);
            // writeReturn runs only if readValue returns normally, so the out buffer is left as
            // given when the store throws.
            Function1<String, Unit> writeReturn = result -> writeResult(uniffiOutReturn, result);
            try {
                writeReturn.invoke(makeCall.invoke());
            } catch (Exception e) {
                // Store errors are passed on as declared errors, anything else as unexpected
                if (e instanceof FfiStoreException) {
                    uniffiCallStatus.code = 1;
                    uniffiCallStatus.error_buf = FfiConverterTypeFfiStoreError.INSTANCE.lower((FfiStoreException) e);
                } else {
                    uniffiCallStatus.code = 2;
                    uniffiCallStatus.error_buf = FfiConverterString.INSTANCE.lower(e.toString());
                }
            }
        }

    }

    public static final class set implements UniffiCallbackInterfaceSecureStoreMethod1 {

        public static final set INSTANCE = new set();


        private set() {
        }

        private static final Unit storeValue(SecureStore store, RustBuffer.ByValue key, RustBuffer.ByValue value) {
            // The key and the value are each lifted with the same string converter, the key first,
            // before the single store call.
            store.set(FfiConverterString.INSTANCE.lift(key), FfiConverterString.INSTANCE.lift(value));
            return Unit.INSTANCE;
        }

        private static final Unit ignoreResult(Unit result) {
            return Unit.INSTANCE;
        }

        @Override
        public void callback(long handle, RustBuffer.ByValue key, RustBuffer.ByValue value, Pointer uniffiOutReturn, UniffiRustCallStatus uniffiCallStatus) {
            SecureStore store = FfiConverterTypeSecureStore.INSTANCE.getHandleMap$app_release().get(handle);
            Function0<Unit> makeCall = () -> storeValue(store, key, value);
            Function1<Unit, Unit> writeReturn = result -> ignoreResult(result);
            try {
                writeReturn.invoke(makeCall.invoke());
            } catch (Exception e) {
                // Store errors are passed on as declared errors, anything else as unexpected
                if (e instanceof FfiStoreException) {
                    uniffiCallStatus.code = 1;
                    uniffiCallStatus.error_buf = FfiConverterTypeFfiStoreError.INSTANCE.lower((FfiStoreException) e);
                } else {
                    uniffiCallStatus.code = 2;
                    uniffiCallStatus.error_buf = FfiConverterString.INSTANCE.lower(e.toString());
                }
            }
        }

    }

    public static final class uniffiFree implements UniffiCallbackInterfaceFree {

        public static final uniffiFree INSTANCE = new uniffiFree();

        @Override
        public void callback(long handle) throws InternalException {
            // After removal, a get, set or delete callback with this handle no longer finds the
            // store in the map.
            FfiConverterTypeSecureStore.INSTANCE.getHandleMap$app_release().remove(handle);
        }

        private uniffiFree() {
        }

    }

}
