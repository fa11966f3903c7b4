/*
 * Relocks Wi-Fi and Bluetooth when either is switched on while its lock preference ("wifiLock",
 * "btLock") is set. The turn-on is reversed by switching the radio off. One second later a Handler
 * task checks that the radio is still off, then starts the pattern screen or AppLockActivity, with
 * an extra naming the radio. The "wifiDisabled" and "btDisabled" flags decide whether a turn-on is
 * reversed, and both default to true when unset. Wi-Fi sets its flag on reaching disabled,
 * Bluetooth on reaching on.
 */
package evsatec.gallery.vault;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import evsatec.applock.lockpattern.LockPatternActivity;

import solneto.applock.AppLockActivity;

public class WifiBluetoothReceiver extends BroadcastReceiver {
	
	String tag = this.getClass().getSimpleName();
	/**
	 * Replaced on every broadcast and read later by the delayed tasks and launchLockScreen, so
	 * they use the most recent context.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;	
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = preferences.edit();
		boolean isWifiLockEnabled = preferences.getBoolean("wifiLock", false);
		boolean isBluetoothLockEnabled = preferences.getBoolean("btLock", false);
		if (intent.getAction().equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			if(!isWifiLockEnabled) {
				return;
			}
		    int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
		    switch(extraWifiState) {
		    case WifiManager.WIFI_STATE_DISABLED:
		    	editor.putBoolean("wifiDisabled", true); editor.commit();
		    	break;
		    case WifiManager.WIFI_STATE_ENABLED:
			    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			    // With no stored flag the default of true applies, so the first enable after the
			    // lock is turned on is reversed.
			    if(!preferences.getBoolean("wifiDisabled", true)) {	
					return;
				} 
			    wifiManager.setWifiEnabled(false);
			    // The Handler binds to the looper of the thread running onReceive, so the task
			    // runs there one second later.
			    Handler wifiHandler = new Handler();
			    wifiHandler.postDelayed(new WifiLockTask(wifiManager, preferences), 1000);
		    	break;
		    case WifiManager.WIFI_STATE_DISABLING:
		    	break; 
		    case WifiManager.WIFI_STATE_ENABLING:
		    	break;
		    }
		} else if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			if(!isBluetoothLockEnabled) {
				return;
			}
			int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			switch(bluetoothState) {	
			case BluetoothAdapter.STATE_OFF:
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				break;
			case BluetoothAdapter.STATE_ON:
				// Reaching ON sets btDisabled, so a later turning-on broadcast is treated as
				// locked.
				editor.putBoolean("btDisabled", true); editor.commit();
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				// Bluetooth is caught while turning on rather than once on, unlike Wi-Fi, which is
				// caught once enabled.
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
				if(preferences.getBoolean("btDisabled", true)) {
					bluetoothAdapter.disable();
					Handler bluetoothHandler = new Handler();
					// The check one second later shows the lock screen only if the adapter is actually
					// off; an unlocked adapter still turning on is left alone.
					bluetoothHandler.postDelayed(new BluetoothLockTask(bluetoothAdapter, preferences), 1000);
				}
				break;
			}
		}
		
	}
	
	class WifiLockTask implements Runnable {
		
		private final WifiManager wifiManager;
		private final SharedPreferences preferences;
		
		WifiLockTask(WifiManager wifiManager, SharedPreferences preferences) {
			this.wifiManager = wifiManager;
			this.preferences = preferences;
		}
		
		@Override
		public void run() {
			// Acts only if Wi-Fi is still off a second later. "isPattern" picks the pattern
			// screen, otherwise AppLockActivity opens with the wifiLock extra.
			if(!wifiManager.isWifiEnabled()) {
				if(preferences.getBoolean("isPattern", false)) {
					launchLockScreen(preferences, "com.wifi");
				} else {
					Intent intent = new Intent(context, AppLockActivity.class); 
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					intent.putExtra("wifiLock", true);
					context.startActivity(intent);
				}
				
			}
		}
		
	}
	
	class BluetoothLockTask implements Runnable {
		
		private final BluetoothAdapter adapter;
		private final SharedPreferences preferences;
		
		BluetoothLockTask(BluetoothAdapter adapter, SharedPreferences preferences) {
			this.adapter = adapter;
			this.preferences = preferences;
		}
		
		@Override
		public void run() {
			// Same check as WifiLockTask, using the adapter state and the btLock extra.
			if(!adapter.isEnabled()) {
				if (preferences.getBoolean("isPattern", false)) {
					launchLockScreen(preferences, "com.bt");
				} else {
					Intent intent = new Intent(context, AppLockActivity.class); 
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					intent.putExtra("btLock", true);
					context.startActivity(intent);
				}	
			}
		}	
	}	
	
	/**
	 * The tasks here pass only "com.wifi" or "com.bt"; any value but "com.wifi" gets btLock. The
	 * forgot-pattern PendingIntent opens ResetActivity, and FLAG_CANCEL_CURRENT replaces any
	 * earlier one with request code 12345. FLAG_ACTIVITY_NEW_TASK is required because the context
	 * is not an Activity.
	 */
	private void launchLockScreen(SharedPreferences preferences, String packName) {
		Intent resetIntent = new Intent(context, ResetActivity.class);
		resetIntent.putExtra("isFromReset", true);	
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 12345, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		Intent lockIntent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, context, LockPatternActivity.class);
		lockIntent.putExtra("packName", packName);
		lockIntent.putExtra("isStealthMode", preferences.getBoolean("stealthMode", false));
		lockIntent.putExtra("isFromLock", true);
		if(packName.equals("com.wifi")) {
			lockIntent.putExtra("wifiLock", true);
		} else {
			lockIntent.putExtra("btLock", true);
		}
		lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		lockIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
		lockIntent.putExtra(LockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN,  pendingIntent); 
		context.startActivity(lockIntent);
	}

}
