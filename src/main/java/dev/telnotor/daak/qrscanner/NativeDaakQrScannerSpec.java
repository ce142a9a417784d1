/*
 * Declares the DaakQrScanner module's bridge methods. scan and generate report their results
 * asynchronously through a Promise, while addListener and removeListeners return nothing.
 */
package dev.telnotor.daak.qrscanner;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Bridge spec for the {@code DaakQrScanner} React Native module.
 */
public abstract class NativeDaakQrScannerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "DaakQrScanner";

  public NativeDaakQrScannerSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void scan(Promise promise);

  /**
   * size is a double because JavaScript numbers cross the bridge as doubles.
   */
  @ReactMethod
  public abstract void generate(String value, double size, Promise promise);

  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);
}
