package securestore.react;

import I3.l_2;

import Q1.a_2;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import dev.telnotor.daak.securestore.DaakSecureStoreModule;

import java.util.Map;

import s3.p;

import t3.G_2;

/**
 * Registers one native module under the name "DaakSecureStore"; the same string must match in the
 * module info key, the info itself, and the name check in e.
 */
public final class DaakSecureStorePackage extends a_2 {
    private static final Map getModuleInfos() {
        return G_2.e(p.a("DaakSecureStore",
                new ReactModuleInfo("DaakSecureStore", "DaakSecureStore", false, false, false, true)));
    }

    @Override
    public NativeModule e(String name, ReactApplicationContext reactContext) {
        l_2.f(name, "name");
        l_2.f(reactContext, "reactContext");
        // Any other requested name yields null, so this package only ever supplies one module.
        return l_2.b(name, "DaakSecureStore") ? new DaakSecureStoreModule(reactContext) : null;
    }

    @Override
    public n2.a_2 g() {
        return () -> getModuleInfos();
    }
}
