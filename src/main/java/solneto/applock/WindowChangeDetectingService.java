/*
 * Watches window-state changes through the accessibility framework and opens a lock screen when a
 * package in lockedPackages comes to the front. onServiceConnected must run first: it loads the
 * preferences, the locked list and the event filter, and registers the screen-off and new-app
 * receivers. lastLockedPackage stops the same app from being prompted again for each of its
 * windows; it is cleared by reloads, the home screen and system UI windows. The locked list is
 * reloaded on connect, on screen off and, when the immediately preference is on, on returning
 * home.
 */
package solneto.applock;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import evsatec.applock.lockpattern.LockPatternActivity;
import evsatec.gallery.vault.ResetActivity;

import java.util.ArrayList;

public class WindowChangeDetectingService extends AccessibilityService
{

	/**
	 * Static, so other classes see the list this service last loaded; reloads replace the list
	 * object rather than changing it.
	 */
	public static ArrayList<String> lockedPackages = new ArrayList<String>();
	String lastLockedPackage = "";

	/**
	 * Set to the package being locked just before the lock screen is started.
	 */
	public static String currentPackage;
	private String homePackage = "";

	public void reloadLockedPackages()
	{
		lockedPackages = new AppLockManager(getApplicationContext()).getLockedPackages();
		lastLockedPackage = "";

	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event)
	{

		if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null)
			return;

		String packageName = event.getPackageName().toString();
		// Ignored so the lock screens, which belong to this app, neither clear nor change
		// lastLockedPackage; returning to a just-unlocked app therefore does not prompt again.
		if (packageName.equals(getPackageName()))
			return;

		// While isFrozen is true, no lock screen is started.
		if (prefs.getBoolean("isFrozen", false))
			return;

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// The default launcher is resolved again on every event, so a change of home app takes
		// effect without restarting the service.
		homePackage = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
		if (packageName.equals(homePackage))
		{
			lastLockedPackage = "";
			// immediately defaults to true; when false, lastLockedPackage is still cleared but the
			// list stays as last loaded.
			if (prefs.getBoolean("immediately", true))
				reloadLockedPackages();
			return;
		}

		if (packageName.contains("systemui"))
		{
			lastLockedPackage = "";
		}

		if (lockedPackages.contains(packageName))
		{
			// Example: opening locked app A prompts once; further A windows are skipped; going
			// home clears lastLockedPackage, so opening A again prompts again.
			if (!lastLockedPackage.equals(packageName))
			{
				currentPackage = packageName;
				lastLockedPackage = packageName;

				if (prefs.getBoolean("isPattern", false))
				{
					launchPatternLock(packageName);
				}
				else
				{
					Intent lockIntent = new Intent(getApplicationContext(), AppLockActivity.class);
					lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					lockIntent.putExtra("fromAccess", true);
					getApplicationContext().startActivity(lockIntent);
				}
			}
		}
	}

	private void launchPatternLock(String packageName)
	{
		Intent resetpatternIntent = new Intent(getApplicationContext(), ResetActivity.class);
		resetpatternIntent.putExtra("isFromReset", true);
		// Request code 12345 with FLAG_CANCEL_CURRENT replaces any earlier forgot-pattern intent,
		// which opens ResetActivity with isFromReset set.
		PendingIntent resetPatternPendingIntent = PendingIntent.getActivity(getApplicationContext(), 12345, resetpatternIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		Intent patternIntent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, getApplicationContext(), LockPatternActivity.class);
		patternIntent.putExtra("packName", packageName);
		// stealth mode from preference, default false
		patternIntent.putExtra("isStealthMode", prefs.getBoolean("stealthMode", false));
		patternIntent.putExtra("isFromLock", true);
		patternIntent.putExtra("fromAccess", true);
		patternIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		patternIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		patternIntent.putExtra(LockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN, resetPatternPendingIntent);
		startActivity(patternIntent);
	}

	/**
	 * Assigned in onServiceConnected; onAccessibilityEvent reads it, so events are handled only
	 * after connection.
	 */
	SharedPreferences prefs;

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onServiceConnected()
	{
		super.onServiceConnected();

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		reloadLockedPackages();

		AccessibilityServiceInfo info = new AccessibilityServiceInfo();

		// Limits delivery to window-state changes, the only type onAccessibilityEvent acts on.
		info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

		if (Build.VERSION.SDK_INT >= 16)
			info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;

		setServiceInfo(info);

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenOffReceiver = new ScreenOffReceiver();
		registerReceiver(screenOffReceiver, intentFilter);
		newAppReceiver = new NewAppReceiver(true);
		registerReceiver(newAppReceiver, NewAppReceiver.filter());

	}

	class ScreenOffReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				reloadLockedPackages();
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.i("CurrentActivity", "Service unbind");
		return super.onUnbind(intent);
	}

	ScreenOffReceiver screenOffReceiver;
	NewAppReceiver newAppReceiver;

	@Override
	public void onDestroy()
	{
		Log.i("CurrentActivity", "Service Destroy");
		// MyAppLockService is started as this service is destroyed; failures while unregistering
		// the receivers below are ignored.
		startService(new Intent(getApplicationContext(), MyAppLockService.class));
		try
		{
			if (screenOffReceiver != null)
				unregisterReceiver(screenOffReceiver);
			if (newAppReceiver != null)
				unregisterReceiver(newAppReceiver);
		}
		catch (Exception e)
		{
		}
		super.onDestroy();
	}

	@Override
	public void onInterrupt()
	{
		Log.i("CurrentActivity", "Service interrupt");
	}

	// schedules a restart of the service one second after its task is removed
	@Override
	@SuppressLint("NewApi")
	public void onTaskRemoved(Intent rootIntent)
	{
		try
		{
			Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
			restartServiceIntent.setPackage(getPackageName());
			// The alarm uses ELAPSED_REALTIME, which does not wake the device, so the restart one
			// second later may wait until the device is awake.
			PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
		}
		catch (Exception ex)
		{
		}
		super.onTaskRemoved(rootIntent);
	}

}
