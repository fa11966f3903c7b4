/*
 * Edits one preference, the recovery address. onCreate fills the field with the stored value, and
 * the save listener writes it back only after it passes Patterns.EMAIL_ADDRESS. A valid save
 * returns RESULT_OK and finishes; an invalid one keeps the screen open with a toast.
 */
package evsatec.gallery.vault;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import solneto.applock.AppLockUtils;

/**
 * Asks for the recovery e-mail and stores it as pref "regEmail" (read by SettingActivity and
 * ResetActivity). Started by CalculatorActivity after the first password and by SettingActivity
 * (request 87), both with extra "fromReset"=true.
 */
public class SetEmailActivity extends Activity {
    SharedPreferences prefs;
    EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_email);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        emailField = (EditText) findViewById(R.id.et_email);
        // Prefilled so the previous address can be edited. The field is empty when none is stored.
        emailField.setText(prefs.getString("regEmail", ""));
        Button saveButton = (Button) findViewById(R.id.btn_save_email);
        saveButton.setOnClickListener(new SaveClickListener());

        ((TextView) findViewById(R.id.header_text)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
        emailField.setTypeface(AppLockUtils.typeface);
        saveButton.setTypeface(AppLockUtils.typeface);
    }

    class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Trimmed before both the check and the save, so surrounding spaces never reach
            // regEmail.
            String email = emailField.getText().toString().trim();
            // matches() needs the whole string to fit the pattern, so an empty entry is rejected
            // and the old address stays.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(getApplicationContext(), "Please enter a valid e-mail address", Toast.LENGTH_LONG).show();
                return;
            }
            prefs.edit().putString("regEmail", email).commit();
            Toast.makeText(getApplicationContext(), "Recovery e-mail saved", Toast.LENGTH_SHORT).show();
            // Lets a caller that started this screen for a result tell a saved address from a back
            // press, which leaves RESULT_CANCELED.
            setResult(RESULT_OK);
            finish();
        }
    }
}
