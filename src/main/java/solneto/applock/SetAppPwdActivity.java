/*
 * Collects a four-digit passcode twice on an on-screen keypad and saves it once both entries
 * match. Each digit button goes through DigitClickListener, which appends to enteredPasscode and
 * digitHistory, copies the string into the disabled passcodeField, redraws the four dots and calls
 * checkPasscode. The first full entry is held in firstPasscode and the keypad is cleared; the
 * second is compared with it, and a match is stored in the default shared preferences under
 * "password" and returned in a RESULT_OK intent. On pause, LockCheckTask is scheduled to close
 * this and related screens when a call rings, another app is in front or the screen is off.
 */
package solneto.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import evsatec.gallery.vault.CalculatorActivity;
import evsatec.gallery.vault.MainActivity;
import evsatec.gallery.vault.R;

import java.util.ArrayList;
import java.util.TimerTask;

public class SetAppPwdActivity extends Activity implements View.OnClickListener
{
	/**
	 * Disabled display field; checkPasscode reads the passcode from here, not from
	 * enteredPasscode, so each digit must be copied in before the check runs.
	 */
	private EditText passcodeField;
	/**
	 * Digits typed so far for the current entry; its length alone decides which dots updateDots
	 * lights.
	 */
	String enteredPasscode = "";
	ToggleButton passcodeDot1, passcodeDot2, passcodeDot3, passcodeDot4;
	TextView messageText;
	LinearLayout dotsContainer;
	Animation shakeAnimation;
	SharedPreferences.Editor prefsEditor;
	/**
	 * Null until the first four digits are entered; it stays set after a mismatch, so the user
	 * only retries the confirmation step.
	 */
	String firstPasscode;

	/**
	 * One entry per digit typed; Delete only acts while this is non-empty, which keeps the
	 * last-character removal off an empty passcode.
	 */
	ArrayList<String> digitHistory = new ArrayList<String>();

	View.OnClickListener digitListener = new DigitClickListener();
	PowerManager powerManager;
	TelephonyManager telephonyManager;

	/**
	 * Does nothing until exactly four characters are in passcodeField, e.g. after typing 1, 2, 3
	 * it returns at once.
	 */
	private void checkPasscode()
	{
		if (passcodeField.getText().length() != 4)
			return;

		if (firstPasscode == null)
		{
			messageText.setText("Confirm Passcode");
			firstPasscode = passcodeField.getText().toString();
			passcodeField.setText("");
			enteredPasscode = "";
			digitHistory.clear();
			// updateDots already lit all four dots before this call; when the delayed run fires
			// after 200 ms it sees an empty enteredPasscode and clears them, so the fourth dot is
			// briefly visible.
			new Handler().postDelayed(new DotsRefreshRunnable(), 200);
		}
		else
		{
			// compare first - entered - passcode
			if (passcodeField.getText().toString().equals(firstPasscode))
			{
				// store passcode to preferences
				prefsEditor.putString("password", firstPasscode);
				// commit writes synchronously, so the value is stored before the result is set and
				// the screen finishes.
				prefsEditor.commit();
				Toast.makeText(this, "Applock Password Set\n Pass: " + firstPasscode, Toast.LENGTH_LONG).show();
				Intent i = new Intent();
				i.putExtra("pass", firstPasscode);
				// The caller receives the same passcode in the pass extra.
				setResult(RESULT_OK, i);
				finish();
			}
			else
			{
				messageText.setText("Wrong Match");
				messageText.setTextColor(Color.RED);
				// firstPasscode is kept, so the next four digits are compared with it again.
				passcodeField.setText("");
				enteredPasscode = "";
				digitHistory.clear();
				// The dots stay filled while the container shakes; ShakeAnimationListener clears
				// them and restores the prompt once the animation ends.
				dotsContainer.startAnimation(shakeAnimation);
				vibrator.vibrate(100);
			}
		}
	}

