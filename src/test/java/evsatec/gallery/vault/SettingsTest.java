/*
 * Drives the settings screen and the screens it opens under Robolectric, checking through the
 * default shared preferences that each row, switch and dialog stores the expected value and that
 * other screens then act on it. Each test builds a fresh SettingActivity with openSettings, clicks
 * through tap, which drains the main looper so posted work, dialogs and toasts settle, and reads
 * started intents off the activity shadow. Preferences are the shared state: tests seed them
 * before building a screen and assert on them after a click. Sensor and package helpers add an
 * accelerometer, send a face-down reading and read launcher-alias enablement, so the face-down and
 * icon features can be exercised end to end.
 */
package evsatec.gallery.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.app.admin.DevicePolicyManager;
import org.robolectric.shadows.ShadowBuild;
import evsatec.deviceadmin.MyAdmin;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import solneto.applock.ApplockSettingActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Default preference store of the test application; assertions read it here because the
     * screens under test write their settings into this same store.
     */
    private SharedPreferences prefs;

    @Before
    public void vaultOpen() {
        // Taken before each test, from the application Robolectric builds for that test.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private SettingActivity openSettings() {
        // setup() runs the full create, start, resume and visible sequence, so the returned screen
        // has its views inflated and click listeners attached before any tap.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static void tap(Activity activity, int id) {
        // The main looper is paused in Robolectric, so without the idle below, work the click
        // handler posts would not have run when the caller asserts.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String next(Activity activity) {
        // Each call consumes one recorded intent, so calls must follow the clicks in the same
        // order; if nothing was started the shadow returns null and getComponent throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        // Only valid for ids that resolve to a TextView; any other view type fails the cast.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void addAccelerometer() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Tests rebuild the settings screen after calling this, since a screen built before the
        // sensor existed keeps refusing the face-down switch.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private static void layFaceDown() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sm);
        // Sends one accelerometer event with z at -9.8, gravity pointing out of the back of the
        // screen, meaning the device lies screen down; it reaches only listeners registered at
        // that moment, and addAccelerometer must run first or getDefaultSensor returns null.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0f, 0f, -9.8f}).build());
    }

    // Rows that open screens
    @Test
    public void rowsOpenTheirScreens() {
        SettingActivity settings = openSettings();
        tap(settings, R.id.rl_changePassword);
        // Taps are asserted in click order, each start read before the next tap so the queue of
        // started intents stays aligned.
        Intent change = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChangePasscodeActivity.class.getName(), change.getComponent().getClassName());
        // The fallback of true means this passes only if the row explicitly puts isForgot as
        // false.
        assertFalse(change.getBooleanExtra("isForgot", true));
        tap(settings, R.id.rl_intruder);
        assertEquals(AppIntruderActivity.class.getName(), next(settings));
        // Read after the intruder screen was started: the new-intruder badge is hidden.
        assertEquals(android.view.View.GONE, settings.findViewById(R.id.tvNewIntruder).getVisibility());
        tap(settings, R.id.btnApplocksettings);
        assertEquals(ApplockSettingActivity.class.getName(), next(settings));
        tap(settings, R.id.rl_rateApp);
        // The rate row starts a view intent whose URI ends in id= followed by this app's package
        // name.
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().endsWith("id=" + settings.getPackageName()));
        tap(settings, R.id.rlHint);
        // The hint row shows a dialog instead of starting a screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void questionAndEmailRowsShowTheNewValuesOnReturn() {
        SettingActivity settings = openSettings();
        tap(settings, R.id.ll_que);
        ShadowActivity.IntentForResult question = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(StartSetPasswordActivity.class.getName(), question.intent.getComponent().getClassName());
        // The question screen is started for a result and told it came from settings through the
        // fromSetting extra.
        assertTrue(question.intent.getBooleanExtra("fromSetting", false));
        // Preferences are written before the result arrives because the settings screen re-reads
        // them when the result comes back, as the two text checks below show.
        prefs.edit().putString("seq_question", "First pet?").putString("seq_answer", "rex").commit();
        shadowOf(settings).receiveResult(question.intent, Activity.RESULT_OK, null);
        assertEquals("First pet?", text(settings, R.id.tvQue));
        assertEquals("rex", text(settings, R.id.tvAns));

        tap(settings, R.id.rl_recovery);
        ShadowActivity.IntentForResult email = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(SetEmailActivity.class.getName(), email.intent.getComponent().getClassName());
        prefs.edit().putString("regEmail", "me@example.com").commit();
        // A cancelled result must leave the e-mail label untouched; only RESULT_OK makes the
        // screen reload regEmail.
        shadowOf(settings).receiveResult(email.intent, Activity.RESULT_CANCELED, null);
        assertFalse(text(settings, R.id.textView5).equals("me@example.com"));
        shadowOf(settings).receiveResult(email.intent, Activity.RESULT_OK, null);
        assertEquals("me@example.com", text(settings, R.id.textView5));
    }

    // Switches
    @Test
    public void needEqualSwitchMakesTheCalculatorWaitForEquals() {
        SettingActivity settings = openSettings();
        tap(settings, R.id.rlEqual);
        assertTrue(prefs.getBoolean("needEqual", false));
        // Turning the switch on both saves needEqual as true and shows this reminder toast.
        assertEquals("Remember to press = button after enter correct password into calculator", ShadowToast.getTextOfLatestToast());
        // AppIntro true and isFirstTime false let the calculator skip its first-run flow, and
        // mpass is the code the vault opens with.
        prefs.edit().putBoolean("AppIntro", true).putBoolean("isFirstTime", false).putString("mpass", "1357").commit();
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        for (int id : new int[]{R.id.char1, R.id.char3, R.id.char5, R.id.char7}) calc.findViewById(id).performClick();
        // With needEqual on, entering the keys alone starts nothing.
        assertEquals(null, shadowOf(calc).getNextStartedActivity());
        calc.findViewById(R.id.equal_btn).performClick();
        // Only after the equals button does the calculator open MainActivity.
        assertEquals(MainActivity.class.getName(), next(calc));
    }

    @Test
    public void nightModeSwitchShowsTheOverlayOnVaultScreens() {
        SettingActivity settings = openSettings();
        tap(settings, R.id.rlNightMode);
        assertTrue(prefs.getBoolean("isNightMode", false));
        // A vault screen built after the change shows the overlay, so each screen reads
        // isNightMode when it is created; that is why a new screen is built after each toggle.
        HideAppIconActivity hide = Robolectric.buildActivity(HideAppIconActivity.class).setup().get();
        assertEquals(android.view.View.VISIBLE, hide.findViewById(R.id.viewNightMode).getVisibility());
        tap(settings, R.id.rlNightMode);
        assertFalse(prefs.getBoolean("isNightMode", true));
        UninstallProtectionActivity uninstall = Robolectric.buildActivity(UninstallProtectionActivity.class).setup().get();
        // The second tap turned the mode off, and a screen built afterwards hides the overlay.
        assertEquals(android.view.View.GONE, uninstall.findViewById(R.id.viewNightMode).getVisibility());
    }

    @Test
    public void fingerprintSwitchIsRefusedWithoutHardwareOrEnrolledFinger() {
        SettingActivity settings = openSettings();
        // With no fingerprint hardware the switch itself is disabled, but tapping its row still
        // answers with a toast.
        assertFalse(settings.findViewById(R.id.finger_btn).isEnabled());
        tap(settings, R.id.rlFingerMode);
        assertEquals("Suitable FingerPrint hardware not detected in your phone", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("isFinger", false));

        android.hardware.fingerprint.FingerprintManager fm = (android.hardware.fingerprint.FingerprintManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE);
        ((ShadowFingerprintManager) Shadow.extract(fm)).setIsHardwareDetected(true);
        settings = openSettings();
        tap(settings, R.id.rlFingerMode);
        // Hardware present but no enrolled fingerprint gives a different refusal and still stores
        // nothing.
        assertEquals("Please set atLeast one fingerprint on your phone", ShadowToast.getTextOfLatestToast());

        ((ShadowFingerprintManager) Shadow.extract(fm)).setDefaultFingerprints(1);
        shadowOf((android.app.KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        settings = openSettings();
        tap(settings, R.id.rlFingerMode);
        // With a fingerprint enrolled and a secure keyguard, the tap is accepted and isFinger is
        // saved.
        assertTrue(prefs.getBoolean("isFinger", false));
    }

    @Test
    public void faceDownSwitchIsRefusedWithoutAccelerometer() {
        SettingActivity settings = openSettings();
        tap(settings, R.id.rlFaceDown);
        assertEquals("Accelerometer sensor is not preset to avail this function.", ShadowToast.getTextOfLatestToast());
        // A refused tap leaves the switch unchecked as well as the preference false.
        assertFalse(((SwitchCompat) settings.findViewById(R.id.face_btn)).isChecked());
        assertFalse(prefs.getBoolean("faceDown", false));
        addAccelerometer();
        settings = openSettings();
        tap(settings, R.id.rlFaceDown);
        // After the sensor is registered and the screen rebuilt, the same tap stores faceDown as
        // true.
        assertTrue(prefs.getBoolean("faceDown", false));
    }

    // Slideshow interval
    @Test
    public void intervalDialogStoresSecondsAndShowsTheChoice() {
        SettingActivity settings = openSettings();
        // With no interval stored the row shows the 2 second default.
        assertEquals("2 sec", text(settings, R.id.tvIntervalTime));
        tap(settings, R.id.rl_interval);
        // Item 6 of the list maps to 60 seconds, which is stored in seconds and then shown as
        // minutes: 60 becomes 1 min.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        assertEquals(60, prefs.getInt("interval", 0));
        assertEquals("1 min", text(settings, R.id.tvIntervalTime));
    }

    // Face-down action
    private static AlertDialog chooseAction(SettingActivity settings, int which) {
        // Turns the face-down action dialog on and clicks the given item; in these tests item 0 is
        // close app, 1 opens an app and 2 a website, as the stored selectedPos values confirm.
        tap(settings, R.id.rlFaceDownAction);
        AlertDialog radio = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(radio).clickOnItem(which);
        // Idled again because picking an item opens a follow-up dialog for the app and website
        // choices.
        shadowOf(Looper.getMainLooper()).idle();
        // The radio dialog is returned so a caller can inspect it after its follow-up dialog
        // appears.
        return radio;
    }

    @Test
    public void faceDownOpensTheChosenApp() {
        addAccelerometer();
        // A package with no launcher activity is installed so the picker has an entry it must
        // leave out; only this app remains, which is why the list count below is 1.
        PackageInfo service = new PackageInfo();
        service.packageName = "com.example.nolauncher";
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = service.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(service);
        SettingActivity settings = openSettings();
        // A label given as styled text, not a String, is picked all the same.
        shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(settings.getPackageName())
                .applicationInfo.nonLocalizedLabel = new android.text.SpannableString("Calculator");
        // Face-down must be on before choosing an action, since the action dialog is reached from
        // the enabled feature.
        tap(settings, R.id.rlFaceDown);
        chooseAction(settings, 1);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView apps = (ListView) picker.findViewById(R.id.lvApp);
        // A ListView in Robolectric has no child views until populateItems, and getChildAt(0)
        // below needs one.
        shadowOf(apps).populateItems();
        assertEquals(1, apps.getCount());
        CharSequence label = settings.getApplicationInfo().loadLabel(settings.getPackageManager());
        assertEquals(label.toString(), ((TextView) apps.getChildAt(0).findViewById(R.id.app_picker_name)).getText().toString());
        shadowOf(apps).performItemClick(0);
        // Clicking the only entry stores its package, position 1 as the chosen action, and shows
        // the app name at the end of the action row.
        assertEquals(settings.getPackageName(), prefs.getString("Package_Name", null));
        assertEquals(1, prefs.getInt("selectedPos", 0));
        assertTrue(text(settings, R.id.tvFDAction).endsWith(prefs.getString("app_name", "?")));

        layFaceDown();
        // The launch is read from the application shadow rather than the settings screen, and its
        // component must belong to the chosen package.
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(settings.getPackageName(), launched.getComponent().getPackageName());
    }

    @Test
    public void websiteActionRefusesAnInvalidUrlAndOpensAValidOne() {
        addAccelerometer();
        SettingActivity settings = openSettings();
        tap(settings, R.id.rlFaceDown);
        chooseAction(settings, 2);
        AlertDialog website = ShadowAlertDialog.getLatestAlertDialog();
        // The website dialog's custom view is the EditText itself, so the cast gives the address
        // field.
        EditText url = (EditText) shadowOf(website).getView();
        url.setText("not a url");
        website.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("INVALID URL", ShadowToast.getTextOfLatestToast());
        // An invalid address only shows a toast: the dialog stays open and URL_Name stays unset.
        assertTrue(website.isShowing());
        assertEquals(null, prefs.getString("URL_Name", null));
        url.setText("example.com");
        website.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("http://example.com", prefs.getString("URL_Name", null));
        assertEquals(2, prefs.getInt("selectedPos", 0));

        layFaceDown();
        // Face-down then starts a view intent whose data is exactly the stored address.
        assertEquals("http://example.com", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void faceDownToAnAddressNoAppCanViewOpensNothing() {
        addAccelerometer();
        // With checkActivities on, starting an intent no activity resolves throws, so this test
        // passes only if the face-down handler copes with that.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The settings are seeded directly, without the settings screen, for a HideAppIconActivity
        // built afterwards.
        prefs.edit().putBoolean("faceDown", true).putInt("selectedPos", 2).putString("URL_Name", "http://example.com").commit();
        HideAppIconActivity hide = Robolectric.buildActivity(HideAppIconActivity.class).setup().get();
        layFaceDown();
        // The screen must not finish when the address can't be opened.
        assertFalse(hide.isFinishing());
    }

    @Test
    public void closeAppActionGoesHomeAndSwitchingFaceDownOffStopsIt() {
        addAccelerometer();
        org.robolectric.android.controller.ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = screen.get();
        tap(settings, R.id.rlFaceDown);
        chooseAction(settings, 0);
        // Close app is item 0 and is stored as position 0, which a -1 fallback tells apart from a
        // missing value.
        assertEquals(0, prefs.getInt("selectedPos", -1));
        // This second tap turns face-down off again, so the reading below must start nothing.
        tap(settings, R.id.rlFaceDown);
        layFaceDown();
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
        tap(settings, R.id.rlFaceDown);
        layFaceDown();
        // Switched on once more, a face-down reading sends the user home through a CATEGORY_HOME
        // intent.
        assertTrue(shadowOf(settings).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        screen.stop(); // switched on here, so leaving the screen lets go of the sensor
        // After stop, no sensor listener remains registered.
        assertTrue(shadowOf((SensorManager) settings.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
    }

    // Jobs 5 and 6: hide and change the launcher icon
    private static int aliasState(int n) {
        // Builds the component name from the package plus MainLauncher and n, so n of 3 gives the
        // package name followed by .MainLauncher3, and returns its enabled setting; a component
        // never changed reports the default state, which is neither ON nor OFF.
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, app.getPackageName() + ".MainLauncher" + n));
    }

    /**
     * Shorthands for the enabled states compared against aliasState.
     */
    private static final int ON = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    private static final int OFF = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

    @Test
    public void hideIconFirstAsksForTheDialCodePermission() {
        SettingActivity settings = openSettings();
        tap(settings, R.id.rlhideicon);
        // The hide-icon row opens HideAppIconActivity, which is then built here directly.
        assertEquals(HideAppIconActivity.class.getName(), next(settings));
        HideAppIconActivity hide = Robolectric.buildActivity(HideAppIconActivity.class).setup().get();
        // On a first visit that screen shows an information dialog; its neutral button records
        // hideinfoshow so it is not shown again.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("hideinfoshow", false));

        // PROCESS_OUTGOING_CALLS has not been granted, so both the row button and the switch send
        // the user to the permission screen instead.
        tap(hide, R.id.btn_hideicon_switch);
        assertEquals(HideIconPermissionActivity.class.getName(), next(hide));
        tap(hide, R.id.switch_hideicon);
        assertEquals(HideIconPermissionActivity.class.getName(), next(hide));
        assertFalse(((CompoundButton) hide.findViewById(R.id.switch_hideicon)).isChecked());
        assertFalse(prefs.getBoolean("hideappicon", false));
        // A refused switch leaves the first alias untouched; the check uses != OFF because an
        // alias never changed reports the default state, not ON.
        assertTrue(aliasState(1) != OFF);
    }

    @Test
    public void hideIconSwitchDisablesAndEnablesTheCurrentAlias() {
        // The permission is granted up front, hideinfoshow skips the information dialog and
        // isFirstLauncher of 3 makes alias 3 the current icon.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.PROCESS_OUTGOING_CALLS);
        prefs.edit().putBoolean("hideinfoshow", true).putInt("isFirstLauncher", 3).commit();
        HideAppIconActivity hide = Robolectric.buildActivity(HideAppIconActivity.class).setup().get();
        tap(hide, R.id.btn_trynow_dialcode);
        // Trying the dial code before the feature is on only shows a toast.
        assertEquals("Please Enable Hide App Icon Functionality!", ShadowToast.getTextOfLatestToast());
        tap(hide, R.id.switch_hideicon);
        assertTrue(prefs.getBoolean("hideappicon", false));
        // Switching on disables the current alias, number 3, and labels the row Enabled.
        assertEquals(OFF, aliasState(3));
        assertEquals("Enabled", text(hide, R.id.txt_hideicon));
        tap(hide, R.id.btn_trynow_dialcode);
        // Once enabled, trying the dial code opens the dialer.
        assertEquals(Intent.ACTION_DIAL, shadowOf(hide).getNextStartedActivity().getAction());
        tap(hide, R.id.switch_hideicon);
        assertFalse(prefs.getBoolean("hideappicon", true));
        // Switching off re-enables the same alias.
        assertEquals(ON, aliasState(3));
    }

    @Test
    public void changeIconEnablesOnlyThePickedAliasAndKeepsItHidden() {
        SettingActivity settings = openSettings();
        tap(settings, R.id.rlchangeicon);
        // The change-icon row opens CalcChangeAppIconActivity, which is then built here directly.
        assertEquals(CalcChangeAppIconActivity.class.getName(), next(settings));
        CalcChangeAppIconActivity change = Robolectric.buildActivity(CalcChangeAppIconActivity.class).setup().get();
        tap(change, R.id.flIcon5);
        // The stored number is one above the tile's: flIcon5 stores 6, and flIcon2 below stores 3.
        assertEquals(6, prefs.getInt("isFirstLauncher", 0));
        assertEquals(android.view.View.VISIBLE, change.findViewById(R.id.ivTick5).getVisibility());
        assertEquals(ON, aliasState(6));
        // Only the picked alias is enabled; the other five are disabled.
        for (int n = 1; n <= 5; n++) assertEquals(OFF, aliasState(n));

        prefs.edit().putBoolean("hideappicon", true).commit();
        tap(change, R.id.flIcon2);
        assertEquals(3, prefs.getInt("isFirstLauncher", 0));
        // While the icon is hidden a new pick is stored, 3 here, but every alias from 1 to 6 stays
        // disabled, so the icon does not reappear.
        for (int n = 1; n <= 6; n++) assertEquals(OFF, aliasState(n));
        assertTrue(prefs.getBoolean("hideappicon", false));
    }

    // Autostart
    @Test
    public void autostartRowShowsOnlyForMakersThatNeedItAndOpensTheirSettings() {
        // With the default manufacturer the autostart row is hidden.
        assertEquals(android.view.View.GONE, openSettings().findViewById(R.id.rlAutostart).getVisibility());
        // Setting a manufacturer through ShadowBuild before building the screen makes the row
        // visible.
        ShadowBuild.setManufacturer("Xiaomi");
        SettingActivity settings = openSettings();
        assertEquals(android.view.View.VISIBLE, settings.findViewById(R.id.rlAutostart).getVisibility());
        tap(settings, R.id.rlAutostart);
        assertEquals(CalcAutostartActivity.class.getName(), next(settings));
        CalcAutostartActivity autostart = Robolectric.buildActivity(CalcAutostartActivity.class).setup().get();
        tap(autostart, R.id.btn_hideicon_switch);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The autostart screen's button opens a component in that manufacturer's own settings
        // package, read from the application shadow.
        assertEquals("com.miui.securitycenter", opened.getComponent().getPackageName());
    }

    // Uninstall protection
    @Test
    public void uninstallProtectionAsksForDeviceAdminAndRemovesIt() {
        SettingActivity settings = openSettings();
        tap(settings, R.id.rl_uninstall_protection);
        assertEquals(UninstallProtectionActivity.class.getName(), next(settings));
        UninstallProtectionActivity guard = Robolectric.buildActivity(UninstallProtectionActivity.class).setup().get();
        DevicePolicyManager dpm = (DevicePolicyManager) guard.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(guard, MyAdmin.class);
        SwitchCompat toggle = (SwitchCompat) guard.findViewById(R.id.uninstall_toggle);

        tap(guard, R.id.rlstart);
        // Tapping the row stores uninstall as true at once, before any admin rights are granted,
        // and shows a confirmation dialog.
        assertTrue(prefs.getBoolean("uninstall", false));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult ask = shadowOf(guard).getNextStartedActivityForResult();
        // Confirming starts the system's add-device-admin request for a result, naming the MyAdmin
        // component.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.intent.getAction());
        assertEquals(admin, ask.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        shadowOf(guard).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        // A refused request shows this toast and undoes the switch and the stored flag.
        assertEquals("Without permission Protection will not work", ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());
        assertFalse(prefs.getBoolean("uninstall", true));

        tap(guard, R.id.rlstart);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ask = shadowOf(guard).getNextStartedActivityForResult();
        // The admin is marked active on the shadow before the result arrives, so the screen's
        // check after RESULT_OK finds it active and turns the switch on.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(guard).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(toggle.isChecked());
        tap(guard, R.id.rlstart);
        // Tapping the row while protection is on removes the admin and clears the stored flag.
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(prefs.getBoolean("uninstall", true));
    }
}
