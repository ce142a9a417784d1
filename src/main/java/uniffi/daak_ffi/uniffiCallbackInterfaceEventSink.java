/*
 * Routes native event callbacks to an EventSink. The static vtable pairs the onEvent and
 * uniffiFree handlers, and register passes it to the library. Each onEvent call looks up the sink
 * by its handle in the converter's handle map, lifts the event buffer into an event object and
 * hands it to the sink. uniffiFree drops the handle from that map. Replacing the vtable through
 * the setter changes only what a later register call sends.
 */
package uniffi.daak_ffi;

import com.sun.jna.Pointer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class uniffiCallbackInterfaceEventSink {
    public static final uniffiCallbackInterfaceEventSink INSTANCE = new uniffiCallbackInterfaceEventSink();

    private static UniffiVTableCallbackInterfaceEventSink.UniffiByValue vtable = new UniffiVTableCallbackInterfaceEventSink.UniffiByValue(
        onEvent.INSTANCE,
        uniffiFree.INSTANCE
    );

    public final void register$app_release(UniffiLib lib) {
        lib.uniffi_daak_ffi_fn_init_callback_vtable_eventsink(vtable);
    }

    private uniffiCallbackInterfaceEventSink() {
    }

    public final UniffiVTableCallbackInterfaceEventSink.UniffiByValue getVtable$app_release() {
        return vtable;
    }

    public final void setVtable$app_release(UniffiVTableCallbackInterfaceEventSink.UniffiByValue vtable) {
        uniffiCallbackInterfaceEventSink.vtable = vtable;
    }

    public static final class onEvent implements UniffiCallbackInterfaceEventSinkMethod0 {
        public static final onEvent INSTANCE = new onEvent();

        private onEvent() {
        }

        private static final Unit deliverEvent(EventSink sink, RustBuffer.ByValue event) {
            sink.onEvent(FfiConverterTypeFfiEvent.INSTANCE.lift(event));
            return Unit.INSTANCE;
        }

        private static final Unit ignoreResult(Unit result) {
            return Unit.INSTANCE;
        }

        @Override
        public void callback(long handle, RustBuffer.ByValue event, Pointer uniffiOutReturn, UniffiRustCallStatus uniffiCallStatus) {
            // The handle is the key under which the sink is kept in the converter's handle map.
            EventSink sink = FfiConverterTypeEventSink.INSTANCE.getHandleMap$app_release().get(handle);
            Function0<Unit> makeCall = () -> deliverEvent(sink, event);
            Function1<Unit, Unit> writeReturn = result -> ignoreResult(result);
            try {
                // onEvent has no return value, so the return step discards the result and leaves
                // the out pointer untouched, and on success the status is not written.
                writeReturn.invoke(makeCall.invoke());
            } catch (Exception e) {
                // Any failure of the sink is reported to the caller as an unexpected error
                uniffiCallStatus.code = 2;
                uniffiCallStatus.error_buf = FfiConverterString.INSTANCE.lower(e.toString());
            }
        }
    }

    public static final class uniffiFree implements UniffiCallbackInterfaceFree {
        public static final uniffiFree INSTANCE = new uniffiFree();

        private uniffiFree() {
        }

        @Override
        public void callback(long handle) throws InternalException {
            // After removal the handle no longer maps to this sink, so the map stops holding it
            // for these callbacks.
            FfiConverterTypeEventSink.INSTANCE.getHandleMap$app_release().remove(handle);
        }
    }
}
