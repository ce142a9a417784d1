/*
 * Declares a key-value store bridged to JavaScript under NAME. Implementations supply set, get and
 * remove, which all take String keys and answer through a Promise, so callers must await each
 * result.
 */
package dev.telnotor.daak.securestore;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Bridge spec for the {@code DaakSecureStore} React Native module.
 */
public abstract class NativeDaakSecureStoreSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "DaakSecureStore";

  public NativeDaakSecureStoreSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Key and value are plain strings, so structured values must be serialized by the caller.
   */
  @ReactMethod
  public abstract void set(String key, String value, Promise promise);

  @ReactMethod
  public abstract void get(String key, Promise promise);

  @ReactMethod
  public abstract void remove(String key, Promise promise);
}
