/*
 * Adapts the generic contract to one runtime permission. The input is cast to a permission name,
 * and a permission already granted gives a synchronous true. Otherwise a request intent is built
 * for a one-element array, and the returned grant results decide the Boolean.
 */
package activity.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class PermissionResultContract extends ActivityResultContract {

  @Override
  public Intent createIntent(Context context, Object input) {
    // The input must be a String; any other type throws ClassCastException here.
    return createPermissionIntent(context, (String) input);
  }

  @Override
  public ActivityResultContract.ContractResult getSynchronousResult(Context context, Object input) {
    return checkPermission(context, (String) input);
  }

  public Intent createPermissionIntent(Context context, String input) {
    return PermissionsContract.Companion.createIntent(new String[]{input});
  }

  // Granted already: answer without starting the activity.
  public ActivityResultContract.ContractResult checkPermission(Context context, String input) {
    // Null rather than false tells the caller the activity still has to be started.
    return ContextCompat.checkSelfPermission(context, input) == PackageManager.PERMISSION_GRANTED ? new ContractResult(true) : null;
  }

  @Override
  public Boolean parseResult(int resultCode, Intent intent) {
    if (intent == null || resultCode != Activity.RESULT_OK) {
      return false;
    }

    int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
    if (grantResults == null) {
      return false;
    }
    // One grant suffices: results {GRANTED} give true, {DENIED} give false.
    for (int grantResult : grantResults) {
      if (grantResult == PackageManager.PERMISSION_GRANTED) {
        return true;
      }
    }
    return false;
  }
}
