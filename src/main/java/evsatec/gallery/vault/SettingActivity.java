/*
 * Runs the settings screen, where each row and switch reads or writes a value in the default
 * SharedPreferences: the calculator equal-key rule, the face-down action, fingerprint, night mode,
 * the slideshow interval, and the recovery e-mail and question. onCreate loads each stored value
 * into its view and registers the activity as click and checked-change listener. Row taps toggle a
 * switch or open another screen or dialog, and switch changes commit preferences. The face-down
 * action is chosen through RadioDialogFragment, then an app picker or URL dialog, and
 * FaceDownSensorListener performs it from accelerometer readings. onStop unregisters the sensor
 * and schedules LockCheckTask, which can finish this screen and MainActivity.
 */
package evsatec.gallery.vault;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import adapter.AppListAdapter;
import evsatec.ads.AdHelper;
import solneto.applock.ApplockSettingActivity;
import solneto.applock.AppLockUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class SettingActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioDialogFragment.ActionSelectionListener {
    /**
     * Set to the newest instance in onCreate and passed to AppLockUtils.loadNightMode and
     * AppLockChecker.showHint.
     */
    public static SettingActivity instance;
    TextView newIntruderText;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    /**
     * Written by onOptionSelected and by the URL dialog's invalid-input branch; this class never
     * reads it.
     */
    public int selectionMode;
    String selectedPackage;
    String selectedUrl;
    String websiteUrl;
    boolean hasAccelerometer;
    Sensor accelerometer;
    SharedPreferences.Editor prefsEditor;
    SwitchCompat equalSwitch;
    SwitchCompat faceDownSwitch;
    SwitchCompat fingerSwitch;
    FrameLayout autostartLayout;
    int lastDialogResult;
    boolean faceDownEnabled;
    /**
     * One-shot latch for the face-down action: it is set true when the action fires, and nothing
     * in this class sets it back, so a given activity instance acts at most once.
     */
    boolean faceDownTriggered;
    PowerManager powerManager;
    /**
     * Current face-down action: 0 closes the app, 1 launches the picked app, 2 opens the stored
     * URL. It is persisted under "selectedPos" and restored in onCreate.
     */
    public int selectedAction;
    SwitchCompat nightSwitch;
    SharedPreferences prefs;
    SensorManager sensorManager;
    TelephonyManager telephonyManager;
    TextView faceDownActionText;
    TextView intervalText;
    TextView emailText;
    View nightModeOverlay;
    AdHelper adHelper;

    /**
     * True after an app is picked or a URL is opened, and false after the URL dialog is cancelled
     * or gets bad input. onOptionSelected uses it to decide which mode to report while a picker is
     * open.
     */
    boolean hasPendingChoice = false;
    AdView adView;
    /**
     * The sensor listener is kept in a field so registerListener and unregisterListener in
     * onCheckedChanged, onResume and onStop all use the same object, which unregistering needs.
     */
    View.OnClickListener toastClickListener = new ToastClickListener();
    private SensorEventListener faceDownListener = new FaceDownSensorListener();
    LinearLayout applockLayout;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showIntervalDialog() {
        // Labels and seconds are parallel arrays, and IntervalClickListener uses the tapped index
        // for both. For example, tapping "20 sec" (index 4) stores 20 under "interval".
        CharSequence[] intervals = {"1 sec", "2 sec", "4 sec", "8 sec", "20 sec", "40 sec", "1 min"};
        final int[] intVals = {1, 2, 4, 8, 20, 40, 60};

        AlertDialog.Builder builder;
        // Lollipop and later get the Material light alert theme; older versions use the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Select Slideshow Interval");
        builder.setItems(intervals, new IntervalClickListener(intervals, intVals));
        builder.create().show();
    }

    /**
     * Keeps only installed packages that have a launch intent, so apps with no launcher entry
     * cannot be picked as the face-down target. The input order is kept, and if nothing qualifies
     * the result is an empty list, which gives an empty picker.
     */
    public List<ApplicationInfo> getLaunchableApps(Context context) {
        final PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        List<ApplicationInfo> returnList = new ArrayList<>();
        for (ApplicationInfo packageInfo : packages) {
            if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                returnList.add(packageInfo);
            }
        }
        return returnList;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void showWebsiteDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("New Website");
        builder.setMessage("Enter your URL here").setPositiveButton("OK", null).setNegativeButton("CANCEL", null);
        builder.setCancelable(false);

        EditText edittext = new EditText(getApplicationContext());
        edittext.setTextColor(Color.BLACK);
        edittext.setTypeface(AppLockUtils.typeface);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final AlertDialog dialog = builder.create();
        // setView is called on the built dialog rather than on the builder, so the EditText sits
        // under the message and above the buttons.
        dialog.setView(edittext);
        dialog.setOnShowListener(new UrlDialogShowListener(dialog, edittext));
        dialog.show();
    }

    @Override
    public void onOptionSelected(int position) {
        this.selectionMode = position;
        switch (position) {
            case 0:
                this.selectedAction = 0;
                // "CloseAppIns" is written only here; the action itself comes from "selectedPos".
                this.prefsEditor.putString("CloseAppIns", "CLS_APP");
                this.prefsEditor.putInt("selectedPos", this.selectedAction);
                this.prefsEditor.commit();
                this.faceDownActionText.setText(getResources().getString(R.string.action_close_app));
                return;
            case 1:
                showAppPicker();
                // If a choice is already pending, the mode reverts to the current action until the
                // new picker completes. For example, with an app already picked (selectedAction
                // 1), choosing 2 sets selectionMode to 1.
                this.selectionMode = this.hasPendingChoice ? this.selectedAction : 1;
                return;
            case 2:
                showWebsiteDialog();
                this.selectionMode = this.hasPendingChoice ? this.selectedAction : 2;
                return;
            default:
                return;
        }
    }

    /**
     * Builds a fresh adapter over getLaunchableApps each time, so apps installed since the last
     * opening show up. Choosing a row is handled by AppPickListener, which closes this dialog.
     */
    public void showAppPicker() {
        AppListAdapter mAppAdapter = new AppListAdapter(this, getLaunchableApps(this), getPackageManager());
        Dialog appPickerDialog = new Dialog(this);
        appPickerDialog.setContentView(R.layout.app_layout);
        ListView lv = (ListView) appPickerDialog.findViewById(R.id.lvApp);
        lv.setAdapter(mAppAdapter);
        lv.setOnItemClickListener(new AppPickListener(appPickerDialog));
        appPickerDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 87 comes from the recovery row and 143 from the question and answer rows.
        // Only a RESULT_OK reply refreshes the matching text from the preferences that the child
        // screen saved.
        if (requestCode == 87 && resultCode == RESULT_OK) {
            this.emailText.setText(this.prefs.getString("regEmail", "you did not set any e-mailId to recover password"));
        } else if (requestCode == 143 && resultCode == RESULT_OK) {
            ((TextView) findViewById(R.id.tvQue)).setText(this.prefs.getString("seq_question", "Doesn't save any question yet."));
            ((TextView) findViewById(R.id.tvAns)).setText(this.prefs.getString("seq_answer", "default"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.equal_btn:
                this.prefsEditor.putBoolean("needEqual", isChecked);
                if (isChecked) {
                    Toast.makeText(getApplicationContext(), "Remember to press = button after enter correct password into calculator", Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            case R.id.face_btn:
                if (isChecked) {
                    if (!this.hasAccelerometer)  {
                        Toast.makeText(getApplicationContext(), "Accelerometer sensor is not preset to avail this function.", Toast.LENGTH_LONG).show();
                        this.faceDownSwitch.setChecked(false);
                        break;
                    } else {
                        this.prefsEditor.putBoolean("faceDown", true);
                        this.prefsEditor.commit();
                        // The listener runs at normal delay only while the switch is on; onResume
                        // and onStop keep it registered while visible.
                        this.sensorManager.registerListener(this.faceDownListener, this.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                        this.faceDownEnabled = true;
                        break;
                    }
                }
                // Reached when the face-down switch is turned off, either by the user or by the
                // reset above.
                this.faceDownEnabled = false;
                this.sensorManager.unregisterListener(this.faceDownListener);
                this.prefsEditor.putBoolean("faceDown", false);
                this.prefsEditor.commit();
                break;
            case R.id.finger_btn:
                this.prefsEditor.putBoolean("isFinger", isChecked);
                Toast.makeText(getApplicationContext(), !isChecked ? "Fingerprint Disabled" : "Fingerprint enabled for calculator and App lock", Toast.LENGTH_SHORT).show();
                break;
            case R.id.night_btn:
                // The shared AppLockUtils.isNightMode flag is updated along with the preference;
                // onCreate reads that flag back after loadNightMode to set the switch.
                AppLockUtils.isNightMode = isChecked;
                this.prefsEditor.putBoolean("isNightMode", isChecked);
                if (!isChecked) {
                    // Turning off only fades the overlay to alpha 0, so it stays visible but
                    // transparent. Turning on makes it visible before fading in, so the animation
                    // can be seen.
                    this.nightModeOverlay.animate().alpha(0.0f);
                    break;
                } else {
                    this.nightModeOverlay.setVisibility(View.VISIBLE);
                    this.nightModeOverlay.animate().alpha(1.0f);
                    break;
                }
            case R.id.rlEqual:
                this.equalSwitch.setChecked(!this.equalSwitch.isChecked());
                break;
            case R.id.stealth_btn:
                this.prefsEditor.putBoolean("stealthMode", isChecked);
                break;
        }
        this.prefsEditor.commit();
    }

    /**
     * Most cases return after starting their screen. Cases that break instead (recovery and
     * app-lock settings) fall through to the shared transition animation at the end.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_changePassword:
                startActivity(new Intent(getApplicationContext(), ChangePasscodeActivity.class).putExtra("isForgot", false));
                overridePendingTransition(R.anim.activitychange, 0);
                return;
            case R.id.rl_interval:
                showIntervalDialog();
                return;
            case R.id.rl_recovery:
                Intent startForEmail = new Intent(getApplicationContext(), SetEmailActivity.class);
                startForEmail.putExtra("fromReset", true);
                // Started for a result so that onActivityResult can show the new e-mail when it
                // returns.
                startActivityForResult(startForEmail, 87);
                break;
            case R.id.rl_rateApp:
                // Opens this package's Play Store page through a plain ACTION_VIEW intent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                return;
            case R.id.rl_intruder:
                startActivity(new Intent(getApplicationContext(), AppIntruderActivity.class));
                // The "new intruder" badge is hidden and cleared in the preferences once the
                // intruder screen is opened.
                if (this.newIntruderText.getVisibility() == View.VISIBLE) {
                    this.newIntruderText.setVisibility(View.GONE);
                    this.prefsEditor.putBoolean("tvNewIntruder", false);
                    this.prefsEditor.commit();
                    return;
                }
                return;
            case R.id.rl_uninstall_protection:
                // "isNew" is cleared as soon as the uninstall-protection screen is opened.
                this.prefsEditor.putBoolean("isNew", false);
                this.prefsEditor.commit();
                startActivity(new Intent(getApplicationContext(), UninstallProtectionActivity.class));
                return;
            case R.id.rlhideicon:
                startActivity(new Intent(getApplicationContext(),HideAppIconActivity.class));
                return;
            case R.id.rlchangeicon:
                startActivity(new Intent(getApplicationContext(),CalcChangeAppIconActivity.class));
                return;
            case R.id.rlAutostart:
                Intent intent = new Intent(getApplicationContext(),CalcAutostartActivity.class);
                startActivity(intent);
                return;
            // Row taps only flip the switch; the switch's checked-change listener then saves the
            // value in onCheckedChanged, so all saving happens in one place.
            case R.id.rlEqual:
                this.equalSwitch.setChecked(!this.equalSwitch.isChecked());
                return;
            case R.id.rlFaceDown:
                this.faceDownSwitch.setChecked(!this.faceDownSwitch.isChecked());
                return;
            case R.id.rlNightMode:
                this.nightSwitch.setChecked(!this.nightSwitch.isChecked());
                return;
            case R.id.rlFingerMode:
                this.fingerSwitch.setChecked(!this.fingerSwitch.isChecked());
                return;
            // The current action is passed as "position" so the radio dialog opens with it
            // selected; the user's choice comes back through onOptionSelected.
            case R.id.rlFaceDownAction:
                FragmentManager fm = getFragmentManager();
                RadioDialogFragment rdf = new RadioDialogFragment();
                Bundle args = new Bundle();
                args.putInt("position", this.selectedAction);
                rdf.setArguments(args);
                rdf.show(fm, "alert_dialog_radio");
                return;
            case R.id.rlHint:
                AppLockChecker.showHint(instance);
                return;
            case R.id.rlBack:
                onBackPressed();
                return;
            case R.id.btnApplocksettings:
                this.startActivity(new Intent(getApplicationContext(), ApplockSettingActivity.class));
                break;
            default:
                return;
        }
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_setting);
        instance = this;

        /*Ad Related*/
        try {
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdLoadedListener());
        } catch (Exception e) { }
        findViewById(R.id.toolbar1).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
        this.powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        this.telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.prefsEditor = this.prefs.edit();
        this.nightModeOverlay = findViewById(R.id.viewNightMode);
        applockLayout = (LinearLayout) findViewById(R.id.llApplock);
        newIntruderText = (TextView) findViewById(R.id.tvNewIntruder);
        // A missing "tvNewIntruder" key counts as true, so the badge shows until the intruder
        // screen is first opened.
        newIntruderText.setVisibility(this.prefs.getBoolean("tvNewIntruder", true) ? View.VISIBLE : View.GONE);
        if(AppLockChecker.isAppLockSupported(getApplicationContext())) {
            applockLayout.setVisibility(View.VISIBLE);
        } else {
            applockLayout.setVisibility(View.GONE);
        }
        findViewById(R.id.rl_changePassword).setOnClickListener(this);
        findViewById(R.id.rlFaceDown).setOnClickListener(this);
        findViewById(R.id.rlFaceDownAction).setOnClickListener(this);
        findViewById(R.id.rl_uninstall_protection).setOnClickListener(this);
        findViewById(R.id.rl_recovery).setOnClickListener(this);
        findViewById(R.id.rlNightMode).setOnClickListener(this);
        findViewById(R.id.rl_interval).setOnClickListener(this);
        findViewById(R.id.rlEqual).setOnClickListener(this);
        findViewById(R.id.rl_rateApp).setOnClickListener(this);
        findViewById(R.id.btnApplocksettings).setOnClickListener(this);
        findViewById(R.id.rlBack).setOnClickListener(this);
        findViewById(R.id.rlHint).setOnClickListener(this);
        findViewById(R.id.rl_intruder).setOnClickListener(this);
        findViewById(R.id.rlhideicon).setOnClickListener(this);
        findViewById(R.id.rlchangeicon).setOnClickListener(this);
        autostartLayout = (FrameLayout) findViewById(R.id.rlAutostart);
        // The autostart row and its divider are made visible only when AppStateChecker reports
        // they are needed; the click listener is attached either way.
        if (AppStateChecker.isAutostartNeeded()) {
            autostartLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.view_auto).setVisibility(View.VISIBLE);
        }
        this.autostartLayout.setOnClickListener(this);
        this.nightSwitch = (SwitchCompat) findViewById(R.id.night_btn);
        // loadNightMode fills the shared flag before the switch copies it, and the listener is
        // attached only afterwards so this setChecked has no side effects.
        AppLockUtils.loadNightMode(instance);
        this.nightSwitch.setChecked(AppLockUtils.isNightMode);
        // The overlay starts hidden, and AppLockUtils.applyNightMode then sets it from the loaded
        // state.
        this.nightModeOverlay.setVisibility(View.GONE);
        AppLockUtils.applyNightMode(this.nightModeOverlay);
        this.fingerSwitch = (SwitchCompat) findViewById(R.id.finger_btn);
        this.nightSwitch.setOnCheckedChangeListener(this);
        this.faceDownSwitch = (SwitchCompat) findViewById(R.id.face_btn);
        // Read before the sensor lookup below, which decides whether a listener is registered
        // right away.
        this.faceDownEnabled = this.prefs.getBoolean("faceDown", false);
        this.faceDownSwitch.setChecked(this.faceDownEnabled);
        findViewById(R.id.rlEqual).setOnClickListener(this);
        this.faceDownSwitch.setOnCheckedChangeListener(this);
        this.equalSwitch = (SwitchCompat) findViewById(R.id.equal_btn);
        this.equalSwitch.setChecked(this.prefs.getBoolean("needEqual", false));
        this.equalSwitch.setOnCheckedChangeListener(this);
        ((TextView) findViewById(R.id.tvQue)).setText(this.prefs.getString("seq_question", "Doesn't save any question yet."));
        ((TextView) findViewById(R.id.tvAns)).setText(this.prefs.getString("seq_answer", "default"));
        View fingerView = findViewById(R.id.rlFingerMode);
        // Without usable fingerprint hardware the switch is disabled and a tap on the row explains why
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.fingerSwitch.setClickable(false);
            this.fingerSwitch.setEnabled(false);
            fingerView.setTag("Suitable FingerPrint hardware not detected in your phone");
            fingerView.setOnClickListener(this.toastClickListener);
        } else {
            this.keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            this.fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            // With no fingerprint service or no sensor, the switch is disabled and a tap on the
            // row shows the tag text in a toast.
            if (this.fingerprintManager == null) {
                this.fingerSwitch.setClickable(false);
                this.fingerSwitch.setEnabled(false);
                fingerView.setTag("Suitable FingerPrint hardware not detected in your phone");
                fingerView.setOnClickListener(this.toastClickListener);
            } else if (!this.fingerprintManager.isHardwareDetected()) {
                this.fingerSwitch.setClickable(false);
                this.fingerSwitch.setEnabled(false);
                fingerView.setTag("Suitable FingerPrint hardware not detected in your phone");
                fingerView.setOnClickListener(this.toastClickListener);
            } else if (this.keyguardManager.isKeyguardSecure() && this.fingerprintManager.hasEnrolledFingerprints()) {
                fingerView.setOnClickListener(this);
                this.fingerSwitch.setChecked(this.prefs.getBoolean("isFinger", false));
                this.fingerSwitch.setOnCheckedChangeListener(this);
            } else {
                fingerView.setTag("Please set atLeast one fingerprint on your phone");
                fingerView.setOnClickListener(this.toastClickListener);
                this.fingerSwitch.setClickable(false);
                this.fingerSwitch.setEnabled(false);
            }
        }
        this.emailText = (TextView) findViewById(R.id.textView5);
        this.emailText.setText(this.prefs.getString("regEmail", "you did not set any e-mailId to recover password"));
        this.emailText.setTypeface(AppLockUtils.typeface);
        this.intervalText = (TextView) findViewById(R.id.tvIntervalTime);
        this.faceDownActionText = (TextView) findViewById(R.id.tvFDAction);
        this.intervalText.setTypeface(AppLockUtils.typeface);
        this.faceDownActionText.setTypeface(AppLockUtils.typeface);
        // Shows the stored seconds, defaulting to 2. After a restart a stored 60 reads "60 sec",
        // while the dialog itself writes its label, such as "1 min".
        this.intervalText.setText(this.prefs.getInt("interval", 2) + " sec");
        this.selectedAction = this.prefs.getInt("selectedPos", 0);
        // Action 0 shows the close-app text, 1 adds the stored app name, and any other value takes
        // the website branch with the stored URL appended.
        this.faceDownActionText.setText(this.selectedAction == 0 ? getResources().getString(R.string.action_close_app) : this.selectedAction == 1 ? getResources().getString(R.string.action_another_app) + this.prefs.getString("app_name", "") : getResources().getString(R.string.action_website) + this.prefs.getString("URL_Name", ""));
        // An exception here is swallowed, and hasAccelerometer keeps its default false, so the
        // face-down switch will not turn on.
        try {
            this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // When the list is empty, hasAccelerometer stays false and the face-down switch
            // refuses to turn on.
            List<Sensor> sensors = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensors.size() > 0) {
                this.hasAccelerometer = true;
                this.accelerometer = sensors.get(0);
            } else {
                this.hasAccelerometer = false;
            }
        } catch (Exception e) { }
        // Restores sensing when face-down was left enabled. onResume, which follows onCreate, does
        // the same after each return to the screen.
        if (this.faceDownEnabled) {
            this.sensorManager.registerListener(this.faceDownListener, this.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // The question and answer rows both open the same screen with request code 143, so either
        // one refreshes both texts when it returns with RESULT_OK.
        findViewById(R.id.ll_que).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(), StartSetPasswordActivity.class).putExtra("fromSetting", true), 143);
            }
        });
        findViewById(R.id.ll_ans).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(), StartSetPasswordActivity.class).putExtra("fromSetting", true), 143);
            }
        });

        /*Delayed ad call*/
        adHelper=new AdHelper();
        // The Handler is created on the main thread, so the AdHelper call runs there about one
        // second after onCreate.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run() {
                adHelper.show(SettingActivity.this);
            }
        },1000);
    }

    protected void onPause() {
        // Sets the exit animation for this screen when it leaves the foreground.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    /**
     * Registers the listener again because onStop removes it whenever face-down is enabled.
     */
    protected void onResume() {
        super.onResume();
        if (this.faceDownEnabled) {
            this.sensorManager.registerListener(this.faceDownListener, this.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Sensing stops while the screen is hidden. LockCheckTask is scheduled only if the telephony
     * service was found in onCreate, and runs once, 1000 ms later.
     */
    public void onStop() {
        super.onStop();
        if (this.faceDownEnabled) {
            this.sensorManager.unregisterListener(this.faceDownListener);
        }
        if (this.telephonyManager != null) {
            AppLockUtils.scheduleOnce(new LockCheckTask(), 1000);
        }
    }

    /**
     * Shows the label in intervalText and saves the matching seconds value. The dialog is
     * dismissed first, so a tap cannot reach it twice.
     */
    class IntervalClickListener implements DialogInterface.OnClickListener {
        private final int[] intervals;
        private final CharSequence[] labels;

        IntervalClickListener(CharSequence[] labelValues, int[] intervalValues) {
            this.labels = labelValues;
            this.intervals = intervalValues;
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The label is shown as it appears in the list. For example, index 6 shows "1 min" and
            // stores 60.
            intervalText.setText(this.labels[which]);
            prefsEditor.putInt("interval", this.intervals[which]);
            prefsEditor.commit();
        }
    }

    /**
     * Sets the face-down action to launching the chosen app: it stores the package and its visible
     * label, marks the choice as pending, saves "selectedPos" as 1 and commits before closing the
     * picker.
     */
    class AppPickListener implements AdapterView.OnItemClickListener {
        private final Dialog dialog;

        AppPickListener(Dialog pickerDialog) {
            this.dialog = pickerDialog;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ApplicationInfo selectedApp = ((AppListAdapter) parent.getAdapter()).getItem(position);
            selectedPackage = selectedApp.packageName;
            prefsEditor.putString("Package_Name", selectedPackage);
            // The label is saved so that onCreate and this method can show the app's name without
            // looking the package up again.
            prefsEditor.putString("app_name", selectedApp.loadLabel(getPackageManager()).toString());
            hasPendingChoice = true;
            selectedAction = 1;
            prefsEditor.putInt("selectedPos", selectedAction);
            prefsEditor.commit();
            lastDialogResult = 1;
            this.dialog.dismiss();
            faceDownActionText.setText(getResources().getString(R.string.action_another_app) + prefs.getString("app_name", ""));
        }
    }

    /**
     * Replaces the alert's default button handlers once the dialog is showing, so URL input can be
     * checked before the dialog closes.
     */
    class UrlDialogShowListener implements DialogInterface.OnShowListener {
        private final AlertDialog dialog;
        private final EditText urlInput;

        class UrlConfirmClickListener implements View.OnClickListener {
            private final DialogInterface dialog;
            private final EditText urlInput;

            UrlConfirmClickListener(EditText input, DialogInterface dialogInterface) {
                this.urlInput = input;
                this.dialog = dialogInterface;
            }

            public void onClick(View v) {
                String url = this.urlInput.getEditableText().toString();
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    if (!(url.startsWith("https://") || url.startsWith("http://"))) {
                        url = "http://" + url;
                    }
                    websiteUrl = url;
                    // Only valid input closes the dialog and changes the action to 2.
                    this.dialog.dismiss();
                    selectedAction = 2;
                    prefsEditor.putString("URL_Name", websiteUrl);
                    prefsEditor.putInt("selectedPos", selectedAction);
                    prefsEditor.commit();
                    faceDownActionText.setText(getResources().getString(R.string.action_website) + url);
                } else {
                    Toast.makeText(getApplicationContext(), "INVALID URL", Toast.LENGTH_SHORT).show();
                    hasPendingChoice = false;
                    selectionMode = 2;
                }
                // Set on both valid and invalid confirms.
                lastDialogResult = 2;
            }
        }

        class UrlCancelClickListener implements View.OnClickListener {
            private final AlertDialog dialog;

            UrlCancelClickListener(AlertDialog alertDialog) {
                this.dialog = alertDialog;
            }

            /**
             * Closes the dialog and clears the pending flag; the stored action and URL stay as
             * they were.
             */
            public void onClick(View v) {
                this.dialog.dismiss();
                hasPendingChoice = false;
            }
        }

        UrlDialogShowListener(AlertDialog alertDialog, EditText input) {
            this.dialog = alertDialog;
            this.urlInput = input;
        }

        public void onShow(DialogInterface dialogInterface) {
            // The click listeners are replaced in onShow, after the buttons exist, so the OK button
            // no longer dismisses the dialog on its own. An invalid URL therefore leaves the dialog
            // open for correction.
            this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new UrlConfirmClickListener(this.urlInput, dialogInterface));
            this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new UrlCancelClickListener(this.dialog));
        }
    }

    /**
     * Does two independent checks in one pass. A live call, or a foreground package that is not
     * this app, finishes both MainActivity and this screen. A screen that is off opens
     * CalculatorActivity and finishes both. Any exception, for example from a null reference,
     * stops the pass and is only printed.
     */
    class LockCheckTask extends TimerTask {
        public void run() {
            try {
                if (AppLockUtils.isCallActive(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                    MainActivity.instance.finish();
                    finish();
                }
                if (!AppLockUtils.isScreenOn(powerManager)) {
                    startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
                    MainActivity.instance.finish();
                    finish();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Turns accelerometer readings into the stored face-down action. It is registered only while
     * face-down is enabled, and faceDownTriggered allows one firing.
     */
    class FaceDownSensorListener implements SensorEventListener {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent sensorEvent) {
            // values[2] is acceleration along the axis out of the screen in m/s². It reads about
            // +9.8 when the phone lies face up and about -9.8 when it lies face down.
            float rawZValue = sensorEvent.values[2];
            // Gravity on the z axis close to -g means the screen faces down
            if (!(rawZValue > 9.0f && rawZValue < 10.0f) && (rawZValue > -10.0f && rawZValue < -9.0f) && !faceDownTriggered) {
                faceDownTriggered = true;
                Intent startMain;
                // The actions are separate ifs, checked in the order 1, 2, 0. Only branch 2 writes
                // selectedAction, and it writes 2 again, so at most one action runs per firing.
                if (selectedAction == 1) {
                    // Launches the package stored by AppPickListener; if none was ever picked, the
                    // lookup default is null.
                    AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                }
                if (selectedAction == 2) {
                    // Opens the URL saved by the URL dialog; the lookup default is null.
                    selectedUrl = prefs.getString("URL_Name", null);
                    AppLockUtils.viewUrl(SettingActivity.this, selectedUrl);
                    hasPendingChoice = true;
                    selectedAction = 2;
                }
                if (selectedAction == 0) {
                    startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    // NEW_TASK starts the home screen as its own task, which acts as the "close
                    // app" action.
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                }
            }
        }
    }

    /**
     * Shared by every disabled fingerprint row; each row carries its own message as its tag.
     */
    class ToastClickListener implements View.OnClickListener {
        ToastClickListener() {
        }

        public void onClick(View view) {
            // The message text is the row's tag, set in onCreate.
            Toast.makeText(getApplicationContext(), (String) view.getTag(), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * The ad area R.id.adds becomes visible only after an ad has actually loaded, so a failed
     * request leaves no empty space shown.
     */
    class AdLoadedListener extends AdListener {
        @Override
        public void onAdLoaded() {
            findViewById(R.id.adds).setVisibility(View.VISIBLE);
            super.onAdLoaded();
        }
    }
}
