/*
 * Runs a settings screen whose switch turns uninstall protection on and off by activating or
 * removing this app's device-admin component. Every switch change is stored at once under
 * "uninstall". Turning it on shows an explanation dialog whose OK button opens the system
 * device-admin prompt, and a refusal or a cancelled dialog flips the switch back off. While that
 * prompt is open, awaitingAdminResult keeps the post-stop check from closing the app's screens.
 * The face-down gesture and the delayed foreground, call and screen check work as on the other
 * lock screens, but the check also finishes SettingActivity.
 */
package evsatec.gallery.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import evsatec.deviceadmin.MyAdmin;
import solneto.applock.AppLockUtils;

import java.util.TimerTask;

public class UninstallProtectionActivity extends Activity implements CompoundButton.OnCheckedChangeListener
{
	/**
	 * Uses the same "selectedPos" mapping: 0 goes home, 1 launches "Package_Name", and 2 opens
	 * "URL_Name".
	 */
	public int faceDownAction;
	/**
	 * True from the admin request until onActivityResult or onStart clears it. While set,
	 * UninstallStateCheckTask does not treat the system prompt in front as leaving the app.
	 */
	boolean awaitingAdminResult;
	TelephonyManager telephonyManager;
	ComponentName adminComponent;
	boolean faceDownTriggered;
	Sensor sensor;
	SensorManager sensorManager;
	SharedPreferences prefs;
	PowerManager powerManager;
	SwitchCompat uninstallToggle;
	String url;
	SharedPreferences.Editor prefsEditor;
	private SensorEventListener sensorListener = new UninstallFaceDownListener();
	DevicePolicyManager devicePolicyManager;

	private void requestDeviceAdmin()
	{
		awaitingAdminResult = true;
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Admin Permissions need to Prevent application from Uninstallation and disable Applock.");
		// Request code 1 is the only code onActivityResult handles itself; other codes go to the
		// superclass.
		startActivityForResult(intent, 1);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		awaitingAdminResult = false;
		switch (requestCode)
		{
			case 1:
				if (resultCode != Activity.RESULT_OK)
				{
					Toast.makeText(this, "Without permission Protection will not work", Toast.LENGTH_LONG).show();
					// Unchecking goes back through onCheckedChanged, which stores false and calls
					// removeActiveAdmin.
					uninstallToggle.setChecked(false);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
	{
		switch (compoundButton.getId())
		{
			case R.id.uninstall_toggle:

				// The preference is saved before admin rights are granted, so "uninstall" reads
				// true until a refusal or cancel resets the switch.
				prefsEditor.putBoolean("uninstall", isChecked);
				prefsEditor.commit();
				if (isChecked)
				{

					AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					alert.setTitle("Information");
					alert.setMessage("By Start Protection, You will be asked to activate Device Administrator Permission for this app. Calculator App uses device administrator permission for prevention of accidentaly Uninstallation and nothing else. To Uninstall this app you need to deactivate device administrator. You can easily deactivate by Turning off Start Protection from the app or you can go to Settings->Security->Device Administrators from your phone anytime.");
					alert.setPositiveButton("OK", new UninstallDialogOkListener());
					alert.setOnCancelListener(new UninstallDialogCancelListener());
					alert.create().show();
				}
				else
				{
					// Removing the active admin is what lets the app be uninstalled normally
					// again.
					this.devicePolicyManager.removeActiveAdmin(this.adminComponent);
				}

			default:
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uninstall_protection);

		AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
		// Paints the toolbar with the unselected colour.
		findViewById(R.id.toolbar1).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));

		// Tapping the whole row flips the switch, which runs the same onCheckedChanged path as
		// touching the switch itself.
		findViewById(R.id.rlstart).setOnClickListener(new ToggleRowClickListener());
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.prefsEditor = this.prefs.edit();
		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(this, MyAdmin.class);

		this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		uninstallToggle = (SwitchCompat) findViewById(R.id.uninstall_toggle);
		uninstallToggle.setChecked(this.prefs.getBoolean("uninstall", false));
		// The saved state is restored before the listener is attached, so opening the screen
		// neither shows the dialog nor removes the admin.
		uninstallToggle.setOnCheckedChangeListener(this);
		findViewById(R.id.rlBack).setOnClickListener(new BackButtonListener());

		((TextView) findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView3)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView4)).setTypeface(AppLockUtils.typeface);
		try
		{
			// Same face-down setup as the other lock screens; a failure such as no accelerometer
			// is swallowed and the screen works without the gesture.
			if (this.prefs.getBoolean("faceDown", false))
			{
				this.faceDownAction = this.prefs.getInt("selectedPos", 0);
				this.sensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));

