/*
 * Shows the installed-app list where the user picks which packages to lock, saving each choice
 * through AppLockManager and, for the entries at positions 1 and 2, also as the wifiLock and
 * btLock preferences. On a first run (passSet still true) it forces a pattern to be created
 * through LockPatternActivity, and it finishes if the user cancels. List clicks open an
 * accessibility-service dialog until firstitemclick is set. Leaving the screen drives the lock
 * machinery: onPause starts MyAppLockService or broadcasts a stop, depending on whether any
 * package is locked, and onStop schedules LockCheckTask, which closes this screen and MainActivity
 * when a call is active, another app is in front or the screen is off. An optional accelerometer
 * listener reacts to the phone being laid face down by going home, launching a stored package or
 * opening a stored URL.
 */
package solneto.applock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import evsatec.ads.AdHelper;
import evsatec.applock.lockpattern.LockPatternActivity;
import evsatec.gallery.vault.CalculatorActivity;
import evsatec.gallery.vault.MainActivity;
import evsatec.gallery.vault.R;
import evsatec.gallery.vault.LockSetup;

import solneto.appinfo.AppItem;
import solneto.appinfo.AppListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class ListApplicationActivity extends Activity implements AdapterView.OnItemClickListener, AppListAdapter.AppListAdapterListener {
    /**
     * Static so that code outside this activity can reach the adapter created in onCreate.
     */
    public static AppListAdapter appAdapter;
    /**
     * Set in onCreate and used by LockCheckTask, UsageAccessCheckRunnable and onPause as the
     * context or target activity.
     */
    public static ListApplicationActivity instance;
    AdView adView;
    AppLockManager appLockManager;
    /**
     * True for 2000 ms after a first back press; a second press in that window exits.
     */
    boolean backPressed;
    SharedPreferences.Editor prefsEditor;
    /**
     * True while the pattern-creation screen launched from onCreate is still pending, cleared when
     * it returns RESULT_OK.
     */
    boolean lockPending;
    PowerManager powerManager;
    SharedPreferences prefs;
    TextView statusText;
    TelephonyManager telephonyManager;
    private static final int CREATE_PATTERN_REQUEST = 1231;
    AdHelper adHelper;
    /**
     * Set just before this activity opens a settings screen itself, so LockCheckTask does not
     * close it; onStart clears it again.
     */
    private boolean skipLockCheck;
    String selectedUrl;
    /**
     * Copied from the selectedPos preference and chooses the face-down action: 0 home, 1 stored
     * package, 2 stored URL.
     */
    public int selectedPosition;
    /**
     * Once true, further face-down readings return early, so the action runs once.
     */
    boolean faceDownTriggered;
    SensorManager sensorManager;
    Sensor sensor;
    private SensorEventListener sensorListener = new FaceDownSensorListener();

    class AdStateListener extends AdListener {
        AdStateListener() {
        }

        public void onAdLoaded() {
            // The banner container stays hidden unless an ad actually loads.
            ListApplicationActivity.this.findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
            super.onAdLoaded();
        }
    }

    class CancelListener implements DialogInterface.OnCancelListener {
        CancelListener() {
        }

        /**
         * Cancelling leaves firstitemclick false, so the next list click shows the dialog again.
         */
        public void onCancel(DialogInterface dialog) {
        }
    }

    class EnableAccessibilityClickListener implements DialogInterface.OnClickListener {
        EnableAccessibilityClickListener() {
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The accessibility settings page comes to the front, and without this flag the
            // LockCheckTask scheduled by onStop would finish this screen.
            ListApplicationActivity.this.skipLockCheck = true;
            // The flag is stored on tapping Enable, without checking that the service was really
            // turned on; from then on onItemClick toggles locks directly.
            ListApplicationActivity.this.prefsEditor.putBoolean("firstitemclick", true);
            ListApplicationActivity.this.prefsEditor.commit();
            ListApplicationActivity.this.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            Toast.makeText(ListApplicationActivity.this.getApplicationContext(), "Tap on Timer", Toast.LENGTH_LONG).show();
        }
    }

    class BackClickListener implements View.OnClickListener {
        BackClickListener() {
        }

        public void onClick(View v) {
            ListApplicationActivity.this.onBackPressed();
        }
    }

    class FaceDownSensorListener implements SensorEventListener {
        FaceDownSensorListener() {
        }

        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is the acceleration along the z axis in m/s².
                float z = event.values[2];
                // Only react once the device lies face down (z axis close to -g)
                if ((z > 9.0f && z < 10.0f) || z <= -10.0f || z >= -9.0f || ListApplicationActivity.this.faceDownTriggered) {
                    return;
                }
                // Reaching here needs z strictly between -10 and -9 and the flag unset. For
                // example, -9.6 passes, while -8.5 or -10.2 return.
                ListApplicationActivity.this.faceDownTriggered = true;
                if (ListApplicationActivity.this.selectedPosition == 1) {
                    AppLockUtils.launchApp(ListApplicationActivity.this.getApplicationContext(), ListApplicationActivity.this.getPackageManager(), ListApplicationActivity.this.prefs.getString("Package_Name", null));
                }
                if (ListApplicationActivity.this.selectedPosition == 2) {
                    ListApplicationActivity.this.selectedUrl = ListApplicationActivity.this.prefs.getString("URL_Name", null);
                    ListApplicationActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ListApplicationActivity.this.selectedUrl)));
                }
                if (ListApplicationActivity.this.selectedPosition == 0) {
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ListApplicationActivity.this.startActivity(i);
                }
            } catch (Exception e) {
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    class HintClickListener implements View.OnClickListener {

        class HintDismissListener implements DialogInterface.OnClickListener {
            HintDismissListener() {
            }

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }

        HintClickListener() {
        }

        public void onClick(View v) {
            AlertDialog.Builder builder;
            // The Material alert dialog theme exists only from API 21, so older devices get the
            // default builder.
            if (Build.VERSION.SDK_INT >= 21) {
                builder = new AlertDialog.Builder(ListApplicationActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(ListApplicationActivity.this);
            }
            builder.setTitle("Hint (Shortcut)");
            builder.setIcon(R.drawable.icon_hint);
            builder.setMessage(ListApplicationActivity.this.getResources().getString(R.string.hint_applock));
            builder.setNeutralButton("Ok Got it", new HintDismissListener());
            builder.create().show();
        }
    }

    class LockCheckTask extends TimerTask {
        LockCheckTask() {
        }

        public void run() {
            // Runs 1000 ms after onStop through AppLockUtils.scheduleOnce, on a timer thread
            // rather than the main thread.
            try {
                // Close the screen when a call comes in or the app is no longer in front
                if ((AppLockUtils.isCallActive(ListApplicationActivity.this.telephonyManager) || !AppLockUtils.getForegroundPackage(ListApplicationActivity.instance).contains(ListApplicationActivity.this.getPackageName())) && !ListApplicationActivity.this.skipLockCheck) {
                    // MainActivity is finished and its static reference cleared, so later checks
                    // here no longer treat it as open.
                    if (MainActivity.instance != null) {
                        MainActivity.instance.finish();
                        MainActivity.instance = null;
                    }
                    ListApplicationActivity.this.finish();
                }
                // Screen turned off: fall back to the calculator
                if (!AppLockUtils.isScreenOn(ListApplicationActivity.this.powerManager)) {
                    // Unlike the first branch this one ignores skipLockCheck, so a screen turned
                    // off while the settings page is open still replaces this screen with
                    // CalculatorActivity.
                    ListApplicationActivity.this.startActivity(new Intent(ListApplicationActivity.this.getApplicationContext(), CalculatorActivity.class));
                    if (MainActivity.instance != null) {
                        MainActivity.instance.finish();
                        MainActivity.instance = null;
                    }
                    ListApplicationActivity.this.finish();
                }
            } catch (Exception e) {
            }
        }
    }

    class ResetBackPressRunnable implements Runnable {
        ResetBackPressRunnable() {
        }

        public void run() {
            ListApplicationActivity.this.backPressed = false;
        }
    }

    class SaveWallpaperTask extends AsyncTask<Void, Void, Void> {
        private final Bitmap bitmap;

        SaveWallpaperTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        protected Void doInBackground(Void... params) {
            // Written under the app's files directory, at the same path that onCreate checks
            // before writing the default wallpaper.
            try (FileOutputStream out = new FileOutputStream(new File(ListApplicationActivity.this.getFilesDir() + "/lock_bg.jpg"))) {
                // JPEG at quality 100; an IOException is only logged.
                this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    class SettingsClickListener implements View.OnClickListener {
        SettingsClickListener() {
        }

        public void onClick(View v) {
            try {
                // If the plain start throws, it is retried with FLAG_ACTIVITY_NEW_TASK; the
                // transition animation is applied either way.
                ListApplicationActivity.this.startActivity(new Intent(ListApplicationActivity.this.getApplicationContext(), ApplockSettingActivity.class));
            } catch (Exception e) {
                Intent intent = new Intent(ListApplicationActivity.this.getApplicationContext(), ApplockSettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ListApplicationActivity.this.startActivity(intent);
            }
            ListApplicationActivity.this.overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        }
    }

    class UsageAccessCheckRunnable implements Runnable {
        UsageAccessCheckRunnable() {
        }

        public void run() {
            // Some devices have no activity for the usage-access settings action, so the request
            // is made only when one resolves.
            if (ListApplicationActivity.this.isIntentResolvable(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))) {
                LockSetup.requestUsageAccess(ListApplicationActivity.instance);
            }
        }
    }

    /**
     * Shown from onItemClick for as long as firstitemclick is false.
     */
    private void showAccessibilityDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("BIND ACCESSIBILITY SERVICE");
        builder.setMessage("You must allow the accessibility service to use applock so that you can use the applock feature fast and reduce battery usage.");
        builder.setPositiveButton("Enable", new EnableAccessibilityClickListener());
        builder.setOnCancelListener(new CancelListener());
        builder.create().show();
    }

    @Override
    public void onAppsLoaded() {
        // Called by the adapter once its app list is ready; hides the loading text.
        this.statusText.setVisibility(View.GONE);
    }

    void saveWallpaper(Context context, Bitmap bmp) {
        // Encoding and writing run on an AsyncTask background thread, so the full-quality JPEG
        // does not block onCreate.
        new SaveWallpaperTask(bmp).execute();
    }

    @Override
    public void onAdapterUpdated(boolean loading) {
    }

    public boolean isIntentResolvable(Intent intent) {
        // True when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
        return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    @TargetApi(21)
    public void requestUsageAccess() {
        // Keeps LockCheckTask from closing this screen while the settings page is in front; the
        // result comes back with request code 111, which onActivityResult does not handle.
        this.skipLockCheck = true;
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 111);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success, passSet false makes the next onCreate skip the pattern prompt, and isPattern
        // true makes MyAppLockService show the pattern lock screen instead of AppLockActivity.
        if (resultCode == RESULT_OK && requestCode == CREATE_PATTERN_REQUEST) {
            this.prefsEditor.putBoolean("passSet", false);
            this.prefsEditor.putBoolean("isPattern", true);
            this.prefsEditor.putBoolean("isSetLock", true);
            this.prefsEditor.commit();
            this.lockPending = false;
        } else if (requestCode == CREATE_PATTERN_REQUEST && resultCode != RESULT_OK) {
            Toast.makeText(this, "Must Create a pattern for your app lock", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void onBackPressed() {
        // When opened over MainActivity, back works at once. Otherwise, a press at 0 s sets the
        // flag and a second press at 1.5 s exits, while a second press at 2.5 s only shows the
        // toast again.
        if (MainActivity.instance != null || this.backPressed) {
            super.onBackPressed();
            return;
        }
        this.backPressed = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new ResetBackPressRunnable(), 2000);
    }

    @TargetApi(22)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the list is open; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_applist);
        // Assigned early because the usage-access check a few lines below reads it.
        instance = this;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            this.adView = (AdView) findViewById(R.id.adView);
            // Ad setup failures are ignored so the rest of onCreate still runs.
            this.adView.loadAd(new AdRequest.Builder().build());
            this.adView.setAdListener(new AdStateListener());
        } catch (Exception e) {
        }
        this.adHelper = new AdHelper();
        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
        findViewById(R.id.all_ll).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
        // Stored statically in AppLockUtils and reused for the two title views below.
        AppLockUtils.typeface = Typeface.createFromAsset(getAssets(), "tf.ttf");
        this.statusText = (TextView) findViewById(R.id.textView2);
        this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        this.prefsEditor = this.prefs.edit();
        ((TextView) findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
        ListView listView = (ListView) findViewById(R.id.listView1);
        appAdapter = new AppListAdapter(this);
        appAdapter.setListener(this);
        listView.setAdapter(appAdapter);
        listView.setOnItemClickListener(this);
        this.appLockManager = new AppLockManager(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The default wallpaper is decoded at the display's pixel size and saved only when no lock
        // background file exists yet.
        if (!new File(getFilesDir() + "/lock_bg.jpg").exists()) {
            saveWallpaper(this, AppLockUtils.loadAssetBitmap(this, "bg/wallpaper1.jpg", dm.widthPixels, dm.heightPixels));
        }
        // Usage access is needed only on API 21 and above; the request is deferred by 1000 ms.
        if (Build.VERSION.SDK_INT > 20 && !LockSetup.hasUsageAccess(instance)) {
            new Handler().postDelayed(new UsageAccessCheckRunnable(), 1000);
        }
        // passSet defaults to true, so a fresh install goes straight to pattern creation, and
        // onActivityResult sets it false.
        if (this.prefs.getBoolean("passSet", true)) {
            this.lockPending = true;
            startActivityForResult(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class), CREATE_PATTERN_REQUEST);
        } else {
            // With a pattern already set, the ad helper is shown one second after creation.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ListApplicationActivity.this.adHelper.show(ListApplicationActivity.this);
                }
            }, 1000);
        }
        // Hint and back buttons are offered only when MainActivity is open; otherwise they are
        // hidden.
        if (MainActivity.instance != null) {
            findViewById(R.id.rlHint).setOnClickListener(new HintClickListener());
            findViewById(R.id.rlBack).setOnClickListener(new BackClickListener());
        } else {
            findViewById(R.id.rlHint).setVisibility(View.GONE);
            findViewById(R.id.rlBack).setVisibility(View.GONE);
        }
        findViewById(R.id.rlSettings).setOnClickListener(new SettingsClickListener());
        try {
            // The face-down feature uses the first accelerometer reported; any failure while
            // registering is swallowed and leaves it inactive.
            if (this.prefs.getBoolean("faceDown", false)) {
                this.selectedPosition = this.prefs.getInt("selectedPos", 0);
                this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                this.sensor = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        // The package installer is always registered with AppLockManager; its package name depends
        // on the API level.
        if (Build.VERSION.SDK_INT >= 23) {
            this.appLockManager.addPackage("com.google.android.packageinstaller", 0);
        } else {
            this.appLockManager.addPackage("com.android.packageinstaller", 0);
        }
    }

    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Until firstitemclick is set, every click only shows the accessibility dialog.
        if (this.prefs.getBoolean("firstitemclick", false)) {
            AppItem item = (AppItem) appAdapter.getItem(position);
            // Entries without a package name are ignored.
            if (item.hasPackageName()) {
                // Flips the item's state and swaps its icon between the lock and unlock drawables.
                item.checked = !item.checked;
                ((ImageView) view.findViewById(R.id.applist_item_image)).setImageResource(item.checked ? R.drawable.app_lock : R.drawable.app_unlock);
                // Positions 1 and 2 also mirror their state into the wifiLock and btLock
                // preferences.
                if (position == 1 || position == 2) {
                    switch (position) {
                        case 1:
                            this.prefsEditor.putBoolean("wifiLock", item.checked);
                            break;
                        case 2:
                            this.prefsEditor.putBoolean("btLock", item.checked);
                            break;
                    }
                    this.prefsEditor.commit();
                }
                // A checked item is stored with 1 and an unchecked one with 0.
                this.appLockManager.setLocked(item.packageName, item.checked ? 1 : 0);
                return;
            }
            return;
        }
        showAccessibilityDialog();
    }

    protected void onPause() {
        // True when AppLockManager reports at least one locked package.
        boolean shouldLock = this.appLockManager != null && this.appLockManager.getLockedPackages().size() > 0;
        // When isFrozen is set, nothing is started or stopped.
        if (!this.prefs.getBoolean("isFrozen", false)) {
            if (shouldLock) {
                this.prefsEditor.putBoolean("startApplock", true);
                this.prefsEditor.commit();
                // With isAccess set, MyAppLockService is told to stop (its CommandReceiver calls
                // shutdown) rather than started.
                if (this.prefs.getBoolean("isAccess", false)) {
                    sendBroadcast(new Intent(AppLockUtils.ACTION_STOP_SERVICE));
                } else {
                    // Starts the service, then sends a refresh broadcast so that an already
                    // running instance reloads its list through refreshLockedList.
                    startService(new Intent(instance, MyAppLockService.class));
                    sendBroadcast(new Intent(AppLockUtils.ACTION_REFRESH_LIST));
                }
            } else {
                this.prefsEditor.putBoolean("startApplock", false);
                this.prefsEditor.commit();
                // With nothing locked, the stop broadcast shuts down any running MyAppLockService.
                sendBroadcast(new Intent(AppLockUtils.ACTION_STOP_SERVICE));
            }
        }
        super.onPause();
    }

    protected void onResume() {
        // Re-reads the preferences if they are somehow unset when the activity resumes.
        if (this.prefs == null) {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        try {
            // Re-registers the face-down listener that onStop removed; sensorManager is non-null
            // only when the feature was enabled in onCreate.
            if (this.sensorManager != null) {
                this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    public void onStart() {
        super.onStart();
        // Each start clears the flag set before opening a settings screen, so the next onStop
        // checks again.
        this.skipLockCheck = false;
    }

    public void onStop() {
        super.onStop();
        try {
            if (this.sensorManager != null) {
                // The listener is removed while the activity is not visible, so the face-down
                // action cannot fire from the background.
                this.sensorManager.unregisterListener(this.sensorListener);
            }
        } catch (Exception e) {
        }
        // telephonyManager is set in onCreate, so the check is scheduled only after creation; it
        // runs once, 1000 ms later.
        if (this.telephonyManager != null) {
            AppLockUtils.scheduleOnce(new LockCheckTask(), 1000);
        }
    }
}
