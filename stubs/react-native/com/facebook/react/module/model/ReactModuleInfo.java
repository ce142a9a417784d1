// Stand-in for React Native (react-android): its bridge loads Android-only JNI libraries, so only the
// members this project calls are given here, as plain Java.
package com.facebook.react.module.model;

/** What a package says of one of its modules. */
public class ReactModuleInfo {
  private final String name;
  public ReactModuleInfo(String name, String className, boolean canOverrideExistingModule,
      boolean needsEagerInit, boolean isCxxModule, boolean isTurboModule) {
    // Only the name is kept; the other arguments are dropped.
    this.name = name;
  }

  public String name() { return name; }
}
