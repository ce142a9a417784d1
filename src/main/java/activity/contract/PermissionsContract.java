package activity.contract;

import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContracts;

/**
 * The request-permissions intent the system's permission screen answers.
 */
public final class PermissionsContract {
  public static final Companion Companion = new Companion();

  public static final class Companion {
    public Intent createIntent(String[] input) {
      return new Intent(ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
          .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, input);
    }
  }
}
