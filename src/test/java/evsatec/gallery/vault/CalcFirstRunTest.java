/*
 * Drives the first-run flow with Robolectric. An empty calculator opens the intro slides, which
 * return to the calculator once their permissions are granted. The calculator then starts password
 * setup and, after a RESULT_OK, the recovery e-mail screen. Robolectric does not deliver activity
 * results or start screens by itself, so each test reads the next started intent, builds that
 * activity, and feeds results back with receiveResult. The tests share state only through the
 * default SharedPreferences, and Robolectric gives each test a fresh application.
 */
package evsatec.gallery.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import solneto.applock.ListApplicationActivity;

/** The first run, intro → password and security question → recovery e-mail. */
@RunWith(RobolectricTestRunner.class)
public class CalcFirstRunTest {

    /**
     * The same default preferences file the activities read and write, so tests seed and check
     * keys such as "AppIntro", "isFirstTime" and "mpass" through it.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Depth-first search for the first Button whose label equals text. contentEquals compares
     * against any CharSequence, so styled labels still match. Returns null when no button in the
     * tree matches.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Intro slides show "Next" and the last one shows "Done". If neither is found, the null click
     * throws and the test fails.
     */
    private static void next(Activity intro) {
        View root = intro.getWindow().getDecorView();
        Button next = button(root, "Next");
        (next != null ? next : button(root, "Done")).performClick();
    }

    /**
     * The id must name an EditText in the current layout, or the cast or the null lookup fails the
     * test.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Runs StartSetPasswordActivity as the calculator started it: password twice, then Q and A. */
    private static Intent setPassword(Intent started, String password) {
        // setup() runs create, start and resume, so the views exist before text is typed.
        StartSetPasswordActivity setup = Robolectric.buildActivity(StartSetPasswordActivity.class, started).setup().get();
        type(setup, R.id.new_pwd, password);
        type(setup, R.id.repeat_pwd, password);
        setup.findViewById(R.id.create_btn).performClick();
        // Advances the main looper clock by two seconds so delayed work posted by the create click
        // runs. The question step (llOp2) is expected to be visible only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, setup.findViewById(R.id.llOp2).getVisibility());
        type(setup, R.id.et_que, "First pet?");
        type(setup, R.id.et_ans, "Rex");
        setup.findViewById(R.id.save_btn).performClick();
        // On save the activity must finish with RESULT_OK. Its result intent is returned so the
        // caller can pass it to the calculator.
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        return shadowOf(setup).getResultIntent();
    }

    @Test
    public void introThenPasswordThenRecoveryEmail() {
        // With no preferences set, the calculator finishes at once and hands over to the intro.
        CalculatorActivity first = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent toIntro = shadowOf(first).getNextStartedActivity();
        assertEquals(CalcAppIntroActivity.class.getName(), toIntro.getComponent().getClassName());

        CalcAppIntroActivity intro = Robolectric.buildActivity(CalcAppIntroActivity.class, toIntro).setup().get();
        // The intro keeps a static reference to its running instance.
        assertTrue(CalcAppIntroActivity.instance == intro);
        next(intro);
        next(intro);
        next(intro);
        // The fourth slide needs storage permissions, so this press stays on it and only shows the
        // toast checked next.
        next(intro); // the storage slide holds the user until its permissions are granted
        assertEquals("Grant permission to move further", ShadowToast.getTextOfLatestToast());
        // Grants the storage permissions and the contacts and phone permissions together, so the
        // later slides also let the user pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CONTACTS);
        next(intro);
        next(intro); // contacts (granted above)
        // The autostart slide appears only when AppStateChecker reports it is needed, which takes
        // one more press.
        if (AppStateChecker.isAutostartNeeded()) next(intro);
        next(intro); // hide icon: PROCESS_OUTGOING_CALLS still missing
        // The last slide has not been passed yet, so "AppIntro" is still unset.
        assertFalse(prefs.getBoolean("AppIntro", false));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS);
        next(intro);
        // Passing the last slide records "AppIntro", finishes the intro and starts the calculator
        // again.
        assertTrue(prefs.getBoolean("AppIntro", false));
        assertTrue(intro.isFinishing());
        Intent back = shadowOf(intro).getNextStartedActivity();
        assertEquals(CalculatorActivity.class.getName(), back.getComponent().getClassName());