				this.sensor = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		catch (Exception e)
		{
		}

	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	protected void onPause()
	{
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	protected void onResume()
	{
		try
		{
			// Re-registers the listener that onStop removed, but only when face-down setup created
			// the sensor manager.
			if (this.sensorManager != null)
				this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		catch (Exception e)
		{
		}
		super.onResume();
	}

	public void onStart()
	{
		super.onStart();
		// Clears the flag whenever the screen becomes visible again, so a prompt closed without a
		// result cannot leave the check suppressed.
		awaitingAdminResult = false;
	}

	protected void onStop()
	{
		try
		{
			if (this.sensorManager != null)
				this.sensorManager.unregisterListener(this.sensorListener);
		}
		catch (Exception e)
		{
		}
		if (this.telephonyManager != null)
		{
			// The flag is already set when the admin prompt causes this stop, because
			// requestDeviceAdmin sets it before starting that activity.
			AppLockUtils.scheduleOnce(new UninstallStateCheckTask(), 1000L);
		}
		super.onStop();
	}

	class BackButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			onBackPressed();
		}
	}

	class ToggleRowClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			uninstallToggle.setChecked(!uninstallToggle.isChecked());
		}
	}

	class UninstallDialogOkListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			UninstallProtectionActivity.this.requestDeviceAdmin();
		}
	}

	class UninstallDialogCancelListener implements DialogInterface.OnCancelListener
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			// Backing out of the dialog resets the switch, which stores false and removes the
			// admin through onCheckedChanged.
			uninstallToggle.setChecked(false);
		}
	}

	class UninstallFaceDownListener implements SensorEventListener
	{
		public void onAccuracyChanged(Sensor changedSensor, int accuracy)
		{
		}

		public void onSensorChanged(SensorEvent event)
		{
			try
			{
				// A reading such as z = -9.5 counts as face down, while z = -8.0 (only tilted)
				// does not.
				float z = event.values[2];
				// z between -10 and -9: the device lies face down
				if (((z <= 9.0F) || (z >= 10.0F)) && (z > -10.0F) && (z < -9.0F) && (!UninstallProtectionActivity.this.faceDownTriggered))
				{

					UninstallProtectionActivity.this.faceDownTriggered = true;
					if (UninstallProtectionActivity.this.faceDownAction == 1)
						AppLockUtils.launchApp(UninstallProtectionActivity.this.getApplicationContext(), UninstallProtectionActivity.this.getPackageManager(), UninstallProtectionActivity.this.prefs.getString("Package_Name", null));
					if (UninstallProtectionActivity.this.faceDownAction == 2)
					{
						UninstallProtectionActivity.this.url = UninstallProtectionActivity.this.prefs.getString("URL_Name", null);
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UninstallProtectionActivity.this.url));
						UninstallProtectionActivity.this.startActivity(browserIntent);
					}
					if (UninstallProtectionActivity.this.faceDownAction == 0)
					{
						Intent homeIntent = new Intent(Intent.ACTION_MAIN);
						homeIntent.addCategory(Intent.CATEGORY_HOME);
						homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						UninstallProtectionActivity.this.startActivity(homeIntent);
					}
				}

			}
			catch (Exception e)
			{

			}
		}
	}

	class UninstallStateCheckTask extends TimerTask
	{
		@Override
		public void run()
		{
			try
			{
				// Finishes MainActivity, SettingActivity and this screen when a call is active or
				// another package is in front, unless the admin prompt is pending.
				if (((AppLockUtils.isCallActive(UninstallProtectionActivity.this.telephonyManager)) || (!AppLockUtils.getForegroundPackage(UninstallProtectionActivity.this.getApplicationContext()).equals(UninstallProtectionActivity.this.getPackageName()))) && (!UninstallProtectionActivity.this.awaitingAdminResult))
				{
					MainActivity.instance.finish();
					SettingActivity.instance.finish();
					finish();
				}
				// This branch ignores awaitingAdminResult, so the screen turning off always
				// switches to CalculatorActivity and closes the same three screens.
				if (!AppLockUtils.isScreenOn(UninstallProtectionActivity.this.powerManager))
				{
					Intent calculatorIntent = new Intent(UninstallProtectionActivity.this.getApplicationContext(), CalculatorActivity.class);
					UninstallProtectionActivity.this.startActivity(calculatorIntent);
					MainActivity.instance.finish();
					SettingActivity.instance.finish();
					finish();
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
