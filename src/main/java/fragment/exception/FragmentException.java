/*
 * Base runtime exception that carries the fragment it concerns, set once in the constructor and
 * exposed through getFragment.
 */
package fragment.exception;

import androidx.fragment.app.Fragment;

/**
 * Exception that concerns a specific fragment.
 */
public abstract class FragmentException extends RuntimeException {
  private final Fragment fragment;

  public FragmentException(Fragment fragment, String message) {
    super(message);
    this.fragment = fragment;
  }

  public final Fragment getFragment() {
    return fragment;
  }
}
