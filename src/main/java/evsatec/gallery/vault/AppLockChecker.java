package evsatec.gallery.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

/** The settings screen's hint, and whether the app lock can work on this device. */
public class AppLockChecker {

    public static void showHint(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Hint (Shortcut)")
                .setIcon(R.drawable.icon_hint)
                .setMessage(LockSetup.HINT_TEXT)
                .setPositiveButton("Ok Got it", null)
                .show();
    }

    /** The app lock needs usage access or the accessibility detector: API 21 and up. */
    public static boolean isAppLockSupported(Context context) {
        return Build.VERSION.SDK_INT >= 21;
    }
}
