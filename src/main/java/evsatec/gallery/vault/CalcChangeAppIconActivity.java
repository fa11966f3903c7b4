/*
 * Lets the user pick one of six launcher icons and restores that choice whenever the screen opens,
 * alongside the face-down and leave-the-app guards. Tapping a frame builds the package-qualified
 * alias for that icon and the five other aliases, hands them to changeAppIcon, moves the tick with
 * selectTick and stores the choice as "isFirstLauncher" (1 to 6) in default shared preferences.
 * onCreate reads that value back to place the tick and set AppLockUtils.launcherIconType. When
 * "faceDown" is true, an accelerometer listener is registered in onCreate and onResume and removed
 * in onStop, and it runs the action stored as "selectedPos". Each onStop also schedules
 * SecurityCheckTask, which can close this screen and MainActivity.instance.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import evsatec.ads.AdHelper;
import solneto.applock.AppLockUtils;

/**
 * The six click handlers, the sensor listener and the delayed task all read and write the fields
 * below, so they share one set of preferences, editor and managers per activity instance.
 */
public class CalcChangeAppIconActivity extends AppCompatActivity {

    /**
     * Index n of tickIcon and iconFrame pairs with icon alias n+1 and stored value n+1, so
     * tickIcon2 and iconFrame2 belong to "isFirstLauncher" 3.
     */
    ImageView tickIcon0, tickIcon1, tickIcon2, tickIcon3, tickIcon4, tickIcon5;
    FrameLayout iconFrame0, iconFrame1, iconFrame2, iconFrame3, iconFrame4, iconFrame5;

    /**
     * Rebuilt on every icon tap, so they only ever hold the aliases of the most recent tap.
     */
    List<String> otherAliases;
    String activeAlias;

    /**
     * Hides all six ticks first and then shows the one passed in, so exactly one of them is
     * visible when iv is one of the six.
     */
    public void selectTick(ImageView iv) {
        tickIcon0.setVisibility(View.GONE);
        tickIcon1.setVisibility(View.GONE);
        tickIcon2.setVisibility(View.GONE);
        tickIcon3.setVisibility(View.GONE);
        tickIcon4.setVisibility(View.GONE);
        tickIcon5.setVisibility(View.GONE);
        iv.setVisibility(View.VISIBLE);
    }

    /**
     * Passes the chosen alias as the main activity name, the remaining aliases as the component
     * names and this app's package name to AppIconVisibility, then calls applyIconState once on
     * the built object.
     */
    public void changeAppIcon(String activeIconAlias, List<String> list) {
        AppIconVisibility iconVisibility = new AppIconVisibility.Builder(this)
                .setMainActivityName(activeIconAlias)
                .setComponentNames(list)
                .setPackageName(getPackageName())
                .build();

        iconVisibility.applyIconState();
    }


    /**
     * One listener instance is created in onCreate and reused, so the unregister call in onStop
     * removes the same object that onCreate and onResume register.
     */
    private SensorEventListener faceDownListener;
    PowerManager powerManager;
    TelephonyManager telephonyManager;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    boolean faceDownEnabled;
    Sensor sensor;

    /**
     * Set during sensor setup: true when at least one accelerometer exists, in which case sensor
     * holds the first one; otherwise sensor stays null.
     */
    boolean hasSensor;
    SensorManager sensorManager;
    View nightModeView;

    boolean contentReady = false;

    /**
     * Created and loaded in onCreate, so onBackPressed relies on onCreate having run before a back
     * press.
     */
    AdHelper adHelper;

