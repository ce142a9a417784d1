package share.react;

import I3.l_2;

import Q1.a_2;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import dev.telnotor.daak.share.DaakShareModule;

import java.util.Map;

import s3.p;

import t3.G_2;

/**
 * Registers one native module under the name "DaakShare"; the key, the info and the name check in
 * e must all use that string.
 */
public final class DaakSharePackage extends a_2 {
    private static final Map getModuleInfos() {
        return G_2.e(p.a("DaakShare", new ReactModuleInfo("DaakShare", "DaakShare", false, false, false, true)));
    }

    @Override
    public NativeModule e(String name, ReactApplicationContext reactContext) {
        l_2.f(name, "name");
        l_2.f(reactContext, "reactContext");
        // Returns null for any other name, so this package supplies only DaakShare.
        return l_2.b(name, "DaakShare") ? new DaakShareModule(reactContext) : null;
    }

    @Override
    public n2.a_2 g() {
        return () -> getModuleInfos();
    }
}
