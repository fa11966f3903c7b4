/*
 * Shows an ad banner and a button that requests auto-start permission, and while the faceDown
 * preference is set it watches the accelerometer so that turning the phone face down takes the
 * user away from this screen. onCreate reads the preferences and picks the first accelerometer.
 * onResume registers the listener, and onStop unregisters it and schedules a one-off watchdog one
 * second later. The watchdog finishes both this activity and MainActivity.instance when a call is
 * active or another package is in the foreground. When the screen is off, it also starts
 * CalculatorActivity before finishing them.
 */
package evsatec.gallery.vault;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.TimerTask;

import solneto.applock.AppLockUtils;

/**
 * Screen whose button opens the device's auto-start permission setting. While the "faceDown"
 * preference is on, turning the phone face down performs the action chosen by selectedPos (0 home
 * screen, 1 launch a stored package, 2 open a stored URL).
 */
public class CalcAutostartActivity extends AppCompatActivity {
    PowerManager powerManager;
    TelephonyManager telephonyManager;

    RelativeLayout autostartButton;

    boolean faceDown;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    SensorManager sensorManager;
    boolean hasSensor;
    Sensor sensor;
    private SensorEventListener sensorListener;
    /**
     * Set on the first face-down reading and never cleared here, so the chosen action fires at
     * most once per activity instance.
     */
    boolean triggered;
    boolean urlOpened;
    String url;
    public int selectedPos;

    View nightModeView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_autostart);

        // Ad loading errors are swallowed so the screen still opens without a banner.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            ((AdView) findViewById(R.id.adView)).loadAd(adRequest);
        }catch (Exception e){

        }

        nightModeView = findViewById(R.id.viewNightMode);
        AppLockUtils.applyNightMode(nightModeView);

        urlOpened = false;

        sensorListener = new FaceDownListener();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        faceDown = prefs.getBoolean("faceDown", false);
        selectedPos = prefs.getInt("selectedPos", 0);

        autostartButton = (RelativeLayout) findViewById(R.id.btn_hideicon_switch);
        autostartButton.setOnClickListener(new AutostartClickListener());

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Takes the first accelerometer the system lists; sensor stays null when the list is
        // empty.
        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensors.size() > 0) {
                hasSensor = true;
                sensor = sensors.get(0);
            }
            else {
                hasSensor = false;
            }
        } catch (Exception e) {

        }

        // Listening happens only while the face-down preference is on.
        if (faceDown)
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override

    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            finish();

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (faceDown) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering with no sensor argument detaches the listener from every sensor it was
        // registered on.
        if (faceDown)
            sensorManager.unregisterListener(sensorListener);
        if (telephonyManager != null) {
            // The watchdog runs once on a timer thread after 1000 ms, and is only scheduled when a
            // telephony service exists.
            AppLockUtils.scheduleOnce(new WatchdogTask(), 1000L);
        }
    }

    class FaceDownListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            // values[2] is acceleration along the screen's normal in m/s². Lying flat face up
            // reads about +9.8 (gravity), and face down about -9.8. For example, z = -9.7 falls in
            // (-10, -9) and triggers the action, while z = 9.7 matches the face-up branch and does
            // nothing.
            float z = event.values[2];

            if(z > 9 && z < 10) {
                // face up: nothing to do
            }
            else if(z > -10 && z < -9 && !triggered){
                triggered = true;
                // Each value 0, 1 or 2 matches exactly one branch; any other selectedPos does
                // nothing apart from setting triggered.
                if (selectedPos == 1){
                    AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                }
                if (selectedPos == 2){
                    // The URL is read at trigger time, so the latest saved value is used, and
                    // urlOpened records that it was opened.
                    url = prefs.getString("URL_Name", null);
                    AppLockUtils.viewUrl(CalcAutostartActivity.this, url);
                    urlOpened = true;
                    selectedPos = 2;
                }
                if (selectedPos == 0){
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    // FLAG_ACTIVITY_NEW_TASK starts the home screen in its own task.
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    class WatchdogTask extends TimerTask {
        @Override
        public void run() {
            try{
                // Any foreground package other than this app, or an active call, closes both
                // screens. A null foreground package throws here and is caught below.
                if (AppLockUtils.isCallActive(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                    MainActivity.instance.finish();
                    CalcAutostartActivity.this.finish();
                }
                if (!AppLockUtils.isScreenOn(powerManager)) {
                    // Starting CalculatorActivity before finishing means that, after the screen
                    // goes off, the user returns to the calculator instead of this screen.
                    startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
                    MainActivity.instance.finish();
                    CalcAutostartActivity.this.finish();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    class AutostartClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The permission screen itself is opened by AppStateChecker using the application
            // context.
            AppStateChecker.enableAutoStart(getApplicationContext());
        }
    }
}
