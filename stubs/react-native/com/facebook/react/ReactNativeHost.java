// Stand-in for React Native (react-android): its bridge loads Android-only JNI libraries, so only the
// members this project calls are given here, as plain Java.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the app's React context and the native modules of its packages, made the first time they are
 * asked for; JS reaches a module by its name.
 */
public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext reactContext;
  private Map<String, NativeModule> modules;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  public synchronized ReactApplicationContext getReactContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(application);
    }
    return reactContext;
  }

  /** The module registered under this name, or null when no package has one. */
  public synchronized NativeModule getNativeModule(String name) {
    if (modules == null) {
      modules = new LinkedHashMap<>();
      for (ReactPackage reactPackage : getPackages()) {
        for (NativeModule module : reactPackage.createNativeModules(getReactContext())) {
          // A later module with the same name replaces the earlier one, where React Native throws
          // unless overriding is allowed.
          modules.put(module.getName(), module);
        }
      }
    }
    return modules.get(name);
  }
}
