// Stand-in for React Native (react-android): its bridge loads Android-only JNI libraries, so only the
// members this project calls are given here, as plain Java.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.bridge.ReactContext;

/** The activity that shows the JS app: it is the React context's current activity while resumed. */
public abstract class ReactActivity extends Activity {
  /**
   * Abstract here; in React Native it has a default that returns null.
   */
  protected abstract String getMainComponentName();

  private ReactContext reactContext() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    reactContext().setCurrentActivity(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    reactContext().setCurrentActivity(this);
  }

  @Override
  protected void onDestroy() {
    if (reactContext().getCurrentActivity() == this) {
      reactContext().setCurrentActivity(null);
    }
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    reactContext().onActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    reactContext().onNewIntent(intent);
  }
}
