/*
 * Declares the DaakShare module's bridge surface for presenting shares, picking documents or a
 * folder, reading incoming items and updating shortcut targets. Results return through Promises.
 */
package dev.telnotor.daak.share;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import org.json.JSONException;

/**
 * Bridge spec for the {@code DaakShare} React Native module.
 */
public abstract class NativeDaakShareSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "DaakShare";

  public NativeDaakShareSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * paths come as a ReadableArray, while the other structured arguments here arrive as JSON
   * strings.
   */
  @ReactMethod
  public abstract void present(String text, ReadableArray paths, String mime, Promise promise);

  @ReactMethod
  public abstract void pickDocuments(boolean allowMultiple, Promise promise);

  @ReactMethod
  public abstract void pickFolder(Promise promise);

  /**
   * The method is declared to throw the checked JSONException, so an override may let JSON
   * building errors propagate instead of rejecting the Promise.
   */
  @ReactMethod
  public abstract void consumeIntentSends(Promise promise) throws JSONException;

  @ReactMethod
  public abstract void consumePendingInbox(Promise promise) throws JSONException;

  /**
   * Devices arrive as one JSON string, unlike the paths in present.
   */
  @ReactMethod
  public abstract void updateShortcutTargets(String devicesJson, Promise promise);

  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);
}
