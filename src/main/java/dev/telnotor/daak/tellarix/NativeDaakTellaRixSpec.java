package dev.telnotor.daak.tellarix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Bridge spec for the {@code DaakTellaRix} React Native module.
 */
public abstract class NativeDaakTellaRixSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this, and the JavaScript side finds the module by this exact string.
   */
  public static final String NAME = "DaakTellaRix";

  /**
   * The context is handed to ReactContextBaseJavaModule, and subclasses reach it from there.
   */
  public NativeDaakTellaRixSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Every method gives its result only through the Promise. An implementation has to resolve or
   * reject it on every path, or the JavaScript call never settles.
   */
  @ReactMethod
  public abstract void appGroupDir(Promise promise);

  @ReactMethod
  public abstract void documentsDir(Promise promise);

  @ReactMethod
  public abstract void downloadsDir(Promise promise);

  @ReactMethod
  public abstract void exists(String path, Promise promise);

  @ReactMethod
  public abstract void fileSizes(ReadableArray paths, Promise promise);

  @ReactMethod
  public abstract void folderStats(String path, Promise promise);

  @ReactMethod
  public abstract void chooseDownloadFolder(Promise promise);

  @ReactMethod
  public abstract void downloadFolderName(Promise promise);

  @ReactMethod
  public abstract void clearDownloadFolder(Promise promise);

  /**
   * paths and subdirs arrive as two separate arrays. Nothing in this spec ties their lengths
   * together.
   */
  @ReactMethod
  public abstract void moveReceivedFiles(ReadableArray paths, ReadableArray subdirs, Promise promise);

  @ReactMethod
  public abstract void photosAccessStatus(Promise promise);

  @ReactMethod
  public abstract void requestPhotosAccess(Promise promise);

  @ReactMethod
  public abstract void saveToLibrary(ReadableArray paths, ReadableArray albums, Promise promise);

  @ReactMethod
  public abstract void openFile(String path, Promise promise);

  @ReactMethod
  public abstract void reveal(String path, Promise promise);

  @ReactMethod
  public abstract void sweepPickedCopies(Promise promise);

  @ReactMethod
  public abstract void discardPickedCopy(String path, Promise promise);
}
