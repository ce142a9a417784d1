package fragment.exception;

import androidx.fragment.app.Fragment;

/**
 * Thrown when a fragment's target fragment is requested.
 */
public final class TargetFragmentException extends FragmentStateException {
  /**
   * Because of this base class, handlers that catch FragmentStateException also catch this one.
   */
  public TargetFragmentException(Fragment fragment) {
    super(fragment, "Attempting to get target fragment from fragment " + fragment);
  }
}
