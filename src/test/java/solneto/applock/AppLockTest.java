/*
 * Robolectric tests drive the app lock from end to end: making a pattern or passcode, the app list
 * whose taps lock apps, the polling and accessibility services that open a lock screen when a
 * locked package reaches the front, unlocking, reset, the intruder photo, and the Wi-Fi and
 * Bluetooth locks. The screens and the tests share state through the default SharedPreferences,
 * which `prefs` reads and the code under test writes. Static helpers fake user input (`draw`,
 * `type`, `press`, `tap`) and system state (`installApp`, `registerHome`, `bringToFront`,
 * `systemSends`). The polling service is stepped by hand with `tick`, which only finds a lock once
 * `bringToFront` has put a locked package in front.
 */
package solneto.applock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.SpannedString;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import evsatec.applock.lockpattern.LockPatternActivity;
import evsatec.common.config.AppConfig;
import evsatec.gallery.vault.AppIntruderActivity;
import evsatec.gallery.vault.CalculatorActivity;
import evsatec.gallery.vault.MainActivity;
import evsatec.gallery.vault.R;
import evsatec.gallery.vault.ResetActivity;

import solneto.appinfo.AppItem;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * The default preferences of the test application, used to seed keys before a screen opens and
     * to check what the screens wrote; Robolectric gives each test a fresh application, so every
     * test starts from an empty store.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Fetched after the runner has created this test's application, so it is the same store
        // the activities and services read.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Draws a pattern on the 3x3 grid of the pattern screen: dots 0..8, row by row. */
    static void draw(Activity patternScreen, int... dots) {
        // Needs a grid that has been laid out: with a width of zero, every touch lands at the
        // origin and no dot is hit.
        View grid = patternScreen.findViewById(R.id.lock_pattern_view);
        // The grid is treated as a centred square of 3x3 cells sized by the shorter side, so a
        // non-square view still maps each dot to its cell centre.
        float cell = Math.min(grid.getWidth(), grid.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Dot d sits in column d % 3 and row d / 3. For example, on a 300x300 grid the cell is
            // 100, so dot 5 (column 2, row 1) is touched at x = 250, y = 150.
            float x = (grid.getWidth() - 3 * cell) / 2 + (dots[i] % 3 + 0.5f) * cell;
            float y = (grid.getHeight() - 3 * cell) / 2 + (dots[i] / 3 + 0.5f) * cell;
            // The first dot starts the gesture and the later dots extend it, so the screen sees
            // one continuous stroke through the dots in the given order.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            // The gesture ends at the last dot's position, which is what makes the screen judge
            // the pattern; a single-dot call sends DOWN followed at once by UP.
            if (i == dots.length - 1) {
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    @Test
    public void firstOpeningAsksForAPatternDrawnTwice() {
        // With no lock set yet, setting up the list makes it ask for the create-pattern screen for
        // a result.
        ListApplicationActivity list = Robolectric.buildActivity(ListApplicationActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, request.intent.getAction());

        LockPatternActivity create = Robolectric.buildActivity(LockPatternActivity.class, request.intent).setup().get();
        // The first drawing only records the pattern; the screen waits for the same pattern a
        // second time.
        draw(create, 0, 1, 2, 5);
        assertFalse(create.isFinishing());
        draw(create, 0, 1, 2, 5);
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The stored pattern is the drawn dot indices joined in order, so dots 0, 1, 2, 5 become
        // "0125".
        assertEquals("0125", prefs.getString("lockPattern", null));

        // The create screen's result is handed back to the list by hand, because separate
        // Robolectric activities are not linked to each other.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
        // The default is true, so this passes only if the list actually wrote false; elsewhere
        // false in this key means a lock already exists.
        assertFalse(prefs.getBoolean("passSet", true));
        assertTrue(prefs.getBoolean("isPattern", false));
        assertFalse(list.isFinishing());
    }

    @Test
    public void aShortOrUnmatchedPatternIsNotSaved() {
        Intent createIntent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, RuntimeEnvironment.getApplication(), LockPatternActivity.class);
        LockPatternActivity create = Robolectric.buildActivity(LockPatternActivity.class, createIntent).setup().get();
        TextView message = create.findViewById(R.id.lock_pattern_message);
        // Three dots get the too-short message, while the four dots drawn next are accepted as a
        // first drawing.
        draw(create, 0, 1, 2);
        assertEquals(create.getString(R.string.lock_pattern_too_short), message.getText().toString());
        draw(create, 0, 1, 2, 5);
        // The second drawing differs from the first one, which produces the mismatch message.
        draw(create, 0, 3, 6, 7);
        assertEquals(create.getString(R.string.lock_pattern_mismatch), message.getText().toString());
        // After a mismatch both drawings are asked for again
        draw(create, 0, 3, 6, 7);
        assertFalse(create.isFinishing());
        draw(create, 0, 3, 6, 7);
        assertTrue(create.isFinishing());
    }

    /** Makes a launchable app known to the package manager. */
    static void installApp(String packageName, String label) {
        // A launcher entry is built with a plain label so that the list can show a title without
        // reading any resources.
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        // Each call adds another match for the same launcher intent, so several installed apps
        // build up within one test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /** The list screen with a lock already set, its apps loaded and its rows laid out. */
    static ListApplicationActivity openList() {
        return openListController().get();
    }

    static ActivityController<ListApplicationActivity> openListController() {
        // Marking the lock as already set skips the create-pattern request that a first opening
        // makes.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("passSet", false).commit();
        // AsyncTask work runs inline on the calling thread, so the list's app loading finishes
        // during setup instead of on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });
        ActivityController<ListApplicationActivity> list = Robolectric.buildActivity(ListApplicationActivity.class).setup();
        // Running the paused main looper delivers the loading results and lays out the rows that
        // `tap` and `lockIcon` read.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    static void tap(ListApplicationActivity list, int position) {
        ListView listView = list.findViewById(R.id.listView1);
        // `getChildAt` counts from the first visible row, so using the position as the child index
        // assumes that the list is scrolled to the top and the row is on screen.
        listView.performItemClick(listView.getChildAt(position), position, position);
    }

    static int lockIcon(ListApplicationActivity list, int position) {
        ListView listView = list.findViewById(R.id.listView1);
        // Reports which drawable resource the row's icon came from, so a row can be checked
        // against `R.drawable.app_lock` or `R.drawable.app_unlock`.
        return shadowOf(((ImageView) listView.getChildAt(position).findViewById(R.id.applist_item_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theListShowsTheAppsAndATapLocksOrUnlocksThem() {
        installApp("com.example.zeta", "Zeta");
        installApp("com.example.alpha", "Alpha");
        installApp("com.example.mail", "Mail");
        // Zeta is locked before the list loads, which is why it is placed ahead of Alpha in the
        // order checked below.
        new AppLockManager(RuntimeEnvironment.getApplication()).setLocked("com.example.zeta", 1);
        ListApplicationActivity list = openList();
        assertEquals(View.GONE, list.findViewById(R.id.textView2).getVisibility());

        ListView listView = list.findViewById(R.id.listView1);
        String[] order = new String[listView.getCount()];
        for (int i = 0; i < order.length; i++) {
            order[i] = ((AppItem) listView.getItemAtPosition(i)).packageName;
        }
        // Headers, Wi-Fi, Bluetooth, then the locked app ahead of the others by title
        assertArrayEquals(new String[]{"", "com.wifi", "com.bt", "", "com.example.zeta", "com.example.alpha", "com.example.mail"}, order);
        // Headers take positions 0 and 3, so position 4 is Zeta and position 5 is Alpha, which the
        // taps below use.
        assertEquals(R.drawable.app_lock, lockIcon(list, 4));
        assertEquals(R.drawable.app_unlock, lockIcon(list, 5));

        // The first tap asks to bind the accessibility service
        tap(list, 5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("BIND ACCESSIBILITY SERVICE", shadowOf(dialog).getTitle());
        // Confirming the dialog opens the system accessibility settings, and that first tap leaves
        // Alpha unlocked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(list).getNextStartedActivity().getAction());
        assertTrue(prefs.getBoolean("firstitemclick", false));
        assertFalse(new AppLockManager(list).getLockedPackages().contains("com.example.alpha"));

        // Now that the dialog has been answered, each tap toggles a row: Alpha becomes locked,
        // Zeta is unlocked, and position 1 (the Wi-Fi row) sets `wifiLock` and adds "com.wifi" to
        // the locked packages.
        tap(list, 5);
        tap(list, 4);
        tap(list, 1);
        assertEquals(R.drawable.app_lock, lockIcon(list, 5));
        assertEquals(R.drawable.app_unlock, lockIcon(list, 4));
        assertTrue(prefs.getBoolean("wifiLock", false));
        ArrayList<String> locked = new AppLockManager(list).getLockedPackages();
        assertTrue(locked.contains("com.example.alpha"));
        assertTrue(locked.contains("com.wifi"));
        assertFalse(locked.contains("com.example.zeta"));
    }

    /**
     * The package registered as the home launcher; putting it in front counts as leaving any
     * locked app.
     */
    static final String HOME = "com.example.launcher";

    /** Puts a package in front the way the polling service reads it: usage stats and the newest event. */
    static void bringToFront(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        // The usage stats and a foreground event are both added because the service reads the
        // front app from usage data.
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        // The record covers the last second up to now, so it falls inside a daily query made at
        // any later moment.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        usage.addEvent(packageName, now, UsageEvents.Event.MOVE_TO_FOREGROUND);
        try {
            // The short pause makes the next call stamp a strictly later time, so its event is the
            // newest one instead of tying with this one.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // An interruption is turned into a test failure rather than ignored.
            throw new AssertionError(e);
        }
    }

    static void registerHome() {
        // Registers `HOME` as the answer to the home-category intent, so the service can tell the
        // launcher apart from other apps.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = HOME;
        home.activityInfo.name = HOME + ".Home";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    /** The polling service as the list's onPause starts it; its timer is stopped, ticks are run by hand. */
    static MyAppLockService startPolling() {
        registerHome();
        // Home is put in front before the service starts, so the first tick finds no locked app
        // and opens nothing.
        bringToFront(HOME);
        MyAppLockService service = Robolectric.buildService(MyAppLockService.class).create().get();
        // Stopping the timer keeps the real schedule from running the task concurrently, so only
        // `tick` advances the service and each test controls exactly when it checks.
        service.timer.cancel();
        return service;
    }

    /** One tick of the polling service; returns the lock screen it opened, or null. */
    static Intent tick(MyAppLockService service) {
        // One pass of the monitor task, run on the test thread.
        service.monitorTask.run();
        // Running the main looper lets any activity start that the task posted actually take
        // place.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes the started intent it returns, so the next tick reports only
        // activities started after this one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aLockedAppInFrontGetsThePatternScreenUntilTheRightPatternLetsItThrough() {
        // `firstitemclick` skips the accessibility dialog, and the stored pattern "0125" makes the
        // lock screen a pattern comparison.
        prefs.edit().putBoolean("firstitemclick", true).putBoolean("isPattern", true).putString("lockPattern", "0125").commit();
        installApp("com.example.mail", "Mail");
        ActivityController<ListApplicationActivity> list = openListController();
        // Position 4 is Mail, the only installed app, after the header, Wi-Fi, Bluetooth and
        // header rows.
        tap(list.get(), 4);
        // Pausing the list records `startApplock` and starts the polling service, as checked next.
        list.pause();
        assertTrue(prefs.getBoolean("startApplock", false));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyAppLockService.class.getName(), started.getComponent().getClassName());

        MyAppLockService service = startPolling();
        // The service has posted a foreground notification.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        assertEquals(null, tick(service));
        bringToFront("com.example.mail");
        Intent lock = tick(service);
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, lock.getAction());
        assertEquals("com.example.mail", lock.getStringExtra("packName"));

        LockPatternActivity screen = Robolectric.buildActivity(LockPatternActivity.class, lock).setup().get();
        // The right pattern finishes the lock screen.
        draw(screen, 0, 1, 2, 5);
        assertTrue(screen.isFinishing());
        // Work posted by the finishing screen is delivered before the next tick, so that tick sees
        // Mail as already let through.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, tick(service));

        // Going home re-locks it (pref "immediately" defaults to true)
        bringToFront(HOME);
        tick(service);
        bringToFront("com.example.mail");
        assertEquals("com.example.mail", tick(service).getStringExtra("packName"));
    }

    /** The polling service guarding one locked app, which is now in front. */
    static MyAppLockService guard(String packageName) {
        // The lock is set before the service starts, and the package is brought forward only after
        // `startPolling` has put home in front; in the reverse order, home would end up in front.
        new AppLockManager(RuntimeEnvironment.getApplication()).setLocked(packageName, 1);
        MyAppLockService service = startPolling();
        bringToFront(packageName);
        return service;
    }

    @Test
    public void aWrongPatternIsRefusedAndForgotOpensTheReset() {
        // `vib_flag_app` turns on vibration for a wrong drawing.
        prefs.edit().putBoolean("isPattern", true).putString("lockPattern", "0125").putBoolean("vib_flag_app", true).commit();
        Intent lock = tick(guard("com.example.mail"));
        LockPatternActivity screen = Robolectric.buildActivity(LockPatternActivity.class, lock).setup().get();
        // These dots differ from the stored "0125" only in the last dot.
        draw(screen, 0, 1, 2, 4);
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.lock_pattern_wrong), ((TextView) screen.findViewById(R.id.lock_pattern_message)).getText().toString());
        assertTrue(shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // No broadcast was sent, so nothing was unlocked by the wrong drawing.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());

        screen.findViewById(R.id.lock_pattern_forgot).performClick();
        Intent reset = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ResetActivity.class.getName(), reset.getComponent().getClassName());
        assertTrue(reset.getBooleanExtra("isFromReset", false));
    }

    static void type(Activity passcodeScreen, String digits) {
        for (char digit : digits.toCharArray()) {
            // Each digit key under the screen's root is found by a tag equal to the digit
            // character, so any character without such a key fails with a null view.
            passcodeScreen.findViewById(R.id.app_lock_root).findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    @Test
    public void thePasscodeScreenLetsTheAppInFrontThroughOnlyWithThePasscode() {
        // No `isPattern` is set, so the tick opens the passcode screen instead of the pattern
        // screen.
        prefs.edit().putString("password", "2580").commit();
        MyAppLockService service = guard("com.example.mail");
        Intent lock = tick(service);
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());

        AppLockActivity screen = Robolectric.buildActivity(AppLockActivity.class, lock).setup().get();
        // A wrong four-digit entry leaves the screen open and shows the wrong-passcode message.
        type(screen, "2581");
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.lock_passcode_wrong), ((TextView) screen.findViewById(R.id.app_lock_message)).getText().toString());
        type(screen, "2580");
        assertTrue(screen.isFinishing());
        // The right passcode announces the unlock with a broadcast that names the package, and the
        // later tick opens nothing for it.
        Intent unlock = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(AppLockUtils.ACTION_UNLOCK_PACKAGE, unlock.getAction());
        assertEquals("com.example.mail", unlock.getStringExtra("packName"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, tick(service));
    }

    @Test
    public void forgotOnThePasscodeScreenSetsANewPasscodeThatUnlocks() {
        // The stored answer is "Rex", and the reset screen is given "rex" below and still lets the
        // user through.
        prefs.edit().putString("password", "8192").putString("seq_answer", "Rex").commit();
        Application app = RuntimeEnvironment.getApplication();
        AppLockActivity screen = Robolectric.buildActivity(AppLockActivity.class, tick(guard("com.example.mail"))).setup().get();
        screen.findViewById(R.id.app_lock_forgot).performClick();
        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) reset.findViewById(R.id.et_ans)).setText("rex");
        reset.findViewById(R.id.btn_ok).performClick();
        Intent newPasscode = shadowOf(app).getNextStartedActivity();
        assertEquals(SetAppPwdActivity.class.getName(), newPasscode.getComponent().getClassName());
        SetAppPwdActivity set = Robolectric.buildActivity(SetAppPwdActivity.class, newPasscode).setup().get();
        // The same four digits are entered twice, so the new passcode is set.
        press(set, "4682");
        press(set, "4682");
        // The lock screen was created before the change, yet it now rejects the old passcode and
        // accepts the new one, so it checks against the stored value at entry time.
        type(screen, "8192");
        assertFalse(screen.isFinishing());
        type(screen, "4682");
        assertTrue(screen.isFinishing());
        assertEquals("com.example.mail", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("packName"));
    }

    @Test
    public void aWrongPasscodeWithTheCameraTakesAnIntruderPhotoTheVaultShows() {
        // `mpass` holds the vault code that the calculator key presses below have to match.
        prefs.edit().putString("password", "2580").putBoolean("AppIntro", true).putBoolean("isFirstTime", false)
                .putString("mpass", "1357").putBoolean("showHinttNew", false).commit();
        Application app = RuntimeEnvironment.getApplication();
        // A front-facing camera is registered at index 0 for the intruder photo.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        File photos = new File(AppConfig.lockPath, "IntruderSelfie");
        AppLockActivity screen = Robolectric.buildActivity(AppLockActivity.class, tick(guard("com.example.mail"))).setup().get();
        // Without the camera permission, a wrong entry leaves no photo folder behind.
        type(screen, "1111");
        assertFalse(photos.exists());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted, the next wrong entry saves exactly one file and sets
        // `isNew`.
        type(screen, "1111");
        assertEquals(1, photos.list().length);
        assertTrue(prefs.getBoolean("isNew", false));

        for (int id : new int[]{R.id.char1, R.id.char3, R.id.char5, R.id.char7}) {
            calc.findViewById(id).performClick();
        }
        // The calculator opens the vault, and with `isNew` set the vault goes straight on to the
        // intruder screen, whose grid holds that one photo.
        Robolectric.buildActivity(MainActivity.class, shadowOf(calc).getNextStartedActivity()).setup();
        Intent intruder = shadowOf(app).getNextStartedActivity();
        assertEquals(AppIntruderActivity.class.getName(), intruder.getComponent().getClassName());
        AppIntruderActivity shown = Robolectric.buildActivity(AppIntruderActivity.class, intruder).setup().get();
        assertEquals(1, ((GridView) shown.findViewById(R.id.gridIntruder)).getAdapter().getCount());
    }

    @Test
    public void withoutImmediatelyOnlyTheScreenTurningOffLocksAgain() {
        // With `immediately` off, leaving the app no longer re-locks it.
        prefs.edit().putString("password", "2580").putBoolean("immediately", false).commit();
        MyAppLockService service = guard("com.example.mail");
        assertTrue(tick(service) != null);
        // The unlock broadcast is sent directly, as a lock screen would send it, in place of
        // typing the passcode.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppLockUtils.ACTION_UNLOCK_PACKAGE).putExtra("packName", "com.example.mail"));
        shadowOf(Looper.getMainLooper()).idle();
        bringToFront(HOME);
        tick(service);
        bringToFront("com.example.mail");
        // Going home and coming back opens no lock screen.
        assertEquals(null, tick(service));

        ShadowPowerManager power = shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE));
        // One tick while the screen is off is enough; after the screen turns back on, the same app
        // is locked again.
        power.setIsInteractive(false);
        tick(service);
        power.setIsInteractive(true);
        bringToFront("com.example.mail");
        assertEquals(AppLockActivity.class.getName(), tick(service).getComponent().getClassName());
    }

    @Test
    public void theAccessibilityServiceLocksAnAppOnceUntilHome() {
        prefs.edit().putString("password", "2580").commit();
        new AppLockManager(RuntimeEnvironment.getApplication()).setLocked("com.example.mail", 1);
        registerHome();
        // Only the accessibility service is exercised here; no polling service is running.
        WindowChangeDetectingService service = Robolectric.buildService(WindowChangeDetectingService.class).create().get();
        // `create()` does not connect an accessibility service, so the connection is done by hand.
        service.onServiceConnected();
        Application app = RuntimeEnvironment.getApplication();

        service.onAccessibilityEvent(windowOf(null));
        service.onAccessibilityEvent(windowOf("com.example.mail"));
        Intent lock = shadowOf(app).getNextStartedActivity();
        // Lock screens opened by this service carry `fromAccess`.
        assertTrue(lock.getBooleanExtra("fromAccess", false));
        AppLockActivity screen = Robolectric.buildActivity(AppLockActivity.class, lock).setup().get();
        type(screen, "2580");
        assertTrue(screen.isFinishing());
        assertEquals("com.example.mail", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("packName"));

        // After the unlock, another window of the same app opens nothing.
        service.onAccessibilityEvent(windowOf("com.example.mail"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // A home window resets the unlock, so the next Mail window is locked again.
        service.onAccessibilityEvent(windowOf(HOME));
        service.onAccessibilityEvent(windowOf("com.example.mail"));
        assertEquals(AppLockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStyledAppLabelGivesItsText() {
        ActivityInfo info = new ActivityInfo();
        info.packageName = "com.example.mail";
        // A styled label must come back as its plain text from `getTitle`.
        info.nonLocalizedLabel = new SpannedString("Mail");
        assertEquals("Mail", new AppItem(null, info, 0).getTitle(RuntimeEnvironment.getApplication().getPackageManager()));
    }

    static AccessibilityEvent windowOf(String packageName) {
        // A window-state event carrying only a package name, which is all that these service tests
        // set.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        return event;
    }

    /**
     * Indexed by digit value: `digit - '0'` maps '4' to `KEYS[4]`, that is `R.id.r4`, and any
     * non-digit character goes out of bounds.
     */
    static final int[] KEYS = {R.id.r0, R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.r5, R.id.r6, R.id.r7, R.id.r8, R.id.r9};

    static void press(SetAppPwdActivity screen, String digits) {
        for (char digit : digits.toCharArray()) {
            screen.findViewById(KEYS[digit - '0']).performClick();
        }
    }

    /** The passcode screen as the settings' change-passcode row opens it. */
    static SetAppPwdActivity openChangePasscode(ActivityController<ApplockSettingActivity> settings) {
        // Builds the passcode screen from the exact intent that the settings row started.
        return Robolectric.buildActivity(SetAppPwdActivity.class, clickChangePasscode(settings)).setup().get();
    }

    static Intent clickChangePasscode(ActivityController<ApplockSettingActivity> settings) {
        // The row starts the passcode screen for a result; the request intent is returned so a
        // caller can also feed a result back to settings.
        settings.get().findViewById(R.id.rl_changePassword).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings.get()).getNextStartedActivityForResult();
        assertEquals(SetAppPwdActivity.class.getName(), request.intent.getComponent().getClassName());
        return request.intent;
    }

    @Test
    public void changePasscodeSetsTheFourDigitsTypedTwice() {
        prefs.edit().putString("password", "1111").commit();
        ActivityController<ApplockSettingActivity> settings = Robolectric.buildActivity(ApplockSettingActivity.class).setup();
        SetAppPwdActivity screen = openChangePasscode(settings);
        press(screen, "4682");
        // After the first entry the screen asks for confirmation, and the stored passcode stays
        // unchanged until the two entries match.
        assertEquals("Confirm Passcode", ((TextView) screen.findViewById(R.id.lock_textView1)).getText().toString());
        assertEquals("1111", prefs.getString("password", null));
        press(screen, "4682");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result carries the new passcode under "pass", and the same value is saved under
        // "password".
        assertEquals("4682", shadowOf(screen).getResultIntent().getStringExtra("pass"));
        assertEquals("4682", prefs.getString("password", null));
    }

    @Test
    public void aMismatchedConfirmationShakesAndKeepsTheFirstEntry() {
        ActivityController<ApplockSettingActivity> settings = Robolectric.buildActivity(ApplockSettingActivity.class).setup();
        SetAppPwdActivity screen = openChangePasscode(settings);
        press(screen, "4682");
        // The confirmation swaps two digits of the first entry.
        press(screen, "4628");
        TextView message = screen.findViewById(R.id.lock_textView1);
        assertEquals("Wrong Match", message.getText().toString());
        assertEquals(Color.RED, message.getCurrentTextColor());
        // A mismatch shakes the dot row, turns the message red and vibrates for 100 ms.
        assertTrue(screen.findViewById(R.id.ll_dots).getAnimation() != null);
        assertEquals(100, shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertFalse(screen.isFinishing());
        assertEquals(null, prefs.getString("password", null));
        // The first entry is kept, so this third entry confirms it and saves "4682".
        press(screen, "4682");
        assertEquals("4682", prefs.getString("password", null));
    }

    @Test
    public void closingThePasscodeScreenChangesNothing() {
        prefs.edit().putString("password", "1111").commit();
        ActivityController<ApplockSettingActivity> settings = Robolectric.buildActivity(ApplockSettingActivity.class).setup();
        Intent request = clickChangePasscode(settings);
        SetAppPwdActivity screen = Robolectric.buildActivity(SetAppPwdActivity.class, request).setup().get();
        // Closing after a partial entry cancels the screen; settings then shows the toast, and the
        // stored passcode stays the same.
        press(screen, "46");
        screen.findViewById(R.id.rClose).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        shadowOf(settings.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Password did not changed ", ShadowToast.getTextOfLatestToast());
        assertEquals("1111", prefs.getString("password", null));
    }

    /** What the system broadcasts when the radio changes state; the manifest receiver gets it. */
    static void systemSends(Intent stateChange) {
        // Sent as the platform's own state broadcast, so the manifest-registered receiver handles
        // it.
        RuntimeEnvironment.getApplication().sendBroadcast(stateChange);
        shadowOf(Looper.getMainLooper()).idle();
        // The clock is moved ahead by a second so that any work the receiver posted with a shorter
        // delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Intent wifiState(int state) {
        // Built with the state extra that the Wi-Fi state broadcast carries.
        return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state);
    }

    static Intent bluetoothState(int state) {
        // Built with the state extra that the Bluetooth state broadcast carries.
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }

    @Test
    public void lockedWifiTurnedOnIsTurnedOffUntilThePasscodeTurnsItBackOn() {
        prefs.edit().putBoolean("wifiLock", true).putString("password", "2580").commit();
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        systemSends(wifiState(WifiManager.WIFI_STATE_ENABLED));
        // With `wifiLock` set, the receiver turns Wi-Fi straight back off and opens the passcode
        // screen marked with `wifiLock`.
        assertFalse(wifi.isWifiEnabled());
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("wifiLock", false));

        AppLockActivity screen = Robolectric.buildActivity(AppLockActivity.class, lock).setup().get();
        type(screen, "2580");
        // The right passcode turns Wi-Fi back on.
        assertTrue(wifi.isWifiEnabled());
        // The system then reports Wi-Fi on: it is not locked again
        systemSends(wifiState(WifiManager.WIFI_STATE_ENABLED));
        assertTrue(wifi.isWifiEnabled());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // Once turned off, it is locked again
        wifi.setWifiEnabled(false);
        systemSends(wifiState(WifiManager.WIFI_STATE_DISABLED));
        wifi.setWifiEnabled(true);
        systemSends(wifiState(WifiManager.WIFI_STATE_ENABLED));
        assertFalse(wifi.isWifiEnabled());
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("wifiLock", false));
    }

    @Test
    public void withoutTheLocksWifiAndBluetoothAreLeftAlone() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Neither `wifiLock` nor `btLock` is set, so both radios stay on and no screen opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        systemSends(wifiState(WifiManager.WIFI_STATE_ENABLED));
        systemSends(bluetoothState(BluetoothAdapter.STATE_TURNING_ON));
        assertTrue(wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lockedBluetoothTurningOnIsTurnedOffUntilThePatternTurnsItBackOn() {
        prefs.edit().putBoolean("btLock", true).putBoolean("isPattern", true).putString("lockPattern", "0125").commit();
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The turning-on state alone is enough for the receiver to act.
        systemSends(bluetoothState(BluetoothAdapter.STATE_TURNING_ON));
        // With `btLock` and a pattern set, Bluetooth is turned off and the pattern screen opens
        // marked with `btLock`.
        assertFalse(adapter.isEnabled());
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, lock.getAction());
        assertTrue(lock.getBooleanExtra("btLock", false));

        LockPatternActivity screen = Robolectric.buildActivity(LockPatternActivity.class, lock).setup().get();
        draw(screen, 0, 1, 2, 5);
        // The right pattern turns Bluetooth back on.
        assertTrue(adapter.isEnabled());
        // Still turning on a second later: no second lock screen
        shadowOf(adapter).setEnabled(false);
        systemSends(bluetoothState(BluetoothAdapter.STATE_TURNING_ON));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancellingThePatternClosesTheList() {
        ListApplicationActivity list = Robolectric.buildActivity(ListApplicationActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        LockPatternActivity create = Robolectric.buildActivity(LockPatternActivity.class, request.intent).setup().get();
        // Backing out of the create screen returns a cancelled result.
        create.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(create).getResultCode());

        shadowOf(list).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Without a pattern, the list shows this toast and closes itself.
        assertEquals("Must Create a pattern for your app lock", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
        // The default is true, so this passes whether the key was left unset or written as true,
        // that is, whenever no lock was recorded.
        assertTrue(prefs.getBoolean("passSet", true));
    }
}
