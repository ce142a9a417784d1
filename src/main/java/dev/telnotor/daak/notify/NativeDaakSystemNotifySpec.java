package dev.telnotor.daak.notify;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Bridge spec for the {@code DaakSystemNotify} React Native module. Unlike
 * {@link NativeDaakNotifySpec}, {@code notify} takes a single JSON payload and there is
 * no {@code registerCategories}/{@code cancel}/{@code consumePendingAction}.
 */
public abstract class NativeDaakSystemNotifySpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Kept distinct from DaakNotify so both modules can be registered at once.
   */
  public static final String NAME = "DaakSystemNotify";

  public NativeDaakSystemNotifySpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * Required by the JS event emitter even when no events are sent.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

  /**
   * Overloads Object.notify() rather than overriding it; the extra parameters keep it apart from
   * that final no-arg method.
   */
  @ReactMethod
  public abstract void notify(String payloadJson, Promise promise);

  @ReactMethod
  public abstract void appInfo(Promise promise);
}
