/*
 * Gates password recovery behind the stored security answer and routes to the matching reset
 * screen afterwards. isFromReset is read once in onCreate. Together with the isPattern preference,
 * read at click time, it picks the follow-up screen, and the activity finishes after starting it.
 * The mail button hands the address and the stored password to EmailTask and leaves this screen
 * open.
 */
package evsatec.gallery.vault;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import evsatec.applock.lockpattern.LockPatternActivity;
import solneto.applock.AppLockUtils;
import solneto.applock.SetAppPwdActivity;

/**
 * Password recovery. Shows the security question (pref "seq_question"); the right answer (pref
 * "seq_answer") opens ChangePasscodeActivity with "isForgot"=true, or, when started from an
 * app-lock screen (extra "isFromReset"), the pattern creation, or with lock type Passcode
 * ("isPattern" false) SetAppPwdActivity for a new passcode. A second button sends
 * the password "mpass" to the recovery e-mail "regEmail" through EmailTask.
 */
public class ResetActivity extends Activity {
    SharedPreferences prefs;
    boolean isFromReset;
    EditText answerField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        isFromReset = getIntent().getBooleanExtra("isFromReset", false);

        TextView questionText = (TextView) findViewById(R.id.tvQue);
        // The default text appears only when no question has been saved.
        questionText.setText(prefs.getString("seq_question", "Doesn't save any question yet."));
        answerField = (EditText) findViewById(R.id.et_ans);
        Button okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new AnswerClickListener());
        Button mailButton = (Button) findViewById(R.id.btn_send_mail);
        mailButton.setOnClickListener(new SendMailClickListener());

        ((TextView) findViewById(R.id.header_text)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
        questionText.setTypeface(AppLockUtils.typeface);
        answerField.setTypeface(AppLockUtils.typeface);
        okButton.setTypeface(AppLockUtils.typeface);
        mailButton.setTypeface(AppLockUtils.typeface);
    }

    class AnswerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String answer = prefs.getString("seq_answer", null);
            // Both sides are trimmed and compared ignoring case, so " Paris " matches "paris".
            // With no stored answer, every attempt is wrong.
            if (answer == null || !answer.trim().equalsIgnoreCase(answerField.getText().toString().trim())) {
                Toast.makeText(getApplicationContext(), "Wrong answer", Toast.LENGTH_LONG).show();
                return;
            }
            // The passcode case is tested first, so the bare isFromReset branch below means
            // isPattern is true. Example: isFromReset true and isPattern false opens
            // SetAppPwdActivity.
            if (isFromReset && !prefs.getBoolean("isPattern", false)) {
                startActivity(new Intent(getApplicationContext(), SetAppPwdActivity.class));
            } else if (isFromReset) {
                // An explicit intent carrying the create action, so LockPatternActivity opens in
                // pattern-creation mode.
                startActivity(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, ResetActivity.this, LockPatternActivity.class));
            } else {
                // Calculator-password path: isForgot true makes ChangePasscodeActivity skip the
                // current password.
                startActivity(new Intent(getApplicationContext(), ChangePasscodeActivity.class).putExtra("isForgot", true));
            }
            // Finished after any correct answer, so going back from the next screen does not
            // return to the question.
            finish();
        }
    }

    class SendMailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String email = prefs.getString("regEmail", "");
            // An empty stored value means no address was set. The format is not checked here.
            if (email.length() == 0) {
                Toast.makeText(getApplicationContext(), "you did not set any e-mailId to recover password", Toast.LENGTH_LONG).show();
                return;
            }
            // EmailTask casts its parameters to String[]: the array is passed as the varargs array.
            new EmailTask(ResetActivity.this).execute((Object[]) new String[]{email, prefs.getString("mpass", "0000")});
        }
    }
}
