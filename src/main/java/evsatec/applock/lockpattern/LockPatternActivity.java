/*
 * Runs a 3x3 pattern lock. PatternView collects the dots touched during one gesture and hands them
 * to the activity as a digit string, with dots numbered 0-8 row by row. onPatternDrawn then either
 * runs the two-step create flow or compares the string with the stored pattern. A wrong compare
 * turns the view red, calls refused for vibration and a possible front-camera photo, and clears
 * the view 700 ms later. goHome, setLockBackground, unlock, refused and CoverSwipeListener are
 * static and take the activity or a context as a parameter.
 */
package evsatec.applock.lockpattern;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.TextView;

import evsatec.common.config.AppConfig;
import evsatec.gallery.vault.R;

import solneto.applock.AppLockUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 3x3 pattern screen. ACTION_CREATE_PATTERN: the pattern drawn twice alike is saved under pref
 * "lockPattern" and RESULT_OK returned. ACTION_COMPARE_PATTERN: the saved pattern gives RESULT_OK;
 * opened as a lock screen ("isFromLock") it also lets the locked package, Wi-Fi or Bluetooth
 * through.
 */
public class LockPatternActivity extends Activity implements PatternListener {
    public static final String ACTION_CREATE_PATTERN = "evsatec.applock.lockpattern.create_pattern";
    public static final String ACTION_COMPARE_PATTERN = "evsatec.applock.lockpattern.compare_pattern";
    public static final String EXTRA_PENDING_INTENT_FORGOT_PATTERN = "evsatec.applock.lockpattern.pending_intent_forgot_pattern";
    static final String PREF_PATTERN = "lockPattern";

    SharedPreferences prefs;
    PatternView patternView;
    TextView messageText;
    /**
     * Set from the intent action in onCreate; any other action, or none, behaves as compare.
     */
    boolean creating;
    boolean fromLock;
    /**
     * The first drawing of the create flow. Null means the next drawing is the first one, and a
     * mismatch resets it to null so the user starts over.
     */
    String firstPattern;

    /**
     * The grid: dots are picked by touching or dragging over them, each with a click sound; in
     * stealth mode neither the path nor the picked dots are drawn.
     */
    public static class PatternView extends View {
        /**
         * Dot indices in the order they were picked; the order matters because the pattern string
         * is built from it.
         */
        final ArrayList<Integer> selected = new ArrayList<Integer>();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        PatternListener listener;
        boolean stealth;
        /**
         * Set by the activity on a wrong pattern, and cleared by clear; while true, the path and
         * the picked dots are drawn red.
         */
        boolean wrong;
        /**
         * True between ACTION_DOWN and ACTION_UP, while the rubber-band line from the last dot to
         * the finger is drawn.
         */
        boolean drawing;
        float touchX, touchY;

        public PatternView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.paint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * Side of one grid cell, a third of the shorter view dimension, so the grid stays square;
         * dotX and dotY centre it along the longer dimension.
         */
        float cell() {
            return Math.min(getWidth(), getHeight()) / 3f;
        }

        /**
         * Dots run row by row: the column is dot % 3 and the row is dot / 3. For example, dot 5 is
         * column 2, row 1, centred 2.5 cells from the grid's left edge.
         */
        float dotX(int dot) {
            return (getWidth() - 3 * cell()) / 2 + (dot % 3 + 0.5f) * cell();
        }

        float dotY(int dot) {
            return (getHeight() - 3 * cell()) / 2 + (dot / 3 + 0.5f) * cell();
        }

