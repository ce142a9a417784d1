package fragment.exception;

import androidx.fragment.app.Fragment;

/**
 * Thrown when a fragment is reused with a previous ID.
 */
public final class FragmentReuseException extends FragmentException {
  private final String previousFragmentId;

  public FragmentReuseException(Fragment fragment, String previousFragmentId) {
    // The ID is put straight into the message, so a null ID appears as "null".
    super(fragment, "Attempting to reuse fragment " + fragment + " with previous ID " + previousFragmentId);
    this.previousFragmentId = previousFragmentId;
  }
}
