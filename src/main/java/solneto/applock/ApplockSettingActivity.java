/*
 * Runs the app lock settings screen. onCreate loads the default SharedPreferences into switches
 * and labels and wires every row. Each switch listener, dialog choice and activity result then
 * writes back through one shared editor and commits at once. Freezing sets a wakeup alarm that
 * broadcasts to AlarmReciever and sends the stop-service broadcast; re-enabling cancels that
 * alarm. Accessibility state is read again in every onStart and saved as "isAccess". An optional
 * face-down accelerometer listener runs between resume and stop, and onStop schedules a 500 ms
 * check that can close the app's open screens.
 */
package solneto.applock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import evsatec.applock.lockpattern.LockPatternActivity;
import evsatec.gallery.vault.AlarmReciever;
import evsatec.gallery.vault.CalculatorActivity;
import evsatec.gallery.vault.CoverActivity;
import evsatec.gallery.vault.LockSetup;
import evsatec.gallery.vault.MainActivity;
import evsatec.gallery.vault.R;
import evsatec.gallery.vault.SettingActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ApplockSettingActivity extends Activity implements View.OnClickListener {
    /**
     * Static handle set in onCreate; LockSetup's dialog, the reset-failure toast and the
     * foreground check in onStop's delayed task all use it.
     */
    public static ApplockSettingActivity instance = null;
    TextView lockTypeText;
    SwitchCompat uninstallSwitch;
    SwitchCompat lockNewSwitch;
    /**
     * returningFromAccessibility is set just before the system accessibility settings open.
     * onStart then handles the return once, and while it is true onStop's delayed task does not
     * treat the settings screen as the user leaving.
     */
    boolean returningFromAccessibility, accessibilityEnabled;
    View nightModeView;
    SharedPreferences prefs;
    TextView immediatelyText;
    TextView newFakeCoverText;
    TextView freezeStatusText;
    TextView accessibilityStatusText;
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    View patternLayout, passcodeLayout;
    SharedPreferences.Editor editor;
    SwitchCompat soundSwitch;
    SwitchCompat vibSwitch;
    SwitchCompat stealthSwitch;
    /**
     * Latches on the first face-down reading and is never cleared in this class, so one activity
     * instance fires the face-down action at most once.
     */
    boolean sensorTriggered;
    /**
     * Read from "selectedPos" when face-down is on: 0 opens the home screen, 1 launches the saved
     * "Package_Name", and 2 opens the saved "URL_Name".
     */
    public int selectedPosition;
    /**
     * Distinct request codes let onActivityResult tell which screen returned.
     */
    private final int passcodeRequest = 987, patternRequest = 654,
            passcodeResetRequest = 121;
    /**
     * Used for the compare-pattern step; only a successful compare leads on to creating a new
     * pattern.
     */
    private int changePatternRequest = 998;
    Sensor sensor;
    SensorManager sensorManager;
    String url;
    AdView adView;

    /**
     * Registered only when the "faceDown" preference is on; see onCreate, onResume and onStop.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        @SuppressLint("InlinedApi")
        public void onSensorChanged(SensorEvent event) {
            try {
                // Reacts once when the device is laid face down (z axis near -g)
                float z = event.values[2];
                // Values[2] is acceleration on the z axis in m/s². A reading of 9.8, lying face
                // up, lands in this empty band and does nothing. A tilted reading such as 3.0
                // falls outside both bands and also does nothing.
                if (z > 9 && z < 10) {

                } else {
                    if (z > -10 && z < -9) {
                        if (!sensorTriggered) {
                            sensorTriggered = true;
                            // Each index check is independent, but selectedPosition holds one
                            // value, so at most one action runs.
                            if (selectedPosition == 1) {
                                AppLockUtils.launchApp(getApplicationContext(),
                                        getPackageManager(), prefs.getString(
                                                "Package_Name", null));
                            }
                            if (selectedPosition == 2) {
                                // A missing URL gives null here, and any exception from parsing or
                                // launching is swallowed by the outer catch.
                                url = prefs.getString("URL_Name", null);
                                Intent browserIntent = new Intent(
                                        Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(browserIntent);
                            }
                            if (selectedPosition == 0) {
                                Intent i = new Intent(Intent.ACTION_MAIN);
                                i.addCategory(Intent.CATEGORY_HOME);
                                // NEW_TASK starts the launcher as a separate task on top of this
                                // screen.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                        }
                    }

                }

            } catch (Exception e) {
            }
        }
    };

    @SuppressWarnings("deprecation")
    private void showAccessibilityDialog() {
        // Explains why the service is needed. Only "Enable" acts; cancelling leaves everything
        // unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("BIND ACCESSIBILITY SERVICE");
        builder.setMessage("You must allow the accessibility service to use applock so that you can use the applock feature fast and reduce battery usage.");
        builder.setPositiveButton("Enable",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Set before leaving so that onStart stops the polling service if the user
                        // turns accessibility on, and so that onStop's delayed task does not close
                        // this screen.
                        returningFromAccessibility = true;
                        Intent intent = new Intent(
                                Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        startActivity(intent);
                        Toast.makeText(getApplicationContext(),
                                "Tap on " + getString(R.string.app_name),
                                Toast.LENGTH_LONG).show();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        builder.create().show();

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showFreezeDialog() {
        // Labels and freezeOptions are parallel arrays, so the tapped index picks the duration.
        // For example, which = 2 gives 3 × INTERVAL_HOUR = 10,800,000 ms.
        CharSequence[] options = new CharSequence[]{"Enable App Lock",
                "Disable for 1 hour", "Disable for 3 hour", "Disable for 6 hour",
                "Disable for 9 hour", "Disable for 12 hour"};
        final long[] freezeOptions = new long[]{0, AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR * 3, AlarmManager.INTERVAL_HOUR * 6,
                AlarmManager.INTERVAL_HOUR * 9, AlarmManager.INTERVAL_HOUR * 12};
        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(this,
                    android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Set Time");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // Request code 1 and the AlarmReciever target match the PendingIntent built in
                    // freezeUntil, so this refers to the same pending alarm. Both the
                    // PendingIntent and the alarm are then cancelled.
                    PendingIntent unfreezeIntent = PendingIntent.getBroadcast(
                            getApplicationContext(), 1, new Intent(
                            getApplicationContext(), AlarmReciever.class),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    unfreezeIntent.cancel();
                    AlarmManager alarmManager = (AlarmManager) getApplicationContext()
                            .getSystemService(ALARM_SERVICE);
                    alarmManager.cancel(unfreezeIntent);

                    freezeStatusText.setText("App Lock Enabled");
                    editor.putBoolean("startApplock", true);
                    editor.putBoolean("isFrozen", false);
                    editor.commit();

                    // MyAppLockService is restarted and its list refreshed only when accessibility
                    // is off. With accessibility on, the method returns without starting it.
                    if (!accessibilityEnabled) {
                        startService(new Intent(getApplicationContext(),
                                MyAppLockService.class));
                        sendBroadcast(new Intent(AppLockUtils.ACTION_REFRESH_LIST));
                    } else {
                        return;
                    }
                } else {
                    // For example, tapping "Disable for 1 hour" at 10:15 sets the alarm for 11:15
                    // and shows "Disabled until 11:15 AM".
                    freezeUntil(System.currentTimeMillis()
                            + freezeOptions[which]);
                    editor.putBoolean("startApplock", false);
                    editor.putBoolean("isFrozen", true);
                    editor.commit();

                    // Sent after the prefs are committed, so any receiver reading "startApplock"
                    // sees false.
                    sendBroadcast(new Intent(AppLockUtils.ACTION_STOP_SERVICE));
                }

            }
        });
        builder.create().show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showRelockDialog() {
        CharSequence[] options = new CharSequence[]{"Immediately",
                "After screen turns off"};
        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(this,
                    android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Re-Lock App");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Stored as "immediately", which onCreate reads with a default of true.
                        editor.putBoolean("immediately", true);
                        immediatelyText.setText("Immediately");
                        break;

                    case 1:
                        editor.putBoolean("immediately", false);
                        immediatelyText.setText("After screen turns off");
                        break;
                    default:
                        break;
                }
                // A single commit covers both choices; the default branch commits with no pending
                // changes.
                editor.commit();
            }
        });
        builder.create().show();
    }

    private void showAccessibilityDisableDialog() {
        // Custom dialog on the exit_dialog layout: the rlExit row opens accessibility settings and
        // the rlCancel row only dismisses.
        final Dialog mDialog = new Dialog(this, R.style.CustomDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.exit_dialog, null);
        mDialog.setContentView(view);
        TextView tvDialogText = (TextView) view.findViewById(R.id.tv_dialogText);
        tvDialogText.setTypeface(AppLockUtils.typeface);
        tvDialogText.setTextSize(AppLockUtils.scaleTextSize(10.0F, getApplicationContext()));
        tvDialogText.setText("Disable accessibily service for app lock?");
        view.findViewById(R.id.rlExit).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same flag as the enable path, so onStart re-reads the state when the
                        // user comes back.
                        returningFromAccessibility = true;
                        startActivity(new Intent(
                                Settings.ACTION_ACCESSIBILITY_SETTINGS));
                        Toast.makeText(getApplicationContext(),
                                "Turn on for " + getString(R.string.app_name),
                                Toast.LENGTH_LONG).show();
                        mDialog.dismiss();
                    }
                });
        view.findViewById(R.id.rlCancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });
        mDialog.show();
    }

    public void startPasscodeSetup() {
        // The result is handled under passcodeRequest, which sets "isPattern" to false on success.
        startActivityForResult(new Intent(getApplicationContext(),
                SetAppPwdActivity.class), passcodeRequest);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void freezeUntil(long time) {
        // Request code 1 must stay equal to the one in showFreezeDialog, or re-enabling could not
        // cancel this alarm.
        PendingIntent unfreezeIntent = PendingIntent.getBroadcast(
                getApplicationContext(), 1, new Intent(getApplicationContext(),
                AlarmReciever.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. From API 19, set() lets the system
        // batch alarms, so delivery can come later than time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, unfreezeIntent);

        // "hh:mm aa" gives a 12-hour time with an AM/PM marker and no date. onCreate shows this
        // stored string as it is while "isFrozen" is true.
        String frozenTime = new SimpleDateFormat("hh:mm aa").format(new Date(time));
        freezeStatusText.setText("Disabled until " + frozenTime);

        editor.putString("frozenTime", frozenTime);
        editor.commit();
    }

    public void startPatternSetup() {
        // Opens the pattern screen in create mode; the result arrives under patternRequest.
        final Intent patternIntent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN,
                null, this, LockPatternActivity.class);
        startActivityForResult(patternIntent, patternRequest);
    }

    /**
     * Reads the same "isPattern" key that onActivityResult writes.
     */
    public boolean isPatternLock() {
        return prefs.getBoolean("isPattern", false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a failed reset is reported. A successful reset matches none of these branches and
        // shows nothing.
        if (requestCode == passcodeResetRequest && resultCode != Activity.RESULT_OK) {
            Toast.makeText(ApplockSettingActivity.instance,
                    "Password did not changed ", Toast.LENGTH_LONG).show();
        } else if (requestCode == passcodeRequest) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getApplicationContext(),
                        "Passcode has been set", Toast.LENGTH_LONG)
                        .show();
                // Switching to passcode flips "isPattern" and swaps which of the two option
                // layouts is visible, matching what onCreate shows on the next launch.
                editor.putBoolean("isPattern", false);
                editor.commit();
                lockTypeText.setText("Passcode");
                patternLayout.setVisibility(View.GONE);
                passcodeLayout.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(getApplicationContext(),
                        "Unsuccessful", Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == patternRequest) {
            if (resultCode == Activity.RESULT_OK) {
                editor.putBoolean("isPattern", true);
                editor.commit();
                lockTypeText.setText("Pattern");
                patternLayout.setVisibility(View.VISIBLE);
                passcodeLayout.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(),
                        "Pattern has been set", Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(getApplicationContext(),
                        "Unsuccessful", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == changePatternRequest) {
            // A pattern that matched leads straight into creating a new one. A failed or cancelled
            // compare does nothing.
            if (resultCode == Activity.RESULT_OK) {
                startPatternSetup();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.rl_lock_themes:
                startActivity(new Intent(getApplicationContext(),
                        BackGroundsActivity.class));
                break;

            case R.id.rl_fakecover:
                startActivity(new Intent(getApplicationContext(),
                        CoverActivity.class));
                // The "new" badge is hidden for good after the first visit by saving
                // "tvNewFakeCover" as false.
                if (newFakeCoverText.getVisibility() == View.VISIBLE) {
                    newFakeCoverText.setVisibility(View.GONE);
                    editor.putBoolean("tvNewFakeCover", false);
                    editor.commit();
                }
                break;

            case R.id.rlAccess:
                // Uses the cached flag from onCreate or the latest onStart to choose between the
                // disable dialog and the enable dialog.
                if (accessibilityEnabled) {
                    showAccessibilityDisableDialog();
                } else {
                    showAccessibilityDialog();
                }
                break;

            case R.id.rl_LockType:
                LockSetup.showLockTypeDialog(ApplockSettingActivity.instance);
                break;

            case R.id.rlLockNew:
                // Toggling the switch fires LockNewCheckedListener, which saves "instaLock".
                lockNewSwitch.setChecked(!lockNewSwitch.isChecked());
                break;

            case R.id.rlUninstallProtection:
                // The row refuses to toggle until "isSetLock" is true; the switch listener checks
                // the same key again.
                if (!prefs.getBoolean("isSetLock", false)) {
                    Toast.makeText(this, "Set Pattern or Passcode",
                            Toast.LENGTH_LONG).show();
                } else {
                    uninstallSwitch.setChecked(!uninstallSwitch.isChecked());
                }
                break;

            case R.id.rl_changePassword:
                intent = new Intent(getApplicationContext(),
                        SetAppPwdActivity.class);
                // The "isFromReset" extra is handed to SetAppPwdActivity, and the result is
                // handled under passcodeResetRequest.
                intent.putExtra("isFromReset", true);
                startActivityForResult(intent, passcodeResetRequest);
                break;

            case R.id.rl_changePattern:
                intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN,
                        null, this, LockPatternActivity.class);
                // Compare mode with these extras; the result arrives under changePatternRequest.
                intent.putExtra("isStealthMode", false);
                intent.putExtra("fromReset", true);
                startActivityForResult(intent, changePatternRequest);
                break;

            default:
                break;
        }
    }

    @SuppressWarnings("null")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applock_setting);

        nightModeView = findViewById(R.id.viewNightMode);
        try {
            // Ad setup is wrapped in try so a failure leaves the screen working. The ad container
            // only becomes visible from AdLoadedListener.
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdLoadedListener());
        } catch (Exception e) {}
        AppLockUtils.applyNightMode(nightModeView);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Assigned before any click or lifecycle callback can read it.
        instance = this;
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // One editor is shared by every listener and dialog, and each write is followed by a
        // synchronous commit.
        editor = prefs.edit();
        lockTypeText = (TextView) findViewById(R.id.textView6);
        lockTypeText.setTypeface(AppLockUtils.typeface);
        // One flag sets both the label and whether the pattern or passcode option layout is
        // visible.
        boolean isPattern = prefs.getBoolean("isPattern", false);
        lockTypeText.setText(isPattern ? "Pattern" : "Passcode");

        findViewById(R.id.rl_changePassword).setOnClickListener(this);
        View changeLockType = findViewById(R.id.rl_LockType);
        patternLayout = findViewById(R.id.llPattern);
        passcodeLayout = findViewById(R.id.llPasscode);
        patternLayout.setVisibility(isPattern ? View.VISIBLE : View.GONE);
        passcodeLayout.setVisibility(isPattern ? View.GONE : View.VISIBLE);
        View changePattern = findViewById(R.id.rl_changePattern), themes = findViewById(R.id.rl_lock_themes);
        changePattern.setOnClickListener(this);
        changeLockType.setOnClickListener(this);
        themes.setOnClickListener(this);
        // Cached state that the accessibility row and onDestroy rely on; onStart refreshes it.
        accessibilityEnabled = AppLockUtils.isAccessibilityEnabled(getApplicationContext());
        findViewById(R.id.rl_fakecover).setOnClickListener(this);
        findViewById(R.id.rlAccess).setOnClickListener(this);
        findViewById(R.id.rlLockNew).setOnClickListener(this);
        freezeStatusText = (TextView) findViewById(R.id.tvFreezeTime);
        immediatelyText = (TextView) findViewById(R.id.tvImmediately);
        accessibilityStatusText = (TextView) findViewById(R.id.tvAccessibility);
        accessibilityStatusText.setText(accessibilityEnabled ? "Enabled"
                : "Turn on Accessibility Service");
        newFakeCoverText = (TextView) findViewById(R.id.tvNewFakeCover);
        // Defaults to true, so the badge shows until the fake cover screen has been opened once.
        newFakeCoverText.setVisibility(prefs.getBoolean("tvNewFakeCover",
                true) ? View.VISIBLE : View.GONE);

        // The freeze label changes only while frozen, and an absent time gives "Disabled until "
        // with nothing after it.
        if (prefs.getBoolean("isFrozen", false)) {
            freezeStatusText.setText("Disabled until "
                    + prefs.getString("frozenTime", ""));
        }
        immediatelyText.setText(prefs.getBoolean("immediately", true) ? "Immediately"
                : "After screen turns off");
        immediatelyText.setTypeface(AppLockUtils.typeface);
        freezeStatusText.setTypeface(AppLockUtils.typeface);

        soundSwitch = (SwitchCompat) findViewById(R.id.sound_btn);
        vibSwitch = (SwitchCompat) findViewById(R.id.vib_btn);
        stealthSwitch = (SwitchCompat) findViewById(R.id.stealth_btn);

        // Switch states are set before their listeners are attached, so loading them does not
        // write the same values back.
        stealthSwitch.setChecked(prefs.getBoolean("stealthMode", false));
        soundSwitch.setChecked(prefs.getBoolean("sound_flag_app", true));
        vibSwitch.setChecked(prefs.getBoolean("vib_flag_app", false));
        soundSwitch
                .setOnCheckedChangeListener(new SoundCheckedListener());

        vibSwitch.setOnCheckedChangeListener(new VibCheckedListener());
        stealthSwitch
                .setOnCheckedChangeListener(new StealthCheckedListener());

        findViewById(R.id.rlBack).setOnClickListener(new BackClickListener());
        findViewById(R.id.rl_stealth)
                .setOnClickListener(new StealthRowClickListener());

        findViewById(R.id.rlSound).setOnClickListener(new SoundRowClickListener());
        findViewById(R.id.rlVib).setOnClickListener(new VibRowClickListener());

        ((TextView) findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView14)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView4)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView5)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView6)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView20)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView66)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView31)).setTypeface(AppLockUtils.typeface);

        uninstallSwitch = (SwitchCompat) findViewById(R.id.uninstall_btn);
        uninstallSwitch.setChecked(prefs.getBoolean("uninstallProtection",
                false));

        lockNewSwitch = (SwitchCompat) findViewById(R.id.lock_new_btn);
        // Set before LockNewCheckedListener is attached, for the same reason as the other
        // switches.
        lockNewSwitch.setChecked(prefs.getBoolean("instaLock",
                false));
        lockNewSwitch.setOnCheckedChangeListener(new LockNewCheckedListener());

        uninstallSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton btn, boolean checked) {
                        if (!prefs.getBoolean("isSetLock", false)) {
                            Toast.makeText(ApplockSettingActivity.this,
                                    "Set Pattern or Passcode", Toast.LENGTH_LONG)
                                    .show();
                            // Nothing was stored, so the switch is put back
                            btn.setOnCheckedChangeListener(null);
                            btn.setChecked(!checked);
                            btn.setOnCheckedChangeListener(this);
                        } else {
                            editor.putBoolean("uninstallProtection", checked);
                            editor.commit();
                            // Records the package installer as locked (1) or unlocked (0). The
                            // installer's package name depends on the SDK level: API 23 and up
                            // uses one name, older versions the other.
                            AppLockManager appLockManager = new AppLockManager(
                                    getApplicationContext());
                            // Locking the package installer protects against uninstalling
                            String packageInstaller = Build.VERSION.SDK_INT >= 23 ? "com.google.android.packageinstaller"
                                    : "com.android.packageinstaller";
                            appLockManager.setLocked(packageInstaller, checked ? 1
                                    : 0);
                            if (checked) {
                                // The in-memory list of whichever service has one is updated, with
                                // MyAppLockService checked first. If neither list exists, only the
                                // AppLockManager record changes.
                                if (MyAppLockService.lockedPackages != null) {
                                    MyAppLockService.lockedPackages
                                            .add(packageInstaller);
                                } else if (WindowChangeDetectingService.lockedPackages != null) {
                                    WindowChangeDetectingService.lockedPackages
                                            .add(packageInstaller);
                                }
                            } else {
                                if (MyAppLockService.lockedPackages != null) {
                                    MyAppLockService.lockedPackages
                                            .remove(packageInstaller);
                                } else if (WindowChangeDetectingService.lockedPackages != null) {
                                    WindowChangeDetectingService.lockedPackages
                                            .remove(packageInstaller);
                                }
                            }
                        }
                    }
                });

        findViewById(R.id.rlFreeze).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showFreezeDialog();
                    }
                });

        findViewById(R.id.rlRelock).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showRelockDialog();
                    }
                });
        findViewById(R.id.rlUninstallProtection).setOnClickListener(this);
        try {
            // Uses the first accelerometer. On a device without one, get(0) throws, the catch
            // swallows it, and sensorManager stays set while sensor stays null.
            if (prefs.getBoolean("faceDown", false)) {
                selectedPosition = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                List deviceSensors = sensorManager
                        .getSensorList(Sensor.TYPE_ACCELEROMETER);
                sensor = (Sensor) deviceSensors.get(0);
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onDestroy() {

        // The stop broadcast is sent only when accessibility is on, the same case in which the
        // freeze dialog does not start MyAppLockService.
        if (accessibilityEnabled) {
            sendBroadcast(new Intent(AppLockUtils.ACTION_STOP_SERVICE));
        }
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        // Runs the exit animation whenever the screen is left, not only when it finishes.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        try {
            // sensorManager is non-null only when face-down was enabled in onCreate. Registering
            // here pairs with the unregister in onStop.
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        // The user may have changed accessibility in system settings, so the label and the
        // "isAccess" pref are refreshed on every start.
        accessibilityEnabled = AppLockUtils.isAccessibilityEnabled(getApplicationContext());
        accessibilityStatusText.setText(accessibilityEnabled ? "Enabled"
                : "Turn on Accessibility Service");

        editor.putBoolean("isAccess", accessibilityEnabled);
        editor.commit();

        // The flag is consumed once. If accessibility is now on, the stop broadcast is sent.
        if (returningFromAccessibility) {
            returningFromAccessibility = false;
            if (accessibilityEnabled) {
                sendBroadcast(new Intent(AppLockUtils.ACTION_STOP_SERVICE));
            }
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }
        if (telephonyManager != null) {
            // After 500 ms, the task checks whether the user really left the app before closing
            // its screens.
            AppLockUtils.scheduleOnce(new TimerTask() {

                @Override
                public void run() {
                    try {
                        // A call in progress, or a different foreground app, closes this and the
                        // other listed screens unless the user is in accessibility settings. A
                        // null foreground package throws and is caught, so nothing closes from
                        // this branch.
                        if ((AppLockUtils.isCallActive(telephonyManager)
                                || !AppLockUtils.getForegroundPackage(instance)
                                .equals(getPackageName()))
                                && !returningFromAccessibility) {
                            if (MainActivity.instance != null) {
                                MainActivity.instance.finish();
                            }
                            if (SettingActivity.instance != null) {
                                SettingActivity.instance.finish();
                            }
                            if (ListApplicationActivity.instance != null) {
                                ListApplicationActivity.instance.finish();
                            }
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This check runs whether or not the first block closed anything. With the
                    // screen off, CalculatorActivity is started and the screens are finished.
                    if (!AppLockUtils.isScreenOn(powerManager)) {
                        startActivity(new Intent(getApplicationContext(),
                                CalculatorActivity.class));
                        if (MainActivity.instance != null) {
                            MainActivity.instance.finish();
                        }
                        if (SettingActivity.instance != null) {
                            SettingActivity.instance.finish();
                        }
                        if (ListApplicationActivity.instance != null) {
                            ListApplicationActivity.instance.finish();
                        }
                        finish();
                    }

                }
            }, 500);
        }

        super.onStop();
    }

    /**
     * Shows the ad container only once an ad has actually loaded.
     */
    class AdLoadedListener extends AdListener {
        AdLoadedListener() {
        }

        public void onAdLoaded() {
            findViewById(R.id.adds).setVisibility(View.VISIBLE);
            super.onAdLoaded();
        }
    }

    /**
     * Saves "instaLock", fired by the switch itself or by its row click.
     */
    class LockNewCheckedListener implements CompoundButton.OnCheckedChangeListener {
        LockNewCheckedListener() {
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            editor.putBoolean("instaLock", isChecked);
            editor.commit();
        }
    }

    /**
     * Saves "vib_flag_app", which onCreate reads with a default of false.
     */
    class VibCheckedListener implements CompoundButton.OnCheckedChangeListener {
        VibCheckedListener() {
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            editor.putBoolean("vib_flag_app", isChecked);
            editor.commit();
        }
    }

    /**
     * Saves "sound_flag_app", which onCreate reads with a default of true.
     */
    class SoundCheckedListener implements CompoundButton.OnCheckedChangeListener {
        SoundCheckedListener() {
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            editor.putBoolean("sound_flag_app", isChecked);
            editor.commit();

        }
    }

    /**
     * Each row click toggles its switch, so saving happens in the matching checked listener.
     */
    class VibRowClickListener implements View.OnClickListener {
        VibRowClickListener() {
        }

        public void onClick(View v) {
            vibSwitch.setChecked(!vibSwitch.isChecked());
        }
    }

    class SoundRowClickListener implements View.OnClickListener {
        SoundRowClickListener() {
        }

        public void onClick(View v) {
            soundSwitch.setChecked(!soundSwitch.isChecked());
        }
    }

    /**
     * Toggles stealthSwitch, whose StealthCheckedListener saves "stealthMode".
     */
    class StealthRowClickListener implements View.OnClickListener {
        StealthRowClickListener() {
        }

        public void onClick(View v) {
            stealthSwitch.setChecked(!stealthSwitch.isChecked());
        }
    }

    /**
     * Saves "stealthMode", which onCreate reads with a default of false.
     */
    class StealthCheckedListener implements CompoundButton.OnCheckedChangeListener {
        StealthCheckedListener() {
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            editor.putBoolean("stealthMode", isChecked);
            editor.commit();
        }
    }

    /**
     * Routes the on-screen back row through onBackPressed, so it behaves like the system back key.
     */
    class BackClickListener implements View.OnClickListener {
        BackClickListener() {
        }

        public void onClick(View v) {
            onBackPressed();
        }
    }
}
