// Stand-in for React Native (react-android): its bridge loads Android-only JNI libraries, so only the
// members this project calls are given here, as plain Java.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array handed between native code and JS, held in a plain list. */
public class WritableNativeArray implements WritableArray {
  private final ArrayList<Object> items = new ArrayList<>();

  @Override public int size() { return items.size(); }

  @Override public int getInt(int index) { return ((Number) items.get(index)).intValue(); }

  @Override public String getString(int index) { return (String) items.get(index); }

  @Override public ArrayList<Object> toArrayList() { return new ArrayList<>(items); }

  @Override public void pushString(String value) { items.add(value); }

  @Override public void pushDouble(double value) { items.add(value); }

  public void pushNull() { items.add(null); }
}
