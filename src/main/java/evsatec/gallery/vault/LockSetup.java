/*
 * Static helpers the vault and app-lock screens call for one-off setup and dialogs. Each dialog
 * writes its answer straight to preferences through the editor or prefs it is given, and callers
 * read those flags to decide whether to show it again; the class itself keeps no state. Usage
 * access is checked through AppOpsManager and requested through ListApplicationActivity. The
 * lock-type dialog hands the choice back to ApplockSettingActivity.
 */
package evsatec.gallery.vault;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

import evsatec.common.config.AppConfig;
import solneto.applock.ApplockSettingActivity;
import solneto.applock.ListApplicationActivity;

/** First setup, the vault's hint, info and rate dialogs, usage access and the lock-type choice. */
public class LockSetup {

    static final String HINT_TEXT = "Type your password and press = to open the vault.\n\n"
            + "Type your password backwards and press = to open the App Lock.\n\n"
            + "Forgot your password? Type 11223344 and press =.";

    /** After the first password is set: makes the vault root folder. */
    public static void init(Context context) {
        // Falls back to the app's private files directory when AppConfig.lockPath is null. mkdirs
        // also creates missing parents and does nothing if the folder already exists.
        String root = AppConfig.lockPath != null ? AppConfig.lockPath : context.getFilesDir() + "/locker1762";
        new File(root).mkdirs();
    }

    /** The shortcut hint. "Ok Got it" stops it for good; "Later" shows it once more on the 10th use. */
    public static void showHintDialog(Activity activity, final SharedPreferences.Editor editor) {
        // Not cancelable, so the dialog closes only through a button, and each button commits a
        // flag.
        new AlertDialog.Builder(activity)
                .setTitle("Hint (Shortcut)")
                .setIcon(R.drawable.icon_hint)
                .setMessage(HINT_TEXT)
                .setCancelable(false)
                .setPositiveButton("Ok Got it", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons clear showHinttNew; only this one also sets forgetHintNew,
                        // which is how the two answers are told apart.
                        editor.putBoolean("showHinttNew", false);
                        editor.putBoolean("forgetHintNew", true);
                        editor.commit();
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaves forgetHintNew unchanged, so the hint can still be offered again
                        // later.
                        editor.putBoolean("showHinttNew", false);
                        editor.commit();
                    }
                })
                .show();
    }

    /** How to use the vault; counts its showings in addCount. */
    public static void showInfoDialog(Activity activity, SharedPreferences.Editor editor) {
        // Read from the default preferences but written through the given editor, so the count
        // only adds up if that editor belongs to the default preferences. Example: a stored 2
        // becomes 3.
        int count = PreferenceManager.getDefaultSharedPreferences(activity).getInt("addCount", 0);
        editor.putInt("addCount", count + 1);
        // Committed before the dialog shows, so the count rises even if the dialog is dismissed at
        // once.
        editor.commit();
        new AlertDialog.Builder(activity)
                .setTitle("Info")
                .setMessage("Tap + to hide pictures, videos, notes, audio and files in the vault.\n\n"
                        + "Long press an item to select several, then restore, move or delete them.\n\n"
                        + "Tap the menu of an item to share, rename, move, delete or restore it.")
                .setPositiveButton("OK", null)
                .show();
    }

    public static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
        new AlertDialog.Builder(activity)
                .setTitle("Rate us")
                .setMessage("If you like the app, please rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tries the store app's market: link first and falls back to the web page
                        // when no app handles that link.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                        }
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("neverRate", true).commit();
                    }
                })
                .show();
    }

    @TargetApi(21)
    @SuppressWarnings("deprecation")
    public static boolean hasUsageAccess(Context context) {
        // checkOpNoThrow returns a mode instead of throwing. Any mode other than MODE_ALLOWED,
        // including the default mode, counts as no access.
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** Opens the system's usage-access settings through the list screen, which then skips its lock check. */
    public static void requestUsageAccess(ListApplicationActivity activity) {
        activity.requestUsageAccess();
        // Uses the application context so the toast is not tied to the list screen, which goes to
        // the background as settings open.
        Toast.makeText(activity.getApplicationContext(), "Allow usage access for "
                + activity.getString(R.string.app_name), Toast.LENGTH_LONG).show();
    }

    public static void showLockTypeDialog(final ApplockSettingActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Lock type")
                .setItems(new String[]{"Pattern", "Passcode"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is Pattern; any other index means Passcode.
                        if (which == 0) {
                            activity.startPatternSetup();
                        } else {
                            activity.startPasscodeSetup();
                        }
                    }
                })
                .show();
    }

    /** "Ok Got it" of the hide-icon warning: it is not shown again. */
    public class OkClickListener implements DialogInterface.OnClickListener {
        /**
         * A non-static inner class, so instances are made through a LockSetup object, e.g. new
         * LockSetup().new OkClickListener(editor).
         */
        private final SharedPreferences.Editor editor;

        public OkClickListener(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Set to true, so a reader of hideinfoshow treats the warning as already shown.
            editor.putBoolean("hideinfoshow", true);
            editor.commit();
        }
    }
}
