/*
 * Shows a trial screen where the user must swipe right across a button. A swipe long enough sets
 * RESULT_OK and closes the screen, which CoverActivity reads under request 131 to turn the fake
 * cover on. The threshold is 45% of the button width, measured after layout by a posted runnable,
 * and raised to 200 px on touch-down if still below 50. A second button plays a left-to-right hint
 * animation, and a plain tap on the swipe button shows a toast hint. It has the same one-time
 * face-down action and one-second lock check after stop as the cover screen, and this lock check
 * also finishes CoverActivity.
 */
package evsatec.gallery.vault;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import solneto.applock.ApplockSettingActivity;
import solneto.applock.AppLockUtils;
import solneto.applock.ListApplicationActivity;

import java.util.TimerTask;

public class CoverTrialActivity extends android.support.v7.app.AppCompatActivity {
    ImageView hintImage;
    boolean faceDownFlag;
    Sensor faceDownSensor;
    /**
     * X positions at touch-down and release, in the button's own coordinates.
     */
    int finalPosition;
    int initialPosition;
    PowerManager powerManager;
    SharedPreferences prefs;
    SensorManager sensorManager;
    /**
     * Copied from "selectedPos" only when face-down is enabled: 0 goes home, 1 launches the stored
     * package, 2 opens the stored URL.
     */
    public int selectedPosition;
    TelephonyManager telephonyManager;
    String url;
    /**
     * Starts at 0 and is set by ButtonWidthRunnable once the button has a width.
     * SwipeTouchListener raises it to 200 on touch-down when it is still under 50.
     */
    int minSwipeDistance;
    private SensorEventListener faceDownListener = new FaceDownListener();

    class FaceDownListener implements SensorEventListener {
        FaceDownListener() {
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Only the z axis is read. Any value strictly between -10 and -9 also passes the first
         * clause, so that range alone decides: -9.5 counts as face down, and -8.9 does not.
         */
        public void onSensorChanged(SensorEvent event) {
            try {
                float gravity = event.values[2];
                // The device lies face down when the z axis reads about -9.8
                if ((gravity <= 9.0f || gravity >= 10.0f) && gravity > -10.0f && gravity < -9.0f && !CoverTrialActivity.this.faceDownFlag) {
                    // Set before acting, so later readings do nothing. Nothing in this class
                    // clears it, so the action runs at most once per activity instance, even if it
                    // throws and the exception is swallowed.
                    CoverTrialActivity.this.faceDownFlag = true;
                    if (CoverTrialActivity.this.selectedPosition == 1) {
                        AppLockUtils.launchApp(CoverTrialActivity.this.getApplicationContext(), CoverTrialActivity.this.getPackageManager(), CoverTrialActivity.this.prefs.getString("Package_Name", null));
                    }
                    if (CoverTrialActivity.this.selectedPosition == 2) {
                        CoverTrialActivity.this.url = CoverTrialActivity.this.prefs.getString("URL_Name", null);
                        CoverTrialActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CoverTrialActivity.this.url)));
                    }
                    if (CoverTrialActivity.this.selectedPosition == 0) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        CoverTrialActivity.this.startActivity(intent);
                    }
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * One-shot check scheduled one second after onStop. It finishes the same screens as the cover
     * screen's check, and in addition finishes CoverActivity itself.
     */
    private class TrialLockCheckTask extends TimerTask {
        private TrialLockCheckTask() {
        }

        public void run() {
            try {
                // A call in progress, or a foreground package other than this app, closes the
                // trial and every screen whose static instance field is non-null.
                if (AppLockUtils.isCallActive(CoverTrialActivity.this.telephonyManager)
                        || !AppLockUtils.getForegroundPackage(CoverTrialActivity.this.getApplicationContext()).equals(CoverTrialActivity.this.getPackageName())) {
                    CoverTrialActivity.this.finish();
                    if (ListApplicationActivity.instance != null) {
                        ListApplicationActivity.instance.finish();
                    }
                    if (ApplockSettingActivity.instance != null) {
                        ApplockSettingActivity.instance.finish();
                    }
                    if (CoverActivity.instance != null) {
                        CoverActivity.instance.finish();
                    }
                    if (SettingActivity.instance != null) {
                        SettingActivity.instance.finish();
                    }
                    if (MainActivity.instance != null) {
                        MainActivity.instance.finish();
                    }
                }
                // Tested on its own, so it can run after the first branch. When the screen is off,
                // it finishes the same screens and then opens the calculator screen.
                if (!AppLockUtils.isScreenOn(CoverTrialActivity.this.powerManager)) {
                    CoverTrialActivity.this.finish();
                    if (ListApplicationActivity.instance != null) {
                        ListApplicationActivity.instance.finish();
                    }
                    if (ApplockSettingActivity.instance != null) {
                        ApplockSettingActivity.instance.finish();
                    }
                    if (CoverActivity.instance != null) {
                        CoverActivity.instance.finish();
                    }
                    if (SettingActivity.instance != null) {
                        SettingActivity.instance.finish();
                    }
                    if (MainActivity.instance != null) {
                        MainActivity.instance.finish();
                    }
                    Intent intent = new Intent(CoverTrialActivity.this.getApplicationContext(), CalculatorActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    CoverTrialActivity.this.startActivity(intent);
                }
            } catch (Exception exception) {
                // Failures are only printed, and no retry is scheduled.
                exception.printStackTrace();
            }
        }
    }