        protected void onDraw(Canvas canvas) {
            // In stealth mode no lines are drawn and every dot is white, so nothing on screen
            // reveals the pattern.
            boolean show = !this.stealth;
            this.paint.setStrokeWidth(cell() / 12);
            this.paint.setColor(this.wrong ? Color.RED : Color.GREEN);
            // One segment joins each consecutive pair of picked dots.
            for (int i = 1; show && i < this.selected.size(); i++) {
                int from = this.selected.get(i - 1), to = this.selected.get(i);
                canvas.drawLine(dotX(from), dotY(from), dotX(to), dotY(to), this.paint);
            }
            if (show && this.drawing && !this.selected.isEmpty()) {
                int last = this.selected.get(this.selected.size() - 1);
                canvas.drawLine(dotX(last), dotY(last), this.touchX, this.touchY, this.paint);
            }
            for (int dot = 0; dot < 9; dot++) {
                this.paint.setColor(show && this.selected.contains(dot) ? (this.wrong ? Color.RED : Color.GREEN) : Color.WHITE);
                canvas.drawCircle(dotX(dot), dotY(dot), cell() / 10, this.paint);
            }
        }

        public boolean onTouchEvent(MotionEvent event) {
            this.touchX = event.getX();
            this.touchY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture first wipes the previous pattern and any wrong state. The
                    // missing break lets it fall through to the move handling, so the dot under
                    // the first touch is picked too.
                    clear();
                    this.drawing = true;
                case MotionEvent.ACTION_MOVE:
                    for (int dot = 0; dot < 9; dot++) {
                        // A dot is picked when the finger comes within a third of a cell of its
                        // centre (the drawn dot is only a tenth of a cell), and each dot at most
                        // once. Only the current touch point is tested, so dots passed over
                        // between two far-apart move events are not filled in.
                        if (Math.hypot(this.touchX - dotX(dot), this.touchY - dotY(dot)) < cell() / 3 && !this.selected.contains(dot)) {
                            this.selected.add(dot);
                            playSoundEffect(SoundEffectConstants.CLICK);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    this.drawing = false;
                    // An empty gesture reports nothing. Otherwise the indices are joined with no
                    // separator; for example, picks 0, 4, 8 give "048".
                    if (!this.selected.isEmpty() && this.listener != null) {
                        StringBuilder pattern = new StringBuilder();
                        for (int dot : this.selected) {
                            pattern.append(dot);
                        }
                        this.listener.onPatternDrawn(pattern.toString());
                    }
                    break;
            }
            invalidate();
            return true;
        }

        /**
         * Also called by the activity after each create step and by ClearRunnable after a wrong
         * compare.
         */
        void clear() {
            this.selected.clear();
            this.wrong = false;
            invalidate();
        }
    }

    class ClearRunnable implements Runnable {
        public void run() {
            // A new drawing begun meanwhile has already cleared the wrong one
            if (LockPatternActivity.this.patternView.wrong) {
                LockPatternActivity.this.patternView.clear();
            }
        }
    }

    /**
     * Sends the caller's PendingIntent for a forgotten pattern; onCreate hides the button when the
     * intent carries none.
     */
    class ForgotClickListener implements View.OnClickListener {
        private final PendingIntent forgotIntent;

        ForgotClickListener(PendingIntent forgotIntent) {
            this.forgotIntent = forgotIntent;
        }

        public void onClick(View v) {
            try {
                this.forgotIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fake cover over a lock screen: a swipe right over 45% of the OK button (as in
     * CoverTrialActivity) reveals the lock; a plain tap on OK goes to the home screen.
     */
    public static class CoverSwipeListener implements View.OnTouchListener, View.OnClickListener {
        private final Activity activity;
        private final View cover;
        /**
         * X of the finger at ACTION_DOWN, relative to the button.
         */
        int initialPosition;

        CoverSwipeListener(Activity activity) {
            this.activity = activity;
            this.cover = activity.findViewById(R.id.lock_cover);
        }

        /**
         * Makes the cover visible and wires both listeners to its OK button; the new listener is
         * held only by that button.
         */
        public static void show(Activity activity) {
            CoverSwipeListener listener = new CoverSwipeListener(activity);
            listener.cover.setVisibility(View.VISIBLE);
            View button = activity.findViewById(R.id.lock_cover_ok);
            button.setOnTouchListener(listener);
            button.setOnClickListener(listener);
        }

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.initialPosition = (int) event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Required swipe distance: 45% of the button width, or 200 px when that comes
                // below 50. For example, a 400 px button needs 180 px to the right, and a 100 px
                // button (45) needs 200.
                int width = (v.getWidth() * 45) / 100;
                if (((int) event.getX()) - this.initialPosition >= (width < 50 ? 200 : width)) {
                    this.cover.setVisibility(View.GONE);
                    // Returning true consumes the up event, so the click listener's goHome does
                    // not also fire; a shorter swipe returns false and the tap becomes a click.
                    return true;
                }
            }
            return false;
        }

        public void onClick(View v) {
            goHome(this.activity);
        }
    }