    /**
     * Runs the normal back handling first and then asks adHelper to show an ad with this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        adHelper.show(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_appicon);
        contentReady = true;

        // Ad loading is wrapped so that a missing ad view or a load error is swallowed and the
        // rest of setup still runs.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdView adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(adRequest);
        } catch (Exception e) {
        }

        nightModeView = findViewById(R.id.viewNightMode);
        AppLockUtils.applyNightMode(nightModeView);


        // Initialised and loaded here, before any back press or back-row tap can call show.
        adHelper = new AdHelper();
        adHelper.init(CalcChangeAppIconActivity.this);
        adHelper.load();

        // Default shared preferences hold the icon choice, the face-down switch, the face-down
        // action, the package name and the URL read below.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        iconFrame0 = (FrameLayout) findViewById(R.id.flIcon0);
        iconFrame1 = (FrameLayout) findViewById(R.id.flIcon1);
        iconFrame2 = (FrameLayout) findViewById(R.id.flIcon2);
        iconFrame3 = (FrameLayout) findViewById(R.id.flIcon3);
        iconFrame4 = (FrameLayout) findViewById(R.id.flIcon4);
        iconFrame5 = (FrameLayout) findViewById(R.id.flIcon5);


        tickIcon0 = (ImageView) findViewById(R.id.ivTick0);
        tickIcon1 = (ImageView) findViewById(R.id.ivTick1);
        tickIcon2 = (ImageView) findViewById(R.id.ivTick2);
        tickIcon3 = (ImageView) findViewById(R.id.ivTick3);
        tickIcon4 = (ImageView) findViewById(R.id.ivTick4);
        tickIcon5 = (ImageView) findViewById(R.id.ivTick5);

        // The back row goes through onBackPressed, so it shows the ad just like the system back
        // key.
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Selected Icon Tick
        if (prefs.getInt("isFirstLauncher", 1) == 1) {
            selectTick(tickIcon0);
        } else if (prefs.getInt("isFirstLauncher", 1) == 2) {
            selectTick(tickIcon1);
        } else if (prefs.getInt("isFirstLauncher", 1) == 3) {
            selectTick(tickIcon2);
        } else if (prefs.getInt("isFirstLauncher", 1) == 4) {
            selectTick(tickIcon3);
        } else if (prefs.getInt("isFirstLauncher", 1) == 5) {
            selectTick(tickIcon4);
        } else if (prefs.getInt("isFirstLauncher", 1) == 6) {
            selectTick(tickIcon5);
        }

        // Keeps the shared launcherIconType in step with the stored choice, using the same default of
        // 1 when nothing is stored.
        AppLockUtils.launcherIconType = prefs.getInt("isFirstLauncher", 1);


        // Cleared on each creation; it becomes true only after the face-down listener has opened a
        // URL.
        urlOpened = false;
        faceDownListener = new CalcChangeAppIconActivity.FaceDownSensorListener();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        // Face-down handling stays off unless "faceDown" is stored as true, and a missing
        // "selectedPos" gives action 0, which sends the user to the home screen.
        faceDownEnabled = prefs.getBoolean("faceDown", false);
        selectedAction = prefs.getInt("selectedPos", 0);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);


        // Example: tapping the first frame sets launcherIconType to 1, makes the icon1 alias
        // active with icon2 to icon6 as the others, ticks tickIcon0 and stores 1.
        iconFrame0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLockUtils.launcherIconType = 1;
                otherAliases = new ArrayList<String>();
                // Each alias is the pack_name string, a dot and the per-icon string, read from
                // resources on every tap.
                activeAlias = getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1);
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));

                changeAppIcon(activeAlias, otherAliases);
                selectTick(tickIcon0);
                Toast.makeText(getApplicationContext(), "App Icon Changed. Please read 'Note'", Toast.LENGTH_LONG).show();
                // The stored value runs from 1 to 6 and matches the tick index plus one. onCreate
                // reads it back to restore the tick and AppLockUtils.launcherIconType.
                editor.putInt("isFirstLauncher", 1);
                editor.commit();
                try {
                    editor.apply();
                    editor.commit();
                } catch (Exception e) {

                }
            }
        });

        // Same steps as the first frame but for icon2; the other aliases come in a different
        // order, yet they are still exactly the five remaining icons.
        iconFrame1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLockUtils.launcherIconType = 2;
                otherAliases = new ArrayList<String>();
                activeAlias = getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2);
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));

                changeAppIcon(activeAlias, otherAliases);
                selectTick(tickIcon1);
                Toast.makeText(getApplicationContext(), "App Icon Changed. Please read 'Note'", Toast.LENGTH_LONG).show();
                editor.putInt("isFirstLauncher", 2);
                editor.commit();
                try {
                    editor.apply();
                    editor.commit();
                } catch (Exception e) {
                }
            }
        });

        // Third icon: icon3 becomes active and the value 3 is stored.
        iconFrame2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLockUtils.launcherIconType = 3;
                otherAliases = new ArrayList<String>();
                activeAlias = getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3);
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));

                changeAppIcon(activeAlias, otherAliases);
                selectTick(tickIcon2);
                Toast.makeText(getApplicationContext(), "App Icon Changed. Please read 'Note'", Toast.LENGTH_LONG).show();
                editor.putInt("isFirstLauncher", 3);
                editor.commit();
                try {
                    editor.apply();
                    editor.commit();
                } catch (Exception e) {
                }
            }
        });

        // Fourth icon: icon4 becomes active and the value 4 is stored.
        iconFrame3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLockUtils.launcherIconType = 4;
                otherAliases = new ArrayList<String>();
                activeAlias = getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4);
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));

                changeAppIcon(activeAlias, otherAliases);
                selectTick(tickIcon3);
                Toast.makeText(getApplicationContext(), "App Icon Changed. Please read 'Note'", Toast.LENGTH_LONG).show();
                editor.putInt("isFirstLauncher", 4);
                editor.commit();
                try {
                    editor.apply();
                    editor.commit();
                } catch (Exception e) {
                }
            }
        });

        // Fifth icon: icon5 becomes active and the value 5 is stored.
        iconFrame4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLockUtils.launcherIconType = 5;
                otherAliases = new ArrayList<String>();
                activeAlias = getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5);
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6));

                changeAppIcon(activeAlias, otherAliases);
                selectTick(tickIcon4);
                Toast.makeText(getApplicationContext(), "App Icon Changed. Please read 'Note'", Toast.LENGTH_LONG).show();
                editor.putInt("isFirstLauncher", 5);
                editor.commit();
                try {
                    editor.apply();
                    editor.commit();
                } catch (Exception e) {
                }
            }
        });

        // Sixth icon: icon6 becomes active and the value 6 is stored, with icon3 listed last among
        // the others.
        iconFrame5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLockUtils.launcherIconType = 6;
                otherAliases = new ArrayList<String>();
                activeAlias = getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon6);
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon1));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon2));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon4));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon5));
                otherAliases.add(getResources().getString(R.string.pack_name) + "." + getApplicationContext().getResources().getString(R.string.call_MainLauncher_icon3));

                changeAppIcon(activeAlias, otherAliases);
                selectTick(tickIcon5);
                Toast.makeText(getApplicationContext(), "App Icon Changed. Please read 'Note'", Toast.LENGTH_LONG).show();
                editor.putInt("isFirstLauncher", 6);
                editor.commit();
                try {
                    editor.apply();
                    editor.commit();
                } catch (Exception e) {
                }
            }
        });

        // Sensor Setup

        try {
            // Any exception during lookup is swallowed, which leaves hasSensor false and sensor
            // null.
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

            // Only the first accelerometer returned is used; with none, hasSensor is false and
            // sensor is not set.
            if (sensors.size() > 0) {
                hasSensor = true;
                sensor = sensors.get(0);
            } else {
                hasSensor = false;
            }
        } catch (Exception e) {
        }

        // Registered here as well as in onResume, at normal delay, and only while the stored
        // face-down switch is on.
        if (faceDownEnabled) {
            sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

    }

    /**
     * Loaded from "selectedPos": 0 opens the home screen, 1 launches the stored package and 2
     * opens the stored URL; any other value makes the face-down listener do nothing.
     */
    public int selectedAction;