    /**
     * SwipeTouchListener returns false, so the button still handles the touch itself, and a
     * release inside it also fires this hint.
     */
    class SwipeHintClickListener implements View.OnClickListener {
        SwipeHintClickListener() {
        }

        public void onClick(View v) {
            Toast.makeText(CoverTrialActivity.this.getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posted to the button in onCreate, so it runs from the message queue after the view has been
     * laid out and getWidth can report the real size.
     */
    class ButtonWidthRunnable implements Runnable {
        private final Button button;

        ButtonWidthRunnable(Button button) {
            this.button = button;
        }

        /**
         * For example, a 300 px button gives 300 * 45 / 100 = 135 px; integer division rounds
         * down, so 299 px gives 134.
         */
        public void run() {
            // Swipe must cover 45% of the button width
            CoverTrialActivity.this.minSwipeDistance = (this.button.getWidth() * 45) / 100;
        }
    }

    /**
     * Each click makes the hint image visible and starts the same Animation instance from the
     * beginning.
     */
    class AnimateClickListener implements View.OnClickListener {
        private final Animation animation;

        AnimateClickListener(Animation animation) {
            this.animation = animation;
        }

        public void onClick(View v) {
            CoverTrialActivity.this.hintImage.setVisibility(View.VISIBLE);
            CoverTrialActivity.this.hintImage.startAnimation(this.animation);
        }
    }

    /**
     * Only the x at touch-down and the x at release are compared; moves in between are ignored.
     * Returning false leaves the event to the button as well.
     */
    class SwipeTouchListener implements View.OnTouchListener {
        SwipeTouchListener() {
        }

        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // If the distance was not yet measured or is very small (under 50 px), a fixed 200 px
                // threshold is used instead.
                case MotionEvent.ACTION_DOWN:
                    CoverTrialActivity.this.initialPosition = (int) event.getX();
                    if (CoverTrialActivity.this.minSwipeDistance < 50) {
                        CoverTrialActivity.this.minSwipeDistance = 200;
                        break;
                    }
                    break;
                // For example, with a 400 px button the threshold is 180 px, so a swipe from x=50
                // to x=240 succeeds, while a leftward swipe gives a negative distance and never
                // counts.
                case MotionEvent.ACTION_UP:
                    // getX is relative to the button, so a release past its right edge gives a
                    // larger x and still counts toward the distance.
                    CoverTrialActivity.this.finalPosition = (int) event.getX();
                    if (CoverTrialActivity.this.finalPosition - CoverTrialActivity.this.initialPosition >= CoverTrialActivity.this.minSwipeDistance) {
                        // Set before finish so CoverActivity's onActivityResult receives
                        // RESULT_OK. Leaving by back or up keeps the default RESULT_CANCELED,
                        // which shows the "complete action" toast there.
                        CoverTrialActivity.this.setResult(RESULT_OK);
                        CoverTrialActivity.this.finish();
                        break;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * The sensor and lock-check setup is the same as the cover screen's. The swipe wiring must
     * follow setContentView, because it looks up button1, button2 and imageView1.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applock_fake_cover_trial);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        this.hintImage = (ImageView) findViewById(R.id.imageView1);
        findViewById(R.id.button2).setOnClickListener(new AnimateClickListener(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_left_to_right)));
        Button buttonSwipe = (Button) findViewById(R.id.button1);
        // Posting, rather than reading the width now, avoids a width of 0 before layout; if the
        // width is still small, the 200 px fallback on touch-down covers it.
        buttonSwipe.post(new ButtonWidthRunnable(buttonSwipe));
        buttonSwipe.setOnClickListener(new SwipeHintClickListener());
        buttonSwipe.setOnTouchListener(new SwipeTouchListener());
        try {
            // sensorManager stays null when face-down is off, and onResume and onStop rely on that
            // to skip the sensor calls.
            if (this.prefs.getBoolean("faceDown", false)) {
                this.selectedPosition = this.prefs.getInt("selectedPos", 0);
                this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // A device with no accelerometer throws here and the feature stays off.
                this.faceDownSensor = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                this.sensorManager.registerListener(this.faceDownListener, this.faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The super call still runs after onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses no enter animation for the next screen and R.anim.exit as this screen leaves.
     */
    protected void onPause() {
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    /**
     * Registers the face-down listener again after onStop removed it, but only when onCreate set
     * it up.
     */
    protected void onResume() {
        try {
            if (this.sensorManager != null) {
                this.sensorManager.registerListener(this.faceDownListener, this.faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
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
     * The sensor listener is removed first. The lock check runs one second later only if a
     * TelephonyManager is available for isCallActive.
     */
    protected void onStop() {
        try {
            if (this.sensorManager != null) {
                this.sensorManager.unregisterListener(this.faceDownListener);
            }
        } catch (Exception e) {
        }
        if (this.telephonyManager != null) {
            AppLockUtils.scheduleOnce(new TrialLockCheckTask(), 1000);
        }
        super.onStop();
    }
}
