package dev.telnotor.daak.share;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Bridge spec for the {@code DaakSystemShare} React Native module: sharing, document
 * picking, copying text and taking files handed over by intents. Unlike
 * {@link NativeDaakShareSpec} it has no shortcut sync.
 */
public abstract class NativeDaakSystemShareSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * The JS side looks this module up by this exact string.
   */
  public static final String NAME = "DaakSystemShare";

  public NativeDaakSystemShareSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);

  /**
   * The whole share request comes as one JSON string; parsing is left to the implementation.
   */
  @ReactMethod
  public abstract void share(String payloadJson, Promise promise);

  @ReactMethod
  public abstract void pickDocuments(boolean allowMultiple, Promise promise);

  @ReactMethod
  public abstract void copyText(String text, Promise promise);

  @ReactMethod
  public abstract void takePendingFiles(Promise promise);
}