	/**
	 * Lights one dot per entered digit. Lengths 0 to 3 break out of the switch and reach the line
	 * that unlights the fourth dot; length 4 lights all four and returns; any longer length
	 * returns and leaves the dots as they were.
	 */
	void updateDots()
	{
		switch (enteredPasscode.length())
		{
			case 0:
				passcodeDot1.setChecked(false);
				passcodeDot2.setChecked(false);
				passcodeDot3.setChecked(false);
				break;
			case 1:
				passcodeDot1.setChecked(true);
				passcodeDot2.setChecked(false);
				passcodeDot3.setChecked(false);
				break;
			case 2:
				passcodeDot1.setChecked(true);
				passcodeDot2.setChecked(true);
				passcodeDot3.setChecked(false);
				break;
			case 3:
				passcodeDot1.setChecked(true);
				passcodeDot2.setChecked(true);
				passcodeDot3.setChecked(true);
				break;
			case 4:
				passcodeDot1.setChecked(true);
				passcodeDot2.setChecked(true);
				passcodeDot3.setChecked(true);
				passcodeDot4.setChecked(true);
				return;
			default:
				return;
		}
		passcodeDot4.setChecked(false);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.rClose:
				// Cancelling returns RESULT_CANCELED with no intent data and saves nothing.
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.rDelete:
				if (!digitHistory.isEmpty())
				{
					// The regex drops the last character, e.g. 123 becomes 12. passcodeField is
					// not rewritten here; the next digit press overwrites it from enteredPasscode
					// before checkPasscode reads it.
					enteredPasscode = enteredPasscode.replaceFirst(".$", "");
					digitHistory.remove(digitHistory.size() - 1);
					updateDots();
				}
				break;
			default:
				break;
		}
	}

	class DotsRefreshRunnable implements Runnable
	{
		@Override
		public void run()
		{
			updateDots();
		}
	}

	class ShakeAnimationListener implements Animation.AnimationListener
	{
		@Override
		public void onAnimationEnd(Animation animation)
		{
			updateDots();
			// Back to the confirm prompt, since a mismatch can only happen once firstPasscode is
			// set.
			messageText.setText("Confirm Passcode");
			messageText.setTextColor(Color.WHITE);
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

	class DigitClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				// Each case appends the same digit to digitHistory and enteredPasscode and mirrors
				// the whole string into passcodeField.
				case R.id.r1:
					digitHistory.add("1");
					enteredPasscode += "1";
					passcodeField.setText(enteredPasscode);
					break;
				case R.id.r2:
					digitHistory.add("2");
					enteredPasscode += "2";
					passcodeField.setText(enteredPasscode);
					break;
				case R.id.r3:
					digitHistory.add("3");
					enteredPasscode += "3";
					passcodeField.setText(enteredPasscode);
					break;
				case R.id.r4:
					digitHistory.add("4");
					enteredPasscode += "4";
					passcodeField.setText(enteredPasscode);
					break;
				case R.id.r5:
					digitHistory.add("5");
					enteredPasscode += "5";
					passcodeField.setText(enteredPasscode);
					break;
				case R.id.r6:
					digitHistory.add("6");
					enteredPasscode += "6";
					passcodeField.setText(enteredPasscode);
					break;
				case R.id.r7:
					digitHistory.add("7");
					enteredPasscode += "7";
					passcodeField.setText(enteredPasscode);
					break;
				case R.id.r8:
					digitHistory.add("8");
					enteredPasscode += "8";
					passcodeField.setText(enteredPasscode);
					break;
				case R.id.r9:
					digitHistory.add("9");
					enteredPasscode += "9";
					passcodeField.setText(enteredPasscode);
					break;
				case R.id.r0:
					enteredPasscode += "0";
					digitHistory.add("0");
					passcodeField.setText(enteredPasscode);
					break;
			}
			// Dots are drawn before the check, so a fourth digit shows before checkPasscode clears
			// the entry or finishes the screen.
			updateDots();
			checkPasscode();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_app_pwd);

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		dotsContainer = (LinearLayout) findViewById(R.id.ll_dots);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// One editor is kept for the activity's lifetime and committed only when a matching
		// passcode is confirmed.
		prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		passcodeField = (EditText) findViewById(R.id.lock_editText1);
		// Disabled so input comes only from the on-screen keypad.
		passcodeField.setEnabled(false);

		messageText = (TextView) findViewById(R.id.lock_textView1);
		findViewById(R.id.rClose).setOnClickListener(this);
		findViewById(R.id.rDelete).setOnClickListener(this);
		findViewById(R.id.r0).setOnClickListener(digitListener);
		findViewById(R.id.r1).setOnClickListener(digitListener);
		findViewById(R.id.r2).setOnClickListener(digitListener);
		findViewById(R.id.r3).setOnClickListener(digitListener);
		findViewById(R.id.r4).setOnClickListener(digitListener);
		findViewById(R.id.r5).setOnClickListener(digitListener);
		findViewById(R.id.r6).setOnClickListener(digitListener);
		findViewById(R.id.r7).setOnClickListener(digitListener);
		findViewById(R.id.r8).setOnClickListener(digitListener);
		findViewById(R.id.r9).setOnClickListener(digitListener);
		// Each button gets a click listener for its action and a ScaleTouchListener for the press
		// animation; the touch listener returns false, so clicks still fire.
		findViewById(R.id.r0).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r1).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r2).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r3).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r4).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r5).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r6).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r7).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r8).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.r9).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.rClose).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		findViewById(R.id.rDelete).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
		passcodeDot1 = (ToggleButton) findViewById(R.id.imageView1);
		passcodeDot2 = (ToggleButton) findViewById(R.id.imageView2);
		passcodeDot3 = (ToggleButton) findViewById(R.id.imageView3);
		passcodeDot4 = (ToggleButton) findViewById(R.id.imageView4);

		((TextView) findViewById(R.id.lock_textView1)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView3)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView4)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView5)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView6)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView7)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView8)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView9)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView0)).setTypeface(AppLockUtils.typeface);

		messageText.setTypeface(AppLockUtils.typeface);

		shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
		// Must be attached before the first mismatch so the dots and message are reset after the
		// shake.
		shakeAnimation.setAnimationListener(new ShakeAnimationListener());
	}

	Vibrator vibrator;

	@Override
	protected void onPause()
	{
		// The task queries the call state, so it is only scheduled when the telephony service was
		// obtained; the delay passed is 500.
		if (telephonyManager != null)
			AppLockUtils.scheduleOnce(new LockCheckTask(), 500);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// Sets the enter animation for this screen and fades out the one it replaces.
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
	}

	// closes the screens when a call rings, another app comes on top or the screen goes off
	class LockCheckTask extends TimerTask
	{
		public void run()
		{
			// Any exception in this check, such as from the foreground-package lookup, is printed
			// and the screen-off check below still runs.
			try
			{

				// Closes the list screen, the main screen and this one when a call is ringing or
				// the foreground package is not this app.
				if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName()))
				{
					if (ListApplicationActivity.instance != null)
						ListApplicationActivity.instance.finish();
					if (MainActivity.instance != null)
						MainActivity.instance.finish();
					SetAppPwdActivity.this.finish();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// When the screen is off, CalculatorActivity is started before the screens are
			// finished; both this branch and the one above can run in the same pass.
			if (!AppLockUtils.isScreenOn(powerManager))
			{
				startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
				if (ListApplicationActivity.instance != null)
					ListApplicationActivity.instance.finish();
				if (MainActivity.instance != null)
					MainActivity.instance.finish();
				SetAppPwdActivity.this.finish();
			}
		}
	}

}
