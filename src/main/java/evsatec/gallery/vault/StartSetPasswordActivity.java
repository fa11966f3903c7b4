/*
 * Runs a two-step setup screen: the first step takes a new password twice, and the second takes a
 * security question and answer. A successful first step fades the first layout out and the second
 * in. Saving writes the question and answer to default preferences, and also the password under
 * "mpass" unless the screen was opened from settings. It then returns the password to the caller
 * in a result intent. When face-down is enabled, an accelerometer listener fires a configured
 * action once, and each onStop schedules a check one second later that may close this screen and
 * MainActivity.
 */
package evsatec.gallery.vault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import solneto.applock.AppLockUtils;

import java.util.TimerTask;

public class StartSetPasswordActivity extends Activity
{
	/**
	 * Read from "selectedPos". 0 goes to the home screen, 1 launches the app stored in
	 * "Package_Name", and 2 opens the URL stored in "URL_Name". Any other value does nothing.
	 */
	public int faceDownAction;
	/**
	 * Set on the first face-down reading and never cleared in this class, so the face-down action
	 * runs at most once per activity instance.
	 */
	boolean faceDownTriggered;
	boolean fromSettings = false;
	PowerManager powerManager;
	SensorManager sensorManager;
	Sensor sensor;
	TelephonyManager telephonyManager;
	SharedPreferences prefs;
	/**
	 * Written only by CreatePasswordListener and read by SaveSecurityQuestionListener. In settings
	 * mode the create step is hidden, so this stays null unless that step ran.
	 */
	String newPassword;
	String repeatPassword;
	String url;

	private SensorEventListener sensorListener = new FaceDownSensorListener();

	private void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		// The "fromSetting" extra switches the screen into edit mode for an existing question and
		// answer.
		fromSettings = getIntent().getExtras().getBoolean("fromSetting", false);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The same editor is handed to the save listener, and nothing is written until its commit
		// runs.
		final SharedPreferences.Editor prefsEditor = prefs.edit();

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		final EditText newPasswordField = (EditText) findViewById(R.id.new_pwd);
		final EditText repeatPasswordField = (EditText) findViewById(R.id.repeat_pwd);

		final EditText questionField = (EditText) findViewById(R.id.et_que);
		final EditText answerField = (EditText) findViewById(R.id.et_ans);

		final LinearLayout createLayout = (LinearLayout) findViewById(R.id.llOp1);
		final LinearLayout confirmLayout = (LinearLayout) findViewById(R.id.llOp2);

		Button createPasswordButton = (Button) findViewById(R.id.create_btn);
		// The shared typeface is loaded from the asset only once and then reused from the static
		// field.
		if (AppLockUtils.typeface == null)
		{
			AppLockUtils.typeface = Typeface.createFromAsset(getAssets(), "tf.ttf");
		}
		createPasswordButton.setOnClickListener(new CreatePasswordListener(newPasswordField, repeatPasswordField, createLayout, confirmLayout));

