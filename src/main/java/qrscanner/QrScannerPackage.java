/*
 * Registers the DaakQrScanner native module. The info map from getReactModuleInfoProvider names
 * it, and BaseReactPackage turns each named entry into a module through getModule, which builds a
 * DaakQrScannerModule for the context.
 */
package qrscanner;

import kotlin.jvm.internal.Intrinsics;

import react.BaseReactPackage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import dev.telnotor.daak.qrscanner.DaakQrScannerModule;

import java.util.Map;

import module.info.ModuleInfoProvider;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

public final class QrScannerPackage extends BaseReactPackage {
    private static final Map moduleInfos() {
        return MapsKt.mapOf(TuplesKt.to("DaakQrScanner", new ReactModuleInfo("DaakQrScanner", "DaakQrScanner", false, false, false, true)));
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        // The string must equal the key in moduleInfos, since that key is the only name
        // createNativeModules asks for. Any other name returns null and is skipped.
        if (Intrinsics.areEqual(name, "DaakQrScanner")) {
            return new DaakQrScannerModule(reactContext);
        }
        return null;
    }

    @Override
    public ModuleInfoProvider getReactModuleInfoProvider() {
        return new ModuleInfoProvider() {
            @Override // module.info.ModuleInfoProvider
            public final Map getModuleInfos() {
                return QrScannerPackage.moduleInfos();
            }
        };
    }
}
