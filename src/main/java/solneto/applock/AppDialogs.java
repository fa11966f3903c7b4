/*
 * Shows an alert with the given text and a single OK button that just dismisses it.
 */
package solneto.applock;

import android.app.Activity;
import android.app.AlertDialog;

/** Plain message dialogs. */
public class AppDialogs {

    public static void showMessage(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
