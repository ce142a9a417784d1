/*
 * Holds at most one pending notification action in the app's private shared preferences, under one
 * fixed key, encoded as a JSON object with action and payload strings. storePendingAction
 * overwrites any earlier entry and commits synchronously; takePendingAction reads the entry and
 * then clears it, so each stored action is returned once and later calls find nothing.
 */
package notify;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class NotifyStorage {
    public static final NotifyStorage INSTANCE = new NotifyStorage();

    private NotifyStorage() {
    }

    public static String encodeAction(String action, String payload) {
        try {
            Intrinsics.checkNotNullParameter(action, "action");
            Intrinsics.checkNotNullParameter(payload, "payload");
            // JSONObject.put declares the checked JSONException; the catch passes any failure on
            // unchecked through sneakyThrow.
            return new JSONObject().put("action", action).put("payload", payload).toString();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void storePendingAction(Context ctx, String action, String payload) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(payload, "payload");
        ctx.getApplicationContext().getSharedPreferences("daak.notify", Context.MODE_PRIVATE).edit().putString("pendingAction", encodeAction(action, payload)).commit();
    }

    public static String takePendingAction(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("daak.notify", Context.MODE_PRIVATE);
        // An absent key falls back to the default, which the length check below treats as nothing
        // pending.
        String encoded = prefs.getString("pendingAction", "");
        if (encoded == null) {
            encoded = "";
        }
        if (encoded.length() > 0) {
            // apply writes the removal asynchronously, while the in-memory preferences already
            // lack the key.
            prefs.edit().remove("pendingAction").apply();
        }
        return encoded;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
