// Stand-in for React Native (react-android): its bridge loads Android-only JNI libraries, so only the
// members this project calls are given here, as plain Java.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

/** A set of native modules the host registers. */
public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
