/*
 * Shows a settings screen that turns a fake cover on or off, stored as the "isFakeCover"
 * preference and shown by which of two tick images is visible. Turning it off happens at once, but
 * turning it on starts CoverTrialActivity for result with request 131, and only a successful
 * result writes the preference. When "faceDown" is set, an accelerometer listener acts once when
 * the device is laid face down: it goes home, launches a stored package or opens a stored URL,
 * depending on "selectedPos". On stop, a one-shot task runs a second later and finishes the app's
 * open screens if a call is active, another package is in front, or the screen is off; in the
 * screen-off case it also brings up the calculator screen.
 */
package evsatec.gallery.vault;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import solneto.applock.ApplockSettingActivity;
import solneto.applock.AppLockUtils;
import solneto.applock.ListApplicationActivity;

import java.util.TimerTask;

public class CoverActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    /**
     * Assigned in onCreate; CoverTrialActivity's lock check task reads it to finish this screen.
     */
    public static CoverActivity instance = null;
    SharedPreferences.Editor edit;
    /**
     * Only the listener sets this, and it is never reset to false in this class, so the face-down
     * action fires at most once per activity instance.
     */
    boolean faceDownFlag;
    private SensorEventListener faceDownListener = new FaceDownListener();
    View nightModeView;
    FrameLayout coverOffFrame;
    FrameLayout coverOnFrame;
    SharedPreferences prefs;
    PowerManager powerManager;
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Read from "selectedPos" only when face-down is enabled: 0 goes home, 1 launches the package
     * stored under "Package_Name", 2 opens the URL stored under "URL_Name"; any other value does
     * nothing.
     */
    public int selectedPosition;
    TelephonyManager tm;
    String url;
    ImageView ivTick0;
    ImageView ivTick1;

    class FaceDownListener implements SensorEventListener {
        FaceDownListener() {
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Only the z component is read. The first clause of the test is true for every value
         * between -10 and -9, so in effect only that range decides: z = -9.6 passes, while a
         * tilted device at z = -8.5 does not.
         */
        public void onSensorChanged(SensorEvent event) {
            try {
                float g = event.values[2];
                // The device lies face down when the z axis reads about -9.8
                if ((g <= 9.0f || g >= 10.0f) && g > -10.0f && g < -9.0f && !CoverActivity.this.faceDownFlag) {
                    // Set before the action runs, so further readings in the range are ignored,
                    // and the flag stays set even if the launch below throws and the exception is
                    // swallowed.
                    CoverActivity.this.faceDownFlag = true;
                    if (CoverActivity.this.selectedPosition == 1) {
                        AppLockUtils.launchApp(CoverActivity.this.getApplicationContext(), CoverActivity.this.getPackageManager(), CoverActivity.this.prefs.getString("Package_Name", null));
                    }
                    if (CoverActivity.this.selectedPosition == 2) {
                        CoverActivity.this.url = CoverActivity.this.prefs.getString("URL_Name", null);
                        CoverActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CoverActivity.this.url)));
                    }
                    if (CoverActivity.this.selectedPosition == 0) {
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        CoverActivity.this.startActivity(i);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs once, scheduled from onStop with a 1000 ms delay. The two checks are independent, so
     * both can fire in the same run.
     */
    private class LockCheckTask extends TimerTask {
        private LockCheckTask() {
        }

        public void run() {
            try {
                // Either case counts as the user leaving: a call in progress, or a foreground
                // package other than this app. Each screen is finished only through its static
                // instance field, and only when that field is non-null.
                if (AppLockUtils.isCallActive(CoverActivity.this.tm)
                        || !AppLockUtils.getForegroundPackage(CoverActivity.this.getApplicationContext()).equals(CoverActivity.this.getPackageName())) {
                    CoverActivity.this.finish();
                    if (ListApplicationActivity.instance != null) {
                        ListApplicationActivity.instance.finish();
                    }
                    if (ApplockSettingActivity.instance != null) {
                        ApplockSettingActivity.instance.finish();
                    }
                    if (SettingActivity.instance != null) {
                        SettingActivity.instance.finish();
                    }
                    if (MainActivity.instance != null) {
                        MainActivity.instance.finish();
                    }
                }
                // Tested even when the first branch has already run. When the screen is off, the
                // same screens are finished and the calculator screen is then started, so the user
                // returns to it.
                if (!AppLockUtils.isScreenOn(CoverActivity.this.powerManager)) {
                    CoverActivity.this.finish();
                    if (ListApplicationActivity.instance != null) {
                        ListApplicationActivity.instance.finish();
                    }
                    if (ApplockSettingActivity.instance != null) {
                        ApplockSettingActivity.instance.finish();
                    }
                    if (SettingActivity.instance != null) {
                        SettingActivity.instance.finish();
                    }
                    if (MainActivity.instance != null) {
                        MainActivity.instance.finish();
                    }
                    Intent intent = new Intent(CoverActivity.this.getApplicationContext(), CalculatorActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing calculator instance and clears the
                    // screens above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    CoverActivity.this.startActivity(intent);
                }
            } catch (Exception e) {
                // A failure is only printed, and the task does not run again.
                e.printStackTrace();
            }
        }
    }

    /**
     * Request 131 is the swipe trial; only RESULT_OK turns the cover on and moves the tick to
     * the second option.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code goes straight to super without touching the preference.
        if (requestCode == 131 && resultCode == RESULT_OK) {
            Toast.makeText(getApplicationContext(), "Fake Cover has been set", Toast.LENGTH_SHORT).show();
            this.edit.putBoolean("isFakeCover", true);
            // commit writes the value synchronously, so a later read of "isFakeCover" in onCreate
            // sees it.
            this.edit.commit();
            this.ivTick0.setVisibility(View.GONE);
            this.ivTick1.setVisibility(View.VISIBLE);
        } else if (requestCode == 131 && resultCode != RESULT_OK) {
            Toast.makeText(getApplicationContext(), "Please complete action to apply cover.", Toast.LENGTH_SHORT).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first option changes state here. The second option waits for the trial result, and
     * its preference and ticks are updated in onActivityResult.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.flIcon0:
                this.ivTick0.setVisibility(View.VISIBLE);
                this.ivTick1.setVisibility(View.GONE);
                this.edit.putBoolean("isFakeCover", false);
                this.edit.commit();
                Toast.makeText(getApplicationContext(), "Fake Cover Disabled", Toast.LENGTH_SHORT).show();
                return;
            case R.id.flIcon1:
                startActivityForResult(new Intent(getApplicationContext(), CoverTrialActivity.class), 131);
                return;
            default:
                return;
        }
    }

    /**
     * prefs and edit are assigned before the click listeners are set, because onClick and
     * onActivityResult write through edit.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applock_fake_cover);
        instance = this;
        // An ad that fails to load is ignored, so the rest of the screen still sets up.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdView adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(adRequest);
        } catch (Exception e) {
        }
        this.nightModeView = findViewById(R.id.viewNightMode);
        AppLockUtils.applyNightMode(this.nightModeView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.edit = this.prefs.edit();
        this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        this.coverOffFrame = (FrameLayout) findViewById(R.id.flIcon0);
        this.coverOnFrame = (FrameLayout) findViewById(R.id.flIcon1);
        this.coverOffFrame.setOnClickListener(this);
        this.coverOnFrame.setOnClickListener(this);
        this.ivTick0 = (ImageView) findViewById(R.id.ivTick0);
        this.ivTick1 = (ImageView) findViewById(R.id.ivTick1);
        // Only a stored true swaps the ticks; otherwise they keep their layout visibility.
        if (this.prefs.getBoolean("isFakeCover", false)) {
            this.ivTick0.setVisibility(View.GONE);
            this.ivTick1.setVisibility(View.VISIBLE);
        }
        try {
            // sensorManager stays null when face-down is off, and onResume and onStop test that to
            // skip the sensor calls.
            if (this.prefs.getBoolean("faceDown", false)) {
                this.selectedPosition = this.prefs.getInt("selectedPos", 0);
                this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // If the device has no accelerometer, get(0) throws and the exception is
                // swallowed, leaving the feature off.
                this.sensor = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                this.sensorManager.registerListener(this.faceDownListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    @TargetApi(11)
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * The action-bar home button acts like back and consumes the event; other items go to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Uses no enter animation for the next screen and R.anim.exit for this one.
     */
    protected void onPause() {
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    /**
     * Registers the listener again after onStop removed it. This happens only when onCreate
     * obtained a sensorManager, that is, when face-down was enabled.
     */
    protected void onResume() {
        try {
            if (this.sensorManager != null) {
                this.sensorManager.registerListener(this.faceDownListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        super.onResume();
    }

    protected void onStart() {
        super.onStart();
    }

    /**
     * The listener is removed first so no face-down action fires while the screen is not visible.
     * The lock check is then scheduled for one second later.
     */
    protected void onStop() {
        try {
            if (this.sensorManager != null) {
                this.sensorManager.unregisterListener(this.faceDownListener);
            }
        } catch (Exception e) {
        }
        // The task passes tm to isCallActive, so it is scheduled only when a TelephonyManager was
        // obtained.
        if (this.tm != null) {
            AppLockUtils.scheduleOnce(new LockCheckTask(), 1000);
        }
        super.onStop();
    }
}
