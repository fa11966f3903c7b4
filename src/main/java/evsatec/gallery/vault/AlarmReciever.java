package evsatec.gallery.vault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import solneto.applock.AppLockUtils;
import solneto.applock.MyAppLockService;

/**
 * Fired by the alarm that "Disable for N hour" sets: the freeze ends and guarding starts again.
 */
public class AlarmReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("isFrozen", false);
        editor.putBoolean("startApplock", true);
        editor.commit();
        // With accessibility on, that service guards again as soon as isFrozen is false.
        if (!AppLockUtils.isAccessibilityEnabled(context)) {
            Intent service = new Intent(context, MyAppLockService.class);
            // From a receiver the app may be in the background, where O+ only allows a service that
            // goes to the foreground (MyAppLockService does, through HelperService).
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
            context.sendBroadcast(new Intent(AppLockUtils.ACTION_REFRESH_LIST));
        }
    }
}
