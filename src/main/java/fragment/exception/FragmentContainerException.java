package fragment.exception;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Thrown when the {@code <fragment>} tag is used to add a fragment to a container.
 */
public final class FragmentContainerException extends FragmentException {
  private final ViewGroup container;

  public FragmentContainerException(Fragment fragment, ViewGroup container) {
    // The message uses the container's toString(), so a null container appears as "null".
    super(fragment, "Attempting to use <fragment> tag to add fragment " + fragment + " to container " + container);
    this.container = container;
  }
}
