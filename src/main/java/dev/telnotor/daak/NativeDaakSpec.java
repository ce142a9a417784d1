package dev.telnotor.daak;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Bridge spec for the {@code Daak} React Native module (the engine bridge).
 */
public abstract class NativeDaakSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "Daak";

  public NativeDaakSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void armCodePairing(Promise promise);

  @ReactMethod
  public abstract void cancelCodePairing(Promise promise);

  @ReactMethod
  public abstract void codePairingStatus(Promise promise);

  @ReactMethod
  public abstract void start(String dataDir, String displayName, double listenPort, Promise promise);

  @ReactMethod
  public abstract void pairingBundle(Promise promise);

  @ReactMethod
  public abstract void pairWith(String addr, ReadableArray bundleCbor, Promise promise);

  @ReactMethod
  public abstract void pairWithCode(String addr, String code, Promise promise);

  @ReactMethod
  public abstract void confirmPairing(String deviceId, Promise promise);

  @ReactMethod
  public abstract void offerPairing(ReadableArray bundleCbor, Promise promise);

  @ReactMethod
  public abstract void acceptPairing(Promise promise);

  @ReactMethod
  public abstract void armHostPairing(Promise promise);

  @ReactMethod
  public abstract void setDisplayName(String name, Promise promise);

  @ReactMethod
  public abstract void selfProfile(Promise promise);

  @ReactMethod
  public abstract void revokePairing(String deviceId, Promise promise);

  @ReactMethod
  public abstract void setPresence(String state, Promise promise);

  @ReactMethod
  public abstract void listDevices(Promise promise);

  @ReactMethod
  public abstract void sendFiles(String peerId, ReadableArray paths, Promise promise);

  @ReactMethod
  public abstract void sendText(String peerId, String text, Promise promise);

  @ReactMethod
  public abstract void listInbox(Promise promise);

  @ReactMethod
  public abstract void getItemText(String transferId, double index, Promise promise);

  @ReactMethod
  public abstract void replaceInboxPaths(String payloadId, ReadableArray paths, Promise promise);

  @ReactMethod
  public abstract void listThread(String peerId, double limit, String before, Promise promise);

  @ReactMethod
  public abstract void listTransfers(String filterJson, Promise promise);

  @ReactMethod
  public abstract void localPort(Promise promise);

  @ReactMethod
  public abstract void cancel(String transferId, Promise promise);

  @ReactMethod
  public abstract void retry(String transferId, Promise promise);

  @ReactMethod
  public abstract void retryItem(String transferId, double index, Promise promise);

  @ReactMethod
  public abstract void listQuarantineReports(Promise promise);

  @ReactMethod
  public abstract void quarantineReport(String transferId, double index, Promise promise);

  @ReactMethod
  public abstract void deleteQuarantined(String transferId, double index, Promise promise);

  @ReactMethod
  public abstract void exportDebugBundle(Promise promise);

  @ReactMethod
  public abstract void backgroundWake(Promise promise);

  @ReactMethod
  public abstract void shutdown(Promise promise);

  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);
}
