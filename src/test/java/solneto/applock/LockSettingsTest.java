/*
 * Robolectric tests for the app-lock settings screen check each row against the shared preferences
 * it writes, and against the lock screens and services that read them. Before each test isSetLock
 * is committed as true and ApplockSettingActivity is built, so rows that need an existing lock are
 * usable. Screens the settings start are built from their captured intents, and their results are
 * handed back through returnResult. Locking is checked by driving MyAppLockService by hand:
 * startGuarding stops its timer, and bringToFront records a foreground use and then runs one poll,
 * returning whatever lock screen that poll started.
 */
package solneto.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowActivity;

import evsatec.applock.lockpattern.LockPatternActivity;
import evsatec.gallery.vault.AlarmReciever;
import evsatec.gallery.vault.CoverActivity;
import evsatec.gallery.vault.CoverTrialActivity;
import evsatec.gallery.vault.R;

@RunWith(RobolectricTestRunner.class)
public class LockSettingsTest {

    private SharedPreferences prefs;
    /**
     * Kept so a test can take the same settings instance through pause, stop and restart.
     */
    private ActivityController<ApplockSettingActivity> controller;
    private ApplockSettingActivity settings;

    @Before
    public void openSettings() {
        // The default preferences are the store that the settings rows, lock screens, service and
        // alarm receiver all read in these tests.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Committed before setup so the screen already sees a lock when it is created.
        prefs.edit().putBoolean("isSetLock", true).commit();
        controller = Robolectric.buildActivity(ApplockSettingActivity.class).setup();
        settings = controller.get();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** Taps a row, then the item of the list dialog it opens. */
    private void choose(int row, int item) {
        settings.findViewById(row).performClick();
        // The row opens a list dialog, and the latest AlertDialog is taken to be that one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
    }

    /** Plays the started screen and hands its result back to the settings screen. */
    private void returnResult(Intent started, Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        // The screen's own result code and data are delivered as if the launch had returned
        // normally.
        shadowOf(settings).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void lockTypePasscodeThenPattern() {
        // Item 1 of the lock-type list chooses a passcode.
        choose(R.id.rl_LockType, 1);
        Intent passcode = shadowOf(settings).getNextStartedActivity();
        assertEquals(SetAppPwdActivity.class.getName(), passcode.getComponent().getClassName());
        SetAppPwdActivity keypad = Robolectric.buildActivity(SetAppPwdActivity.class, passcode).setup().get();
        // The same four digits are entered twice, once to set them and once to confirm, and are
        // stored once as the password.
        for (int key : new int[]{R.id.r2, R.id.r5, R.id.r8, R.id.r0, R.id.r2, R.id.r5, R.id.r8, R.id.r0}) {
            keypad.findViewById(key).performClick();
        }
        returnResult(passcode, keypad);
        assertEquals("2580", prefs.getString("password", null));
        // The default passed is true, so reading false proves isPattern was actually written.
        assertFalse(prefs.getBoolean("isPattern", true));
        assertEquals("Passcode", text(R.id.textView6));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llPasscode).getVisibility());

        choose(R.id.rl_LockType, 0);
        Intent create = shadowOf(settings).getNextStartedActivity();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
        LockPatternActivity pattern = Robolectric.buildActivity(LockPatternActivity.class, create).setup().get();
        // The same pattern is drawn twice, since creating one needs a matching confirmation before
        // the screen returns.
        pattern.onPatternDrawn("0125");
        pattern.onPatternDrawn("0125");
        returnResult(create, pattern);
        assertTrue(prefs.getBoolean("isPattern", false));
        assertEquals("Pattern", text(R.id.textView6));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llPattern).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.llPasscode).getVisibility());
    }

    @Test
    public void changePatternAsksForTheCurrentOneFirst() {
        prefs.edit().putBoolean("isPattern", true).putString("lockPattern", "0125").commit();
        settings.findViewById(R.id.rl_changePattern).performClick();
        Intent compare = shadowOf(settings).getNextStartedActivity();
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, compare.getAction());
        LockPatternActivity pattern = Robolectric.buildActivity(LockPatternActivity.class, compare).setup().get();
        // A wrong pattern leaves the compare screen open; only the stored one finishes it.
        pattern.onPatternDrawn("3456");
        assertFalse(pattern.isFinishing());
        pattern.onPatternDrawn("0125");
        returnResult(compare, pattern);
        // Only after a successful compare does the settings screen go on to start pattern
        // creation.
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN,
                shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void cancelledPasscodeKeepsThePattern() {
        prefs.edit().putBoolean("isPattern", true).commit();
        // Rebuilt so the screen is created with isPattern already true and its label starts at
        // Pattern.
        settings = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        choose(R.id.rl_LockType, 1);
        Intent passcode = shadowOf(settings).getNextStartedActivity();
        SetAppPwdActivity keypad = Robolectric.buildActivity(SetAppPwdActivity.class, passcode).setup().get();
        // Closing the keypad without a passcode must leave the stored lock type unchanged.
        keypad.findViewById(R.id.rClose).performClick();
        returnResult(passcode, keypad);
        assertTrue(prefs.getBoolean("isPattern", false));
        assertEquals("Pattern", text(R.id.textView6));
    }

    /**
     * Time of the latest fake foreground use; each bringToFront moves it 500 ms later so events
     * stay strictly ordered.
     */
    private long usedAt;

    /** The polling service with com.locked.app locked and com.home as the launcher; its timer stopped. */
    private MyAppLockService startGuarding() {
        Application app = RuntimeEnvironment.getApplication();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.home";
        launcher.activityInfo.name = "Home";
        launcher.isDefault = true;
        // Registers com.home as the default HOME activity, so resolving the HOME intent returns
        // it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
        // Locks com.locked.app through the same manager the app itself uses.
        new AppLockManager(app).setLocked("com.locked.app", 1);
        MyAppLockService service = Robolectric.buildService(MyAppLockService.class).create().get();
        // The timer is cancelled so polls run only when a test calls monitorTask.run, making each
        // check deterministic.
        service.timer.cancel();
        // Starting five seconds back keeps event times in the past; for example ten calls of 500
        // ms bring usedAt only up to the start time.
        usedAt = System.currentTimeMillis() - 5000;
        return service;
    }

    /** The package comes to the front and the service polls once; the lock screen it opens, or null. */
    private Intent bringToFront(MyAppLockService service, String pkg) {
        Application app = RuntimeEnvironment.getApplication();
        usedAt += 500;
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // A usage-stats entry and a MOVE_TO_FOREGROUND event at the same instant both show pkg as
        // the latest app in front.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(usedAt).setLastTimeStamp(usedAt + 60000)
                .setLastTimeUsed(usedAt).build());
        shadowOf(usage).addEvent(pkg, usedAt, UsageEvents.Event.MOVE_TO_FOREGROUND);
        service.monitorTask.run();
        // Robolectric returns null here when the poll started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent lockScreenForFrontApp() {
        return bringToFront(startGuarding(), "com.locked.app");
    }

    @Test
    public void freezeStopsGuardingUntilTheAlarmFires() {
        MyAppLockService service = startGuarding();
        // Item 2 of the freeze list, which the alarm check below shows to be three hours.
        choose(R.id.rlFreeze, 2);
        // Lets the work posted by the freeze run, including stopping the service.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        long threeHours = System.currentTimeMillis() + 3 * AlarmManager.INTERVAL_HOUR;
        // The one-minute tolerance covers time spent between scheduling the alarm and this line.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - threeHours) < 60000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReciever.class.getName(), fired.getComponent().getClassName());
        assertTrue(text(R.id.tvFreezeTime).startsWith("Disabled until "));
        assertTrue(prefs.getBoolean("isFrozen", false));
        assertFalse(prefs.getBoolean("startApplock", true));

        // Delivering the saved intent straight to AlarmReciever plays the alarm firing, which must
        // clear the freeze, turn startApplock on and start the service again.
        new AlarmReciever().onReceive(RuntimeEnvironment.getApplication(), fired);
        assertFalse(prefs.getBoolean("isFrozen", true));
        assertTrue(prefs.getBoolean("startApplock", false));
        assertEquals(MyAppLockService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void enableAppLockCancelsTheFreeze() {
        // Freezing with item 1 and then choosing item 0 re-enables the lock and must leave no
        // alarm scheduled.
        choose(R.id.rlFreeze, 1);
        choose(R.id.rlFreeze, 0);
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals("App Lock Enabled", text(R.id.tvFreezeTime));
        assertFalse(prefs.getBoolean("isFrozen", true));
        assertEquals(MyAppLockService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void rowsStoreWhatTheLockScreensRead() {
        // Item 1 of the relock list is the After screen turns off option, stored as immediately
        // false.
        choose(R.id.rlRelock, 1);
        assertFalse(prefs.getBoolean("immediately", true));
        assertEquals("After screen turns off", text(R.id.tvImmediately));
        // Each row flips one flag on a single click: sound ends off, while vibration,
        // lock-new-apps and stealth end on.
        settings.findViewById(R.id.rlSound).performClick();
        settings.findViewById(R.id.rlVib).performClick();
        settings.findViewById(R.id.rlLockNew).performClick();
        settings.findViewById(R.id.rl_stealth).performClick();
        assertFalse(prefs.getBoolean("sound_flag_app", true));
        assertTrue(prefs.getBoolean("vib_flag_app", false));
        assertTrue(prefs.getBoolean("instaLock", false));
        assertTrue(prefs.getBoolean("stealthMode", false));

        prefs.edit().putBoolean("isPattern", true).commit();
        // The pattern lock screen opened for a locked app must carry the stealth flag stored
        // above.
        Intent lock = lockScreenForFrontApp();
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, lock.getAction());
        assertTrue(lock.getBooleanExtra("isStealthMode", false));
    }

    private static void installed(String pkg) {
        // Robolectric queues the broadcast, and idling the main looper delivers it before the test
        // goes on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lockNewAppsLocksAPackageInstalledWhileGuarding() {
        MyAppLockService service = startGuarding();
        WindowChangeDetectingService access = Robolectric.buildService(WindowChangeDetectingService.class).create().get();
        // Connected by hand, since building the service only runs onCreate.
        access.onServiceConnected();
        installed("com.new.one");
        // With Lock new apps still off, a freshly installed package stays unlocked and the poll
        // starts nothing.
        assertEquals(null, bringToFront(service, "com.new.one"));

        settings.findViewById(R.id.rlLockNew).performClick();
        installed("com.new.two");
        assertTrue(new AppLockManager(settings).getLockedPackages().contains("com.new.two"));
        assertEquals(AppLockActivity.class.getName(), bringToFront(service, "com.new.two").getComponent().getClassName());
        // windowOf builds a window-change event for the package; a lock screen started from the
        // accessibility path is marked with fromAccess.
        access.onAccessibilityEvent(AppLockTest.windowOf("com.new.two"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getBooleanExtra("fromAccess", false));
    }

    /** Counts the touch sounds played (Robolectric's own window root plays none). */
    @Implements(value = ViewRootImpl.class, isInAndroidSdk = false)
    public static class CountingViewRoot extends ShadowViewRootImpl {
        /**
         * Static so touchSounds can reset and read the count across every activity it builds.
         */
        static int clicks;

        @Implementation
        public void playSoundEffect(int effect) {
            clicks++;
        }
    }

    /** Types two digits on the passcode lock screen and draws three dots on the pattern one. */
    private int touchSounds(MyAppLockService service) {
        CountingViewRoot.clicks = 0;
        // Each lock screen is built from the intent the poll started, and that screen depends on
        // isPattern at that moment.
        prefs.edit().putBoolean("isPattern", false).commit();
        AppLockTest.type(Robolectric.buildActivity(AppLockActivity.class, bringToFront(service, "com.locked.app")).setup().get(), "12");
        prefs.edit().putBoolean("isPattern", true).commit();
        AppLockTest.draw(Robolectric.buildActivity(LockPatternActivity.class, bringToFront(service, "com.locked.app")).setup().get(), 0, 1, 2);
        return CountingViewRoot.clicks;
    }

    @Test
    @Config(shadows = CountingViewRoot.class)
    public void soundRowSilencesTheLockScreens() {
        MyAppLockService service = startGuarding();
        // Two digit taps plus three pattern dots give 2 + 3 = 5 sounds.
        assertEquals(5, touchSounds(service));
        settings.findViewById(R.id.rlSound).performClick();
        // After the sound row is toggled, neither lock screen plays any.
        assertEquals(0, touchSounds(service));
    }

    @Test
    public void accessibilityRowOpensSettingsAndShowsTheState() {
        assertEquals("Turn on Accessibility Service", text(R.id.tvAccessibility));
        settings.findViewById(R.id.rlAccess).performClick();
        // The row first shows an explanation dialog, and its positive button leads to the system
        // accessibility settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        // Listing the service's component in ENABLED_ACCESSIBILITY_SERVICES makes it count as
        // turned on.
        Settings.Secure.putString(settings.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(settings, WindowChangeDetectingService.class).flattenToString());
        // Taking the screen through stop and restart makes it read the setting again, as when
        // returning from the system settings.
        controller.pause().stop().restart().start().resume();
        assertEquals("Enabled", text(R.id.tvAccessibility));
        assertTrue(prefs.getBoolean("isAccess", false));
        settings.findViewById(R.id.rlAccess).performClick();
        // Once the service is enabled, the row opens a different dialog, and its rlExit view also
        // leads to the system settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlExit).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void uninstallProtectionLocksThePackageInstaller() {
        settings.findViewById(R.id.rlUninstallProtection).performClick();
        assertTrue(prefs.getBoolean("uninstallProtection", false));
        AppLockManager locks = new AppLockManager(settings);
        // While protection is on, the package installer's package is in the locked set, and
        // toggling it off removes it again.
        assertTrue(locks.getLockedPackages().contains("com.google.android.packageinstaller"));
        settings.findViewById(R.id.rlUninstallProtection).performClick();
        assertFalse(locks.getLockedPackages().contains("com.google.android.packageinstaller"));
    }

    @Test
    public void uninstallProtectionIsRefusedWithoutALock() {
        prefs.edit().putBoolean("isSetLock", false).commit();
        settings = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        CompoundButton uninstall = (CompoundButton) settings.findViewById(R.id.uninstall_btn);
        settings.findViewById(R.id.rlUninstallProtection).performClick();
        // Both the row and its switch are tried; each must be refused, leaving protection off and
        // nothing locked.
        uninstall.performClick();
        assertEquals("Set Pattern or Passcode", ShadowToast.getTextOfLatestToast());
        assertFalse(uninstall.isChecked());
        assertFalse(prefs.getBoolean("uninstallProtection", false));
        assertTrue(new AppLockManager(settings).getLockedPackages().isEmpty());
    }

    private static void swipe(View view, float fromX, float toX) {
        // Down at fromX, then up at toX 100 ms later at the same height; only the horizontal
        // distance differs between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void fakeCoverIsSetBySwipingTheTrial() {
        settings.findViewById(R.id.rl_fakecover).performClick();
        Intent coverIntent = shadowOf(settings).getNextStartedActivity();
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, coverIntent).setup().get();
        cover.findViewById(R.id.flIcon1).performClick();
        Intent trialIntent = shadowOf(cover).getNextStartedActivity();
        CoverTrialActivity trial = Robolectric.buildActivity(CoverTrialActivity.class, trialIntent).setup().get();
        // A 90-pixel swipe is too short, while a 290-pixel one finishes the trial, so the
        // threshold lies between the two.
        swipe(trial.findViewById(R.id.button1), 10, 100);
        assertFalse(trial.isFinishing());
        swipe(trial.findViewById(R.id.button1), 10, 300);
        assertTrue(trial.isFinishing());
        // Handing the trial's result code to CoverActivity turns the fake cover on and shows its
        // tick.
        shadowOf(cover).receiveResult(trialIntent, shadowOf(trial).getResultCode(), null);
        assertTrue(prefs.getBoolean("isFakeCover", false));
        assertEquals(View.VISIBLE, cover.findViewById(R.id.ivTick1).getVisibility());

        // flIcon0 turns the fake cover off and hides the tick.
        cover.findViewById(R.id.flIcon0).performClick();
        assertFalse(prefs.getBoolean("isFakeCover", true));
        assertEquals(View.GONE, cover.findViewById(R.id.ivTick1).getVisibility());
    }

    @Test
    public void lockScreensShowTheCoverFirst() {
        AppLockActivity plain = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        // Without isFakeCover stored, the cover layer stays hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.lock_cover).getVisibility());

        prefs.edit().putBoolean("isFakeCover", true).commit();
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.lock_cover).getVisibility());
        swipe(lock.findViewById(R.id.lock_cover_ok), 10, 300);
        // The swipe only hides the cover and leaves the lock screen open for unlocking.
        assertEquals(View.GONE, lock.findViewById(R.id.lock_cover).getVisibility());
        assertFalse(lock.isFinishing());

        // isFromLock marks the pattern screen as opened to unlock an app. On it, the cover's OK
        // sends the user to the home screen and finishes the screen.
        Intent compare = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN).putExtra("isFromLock", true);
        LockPatternActivity pattern = Robolectric.buildActivity(LockPatternActivity.class, compare).setup().get();
        assertEquals(View.VISIBLE, pattern.findViewById(R.id.lock_cover).getVisibility());
        pattern.findViewById(R.id.lock_cover_ok).performClick();
        assertTrue(shadowOf(pattern).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(pattern.isFinishing());
    }

    @Test
    public void afterScreenOffRelocksOnlyWhenTheScreenTurnsOff() {
        choose(R.id.rlRelock, 1);
        MyAppLockService service = startGuarding();
        assertTrue(bringToFront(service, "com.locked.app") != null);
        // Unlocks the app through the pattern screen's helper; idling runs any work it posts.
        LockPatternActivity.unlock(service, "com.locked.app", false, false);
        shadowOf(Looper.getMainLooper()).idle();
        bringToFront(service, "com.home");
        // In this mode, leaving for the launcher and coming back does not lock the app again.
        assertEquals(null, bringToFront(service, "com.locked.app"));

        PowerManager power = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        // One poll while the screen is not interactive counts as the screen turning off, so the
        // next use of the locked app opens AppLockActivity again.
        shadowOf(power).setIsInteractive(false);
        service.monitorTask.run();
        shadowOf(power).setIsInteractive(true);
        assertEquals(AppLockActivity.class.getName(),
                bringToFront(service, "com.locked.app").getComponent().getClassName());
    }
}
