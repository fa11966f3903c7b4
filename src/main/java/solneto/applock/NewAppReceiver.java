package solneto.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

/**
 * "Lock new apps" (pref "instaLock"): a newly installed package, not an update, is stored locked
 * and added to the locked list of the guarding service that registered this receiver (the
 * accessibility service's with "fromAccess"). Registered in code: from Android 8 a manifest
 * receiver gets no ACTION_PACKAGE_ADDED.
 */
public class NewAppReceiver extends BroadcastReceiver {
    private final boolean fromAccess;

    NewAppReceiver(boolean fromAccess) {
        this.fromAccess = fromAccess;
    }

    static IntentFilter filter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        return filter;
    }

    public void onReceive(Context context, Intent intent) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("instaLock", false) || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        String packageName = intent.getData().getSchemeSpecificPart();
        new AppLockManager(context).setLocked(packageName, 1);
        if (this.fromAccess) {
            WindowChangeDetectingService.lockedPackages.add(packageName);
        } else {
            MyAppLockService.lockedPackages.add(packageName);
        }
    }
}
