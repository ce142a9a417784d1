package activity.contract;

import android.content.Context;
import android.content.Intent;

/**
 * Describes how to start an activity for a given input and how to turn the
 * activity's result into an output.
 */
public abstract class ActivityResultContract {

  /**
   * Creates an intent for the given input.
   *
   * @param context Context that can be used to create the intent.
   * @param input   Input required to create the correct intent.
   */
  public abstract Intent createIntent(Context context, Object input);

  /**
   * Converts the result code and intent returned by the started activity into
   * the output.
   *
   * @param resultCode Result code returned by the activity.
   * @param intent     Intent returned by the activity, may be null.
   */
  public abstract Object parseResult(int resultCode, Intent intent);

  /**
   * Returns a result that is available without starting the activity, or null
   * when the activity has to be started. The default implementation returns null.
   *
   * @param context Context that can be used to determine the synchronous result.
   * @param input   Input to check and determine the synchronous result.
   */
  public ContractResult getSynchronousResult(Context context, Object input) {
    // Returning null means the activity must be started.
    return null;
  }

  /**
   * Holds a result produced without starting the activity.
   */
  public static final class ContractResult {
    /**
     * A ContractResult that holds null still counts as a synchronous result. Only a null
     * ContractResult means the activity is started.
     */
    private final Object value;

    public ContractResult(Object value) {
      this.value = value;
    }

    public final Object getValue() {
      return value;
    }
  }
}
