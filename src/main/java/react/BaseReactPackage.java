/*
 * Lets a package declare its modules once, as the keys of its info map, and have
 * createNativeModules build them. It asks getModule for each key in the map's iteration order and
 * keeps only non-null results, so a key that getModule doesn't recognise is silently left out.
 */
package react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import module.info.ModuleInfoProvider;

/**
 * A package that names its modules in its module info and makes each one by name in getModule.
 */
public abstract class BaseReactPackage implements ReactPackage {
    public abstract NativeModule getModule(String name, ReactApplicationContext reactContext);

    public abstract ModuleInfoProvider getReactModuleInfoProvider();

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        for (Object name : getReactModuleInfoProvider().getModuleInfos().keySet()) {
            NativeModule module = getModule((String) name, reactContext);
            if (module != null) {
                modules.add(module);
            }
        }
        return modules;
    }
}
