/*
 * Replaces the stored calculator password. onCreate reads isForgot once and hides the
 * current-password field when it is true. The save listener then checks three things in order: the
 * current password (skipped when isForgot), a non-empty new password, and a repeat that matches.
 * It stops at the first failure with a toast, so nothing is written until all three pass.
 */
package evsatec.gallery.vault;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import solneto.applock.AppLockUtils;

/**
 * Changes the calculator password (pref "mpass"). Extra "isForgot": false (from SettingActivity)
 * asks for the current password first; true (from ResetActivity, after the security answer)
 * only asks for the new one, typed twice.
 */
public class ChangePasscodeActivity extends Activity {
    SharedPreferences prefs;
    boolean isForgot;
    EditText oldPasswordField;
    EditText newPasswordField;
    EditText repeatPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_passcode);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false, so a start without the extra still demands the current password.
        isForgot = getIntent().getBooleanExtra("isForgot", false);

        oldPasswordField = (EditText) findViewById(R.id.old_pwd);
        newPasswordField = (EditText) findViewById(R.id.new_pwd);
        repeatPasswordField = (EditText) findViewById(R.id.repeat_pwd);
        Button saveButton = (Button) findViewById(R.id.save_btn);
        saveButton.setOnClickListener(new SaveClickListener());
        if (isForgot) {
            oldPasswordField.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.header_text)).setTypeface(AppLockUtils.typeface);
        oldPasswordField.setTypeface(AppLockUtils.typeface);
        newPasswordField.setTypeface(AppLockUtils.typeface);
        repeatPasswordField.setTypeface(AppLockUtils.typeface);
        saveButton.setTypeface(AppLockUtils.typeface);
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String newPassword = newPasswordField.getText().toString();
            String repeatPassword = repeatPasswordField.getText().toString();
            // With nothing stored, the typed value is compared with "0000". The comparison is
            // exact and case-sensitive, and nothing is trimmed.
            if (!isForgot && !oldPasswordField.getText().toString().equals(prefs.getString("mpass", "0000"))) {
                showToast("Current password is wrong");
            } else if (newPassword.length() < 1) {
                showToast("Please Enter New Password");
            } else if (!newPassword.equals(repeatPassword)) {
                showToast("Please reEnter Correct Password");
            } else {
                // commit writes synchronously before the toast and finish, so the next reader of
                // mpass sees the new value.
                prefs.edit().putString("mpass", newPassword).commit();
                showToast("Password changed");
                finish();
            }
        }
    }
}
