package solneto.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import evsatec.applock.lockpattern.LockPatternActivity;
import evsatec.gallery.vault.R;

@RunWith(RobolectricTestRunner.class)
public class LockSettingsTest {

    private SharedPreferences prefs;
    private ApplockSettingActivity settings;

    @Before
    public void openSettings() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("isSetLock", true).commit();
        settings = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** Taps a row, then the item of the list dialog it opens. */
    private void choose(int row, int item) {
        settings.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
    }

    /** Plays the started screen and hands its result back to the settings screen. */
    private void returnResult(Intent started, Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        shadowOf(settings).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void lockTypePasscodeThenPattern() {
        choose(R.id.rl_LockType, 1);
        Intent passcode = shadowOf(settings).getNextStartedActivity();
        assertEquals(SetAppPwdActivity.class.getName(), passcode.getComponent().getClassName());
        SetAppPwdActivity keypad = Robolectric.buildActivity(SetAppPwdActivity.class, passcode).setup().get();
        for (int key : new int[]{R.id.r2, R.id.r5, R.id.r8, R.id.r0, R.id.r2, R.id.r5, R.id.r8, R.id.r0}) {
            keypad.findViewById(key).performClick();
        }
        returnResult(passcode, keypad);
        assertEquals("2580", prefs.getString("password", null));
        assertFalse(prefs.getBoolean("isPattern", true));
        assertEquals("Passcode", text(R.id.textView6));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llPasscode).getVisibility());

        choose(R.id.rl_LockType, 0);
        Intent create = shadowOf(settings).getNextStartedActivity();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
        LockPatternActivity pattern = Robolectric.buildActivity(LockPatternActivity.class, create).setup().get();
        pattern.onPatternDrawn("0125");
        pattern.onPatternDrawn("0125");
        returnResult(create, pattern);
        assertTrue(prefs.getBoolean("isPattern", false));
        assertEquals("Pattern", text(R.id.textView6));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llPattern).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.llPasscode).getVisibility());
    }

    @Test
    public void changePatternAsksForTheCurrentOneFirst() {
        prefs.edit().putBoolean("isPattern", true).putString("lockPattern", "0125").commit();
        settings.findViewById(R.id.rl_changePattern).performClick();
        Intent compare = shadowOf(settings).getNextStartedActivity();
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, compare.getAction());
        LockPatternActivity pattern = Robolectric.buildActivity(LockPatternActivity.class, compare).setup().get();
        pattern.onPatternDrawn("3456");
        assertFalse(pattern.isFinishing());
        pattern.onPatternDrawn("0125");
        returnResult(compare, pattern);
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN,
                shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void mismatchedOrCancelledPasscodeKeepsThePattern() {
        prefs.edit().putBoolean("isPattern", true).commit();
        settings = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        choose(R.id.rl_LockType, 1);
        Intent passcode = shadowOf(settings).getNextStartedActivity();
        SetAppPwdActivity keypad = Robolectric.buildActivity(SetAppPwdActivity.class, passcode).setup().get();
        for (int key : new int[]{R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.r4, R.id.r3, R.id.r2, R.id.r1}) {
            keypad.findViewById(key).performClick();
        }
        assertFalse(keypad.isFinishing());
        keypad.findViewById(R.id.rClose).performClick();
        returnResult(passcode, keypad);
        assertEquals(null, prefs.getString("password", null));
        assertTrue(prefs.getBoolean("isPattern", false));
        assertEquals("Pattern", text(R.id.textView6));
    }
}