    /**
     * The home (up) item goes through onBackPressed, so it also shows the ad, and the item is
     * still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts false and is set true on the first face-down match; the shown code never clears it,
     * so later matches are ignored for this instance.
     */
    boolean sensorTriggered;
    String url;
    boolean urlOpened;


    /**
     * Re-registers the face-down listener each time the screen returns, pairing with the
     * unregister in onStop.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (faceDownEnabled) {
            sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }


    /**
     * Stops face-down events while the screen is not visible, then queues a one-shot check of the
     * device state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (faceDownEnabled) {
            sensorManager.unregisterListener(faceDownListener);
        }
        if (telephonyManager != null) {
            // The one-second delay lets the next activity or app reach the foreground before
            // SecurityCheckTask checks which package is in front; it is only queued when a
            // telephony service was obtained.
            AppLockUtils.scheduleOnce(new SecurityCheckTask(), 1000);
        }
    }


    /**
     * One-shot check that closes this screen and MainActivity.instance when the app is no longer
     * in use.
     */
    class SecurityCheckTask extends TimerTask {


        @Override
        public void run() {
            try {

                // Closes both activities when AppLockUtils reports an active call or when the
                // foreground package differs from this app's package.
                if (AppLockUtils.isCallActive(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                    MainActivity.instance.finish();
                    finish();
                }
                // Checked separately from the test above, so when the screen is off
                // CalculatorActivity is started and both activities are finished even if the first
                // branch already ran.
                if (!AppLockUtils.isScreenOn(powerManager)) {
                    startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
                    MainActivity.instance.finish();
                    finish();
                }
            } catch (Exception error) {
                // Any exception, for example a null foreground package or a null
                // MainActivity.instance, is logged and the remaining steps of this run are
                // skipped.
                error.printStackTrace();
            }
        }
    }

    /**
     * Reads the accelerometer's z axis and, once per instance, runs the action chosen in
     * selectedAction when the device lies face down.
     */
    class FaceDownSensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The check lets an event through only when -10 < z < -9 and sensorTriggered is false:
            // z = -9.8 (lying face down) passes, while z = -9.0 or z = 9.8 (face up) returns at
            // once.
            float z = event.values[2];
            // Acts once, when the z axis shows the device lying face down
            if (!(z <= 9 || z >= 10) || !(z > -10) || !(z < -9) || sensorTriggered) {
                return;
            }

            // Set before the action runs, so further events in the same range return early.
            sensorTriggered = true;


            // At most one branch runs, because the URL branch leaves selectedAction at 2 and each
            // test compares with a different value.
            if (selectedAction == 1) {
                AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
            }

            if (selectedAction == 2) {
                // A missing "URL_Name" gives null, which is passed to viewUrl unchanged.
                url = prefs.getString("URL_Name", null);
                AppLockUtils.viewUrl(CalcChangeAppIconActivity.this, url);
                urlOpened = true;
                selectedAction = 2;
            }

            // Starting a HOME intent with FLAG_ACTIVITY_NEW_TASK sends the user to the launcher,
            // which hides this screen.
            if (selectedAction == 0) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

        }


    }


}
