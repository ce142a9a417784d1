package notify;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import dev.telnotor.daak.notify.DaakSystemNotifyModule;

import java.util.Map;

import module.info.ModuleInfoProvider;

import react.BaseReactPackage;

/** The package of the DaakSystemNotify module, in the shape of NotifyPackage. */
public final class SystemNotifyPackage extends BaseReactPackage {
    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        return "DaakSystemNotify".equals(name) ? new DaakSystemNotifyModule(reactContext) : null;
    }

    @Override
    public ModuleInfoProvider getReactModuleInfoProvider() {
        return () -> Map.of("DaakSystemNotify", new ReactModuleInfo("DaakSystemNotify", "DaakSystemNotify", false, false, false, true));
    }
}
