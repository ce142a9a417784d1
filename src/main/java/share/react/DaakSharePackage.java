package share.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import dev.telnotor.daak.share.DaakShareModule;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import module.info.ModuleInfoProvider;

import react.BaseReactPackage;

/**
 * Registers one native module under the name "DaakShare"; the key, the info and the name check in
 * getModule must all use that string.
 */
public final class DaakSharePackage extends BaseReactPackage {
    private static final Map getModuleInfos() {
        return MapsKt.mapOf(TuplesKt.to("DaakShare", new ReactModuleInfo("DaakShare", "DaakShare", false, false, false, true)));
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        // Returns null for any other name, so this package supplies only DaakShare.
        return Intrinsics.areEqual(name, "DaakShare") ? new DaakShareModule(reactContext) : null;
    }

    @Override
    public ModuleInfoProvider getReactModuleInfoProvider() {
        return () -> getModuleInfos();
    }
}
