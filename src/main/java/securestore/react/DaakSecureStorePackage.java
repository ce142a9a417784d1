package securestore.react;

import kotlin.jvm.internal.Intrinsics;

import react.BaseReactPackage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import dev.telnotor.daak.securestore.DaakSecureStoreModule;

import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

/**
 * Registers one native module under the name "DaakSecureStore"; the same string must match in the
 * module info key, the info itself, and the name check in getModule.
 */
public final class DaakSecureStorePackage extends BaseReactPackage {
    private static final Map getModuleInfos() {
        return MapsKt.mapOf(TuplesKt.to("DaakSecureStore",
                new ReactModuleInfo("DaakSecureStore", "DaakSecureStore", false, false, false, true)));
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        // Any other requested name yields null, so this package only ever supplies one module.
        return Intrinsics.areEqual(name, "DaakSecureStore") ? new DaakSecureStoreModule(reactContext) : null;
    }

    @Override
    public module.info.ModuleInfoProvider getReactModuleInfoProvider() {
        return () -> getModuleInfos();
    }
}
