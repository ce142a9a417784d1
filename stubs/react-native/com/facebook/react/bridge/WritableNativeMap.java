// Stand-in for React Native (react-android): its bridge loads Android-only JNI libraries, so only the
// members this project calls are given here, as plain Java.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;

/** A map handed from native code to JS, held in a plain map. */
public class WritableNativeMap implements WritableMap {
  private final LinkedHashMap<String, Object> entries = new LinkedHashMap<>();

  @Override public void putString(String key, String value) { entries.put(key, value); }

  @Override public void putDouble(String key, double value) { entries.put(key, value); }

  @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(entries); }
}