		Button saveButton = (Button) findViewById(R.id.save_btn);
		saveButton.setOnClickListener(new SaveSecurityQuestionListener(questionField, answerField, prefsEditor));
		((TextView) findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView3)).setTypeface(AppLockUtils.typeface);
		// Applied after textView1 already received the shared typeface, so textView1 ends up with
		// this font; swapping the two calls would change it.
		Typeface roboto = Typeface.createFromAsset(getAssets(), "style.otf");
		((TextView) findViewById(R.id.header_text)).setTypeface(roboto);
		((TextView) findViewById(R.id.textView1)).setTypeface(roboto);

		((TextView) findViewById(R.id.tvOption1)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.tvOption2)).setTypeface(AppLockUtils.typeface);

		if (AppLockUtils.typeface != null)
		{

			saveButton.setTypeface(AppLockUtils.typeface);
			createPasswordButton.setTypeface(AppLockUtils.typeface);

			newPasswordField.setTypeface(AppLockUtils.typeface);
			repeatPasswordField.setTypeface(AppLockUtils.typeface);
			answerField.setTypeface(AppLockUtils.typeface);
			questionField.setTypeface(AppLockUtils.typeface);

		}

		// Edit mode skips the password step and pre-fills the stored question and answer. The
		// fallback strings appear when nothing is stored yet.
		if (fromSettings)
		{
			createLayout.setVisibility(View.GONE);
			confirmLayout.setVisibility(View.VISIBLE);
			saveButton.setText("Update");

			questionField.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("seq_question", "Doesn't save any question yet."));
			answerField.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("seq_answer", "default"));
		}

		// Any failure here, for example get(0) throwing when the device lists no accelerometer, is
		// swallowed, so the screen still works without the gesture.
		try
		{
			if (prefs.getBoolean("faceDown", false))
			{
				faceDownAction = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void onPause()
	{
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
		try
		{
			// sensorManager is non-null only if face-down setup reached it in onCreate, so
			// resuming registers nothing otherwise.
			if (sensorManager != null)
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		try
		{
			// Unregistering on stop keeps sensor events from arriving while the screen is not
			// visible.
			if (sensorManager != null)
				sensorManager.unregisterListener(sensorListener);
		}
		catch (Exception e)
		{
		}

		if (telephonyManager != null)
		{
			// The one-second delay lets whatever replaced this screen reach the foreground before
			// AppStateCheckTask inspects it.
			AppLockUtils.scheduleOnce(new AppStateCheckTask(), 1000);
		}
	}

	/**
	 * Runs once on the timer thread. If a call is active or another package is in front, it
	 * finishes this screen and MainActivity. If the screen is off, it also starts
	 * CalculatorActivity first, so returning lands there. Both checks are evaluated independently,
	 * and exceptions are only printed.
	 */
	class AppStateCheckTask extends TimerTask
	{
		@Override
		public void run()
		{
			try
			{
				if ((AppLockUtils.isCallActive(telephonyManager)) || (!AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())))
				{
					MainActivity.instance.finish();
					finish();
				}

				if (!AppLockUtils.isScreenOn(powerManager))
				{
					Intent intent = new Intent(getApplicationContext(), CalculatorActivity.class);
					startActivity(intent);

					MainActivity.instance.finish();
					finish();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	class CreatePasswordListener implements View.OnClickListener
	{
		private final EditText passwordField;
		private final EditText repeatField;
		private final LinearLayout createLayout;
		private final LinearLayout confirmLayout;

		CreatePasswordListener(EditText passwordField, EditText repeatField, LinearLayout createLayout, LinearLayout confirmLayout)
		{
			this.passwordField = passwordField;
			this.repeatField = repeatField;
			this.createLayout = createLayout;
			this.confirmLayout = confirmLayout;
		}

		@Override
		public void onClick(View v)
		{
			newPassword = passwordField.getText().toString();
			repeatPassword = repeatField.getText().toString();
			// Only the first failing check shows a message. For example, "1234" and "1243" pass
			// the two length checks and get the mismatch toast. Nothing is trimmed here, so spaces
			// count as characters.
			if (newPassword.length() < 1)
			{
				showToast("Please Enter New Password");

			}
			else if (repeatPassword.length() < 1)
			{

				showToast("Please reEnter Password");

			}
			else if (!repeatPassword.equals(newPassword))
			{
				showToast("Please reEnter Correct Password");

			}
			else
			{
				Animation animOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
				Animation animIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
				// The layouts are swapped in the fade-out's end callback, not here, so the first
				// step stays visible for the whole fade.
				animOut.setAnimationListener(new LayoutSwapAnimationListener(createLayout, confirmLayout, animIn));
				createLayout.startAnimation(animOut);
			}
		}

		/**
		 * Hides one layout and reveals another with its own animation once the fade-out attached
		 * to it finishes.
		 */
		class LayoutSwapAnimationListener implements Animation.AnimationListener
		{
			private final LinearLayout hideView;
			private final LinearLayout showView;
			private final Animation showAnimation;

			LayoutSwapAnimationListener(LinearLayout hideView, LinearLayout showView, Animation showAnimation)
			{
				this.hideView = hideView;
				this.showView = showView;
				this.showAnimation = showAnimation;
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				hideView.setVisibility(View.GONE);
				showView.setVisibility(View.VISIBLE);
				showView.startAnimation(showAnimation);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationStart(Animation animation)
			{
			}
		}
	}

	class SaveSecurityQuestionListener implements View.OnClickListener
	{
		private final EditText questionField;
		private final EditText answerField;
		private final SharedPreferences.Editor prefsEditor;

		SaveSecurityQuestionListener(EditText questionField, EditText answerField, SharedPreferences.Editor prefsEditor)
		{
			this.questionField = questionField;
			this.answerField = answerField;
			this.prefsEditor = prefsEditor;
		}

		@Override
		public void onClick(View v)
		{
			String question = questionField.getText().toString();
			String answer = answerField.getText().toString();

			// Trimming rejects whitespace-only input, but the untrimmed text is what gets stored.
			if (question.trim().length() < 1)
			{
				showToast("Please Enter Question");

			}
			else if (answer.trim().length() < 1)
			{

				showToast("Please Enter Answer");

			}
			else
			{

				prefsEditor.putString("seq_question", question);
				prefsEditor.putString("seq_answer", answer);
				// In edit mode only the question and answer change, so the stored password is left
				// as it was. commit writes synchronously, so the values are saved before finish
				// returns control.
				if (!fromSettings) prefsEditor.putString("mpass", newPassword);
				prefsEditor.commit();
				Intent intent = new Intent();
				// The caller receives the password in "pass". In edit mode this is newPassword's
				// current value, null unless the create step ran.
				intent.putExtra("pass", newPassword);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	class FaceDownSensorListener implements SensorEventListener
	{
		FaceDownSensorListener()
		{
		}

		public void onAccuracyChanged(Sensor changedSensor, int accuracy)
		{
		}

		public void onSensorChanged(SensorEvent event)
		{
			try
			{
				// values[2] is acceleration along the screen's z axis in m/s². For example, z =
				// -9.8 (lying face down) passes the test below, while z = 9.8 (face up) does not.
				float z = event.values[2];
				// z between -10 and -9: the device lies face down
				if (((z <= 9.0F) || (z >= 10.0F)) && (z > -10.0F) && (z < -9.0F) && (!faceDownTriggered))
				{
					faceDownTriggered = true;
					if (faceDownAction == 1)
						AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
					if (faceDownAction == 2)
					{
						url = prefs.getString("URL_Name", null);
						Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(launchBrowser);
					}
					if (faceDownAction == 0)
					{
						Intent i = new Intent(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_HOME);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
