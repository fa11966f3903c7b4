/*
 * Hides or shows the app's launcher icon by turning one named launcher component off or on through
 * PackageManager, and stores the result as "hideappicon" in the default SharedPreferences.
 * onCreate loads preferences into fields, sets the switch and status text, wires the listeners,
 * and looks for an accelerometer. Both the switch's checked-change listener and the row's click
 * listener apply the change; the click listener does it by flipping the switch, which also fires
 * the checked-change listener. From Android M on, hiding first requires PROCESS_OUTGOING_CALLS; if
 * it is missing, HideIconPermissionActivity opens instead. When "faceDown" is set, an
 * accelerometer listener registered in onCreate and onResume and removed in onStop reacts once to
 * the phone lying face down.
 */
package evsatec.gallery.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class HideAppIconActivity extends AppCompatActivity {

    /**
     * Receives AppLockUtils.applyNightMode in onCreate; nothing else in this class reads it.
     */
    View nightModeView;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * sensorTriggered is set the first time a face-down reading acts and is never cleared in this
     * class, so the face-down action runs at most once per activity instance; urlOpened is reset
     * in onCreate and set after a URL is opened.
     */
    boolean hasSensor, sensorTriggered, urlOpened, faceDownEnabled;
    SensorManager sensorManager;
    /**
     * Chooses the face-down action, loaded from "selectedPos" with default 0: 0 goes to the home
     * screen, 1 launches the stored package, 2 opens the stored URL, and any other value does
     * nothing.
     */
    public int selectedPosition;
    String selectedUrl;
    /**
     * The first accelerometer reported by SensorManager; it stays null when the device lists none
     * or the lookup throws.
     */
    Sensor sensor;
    /**
     * Created once in onCreate so that registerListener and unregisterListener receive the same
     * instance, which unregistering needs in order to match.
     */
    private SensorEventListener sensorListener;

    RelativeLayout hideIconLayout, hintLayout;
    SwitchCompat hideIconSwitch;
    TextView statusText;
    ImageButton manageSpaceButton, dialCodeButton;
    /**
     * Static, so the flag is shared by every instance and by the static dialog helper; the
     * dialog's Accessibility button sets it and onStart clears it.
     */
    static boolean accessibilityOpened;

    /**
     * Builds and shows a non-cancelable warning dialog whose text depends on whether accessibility
     * is enabled and whether autostart is needed. The neutral button is handed the caller's
     * editor, so any preference writes it makes go through the activity's shared editor. If show()
     * throws, it falls back to opening CalculatorActivity.
     */
    public static void showHideIconWarning(final Activity activity, final SharedPreferences.Editor prefsEditor) {
        // Created only so that its inner OkClickListener class can be instantiated for the neutral
        // button below.
        final LockSetup lockSetup = new LockSetup();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // The dialog is created before any content is set and then configured through its own
        // setters, so the click listeners can capture and dismiss this exact instance.
        final AlertDialog dialog = builder.create();
        dialog.setTitle("Welcome! Read carefully.");
        dialog.setIcon(R.drawable.warning_icon);
        String message = activity.getResources().getString(R.string.app_hide_note);

        // Accessibility is checked here and again below when the button is added; the hint text
        // and the button appear or are left out together.
        if (!solneto.applock.AppLockUtils.isAccessibilityEnabled(activity.getApplicationContext())) {
            message += "Click on accessibilty button to allow it.";
        }
        // Build.MANUFACTURER is placed in the sentence, so a device from "Acme" would read "2.
        // your Acme Device also need auto start permission...".
        if (AppStateChecker.isAutostartNeeded()) {
            message += System.getProperty("line.separator") + System.getProperty("line.separator") + "2. your " + Build.MANUFACTURER + " Device also need auto start permission for hide app icon otherwise unhide app icon functionality not work properly.it allow from app setting.";
        }
        // Two line separators give a blank line between paragraphs, using the platform's separator
        // instead of a hard-coded "\n".
        message += System.getProperty("line.separator") + System.getProperty("line.separator") + " IF YOU ALLOW ABOVE PERMISSION THEN IGNORE IT.";
        dialog.setMessage(message);
        // With cancelable false, Back and taps outside the dialog do not close it; only the three
        // buttons do.
        dialog.setCancelable(false);

        if (!solneto.applock.AppLockUtils.isAccessibilityEnabled(activity.getApplicationContext())) {
            // The positive "Accessibility" button exists only while the service is off.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Accessibility", new DialogInterface.OnClickListener() {

                @Override public void onClick(DialogInterface dialogInterface, int which) {
                    // The static flag is set before leaving for system settings; onStart clears it
                    // when this activity is started again.
                    accessibilityOpened = true;
                    // Opens the system accessibility settings list, and the toast tells the user
                    // which entry to pick by the app's own label.
                    activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    Toast.makeText(activity.getApplicationContext(), "Tap on " + activity.getResources().getString(R.string.app_name), Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            });
        }
        // Cancel only closes the dialog and writes no preferences.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialogInterface, int which) {
                dialog.dismiss();
            }
        });
        // `lockSetup.new` binds the inner listener to the LockSetup instance made above; the
        // editor is passed so the listener writes through the caller's editor.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok Got it", lockSetup.new OkClickListener(prefsEditor));
        // show() can throw when the host activity's window is no longer valid, such as when the
        // activity is finishing.
        try {
            dialog.show();
        } catch (Exception ex) {
            try {
                // Fallback path: CalculatorActivity starts in a new task with CLEAR_TOP so any
                // existing copy of it is brought forward with the activities above it removed; any
                // exception here is ignored.
                Intent intent = new Intent(activity, CalculatorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                Toast.makeText(activity, "Unexpected Exit occured", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets up the screen in a fixed order: ad, night mode, preference fields, views, the switch's
     * initial state, listeners, sensor lookup, then the first-time warning.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hide_app_icon);

        // An ad failure, including a missing AdView, is caught and ignored so the rest of setup
        // still runs.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdView mAdView = (AdView) findViewById(R.id.adView);
            mAdView.loadAd(adRequest);
        } catch (Exception ex) {

        }

        nightModeView = findViewById(R.id.viewNightMode);
        solneto.applock.AppLockUtils.applyNightMode(nightModeView);

        urlOpened = false;

        sensorListener = new FaceDownSensorListener();

        // One editor is created here and shared by every listener and the dialog, so their pending
        // edits all go through this single object.
        prefs = PreferenceManager.getDefaultSharedPreferences(HideAppIconActivity.this);
        prefsEditor = prefs.edit();
        // The stored launcher type (default 1) is written into a static field of AppLockUtils;
        // values 1 to 6 each pick one component string resource, and any other value matches no
        // branch in the listeners below, which then change only the switch and the text.
        solneto.applock.AppLockUtils.launcherIconType = prefs.getInt("isFirstLauncher", 1);
        faceDownEnabled = prefs.getBoolean("faceDown", false);
        selectedPosition = prefs.getInt("selectedPos", 0);

        hideIconLayout = (RelativeLayout) findViewById(R.id.btn_hideicon_switch);
        hintLayout = (RelativeLayout) findViewById(R.id.lout_vaultdroid_hint_hideicon);

        hideIconSwitch = (SwitchCompat) findViewById(R.id.switch_hideicon);
        statusText = (TextView) findViewById(R.id.txt_hideicon);

        manageSpaceButton = (ImageButton) findViewById(R.id.btn_trynow_managespace);
        dialCodeButton = (ImageButton) findViewById(R.id.btn_trynow_dialcode);

        // The hint row blinks continuously using the blink animation resource.
        android.view.animation.Animation animation = AnimationUtils.loadAnimation(HideAppIconActivity.this, R.anim.blink);
        hintLayout.startAnimation(animation);

        // The switch is set before its listener is attached further down, so restoring the saved
        // state here does not trigger the hide or show logic.
        if (prefs.getBoolean("hideappicon", false) == true) {
            hideIconSwitch.setChecked(true);
            statusText.setText("Enabled");
        } else {
            hideIconSwitch.setChecked(false);
            statusText.setText("Disabled");
        }

        // Both listeners lead to the same component changes: tapping the switch fires
        // CheckedChangeListener directly, and tapping the row runs ToggleClickListener, which
        // calls setChecked and so fires CheckedChangeListener as well.
        hideIconSwitch.setOnCheckedChangeListener(new CheckedChangeListener());
        hideIconLayout.setOnClickListener(new ToggleClickListener());
        manageSpaceButton.setOnClickListener(new AppSettingsClickListener());
        dialCodeButton.setOnClickListener(new DialClickListener());

        // Any exception during the lookup is swallowed, leaving hasSensor false and sensor null.
        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensorList.size() > 0) {
                hasSensor = true;
                sensor = sensorList.get(0);
            } else {
                hasSensor = false;
            }
        } catch (Exception ex) {

        }

        // Registration happens here and again in onResume; both depend on the faceDownEnabled
        // value read once above.
        if (faceDownEnabled == true) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();

            }
        });
        // The info button reopens the same warning dialog at any time, with the activity's shared
        // editor.
        findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showHideIconWarning(HideAppIconActivity.this, prefsEditor);
            }
        });

        // Nothing in this class sets "hideinfoshow", so the warning opens on every creation while
        // that key is still false.
        if (prefs.getBoolean("hideinfoshow", false) == false) {
            showHideIconWarning(HideAppIconActivity.this, prefsEditor);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        // For the toolbar's home arrow, the activity finishes and the call still goes on to the
        // superclass.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(menuItem);

    }

    /**
     * Re-registers the face-down listener each time the activity comes to the foreground, pairing
     * with the unregister in onStop.
     */
    @Override protected void onResume() {
        super.onResume();
        if (faceDownEnabled == true) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override protected void onStart() {
        // The flag is cleared before the superclass call, so the accessibility-opened state lasts
        // only until this activity is started again.
        if (accessibilityOpened) {
            accessibilityOpened = false;
        }

        super.onStart();
    }

    /**
     * The guard uses the same faceDownEnabled as onResume, so the listener is only unregistered
     * when it could have been registered.
     */
    @Override protected void onStop() {
        super.onStop();
        if (faceDownEnabled == true) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * Inner class, so it reads and writes the activity's fields (sensorTriggered,
     * selectedPosition, prefs) and starts activities from the activity's context.
     */
    class FaceDownSensorListener implements SensorEventListener {
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * values[2] is acceleration along the screen's z axis in m/s^2, about +9.8 face up and
         * -9.8 face down. For z = -9.8 the outer test passes (-9.8 <= 9), the inner range -10 < z
         * < -9 holds, and the action runs once. For z = 9.8 face up the outer test fails and it
         * returns. For z = -8.5 on a slant the inner range fails and it returns.
         */
        @Override public void onSensorChanged(SensorEvent event) {

            // a z-axis value between -10 and -9 means the device lies face down
            float z = event.values[2];
            if (z <= 9 || z >= 10) {
                if (z > -10 && z < -9 && sensorTriggered == false) {

                    // The flag is set before the action, so later readings in the same face-down
                    // position do not start it again.
                    sensorTriggered = true;
                    if (selectedPosition == 1) {
                        // Launches the package name stored under "Package_Name"; when that key is
                        // missing, null is passed.
                        solneto.applock.AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));

                    }
                    if (selectedPosition == 2) {
                        // The URL is read fresh from "URL_Name" each time it triggers, so a change
                        // saved elsewhere is picked up without restarting this activity.
                        selectedUrl = prefs.getString("URL_Name", null);
                        solneto.applock.AppLockUtils.viewUrl(HideAppIconActivity.this, selectedUrl);
                        urlOpened = true;
                        selectedPosition = 2;
                    }
                    // These are separate if statements, not else-if; selectedPosition is only
                    // reassigned to 2 inside the branch for 2, so a single reading runs at most
                    // one action.
                    if (selectedPosition == 0) {

                        // A MAIN plus HOME intent brings up the home screen; NEW_TASK is set
                        // because the home app runs in its own task.
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                    return;
                }
                return;
            }
            return;
        }
    }

    class AppSettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Opens the system App info page for this package via a package: URI; this class has
            // no onActivityResult, so request code 1253 gets no handling here.
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            String packageName = getPackageName();
            i.setData(Uri.fromParts("package", packageName, null));
            startActivityForResult(i, 1253);

        }
    }

    class DialClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {


            // The dialer opens only while the icon is hidden; ACTION_DIAL without data opens it
            // with no number and needs no call permission.
            if (prefs.getBoolean("hideappicon", false)) {

                Intent intent = new Intent(Intent.ACTION_DIAL);

                startActivity(intent);
            } else {
                Toast.makeText(HideAppIconActivity.this, "Please Enable Hide App Icon Functionality!", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Handles taps on the whole row. It flips the switch, and that fires CheckedChangeListener,
     * which writes the preference and component state. The branches below then write the same
     * values again.
     */
    class ToggleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // A checked switch means the icon is hidden, so a tap here shows it again.
            if (hideIconSwitch.isChecked()) {

                hideIconSwitch.setChecked(false);
                statusText.setText("Disabled");

                // Each launcher type names a different component; only the one matching the stored
                // type changes, and the others keep their current state.
                if (solneto.applock.AppLockUtils.launcherIconType == 1) {
                    prefsEditor.putBoolean("hideappicon", false);
                    try {
                        prefsEditor.apply();
                        prefsEditor.commit();
                    } catch (Exception ex) {

                    }

                    PackageManager pm = getPackageManager();
                    // The component class name is the package name plus "." plus the string
                    // resource for this type, so the resource must hold the name relative to the
                    // package.
                    ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                    // DONT_KILL_APP keeps the app's process alive while the component state
                    // changes, so this activity stays open.
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else if (solneto.applock.AppLockUtils.launcherIconType == 2) {

                    prefsEditor.putBoolean("hideappicon", false);
                    prefsEditor.commit();
                    PackageManager pm = getPackageManager();
                    ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else if (solneto.applock.AppLockUtils.launcherIconType == 3) {
                    prefsEditor.putBoolean("hideappicon", false);
                    prefsEditor.commit();
                    PackageManager pm = getPackageManager();
                    ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else if (solneto.applock.AppLockUtils.launcherIconType == 4) {
                    prefsEditor.putBoolean("hideappicon", false);
                    prefsEditor.commit();
                    PackageManager pm = getPackageManager();
                    ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                } else if (solneto.applock.AppLockUtils.launcherIconType == 5) {
                    prefsEditor.putBoolean("hideappicon", false);
                    prefsEditor.commit();
                    PackageManager pm = getPackageManager();
                    ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                } else if (solneto.applock.AppLockUtils.launcherIconType == 6) {
                    prefsEditor.putBoolean("hideappicon", false);
                    prefsEditor.commit();

                    ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));
                    getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                }

                // apply() queues the edits for a background write and commit() writes
                // synchronously; any exception from either is caught and ignored.
                try {
                    prefsEditor.apply();
                    prefsEditor.commit();
                } catch (Exception ex) {

                }
            } else {
                // Both sides of this version check disable the same component and set
                // "hideappicon" to true. From M on, the dial code needs PROCESS_OUTGOING_CALLS granted first.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    hideIconSwitch.setChecked(true);
                    statusText.setText("Enabled");

                    if (solneto.applock.AppLockUtils.launcherIconType == 1) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    } else if (solneto.applock.AppLockUtils.launcherIconType == 2) {

                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    } else if (solneto.applock.AppLockUtils.launcherIconType == 3) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    } else if (solneto.applock.AppLockUtils.launcherIconType == 4) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));

                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    } else if (solneto.applock.AppLockUtils.launcherIconType == 5) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    } else if (solneto.applock.AppLockUtils.launcherIconType == 6) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));
                        getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    }
                    try {
                        prefsEditor.apply();
                        prefsEditor.commit();
                    } catch (Exception ex) {

                    }
                } else {
                    // Returns before setChecked, so the switch stays off and nothing is written
                    // while the user is sent to HideIconPermissionActivity.
                    if (checkSelfPermission(android.Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
                        startActivity(new Intent(HideAppIconActivity.this, HideIconPermissionActivity.class));
                        return;
                    }
                    // Reached only with the permission granted; setChecked(true) fires
                    // CheckedChangeListener, which runs the same hide path.
                    hideIconSwitch.setChecked(true);
                    statusText.setText("Enabled");

                    if (solneto.applock.AppLockUtils.launcherIconType == 1) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    } else if (solneto.applock.AppLockUtils.launcherIconType == 2) {

                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    } else if (solneto.applock.AppLockUtils.launcherIconType == 3) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    } else if (solneto.applock.AppLockUtils.launcherIconType == 4) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));

                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    } else if (solneto.applock.AppLockUtils.launcherIconType == 5) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    } else if (solneto.applock.AppLockUtils.launcherIconType == 6) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));
                        getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    }
                    try {
                        prefsEditor.apply();
                        prefsEditor.commit();
                    } catch (Exception ex) {

                    }
                }
            }
        }
    }

    /**
     * Runs whenever the switch state changes, whether the user taps it or code calls setChecked
     * with a different value. It is the single place that reacts to the switch itself.
     */
    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Unchecked means show the icon: "hideappicon" is stored as false and the component
            // for the current launcher type is enabled again.
            if (!isChecked) {

                statusText.setText("Disabled");

                // With a launcher type outside 1 to 6, none of these branches match, so only the
                // status text changes.
                if (solneto.applock.AppLockUtils.launcherIconType == 1) {
                    prefsEditor.putBoolean("hideappicon", false);
                    prefsEditor.commit();
                    PackageManager pm = getPackageManager();
                    ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else if (solneto.applock.AppLockUtils.launcherIconType == 2) {
                    prefsEditor.putBoolean("hideappicon", false);
                    prefsEditor.commit();
                    PackageManager pm = getPackageManager();
                    ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else if (solneto.applock.AppLockUtils.launcherIconType == 3) {
                    prefsEditor.putBoolean("hideappicon", false);
                    prefsEditor.commit();
                    PackageManager pm = getPackageManager();
                    ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } else if (solneto.applock.AppLockUtils.launcherIconType == 4) {
                    prefsEditor.putBoolean("hideappicon", false);
                    prefsEditor.commit();
                    PackageManager pm = getPackageManager();
                    ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                } else if (solneto.applock.AppLockUtils.launcherIconType == 5) {
                    prefsEditor.putBoolean("hideappicon", false);
                    prefsEditor.commit();
                    PackageManager pm = getPackageManager();
                    ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                } else if (solneto.applock.AppLockUtils.launcherIconType == 6) {
                    prefsEditor.putBoolean("hideappicon", false);
                    prefsEditor.commit();

                    ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));
                    getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }
                // Flushes any edits still pending after the branch; failures are ignored just as
                // in the click listener.
                try {
                    prefsEditor.apply();
                    prefsEditor.commit();
                } catch (Exception ex) {

                }
            } else {

                // checkSelfPermission exists on Activity only from API 23, which is why the
                // permission check sits behind this version test.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    statusText.setText("Enabled");
                    if (solneto.applock.AppLockUtils.launcherIconType == 1) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    } else if (solneto.applock.AppLockUtils.launcherIconType == 2) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    } else if (solneto.applock.AppLockUtils.launcherIconType == 3) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    } else if (solneto.applock.AppLockUtils.launcherIconType == 4) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));

                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    } else if (solneto.applock.AppLockUtils.launcherIconType == 5) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    } else if (solneto.applock.AppLockUtils.launcherIconType == 6) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));
                        getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    }
                    try {
                        prefsEditor.apply();
                        prefsEditor.commit();
                    } catch (Exception ex) {

                    }
                } else {
                    // Without the permission, the permission screen opens and the switch is turned
                    // back off. That setChecked(false) re-enters this listener with isChecked
                    // false, which runs the show branch: "hideappicon" is stored as false and the
                    // component is enabled again.
                    if (checkSelfPermission(android.Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
                        startActivity(new Intent(HideAppIconActivity.this, HideIconPermissionActivity.class));
                        hideIconSwitch.setChecked(false);
                        return;
                    }
                    // Permission granted: this path hides the icon the same way as the pre-M
                    // branch.
                    statusText.setText("Enabled");
                    if (solneto.applock.AppLockUtils.launcherIconType == 1) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    } else if (solneto.applock.AppLockUtils.launcherIconType == 2) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    } else if (solneto.applock.AppLockUtils.launcherIconType == 3) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    } else if (solneto.applock.AppLockUtils.launcherIconType == 4) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));

                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    } else if (solneto.applock.AppLockUtils.launcherIconType == 5) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        PackageManager pm = getPackageManager();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    } else if (solneto.applock.AppLockUtils.launcherIconType == 6) {
                        prefsEditor.putBoolean("hideappicon", true);
                        prefsEditor.commit();
                        ComponentName componentName = new ComponentName(HideAppIconActivity.this, getPackageName() + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));
                        getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    }
                    try {
                        prefsEditor.apply();
                        prefsEditor.commit();
                    } catch (Exception ex) {

                    }
                }
            }
        }
    }
}
