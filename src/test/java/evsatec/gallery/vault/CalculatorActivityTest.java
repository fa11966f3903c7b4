package evsatec.gallery.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solneto.applock.ListApplicationActivity;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {

    private CalculatorActivity calculator;

    @Before
    public void returningUser() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AppIntro", true).putBoolean("isFirstTime", false).putString("mpass", "1357").commit();
        calculator = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
    }

    private void press(int... ids) {
        for (int id : ids) calculator.findViewById(id).performClick();
    }

    private String display() {
        return ((EditText) calculator.findViewById(R.id.ans_edittext)).getText().toString();
    }

    @Test
    public void calculatesLeftToRight() {
        press(R.id.char1, R.id.char2, R.id.plus_btn, R.id.char3, R.id.char0, R.id.equal_btn);
        assertEquals("42", display());
        press(R.id.reset_btn, R.id.char9, R.id.minus_btn, R.id.char4, R.id.multiply_btn, R.id.char3, R.id.equal_btn);
        assertEquals("15", display());
        press(R.id.reset_btn, R.id.char7, R.id.divide_btn, R.id.char2, R.id.equal_btn);
        assertEquals("3.5", display());
        press(R.id.reset_btn, R.id.char1, R.id.point_btn, R.id.char5, R.id.del_btn, R.id.char2);
        assertEquals("1.2", display());
    }

    @Test
    public void typingThePasswordOpensTheVault() {
        press(R.id.char1, R.id.char3, R.id.char5, R.id.char7);
        Intent next = shadowOf(calculator).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(calculator.isFinishing());
    }

    @Test
    public void typingThePasswordReversedOpensTheAppLocker() {
        press(R.id.char7, R.id.char5, R.id.char3, R.id.char1);
        Intent next = shadowOf(calculator).getNextStartedActivity();
        assertEquals(ListApplicationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withNeedEqualOnlyEqualsUnlocks() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("needEqual", true).commit();
        calculator = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        press(R.id.char1, R.id.char3, R.id.char5, R.id.char7);
        assertNull(shadowOf(calculator).getNextStartedActivity());
        press(R.id.equal_btn);
        assertEquals(MainActivity.class.getName(), shadowOf(calculator).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recoveryCodeOpensTheResetScreen() {
        press(R.id.char1, R.id.char1, R.id.char2, R.id.char2, R.id.char3, R.id.char3, R.id.char4, R.id.char4);
        assertNull(shadowOf(calculator).getNextStartedActivity());
        press(R.id.equal_btn);
        assertEquals(ResetActivity.class.getName(), shadowOf(calculator).getNextStartedActivity().getComponent().getClassName());
        assertTrue(calculator.isFinishing());
    }
}
