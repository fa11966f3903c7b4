package evsatec.gallery.vault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.util.TimerTask;

import solneto.applock.AppLockUtils;

/**
 * ViewNoteActivity's one-second exit check, for the vault screens written since (image and video
 * viewers, hidden contacts), scheduled when the screen stops: a call or another app in front
 * closes the vault, the import screen where the screen was opened from it, and the screen; screen
 * off also brings the calculator back. As there, an exception (a null instance) stops the rest.
 */
class VaultExitCheckTask extends TimerTask {

	private final Activity screen;
	private final boolean fromImport;

	VaultExitCheckTask(Activity screen, boolean fromImport) {
		this.screen = screen;
		this.fromImport = fromImport;
	}

	/** True while the screen has put another app in front itself (contacts' address-book pick). */
	boolean leftOnPurpose() {
		return false;
	}

	@Override
	public void run() {
		try {
			TelephonyManager tm = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
			if ((AppLockUtils.isCallActive(tm) || !AppLockUtils.getForegroundPackage(screen.getApplicationContext()).equals(screen.getPackageName())) && !leftOnPurpose()) {
				finishAll();
			}
			if (!AppLockUtils.isScreenOn((PowerManager) screen.getSystemService(Context.POWER_SERVICE))) {
				screen.startActivity(new Intent(screen.getApplicationContext(), CalculatorActivity.class));
				finishAll();
			}
		} catch (Exception e) {
		}
	}

	private void finishAll() {
		MainActivity.instance.finish();
		if (fromImport)
			ImportActivity.instance.finish();
		screen.finish();
	}
}
