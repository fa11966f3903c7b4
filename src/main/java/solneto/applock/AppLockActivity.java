/*
 * Runs the numeric passcode screen. onKey builds the entry one digit at a time and updateDots
 * mirrors its length. At four digits checkPasscode compares the entry with the stored one. On a
 * match it passes the package and the Wi-Fi and Bluetooth flags to LockPatternActivity.unlock and
 * closes. On a miss it shakes the dots, calls LockPatternActivity.refused and clears the entry.
 */
package solneto.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import evsatec.applock.lockpattern.LockPatternActivity;
import evsatec.gallery.vault.R;
import evsatec.gallery.vault.ResetActivity;

/**
 * Passcode lock screen: the 4 digits typed must match pref "password" (set by SetAppPwdActivity).
 * The locked package is MyAppLockService.pendingPackage, or with "fromAccess"
 * WindowChangeDetectingService.currentPackage; "wifiLock"/"btLock" guard Wi-Fi or Bluetooth.
 */
public class AppLockActivity extends Activity {
    SharedPreferences prefs;
    TextView messageText;
    LinearLayout dotsContainer;
    /**
     * The digits typed so far, 0 to 4 long; reset to empty after each wrong try.
     */
    String enteredPasscode = "";

    class ForgotClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), ResetActivity.class);
            intent.putExtra("isFromReset", true);
            startActivity(intent);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.messageText = (TextView) findViewById(R.id.app_lock_message);
        this.messageText.setTypeface(AppLockUtils.typeface);
        this.dotsContainer = (LinearLayout) findViewById(R.id.app_lock_dots);
        findViewById(R.id.app_lock_forgot).setOnClickListener(new ForgotClickListener());
        // The keys click only with pref sound_flag_app (the "Sound" row) on
        for (int key : new int[]{R.id.app_lock_key0, R.id.app_lock_key1, R.id.app_lock_key2, R.id.app_lock_key3, R.id.app_lock_key4,
                R.id.app_lock_key5, R.id.app_lock_key6, R.id.app_lock_key7, R.id.app_lock_key8, R.id.app_lock_key9, R.id.app_lock_delete}) {
            findViewById(key).setSoundEffectsEnabled(this.prefs.getBoolean("sound_flag_app", true));
        }
        // Uses the same background as the pattern lock screen, and the same cover when
        // "isFakeCover" is on.
        LockPatternActivity.setLockBackground(this, findViewById(R.id.app_lock_root));
        if (this.prefs.getBoolean("isFakeCover", false)) {
            LockPatternActivity.CoverSwipeListener.show(this);
        }
    }

    /** Keypad keys (android:onClick in the layout): a digit, or "del" for the last one. */
    public void onKey(View key) {
        // The key's tag is its whole input: tag "7" appends 7, and tag "del" drops the last digit.
        String value = (String) key.getTag();
        if (value.equals("del")) {
            if (this.enteredPasscode.length() > 0) {
                this.enteredPasscode = this.enteredPasscode.substring(0, this.enteredPasscode.length() - 1);
            }
        } else if (this.enteredPasscode.length() < 4) {
            this.enteredPasscode += value;
        }
        updateDots();
        // Example: entry "123" plus key 4 gives "1234", which is checked at once with no confirm
        // key.
        if (this.enteredPasscode.length() == 4) {
            checkPasscode();
        }
    }

    void updateDots() {
        // Dot i is lit while i is less than the entry length, so two digits light the first two
        // dots.
        for (int i = 0; i < this.dotsContainer.getChildCount(); i++) {
            ((ToggleButton) this.dotsContainer.getChildAt(i)).setChecked(i < this.enteredPasscode.length());
        }
    }

    void checkPasscode() {
        // With no stored password the default null never equals the entry, so every try is
        // refused.
        if (this.enteredPasscode.equals(this.prefs.getString("password", null))) {
            Intent intent = getIntent();
            // Picks whose record names the locked package: WindowChangeDetectingService when
            // started with "fromAccess", otherwise MyAppLockService.
            String packageName = intent.getBooleanExtra("fromAccess", false) ? WindowChangeDetectingService.currentPackage : MyAppLockService.pendingPackage;
            LockPatternActivity.unlock(this, packageName, intent.getBooleanExtra("wifiLock", false), intent.getBooleanExtra("btLock", false));
            finish();
        } else {
            this.messageText.setText(R.string.lock_passcode_wrong);
            this.dotsContainer.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake));
            LockPatternActivity.refused(this);
            // Cleared after the message and the shake, so the next key starts a fresh four-digit
            // try.
            this.enteredPasscode = "";
            updateDots();
        }
    }

    public void onBackPressed() {
        LockPatternActivity.goHome(this);
    }
}
