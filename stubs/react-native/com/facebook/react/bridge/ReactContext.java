// Stand-in for React Native (react-android): its bridge loads Android-only JNI libraries, so only the
// members this project calls are given here, as plain Java.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's context as native modules see it: the current activity, activity results and JS modules. */
public class ReactContext extends ContextWrapper {
  /** Whoever plays JS answers the calls made on a JS module. */
  public interface JSModuleHandler {
    <T extends JavaScriptModule> T getJSModule(Class<T> type);
  }

  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  /**
   * Held strongly here; React Native keeps only a weak reference to the current activity.
   */
  private volatile Activity currentActivity;
  private volatile JSModuleHandler jsModuleHandler;

  public ReactContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Intent intent) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onNewIntent(intent);
    }
  }

  public void setJSModuleHandler(JSModuleHandler handler) {
    jsModuleHandler = handler;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    JSModuleHandler handler = jsModuleHandler;
    if (handler == null) {
      throw new IllegalStateException("no JS runtime is attached");
    }
    return handler.getJSModule(type);
  }
}
