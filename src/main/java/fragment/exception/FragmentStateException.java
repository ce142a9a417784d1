package fragment.exception;

import androidx.fragment.app.Fragment;

/**
 * Base for exceptions about a fragment's state. These are subclasses of
 * {@link FragmentException}.
 */
public abstract class FragmentStateException extends FragmentException {
  /**
   * Abstract, so only subclasses such as TargetFragmentException are thrown.
   */
  public FragmentStateException(Fragment fragment, String message) {
    super(fragment, message);
  }
}