        // With the intro done but "isFirstTime" still unset, the calculator goes straight to
        // password setup.
        CalculatorActivity calculator = Robolectric.buildActivity(CalculatorActivity.class, back).setup().get();
        Intent toSetup = shadowOf(calculator).getNextStartedActivity();
        assertEquals(StartSetPasswordActivity.class.getName(), toSetup.getComponent().getClassName());
        Intent result = setPassword(toSetup, "2468");
        assertEquals("2468", prefs.getString("mpass", null));
        assertEquals("First pet?", prefs.getString("seq_question", null));
        assertEquals("Rex", prefs.getString("seq_answer", null));

        // Delivering RESULT_OK with the setup's result clears "isFirstTime" and opens the e-mail
        // screen.
        shadowOf(calculator).receiveResult(toSetup, Activity.RESULT_OK, result);
        assertFalse(prefs.getBoolean("isFirstTime", true));
        Intent toEmail = shadowOf(calculator).getNextStartedActivity();
        assertEquals(SetEmailActivity.class.getName(), toEmail.getComponent().getClassName());
        SetEmailActivity email = Robolectric.buildActivity(SetEmailActivity.class, toEmail).setup().get();
        type(email, R.id.et_email, "owner@example.org");
        email.findViewById(R.id.btn_save_email).performClick();
        assertEquals("owner@example.org", prefs.getString("regEmail", null));
        assertTrue(email.isFinishing());
    }

    @Test
    public void afterTheSetupTheNewPasswordReversedOpensTheAppLocker() {
        // Marking the intro as seen skips the slides, so the calculator opens password setup
        // directly.
        prefs.edit().putBoolean("AppIntro", true).commit();
        CalculatorActivity calculator = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        Intent toSetup = shadowOf(calculator).getNextStartedActivity();
        shadowOf(calculator).receiveResult(toSetup, Activity.RESULT_OK, setPassword(toSetup, "2468"));
        // Takes the e-mail screen's intent out of the queue, so the next read sees only what the
        // key presses start.
        shadowOf(calculator).getNextStartedActivity(); // SetEmailActivity
        // The keys 8, 6, 4, 2 are the new password "2468" reversed. Reversed entry opens the app
        // locker, not the vault.
        for (int id : new int[]{R.id.char8, R.id.char6, R.id.char4, R.id.char2}) calculator.findViewById(id).performClick();
        Intent next = shadowOf(calculator).getNextStartedActivity();
        assertEquals(ListApplicationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void leavingThePasswordSetupClosesTheCalculator() {
        prefs.edit().putBoolean("AppIntro", true).commit();
        CalculatorActivity calculator = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        // A cancelled setup with no result data shows a toast and closes the calculator.
        // "isFirstTime" stays unset, so the getBoolean default of true comes back.
        shadowOf(calculator).receiveResult(shadowOf(calculator).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("You have to set password to start Application", ShadowToast.getTextOfLatestToast());
        assertTrue(calculator.isFinishing());
        assertTrue(prefs.getBoolean("isFirstTime", true));
    }

    @Test
    public void mismatchedPasswordsStayOnTheFirstStep() {
        StartSetPasswordActivity setup = Robolectric.buildActivity(StartSetPasswordActivity.class,
                new Intent().putExtra("fromSetting", false)).setup().get();
        type(setup, R.id.new_pwd, "2468");
        type(setup, R.id.repeat_pwd, "2469");
        setup.findViewById(R.id.create_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Please reEnter Correct Password", ShadowToast.getTextOfLatestToast());
        // Different entries ("2468" against "2469") keep the question step hidden.
        assertEquals(View.GONE, setup.findViewById(R.id.llOp2).getVisibility());
    }

    @Test
    public void changingTheQuestionFromSettingsKeepsThePassword() {
        prefs.edit().putString("mpass", "1357").putString("seq_question", "Old?").putString("seq_answer", "a").commit();
        StartSetPasswordActivity setup = Robolectric.buildActivity(StartSetPasswordActivity.class,
                new Intent().putExtra("fromSetting", true)).setup().get();
        assertEquals("Old?", ((EditText) setup.findViewById(R.id.et_que)).getText().toString());
        type(setup, R.id.et_que, "New?");
        type(setup, R.id.et_ans, "b");
        setup.findViewById(R.id.save_btn).performClick();
        assertEquals("New?", prefs.getString("seq_question", null));
        assertEquals("b", prefs.getString("seq_answer", null));
        assertEquals("1357", prefs.getString("mpass", null));
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    }
}
