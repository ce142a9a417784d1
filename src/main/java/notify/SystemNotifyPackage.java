/*
 * Registers one native module, DaakSystemNotify, with React Native. The single-entry info map
 * names the module, and BaseReactPackage.createNativeModules passes that name to getModule, which
 * builds a DaakSystemNotifyModule for the given context.
 */
package notify;

import kotlin.jvm.internal.Intrinsics;

import react.BaseReactPackage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import dev.telnotor.daak.notify.DaakSystemNotifyModule;

import java.util.Map;

import module.info.ModuleInfoProvider;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

/** The package of the DaakSystemNotify module, in the shape of NotifyPackage. */
public final class SystemNotifyPackage extends BaseReactPackage {
    private static final Map moduleInfos() {
        // Builds a new single-entry map on each call. The flags after the two names mean: no
        // override of an existing module, no eager init, not a C++ module, and a TurboModule.
        return MapsKt.mapOf(TuplesKt.to("DaakSystemNotify", new ReactModuleInfo("DaakSystemNotify", "DaakSystemNotify", false, false, false, true)));
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        // The name must equal the key in moduleInfos, because that key is the only name
        // createNativeModules asks for.
        if (Intrinsics.areEqual(name, "DaakSystemNotify")) {
            return new DaakSystemNotifyModule(reactContext);
        }
        return null;
    }

    @Override
    public ModuleInfoProvider getReactModuleInfoProvider() {
        return new ModuleInfoProvider() {
            @Override // module.info.ModuleInfoProvider
            public final Map getModuleInfos() {
                return SystemNotifyPackage.moduleInfos();
            }
        };
    }
}