    public static void goHome(Activity activity) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // finish removes this activity once the home screen has been started.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(home);
        activity.finish();
    }

    /** Background of the lock screens: files/lock_bg.jpg when present. */
    public static void setLockBackground(Activity activity, View root) {
        File background = new File(activity.getFilesDir(), "lock_bg.jpg");
        if (background.exists()) {
            // createFromPath returns null for an unreadable file, in which case the root is left
            // with no background.
            root.setBackgroundDrawable(Drawable.createFromPath(background.getPath()));
        }
    }

    /**
     * Lets the locked thing through: the polling service stops re-locking the package, and a
     * locked Wi-Fi or Bluetooth is turned back on (the receiver's flags cleared first, so it does
     * not lock it again).
     */
    public static void unlock(Context context, String packageName, boolean wifiLock, boolean btLock) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Only one target is released per call: Wi-Fi takes precedence over Bluetooth, Bluetooth
        // over the package. A null package with both flags false does nothing.
        if (wifiLock) {
            editor.putBoolean("wifiDisabled", false).commit();
            ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        } else if (btLock) {
            editor.putBoolean("btDisabled", false).commit();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null on devices without Bluetooth, and then only the flag
            // is cleared.
            if (adapter != null) {
                adapter.enable();
            }
        } else if (packageName != null) {
            Intent intent = new Intent(AppLockUtils.ACTION_UNLOCK_PACKAGE);
            intent.putExtra("packName", packageName);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Wrong pattern or passcode: vibrates when pref vib_flag_app is on, and with the CAMERA
     * permission takes an intruder photo.
     */
    public static void refused(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("vib_flag_app", false)) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
        }
        // The permission is only checked, never requested here; without it, the only reaction is
        // the vibration.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takeIntruderPhoto(context);
        }
    }

    /** One picture from the front camera, through a preview nothing shows. */
    static void takeIntruderPhoto(Context context) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Only the first front-facing camera is tried. With no front camera, nothing is taken and
        // nothing is reported.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    Camera camera = Camera.open(id);
                    // takePicture needs a running preview; a SurfaceTexture that nothing displays
                    // gives the preview a target without any view.
                    camera.setPreviewTexture(new SurfaceTexture(0));
                    camera.startPreview();
                    camera.takePicture(null, null, new IntruderPhotoCallback(context.getApplicationContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returns after the first front camera, whether or not the photo started.
                return;
            }
        }
    }

    /**
     * Writes the photo to IntruderSelfie/<time>.jpg in the vault root and sets pref isNew, so the
     * vault opens AppIntruderActivity next.
     */
    static class IntruderPhotoCallback implements Camera.PictureCallback {
        private final Context context;

        IntruderPhotoCallback(Context context) {
            this.context = context;
        }

        public void onPictureTaken(byte[] data, Camera camera) {
            // The JPEG bytes are already in data, so the camera is released before the file work.
            camera.release();
            // The lock screen may run before the calculator has set lockPath (as LockSetup.init)
            File folder = new File(AppConfig.lockPath != null ? AppConfig.lockPath : this.context.getFilesDir() + "/locker1762", "IntruderSelfie");
            folder.mkdirs();
            try {
                // Files are named by the capture time in milliseconds, so photos do not overwrite
                // each other unless two land in the same millisecond.
                FileOutputStream out = new FileOutputStream(new File(folder, System.currentTimeMillis() + ".jpg"));
                out.write(data);
                out.close();
                // isNew is set only after the file is written; a failed write leaves it unchanged.
                PreferenceManager.getDefaultSharedPreferences(this.context).edit().putBoolean("isNew", true).commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = getIntent();
        this.creating = ACTION_CREATE_PATTERN.equals(intent.getAction());
        this.fromLock = intent.getBooleanExtra("isFromLock", false);
        this.messageText = (TextView) findViewById(R.id.lock_pattern_message);
        this.messageText.setTypeface(AppLockUtils.typeface);
        if (this.creating) {
            this.messageText.setText(R.string.lock_pattern_draw_new);
        } else if (intent.getBooleanExtra("fromReset", false)) {
            this.messageText.setText(R.string.lock_pattern_draw_current);
        }
        this.patternView = (PatternView) findViewById(R.id.lock_pattern_view);
        this.patternView.stealth = intent.getBooleanExtra("isStealthMode", false);
        this.patternView.listener = this;
        // Each dot picked clicks only with pref sound_flag_app (the "Sound" row) on
        this.patternView.setSoundEffectsEnabled(this.prefs.getBoolean("sound_flag_app", true));
        PendingIntent forgotIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT_FORGOT_PATTERN);
        if (forgotIntent == null) {
            findViewById(R.id.lock_pattern_forgot).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lock_pattern_forgot).setOnClickListener(new ForgotClickListener(forgotIntent));
        }
        // The custom background and, with pref isFakeCover, the fake cover appear only when the
        // activity was opened as a lock screen.
        if (this.fromLock) {
            setLockBackground(this, findViewById(R.id.lock_pattern_root));
            if (this.prefs.getBoolean("isFakeCover", false)) {
                CoverSwipeListener.show(this);
            }
        }
    }

    public void onPatternDrawn(String pattern) {
        if (this.creating) {
            // Create flow, first drawing: each dot is one character, so the length counts dots,
            // and fewer than four is rejected. For example, "012" asks again, while "0124" is kept
            // and must be drawn again to confirm.
            if (this.firstPattern == null && pattern.length() < 4) {
                this.messageText.setText(R.string.lock_pattern_too_short);
            } else if (this.firstPattern == null) {
                this.firstPattern = pattern;
                this.messageText.setText(R.string.lock_pattern_confirm);
            } else if (this.firstPattern.equals(pattern)) {
                // commit writes synchronously, so the new pattern is stored before RESULT_OK
                // reaches the caller.
                this.prefs.edit().putString(PREF_PATTERN, pattern).commit();
                setResult(RESULT_OK);
                finish();
                return;
            } else {
                this.firstPattern = null;
                this.messageText.setText(R.string.lock_pattern_mismatch);
            }
            // Every create step that does not finish clears the grid at once, so the next drawing
            // starts empty.
            this.patternView.clear();
        } else if (pattern.equals(this.prefs.getString(PREF_PATTERN, null))) {
            if (this.fromLock) {
                Intent intent = getIntent();
                // Only a lock screen releases a package, Wi-Fi or Bluetooth; a plain compare just
                // returns RESULT_OK.
                unlock(this, intent.getStringExtra("packName"), intent.getBooleanExtra("wifiLock", false), intent.getBooleanExtra("btLock", false));
            }
            setResult(RESULT_OK);
            finish();
        } else {
            this.patternView.wrong = true;
            this.messageText.setText(R.string.lock_pattern_wrong);
            refused(this);
            // The wrong pattern stays red for 700 ms before it is cleared.
            this.patternView.postDelayed(new ClearRunnable(), 700);
        }
    }

    public void onBackPressed() {
        // A lock screen cannot be backed out of: back goes to the home screen instead. Any other
        // use reports RESULT_CANCELED.
        if (this.fromLock) {
            goHome(this);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }
}

/**
 * Callback for a finished drawing; the pattern is the picked dot indices as decimal digits, in
 * pick order.
 */
interface PatternListener {
    void onPatternDrawn(String pattern);
}
