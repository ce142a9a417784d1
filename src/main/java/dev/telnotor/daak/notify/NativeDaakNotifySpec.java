/*
 * Declares the JavaScript-facing surface of the DaakNotify module. Subclasses implement each
 * abstract method, and React Native registers the module under the NAME that getName returns. Each
 * call that produces a value answers through its Promise rather than a return value.
 */
package dev.telnotor.daak.notify;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Bridge spec for the {@code DaakNotify} React Native module.
 */
public abstract class NativeDaakNotifySpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "DaakNotify";

  public NativeDaakNotifySpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void requestPermission(Promise promise);

  @ReactMethod
  public abstract void registerCategories(String categoriesJson, Promise promise);

  /**
   * Structured data crosses the bridge as JSON strings, here payloadJson, as categoriesJson does
   * in registerCategories.
   */
  @ReactMethod
  public abstract void post(String id, String title, String body, String category, String payloadJson, Promise promise);

  @ReactMethod
  public abstract void cancel(String id, Promise promise);

  @ReactMethod
  public abstract void consumePendingAction(Promise promise);

  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * count is a double because JavaScript numbers arrive as doubles.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void appInfo(Promise promise);
}
