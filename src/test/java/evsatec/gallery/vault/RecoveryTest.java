/*
 * Tests the forgot-password path. ResetActivity shows the saved security question. A correct
 * answer leads either to ChangePasscodeActivity or, for pattern users, to creating a new pattern.
 * A mail button sends the stored password to the recovery address through a web service. The
 * web-service test runs a local HTTP server, routes plain HTTP to it through the proxy system
 * properties, and makes AsyncTask work run at once on the calling thread.
 */
package evsatec.gallery.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executor;

import evsatec.applock.lockpattern.LockPatternActivity;
import webservice.standin.WebServiceStandIn;

/** Forgot password (ResetActivity, ChangePasscodeActivity, the recovery mail). */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

    /**
     * A folder for the HTTP server's data, deleted after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void ownerWithQuestion() {
        // Every test starts with password "1357", a question and answer, and a recovery e-mail
        // address.
        prefs.edit().putString("mpass", "1357").putString("seq_question", "First pet?").putString("seq_answer", "Rex")
                .putString("regEmail", "owner@example.org").commit();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Every reset screen must show the saved question before anything is typed.
     */
    private ResetActivity reset(Intent intent) {
        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class, intent).setup().get();
        assertEquals("First pet?", ((TextView) reset.findViewById(R.id.tvQue)).getText().toString());
        return reset;
    }

    @Test
    public void rightAnswerLetsTheOwnerSetANewPassword() {
        ResetActivity reset = reset(new Intent());
        type(reset, R.id.et_ans, "Rex");
        reset.findViewById(R.id.btn_ok).performClick();
        Intent next = shadowOf(reset).getNextStartedActivity();
        assertEquals(ChangePasscodeActivity.class.getName(), next.getComponent().getClassName());
        // "isForgot" true lets the change screen accept a new password typed twice without the old
        // one.
        assertTrue(next.getBooleanExtra("isForgot", false));

        ChangePasscodeActivity change = Robolectric.buildActivity(ChangePasscodeActivity.class, next).setup().get();
        type(change, R.id.new_pwd, "2468");
        type(change, R.id.repeat_pwd, "2468");
        change.findViewById(R.id.save_btn).performClick();
        assertEquals("2468", prefs.getString("mpass", null));
        assertTrue(change.isFinishing());
    }

    @Test
    public void rightAnswerForAForgottenPatternCreatesANewPattern() {
        // With "isPattern" set and "isFromReset" passed, a correct answer opens
        // LockPatternActivity with the create action instead of the passcode screen.
        prefs.edit().putBoolean("isPattern", true).commit();
        ResetActivity reset = reset(new Intent().putExtra("isFromReset", true));
        type(reset, R.id.et_ans, "Rex");
        reset.findViewById(R.id.btn_ok).performClick();
        Intent next = shadowOf(reset).getNextStartedActivity();
        assertEquals(LockPatternActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, next.getAction());
    }

    @Test
    public void wrongAnswerSaysSoAndOpensNothing() {
        ResetActivity reset = reset(new Intent());
        // An answer that differs from the saved "Rex" only shows a toast and keeps the screen
        // open.
        type(reset, R.id.et_ans, "Max");
        reset.findViewById(R.id.btn_ok).performClick();
        assertEquals("Wrong answer", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reset).getNextStartedActivity());
        assertFalse(reset.isFinishing());
    }

    @Test
    public void mailButtonSendsThePasswordToTheRecoveryAddress() throws Exception {
        File data = temp.newFolder();
        // Its real port is read back from the server's address for the proxy settings.
        HttpServer standIn = WebServiceStandIn.start(0, data);
        // HttpURLConnection sends plain-HTTP requests through this proxy, so the app's request
        // reaches the local server whatever host it names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIn.getAddress().getPort()));
        // Runs each AsyncTask's background work right away on the calling thread. Idling the main
        // looper afterwards delivers its result toast.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        try {
            ResetActivity reset = reset(new Intent());
            reset.findViewById(R.id.btn_send_mail).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            String outbox = new String(Files.readAllBytes(new File(data, "outbox.txt").toPath()), StandardCharsets.UTF_8);
            // The server records one tab-separated line per request, holding the address and the
            // password it was sent.
            assertEquals("EmailId=owner@example.org\tPassword=1357\n", outbox);
            assertEquals("Email Sent Successfully!", ShadowToast.getTextOfLatestToast());
            // With the server stopped the same request fails, and the activity reports a
            // connection error.
            standIn.stop(0);
            reset.findViewById(R.id.btn_send_mail).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Failed. Check your internet Connection.", ShadowToast.getTextOfLatestToast());
        } finally {
            // The proxy properties are JVM-wide, so they are cleared in finally even when an
            // assertion fails.
            standIn.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void fromSettingsTheCurrentPasswordIsAskedFirst() {
        // "isForgot" false is the change-from-settings mode, which checks old_pwd against "mpass"
        // first.
        ChangePasscodeActivity change = Robolectric.buildActivity(ChangePasscodeActivity.class,
                new Intent().putExtra("isForgot", false)).setup().get();
        type(change, R.id.old_pwd, "0000");
        type(change, R.id.new_pwd, "2468");
        type(change, R.id.repeat_pwd, "2468");
        change.findViewById(R.id.save_btn).performClick();
        assertEquals("Current password is wrong", ShadowToast.getTextOfLatestToast());
        type(change, R.id.old_pwd, "1357");
        // A correct old password with mismatched new entries shows the mismatch toast and leaves
        // "mpass" unchanged. The password is replaced only once all three fields agree.
        type(change, R.id.repeat_pwd, "2469");
        change.findViewById(R.id.save_btn).performClick();
        assertEquals("Please reEnter Correct Password", ShadowToast.getTextOfLatestToast());
        assertEquals("1357", prefs.getString("mpass", null));
        type(change, R.id.repeat_pwd, "2468");
        change.findViewById(R.id.save_btn).performClick();
        assertEquals("2468", prefs.getString("mpass", null));
    }
}
