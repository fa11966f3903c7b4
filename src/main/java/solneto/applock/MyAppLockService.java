/*
 * Runs in the background and every 500 ms checks which package is in the foreground, launching a
 * lock screen when that package is in the locked list and is not the home launcher. The locked
 * list is the static lockedPackages copy-on-write list: refreshLockedList reloads it from
 * AppLockManager, CommandReceiver broadcasts refresh it, remove single packages or shut the
 * service down, and an empty list also shuts it down. The lock screen is LockPatternActivity in
 * compare mode when isPattern is set, otherwise AppLockActivity. Reaching the home screen after a
 * lock reloads the list (unless immediately is false), so packages removed on unlock are locked
 * again. If destroyed without shutdown it broadcasts a restart action, and removing its task
 * schedules a restart one second later.
 */
package solneto.applock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import evsatec.applock.lockpattern.LockPatternActivity;
import evsatec.gallery.vault.ResetActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyAppLockService extends Service {
    /**
     * Captured once when the class loads and used to pick the usage-events path.
     */
    public static int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Replaced as a whole on every reload; volatile so the timer thread sees the newest list.
     */
    public static volatile List<String> lockedPackages;
    /**
     * Static flag set after a lock screen is launched; it is cleared when the home launcher is
     * next seen in front.
     */
    private static boolean lockLaunched;
    /**
     * Holds the package that triggered the most recent lock screen.
     */
    public static String pendingPackage;
    BroadcastReceiver commandReceiver;
    BroadcastReceiver newAppReceiver;
    /**
     * The default launcher package, never locked, whose appearance ends a lock session.
     */
    String homePackage;
    /**
     * Limits screen-off reloads to one per screen-off period.
     */
    private boolean listLoaded;
    private boolean helperStarted;
    ActivityManager activityManager;
    UsageStatsManager usageStatsManager;
    PowerManager powerManager;
    SharedPreferences prefs;
    boolean serviceStopped;
    Timer timer;
    TimerTask monitorTask;
    public boolean running = true;

    private class CommandReceiver extends BroadcastReceiver {
        private CommandReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            // Refresh reloads the whole list, stop shuts the service down, and unlock removes the
            // single package named in the packName extra.
            if (intent.getAction().equals(AppLockUtils.ACTION_REFRESH_LIST)) {
                MyAppLockService.this.refreshLockedList();
            } else if (intent.getAction().equals(AppLockUtils.ACTION_STOP_SERVICE)) {
                MyAppLockService.this.shutdown();
            } else if (intent.getAction().equals(AppLockUtils.ACTION_UNLOCK_PACKAGE)) {
                MyAppLockService.this.unlockPackage(intent.getStringExtra("packName"));
            }
        }
    }

    class MonitorTask extends TimerTask {
        MonitorTask() {
        }

        @TargetApi(20)
        @SuppressLint("NewApi")
        public void run() {
            if (AppLockUtils.isScreenOn(MyAppLockService.this.powerManager)) {
                // Cleared on every screen-on tick so that the next screen-off tick reloads the
                // list once.
                MyAppLockService.this.listLoaded = false;
                String currApp = "";
                try {
                    currApp = AppLockUtils.getForegroundPackage(MyAppLockService.this.usageStatsManager, MyAppLockService.this.getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If the foreground package cannot be determined, the tick is skipped.
                if (currApp == null) {
                    return;
                }
                if (MyAppLockService.lockLaunched && currApp.equals(MyAppLockService.this.homePackage)) {
                    // immediately defaults to true, restoring packages that unlockPackage removed.
                    if (MyAppLockService.this.prefs.getBoolean("immediately", true)) {
                        MyAppLockService.lockedPackages = new CopyOnWriteArrayList<String>(new AppLockManager(MyAppLockService.this.getApplicationContext()).getLockedPackages());
                    }
                    MyAppLockService.lockLaunched = false;
                }
                // The home launcher is never locked, even if it appears in the list.
                if (!currApp.equals(MyAppLockService.this.homePackage) && MyAppLockService.lockedPackages.contains(currApp)) {
                    Intent intent;
                    if (MyAppLockService.sdkVersion >= 23) {
                        long time = System.currentTimeMillis();
                        // Events from the last 10 seconds; the loop below leaves event holding the
                        // newest one.
                        UsageEvents usageEvents = MyAppLockService.this.usageStatsManager.queryEvents(time - 10000, time);
                        UsageEvents.Event event = new UsageEvents.Event();
                        Log.i("MyPackage", currApp + " abc " + MyAppLockService.this.homePackage);
                        // Keep only the most recent event
                        while (usageEvents.hasNextEvent()) {
                            usageEvents.getNextEvent(event);
                        }
                        // A lock screen starts only when the newest event is currApp moving to the
                        // foreground. For example, if the newest event in the window belongs to
                        // another package, the tick ends with no lock screen.
                        if (currApp.equals(event.getPackageName()) && event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            MyAppLockService.pendingPackage = currApp;
                            if (MyAppLockService.this.prefs.getBoolean("isPattern", false)) {
                                MyAppLockService.this.launchLockScreen(currApp);
                            } else {
                                intent = new Intent(MyAppLockService.this.getApplicationContext(), AppLockActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                MyAppLockService.this.getApplicationContext().startActivity(intent);
                            }
                            MyAppLockService.lockLaunched = true;
                        }
                        // On API 23 and above the tick always ends here, so the code below is
                        // reached only on older versions.
                        return;
                    }
                    // Before API 23, any tick that finds a locked package in front launches the
                    // lock screen.
                    MyAppLockService.pendingPackage = currApp;
                    if (MyAppLockService.this.prefs.getBoolean("isPattern", false)) {
                        MyAppLockService.this.launchLockScreen(currApp);
                    } else {
                        intent = new Intent(MyAppLockService.this.getApplicationContext(), AppLockActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MyAppLockService.this.getApplicationContext().startActivity(intent);
                    }
                    MyAppLockService.lockLaunched = true;
                }
            } else if (!MyAppLockService.this.listLoaded) {
                // Reached with the screen off; refreshLockedList sets listLoaded, so later
                // screen-off ticks skip this until the screen comes back on.
                MyAppLockService.this.refreshLockedList();
            }
        }
    }

    private void launchLockScreen(String lockedPackName) {
        Intent i = new Intent(getApplicationContext(), ResetActivity.class);
        i.putExtra("isFromReset", true);
        // The forgot-pattern link opens ResetActivity with isFromReset; FLAG_CANCEL_CURRENT
        // replaces any earlier PendingIntent with request code 12345.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 12345, i, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent dialogIntent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, getApplicationContext(), LockPatternActivity.class);
        // The compare screen receives the locked package, the stealthMode setting and an
        // isFromLock marker.
        dialogIntent.putExtra("packName", lockedPackName);
        dialogIntent.putExtra("isStealthMode", this.prefs.getBoolean("stealthMode", false));
        dialogIntent.putExtra("isFromLock", true);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        dialogIntent.putExtra(LockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN, pi);
        startActivity(dialogIntent);
    }

    private void unlockPackage(String packageName) {
        // The package stays unlocked only until the next reload of the list; a copy-on-write
        // removal leaves the timer thread's current iteration on the old snapshot.
        lockedPackages.remove(packageName);
    }

    private void startHelperService() {
        if (!this.helperStarted) {
            HelperService.start(this);
        }
    }

    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    public void onCreate() {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        this.powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (sdkVersion >= 21) {
            // UsageStatsManager exists from API 21; below that the field stays null.
            this.usageStatsManager = (UsageStatsManager) getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
        }
        startHelperService();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        // Resolves which activity answers the HOME intent to learn the launcher package.
        this.homePackage = getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        this.commandReceiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter(AppLockUtils.ACTION_REFRESH_LIST);
        filter.addAction(AppLockUtils.ACTION_STOP_SERVICE);
        filter.addAction(AppLockUtils.ACTION_UNLOCK_PACKAGE);
        // One receiver handles all three command actions.
        registerReceiver(this.commandReceiver, filter);
        this.newAppReceiver = new NewAppReceiver(false);
        registerReceiver(this.newAppReceiver, NewAppReceiver.filter());
        // Loads the list before the timer starts; an empty list shuts the service down at once.
        refreshLockedList();
        this.monitorTask = new MonitorTask();
        this.timer = new Timer();
        // First check after 500 ms, then every 500 ms on the timer's own thread.
        this.timer.schedule(this.monitorTask, 500, 500);
        super.onCreate();
    }

    public void onDestroy() {
        try {
            this.timer.cancel();
            this.monitorTask.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // serviceStopped is set only by shutdown, so any other destruction sends the restart
        // broadcast.
        if (!this.serviceStopped) {
            sendBroadcast(new Intent("evsatec.unstoppable.service"));
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @SuppressLint("NewApi")
    public void onTaskRemoved(Intent rootIntent) {
        try {
            Intent restartServiceIntent = new Intent(getApplicationContext(), getClass());
            restartServiceIntent.setPackage(getPackageName());
            // A one-shot alarm restarts this service 1000 ms after its task is removed from
            // recents.
            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            ((AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        } catch (Exception e) {
        }
        super.onTaskRemoved(rootIntent);
    }

    private void shutdown() {
        // Set first so that onDestroy, triggered by stopSelf, skips the restart broadcast.
        this.serviceStopped = true;
        unregisterReceiver(this.commandReceiver);
        unregisterReceiver(this.newAppReceiver);
        stopForeground(true);
        stopSelf();
    }

    public void refreshLockedList() {
        // Unlocks and new apps change the list on the main thread while the timer thread reads it
        lockedPackages = new CopyOnWriteArrayList<String>(new AppLockManager(getApplicationContext()).getLockedPackages());
        // Logs the number of locked packages.
        Log.i("My App ", "" + lockedPackages.size());
        // With nothing left to lock, the service stops itself.
        if (lockedPackages.size() == 0) {
            shutdown();
        }
        // Marks the list as loaded so the screen-off branch of MonitorTask does not reload it
        // again.
        this.listLoaded = true;
    }
}
