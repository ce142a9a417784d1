package dev.telnotor.daak;

import kotlin.jvm.internal.Intrinsics;

import react.BaseReactPackage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import java.util.Map;

import module.info.ModuleInfoProvider;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

/**
 * Registers the engine bridge under the name "Daak".
 */
public final class DaakPackage extends BaseReactPackage {
    private static final Map moduleInfos() {
        return MapsKt.mapOf(TuplesKt.to(DaakModule.NAME, new ReactModuleInfo(DaakModule.NAME, DaakModule.NAME, false, false, false, true)));
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        if (Intrinsics.areEqual(name, DaakModule.NAME)) {
            return new DaakModule(reactContext);
        }
        return null;
    }

    @Override
    public ModuleInfoProvider getReactModuleInfoProvider() {
        return new ModuleInfoProvider() {
            @Override // module.info.ModuleInfoProvider
            public final Map getModuleInfos() {
                return DaakPackage.moduleInfos();
            }
        };
    }
}
