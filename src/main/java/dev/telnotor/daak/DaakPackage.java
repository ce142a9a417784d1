package dev.telnotor.daak;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import java.util.Map;

import module.info.ModuleInfoProvider;
import react.BaseReactPackage;

/**
 * Registers the engine bridge under the name "Daak".
 */
public final class DaakPackage extends BaseReactPackage {
    private static Map getModuleInfos() {
        return Map.of(DaakModule.NAME, new ReactModuleInfo(DaakModule.NAME, DaakModule.NAME, false, false, false, true));
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        return DaakModule.NAME.equals(name) ? new DaakModule(reactContext) : null;
    }

    @Override
    public ModuleInfoProvider getReactModuleInfoProvider() {
        return () -> getModuleInfos();
    }
}
